/*
 * Handles login by a one-time password sent by e-mail. GET sends the OTP to the user tied to the
 * current session. POST or PUT with path "Verify" (or "valid") checks the OTP the user entered.
 * Both first check the session's login rights and the licence. Both keep their output in the
 * shared data map, which is read as redirect, error or login fields. A successful verification
 * also stores the session's e-mail address in the user's profile and builds the login response.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.mail.SmtpHostPort;
import welroren.mobile.bo.SecSignID;

public class MailOtpLogin extends RestRequestHandler2 implements RequestMarker {

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    // Only request types in ROLES_134 reach the handlers below.
    return ROLES_134;
  }

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn)
      throws SQLException, ServiceException, RestException {
    AbstractServerSession s =
        serviceContext.getServerSession();
    // A server session that already holds an identity needs no OTP, so the client is redirected to
    // the root.
    if (s != null && s.isActive() && s.hasIdentity()) {
      data.clear();
      data.put("sendredirect", "/");
      return;
    }
    // The null check comes before the cast, so a missing session also leads to the redirect.
    if (session == null || ((BaseSession) session).isLocked()) {
      data.clear();
      data.put("sendredirect", "/");
      return;
    }
    BaseSession baseSession =
        (BaseSession) session;
    // A refused login is reported through the error parameters placed in data, not by an
    // exception.
    if (!BaseSession.isAllowed(session, BaseSession.Action.LOGIN, LoginMethod.MAIL_OTP_WITH_PW)) {
      data.putAll(baseSession.getLoginErrorParams(BaseSession.Action.LOGIN, LoginMethod.MAIL_OTP_WITH_PW));
    } else if (!requestContext.getLicence().isMailOtpEnabled()) {
      Log.error("E-mail OTP is not enabled in your licence file. "
          + "Please call Example Vendor for a licence upgrade.");
      throw new RestException("Mail OTP not enabled on the server.",
          HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    } else { // Send the verification OTP via e-mail:
      // Read the SecSignID user name:
      String userName;
      // Sending takes no path parameters; the user comes from the session.
      if (0 == getPathParamCount()) {
    	SecSignID secSignID = baseSession.getSecSignId();
        if (secSignID == null) {
          throw new RestException("Empty Example ID user name for OTP to send via e-mail.",
              HttpServletResponse.SC_BAD_REQUEST);
        }
        // Prefer the e-mail address held in the session:
        String emailAddress = null;
        // An empty session address is ignored and the stored profile address is used instead.
        if (StringUtils.isNotEmpty(baseSession.getEmailAddress())) {
          emailAddress = baseSession.getEmailAddress();
        }
        // Otherwise use the e-mail address stored for the user:
        if (emailAddress == null) {
            SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDataAccess());
            emailAddress = secSignIdDao.getEmailAddress(secSignID, dbConn);
        }
        // With no address from either source, the client gets "errormsg" and no mail is sent.
        if (StringUtils.isEmpty(emailAddress)) {
          Log.error("No email address provided to send the OTP to for user '" + secSignID + "'");
          data.clear();
          data.put("errormsg", "Failed to send OTP because there is no email address set!");
          return;
        }
        Log.info("Login: sending OTP by email.");
        userName = secSignID.getUserName();
        sendOtpEmail(userName, emailAddress, requestContext, dbConn);
      } else {
        throw wrongParameterCountException();
      }
    }
  }

  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection dbConn)
      throws SQLException, ServiceException, RestException {
    BaseSession baseSession =
        (BaseSession) session;
    // isAllowed is called with the raw session, so the null check below runs only once that call
    // has returned false.
    if (!BaseSession.isAllowed(session, BaseSession.Action.LOGIN, LoginMethod.MAIL_OTP_WITH_PW)) {
      if (baseSession == null) {
        // Thrown without an explicit HTTP status, unlike the other errors in this class.
        throw new RestException("This request is not allowed! Error code: LOGIN-RTL-D1");
      }
      data.putAll(baseSession.getLoginErrorParams(BaseSession.Action.LOGIN, LoginMethod.MAIL_OTP_WITH_PW));
    } else if (!requestContext.getLicence().isMailOtpEnabled()) {
      Log.error("E-mail OTP is not enabled in your licence file. "
          + "Please call Example Vendor for a licence upgrade.");
      throw new RestException("Mail OTP not enabled on the server.",
          HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    } else if (1 == getPathParamCount()) {
      // "Verify" and the older "valid" are both accepted, case-insensitively; "valid" only adds a
      // warning to the log.
      if (!"Verify".equalsIgnoreCase(getPathParam(0))
          && !"valid".equalsIgnoreCase(getPathParam(0))) {
        throw unknownParameterException();
      }
      if ("valid".equalsIgnoreCase(getPathParam(0))) {
        Log.warn("Deprecated url '" + getRestUrl() + "' called. "
            + "Client should use 'Verify' instead of 'valid': "
            + "/rest/v2/OTP/Verify/<otp>");
      }
      // Read the OTP entered by the user:
      String otp = getParameter("otp");
      if (null == otp || otp.isEmpty()) {
        throw new RestException("Empty OTP received to validate.",
            HttpServletResponse.SC_BAD_REQUEST);
      }
      SecSignID secSignID = baseSession.getSecSignId();
      if (secSignID == null) {
        throw new RestException("Empty Example ID user name for OTP to validate.",
            HttpServletResponse.SC_BAD_REQUEST);
      }
      Log.info("Login: check validity of entered otp");
      // The OTP is checked against the user in the session, not against a name sent by the client.
      validateOtp(secSignID, otp, requestContext, dbConn);
    } else {
      throw wrongParameterCountException();
    }
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn)
      throws RestException {
    throw methodNotAllowedException();
  }

  private final void validateOtp(SecSignID secSignID, String otp,
      RequestContext requestContext, Connection dbConn)
      throws RestException, SQLException, ServiceException {
    // validateOtp fills data with login fields only when the OTP check succeeds. Otherwise it
    // leaves data as an empty map.
    SecPkiService serverSignatureService =
        getSignMeService();
    BaseSession baseSession =
        (BaseSession) session;
    String ipAddr = getServerBaseUrl();
    if (ipAddr.length() > 255) ipAddr.substring(0, 255);
    // A missing client address is passed as a null IP rather than causing an error.
    InetAddress client = serviceContext.getClientAddress();
    String clientIp = client != null ? client.getHostAddress() : null;
    String userAgent = serviceContext.getRequest().getUserAgent();
    // Validate the OTP the user entered:
    boolean valid = false, exec = false;
    // A SeltaToException from either call is only logged. At least one flag then stays false, so
    // no login happens.
    try {
      // Check whether mail OTP may be used for the user:
      exec = serverSignatureService.isMailOtpAllowed(
          secSignID, secSignID.getUserIdId(), getOrgId(), dbConn);
      // We authenticate the user with the same OTP the user has entered:
      valid = serverSignatureService.verifyMailOtp(secSignID, otp, clientIp, userAgent,
          secSignID.getUserIdId(), getOrgId(), dbConn);
    } catch (SeltaToException e) {
      Log.error(e);
    }
    // Return the login result:
    data = new HashMap<String, Object>();
    // Both the permission check and the OTP check must succeed. If either threw, its flag is still
    // false and no login is built.
    if (exec && valid) {
      // Save the e-mail address from the session to the user's profile:
      if (StringUtils.isNotEmpty(baseSession.getEmailAddress())) {
        String mailAddress = baseSession.getEmailAddress();
        SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDataAccess());
        try {
          secSignIdDao.saveEmailAddress(secSignID, mailAddress, dbConn);
        } catch (ServiceException | SQLException | DatabaseException e) {
          Log.error(e);
          Log.error("Failed to write email address following mailOTP setup to the users profile after a successful mailOTP login");
          data.put("error", "Failed to save email to the users profile!");
        }
      }
      // The user is loaded again by the session's SecSignID name to get the value used as the
      // login name.
      SecSignID fullSecSignID = getRequiredSecSignId(
          baseSession.getSecSignIdName(), requestContext, dbConn);
      String loginName =
          getSecSignIdValue(fullSecSignID, true, requestContext, dbConn);
      // The login fields are merged into the fresh map, after any "error" entry from the e-mail
      // save.
      data
          .putAll(baseSession.buildLoginResponse(BaseSession.Action.LOGIN, LoginMethod.MAIL_OTP_WITH_PW,
                      loginName, serviceContext, requestContext, dbConn));
      Log.info("Login: Mail otp was valid.");
    }
  }


  private final void sendOtpEmail(String userName, String emailAddress,
      RequestContext requestContext, Connection dbConn)
      throws RestException {
    SecPkiService serverSignatureService =
        getSignMeService();
    // Load the SecSignID object from the database:
    SecSignID secSignID = getRequiredSecSignId(
        userName, requestContext, dbConn);
    // Send the e-mail with the OTP:
    String ipAddr = getServerBaseUrl();
    if (ipAddr.length() > 255) ipAddr.substring(0, 255);
    InetAddress client = serviceContext.getClientAddress();
    String clientIp = client != null ? client.getHostAddress() : null;
    String userAgent = serviceContext.getRequest().getUserAgent();
    // Get the SMTP server settings to be able to send the e-mail:
    SmtpHostPort smtp =
        requestContext.getConfig().getMailHostPort();
    // A missing SMTP configuration or an empty host name skips sending and only sets "errormsg".
    if (null == smtp || StringUtils.isEmpty(smtp.getHostName())) {
      data.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
    }
    else {
      try {
        // The third argument is passed as null.
        serverSignatureService.sendMailOtp(secSignID, emailAddress,
            null, clientIp, userAgent,
            secSignID.getUserIdId(), getOrgId(), dbConn);
      } catch (Exception e) {
        Log.error(e);
    	Log.error("Can't send e-mail with OTP: " + e.getMessage());
        data.put("errormsg", "Failed to send notification mail. Please check your mail server configuration!");
        // Returns early so the "errormsg" entry stays in data.
        return;
      }
      // On success, data is replaced by an empty map, so the response carries no entries.
      data = new HashMap();
    }
  }

  @Override
  public StringBuilder getIndexPage() {
    // No HTML page is served for this handler.
    return null;
  }

}
