package seltato;

/**
 * Masks personal data before it is written to the log: a phone number keeps its first three and
 * last two characters.
 */
public class LogMasker {

	public String maskPhoneNumber(String phoneNumber) {
		return StringUtils.mask(phoneNumber, 3, true, '*', 2);
	}
}
