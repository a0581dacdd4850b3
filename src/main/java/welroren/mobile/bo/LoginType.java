package welroren.mobile.bo;

/**
 * The authentication methods a login may use, by their IDs as the SAML service providers, the
 * sign-up configuration and the login requests store them: 1 the SecSign ID app, 2 the password,
 * 3 the SecSign ID app after the password, 4 an e-mail OTP after the password, 5 a TOTP, 6 a FIDO
 * authenticator.
 */
public final class LoginType {

	private static final String[] NAMES = { null, "SecSign ID", "Password", "SecSign ID and password", "E-mail OTP and password",
			"TOTP", "FIDO" };

	private LoginType() {
	}

	/** @return the name of the method; "unknown (id)" for an ID no method has */
	public static String byId(int id) {
		return id > 0 && id < NAMES.length ? NAMES[id] : "unknown (" + id + ")";
	}

	public static String nameOf(Integer id) {
		return id == null ? null : byId(id.intValue());
	}

	/** @return whether the method asks for the password */
	public static boolean isPasswordLogin(Integer id) {
		return id != null && (id.intValue() == 2 || id.intValue() == 3 || id.intValue() == 4);
	}
}
