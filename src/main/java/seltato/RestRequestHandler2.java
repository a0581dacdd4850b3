package seltato;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.Country;
import welroren.bo.SchedulePeriod;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CertSignReq;
import welroren.ca.certmanage.bo.CrtProfExpiryWrn;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartCrdCertProf;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardHistory;
import welroren.ca.certmanage.bo.SmartcardIdProf;
import welroren.ca.certmanage.bo.SmartcardProfile;
import welroren.dave.bo.CryptoAlg;
import welroren.mobile.bo.BBSExportHstry;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.PolicyType;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.SoftSignUnitIdProf;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SealConfig;
import welroren.workflow.bo.UserGroupIpRange;
import welroren.workflow.bo.WorkflowConf;

/**
 * Basis for all handler that are able to process a REST API call by several means.
 */
public abstract class RestRequestHandler2 implements UrlProvider, RestConstants, SecSignIdLookup, TextTranslator {

    /**
     * May be null; every method that reads it checks for null first or requires a session.
     */
    protected AbstractServerSession session;

    protected final SecSignWebHandler serviceContext;

    protected RestPathRequest params;

    /**
     * Filled on the first call to hasInformationParams. Request parameters are not re-read
     * afterwards.
     */
    private HashSet<String> presentInfoParams;

    protected Map<String, Object> data;

    /**
     * Holds the configuration of one org only; see getWorkflowConf.
     */
    private WorkflowConf workflowConf;

    protected boolean enabled;

    /**
     * The progress of the process execution.
     * <p>Use getter {@link #getProgressPercent()} to handle over- and underflows.</p>
     */
    protected long progress;

    /**
     * The total outcome for the operation.
     * <p>Use getter {@link #getProgressPercent()} to handle over- and underflows.</p>
     * <p>Set the value >= 1.</p>
     */
    protected long total;

    /**
     * The alternate URL for this process. Optional.
     */
    protected String alternateUrl;

    protected boolean cancelled;

    protected SecSignIdCache secSignIdCache;

    /**
     * The per-handler caches use WeakHashMap, so entries can disappear at any garbage collection.
     */
    private Map<Long, UserId> userIdCache;

    private Map<Long, UserGroup> userGroupCache;

    private Map<String, IdProfile> idProfileCache;

    /**
     * The request parameter map as first built; see getRequestParamMap.
     */
    private Map<String, Object> requestParamCache;

    /**
     * The handler for which a resource without a constructor of its own is being made; see
     * {@link #newInstance(java.lang.reflect.Constructor, SecSignWebHandler)}.
     */
    private static final ThreadLocal<SecSignWebHandler> CONSTRUCTING_FOR = new ThreadLocal<>();

    /**
     * For resources that declare no constructor: they serve the handler for which
     * {@link #newInstance(java.lang.reflect.Constructor, SecSignWebHandler)} makes them.
     */
    protected RestRequestHandler2() {
        this(CONSTRUCTING_FOR.get());
    }

    /**
     * Makes a resource with its constructor without arguments for the given handler.
     */
    static RestRequestHandler2 newInstance(java.lang.reflect.Constructor<?> constructor, SecSignWebHandler handler)
        throws InstantiationException, IllegalAccessException, java.lang.reflect.InvocationTargetException {
        CONSTRUCTING_FOR.set(handler);
        try {
            return (RestRequestHandler2) constructor.newInstance();
        } finally {
            CONSTRUCTING_FOR.remove();
        }
    }

    /**
     * progress and total stay 0 until executeRequest runs.
     */
    protected RestRequestHandler2(SecSignWebHandler context) {
        this.serviceContext = context;
        this.params = new RestPathRequest(context.getTarget());
        session = context.getSession();
        enabled = true;
        data = new HashMap<>();
    }

    public boolean isEnabled(Connection connection) {
        // The connection is not used here.
        return enabled;
    }

    /** True when the URL names data after the resource name. */
    protected boolean hasDataProcessRights() {
        return getPathParamCount() > 0;
    }

    public boolean isLoggedIn() {
        return session != null && session.isLoggedIn();
    }

    /** For a resource that checks the login itself: refuses the request (401) unless a user is logged in. */
    protected void authenticate(RequestContext requestContext, Connection connection) throws RestException {
        if (!isLoggedIn()) {
            throw new RestException("A user must be logged in for this request.", 401);
        }
    }

    protected Map<String, Object> buildRedirectResponse(RequestContext reqContext, String redirectUrl, Connection connection) {
        SessionData sessionData = session.getSessionData();
        if (sessionData != null) {
            sessionData.changeState(sessionData.getState(), 3);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("session", session);
        map.put("sendredirect", redirectUrl);
        return map;
    }

    protected void closeSession(RequestContext reqContext, Connection connection) {
        if (session != null) {
            Long userIdId = getLoggedInUserIdId();
            if (userIdId != null) {
                SessionCleanup cleanup = new SessionCleanup(serviceContext);
                try {
                    // Cleanup failures are only logged; logout and invalidation still run.
                    cleanup.cleanUp(userIdId, reqContext, connection);
                } catch (RestException | SQLException | ServiceException e) {
                    Log.error(e);
                }
            }

            session.logout();
            session.invalidate();
        }
        // Runs even when there is no session.
        serviceContext.removeSession(session, connection);
    }

    protected String getSecSignIdValue(SecSignID secSignId, boolean withCookie, RequestContext reqContext, Connection connection) throws SQLException, ServiceException {
        return serviceContext.getSecSignIdValue(secSignId, withCookie, session, reqContext, connection);
    }

    /**
     * Gets the allowed HTTP request types for the request.
     */
    protected abstract Set<Integer> getAllowedRequestTypes();

    /** The request types of a resource that serves GET, POST, PUT and DELETE (1, 3, 4, 5). */
    protected static final Set<Integer> allowedRequestTypes = ROLES_1345;

    /** The request types of a resource that serves GET and uploads by POST or PUT. */
    protected static final Set<Integer> getAndUploadRequestTypes = ROLES_134;

    protected boolean isGet() {
        return getRequestParams().getMethod() == 1;
    }

    protected boolean isDelete() {
        return getRequestParams().getMethod() == 5;
    }

    protected boolean isPostOrPut() {
        RequestParams requestParams = getRequestParams();
        // Method codes 3 and 4 are both handled by handlePostOrPut.
        return requestParams.getMethod() == 3 || requestParams.getMethod() == 4;
    }

    protected boolean isPatch() {
        return getRequestParams().getMethod() == 7;
    }

    protected RestException methodNotAllowedException() {
        return new RestException("Request method " + getRequestParams().getMethodName() + " is not allowed for REST url '"
            + getRestUrl() + "'.", 405);
    }

    protected RestException unknownParameterException() {
        return new RestException("Unknown parameter in REST url '" + getRestUrl()
            + "' for method " + getRequestParams().getMethodName() + ".", 400);
    }

    protected RestException unknownPostedParameterException() {
        return new RestException("Unknown posted parameter in REST url '" + getRestUrl()
            + "' for method " + getRequestParams().getMethodName()
            + ": " + getRequestParams().getPostData() + "/" + getRequestParams().getJson(), 400);
    }

    protected RestException unknownPostedValueException(String expectedParameter) {
        return new RestException("Unknown posted value for parameter '" + expectedParameter
            + "' in REST url '" + getRestUrl()
            + "' for method " + getRequestParams().getMethodName()
            + ": " + getRequestParams().getPostData() + "/" + getRequestParams().getJson(), 400);
    }

    protected RestException wrongParameterCountException() {
        return new RestException("Wrong number of parameter (" + getPathParamCount() + ") in REST url '"
            + getRestUrl() + "'.", 400);
    }

    protected RestException invalidParameterException(String paramName) {
        return invalidParameterValueException(paramName, (Exception) null);
    }

    protected RestException invalidParameterValueException(String paramName, Exception cause) {
        if (cause == null) {
            return new RestException("Could not parse parameter value '" + paramName
                + "' in REST url '" + getRestUrl() + "'.", 400);
        } else {
            return new RestException("Could not parse parameter value '" + paramName
                + "' in REST url '" + getRestUrl() + "': "
                + cause.getMessage(), 400, cause);
        }
    }

    protected static RestException serverErrorException(String errorMsg) {
        return serverErrorWithCauseException(errorMsg, (Exception) null);
    }

    protected static RestException serverErrorWithCauseException(String errorMsg, Exception cause) {
        if (cause == null) {
            // errorMsg must be non-null. E.g. "Load failed" becomes "Load failed.".
            if (!errorMsg.endsWith(".") && !errorMsg.endsWith("!")) {
                errorMsg += ".";
            }
            return new RestException(errorMsg, 500);
        } else {
            // E.g. "Load failed" becomes "Load failed: " followed by the cause's message.
            if (!errorMsg.endsWith(":") && !errorMsg.endsWith(": ")) {
                errorMsg += ": ";
            }
            String detailMsg;
            if (cause instanceof DatabaseException) {
                // A DatabaseException also contributes its details.
                detailMsg = cause.getMessage() + ": " + ((DatabaseException) cause).getDetails();
            } else {
                detailMsg = cause.getMessage();
            }
            return new RestException(errorMsg + detailMsg, 500, cause);
        }
    }

    protected static RestException itemNotFoundException(String itemType, Object itemId) {
        return itemNotFoundWithCauseException(itemType, itemId, null);
    }

    protected static RestException itemNotFoundWithCauseException(String itemType, Object itemId, Exception cause) {
        return new RestException("Item '" + itemType + "' with ID '"
            + itemId + "' not found.", 404, itemId, null, cause);
    }

    /**
     * Execute the given request and return the response body.
     *
     * @param requestContext The request context of the request.
     * @param connection     The open database connection.
     * @return The map of the response body.
     * @throws SQLException     If an database error occurs during the reading of data.
     * @throws ServiceException If an error occurs during the reading of data.
     */
    public final Map<String, Object> executeRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        // The allowed-method check runs before progress is reset, so a rejected request leaves
        // progress untouched.
        // The static permission checks of the resource ask for the user of this session.
        AuthorizationChecker.setCurrentSession(session);
        if (!isRequestMethodAllowed()) {
            throw methodNotAllowedException();
        }
        // Resets the progress so that getProgressPercent reads 0 while the handler runs.
        progress = 0L;
        total = 100L;
        if (isGet()) {
            handleGet(requestContext, connection);
        } else if (isPostOrPut()) {
            handlePostOrPut(requestContext, connection);
        } else if (isPatch()) {
            handlePatch(requestContext, connection);
        } else if (isDelete()) {
            handleDelete(requestContext, connection);
        } else {
            // A method that is allowed but has no handler here is also rejected with 405.
            throw methodNotAllowedException();
        }
        // Only reached on normal completion. An exception leaves progress wherever the handler
        // left it.
        progress = total;
        return getResponseData();
    }

    /**
     * Indicates a cancellation of this process.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public final float getProgressPercent() {
        // A total of 0 or less returns 0 instead of dividing by zero. E.g. progress 25 of total
        // 200 gives 12.5.
        if (total <= 0) {
            return 0;
        }
        return progress * 100f / total;
    }

    public long getProgress() {
        return progress;
    }

    public long getTotal() {
        return total;
    }

    /**
     * Gets the url of this operation.
     *
     * @return The alternate url if set; else the REST url of this handler.
     */
    public String getDisplayUrl() {
        return alternateUrl != null ? alternateUrl : getRestUrl();
    }

    protected abstract void handleGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException;

    protected abstract void handlePostOrPut(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException;

    protected void handlePatch(RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        throw methodNotAllowedException();
    }

    protected abstract void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException;

    protected boolean isAllowedRequestType(int requestType) {
        return getAllowedRequestTypes().contains(requestType);
    }

    protected boolean isRequestMethodAllowed() {
        return isAllowedRequestType(getRequestParams().getMethod());
    }

    protected RequestParams getRequestParams() {
        return serviceContext.getRequestParams();
    }

    /**
     * Tests if a parameter is allowed.
     *
     * <p><b>Important:</b> You must override the #getInfoParamNames method if you call this method.</p>
     *
     * @param parameter The name of a parameter.
     * @return true if the parameter is an information parameter in the existing list of parameters {@link #hasInformationParams()}
     * or if no parameter is an information parameter; otherwise false.
     */
    protected boolean isParamAllowed(String parameter) {
        // A parameter present in the request is always allowed. A missing one is allowed only when
        // no information parameter is present, and only that path consults getInfoParamNames.
        if (hasParameter(parameter)) {
            return true;
        }
        return !hasInformationParams();
    }

    /**
     * <p>Tests if information parameters exist in the current request.</p>
     *
     * <p><b>Important:</b> You must override the #getInfoParamNames method if you call this method.</p>
     *
     * @return True if information parameters exist in the current request; otherwise false.
     */
    protected boolean hasInformationParams() {
        // Computed once per handler from getInfoParamNames, which must be overridden.
        if (presentInfoParams == null) {
            presentInfoParams = new HashSet<>();
            for (String infoParamName : getInfoParamNames()) {
                if (hasParameter(infoParamName)) {
                    presentInfoParams.add(infoParamName);
                }
            }
        }
        return !presentInfoParams.isEmpty();
    }

    /**
     * Tests if a parameter is an information parameters.
     *
     * @param parameterName The name of a parameter.
     * @return true if the parameter is an information parameter.
     */
    protected boolean isInformationParam(String parameterName) {
        if (presentInfoParams == null) {
            hasInformationParams();
        }
        return presentInfoParams.contains(parameterName);
    }

    /**
     * Tests if the current and only parameter is an information parameter.
     *
     * @param parameterName The name of a parameter.
     * @return true if the parameter is an information parameter and the only current parameter.
     */
    protected boolean isSoleInformationParam(String parameterName) {
        return isInformationParam(parameterName) && presentInfoParams.size() == 1;
    }

    /**
     * Gets the names of information parameters.
     *
     * @return The array with all information parameters; must not be null.
     */
    protected String[] getInfoParamNames() {
        throw new UnsupportedOperationException("Call of method hasInformationParam() required overriding of method getInfoParamNames()");
    }

    /**
     * Gets the ID of the user who currently accesses the sessions. This is usually the ID of the logged in user,
     * but may be the extern hash if the session is connected to an external app or device.
     *
     * @return The ID of the user who currently accesses the sessions or null if no user is using the sessions.
     */
    protected Long getAccessingUserId() {
        // For extern-hash sessions this is the extern hash, not a user ID.
        if (session instanceof ExternHashHolder) {
            return ((ExternHashHolder) session).getExternHash();
        }
        return getLoggedInUserIdId();
    }

    /**
     * Gets the ID of the currently logged in user.
     *
     * @return The user ID of the logged in user; null if there is none or the session is connected to an external app.
     */
    protected Long getLoggedInUserIdId() {
        if (session instanceof ExternHashHolder) {
            return null;
        }
        if (session != null && session.getUserId() != null) {
            return session.getUserId().getId();
        }
        return null;
    }

    /**
     * Gets the ID of the org of the current session.
     *
     * @return The org ID.
     */
    protected Long getOrgId() {
        if (session != null) {
            return session.getOrgId();
        }
        return null;
    }

    /**
     * Gets the ID of the default org: the configured one, else the org of the request's host.
     *
     * @return The org ID.
     */
    protected Long getDefaultOrgId() {
        return serviceContext.getEffectiveOrgId();
    }

    /**
     * Gets the effective org ID or the default org ID if no org ID is available.
     *
     * @return The org ID.
     */
    protected Long getEffectiveOrgId() {
        Long orgId = getOrgId();
        if (orgId == null) {
            return getDefaultOrgId();
        }
        return orgId;
    }

    protected DaoSettings getDaoSettings() {
        return serviceContext.getDaoSettings();
    }

    protected DaoSettings getDataAccess() {
        return getDaoSettings();
    }

    protected SecSignID getRequiredSecSignId(String secSignId, RequestContext requestContext, Connection connection) throws RestException {
        return getSecSignId(secSignId, true, requestContext, connection);
    }

    protected static SecPkiService getSignMeService() throws RestException {
        SecPkiService server = RequestContext.getInstance().getAuthService();
        if (server != null) {
            return server;
        }
        throw new RestException("Mobile authentication service is not available.", 500);
    }

    /**
     * Loads the workflow configuration once per handler and keeps it. A call with a different org
     * ID replaces the cached one. The adjustments below are applied only right after loading.
     */
    protected WorkflowConf getWorkflowConf(Long orgId, RequestContext reqContext, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            orgId = getDefaultOrgId();

            if (orgId == null) {
                Log.debug("Org ID is null. Getting default workflow config.");
                // When neither the given nor the default org ID is known, the default config is
                // returned without caching it, so each such call loads it again.
                return WorkflowConfLoader.getDefaultConfig((Long) null);
            }
        }

        if (workflowConf != null && !orgId.equals(workflowConf.getOrgId())) {
            // user changed org
            workflowConf = null;
        }
        if (workflowConf == null) {
            Log.debug("Getting workflow config for org ID '" + orgId + "'.");

            workflowConf = new WorkflowConfLoader(reqContext, getDaoSettings()).loadWorkflowConf(orgId, connection);

            // Without a timestamp server URL, timestamping is forced off in the loaded config,
            // whatever the stored setting says.
            if (StringUtils.isEmpty(reqContext.getServerConfig().getOversigTimeStampServerUrl())) {
                Log.debug("No timestamp server available. Will set timestamping to false in the config.");
                workflowConf.setTimestampDocuments(Boolean.FALSE);
                workflowConf.setTimestampProtocols(Boolean.FALSE);
            }

            List<RemoteSigProv> remoteSigProvs = null;
            // Remote signature providers are only looked up with a workflow license. Without it
            // the list stays null and the soft-token search below decides alone.
            if (reqContext.getLicense().isWorkflowEnabled()) {
                remoteSigProvs = new RemoteSigProvDao(reqContext, getDaoSettings())
                    .getRemoteSigProvs(17, true, orgId, connection);
            }
            if (CollectionHelpers.isEmpty((Collection) remoteSigProvs)) {
                SoftSignUnitDao softDao = new SoftSignUnitDao(reqContext, getDaoSettings());
                SoftSignUnit unit = new SoftSignUnit();
                unit.setOrgId(orgId);
                unit.setDigitalSeal(Boolean.TRUE);
                // Document and protocol signing are forced off only when there is neither a remote
                // provider nor a soft sign unit marked as digital seal.
                if (softDao.find(unit, connection).isEmpty()) {
                    Log.debug("Neither a remote signature provider for digital seals "
                        + "nor a local softtoken digitial seal available. "
                        + "Will set signing documents and protocols to false in the config.");
                    workflowConf.setSignDocuments(Boolean.FALSE);
                    workflowConf.setSignProtocols(Boolean.FALSE);
                }
            }
        }
        return workflowConf;
    }

    /**
     * Builds a map for ping response.
     *
     * @param reqContext The request context.
     * @param connection The opened database connection.
     * @return A map containing ping information.
     */
    public Map<String, Object> ping(RequestContext reqContext, Connection connection) {
        if (reqContext.isRunning() && reqContext.isInitialized()) {
            Map<String, Object> map = new HashMap<>();
            map.put("ping", 1);
            // Details are only returned for logged-in or extern-hash sessions; other sessions get
            // the same keys with null values.
            if (session != null && (session.isLoggedIn() || session instanceof ExternHashHolder)) {
                try {
                    map.put("secsignidservername", getServerName(getEffectiveOrgId(), connection));
                    map.put("servicename", getServerName(getEffectiveOrgId(), connection));
                } catch (RestException e) {
                    // A failure to read the server name is logged, leaving both name keys absent;
                    // the other details are still added.
                    Log.error(e);
                }
                map.put("secsignidserverversion", ServerVersion.getVersion());
                map.put("secsignidserverbaseurl", getServerBaseUrl());
                map.put("databasestatus", reqContext.isRunning() ? "up" : "down");
                map.put("maintenancemode", reqContext.isMaintenanceMode());
            } else {
                map.put("secsignidservername", null);
                map.put("servicename", null);
                map.put("secsignidserverversion", null);
                map.put("secsignidserverbaseurl", null);
            }
            return map;
        }
        // A server that is not running or not initialized throws instead of answering.
        throw new IllegalStateException("Server is not running.");
    }

    protected String getServerBaseUrl() {
        return OrgConfigService.getBaseUrl(getEffectiveOrgId());
    }

    protected String getIdServerUrl(Long orgId, RequestContext reqContext, Connection connection) {
        try {
            return reqContext.getServerConfig().getMobileApiUrl(orgId).toString();
        } catch (MalformedURLException e) {
            Log.error("Cannot get idserverurl from mobile host port: " + e);
            Log.error(e);
        }
        String url = getServerBaseUrl();
        return StringUtils.stripPrefixes(url, new String[]{"https://", "http://"});
    }

    protected String getServerName(Long orgId, Connection connection) throws RestException {
        try {
            return getSignMeService().getServerName(orgId, connection);
        } catch (SeltaToException e) {
            throw new RestException(e.getMessage(), e);
        }
    }

    protected String getLanguage() {
        return serviceContext.getLanguage();
    }

    /** The version of the REST API the request's path names: 2 for /rest/.../v2/..., else 1. */
    protected int getApiVersion() {
        return params.getPath().contains("/v2/") ? 2 : 1;
    }

    protected void logoutSessions(Long[] involvedIds) throws RestException {
        logoutSessions(involvedIds, false);
    }

    protected void logoutSessions(Long[] involvedIds, boolean allSessions) throws RestException {
        Iterator sessionIterator = serviceContext.getSessionIterator(getOrgId());
        AbstractServerSession existingSession;
        while (sessionIterator.hasNext()) {
            existingSession = (AbstractServerSession) sessionIterator.next();

            // With allSessions only ExternHashHolder sessions are marked for logout, and
            // involvedIds is ignored.
            if (allSessions) {
                if (!(existingSession instanceof ExternHashHolder)) {
                    continue;
                }
                existingSession.markForLogout();
                existingSession.clearCache();
                continue;
            }

            // A null ID array marks every session of the org.
            if (involvedIds == null) {
                existingSession.markForLogout();
                existingSession.clearCache();
                continue;
            }
            // Null IDs in the array are skipped.
            for (Long userIdId : involvedIds) {
                if (userIdId != null && existingSession.getUserId() != null && userIdId.equals(existingSession.getUserId().getId())) {
                    existingSession.markForLogout();
                    existingSession.clearCache();
                }
            }
        }
    }

    protected void refreshAllSessions() throws RestException {
        Iterator sessionIterator = serviceContext.getSessionIterator(getOrgId());
        AbstractServerSession session;
        while (sessionIterator.hasNext()) {
            session = (AbstractServerSession) sessionIterator.next();
            // Unlike reloadAllSessions, the cache is cleared before each reload.
            session.clearCache();
            session.reload();
        }
    }

    protected void reloadAllSessions() throws RestException {
        Iterator sessionIterator = serviceContext.getSessionIterator(getOrgId());
        AbstractServerSession session;
        while (sessionIterator.hasNext()) {
            session = (AbstractServerSession) sessionIterator.next();
            session.reload();
        }
    }

    protected void reloadSessionPermissions(Long[] involvedIds) throws RestException {
        HashSet<Long> set = involvedIds != null ? new HashSet<>(Arrays.asList(involvedIds)) : null;

        // A null or empty array does nothing. Duplicate IDs are reduced by the set.
        if (CollectionHelpers.isEmpty(set)) {
            return;
        }

        Iterator sessionIterator = serviceContext.getSessionIterator(getOrgId());
        AbstractServerSession session;
        while (sessionIterator.hasNext()) {
            session = (AbstractServerSession) sessionIterator.next();
            if (session.getUserId() != null && set != null && set.contains(session.getUserId().getId())) {
                session.reloadPermissions();
            }
        }
    }

    protected void markAllSessionsForLogout() throws RestException {
        Iterator sessionIterator = serviceContext.getSessionIterator(getOrgId());
        AbstractServerSession session;
        while (sessionIterator.hasNext()) {
            session = (AbstractServerSession) sessionIterator.next();
            session.markForLogout();
        }
    }

    public boolean isLdapUseCaseAllowed(Long ldapDirId, int useCase, Connection connection) throws ServiceException {
        LdapProfileChecker checker = new LdapProfileChecker(RequestContext.getInstance(), getDaoSettings());
        return checker.isUseCaseEnabled(ldapDirId, useCase, connection);
    }

    protected LdapConnector getLdapConnector(Long ldapDirId, Long orgId, RequestContext reqContext, Connection connection) throws SQLException, ServiceException {
        ExtLdapDirDao dao = new ExtLdapDirDao(reqContext, getDaoSettings());
        return dao.getConnector(ldapDirId, orgId, true, connection);
    }

    /**
     * Checks if the given user is allowed to do this action.
     *
     * @param username    The username or email address of the user.
     * @param requestCont The current user request context
     * @param connection  The open database connection.
     * @return True if the user is allowed otherwise false.
     */
    protected boolean isUserAllowed(String username, RequestContext requestCont, Connection connection) {
        ExternalUserGroupChecker helper = new ExternalUserGroupChecker(requestCont, getDaoSettings());
        try {
            return helper.isAllowed(username, getOrgId(), connection);
        } catch (Exception ex) {
            // Any exception denies access, and its message is kept as the response error.
            Log.error(ex);
            serviceContext.addError(ex.getMessage());
            return false;
        }
    }

