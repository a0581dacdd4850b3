/*
 * Serves the REST calls of a SAML sign-in page, routing GET and POST/PUT requests by their first
 * path segment. The steps list and switch login methods, check passwords against LDAP connectors
 * or the local store, send an e-mail OTP, start an authentication session, prepare FIDO/WebAuthn
 * options, run enrollment and finally build the SAML response. Both entry points cast the
 * request's session to SamlSession, and its LoginRequest from getAccount carries the state that
 * earlier calls leave for later ones: the subject, the chosen method, the LDAP username and the
 * enrollment flags. Results go into the inherited data map, which some steps replace with a fresh
 * map. The samlResp step needs a finished login outside enrollment, ends the session and may open
 * a dashboard session.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserRole;

/**
 * The cast session is kept in samlSession between the entry checks and the private steps, so every
 * private method that reads samlSession relies on handleGet or handlePostOrPut having set it first
 * in the same request.
 */
public class SamlLoginRestHandler extends RestRequestHandler2 {

	// the current SAML session
	private SamlSession samlSession;

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1345;
	}

	@Override
	protected void handleGet(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException {
		// Rights are checked before anything else, so a request without them never reaches the
		// session or any step and gets the wrong-parameter-count error.
		if (!hasDataProcessRights()) {
			throw wrongParameterCountException();
		}

		if (session == null) {
			Log.warn("No session found for SAML login!");
			throw new RestException("Invalid session! Please reload the page.");
		}

		// The cast assumes the session is a SamlSession and stores it in the field, where
		// sendEmailOtp, generateQrCode, reportLoginMethod and processEnrollment's callers read it.
		samlSession = (SamlSession) session;

		// Every branch below needs the LoginRequest, so a session without one gets the same reload
		// message as a missing session and the log line names the session's actual type.
		var loginRequest = samlSession.getAccount();
		if (loginRequest == null) {
			Log.warn("No SamlUtility found. The session is a '" + session.getTypeName()
					+ "' and of type:" + AbstractServerSession.describeSessionType(session.getSessionType()));
			throw new RestException("Invalid session! Please reload the page.");
		}

		// Segments are compared case-insensitively, so /authmethods and /AuthMethods reach the
		// same step; a segment that matches no branch ends in unknownParameterException.
		if (getPathParam(0).equalsIgnoreCase("authmethods")) {
			// The list merges the provider's allowed methods with the group methods of the current
			// SAML subject; the current method is added only when the client also sends an
			// authmethod parameter.
			var methods = getLoginMethodIds(loginRequest.getSamlSubject(), loginRequest, rc, conn);

			data.put("authmethods", methods);

			if (hasParameter("authmethod")) {
				data.put("authmethod", loginRequest.getAuthMethodType());
			}
		} else if (getPathParam(0).equalsIgnoreCase("authmethod")) {

			// Mirror of the branch above: the current method always, and the allowed methods only
			// on request, here taken straight from the request without the group lookup.
			data.put("authmethod", loginRequest.getAuthMethodType());

			if (hasParameter("authmethods")) {
				data.put("authmethods", loginRequest.getAllowedMethods());
			}

		} else if (getPathParam(0).equalsIgnoreCase("activeauthmethods")) {
			// Only methods that this login allows and that the backend has enabled for the subject
			// are returned, under the key setupmethods.
			var activeMethods = getActiveAuthMethods(rc, conn);

			data.put("setupmethods", activeMethods);
		} else if (getPathParam(0).equalsIgnoreCase("hasDevice")) {
			// check if the user has a device registered
			var subject = getRequiredSecSignId(loginRequest.getLdapBaseDn(), rc, conn);

			// The device check runs for the record named by getLdapBaseDn, the same name the OTP
			// and FIDO steps use.
			var hasDevice = getSignMeService().hasRegisteredDevice(subject, conn);

			data.put("success", true);
			data.put("hasDevice", hasDevice);
		} else if (getPathParam(0).equalsIgnoreCase("otp")) {
			// Each credential branch first checks the request's current method against the listed
			// ids and answers methodNotAllowedException otherwise; accesspass accepts either of
			// two ids.
			if (!loginRequest.matchesAuthMethod(new int[] {4})) {
				throw methodNotAllowedException();
			}

			sendEmailOtp(conn);
		} else if (getPathParam(0).equalsIgnoreCase("accesspass")) {
			if (!loginRequest.matchesAuthMethod(new int[] {3, 1})) {
				throw methodNotAllowedException();
			}

			startSamlAuthSession(conn);
		} else if (getPathParam(0).equalsIgnoreCase("fido")) {
			if (!loginRequest.matchesAuthMethod(new int[] {6})) {
				throw methodNotAllowedException();
			}

			prepareFidoLogin(loginRequest, conn);
		} else if (getPathParam(0).equalsIgnoreCase("onboarding")) {
			// Onboarding has no method check here; processEnrollment itself rejects requests for
			// which isSamlRequested is false.
			processEnrollment(loginRequest, conn);
		} else if (getPathParam(0).equalsIgnoreCase("QRCode")) {
			generateQrCode(rc, conn);
		} else if (getPathParam(0).equalsIgnoreCase("samlResp")) {
			// creating a SAML response

			if (samlSession.isEnrollmentActive() || !samlSession.isFinished()) {
				// The response is built only once the login is finished and no enrollment is
				// running, so a half-done login cannot obtain a SAML response.
				throw invalidParameterException("samlResp in the current context!");
			}

			var responseBuilder = new SamlResponseBuilder(serviceContext, samlSession);

			// The builder's map is merged into data rather than replacing it, built from the
			// provider name and the subject from getLdapBaseDn.
			data.putAll(responseBuilder.buildResponse(loginRequest.getSamlProvider().getName(), loginRequest.getLdapBaseDn(), rc,
					conn));

			// The method id is reported before the session ends, read from samlSession's
			// LoginRequest.
			reportLoginMethod();

			Log.info("Ending the SecSign ID server session after the SAML response has been sent to the browser.");
			// After endSession this branch reads only the samlSession field and the local
			// loginRequest, both captured before the call.
			session.endSession();

			if (session.getAuthSession() != null) {
			}

			// When SSO is enabled for the account, a dashboard session is opened for the same
			// subject and its data is added to the same response as the SAML data.
			if (samlSession.getAccount().isSamlSsoEnabled(rc, getDataAccess(), conn)) {
				createDashboardSession(loginRequest.getLdapBaseDn(), rc, conn);
			}
		} else if (getPathParam(0).equalsIgnoreCase("enrollmentOptions")) {
			data.put("enrollmentOption", loginRequest.getLoginType());
			data.put("success", true);
		} else if (getPathParam(0).equalsIgnoreCase("presetid")) {
			// Preset mode finds the LDAP connector for the provider id stored on the request and
			// looks the subject up there; only a non-empty result becomes the new SAML subject,
			// otherwise the response carries no success flag.
			if (loginRequest.isPresetIdMode()) {
				var dirFactory = new ExtLdapDirDao(rc, getDataAccess());
				var connector = dirFactory.findConnector(loginRequest.getSamlServiceProviderId(), getEffectiveOrgId(),
						conn);

				var presetId = loginRequest.lookupSecSignIdFromLdap(connector, rc, getDataAccess(), conn);

				if (StringUtils.isNotEmpty(presetId)) {
					data.put("success", true);
					loginRequest.setSamlSubject(presetId);
					data.put("presetId", presetId);
				}
			}
		} else {
			throw unknownParameterException();
		}
	}

	/**
	 * Intersects the methods this login allows with the methods the backend has enabled for the
	 * subject. Without an identity the enabled set stays empty, so the result is empty too.
	 * Example: allowed {1,3,4} and enabled {3,6} give [3].
	 */
	private final Integer[] getActiveAuthMethods(RequestContext rc,
			Connection conn) throws RestException {

		Set<Integer> userMethods = new HashSet<Integer>();

		if (session.hasIdentity()) {
			var subject = getRequiredSecSignId(session.getLoginIdentifier(), rc, conn);

			userMethods = getSignMeService().getEnabledMethods(subject, false, conn);
		}

		int[] samlMethods = getLoginMethodIds(session.getLoginIdentifier(), ((SamlSession)session).getAccount(),
				rc, conn);

		Set<Integer> activeMethods = new HashSet<Integer>();
		for (Integer method : samlMethods) {
			if (userMethods.contains(method)) {
				activeMethods.add(method);
			}
		}

		// The array follows HashSet iteration order, so callers cannot rely on a sort order.
		return activeMethods.toArray(new Integer[0]);
	}

	/**
	 * Generate a QR-Code for the given identifier.
	 *
	 * @param rc   The request context.
	 * @param conn The database connection.
	 * @throws RestException If an error occurs.
	 */
	private final void generateQrCode(RequestContext rc, Connection conn) throws RestException {
		// Without a secsignid parameter nothing is written and data keeps what it held.
		var id = getParameter("secsignid");

		if (!StringUtils.isEmpty(id)) {
			// an active session relates the qr-code to the SecSign ID that is
			// currently logged in
			if (samlSession.isEnrollmentActive()) {
				// During enrollment a QR code may only be made for the logged-in identifier, and
				// data is replaced by the restoration info of that record.
				if (!id.equals(session.getLoginIdentifier())) {
					throw new RestException(
							"Username in request is not equal to the owner of the session! If the problem persists, please reload the page and try again!");
				}

				var secSignId = getRequiredSecSignId(id, rc, conn);

				data = getRestorationInfo(secSignId, rc, conn);
			} else {
				// Outside enrollment app-creation info is built for the given id, the optional
				// email parameter and the effective org, again replacing data.
				var email = getParameter("email");

				data = getAppCreationInfo(id, email, getEffectiveOrgId(), rc, conn);
			}

			// The id is kept as the session's request id, which processEnrollment reads back as
			// the enrollment username.
			if (session instanceof SamlSession) {
				Log.warn("Generated QR-Code for enrollment for SAML Session.");
				((SamlSession) session).setRequestId(id);
			}
		}
	}

	/**
	 * Builds the method ids for a user: the request's allowed methods always, plus the methods of
	 * the user's groups looked up under handler id SAML and the client address. A lookup error is
	 * logged and swallowed, so the result falls back to the allowed methods alone. Duplicates
	 * collapse in the set: allowed [1,4] and group methods [4,6] give {1,4,6} in set order.
	 */
	private final int[] getLoginMethodIds(String username, LoginRequest loginRequest, RequestContext rc,
			Connection conn) {

		Set<Integer> methods = new HashSet<Integer>();

		int[] defaultMethods = loginRequest.getAllowedMethods();

		for (int m : defaultMethods) {
			methods.add(m);
		}

		// A null username skips the group lookup, so only the allowed methods are returned.
		if (username != null) {
			var sphandlerId = "SAML";
			var ipAddress = session.getClientAddress();
			try {
				var service = new UserGroupQuery(rc);
				var loginMethods = service.findLoginMethods(sphandlerId,
						username, ipAddress, session,
						getDataAccess(), getEffectiveOrgId(), conn);

				for (GrpLoginMethod m : loginMethods) {
					methods.add(m.getLoginMethodTypeId().intValue());
				}

			} catch (ServiceException | SQLException e) {
				Log.error("Failed to get login methods for the user '" + username + "':"
						+ e.getLocalizedMessage());
				Log.error(e);
			}
		}

		int[] methodArray = methods.stream()
				.mapToInt(Integer::intValue)
				.toArray();

		return methodArray;
	}

	private final void sendEmailOtp(Connection conn) throws RestException {
		// The request context is taken from the current thread because this method gets none
		// passed in.
		var rc = RequestContext.getCurrent();

		var loginRequest = ((SamlSession) session).getAccount();
		var username = loginRequest.getLdapBaseDn();

		SecSignID subject;
		String receiver;

		SecPkiService secPkiService = getSignMeService();
		try {
			var subjectDao = new SecSignIdDao(rc, getDataAccess());

			subject = getRequiredSecSignId(username, rc, conn);

			// During enrollment with the attempts counter at 4, the address stored by setUsername
			// through setRedirectUrl is used instead of the stored e-mail; changeAuthMethod puts
			// the selected method id into that counter, so this happens when method 4 was chosen
			// for enrollment.
			if (samlSession.isEnrollmentActive() && samlSession.getAttempts() == 4) {
				receiver = samlSession.getRedirectUrl();
			} else {
				receiver = subjectDao.getEmail(subject, conn);
			}
		} catch (SQLException | ServiceException e) {
			Log.error(e);

			Log.error("Can't send e-mail with OTP: " + e.getMessage());
			throw new RestException("Can't send e-mail with OTP.", 400);
		}

		// A record without an e-mail address, or an enrollment without a stored address, stops
		// before any OTP is created.
		if (receiver == null) {
			throw new RestException("No Email Adress set!");
		}

		try {
			// An existing OTP only adds a log line; a new send follows either way.
			if (secPkiService.hasMailOtp(subject, subject.getUserIdId(), loginRequest.getUserId(),
					conn)) {
				Log.info("An email otp already exisits for '" + username + "'. Resending OTP.");
			}

			Map<String, String> orderMetaData = new HashMap<String, String>();
			// The record name goes along as SECSIGNID metadata of the OTP order.
			orderMetaData.put("SECSIGNID", username);

			secPkiService.sendOtpEmail(receiver, 10, orderMetaData, loginRequest.getUserId(),
					conn);
		} catch (Exception e) {
			Log.error(e);

			Log.error("Can't send e-mail with OTP: " + e.getMessage());
			throw new RestException("Can't send e-mail with OTP.", 400);
		}

		data.put("success", true);
	}

	@Override
	protected void handlePostOrPut(RequestContext rc, Connection conn) throws SQLException, ServiceException, RestException {
		// Repeats handleGet's checks, since this path also sets samlSession before any step reads
		// it.
		if (!hasDataProcessRights()) {
			throw wrongParameterCountException();
		}

		if (session == null) {
			Log.warn("No session found for SAML login!");
			throw new RestException("Invalid session! Please reload the page.");
		}

		samlSession = (SamlSession) session;

		var loginRequest = samlSession.getAccount();
		if (loginRequest == null) {
			Log.warn("No SamlUtility found. The session is a '" + session.getTypeName()
					+ "' and of type:" + AbstractServerSession.describeSessionType(session.getSessionType()));
			throw new RestException("Invalid session! Please reload the page.");
		}

		if (getPathParam(0).equalsIgnoreCase("setuserid")) {
			setUserId(loginRequest, rc, conn);
		} else if (getPathParam(0).equalsIgnoreCase("login")) {
			loginWithCredentials(loginRequest, rc, conn);
		} else if (getPathParam(0).equalsIgnoreCase("authmethod")) {
			changeAuthMethod(loginRequest, rc, conn);
		} else if (getPathParam(0).equalsIgnoreCase("otpsetup")) {
			// The otpsetup segment stores the username parameter where sendEmailOtp later reads
			// its enrollment receiver.
			setUsername(loginRequest, rc, conn);
		} else if (getPathParam(0).equalsIgnoreCase("setenrolled")) {
			// set the new ldap config if user was enrolled
			var ldapDir = session.getLdapDir();
			// The enrolledId parameter is passed as the user name to setLdapConfig together with
			// the session's LDAP directory; without it nothing changes and data stays empty.
			var usecaseId = getParameter("enrolledId");

			if (usecaseId != null) {
				loginRequest.setLdapConfig(usecaseId, ldapDir);
			}
		} else if (getPathParam(0).equalsIgnoreCase("cancelAuthSession")) {
			cancelAuthSession(rc, conn);
		} else if (getPathParam(0).equalsIgnoreCase("enrollmentdone")) {

			// Ending enrollment is only allowed while the request still asks for SAML enrollment.
			if (!loginRequest.isSamlRequested()) {
				throw methodNotAllowedException();
			}

			// A running auth session is validated against the backend before the session ends; a
			// validation error is only logged, so endSession still runs.
			if (session.getAuthSession() != null) {
				try {
					getSignMeService().validateSession(session.getAuthSessionId(),
							null, "SecSign ID SAML", getEffectiveOrgId(), conn);
				} catch (Exception e) {
					Log.error(e);
				}
			}

			session.endSession();
		} else {
			throw unknownParameterException();
		}
	}

	/**
	 * Stores a non-empty username as the LDAP preset id; an empty one leaves the state unchanged
	 * and the response without a success flag.
	 */
	private final void setUserId(LoginRequest loginRequest, RequestContext rc, Connection conn) {
		var username = getParameter("username");

		if (StringUtils.isNotEmpty(username)) {
			data.put("success", true);

			loginRequest.setLdapPresetId(username);
		}
	}

	/**
	 * Adds the current method id as a cookie result item, its value made by string concatenation,
	 * so method 4 becomes "4".
	 */
	private final void reportLoginMethod() {
		var methodId = samlSession.getAccount().getAuthMethodType();

		serviceContext.addCookie(new ResultItem("secsign-saml-login-method", "" + methodId));
	}

	/**
	 * The username parameter goes into the session's redirect URL slot, where sendEmailOtp reads
	 * it as the receiver during enrollment.
	 */
	private final void setUsername(LoginRequest loginRequest, RequestContext rc, Connection conn) {
		var username = getParameter("username");

		if (StringUtils.isNotEmpty(username)) {
			((SamlSession) session).setRedirectUrl(username);
			data.put("success", true);
		}
	}

	private final void cancelAuthSession(RequestContext rc, Connection conn) throws RestException {
		// The parameter must be a decimal long; parseLong rejects a missing or non-numeric value
		// with NumberFormatException before the id check.
		var sessionId = Long.parseLong(getParameter("authsessionid"));

		// Only the session's own auth session can be cancelled; any other id is answered as not
		// found.
		if ((sessionId != session.getAuthSessionId())){
			throw new RestException("AuthSession does not exist", 404);
		}

		try {
			session.cancelAuthSession(rc, conn);
		} catch (Exception e) {
			// Cancel failures are reported with the same 404 as an unknown id, with the cause
			// attached.
			Log.error(e);
			throw new RestException("AuthSession does not exist", 404, e);
		}
	}

	/**
	 * Checks the requested method against getLoginMethodIds for the current subject, asks the
	 * backend to set it, then applies it, confirms during enrollment, or starts an enrollment.
	 * Example: allowed {3,4}, request 4, backend update false outside enrollment gives
	 * newAuthNeedsEnrollment, the enrollment flag set, the old method saved and attempts set to 4.
	 */
	private final void changeAuthMethod(LoginRequest loginRequest, RequestContext rc, Connection conn)
			throws RestException {

		var newSession = (SamlSession) session;

		var methodToSet = getParameter("authMethodToSet");

		if (StringUtils.isEmpty(methodToSet)) {
			throw invalidParameterException("No new login method provided!");
		}

		// get the methods
		var id = loginRequest.getSamlSubject();

		var methods = getLoginMethodIds(id, loginRequest, rc, conn);

		// Integer.valueOf throws NumberFormatException for non-numeric input here, before the
		// membership check runs.
		int methodSelectedInt = Integer.valueOf(methodToSet);

		if (!Arrays.stream(methods).anyMatch(m -> m == methodSelectedInt)) {

			throw invalidParameterException("Not a valid login method!");
		}

		var subject = getRequiredSecSignId(id, rc, conn);

		// Try to set the login method in the backend
		var updated = getSignMeService().updateLoginMethod(subject, methodSelectedInt, conn);

		// An applied update outside enrollment switches the request's method; applyAuthMethod
		// parses the same string again and only a true result adds the authMethod key.
		if (updated && !newSession.isEnrollmentActive()) {
			// the new auth method is already set up
			boolean newAuthMethodIsActive;
			try {
				newAuthMethodIsActive = loginRequest.applyAuthMethod(Integer.valueOf(methodToSet));
			} catch (NumberFormatException ex) {
				Log.error(ex);

				throw invalidParameterException("Failed to update the current SAML login method!");
			}

			// if the method is already setup put the selected authtype in the return data
			if (newAuthMethodIsActive) {
				data.put("authMethod", loginRequest.getAuthMethodType());
			}
		} else if (newSession.isEnrollmentActive()) {
			data.put("success", true);
		} else {
			// the new auth method needs an enrollment
			data.put("newAuthNeedsEnrollment", true);

			// The saved previous method and the attempts value are what sendEmailOtp's attempts
			// check sees on a later call.
			newSession.setEnrollmentActive(true);

			newSession.setPreviousAuthMethod(loginRequest.getAuthMethodType());

			// remember the selected login method in the attempts counter
			newSession.setAttempts(methodSelectedInt);
		}

		// Success is set on every path that reaches the end, including the enrollment path above.
		data.put("success", true);
	}

	/**
	 * Prepares the options for a FIDO registration or authentication.
	 * 
	 * @param loginRequest
	 * @param conn
	 */
	private final void prepareFidoLogin(LoginRequest loginRequest, Connection conn)
			throws RestException {

		try {
			var rc = RequestContext.getCurrent();
			FidoCredentialStore store = new FidoCredentialStore(rc, getDataAccess());

			// The relying party id and its domain are both the request host, and the origin comes
			// from the request.
			String rpId = getRequestParams().getHost();
			String domain = rpId;
			String origin = getRequestParams().getRequestOrigin();
			
			var subject = getRequiredSecSignId(loginRequest.getLdapBaseDn(), rc, conn);
			
			// Credentials are looked up per user name and host, so the same user on another host
			// gets a registration instead of an authentication.
			var credentials = store.findCredentials(subject.getUserName(), rpId, conn);

			// No stored credential leads to creation options, otherwise to request options; the
			// type key tells the browser which of the two it got.
			if (credentials.isEmpty()) {
				// no credentials registered
				PublicKeyCredentialCreationOptions creationOptions = WebAuthnService
						.startRegistration(rpId, domain, subject, subject.getUserName(), "SAML", null,
								null, null, null, store, false, conn);

				data.put("type", "register");
				data.put("requestOptions", creationOptions.toMap());
			} else {
				// credentials already registered
				PublicKeyCredentialRequestOptions requestOptions = WebAuthnService.startAuthentication(
						rpId, subject, null, null, store, conn);

				data.put("type", "authenticate");
				data.put("requestOptions", requestOptions.toMap());
			}

			data.put("success", true);

		} catch (Exception e) {
			Log.error(e,
					"An error occured when preparing a Fido Login for user:'" + loginRequest.getLdapBaseDn()
							+ "'");
			throw serverErrorException("An error occured when preparing the Fido login");
		}
	}

	/**
	 * Handles the enrollment requests of the SAML login.
	 * 
	 * @param loginRequest
	 * @param conn
	 * @throws RestException
	 */
	private final void processEnrollment(LoginRequest loginRequest, Connection conn)
			throws RestException, SQLException, ServiceException {

		// Enrollment is open only while isSamlRequested is true, which loginWithIdPassword sets
		// when an LDAP user has no linked ID record.
		if (!loginRequest.isSamlRequested()) {
			throw new RestException("No enrollment needed", 401);
		}

		var session = (SamlSession) this.session;
		// data is replaced, so nothing put earlier in this request reaches the response.
		data = new HashMap<String, Object>();

		var rc = RequestContext.getCurrent();

		// The username comes from the request id stored by generateQrCode, else from the second
		// path segment.
		String username = session.getRequestId();

		if (username == null && StringUtils.isNotEmpty(getPathParam(1))) {
			username = getPathParam(1);
		}

		// The enrollmentPossible query is answered alone and skips the username and ownership
		// checks.
		if (hasParameter("enrollmentPossible")) {
			data.put("enrollmentPossible", session.getAccount().isEnrollmentPossible());
		} else {
		
			if (username == null) {
				throw new RestException("No username set for enrollment!", 401);
			}
	
			// A null result means no record exists for the username; exist, generatetotpsecret,
			// totpQR and userGroup all depend on it.
			var method = getSecSignId(username, false, rc, conn);
	
			// check if the current session is from the user itself
			if (!this.session.getLoginIdentifier().equals(username)) {
				throw new RestException(
						"Username in request is not equal to the owner of the session! If the problem persists, please reload the page and try again!");
			}
	
			if (hasParameter("exist")) {
				if (method != null) {
					data.put("exist", true);
				} else {
					data.put("exist", false);
				}
			}
	
			// After the secret is generated the record is reloaded, so a totpQR in the same
			// request encodes the new secret.
			if (hasParameter("generatetotpsecret")) {
				if (method != null) {
					var constants = new Constants(serviceContext);
					constants.generateTotpSecret(username, rc, conn);
					data.put("generatetotpsecret", "true");
	
					// reload the secsign id with the new totp
					method = getSecSignId(username, false, rc, conn);
				}
			}
	
			if (hasParameter("totpQR")) {
				if (method != null) {
					var qrCode = TotpQrCodeGenerator.createQrCode(method, rc, conn);
	
					data.put("totp", qrCode);
				}
			}
	
			// add the user to the user groups of the service provider
			if (hasParameter("userGroup")) {
				
				// Group membership needs the record to exist already, so an unknown username here
				// is a server error.
				if (method == null) {
					throw new RestException("SecSignID: "
							+ username + " not created!", 500);
				}
				
				var userGroup = session.getSamlServiceProviderId();
	
				var subjectId = method.getUserIdId();
	
				var dao = new SamlSpUserGroupDao(rc, getDataAccess());
	
				var samlUserGroup = new SamlSPUserGroup();
				samlUserGroup.setSamlServiceProvId(userGroup);
	
				var userGroups = dao.find(samlUserGroup, conn);
	
				// no usergroup can be set, if the service provider is optional
				if (userGroups.isEmpty() && !loginRequest.getSamlProvider().isUserGroupOptional()) {
						throw new RestException("No usergroup set for SAML Service Provider!", 500);
				} else if (!userGroups.isEmpty()) {
	
					var um = new UserGroupMemberManager(rc, getDataAccess());
	
					for (SamlSPUserGroup u : userGroups) {
						var role = new UserRole();
						role.setUserIdId(subjectId);
						role.setUserGroupId(u.getUserGroupId());
	
						// Each membership is added on its own; failures are logged and the loop
						// goes on, so an existing membership does not stop the remaining groups.
						try {
							um.addMember(role, conn);
						} catch (SQLException | ServiceException | DatabaseException e) {
							Log.error(e);
							Log.error(
									"Failed to add enrolled user to usergroup of SAML Service Provider! If the user was already added to one of them, this error is expected."
											+ ": " + e.getMessage());
						}
					}
	
					data.put("userGroup", "true");
				}
			}
		}
	}

	/**
	 * Compares the org id of the user behind the record with loginRequest.getUserId(); a missing
	 * record gives false.
	 */
	private final boolean checkUserOrg(String username, Long orgId, LoginRequest loginRequest, RequestContext rc,
			Connection conn)
			throws RestException {
		var idObject = getSecSignId(username, false, rc, conn);

		if (idObject != null) {
			var userInfoObject = getUserId(idObject.getUserIdId(), true, rc, conn);

			var match = userInfoObject.getOrgId().equals(loginRequest.getUserId());

			return match;
		}

		return false;
	}

	/**
	 * Dispatches on loginType: id checks org and SAML permission and sets the LDAP config, idpw
	 * hands over to loginWithIdPassword, and any other value, or an id in another org, ends with
	 * loginfail.
	 */
	private final void loginWithCredentials(LoginRequest loginRequest, RequestContext rc, Connection conn)
			throws SQLException,
			ServiceException,
			RestException {

		var type = getParameter("loginType");

		var username = getParameter("username");

		// The enrollment flag is reset first, so a flag from an earlier attempt does not survive
		// this one.
		loginRequest.setSamlRequested(false);

		var pw = getParameter("pw");

		data = new HashMap<String, Object>();

		if ("id".equals(type)) {

			if (checkUserOrg(username, loginRequest.getUserId(), loginRequest, rc, conn)) {

				// check the SAML permission of the user
				LoginRequest.checkSamlPermission(username, loginRequest.getUserId(),
						loginRequest.getSamlProvider().getId(), rc, conn, getDataAccess());

				// user logs in with secSignId from success page
				data.put("success", true);
				data.put("secsignid", username);
				data.put("userSecSignIdFound", true);
				loginRequest.setLdapConfig(username, session.getLdapDir());

				return;
			} else {
				Log.info("The user '" + username + "' tried to login for the SAML-SP '"
						+ loginRequest.getSamlProvider().getName()
						+ "' of the org '" + loginRequest.getUserId() + "'");
			}
		} else if ("idpw".equals(type)) {
			loginWithIdPassword(rc, loginRequest, username, pw, conn);

			return;
		}

		data.put("loginfail", true);
	}

	private final void loginWithIdPassword(RequestContext rc, LoginRequest loginRequest, String username,
			String password, Connection conn)
			throws RestException, ServiceException, SQLException {

		data = new HashMap<String, Object>();

		var session = (SamlSession) this.session;

		var orgId = loginRequest.getUserId();

		LdapConnector connector = null;

		var ldapDao = new ExtLdapDirDao(rc, getDataAccess());

		List<LdapConnector> connectors = null;
		boolean loginSuccessful = false;
		Long ldapServerId = null;

		Boolean disableLocalAuthentication = false;
		
		// per saml provider
		var dao = new SamlLdapDirDao(rc, getDataAccess());
		// The LDAP directory ids tied to the provider decide which connectors are tried; a null
		// entry adds no connector but sets disableLocalAuthentication to true, which makes the
		// local login below run.
		Long[] usecases = dao.getLdapDirIds(loginRequest.getSamlProvider().getId(), conn);

		if (usecases.length > 0) {
			connectors = new LinkedList<>();
			for (Long usecaseId : usecases) {
				
				// a 'null' ldapDir enables the local authentication
				if (usecaseId == null) {
					disableLocalAuthentication = true;
					continue;
				}
				connector = ldapDao.findConnector(usecaseId, orgId, conn);

				connectors.add(connector);
			}
		} else {

			try {
				// Without provider-specific directories, every connector of usecase 9 for the org
				// is used; a lookup failure ends the request.
				connectors = ldapDao.getLdapConnectors(9, orgId, conn);
			} catch (Exception e) {
				Log.error(e);

				String errorMsg = "Could not get LDAP auth server for SAML 2.0 authentication request";
				Log.error(errorMsg + ": " + e.getMessage());

				throw new RestException(errorMsg);
			}
		}

		if (connectors != null && !connectors.isEmpty()) {
			// The result is the directory id on success, -1 for a rejected password and null when
			// no connector knows the user. Example: the user exists on a connector with id 12 and
			// the password holds, so 12 is returned and the login succeeds.
			ldapServerId = validateLdapPassword(username, password, connectors, loginRequest);

			if (ldapServerId != null) {

				// A -1 leaves loginSuccessful false but ldapServerId set, which skips the settings
				// lookup below.
				if (ldapServerId > 0) {
					loginSuccessful = true;

					loginRequest.setSamlServiceProviderId(ldapServerId);

					// The name is lower-cased before it is stored, so the stored name, the record
					// lookup and the response all use the lower-case form.
					username = username.toLowerCase();
					
					loginRequest.setLdapUsername(username);

					// look up the SecSign IDs linked to the LDAP username
					SecSignID[] secSignId = null;
					try {
						// Lookup errors end the login; the exception types of the first group are
						// reported as duplicate records.
						secSignId = loginRequest.findSecSignIdsForLdapUser(username, rc, conn);
					} catch (RestException | DatabaseException | ServiceException e) {
						Log.error(e);
						throw new RestException(
								"More than one SecSignID found for: '" + loginRequest.getLdapUsername() + "'");
					} catch (SQLException e) {
						Log.error(e);
						throw new RestException("An error occured when looking up a linked SecSignID to the current AD/LDAP username.");
					}

					// Exactly one linked record passes the org check (403 otherwise) and the SAML
					// permission check, becomes the LDAP config, and finishes the login at once
					// when usesMethodTwo is true.
					if (secSignId != null && secSignId.length == 1) {
						// set the SecSign ID
						var id = secSignId[0];

						var toCheck = getUserId(id.getUserIdId(), true, rc, conn);
						// check org
						if (!toCheck.getOrgId().equals(orgId)) {
							throw new RestException("Org ID '" + orgId
									+ "' is different than the org (" + toCheck.getOrgId() + ") of user '"
									+ id + "'.", 403);
						}

						// check the SAML permission of the user
						LoginRequest.checkSamlPermission(id.getUserName(), loginRequest.getUserId(),
								loginRequest.getSamlProvider().getId(),
								rc, conn, getDataAccess());

						var dir = session.getLdapDir();
						
						loginRequest.setLdapConfig( id.getUserName(), dir);
						
						if (loginRequest.usesMethodTwo()) {
							loginRequest.finish();
						}
					} else if (secSignId != null && secSignId.length > 1) {
						var message = "More than one SecSignID found for: '" + loginRequest.getLdapUsername();
										

						Log.error(message);

						throw new RestException(message);
					}

					// No linked record means the LDAP user must enroll, which opens
					// processEnrollment.
					if (secSignId == null || secSignId.length < 1) {
						// no linked SecSign ID, an enrollment is needed
						loginRequest.setSamlRequested(true);
					}
				}
			}
		}

		// check if local logins are disabled
		if (!loginSuccessful && ldapServerId == null && !disableLocalAuthentication) {
			var samlDao = new SamlSettingsDao(rc, getDataAccess());
			var samlParams = samlDao.isLocalLoginDisabled(orgId, conn);

			disableLocalAuthentication = !samlParams;
		}

		// fallback login with local credentials
		if (connectors == null || connectors.isEmpty() || disableLocalAuthentication) {
			try {
				loginSuccessful = loginLocally(loginRequest, username, password, rc, getDataAccess(), conn);
			} catch (ServiceException ex) {
				Log.warn("Couldn't login user '" + loginRequest.getLdapBaseDn() + "' locally.");

				// don't interrupt the flow
				loginSuccessful = false;
			}

			if (loginSuccessful) {
				LoginRequest.checkSamlPermission(username, loginRequest.getUserId(),
						loginRequest.getSamlProvider().getId(),
						rc, conn, getDataAccess());
			}

			var dir = session.getLdapDir();
			
			loginRequest.setLdapConfig(username, dir);
		}

		if (loginSuccessful) {
			data.put("success", true);
			data.put("login", true);

			// A null ldapServerId means the name was checked locally, so it is returned under the
			// ID key; otherwise it is returned as ldapuser.
			if (ldapServerId == null) {
				// regular login, want to log in with SecSignID
				data.put("secsignid", username);
			} else {
				// LDAP login
				data.put("ldapuser", username);
				// An LDAP user without a linked record gets enrollmentNeeded, and the provider id
				// is copied to the session for the enrollment steps.
				if (loginRequest.isSamlRequested()) {
					data.put("enrollmentNeeded", true);

					if (loginRequest.getSamlProvider() != null) {
						session.setSamlServiceProviderId(loginRequest.getSamlProvider().getId());
					}
				} else {
					// LDAP user already has a secSignId
					var secSignIdString = loginRequest.getLdapBaseDn();
					data.put("secsignid", secSignIdString);
				}
			}

			// With usesMethodTwo the browser is asked to reload and the login is finished; on the
			// single-record path finish has already been called once above.
			if (loginRequest.usesMethodTwo()) {
				data.put("reload", true);

				loginRequest.finish();
			}
		} else {
			Log.error("User '" + loginRequest.getLdapUsername() + "'/'" + loginRequest.getLdapBaseDn()
					+ "' couldn't be logged in. ID and/or password is wrong.");

			data.remove("success");
			data.put("loginfail", true);
		}
	}

	/**
	 * Validates the username / password against an available AD LDAP server.
	 *
	 * @param username         the username used for the AD login
	 * @param pw               the password used for the AD login
	 * @param ldapAuthHandlers The list of available authentication LDAP
	 *                         connections.
	 * @return The id of the LDAP server which could validate the login
	 *         combination, <code>-1</code> if the validation failed,
	 *         <code>null</code> if no LDAP server knows the user
	 */
	private static Long validateLdapPassword(String username, String pw, List<LdapConnector> ldapAuthHandlers,
			LoginRequest loginUtility) {

		// Several connectors are only logged; they are all still tried.
		if (ldapAuthHandlers.size() > 1) {
			Log.warn("More than one LDAP connector found for the usecase '"
					+ UsecaseRegistry.getUsecaseName(9) + "'");
		}

		// Connectors are tried in list order and the first that knows the user decides: a rejected
		// password there returns -1 even if a later connector would accept it.
		for (LdapConnector ldapServer : ldapAuthHandlers) {
			if (ldapServer.userExists(username)) {
				try {
					ldapServer.validatePassword(username, pw);
					Log.info("LDAP password of user '" + username
							+ "' is correct for the userdirectory: " + ldapServer.getLdapServerName());

					return ldapServer.getExtLdapDirId();
				} catch (Exception e) {
					Log.warn("Cannot validate user '" + username + "' + password at LDAP server("
							+ ldapServer.getLdapServerName() + "): " + e.getMessage());

					return -1L;
				}
			}
		}

		return null;
	}

	/**
	 * Checks the username / password combination locally.
	 *
	 * @param loginRequest the current login request
	 * @param username     the username used for the login
	 * @param password     the password used for the login
	 * @return <code>true</code> if the login credentials can be validated,
	 *         <code>false</code> if not
	 */
	private final boolean loginLocally(LoginRequest loginRequest, String username, String password, RequestContext rc,
			DaoSettings settings,
			Connection conn) throws RestException, ServiceException {

		var subject = getRequiredSecSignId(username, rc, conn);

		var toCheck = getUserId(subject.getUserIdId(), true, rc, conn);
	
		// if the user id belongs to the org
		if (!toCheck.getOrgId().equals(loginRequest.getUserId())) {
			return false;
		}

		// check the credentials against the API
		var secPkiService = rc.getSecPkiService();

		// Without a PKI service on the request context, or on an API exception, the result is
		// false; the four true flags are passed through unchanged.
		if (secPkiService != null) {
			try {
				return secPkiService.verifyUserLogin(subject, password, serviceContext.getSystemName(),
						getRequestParams().getRequestOrigin(), true, true, true, true, conn);
			} catch (SeltaToException ex) {
				Log.error(ex);

				return false;
			}
		}

		return false;
	}

	@Override
	protected void handleDelete(RequestContext rc, Connection conn) throws RestException {
		// DELETE is not supported on this resource.
		throw methodNotAllowedException();
	}

	@Override
	public boolean isEnabled(Connection conn) {
		return false;
	}

	@Override
	public StringBuilder getIndexPage() {return null;}

	/**
	 * Replaces this.session with a new dashboard session for the subject, adds the user id, org
	 * short name and root URL to data, and marks the session as SAML-authenticated. SQL or service
	 * errors are only logged, so the SAML response already in data is still sent.
	 */
	private final void createDashboardSession(String userId, RequestContext rc, Connection conn)
			throws RestException {

		try {
			Log.info("Creating a SecSign ID dashboard session to enable SAML SSO.");
			
			this.session = serviceContext.createSession(null, userId,
					1, true);

			var secUserId = getRequiredSecSignId(userId, rc, conn);

			var userDao = getUserId(secUserId.getUserIdId(), true, rc, conn);

			var dashboardData = buildDashboardData(rc, userDao, conn);
			data.putAll(dashboardData);

			// The mark is set only after the data is built, so a failure while loading the user
			// leaves the new session unmarked.
			this.session.markSamlAuthenticated();

		} catch (SQLException | ServiceException e) {
			Log.error(e);
			Log.error("Failed to create a SecSignID Dashboard session for SAML SSO.");
		}
	}

	/** What the browser needs to open the dashboard in the user's new session: the user, the org and the dashboard's address. */
	private final Map<String, Object> buildDashboardData(RequestContext rc, welroren.user.bo.UserId userId, Connection conn)
			throws SQLException, ServiceException {
		// The dashboard address is always the root path.
		Map<String, Object> dashboard = new HashMap<String, Object>();
		dashboard.put("userid", userId.getId());
		dashboard.put("org", new OrgDao(rc, getDataAccess()).findById(userId.getOrgId(), conn).getShortName());
		dashboard.put("dashboardurl", "/");
		return dashboard;
	}

	/**
	 * Reuses the session's running auth session when its backend status is 1, 7 or 3; otherwise it
	 * creates one through serviceContext and makes it the handler's session. It then reports the
	 * session id, service name and address, the pass icons as Base64 and the status URL.
	 */
	private final void startSamlAuthSession(Connection conn) throws RestException {
		var loginRequest = ((SamlSession)session).getAccount();

		// set server address and app name:
		String serviceAddress = OrgConfigService.getBaseUrl(getEffectiveOrgId()) + "/SAML";
		String appName = "SecSign ID Server";

		// finally create the authentication session:
		SessionData authSession = null;

		// check for active authentication session
		if (session != null && session.getAuthSession() != null) {
			authSession = session.getAuthSession();

			// The -1 stays when the status call fails, so a failed lookup always leads to a new
			// session.
			int statusCode = -1;

			try {
				var sessionStatus = getSignMeService().getSessionData(authSession.getSessionId(),
						getEffectiveOrgId());
				statusCode = sessionStatus.getStatusCode();
			} catch (Exception e) {
				Log.error(e);
			}

			// only reuse a running authentication session
			if (!(statusCode == 1
					|| statusCode == 7
					|| statusCode == 3)) {
				authSession = null;
			}
		}

		if (authSession == null) {
			Log.warn("Creating a SAML authentication session for SecSign ID '" + loginRequest.getLdapBaseDn() + "'.");

			// The new session gets the same LoginRequest and the SAML issuer, attributes and relay
			// state, so later calls on it find the login state.
			var newSamlSession = (SamlSession) serviceContext.startAuthSession(session, loginRequest.getLdapBaseDn(),
					appName,
					serviceAddress, "SecSign ID SAML", appName, true, true, conn);
			newSamlSession.setAccount(loginRequest);
			newSamlSession.initialize(loginRequest.getSamlIssuer(), loginRequest.getDnAttribute(),
					loginRequest.getLookupAttribute(), loginRequest.getSamlRelayState());
			
			if(loginRequest.getLdapUsername() != null) {
				newSamlSession.setLdapUserName(loginRequest.getLdapUsername());
			}

			// From here session points at the new session, while the samlSession field still
			// refers to the one set by handleGet.
			session = newSamlSession;
			
			authSession = newSamlSession.getAuthSession();
		}

		// let's build some response data
		String iconBase64 = null;

		// always set default session url
		String sessionRestUrl = "/rest/v1/SAMLAuthSession";

		// if we have an authentication session check for current status:
		if (authSession != null) {
			// add id to the url for verification
			sessionRestUrl += "/" + authSession.getSessionId();

			// convert the icon to base64
			byte[] encodedIcon = Base64Codec.encode(authSession.getPassIcons(), false);
			// The encoded icon bytes are turned into text with UTF-8.
			iconBase64 = new String(encodedIcon, StandardCharsets.UTF_8);

			// add data to the json response:
			data.put("secsignid", authSession.getSecSignId());
			data.put("servicename", authSession.getServiceName());
			data.put("serviceaddress", authSession.getServiceAddress());
			// The session id is sent as a string by appending an empty string.
			data.put("authsessionid", authSession.getSessionId() + "");
		}

		// Init data to be passed to browser
		data.put("authsessionicondata", iconBase64);
		data.put("resultcheckurl", sessionRestUrl);
	}

}
