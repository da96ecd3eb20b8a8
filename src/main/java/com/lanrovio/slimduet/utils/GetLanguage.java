package com.lanrovio.slimduet.utils;

import java.util.Locale;

/**
 * The phone's language in the forms the server's APIs take: simplified Chinese, traditional
 * Chinese, or English for every other language.
 */
public class GetLanguage {

	private static int chinese() {
		Locale locale = Locale.getDefault();
		if (!locale.getLanguage().equals("zh"))
			return 0;
		String country = locale.getCountry();
		return (country.equals("TW") || country.equals("HK") || country.equals("MO")
				|| "Hant".equals(locale.getScript())) ? 2 : 1;
	}

	/** "zh_CN", "zh_TW" or "en". */
	public static String Lang() {
		return new String[] { "en", "zh_CN", "zh_TW" }[chinese()];
	}

	/** "zh-CN", "zh-TW" or "en-US". */
	public static String PaymentLang() {
		return new String[] { "en-US", "zh-CN", "zh-TW" }[chinese()];
	}

	/** The key of the per-language texts in the server's answers: "cn", "tw" or "en". */
	public static String myNumberLang() {
		return new String[] { "en", "cn", "tw" }[chinese()];
	}
}
