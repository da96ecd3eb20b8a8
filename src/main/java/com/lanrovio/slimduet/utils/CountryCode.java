package com.lanrovio.slimduet.utils;

/**
 * A country and its calling code, from the asset country_code.txt.
 */
public class CountryCode {
	private String alpha2_code;
	private String country_code;
	private String country_name;

	public void setAlpha2_code(String alpha2_code) {
		this.alpha2_code = alpha2_code;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public String getCountry_name() {
		return country_name;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}
}
