/*
 * Checks the version string, and that countryCode and languageCode follow a Korean default locale;
 * the saved locale is restored afterwards.
 */
package com.linecorp.lgcorelite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class LGCoreLiteConstantsTest {
	@Test
	public void versionAndLocaleCodes() {
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.KOREA);
		try {
			assertEquals("2.5.1.25", LGCoreLiteConstants.getVersion());
			assertEquals("KR", LGCoreLiteConstants.countryCode);
			assertEquals("ko", LGCoreLiteConstants.languageCode);
		}
		finally {
			Locale.setDefault(saved);
		}
	}
}
