/*
 * Reads the country and language codes from the JVM default locale on every call.
 */
package com.linecorp.lgcorelite.util;

import java.util.Locale;

/** The device locale's codes. */
public class LanguageUtil {
	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}
}
