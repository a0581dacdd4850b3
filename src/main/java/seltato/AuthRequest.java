package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

/**
 * Base of the REST requests that start, poll and cancel an authentication session of a SecSign ID
 * at the server's identity service, which the SecSign ID's app is to confirm.
 */
public abstract class AuthRequest extends RestRequestHandler2 {

	/** The state (as in {@link SessionState}) that the last poll read; 3 = authenticated. */
	protected int authSessionState;

	/** For resources without a constructor of their own (RestRequestHandler2.newInstance). */
	protected AuthRequest() {
	}

	protected AuthRequest(SecSignWebHandler context) {
		super(context);
	}

	/** The authentication requests answer with data only, no page of their own. */
	@Override
	public StringBuilder getIndexPage() {
		return null;
	}

	/** Starts an authentication session for the SecSign ID; 404 if there is none of that name. */
	protected Map<String, Object> startAuthSession(String secSignId, RequestContext ctx, Connection db) throws RestException {
		try {
			AuthSession authSession = ctx.getService().createAccount(secSignId, getEffectiveOrgId(), null,
					serviceContext.getClientAddress(), serviceContext.getSystemName(), null, null, null, null, false, false, false,
					null, 0, null, null, db);
			SessionData sessionData = authSession.getSessionData();
			Map<String, Object> result = new HashMap<>();
			result.put("authsessionid", sessionData.getId());
			result.put("authsessionstate", sessionData.getState());
			result.put("secsignidusername", sessionData.getSecSignId());
			return result;
		} catch (SeltaToException e) {
			throw new RestException("Cannot start an authentication session for SecSign ID '" + secSignId + "': " + e.getMessage(),
					e.getErrorCode() == 2 ? 404 : 500);
		}
	}

	/** Reads the state of the authentication session into {@link #authSessionState}. */
	protected Map<String, Object> getAuthSessionState(long authSessionId, AbstractServerSession session, RequestContext ctx, Connection db) {
		SessionState state = ctx.getService().loadRecord(authSessionId, getEffectiveOrgId());
		authSessionState = state.getState();
		Map<String, Object> result = new HashMap<>();
		result.put("authsessionid", authSessionId);
		result.put("authsessionstate", authSessionState);
		result.put("secsignidusername", state.getSecSignId());
		return result;
	}

	/** Cancels the authentication session; 404 if it is unknown or has already ended. */
	protected Map<String, Object> cancelAuthSession(long authSessionId, AbstractServerSession session, RequestContext ctx, Connection db)
			throws RestException {
		if (!ctx.getService().validateSession(authSessionId, serviceContext.getClientAddress(), null, getEffectiveOrgId(), db))
			throw new RestException("No pending authentication session with ID " + authSessionId + ".", 404);
		return getAuthSessionState(authSessionId, session, ctx, db);
	}

	/** The external person ID (person data type 14) of the SecSign ID, or null if it has none. */
	protected String getExtPersonId(String secSignId, RequestContext ctx, Connection db) throws RestException {
		try {
			ExtPersonData data = new SecSignIdDao(ctx, getDaoSettings()).findExtPersonData(secSignId, getEffectiveOrgId(), 14L, db);
			return data == null ? null : data.getContent();
		} catch (SQLException | ServiceException e) {
			throw new RestException("Cannot read the external person ID of SecSign ID '" + secSignId + "': " + e.getMessage(), 500);
		}
	}

	/** Records the login of the SecSign ID whose authentication session was confirmed. */
	protected void onAuthenticated(RequestContext ctx, Connection db, String secSignId) throws RestException {
		try {
			ctx.getService().updateLastLogin(getSecSignId(secSignId, ctx, db).getUserIdId(), new Date(), db);
		} catch (SeltaToException e) {
			throw new RestException("Cannot record the login of SecSign ID '" + secSignId + "': " + e.getMessage(), 500);
		}
	}

	/** The page the authenticated SecSign ID goes to, as after a login. */
	protected String getRedirectUrl(SecSignID secSignId, boolean forceLogout, RequestContext ctx, Connection db)
			throws SQLException, ServiceException {
		return serviceContext.buildLoginRedirect(secSignId, forceLogout, session, ctx, db);
	}
}
