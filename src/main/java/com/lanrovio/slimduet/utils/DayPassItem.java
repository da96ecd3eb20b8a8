package com.lanrovio.slimduet.utils;

import java.io.Serializable;

/**
 * Choices of a day-pass plan: a JSON object of time-zone labels to zone codes, the most days, the hours to wait before arrival and the most days ahead.
 */
public class DayPassItem implements Serializable {
	private String timeZoneCodeList;
	private String buyingBufferTimeMax;
	private String buyingBufferTimeMin;
	private String purchaseMaxQuantity;

	public String getTimeZoneCodeList() {
		return timeZoneCodeList;
	}

	public void setTimeZoneCodeList(String timeZoneCodeList) {
		this.timeZoneCodeList = timeZoneCodeList;
	}

	public String getBuyingBufferTimeMax() {
		return buyingBufferTimeMax;
	}

	public void setBuyingBufferTimeMax(String buyingBufferTimeMax) {
		this.buyingBufferTimeMax = buyingBufferTimeMax;
	}

	public String getBuyingBufferTimeMin() {
		return buyingBufferTimeMin;
	}

	public void setBuyingBufferTimeMin(String buyingBufferTimeMin) {
		this.buyingBufferTimeMin = buyingBufferTimeMin;
	}

	public String getPurchaseMaxQuantity() {
		return purchaseMaxQuantity;
	}

	public void setPurchaseMaxQuantity(String purchaseMaxQuantity) {
		this.purchaseMaxQuantity = purchaseMaxQuantity;
	}
}
