package seltato;

/**
 * The names of the use cases an LDAP directory may be enabled for, by their IDs: 5 the access of
 * user groups to the directory's users, 9 the authentication of users for SAML service providers.
 */
public final class UsecaseRegistry {

	private UsecaseRegistry() {
	}

	public static String getUsecaseName(int usecaseId) {
		switch (usecaseId) {
		case 5:
			return "User group access";
		case 9:
			return "SAML 2.0 authentication";
		default:
			return "Use case " + usecaseId;
		}
	}
}
