/*
 * Sends and checks one-time passwords delivered by e-mail, all through GET requests. With no path
 * parameters it sends an OTP for the ID in the secsignid parameter to the address in the email
 * parameter. With two path parameters ("Verify" or the older "valid", then the OTP) it checks an
 * OTP for that ID. Both paths require the licence to enable mail OTP and an action-specific
 * permission. Each path writes its response into the inherited data map. POST, PUT and DELETE are
 * refused, and there is no index page.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * REST handler for sending and checking of OTPs sent via e-mail.
 *
 */
public class MailOtpRest extends RestRequestHandler2 implements RequestMarker {
	
	@Override
	protected Set<Integer> getAllowedRequestTypes() {
		return ROLES_1;
	}

	@Override
	protected void handleGet(RequestContext context, Connection con) throws RestException {
		
		// The licence check runs before the path is parsed, so every GET on this endpoint fails
		// with 503 when mail OTP is not licensed.
		if (!context.getLicence().isMailOtpEnabled()) {
			Log.error("E-mail OTP is not enabled in your licence file. Please call Examplesoft for a licence upgrade.");
			throw new RestException("Mail OTP not enabled on the server.", 503);
		}
		
		// Path parameter count selects the action: two means verify, zero means send, and any
		// other count (for example one) is rejected.
		if (getPathParamCount() == 2) {
			// expect verify URL: /rest/v2/OTP/Verify/<otp>
			if (!"Verify".equalsIgnoreCase(getPathParam(0)) && !"valid".equalsIgnoreCase(getPathParam(0))) {
				throw unknownParameterException();
			}
			// The legacy "valid" segment still works; it only adds a warning to the log.
			if ("valid".equalsIgnoreCase(getPathParam(0))) {
				Log.warn("Deprecated url '" + getRestUrl() + "' called. Client should use 'Verify' instead of 'valid': /rest/v2/OTP/Verify/<otp>");
			}
			
			String otp = getPathParam(1);
			if (otp == null || otp.isEmpty()) {
				throw new RestException("Empty OTP received to validate.", 400);
			}
			
			// The user name comes from the query parameter, not the path, so /Verify/123456
			// without secsignid is rejected with 400.
			String secSignIdUserName = getParameter("secsignid");
			if (secSignIdUserName == null || secSignIdUserName.isEmpty()) {
				throw new RestException("Empty SecSign ID user name for OTP to validate.", 400);			
			}
			
			verifyEmailOtp(secSignIdUserName, otp, context, con);
		}
		else if (getPathParamCount() == 0) {
			String secSignIdUserName = getParameter("secsignid");
			if (secSignIdUserName == null || secSignIdUserName.isEmpty()) {
				throw new RestException("Empty SecSign ID user name for OTP to send via e-mail.", 400);			
			}
			
			String email = getParameter("email");
			if (email == null || email.isEmpty()) {
				throw new RestException("Empty e-mail address received to send an OTP to.", 400);			
			}
			
			// The url parameter is optional; when it is present at all, sendEmailOtp demands an
			// extra permission.
			String url = getParameter("url");
			
			sendEmailOtp(secSignIdUserName, email, url, context, con);
		}
		else {
			throw wrongParameterCountException();		
		}
	}

	@Override
	protected void handlePostOrPut(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	protected void handleDelete(RequestContext context, Connection con) throws RestException {
		throw methodNotAllowedException();
	}

	@Override
	public StringBuilder getIndexPage() {
		return null;
	}
	
	/**
	 * The response always holds both valid and exists. A SeltaToException from either call yields
	 * false for both rather than an error.
	 */
	private final void verifyEmailOtp(String secSignIdUserName, String otp, RequestContext context, Connection con) throws RestException {
		// The permission is checked before the ID is looked up, so an unauthorized caller gets 403
		// whatever name it sends.
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.OTP.verifyOTP", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to verify an OTP sent via e-mail.", 403);
		}

