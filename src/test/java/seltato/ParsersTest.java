/*
 * Checks PhoneNumberParser on international, national and separate-country-code forms, with null
 * for input it does not accept. Checks DateParser on the accepted date forms, with ParseException
 * for the rest.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ParsersTest {

	@Test
	void phoneNumbersInternationalNationalAndSeparateCountryCode() {
		PhoneNumber international = PhoneNumberParser.parse("+44 (20) 7946-0958");
		assertEquals(44, international.getCountryCode());
		assertEquals("GB", international.getRegionCode());
		assertEquals("+442079460958", international.getInternational());
		assertEquals("01701234567", PhoneNumberParser.parse("0170 1234567").getNumber());
		assertEquals("+491701234567", PhoneNumberParser.parse("0049/170.1234567").getInternational());
		// With "+43" given apart, the national number's leading 0 is dropped: +43 and 1234567.
		assertEquals("+431234567", PhoneNumberParser.parse("01234567", "+43").getInternational());
		for (String bad : new String[] { "+999 123456", "abc", "012", "+49 0170" })
			assertNull(PhoneNumberParser.parse(bad), bad);
	}

	@Test
	void datesInTheAcceptedFormsOnly() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is set to UTC for the parsed dates and restored in finally, so other
		// tests keep their zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			assertEquals(new Date(86400000L), DateParser.parse("1970-01-02"));
			assertEquals(new Date(86400000L), DateParser.parse("02.01.1970"));
			// 86400000 plus one hour, 3600000, gives 90000000.
			assertEquals(new Date(90000000L), DateParser.parse("1970-01-02T01:00:00Z"));
			// 01:00 at +01:00 is midnight UTC, the same instant as the date alone.
			assertEquals(new Date(86400000L), DateParser.parse("1970-01-02T01:00:00.000+01:00"));
		} finally {
			TimeZone.setDefault(zone);
		}
		for (String bad : new String[] { "2024-13-01", "1.1.70x", "tomorrow", "" })
			assertThrows(ParseException.class, () -> DateParser.parse(bad), bad);
	}
}
