/*
 * Holds the logged-in subscriber's values from the login answer, one field per value. Utils keeps
 * one shared instance, and Utils.init replaces it with an empty one, so values read after init are
 * the defaults until they are set again.
 */
package com.lanrovio.slimduet.utils;

/**
 * The logged-in subscriber, as the login answer describes it.
 */
public class LoginInfo {
	private String shortCodeSwitch;
	private String userCOSV;
	/**
	 * Starts as "" rather than null, so getSimType on a fresh instance can be compared without a
	 * null check.
	 */
	private String simType = "";
	/**
	 * A primitive, so it reads false until setSetEmailExist is called.
	 */
	private boolean setEmailExist;
	private String isSubscriberEmailExist;
	private String reqularSimMsg;
	private String contactMobileNumber;
	/**
	 * Kept as the server's text; Utils.kycPayment takes a subscriberDataId of the same name and
	 * encodes it into the KYC page address.
	 */
	private String subscriberDataId;
	private String token;

	public void setShortCodeSwitch(String shortCodeSwitch) {
		this.shortCodeSwitch = shortCodeSwitch;
	}

	public void setUserCOSV(String userCOSV) {
		this.userCOSV = userCOSV;
	}

	public String getSimType() {
		return simType;
	}

	public void setSimType(String simType) {
		this.simType = simType;
	}

	public boolean getSetEmailExist() {
		return setEmailExist;
	}

	public void setSetEmailExist(boolean setEmailExist) {
		this.setEmailExist = setEmailExist;
	}

	/** The e-mail reward description shown on the e-mail screen. */
	public String getIsSubscriberEmailExist() {
		return isSubscriberEmailExist;
	}

	public void setIsSubscriberEmailExist(String isSubscriberEmailExist) {
		this.isSubscriberEmailExist = isSubscriberEmailExist;
	}

	public void setReqularSimMsg(String reqularSimMsg) {
		this.reqularSimMsg = reqularSimMsg;
	}

	public void setContactMobileNumber(String contactMobileNumber) {
		this.contactMobileNumber = contactMobileNumber;
	}

	public String getSubscriberDataId() {
		return subscriberDataId;
	}

	public void setSubscriberDataId(String subscriberDataId) {
		this.subscriberDataId = subscriberDataId;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
