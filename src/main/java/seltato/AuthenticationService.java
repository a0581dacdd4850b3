package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;

import welroren.mobile.bo.SecSignID;

/**
 * Checks the password of a user: against the LDAP directory that authenticates the user, or
 * against the password stored with the user's SecSign ID.
 */
public class AuthenticationService {

	private final SecSignWebHandler serviceContext;

	public AuthenticationService(SecSignWebHandler serviceContext) {
		this.serviceContext = serviceContext;
	}

	/**
	 * Whether the password is the user's: with a directory ID and checkDirectory set, the
	 * directory's bind decides; else, with checkAccount set, the SecSign ID's stored password.
	 * A failed check is false, or a 401 when throwOnFailure is set.
	 */
	public boolean checkPassword(String userName, String password, Long orgId, boolean checkAccount, boolean checkDirectory,
			Long directoryId, boolean throwOnFailure, RequestContext requestContext, Connection connection)
			throws SQLException, RestException {
		boolean correct = false;
		try {
			if (checkDirectory && directoryId != null) {
				try {
					new ExtLdapDirDao(requestContext, null).createConnector(directoryId, orgId, false, connection)
							.validatePassword(userName, password);
					correct = true;
				} catch (ServiceException | ParseException e) {
					Log.info("Password check of '" + userName + "' in directory " + directoryId + " failed: " + e.getMessage());
				}
			} else if (checkAccount) {
				SecSignID secSignId = new SecSignIdDao(requestContext, null).findByName(userName, orgId, true, connection);
				if (secSignId == null)
					Log.info("No SecSign ID '" + userName + "' in org " + orgId + " to check the password of.");
				correct = secSignId != null && SecSignIdDao.isPasswordCorrect(secSignId, password);
			}
		} catch (ServiceException e) {
			throw new RestException("Cannot check the password of '" + userName + "': " + e.getMessage(), e);
		}
		if (!correct && throwOnFailure) {
			throw new RestException("The password of '" + userName + "' is not correct.", 401);
		}
		return correct;
	}
}
