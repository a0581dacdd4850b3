/*
 * Reads the mobile phone number stored in a user's profile and runs a two-step process to change
 * it. A GET, or a POST/PUT whose first path segment is GetPhoneNumber, returns the current number.
 * POST/PUT "Start" stores the requested number in a server session of type 17 and sends an SMS OTP
 * to it. "Confirm" checks that OTP against the single open session; if it is valid, it opens an
 * auth session carrying a ChangeMobilePhoneNumberAction for the stored number and then ends the
 * server session. This class does not write the number itself, so Start has to come before
 * Confirm. Every path first checks a permission; without a passwordtoken the caller also needs the
 * matching ForAllUsers permission.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class MobilePhoneNumberRest extends RestRequestHandler2 {

	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_134;
	}

	@Override
	protected void handleGet(RequestContext context, Connection con) throws RestException {
		getMobilePhoneNumber(context, con);
	}
	
	/**
	 * Shared by GET and by POST/PUT with GetPhoneNumber, so both routes apply the same permission
	 * and token rules.
	 */
	public void getMobilePhoneNumber(RequestContext context, Connection con) throws RestException {
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumber", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get the mobile phone number of a secsign id.", 403);
		}
		SecSignID secSignId = getSecSignId(getParameter("secsignid"), true, context, con);
		
		String passwordToken = getParameter("passwordtoken");
		// With a password token the broader permission is not needed, and the token is checked
		// against the looked-up ID instead.
		if (passwordToken == null) {
			if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumberForAllUsers", context, con)) {
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to get the mobile phone number of a secsign id.", 403);
			}
		}
		else {
			PasswordTokenChecker.check(passwordToken, secSignId);
		}
		
		// read the phone number from the user's profile
		try {
			SecPkiService mobilePkiService = context.getAuthService();
			IdProfile idProfile = mobilePkiService.getIdProfile(secSignId, con);
			String phoneNumber = null;
			// A missing profile or a missing number both produce "", so a successful response
			// always has the mobilephonenumber key.
			if (idProfile != null) {
				phoneNumber = idProfile.getMobilPhoneNr();
			}
			if (phoneNumber == null) {
				phoneNumber = "";
			}
			data.put("mobilephonenumber", phoneNumber);
		} 
		catch (SeltaToException se) {
			Log.exception(se);
			// Profile read failures are reported as 400 and include the service message.
			throw new RestException("Can't get profile for SecSign ID " + secSignId.getUserName() + ": " + se.getMessage(), 400);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlePostOrPut(RequestContext context, Connection con) throws RestException {
		
		// Path segments are compared case-insensitively, so "getphonenumber" also routes to the
		// read path.
		if (getPathParamCount() > 0 && getPathParam(0).equalsIgnoreCase("GetPhoneNumber")) {
			getMobilePhoneNumber(context, con);
		}
		else {
			if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcess", context, con)) {
				throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to change the mobile phone number of a secsign id.", 403);
			}
			SecSignID secSignId = getSecSignId(getParameter("secsignid"), true, context, con);
			
			String passwordToken = getParameter("passwordtoken");
			if (passwordToken == null) {
				if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcessForAllUsers", context, con)) {
					throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to change the mobile phone number of a secsign id.", 403);
				}
			}
			else {
				PasswordTokenChecker.check(passwordToken, secSignId);
			}
			
			SecPkiService mobilePkiService = context.getAuthService();
			
			// The base URL is cut to at most 255 characters; it is used only when Confirm creates
			// the auth session.
			String serverBaseUrl = getServerBaseUrl();
			if (serverBaseUrl.length() > 255) {
				serverBaseUrl = serverBaseUrl.substring(0, 255);
			}
			InetAddress clientAddress = serviceContext.getClientAddress();
			String clientIp = null;
			if (clientAddress != null) {
				clientIp = clientAddress.getHostAddress();
			}
			String useragent = serviceContext.getRequest().getUserAgent();
			// Start and Confirm both run after the permission, token and client checks above.
			if (getPathParamCount() > 0 && getPathParam(0).equalsIgnoreCase("Start")) {
				
				// start the change: open a server session and send an SMS OTP to the new number
				
				String newMobilePhoneNumber = getParameter("mobilephonenumber");

				// This is only a length check: "12" is rejected while "123" is accepted.
				if (newMobilePhoneNumber == null || newMobilePhoneNumber.length() < 3) {
					throw new RestException("Mobile Phone Number not given", 400);
				}
				
				// check if an open server session already exists (session type 17: change of the mobile phone number)
				List<TMSessionData> userSessions = context.getSessionStore().findSessions(secSignId.getUserName(), 17, getEffectiveOrgId(), TMSessionData.class);
				// Open type-17 sessions for this user and org are ended, each with a warning,
				// before a new one is created for the latest requested number.
				if (userSessions != null) {
					for (TMSessionData session : userSessions) {
						Log.warn("Found a change mobile phone number session for username " + secSignId.getUserName() +
								" and new phone number " + RequestContext.getInstance().getLogMasker().maskPhoneNumber(session.getPhoneNumber()) +
								" created at " + new Date(session.getCreatedAt()) +
								" with sessionId " + session.getSessionId() +
								" and status " + session.getStatus() +
								". Will end it to create a new session.");
						session.end();
					}
				}
				Log.info("Creating a new change mobile phone number session for userName " + secSignId.getUserName() +
						" and new phone number " + RequestContext.getInstance().getLogMasker().maskPhoneNumber(newMobilePhoneNumber));
				// create a new server session
				try {
					// The new number is kept in the server session; Confirm reads it from there
					// and not from the request.
					TMSessionData tmSessionData = (TMSessionData) serviceContext.createServerSession(null, secSignId.getUserName(), 17, false);
					tmSessionData.setPhoneNumber(newMobilePhoneNumber);
				}
				catch (RestException re) {
					Log.exception(re);
					throw new RestException("Can't create server session", 500);
				}
			
				try {
					// The OTP goes to the requested new number and is sent as the effective org.
					mobilePkiService.sendSmsOtp(secSignId, true, newMobilePhoneNumber, clientIp, useragent, getEffectiveOrgId(), Integer.valueOf(57), con);
				}
				catch (SeltaToException se) {
					Log.exception(se);
					Log.error("Can't send SMS OTP: " + se.getMessage());
					throw new RestException("Can't send SMS OTP", 500);
				}
			}
			else if (getPathParamCount() > 0 && getPathParam(0).equalsIgnoreCase("Confirm")) {
				
				// smsotp is only checked for null here.
				String smsOtp = getParameter("smsotp");
				if (smsOtp == null) {
					throw new RestException("SMS OTP not given", 400);
				}
				
				// find the server session for this SecSign ID
				List<TMSessionData> userSessions = context.getSessionStore().findSessions(secSignId.getUserName(), 17, getEffectiveOrgId(), TMSessionData.class);
				// Zero matches (for example Confirm without Start) or more than one match are
				// rejected with 400.
				if (userSessions == null || userSessions.size() != 1) {
					throw new RestException("No matching change mobile number server session found for SecSign ID " + secSignId.getUserName(), 400);
				}
				TMSessionData matchingSession = userSessions.get(0);
				Log.info("Found a change mobile phone number session for username " + secSignId.getUserName() +
						" and new phone number " + RequestContext.getInstance().getLogMasker().maskPhoneNumber(matchingSession.getPhoneNumber()) +
						" created at " + new Date(matchingSession.getCreatedAt()) +
						" with sessionId " + matchingSession.getSessionId() +
						" and status " + matchingSession.getStatus() +
						".");
				
				boolean otpValid = false;
				try {
					// An incorrect OTP still returns normally with otpvalid false, and the server
					// session is left open.
					otpValid = mobilePkiService.checkSmsOtp(secSignId, smsOtp, clientIp, useragent, getEffectiveOrgId(), con);
					if (otpValid) {
						data.put("otpvalid", Boolean.TRUE);
					}
					else {
						data.put("otpvalid", Boolean.FALSE);
					}
				}
				catch (SeltaToException se) {
					Log.exception(se);
					Log.error("Can't check SMS OTP: " + se.getMessage());
					throw new RestException("Can't check SMS OTP", 500);
				}
				
				if (otpValid) {
					// OTP was verified, so the new phone number was confirmed
					
					Log.info("Mobile phone number was successfully confirmed by SMS OTP. Will start AuthSession to authenticate the change to the new phone number");
					// The number shown to the user and placed in the action is the one stored at
					// Start.
					String newPhoneNumber = matchingSession.getPhoneNumber();
					String serverName = "SecSign ID REST";
					AuthOptions authOptions = null;
					String currentServerName = "SecSign ID Server";
					
					IdProfile secSignIdProfile = null;
					try {
						secSignIdProfile = mobilePkiService.getIdProfile(secSignId, con);
					}
					catch (SeltaToException se) {
						Log.exception(se);
						Log.error("Can't get IdProfile: " + se.getMessage());
						throw new RestException("Can't get IdProfile", 500);
					}
					// German texts are chosen when the profile language has the same
					// LanguageHandler id as "de"; otherwise, including when there is no profile,
					// English texts are used.
					if (secSignIdProfile != null && LanguageHandler.getId(secSignIdProfile.getLanguage()) == LanguageHandler.getId("de")) {
						authOptions = new AuthOptions("Bitte bestätigen Sie die Änderung Ihrer Mobilnummer.", 
								"Bitte bestätigen Sie die Änderung Ihrer Mobilnummer zu " + newPhoneNumber + ".",
								null);
					}
					else {
						authOptions = new AuthOptions("Please confirm new phone number.", 
								"Please confirm the change to the new mobile phone number " + newPhoneNumber + ".", 
								null);
					}
					
					// the auth session carries the action that changes the phone number
					List userGroupSettings = null;
					// The change itself travels as the single action of the auth session.
					List actions = new ArrayList(1);
					actions.add(new ChangeMobilePhoneNumberAction(newPhoneNumber));
					// The new auth session id is returned as authsessionid.
					SessionData changePhoneNumberAuthSessionData = serviceContext.createAuthSession(secSignId.getUserName(), currentServerName, serverBaseUrl, serverName, currentServerName, false, true, false, authOptions, 0, userGroupSettings, actions, con);
					// add the new auth session id to the JSON-Result
					data.put("authsessionid", changePhoneNumberAuthSessionData.getSessionId());
					
					Log.info("AuthSession started. Will end the change mobile phone number server session");
					// The auth session is attached to the server session before that session is
					// ended.
					matchingSession.setAuthSession(changePhoneNumberAuthSessionData);
					matchingSession.end();
				}
			}
			else {
				// Any other first segment, or no segment at all, ends here, but only after the
				// permission and ID checks above have passed.
				throw wrongParameterCountException();
			}
		}
	}

	@Override
	protected void handleDelete(RequestContext context, Connection con) throws RestException {
		// Deleting a phone number is not supported.
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage() {
		return null;
	}
	
}
