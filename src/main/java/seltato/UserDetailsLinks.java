package seltato;

/** The dashboard URL of the details of a PIN account. */
public final class UserDetailsLinks {

	private UserDetailsLinks() {
	}

	public static String userDetailsUrl(Object pinAccountId) {
		return "/rest/v1/PINAccount/" + pinAccountId;
	}
}
