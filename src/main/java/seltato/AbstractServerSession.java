/*
 * Keeps the server-side state of one client session and answers authorization questions for it. A
 * session starts with an org, a status of 0 and a timeout, and has no user; login() binds
 * secSignId and userId after checking any bound authentication session, and endSession() or
 * reset() drop those bindings again. Permission checks go from hasPermission into
 * lookupPermission, which combines directory-service grants with the user's groups and caches each
 * answer for a configured time. LDAP membership and the OTP, password and eID requirements of
 * workflow steps are cached as sessionAttributes entries, under keys built by ResultCache.
 * Subclasses supply the session type, the cookie name and the onLogin hook. Two caches are static
 * and shared by every session: the set of undefined permission names and the map of loaded data
 * processes.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.UserGroupIpRange;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.Workflow;

public abstract class AbstractServerSession implements SessionHolder
{
  /**
   * Maps a data process name to its last ProcessEntry. lookupPermission treats an entry older than
   * permissionCacheMillis as stale, removes it and computes it again. Puts and clearSessionCaches
   * lock on this map.
   */
  private Map<String, ProcessEntry> permissionCache;
  /**
   * Lifetime of a permissionCache entry in milliseconds, taken from the configured seconds: 30
   * seconds gives 30000. lookupPermission also derives the TTL of the group and process access
   * caches from it.
   */
  private final int permissionCacheMillis;
  /**
   * Names that isPermissionDefined reported as undefined. The set is static, so a name found in
   * one session is denied in every session, and this class only ever adds to it.
   */
  private static Collection<String> deniedPermissionNames = ConcurrentHashMap.newKeySet();
  /**
   * Shared denial returned for undefined names. It carries no data process and is never put into
   * permissionCache.
   */
  private static final ProcessEntry deniedPermission = new ProcessEntry(null, false, false);

  /**
   * Set to true only by login() and reset to false by initSessionId. isLoggedIn also counts HTTP
   * basic auth, while isAuthenticated reads this flag alone.
   */
  protected boolean loggedIn;

  /**
   * ID of the session (the value of the session cookie)
   */
  private String sessionId;

  //users attached to the session
  private String loginName;
  private SecSignID secSignId;
  private UserId userId;
  private ExtLdapDir ldapDir;
  /**
   * Either flag, or the matching session type (3, SAML Session, or 7, Identity Broker OIDC
   * Session), makes isSamlAuthenticated or isExternallyAuthenticated true.
   */
  private boolean samlAuthenticated;
  private boolean authenticatedExternally;

  /**
   * Last recorded use of the secSignId, loaded by login() for session types other than 3.
   */
  private SecSignIDUse secSignIdUse;
  private InetAddress clientAddress;
  private String userAgent;

  /**
   * 0 is active, 1 ended and 2 expired, as getStatusName spells them out. Only 0 counts as active.
   */
  private int status;

  // authentication session bound to this session
  protected SessionData authSession;

  /**
   * Archived auth sessions
   */
  private HashSet<SessionData> oldAuthSessions;

  /**
   * Timestamp of last activity in this session
   */
  private long lastActivityMillis;

  /**
   * timestamp when login was performed in this session
   */
  protected Date loginDate;

  /**
   * Idle limit used by getRemainingSeconds. It is set from the org's auth session timeout at
   * construction and replaced by login().
   */
  protected long timeoutSeconds;

  private final long creationMillis;

  /**
   * Contains accounts used for authenticating at third party portals
   */
  private Map<Integer, RemSigProvAccnt> remoteAccounts;

  /**
   * Random session token
   */
  private String sessionToken;

  /**
   * General attribute store of the session. It holds cached answers such as userIsSysAdmin, LDAP
   * membership results, and the OTP, password and eID requirement flags, and getAttributes hands
   * it to DirectoryServices as their context.
   */
  private final ResultCache<String, Object> sessionAttributes;
  private final ResultCache<String, Map<String, ?>> genericCache;

  /**
   * OTP codes keyed by buildOtpCacheKey(prefix, confirmed, portfolio, step), so the unconfirmed
   * and the confirmed code of the same step are kept apart.
   */
  private final ResultCache<String, String> otpCache;
  private final ResultCache<String, EidAttributeReader> eidCache;
  private final ResultCache<String, List<KeywordSigPosition>> userGroupListCache;
  private final ResultCache<String, List<Workflow>> templatesCache;

  /**
   * Per-session process access map passed to the permission checker. It expires with the group
   * cache after five permission-cache periods.
   */
  private final ResultCache<String, Map<String, Entity>> procAccessCache;
  /**
   * Holds the user's groups under the single key userIsMemberIn.
   */
  private final ResultCache<String, Map<Long, UserGroup>> userGroupsCache;

  /**
   * Static and without a TTL, so data processes loaded by any session are reused by all of them.
   * clearSessionCaches does not touch it.
   */
  private static ResultCache<String, Map<String, Entity>> dataProcessCacheHolder =
      new ResultCache<String, Map<String, Entity>>();

  private String sessionLabel;
  private final Long orgId;

  private AbstractServerSession(String visibleIdentifier, Long orgId)
  {
    // A null orgId fails with NullPointerException before any other state is set.
    Objects.requireNonNull(orgId, "Cannot create SecSignIDServerSession. Org ID is null");

    // Reads the config from the thread's current RequestContext, so construction relies on one
    // being set.
    ConfigProperties config = RequestContext.current().config();

    this.loginName = visibleIdentifier;
    this.orgId = orgId;
    this.status = 0; // active
    this.creationMillis = System.currentTimeMillis();
    this.lastActivityMillis = this.creationMillis;
    // This first timeout comes from the org's auth session timeout. login() later replaces it with
    // the default session timeout, or with 1800 seconds for type 3.
    this.timeoutSeconds = SignUpUserContingentUtils.forOrg(orgId).getAuthSessionTimeout().intValue();

    this.sessionAttributes = new ResultCache<String, Object>();
    this.otpCache = new ResultCache<String, String>();
    this.eidCache = new ResultCache<String, EidAttributeReader>();
    this.userGroupListCache = new ResultCache<String, List<KeywordSigPosition>>();

    this.procAccessCache = new ResultCache<String, Map<String, Entity>>();
    this.userGroupsCache = new ResultCache<String, Map<Long, UserGroup>>();

    this.templatesCache = new ResultCache<String, List<Workflow>>();

    this.genericCache = new ResultCache<String, Map<String, ?>>();
    this.permissionCache = new WeakHashMap<String, ProcessEntry>();

    // Example: a configured 60 seconds becomes 60000 ms.
    this.permissionCacheMillis = config.getPermissionCacheSeconds() * 1000;
  }

  /**
   * Creates a session for a user id.
   * @param userId id of user to create session for
   */
  protected AbstractServerSession(Long userId, RequestContext context, Connection con, Long orgId) throws RestException
  {
    // This constructor does not call initSessionId, so sessionId, sessionToken and loginName stay
    // null. The identity comes only from the looked-up userId.
    this((String) null, orgId);

    try
    {
      this.userId = lookupUserId(userId, context, con);
    }
    catch(SQLException | ServiceException ex)
    {
      // Checked lookup failures are rethrown as RestException with the same message and cause.
      throw new RestException(ex.getMessage(), ex);
    }
  }

  protected AbstractServerSession(String sessionId, String visibleLoginName, InetAddress clientAddress, String userAgent, Long orgId)
  {
    this(visibleLoginName, orgId);
    this.clientAddress = clientAddress;
    this.userAgent = userAgent;

    // Also creates the random session token and sets loggedIn back to false.
    initSessionId(sessionId);
  }

  protected void setLoginName(String loginName)
  {
    this.loginName = loginName;
  }

  public ExtLdapDir getLdapDir()
  {
    return this.ldapDir;
  }

  public void setLdapDir(ExtLdapDir ldapDir)
  {
    this.ldapDir = ldapDir;
  }

  public String getSessionLabel()
  {
    return sessionLabel;
  }

  public void setSessionLabel(String label)
  {
    sessionLabel = label;
  }

  public Long getLdapDirId()
  {
    return this.ldapDir != null ? this.ldapDir.getLdapDirId() : null;
  }

  public boolean hasLdapDir()
  {
    return this.ldapDir != null;
  }

  public boolean isExternallyAuthenticated()
  {
    return this.authenticatedExternally || getSessionType() == 7;
  }

  public boolean isSamlAuthenticated()
  {
    return this.samlAuthenticated || getSessionType() == 3;
  }

  public void markSamlAuthenticated()
  {
    this.samlAuthenticated = true;
  }

  public String getSessionToken()
  {
    return sessionToken;
  }

  public void setSessionToken(String sessionToken)
  {
    this.sessionToken = sessionToken;
  }

  public String getSessionId()
  {
    return sessionId;
  }

  final void initSessionId(String sessionId)
  {
    this.sessionId = sessionId;
    this.loggedIn = false;

    // create random token
    java.security.SecureRandom random = RequestContext.getSecureRandom();
    byte[] tk = new byte[48];
    random.nextBytes(tk);
    // 48 random bytes encode to 64 Base64 characters with no padding. Dropping '/', '+' and '='
    // leaves at most 64 characters, about 62 on average.
    this.sessionToken = Base64Codec.encode(tk).replaceAll("[/+=]", "");
  }

  /**
   * Creates a cookie for the server session
   */
  public static ResultItem createSessionCookie(){
    // Template cookie with a fixed name and no value. It does not depend on any session.
    return new ResultItem("secsign-server-session-id", null, null, true, false, true);
  }

  /**
   * Creates a session cookie to be used as an HTTP cookie
   * @return Session cookie
   */
  public ResultItem createCookie()
  {
    String authName = getSessionNameForCookie();
    // A subclass that gives no cookie name gets no cookie at all: null is returned.
    if(StringUtils.isEmpty(authName))
      return null;

    String domain = null;
    String servSesId = getSessionId();
    boolean isSecure = true;
    // The last ResultItem argument is true once the status is no longer 0, that is, ended or
    // expired.
    boolean isSession = !isActive();
    ResultItem result =
      new ResultItem(authName, servSesId, domain, isSecure, false, isSession);
    return result;
  }

  /**
   * Picks the first one available: the secSignId's name, the user's PIN, userId.toString(false),
   * the login name, and finally the literal text null.
   */
  public String getUserLabel()
  {
    if (secSignId != null) {
      return secSignId.getSecSignIdName();
    }

    if(userId != null)
    {
      if(userId.getPin() != null)
        return userId.getPin().toString();
      
      return userId.toString(false);
    }

    if(loginName != null)
    {
      return loginName;
    }
    
    return "null";
  }

  public SecSignID getSecSignId()
  {
    return secSignId;
  }

  /** Gives the session the SecSign ID name the user entered (as its login name, until a login binds the SecSign ID). */
  public void setSecSignId(String secSignIdName)
  {
    setLoginName(secSignIdName);
  }

  /**
   * Sessions of API clients that log in by HTTP basic authentication: their REST requests carry no
   * CSRF token, and a request for an unknown resource is answered with an error instead of the login page.
   */
  public boolean isCsrfCheckDisabled()
  {
    // Same test as isStrictMode. Both depend only on a PIN being attached to userId, which
    // lookupUserId does for type 4 users.
    return hasHttpBasicAuth();
  }

  public boolean isStrictMode()
  {
    return hasHttpBasicAuth();
  }

  /** The LDAP/AD directory the user's profile comes from (the session's directory). */
  public ExtLdapDir getProfileLdapDir()
  {
    return getLdapDir();
  }

  public boolean isInLdapUserGroups(LdapConnector ldapConnector, String[] ldapGroupNames)
  {
    return isMemberOfLdapGroups(ldapConnector, ldapGroupNames);
  }

  /** The session's cache of directory look-ups, which the directory services of its requests share. */
  private final ResultCache<String, Object> directoryCache = new ResultCache<String, Object>();

  /**
   * Each call returns the same instance. This class never clears it, not in reset and not in
   * clearSessionCaches.
   */
  public ResultCache<String, Object> getDirectoryCache()
  {
    return directoryCache;
  }

  /** Whether the session may see the dashboard: a user has logged in through it. */
  public boolean isDashboardSession()
  {
    return isLoggedIn();
  }

  /** The value of the browser's user cookie (secsign-server-usr): the name the user logs in with. */
  public String getUserCookieValue()
  {
    return getLoginIdentifier();
  }

  /** The name of the session's SecSign ID (or its login name), under the names its callers use. */
  public String getSecSignIdName() { return secSignId == null ? null : getLoginIdentifier(); }
  /**
   * getSecSignIdName above returns null whenever no secSignId is bound. Otherwise
   * getLoginIdentifier yields that secSignId's name, so the bare login name never comes back from
   * it.
   */
  public String getUserName() { return getLoginIdentifier(); }
  public String getSessionUsername() { return getLoginIdentifier(); }

  /** A user has logged in through the session, or the session's PIN user authenticated the request by HTTP basic authentication. */
  public boolean isLoggedIn() { return loggedIn || hasHttpBasicAuth(); }
  /** Whether errors are shown on the dashboard's error page: only to a logged-in user. */
  public boolean usesErrorPage() { return isLoggedIn(); }

  /** Whether errors of the session's background work are shown to its user: the org's setting for clearer error messages. */
  public boolean shouldReportErrors(RequestContext context, Connection con)
  {
    try
    {
      // A null connection answers false without a query. The org's showClearerErrors value must
      // equal Boolean.TRUE, so null counts as false, and load failures are logged and also give
      // false.
      return con != null && Boolean.TRUE.equals(new SignUpUserContingentUtils(context, null).loadUserConfig(getOrgId(), con).getShowClearerErrors());
    }
    catch (SQLException | ServiceException e)
    {
      Log.error(e);
      return false;
    }
  }

  /** Whether users may start a SAML login at a service provider from here: the licence must allow the SAML IdP. */
  public boolean isIdpInitiatedSamlAvailable(RequestContext context, Connection con) { return context.getLicenceFeatures().isSamlIdpEnabled(); }

  /** The values of the session that the dashboard pages show: user label, login identifier and org. */
  public java.util.Map<String, Object> buildSessionPlaceholders(RequestContext context, Connection con)
  {
    java.util.Map<String, Object> values = new java.util.HashMap<>();
    values.put("sessionuser", getUserLabel());
    values.put("sessionloginidentifier", getLoginIdentifier());
    values.put("sessionorgid", getOrgId());
    return values;
  }
  /**
   * This and the methods below up to hasDataProcessRight are alternative names that delegate
   * unchanged. isAuthenticated differs from isLoggedIn: it ignores HTTP basic auth.
   */
  public boolean isAuthenticated() { return loggedIn; }
  public boolean isValid() { return isActive(); }
  public Long getSessionOrgId() { return getOrgId(); }
  public InetAddress getRemoteAddress() { return getClientAddress(); }
  public SessionData getSessionData() { return getAuthSession(); }
  public ExtLdapDir getExtLdapDir() { return getLdapDir(); }
  public Long getExtLdapDirId() { return getLdapDirId(); }
  public ResultItem getSessionCookie() { return createCookie(); }
  public ResultItem getResultItem() { return createCookie(); }
  public void touch() { refreshActivity(); }
  public void expireSession() { expire(); }
  /**
   * invalidate, logout and markForLogout all end the session at once through endSession: status 1
   * and cleared bindings. expireSession only sets status 2.
   */
  public void invalidate() { endSession(); }
  public void logout() { endSession(); }
  public void markForLogout() { endSession(); }
  /**
   * All three names drop the permission, process access, group, directory and menu entries through
   * clearSessionCaches.
   */
  public void clearCache() { clearSessionCaches(); }
  public void reload() { clearSessionCaches(); }
  public void reloadPermissions() { clearSessionCaches(); }

  /**
   * These three names all answer through hasPermission, so they share its caching and its denial
   * of undefined names.
   */
  public boolean isAllowed(String dataProcess, RequestContext context, Connection con) { return hasPermission(dataProcess, context, con); }
  public boolean hasRight(String dataProcess, RequestContext context, Connection con) { return hasPermission(dataProcess, context, con); }
  public boolean hasDataProcessRight(String dataProcess, RequestContext context, Connection con) { return hasPermission(dataProcess, context, con); }

  /**
   * Login identifier of user this session belongs to: the name of the SecSign ID if present, else the login name
   */
  public String getLoginIdentifier()
  {
    // Once a secSignId is bound, its name wins over loginName. Before that, loginName holds the
    // name set at construction or through setLoginName.
    if(secSignId == null)
      return this.loginName;

    return secSignId.getSecSignIdName();
  }

  /**
   * Identifier of user which can be used for display to other users
   */
  public String getDisplayIdentifier()
  {
    return getLoginIdentifier();
  }

  public String getIdentifier()
  {
    return getLoginIdentifier();
  }

  public UserId getUserId()
  {
    return userId;
  }

  public Long getOrgId() {
    return this.orgId;
  }

  protected SecSignID findSecSignId(String loginName, Long orgId, RequestContext context, Connection con) throws SQLException, ServiceException
  {
    SecSignIdDao secSignIdService = new SecSignIdDao(context, null);
    return secSignIdService.lookupSecSignId(loginName, orgId, true, con);
  }

  protected UserId lookupUserId(Long userId, RequestContext context, Connection con) throws SQLException, ServiceException
  {
    DataPermissionChecker checker = new DataPermissionChecker(context, null);
    UserId user = checker.findUserId(userId, con);
    // Only users of type 4 get their PIN loaded. hasHttpBasicAuth, isLoggedIn and getUserLabel
    // later test whether that PIN is present.
    if (user != null && user.getUserIdTypeId().intValue() == 4)
    {
      user.setPin(new PinAccountService(context, null).findPin(user.getId(), user.getOrgId(), con));
    }

    return user;
  }

 /**
  * Checks whether the session user is member of the SysAdmin group. The result is cached in the session.
  */
  public boolean isSysAdmin(RequestContext context, Connection con)
  {
    // A cached answer is returned without a new query until the key is removed or reset empties
    // the attributes. This includes a false stored after a failed check.
    if (sessionAttributes.isCached("userIsSysAdmin")) {
      return (Boolean) sessionAttributes.getCached("userIsSysAdmin");
    }

    UserId user = userId;
    boolean isSysAdmin = false;
    DataPermissionChecker checker = new DataPermissionChecker(context, null);

    try
    {
      // Any exception from the check is caught and logged, and the result stays false.
      isSysAdmin = checker.isSysAdminMember(user, con);
    }
    catch(Exception ex)
    {
      Log.error("Could not check whether the userId is member of the SysAdmin SysAdmin group: " + ex.getMessage());
      Log.error(ex);
    }

    // save value
    sessionAttributes.put("userIsSysAdmin", isSysAdmin);

    return isSysAdmin;
  }

  /**
   * Checks if there is a suitable sign unit of the user. The result is cached in the session.
   */
  public boolean hasSuitableSignUnit(RequestContext context, Connection con) {
    if (sessionAttributes.isCached("suitableSignUnitAvailable")) {
      return (Boolean) sessionAttributes.getCached("suitableSignUnitAvailable");
    }

    UserId user = userId;
    boolean suitableSignUnitAvailable = false;
    SigningUnitFactory suFactory = new SigningUnitFactory(context, null);
    
    List suList = null;
    try {
      // Without a bound userId the call fails inside the try, and the answer becomes false.
      suList = suFactory.findSuitableUnits(false, user.getId(), null, getOrgId(), true, true, null, con);
    } catch (Exception ex) {
      Log.error(ex);
      Log.error("Could not check whether the user has a suitable SoftSignUnit: " + ex.getMessage());
    }

    // A null list from a failure and an empty list both mean that no suitable unit exists.
    suitableSignUnitAvailable = !CollectionHelpers.isEmpty((Collection) suList);

    // save value
    sessionAttributes.put("suitableSignUnitAvailable", suitableSignUnitAvailable);

    return suitableSignUnitAvailable;
  }

  public boolean isMemberOfLdapGroups(LdapConnector ldapConnector, String[] ldapGroupNames)
  {
    // No connector means not a member. No group names means member, so an empty group requirement
    // passes.
    if(ldapConnector == null)
    {
      Log.debug("No ldap connector is giving. Assume that the user 'is not in group' (group names: " + Arrays.toString(ldapGroupNames));
      return false;
    }

    if (ldapGroupNames == null || ldapGroupNames.length < 1)
    {
      Log.debug("No ldap usergroup names are giving. Assume that the user 'is in group'");
      return true;
    }

    boolean connected = false;
    boolean allowed = false;
    String visibleIdentifier = getUserLabel();
    try
    {
      // Each membership answer is cached for 120000 ms, two minutes, per group name and LDAP URL.
      long ttl = 120000;

      // The groups are OR-ed: the loop stops at the first group the user belongs to. Without a
      // match, allowed ends as false.
      for(String groupName: ldapGroupNames)
      {
        String cacheKey = ResultCache.buildCacheKey(new Object[]{"userIsInLdapUserGroup", groupName, ldapConnector.getLdapUrl()});

        if (sessionAttributes.isCached(cacheKey))
        {
          allowed = (Boolean) sessionAttributes.getCached(cacheKey);
        }
        else
        {
          Log.debug("Will check if the session's user '" + visibleIdentifier + "' is member of the group '" + groupName + "' at the LDAP server " + ldapConnector.getLdapUrl());

          // Connects lazily, at most once per call and only when a group is not cached. A failed
          // connect is logged, and the membership query is still attempted.
          if (!connected)
          {
            try
            {
              ldapConnector.connect();
              connected = true;
            }
            catch (ServiceException ex)
            {
              Log.error(ex);
            }
          }

          try
          {
            allowed = ldapConnector.isMemberOfGroup(visibleIdentifier, null, groupName);
          }
          catch(ServiceException ex)
          {
            // For error code 32, every requested group is stored as false for the TTL and the
            // method returns false at once. The finally block still disconnects.
            if(ex.getErrorCode() == 32)
            {
              // if the user cannot be found, the user is simply not a member of the group
              // mark it as such, so we do not attempt to look him up again for other groups
              Log.debug("Could not check if the session's SecSign ID '" + visibleIdentifier + "' is member of the group '" + groupName + "' at the LDAP server because user could not be found at LDAP server '" + ldapConnector.getLdapUrl() + "'.");
              // set allowed false to all usergroup names
              for (String innerLoopGroupName : ldapGroupNames)
              {
                sessionAttributes.putWithTtl("userIsInLdapUserGroup:" + innerLoopGroupName + "@" + ldapConnector.getLdapUrl(), Boolean.FALSE, ttl);
              }
              return false;
            }
            // Other failures count as not being a member of this group, and the loop goes on to
            // the next name.
            Log.error("Could not check if the session's SecSign ID '" + visibleIdentifier + "' is member of the group '" + groupName + "' at the LDAP server '" + ldapConnector.getLdapUrl() + "': " + ex.getMessage());
            Log.error(ex);
          }
          catch(Exception ex)
          {
            Log.error("Could not check if the session's SecSign ID '" + visibleIdentifier + "' is member of the group '" + groupName + "' at the LDAP server '" + ldapConnector.getLdapUrl() + "': " + ex.getMessage());
            Log.error(ex);
          }

          Log.debug("User '"+ visibleIdentifier + "' is " + (allowed? "" : "not ") + "member of ldap usergroup '" + groupName + "'.");
          sessionAttributes.putWithTtl(cacheKey, Boolean.valueOf(allowed), ttl);
        }

        if(allowed)
        {
          break; //no further checks required
        }
      }
    }
    finally
    {
      // Disconnects only if this call opened the connection.
      if(connected)
        ldapConnector.disconnect();
    }

    return allowed;
  }

  public boolean isSingleSignOnAvailable(RequestContext context, Connection con)
  {
    // The answer is computed once per session and then served from sessionAttributes.
    if (sessionAttributes.isCached("singleSignOnAvailable")) {
      return (Boolean) sessionAttributes.getCached("singleSignOnAvailable");
    }

    boolean showSingleSignOnScreen = false;
    SamlServiceProvDao samlServiceProvQuery = new SamlServiceProvDao(context, null);
    SamlServiceProv filterSsp = new SamlServiceProv();

    try
    {
      // True as soon as one listed provider allows the secSignId's user ID. Database failures
      // leave the answer false, and either answer is cached.
      List serviceProviders = samlServiceProvQuery.findProviders(filterSsp, con);

      if(!serviceProviders.isEmpty())
      {
        // check whether the user is allowed to use the service providers
        SamlServiceProvChecker samlSSPChecker = new SamlServiceProvChecker(context, null);

        long samlSessionUserSecSignIDId = secSignId.getUserIdId();

        for (Object provider : serviceProviders)
        {
          boolean userHasAccessToProvider = samlSSPChecker.isAllowed(((SamlServiceProv) provider).getId().intValue(), samlSessionUserSecSignIDId, con);

          if (userHasAccessToProvider)
          {
            showSingleSignOnScreen = true;
            break;
          }
        }
      }
    }
    catch (SQLException ex)
    {
      Log.error("Could not query the list of SAML service providers from the database: " + ex.getMessage());
      Log.error(ex);
    }
    catch (ServiceException ex)
    {
      Log.error("Could not query if SecSign ID is in the list of SAML service providers from the database: " + ex.getMessage());
      Log.error(ex);
    }

    // save value
    sessionAttributes.put("singleSignOnAvailable", showSingleSignOnScreen);

    return showSingleSignOnScreen;
  }

  public Map<String,Object> getLastLoginInfo(RequestContext context, Connection con)
  {
    // The map is built once and cached, so it is not refreshed during the session until the
    // lastLoginInfo attribute is removed or reset runs.
    if (sessionAttributes.isCached("lastLoginInfo"))
    {
      return (Map<String,Object>) sessionAttributes.getCached("lastLoginInfo");
    }

    SecSignID secSignId = this.secSignId;
    LoginHistoryService historyService = new LoginHistoryService(context, null);

    // get last login against the secsignid use
    Long orgId = secSignId.getOrgId();
    String orgBaseUrl = OrgConfigService.getBaseUrl(orgId);

    SecSignIDUse lastLogin = historyService.findLastUse(secSignId.getSecSignIdId(), orgBaseUrl, con);

    UserStatusService usQuery = new UserStatusService(context, null);
    UserStatus userstatus = null;
    try
    {
      userstatus = usQuery.findStatus(con, secSignId.getUserIdId());
    } catch(SQLException | ServiceException e)
    {
      Log.error(e);
    }

    // return last use as last login info
    Map<String,Object> result = new HashMap<String,Object>();
    if ( lastLogin != null )
    {
      result.put("lastlogin", lastLogin.getDateCreated());

      String logPS = lastLogin.getServiceStatedAddr();

      if (!logPS.startsWith("http://") && !logPS.startsWith("https://"))
        logPS = "http://" + logPS;

      result.put("lastloginaddr", logPS);
      result.put("lastloginplugin", lastLogin.getPluginName());
      result.put("lastloginservice", lastLogin.getServiceType());

    } else {
      // Without a recorded use, the user status's last login date is used when there is one. All
      // four keys are present either way, with null values where nothing is known.
      if (userstatus != null && userstatus.getLastLoginDate() != null) {
        result.put("lastlogin", userstatus.getLastLoginDate());
      } else {
        result.put("lastlogin", null);
      }
      result.put("lastloginaddr", null);
      result.put("lastloginplugin", null);
      result.put("lastloginservice", null);
    }

    sessionAttributes.put("lastLoginInfo", result);
    return result;
  }

  /**
   * Logs in the user of this session
   */
  public final Date login(Connection con) throws RestException
  {
    // A session can log in only one user: a bound secSignId or userId rejects the call.
    if(this.secSignId != null || this.userId != null)
    {
      Log.error("This session already belongs to a user ("+ getUserLabel() + "). Therefore another user cannot be logged in.");
      throw new RestException("This session already belongs to a logged in user. Therefore another user cannot be logged in.");
    }

    String authenticatedLoginName = this.loginName;
    RequestContext context = RequestContext.current();
    OrgAccessService orgAccess = context.orgAccess();

    // When an authentication session is bound, its stored record must have status 3 and belong to
    // the same org. Its login name then replaces the name the session was created with.
    if(this.getAuthSession() != null)
    {
      SessionData session = getAuthSession();
      int authSessionStatus;
      try
      {
        // The status is read fresh through orgAccess, not taken from the in-memory SessionData,
        // and a failed read aborts the login.
        authSessionStatus = orgAccess.loadRecord(session.getId(), getOrgId()).getStatus();
      }
      catch (SeltaToException ex)
      {
        throw new RestException("Cannot login user because the authentication session could not be checked: " + ex.getMessage());
      }

      if(!BooleanUtils.isEqual((Object) session.getOrgId(), (Object) getOrgId()))
      {
        throw new RestException("Cannot login user because the authentication session belongs to a different org.");
      }

      if(authSessionStatus != 3)
      {
        throw new RestException("Cannot login user because the authentication session was not accepted.");
      }

      authenticatedLoginName = session.getLoginName();
    }

    Log.info("Login of user '"+ authenticatedLoginName + "' in session '" + getSessionId() + ".");

    // Clears the thread's current context. The local context variable is still used for the rest
    // of the login, which next replaces the org's auth timeout with the configured default session
    // timeout.
    RequestContext.clearCurrent();

    // set timeout for session
    this.timeoutSeconds = context.config().getDefaultSessionTimeoutSeconds();

    this.loginDate = new Date();

    // For session type 3 (SAML Session), no secSignId lookup happens. A secSignId is built in
    // memory from the name and the org, no userId is bound, and the timeout becomes 1800 seconds.
    if(getSessionType() == 3)
    {
      this.secSignId = new SecSignID();
      this.secSignId.setSecSignIdName(authenticatedLoginName);
      this.secSignId.setOrgId(getOrgId());
      Log.info("Used SAML-LDAP fallback to login user '" + authenticatedLoginName + "' in session '" + getSessionId() + "'");

      // set lower timeout for login
      this.timeoutSeconds = 1800; // 30 minutes
    }
    else
    {
      try
      {
        // Other types must find the secSignId within the org. Its user ID then loads userId, and
        // its ID loads the last recorded use.
        this.secSignId = findSecSignId(authenticatedLoginName, getOrgId(), context, con);

        if (this.secSignId == null)
        {
          throw new RestException("Cannot login user '" + authenticatedLoginName + "'. The user does not belong the org.");
        }

        this.userId = lookupUserId(this.secSignId.getUserIdId(), context, con);
        this.secSignIdUse = new LoginHistoryService(context, null).findLastUse(this.secSignId.getSecSignIdId(), (String) null, con);
      }
      catch (SQLException | ServiceException e)
      {
        throw new RestException("Cannot login user '" + authenticatedLoginName + "': " + e.getMessage(), e);
      }
    }

    // userId stays null on the type 3 path, so only looked-up users get their last login updated.
    // A failed update is logged and does not stop the login.
    if (userId != null)
    {
      try
      {
        orgAccess.updateLastLogin(userId.getId(), loginDate, con);
      }
      catch (SeltaToException ex)
      {
        Log.error(ex);
        Log.error("Cannot update last login field in database: " + ex.getMessage());
      }
    }

    // loggedIn is set before onLogin, so the subclass hook sees a logged-in session. An exception
    // from onLogin leaves the flag set.
    this.loggedIn = true;

    onLogin(con);

    // Returns a copy, so callers cannot change the stored loginDate.
    return (Date) loginDate.clone();
  }

  protected abstract void onLogin(Connection con) throws RestException;

  /**
   * Returns true if session is tied to a user
   */
  public boolean hasIdentity()
  {
    return (secSignId != null || userId != null);
  }

  public InetAddress getClientAddress()
  {
    return clientAddress;
  }

  public String getUserAgent()
  {
    return userAgent;
  }

  public boolean isUser(Long userId)
  {
    if(userId == null)
      return false;

    // A null argument or a session without a bound user gives false. The IDs are compared as Long
    // values with equals.
    return this.userId != null && this.userId.getId().equals(userId);
  }

  public boolean matchesSecSignId(String loginName)
  {
    // The names are compared ignoring case. Without a bound secSignId the answer is false.
    return this.secSignId != null && this.secSignId.getSecSignIdName().equalsIgnoreCase(loginName);
  }

  /**
   * Returns true if a user pin is used to login
   */
  public boolean hasHttpBasicAuth()
  {
    return userId != null && userId.getPin() != null;
  }

  /**
   * Returns true if the user ID type of the session user is 1
   */
  public boolean isPinUserType()
  {
    return userId != null && BooleanUtils.isSameValue(userId.getUserIdTypeId(), Long.valueOf(1L));
  }

  /**
   * Returns true if a user pin is used to login or the user ID type of the session user is 1
   */
  public boolean hasPinAuthentication()
  {
    return this.hasHttpBasicAuth() || this.isPinUserType();
  }

  public abstract int getSessionType();

  /** The listener that watches this session's outside authentication; none by default. */
  public AuthListener getAuthListener() {
    return null;
  }

  /**
   * Example: 3 gives SAML Session, while 20 has no case and gives Unknown Session Type (20).
   */
  public static String describeSessionType(int sessionType)
  {
    switch (sessionType)
    {
    case 1:
      return "SecSign ID Dashboard Session";
    case 2:
      return "OpenID Connect Session";
    case 3:
      return "SAML Session";
    case 4:
      return "SecSign Portal Session";
    case 5:
      return "SecSign Shared Portal Session";
    case 6:
      return "SecSign ID Signature Portal External Session";
    case 7:
      return "Identity Broker OIDC Session";
    case 8:
      return "PSD2 OpenID Connect Session";
    case 9:
      return "Identity Broker SAML Session";
    case 10:
      return "SecSign ID Signature Portal Sig Validator External Session";
    case 11:
      return "SignUp Session";
    case 12:
      return "SecSign ID Temp Password App Onboarding Session";
    case 13:
      return "Smartcard Renewal External Session";
    case 14:
      return "Login/Onboarding Session";
    case 15:
      return "Reset Password Session";
    case 16:
      return "Enrollment Session";
    case 17:
      return "Change Mobile Phone Number Session";
    case 18:
      return "Login User Enumeration Prevention Session";
    case 19:
      return "SecSign ID HTTP Auth Server Session";
    case 21:
      return "eID Server Session";
    case 22:
      return "Softkey Download External Session";
    default:
      return "Unknown Session Type (" + sessionType + ")";
    }
  }

  public static boolean isExternalSession(AbstractServerSession session)
  {
    Objects.requireNonNull(session, "Cannot check session type for external session. Session is null");

    // Only types 6 and 10, both described as signature portal external sessions, count as
    // external. A null session throws NullPointerException.
    return session.getSessionType() == 6 || session.getSessionType() == 10;
  }

  public static boolean isIdentityBrokerSession(AbstractServerSession session)
  {
    Objects.requireNonNull(session, "Cannot check session type for identity broker session. Session is null");

    return session.getSessionType() == 7 || session.getSessionType() == 9;
  }

  public boolean isActive()
  {
    return getStatus() == 0;
  }

  public final int getStatus()
  {
    return status;
  }

  /**
   * Example: status 2 yields STATUS_EXPIRED(2), and 5 yields STATUS_UNKNOWN(5).
   */
  public String getStatusName()
  {
    String name = "STATUS_";
    switch (status)
    {
    case 0:
      name += "ACTIVE";
      break;
    case 1:
      name += "ENDED";
      break;
    case 2:
      name += "EXPIRED";
      break;
    default:
      name += "UNKNOWN";
    }

    return name +"(" + status + ")";
  }

  /**
   * Invalidates session
   */
  public void endSession()
  {
    Log.info("Set status of session '" + getSessionId() + "' to 'ended'.");
    // Sets status 1 and logs on every call, then drops secSignId and userId. loggedIn and the
    // caches keep their values.
    this.status = 1;
    clearUserBindings();
  }

  /** Marks the session as timed out; the session monitor ends and removes it on its next pass. */
  public void expire()
  {
    this.status = 2;
  }

  public void endSessionIfNotEnded()
  {
    // Logs only when the status changes to ended, but always clears the user bindings, so repeated
    // calls do not log again.
    if(this.status != 1)
    {
      Log.info("Set status of session '" + getSessionId() + "' to 'ended'.");
      this.status = 1;
    }

    clearUserBindings();
  }

  private final void clearUserBindings()
  {
    this.secSignId = null;
    this.userId = null;
  }

  /**
   * Drops the bound authentication session without archiving it and empties the listed caches.
   * Status, loggedIn, session ID and token are not changed.
   */
  protected void reset()
  {
    clearUserBindings();
    authSession = null;

    clearMap(sessionAttributes);
    clearMap(permissionCache);
    clearCollection(oldAuthSessions);
    clearMap(remoteAccounts);
    clearMap(otpCache);
    clearMap(userGroupListCache);
    clearMap(templatesCache);
    clearMap(procAccessCache);
    clearMap(userGroupsCache);
  }

  private static void clearCollection(Collection<?> collection)
  {
    if( collection != null )
      collection.clear();
  }

  private static void clearMap(Map<?, ?> map)
  {
    if( map != null )
      map.clear();
  }

  private static void clearMap(ResultCache<?, ?> cache)
  {
    if( cache != null )
      cache.clear();
  }

  /**
   * Returns sessionAttributes, the same store that lookupPermission hands to DirectoryServices.
   */
  public ResultCache getAttributes()
  {
    return getPortalContext();
  }

  /**
   * Returns name of session to use for identifying the session in the cookie
   */
  protected abstract String getSessionNameForCookie();

  public void refreshActivity()
  {
    // While time remains, the last activity moves to now. Once getRemainingSeconds falls to -1 or
    // lower, the session is ended instead.
    if(getRemainingSeconds() > -1)
      lastActivityMillis = System.currentTimeMillis();
    else{
      endSessionIfNotEnded();
    }
  }

  final long getRemainingSeconds()
  {
    // Whole seconds of idle time are taken off the timeout. With a timeout of 1800 s and 1801.9 s
    // idle, 1801 is subtracted and -1 remains, which refreshActivity treats as timed out.
    return timeoutSeconds - ((System.currentTimeMillis() - lastActivityMillis) / 1000);
  }

  public long getLastActivity()
  {
    return lastActivityMillis;
  }

  public long getCreationTime()
  {
    return creationMillis;
  }

  public long getExpiryTime()
  {
    Date current = new Date();
    // Absolute expiry in epoch milliseconds: now plus the remaining seconds times 1000. It lies in
    // the past once the session has timed out.
    current.setTime(current.getTime() + (getRemainingSeconds() * 1000));
    return current.getTime();
  }  

  public void bindAuthSession(SessionData session)
  {
    // setAuthSession may throw or archive the previous session first. Only after that is the
    // server session ID written into the new one.
    setAuthSession(session);
    getAuthSession().setServerSessionId(getSessionId());
  }

  public void cancelAuthSession(RequestContext context, Connection con)
  {
    // Without a bound authentication session, nothing happens.
    if(getAuthSession() != null)
    {
      SessionData session = getAuthSession();

      // cancel auth session on server if it's not already cancelled
      int sessionStatus = session.getStatus();
      // Only statuses 0, 1 and 7 are cancelled on the server. A failure there is logged, and the
      // session is marked cancelled in memory and archived anyway.
      if(sessionStatus == 0 || sessionStatus == 1 || sessionStatus == 7)
      {
        String peerDesc = "SecSign ID " + getTypeName();

        OrgAccessService orgAccess = context.orgAccess();
        try
        {
          orgAccess.validateSession(session.getId(), null, peerDesc, getOrgId(), con);
        }
        catch (Exception ex)
        {
          Log.error(ex);
        }
        session.changeState(sessionStatus, 6);
      }

      archiveAuthSession();
    }
  }

  public SessionData getAuthSession()
  {
    return authSession;
  }

  /**
   * Sets the authSession to the given session after archiving the previous one
   * @param session
   */
  public void setAuthSession(SessionData session)
  {
    // A previous session still in status 0, 1 or 7 blocks the change. A previous session in any
    // other status is archived first.
    if(this.authSession != null)
    {
      int sessionStatus = this.authSession.getStatus();
      if (sessionStatus == 0 ||
          sessionStatus == 1 ||
          sessionStatus == 7)
        throw new IllegalArgumentException("Cannot set authentication session in server session. Session is already bind to an authentication session.");
      // Archiving happens before the org check below. A session from another org is therefore
      // rejected after the old one has already moved to oldAuthSessions and authSession is null.
      archiveAuthSession();
    }

    // ensure that the authentication session belongs to the same organization
    if(session == null || BooleanUtils.isEqual((Object) session.getOrgId(), (Object) getOrgId()))
    {
      this.authSession = session;
    }
    else
    {
      throw new IllegalArgumentException("Cannot set authentication session in server session. Authentication session is belongs to a different org.");
    }
  }

  public long getAuthSessionId()
  {
    // 0 means that no authentication session is bound.
    return authSession == null ? 0 : authSession.getId();
  }

  /**
   * Stores the current session to be referenced later.
   */
  private final void archiveAuthSession()
  {
    if (authSession == null)
      return;

    int sessionStatus = authSession.getStatus();

    // These are the statuses that setAuthSession also rejects. Archiving a session in one of them
    // throws IllegalArgumentException.
    if(sessionStatus == 0 ||
      sessionStatus == 1 ||
      sessionStatus == 7)
      throw new IllegalArgumentException("Cannot store authentication session in set of old accepted or canceled sessions in server session." +
        "Session state is " + SessionState.getName(sessionStatus) + ". ");

    if (oldAuthSessions == null)
      oldAuthSessions = new HashSet<SessionData>();

    // oldAuthSessions is a HashSet, so a SessionData equal to one already archived is stored once.
    oldAuthSessions.add(authSession);
    // After archiving, no authentication session is bound.
    authSession = null;
  }

  public SecSignIDUse getSecSignIdUse()
  {
    return this.secSignIdUse;
  }

  @Override
  public String toString()
  {
    // The result has the shape id:<sessionId>,user:<label>,type:<description>,httpbasicauth:<true
    // or false>.
    return "id:" + getSessionId() + "," + "user:" + getUserLabel() + "," +
      "type:" + describeSessionType(getSessionType()) + "," +
      "httpbasicauth:" + hasHttpBasicAuth();
  }

  public final String getTypeName() {
    return describeSessionType(getSessionType());
  }

  public void putRemoteAccount(int sigProviderType, RemSigProvAccnt remoteAccount)
  {
    // The map is created on first use and keyed by signature provider type: one account per type,
    // and a later put replaces the earlier account.
    if (remoteAccounts == null)
      remoteAccounts = new HashMap<Integer, RemSigProvAccnt>();

    remoteAccounts.put(sigProviderType, remoteAccount);
  }

  public RemSigProvAccnt getRemoteAccount(int sigProviderType)
  {
    if (remoteAccounts == null)
      remoteAccounts = new HashMap<Integer, RemSigProvAccnt>();

    return remoteAccounts.get(sigProviderType);
  }

  public void clearRemoteAccounts()
  {
    if(remoteAccounts != null)
      remoteAccounts.clear();
  }

  public void removeAttribute(String key)
  {
    sessionAttributes.invalidate(key);
  }

  public void putAttribute(String key, Object value)
  {
    sessionAttributes.put(key, value);
  }

  public void putAttributeWithTimeout(String key, Object value, long timeoutInMillis)
  {
    // The timeout goes straight to putWithTtl. This class's own calls pass milliseconds, such as
    // 120000 for two minutes.
    sessionAttributes.putWithTtl(key, value, timeoutInMillis);
  }

  public Object getAttribute(String key)
  {
    return sessionAttributes.getCached(key);
  }

  public boolean hasAttribute(String key)
  {
    return sessionAttributes.isCached(key);
  }

  @Override
  public ResultCache getPortalContext()
  {
    return sessionAttributes;
  }

  /**
   * Removes the user's group list and the directory entries kept in sessionAttributes, so
   * lookupPermission loads group membership again.
   */
  private final void clearCaches() {
    userGroupsCache.clear();
    sessionAttributes.removeByPrefix("DirectoryServiceGroup::isMember");
    sessionAttributes.removeByPrefix("DirectoryServices::");
  }

  public void resetMenuPresets()
  {
    sessionAttributes.removeByPrefix("presetsForMenu::");
  }

  public void resetUserCaches()
  {
    // Drops the remote signature provider and account lists and every entry of the per-user
    // identity state.
    removeAttribute("RemoteSignatureProviderListForSessionUser");
    removeAttribute("RemoteSignatureAccountListForSessionUser");
    sessionAttributes.removeByPrefix("IdentityStateOfSessionUser::");
  }

  /**
   * Check if permission on any of the data processes is present
   */
  public boolean hasAnyPermission(String[] dataProcesses, RequestContext context, Connection con)
  {
    // A null or empty array gives false. Otherwise the answer is true at the first permitted name.
    boolean present = false;

    if(dataProcesses != null)
    {
      for(String process: dataProcesses)
      {
        if(hasPermission(process, context, con))
        {
          present = true;
          break;
        }
      }
    }

    return present;
  }

  /**
   * Check if permission on all the data processes is present
   */
  public boolean hasAllPermissions(String[] dataProcesses, RequestContext context, Connection con)
  {
    // A null array gives false, but an empty array gives true, since no name can fail.
    boolean presentAll = false;

    if(dataProcesses != null)
    {
      presentAll = true;
      for(String process: dataProcesses)
      {
        if(!hasPermission(process, context, con))
        {
          presentAll = false;
          break;
        }
      }
    }

    return presentAll;
  }

  public void requirePermissions(String[] permissions, RequestContext context, Connection con) throws RestException,
      PermissionDeniedException
  {
    // Unlike hasAllPermissions, a null array is an error here, while an empty array passes.
    if (permissions == null)
    {
      throw new RestException("No request names given when checking if data processes are allowed!");
    }

    for (String p : permissions)
    {
      // Checks the names in array order and reports the first denied one.
      if (!hasPermission(p, context, con))
      {
        throw new PermissionDeniedException(p);
      }
    }
  }

  /**
   * Check if permission on data process is present
   */
  public boolean hasPermission(String dataProcess, RequestContext context, Connection con)
  {
    final ProcessEntry entry = lookupPermission(dataProcess, context, con);
    // A null entry, returned when the check failed before a result was set, counts as denied.
    if (entry == null)
    {
      return false;
    }

    return entry.isAllowed();
  }

  public static boolean isPermissionDefined(String dataProcessName, RequestContext context){
    return context.permissions().isDefined(dataProcessName, false, false);
  }

  public boolean requiresOtpForStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,
      Connection con) throws SQLException, RestException {
    return checkOtpRequired("otpWorkflowStepAccess", portfolio, step, context, con);
  }

  public boolean requiresOtpApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,
      Connection con) throws SQLException, RestException {
    return checkOtpRequired("otpSigApproval", portfolio, step, context, con);
  }

  private final boolean checkOtpRequired(String prefix, WorkflPortfolio portfolio, WorkflPfStep step,
      RequestContext context, Connection con) throws SQLException, RestException {
    if (portfolio == null) {
      throw new RestException("Cannot check whether OTP is required. Portfolio is null for OTP prefix " + prefix);
    }

    // A step is required only for portfolios with a workflow reference. Without one, the step part
    // of the cache key is null.
    if ((BooleanUtils.isNotNull(portfolio.getWorkflowRef())) && step == null) {
      throw new RestException("Cannot check whether OTP is required. Workflow step ID is null for OTP prefix " + prefix);
    }

    Long stepId =  BooleanUtils.isNotNull(portfolio.getWorkflowRef()) && step != null ? step.getStepId() : null;
    String cacheKey = ResultCache.buildCacheKey(new Object[]{prefix, portfolio.getPortfolioId(), stepId});

    boolean otpRequired = true;
    // A cached false ends the check, and so does a confirmed OTP already stored. A cached true
    // without a confirmed OTP falls through and is computed again.
    if(sessionAttributes.isCached(cacheKey)) {
      Map<String, Object> cacheValues = (Map<String, Object>)sessionAttributes.getCached(cacheKey);
      if (cacheValues != null) {
        Boolean otpRequiredAttribute = (Boolean)cacheValues.get("otprequired");
        if (Boolean.FALSE.equals(otpRequiredAttribute)) {
          return false;
        }
        if (!StringUtils.isEmpty(getOtpCode(prefix, true, portfolio.getPortfolioId(), stepId))) {
          return false;
        }
      }
    }

    // determine the sig method of the step
    Long sigMethodId = null;
    if (prefix.equals("otpWorkflowStepAccess"))
    {
      // Access checks use the step's own sig method. Approval checks look up the approval type
      // through the step's action option.
      sigMethodId = SigMethodUtil.getSigMethodId(step.getSigMethod());
    }
    else if (prefix.equals("otpSigApproval"))
    {
      WflActionOptionDao actOptService = new WflActionOptionDao(context, null);
      sigMethodId = actOptService.getSigApprovalTypeId(step.getActionOption(), con);
    }
    else {
      throw new RestException("Cannot check whether OTP is required. Unknown OTP required prefix " + prefix);
    }

    // Only sig methods 2 and 3 need an OTP, and only while no confirmed OTP is stored for this
    // portfolio and step.
    if ((sigMethodId != null) && ((sigMethodId.intValue() == 2) || (sigMethodId.intValue() == 3))) {
      otpRequired = true;

      String otpCode = getOtpCode(prefix, true, portfolio.getPortfolioId(), stepId);
      if (!StringUtils.isEmpty(otpCode)) {
        // does already have an OTP, so no need to request again
        otpRequired = false;
      }
    } else {
      otpRequired = false;
    }

    // update cached value
    Map<String, Object> cacheValues = new HashMap<String, Object>();
    // Records the answer together with the portfolio and step IDs. step is dereferenced here and
    // above, so callers must pass one even for portfolios without a workflow reference.
    cacheValues.put("otprequired", otpRequired);
    cacheValues.put("portfolioid", portfolio.getPortfolioId());
    cacheValues.put("workflowstepid", step.getStepId());
    sessionAttributes.put(cacheKey, cacheValues);

    return otpRequired;
  }

  public boolean requiresPasswordForStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,
      Connection con) throws SQLException, RestException {
    return checkPasswordRequired("passwordWorkflowStepAccess", portfolio, step, context, con);
  }

  /**
   * Marks the password as not required in the cache
   */
  public void resetPasswordForStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,Connection con)
  {
    // Uses -1 as the step ID when there is no workflow reference or no step, which matches
    // checkPasswordRequired's key. Storing false makes the next check return false without a
    // lookup.
    Long stepId = !BooleanUtils.isNull(portfolio.getWorkflowRef()) && step != null ? step.getStepId() : Long.valueOf(-1L);
    String cacheKey = ResultCache.buildCacheKey(new Object[]{"passwordWorkflowStepAccess", portfolio.getPortfolioId(), stepId});
    Boolean noPasswordRequired = false;
    sessionAttributes.put(cacheKey, noPasswordRequired);
  }

  public boolean requiresPasswordApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,
      Connection con) throws SQLException, RestException {
    return checkPasswordRequired("passwordSigApproval", portfolio, step, context, con);
  }

  /**
   * Marks the password as not required in the cache
   */
  public void resetPasswordApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,Connection con)
  {
    // Same key rule as resetPasswordForStep, for the approval prefix.
    Long stepId = !BooleanUtils.isNull(portfolio.getWorkflowRef()) && step != null ? step.getStepId() : Long.valueOf(-1L);
    String cacheKey = ResultCache.buildCacheKey(new Object[]{"passwordSigApproval", portfolio.getPortfolioId(), stepId});
    Boolean noPasswordRequired = false;
    sessionAttributes.put(cacheKey, noPasswordRequired);
  }

  private final boolean checkPasswordRequired(String prefix, WorkflPortfolio portfolio, WorkflPfStep step,
      RequestContext context, Connection con) throws SQLException, RestException {
    if (portfolio == null) {
      throw new RestException(
          "Cannot check whether password authentication is required. Portfolio is null for password prefix "
              + prefix);
    }

    if ((BooleanUtils.isNotNull(portfolio.getWorkflowRef())) && (step == null)) {
      throw new RestException(
          "Cannot check whether password authentication is required. Workflow step ID is null for password prefix "
              + prefix);
    }

    String cacheKey;
    // Example: prefix passwordSigApproval and portfolio 12 without a workflow reference give the
    // key parts passwordSigApproval, 12, -1.
    if (!BooleanUtils.isNull(portfolio.getWorkflowRef()) && step != null) {
      cacheKey = ResultCache.buildCacheKey(new Object[]{prefix, portfolio.getPortfolioId(), step.getStepId()});
    } else {
      cacheKey = ResultCache.buildCacheKey(new Object[]{prefix, portfolio.getPortfolioId(), Long.valueOf(-1L)});
    }

    // Any cached value wins, including the false stored by the reset methods. A null value also
    // reads as false through isTrue.
    if (sessionAttributes.isCached(cacheKey)) {
      return BooleanUtils.isTrue((Boolean) sessionAttributes.getCached(cacheKey));
    }

    // check if sig method is password (password based action authentication)
    Long sigMethodId = null;
    if (prefix.equals("passwordWorkflowStepAccess")) {
      sigMethodId = SigMethodUtil.getSigMethodId(step.getSigMethod());
    } else if (prefix.equals("passwordSigApproval")) {
      WflActionOptionDao actOptService = new WflActionOptionDao(context, null);
      sigMethodId = actOptService.getSigApprovalTypeId(step.getActionOption(), con);
    } else {
      throw new RestException(
          "Cannot check whether password is required. Unknown password required prefix " + prefix);
    }

    // Only sig method 5 requires a password. A null or different method does not.
    boolean passwordRequired = sigMethodId == null ? false : (sigMethodId.intValue() == 5);

    // update cached value
    sessionAttributes.put(cacheKey, passwordRequired);
    return passwordRequired;
  }

  public boolean requiresEidForStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,
      Connection con) throws SQLException, RestException {
    return checkEidRequired("eidWorkflowStepAccess", portfolio, step, context, con);
  }

  /**
   * Marks the eID as not required in the cache
   */
  public void resetEidForStep(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context, Connection con)
  {
    // Unlike the password keys, eID keys always use the step's own ID, so a step must be given.
    String cacheKey = ResultCache.buildCacheKey(new Object[]{"eidWorkflowStepAccess", portfolio.getPortfolioId(), step.getStepId()});
    Boolean noEidRequired = false;
    sessionAttributes.put(cacheKey, noEidRequired);
  }

  public boolean requiresEidApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context,
      Connection con) throws SQLException, RestException {
    return checkEidRequired("eidSigApproval", portfolio, step, context, con);
  }

  /**
   * Marks the eID as not required in the cache
   */
  public void resetEidApproval(WorkflPortfolio portfolio, WorkflPfStep step, RequestContext context, Connection con)
  {
    String cacheKey = ResultCache.buildCacheKey(new Object[]{"eidSigApproval", portfolio.getPortfolioId(), step.getStepId()});
    Boolean noEidRequired = false;
    sessionAttributes.put(cacheKey, noEidRequired);
  }

  private final boolean checkEidRequired(String prefix, WorkflPortfolio portfolio, WorkflPfStep step,
      RequestContext context, Connection con) throws SQLException, RestException {
    if (portfolio == null) {
      throw new RestException(
          "Cannot check whether eID authentication is required. Portfolio is null for eID prefix "
              + prefix);
    }

    // eID checks need a step whether or not the portfolio has a workflow reference.
    if (step == null) {
      throw new RestException(
          "Cannot check whether eID authentication is required. Workflow step ID is null for eID prefix "
              + prefix);
    }

    String cacheKey = ResultCache.buildCacheKey(new Object[]{prefix, portfolio.getPortfolioId(), step.getStepId()});

    if (sessionAttributes.isCached(cacheKey)) {
      return BooleanUtils.isTrue((Boolean) sessionAttributes.getCached(cacheKey));
    }

    // check if sig method is eID
    Long sigMethodId = null;
    if (prefix.equals("eidWorkflowStepAccess")) {
      sigMethodId = SigMethodUtil.getSigMethodId(step.getSigMethod());
    } else if (prefix.equals("eidSigApproval")) {
      WflActionOptionDao actOptService = new WflActionOptionDao(context, null);
      sigMethodId = actOptService.getSigApprovalTypeId(step.getActionOption(), con);
    } else {
      throw new RestException("Cannot check whether eID is required. Unknown eID required prefix " + prefix);
    }

    // Only sig method 6 requires eID. A null or different method does not.
    boolean eidRequired = sigMethodId == null ? false : (sigMethodId.intValue() == 6);

    // update cached value
    sessionAttributes.put(cacheKey, eidRequired);

    return eidRequired;
  }

  private final EidAttributeReader getEidResponse(String prefix, Long portfolioId, Long stepId) {
    String cacheKey = ResultCache.buildCacheKey(new Object[]{prefix, portfolioId, stepId});

    // Null when no response is stored for this purpose, portfolio and step.
    return eidCache.getOptional(cacheKey).orElse(null);
  }

  private final void putEidResponse(String prefix, EidAttributeReader response, Long portfolioId, Long stepId) {
    // check if there is already an eID response in the session
    if (getEidResponse(prefix, portfolioId, stepId) != null) {
      // An existing response is overwritten after the warning.
      Log.warn("There is already an eID response in the session for eID purpose " + prefix);
    }

    String cacheKey = ResultCache.buildCacheKey(new Object[]{prefix, portfolioId, stepId});

    eidCache.put(cacheKey, response);
  }

  public EidAttributeReader getEidForStepResponse(Long portfolioId, Long stepId) {
    return getEidResponse("eidWorkflowStepAccess", portfolioId, stepId);
  }

  public EidAttributeReader getEidApprovalResponse(Long portfolioId, Long stepId) {
    return getEidResponse("eidSigApproval", portfolioId, stepId);
  }

  public void setEidForStepResponse(EidAttributeReader response, Long portfolioId, Long stepId) {
    putEidResponse("eidWorkflowStepAccess", response, portfolioId, stepId);
  }

  public void setEidApprovalResponse(EidAttributeReader response, Long portfolioId, Long stepId) {
    putEidResponse("eidSigApproval", response, portfolioId, stepId);
  }

  public void clearWorkflowStepCaches(WorkflPortfolio portfolio, WorkflPfStep step) {
    Long portfolioId = portfolio.getPortfolioId();
    // Uses -1 as the step ID when there is no workflow reference or no step, the same rule the
    // password keys use.
    Long stepId = BooleanUtils.isNotNull(portfolio.getWorkflowRef()) && step != null ? step.getStepId() : Long.valueOf(-1L);

    // For both OTP purposes, removes the requirement key and the unconfirmed and confirmed codes
    // from otpCache. Then it removes the password and eID flags from sessionAttributes and the
    // stored eID responses.
    otpCache.invalidate(ResultCache.buildCacheKey(new Object[]{"otpWorkflowStepAccess", portfolioId, stepId}));
    otpCache.invalidate(ResultCache.buildOtpCacheKey("otpWorkflowStepAccess", false, portfolioId, stepId));
    otpCache.invalidate(ResultCache.buildOtpCacheKey("otpWorkflowStepAccess", true, portfolioId, stepId));

    otpCache.invalidate(ResultCache.buildCacheKey(new Object[]{"otpSigApproval", portfolioId, stepId}));
    otpCache.invalidate(ResultCache.buildOtpCacheKey("otpSigApproval", false, portfolioId, stepId));
    otpCache.invalidate(ResultCache.buildOtpCacheKey("otpSigApproval", true, portfolioId, stepId));

    removeAttribute(ResultCache.buildCacheKey(new Object[]{"passwordWorkflowStepAccess", portfolioId, stepId}));
    removeAttribute(ResultCache.buildCacheKey(new Object[]{"passwordSigApproval", portfolioId, stepId}));

    removeAttribute(ResultCache.buildCacheKey(new Object[]{"eidWorkflowStepAccess", portfolioId, stepId}));
    removeAttribute(ResultCache.buildCacheKey(new Object[]{"eidSigApproval", portfolioId, stepId}));
    eidCache.invalidate(ResultCache.buildCacheKey(new Object[]{"eidWorkflowStepAccess", portfolioId, stepId}));
    eidCache.invalidate(ResultCache.buildCacheKey(new Object[]{"eidSigApproval", portfolioId, stepId}));
  }

  public String getWorkflowOtp(Long portfolioId, Long stepId)
  {
    return getOtpCode("otpWorkflowStepAccess", false, portfolioId, stepId);
  }

  public String getApprovalOtp(Long portfolioId, Long stepId)
  {
    return getOtpCode("otpSigApproval", false, portfolioId, stepId);
  }

  public String getWorkflowOtpConfirmed(Long portfolioId, Long stepId)
  {
    return getOtpCode("otpWorkflowStepAccess", true, portfolioId, stepId);
  }

  public String getApprovalOtpConfirmed(Long portfolioId, Long stepId)
  {
    return getOtpCode("otpSigApproval", true, portfolioId, stepId);
  }

  private final String getOtpCode(String prefix, boolean confirmed, Long portfolioId, Long stepId)
  {
    String cacheKey = ResultCache.buildOtpCacheKey(prefix, confirmed, portfolioId, stepId);

    return otpCache.getOptional(cacheKey).orElse(null);
  }

  public void setWorkflowOtp(String password, Long portfolioId, Long stepId)
  {
    storeOtpCode("otpWorkflowStepAccess", false, password, portfolioId, stepId);
  }

  public void setApprovalOtp(String password, Long portfolioId, Long stepId)
  {
    storeOtpCode("otpSigApproval", false, password, portfolioId, stepId);
  }

  public void setWorkflowOtpConfirmed(String password, Long portfolioId, Long stepId)
  {
    storeOtpCode("otpWorkflowStepAccess", true, password, portfolioId, stepId);
  }

  public void setApprovalOtpConfirmed(String password, Long portfolioId, Long stepId)
  {
    storeOtpCode("otpSigApproval", true, password, portfolioId, stepId);
  }

  /**
   * Overwrites any earlier code for the same purpose, confirmation state, portfolio and step,
   * after a warning.
   */
  private final void storeOtpCode(String prefix, boolean confirmed, String password, Long portfolioId, Long stepId)
  {
    // check if there is already an OTP in the session
    String otp = getOtpCode(prefix, confirmed, portfolioId, stepId);
    if (otp != null)
    {
      Log.warn("There is already an OTP in the session for OTP purpose " + prefix);
    }

    String cacheKey = ResultCache.buildOtpCacheKey(prefix, confirmed, portfolioId, stepId);

    otpCache.put(cacheKey, password);
  }

  /**
   * Checks if the session user has permission for the data process name. Results are cached in the session.
   */
  private final ProcessEntry lookupPermission(String dataProcessName, RequestContext context, Connection con)
  {
    final UserId user = userId;
    // lookupId is null for sessions without a bound userId. It feeds the group query and the log
    // lines.
    final Long lookupId = (user == null) ? null : user.getId();

    // A cached entry answers directly while it is younger than permissionCacheMillis. With 60000
    // ms, an entry checked 59 s ago is used, while one checked 60 s ago is removed and computed
    // again.
    ProcessEntry entry = permissionCache.get(dataProcessName);
    if (entry != null)
    {
      long maxTime = permissionCacheMillis;
      long delta = System.currentTimeMillis() - entry.getCheckedAt().getTime();
      boolean cacheEntryIsValid = delta < maxTime;
      if (cacheEntryIsValid)
      {
        // The trace text is built only when the log level is at least 60.
        if (Log.getLevel() >= 60)
        {
          if (entry.isAllowed())
            Log.trace("Allowed " + dataProcessName + " for userID " + lookupId + " because the permission of " + entry.getCheckedAt()
                + " was found in the cache.");
          else
            Log.trace("Forbidden permission of " + dataProcessName + " for userID " + lookupId + " because the permission of " + entry.getCheckedAt()
                + " was found in the cache.");
        }

        return entry;
      }

      permissionCache.remove(dataProcessName);
    }

    // data process is already known to be undefined
    if (deniedPermissionNames.contains(dataProcessName))
    {
      // Names already known to be undefined skip every lookup, in every session.
      return deniedPermission;
    }

    // if data process is not defined at all, do not calculate permission again. deny
    if (!isPermissionDefined(dataProcessName, context))
    {
      // Recorded once, so later checks in any session return the shared denial straight away.
      deniedPermissionNames.add(dataProcessName);
      return deniedPermission;
    }

    ProcessEntry result = null;
    try
    {
      // The group and access caches live five permission periods, counted in whole seconds. For
      // example, 60000 ms gives 60, times 5 is 300, and the TTL is stored as 300000 ms.
      int maximalAge = 5 * (permissionCacheMillis / 1000);
      boolean groupsFromCache = false;
      Map<Long, UserGroup> groupMap;

      // Groups come from the cache when present. Otherwise lookupId's groups are loaded, keyed by
      // group ID, and cached under userIsMemberIn.
      Optional<Map<Long, UserGroup>> userGroupsOpt = userGroupsCache.getOptional("userIsMemberIn");
      if (userGroupsOpt.isPresent())
      {
        groupMap = userGroupsOpt.get();
        groupsFromCache = true;
      }
      else
      {
        UserGroupDao groupQuery = new UserGroupDao(context, null);
        groupMap = new HashMap<Long, UserGroup>();
        for (UserGroup group : groupQuery.listGroups(lookupId, true, false, con))
        {
          groupMap.put(group.getId(), group);
        }

        userGroupsCache.putWithTtl("userIsMemberIn", groupMap, maximalAge * 1000);
      }

      // Both maps are created empty on first use and then passed to the loader and the checker.
      // The process map is static and has no TTL.
      Map<String, Entity> dpBoCacheMap = dataProcessCacheHolder.getOptional("dataProcessBoCacheMap")
        .orElseGet(() -> dataProcessCacheHolder.put("dataProcessBoCacheMap", new HashMap<>()));
      Map<String, Entity> idBoCacheMap = procAccessCache.getOptional("procAccessBoCacheMap")
        .orElseGet(() -> procAccessCache.putWithTtl("procAccessBoCacheMap", new HashMap<>(), maximalAge * 1000));

      DataProcessLoader dpLoader = new DataProcessLoader(context, null);
      DataProcess p = null;

      // check external usergroups
      String userId = getLoginIdentifier();
      // Directory services are asked only for a non-empty login identifier. Any failure there is
      // logged, and result stays unset for the group check below.
      if(StringUtils.isNotEmpty(userId))
      {
        try
        {
          DirectoryServices directoryServices = DirectoryServices.forContext(this, getOrgId()).activateAll().withContext(this.getAttributes());

          UserGroupIpRange filter = new UserGroupIpRange();
          UserGroupIpRangeDao ipRangeQuery = new UserGroupIpRangeDao(context, null);
          List ranges = ipRangeQuery.findRanges(filter, con);

          // The decision also takes the client address and the IP ranges found with an empty
          // filter.
          boolean allowed = directoryServices.isAllowedForDataProcess(userId, dataProcessName, clientAddress, ranges, con, false);

          p = dpLoader.load(dataProcessName, dpBoCacheMap, con);

          result = new ProcessEntry(p, allowed, true);
        }
        catch (Exception e)
        {
          Log.error("Cannot get external usergroups: " + e.getMessage());
          Log.error(e);
        }
      }

      // Only freshly loaded groups go through the updater, which replaces entries by group ID.
      // Cached groups are used as they are.
      if(!groupsFromCache && user != null)
      {
        WorkflowPresetCacheUpdater updater = new WorkflowPresetCacheUpdater(context, null);
        for (Object refreshed : updater.refreshGroups(new ArrayList(groupMap.keySet()), user.getOrgId(), con))
        {
          UserGroup ug = (UserGroup) refreshed;
          groupMap.put(ug.getId(), ug);
        }
      }

      DataPermissionChecker checker = new DataPermissionChecker(context, null);
      Collection<UserGroup> userGroups = groupMap.values();

      // The process is loaded in every case. A grant from directory services is kept; otherwise the
      // permission checker decides by the user's own groups.
      p = dpLoader.load(dataProcessName, dpBoCacheMap, con);
      if(result == null || !result.isAllowed())
        result = checker.checkPermission(userGroups, p, clientAddress, idBoCacheMap, con);

      if (!result.isAllowed())
      {
        Log.trace("No access rights for UserID " + lookupId + " to " + dataProcessName);
      }

      Log.trace("Permission for UserID " + lookupId + " to access the data process " + dataProcessName + " put into the cache.");
      // Only a completed check is cached. An exception skips the put, so the next call tries
      // again.
      synchronized (permissionCache)
      {
        permissionCache.put(dataProcessName, result);
      }
    }
    catch (Exception ex)
    {
      // The method then returns whatever result holds at this point, which may be null.
      Log.error("Error when checking the access right for UserID " + lookupId + " to " + dataProcessName + ". Denying access. " + ex);
      Log.error(ex);
    }

    return result;
  }

  public List<KeywordSigPosition> getUserGroupList(String lookupValue)
  {
    // Null when no list is stored under this lookup value.
    return userGroupListCache.getOptional(lookupValue).orElse(null);
  }

  public void putUserGroupList(String passphrase, List<KeywordSigPosition> filteredGroupList)
  {
    userGroupListCache.put(passphrase, filteredGroupList);
  }

  public void clearUserGroupLists()
  {
    userGroupListCache.clear();
  }

  public Optional<List<Workflow>> getTemplates(Long userIdId, String idType)
  {
    // An empty Optional means nothing is cached. putTemplates never stores a null list.
    String cacheKey = ResultCache.buildCacheKey(new Object[]{"TemplatesForUserIdId", idType, userIdId});
    return templatesCache.getOptional(cacheKey);
  }

  public void putTemplates(Long userId, String idType, List<Workflow> templates, long timeToLiveInMillis)
  {
    // A null list is ignored, so getTemplates keeps reporting nothing cached for this key.
    if(templates == null)
      return;

    String cacheKey = ResultCache.buildCacheKey(new Object[]{"TemplatesForUserIdId", idType, userId});
    templatesCache.putWithTtl(cacheKey, templates, timeToLiveInMillis);
  }

  public void clearTemplates()
  {
    templatesCache.clear();
  }

  public void clearSessionCaches()
  {
    // Locks permissionCache and sessionAttributes separately. deniedPermissionNames, the static
    // process map and the OTP, eID and template caches are left untouched.
    synchronized (permissionCache)
    {
      permissionCache.clear();
    }

    procAccessCache.clear();

    synchronized(sessionAttributes){
      clearCaches();
      removeAttribute("dataProcessRights-DeleteBracket-Set");
      removeAttribute("dataProcessRights-ownDetails-DeleteBracket-Set");
      removeAttribute("presetsForMenu");
      removeAttribute("presetsForMenu::directSignature");
      removeAttribute("contextNamesForMenu");
    }
  }

  @Override
  public AzureGroupChecker getServerContext()
  {
    // This base class gives no server context.
    return null;
  }

  public void putGenericCache(String cacheName, Map<String, ?> cache)
  {
    // A null name or a null map is ignored, not stored.
    if(cacheName == null || cache == null)
      return;

    genericCache.put(cacheName, cache);
  }

  public boolean hasGenericCache(String cacheName)
  {
    return genericCache.containsKey(cacheName);
  }

  public Map<String,?> getGenericCache(String cacheName)
  {
    return genericCache.getCached(cacheName);
  }

  public void removeGenericCache(String cacheName)
  {
    genericCache.remove(cacheName);
  }
}
