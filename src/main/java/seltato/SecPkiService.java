package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserStatus;

/**
 * The identity service of the server: looks up the SecSign IDs of an organisation, hands out the
 * IDs of new sessions and holds the authentication sessions that a login asks the SecSign ID's app
 * to confirm (states as in {@link SessionState}).
 */
public class SecPkiService {

	private final Map<Long, SessionData> authSessions = new ConcurrentHashMap<>();

	/** Drops all authentication sessions. */
	public void reset() {
		authSessions.clear();
	}

	/**
	 * Starts an authentication session for the SecSign ID, which its app is to confirm; error code 2
	 * if the organisation has no such SecSign ID.
	 */
	public AuthSession createAccount(String userId, Long orgId, String deviceId, InetAddress ipAddress, String clientName,
			String clientVersion, InetAddress otherAddress, String appName, String appVersion, boolean confirmImage,
			boolean confirmTAN, boolean requireAppIcon, AuthOptions authOptions, int authLevel, List<String> allowedTypes,
			List<TwoFactorAction> twoFactorActions, Connection connection) throws SeltaToException {
		if (!isRegistered(userId, orgId, connection))
			throw new SeltaToException("SecSign ID '" + userId + "' does not exist.", 2);
		long id;
		do {
			id = RequestContext.getSecureRandom().nextLong() & Long.MAX_VALUE;
		} while (id == 0 || authSessions.containsKey(id));
		int timeout = RequestContext.getInstance().getConfig().getAuthSessionTimeout().intValue();
		SessionData sessionData = new SessionData(orgId, id, -1, clientName, clientVersion, otherAddress, appName, userId, false,
				requireAppIcon, deviceId, ipAddress, null, confirmImage, timeout);
		if (authOptions != null)
			sessionData.setAuthOptions(authOptions);
		sessionData.setAuthLevel(authLevel);
		sessionData.setAllowedTypes(allowedTypes);
		authSessions.values().removeIf(s -> s.getExpirationTime() < System.currentTimeMillis());
		authSessions.put(id, sessionData);
		return new AuthSession(sessionData, false, null, null);
	}

	/** The state of the authentication session: invalid if unknown, expired once its time is up unconfirmed. */
	public SessionState loadRecord(long authSessionId, Long orgId) {
		SessionData data = authSessions.get(authSessionId);
		if (data == null)
			return new SessionState(8, null);
		if (data.getExpirationTime() < System.currentTimeMillis()) {
			data.changeState(1, 2);
			data.changeState(7, 2);
		}
		return new SessionState(data.getState(), data.getState() == 3 ? data.getSecSignId() : null);
	}

	/** Cancels the authentication session; false if it is unknown or already ended. */
	public boolean validateSession(long authSessionId, InetAddress ipAddress, String deviceId, Long orgId, Connection connection) {
		SessionData data = authSessions.get(authSessionId);
		return data != null && (data.changeState(1, 6) || data.changeState(7, 6));
	}

	public boolean verifyAccess(long authSessionId, InetAddress ipAddress, String deviceId, Long orgId, Connection connection) {
		return validateSession(authSessionId, ipAddress, deviceId, orgId, connection);
	}

	public boolean isRegistered(String userId, Long orgId, Connection connection) throws SeltaToException {
		try {
			return findSecSignId(userId, orgId, false, connection) != null;
		} catch (SQLException | ServiceException e) {
			throw new SeltaToException("Cannot look up SecSign ID '" + userId + "': " + e.getMessage(), e);
		}
	}

	/** Records the login date in the user's status. */
	public void updateLastLogin(Long userIdId, Date lastLogin, Connection connection) throws SeltaToException {
		try {
			UserStatusService statusService = new UserStatusService(RequestContext.getInstance(), null);
			UserStatus status = statusService.findStatus(connection, userIdId);
			if (status != null) {
				status.setAttribute("lastLoginDate", lastLogin);
				statusService.update(status, connection);
			}
		} catch (SQLException | ServiceException | FieldValidationException e) {
			throw new SeltaToException("Cannot update the last login of user " + userIdId + ": " + e.getMessage(), e);
		}
	}

	/** A new random ID of the given number of hex digits that none of the given IDs has. */
	public static String hashIds(Collection<String> existingIds, int length) {
		StringBuilder id;
		do {
			byte[] random = new byte[(length + 1) / 2];
			RequestContext.getSecureRandom().nextBytes(random);
			id = new StringBuilder();
			for (byte b : random)
				id.append(String.format("%02x", b & 0xff));
			id.setLength(length);
		} while (existingIds.contains(id.toString()));
		return id.toString();
	}

	/** The SecSign ID of the user name in the organisation, or null if there is none. */
	public SecSignID findSecSignId(String userName, Long orgId, boolean ignoreCase, Connection con)
			throws SQLException, ServiceException {
		return new SecSignIdDao(RequestContext.getInstance(), null).findSecSignId(userName, orgId, ignoreCase, con);
	}
}
