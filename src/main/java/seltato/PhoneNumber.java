package seltato;

/**
 * A parsed phone number: the country calling code, the national number (with the trunk prefix 0)
 * and the number without it (the trailing part), and the region of the country code.
 */
public class PhoneNumber {

	private final String number;
	private final int countryCode;
	private final String trailing;
	private final String regionCode;

	/**
	 * @param number the national number, e.g. "01701234567"
	 * @param countryCode the country calling code, e.g. 49
	 * @param trailing the national number without the trunk prefix, e.g. "1701234567"
	 * @param regionCode the ISO 3166 code of the country, e.g. "DE"
	 */
	public PhoneNumber(String number, int countryCode, String trailing, String regionCode) {
		this.number = number;
		this.countryCode = countryCode;
		this.trailing = trailing;
		this.regionCode = regionCode;
	}

	public String getNumber() {
		return number;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public String getTrailing() {
		return trailing;
	}

	public String getRegionCode() {
		return regionCode;
	}

	/** @return the number in E.164 form, e.g. "+491701234567" */
	public String getInternational() {
		return "+" + countryCode + trailing;
	}

	/** @return the number for display, e.g. "+49 1701234567" */
	public String getFormatted() {
		return "+" + countryCode + " " + trailing;
	}
}
