package seltato;

import java.sql.Connection;

/**
 * The onboarding page of the identity broker: a user whom an outside identity provider logged in
 * for the first time links the login to a SecSign ID or creates one.
 */
public class OnboardingRedirect {

	private final TemplatePage page;

	public OnboardingRedirect(SecSignWebHandler handler, Connection connection) {
		this.page = new LoginTemplatePage(handler, "login_onboarding.html", connection);
	}

	public TemplatePage getPage() {
		return page;
	}
}
