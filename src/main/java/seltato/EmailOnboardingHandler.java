/*
 * Runs a three-step email onboarding over POST: Register stores a one-time code for an address and
 * mails it, Check tests a code without using it up, and Confirm tests the code, sets the password
 * and creates the account, returning a signed JWT. Pending codes live only in a static in-memory
 * map keyed by the email string as given and shared by all requests, so Register must come before
 * Check or Confirm. A stored attempt expires after the configured OTP validity and is dropped
 * after too many wrong codes. Every action first refuses addresses that already own an account.
 */
package seltato;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;

public class EmailOnboardingHandler extends RestRequestHandler2 {

	private static Map<String, OnboardingAttempt> onboardingAttempts = new ConcurrentHashMap<>();


	@Override
	protected Set<Integer> getAllowedRequestTypes() {

		return ROLES_34;
	}

	/**
	 * Only POST and PUT are served; GET and DELETE both answer method not allowed.
	 */
	@Override
	protected void handleGet(RequestContext requestContext, Connection connection) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection) throws RestException {

		// Permission is checked before any parameter is read, so an unauthorised caller gets 401
		// even for a malformed request.
		if (session.isAllowed("welroren.secsignid.rest.boss.v1.EmailOnboarding", requestContext, connection)) {
			// ok
		} else {
			throw new RestException(
					"User '" + session.getUserName() + "' is not allowed to call REST request /rest/boss/v1/"
							+ getClassName(),
					HttpURLConnection.HTTP_UNAUTHORIZED);
		}

		// The action is read from getPathParam(0) further down, so any other count is rejected
		// before parameters are read.
		if (getPathParamCount() != 1) {
			throw new RestException("Parameters unknown", HttpURLConnection.HTTP_BAD_REQUEST);
		}

		// Missing parameters come back as null; only email is required for every action, while tan
		// and password are checked per action.
		String email = getParameter(new String[] { "email" });
		String tan = getParameter(new String[] { "tan" });
		String password = getParameter(new String[] { "password" });
		String language = getParameter(new String[] { "language" });
		String portalUserId = getParameter(new String[] { "portaluserid" });

		if (language == null)
			language = "en";

		if (email == null)
			throw new RestException("Email not given", HttpURLConnection.HTTP_BAD_REQUEST);

		// Runs for all three actions, so once an account exists for the lowercased address,
		// Register, Check and Confirm all answer 409.
		SecSignID secSignId = getSecSignId(email.toLowerCase(), false, requestContext, connection);
		if (secSignId != null)
			throw new RestException("Email " + email + " is already registered", HttpURLConnection.HTTP_CONFLICT);

		// The action name is matched case-insensitively, so "register" and "REGISTER" both start
		// an onboarding.
		if (getPathParam(0).equalsIgnoreCase("Register")) {

			SecPkiService pkiService;
			try {
				pkiService = getSignMeService();
				PinTanAdmin administration = pkiService.getPinTanAdmin(getEffectiveOrgId(), 6, connection);
				// When this flag is true, every Register within the validity window issues a fresh
				// code; when false, a still-valid attempt keeps its code.
				boolean onboardingEqualsChangeEmail = BooleanUtils.isTrue(administration.getAlwaysNewOtp());

				OnboardingAttempt onboardingAttempt = null;

				OnboardingAttempt existingOnboardingAttempt = onboardingAttempts.get(email);
				if (existingOnboardingAttempt != null) {

					Date expiryTreshold = expiryThreshold(administration);

					// An expired attempt falls through with onboardingAttempt still null and is
					// replaced below.
					if (existingOnboardingAttempt.createdAt.before(expiryTreshold)) {
						Log.debug("There is a previous onboarding attempt for the email " + email
								+ " but it's outdated (" + existingOnboardingAttempt.createdAt
								+ ") so we replace it.");
					} else {
						Log.debug("There is a previous onboarding attempt for the email " + email
								+ " and it's still valid (" + existingOnboardingAttempt.createdAt + ")");

						if (onboardingEqualsChangeEmail) {
							Log.debug("We will create a new OTP for the user");
						} else {
							Log.debug("We will keep the old OTP for the user");
							// The reused attempt also keeps its tries count, so resending the mail
							// does not reset earlier wrong guesses.
							onboardingAttempt = existingOnboardingAttempt;
						}
					}
				}

				if (onboardingAttempt == null) {
					onboardingAttempt = new OnboardingAttempt();
					onboardingAttempt.otp = SecPkiService.generatePin(administration);
					onboardingAttempt.tries = 0;
				}

				// Set for both new and reused attempts, so every Register restarts the validity
				// window; with 600 seconds, a code kept from a request 500 seconds ago is good for
				// another 600.
				onboardingAttempt.createdAt = new Date();
				// Stored before the mail is sent, so a failed send still leaves the attempt in the
				// map.
				onboardingAttempts.put(email, onboardingAttempt);

				Log.debug("Started new Onboarding for email " + email);

				// send Email
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("OTP", onboardingAttempt.otp);
				parameters.put("EMAIL_ADDRESS", email);
				parameters.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(email, "UTF-8"));
				EMailPattern ePattern = pkiService.createMailPattern(42,
						LanguageHandler.getId(language), parameters, null, getEffectiveOrgId(), connection);
				// This RestException is thrown inside the try, so the catch below replaces it with
				// the generic "Can't start onboarding" 500.
				if (!pkiService.sendMail(email, null, ePattern.getSubject(), ePattern.getMessage(), true)) {
					throw new RestException("Can't start onboarding because the email can't be sent",
							HttpURLConnection.HTTP_INTERNAL_ERROR);
				}

				// The cleanup removes only expired entries, so the map can stay above 500 when all
				// of them are recent; it runs after the send, so a failed send skips it.
				if (onboardingAttempts.size() > 500) {

					Log.debug("Doing a cleanup of the onboarding attempts in /rest/boss/v1/EmailOnboarding"
							+ " because the size of " + onboardingAttempts.size()
							+ " exceeds the threshold of " + 500);
					Date expiryTreshold = expiryThreshold(administration);
					onboardingAttempts.values().removeIf(attempt -> (attempt.createdAt.before(expiryTreshold)));
					Log.debug(onboardingAttempts.size() + " remaining onboarding attempts in /rest/boss/v1/EmailOnboarding");
				}

			} catch (Exception e) {
				Log.error(e);
				// Any failure in this block, including a configured validity that does not parse,
				// reaches the client as this same 500.
				throw new RestException("Can't start onboarding", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		} else if (getPathParam(0).equalsIgnoreCase("Confirm")) {

			if (tan == null) {
				throw new RestException("TAN not given", HttpURLConnection.HTTP_BAD_REQUEST);
			}

			if (password == null) {
				throw new RestException("Password not given", HttpURLConnection.HTTP_BAD_REQUEST);
			}

			SecPkiService pkiService = getSignMeService();
			try {
				// Runs before the attempt is looked up, so a password rejected here costs no TAN
				// try; any exception from it is reported as a policy mismatch.
				pkiService.setPassword(password, null, email, null, 2,
						getEffectiveOrgId(), connection);
			} catch (Exception ex) {
				Log.error(ex);
				throw new RestException("The password does not match the password policy",
						HttpURLConnection.HTTP_BAD_REQUEST);
			}

			PinTanAdmin administration;
			try {
				administration = pkiService.getPinTanAdmin(getEffectiveOrgId(), 6, connection);
			} catch (Exception ex) {
				Log.error(ex);
				throw new RestException("Can't confirm onboarding", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}

			OnboardingAttempt onboardingAttempt = onboardingAttempts.get(email);
			if (onboardingAttempt == null) {
				throw new RestException("There is no started onboarding attempt for the email " + email,
						HttpURLConnection.HTTP_FORBIDDEN);
			}

			Date expiryTreshold = expiryThreshold(administration);

			// Same expiry rule as Register; the outdated attempt is removed, so the user must
			// Register again.
			if (onboardingAttempt.createdAt.before(expiryTreshold)) {

				onboardingAttempts.remove(email);
				throw new RestException("There is a previous onboarding attempt for the email " + email
						+ " but it's outdated (" + onboardingAttempt.createdAt
						+ "). Will remove the onboarding attempt.", HttpURLConnection.HTTP_FORBIDDEN);
			}

			// With no configured maximum, 5 tries are allowed.
			int maxOtpTries = administration.getMaxTries() == null ? 5 : administration.getMaxTries();
			// Locking the attempt makes the limit check and the increment one step for concurrent
			// requests on the same email, so parallel wrong guesses cannot slip past the limit or
			// lose a count.
			synchronized (onboardingAttempt) {
			// Tested before the TAN itself: with a maximum of 5, after five wrong codes tries is
			// 5, and the sixth request is refused and the attempt removed even if its code is
			// right.
			if (onboardingAttempt.tries >= maxOtpTries) {
				onboardingAttempts.remove(email);
				throw new RestException("The number of tries '" + onboardingAttempt.tries
						+ "' exceeds the maximum tries of '" + maxOtpTries + "' for the email " + email
						+ ". Will remove the onboarding attempt.", HttpURLConnection.HTTP_FORBIDDEN);
			}

			// Exact, case-sensitive string match against the stored code.
			if (!onboardingAttempt.otp.equals(tan)) {
				onboardingAttempt.tries++;
				Log.warn("The supplied tan does not match the expected tan for the email " + email
						+ " (try " + onboardingAttempt.tries + ")");
				throw new RestException("The supplied tan does not match the expected tan for the email " + email
						+ " (try " + onboardingAttempt.tries + ")", HttpURLConnection.HTTP_FORBIDDEN);
			}
			}

			// Removed before the account is created, so if creation below fails the code is
			// already used up and the user must Register again.
			onboardingAttempts.remove(email);

			Log.debug("Email OTP for account registration for email " + email + " is valid.");

			// register new user by email address = user name
			// use null values for mobile numbers and password
			String department = null;
			IdProfile idProfile = new IdProfile();
			idProfile.setEmailAddress(email);
			idProfile.setDepartment(department);

			try {
				// The account name is the lowercased email, the same form the duplicate check
				// above looks up.
				String accountName = email.toLowerCase();
				pkiService.createSecSignId(accountName, getEffectiveOrgId(), idProfile, true, null, false, null, true, getLoggedInUserIdId(),
						connection);

				// set password and warnings/errors
				SecSignID secSignID = getSecSignId(email.toLowerCase(), true, requestContext, connection);
				SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, null);
				secSignIdDao.updatePassword(secSignID, password, false, connection);
				pkiService.setRestorationEnabled(accountName, secSignID.getOrgId(), true, false, null, null, true, connection);

				// return identity and session
				DaoSettings dataAccess = getDataAccess();
				IdProfileDao idProfileDao = new IdProfileDao(requestContext, dataAccess);
				// The profile is reloaded from the store, so the JWT carries the saved data rather
				// than the local object built above.
				idProfile = idProfileDao.findBySecSignId(secSignID, connection);

				if (portalUserId != null) {
					SecSignIdDao portalUserDao = new SecSignIdDao(requestContext, null);
					// Written only when the caller sent portaluserid; otherwise no attribute is
					// set.
					portalUserDao.setAttribute(secSignID.getUserName(), secSignID.getOrgId(), 20, new String[] { portalUserId }, connection);
				}

				MobileDevice[] devices = pkiService.getMobileDevices(secSignID, (Long) null, connection);

				// The JWT placed in data is the only result of a successful Confirm.
				String jwt = UserStatusRestRequest.createSignedJwt(secSignID, devices, idProfile);
				data.put("JWT", jwt);
			} catch (Exception e) {
				Log.error(e);
				throw new RestException("Can't confirm onboarding", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
		} else if (getPathParam(0).equalsIgnoreCase("Check")) {

			if (tan == null) {
				throw new RestException("TAN not given", HttpURLConnection.HTTP_BAD_REQUEST);
			}

			SecPkiService pkiService = getSignMeService();
			PinTanAdmin administration;
			try {
				administration = pkiService.getPinTanAdmin(getEffectiveOrgId(), 6, connection);
			}
			catch (SeltaToException ex) {
				Log.error(ex);
				throw new RestException("Can't check TAN", HttpURLConnection.HTTP_INTERNAL_ERROR);
			}

			OnboardingAttempt onboardingAttempt = onboardingAttempts.get(email);
			if (onboardingAttempt == null) {
				throw new RestException("There is no started onboarding attempt for the email " + email,
						HttpURLConnection.HTTP_FORBIDDEN);
			}

			Date expiryTreshold = expiryThreshold(administration);

			if (onboardingAttempt.createdAt.before(expiryTreshold)) {

				onboardingAttempts.remove(email);
				throw new RestException("There is a previous onboarding attempt for the email " + email
						+ " but it's outdated (" + onboardingAttempt.createdAt
						+ "). Will remove the onboarding attempt.", HttpURLConnection.HTTP_FORBIDDEN);
			}

			int maxOtpTries = administration.getMaxTries() == null ? 5 : administration.getMaxTries();
			synchronized (onboardingAttempt) {
			if (onboardingAttempt.tries >= maxOtpTries) {
				onboardingAttempts.remove(email);
				throw new RestException("The number of tries '" + onboardingAttempt.tries
						+ "' exceeds the maximum tries of '" + maxOtpTries + "' for the email " + email
						+ ". Will remove the onboarding attempt.", HttpURLConnection.HTTP_FORBIDDEN);
			}

			// A wrong code here counts against the same tries limit that Confirm uses.
			if (!onboardingAttempt.otp.equals(tan)) {
				onboardingAttempt.tries++;
				Log.warn("The supplied tan does not match the expected tan for the email " + email
						+ " (try " + onboardingAttempt.tries + ")");
				throw new RestException("The supplied tan does not match the expected tan for the email " + email
						+ " (try " + onboardingAttempt.tries + ")", HttpURLConnection.HTTP_FORBIDDEN);
			}
			}

			// Check leaves the attempt in the map on success, so the same code can still be sent
			// to Confirm.
			Log.debug("Email OTP for account registration for email " + email + " is valid.");

			// Success answers valid=true; every failure is thrown as an exception, so false is
			// never returned.
			data.put("valid", Boolean.TRUE);
		} else {

			// Any other action name, or none matching the three above, gets 400.
			throw new RestException("Parameters unknown", HttpURLConnection.HTTP_BAD_REQUEST);
		}
	}

	private static Date expiryThreshold(PinTanAdmin administration) {

		// Validity used when none is configured.
		int validitySeconds = 600;
		if (administration.getOtpValiditySeconds() != null) {
			// The configured value is a string and must parse as an integer, otherwise
			// NumberFormatException propagates from here.
			validitySeconds = Integer.parseInt(administration.getOtpValiditySeconds());
		}

		// Returns the moment validitySeconds before now; an attempt whose createdAt is earlier
		// counts as expired. With 600, an attempt made 601 seconds ago is expired and one made 599
		// seconds ago is still valid.
		return DateParser.addSeconds(-validitySeconds);
	}

	@Override
	protected void handleDelete(RequestContext requestContext, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage() {

		return null;
	}

	/**
	 * One pending onboarding: the mailed code, the time of the last Register that stored it, and
	 * the number of wrong codes so far, which is counted only inside blocks synchronized on the
	 * instance.
	 */
	private class OnboardingAttempt {

		public String otp;

		public Date createdAt;

		public int tries;
	}
}
