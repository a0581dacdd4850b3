package seltato;

/**
 * The ways a login step proves the user: the password, an e-mail OTP together with the password,
 * a FIDO authenticator.
 */
public enum LoginMethod {
	PASSWORD,
	MAIL_OTP_WITH_PW,
	FIDO;

	/** The method of that ID (its position above), or null. */
	public static LoginMethod fromId(final Long id) {
		return id == null || id < 0 || id >= values().length ? null : values()[id.intValue()];
	}
}