		SecPkiService mobileAuthSrv = getSignMeService();
		SecSignID secSignIdUser = getRequiredSecSignId(secSignIdUserName, context, con);

		String serverBaseUrl = getServerBaseUrl();
		if (serverBaseUrl.length() > 255) {
			serverBaseUrl = serverBaseUrl.substring(0, 255);
		}

		// With no known client address the IP stays null and is passed on as null.
		InetAddress clientAddress = serviceContext.getClientAddress();
		String clientIp = null;
		if (clientAddress != null) {
			clientIp = clientAddress.getHostAddress();
		}
		String useragent = serviceContext.getRequest().getUserAgent();

		boolean valid = false;
		boolean exists = false;
		// Existence is read before verification, and both calls run as the current user within
		// getOrgId.
		try {
			// check if the user has an e-mail OTP set
			exists = mobileAuthSrv.hasMailOtp(secSignIdUser, AuthorizationChecker.getCurrentUser().getId(), getOrgId(), con);
			// verify the given OTP
			valid = mobileAuthSrv.verifyMailOtp(secSignIdUser, otp, clientIp, useragent, AuthorizationChecker.getCurrentUser().getId(), getOrgId(), con);
		}
		catch (SeltaToException se) {
			Log.exception(se);
			// The catch also resets exists, even when hasMailOtp already returned true and only
			// verifyMailOtp failed.
			valid = false;
			exists = false;
		}
		
		// Only a valid OTP is counted with the licence manager; if that fails, the request ends
		// with 403 and no data is set, even though the OTP itself was accepted.
		if (valid) {
			// register the mail log-in with the licence
			try {
				LicenceManager.getInstance().approveMailLogin();
			}
			catch (ServiceException se) {
				Log.exception(se);
				throw new RestException("Could not approve the Mail log-in due to a license problem: " + se.getMessage(), 403);
			}
		}
		
		// the response holds existence and validity information
		data = new HashMap<String, Object>();
		// On success the response has the form {"valid": true, "exists": true}, and for a wrong
		// code valid is false.
		data.put("valid", valid);
		data.put("exists", exists);
	}
	
	private final void sendEmailOtp(String secSignIdUserName, String email, String url, RequestContext context, Connection con) throws RestException {
		// Two permission levels apply: plain sending needs one, and sending with any non-null url
		// (even an empty one) also needs the WithURL right.
		if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.OTP.sendOTPByEmail", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to send an OTP via mail.", 403);
		}
		if (url != null && !AuthorizationChecker.hasPermission("welroren.secsignid.rest.v2.OTP.sendOTPByEmailWithURL", context, con)) {
			throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to send an OTP via mail with URL.", 403);
		}

		SecPkiService mobileAuthSrv = getSignMeService();
		SecSignID secSignIdUser = getRequiredSecSignId(secSignIdUserName, context, con);

		String serverBaseUrl = getServerBaseUrl();
		if (serverBaseUrl.length() > 255) {
			serverBaseUrl = serverBaseUrl.substring(0, 255);
		}

		// The client IP and user agent are forwarded to sendMailOtp along with the current user
		// and org.
		InetAddress clientAddress = serviceContext.getClientAddress();
		String clientIp = null;
		if (clientAddress != null) {
			clientIp = clientAddress.getHostAddress();
		}
		String useragent = serviceContext.getRequest().getUserAgent();

		// Every exception from sending becomes a generic 400; the detailed reason appears only in
		// the log.
		try {
			// send the new OTP
			mobileAuthSrv.sendMailOtp(secSignIdUser, email, url, clientIp, useragent, AuthorizationChecker.getCurrentUser().getId(), getOrgId(), con);
		}
		catch (Exception se) {
			Log.exception(se);
			Log.error("Can't send e-mail with OTP: " + se.getMessage());
			throw new RestException("Can't send e-mail with OTP.", 400);
		}
		
		// A successful send answers with an empty map.
		data = new HashMap<String, Object>();
	}
	
}
