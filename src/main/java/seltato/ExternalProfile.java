package seltato;

import welroren.user.bo.IdProfile;

/** The profile of a recipient who is known by an e-mail address only. */
public class ExternalProfile extends IdProfile {

	private static final long serialVersionUID = 1L;

	public ExternalProfile(String emailAddress) {
		setEmailAddress(emailAddress);
	}
}
