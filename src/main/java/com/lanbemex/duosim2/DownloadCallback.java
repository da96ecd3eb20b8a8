/*
 * Callback giving a download's success flag and a message.
 */
package com.lanbemex.duosim2;

public interface DownloadCallback {
	public void downloadCallback(boolean result, String msg);
}
