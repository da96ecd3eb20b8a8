/*
 * Splits a dash-separated version string into card id, type id, version and an optional remainder;
 * fields stay null when the string has too few parts.
 */
package com.lanbemex.duosim2;

public class CardVersionInfo {
	private String cardIdentify;
	private String typeIdentify;
	private String verString;
	private String otherInfo;
	public CardVersionInfo(){
		
	}
	
	/**
	 * The bytes are decoded with the platform default charset before parsing.
	 */
	public CardVersionInfo(byte[] verByte) {
		this(new String(verByte));		
	}

	public CardVersionInfo(String verStr) {
		cardIdentify = null;
		typeIdentify = null;
		verString = null;
		otherInfo = null;
		// Example: "A-B-C" sets the first three fields and leaves otherInfo null. "A-B" leaves all
		// four null.
		String[] str = verStr.split("-");		
		if (str.length<3){
			return;
		}
		cardIdentify = str[0];
		typeIdentify = str[1];
		verString = str[2];
		if (str.length<4){
			return;
		}
		// Parts from index 3 on are joined back with dashes, so "A-B-C-D-E" gives otherInfo "D-E".
		otherInfo = "";
		for (int i = 3 ; i < str.length;i++){
			otherInfo += str[i];
			if (i<str.length -1)otherInfo +="-";
		}
	}
	
	public String getCardIdentify() {
		return cardIdentify;
	}
	public void setCardIdentify(String cardIdentify) {
		this.cardIdentify = cardIdentify;
	}
	public String getTypeIdentify() {
		return typeIdentify;
	}
	public void setTypeIdentify(String typeIdentify) {
		this.typeIdentify = typeIdentify;
	}
	public String getVerString() {
		return verString;
	}
	public void setVerString(String verString) {
		this.verString = verString;
	}
	public String getOtherInfo() {
		return otherInfo;
	}
	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

	@Override
	public String toString() {
		return "CardVersionInfo [cardIdentify=" + cardIdentify
				+ ", typeIdentify=" + typeIdentify + ", verString=" + verString
				+ ", otherInfo=" + otherInfo + "]";
	}

	


}
