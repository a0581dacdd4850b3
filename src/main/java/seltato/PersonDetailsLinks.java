package seltato;

/** The dashboard URL of the details of a user (a person with a certificate account). */
public final class PersonDetailsLinks {

	private PersonDetailsLinks() {
	}

	public static String personDetailsUrl(Object userId) {
		return "/rest/v1/User/" + userId;
	}
}
