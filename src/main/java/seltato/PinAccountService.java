package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.pintan.bo.Pin;
import welroren.user.bo.UserId;

/** The PIN accounts of users of type 4, who log in with a PIN by HTTP basic authentication. */
public class PinAccountService extends AbstractDao<Pin> {

	public PinAccountService(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected Pin create() {
		return new Pin();
	}

	/** The PIN account of the user, or null if the user has none. */
	public Pin findPin(Long userIdId, Long orgId, Connection connection) throws SQLException, ServiceException {
		Pin pattern = new Pin();
		pattern.setAttribute("userIdId", userIdId);
		return findFirst(pattern, connection);
	}

	public Pin getPinByUserId(Long userIdId, Long orgId, Connection connection) throws SQLException, ServiceException {
		return findPin(userIdId, orgId, connection);
	}

	public Pin findPin(Connection connection, Long userIdId) throws SQLException, ServiceException {
		return findPin(userIdId, null, connection);
	}

	public Pin getPin(Connection connection, Long userIdId) throws SQLException, ServiceException {
		return findPin(userIdId, null, connection);
	}

	/** The user of type 4 (a PIN account) with the key, or null if there is none. */
	public UserId findPinAccount(Long userIdId, Connection connection) throws SQLException, ServiceException {
		UserId pattern = new UserId();
		pattern.setId(userIdId);
		pattern.setUserIdTypeId(4L);
		return new AbstractDao<UserId>(requestContext, daoSettings) {
			@Override
			protected UserId create() {
				return new UserId();
			}
		}.findFirst(pattern, connection);
	}

	/**
	 * The PIN account of the user as an object to hold on the user: the stored one, or an empty
	 * one for the user when none is stored. Nothing is written.
	 */
	public Pin createPin(Long userIdId, Long orgId, Connection connection) throws SQLException, ServiceException {
		Pin pin = findPin(userIdId, orgId, connection);
		if (pin == null) {
			pin = new Pin();
			pin.setAttribute("userIdId", userIdId);
		}
		return pin;
	}

	/**
	 * Checks the login of a PIN user (HTTP basic authentication, SMTP): the PIN account of the user
	 * name whose user belongs to the org of the short name (else of orgId, else the first org) and
	 * whose PIN is the password. Status 0 with the user on success, 2 if there is no such account,
	 * 3 if the PIN is wrong.
	 *
	 * @param loginKind 1 for HTTP basic authentication, 2 for SMTP; it names the login in the log
	 */
	public PinFlagResponse authenticate(Connection connection, String userName, String password, String orgShortName, Long orgId,
			int loginKind) throws SQLException, ServiceException {
		Long org = orgShortName != null ? requestContext.getOrgIdByShortName(orgShortName, connection)
				: orgId != null ? orgId : requestContext.getFirstOrgId(connection);
		Pin pattern = new Pin();
		pattern.setAttribute("userName", userName);
		Pin account = null;
		DataPermissionChecker users = new DataPermissionChecker(requestContext, daoSettings);
		for (Pin pin : findByExample(pattern, connection)) {
			welroren.user.bo.UserId user = users.findUserId(pin.getUserIdId(), connection);
			if (user != null && user.getOrgId() != null && user.getOrgId().equals(org))
				account = pin;
		}
		PinFlagResponse response = new PinFlagResponse();
		Object pin = account == null ? null : account.getAttribute("pinValue");
		if (account == null) {
			response.setError(2, "There is no PIN account '" + userName + "' in the org " + org + ".");
		} else if (password == null || !(pin instanceof String) || !java.security.MessageDigest.isEqual(
				((String) pin).getBytes(java.nio.charset.StandardCharsets.UTF_8), password.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
			response.setError(3, "Wrong PIN for '" + userName + "'.");
		} else {
			response.setUserId(account.getUserIdId());
		}
		response.setFlag(response.isAuthenticated());
		Log.debug("PIN login (" + (loginKind == 1 ? "HTTP" : "SMTP") + ") of '" + userName + "': status " + response.getStatusCode());
		return response;
	}

	/** The SMTP login of a PIN user; see {@link #authenticate}. */
	public PinFlagResponse checkLogin(Connection connection, String userName, String password, String orgShortName)
			throws SQLException, ServiceException {
		return authenticate(connection, userName, password, orgShortName, null, 2);
	}
}
