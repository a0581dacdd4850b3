/*
 * Resets a SecSign ID's password in two REST calls, selected by the single path segment. "Start"
 * emails a one-time password to the address and remembers it in a static map keyed by the email
 * string. "Confirm" checks the supplied TAN against that entry within the validity window and the
 * try limit, removes the entry, and opens an authentication session whose approval runs a change
 * to the new password. The map is shared by all instances and threads. Entries expire after the
 * OTP validity taken from the PinTanAdmin settings, and the map is pruned once it grows past 500
 * entries.
 */
package seltato;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;

/**
 * REST resource for resetting a SecSignID's password.
 */
public class PasswordResetResource extends RestRequestHandler2
{
	/**
	 * One pending reset per email: the emailed OTP, when it was last sent, and how many wrong TANs
	 * have been given.
	 */
	private class PasswordResetAttempt
	{
		public String otp;
		public Date sentAt;
		public int tries;
	}
	
	/**
	 * Static, so a Start and its later Confirm, handled by different handler instances, see the
	 * same entry; ConcurrentHashMap lets parallel requests update it.
	 */
	private static Map<String, PasswordResetAttempt> passwordResetAttempts = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	protected Set<Integer> getAllowedRequestTypes()
	{
		return ROLES_34;
	}

	/** {@inheritDoc} */
	@Override
	protected void handleGet(RequestContext requestContext, Connection connection)
		throws RestException
	{
		throw methodNotAllowedException();
	}

