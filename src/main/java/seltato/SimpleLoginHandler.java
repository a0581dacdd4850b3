package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

/**
 * Checks a SecSign ID password. POST performs the check, GET returns empty data and DELETE is
 * rejected.
 */
public class SimpleLoginHandler extends RestRequestHandler2 implements RestConstants {

	public SimpleLoginHandler(SecSignWebHandler serviceContext) {
		super(serviceContext);
	}

	@Override
	protected void handleGet(RequestContext ctx, Connection con) {
		this.data = new HashMap<String, Object>();
	}

	@Override
	protected void handlePostOrPut(RequestContext ctx, Connection con) throws RestException {
		// With isDataProcessRightsChecked set, POST is rejected as having the wrong parameter
		// count.
		if (getPathParamCount() > 0) {
			throw wrongParameterCountException();
		}

		// check user data and password
		this.data = checkLogin(ctx, con);
	}

	@Override
	protected void handleDelete(RequestContext ctx, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

	/**
	 * Check simple user credentials by checking the password only
	 *
	 * @return response data to be sent to client
	 * @throws RestException
	 */
	private final Map<String, Object> checkLogin(RequestContext ctx, Connection con) throws RestException {
		// The permission is checked before any password lookup, so unauthorised callers learn
		// nothing about the ID.
		if (!session.isAllowed("welroren.secsignid.rest.v2.Login.login", ctx, con)) {
			throw new RestException(
					"User '" + session.getUserName() + "' is not allowed to check simple login for a secsign id.",
					403);
		}

		// verify password
		return verifyPassword(false, ctx, con);
	}

	/**
	 * Verify the supplied SecSign ID password
	 *
	 * @param throwOnNoMatch
	 *            throw an exception if password does not match
	 * @return response data containing the result of the password check
	 * @throws RestException
	 */
	final Map<String, Object> verifyPassword(boolean throwOnNoMatch, RequestContext ctx, Connection con) throws RestException {
		// "pwdcorrect" starts as false, so every early return reports a failed check.
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("pwdcorrect", false);

		String username = getParameter("secsignid");
		String password = getParameter("password");

		// A missing username or password is handled like a wrong password. It throws 401 only when
		// throwOnNoMatch is set.
		if (username == null || password == null) {
			Log.warn("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
			if (throwOnNoMatch)
				throw new RestException("Password is not correct for SecSign ID '" + username + "'.", 401);
			return res;
		}

		Log.debug("Verify posted data 'password' for SecSign ID '" + username + "'.");

		// look up the secsign id
		SecSignID secSignIdObj = getSecSignId(username, false, ctx, con);
		if (secSignIdObj == null) {
			Log.warn("No SecSignID with username '" + username + "' to verify password for request " + getRestPath());

			if (throwOnNoMatch)
				throw new RestException("Password is not correct for SecSign ID '" + username + "'.", 401);
			return res;
		}

		// check the password
		boolean pwdCorrect = false;
		// An exception during the check is logged and counts as a wrong password.
		try {
			pwdCorrect = new AuthenticationService(this.serviceContext).checkPassword(
					secSignIdObj.getUserName(), password, secSignIdObj.getOrgId()
					, true, true, null, false
					, ctx, con);
		} catch (Exception ex) {
			Log.exception(ex);
		}

		res.put("pwdcorrect", pwdCorrect);
		if (!pwdCorrect) {
			if (throwOnNoMatch)
				throw new RestException("Password is not correct for SecSign ID '" + username + "'.", 401);
			return res;
		}

		// fetch additional onboarding information and put into data to be provided back to client
		OnBoardingRestHandler obHandler = new OnBoardingRestHandler(this.serviceContext);
		// Onboarding and external person data are optional extras. Failures are logged, and the
		// positive password result is still returned.
		try {
			Map<String, Object> onboardingRes = obHandler.buildOnBoardingStatus(secSignIdObj.getUserName(), false, ctx, con);
			res.putAll(onboardingRes);
		} catch (Exception ex) {
			Log.exception(ex);
		}

		// get external person id based on scheme linked to secsign id
		SecSignIdDao ssiDao = new SecSignIdDao(ctx, getDataAccess());
		ExtPersonData mapped = null;
		try {
			Long orgId = secSignIdObj.getOrgId();
			mapped  = ssiDao.findExtPersonData(secSignIdObj.getUserName(), orgId, 14L, con);
		} catch (Exception ex) {
			Log.exception(ex);
		}

		// "extpersonid" is always present after a correct password, and is null when no mapping is
		// found.
		if (mapped != null && mapped.getContent() != null) {
			// put external person id extracted from the secsign id to the response
			res.put("extpersonid", mapped.getContent());
		} else {
			// put null in extpersonid just to hint we are doing that
			res.put("extpersonid", null);
		}

		return res;
	}

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_134;
	}

	@Override
	public StringBuilder getIndexPage() {
		return null;
	}
}