    /**
     * Checks if any of the given users is allowed to do this action.
     *
     * @param userNames       The list of usernames to check for permission.
     * @param requestUserCont The request context of the current user.
     * @param connection      The open database connection.
     * @return True if any of the users is allowed otherwise false.
     */
    protected boolean isAnyUserAllowed(String[] userNames, RequestContext requestUserCont, Connection connection) {
        // A null or empty list is denied without a query.
        if (userNames == null || userNames.length < 1) {
            return false;
        }
        ExternalUserGroupChecker helper = new ExternalUserGroupChecker(requestUserCont, getDaoSettings());
        try {
            return helper.isAnyAllowed(userNames, false, getOrgId(), connection);
        } catch (Exception e) {
            Log.error(e);
            serviceContext.addError(e.getMessage());
            return false;
        }
    }

    protected Person getPerson(Long useridid, RequestContext reqContext, Connection connection) throws SQLException, ServiceException, RestException {
        Log.debug("Get person table of userid '" + useridid + "'");
        UserId userId = getUserId(useridid, true, reqContext, connection);
        checkOrg(userId);
        return new PersonDao(reqContext, getDaoSettings()).getPerson(connection, userId.getPersonId(), false);
    }

    /**
     * Builds an ID profile based on the associated web request parameter.
     *
     * @param readOnlyFields The list to store the names of read-only fields.
     * @return An ID profile.
     */
    protected IdProfile buildIdProfile(Collection<String> readOnlyFields) {

        // A null list is replaced by a local one, so the read-only names are then discarded.
        if (readOnlyFields == null) {
            readOnlyFields = new ArrayList<>();
        }
        IdProfile idProfile = new IdProfile();
        idProfile.setPublicAndVerfiedDefaultValues();

        // Rule for most fields below: a parameter that is present but empty marks the field
        // read-only unless "<name>_skipnullvalue" is "true", and the empty value is still set.
        // E.g. "title=" alone adds "title" and sets an empty title. An absent parameter leaves the
        // preset value.
        if (hasParameter("salutation")) {
            String salutation = getParameter("salutation");
            if (StringUtils.isEmpty(salutation)
                && !Boolean.parseBoolean(getParameter("salutation_skipnullvalue"))) {
                readOnlyFields.add("salutation");
            }
            idProfile.setSalutation(salutation);
        }

        if (hasParameter("title")) {
            String title = getParameter("title");
            if (StringUtils.isEmpty(title)
                && !Boolean.parseBoolean(getParameter("title_skipnullvalue"))) {
                readOnlyFields.add("title");
            }
            idProfile.setTitle(title);
        }
        if (hasParameter("nobilitytitle")) {
            String nobilitytitle = getParameter("nobilitytitle");
            if (StringUtils.isEmpty(nobilitytitle)
                && !Boolean.parseBoolean(getParameter("nobilitytitle_skipnullvalue"))) {
                readOnlyFields.add("nobilitytitle");
            }
            idProfile.setNobilityTitle(nobilitytitle);
        }

        if (hasParameter("firstname")) {
            String firstName = getParameter("firstname");
            if (StringUtils.isEmpty(firstName)
                && !Boolean.parseBoolean(getParameter("firstname_skipnullvalue"))) {
                readOnlyFields.add("firstname");
            }
            idProfile.setFirstName(firstName);
        }

        if (hasParameter("middlename")) {
            String middleName = getParameter("middlename");
            if (StringUtils.isEmpty(middleName)
                && !Boolean.parseBoolean(getParameter("middlename_skipnullvalue"))) {
                readOnlyFields.add("middlename");
            }
            idProfile.setMiddleName(middleName);
        }

        if (hasParameter("lastname")) {
            String lastName = getParameter("lastname");
            if (StringUtils.isEmpty(lastName)
                && !Boolean.parseBoolean(getParameter("lastname_skipnullvalue"))) {
                readOnlyFields.add("lastname");
            }
            idProfile.setLastName(lastName);
        }

        if (hasParameter("birthdate")) {
            // The birth date is only parsed when the field is not marked read-only. A value that
            // cannot be parsed is logged, marked read-only, and leaves the date unset.
            String birthDate = getParameter("birthdate");
            if (StringUtils.isEmpty(birthDate)
                && !Boolean.parseBoolean(getParameter("birthdate_skipnullvalue"))) {
                readOnlyFields.add("birthdate");
            } else {
                try {
                    idProfile.setBirthDate(parseDate(birthDate));
                } catch (ParseException e2) {
                    Log.error(e2);
                    readOnlyFields.add("birthdate");
                }
            }
        }

        if (hasParameter("birthplace")) {
            String birthPlace = getParameter("birthplace");
            if (StringUtils.isEmpty(birthPlace)
                && !Boolean.parseBoolean(getParameter("birthplace_skipnullvalue"))) {
                readOnlyFields.add("birthplace");
            }
            idProfile.setBirthPlace(birthPlace);
        }

        if (hasParameter("birthcountry")) {
            String birthCountry = getParameter("birthcountry");
            if (StringUtils.isEmpty(birthCountry)
                && !Boolean.parseBoolean(getParameter("birthcountry_skipnullvalue"))) {
                readOnlyFields.add("birthcountry");
            }
            idProfile.setBirthCountry(birthCountry);
        }

        if (hasParameter("nationality")) {
            String nationality = getParameter("nationality");
            if (StringUtils.isEmpty(nationality)
                && !Boolean.parseBoolean(getParameter("nationality_skipnullvalue"))) {
                readOnlyFields.add("nationality");
            } else {
                // Nationality, e-mail and the phone numbers are set only when not marked
                // read-only, unlike most other fields.
                idProfile.setNationality(nationality);
            }
        }

        if (hasParameter("email")) {
            String emailAddress = getParameter("email");
            if (StringUtils.isEmpty(emailAddress)
                && !Boolean.parseBoolean(getParameter("email_skipnullvalue"))) {
                // Read-only names follow the profile fields, not the parameters: "email" gives
                // "emailAddress", "company" gives "companyName", "zip" gives "zipCode".
                readOnlyFields.add("emailAddress");
            } else {
                idProfile.setEmailAddress(emailAddress);
            }
        }

        if (hasParameter("language")) {
            String language = getParameter("language");
            if (StringUtils.isEmpty(language)
                && !Boolean.parseBoolean(getParameter("language_skipnullvalue"))) {
                readOnlyFields.add("language");
            }
            idProfile.setLanguage(language);
        }

        // A trailing part alone also counts as present; getPhoneNumber prefers it over the full
        // number.
        if (hasParameter("mobilephonenr")
            || hasParameter("mobilephonenrtrailing")) {
            PhoneNumber mobilePhoneNumber = getPhoneNumber("mobilephonenr");
            if (mobilePhoneNumber == null
                && !Boolean.parseBoolean(getParameter("mobilephonenr_skipnullvalue"))) {
                readOnlyFields.add("mobilPhoneNr");
            } else {
                // With skipnullvalue, a missing or unparsable number is stored as "".
                idProfile.setMobilPhoneNr(mobilePhoneNumber != null ? mobilePhoneNumber.getNumber() : "");
            }
        }

        if (hasParameter("landlinenr")
            || hasParameter("landlinenrtrailing")) {
            PhoneNumber landlineNumber = getPhoneNumber("landlinenr");
            if (landlineNumber == null
                && !Boolean.parseBoolean(getParameter("landlinenr_skipnullvalue"))) {
                readOnlyFields.add("landlineNr");
            } else {
                idProfile.setLandlineNr(landlineNumber != null ? landlineNumber.getNumber() : "");
            }
        }

        // Stored as UTF-8 bytes whenever present and never marked read-only.
        String annotation = getParameter("annotation");
        if (annotation != null) {
            idProfile.setAnnotation(annotation.getBytes(StandardCharsets.UTF_8));
        }

        if (hasParameter("position")) {
            String position = getParameter("position");
            if (StringUtils.isEmpty(position)
                && !Boolean.parseBoolean(getParameter("position_skipnullvalue"))) {
                readOnlyFields.add("position");
            }
            idProfile.setPosition(position);
        }

        if (hasParameter("department")) {
            String department = getParameter("department");
            if (StringUtils.isEmpty(department)
                && !Boolean.parseBoolean(getParameter("department_skipnullvalue"))) {
                readOnlyFields.add("department");
            }
            idProfile.setDepartment(department);
        }

        if (hasParameter("company")) {
            String company = getParameter("company");
            if (StringUtils.isEmpty(company)
                && !Boolean.parseBoolean(getParameter("company_skipnullvalue"))) {
                readOnlyFields.add("companyName");
            }
            idProfile.setCompanyName(company);
        }

        if (hasParameter("mailsalutation")) {
            String mailSalutation = getParameter("mailsalutation");
            if (StringUtils.isEmpty(mailSalutation)
                && !Boolean.parseBoolean(getParameter("mailsalutation_skipnullvalue"))) {
                readOnlyFields.add("mailsalutation");
            }
            idProfile.setMailSalutation(mailSalutation);
        }

        if (hasParameter("co")) {
            String co = getParameter("co");
            if (StringUtils.isEmpty(co)
                && !Boolean.parseBoolean(getParameter("co_skipnullvalue"))) {
                readOnlyFields.add("co");
            }
            idProfile.setCo(co);
        }

        if (hasParameter("attraddition1")) {
            String attrAddition1 = getParameter("attraddition1");
            if (StringUtils.isEmpty(attrAddition1)
                && !Boolean.parseBoolean(getParameter("attraddition1_skipnullvalue"))) {
                readOnlyFields.add("attraddition1");
            }
            idProfile.setAttrAddition1(attrAddition1);
        }

        if (hasParameter("attraddition2")) {
            String attrAddition2 = getParameter("attraddition2");
            if (StringUtils.isEmpty(attrAddition2)
                && !Boolean.parseBoolean(getParameter("attraddition2_skipnullvalue"))) {
                readOnlyFields.add("attraddition2");
            }
            idProfile.setAttrAddition2(attrAddition2);
        }

        if (hasParameter("address1")) {
            String address1 = getParameter("address1");
            if (StringUtils.isEmpty(address1)
                && !Boolean.parseBoolean(getParameter("address1_skipnullvalue"))) {
                readOnlyFields.add("address1");
            }
            idProfile.setAddress1(address1);
        }
        // "street" is only read when address1 is still null after the step above.
        if (idProfile.getAddress1() == null && hasParameter("street")) {
            // "street" is accepted instead of "address1"
            String address1 = getParameter("street");
            if (StringUtils.isEmpty(address1)
                && !Boolean.parseBoolean(getParameter("street_skipnullvalue"))) {
                readOnlyFields.add("address1");
            }
            idProfile.setAddress1(address1);
        }

        if (hasParameter("address2")) {
            String address2 = getParameter("address2");
            if (StringUtils.isEmpty(address2)
                && !Boolean.parseBoolean(getParameter("address2_skipnullvalue"))) {
                readOnlyFields.add("address2");
            }
            idProfile.setAddress2(address2);
        }

        if (hasParameter("city")) {
            String city = getParameter("city");
            if (StringUtils.isEmpty(city)
                && !Boolean.parseBoolean(getParameter("city_skipnullvalue"))) {
                readOnlyFields.add("city");
            }
            idProfile.setCity(city);
        }

        if (hasParameter("zip")) {
            String zip = getParameter("zip");
            if (StringUtils.isEmpty(zip)
                && !Boolean.parseBoolean(getParameter("zip_skipnullvalue"))) {
                readOnlyFields.add("zipCode");
            }
            idProfile.setZipCode(zip);
        }

        if (hasParameter("state")) {
            if (StringUtils.isEmpty(getParameter("state"))
                && !Boolean.parseBoolean(getParameter("state_skipnullvalue"))) {
                readOnlyFields.add("state");
            }
            idProfile.setState(getParameter("state"));
        }

        if (hasParameter("country")) {
            String country = getParameter("country");
            if (StringUtils.isEmpty(country)
                && !Boolean.parseBoolean(getParameter("country_skipnullvalue"))) {
                readOnlyFields.add("country");
            }
            idProfile.setCountry(country);
        }

        if (hasParameter("upn")) {
            String userPrincipalName = getParameter("upn");
            if (StringUtils.isEmpty(userPrincipalName)
                && !Boolean.parseBoolean(getParameter("upn_skipnullvalue"))) {
                readOnlyFields.add("userprincipalname");
            }
            idProfile.setUserPrincipalName(userPrincipalName);
        }

        if (hasParameter("adguid")) {
            String adObjectGUID = getParameter("adguid");
            if (StringUtils.isEmpty(adObjectGUID)
                && !Boolean.parseBoolean(getParameter("adguid_skipnullvalue"))) {
                readOnlyFields.add("adobjectguid");
            }
            idProfile.setAdObjectGUID(adObjectGUID);
        }

        if (hasParameter("adsid")) {
            String adObjectSid = getParameter("adsid");
            if (StringUtils.isEmpty(adObjectSid)
                && !Boolean.parseBoolean(getParameter("adsid_skipnullvalue"))) {
                readOnlyFields.add("adobjectsid");
            }
            idProfile.setAdObjectSid(adObjectSid);
        }
        return idProfile;
    }

    /**
     * Gets multivalued ID profiles from various sources.
     *
     * @param secSignIDs    The list of secsign IDs to retrieve the data for and set it into the ID profiles.
     * @param forceDbValues <ul>
     *                      <li>False:<ul>
     *                      <li>Get the ID profile of the first LDAP server.</li>
     *                      <li>If the user is not found in the LDAP server,
     *                      get the ID profile of the database entry.</li>
     *                      </ul></li>
     *                      <li>True:<ul>
     *                      <li>Get the ID profile of the first LDAP server and the ID profile from the database.</li>
     *                      <li>Merge the LDAP result and the database result.</li>
     *                      </ul></li>
     *                      </ul>
     * @param connection    The open database connection.
     * @param reqContext    The request context of the executing request.
     * @return A map with IDs as keys and the ID profile as values.
     * @throws ServiceException If an error occurs during the access of the service.
     */
    private final Map<String, IdProfile> getIdProfiles(Collection<String> secSignIDs, boolean forceDbValues, RequestContext reqContext, Connection connection)
        throws RestException, ServiceException {

        Map<String, IdProfile> idProfiles = new HashMap<>();
        int idProfilesSize = 0;
        // Without a session or without an LDAP directory on it, every ID is resolved from the
        // database only.
        ExtLdapDir ldapDir = session != null ? session.getExtLdapDir() : null;
        if (null != ldapDir) {
            ExtLdapDirDao dao = new ExtLdapDirDao(reqContext, getDaoSettings());
            LdapConnector connector = null;
            try {
                connector = dao.getConnector(ldapDir.getId(), getOrgId(), true, connection);
                // The directory must have use case 5 enabled. Otherwise the connector is dropped
                // and the LDAP step is skipped.
                boolean hasUserGroupAccess = isLdapUseCaseAllowed(connector.getExtLdapDirId(), 5, connection);
                if (!hasUserGroupAccess) {
                    connector = null;
                }

            } catch (Exception e) {
                // Failing to obtain the connector aborts the whole lookup. Failures while
                // querying, below, only fall back to the database.
                Log.error(e);
                throw new ServiceException("Could not look the LDAP connector to get ID profiles.");
            }
            if (connector != null) {
                try {
                    connector.connect();
                    for (String id : secSignIDs) {
                        ActiveDirectoryUserProfile adUserProfile = connector.fetchUserProfile(id, connection);
                        IdProfile idProfile = adUserProfile == null ? null : adUserProfile.getIdProfile();
                        Log.debug("IdProfile result for user '" + id + "' from LDAP: " + idProfile);
                        if (idProfile != null) {
                            idProfiles.put(id, idProfile);
                            idProfilesSize++;
                        }
                    }
                } catch (Exception conEx) {
                    // Connect and query errors are only logged. Profiles found before the error
                    // are kept, and the remaining IDs come from the database.
                    Log.error("Error connecting to ldap " + connector.getLdapUrl() + ": " + conEx.getMessage());
                    Log.error(conEx);
                } finally {
                    connector.disconnect();
                }
            }
        }

        // The database pass runs when LDAP did not resolve every ID, or when merging is forced.
        // E.g. three IDs with two LDAP hits run the pass for all three. IDs with an LDAP profile
        // keep it unless forceDbValues merges the database values in.
        if (idProfilesSize < secSignIDs.size() || forceDbValues) {
            for (String id : secSignIDs) {
                IdProfile ldapProfile = idProfiles.get(id);
                SecSignID secSignId = getSecSignId(id, false, reqContext, connection);
                // An ID that is not a known SecSign ID keeps whatever LDAP returned. An ID found
                // nowhere is absent from the result map.
                if (secSignId != null) {
                    IdProfile dbProfile = getIdProfileFromDatabase(secSignId, reqContext, connection);
                    Log.debug("IdProfile result from database: " + dbProfile);
                    if (ldapProfile == null) {
                        ldapProfile = dbProfile;
                    } else {
                        if (forceDbValues) {
                            // Merge the LDAP profile with the database profile
                            ldapProfile = AbstractDao.mergeProfiles(ldapProfile, dbProfile, true);
                        }
                    }
                    idProfiles.put(id, ldapProfile);
                }
            }
        }
        return idProfiles;
    }

    @Override
    public IdProfile getIdProfile(String userName, boolean forceDbValues, RequestContext reqContext, Connection connection) throws ServiceException, RestException {
        if (StringUtils.isEmpty(userName)) {
            throw new RestException("Cannot get profile for a user. User name is null.", 400);
        }
        // WeakHashMap entries can be dropped by the garbage collector once their key is
        // unreferenced, so callers cannot rely on a cache hit.
        if (idProfileCache == null) {
            idProfileCache = new WeakHashMap<>();
        }
        // The key ignores case, e.g. "Alice" with forceDbValues true gives "alice-merge:true". The
        // profile itself is looked up with the name exactly as given.
        String key = userName.toLowerCase() + "-merge:" + forceDbValues;
        IdProfile profile = idProfileCache.get(key);

        if (profile == null) {

            List<String> ids = CollectionHelpers.asList(new String[]{userName});
            final Map<String, IdProfile> profiles = getIdProfiles(ids, forceDbValues, reqContext, connection);
            profile = profiles.get(userName);

            // A null result is stored as well, but it reads back as null, so a miss is looked up
            // again on the next call.
            idProfileCache.put(key, profile);
        }
        return profile;
    }