	/** {@inheritDoc} */
	@Override
	protected void handlePostOrPut(RequestContext requestContext, Connection connection)
		throws RestException
	{
		// check permission
		if (!session.isAllowed("welroren.secsignid.rest.boss.v1.ResetPassword", requestContext, connection)) {
			throw new RestException("User '" + session.getUserName() + "' is not allowed to call REST request /rest/boss/v1/" + getName(), 401); 
		}
		
		// Exactly one path segment is expected, and it names the phase.
		if (getPathParamCount() != 1) {
			throw new RestException("Parameters unknown", 400);
		}
		
		final String email = getParameter("email");
		final String tan = getParameter("tan");
		final String password = getParameter("password");
		String language = getParameter("language");
		// Defaults to English, which also decides the language of the email pattern and of the
		// confirmation texts.
		if (language == null) {
			language = "en";
		}
		
		if (email == null) {
			throw new RestException("Email not given", 400);
		}
		
		// The account is looked up by the lower-cased address, but the attempt map below uses the
		// address exactly as sent, so Start and Confirm must send the same spelling.
		SecSignID secSignId = getSecSignId(email.toLowerCase(), false, requestContext, connection);
		if (secSignId == null) {
			throw new RestException("Email not found", 404);
		}
		
		if (getPathParam(0).equalsIgnoreCase("Start")) {
			
			try {
				SecPkiService secPkiService = getSignMeService();
				PinTanAdmin pinTanAdmin = secPkiService.getPinTanAdmin(null, 6, connection);
				
				// Decides whether a repeated Start within the validity window keeps the existing
				// OTP or issues a fresh one.
				boolean alwaysNewOtp = BooleanUtils.isTrue(pinTanAdmin.getAlwaysNewOtp());
				PasswordResetAttempt passwordResetAttempt = null;
				
				// is there a previous reset attempt?
				PasswordResetAttempt currentPasswordResetAttempt = passwordResetAttempts.get(email);
				if (currentPasswordResetAttempt != null) {
					Date cutoff = computeCutoffDate(pinTanAdmin);
					// With a validity of 30 minutes, the cutoff is 30 minutes ago, so an attempt
					// sent 45 minutes ago is outdated and gets replaced.
					if (currentPasswordResetAttempt.sentAt.before(cutoff)) {
						Log.info("There is a previous password reset attempt for the email " + email
								+ " but it's outdated (" + currentPasswordResetAttempt.sentAt
								+ ") so we replace it.");
					}
					else {
						Log.info("There is a previous password reset attempt for the email " + email
								+ " and it's still valid (" + currentPasswordResetAttempt.sentAt + ")");						
						if (alwaysNewOtp) {
							Log.info("We will create a new OTP for the user");
						}
						else {
							Log.info("We will keep the old OTP for the user");
							passwordResetAttempt = currentPasswordResetAttempt;
						}
					}
				}
				
				// A fresh attempt starts with zero tries; a reused attempt keeps both its OTP and
				// its try count.
				if (passwordResetAttempt == null) {
					passwordResetAttempt = new PasswordResetAttempt();
					passwordResetAttempt.otp = SecPkiService.generateOtp(pinTanAdmin);
					passwordResetAttempt.tries = 0;
				}
				
				// Sending again restarts the validity window, even for a reused OTP.
				passwordResetAttempt.sentAt = new Date();
				
				passwordResetAttempts.put(email, passwordResetAttempt);
				Log.info("Started new password reset for email " + email + ".");
				
				Map<String, String> parameters = new HashMap<>();
				parameters.put("OTP", passwordResetAttempt.otp);
				parameters.put("EMAIL_ADDRESS", email);
				parameters.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(email, "UTF-8"));

				
				// Pattern 43 is filled with the OTP and the address, in the request's language.
				EMailPattern emailPattern = secPkiService.createMailPattern(43,
						LanguageHandler.getId(language), parameters, null, getOrgId(), connection);
				
				// send
				if ( !secPkiService.sendMail(email, null, emailPattern.getSubject(), emailPattern.getBody(), true) )
					throw new RestException("Can't reset password because the email can't be sent",
							500);
				
				// log
				LoginHistoryService loginHistoryService = new LoginHistoryService(requestContext, null);
				// The send is recorded as a use of the SecSign ID with use type 19, together with
				// the client's IP address and user agent where they are available.
				InetAddress clientAddress = this.serviceContext.getClientAddress();
				String clientIpAddress = clientAddress != null ? clientAddress.getHostAddress() : null;
				String userAgent = serviceContext.getRequest().getUserAgent();
				SecSignIDUse use = new SecSignIDUse();
				use.setSecSignIdId(secSignId.getId());
				use.setSecSignIdUseTypeId(Long.valueOf(19L));
				use.setBrowserIpAddr(clientIpAddress);
				use.setServiceStatedAddr("/rest/boss/v1/ResetPassword");
				use.setBrowserUserAgent(userAgent);
				try {
					loginHistoryService.record(use, connection);
				} catch (Exception e) {
					Log.error(e);
					throw new RestException("Could not log the sending of an e-mail in the database", 500);
				}
				
				// Expired entries are removed only here and when a Confirm meets them, so once the
				// map passes 500 entries, everything older than the current cutoff is dropped.
				if (passwordResetAttempts.size() > 500) {
					Log.info("Doing a cleanup of the password reset attempts in /rest/boss/v1/ResetPassword because the size of "
							+ passwordResetAttempts.size() + " exceeds the threshold of "
							+ 500);
					
					Date cutoff = computeCutoffDate(pinTanAdmin);
					
					passwordResetAttempts.values().removeIf(prr -> prr.sentAt.before(cutoff));
					
					Log.info(passwordResetAttempts.size() + " remaining password reset attempts in /rest/boss/v1/ResetPassword");
				}
			}
			catch (Exception e) {
				Log.error(e);
				throw new RestException("Can't reset password", 500);
			}
		}
		else if (getPathParam(0).equalsIgnoreCase("Confirm")) {
			
			// Confirm needs the TAN and the new password in addition to the email.
			if (tan == null) {
				throw new RestException("TAN not given", 400);
			}
			
			if (password == null) {
				throw new RestException("Password not given", 400);
			}
			
			try {
				SecPkiService secPkiService = getSignMeService();
				PinTanAdmin pinTanAdmin = secPkiService.getPinTanAdmin(null, 6, connection);
				
				PasswordResetAttempt currentPasswordResetAttempt = passwordResetAttempts.get(email);
				if (currentPasswordResetAttempt == null) {
					throw new RestException("There is no started password reset attempt for the email " + email, 403);
				}
				Date cutoff = computeCutoffDate(pinTanAdmin);
				
				// An expired attempt is dropped, so the user has to Start again.
				if (currentPasswordResetAttempt.sentAt.before(cutoff)) {
					passwordResetAttempts.remove(email);
					throw new RestException("There is a previous password reset attempt for the email " + email
							+ " but it's outdated (" + currentPasswordResetAttempt.sentAt
							+ "). Will remove the password reset attempt.", 403);
				}
				
				// Defaults to 5 when no maximum is configured.
				int maxTries = pinTanAdmin.getMaxTries() == null ? 5 : pinTanAdmin.getMaxTries();
				// Locking the attempt makes the try check and the increment a single step, so
				// parallel Confirm calls with wrong TANs cannot both slip past the limit.
				synchronized (currentPasswordResetAttempt) {
				// With maxTries 5, five wrong TANs raise tries to 5, and the sixth call is refused
				// and removes the attempt, even if it carries the right TAN.
				if (currentPasswordResetAttempt.tries >= maxTries) {
					passwordResetAttempts.remove(email);
					throw new RestException(
							"The number of tries '" + currentPasswordResetAttempt.tries
									+ "' exceeds the maximum tries of '" + maxTries + "' for the email " + email
									+ ". Will remove the password reset attempt.",
							403);
				}
				
				if (!currentPasswordResetAttempt.otp.equals(tan)) {
					currentPasswordResetAttempt.tries++;
					
					throw new RestException("The supplied tan '" + tan + "' does not match the expected tan for the email " + email
							+ " (try " + currentPasswordResetAttempt.tries + ")", 403);
				}
				}
				
				// the OTP is valid
				// we no longer need to store the OTP so we can remove it 
				passwordResetAttempts.remove(email);
				
				Log.info("Email OTP for password reset for email " + email + " is valid.");
				
				String serviceName = "SecSign ID Server";
				// The organisation's base URL is shown to the user as the service address.
				String serviceAddress = OrgConfigService.getBaseUrl(getEffectiveOrgId());
				
				// init map for resolving wildcards
				Map<String, Object> parameters = new HashMap<>();
				parameters.put("secsignid", secSignId.getUserName());
				parameters.put("servicename", serviceName);
				parameters.put("serviceaddress", serviceAddress);
				
				// init auth options
				AuthOptions authOptions = null;
				// Only en and de have texts; any other language leaves authOptions null.
				if (language.equals("en")) {
					authOptions = new AuthOptions("Please confirm password reset.", "Please confirm the password reset for " + email + ".", null);
				}
				else if (language.equals("de")) {
					authOptions = new AuthOptions("Bitte bestätigen Sie die Passwortzurücksetzung.", "Bitte bestätigen Sie die Zurücksetzung vom Passwort für " + email + ".", null);
				}
				
				// set to change user password after the reset is confirmed
				List<TwoFactorAction> onAuthorizedActions = new ArrayList<TwoFactorAction>(1);
				// The new password is not set here; the change runs as an action once the
				// authentication session is authorized.
				onAuthorizedActions.add(new ChangeUserPasswordAction(password));
				
				try {
					SessionData authSessionInfo;
					// Opens an authentication session for the SecSign ID, and its session data is
					// added to parameters, which becomes the response data.
					authSessionInfo = this.serviceContext.createAuthSession(secSignId.getUserName(), serviceName, serviceAddress, "SecSign ID REST", serviceName, false, true, false, authOptions, 0, null, onAuthorizedActions, connection);
					addSessionData(parameters, authSessionInfo);
				}
				// error 2000006 is put into the result instead of being thrown
				catch (RestException e) {
					// For code 2000006 the exception is returned inside the response map; any
					// other code is rethrown.
					if (e.getCode() == 2000006) {
						parameters.put("exception", e);
					}
					else {
						throw e;
					}
				}
				
				data = parameters;
			}
			catch (Exception e) {
				Log.error(e);
				throw new RestException("Can't confirm password reset", 500);
			}
		}
		else {
			throw new RestException("Parameters unknown", 400);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection)
		throws RestException
	{
		throw methodNotAllowedException();
	}

	/** {@inheritDoc} */
	@Override
	public StringBuilder getIndexPage()
	{
		// No HTML view; the resource only answers with data.
		return null;
	}
	
	/**
	 * Returns now minus the OTP validity, which is 600 minutes unless configured; an attempt sent
	 * before this moment counts as expired.
	 */
	private static Date computeCutoffDate(PinTanAdmin pinTanAdmin) {
		int otpValidityMinutes = 600;
		if (pinTanAdmin.getOtpValidityMinutes() != null) {
			otpValidityMinutes = pinTanAdmin.getOtpValidityMinutes();
		}
					
		return DateHelpers.addMinutes( -otpValidityMinutes);
	}
}
