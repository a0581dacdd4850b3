/*
 * Runs a password reset by e-mail code in two steps. POST/PUT, allowed only when the login session
 * may use a password login, checks the entered address against the user's stored e-mail. It then
 * reuses or replaces a PasswordResetSession of type 15 holding a reset code, mails a link carrying
 * that code and logs the sending. GET with resetRequest compares a supplied code with the pending
 * session's code and counts wrong tries against the organization's limit. On a match it ends the
 * reset session and returns the login response of a new session of type 14. The two steps share
 * only the session store, searched by user name, type and organization.
 */
package seltato;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;

/**
 * Handler for a password reset: sends the reset e-mail and checks the link
 * sent in it.
 */
public class PasswordResetStep
  extends RestRequestHandler2
  implements RequestMarker
{
  @Override
  protected Set<Integer> getAllowedRequestTypes()
  {
    return allowedRequestTypes;
  }

  @Override
  protected void handleGet(RequestContext requestContext,
                           Connection connection) throws RestException
  {
    // Without the resetRequest parameter, GET returns with empty data.
    if (!hasParameters("resetRequest"))
    {
      return;
    }

    // The email parameter serves as the user name. It is lowercased for the SecSign ID lookup but
    // passed unchanged to the session store search.
    String userName = getParameter("email");
    String email_otp = getParameter("otp");
    SecSignID secSignId;

    if (userName == null)
    {
      throw new RestException("Username not given", 400);
    }
    secSignId = getSecSignId(userName.toLowerCase(), false, requestContext, connection);
    if (secSignId == null)
    {
      throw new RestException("SecSignID not found", 404);
    }

    if (email_otp == null)
    {
      throw new RestException("TAN not given", 400);
    }

    try
    {
      SecPkiService secPkiService = getSignMeService();
      // The PIN/TAN settings fetched with 6 for the effective organization supply the try limit.
      PinTanAdmin pinTanAdmin = secPkiService.getPinTanAdmin(getEffectiveOrgId(), 6, connection);

      Log.info("Will check if there is any pending reset password session");
      // find the session attached to the user
      List sessions = requestContext.getSessionStore().findSessions(userName,
              15,
              getEffectiveOrgId(),
              PasswordResetSession.class);
      // A null list and an empty list both end in 403, with different messages.
      if (sessions == null)
      {
        Log.error("Password Reset: The requested user '" + userName + "' has no currently active password reset requests.");
        throw new RestException("The supllied tan doesn't match the expected tan!", 403);
      }
      else
      {
        // Only the first pending reset session is compared.
        PasswordResetSession resetPwdSession = (PasswordResetSession) sessions.stream().findFirst().orElse(null);

        if (resetPwdSession == null)
        {
          throw new RestException("There is no active password reset attempt for the user " + userName, 403);
        }
        else
        {
          // With no configured limit, 5 applies. With 4 attempts, a wrong code raises the count to
          // 5, and the next request ends the reset even if it carries the right code.
          int maxTries = pinTanAdmin.getMaxTries() == null ? 5 : pinTanAdmin.getMaxTries();
          if (resetPwdSession.getAttempts() >= maxTries)
          {
            resetPwdSession.endSession();
            Log.error("Password Reset: The number of tries '" + resetPwdSession.getAttempts() + "' exceeds the maximum tries of '" + maxTries + "' for the user " + userName + ". Will remove the password reset attempt.");
            throw new RestException("Exceeded allowed amount of tries. Reset request was ended!", 403);
          }
          else if (!resetPwdSession.getResetCode().equals(email_otp))
          {
            // Only a mismatch increments the count. The count is kept on the reset session object.
            resetPwdSession.setAttempts(resetPwdSession.getAttempts() + 1);
            Log.error("Password Reset: The supplied tan does not match the expected tan for the user " + userName + " (try " + resetPwdSession.getAttempts() + ")");

            throw new RestException("The supllied tan doesn't match the expected tan!", 403);
          }
          else
          {
            Log.info("Email OTP for password reset for user " + userName + " is valid.");
            // Ending the reset session makes the code usable once. Any current session is also
            // ended before the new type 14 session is created, initialized and asked for its login
            // response with no action, method or ID.
            resetPwdSession.endSession();

            if (session != null)
            {
              session.endSession();
            }

            session = serviceContext.createSession(null, secSignId.getUserName(), 14, true);
            BaseSession baseSession = (BaseSession) session;
            baseSession.initializeSession(secSignId, this.serviceContext, requestContext, connection);
            data.putAll(baseSession.buildLoginResponse(null, null, null, this.serviceContext, requestContext, connection));
          }

        }
      }
    }
    catch (RestException ex)
    {
      // RestExceptions pass through unchanged, keeping their status. Anything else becomes a
      // generic 500.
      throw ex;
    }
    catch (Exception ex)
    {
      Log.error(ex);
      String errorText = "Failed to find the requested password reset request!";
      Log.error(errorText);
      throw new RestException(errorText, 500);
    }
  }

  @Override
  protected void handlePostOrPut(RequestContext requestContext,
                                 Connection connection) throws SQLException, ServiceException, RestException
  {
    // The session may be null, and isAllowed receives it as is. The null case reaches the
    // exception at the end.
    BaseSession loginSession = (BaseSession) this.session;

    if (BaseSession.isAllowed(this.session,
                              BaseSession.Action.LOGIN,
                              LoginMethod.PASSWORD))
    {
      // reset the password has to set a new password
      String username = loginSession.getLoginName();
      SecSignID secSignId = getSecSignId(username, false, requestContext, connection);
      SecSignIdDao userDao = new SecSignIdDao(requestContext, getDataAccess());

      // The stored e-mail, not the entered one, is the address the mail is sent to.
      String usrEmail = userDao.findEmail(secSignId, connection);
      String pwdResetEmail = getParameter("email");
      String language = getParameter("language");
      // An absent language falls back to "en" for the mail template lookup.
      if (language == null) language = "en";

      if (StringUtils.isEmpty(usrEmail))
      {
        Log.info("Can't send password reset mail as there is no email address set for the user '" + username + "'");
        data.clear();
        data.put("errormsg", "Can't send a reset password email as there is no email address set for this user.");
      }
      else if (!StringUtils.equalsIgnoreCase(usrEmail, pwdResetEmail))
      {
        Log.info("The provided email address is not the same as the email address saved in the profile of the user: " + username);
        data.clear();
        data.put("errormsg", "This email address is not valid for the current user. If the problem persists, please contact your admin!");
      }
      else
      {
        try
        {
          SecPkiService secPkiService = getSignMeService();
          PinTanAdmin pinTanAdmin = secPkiService.getPinTanAdmin(getEffectiveOrgId(), 6, connection);
          // When forgot-password is allowed, every pending reset session is ended and a new one
          // with a fresh code is made. Otherwise the last pending session found is kept, and its
          // existing code is mailed again.
          boolean canResetPwdEmail = BooleanUtils.isTrue(pinTanAdmin.isForgotPasswordAllowed());
          PasswordResetSession resetPwdSession = null;

          // find the session attached to the user
          List sessions = requestContext.getSessionStore().findSessions(username,
                  15,
                  getEffectiveOrgId(),
                  PasswordResetSession.class);
          if (sessions != null)
          {
            for (PasswordResetSession session : (List<PasswordResetSession>) sessions)
            {
              Log.info("There is a previous password reset attempt for the username '" + username + "' and it's still valid (" + new Date(session.getCreationTime()) + ")");

              if (canResetPwdEmail)
              {
                Log.info("We will create a new reset request for the user");
                session.endSession();
              }
              else
              {
                Log.info("We will keep the old reset request for the user");
                resetPwdSession = session;
              }
            }
          }

          // A new session of type 15 with a generated code is created only when no pending session
          // was kept.
          if (resetPwdSession == null)
          {
            resetPwdSession = (PasswordResetSession) this.serviceContext.createSession(null, username, 15, false);
            resetPwdSession.generateResetCode(secPkiService, connection);
          }

          // The lowercased stored address is both the recipient and EMAIL_ADDRESS.
          // EMAIL_ADDRESS_URLENCODED is built from the login name, UTF-8 encoded.
          String secSignUserNotEncoded = usrEmail.toLowerCase();

          Log.info("Started new password reset for email " + secSignUserNotEncoded);

          // The link is the server base URL, ending in "/", followed by the REST path and
          // "/resetRequest". That is the GET branch that checks the code.
          String urlPattern = getRestPath() + "/" + "resetRequest";

          Map<String, String> tags = new HashMap<String, String>();
          tags.put("OTP_URLENCODED", StringUtils.urlEncode(resetPwdSession.getResetCode()));
          tags.put("EMAIL_ADDRESS", secSignUserNotEncoded);
          tags.put("EMAIL_ADDRESS_URLENCODED", URLEncoder.encode(username, "UTF-8"));
          String serverURL = StringUtils.joinPath(getServerBaseUrl(), "/");
          tags.put("ID_SERVER_URL", serverURL + urlPattern);
          int langId = LanguageHandler.getId(language);
          EMailPattern secSignIdEmail = secPkiService.createMailPattern(16, langId, tags, null, getOrgId(), connection);

          // A failed send throws inside the try, so the client sees the generic "Can't reset
          // password" 500.
          boolean successSending = secPkiService.sendMail(secSignUserNotEncoded, null, secSignIdEmail.getSubject(), secSignIdEmail.getBody(), true);
          if (!successSending)
          {
            throw new RestException("Can't reset password because the email can't be sent", 500);
          }

          // The sending is logged as use type 19, with the URL pattern stored as the service type.
          LoginHistoryService loginHistorySvc = new LoginHistoryService(requestContext, null);
          // set up use parameters message
          InetAddress remoteAddress = this.serviceContext.getRemoteAddress();
          String userHostAddress = remoteAddress == null ? null : remoteAddress.getHostAddress();
          String userAgent = serviceContext.getRequest().getUserAgent();

          SecSignIDUse loginAttempt = new SecSignIDUse();
          loginAttempt.setSecSignIdId(secSignId.getId());
          loginAttempt.setSecSignIdUseTypeId(Long.valueOf(19L));
          loginAttempt.setServiceIpAddr(userHostAddress);
          loginAttempt.setServiceType(urlPattern);
          loginAttempt.setBrowserUserAgent(userAgent);
          try
          {
            loginHistorySvc.logUse(loginAttempt, connection);
          }
          catch (Exception ex)
          {
            Log.error(ex);
            throw new RestException("Could not log the sending of an e-mail in the database", 500);
          }
        }
        catch (Exception ex)
        {
          // Every failure in this block, including the RestExceptions thrown above, ends as one
          // 500.
          Log.error(ex);
          throw new RestException("Can't reset password", 500);
        }

      }
    }
    else
    {
      // A disallowed but unlocked session gets the login error parameters. A locked or null
      // session gets the exception.
      if (loginSession != null && !loginSession.isLocked())
      {
        data.putAll(loginSession.getLoginErrorParams(BaseSession.Action.LOGIN, LoginMethod.PASSWORD));
        return;
      }
      throw new RestException("This request is not allowed! Error code: LOGIN-RTL-F1");
    }
  }

  @Override
  protected void handleDelete(RequestContext requestContext,
                              Connection connection) throws RestException
  {
    throw methodNotAllowedException();
  }

  @Override
  public StringBuilder getIndexPage()
  {
    return null;
  }
}
