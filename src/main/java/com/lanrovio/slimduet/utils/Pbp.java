/*
 * Holds one delivery area as text: its name, postage in CNY and USD, and its tax rate. Nothing is
 * parsed here, so callers convert the strings to numbers.
 */
package com.lanrovio.slimduet.utils;

/**
 * A delivery area with its postage and tax rate.
 */
public class Pbp {
	/**
	 * Product has fields of the same names, so an area's values can be copied onto a plan one by
	 * one.
	 */
	private String mailFreeCNY;
	private String mailFreeUSD;
	private String taxRate;
	private String areaName;

	public String getMailFreeCNY() {
		return mailFreeCNY;
	}

	public void setMailFreeCNY(String mailFreeCNY) {
		this.mailFreeCNY = mailFreeCNY;
	}

	public String getMailFreeUSD() {
		return mailFreeUSD;
	}

	public void setMailFreeUSD(String mailFreeUSD) {
		this.mailFreeUSD = mailFreeUSD;
	}

	public String getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(String taxRate) {
		this.taxRate = taxRate;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
}
