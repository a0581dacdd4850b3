package seltato;

/**
 * The ways a login step proves the user: the password, an e-mail OTP together with the password,
 * a FIDO authenticator. Each has the ID of its login type (welroren.mobile.bo.LoginType), under
 * which a SecSign ID stores its login method (loginTypeId).
 */
public enum LoginMethod {
	PASSWORD(2),
	MAIL_OTP_WITH_PW(4),
	FIDO(6);

	private final long id;

	LoginMethod(final long id) {
		this.id = id;
	}

	/** The ID of its login type. */
	public long getId() {
		return id;
	}

	/** The method of that login type ID, or null where no login step takes that type. */
	public static LoginMethod fromId(final Long id) {
		for (LoginMethod method : values())
			if (id != null && method.id == id)
				return method;
		return null;
	}
}
