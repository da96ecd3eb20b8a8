/*
 * Holds three int counters and a byte array payload, package-visible.
 */
package com.lanbemex.duosim2;

public class ResponseData {
	int total, current, session;
	byte[] data;
}
