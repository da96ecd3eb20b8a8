/*
 * Holds the in-use flag, IMSI and MSISDN decoded from one slot reply; a new instance starts unused
 * with both strings null.
 */
package com.lanbemex.duosim2;

public class SlotInfo {
	private boolean inUsed;
	private String IMSI;
	private String MSISDN;
	public SlotInfo() {
		setInUsed(false);
		setIMSI(null);
		setMSISDN(null);
	}
	/**
	 * Prints one labelled line per field, and null strings appear as "null".
	 */
	public String toString() {
		return "InUsed: "+inUsed + "\n" +
				"IMSI: "+IMSI + "\n" +
				"MSISDN: "+MSISDN;
	}
	public boolean isInUsed() {
		return inUsed;
	}
	public void setInUsed(boolean inUsed) {
		this.inUsed = inUsed;
	}
	public String getIMSI() {
		return IMSI;
	}
	public void setIMSI(String iMSI) {
		IMSI = iMSI;
	}
	public String getMSISDN() {
		return MSISDN;
	}
	public void setMSISDN(String mSISDN) {
		MSISDN = mSISDN;
	}
	
}