    /**
     * Gets an ID profile directly via e-mail address.
     *
     * @param emailAddress       The email address of the user.
     * @param checkAuthorization true to fail if several profiles with the email address exist.
     * @param requestContext     The request context.
     * @param connection         The open database connection.
     * @return The first found user profile of the effective org.
     * @throws ServiceException If an error occurs during the access of the service.
     * @throws RestException    If several user profiles are found.
     */
    @Override
    public IdProfile getIdProfileByEmail(String emailAddress, boolean checkAuthorization, RequestContext requestContext, Connection connection) throws ServiceException, RestException {
        // 1. Get the user from the first LDAP if availabe
        IdProfile idProfile = null;

        // The session must not be null here; it is dereferenced without a check.
        ExtLdapDir ldapDir = session.getExtLdapDir();
        if (null != ldapDir) {
            ExtLdapDirDao dao = new ExtLdapDirDao(requestContext, getDaoSettings());
            LdapConnector connector = null;
            try {
                connector = dao.getConnector(ldapDir.getId(), getOrgId(), true, connection);
                boolean hasUserGroupAccess = isLdapUseCaseAllowed(connector.getExtLdapDirId(), 5, connection);
                if (!hasUserGroupAccess) {
                    connector = null;
                }
            } catch (Exception e) {
                Log.error(e);
                throw new ServiceException("Could not look the LDAP connector to get the ID profile for the e-mail address " + emailAddress);
            }
            if (connector != null) {

                // The directory is only queried when the session belongs to the connector's
                // required user groups. Otherwise the database lookup below is used.
                if (session.isMemberOfLdapGroups(connector, connector.getGroupDnFilters())) {
                    // call profile only allowed if client is part of given usergroup
                    Log.debug("Get profile for email address '" + emailAddress + "' from LDAP.");
                    String emailAttr = connector.getMailAttribute();
                    try {
                        connector.connect();
                        ActiveDirectoryUserProfile adUserProfile = connector.queryUserProfile(emailAttr, emailAddress, connection);
                        idProfile = adUserProfile == null ? null : adUserProfile.getIdProfile();
                    } catch (ServiceException e) {
                        Log.error(e, "Cannot query the user attribute of '" + emailAddress + "' from the LDAP server.");
                        // Error code 32 from the directory ends the search with null and skips the
                        // database fallback. Any other error falls through to the database.
                        if (e.getErrorCode() == 32) {
                            return null;
                        }
                    } catch (Exception e) {
                        Log.error(e, "Cannot query attribute '" + emailAttr + "' from LDAP server.");
                    } finally {
                        connector.disconnect();
                    }
                    Log.debug("IdProfile result from LDAP: " + idProfile);
                } else {
                    Log.notice("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(connector.getGroupDnFilters()));
                }
            }
        }
        if (idProfile == null) {
            // 2. Get the user from the database
            Log.debug("Get profile for email address '" + emailAddress + "' from database.");
            IdProfileDao idProfileDao = new IdProfileDao(requestContext, getDaoSettings());
            IdProfile idProfileSearchDb = new IdProfile();
            idProfileSearchDb.setEmailAddress(emailAddress);

            final List<IdProfile> idProfiles;
            try {
                idProfiles = idProfileDao.find(idProfileSearchDb, connection);
            } catch (SQLException ex) {
                Log.error(ex);
                throw new ServiceException("Could not retrieve the IDProfile list from the database: " + ex.getMessage());
            }
            if (!idProfiles.isEmpty()) {
                // Remove the profiles of users of other orgs
                for (int i = idProfiles.size() - 1; i >= 0; i--) {
                    // The loop runs from the end so that removing an entry does not shift the
                    // indices of entries not yet visited.
                    // Read without the org check of getUserId, so that users of other orgs are
                    // filtered out here instead of failing the lookup.
                    Long profileUserIdId = idProfiles.get(i).getUserIdId();
                    UserId userIdOfIdProfile;
                    try {
                        userIdOfIdProfile = new UserIdDao(requestContext, getDaoSettings()).getUserId(profileUserIdId, false, connection);
                    } catch (Exception ex) {
                        throw new RestException("Could not find user with useridid '" + profileUserIdId + "'.", 404, ex);
                    }
                    if (userIdOfIdProfile == null) {
                        throw new RestException("UserId '" + profileUserIdId + "' not found.", 404);
                    }
                    if (!userIdOfIdProfile.getOrgId().equals(getEffectiveOrgId())) {
                        idProfiles.remove(i);
                    }
                }
                if (idProfiles.isEmpty()) {
                    return null;
                }
                // Throw an error if multiple users with the same email are existing
                if (idProfiles.size() > 1 && checkAuthorization) {
                    throw new RestException("Found " + idProfiles.size() + " user profiles with email address " + emailAddress, 409);
                }
                // With checkAuthorization false, the first remaining profile is returned even when
                // several profiles match.
                idProfile = idProfiles.get(0);
            }
        }
        return idProfile;
    }

    /**
     * Gets an ID profile for the given user ID.
     *
     * @param secSignID      The secSignId to retrieve the data for and set it into the ID profile.
     * @param connection     The open database connection.
     * @param requestContext The request context.
     * @return The ID profile.
     * @throws RestException If no profile exists and an empty one cannot be inserted.
     */
    protected IdProfile getIdProfileFromDatabase(SecSignID secSignID, RequestContext requestContext, Connection connection) throws RestException {
        Log.debug("Get ID profile table of SecSign ID '" + secSignID.getUserName() + "' with userIdId '" + secSignID.getUserIdId() + "'");
        IdProfileDao idProfileDao = new IdProfileDao(requestContext, getDaoSettings());
        // Any read failure is treated as a missing entry: an empty profile with default visibility
        // is inserted and returned. Status 404 only follows when that insert fails too.
        try {
            return idProfileDao.getIdProfile(secSignID, connection);
        } catch (Exception e) {
            Log.error(e, "Cannot get ID profile table of SecSign ID '" + secSignID.getUserName() + "'. Insert an empty entry in table IdProfile.");

            // Create an empty IDProfile so that the next time it can be filled
            IdProfile idProfile = new IdProfile();
            idProfile.setUserIdId(secSignID.getUserIdId());
            idProfile.setPublicAndVerfiedDefaultValues();
            try {
                idProfileDao.insert(idProfile, connection);
            } catch (Exception ex) {
                Log.error(ex);
                throw new RestException("Did not find IdProfile entry in database", 404);
            }
            return idProfile;
        }
    }

    protected SecSignID getSecSignId(String secSignId, RequestContext requestContext, Connection connection) throws RestException {
        return getSecSignId(secSignId, true, requestContext, connection);
    }

    protected SecSignID getSecSignId(String secSignId, boolean throwIfNotFound, RequestContext requestContext, Connection connection) throws RestException {
        return getSecSignId(secSignId, getEffectiveOrgId(), throwIfNotFound, requestContext, connection);
    }


    protected SecSignID getSecSignId(String secSignId, Long orgId, boolean throwIfNotFound, RequestContext requestContext, Connection connection) throws RestException {

        if (StringUtils.isEmpty(secSignId)) {
            if (throwIfNotFound) {
                throw new RestException("Cannot get a SecSign ID with an empty or null username.", 404);
            } else {
                return null;
            }
        }

        if (secSignIdCache == null) {
            secSignIdCache = new SecSignIdCache();
        }

        // The cache is keyed by user name and lives as long as this handler.
        SecSignID secSignID = secSignIdCache.findByEmail(secSignId);

        if (secSignID == null) {
            secSignID = loadSecSignId(secSignId, orgId, throwIfNotFound, requestContext, connection);
            secSignIdCache.register(secSignID);
        }

        return secSignID;
    }

    protected SecSignID loadSecSignId(String secSignId, Long orgId, boolean throwIfNotFound, RequestContext requestContext, Connection connection) throws RestException {

        SecSignID secSignID = null;
        SecSignIdDao dao = new SecSignIdDao(requestContext, getDaoSettings());
        try {
            secSignID = dao.findByName(secSignId, orgId, throwIfNotFound, connection);
        } catch (Exception ex) {
            if (throwIfNotFound) {
                Log.error("Could not get SecSign ID '" + secSignId + "' from database: " + ex.getMessage());
                Log.error(ex);
                // With throwIfNotFound, a ServiceException with error code 2, or any exception
                // that is not a ServiceException, becomes 404; other service error codes become
                // 500. Without it, failures are only logged and null is returned.
                if (ex instanceof ServiceException && ((ServiceException) ex).getErrorCode() != 2) {
                    throw new RestException(ex.getMessage(), 500);
                } else {
                    throw new RestException(ex.getMessage(), 404);
                }
            } else {
                Log.debug("Could not get SecSign ID '" + secSignId + "' from database: " + ex.getMessage());
            }
        }

        if (secSignID == null) {
            if (throwIfNotFound) {
                throw new RestException("SecSignID '" + secSignId + "' not found.", 404);
            }

        } else {
            if (secSignIdCache == null) {
                secSignIdCache = new SecSignIdCache();
            }
            secSignIdCache.register(secSignID);
        }

        return secSignID;
    }

    /**
     * Get availability of a SecSign ID. Returns a map with key "exist" and a boolean value.
     *
     * @param secSignId  The secsignID to lookup
     * @param reqContext The request requestContext.
     * @param connection The open database connection.
     * @return A map with SecSign ID as key, the attribute 'exist' indicates the availability.
     * @throws RestException If an error occurs during the handling.
     */
    protected Map<String, Object> checkSecSignIdExists(String secSignId, RequestContext reqContext, Connection connection) throws RestException {
        try {
            // The name is validated first; an invalid name fails with 400 before any lookup.
            getSignMeService().checkUserName(secSignId, getEffectiveOrgId(), connection);
        } catch (SeltaToException authEx) {
            // Error code 44 is reported as exist = true, so a name on the block list is not
            // offered as free.
            if (authEx.getErrorCode() == 44) {
                Log.notice("The SecSign ID '" + secSignId + "' is on the block list so we return exist=true, although it actually was deleted.");
                Map<String, Object> existsMap = new HashMap<>();
                existsMap.put("secsignid", secSignId);
                existsMap.put("exist", Boolean.TRUE);
                return existsMap;
            }
            Log.error(authEx);
            throw new RestException("The chosen username is not valid: " + authEx.getMessage(), 400);
        }

        SecSignID secSignID = getSecSignId(secSignId, false, reqContext, connection);

        Map<String, Object> existsMap = new HashMap<>();
        existsMap.put("secsignid", secSignId);
        if (secSignID == null) {
            existsMap.put("exist", Boolean.FALSE);
        } else {
            existsMap.put("exist", Boolean.TRUE);
        }

        return existsMap;
    }

    protected Map<String, Object> getRestorationInfo(SecSignID secSignID, RequestContext reqContext, Connection connection) throws RestException {
        Log.info("Get user restoration information of secsign id '" + secSignID + "' without check");
        Map<String, Object> restorationMap = new HashMap<>();

        restorationMap.put("restorecode", null);
        restorationMap.put("restoreurl", null);

        // Without a restore code only the two null entries are returned. "resetrestorecode", the
        // URL and the QR code are left out.
        if (secSignID.getRestoreCode() == null) {
            Log.info("Cannot get information about restoration because no restoration code is known for SecSign ID '" + secSignID.getUserName() + "'.");
            return restorationMap;
        }
        restorationMap.put("restorecode", secSignID.getRestoreCode());
        restorationMap.put("resetrestorecode", secSignID.getEphemrlRestoreCode());
        restorationMap.putAll(buildRestorationInfo(secSignID.getUserName(), secSignID.getRestoreCode(), secSignID.getOrgId(), reqContext, connection));

        return restorationMap;
    }

    private final Map<String, Object> buildRestorationInfo(String secSignId, String restoreCode, Long orgId, RequestContext reqContext, Connection connection) throws RestException {

        // Get the IP or the hostname + port of the mobile api provider
        String idserverurl = getIdServerUrl(orgId, reqContext, connection);

        String secSignScheme = reqContext.getServerConfig().getAppScheme();
        // Create restore url
        StringBuilder restoreUrl = new StringBuilder(secSignScheme);
        restoreUrl.append("://restore?");
        restoreUrl.append("secsignid=").append(secSignId);
        restoreUrl.append("&restorecode=").append(restoreCode);
        restoreUrl.append("&idserverurl=").append(idserverurl);

        Map<String, Object> map = new HashMap<>();
        map.put("appid", secSignScheme);
        map.put("idserverurl", idserverurl);
        map.put("restoreurl", restoreUrl.toString());

        long timeStart = System.currentTimeMillis();
        BufferedImage qrcodeImage = QrCodeGenerator.generate(restoreUrl.toString());
        if (qrcodeImage == null) {
            Log.error("Could not generate restoration QR code");

        } else {
            try {
                String imageString = Base64Codec.encodeImage(qrcodeImage);
                Log.debug("Generated and encoded QR code with dimension ("
                    + qrcodeImage.getWidth() + "x" + qrcodeImage.getHeight()
                    + ") in " + (System.currentTimeMillis() - timeStart) + "ms.");
                map.put("qrcodebase64", imageString);
            } catch (Exception cause) {
                Log.error(cause, "Could not convert restoration QR code to base64.");
            }

            Log.debug("Got user restoration information including QR code for SecSign ID '" + secSignId + "'");
        }

        return map;
    }

    /**
     * Creates the app creation url (as QR code, encoded as base64 string) for the given SecSignID and email address.
     * <p>The URL contains secsignid, email and idserverurl parameters.</p>
     *
     * @param secSignId    The SecSign ID.
     * @param emailAddress The email address. Optional.
     * @param orgId        The org ID. Optional.
     * @param reqContext   The request context.
     * @param connection   The open database connection.
     * @return A map with app ID, server url, creation url, email address and QR code.
     * @throws RestException If the answer cannot be created.
     */
    protected Map<String, Object> getAppCreationInfo(String secSignId, String emailAddress, Long orgId, RequestContext reqContext, Connection connection) throws RestException {

        // precondition: the SecSign ID must not exist
        boolean noExistingUsers = this.serviceContext.getCertificateUserCount(connection) < 1
            && this.serviceContext.getSecSignIdCount(connection) < 1;

        // On an installation with no user IDs and no SecSign IDs at all, the existence check is
        // skipped so that the first account can be created. Otherwise an existing name fails with
        // 409.
        if (!noExistingUsers && MapUtils.isTrue(checkSecSignIdExists(secSignId, reqContext, connection), "exist")) {
            throw new RestException("User '" + secSignId + "' already exist. "
                + "Cannot get app creation qr code for an existing SecSignID.", 409);
        }

        // check if the username is valid and not on the block list
        SecPkiService mobileService = reqContext.getAuthService();

        try {
            // The name is validated here even when the existence check above was skipped.
            mobileService.checkUserName(secSignId, getEffectiveOrgId(), connection);
        } catch (SeltaToException authEx) {
            Log.error(authEx);
            throw new RestException("Cannot create a QR code for user creation because the choosen username is not valid: " + authEx.getMessage(), 400);
        }

        // Get the IP or the hostname + port of the mobile api provider
        String idserverurl = getIdServerUrl(orgId, reqContext, connection);

        String secSignScheme = reqContext.getServerConfig().getAppScheme();
        // Create app creation url
        StringBuilder appCreationUrl = new StringBuilder(secSignScheme);
        appCreationUrl.append("://create?");
        appCreationUrl.append("secsignid=").append(secSignId);

        appCreationUrl.append("&idserverurl=").append(idserverurl);

        // the email address parameter is optional
        if (emailAddress != null) {
            appCreationUrl.append("&email=").append(emailAddress);
        }

        Map<String, Object> map = new HashMap<>();
        map.put("appid", secSignScheme);
        map.put("idserverurl", idserverurl);
        // Stored as the StringBuilder itself, not as a String.
        map.put("createurl", appCreationUrl);
        map.put("email", emailAddress);

        long timeStart = System.currentTimeMillis();
        BufferedImage qrcodeImage = QrCodeGenerator.generate(appCreationUrl.toString());
        // When QR generation or encoding fails, "qrcodebase64" is left out of the map rather than
        // set to null.
        if (qrcodeImage == null) {
            Log.error("Could not generate in-app creation QR code");
        } else {
            try {
                String imageString = Base64Codec.encodeImage(qrcodeImage);
                Log.debug("Generated and encoded QR code with dimension ("
                    + qrcodeImage.getWidth() + "x" + qrcodeImage.getHeight()
                    + ") in " + (System.currentTimeMillis() - timeStart) + "ms.");
                map.put("qrcodebase64", imageString);
            } catch (Exception cause) {
                Log.error(cause, "Could not convert in-app creation QR code to base64.");
            }

            Log.debug("Got in-app creation QR code for SecSign ID '" + secSignId + "'");
        }

        return map;
    }

    protected UserId getUserId(Long userIdId, RequestContext reqContext, Connection connection) throws RestException {
        return getUserId(userIdId, true, reqContext, connection);
    }

    /**
     * Gets a user ID by its ID.
     *
     * @param userIdId        The userIdId of the userId to extract
     * @param throwIfNotFound True to throw an exception if the user ID is not found.
     * @param reqContext      The request context holding the connectvity information for the database
     * @param connection      The open database connection.
     * @return The userId, can be null if not found.
     * @throws RestException If an error occurs.
     */
    protected UserId getUserId(Long userIdId, boolean throwIfNotFound, RequestContext reqContext, Connection connection) throws RestException {
        // A null ID always fails with 400, even when throwIfNotFound is false.
        if (userIdId == null) {
            throw new RestException("Cannot get UserId. UserId ID is null", 400);
        }
        if (userIdCache == null) {
            userIdCache = new WeakHashMap<>();
        }
        // A cached user was checked against the org when it was stored and is returned without a
        // new check.
        UserId userId = userIdCache.get(userIdId);
        if (userId == null) {
            UserIdDao dao = new UserIdDao(reqContext, getDaoSettings());
            try {
                userId = dao.getUserId(userIdId, false, connection);
            } catch (Exception ex) {
                // With throwIfNotFound false, lookup errors are only logged and null is returned.
                if (throwIfNotFound) {
                    throw new RestException("Could not find user with useridid '" + userIdId + "'.", 404, ex);
                } else {
                    Log.error(ex);
                }
            }

            if (userId == null && throwIfNotFound) {
                throw new RestException("UserId '" + userIdId + "' not found.", 404);
            }

            if (userId != null) {

                // checkOrg throws 404 for a user of another org even when throwIfNotFound is
                // false. Only users that pass the check are cached.
                checkOrg(userId);

                userIdCache.put(userIdId, userId);
            }

        }
        return userId;
    }

    /**
     * Builds a UserGroup object.
     * <p/>
     * If there is a cached value that is returned. If not {@link #getOrgId()} is used to filter the result.
     *
     * @param userGroupId    The ID of the user group.
     * @param connection     The open database connection.
     * @param requestContext The request context.
     * @return The UserGroup object and {@code null} if the ID is not found.
     * @throws SQLException     On database error.
     * @throws ServiceException On an error in the connection provider.
     */
    protected UserGroup getUserGroup(Long userGroupId, RequestContext requestContext, Connection connection) throws SQLException, ServiceException {

        if (userGroupCache == null) {
            userGroupCache = new WeakHashMap<>();
        }
        // Null results are not cached, so each miss queries the database again.
        if (userGroupCache.get(userGroupId) != null) {
            return userGroupCache.get(userGroupId);
        }

        // Filter the result with the org ID of the session, if available.
        Long orgId = getOrgId();
        UserGroup group = new UserGroupDao(requestContext, getDaoSettings()).getUserGroup(userGroupId, orgId, connection);
        if (group != null) {
            userGroupCache.put(userGroupId, group);
        }
        return group;

    }

    /**
     * Returns the response data of this handler.
     *
     * @return A map representation of the response data.
     */
    public final Map<String, Object> getResponseData() {
        return data;
    }

    /**
     * <p>Returns the page for the response.</p>
     * <p>This implementation returns a parametrized {@link ModelPage} if any of the entries is of type {@link HttpResponse}.</p>
     *
     * @param reqContext The prepared request context with logged in user data.
     * @param connection The opened database connection;
     * @return The page to be returned.
     */
    public TemplatePage getTemplatePage(RequestContext reqContext, Connection connection) {
        // Sessions that are missing, not dashboard sessions, or handlers marked as RequestMarker
        // always get the login page.
        if (session == null || !session.isDashboardSession() || this instanceof RequestMarker) {
            return DashboardLoginPaths.createLoginHandler(serviceContext, connection);
        }

        // An HttpResponse in the data takes precedence over every dashboard page.
        HttpResponse response = findHttpResponse(data);
        if (null != response) {
            return new ModelPage(serviceContext, response);
        } else if (this instanceof WorkflowAccessBase) {
            return new DefaultView(serviceContext, connection);
        } else if (session.getSessionType() == 13 || session.getSessionType() == 22) {
            // Server roles 13 and 22 get this page; every other role gets the admin dashboard.
            return new DashboardPage(serviceContext, connection);
        } else {
            return new AdminDashboardPage(serviceContext, connection);
        }
    }

    /**
     * @return True if the response data contains an {@link HttpResponse} object.
     */
    public boolean hasHttpResponse() {
        return findHttpResponse(data) != null;
    }

    public abstract StringBuilder getIndexPage();

    /**
     * Gets the index page for the given url.
     *
     * @param url The url of an index page.
     * @return The index page; this implementation returns {@link #getIndexPage()}.
     */
    public StringBuilder getIndexPage(String url) {
        return getIndexPage();
    }

    public StringBuilder getAlternativePage() {
        // Default implementation: no page
        return null;
    }

    public boolean isExtendedHandler() {
        return false;
    }

    /**
     * Builds a overview list tree (overview pattern HTML) for method requests
     * like usergroup-datatyp filter.
     *
     * @param patternMap          The map with the pattern elements.
     * @param enabledPatternMap   The map with the enabled pattern elements.
     * @param patternId           The type id or custom name, string required for
     *                            the templates... pattern_{id}_...
     * @param withListWrapper     True to add the wrapping with a list tag.
     * @param withDataProcessLink True to add the data process filter.
     * @return The builded overview list tree.
     */
    protected StringBuilder buildTreeList(Map<String, Object> patternMap, Map<String, Object> enabledPatternMap,
                                          String patternId, boolean withListWrapper, boolean withDataProcessLink) {

        Map<String, Object> treeMap = new HashMap<>();
        try {
            // Build map tree that contains childrens (recursive)
            for (String elemKey : patternMap.keySet()) {

                Map<String, Object> patternMapElem = MapUtils.getMap(patternMap, elemKey);
                Map<String, Object> parentPatternMapElem = null;

                // A parent is only found when it is in the same map. An element whose parentid has
                // no entry there becomes a root.
                if (patternMapElem.get("parentid") != null) {
                    parentPatternMapElem = MapUtils.getMap(patternMap,
                        patternMapElem.get("parentid").toString());
                }
                // No parent - build root element list
                if (parentPatternMapElem == null) {
                    treeMap.put(elemKey, patternMapElem);
                } else {
                    Map<String, Object> partTreeMap = MapUtils.getMap(parentPatternMapElem, "children");
                    partTreeMap.put(elemKey, patternMapElem);
                }
            }
        } catch (Exception e) {
            // An exception anywhere in the loop is logged, and the tree built up to that point is
            // rendered.
            Log.error(e);
        }
        StringBuilder builder = new StringBuilder();
        if (withListWrapper) {
            builder.append(loadPattern("pattern/pattern_" + patternId + "_list.html"));
        }
        if (withDataProcessLink) {
            builder.append(loadPattern("pattern/pattern_dataprocess_filter.html"));
        }

        builder.append(loadPattern("pattern/pattern_listview_start.html"));
        builder.append(loadPattern("pattern/pattern_" + patternId + "_listhead.html"));
        if (treeMap.isEmpty()) {
            builder.append(loadPattern("pattern/pattern_listview_empty.html"));
        } else {
            if (enabledPatternMap == null) {
                enabledPatternMap = new HashMap<>();
            }
            appendTreeItems(treeMap, enabledPatternMap, builder,
                loadPattern("pattern/pattern_" + patternId + "_listitem.html"));
        }

        builder.append(loadPattern("pattern/pattern_listview_end.html"));

        Map<String, Object> tmplMap = new HashMap<>();
        // "%patternname%" is replaced across the whole assembled output, including the list items.
        tmplMap.put("%patternname%", patternId);
        StringUtils.replaceAll(builder, tmplMap);

        return builder;
    }

    /**
     * Helper to build the further list items recursively for
     * {@link #buildTreeList(Map, Map, String, boolean, boolean)}.
     */
    private final void appendTreeItems(Map<String, Object> subItems,
                                       Map<String, Object> enabledPatternMap, StringBuilder builder,
                                       StringBuilder patternListItemBuilder) {
        builder.append("<div class='ul'>\n");
        // Siblings are sorted by their "name" value at every level of the tree.
        List<String> patternKeys = getSortedKeys(subItems, "name");
        for (String patternKey : patternKeys) {
            Map<String, Object> patternMapElem = MapUtils.getNestedMap(subItems,
                new String[]{patternKey});
            Map<String, String> paramMapElem = toTemplateParams(patternMapElem);
            // Add checked value for selected patterns
            if (enabledPatternMap.containsKey(patternKey)) {
                // Only the presence of the key in enabledPatternMap matters; its value is not
                // read.
                paramMapElem.put("%dp-di-checked%", "checked");
            } else {
                paramMapElem.put("%dp-di-checked%", "");
            }
            // Each row gets a fresh copy of the item template, so replacements for one row do not
            // leak into the next. The recursion is passed the untouched template.
            StringBuilder extPatternListItemBuilder = new StringBuilder(
                patternListItemBuilder);
            StringUtils.replaceAll(extPatternListItemBuilder, paramMapElem);

            builder.append("<div class='bl'>\n");
            builder.append(extPatternListItemBuilder);
            if (patternMapElem.get("children") != null) {
                appendTreeItems(MapUtils.getMap(patternMapElem, "children"),
                    enabledPatternMap, builder, patternListItemBuilder);
            }
            builder.append("</div>\n");
        }

        builder.append("</div>\n");
    }

    protected StringBuilder buildGroupsList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_groups_list.html");
        builder.append(buildOverviewList(subItems, "usergroup", false));
        builder.append(loadPattern("pattern/pattern_details_groups_list_end.html"));
        return builder;
    }

