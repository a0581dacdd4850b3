package seltato;

/**
 * Constants shared by the login of directory users.
 */
public final class AppConstants {

	/**
	 * The description of the person data type whose value links a SecSign ID to the user name of
	 * an LDAP user; the type is created on first use.
	 */
	public static final String LDAP_USER_LINK_TYPE = "LDAP user name";

	private AppConstants() {
	}
}
