package seltato;

/**
 * The ways a login step proves the user: the password, an e-mail OTP together with the password,
 * a FIDO authenticator.
 */
public enum LoginMethod {
	PASSWORD,
	MAIL_OTP_WITH_PW,
	FIDO
}