    protected StringBuilder buildExtGroupsList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_extgroups_list.html");
        builder.append(buildOverviewList(subItems, "extusergroup", false));
        builder.append(loadPattern("pattern/pattern_details_extgroups_list_end.html"));
        return builder;
    }

    protected StringBuilder buildGenericGroupsList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_genericgroups_list.html");
        builder.append(buildOverviewList(subItems, "genericusergroup", false));
        builder.append(loadPattern("pattern/pattern_details_genericgroups_list_end.html"));
        return builder;
    }

    protected StringBuilder buildExtLdapDirsList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_extldapdirs_list.html");
        builder.append(buildOverviewList(subItems, "extldapdir-short", false));
        builder.append(loadPattern("pattern/pattern_details_extldapdirs_list_end.html"));
        return builder;
    }

    protected StringBuilder buildIpRangesList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_grp_ipranges_list.html");
        builder.append(buildOverviewList(subItems, "iprange", false));
        builder.append(loadPattern("pattern/pattern_details_grp_ipranges_list_end.html"));
        return builder;
    }

    protected StringBuilder buildExpiryWarnList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_certprofile_expirywarn_list.html");
        builder.append(buildOverviewList(subItems, "certexpirywarn", false));
        builder.append(loadPattern("pattern/pattern_details_certprofile_expirywarn_list_end.html"));
        return builder;
    }

    protected StringBuilder buildCertProfilesList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_certprofiles_list.html");
        builder.append(buildOverviewList(subItems, "certprofile-short", false));
        builder.append(loadPattern("pattern/pattern_details_certprofiles_list_end.html"));
        return builder;
    }

    protected StringBuilder buildCertList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_cert_list.html");
        builder.append(buildOverviewList(subItems, "cert", false));
        builder.append(loadPattern("pattern/pattern_details_cert_list_end.html"));
        return builder;
    }

    protected StringBuilder buildSmartcardHistoryList(Map<String, Object> subItems) {
        StringBuilder builder = loadPattern("pattern/pattern_details_smartcardhistory_list.html");
        builder.append(buildOverviewList(subItems, "smartcardhistory", false));
        builder.append(loadPattern("pattern/pattern_details_smartcardhistory_list_end.html"));
        return builder;
    }

    /**
     * Builds a horizontal overview list (overview pattern HTML).
     *
     * @param resultObjList   The list with result objects (map entries)
     *                        in a map representation.
     * @param patternId       The type id or custom name, string required for
     *                        the templates... pattern_{id}_...
     * @param withListWrapper True to add the wrapping with a list tag.
     * @return The builded overview list.
     */
    protected StringBuilder buildOverviewList(List<Map<String, Object>> resultObjList, String patternId, boolean withListWrapper) {
        StringBuilder builder = null;
        if (withListWrapper) {
            builder = loadPattern("pattern/pattern_" + patternId + "_list.html");
        }
        if (builder == null) {
            builder = loadPattern("pattern/pattern_listview_start.html");
        } else {
            builder.append(
                loadPattern("pattern/pattern_listview_start.html"));
        }
        builder.append(loadPattern("pattern/pattern_" + patternId + "_listhead.html"));

        // Encode direct values to parameters
        Map<String, String> bodyIndexTmplMap = new HashMap<>();
        // null for non-filter data input
        bodyIndexTmplMap = addListMetaParams(bodyIndexTmplMap, null);
        bodyIndexTmplMap.put("%listpattern%", patternId);
        if (resultObjList == null) {
            bodyIndexTmplMap.put("%meta%", "0");
        } else {
            bodyIndexTmplMap.put("%meta%", String.valueOf(resultObjList.size()));
        }
        // Only the head templates are filled here; each row gets its own parameters below.
        StringUtils.replaceAll(builder, bodyIndexTmplMap);

        if (!CollectionHelpers.isEmpty((Collection) resultObjList)) {
            // For each entry generate overview entry
            StringBuilder patternListItemBuilder = loadPattern("pattern/pattern_" + patternId + "_listitem.html");
            for (Map<String, Object> resultObj : resultObjList) {
                Map<String, String> paramMapElem = toTemplateParams(resultObj);
                StringBuilder extPatternListItemBuilder = new StringBuilder(
                    patternListItemBuilder);
                StringUtils.replaceAll(extPatternListItemBuilder, paramMapElem);
                builder.append(extPatternListItemBuilder);
            }
        } else {
            builder.append(loadPattern("pattern/pattern_listview_empty.html"));
        }

        builder.append(loadPattern("pattern/pattern_listview_end.html"));
        return builder;
    }

    /**
     * Builds a horizontal overview list (overview pattern HTML).
     *
     * @param resultObjectMap The map of result objects.
     *                        The key is of type string not only on default table
     *                        fields! Other types will not work!
     * @param listPatternId   The type id or custom name, string required for
     *                        the templates... pattern_{id}_...
     * @param withListWrapper True to add the wrapping with a list tag.
     * @return The builded overview list.
     */
    protected StringBuilder buildOverviewList(Map<String, Object> resultObjectMap, String listPatternId, boolean withListWrapper) {
        StringBuilder builder = new StringBuilder();
        if (withListWrapper
            && StringUtils.isNotEmpty(listPatternId)) {
            builder.append(loadPattern("pattern/pattern_" + listPatternId + "_list.html"));
        }
        builder.append(loadPattern("pattern/pattern_listview_start.html"));

        if (StringUtils.isNotEmpty(listPatternId)) {
            builder.append(loadPattern("pattern/pattern_" + listPatternId + "_listhead.html"));
        }

        boolean isFido = "fidodevice".equals(listPatternId);
        boolean isSmartcard = "smartcard".equals(listPatternId);
        boolean isTimestampQuota = "timestampquota".equals(listPatternId);
        boolean isFidoMetadata = "fido_metadata".equals(listPatternId);
        boolean isForms = "forms".equals(listPatternId);
        boolean isSmsHistory = "sms_history".equals(listPatternId);
        boolean isProfileHistory = "profile_history".equals(listPatternId);
        boolean isSystemProps = StringUtils.contains(listPatternId, (CharSequence) "systemprops");
        boolean isShadowEntry = StringUtils.endsWith(listPatternId, "_shadow");
        // A LinkedHashMap keeps its own row order. Any other map type is sorted below.
        boolean isUnorderedMap = !(resultObjectMap instanceof LinkedHashMap);

        // Encode direct values to parameters
        Map<String, String> bodyIndexTmplMap = new HashMap<>();
        bodyIndexTmplMap = addListMetaParams(bodyIndexTmplMap, resultObjectMap);
        bodyIndexTmplMap.put("%listpattern%", listPatternId);
        if (isFido || isTimestampQuota || isSmartcard) {
            if (getPathParamCount() > 0) {
                bodyIndexTmplMap.put("%secsignid%", getPathParam(0));
            }
        } else if (isFidoMetadata) {
            // The entry is removed from the caller's map so it is not rendered as a row; the map
            // passed in is changed.
            Object legalHeaderObj = resultObjectMap.remove("legalheader");
            bodyIndexTmplMap.put("%legalHeader%", (String) legalHeaderObj);
        } else if (isShadowEntry) {
            String pattern;
            if (listPatternId.equals("idprofile_pwdletter_shadow")
                || listPatternId.equals("idprofile_mobnum_shadow")) {
                // The class name drops the last "_" suffix, e.g. "idprofile_mobnum_shadow" gives
                // "idprofile_mobnum".
                pattern = listPatternId.substring(0, listPatternId.lastIndexOf('_'));
            } else {
                pattern = listPatternId.substring(0, listPatternId.lastIndexOf('_'));
            }
            bodyIndexTmplMap.put("%classname%", pattern);
        } else if (isForms) {
            bodyIndexTmplMap.put("%classname%", "forms");
        } else if (isSmsHistory) {
            // The entry is removed from the caller's map so it is not rendered as a row.
            bodyIndexTmplMap.put("%smshistoryuser%", (String) resultObjectMap.remove("smshistoryuser"));
        } else if (isProfileHistory) {
            bodyIndexTmplMap.put("%profilehistoryuser%", (String) resultObjectMap.remove("profilehistoryuser"));
        }
        StringUtils.replaceAll(builder, bodyIndexTmplMap);

        if (MapUtils.isNotEmpty(resultObjectMap)) {
            boolean isRemSigAccounts = "remsigaccounts".equals(listPatternId);
            boolean isSAMLServiceProv = "saml_servprov".equals(listPatternId);
            boolean isEMailTemplate = "emailtemplate".equals(listPatternId);
            boolean isGenericUserGroup = "genericusergroup".equals(listPatternId);
            boolean isExtUserGroup = "extusergroup".equals(listPatternId);
            boolean isUserGroup = "usergroup".equals(listPatternId);
            List<String> patternKeys;
            // Sort unless the map keeps its own order
            if (isUnorderedMap) {
                boolean isExternalUser = "externaluser".equals(listPatternId);
                boolean isSoftSignUnit = "softsignunit".equals(listPatternId);
                if (isUserGroup
                    || isGenericUserGroup
                    || isExtUserGroup
                    || isSAMLServiceProv) {
                    patternKeys = getSortedKeys(resultObjectMap, "name");
                } else if (isEMailTemplate) {
                    // Sort by email pattern type
                    patternKeys = getSortedKeys(resultObjectMap, "emailpttrntypeid");
                } else if (isSoftSignUnit) {
                    // Order by activation date
                    patternKeys = getSortedKeys(resultObjectMap, "activationdate");
                } else if (isRemSigAccounts) {
                    // Order by SecSignID username
                    patternKeys = getSortedKeys(resultObjectMap, "secsignidusername");
                } else if (isExternalUser) {
                    patternKeys = getSortedKeys(resultObjectMap, "emailAddress");
                } else {
                    // Any other unordered map is sorted by its key strings.
                    patternKeys = new ArrayList<>(resultObjectMap.keySet());
                    Collections.sort(patternKeys);
                }
            } else {
                patternKeys = new ArrayList<>(resultObjectMap.keySet());
            }

            StringBuilder patternListItemBuilder = loadPattern("pattern/pattern_" + listPatternId + "_listitem.html");
            Map<String, String> keyValueParams = new HashMap<>();
            boolean isIdentityProvider = "identityprov".equals(listPatternId);
            boolean isAuthSession = "serverauthsession".equals(listPatternId);
            boolean isResponseAttribute = "saml_resp_attr".equals(listPatternId);
            boolean isDevices = "devices".equals(listPatternId);
            boolean isDataItemList = "dataitem".equals(listPatternId);
            boolean isDataProcessList = "dataprocess".equals(listPatternId);

            for (String patternKey : patternKeys) {
                StringBuilder extPatternListItemBuilder;
                Object resultObj = resultObjectMap.get(patternKey);
                // System properties are rendered as plain key/value rows. The value goes through
                // String.valueOf, so null shows as "null".
                if (isSystemProps) {
                    keyValueParams.put("%key%", patternKey);
                    keyValueParams.put("%value%", String.valueOf(resultObj));
                    extPatternListItemBuilder = new StringBuilder(patternListItemBuilder);
                    StringUtils.replaceAll(extPatternListItemBuilder, keyValueParams);
                    builder.append(extPatternListItemBuilder);
                    // Next result map object
                    continue;
                }

                Map<String, Object> resultObjMap;
                if (resultObj instanceof Entity) {
                    resultObjMap = toMap((Entity) resultObj);
                } else if ((resultObj instanceof Map)) {
                    resultObjMap = (Map<String, Object>) resultObj;
                } else {
                    // Values that are neither an Entity nor a Map are skipped without output.
                    continue;
                }

                Map<String, String> paramMapElem = toTemplateParams(resultObjMap);

                // Generate the specific url
                String detailUrl = null;
                if (isUserGroup) {
                    detailUrl = "/rest/v1/UserGroup/" + resultObjMap.get("id");
                } else if (isExtUserGroup) {
                    detailUrl = "/rest/v1/ExtUserGroup/" + resultObjMap.get("id");
                } else if (isRemSigAccounts) {
                    if (StringUtils.isNotEmpty((String) resultObjMap.get("secsignidusername"))) {
                        detailUrl = "/rest/v1/SecSignId/" + resultObjMap.get("secsignidusername") + "#anchor-remsigaccounts-list";
                    } else {
                        detailUrl = "/rest/signatureportal/v1/SPExternalUser";
                    }
                } else if (isGenericUserGroup) {
                    // If the generic user group id is specified, use the specfic pattern
                    Integer genericUgId = getInteger("genusergroupdetailsid", resultObjMap);
                    // An explicit details ID wins. Otherwise type 1 links the referenced local
                    // group, type 2 the referenced external group, and any other type the generic
                    // group itself.
                    if (genericUgId != null) {
                        detailUrl = "/rest/v1/GenericUserGroup/" + genericUgId;
                    } else {
                        // Link to the referenced local or external group depending on the type
                        Integer genericUgTypeId = getInteger("genusergrouptypeid", resultObjMap);
                        if (genericUgTypeId.intValue() == 1) {
                            detailUrl = "/rest/v1/UserGroup/" + resultObjMap.get("referenceid");
                        } else if (genericUgTypeId.intValue() == 2) {
                            detailUrl = "/rest/v1/ExtUserGroup/" + resultObjMap.get("referenceid");
                        } else {
                            detailUrl = "/rest/v1/GenericUserGroup/" + resultObjMap.get("id");
                        }
                    }
                } else if (isDataProcessList) {
                    detailUrl = "/rest/v1/UserGroupDataProcess/" + resultObjMap.get("id");
                } else if (isDataItemList) {
                    detailUrl = "/rest/v1/UserGroupDataItem/" + resultObjMap.get("id");
                } else if (isDevices) {
                    detailUrl = "/rest/v1/Device/" + resultObjMap.get("id");
                    // "%shadowdevice%" is "true" whenever the "shadow" key holds any non-null
                    // value.
                    paramMapElem.put("%shadowdevice%", Boolean.toString(resultObjMap.get("shadow") != null));
                } else if (isEMailTemplate) {
                    detailUrl = "/rest/v1/EMailTemplate/EMailPatternType/" + resultObjMap.get("emailpttrntypeid")
                        + "/EMailGroup/" + resultObjMap.get("emailgroupid");
                    // Set string values for multi value lists
                    paramMapElem.put("%languagenames%", StringUtils.join((List) resultObjMap.get("languagenames"), ", "));
                    paramMapElem.put("%languagecodes%", StringUtils.join((List) resultObjMap.get("languagecodes"), ", "));
                } else if (isAuthSession) {
                    detailUrl = "/rest/v1/ServerSession/AuthSession/" + resultObjMap.get("authsessionid");
                } else if (isShadowEntry) {
                    paramMapElem.put("%changedby%", String.valueOf(resultObjMap.get("secsignid")));
                } else if (isSAMLServiceProv) {
                    detailUrl = "/rest/v1/SAMLServiceProvider/" + resultObjMap.get("id");
                } else if (isResponseAttribute) {
                    detailUrl = "/rest/v1/SAMLResponseAttribute/" + resultObjMap.get("id");
                    Boolean multivalue = (Boolean) resultObjMap.get("multivalue");
                    if (Boolean.TRUE.equals(multivalue)) {
                        paramMapElem.put("%multivalueactive%", "checked");
                    } else {
                        paramMapElem.put("%multivalueactive%", "");
                    }
                } else if (isForms) {
                    detailUrl = "/rest/signatureportal/v1/ui/FormEditor/" + resultObjMap.get("id");
                } else if (isSmartcard) {
                    // The SecSign ID comes from path parameter 0, so this list needs a URL that
                    // carries it.
                    detailUrl = "/rest/v2/Smartcard/" + getPathParam(0) + "/" + resultObjMap.get("id");
                } else if (isIdentityProvider) {
                    if (resultObjMap.get("idptype").equals("SAML")) {
                        detailUrl = "/rest/v1/SAMLIdentityProvider/" + resultObjMap.get("id");
                    } else {
                        detailUrl = "/rest/v1/OIDCIdentityProvider/" + resultObjMap.get("id");
                    }
                }

                // A URL set here replaces the default details URL that toTemplateParams derived
                // from getRestPath.
                if (detailUrl != null) {
                    paramMapElem.put("%details_url%", detailUrl);
                    // Same for rest...
                    paramMapElem.put("%itemresturl%", detailUrl);
                }

                extPatternListItemBuilder = new StringBuilder(patternListItemBuilder);
                StringUtils.replaceAll(extPatternListItemBuilder, paramMapElem);
                builder.append(extPatternListItemBuilder);
            }
        } else {
            builder.append(loadPattern("pattern/pattern_listview_empty.html"));
        }

        builder.append(loadPattern("pattern/pattern_listview_end.html"));
        return builder;
    }

    /**
     * Starts a list view of the pattern ID: the list view start and the list head; the caller
     * adds the items and the list view end.
     */
    protected StringBuilder buildPatternList(String listPatternId) {
        return new StringBuilder().append(loadPattern("pattern/pattern_listview_start.html"))
            .append(loadPattern("pattern/pattern_" + listPatternId + "_listhead.html"));
    }

    protected Map<String, String> toTemplateParams(Map<String, Object> resultObjMap) {
        return toTemplateParams((Map<String, String>) null, resultObjMap);
    }

    /**
     * Gets a map of string parameters from a generic map of result objects.
     * The map will contain empty values for the given template keys which are not
     * in resObjMap.
     *
     * @param resObjMap       The map of values.
     * @param strParamTmplMap The template keys or null.
     * @return The mapping string parameter.
     */
    protected Map<String, String> toTemplateParamsWithDefaults(Map<String, Object> resObjMap,
                                                               String[] strParamTmplMap) {
        Map<String, String> paramMapElem = toTemplateParams(resObjMap);
        // empty entries for the template entries that were not defined
        if (strParamTmplMap != null) {
            for (String key : strParamTmplMap) {
                // Keys must be non-empty. A bare key is wrapped, e.g. "name" becomes "%name%".
                // putIfAbsent keeps values already filled from the map.
                if (key.charAt(0) != '%') {
                    key = "%" + key + "%";
                }
                paramMapElem.putIfAbsent(key, "");
            }
        }
        return paramMapElem;
    }

    /**
     * Gets a map of string parameters from the given values.
     * The map will contain empty values for the given template keys which are not
     * in resObjMap.
     *
     * @param resObjMap       The map of values.
     * @param strParamTmplMap The template keys or null.
     * @return The mapping string parameter.
     */
    protected Map<String, String> toFieldTemplateParams(Map<String, Object> resObjMap,
                                                        String[] strParamTmplMap) {
        Map<String, String> paramMapElem = DashboardPages.fillTemplateParams(null,
            resObjMap, translate("50012221"));

        // each value is also available as rvalue on page templates
        paramMapElem.put("%rvalue%", paramMapElem.get("%value%"));
        // empty entries for the template entries that were not defined
        if (strParamTmplMap != null) {
            for (String key : strParamTmplMap) {
                if (key.charAt(0) != '%') {
                    key = "%" + key + "%";
                }
                paramMapElem.putIfAbsent(key, "");
            }
        }
        return paramMapElem;
    }

    protected Map<String, String> toTemplateParams(Map<String, String> paramTmplMap, Map<String, Object> resObjMap) {
        return toTemplateParams(paramTmplMap, resObjMap, translate("50012221"));
    }

    /**
     * Gets a map of string parameters from a generic map of result objects
     * and an optional template map.
     *
     * @param paramTmplMap The optional template map.
     * @param resObjMap    The result object map containing the objects with their fields.
     * @param dataType     The datatype.
     * @return The map object with all field entries values as string.
     */
    protected Map<String, String> toTemplateParams(Map<String, String> paramTmplMap,
                                                   Map<String, Object> resObjMap, String dataType) {

        if (paramTmplMap == null) {
            paramTmplMap = new HashMap<>();
        }
        // For an empty or null map the template map is returned without any details URL.
        if (CollectionHelpers.isEmpty(resObjMap)) {
            return paramTmplMap;
        }
        // add details url, e.g. /rest/v1/DataProcess/10
        if (resObjMap.get("id") != null) {
            String detailUrl = getRestPath()
                + "/" + resObjMap.get("id");
            paramTmplMap.put("%details_url%", detailUrl);
            // Same for rest...
            paramTmplMap.put("%itemresturl%", detailUrl);
        }

        return DashboardPages.fillTemplateParams(
            paramTmplMap, resObjMap, dataType);
    }

    /**
     * Presets existing and new IdProfile and ExtPersonData attributes with the given data.
     *
     * @param profile       The profile to set the IdProfile fields on.
     * @param persistFields The map to add the ExtPersonData fields to.
     * @param fieldMap      The field name to value map. The value can be {@code null}.
     */
    protected void presetProfileFields(IdProfile profile, Map<String, ExtPersonData> persistFields, Map<String, String[]> fieldMap) {
        if (fieldMap == null || fieldMap.isEmpty()) {
            return;
        }

        if (profile == null) {
            profile = new IdProfile();
        }
        if (persistFields == null) {
            persistFields = new HashMap<>();
        }
        Class idProfileClass = IdProfile.class;
        Date creationDate = new Date();
        Long createdBy = getLoggedInUserIdId();

        for (Map.Entry<String, String[]> entry : fieldMap.entrySet()) {
            // Keys have the form "<target>.<field>" and are split at the first dot only, e.g.
            // "ExtPersonData.a.b" gives the type name "a.b". Keys with any other target are
            // ignored.
            String[] dotArray = entry.getKey().split("\\.", 2);
            String[] val = entry.getValue();
            String value;
            if (val == null) {
                value = null;
            } else if (val.length != 1) {
                // With several values the error is logged, and the field is still set, to null.
                Log.error("Could not set value for " + entry.getKey()
                    + " on IdProfile because there are "
                    + val.length + " values.");
                value = null;
            } else {
                value = val[0];
            }
            if (dotArray[0].equals("IdProfile")) {
                // E.g. "IdProfile.firstName" calls setFirstName(String). A missing setter, or one
                // that does not take a String, is logged and skipped.
                String capitalizedName = dotArray[1].substring(0, 1).toUpperCase()
                    + dotArray[1].substring(1);
                try {
                    idProfileClass.getMethod("set" + capitalizedName, String.class)
                        .invoke(profile, value);
                } catch (Exception ex) {
                    Log.error(ex, "Could not set value for " + capitalizedName + " on IdProfile: " + ex.getMessage());
                }
            } else if (dotArray[0].equals("ExtPersonData")) {
                ExtPersonData personData = new ExtPersonData();
                personData.setPersonDataTypeName(dotArray[1]);
                personData.setCreatedBy(createdBy);
                personData.setDateCreated(creationDate);
                // Content is capped at 255 characters, e.g. a 300-character value keeps its first
                // 255.
                if (value != null && value.length() > 255) {
                    value = value.substring(0, 255);
                }
                personData.setContent(value);
                // A later entry with the same type name replaces an earlier one.
                persistFields.put(dotArray[1], personData);
            }
        }
    }

    protected Map<String, Object> signatureConfigToMap(SignatureConfig signatureConfig, RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        Map<String, Object> resultMap = toMap((Entity) signatureConfig);
        if (signatureConfig.getRemoteSigProvId() != null) {
            resultMap.put("remotesigprovname", new RemoteSigProvDao(requestContext, getDaoSettings()).findRemoteSigProv(signatureConfig.getRemoteSigProvId(), getOrgId(), connection).getName());
        } else {
            resultMap.put("remotesigprovname", null);
        }
        if (signatureConfig.getSigCertUserIdId() != null) {
            // Add username
            resultMap.put("sigcertusername", getUserDisplayName(signatureConfig.getSigCertUserIdId(), requestContext, connection));

            // Show the SoftToken label in the softtoken mapping
            SoftSignUnitDao signUnitDao = new SoftSignUnitDao(requestContext, getDaoSettings());
            // Seal configs only look for seal soft sign units; other configs pass null for that
            // filter. Only the first unit found is shown.
            Boolean sealOnly = signatureConfig instanceof SealConfig ? Boolean.TRUE : null;
            List<SoftSignUnit> softSignUnits = signUnitDao.getSoftSignUnits(false, signatureConfig.getSigCertUserIdId(), null, getOrgId(), true, true, sealOnly, connection);
            if (CollectionHelpers.sizeOf((Collection) softSignUnits) > 0) {
                SoftSignUnit item = softSignUnits.get(0);
                resultMap.put("signunitholdername", item.getHolderName());
                resultMap.put("softsignunitid", item.getId());
            } else {
                resultMap.put("softsignunitid", null);
                resultMap.put("signunitholdername", null);
            }
        } else {
            resultMap.put("sigcertusername", null);
            resultMap.put("softsignunitid", null);
            resultMap.put("signunitholdername", null);
        }
        return resultMap;
    }

    /**
     * Prefixes all keys of the given {@code current} map with the specified prefix.
     *
     * @param prefix  The prefix.
     * @param current The map with non-prefixed keys. This map is not changed by the method.
     * @return A new map with prefixed keys; the given map if the prefix is empty.
     */
    protected static Map<String, Object> prefixKeys(String prefix, Map<String, Object> current) {
        // A null map is returned as null, and a null or empty prefix returns the given map itself
        // rather than a copy. E.g. prefix "sp_" turns key "id" into "sp_id".
        if (current == null) {
            return current;
        }
        if (prefix == null || prefix.isEmpty()) {
            return current;
        }

        HashMap<String, Object> prefixedMap = new HashMap<>();
        current.forEach((key, value) -> prefixedMap.put(prefix + key, value));
        return prefixedMap;
    }

    /**
     * Adds the list meta values (result count, sorting, paging) to the given template map.
     *
     * @param paramTmplMap The template map to add the values to.
     * @param resObjMap    The result object map.
     * @return The given template map.
     */
    protected Map<String, String> addListMetaParams(Map<String, String> paramTmplMap, Map<String, Object> resObjMap) {
        // paramTmplMap must not be null. An empty result map sets only the count and paging
        // defaults; "%asc%" and "%sortByColumn%" stay unset.
        if (CollectionHelpers.isEmpty(resObjMap)) {
            paramTmplMap.put("%meta%", "0");
            paramTmplMap.put("%overallResultCount%", "0");
            paramTmplMap.put("%resultListMaxLen%", "150");
            paramTmplMap.put("%resultListStartIndex%", "0");
            return paramTmplMap;
        }

        paramTmplMap.put("%asc%", String.valueOf(
            Boolean.parseBoolean(getParameter("sortAsc"))));
        paramTmplMap.put("%sortByColumn%", StringUtils.escapeHtml(getParameter("sortByColumn")));

        // A reported overall count wins. Otherwise "%meta%" is the number of map entries and
        // "%overallResultCount%" is "0".
        if (resObjMap.get("overallResultCount") != null) {
            paramTmplMap.put("%meta%", String.valueOf(resObjMap.get("overallResultCount")));
            paramTmplMap.put("%overallResultCount%", String.valueOf(resObjMap.get("overallResultCount")));
        } else {
            paramTmplMap.put("%meta%", String.valueOf(resObjMap.size()));
            paramTmplMap.put("%overallResultCount%", String.valueOf(0));
        }

        if (resObjMap.get("resultListMaxLen") != null) {
            paramTmplMap.put("%resultListMaxLen%", String.valueOf(resObjMap.get("resultListMaxLen")));
        } else {
            paramTmplMap.put("%resultListMaxLen%", "150");
        }

        if (resObjMap.get("resultListStartIndex") != null) {
            paramTmplMap.put("%resultListStartIndex%", String.valueOf(resObjMap.get("resultListStartIndex")));
        } else {
            paramTmplMap.put("%resultListStartIndex%", "0");
        }

        return paramTmplMap;
    }

    protected static List<String> getSortedKeys(Map<String, Object> resultObjMap, String elementId) {
        List<String> patternKeys = new ArrayList<>(resultObjMap.keySet());
        // A null elementId sorts by the natural order of the key strings.
        if (elementId != null) {
            patternKeys.sort(new NestedMapComparator(resultObjMap, new String[]{elementId}));
        } else {
            Collections.sort(patternKeys);
        }
        return patternKeys;
    }

    /**
     * Converts an entity to a map by using the field of the entity for the keys and the fields content for the values.
     *
     * @param entity The entity to add all fields to the map.
     * @return An entity map representation including the field name as keys for the values.
     */
    public static Map<String, Object> toMap(Entity entity) {
        return toMap(entity, entity.defAttributes(), false, true);
    }

    /**
     * Converts an entity to a map by using the field of the entity for the keys and the fields content for the values.
     *
     * @param entity      The entity to add all fields to the map.
     * @param encodeDates Passed as last flag to {@link #toMap(Entity, String[], boolean, boolean)}.
     * @return An entity map representation including the field name as keys for the values.
     */
    protected static Map<String, Object> toMap(Entity entity, boolean encodeDates) {
        return toMap(entity, entity.defAttributes(), false, encodeDates);
    }

    /**
     * Converts one part of an entity to a map by using the given fields of the entity for the
     * keys and the fields content for the values.
     *
     * @param entity          The entity to add all fields to the map.
     * @param defAttributes   The attributes to add.
     * @param isPostList      False on default.
     * @param encodeDateToStr True on default.
     * @return An entity map representation including the field name as keys for the values.
     */
    protected static Map<String, Object> toMap(Entity entity,
                                               String[] defAttributes, boolean isPostList,
                                               boolean encodeDateToStr) {
        return AbstractDao.toMap(entity, defAttributes, isPostList, encodeDateToStr);
    }

    /**
     * Builds a map by using the default attributes ID and Name.
     *
     * @param entity The entity to add the fields to the map.
     * @return An entity map representation including the field name as keys for the values.
     */
    protected static Map<String, Object> toDefaultMap(Entity entity) {
        return toDefaultMap((Map<String, Object>) null, entity);
    }

    /**
     * Adds the default data fields of the given object to the given map.
     *
     * @param defaultEntryMap The already generated default entry map.
     * @param defaultObj      The default object.
     */
    protected static Map<String, Object> toDefaultMap(Map<String, Object> defaultEntryMap,
                                                      Entity defaultObj) {
        if (defaultEntryMap == null) {
            defaultEntryMap = new HashMap<>();
        }
        if (defaultObj == null) {
            // Nothing to do if obj is null
            return defaultEntryMap;
        }
        defaultEntryMap.put("id", defaultObj.getId());
        defaultEntryMap.put("parentid", defaultObj.getParentId());
        defaultEntryMap.put("childnr", defaultObj.getChildNr());
        defaultEntryMap.put("dotname", defaultObj.getDotName());
        // The name falls back to the label, and then to null.
        if (defaultObj.getName() != null) {
            defaultEntryMap.put("name", defaultObj.getName());
        } else if (defaultObj.getLabel() != null) {
            defaultEntryMap.put("name", defaultObj.getLabel());
        } else {
            defaultEntryMap.put("name", null);
        }
        defaultEntryMap.put("description", defaultObj.getDescription());
        // "timecreated" holds the same date as epoch milliseconds.
        if (defaultObj.getDateCreated() != null) {
            defaultEntryMap.put("datecreated", defaultObj.getDateCreated());
            defaultEntryMap.put("timecreated", defaultObj.getDateCreated()
                .getTime());
        }
        return defaultEntryMap;
    }

    /**
     * Converts a SecSignID object to a map.
     *
     * @param secSign The SecSignID object.
     * @return An entity map representation including the field name as
     * keys for the values.
     */
    protected static Map<String, Object> toMap(SecSignID secSign) {
        Map<String, Object> map = toDefaultMap(secSign);
        // "id" is replaced by the user name, so it holds a string rather than the numeric ID.
        map.put("id", secSign.getUserName());
        map.put("name", secSign.getUserName());
        map.put("useridid", secSign.getUserIdId());
        map.put("lastfrozendate", secSign.getLastFreezeDate());
        map.put("lastcanceldate", secSign.getLastCancelDate());
        map.put("prioritycode", secSign.getPriorityCode());
        map.put("istestaccount", secSign.getIsTestAccount());
        // A missing reset-password flag is reported as TRUE.
        if (secSign.getResetPassword() != null) {
            map.put("resetpassword", secSign.getResetPassword());
        } else {
            map.put("resetpassword", Boolean.TRUE);
        }
        map.put("restorecode", secSign.getRestoreCode());
        map.put("resetrestorecode", secSign.getEphemrlRestoreCode());
        map.put("dltgraceperioddate", secSign.getDltGracePeriodDate());
        map.put("dltgraceperioddura", secSign.getDltGracePeriodDura());
        return map;
    }

    /**
     * Converts a sign up item to a map.
     *
     * @param signUpItem The SignUpItem object.
     * @return An entity map representation including the field name as
     * keys for the values.
     */
    protected static Map<String, Object> toMap(SignUpItem signUpItem) {
        Map<String, Object> map = toMap((Entity) signUpItem);
        map.put("presetValue", signUpItem.getPresetValue());
        map.put("immutable", signUpItem.getImmutable());
        return map;
    }

    protected static Map<String, Object> addSessionData(Map<String, Object> defaultEntryMap, SessionData sCInfo) {
        return addSessionData(defaultEntryMap, sCInfo, false);
    }

    /**
     * Adds the session description to a map.
     *
     * @param defaultEntryMap  The already generated default entry map.
     * @param sCInfo           The session info object.
     * @param includeAuthDatas True to include auth data.
     *                         False can be set for getters of lists that do not
     *                         require more detailed data.
     * @return The map object with the additional session description content.
     */
    protected static Map<String, Object> addSessionData(
        Map<String, Object> defaultEntryMap,
        SessionData sCInfo, boolean includeAuthDatas) {

        Map<String, Object> map = defaultEntryMap;
        if (defaultEntryMap == null) {
            map = new HashMap<>();
        }
        if (sCInfo == null) {
            // Nothing to do if obj is null
            return map;
        }

        map.put("secsignid", sCInfo.getSecSignId());
        map.put("servicename", sCInfo.getServiceName());
        map.put("serviceaddress", sCInfo.getServiceAddress());
        map.put("authsessionid", sCInfo.getAuthSessionId());
        // The icon is only added when there is no transaction data and icons are enabled.
        // Otherwise the key is absent.
        if (!sCInfo.hasTransactionData()
            && sCInfo.isIconEnabled()) {
            // Add the base 64 encoded icon data
            String sIconDataStr = null;
            byte[] sIconData = sCInfo.getIconData();
            if (sIconData != null) {
                byte[] sIconB64Data = Base64Codec.encode(sIconData,
                    false);
                sIconDataStr = new String(sIconB64Data, StandardCharsets.UTF_8);
            }
            map.put("authsessionicondata", sIconDataStr);
        }
        // Detailed data needs non-null creation and expiration dates, because getTime is called on
        // both.
        if (includeAuthDatas) {
            map.put("creationdate", sCInfo.getCreationDate());
            map.put("creationtime", sCInfo.getCreationDate()
                .getTime());
            map.put("authenticationdate",
                sCInfo.getAuthenticationDate());
            map.put("expirationdate", sCInfo.getExpirationDate());
            map.put("expirationtime", sCInfo.getExpirationDate()
                .getTime());
            map.put("authsessionstate",
                (long) sCInfo.getState());
            map.put("statename", SessionState.getName(sCInfo
                .getState()));
            map.put("loginotp", sCInfo.getLoginOtp());
            if (sCInfo.getMobileDeviceAddress() != null) {
                map.put("mobiledeviceaddress", sCInfo.getMobileDeviceAddress()
                    .getHostAddress());
            } else {
                map.put("mobiledeviceaddress", null);
            }
            if (sCInfo.getBrowserAddress() != null) {
                map.put("authsessionbrowseraddress", sCInfo
                    .getBrowserAddress().getHostAddress());
            } else {
                map.put("authsessionbrowseraddress", null);
            }
            if (sCInfo.getUserAgent() != null) {
                map.put("authsessionuseragent", sCInfo
                    .getUserAgent());
                String browserName = UserAgentParser.getBrowserName(sCInfo.getUserAgent());
                // An unrecognized browser shows the raw user agent instead of "unknown".
                if (browserName.equals("unknown")) {
                    browserName = sCInfo.getUserAgent();
                }
                map.put("authsessionbrowsername", browserName);
            } else {
                map.put("authsessionuseragent", null);
                map.put("authsessionbrowsername", null);
            }
            // Add the transaction text and data
            AuthOptions options = sCInfo.getAuthOptions();
            if (options != null) {
                map.put("transactiontitle", options.getTitle());
                map.put("transactiondescription", options
                    .getDescription());
                List<String[]> actionData = options.getData();
                if (actionData != null) {
                    StringBuilder data = new StringBuilder();
                    // Each pair becomes one line, e.g. ["Amount", "10"] gives "Amount: 10\n". The
                    // last line also ends with a newline.
                    for (String[] nameValue : actionData) {
                        data.append(StringUtils.join(nameValue, ": "))
                            .append("\n");
                    }
                    map.put("transactiondata", data.toString());
                } else {
                    map.put("transactiondata", null);
                }
            } else {
                map.put("transactiontitle", null);
                map.put("transactiondescription", null);
                map.put("transactiondata", null);
            }
            map.put("hastransactiondata",
                sCInfo.hasTransactionData());
            map.put("authsessiontype",
                sCInfo.getAuthType());
            if (sCInfo.getInfoTags() != null
                && !sCInfo.getInfoTags().isEmpty()) {
                StringBuilder infoTagsBuilder = new StringBuilder();
                // Tags are joined with "\n" between entries and no trailing newline. The key is
                // absent when there are no tags.
                for (int i = 0; i < sCInfo.getInfoTags()
                    .size(); i++) {
                    if (i != 0) {
                        infoTagsBuilder.append("\n");
                    }
                    infoTagsBuilder.append(sCInfo
                        .getInfoTags().get(i));
                }
                map.put("authsessioninfotags", infoTagsBuilder
                    .toString());
            }
        }
        return map;
    }

    /**
     * Adds user ID data to the given map.
     *
     * @param person     If not null, the person of the User.
     * @param userIdId   The user id identifier.
     * @param connection The open database connection.
     * @return The map object with the user data.
     */
    protected Map<String, Object> toMap(Person person, Long userIdId, Connection connection) {
        // With a null person the map holds only "useridid".
        Map<String, Object> defaultEntryMap = toDefaultMap(person);
        defaultEntryMap.put("useridid", userIdId);
        if (null != person) {
            defaultEntryMap.put("personid", person.getId());
            // Set the person descriptions
            defaultEntryMap.put("firstname", person.getFirstName());
            defaultEntryMap.put("lastname", person.getLastName());
            defaultEntryMap.put("email", person.getEmail());
            defaultEntryMap.put("nationality", person.getNationality());
            defaultEntryMap.put("birthfamilyname", person
                .getBirthFamilyName());
            defaultEntryMap.put("birthdate", person.getBirthDate());
            defaultEntryMap.put("birthplace", person.getBirthPlace());
            defaultEntryMap.put("orgname", person.getOrganizationName());
            defaultEntryMap.put("orgunit", person.getOrganizationUnit());
            // Add contact information
            boolean hasShippingAddress = false;
            Contact[] pContacts = person.getContacts();
            List<Map<String, Object>> contactList = new ArrayList<>();
            if (pContacts != null) {
                for (Contact con : pContacts) {
                    contactList.add(toMap(con, connection));
                    // Each contact must have a non-null contact type.
                    if (con.getContactTypeId()
                        .equals(ContactType.SHIPPING_ADDRESS)) {
                        hasShippingAddress = true;
                    }
                }
            }
            defaultEntryMap.put("contact", contactList);
            // Determine if there is a shipping address
            defaultEntryMap.put("shippingaddress", hasShippingAddress);
        }
        return defaultEntryMap;
    }

    /**
     * Adds contact data to the given map.
     *
     * @param contact    The contact data.
     * @param connection The open database connection.
     * @return The map object with the contact data.
     */
    protected Map<String, Object> toMap(Contact contact, Connection connection) {
        Map<String, Object> defaultEntryMap = toDefaultMap(contact);
        defaultEntryMap.put("id", contact.getId());
        defaultEntryMap.put("contactid", contact.getId());
        defaultEntryMap.put("personid", contact.getPersonId());
        defaultEntryMap.put("contacttype", contact.getContactTypeId());
        defaultEntryMap.put("telephone", contact.getTelNr());
        defaultEntryMap.put("co", contact.getCo());
        defaultEntryMap.put("address1", contact.getAddress1());
        defaultEntryMap.put("address2", contact.getAddress2());
        defaultEntryMap.put("zip", contact.getZipCode());
        defaultEntryMap.put("city", contact.getCity());
        defaultEntryMap.put("state", contact.getState());
        defaultEntryMap.put("countryid", contact.getCountryId());
        // The country is only resolved when a connection is given and its name or code is missing.
        // The resolved code and name are written back into the contact. On failure, "country" and
        // "countryname" are absent from the map.
        if (connection != null && contact.getCountryId() != null && (contact.getCountryName() == null || contact.getCountryCode() == null)) {
            CountryDao countryDao = new CountryDao(RequestContext.getInstance(), getDaoSettings());
            try {
                Country country = countryDao.getCountry(contact.getCountryId(), connection);
                contact.setCountryCode(country.getShortName2());
                contact.setCountryName(country.getName());

                defaultEntryMap.put("country", country.getShortName2());
                defaultEntryMap.put("countryname", country.getName());
            } catch (Exception e) {
                Log.error(e);
            }
        } else {
            defaultEntryMap.put("country", contact.getCountryCode());
            defaultEntryMap.put("countryname", contact.getCountryName());
        }
        return defaultEntryMap;
    }

    /**
     * Converts an ID profile to a map.
     *
     * @param idProfile The ID profile entity.
     * @return An entity map representation including the field name as
     * keys for the values.
     */
    protected static Map<String, Object> toMap(IdProfile idProfile) {
        Map<String, Object> map = toDefaultMap(idProfile);
        map.put("language", idProfile
            .getLanguage());
        map.put("title", idProfile.getTitle());

        map.put("nobilitytitle", idProfile
            .getNobilityTitle());
        map.put("firstname", idProfile.getFirstName());
        map.put("middlename", idProfile
            .getMiddleName());
        map.put("lastname", idProfile.getLastName());
        map.put("email", idProfile
            .getEmailAddress());
        map.put("emailverified", idProfile
            .getEmailAddressVerifd());
        map.put("birthplace", idProfile
            .getBirthPlace());
        map.put("birthcountry", idProfile
            .getBirthCountry());

        // Both variants are provided: date object and ISO string
        map.put("birthdate", null);
        map.put("birthdateiso", null);
        if (idProfile.getBirthDate() != null) {
            map.put("birthdate", idProfile.getBirthDate());
            // Formatted in the JVM default time zone, e.g. "1970-01-01T00:00:00+0100".
            map.put("birthdateiso", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .format(idProfile.getBirthDate()));
        }
        putPhoneNumber(idProfile.getMobilPhoneNr(), "mobilephonenr", map);
        map.put("mobilephonenrverified", idProfile
            .getMobilPhoneNrVerifd());
        putPhoneNumber(idProfile.getLandlineNr(), "landlinenr", map);
        map.put("landlinenrverified", idProfile
            .getLandlineNrVerifd());
        map.put("address1", idProfile.getAddress1());
        map.put("address2", idProfile.getAddress2());
        map.put("salutation", idProfile
            .getSalutation());
        map.put("mailsalutation", idProfile
            .getMailSalutation());
        map.put("co", idProfile.getCo());
        map.put("attraddition1", idProfile
            .getAttrAddition1());
        map.put("attraddition2", idProfile
            .getAttrAddition2());
        map.put("position", idProfile
            .getPosition());
        map.put("department", idProfile
            .getDepartment());
        map.put("company", idProfile
            .getCompanyName());
        map.put("city", idProfile.getCity());
        map.put("zip", idProfile.getZipCode());
        map.put("state", idProfile.getState());
        map.put("country", idProfile
            .getCountry());
        map.put("useridid", idProfile
            .getUserIdId());
        map.put("secsignid", idProfile
            .getSecSignId());
        map.put("upn", idProfile
            .getUserPrincipalName());
        map.put("adguid", idProfile
            .getAdObjectGUID());
        map.put("adsid", idProfile
            .getAdObjectSid());
        return map;
    }

    /**
     * Maps a mobile device object to template data.
     *
     * @param device The mobile device
     * @return The map with the template data.
     */
    protected Map<String, Object> toMap(MobileDevice device) {
        // The device type ID must be non-null; it is unboxed to look up the type name.
        Map<String, Object> map = toMap((Entity) device);

        // Add String Values
        map.put("devicetype", MobileDeviceType
            .getName(device.getDeviceTypeId().intValue()));

        if (device.getTokenUpdateDate() != null) {
            map.put("tokenupdatetime", device
                .getTokenUpdateDate().getTime());
        } else {
            map.put("tokenupdatetime", null);
        }

        // Push notification token
        if (device.getPushToken() != null) {
            // Hex of the token string's bytes in the platform default charset.
            map.put("devicetokenhex", HexEncoder
                .encode(device.getPushToken().getBytes()));
        } else {
            map.put("devicetokenhex", null);
        }

        putActiveStatus(device.getActive(), map);

        return map;
    }

    /**
     * Creates a map with the following fields describing a usage
     * of a SecSign ID.
     * <ul>
     * <li>usetypeid</li>
     * <li>servicetype</li>
     * <li>serviceaddr</li>
     * <li>useragent</li>
     * </ul>
     *
     * @param secSignIdUse The SecSign ID use entity.
     * @return A map with the SecSign ID use representation.
     */
    protected static Map<String, Object> toMap(SecSignIDUse secSignIdUse) {
        Map<String, Object> map = toDefaultMap(secSignIdUse);
        map.put("usetypeid", secSignIdUse.getSecSignIdUseTypeId());
        map.put("servicetype", secSignIdUse.getServiceType());
        map.put("serviceaddr", secSignIdUse.getServiceStatedAddr());
        map.put("useragent", secSignIdUse.getBrowserUserAgent());
        return map;
    }

    /**
     * Creates a map with the following fields describing the given
     * PIN object.
     * <ul>
     *      <li>useridid</li>
     *      <li>name</li>
     *      <li>type: always 4</li>
     * </ul>
     *
     * @param pin The pin entity.
     * @return A map with the PIN container representation.
     */
    protected static Map<String, Object> toMap(Pin pin) {
        Map<String, Object> map = toDefaultMap(pin);
        map.put("useridid", pin.getUserIdId());
        map.put("name", pin.getName());
        map.put("type", 4L);
        return map;
    }

    /**
     * Converts the given SoftSignUnit to a map and adds information from its certificate.
     *
     * @param softSignUnit The SoftSignUnit entity.
     * @param summary      True to leave out the certificate data.
     * @return A map with SoftSignUnit data.
     */
    protected Map<String, Object> toMap(SoftSignUnit softSignUnit, boolean summary) {
        // Uses the generic Entity conversion first; the entries below are added or replaced on
        // top.
        Map<String, Object> map = toMap(softSignUnit);

        if (softSignUnit.getActivationDate() == null) {
            map.put("activationdatetime", null);
        }

        putActiveStatus(softSignUnit.getActive(), map);

        // A certificate that cannot be parsed is logged, and the certificate keys are absent from
        // the map.
        if (softSignUnit.getCertificate() != null) {
            try {
                CertificateParser parser = new CertificateParser(softSignUnit.getCertificate());
                putCertificateInfo(parser, summary, map);
            } catch (Exception ex) {
                Log.error(ex, "Cannot parse certificate of signunit '" + softSignUnit.getId()
                    + "' of holder '" + softSignUnit.getHolderName() + "': " + ex.getMessage());
            }
        }

        // Reports only whether a private key is stored, never the key itself.
        map.remove("privatekey");
        map.put("privkeyindb", softSignUnit.getPrivateKey() != null);

        return map;
    }

    /**
     * Converts the given SoftSignUnitIdProf to a map.
     *
     * @param idProf The SoftSignUnitIdProf entity.
     * @return A map with SoftSignUnit data.
     */
    protected Map<String, Object> toMap(SoftSignUnitIdProf idProf) {
        Map<String, Object> map = toMap((Entity) idProf);

        if (idProf.getActivationDate() == null) {
            map.put("activationdatetime", null);
        }

        putActiveStatus(idProf.getActive(), map);

        return map;
    }

    /**
     * Converts the given CertProfile to a map.
     * <p>The extended key usage list will be interpreted in eku_** boolean values.</p>
     *
     * @param certProfile The CertProfile entity.
     * @param ekuList     list of extended key usages.
     * @return A map with certificate profile data.
     */
    protected Map<String, Object> toMap(CertProfile certProfile,
                                        List<CrtProfExtKeyUsg> ekuList) {
        Map<String, Object> defaultEntryMap = toMap(certProfile);

        putActiveStatus(certProfile.getActive(), defaultEntryMap);

        // The "eku_*" keys exist only for a non-empty list. With a null or empty list they are
        // absent rather than false.
        if (null != ekuList && !ekuList.isEmpty()) {
            boolean eku_ocspsign = false;
            boolean eku_timestampsign = false;
            boolean eku_trustedlistsign = false;
            boolean eku_tlsserverauth = false;
            boolean eku_tlsclientauth = false;
            boolean eku_emailprot = false;
            boolean eku_ike = false;
            boolean eku_ms_smartcard_logon = false;
            boolean eku_code_signing = false;
            boolean eku_sign_kdc_resp = false;
            // Each usage sets at most one flag; unknown OIDs are ignored.
            for (CrtProfExtKeyUsg certProfExtKeyUsg : ekuList) {
                if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_OCSP_SIGNING).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_ocspsign = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_TIME_STAMPING).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_timestampsign = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_TRUSTED_LIST_SIGNING).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_trustedlistsign = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_CLIENT_AUTH).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_tlsclientauth = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_SERVER_AUTH).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_tlsserverauth = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_EMAIL_PROTECTION).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_emailprot = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_IPSEC_IKE).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_ike = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_MS_SMARTCARD_LOGON).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_ms_smartcard_logon = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_KP_CODE_SIGNING).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_code_signing = true;
                } else if (Asn1ObjectId.forOid(
                    Asn1ObjectId.ID_PKINIT_KP_KDC).getId()
                    .equals(certProfExtKeyUsg.getOid())) {
                    eku_sign_kdc_resp = true;
                }
            }
            defaultEntryMap.put("eku_ocspsign", eku_ocspsign);
            defaultEntryMap.put("eku_timestampsign", eku_timestampsign);
            defaultEntryMap.put("eku_trustedlistsign", eku_trustedlistsign);
            defaultEntryMap.put("eku_tlsserverauth", eku_tlsserverauth);
            defaultEntryMap.put("eku_tlsclientauth", eku_tlsclientauth);
            defaultEntryMap.put("eku_emailprot", eku_emailprot);
            defaultEntryMap.put("eku_ike", eku_ike);
            defaultEntryMap.put("eku_ms_smartcard_logon", eku_ms_smartcard_logon);
            defaultEntryMap.put("eku_code_signing", eku_code_signing);
            defaultEntryMap.put("eku_sign_kdc_resp", eku_sign_kdc_resp);
        }

        defaultEntryMap.put("isdefaultprofile", certProfile.isDefaultProfile());

        return defaultEntryMap;
    }

    /**
     * Converts the given CrtProfExpiryWrn to a map.
     *
     * @param expiryWarn The certificate profile expiry warning entity.
     * @return A map with certificate profile expiry warning data.
     */
    protected static Map<String, Object> toMap(CrtProfExpiryWrn expiryWarn) {
        Map<String, Object> map = toMap((Entity) expiryWarn);

        // Both warn flags must be non-null; they are unboxed.
        map.put("warncertholder-checked", expiryWarn.getWarnCertHolder().booleanValue() ? "checked" : "");
        map.put("warnregistauth-checked", expiryWarn.getWarnRegistAuth()
            .booleanValue() ? "checked" : "");
        // convert minutes to days
        long warnBeforeDays = expiryWarn.getWarnBeforeMinutes().longValue() / 1440L;
        // 1440 minutes per day, truncated, e.g. 4320 gives "3" and 2000 gives "1".
        map.put("daysbeforeexpiry", Long.toString(warnBeforeDays));

        return map;
    }

    /**
     * Converts the given smartcard certificate profile to a simple data map.
     *
     * @param scCertProfile The smartcard certificate profile entity.
     * @return A map with smartcard certificate profile data.
     */
    protected static Map<String, Object> toMap(SmartCrdCertProf scCertProfile) {
        return toMap((Entity) scCertProfile);
    }

    /**
     * Converts the given smartcard profile to a data map.
     *
     * @param smartcardProfile The smartcard profile entity.
     * @return A map with smartcard profile data.
     */
    protected Map<String, Object> toMap(SmartcardProfile smartcardProfile) {
        Map<String, Object> map = toMap((Entity) smartcardProfile);

        putActiveStatus(smartcardProfile.getActive(), map);

        return map;
    }

    /**
     * Converts the given RegAuthPinLetter to a data map.
     *
     * @param pinLetter The RegAuthPinLetter entity.
     * @return A map with RegAuthPinLetter data.
     */
    protected static Map<String, Object> toMap(RegAuthPinLetter pinLetter) {
        Map<String, Object> defaultEntryMap = new HashMap<>();

        if (pinLetter == null) {
            defaultEntryMap.put("regauthpinletterid", null);
            defaultEntryMap.put("regauthpinlettername", null);
            defaultEntryMap.put("regauthpinletterfilename", null);
        } else {
            defaultEntryMap.put("regauthpinletterid", pinLetter
                .getId());
            defaultEntryMap.put("regauthpinlettername", pinLetter.getName());
            defaultEntryMap.put("regauthpinletterfilename",
                pinLetter.getFileName());
        }
        return defaultEntryMap;
    }

    /**
     * Converts the given registration authority to a data map.
     *
     * @param regAuth        The RegistAuth entity.
     * @param extLdapDirDrsa The object list leading to ExtLdapDir relations. Optional, may be null.
     * @param certProfsDrsa  The object list leading to CertProfile relations. Optional, may be null.
     * @return A map with RegistAuth data.
     */
    protected Map<String, Object> toMap(RegistAuth regAuth,
                                        List<RegAuthExtLdapDr> extLdapDirDrsa,
                                        List<RegAuthCrtProf> certProfsDrsa) {
        Map<String, Object> map = toMap(regAuth);

        putActiveStatus(regAuth.getActive(), map);

        // A missing list yields an empty list, never null.
        map.put("extldapdirid", CollectionHelpers.isNotEmpty((Collection) extLdapDirDrsa) ? (List) extLdapDirDrsa.stream()
            .map(RegAuthExtLdapDr::getExtLdapDirId)
            .collect(Collectors.toList())
            : Collections.emptyList());
        map.put("certprofid", CollectionHelpers.isNotEmpty((Collection) certProfsDrsa) ? (List) certProfsDrsa.stream()
            .map(RegAuthCrtProf::getCertProfileId)
            .collect(Collectors.toList())
            : Collections.emptyList());
        return map;
    }

    /**
     * Converts the given smartcard to a data map.
     * <ul>
     *                  <li>securityofficerpin: The security officer pin, decrypted if stored encrypted.</li>
     *                  <li>smartcardisactive: True iff the smartcard state is active.</li>
     *                  <li>smartcardisretired: True iff the smartcard state is retired.</li>
     *                  <li>scstatustext: String representation of the smartcard state.</li>
     *                  <li>smartcardsecsignid: The connected SecSignID of the user.</li>
     *              </ul>
     *
     * @param smartcard  The smartcard entity.
     * @param connection The open database connection.
     * @return A map with smartcard data.
     */
    protected Map<String, Object> toMap(Smartcard smartcard, Connection connection) {
        Map<String, Object> map = toMap(smartcard);

        String securityOfficerPin = smartcard.getSecurityOfficerPin();
        // The map carries the decrypted security officer PIN when it is stored encrypted.
        if (smartcard.isPinEncrypted()) {
            securityOfficerPin = CryptoUtils.decrypt(securityOfficerPin);
        }
        map.put("securityofficerpin", securityOfficerPin);

        // The status must be non-null. Status 1 is active and 3 is retired; any other value is
        // neither.
        final boolean smartCardIsActive = smartcard.getStatus()
            .longValue() == 1L;
        final boolean smartCardIsRetired = smartcard.getStatus()
            .longValue() == 3L;
        // Additional boolean flag
        map.put("smartcardisactive", smartCardIsActive);

        // Additional boolean flag
        map.put("smartcardisretired", smartCardIsRetired);

        // Additional status text
        String statusCodeMessageKey = smartCardIsActive
            ? "10000247"
            : smartCardIsRetired
            ? "10000246"
            : "10000245";
        map.put("scstatustext", translate(statusCodeMessageKey));

        SecSignIdDao dao = new SecSignIdDao(RequestContext.getInstance(), getDaoSettings());
        // A failed lookup is logged and leaves "smartcardsecsignid" absent.
        try {
            SecSignID secSignID = dao.findByUserIdId(smartcard.getUserIdId(), connection);
            // Also add the attached SecSignID
            map.put("smartcardsecsignid", secSignID.getUserName());
        } catch (Exception exc) {
            Log.error("Could not look up the SecSign ID of the smartcard with ID "
                + smartcard.getId() + ": "
                + exc.getMessage());
            Log.error(exc);
        }
        return map;
    }

    /**
     * Converts the given smartcardIdProf to a simple data map.
     *
     * @param smartcardIdProf The smartcard identity profile entity.
     * @return A map with smartcard identity profile data.
     */
    protected Map<String, Object> toMap(SmartcardIdProf smartcardIdProf) {
        Map<String, Object> map = toMap((Entity) smartcardIdProf);

        final boolean smartCardIsActive = smartcardIdProf.getStatus().longValue() == 1L;
        final boolean smartCardIsRetired = smartcardIdProf.getStatus().longValue() == 3L;
        map.put("smartcardisactive", smartCardIsActive);
        map.put("smartcardisretired", smartCardIsRetired);
        // Additional status text
        String statusCodeMessageKey = smartCardIsActive
            ? "10000247"
            : smartCardIsRetired
            ? "10000246"
            : "10000245";
        map.put("scstatustext", translate(statusCodeMessageKey));

        return map;
    }

    /**
     * Converts the given CertSignReq to a data map.
     *
     * @param csr The CertSignReq entity.
     * @return A map with CertSignReq data.
     */
    protected static Map<String, Object> toMap(CertSignReq csr) {
        return toMap((Entity) csr);
    }

    /**
     * Converts the given RemoteSigProv to a data map.
     *
     * @param remoteSigProv The RemoteSigProv entity.
     * @return A map with RemoteSigProv data.
     */
    protected Map<String, Object> toMap(RemoteSigProv remoteSigProv) {
        Map<String, Object> map = toMap((Entity) remoteSigProv);

        if (remoteSigProv.getSoftSignUnit() != null) {
            // Set SoftSignUnit holder name
            map.put("signunitname", remoteSigProv.getSoftSignUnit());
        } else {
            map.put("signunitname", null);
        }

        putActiveStatus(remoteSigProv.getActive(), map);
        // remove account data from dashboard
        map.remove("partneraccount");
        map.remove("partneraccountpwd");
        map.remove("httpbasicauthuser");
        map.remove("httpbasicauthpwd");

        // The type ID must be non-null; it is unboxed for the icon lookup.
        Long type = remoteSigProv.getTypeId();
        map.put("remsigtype", RemSigProvTypes
            .getTypeName(type));
        map.put("remotesigprovname", remoteSigProv.getName());
        // Additional value for UI
        map.put("remotesigprovicon", RemoteSigProvHandler.getIcon(
            type.intValue()));

        if (remoteSigProv.getTypeId()
            .intValue() == 5) {
            // Add DSA signature URL
            map.put("dsasignurl", remoteSigProv.getDsaSignUrl());
        }

        String identityVerifierName = remoteSigProv.getName();
        // An empty provider name falls back to the type name.
        if (StringUtils.isEmpty(identityVerifierName)) {
            identityVerifierName = RemSigProvTypes.getTypeName(remoteSigProv.getTypeId());
        }
        map.put("identityverifierid", remoteSigProv.getId());
        map.put("identityverifiername", identityVerifierName);
        map.put("identityverifier", RemSigProvTypes
            .getTypeName(remoteSigProv.getTypeId()));
        map.put("identityverifiertype", remoteSigProv.getTypeId());
        map.put("identityverifiericon", RemoteSigProvHandler.getIcon(
            remoteSigProv.getTypeId().intValue()));
        map.put("identityverifierurl", null);

        return map;
    }

    /**
     * Converts the given CertServiceMgr to a data map.
     *
     * @param csm The CertServiceMgr entity.
     * @return A map with CertServiceMgr data.
     */
    protected Map<String, Object> toMap(CertServiceMgr csm) {
        Map<String, Object> map = toMap((Entity) csm);

        putActiveStatus(csm.getActive(), map);

        Long type = csm.getTypeId();
        map.put("csm-type", CertServiceMgrTypes
            .getName(type));
        // Additional value for UI
        map.put("csm-icon", CertServiceMgrIcons.getIcon(
            type.intValue()));
        return map;
    }

    /**
     * Converts the given signature image entry to a data map.
     *
     * @param sigImg The SigImg entity.
     * @return A map with SigImg data.
     */
    protected static Map<String, Object> toMap(SigImg sigImg) {
        Map<String, Object> defaultEntryMap = new HashMap<>();
        // The MIME type is detected from the image data itself.
        if (sigImg.getImageData() != null) {
            defaultEntryMap.put("sigimagebase64", sigImg.getImageData());
            defaultEntryMap.put("sigimagemimetype", ImageMimeTypes
                .detect(sigImg.getImageData()));
        } else {
            defaultEntryMap.put("sigimagebase64", null);
            defaultEntryMap.put("sigimagemimetype", null);
        }

        defaultEntryMap.put("sigimagetext", sigImg.getText());

        // Add other simple fields
        defaultEntryMap.put("sigimagetypeid", sigImg.getSigImgTypeId());
        defaultEntryMap.put("datecreated", sigImg
            .getDateCreated());
        defaultEntryMap.put("modifiedby", sigImg.getModifiedBy());
        defaultEntryMap.put("fixed", sigImg.isFixed());
        defaultEntryMap.put("id", sigImg.getId());
        return defaultEntryMap;
    }

    /**
     * Converts a UserCertificate to a map with additional information about the
     * certificate content. <p><b>Important:</b> The map may contain also the certificate
     * bytes.</p>
     *
     * @param userCert The UserCertificate entity.
     * @param summary  True for a summary whereas false also returns the binary data.
     * @return A map with the user certificate data.
     */
    protected static Map<String, Object> toMap(UserCertificate userCert, boolean summary) throws RestException {
        Map<String, Object> map = toMap(userCert);
        // "id" is replaced by the certificate hash.
        map.put("id", userCert.getHashCertificate());

        map.put("softsignunitid", userCert
            .getSoftSignUnitId());

        byte[] cert = userCert.getCertificate();

        CertificateParser parser;
        try {
            // Unlike the SoftSignUnit conversion, a certificate that cannot be parsed fails the
            // whole conversion.
            parser = new CertificateParser(cert);
        } catch (Exception e) {
            Log.error(e);
            throw new RestException("Cannot parse the user certificate to render for the dashboard: " + e.getMessage(), e);
        }
        parser.setRevocationDate(userCert.getRevocationDate());
        putCertificateInfo(parser, summary, map);
        // Source ID 2 marks a smartcard certificate; a null source ID gives false.
        map.put("issmartcard", Long.valueOf(2L).equals(userCert.getUserCertSourceId()));

        return map;
    }

    private static void putCertificateInfo(CertificateParser parser, boolean summary, Map<String, Object> map) {
        if (parser == null) {
            return;
        }

        // The serial is hex without leading zeros, e.g. 255 gives "ff".
        map.put("certserialnumber", parser.getSerialNumber().toString(16));
        if (parser.getSubject() != null) {
            map.put("certsubject", parser.getSubject().toDisplayString());
        } else {
            map.put("certsubject", null);
        }
        if (parser.getIssuer() != null) {
            map.put("certissuer", parser.getIssuer().toDisplayString());
        } else {
            map.put("certissuer", null);
        }
        map.put("certvalidnotbefore", parser.getNotBefore());
        map.put("certvalidnotafter", parser.getNotAfter());

        Date certRevocationDate = parser.getRevocationDate();
        map.put("certrevocationdate", certRevocationDate);

        if (parser.getNotAfter() != null && parser.getNotBefore() != null) {
            Date currentTime = new Date();
            // A revocation only counts once its date has passed; a future revocation date still
            // leaves the certificate valid.
            boolean isRevoked = certRevocationDate != null && currentTime.after(certRevocationDate);

            map.put("certexpired", currentTime.compareTo(parser.getNotAfter()) > 0);
            // Valid means strictly after notBefore and strictly before notAfter, and not revoked.
            map.put("isvalid", !isRevoked && parser.getNotAfter().after(currentTime) && parser.getNotBefore().before(currentTime));
        } else {
            // Missing validity dates are reported as expired and invalid.
            map.put("certexpired", Boolean.TRUE);
            map.put("isvalid", Boolean.FALSE);
        }

        if (!summary) {
            try {
                byte[] certBytes = parser.getEncoded();
                map.put("certificate", certBytes);
                map.put("certstring", parser.toString());
                map.put("pemcert", Base64Util.toPem(certBytes));
            } catch (Exception e) {
                Log.error(e);
                map.put("certificate", null);
                // On an encoding failure, "pemcert" holds the error message and "certstring" is
                // absent.
                map.put("pemcert", e.getMessage());
            }
        }
    }

    /**
     * Converts the given smartcard history to a simple data map.
     * Adds the secsignid of the smartcard owner and of the user who triggered
     * the action, and a text of the action in the field smartcardactionstr.
     *
     * @param smartcardHstr The smartcard history entity.
     * @param connection    The open database connection.
     * @return A map with smartcard history data.
     */
    protected Map<String, Object> toMap(SmartcardHistory smartcardHstr,
                                        Connection connection) {
        Map<String, Object> defaultEntryMap = toMap(
            smartcardHstr);

        SecSignIdDao dao = new SecSignIdDao(RequestContext.getInstance(), getDaoSettings());
        // Both lookups share one try block, so a failed owner lookup also skips the trigger
        // lookup.
        try {
            SecSignID scOwnerID = dao.findByUserIdId(smartcardHstr.getOwnerUserIdId(),
                connection);
            defaultEntryMap.put("ownersecsignid", scOwnerID.getUserName());
            SecSignID trigSecSignID = dao.findByUserIdId(smartcardHstr.getTriggerUserIdId(),
                connection);
            defaultEntryMap.put("triggersecsignid", trigSecSignID.getUserName());
        } catch (Exception exc) {
            Log.error("Could not look up a SecSign ID of the smartcard history "
                + "event with ID "
                + smartcardHstr.getId() + ": "
                + exc.getMessage());
            Log.error(exc);
        }

        String smartcardActionStr;
        // Action IDs 1 to 8 map to fixed text keys; any other ID uses the default text.
        switch (smartcardHstr.getActionId()
            .intValue()) {
            case 1:
                smartcardActionStr = "10000266";
                break;
            case 2:
                smartcardActionStr = "10000267";
                break;
            case 3:
                smartcardActionStr = "10000268";
                break;
            case 4:
                smartcardActionStr = "10000269";
                break;
            case 5:
                smartcardActionStr = "10000270";
                break;
            case 6:
                smartcardActionStr = "10000271";
                break;
            case 7:
                smartcardActionStr = "10000274";
                break;
            case 8:
                smartcardActionStr = "10000273";
                break;
            default:
                smartcardActionStr = "10000272";
                break;
        }
        defaultEntryMap.put("smartcardactionstr", translate(smartcardActionStr));

        return defaultEntryMap;
    }

    /**
     * Sets the active value and the status text message to the given data map.
     *
     * @param activeFlag The active flag.
     * @param data       The data map to add the values (must not be null).
     * @return True iff active is true.
     */
    protected boolean putActiveStatus(Boolean activeFlag, Map<String, Object> data) {
        // A null flag counts as inactive. "active" is stored as a Long, 1 or 0.
        boolean active = BooleanUtils.isTrue(activeFlag);
        if (active) {
            data.put("active", 1L);
            data.put("statustext", translate("50010793"));
        } else {
            data.put("active", 0L);
            data.put("statustext", translate("50011168"));
        }
        return active;
    }

    /**
     * Adds a parsed phone number to a map.
     *
     * @param rawPhoneNumber The raw phone number string.
     * @param prefix         The prefix of the fields.
     * @param map            The map to add the values to.
     */
    protected static void putPhoneNumber(String rawPhoneNumber, String prefix, Map<String, Object> map) {
        if (StringUtils.isEmpty(rawPhoneNumber)) {
            map.put(prefix, null);
            map.put(prefix + "formatted", null);
            map.put(prefix + "countrycode", null);
            map.put(prefix + "countrycodewithplus", null);
            map.put(prefix + "trailing", null);
            map.put(prefix + "regioncode", null);
        } else {
            // A number that cannot be parsed is shown with "0" placeholder values. All six keys
            // are always set.
            PhoneNumber number = PhoneNumberParser.parse(rawPhoneNumber);
            if (number == null) {
                number = new PhoneNumber("0", 0, "0", "0");
            }
            map.put(prefix, number.getNumber());
            map.put(prefix + "formatted", number.getFormatted());
            map.put(prefix + "countrycode", number.getCountryCode());
            // The country code is prefixed with "+".
            map.put(prefix + "countrycodewithplus", "+" + number.getCountryCode());
            map.put(prefix + "trailing", number.getTrailing());
            map.put(prefix + "regioncode", number.getRegionCode());
        }
    }

    /**
     * Converts the given group to a data map.
     *
     * @param usergroup  The usergroup entity.
     * @param usergDao   The usergroup database access object.
     * @param idResolver The external user group id resolver.
     * @param connection The open database connection.
     * @return A map with group data.
     */
    protected static Map<String, Object> toMap(UserGroup usergroup, UserGroupDao usergDao,
                                               ExtUserGroupIdResolver idResolver,
                                               Connection connection) throws SQLException, ServiceException {
        Map<String, Object> map = toDefaultMap(usergroup);

        Map dataProcesses = usergroup.getDataProcesses();
        final Map<String, Object> dataProcessListmap = new HashMap<>();
        if (dataProcesses != null) {
            // The raw map is read as DataProcess keys with ProcessAccess values. Entries are keyed
            // by the data process ID as a string.
            dataProcesses.forEach((BiConsumer<DataProcess, ProcessAccess>) (key, value) -> {
                Map<String, Object> processMap = toDefaultMap(key);
                processMap.put("includechildren", value.getIncludeChildren());
                dataProcessListmap.put(key.getId().toString(), processMap);
            });
        }
        map.put("dataprocess", dataProcessListmap);

        final Map dataItems = usergroup.getDataItems();
        final Map<String, Object> dataItemListmap = new HashMap<>();
        if (dataItems != null) {
            for (DataItem key : (Set<DataItem>) dataItems.keySet()) {
                Map<String, Object> dataItemMap = toDefaultMap(key);
                dataItemListmap.put(key.getId()
                    .toString(), dataItemMap);
            }
        }
        map.put("dataitem", dataItemListmap);
        if (usergDao != null) {
            Long[] members = usergDao.getMemberIds(usergroup.getId(), connection);
            // The counts are stored as Long; a missing DAO or a null result gives 0.
            map.put("nummembers", members != null ? (long) members.length : 0L);
        } else {
            map.put("nummembers", 0L);
        }

        if (idResolver != null) {
            List externUserGroups = idResolver
                .getExtUserGroupIds(usergroup.getId(), connection);
            map.put("numextusergroups", externUserGroups != null
                ? (long) externUserGroups.size() : 0L);
        } else {
            map.put("numextusergroups", 0L);
        }
        return map;
    }

    /**
     * Converts the given generic group to a data map.
     *
     * @param usergroup        The generic usergroup entity.
     * @param genericUsergrDao The generic usergroup database access object.
     * @param connection       The open database connection.
     * @return A map with group data.
     */
    protected static Map<String, Object> toMap(GenericUserGroup usergroup, GenericUserGroupDao genericUsergrDao,
                                               Connection connection) {

        Map<String, Object> defaultEntryMap = new HashMap<>();
        defaultEntryMap.put("id", usergroup.getId());
        defaultEntryMap.put("name", usergroup.getGroupName());

        // Specific names
        defaultEntryMap.put("genusergroupname", usergroup.getGroupName());

        defaultEntryMap.put(
            "genusergrouptypeid", usergroup
                .getTypeId());
        defaultEntryMap.put("genusergrouptypename", GenericGroupTypeNames.getName(
            usergroup.getTypeId().intValue()));

        Entity referenceEntity;
        try {
            referenceEntity = genericUsergrDao.getReferencedGroup(usergroup, connection);
        } catch (Exception e) {
            Log.error("Could not get the referenced local or external usergroup for the generic group "
                + usergroup.getId() + ": " + e.getMessage());
            Log.error(e);
            referenceEntity = null;
        }

        defaultEntryMap.put("referenceid", usergroup.getReferenceId());
        if (referenceEntity == null) {
            defaultEntryMap.put("referencename", null);
        } else {
            defaultEntryMap.put("referencename", referenceEntity.getName());
        }

        return defaultEntryMap;
    }

    /**
     * Converts the given external group to a data map.
     *
     * @param extUsergroup    The external usergroup entity.
     * @param extUsergroupDao The external usergroup database access object.
     * @param connection      The open database connection.
     * @return A map with group data.
     */
    protected static Map<String, Object> toMap(ExtUserGroup extUsergroup, ExtUserGroupDao extUsergroupDao, Connection connection) {

        Map<String, Object> defaultEntryMap = new HashMap<>();
        defaultEntryMap.put("id", extUsergroup.getId());

        // Add type
        defaultEntryMap.put("extusergrouptypeid", extUsergroup.getTypeId());
        defaultEntryMap.put("extusergrouptypename", ExtUserGroupTypeNames.getName(extUsergroup.getTypeId().intValue()));
        defaultEntryMap.put("name", extUsergroup.getName());
        defaultEntryMap.put("extusergroupname", extUsergroup.getName());

        List<Long> userGroupIds = null;
        try {
            userGroupIds = new ExtUserGroupIdResolver(RequestContext.getInstance(), null).resolveGroupIds(extUsergroup.getId(), connection);
        } catch (SQLException e) {
            Log.error(e);
        }
        defaultEntryMap.put("usergroupids", userGroupIds);

        ExtUserGroupProvider extUserGroupPropv = null;
        try {
            extUserGroupPropv = extUsergroupDao.getProvider(extUsergroup, connection);
        } catch (Exception e) {
            Log.error(e);
        }

        defaultEntryMap.put("extusergroupprovid", extUsergroup.getProviderId());

        if (extUserGroupPropv == null) {
            defaultEntryMap.put("extusergroupprovname", null);
        } else {
            defaultEntryMap.put("extusergroupprovname", extUserGroupPropv.getName());
        }
        return defaultEntryMap;
    }

    /**
     * Converts the given UserGroupIpRange to a data map.
     *
     * @param usergroup The usergroup IP range entity.
     * @return A map with UserGroupIpRange data.
     */
    protected static Map<String, Object> toMap(UserGroupIpRange usergroup) {
        return toMap((Entity) usergroup);
    }

    /**
     * Converts the given userStatus to a data map.
     *
     * @param userStatus     The user status entity.
     * @param reqContext     The request context to get connectivity information.
     * @param connection     The opened database connection.
     * @param resolveUserIds True to add the names of the users who changed and confirmed the status.
     * @return A map with UserStatus data.
     */
    protected Map<String, Object> toMap(UserStatus userStatus, RequestContext reqContext,
                                        Connection connection, boolean resolveUserIds) {
        return toMap(userStatus, reqContext, connection, resolveUserIds, null);
    }

    /**
     * Converts the given userStatus to a data map.
     *
     * @param userStatus     The user status entity.
     * @param reqContext     The request context to get connectivity information.
     * @param connection     The opened database connection.
     * @param resolveUserIds True to add the names of the users who changed and confirmed the status.
     * @param usersMap       The container to collect user data. May be null.
     * @return A map with UserStatus data.
     */
    protected Map<String, Object> toMap(UserStatus userStatus, RequestContext reqContext, Connection connection, boolean resolveUserIds, Map<Long, Entity> usersMap) {
        Map<String, Object> dataContainer = new HashMap<>();
        // Add status
        Long userStatusType = userStatus
            .getUserStatusTypeId();
        dataContainer.put("useridid", userStatus
            .getUserIdId());
        dataContainer.put("statustypeid", userStatusType);
        dataContainer.put("statuschangedescr", userStatus
            .getStatusDescription());
        dataContainer.put("statuschangedate", userStatus
            .getStatusChangeDate());

        // Raw user IDs are stored under "statuschangedby" and "statusconfirmedby". With
        // resolveUserIds these are replaced by display names, because prefix "status" plus label
        // "changedby" gives the same key. The "...useridid" keys keep the raw IDs.
        dataContainer.put("statuschangedby", userStatus
            .getModifiedBy());
        dataContainer.put("statuschangedbyuseridid", userStatus.getModifiedBy());
        dataContainer.put("statusconfirmedby", userStatus.getConfirmedBy());
        dataContainer.put("statusconfirmedbyuseridid", userStatus.getConfirmedBy());

        // Add status text string
        String statusMsg = null;
        if (userStatusType != null) {
            statusMsg = UserStatus.getUserStatusAsString(
                userStatusType.intValue());
        }
        dataContainer.put("statustext", statusMsg);

        if (resolveUserIds) {
            // get user mapping
            Map<String, Object> userIDMappings = resolveUserNames(new Long[]{userStatus.getModifiedBy(), userStatus.getConfirmedBy()},
                new String[]{"changedby", "confirmedby"}, "status", usersMap, reqContext, connection);
            // putAll runs last so that the resolved names overwrite the raw IDs. The profile keys,
            // e.g. "changedbyprofile", carry no prefix.
            dataContainer.putAll(userIDMappings);
        }
        return dataContainer;
    }

    /**
     * Converts the given history entry to a data map.
     *
     * @param exportHstr The export history entry.
     * @param reqContext The request context to get connectivity information.
     * @param connection The opened database connection.
     * @param usersMap   The container to collect user data. May be null.
     * @return A map with export history entry data.
     */
    protected Map<String, Object> toMap(BBSExportHstry exportHstr, RequestContext reqContext, Connection connection, Map<Long, Entity> usersMap) {
        Map<String, Object> dataContainer = new HashMap<>();
        dataContainer.put("datecreated", exportHstr.getDateCreated());
        dataContainer.put("personid", exportHstr.getPersonId());
        dataContainer.put("clientid", exportHstr.getClientId());
        dataContainer.put("firstname", exportHstr.getFirstName());
        dataContainer.put("lastname", exportHstr.getLastName());
        dataContainer.put("email", exportHstr.getEmail());
        dataContainer.put("address1", exportHstr.getAddress1());
        dataContainer.put("address2", exportHstr.getAddress2());

        dataContainer.put("co", exportHstr.getCo());
        dataContainer.put("city", exportHstr.getCity());
        dataContainer.put("zip", exportHstr.getZip());
        dataContainer.put("state", exportHstr.getState());
        dataContainer.put("country", exportHstr.getCountry());

        putActiveStatus(exportHstr.getActive(), dataContainer);
        dataContainer.put("errormsg", exportHstr.getErrorMsg());
        dataContainer.put("firstletter", exportHstr.getFirstLetter());

        // With a null prefix the keys are "user", "exportedby" and "confirmedby", plus
        // "userprofile", "exportedbyprofile" and "confirmedbyprofile".
        Map<String, Object> userIDMappings = resolveUserNames(new Long[]{exportHstr.getUserIdId(),
                exportHstr.getExportedBy(), exportHstr.getConfirmedBy()},
            new String[]{"user", "exportedby", "confirmedby"}, null, usersMap, reqContext, connection);
        dataContainer.putAll(userIDMappings);

        return dataContainer;
    }

    /**
     * Converts the given history entry to a data map.
     *
     * @param trHstr     The history entry.
     * @param reqContext The request context to get connectivity information.
     * @param connection The opened database connection.
     * @param usersMap   The container to collect user data. May be null.
     * @return A map with history entry data.
     */
    protected Map<String, Object> toMap(TransRelHstry trHstr, RequestContext reqContext, Connection connection, Map<Long, Entity> usersMap) {
        Map<String, Object> dataContainer = new HashMap<>();
        dataContainer.put("tppname", trHstr.getTppName());
        dataContainer.put("resturlendpoint", trHstr.getRestUrlEndpoint());
        dataContainer.put("datecreated", trHstr.getDateCreated());

        dataContainer.put("releasedate", trHstr.getReleaseDate());
        dataContainer.put("accepted", trHstr.getAccepted());

        Map<String, Object> userIDMappings = resolveUserNames(new Long[]{trHstr.getUserIdId(), trHstr.getApiUserIdId()},
            new String[]{"user", "apiuser"}, null, usersMap, reqContext, connection);
        dataContainer.putAll(userIDMappings);

        return dataContainer;
    }

    protected static Map<String, Object> toMap(SchedulePeriod schedBackup) {
        Map<String, Object> map = toDefaultMap((Entity) schedBackup);
        map.put("scheduleid", schedBackup.getScheduleId());
        map.put("startday", schedBackup.getStartDay());
        map.put("starthour",
            schedBackup.getStartHour());
        map.put("startmin", schedBackup.getStartMinute());
        map.put("endday", schedBackup.getEndDay());
        map.put("endhour", schedBackup.getEndHour());
        map.put("endmin", schedBackup.getEndMinute());
        // A null interval is reported as 0.
        if (schedBackup.getInterval() == null) {
            map.put("interval", 0);
        } else {
            map.put("interval", schedBackup
                .getInterval());
        }
        return map;
    }

    protected static Map<String, Object> toDotNameMap(Entity privPrinc) {
        Map<String, Object> map = toDefaultMap(privPrinc);
        map.put("dotname", privPrinc.getDotName());
        return map;
    }

    /**
     * Converts the given <code>ExtLdapDir</code> to a map.
     *
     * @param dir The <code>ExtLdapDir</code> object.
     * @return The map object containing the table fields of the given
     * <code>ExtLdapDir</code> object.
     */
    protected Map<String, Object> toMap(ExtLdapDir dir) {
        Map<String, Object> map = toMap((Entity) dir);

        map.put("uc_secsigncreation", dir.isSecSignCreation());

        map.put("required_usergroup_accountcreation", dir.getRequiredUserGroup(6));
        map.put("uc_checkusergroup_accountcreation", dir.isCheckUserGroupAccountCreation());

        map.put("uc_samlloginldap", dir.isSamlLoginLdap());

        map.put("uc_dashboardlogin", dir.isDashboardLogin());
        map.put("uc_dashboardlogin_usergroup", dir.getRequiredUserGroup(3));

        map.put("uc_restloginldap", dir.isRestLoginLdap());
        map.put("uc_restloginldap_usergroup", dir.getRequiredUserGroup(10));

        map.put("uc_getprofiledata", dir.isGetProfileData());
        map.put("uc_getprofiledata_usergroup", dir.getRequiredUserGroup(5));

        map.put("uc_enrollmentldap", dir.isEnrollmentLdap());
        map.put("uc_enrollmentldap_usergroup", dir.getRequiredUserGroup(12));

        map.put("uc_ltaaccess", dir.isLtaAccess());
        map.put("uc_ltaaccess_usergroup", dir.getRequiredUserGroup(11));

        map.put("required_usergroup_remotesig", dir.getRequiredUserGroup(7));
        map.put("uc_checkusergroup_remotesig", dir.isCheckUserGroupRemoteSig());

        map.put("required_usergroup_localsig", dir.getRequiredUserGroup(8));
        map.put("uc_checkusergroup_localsig", dir.isCheckUserGroupLocalSig());

        map.put("required_usergroup_docusigndsasig", dir.getRequiredUserGroup(13));
        map.put("uc_checkusergroup_docusigndsasig", dir.isCheckUserGroupDocuSignDsaSig());

        map.put("uc_signatureportal_signer", dir.isSignaturePortalSigner());
        map.put("uc_signatureportal_signer_usergroup", dir.getRequiredUserGroup(14));

        putActiveStatus(dir.getActive(), map);

        return map;
    }

    /**
     * Converts the given <code>CryptoAlg</code> to a map.
     *
     * @param cryptoAlg The <code>CryptoAlg</code> object.
     * @return The map object containing the table fields of the given
     * <code>CryptoAlg</code> object.
     */
    protected static Map<String, Object> toMap(CryptoAlg cryptoAlg) {
        Map<String, Object> map = toDefaultMap(cryptoAlg);
        // Set in addition the bit length
        map.put("bitlen", cryptoAlg.getBitLength());
        map.put("toBeUsedUntil", cryptoAlg
            .getToBeUsedUntil());
        map.put("toBeUsedUntilTrSrv", cryptoAlg
            .getToBeUsedUntilTrSrv());

        // Month 0 is January. Both bounds are in the JVM default time zone.
        Date minDate = new GregorianCalendar(1902, 0, 1).getTime();
        Date maxDate = new GregorianCalendar(9998, 0, 1).getTime();
        Date evidenceVldtyEndDate = cryptoAlg.getEvidenceValueUntil();
        // mark undefined dates, dates after the max date with "R" and dates before the min date with "-"
        map.put("evidenceValueUntil",
            evidenceVldtyEndDate == null ? "<undefined>"
                : evidenceVldtyEndDate.after(maxDate) ? "R"
                : evidenceVldtyEndDate.before(minDate) ? "-"
                : evidenceVldtyEndDate);
        map.put("oid", cryptoAlg.getOid());
        map.put("oidstr", OidUtil.toDisplayString(
            cryptoAlg.getOid()));

        return map;
    }

    /**
     * Converts the given <code>SamlServiceProv</code> to a map.
     *
     * @param sp The <code>SamlServiceProv</code> object.
     * @return The map object containing the table fields of the given
     * <code>SamlServiceProv</code> object.
     */
    protected static Map<String, Object> toMap(SamlServiceProv sp) {
        Map<String, Object> map = toDefaultMap(sp);
        map.put("issuer", sp.getIssuer());
        map.put("consumerurl", sp.getAssertConsumerUrl());

        map.put("relaystateidp", sp.getRelayStateIdpInit());
        map.put("srcattrname", sp.getNameIdSrcAttrName());
        map.put("audiencerestrict", sp.getAudienceRestrict());
        map.put("authncontext", sp.getAuthnContextClsRef());
        map.put("softkeyid", sp.getSignUnitId());
        map.put("extldapdirid", sp.getNameIdExtLdapDirId());
        map.put("attrfrmttype", sp.getNameIdFormatId());
        map.put("hashalg", sp.getHashAlg());
        // The key is only set for TRUE, and holds the string "true"; otherwise it is absent.
        if (Boolean.TRUE.equals(sp.getAllUsersAllowed())) {
            map.put("allusersallowed", Boolean.TRUE.toString());
        }
        // default is off
        String pssPaddingFlag = "off";
        if (Boolean.TRUE.equals(sp.getRsaPss())) {
            pssPaddingFlag = "on";
        }
        map.put("psspadding", pssPaddingFlag);
        return map;
    }

    /**
     * Converts the given <code>PinTanAdmin</code> to a map.
     *
     * @param pinAdmObj     The <code>PinTanAdmin</code> object.
     * @param policyTypeObj The policy type entity (may be null).
     * @return The map object containing the table fields of the given
     * <code>PinTanAdmin</code> object.
     */
    protected static Map<String, Object> toMap(PinTanAdmin pinAdmObj, PolicyType policyTypeObj) {
        Map<String, Object> map = toDefaultMap(pinAdmObj);
        if (policyTypeObj != null) {
            // Add the description
            map.put("description", policyTypeObj.getDescription());
        }
        // add/replace orgid and policytypeid
        map.put("orgid", pinAdmObj.getOrgId());
        map.put("policytypeid", pinAdmObj.getPolicyTypeId());
        // Add some special values
        map.put("accountactivateflag", pinAdmObj.getAccountActivateFlag());
        map.put("locklimit", pinAdmObj.getLockLimit());
        map.put("locklimitoverall", pinAdmObj.getLockLimitOverall());
        map.put("locklimitkeyexchange", pinAdmObj.getLockLimitKeyExchange());
        map.put("minaccountlength", pinAdmObj.getMinAccountLength());
        map.put("maxaccountlength", pinAdmObj.getMaxAccountLength());
        map.put("minlength", pinAdmObj.getMinLength());
        map.put("maxlength", pinAdmObj.getMaxLength());
        map.put("minnumdigits", pinAdmObj.getMinNumDigits());
        map.put("minnumlowercase", pinAdmObj.getMinNumLowercase());
        map.put("minnumuppercase", pinAdmObj.getMinNumUppercase());
        map.put("minnumspecialchar", pinAdmObj.getMinNumSpecialChar());
        if (StringUtils.isEmpty(pinAdmObj.getAllowedChars())) {
            // An empty setting is shown with a default set of allowed special characters.
            map.put("allowedchars", "!%&/=()?#+-");
        } else {
            map.put("allowedchars", pinAdmObj.getAllowedChars());
        }
        map.put("forbiddenchars", pinAdmObj.getForbiddenChars());
        map.put("forbidnames", pinAdmObj.getForbidNames());
        map.put("numericpin", pinAdmObj.getNumericPin());
        map.put("appkeyprotection", pinAdmObj.getAppKeyProtection());
        map.put("allowkeyprotchange", pinAdmObj.getAllowKeyProtChange());
        // The OTP length shown is the minimum PIN length.
        map.put("otplength", pinAdmObj.getMinLength());
        map.put("otpvalidityseconds", pinAdmObj.getOtpValiditySeconds());
        map.put("otpemailrenewalwys", pinAdmObj.getOtpEmailRenewalWys());
        // Add allowed password rules
        map.put("allowdigits", pinAdmObj.getAllowDigits());
        map.put("allowlowercase", pinAdmObj.getAllowLowercase());
        map.put("allowuppercase", pinAdmObj.getAllowUppercase());
        map.put("allowspecialchars", pinAdmObj.getAllowSpecialChars());
        // Add max age... convert minutes to days in interface
        Long maxAgeMins = pinAdmObj.getPinMaxAgeMinutes();
        if (null != maxAgeMins) {
            // Truncated to whole days, e.g. 2000 minutes gives "1". A missing max age gives "".
            long maxAgeDays = maxAgeMins.longValue() / 1440L;
            map.put("pinmaxagedays", Long.toString(maxAgeDays));
        } else {
            map.put("pinmaxagedays", "");
        }
        return map;
    }

    /**
     * Converts the given user IDs to a map with the string representations
     * and profile codes of the users.
     *
     * @param userIdIds   The ids of the users that need to be mapped (id == null are allowed).
     * @param labels      The field names for the users, one per user ID.
     * @param fieldPrefix The prefix of the field name, if null use no prefix.
     * @param userIDmap   The already resolved users, avoiding unneccessary
     *                    requests, may be null.
     * @param reqContext  The request context to get connectivity information.
     * @param connection  The opened database connection.
     * @return A key value map with the user names and profile codes.
     */
    private final Map<String, Object> resolveUserNames(Long[] userIdIds, String[] labels, String fieldPrefix, Map<Long, Entity> userIDmap, RequestContext reqContext, Connection connection) {
        // labels must have at least as many entries as userIdIds. Both keys are preset to null, so
        // a user that fails to resolve keeps null values.
        if (fieldPrefix == null) {
            fieldPrefix = "";
        }
        Map<String, Object> dataContainer = new HashMap<>();
        int i_max = userIdIds.length;
        for (int i = 0; i < i_max; i++) {
            // Use null values if not applicable
            dataContainer.put(labels[i]
                + "profile", null);
            dataContainer.put(fieldPrefix + labels[i], null);
            Long userIdId = userIdIds[i];
            if (userIdId == null) {
                continue;
            }
            try {
                final Entity userObj;
                // userIDmap works as a cache shared across calls. Every resolved entity is added
                // below, so later rows skip the database.
                if (userIDmap != null) {
                    userObj = userIDmap.get(userIdId);
                } else {
                    userObj = null;
                }
                int userType = -1;
                UserId userIdObj = null;
                if (userObj == null) {
                    // getUserId throws for unknown users and for users of another org; the catch
                    // below leaves both keys null.
                    userIdObj = getUserId(userIdId, true, reqContext, connection);
                    checkOrg(userIdObj);
                    userType = userIdObj.getUserIdTypeId().intValue();
                }
                Entity cloneObj;
                // A loaded user of type 17 is shown as a SecSign ID and type 4 as a PIN; any other
                // type uses the UserId itself. For an entity taken from the map, its class decides
                // instead.
                if (userType == 17
                    || (userObj instanceof SecSignID)) {
                    final SecSignID ssidObj;
                    if (userObj != null) {
                        ssidObj = (SecSignID) userObj;
                    } else {
                        SecSignIdDao dao = new SecSignIdDao(reqContext, getDaoSettings());
                        ssidObj = dao.findByUserIdId(userIdId, connection);
                    }
                    dataContainer.put(labels[i]
                        + "profile", SecSignIdProfileCode.getCode(ssidObj.getUserName()));
                    dataContainer.put(fieldPrefix + labels[i], ssidObj.toString());
                    cloneObj = ssidObj;
                } else if (userType == 4
                    || (userObj instanceof Pin)) {
                    final Pin pinObj;
                    if (userObj != null) {
                        pinObj = (Pin) userObj;
                    } else {
                        PinAccountService service = new PinAccountService(reqContext, getDaoSettings());
                        pinObj = service.getPin(connection, userIdId);
                    }
                    dataContainer.put(labels[i]
                        + "profile", PinProfileCode.getCode(pinObj.getId()));
                    dataContainer.put(fieldPrefix + labels[i], pinObj.getName());
                    cloneObj = pinObj;
                } else {
                    if (userObj != null) {
                        userIdObj = (UserId) userObj;
                    }
                    dataContainer.put(labels[i]
                        + "profile", UserIdProfileCode
                        .getCode(userIdId));
                    dataContainer.put(fieldPrefix + labels[i], userIdObj
                        .toString());
                    cloneObj = userIdObj;
                }
                // remember the resolved user
                if (userIDmap != null) {
                    userIDmap.put(userIdId, cloneObj);
                }
            } catch (Exception e) {
                // A failure for one user is logged and the loop continues with the next.
                Log.error(e, "Cannot get UserId for " + labels[i]
                    + " field in user status object.");
            }
        }
        return dataContainer;
    }

    /**
     * Creates a string representation of a userIdId: the PIN name, the SecSign ID username
     * or the string representation of the user ID.
     *
     * @param userIdId   The user ID.
     * @param reqContext The request context.
     * @param connection The open database connection.
     * @return The name of the user; a text in brackets if userIdId is null or less than 1.
     * @throws RestException If a rest request causes an error.
     * @throws SQLException  If a database cause an error.
     */
    protected String getUserDisplayName(Long userIdId, RequestContext reqContext,
                                        Connection connection) throws SQLException, RestException, ServiceException {
        // Null and IDs below 1 return a bracketed text instead of a lookup, e.g. 0 gives
        // "(userIdId is 0)".
        if (userIdId == null) {
            return "(userIdId is null)";
        }
        if (userIdId.intValue() < 1) {
            return "(userIdId is " + userIdId.intValue() + ")";
        }

        UserId userId = getUserId(userIdId, reqContext, connection);

        if (userId == null) {
            throw new RestException("No userId found for ID '" + userIdId + "'", 500);
        }

        if (userId.getUserIdTypeId().intValue() == 4) {
            if (userId.getPin() == null) {
                // Lazy loading of the PIN
                PinAccountService service = new PinAccountService(reqContext, null);
                // The PIN is loaded lazily and stored on the cached UserId, so later calls reuse
                // it.
                userId.setPin(service.getPinByUserId(userId.getId(), userId.getOrgId(), connection));
            }
            return userId.getPin().getName();
        }

        if (userId.getUserIdTypeId().intValue() == 17) {
            // A user of type 17 without a SecSign ID fails with 500.
            SecSignID secSignID = getSecSignIdByUserIdId(userIdId, reqContext, connection);
            if (secSignID == null) {
                throw new RestException("No secSignID found for userId '" + userIdId + "'", 500);
            }
            return secSignID.getUserName();
        }

        return userId.toString();
    }

    /**
     * @return The first {@link HttpResponse} in the response data or null.
     */
    public HttpResponse getHttpResponse() {
        return findHttpResponse(data);
    }

    /**
     * Gets the first {@link HttpResponse} value of the given map.
     */
    protected static HttpResponse findHttpResponse(Map<String, Object> dataMap) {
        // Returns the first match in the map's iteration order. With a HashMap and several
        // responses, which one is returned is unspecified.
        for (Map.Entry entry : dataMap.entrySet()) {
            if (entry.getValue() instanceof HttpResponse) {
                return (HttpResponse) entry.getValue();
            }
        }
        return null;
    }

    /**
     * Gets the size of all posts.
     *
     * @param posts The posts.
     * @return The summed content length of all posts.
     */
    protected static long getContentLength(List<HttpResponse> posts) {
        // A null list gives 0.
        long length = 0;
        if (posts != null) {
            for (HttpResponse post : posts) {
                length += post.getContentLength();
            }
        }
        return length;
    }

    /**
     * <p>Checks the given url to be used after login.</p>
     *
     * <p>The url must start with '/' or with the server url.</p>
     *
     * @param url The url. Will be prepended with '/' if necessary.
     * @return The url.
     * @throws RestException If the url is invalid.
     */
    protected String checkUrlAfterLogin(String url) throws RestException {
        // An absolute URL must start with the server base URL. Any other value is made to start
        // with "/", so it must be non-empty.
        if (SecSignIdServerUrl.isUrl(url)) {
            if (!url.equals(getServerBaseUrl()) && !url.startsWith(getServerBaseUrl().endsWith("/")
                ? getServerBaseUrl() : getServerBaseUrl() + "/")) {
                throw new RestException("Cannot set '" + url + "' as url after login. It is a valid url" +
                    " but does not start with the server base url '" + getServerBaseUrl() + "'.", 400);
            }
        } else if (url.charAt(0) != '/') {
            url = "/" + url;
        }

        try {
            // Each path segment is URL-encoded and the resulting URL is requested once. Any I/O,
            // URI or service failure rejects it with 400, so the target must be reachable at the
            // time of the call.
            String[] urlParts = url.split("/");
            StringBuilder encodedBuilder = new StringBuilder();
            for (String urlPart : urlParts) {
                encodedBuilder.append("/").append(StringUtils.urlEncode(urlPart));
            }
            URL checkUrl = new URI(getServerBaseUrl() + encodedBuilder).toURL();
            OcspPostBase request = new OcspPostBase(checkUrl.toString(), 10, null, null, "text/html", null);
            request.send(false);
        } catch (IOException | URISyntaxException | ServiceException e) {
            Log.error(e);
            throw new RestException("Cannot set '" + url + "' as url after login. " + e.getMessage(), 400, e);
        }

        return url;
    }

    protected PersonDataType getAndValidatePersonDataType(Long orgId, int type, String[] ids, RequestContext reqContext, Connection connection) throws RestException, SQLException, ServiceException {
        PersonDataTypeDao dao = new PersonDataTypeDao(reqContext, getDaoSettings());
        PersonDataType personDataType = dao.getPersonDataType(Long.valueOf(type), connection);
        if (personDataType == null) {
            throw new RestException("Unknown ext person data type '" + type + "'.", 400);
        }
        // Each ID is validated in order, and the first failure ends the call.
        if (ArrayUtil.isNotEmpty(ids)) {
            for (String id : ids) {
                validateExtPersonData(orgId, personDataType, id, reqContext, connection);
            }
        }
        return personDataType;
    }

    /**
     * Validates the external person data for the given type.
     *
     * @param orgId      The org ID.
     * @param entityType The person data type.
     * @param id         The value to validate.
     * @param reqContext The request context.
     * @param connection The open database connection.
     * @throws RestException If the validation fails.
     */
    protected void validateExtPersonData(Long orgId, PersonDataType entityType, String id, RequestContext reqContext, Connection connection) throws RestException {
        PersonDataTypeDao dao = new PersonDataTypeDao(reqContext, getDaoSettings());

        try {
            dao.validate(orgId, entityType, id, getEffectiveOrgId(), this, connection);
        } catch (ServiceException ex) {
            Log.error(ex);
            throw new RestException("Could not validate the external person data: " + ex.getMessage(), 400);
        }
    }

    /**
     * Validates the given SecPKI response status and throws a rest exception
     * if the status code is not 0.
     *
     * @param response The response to be verified.
     * @throws RestException If the status code does not indicate success.
     */
    protected static void checkResponse(SecPKIResponse response) throws RestException {
        // Status code 0 means success; any other code becomes 400 with the response's message.
        if (response.getStatusCode() != 0) {
            throw new RestException(response.getStatusMsg(), 400);
        }
    }

    protected void checkOrg(UserId userId) throws RestException {
        if (userId == null) {
            return;
        }

        // A user of another org is reported as not found (404). A null user passes.
        if (!userId.getOrgId().equals(getEffectiveOrgId())) {
            throw new RestException("User with ID '" + userId.getId() + "' could not be found.", 404);
        }
    }

    protected StringBuilder buildDataList(String pattern) {
        StringBuilder builder = loadPattern("pattern/pattern_" + pattern + "_list.html");
        builder.append(loadPattern("pattern/pattern_listview_start.html"));
        builder.append(loadPattern("pattern/pattern_" + pattern + "_listhead.html"));

        if (data.isEmpty()) {
            builder.append(loadPattern("pattern/pattern_listview_empty.html"));
        }

        // The handler's own response data fills the template.
        StringUtils.replaceAll(builder, toTemplateParams(data));

        return builder;
    }

    protected String translate(String key) {
        return translate(key, getLanguage());
    }

    protected String translate(String key, String clientType) {
        return translate(key, null, clientType, true);
    }

    protected String translate(String key, Map<String, String> params) {
        return translate(key, params, getLanguage(), true);
    }

    /**
     * Texts come from the provider of the effective org, which is the default org when the session
     * has none.
     */
    protected String translate(String key, Map<String, String> params, String clientType, boolean buildForDownload) {
        return RequestContext.getInstance().getOrgTheme(getEffectiveOrgId()).translateWithParams(key, params, clientType, buildForDownload);
    }

    protected StringBuilder translate(StringBuilder page) {
        return RequestContext.getInstance().getOrgTheme(getEffectiveOrgId()).translateBuilder(page, getLanguage());
    }

    protected StringBuilder loadPattern(String name) {
        return serviceContext.loadPattern(name);
    }

    public final String getName() {
        return getClass().getSimpleName();
    }

    /**
     * @return The simple name of this REST class as its REST path names it, e.g. "SignatureEditor".
     */
    public String getClassName() {
        String restClassName = RestRequestLoader.getRestClassName(getClass());
        return restClassName.substring(restClassName.lastIndexOf('.') + 1);
    }

    /**
     * @return The dashboard content of this resource: its index page (empty when it builds none).
     */
    public StringBuilder loadTemplate() {
        StringBuilder page = getIndexPage();
        return page != null ? page : new StringBuilder();
    }

    /**
     * @return The values of this resource's page placeholders: its response data.
     */
    public Map<String, Object> buildPlaceholders(RequestContext reqContext, Connection connection) {
        return getResponseData();
    }

    /**
     * @return The REST URL of the item shown, e.g. "/rest/v1/UserGroup/10" for
     * "/rest/v1/UserGroup/10/edit"; the REST path when no item is named.
     */
    public String getItemRestUrl() {
        return getPathParamCount() > 0 ? getRestPath() + "/" + params.getPathSegment(0) : getRestPath();
    }

    /**
     * @return For an item, the list of this resource when the session may see it; else the
     * dashboard ("/").
     */
    public String getBackUrl(RequestContext reqContext, Connection connection) {
        return getPathParamCount() > 0 ? getAllowedUrl(reqContext, connection) : "/";
    }

    public final String getRestPath() {
        // Strips the package prefix and turns dots into slashes, e.g.
        // "welroren.secsignid.rest.v1.UserGroup" gives "/rest/v1/UserGroup". A class outside
        // that package keeps its full name with slashes and no leading slash.
        String canonName = RestRequestLoader.getRestClassName(getClass());

        String prefix = "welroren.secsignid";
        return StringUtils
            .removeStart(canonName, prefix).replace('.', '/');
    }

    public final String getRestUrl() {
        StringBuilder endPoint = new StringBuilder(getRestPath());
        // Path parameters are appended in order, e.g. ["10", "edit"] gives
        // "/rest/v1/UserGroup/10/edit".
        for (String param : params.getPathSegments()) {
            endPoint.append("/").append(param);
        }

        return endPoint.toString();
    }

    public String getAllowedUrl(RequestContext reqContext, Connection connection) {
        return determineAllowedUrl(reqContext, connection);
    }

    /**
     * <p>This implementation gets the allowed REST URI by using the
     * class name and the data process rights of the session.</p>
     *
     * @param requestContext The request context this class.
     * @param connection     The open database connection.
     * @return The REST path of this handler if the session has a list right for it; otherwise "/".
     */
    protected final String determineAllowedUrl(RequestContext requestContext, Connection connection) {
        if (isProtectedPath()) {
            String rcClassName = RestRequestLoader.getRestClassName(getClass());
            // Handler class names that differ from their data process prefix are mapped first.
            // E.g. a name ending in "ServerOrgSchedule" is looked up as "...Schedule", and one
            // ending in "SoftKey" as "...SoftSignUnit".
            if (rcClassName.endsWith("ServerSchedule") || rcClassName.endsWith("ServerOrgSchedule")) {
                rcClassName = rcClassName.replace("ServerSchedule", "Schedule")
                    .replace("ServerOrgSchedule", "Schedule");
            } else if (rcClassName.endsWith("SoftKey")) {
                rcClassName = rcClassName.replace("SoftKey", "SoftSignUnit");
            } else if (rcClassName.endsWith("SPSignerPattern")) {
                rcClassName = rcClassName.replace("SPSignerPattern", "SPWorkflowStepSignerPattern");
            }
            String[] possibleProcesses = DataProcessPrefixes.getDataProcesses(rcClassName);
            // Determine if client is authorized to use this
            if (possibleProcesses == null || possibleProcesses.length < 1) {
                Log.warn("Did not find any data process rights for prefix '"
                    + rcClassName + "'.");
            } else if (session != null) {
                for (String pprcName : possibleProcesses) {
                    // Only a right whose name contains "List" starting after the class name plus
                    // one character counts. E.g. for a 20-character name, "List" must begin at
                    // index 21 or later. The first such right the session holds exposes the REST
                    // path.
                    if (pprcName.indexOf("List", rcClassName.length() + 1) > -1
                        && session.hasDataProcessRight(pprcName, requestContext, connection)) {
                        return getRestPath();
                    }
                }
            }
            // A protected path without a session or without a matching right yields "/", the same
            // as an unprotected path.
            return "/";
        }
        return "/";
    }

    // --- Request parameter helper

    protected boolean isProtectedPath() {
        return params.isProtected();
    }

    protected int getPathParamCount() {
        return params.getPathSegmentCount();
    }

    /**
     * @param pathIndex The index in the url path starting with 0.
     * @return The part in the url path at the given index position.
     */
    protected String getPathParam(int pathIndex) {
        return params.getPathSegment(pathIndex);
    }

    /**
     * @param pathIndex The index in the url path starting with 0.
     * @return The string array of the part in the url path at the given index position,
     * splitted by ",".
     */
    protected String[] getPathParamArray(int pathIndex) {
        // E.g. "1,2,3" gives three elements.
        return StringUtils.split(getPathParam(pathIndex), ',');
    }

    protected Long[] getPathParamLongs(int pathIndex) {
        return ArrayUtil.toLongArray(StringUtils.split(getPathParam(pathIndex), ','));
    }

    /**
     * @param pathIndex The index in the url path starting with 0.
     * @return The part in the url path at the given index position converted to Long.
     */
    protected Long getPathParamAsLong(int pathIndex) {
        return params.getPathParamAsLong(pathIndex);
    }

    /**
     * @param pathIndex The index in the url path starting with 0.
     * @return The part in the url path at the given index position converted to Integer.
     */
    protected Integer getPathParamAsInt(int pathIndex) {
        return params.getPathParamAsInteger(pathIndex);
    }

    /**
     * @param param The name of a parameter.
     * @return The long value of a parameter.
     */
    protected Long getLongParam(String param) {
        String formValue = params.getParamValue(param) == null ? getParameter(param) : null;
        // where the path and the query string name none, the number that a form body carries
        return StringUtils.isNumeric(formValue) ? Long.valueOf(formValue) : params.getParamValueAsLong(param);
    }

    /**
     * Gets the parameter value as Integer.
     *
     * @param param The name of a parameter.
     * @return The int value of a parameter.
     */
    protected Integer getIntParam(String param) {
        return params.getParamValueAsInteger(param);
    }

    protected String getStringParam(String param) {
        return params.getParamValue(param);
    }

    protected boolean hasRequestParams(String... paramNames) {
        return params.containsAnySegment(paramNames);
    }

    protected boolean hasParameter(String parameter) {
        return this.serviceContext.hasParameter(parameter);
    }

    protected boolean hasParameters(String... parameters) {
        return serviceContext.hasAllParameters(parameters);
    }

    protected boolean hasAnyParameter(String... parameters) {
        return serviceContext.hasAnyParameter(parameters);
    }

    protected String[] getParameterValues(String param) {
        return this.serviceContext.getParameterValues(param);
    }

    @Nullable
    protected String getParameter(String... names) {
        return serviceContext.getFirstParameterValue(names);
    }

    protected String getParameterValue(String param, int valueIndex) {
        String[] values = this.serviceContext.getParameterValues(param);
        return values == null || valueIndex >= values.length ? null : values[valueIndex];
    }

    protected List<String> getStringList(String param) {
        return MapUtils.getStringList(getRequestParamMap(), param);
    }

    protected List<Long> getLongList(String param) {
        return MapUtils.getLongList(getRequestParamMap(), param);
    }

    /**
     * Gets the request parameters as map, taken from the JSON payload if available.
     *
     * @return The request parameter map.
     */
    public Map<String, Object> getRequestParamMap() {
        // Built once per handler. When a JSON body exists, it replaces the form parameters
        // entirely.
        if (requestParamCache != null) {
            return requestParamCache;
        }
        RequestParams requestParams = getRequestParams();
        JsonObject jsonParam = requestParams.getJson();
        if (jsonParam != null) {
            requestParamCache = jsonParam.toMap();
        } else {
            requestParamCache = requestParams.getParameterMap(null);
        }
        return requestParamCache;
    }

    protected Long getLong(String... names) {
        return MapUtils.getLong(getRequestParamMap(), names);
    }

    protected Integer getInteger(String... names) {
        return MapUtils.getInteger(getRequestParamMap(), names);
    }

    protected Boolean getBoolean(String... names) {
        return MapUtils.getBoolean(getRequestParamMap(), names);
    }

    /**
     * Gets the Long value of the field for the given key.
     *
     * @param key    The parameter identifier
     * @param params The map to extract data from, e.g. {@link #getRequestParamMap()}.
     * @return The Long value of the element
     */
    protected static Long getLong(String key, Map<String, Object> params) {
        return MapUtils.getLong(params, new String[]{key});
    }

    protected static Integer getInteger(String key, Map<String, Object> params) {
        return MapUtils.getInteger(params, new String[]{key});
    }

    /**
     * @param key    The parameter identifier
     * @param params The map to extract data from, e.g. {@link #getRequestParamMap()}.
     * @return The Boolean value of the element
     */
    @NotNull
    protected static Boolean getBooleanNotNull(String key, Map<String, Object> params) {
        return MapUtils.getBoolean(params, new String[]{key});
    }

    /**
     * A missing parameter gives 0 when list defaults are used, otherwise null. A non-numeric value
     * fails with 400, and negative values are passed through unchanged.
     */
    protected Long getResultListStartIndex() throws RestException {
        String listStartIndexStr = getParameter("resultListStartIndex");
        if (null != listStartIndexStr) {
            try {
                return Long.valueOf(listStartIndexStr);
            } catch (NumberFormatException numberException) {
                throw new RestException("Could not parse the specified resultListStartIndex integer to filter list: "
                    + numberException.getMessage(), 400);
            }
        } else if (this.serviceContext.usesListDefaults()) {
            // Use default value
            return 0L;
        }
        return null;
    }

    protected Long getResultListMaxLen() throws RestException {
        String listMaxLengthStr = getParameter("resultListMaxLen");
        if (null != listMaxLengthStr) {
            try {
                return Long.valueOf(listMaxLengthStr);
            } catch (NumberFormatException formatException) {
                throw new RestException("Could not parse the specified resultListMaxLen integer to filter list: "
                    + formatException.getMessage(), 400);
            }
        } else if (this.serviceContext.usesListDefaults()) {
            // Use default value
            return DEFAULT_LIMIT;
        }
        return null;
    }

    protected boolean isSortAscending(boolean ascValue) {
        // Any value other than "true", in any case, means descending.
        String ascStr = getParameter("sortAsc");
        if (null == ascStr) {
            return ascValue;
        } else {
            return Boolean.parseBoolean(ascStr);
        }
    }

    protected String getSortByColumn(String column) {
        String columnResult = getParameter("sortByColumn");
        if (null == columnResult) {
            return column;
        }
        // Surrounding whitespace is removed from the requested column name.
        return columnResult.trim();
    }

    protected PhoneNumber getPhoneNumber(String id) {
        return getPhoneNumber(id, getRequestParamMap());
    }

    protected static PhoneNumber getPhoneNumber(final String id, final Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        // The trailing part is preferred over the full number, e.g. id "landlinenr" reads
        // "landlinenrtrailing" and then "landlinenr". The values must be strings.
        String phone = (String) map.get(id + "trailing");
        if (StringUtils.isEmpty(phone)) {
            phone = (String) map.get(id);
        }
        if (StringUtils.isEmpty(phone)) {
            return null;
        }
        if (PhoneNumberParser.hasCountryCode(phone)) {
            return PhoneNumberParser.parse(phone);
        }
        // The separate country code is only used when the number carries none itself.
        if (map.containsKey(id + "countrycode")) {
            return PhoneNumberParser.parse(phone, (String) map.get(id + "countrycode"));
        }
        return PhoneNumberParser.parse(phone);
    }

    protected void setResponseReader(LineReader reader) {
        serviceContext.setResponseReader(reader);
    }

    // --- More common parsing helpers.

    protected static Date parseDate(String dateStr) throws ParseException {
        return DateParser.parse(dateStr);
    }

    protected static int parseInt(String intStr) {
        // Falls back to double parsing, so "30.0" and "30.9" both give 30. An out-of-range value
        // is clamped, e.g. "3000000000" gives 2147483647. Null ends in a NullPointerException, and
        // other non-numeric text in a NumberFormatException.
        try {
            return Integer.parseInt(intStr);
        } catch (NumberFormatException e) {
            // e.g. "30.0"
            return Double.valueOf(intStr).intValue();
        }
    }

    /**
     * Converts a number string, e.g. "30.0", to a long value.
     *
     * @param longStr The long string to be converted
     * @return The long converted value.
     */
    protected static long parseLong(String longStr) {
        // Falls back to double parsing, e.g. "30.5" gives 30 and "1e3" gives 1000.
        try {
            return Long.parseLong(longStr);
        } catch (NumberFormatException e) {
            // e.g. "30.0"
            return Double.valueOf(longStr).longValue();
        }
    }

    @Override
    public String getText(Long textId, RequestContext reqContext, Connection connection)
        throws ServiceException {

        // Database and service errors are both wrapped in a ServiceException carrying the text ID.
        SecTranslationDao dao = new SecTranslationDao(reqContext, getDaoSettings());

        try {
            return dao.findTranslation(textId, getLanguage(), connection);
        } catch (ServiceException | SQLException ex) {
            Log.error(ex);
            throw new ServiceException("Error while translating text id " + textId + " Reason: " + ex.getLocalizedMessage(), ex);
        }

    }

    /**
     * Waits for an external virus scan of the uploaded documents if a scan delay is configured
     * and file upload streaming is enabled. Otherwise, does nothing.
     *
     * @param posts      List of posts containing the binary data.
     * @param reqContext request context.
     * @param connection open database connection
     * @throws RestException on error or if a temporary file was removed by the scan.
     */
    protected void scanUploadsForViruses(List<HttpResponse> posts, RequestContext reqContext, Connection connection) throws RestException, ServiceException {

        WorkflowConf workflowConf;
        try {
            workflowConf = getWorkflowConf(getOrgId(), reqContext, connection);
        } catch (SQLException ex) {
            Log.error(ex);
            throw new RestException("Error while fetching workflow config. Reason: " + ex.getLocalizedMessage(), 500);
        }

        // The delay is in milliseconds; a null setting uses the default. A value of 0 or less
        // skips the scan wait entirely, as does a missing upload stream factory.
        long milis = (workflowConf.getVirusScanDelay() == null
            ? WorkflowConfLoader.DEFAULT_VIRUS_SCAN_DELAY
            : workflowConf.getVirusScanDelay()).longValue();
        UploadStreamFactory streamFactory = ConfigRegistry.getUploadStreamFactory();
        if (milis > 0L && null != streamFactory) {

            // All posts are written before the single wait, so one delay covers every file. The
            // external scanner is expected to delete files it rejects.
            List<File> binaryFiles = new ArrayList<>();

            try {
                for (HttpResponse post : posts) {
                    File tempFile = streamFactory.createTempFile();
                    binaryFiles.add(tempFile);
                    BinaryFileWriter.write(tempFile, post.getContent());
                }
            } catch (IOException ex) {
                Log.error(ex);
                deleteTempFiles(binaryFiles);
                throw new RestException("Error while writing to temporary file. Reason: " + ex.getLocalizedMessage(), 500);
            }

            // wait for the external virus scan
            try {
                // Blocks the request thread for the full delay, e.g. a delay of 5000 holds the
                // request for five seconds whatever the number of files.
                Thread.sleep(milis);
            } catch (InterruptedException exc) {
                String errorMsg = "The thread to process the uploaded documents '" + posts + "' has been interrupted while waiting for the virus scan.";
                Log.error(errorMsg + exc.getMessage());
                deleteTempFiles(binaryFiles);
                throw new RestException(errorMsg, 500);
            }
            // A temporary file that is gone after the wait counts as removed by the scanner. The
            // first missing file aborts with status 500 and the remaining files are not checked.
            for (File binaryFile : binaryFiles) {
                if (!binaryFile.exists()) {
                    String errorMsg = "Error while processing the uploaded document '" + binaryFile.getName() + "'. An external process has removed the temporary file " + binaryFile.getAbsolutePath() + ", possible because it was deemed malicious.";
                    Log.error(errorMsg);
                    deleteTempFiles(binaryFiles);
                    throw new RestException("Error while processing file " + binaryFile.getName() + " please try uploading a different file", 500);
                }
            }
            deleteTempFiles(binaryFiles);
        }
    }

    /**
     * Deletes the temporary files of the virus scan wait that still exist.
     */
    private static void deleteTempFiles(List<File> files) {
        for (File file : files) {
            if (file.exists() && !file.delete()) {
                Log.warn("Could not delete temporary file " + file.getAbsolutePath());
            }
        }
    }


    protected RemoteSigProv getRemoteSigProvFromRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        Long remSigProvId = getLong("remotesigprovid", "remsigproviderid");
        if (remSigProvId == null) {
            throw new RestException("No remote signature provider specified in request data.", 400);
        }
        RemoteSigProvDao dao = new RemoteSigProvDao(requestContext, getDaoSettings());
        RemoteSigProv remoteSigProv = dao.getRemoteSigProv(remSigProvId, true, getOrgId(), connection);

        if (remoteSigProv == null) {
            throw new RestException("Cannot start identity verification process. No remote signature provider specified.");
        }
        return remoteSigProv;
    }

    protected Map<String, Long> getSealSignerIds(String remSigProvOrSoftSignUnitId, Connection connection) throws RestException {

        Map<String, Long> map = new HashMap<>();
        map.put("remotesigprovid", null);
        map.put("sigCertUserIdId", null);

        // The value comes from the request parameter, never from the argument. An empty value
        // leaves both entries null.
        String param = getParameter("remotesigprovorsoftsignunitid");
        if (StringUtils.isEmpty(param)) {
            return map;
        }
        if (param.startsWith("remote-")) {
            // "remote-12" selects remote provider 12. A suffix that is not numeric throws a
            // NumberFormatException rather than a RestException.
            final String remoteSigProvIdStr = param.substring(7);
            map.put("remotesigprovid", Long.valueOf(remoteSigProvIdStr));
            Log.info("Setting the remote signature provider with ID " + param + " to seal workflow protocols and documents.");
        } else if (param.startsWith("local-")) {
            // Get the SoftSignUnit to find its UserIdId
            SoftSignUnitDao dao = new SoftSignUnitDao(RequestContext.getInstance(), getDaoSettings());
            SoftSignUnit signUnit = new SoftSignUnit();
            // "local-7" selects the user ID of soft sign unit 7.
            final String localSigProvIdStr = param.substring(6);
            signUnit.setSoftSignUnitId(Long.valueOf(localSigProvIdStr));
            List<SoftSignUnit> signUnits;
            try {
                signUnits = dao.find(signUnit, connection);
            } catch (SQLException ex) {
                throw new RestException("Cannot query the SoftSignUnits in the request " +
                    "to specify the workflow protocol and document signature.", 400);
            }
            int result = signUnits.size();
            // Exactly one unit must match; zero or several fail with 400.
            if (result != 1) {
                throw new RestException("Found " + result + " SoftSignUnits with the specified ID "
                    + param + " instead of 1.", 400);
            }
            final Long userIdId = signUnits.get(0).getUserIdId();
            map.put("sigCertUserIdId", userIdId);
            Log.info("Setting the UserID " + userIdId
                + " of the SoftSignUnit " + param
                + " for sealing.");
        } else {
            throw new RestException("Illegal remote signature provider or SoftSignUnit ID " + param, 400);
        }

        return map;
    }

    /**
     * Applies the shadow-account and external-user settings from the request. The remote providers
     * are only probed when at least one shadow flag is requested and differs from the stored
     * configuration, so switching both flags off never contacts a provider.
     */
    protected void updateShadowAccountSettings(RequestContext requestContext, Connection connection) throws ServiceException, SQLException, RestException {
        Long orgId = getOrgId();

        if (requestContext.getLicense().isWorkflowEnabled()) {

            WorkflowConf workflowConf = getWorkflowConf(orgId, requestContext, connection);

            boolean shadowAccountsExternalUser = Boolean.parseBoolean(getParameter("signme_shadowaccounts_externaluser"));
            boolean shadowAccountsInternalUser = Boolean.parseBoolean(getParameter("signme_shadowaccounts_internaluser"));

            // Check that the remote signature providers support shadow accounts before enabling them
            if ((shadowAccountsExternalUser || shadowAccountsInternalUser) &&
                (workflowConf.isShadowAccountsInternalUser() != shadowAccountsInternalUser
                    || workflowConf.isShadowAccountsExternalUser() != shadowAccountsExternalUser)) {

                RemoteSigProvDao remSigProvDao = new RemoteSigProvDao(requestContext, getDaoSettings());
                List<RemoteSigProv> remSigProvs = remSigProvDao.getRemoteSigProvs(new int[]{1, 2}, true, orgId, connection);

                // Returning here leaves the whole method, so when no provider of types 1 or 2
                // exists the deletion steps and the anonymization below are skipped as well.
                if (remSigProvs.isEmpty()) {
                    return;
                }

                // Sample person used only to probe each provider by creating an account with it.
                // The e-mail domain is the host of the server base URL, e.g. host "h" gives
                // "mail@h".
                Map<String, Object> testUserData = new HashMap<>();
                testUserData.put("firstname", "John");
                testUserData.put("lastname", "Doe");
                testUserData.put("birthdate", "1.1.1970");
                String hostPart = SecSignIdServerUrl.getHost(getServerBaseUrl());
                testUserData.put("email", "mail@" + hostPart);
                testUserData.put("mobilephonenr", "+49 123456789");
                for (RemoteSigProv remSigProv : remSigProvs) {
                    SignMeIdentifier identifier = new SignMeIdentifier(remSigProv.getEnvironment(), orgId,
                        remSigProv.getUsername(), remSigProv.getClientId() == null ? null : remSigProv.getClientId().toString(), remSigProv.getApiKey(),
                        remSigProv.getClientSecret(), remSigProv.getSigningKey(), remSigProv.getIdentityVerificationType());
                    identifier.setAttributes(testUserData);
                    final String serverUrl = getServerBaseUrl();
                    try {
                        identifier.registerShadowAccount(ProcessCallbacks.forServerUrl(serverUrl), connection);
                    } catch (ProcessStateException exc) {
                        // Only this status code rejects the settings, with status 499. Any other
                        // ProcessStateException is ignored and the next provider is probed; other
                        // exception types propagate.
                        if ("E001.000.01/040001".equals(exc.getStatusCode())) {
                            throw new RestException("Cannot use settings for shadow accounts. "
                                + "Remote signature provider does not support shadow accounts.", 499);
                        }
                    }
                }
            }

            // A deletion needs the parameter to be present. An absent parameter also parses as
            // false, but it must not count as switching the flag off.
            boolean deleteShadowAccountInternalUser = false;
            if (hasParameter("signme_shadowaccounts_internaluser")) {
                deleteShadowAccountInternalUser = workflowConf.isShadowAccountsInternalUser()
                    && !shadowAccountsInternalUser;
            }
            boolean deleteShadowAccountExternalUser = false;
            if (hasParameter("signme_shadowaccounts_externaluser")) {
                deleteShadowAccountExternalUser = workflowConf.isShadowAccountsExternalUser()
                    && !shadowAccountsExternalUser;
            }
            boolean deleteFailedRemoteSigAccount = false;
            if (hasParameter("store_remotesigprov_account_externaluser")) {
                deleteFailedRemoteSigAccount = !Boolean.parseBoolean(getParameter("store_remotesigprov_account_externaluser"));
            }

            RemSigAccountService accountService = new RemSigAccountService(requestContext, getDaoSettings());
            if (deleteShadowAccountInternalUser) {
                accountService.deleteShadowAccountsInternal(orgId, connection);
            }
            // Deleting failed accounts takes precedence; when both apply, the external shadow
            // accounts are not deleted in this call.
            if (deleteFailedRemoteSigAccount) {
                accountService.deleteFailedAccounts(orgId, connection);
            } else if (deleteShadowAccountExternalUser) {
                accountService.deleteShadowAccountsExternal(orgId, connection);
            }
        }

        // Runs whether or not the workflow license is enabled.
        if (hasParameter("anonymize_externaluser") && Boolean.parseBoolean(getParameter("anonymize_externaluser"))) {
            new ExternalUserService(requestContext, getDaoSettings()).anonymize(orgId, connection);
        }

    }

    protected void checkFirstOrgUser(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (session == null) {
            throw new RestException("This action is only allowed for logged in users of the first org, but there is no session.");
        }

        // Only members of the first org pass; everyone else is rejected with 403.
        if (requestContext.isFirstOrg(getOrgId(), connection)) {
            return;
        }

        throw new RestException("User '" + session.getUserName() + "' has orgId '" + getOrgId()
            + "' but only users of the first org are allowed to do this action.", 403);
    }

    protected void submit(Callable<Void> action) {
        serviceContext.submit(action);
    }

    /**
     * Gets the secSign id connected to the given user ID.
     *
     * @param userIdId       The user ID ID of the UserId.
     * @param requestContext The request context.
     * @param connection     The opened database connection.
     * @return The SecSign ID or null if no SecSign ID is connected to the user ID ID.
     * @throws SQLException If an error occurs during the read access.
     */
    protected SecSignID getSecSignIdByUserIdId(Long userIdId, RequestContext requestContext, Connection connection) throws SQLException {
        if (userIdId == null) {
            Log.debug("Could not get SecSign ID. UserIdId is null.");
            return null;
        }

        // Negative IDs return null without any lookup; 0 is looked up.
        if (userIdId < 0) {
            return null;
        }

        if (secSignIdCache == null) {
            secSignIdCache = new SecSignIdCache();
        }

        // Both hits and misses are cached per handler, keyed by user ID.
        SecSignID secSignID = secSignIdCache.findById(userIdId);

        if (secSignID != null) {
            if ("null secsign id".equals(secSignID.getUserName())) {
                // Placeholder for a not existing SecSign ID
                return null;
            }

            Log.trace("Use SecSign ID from cache for userIdId " + userIdId);
            return secSignIdCache.findById(userIdId);
        }

        SecSignIdDao dao = new SecSignIdDao(requestContext, getDaoSettings());
        secSignID = dao.findByUserIdId(userIdId, connection);

        if (secSignID != null) {
            secSignIdCache.register(secSignID);
            Log.debug("Use SecSign ID '" + secSignID.getUserName() + "' from database for userIdId " + userIdId);

        } else {
            Log.warn("Did not find a SecSign ID from database for userIdId " + userIdId);
            // Cache a placeholder so the database is not queried again
            SecSignID placeholder = new SecSignID();
            placeholder.setUserIdId(userIdId);
            placeholder.setUserName("null secsign id");
            secSignIdCache.register(placeholder);
        }

        return secSignID;
    }

    /**
     * The user name of the SecSign ID of the given user ID, or null where there is none.
     */
    @Override
    public String findById(Long userID, RequestContext requestContext, Connection con) throws ServiceException {
        try {
            SecSignID secSignID = getSecSignIdByUserIdId(userID, requestContext, con);
            return secSignID == null ? null : secSignID.getUserName();
        } catch (SQLException e) {
            throw new ServiceException("Cannot find the SecSign ID of user " + userID, e);
        }
    }
}
