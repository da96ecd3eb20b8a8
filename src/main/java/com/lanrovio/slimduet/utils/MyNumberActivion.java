/*
 * Holds the card-wide values of the my-number answer as text: the SIM type, two switches and a
 * popup message. Its fields are all strings, so the whole object can go into an Intent or Bundle
 * as a Serializable.
 */
package com.lanrovio.slimduet.utils;

import java.io.Serializable;

/**
 * The card-wide part of the my-number answer.
 */
public class MyNumberActivion implements Serializable {
	private String simType;
	/**
	 * Both switches keep the server's text as given; nothing here turns them into booleans.
	 */
	private String activation_switch;
	private String msisdn_switch;
	private String popup_message;

	public String getSimType() {
		return simType;
	}

	public void setSimType(String simType) {
		this.simType = simType;
	}

	public String getActivation_switch() {
		return activation_switch;
	}

	public void setActivation_switch(String activation_switch) {
		this.activation_switch = activation_switch;
	}

	public void setMsisdn_switch(String msisdn_switch) {
		this.msisdn_switch = msisdn_switch;
	}

	public String getPopup_message() {
		return popup_message;
	}

	public void setPopup_message(String popup_message) {
		this.popup_message = popup_message;
	}
}
