/*
 * Handles the password step of a dashboard login over REST. GET only tells the client where to
 * redirect. POST/PUT checks the password either against a chosen LDAP/AD directory or against the
 * stored SecSign ID of the login session's user. On the LDAP path, handlePostOrPut resolves the
 * directory connector, and checkLdapPassword then validates the password, checks group membership,
 * creates a SecSign ID with profile data and auto groups when none exists, and builds the login
 * session it hands back in a result map. Both paths meet in one final block that either writes the
 * session's login response into data or marks the attempt as failed. The inherited fields session,
 * serviceContext and data are shared state that every step reads or writes.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserStatus;

/**
 * Handler for the password login step, checking the password either at an
 * LDAP/AD server or locally.
 */
public class LdapPasswordLoginStep 
  extends RestRequestHandler2
  implements RequestMarker
{
  // /////////////////// section REST handlers
  @Override
  protected Set<Integer> getAllowedRequestTypes()
  {
    return allowedRequestTypes;
  }
  
  // ///////////////// section GET
  @Override
  protected void handleGet(RequestContext requestContext,
                           Connection connection)
  {
    // GET only ever writes an optional sendredirect entry. When none is written, the client stays
    // on the password step.
    if (session == null || !session.isActive())
    {
      // this link must not be called before login started
      data.put("sendredirect", DashboardLoginPaths.getLoginPath());
    }
    else
    {
      // Only a session of type 14 is cast to BaseSession. Its isLoginRedirectRequired flag decides
      // whether the login has to start over.
      if (session.getSessionType() == 14)
      {
        BaseSession loginSession = (BaseSession) session;
        if (loginSession.isLoginRedirectRequired())
        {
          data.put("sendredirect", DashboardLoginPaths.getLoginPath());
        }
      }
      else
      {
        if (session.isActive() && session.hasIdentity())
        { // Authenticated User: session is active and a user is logged in
          data.put("sendredirect", "/");
        }
      }
    }
  }
  
  // /////////////////////// section POST and PUT
  @Override
  protected void handlePostOrPut(RequestContext requestContext,
                                 Connection connection) throws SQLException, ServiceException, RestException
  {
    // This local shadows the inherited session field and is read from serviceContext. The checks
    // after this early return go back to this.session.
    AbstractServerSession session = this.serviceContext.getSession();
    
    if (session != null && session.isActive() && session.hasIdentity())
    {
      // Authenticated User: session is active and a user is logged in
      data.put("sendredirect", "/");
      return;
    }
    
    // The cast needs the inherited session to be a BaseSession or null. Null passes the cast and
    // is handled just below.
    BaseSession loginSession = (BaseSession) this.session;
    if (loginSession == null)
    {
      Log.warn("Login session is null. Will redirect to login page.");
      data.put("sendredirect", DashboardLoginPaths.getLoginPath());
      return;
    }
    boolean loginAllowed = true;
    // The request is refused only when all of these hold: neither ldapId nor localpw was sent,
    // isAllowed rejects a password login for this session, and the login session's user exists. An
    // unknown user still gets through and later receives the failure response built at the end.
    if (!hasParameter("ldapId") && !hasParameter("localpw") && 
        !BaseSession.isAllowed(this.session, BaseSession.Action.LOGIN, LoginMethod.PASSWORD))
    {
      if (loginSession == null || loginSession.userExists())
      {
        loginAllowed = false;
      }
    }
    
    if (!loginAllowed)
    {
      throw new RestException("This request is not allowed! Error code: LOGIN-RTL-E1");
    }

    String username = null;
    boolean pwdCorrect = false;
    
    String password = getParameter("password");
    
    // A present ldapId selects the LDAP path. Without it, the password is compared with the
    // SecSign ID of the user named in the login session.
    Long ldapServerId = getLong("ldapId");
    
    SecPkiService secPkiService = getSignMeService();
        
    if (ldapServerId != null)
    {
      Long orgId = getEffectiveOrgId();
      Log.info("The user has selected the LDAP server with ID " + ldapServerId + " to check their password.");
      
      // The directory services are built for this session and the effective organization and
      // activated for LDAP with the value 3. The use-case check below requires the same value.
      DirectoryServices extLdapService = DirectoryServices.forContext(this.session, orgId)
          .activateTypeFor(DirectoryType.LDAP, 3);
      
      extLdapService.setContextOnly(this.session);
      ExtLdapDirDirectoryService ldapDir = extLdapService.findLdapService(ldapServerId);
      // An unknown directory ID ends the request with a server error before any password is
      // checked.
      if (ldapDir == null)
      {
        throw serverErrorException("The LDAP/AD connector for the ID '" + ldapServerId + "' does not exist.");
      }
      
      LdapConnector connector = ldapDir.getConnector();

      if (!isLdapUseCaseAllowed(ldapServerId, 3, connection))
      {
        Log.error("The user has selected the LDAP server with ID " + ldapServerId + " to check their password but this LDAP server is not configured for the use-case dashboard login. Hence, it will not be used.");
        
        throw serverErrorException("The LDAP/AD connector is not suitbale for dashboard login usecase.");
      }

      String ldapUsername = getParameter("username");
      try
      {
        // The entered login is mapped to the directory's account name. That name, not the raw
        // input, is what checkLdapPassword validates.
        username = connector.findUsername(ldapUsername);
      }
      catch (ServiceException ex)
      {
        Log.error("SecExceptionCommunication on getting username for user with login " + ldapUsername + " for LDAPServer " + ldapServerId + " : " + ex.getMessage());
        throw serverErrorException("The LDAP/AD connector for that ID does not exist.");
      }
      catch (ParseException ex)
      {
        Log.error("ParseException on getting username for user with login " + ldapUsername + " for LDAPServer " + ldapServerId);
        throw serverErrorException("The LDAP/AD connector for that ID does not exist.");
      }
      
      // The result map always holds pwdcorrect. userexists is only put once the SecSign ID is
      // resolved, and session only when the user's status is active. Both can therefore be null
      // here, and Boolean.TRUE.equals treats null as false.
      Map<String, Object> result = checkLdapPassword(username, password, orgId, serviceContext.getRemoteAddress(), requestContext, connection, connector);
      Boolean pwdResult = (Boolean) result.get("pwdcorrect");
      Boolean userExists = (Boolean) result.get("userexists");
      // loginSession is replaced by the session from the map, which can be null. The final block
      // only dereferences it after pwdCorrect is true or behind a null check.
      loginSession = (BaseSession) result.get("session");

      if (Boolean.TRUE.equals(pwdResult) && Boolean.TRUE.equals(userExists))
      {
        Log.info("The user " + username + " has successfully logged in using LDAP.");
        pwdCorrect = true;
        // Marks the new session as authenticated by LDAP and clears any earlier rejection.
        loginSession.setLdapAuthenticated(true);
        loginSession.setLoginRejected(false);
      }
    }
    else
    {
      username = loginSession.getLoginName();

      // An unknown user skips the password comparison. pwdCorrect stays false, and the failure
      // branch reports that the user does not exist.
      if (!loginSession.userExists())
      {
        Log.error("Canceling the login since the user " + username + " was not found.");
      }
      else
      {
        // a local password may only be used by users that need a local password login
        if (hasParameter("localpw") && !loginSession.hasLocalPassword())
        {
          Log.info("Login - Password: Cannot use a local password for a user that does not need a local password login.");
          throw new RestException("This request is not allowed! Error code: LOGIN-RTL-E2");
        }
        // normal login with user password
        SecSignID secSignId = getSecSignId(username, false, requestContext, connection);
        
        // Status type 1 is the only value this step treats as active. Any other value makes the
        // session rejected.
        UserStatusService userStatusService = new UserStatusService(requestContext, getDataAccess());
        UserStatus userStatusObj = userStatusService.getUserStatus(connection, secSignId.getUserIdId());
        
        if (userStatusObj.getUserStatusTypeId().longValue() != 1L)
        {
          Log.info("The SecSignID '" + username + "' is not active. Server will deny the login!");
          
          if ((loginSession != null) && (loginSession.shouldReportErrors(requestContext, connection)))
          {
            data.put("errormsg", "The user is not active!");
          }
          
          // The inactive status is only recorded on the session through setLoginRejected. The
          // password comparison below still runs.
          loginSession.setLoginRejected(true);
        }
        try
        {
          // Any exception from the comparison is logged and leaves pwdCorrect false, so it is
          // handled like a wrong password.
          pwdCorrect = SecSignIdDao.isPasswordCorrect(secSignId, password);

        }
        catch (Exception ex)
        {
          Log.error(ex);
        }
      }
    }
    
    // errStr stays empty unless a check below sets it. When several apply, the later one wins: a
    // locked user with a wrong password gets "This user is locked!", and a missing user overrides
    // both.
    String errStr = "";
    // Success needs all three: a correct password, an unlocked session and an existing user.
    if (pwdCorrect && !loginSession.isLocked() && loginSession.userExists())
    {
      // user was successfully authenticated
      
      SecSignID secSignId = getRequiredSecSignId(username, requestContext, connection);
      
      // The ID value built with true goes into buildLoginResponse, whose entries are merged into
      // data as the success answer.
      String id = getSecSignIdValue(secSignId, true, requestContext, connection);
      data.putAll(loginSession.buildLoginResponse(BaseSession.Action.LOGIN, LoginMethod.PASSWORD, id, 
              this.serviceContext, requestContext, connection));
    }
    else
    {
      // Clearing drops any entries already put during this request, such as nomethodchange written
      // by checkLdapPassword.
      data.clear();
      
      // mark the login as failed
      data.put("usrpwdinvalid", true);
      
      String name = username;
      if (loginSession != null)
      {
        // The session's login name takes precedence over the local username for the log and
        // messages.
        name = loginSession.getLoginName();
      }
      if (!pwdCorrect)
      {
        Log.info("Login - Password: The password entered is incorrect for the user: " + name);
        errStr = "The entered username/password is wrong!";
      } 
      if (loginSession != null)
      {
        if (loginSession.isLocked())
        {
          Log.info("Login - Password: The user '" + name + "' is locked and cannot login.");
          errStr = "This user is locked!";
        }
        if (!loginSession.userExists())
        {
          Log.info("Login - Password: This user '" + name + "' is shown the fakePW-Login as the user doesn't exist.");
          errStr = "The user doesn't exist.";
        }      
        // errormsg is only sent when the session says errors should be reported. Otherwise the
        // client sees only usrpwdinvalid.
        if (loginSession.shouldReportErrors(requestContext, connection))
        {
          data.put("errormsg", errStr);
        }
      }
    }
  }
  
  /**
   * Validation of the user's LDAP password; creates a SecSign ID if the user
   * has none yet and starts the login session.
   * 
   * @param username
   *          Username of the user.
   * @param password
   *          The user's password.
   * @return A map with the entries "pwdcorrect", "userexists", "session" and
   *         "error" as far as they could be determined.
   */
  private final Map<String, Object> checkLdapPassword(String username, String password, Long extLdapDirId, 
                                                      InetAddress remoteAddress, RequestContext requestContext, Connection connection, LdapConnector connector) throws RestException, ServiceException
  {
    // set default return value
    Map<String, Object> retMap = new HashMap<String, Object>();
    // Presetting pwdcorrect makes every early return carry an explicit false.
    retMap.put("pwdcorrect", Boolean.FALSE);
    
    // An empty username or password returns at once without contacting the directory, with the
    // same error text as a wrong password.
    if (StringUtils.isEmpty(username))
    {
      Log.warn("Cannot login at LDAP/AD because username is null");
      retMap.put("error", ButtonTexts.get(getLanguage(), 50004020));
      return retMap;
    }

    if (StringUtils.isEmpty(password))
    {
      Log.warn("Cannot login at LDAP/AD because password is null");
      retMap.put("error", ButtonTexts.get(getLanguage(), 50004020));
      return retMap;
    }
    
    String ldapPassword = null;
    boolean pwdCorrect;
    try
    {
      // The value returned by validatePassword is kept as ldapPassword and reused for both group
      // membership checks. Any exception counts as a wrong password.
      ldapPassword = connector.validatePassword(username, password);
      Log.info("LDAP password of user '" + username + "' is correct.");
      pwdCorrect = true;
    }
    catch (Exception ex)
    {
      String logmsg = "LDAP password of user '" + username + "' is not correct.";
      Log.warn(logmsg);
      pwdCorrect = false;

      Log.error(ex, "Validation of the user's LDAP password to create a SecSign ID failed." + ex.getMessage());
    }
    // store the result of the password check
    retMap.put("pwdcorrect", pwdCorrect);

    if (!pwdCorrect)
    {
      retMap.put("error", ButtonTexts.get(getLanguage(), 50004020));
      Log.warn("The ldap login was not successful for user '" + username + "'");
      return retMap;
    }

    //****************** User Group Check ********************************************/
    String[] requiredLdapUserGroupDNs = connector.getGroupDnFilters();
    // When the connector has group DN filters, the user must be a member. An exception during that
    // check leaves the flag false, so the login fails with pwdcorrect set back to false.
    if (requiredLdapUserGroupDNs != null && requiredLdapUserGroupDNs.length > 0)
    {
      boolean inLdapUserGroupFlag = false;

      try
      {
        inLdapUserGroupFlag = connector.isUserInGroup(username, ldapPassword,
                requiredLdapUserGroupDNs);
      }
      catch (Exception ex)
      {
        Log.error(ex);
      }

      if (!inLdapUserGroupFlag)
      {
        Log.warn("The ldap login was successful, but user is not a member if LDAP user groups "
                + Arrays.toString(requiredLdapUserGroupDNs) + ". Therefore cannot login user '" + username + "'");
        retMap.put("error", ButtonTexts.get(getLanguage(), 50004020));
        retMap.put("pwdcorrect", Boolean.FALSE);
        return retMap;
      }
    }
    
    // resolve the account name of the user
    String userName = null;
    try
    {
      // The name is resolved again through findUsername. A ParseException here is a server error
      // rather than a failed login.
      userName = connector.findUsername(username);
    }
    catch (ParseException ex)
    {
      Log.error("ParseException at search for UserName for given Username, Mail or FullName: " + username);
      throw new RestException("Cannot find username for user : " + username, 500);
    }
    
    // look up an existing SecSign ID for the user
    SecSignID secSignId = null;
    try
    {
      // A failed lookup is logged and leaves secSignId null, which leads to a new SecSign ID being
      // created below.
      secSignId = getSecSignId(userName, false, requestContext, connection);
    }
    catch (Exception ex)
    {
      Log.error(ex);
    }

    SecPkiService secPkiService = (SecPkiService)requestContext.getMobileAuthService();
    SecSignID newSecSignId = null;

    UserStatusService userStatusService = new UserStatusService(requestContext, getDataAccess());

    // create SecSign ID (if necessary)
    try
    {
      IdProfile idProfile = null;
      // Profile data is read from the directory only when the use case 5 is allowed for this
      // directory. Otherwise an empty IdProfile is used.
      if (isLdapUseCaseAllowed(connector.getExtLdapDirId(), 5, connection))
      {
        Log.debug("Get IDProfile for new SecSign ID '" + userName + "' with data from LDAP.");
        
        // get idprofile from ldap
        connector.connect();
        // The connection opened just above is closed in finally, even when the group check or the
        // profile query throws.
        try
        {
        
        //******************** LDAP User Group Check ************************************/
        boolean hasGroupAccess = true;
        // These OU DN filters are checked with the resolved name. Unlike the earlier check, a
        // failure here throws a ServiceException, which the outer catch turns into the 500 "Could
        // not validate user".
        String[] requiredLdapUserGroups = connector.getOuDnFilters();
        if (requiredLdapUserGroups != null && requiredLdapUserGroups.length >= 1)
        {
          try
          {
            hasGroupAccess = connector.isUserInGroup(userName, ldapPassword, requiredLdapUserGroups);
          }
          catch (Exception ex)
          {
            Log.error(ex);
            throw new ServiceException("Could not check at the LDAP server whether '" + username + "' is member of the required user groups: " + ex.getMessage());
          }
        }
        
        // get IDProfile if User is in correct group
        if(hasGroupAccess){
          // The profile is queried by the connector's account attribute. A null profile leaves
          // idProfile null for the fallback below.
          String lookupField = connector.getUserAccountAttribute();
          ActiveDirectoryUserProfile userProfile = connector.queryUserProfile(lookupField, userName, connection);
          
          if (userProfile != null)
          {
            idProfile = userProfile.getIdProfile();
          }
        }else{
          Log.debug("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(connector.getOuDnFilters()));
        }
        
        }
        finally
        {
          connector.disconnect();
        }
      }
      
      if (idProfile == null)
      {
        idProfile = new IdProfile();
      }
      // The directory ID is stamped on the profile in every case, including the empty fallback
      // profile.
      idProfile.setExtLdapDirId(connector.getExtLdapDirId());

      if (secSignId == null)
      {
        Log.debug("A SecSign ID '" + userName + "' does not exists for username/ldap user '" + username + "'. Creating a new SecSign ID with that username.");

        // create new SecSign ID
        secPkiService.createSecSignId(userName, extLdapDirId, idProfile, true, 
                null, false, null, true, 
                null, connection);
        
        // The SecSign ID is read back after creation, so the steps below work on the stored
        // record.
        secSignId = getRequiredSecSignId(userName, requestContext, connection);
        
        ExtLdapAutoGroupService autoGroupService = new ExtLdapAutoGroupService(requestContext, getDataAccess());
        try
        {
          List<ExtLdapAutoGroup> autoGroups = autoGroupService.listAutoGroups(connector.getExtLdapDirId(), 
                  getEffectiveOrgId(), connection);
          
          // The array holds one slot per auto group. Any failure inside this block is only logged
          // at the end and does not stop the login, including a missing group and a group named
          // Anonymous in any letter case.
          String[] groupNames = new String[autoGroups.size()];
          int i = 0;
          for (ExtLdapAutoGroup autoGroup : autoGroups)
          {
            GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(requestContext, getDataAccess());
            try
            {
              GenericUserGroup userGroup = genericUserGroupDao.findById(autoGroup.getUserGroupId(), connection);
              if (userGroup.getGroupName().equalsIgnoreCase("Anonymous"))
              {
                throw new RestException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.", 403);
              }
              groupNames[i] = userGroup.getGroupName();
              i++;
            }
            catch (Exception ex)
            {
              throw new RestException("User groups of secsign id cannot be updated: " + ex.getMessage(), 500);
            }
          }
          
          // assign the auto groups of the LDAP directory to the new user
          SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDataAccess());
          UserGroupMemberManager memberManager = new UserGroupMemberManager(requestContext, getDataAccess());

          try
          {
            // The numeric user ID is looked up by user name and effective organization and becomes
            // the single user whose groups are replaced by the auto group names.
            long userId = secSignIdDao.findIdByUserName(secSignId.getUserName(), 
                    getEffectiveOrgId(), connection);

            List<Long> userIds = new ArrayList<Long>();
            userIds.add(userId);
          
            UpdateUserRolesRequest updateUserRolesRequest = new UpdateUserRolesRequest();
            updateUserRolesRequest.setUserId(userId);
            updateUserRolesRequest.setUserGroupNames(groupNames);
          
            try
            {
              memberManager.updateUserGroups(connection, updateUserRolesRequest);
            }
            catch (Exception ex)
            {
              throw new RestException("User groups of secsign id cannot be updated: " + ex.getMessage(), 500);
            }
          }
          catch (Exception ex)
          {
            throw new RestException("User groups of secsign id cannot be updated: " + ex.getMessage(), 500);
          }
        }
        catch (Exception ex)
        {
          Log.error("Error updating auto groups for external LDAP Directory " + connector.getExtLdapDirId());
          Log.error(ex);
        }
        
        try
        {
          // A newly created SecSign ID is set to status 1 unless it already has it. A failure
          // aborts through the outer catch as a 500.
          UserStatus userStatus = userStatusService.getUserStatus(connection, secSignId.getUserIdId());
          
          if (userStatus.getUserStatusTypeId().intValue() != 1)
          {
            userStatusService.updateUserStatus(connection, userStatus, 1L, 
                    "SecSign ID Create/LDAP Login", secSignId.getUserIdId(), null);
          }
          userStatus.setUserStatusTypeId(1L);
        }
        catch (Exception ex)
        {
          Log.error(ex);
          throw new RestException("Cannot get userstatus of SecSignID '" + secSignId.getUserName() + "': " + ex.getMessage(), 500, ex);
        }
      }

      // Read again so the status and reset flag checks below see the stored state.
      newSecSignId = getRequiredSecSignId(userName, requestContext, connection);
      retMap.put("userexists", Boolean.TRUE);
    }
    catch (Exception e)
    {
      Log.error(e, "Could not create new SecSign ID '" + userName + "'.");
      throw new RestException("Could not validate user.", 500, e);
    }

    UserStatus userStatus = null;
    try
    {
      userStatus = userStatusService.getUserStatus(connection, newSecSignId.getUserIdId());
    }
    catch (Exception ex)
    {
      Log.error(ex);
      throw new RestException("Cannot get userstatus of SecSignID '" + newSecSignId.getUserName() + "': " + ex.getMessage(), 500, ex);
    }

    Log.debug("User's status at SecSign ID Server: " + UserStatus.getUserStatusAsString(userStatus));

    // now becomes the login date of the use entry logged for an inactive user.
    Date now = new Date();
    boolean statusOk = (userStatus.getUserStatusTypeId().intValue() == 1);

    if (statusOk)
    {
      // A pending reset flag is cleared by writing newSecSignId, with the flag now false, through
      // update together with modifySecSignId, which only carries the ID. A failed update is logged
      // and the login continues.
      if (Boolean.TRUE.equals(newSecSignId.getResetPassword()))
      {
        // remove "reset password" request
        SecSignIdDao secSignIdDao = new SecSignIdDao(requestContext, getDataAccess());
        
        SecSignID modifySecSignId = new SecSignID();
        modifySecSignId.setId(newSecSignId.getId());
        
        newSecSignId.setResetPassword(Boolean.FALSE);

        try
        {
          secSignIdDao.update(newSecSignId, modifySecSignId, connection);
        }
        catch (DatabaseException | ServiceException | SQLException ex)
        {
          Log.error(ex, "Failed to set reset password to FALSE for the LDAP user using the SecSignID " + 
                  userName);
        }
      }
      // SecSign ID status is active (normal) so complete the login
      BaseSession baseSession = (BaseSession) serviceContext.createSession(session, newSecSignId.getUserName(), 
              14, false);

      // A session of type 14 is created from the current one for the SecSign ID's user name. Its
      // caches are reset before the directory is attached and the session initialized.
      baseSession.resetUserCaches();
      
      baseSession.setLdapDir(connector.getLdapDir());
      
      BaseSession loginSession;
      // When initializeSession returns false, an EnrollmentSession created with type 16 replaces
      // it as the login session.
      if (baseSession.initializeSession(newSecSignId, this.serviceContext, requestContext, connection))
      {
        loginSession = baseSession;
      }
      else
      {
        // the login session could not be initialized, so a new account session is used
        EnrollmentSession enrollmentSession = (EnrollmentSession) serviceContext.createSession(null, newSecSignId.getUserName(), 
                16, false);
        
        // A current BaseSession or EnrollmentSession is ended. Any other session is linked as the
        // previous session, and its cookie is added to the response.
        if (session instanceof BaseSession || session instanceof EnrollmentSession)
        {
          session.endSession();
        }
        else
        {
          enrollmentSession.setPreviousSession((BaseSession) session);
          this.serviceContext.addCookie(session.createCookie());
        }
        
        enrollmentSession.resetUserCaches();
        enrollmentSession.initializeSession(newSecSignId, this.serviceContext, requestContext, connection);

        enrollmentSession.applyRequestContext(this.serviceContext, requestContext, connection);
        
        if (Boolean.TRUE.equals(newSecSignId.getResetPassword()))
        {
          enrollmentSession.applyRequestContext(this.serviceContext, requestContext, connection);
        }
        
        loginSession = enrollmentSession;
      }
      
      // The session is marked initialized and completed before its cookie is created, so the
      // cookie reflects the finished login.
      loginSession.setInitialized(true);
      
      loginSession.complete();
      
      serviceContext.addCookie(loginSession.createCookie());
      
      // This entry goes straight into data, not into the result map.
      if (loginSession.isMethodChanged() && !loginSession.isMethodChangeLocked())
      {
        data.put("nomethodchange", Boolean.TRUE);
      }
       
      retMap.put("session", loginSession);
    }
    else
    {
      Log.warn("The LDAP login was successful, but the user is not active. Therefore cannot login the user '"
              + newSecSignId.getUserName() + "'");
      retMap.put("error", ButtonTexts.get(getLanguage(), 50004020));
      retMap.put("pwdcorrect", Boolean.FALSE);
      
      // An LDAP-valid but inactive user gets a use entry of type 29 with the remote address and
      // the time captured above, and pwdcorrect is reported as false.
      logLoginAttempt(userName, now, 29, 
              remoteAddress, requestContext, connection);
    }
    
    return retMap;
  }
  
  // ///////////////////////// section DELETE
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
  
  /**
   * Writes one SecSignIDUse entry through LoginHistoryService for the named user, using the given
   * date and use type. The remote address is used as both service and browser IP, the truncated
   * server base URL as the stated address, and the request's user agent as the browser agent. Any
   * failure, including a missing SecSign ID, becomes a RestException with status 500.
   */
  protected void logLoginAttempt(String username, Date logDate, int useTypeId,
                                 InetAddress remoteAddress, 
                                 RequestContext requestContext, 
                                 Connection connection) throws RestException
  {
    LoginHistoryService loginService = new LoginHistoryService(requestContext, getDataAccess());
    loginService.setLoginDate(logDate);
    
    String serverBase = getServerBaseUrl();
    // A 300-character base URL keeps its first 255 characters. A shorter one is left unchanged.
    if (serverBase.length() > 255)
    {
      // max field length for server base url is 255
      serverBase = serverBase.substring(0, 255);
    }
    
    try
    {
      SecSignID secSignId = getRequiredSecSignId(username, requestContext, connection);

      // set up use parameters message
      String requestPath = serverBase;
      String userAgent = serviceContext.getRequest().getUserAgent();
      
      SecSignIDUse loginAttempt = new SecSignIDUse();
      loginAttempt.setSecSignIdId(secSignId.getId());
      loginAttempt.setSecSignIdUseTypeId((long) useTypeId);
      loginAttempt.setServiceIpAddr(remoteAddress == null ? null : remoteAddress.getHostAddress());
      loginAttempt.setServiceStatedAddr(requestPath);
      loginAttempt.setServiceType("SecSign ID REST");
      loginAttempt.setPluginName("SecSign ID Server");
      loginAttempt.setBrowserIpAddr(remoteAddress == null ? null : remoteAddress.getHostAddress());
      loginAttempt.setBrowserUserAgent(userAgent);
      
      // log the authentication session for this user and use
      loginService.logUse(loginAttempt, connection);
    }
    catch (DatabaseException e)
    {
      String errorMessage = "Could not log the new authentication session / login attempt in the database: "
              + e.getMessage();
      // DatabaseException is logged with its details before being rethrown. Other exceptions are
      // rethrown without logging.
      Log.error(e, errorMessage + ": " + e.getMessage() + " " + e.getDetails());
      throw new RestException(errorMessage, 500);
    }
    catch (Exception e)
    {
      throw new RestException("Could not log the new authentication session / login attempt in the database: "
              + e.getMessage(), 500);
    }
    
  }

}
