package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses phone numbers typed by users: international ("+49 170 1234567", "0049...") or national
 * ("0170 1234567", then of the given country, else of Germany). Spaces, '-', '/', '.' and
 * brackets are ignored. Only the country codes of the table below are known.
 */
public final class PhoneNumberParser {

	private static final int DEFAULT_COUNTRY_CODE = 49;

	private static final Map<String, String> REGIONS = new LinkedHashMap<>();

	static {
		String[] table = { "1 US", "7 RU", "20 EG", "27 ZA", "30 GR", "31 NL", "32 BE", "33 FR", "34 ES", "36 HU", "39 IT",
				"40 RO", "41 CH", "43 AT", "44 GB", "45 DK", "46 SE", "47 NO", "48 PL", "49 DE", "52 MX", "54 AR", "55 BR",
				"61 AU", "64 NZ", "65 SG", "81 JP", "82 KR", "86 CN", "90 TR", "91 IN", "351 PT", "352 LU", "353 IE",
				"354 IS", "356 MT", "357 CY", "358 FI", "359 BG", "370 LT", "371 LV", "372 EE", "380 UA", "381 RS",
				"385 HR", "386 SI", "420 CZ", "421 SK", "423 LI", "971 AE", "972 IL" };
		for (String entry : table)
			REGIONS.put(entry.substring(0, entry.indexOf(' ')), entry.substring(entry.indexOf(' ') + 1));
	}

	private PhoneNumberParser() {
	}

	private static String clean(String text) {
		return text == null ? null : text.replaceAll("[\\s\\-/.()]", "");
	}

	/** @return whether the number starts with a country code ("+" or "00") */
	public static boolean hasCountryCode(String text) {
		String digits = clean(text);
		return digits != null && (digits.startsWith("+") || digits.startsWith("00"));
	}

	/** @return the number, or null if it is not a phone number of a known country */
	public static PhoneNumber parse(String text) {
		String digits = clean(text);
		if (digits == null)
			return null;
		if (digits.startsWith("+") || digits.startsWith("00")) {
			String rest = digits.substring(digits.startsWith("+") ? 1 : 2);
			for (int length = 1; length <= 3 && length < rest.length(); length++)
				if (REGIONS.containsKey(rest.substring(0, length)))
					return build(Integer.parseInt(rest.substring(0, length)), rest.substring(length));
			return null;
		}
		return parse(digits, String.valueOf(DEFAULT_COUNTRY_CODE));
	}

	/**
	 * @param countryCode the country code of a national number, with or without '+'
	 * @return the number, or null if it is not a phone number of a known country
	 */
	public static PhoneNumber parse(String text, String countryCode) {
		String digits = clean(text);
		String code = clean(countryCode);
		if (digits == null || hasCountryCode(digits) || code == null)
			return parse(digits);
		code = code.startsWith("+") ? code.substring(1) : code.startsWith("00") ? code.substring(2) : code;
		if (!REGIONS.containsKey(code))
			return null;
		return build(Integer.parseInt(code), digits.startsWith("0") ? digits.substring(1) : digits);
	}

	private static PhoneNumber build(int countryCode, String trailing) {
		if (!trailing.matches("[1-9]\\d{3,13}"))
			return null;
		return new PhoneNumber("0" + trailing, countryCode, trailing, REGIONS.get(String.valueOf(countryCode)));
	}
}
