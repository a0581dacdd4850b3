/*
 * Serves one decoded binary request from the mobile authenticator app on a socket session and
 * writes back a typed response or a bare result code. createMessage turns a tag and an ASN.1
 * sequence into a request object; handleMessage checks the client version, blocked tags and
 * maintenance mode, opens one transaction and dispatches on the tag. Requests that need proof of
 * the device key take two round trips: authenticateClient stores a random challenge in the
 * per-organization cache and in pendingChallenge and sends it, then handleChallengeResponse
 * verifies the signed answer against the device's RSA or ECC key, sets secSignId and deviceIndex,
 * and replays the original request through dispatchAuthenticatedMessage. Other handlers prove the
 * caller with a stored auth token, or need no proof. Most failing handlers first send a result
 * code to the app and then rethrow, so handleMessage rolls back.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import welroren.bo.SigImg;
import welroren.mobile.bo.AppUpdateMsg;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;

/**
 * Per-connection handler whose secSignId and deviceIndex fields are empty until a signed challenge
 * has been verified on this session. Because of that, every handler reached through
 * dispatchAuthenticatedMessage first tests secSignId and answers result code 21 when it is null
 * instead of acting.
 */
public class SecSignAppRequestHandler extends SocketSession
{
    /**
     * Identity proven by the last matched challenge response. It is null until
     * handleChallengeResponse finds a pending challenge, and the authenticated handlers read the
     * account data and restoration code from this object.
     */
    private SecSignID secSignId;
    /**
     * Device index of the device that answered the challenge, set together with secSignId.
     * Handlers that call longValue on it rely on a prior challenge response having set it.
     */
    private Long deviceIndex;
    /**
     * Version reported by the current message; it is set to 0 for messages that carry no version
     * info, and any value below 65536 is refused.
     */
    private int protocolVersion;
    private SecPkiService authService;
    /**
     * Last challenge sent on this session. It is the fallback when a signed response carries no
     * challenge key, and reset clears it.
     */
    private PendingChallenge pendingChallenge;
    private InetAddress serverAddress, clientAddress;
    /**
     * Message tags that the configuration refuses with result code 101. A null set blocks nothing.
     */
    private Set<Long> blockedMessageIds;
    /**
     * Organization to which all database lookups, cache lookups, audit entries and sessions of
     * this handler are scoped.
     */
    private Long orgId;
    /**
     * Incoming web request, used only to start an eID identification in handleTestUserId; when it
     * is null that path answers -1.
     */
    private SecSignWebHandler webRequest;

    /**
     * Builds a handler for a single client connection; the streams and socket go to the session
     * base class, which this class uses through sendResponse, sendResultCode and finishRequest.
     */
    public SecSignAppRequestHandler(SecPkiService authService, InetAddress serverAddress,
            InetAddress clientAddress, Socket clientSocket,
            ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream, Long orgId, SecSignWebHandler webRequest)
    {
        super(clientSocket, null, inputStream, outputStream);
        this.clientAddress = clientAddress;
        this.serverAddress = serverAddress;
        this.authService = authService;
        this.orgId=orgId;
        this.webRequest=webRequest;
        
        // The blocked tag set is read once here, so a configuration change only affects handlers
        // created afterwards.
        this.blockedMessageIds = RequestContext.getHolder().getConfig().getBlockedMessageIds();
    }

    /**
     * Create a new message.
     */
    public @Override ProtocolElement createMessage(
            int id, int version, AsnSequence seq) throws ParseException
    {
        // Versions above 1 are refused before any object is built, so parseAll is never asked to
        // read a layout it does not know.
        if (version > 1)
            throw new ParseException(
                    "Unsupported message version " + version, 0);

        ProtocolElement obj;
        // The tag alone picks the request class. Tags 19, 23, 42, 54, 58 and 65 all map to
        // EmptyAsnSequence, and tags 61 and 71 both map to DeviceTokenRequest, so these are told
        // apart only by their tag in handleMessage and dispatchAuthenticatedMessage.
        switch (id) {
        case 0:
            obj = new BaseResponse(id, version);
            break;
        case 1:
            obj = new ChallengeRequest(id, version);
            break;
        case 2:
            obj = new SignedChallengeRequest(id, version);
            break;
        case 11:
            obj = new DeviceRegistration(id, version);
            break;
        case 15:
            obj = new ServerPingRequest(id, version);
            break;
        case 17:
            obj = new UserCredentialsSequence(id, version);
            break;
        case 19:
            obj = new EmptyAsnSequence(id, version);
            break;
        case 21:
            obj = new UserDataSequence(id, version);
            break;
        case 22:
            obj = new DeviceKeyRegistration(id, version);
            break;
        case 23:
            obj = new EmptyAsnSequence(id, version);
            break;
        case 25:
            obj = new LocaleMessage(id, version);
            break;
        case 27:
            obj = new DeviceRegistrationSequence(id, version);
            break;
        case 28:
            obj = new BareMessage(id, version);
            break;
        case 30:
            obj = new OsVersionSessionRequest(id, version);
            break;
        case 31:
            obj = new SessionIdRequest(id, version);
            break;
        case 36:
            obj = new SessionEndRequest(id, version);
            break;
        case 38:
            obj = new SessionIdMessage(id, version);
            break;
        case 39:
            obj = new DeviceIdHashMessage(id, version);
            break;
        case 42:
            obj = new EmptyAsnSequence(id, version);
            break;
        case 44:
            obj = new SimpleRequest2(id, version);
            break;
        case 46:
            obj = new RestorationCodeSequence(id, version);
            break;
        case 48:
            obj = new EnableFlagRequest(id, version);
            break;
        case 50:
            obj = new DeviceIndexDelete(id, version);
            break;
        case 52:
            obj = new KeyRegistrationInfo(id, version);
            break;
        case 54:
            obj = new EmptyAsnSequence(id, version);
            break;
        case 56:
            obj = new BasicVersionedMessage(id, version);
            break;
        case 58:
            obj = new EmptyAsnSequence(id, version);
            break;
        case 60:
            obj = new DeviceAuthTokenRequest(id, version);
            break;
        case 61:
            obj = new DeviceTokenRequest(id, version);
            break;
        case 63:
            obj = new UserAuthToken(id, version);
            break;
        case 65:
            obj = new EmptyAsnSequence(id, version);
            break;
        case 67:
            obj = new ClientPingRequest(id, version);
            break;
        case 68:
            obj = new DeviceHashChangeSequence(id, version);
            break;
        case 69:
            obj = new AuthTokenRequest(id, version);
            break;
        case 70:
            obj = new SimpleResponse(id, version);
            break;
        case 71:
            obj = new DeviceTokenRequest(id, version);
            break;
        case 72:
            obj = new ClaimsMessage(id, version);
            break;
        case 5000:
            obj = new SecSignServiceInfo(id, version);
            break;
        case 5002:
            obj = new AuthSessionIdRequest(id, version);
            break;
        case 5006:
            obj = new AuthSessionIdRequest2(id, version);
            break;
        // An unknown tag throws ParseException, so the caller gets no object and nothing is
        // parsed.
        default:
            throw new ParseException(
                                    "Unknown mobile device message type ID " + id, 0);
        }
        // parseAll fills the new object from the sequence; parse errors propagate to the caller
        // unchanged.
        obj.parseAll(seq);
        return obj;
    }

    /**
     * Handle a message received from the SecSign ID app.
     */
    public @Override boolean handleMessage(ProtocolElement msg)
            throws ServiceException
    {
        // Version data, and for some tags the app build, OS and language metadata, are read
        // through ClientVersionInfoSequence, so any other message type is answered with result
        // code 1 and processing stops before a database connection is opened.
        if (!(msg instanceof ClientVersionInfoSequence)) {
            protocolVersion = 0;
            Log.error("Message is not a subclass of 'SecSignIDMsg' but '" +
                    msg.getClass() + "'!");
            sendResultCode(1);
            return true;
        }
        protocolVersion = ((ClientVersionInfoSequence) msg).getVersionNumber();
        // 65536 is the lowest accepted version and is also the value this server reports in its
        // own server info. For example, a message reporting 65535 gets result code 3 and nothing
        // else happens.
        if (protocolVersion < 65536) {
            Log.error("Unsupported SecSignIDMsg version " + protocolVersion +
                "!");
            sendResultCode(3);
            return true;
        }

        Log.debug("Received a SecSign ID App message of type '" + msg.getTag() + "' ("+MessageTypes.describeMessage(msg.getTag())+").");
        // The tag is widened to long because the set holds Long values; Set.contains with an
        // Integer would never match a Long entry.
        if(blockedMessageIds != null && blockedMessageIds.contains((long)msg.getTag()))
        {
            Log.warn("Message of Type " + msg.getTag() + " will be blocked because this is configured in the secappserver.mobile.blocked.msgid.x properties.");
            sendResultCode(101);
            return true;
        }
        
        // During maintenance only addresses the context allows are served; others get result code
        // 100. Like the checks above, this returns before any transaction starts.
        if(!getContext().isAllowedForMaintenance(clientAddress))
        {
            Log.error("Message of class '" + msg.getClass() + "' from client " + clientAddress + " will not be processed during maintenance mode!");
            sendResultCode(100);
            return true;
        }
        
        long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = openConnection();
            // Autocommit is off so that every write of one request, including audit entries and
            // failure counters, is committed together at the end or rolled back together on an
            // exception.
            conn.setAutoCommit(false);
            // The result stays true unless authenticateClient reports otherwise; all other
            // branches return true.
            boolean result=true;
            // Tags that need proof of the device key go to authenticateClient, which only sends a
            // challenge; the real work for these tags runs later, when the signed tag-2 response
            // arrives on this or another connection.
            switch (msg.getTag()) {
                case 0:
                    Log.info("Processing mobile device result code message.");
                    throwNoContext((BaseResponse) msg);
                    break;
                case 2:
                    Log.info("Processing mobile device CRAM response message.");
                    handleChallengeResponse((SignedChallengeRequest) msg,conn);
                    break;
                case 11:
                    Log.info("Processing mobile device register device message.");
                    handleCreateAccount((DeviceRegistration) msg,conn);
                    break;
                case 12:
                case 13:
                case 21:
                case 30:
                case 31:
                case 36:
                case 38:
                case 42:
                case 44:
                case 48:
                case 50:
                case 52:
                case 54:
                case 58:
                case 65:
                case 70:
                case 72:
                    Log.info("Processing mobile device account access message.");
                    result=authenticateClient((AbstractSecSignIdRequest) msg,conn);
                    break;
                case 15:
                    Log.info("Processing mobile device get server information message.");
                    // For server info and user-name tests an app update notice replaces the normal
                    // answer; the handler runs only when sendAppUpdateIfNeeded sent nothing.
                    if(!sendAppUpdateIfNeeded((ClientVersionInfoSequence)msg,conn))
                        handleGetServerInfo(conn);
                    break;
                case 17:
                    Log.info("Processing mobile device test user ID message.");
                    if(!sendAppUpdateIfNeeded((ClientVersionInfoSequence)msg,conn))
                        handleTestUserId((UserCredentialsSequence) msg,conn);
                    break;
                case 19:
                case 22:
                case 23:
                case 28:
                    // These four tags first get the update check and only then a challenge, so an
                    // outdated app receives the notice instead of a challenge.
                    Log.info("Processing mobile device account access message (checking for update msg)");
                    if(!sendAppUpdateIfNeeded((ClientVersionInfoSequence)msg,conn))
                        result=authenticateClient((AbstractSecSignIdRequest) msg,conn);
                    break;
                case 25:
                    Log.info("Processing mobile device get identity info message");
                    handleGetIdentityInfo((LocaleMessage) msg, conn);
                    break;
                case 27:
                    Log.info("Processing mobile device update device token message");
                    handleUpdateDeviceToken((DeviceRegistrationSequence) msg, conn);
                    break;
                case 39:
                    Log.debug("Processing mobile device get-IDs-with-open-portal-sessions message.");
                    handleGetIdsWithOpenPortalSessions((DeviceIdHashMessage) msg, conn);
                    break;
                case 46:
                    Log.debug("Processing mobile device validate-restoration-code message.");
                    handleValidateRestorationCode((RestorationCodeSequence) msg, conn);
                    break;
                case 56:
                    Log.debug("Processing mobile device get-signing-ca message.");
                    handleGetSigningCa(conn);
                    break;
                case 60:
                    Log.info("Processing mobile device authenticate session no cr message.");
                    handleAuthenticateSessionNoCr((DeviceAuthTokenRequest) msg, conn);
                    break;
                case 61:
                    Log.info("Processing mobile device check for pending session message.");
                    handleCheckPendingSession((DeviceTokenRequest) msg, conn);
                    break;
                case 63:
                    Log.info("Processing mobile device check for unconfirmed email addresses message.");
                    handleCheckUnconfirmedEmails((UserAuthToken) msg, conn);
                    break;
                // Tag 67 is the explicit update query; sendAppUpdateIfNeeded answers it in every
                // case, either with the notice or with result code 0.
                case 67:
                    Log.info("Processing mobile device get app update notification message.");
                    sendAppUpdateIfNeeded((ClientVersionInfoSequence)msg,conn);
                    break;
                case 68:
                    Log.info("Processing mobile device update device hash message");
                    handleUpdateDeviceHash((DeviceHashChangeSequence) msg, conn);
                    break;
                case 69:
                    Log.info("Processing mobile device deny session no cr message.");
                    handleDenySessionNoCr((AuthTokenRequest) msg, conn);
                    break;
                case 71:
                    Log.info("Processing mobile device delete secsignid no cr message.");
                    handleDeleteSecSignIdNoCr((DeviceTokenRequest) msg, conn);
                    break;
                case 5000:
                    Log.info("Processing mobile device 'request auth session' message");
                    handleRequestAuthSession((SecSignServiceInfo) msg, conn);
                    break;        
                case 5002:
                    Log.info("Processing mobile device 'get auth session state' message");
                    handleGetAuthSessionState((AuthSessionIdRequest) msg);
                    break;        
                case 5006:
                    Log.info("Processing mobile device 'cancel auth session' message");
                    handleCancelAuthSession((AuthSessionIdRequest2) msg, conn);
                    break;        
                default:
                    Log.error("Unknown mobile message id: " + msg.getTag());
                    sendResultCode(1);
                    break;
            }
            // Commit happens after the handler returns normally, including when it only sent an
            // error code; for example the audit entry written for a denied access in
            // authenticateClient is kept.
            conn.commit();
            long connectionTime = System.currentTimeMillis() - startTime;
            Log.info("Mobile device request in " + connectionTime +
                        " milliseconds processed.");
            return result;
        } catch (Exception ex) {
            Log.error(ex);
            Log.error("Rollback mobile device request due to: " +
                    ex.getMessage());
            try{ getContext().getDatabase().rollback(conn, ex);}catch(Exception e){Log.error(e);Log.error("Rollback mobile device request failed due to: " +e.getMessage());}
            throw new ServiceException("Mobile request failed: " +
                    ex.getMessage(), ex);
        } finally {
            // finishRequest runs on success and on failure.
            finishRequest();
        }
    }
    
    /**
     * Check for app and os update, that is necessary and send it to the client if necessary.
     * @return true if a update msg or the final result code has been sent.
     */
    private final boolean sendAppUpdateIfNeeded(ClientVersionInfoSequence req, Connection conn)
    {        
        // The lookup needs all four metadata values: a positive app build, OS version and OS type,
        // and a non-null language. Messages lacking any of them skip the lookup and fall through
        // to the tag-67 rule below.
        if(req.getAppBuildNumber()>0L && req.getOsVersionType()>0L && req.getOsType()>0L && req.getLanguage() != null)
        {
            Log.debug("Checking for App Update Msg to send to the app if it's too old or the OS is too old. "
                    + "AppBuild:" + req.getAppBuildNumber() 
                    + " OSVersion:"+AppUpdateMsgDao.formatOsVersion((int)req.getOsVersionType()) 
                    +" OSType:" + MobileDeviceType.getName((int)req.getOsType()) 
                    + " Lang:" + req.getLanguage());

            // The language string is turned into the numeric id the update-message rules are
            // stored with.
            int languageId = LanguageHandler.getId(req.getLanguage());                    
            // The final flag is false only for tag 28, the pending-session query, and true for
            // every other tag, so the rule search can treat that request differently.
            AppUpdateMsg updateMsg = new AppUpdateMsgDao(getContext(), null).findMatchingMessage(
                    Long.valueOf(req.getOsType()), Long.valueOf(req.getOsVersionType()), Long.valueOf(req.getAppBuildNumber()),
                    Long.valueOf(languageId), req.getTag()!=28, conn);
            if(updateMsg != null)
            {
                Log.debug("Found a matching app update msg rule: " + updateMsg);
                // A matching rule is sent as result code 3 carrying the rule's text; returning
                // true tells the caller to skip its normal handling.
                sendResultCode(3,updateMsg.getText(),1);
                return true;
            }
            Log.debug("No matching app update msg rule found");
            
            // an explicit request for an update message gets a success result code if there is none
            if(req.getTag() == 67)
            {
                sendResultCode(0);
                return true;
            }
            return false;
        }
        Log.debug("No matching app update msg rule found because the msg is missing the needed metadata.");
        
        // The same tag-67 rule as above, so an explicit update query gets code 0 even when it
        // lacks the metadata.
        if(req.getTag() == 67)
        {
            sendResultCode(0);
            return true;
        }
        return false;
    }

    /**
     * Creates an API authentication session for the identity named in the request on behalf of the
     * named service and returns its id, expiry and pass icons. A missing organization base URL
     * throws error 14 before the try block, so that case sends no result code and only rolls back
     * in handleMessage.
     */
    private final void handleRequestAuthSession(SecSignServiceInfo req, Connection conn) throws
            SeltaToException
    {
        if(null == OrgConfigService.getBaseUrl(this.orgId))
            throw new SeltaToException("SecSign ID base URL not set in the properties file.", 14);
            
        AuthSessionInfo resp=new AuthSessionInfo(0);
        
        try {
            // The client address is passed both as requester and as client address, and the
            // service name twice; the trailing flags and nulls are fixed for this API path.
            AuthSession session = this.authService.createApiAuthSession(req.getSecSignId(),
                    this.orgId, req.getServiceName(), this.clientAddress, req.getServiceName(),
                    req.getServiceAddress(), this.clientAddress,"SecSign ID Api","SecSign ID Api",true,
                    true, false,
                    null, 0, null, null,
                    conn);
            // A session that reports an error is turned into error 22, which the catch below sends
            // to the app with the session's message.
            if (session.hasError()) {
                String msg = session.getErrorMessage();
                Log.error(msg);
                throw new SeltaToException(msg,22);
            }
            SessionData sessionData = session.getSessionData();
            Log.info(
                    "SecSign ID authentication session '" +
                    sessionData.getAuthSessionId() + "' created for '" + req.getSecSignId() +
                    "' which will expire at " +
                    sessionData.getExpirationTime() + ".");
            resp.setExpirationDate(sessionData.getExpirationDate());
            resp.setAuthSessionId(sessionData.getAuthSessionId());
            resp.setPassIcons(sessionData.getPassIcons());
        } catch (SeltaToException ex) {
            int resultCode = ex.getErrorCode();
            Log.error("Could not create an ID Server authentication session for the SecSign ID '" + req.getSecSignId() + "': " +
                    ex.getMessage() + ", status = " + resultCode);
            sendResultCode(resultCode,ex.getMessage());
            throw ex;              
        }
        
        sendResponse(resp);        
    }
    
    /**
     * Reads the state of an authentication session by id within the organization and returns the
     * numeric state with the name of the identity that owns it. No database connection is passed,
     * so the state comes from the service's session store.
     */
    private final void handleGetAuthSessionState(AuthSessionIdRequest req) throws
            SeltaToException
    {        
        SessionStateResponse resp=new SessionStateResponse();
        
        try {
            SessionState sessionState = this.authService.querySessionState(req.getAuthSessionId(), this.orgId);
            int resultCode = sessionState.getState();
            String realUserName=sessionState.getSecSignId();
            Log.info("SecSign ID authentication session state " + resultCode +
                    " for session ID " + req.getAuthSessionId() + 
                    ", real user name is " + realUserName);
            resp.setAuthSessionState(resultCode);
            resp.setSecSignIdUserName(realUserName);
        } catch (SeltaToException ex) {
            int resultCode = ex.getErrorCode();
            Log.error("Could not query the authentication session state for the ID Server auth session " + req.getAuthSessionId() + "': " +
                    ex.getMessage() + ", status = " + resultCode);
            sendResultCode(resultCode,ex.getMessage());
            throw ex;              
        }
        
        sendResponse(resp);        
    }
    
   /**
    * Releases an authentication session by id and answers code 0. The client address and the fixed
    * "SecSign ID Api" label go to the service, which can record who released it.
    */
   private final void handleCancelAuthSession(AuthSessionIdRequest2 req,
            Connection conn) throws SeltaToException
    {
        FixedCodeRequest resp=new FixedCodeRequest(0);
        
        try {
            this.authService.releaseAuthSession(req.getAuthSessionId(),this.clientAddress, "SecSign ID Api",this.orgId,conn);
            Log.info("Canceled the ID Server authentication session with ID " +
                    req.getAuthSessionId() + ".");
        } catch (SeltaToException ex) {
            int resultCode = ex.getErrorCode();
            Log.error("Could not release the authentication session for the" +
                    "ID Server  auth session " + req.getAuthSessionId() + "': " +
                    ex.getMessage() + ", status = " + resultCode);
            sendResultCode(resultCode,ex.getMessage());
            throw ex;              
        }
        
        sendResponse(resp);        
    }

    /**
     * Forget the pending challenge.
     */
    public @Override void reset()
    {
        // Only this session's reference is dropped; the entry in the shared challenge cache stays,
        // so a response that carries the challenge key can still find it.
        pendingChallenge = null;
    }

    /**
     * First half of the challenge round for a request that needs proof of the device key. It
     * checks the identity status, the device's blocked flag, the key id and the key-change failure
     * limit, and on any refusal sends a RemainingAttemptsResponse, writes audit entry 3350 and
     * returns true without a challenge.
     */
    public boolean authenticateClient(AbstractSecSignIdRequest req,
            Connection conn) throws ServiceException, SeltaToException
    {
        String userName = req.getUserId();
        int keyId = req.getKeyId();
        long deviceIndex = req.getDeviceIndex();
        Log.info("Authenticating client for the SecSign ID '" + userName + "', device index " + deviceIndex);
        try {
            // Lookup with checkId true; a missing identity arrives as error 2 from findSecSignId
            // and is mapped to result code 21 in the catch below.
            SecSignID identifier=
                    findSecSignId(userName,true,conn);
            int userStatus = authService.getUserStatus(identifier,conn);
            // Status 1 and 4 pass; status 2 passes only for tag 22, the new-public-key request, so
            // a device can still replace its key while the identity has status 2. For example
            // status 2 with tag 30 is refused with code 23.
            if (userStatus != 1 &&
                    userStatus != 4 &&
                    (userStatus != 2 ||
                     req.getTag() != 22)) {
                int resultCode;
                String errorText;
                // The status picks both the audit text and the result code: 2 gives 23, 3 gives
                // 24, any other refused status gives 305.
                switch(userStatus) {
                case 2:
                    errorText = "The SecSign ID is locked.";
                    resultCode = 23;
                    break;
                case 3:
                    errorText = "The SecSign ID is irrecoverably locked.";
                    resultCode = 24;
                    break;
                default:
                    errorText = "The SecSign ID is not active. (UserStatusType: " + userStatus + ")";
                    resultCode = 305;
                    break;
                }
                Log.info("The SecSign ID is not active!");
                sendResponse(new RemainingAttemptsResponse(resultCode));
                getContext().getAuditLog().log(conn,
                        3350L,
                        "Access to the SecSign ID '" + identifier.getName() + "' denied. " + errorText,
                        orgId);
                return true;
            }
            MobileDevice mobileDevice = authService.findMobileDevice(identifier, deviceIndex, conn);
            
            // A blocked device is refused with code 101 even when the identity itself is accepted.
            if(BooleanUtils.isTrue(mobileDevice.getBlocked()))
            {
                sendResponse(new RemainingAttemptsResponse(101));
                Log.info("Mobile device of identity account is not active!");
                getContext().getAuditLog().log(conn,
                        3350L,
                        "Access to the SecSign ID '" + identifier.getName() + "' denied. "
                                + "Mobile device with device index " + mobileDevice.getDeviceIndex() + " of "
                                + "identity account is not active.",
                        orgId);
                return true;
            }
            // The key id the client sends must equal the one stored for the device; otherwise code
            // 7 is sent and the mismatch is written to the audit log with both ids.
            if (mobileDevice.getKeyId().intValue() != keyId) {
                sendResponse(new RemainingAttemptsResponse(7));
                Log.info("Key ID delivered by the client does not match the key " +
                        "ID of the identity account!");
                getContext().getAuditLog().log(conn,
                        3350L,
                        "Access to the SecSign ID '" + identifier.getName() + "' denied. "
                                + "The key ID of the client (" + keyId + ") does not match "
                                + "the key ID of the mobile device (" + mobileDevice.getKeyId().intValue() + ") "
                                + "for device index " + mobileDevice.getDeviceIndex(),
                        orgId);
                return true;
            }

            PinTanAdmin admin=authService.getPinTanAdmin(this.orgId,4,conn);
            
            // The key-change failure limit comes from the admin settings and defaults to 5 when
            // unset. This check runs for every tag routed here, so a device with 5 key-change
            // failures is refused with 101 for ordinary requests too.
            int maxFailedKeyExchangeAuthAttempts=admin.getMaxKeyExchangeFailures()!=null?admin.getMaxKeyExchangeFailures().intValue():5;
            if(mobileDevice.getKeyChangeAuthFails().intValue()>=maxFailedKeyExchangeAuthAttempts)
            {
                Log.info("Cannot authenticate client because the device has exceeded "
                        + "number of failed key exchange auth attempts:"+mobileDevice.getKeyChangeAuthFails());

                sendResponse(new RemainingAttemptsResponse(101));

                getContext().getAuditLog().log(conn,
                        3350L,
                        "Access to the SecSign ID '" + identifier.getName() + "' denied. "
                                + "Mobile device with device index " + mobileDevice.getDeviceIndex() + " has exceeded "
                                + "number of failed key exchange auth attemps (" +mobileDevice.getKeyChangeAuthFails()+ ").",
                        orgId);

                return true;
            }
            
            Random random = RequestContext.getRandom();
            // The 32 random bytes serve as the challenge key under which the pending challenge is
            // stored.
            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            PendingChallenge challengeRequest = new PendingChallenge(
                challenge, identifier, mobileDevice, req);
            
            // Storing in the per-organization cache lets the signed answer be matched by its key
            // even on another connection; the field copy serves answers that carry no key.
            authService.challengeCache.getByOrgId(orgId).put(new ByteKey(challenge), challengeRequest);
            this.pendingChallenge = challengeRequest;
            // sendChallenge adds the separate challenge data the device must sign and sends both
            // values.
            sendChallenge(challengeRequest);
            // The return value depends on whether the inherited pendingResponse is null after the
            // challenge was sent.
            return pendingResponse == null;
        } catch (SeltaToException ex) {
            // Error 2 from the identity lookup becomes result code 21, everything else -1, and the
            // exception is rethrown for rollback.
            Log.error("Client authentication aborted, due to: " +
                    ex.getMessage());
            int resultCode;
            if(ex.getErrorCode() == 2)
                resultCode = 21;
            else
                resultCode = -1;
            sendResultCode(resultCode);
            throw ex;              
        }
    }

    /**
     * Generates 128 random bytes of challenge data, stores them on the pending challenge and sends
     * them with the challenge key. The device must sign the SHA-256 hash of these bytes, which
     * handleChallengeResponse recomputes from the stored data.
     */
    public void sendChallenge(PendingChallenge challengeRequest)
            throws SeltaToException
    {
        Random random = RequestContext.getRandom();
        byte[] challengeResponseKey = new byte[128];
        random.nextBytes(challengeResponseKey);
        // The data is stored on the pending object before sending because verification later reads
        // it from there, not from the answer.
        challengeRequest.setChallengeData(challengeResponseKey);
        Log.debug(
                "Sending a challenge to the mobile device with key ID " +
                challengeRequest.getMobileDevice().getKeyId() + ", device index " + challengeRequest.getMobileDevice().getDeviceIndex()+
                " of SecSign ID '" + challengeRequest.getSecSignId().getName() + "'.");
        sendResponse(new ChallengeRequest(challengeRequest.getChallengeKey(),
                challengeResponseKey));
    }

    /**
     * Second half of the challenge round: matches the signed answer to a pending challenge,
     * records the use, verifies the signature, and on success replays the original request; on
     * failure it counts the failure against the device.
     */
    private final void handleChallengeResponse(SignedChallengeRequest req,
            Connection conn) throws SeltaToException
    {
        InetAddress clientAddr = this.clientAddress;
        Log.debug("Challenge response received. Mobile device address " +
                clientAddr.getHostAddress() + ".");
        byte[] challenge = req.getResponseSessionId();
        ByteKey toFind = challenge == null ? null : new ByteKey(challenge);
        // With a challenge key in the answer the pending challenge comes from the organization
        // cache; without one the session's own pendingChallenge is used.
        PendingChallenge auth = toFind == null ? this.pendingChallenge : 
                this.authService.challengeCache.getByOrgId(this.orgId).get(toFind);
        // The cache entry is removed as soon as it is looked up, whether or not the signature
        // verifies, so one challenge can be answered only once through the cache.
        if (toFind != null) {            
            this.authService.challengeCache.getByOrgId(this.orgId).remove(toFind);
        }
        // An unknown or already used key leaves auth null; that case is only logged and no
        // response is sent.
        if (auth != null) {
            MobileDevice mobileDevice = auth.getMobileDevice();
            byte[] signedChallenge = req.getSignedChallenge();
            // Identity and device index are taken from the pending challenge before verification;
            // the failure handlers below read secSignId for their log and counters.
            this.secSignId = auth.getSecSignId();
            this.deviceIndex = mobileDevice.getDeviceIndex();
            LoginHistoryService loginHistoryService = 
                        new LoginHistoryService(getContext(), null);
            SecSignIDUse challengeResponseUse=new SecSignIDUse();
            challengeResponseUse.setSecSignIdId(this.secSignId.getSecSignIdId());
            // The use record of type 24 is written before verification, so valid and invalid
            // answers are both recorded; a database failure becomes error 10.
            challengeResponseUse.setSecSignIdUseTypeId(Long.valueOf(24L));
            challengeResponseUse.setMobileIpAddr(clientAddr.getHostAddress());
            challengeResponseUse.setDeviceIndex(this.deviceIndex);
            challengeResponseUse.setAsn1MessageTypeId(Long.valueOf(auth.getOriginatorMessage().getTag()));
            try {
                loginHistoryService.logUse(challengeResponseUse,conn);
            } catch (Exception ex) {
                throw new SeltaToException("Could not log the challenge response " +
                        "in the database: " + ex.getMessage(), 10);
            }
            Sha256Digest digest = new Sha256Digest();
            digest.update(auth.getChallengeData());
            // The expected value is SHA-256 of the stored 128-byte challenge data.
            byte[] expected = digest.digest();
            // Key type 1 is checked as RSA with the stored modulus and exponent, type 2 as ECC
            // with the stored key; any other key type fails verification.
            if ((mobileDevice.getPublicKeyTypeId().longValue() == 1L &&
                        verifyRsaSignature(signedChallenge, expected,
                            mobileDevice.getPublicKeyModulus(),
                            mobileDevice.getPublicKeyExponent())) ||
                (mobileDevice.getPublicKeyTypeId().longValue() == 2L &&
                        verifyEccSignature(signedChallenge, expected,
                            mobileDevice.getEccPublicKey()))) {

                Log.debug("Client sucessfully authenticated.");
                
                // Consecutive failures are reset only when there are some, which avoids a write on
                // the common path.
                if(mobileDevice.getConsecAuthFails().intValue()>0)                
                    authService.resetConsecutiveFailures(this.secSignId, mobileDevice,clientAddr,conn);
                
                // The original request runs now, with secSignId and deviceIndex set, inside the
                // same transaction as this answer.
                dispatchAuthenticatedMessage(auth.getOriginatorMessage(),conn);
                return;
            }
            // Device details appended to the failure log so a failed verification can be traced to
            // device model, counters and app build.
            String extraText=" MobileDevice"
                    + "[DeviceModel:"+mobileDevice.getDeviceModel()+",TypeId:"+mobileDevice.getTypeId()+",DateCreated:"+mobileDevice.getDateCreated()
                    + ",ConsecAuthFails:"+ mobileDevice.getConsecAuthFails()+",OverallAuthFails:"+mobileDevice.getOverallAuthFails()+",KeyChngAuthFails:"
                    + mobileDevice.getKeyChangeAuthFails()
                    + ",publicKeyTypeId:"+mobileDevice.getPublicKeyTypeId()
                    + ",deviceIndex:"+mobileDevice.getDeviceIndex()
                    + ",savedInTEE:"+mobileDevice.getSavedInTee()
                    + ",osVersion:"+mobileDevice.getOsVersion()
                    + ",appBuild:"+mobileDevice.getAppBuild()+"]";
            // A failed answer to a tag-22 request counts against the key-change counter; answers
            // to all other tags count against the consecutive and overall counters.
            if (auth.getOriginatorMessage().getTag() == 22) {
                Log.error("Verification of signed challenge for key change failed. Wrong pwd provided by '"+this.secSignId+"'?"+extraText);
                handleFailedKeyExchange(this.secSignId,mobileDevice,
                        "Verification of signed challenge for key change failed.",conn);
            } else {
                Log.error("Verification of signed challenge failed. Wrong pwd provided by '"+this.secSignId+"'?"+extraText);
                handleFailedAuthentication(this.secSignId,mobileDevice,
                        "Verification of signed challenge failed.",conn);
            }
        }
        else
        {
            Log.error("Unexpected challenge response received!");
        }
    }

    /**
     * Runs the request that triggered the challenge once the signature is verified. Only tags
     * routed to authenticateClient in handleMessage can arrive here, and every branch relies on
     * secSignId set by handleChallengeResponse.
     */
    public void dispatchAuthenticatedMessage(ProtocolElement msg, Connection conn)
            throws SeltaToException
    {
        switch (msg.getTag()) {
            case 19:
                Log.debug("Processing authenticated mobile device get-account-info message.");
                handleGetAccountInfo(conn);
                break;
            case 21:                
                Log.debug("Processing authenticated mobile device save-account-info message.");
                handleSaveAccountInfo((UserDataSequence) msg, conn);
                break;
            case 22:                
                Log.debug("Processing authenticated mobile device save-new-public-key message.");
                handleSaveNewPublicKey((DeviceKeyRegistration) msg, conn);
                break;
            case 23:
                Log.debug("Processing authenticated mobile device verify-private-key message.");
                verifyPrivateKey();
                break;
            case 28:                
                Log.debug("Processing authenticated mobile device get-pending-session message.");
                handleGetPendingSession((BareMessage) msg, conn);
                break;
            case 30:
                Log.debug("Processing authenticated mobile device authenticate-session message.");
                handleAuthenticateSession(
                        (OsVersionSessionRequest) msg, conn);
                break;
            case 31:
                Log.debug("Processing authenticated mobile device deny-session message.");
                handleDenySession(
                        (SessionIdRequest) msg, conn);
                break;
            case 36:                
                Log.debug("Processing authenticated mobile device get-portal-sessions message.");
                handleGetPortalSessions((SessionEndRequest) msg, conn);
                break;
            case 38:                
                Log.debug("Processing authenticated mobile device close-portal-session message.");
                handleClosePortalSession((SessionIdMessage) msg, conn);
                break;
            case 42:                
                Log.debug("Processing authenticated mobile device get-restoration-code message.");
                handleGetRestorationCode();
                break;
            case 44:                
                Log.debug("Processing authenticated mobile device get-devices-of-ID message.");
                handleGetDevicesOfId((SimpleRequest2) msg, conn);
                break;
            case 48:                
                Log.debug("Processing authenticated mobile device enable-restoration message.");
                handleEnableRestoration((EnableFlagRequest) msg, conn);
                break;
            case 50:                
                Log.debug("Processing authenticated mobile device delete-mobile-device message.");
                handleDeleteMobileDevice((DeviceIndexDelete) msg, conn);
                break;
            case 52:
                Log.debug("Processing authenticated mobile device request-certificate message.");
                handleRequestCertificate((KeyRegistrationInfo) msg, conn);
                break;
            case 54:                
                Log.debug("Processing authenticated mobile device get-signing-permission message.");
                handleGetSigningPermission();
                break;
            case 58:                
                Log.debug("Processing authenticated mobile device get-portal-profile message.");
                handleGetPortalProfile(conn);
                break;
            case 65:
                Log.debug("Processing authenticated mobile device resend-confirm-email message.");
                handleResendConfirmEmail(conn);
                break;
            case 70:
                Log.debug("Processing authenticated mobile device delete-secsignid message.");
                handleDeleteSecSignId((SimpleResponse) msg, conn);
                break;
            case 72:                
                Log.debug("Processing authenticated mobile device request-oids-authorization message.");
                handleRequestOidcAuthorizationCode((ClaimsMessage) msg, conn);
                break;
            // A tag with no authenticated handler gets result code 1 and nothing else.
            default:
                Log.error("Unknown message id: " + msg.getTag());
                sendResultCode(1);
                break;
        }
    }

    /**
     * A bare result code from the client outside any exchange is treated as error 14; it rolls
     * back in handleMessage and reaches the caller as a ServiceException without a response being
     * sent.
     */
    private static void throwNoContext(BaseResponse resp) throws SeltaToException
    {
        throw new SeltaToException("No context for result code: " +
                                   resp.getResultCode(),14);
    }

    /**
     * Counts a failed signature for ordinary requests, writes an audit entry with the remaining
     * attempts, and either reports the remaining attempts or locks the identity once a limit is
     * reached.
     */
    protected void handleFailedAuthentication(SecSignID identifier, 
    		MobileDevice pair, String message, Connection conn) throws SeltaToException 
    {
    	InetAddress clientAddr = this.clientAddress;
        Log.debug("Failed authentication of mobile device with address " +
                clientAddr.getHostAddress() + ".");
        
        PinTanAdmin admin = authService.getPinTanAdmin(orgId, 4, conn);
        
        // Limits come from the admin settings and default to 10 consecutive and 30 overall
        // failures.
        int maxConsecutiveFailedAuthAttempts = admin.getMaxConsecutiveFailures()!=null ? admin.getMaxConsecutiveFailures().intValue() : 10;
        int maxOverallFailedAuthAttempts = admin.getMaxOverallFailures()!=null ? admin.getMaxOverallFailures().intValue() : 30;
        
        int leftAttemptsConsecutive = maxConsecutiveFailedAuthAttempts - pair.getConsecAuthFails().intValue();
        int leftAttemptsOverall = maxOverallFailedAuthAttempts - pair.getOverallAuthFails().intValue();
        
        leftAttemptsConsecutive--;
        leftAttemptsOverall--;
        // Remaining attempts already include this failure. For example with limit 10 and 3 prior
        // consecutive failures, 10-3-1 = 6; with limit 30 and 20 prior overall failures, 30-20-1 =
        // 9; the app is told the smaller value, 6.
        int leftAttempts = Math.min(leftAttemptsConsecutive, leftAttemptsOverall);
        try {
            // The audit entry is written before the counters change; failing to write it raises
            // error 10 and rolls the whole request back.
            getContext().getAuditLog().log(conn,
            			3350L,
            			"Access to the SecSign ID '" + identifier.getName() + "' denied:"
                                + message + " Remaining attempts: " + leftAttempts
                                + " Overall: " + leftAttemptsOverall
                                + " Continuous: " + leftAttemptsConsecutive,
                        orgId);
        } catch (Exception ex) {
        	throw new SeltaToException(
            		"Could not insert log message into DB, due to " + ex.getMessage(),
                    10);
        }

        // While both counts stay positive the counters are raised and code 5 carries the remaining
        // attempts. For example 9 prior consecutive failures with limit 10 give 0, so the identity
        // is locked instead.
        if (leftAttemptsConsecutive > 0 && leftAttemptsOverall > 0) {
        	this.authService.updateFailedAttempts(identifier, pair, clientAddr,conn);
            sendResponse(new RemainingAttemptsResponse(5, leftAttempts));
        } else {
        	authService.lockSecSignId(identifier, null, null, clientAddr,
                       "Locked by SecSign ID Server because to many failed login attempts.",
                       true, conn);
        	RemainingAttemptsResponse resp;
            // When the consecutive count is exhausted the answer is code 8, otherwise the overall
            // count caused the lock and the answer is code 9.
            if (leftAttemptsConsecutive <= 0) {
                resp = new RemainingAttemptsResponse(8, 0);                
            } else {
                resp = new RemainingAttemptsResponse(9, 0);                
            }
            sendResponse(resp);
        }
    }
    
    /**
     * Counts a failed signature for a key-change request against the device's key-change counter
     * and locks the identity when the limit is reached.
     */
    protected void handleFailedKeyExchange(SecSignID identifier, 
    		MobileDevice pair, String message, Connection conn) throws SeltaToException 
    {
    	InetAddress clientAddr = this.clientAddress;
        Log.debug("Failed key exchange authentication for SecSign ID '" + identifier.getName() + "'. " +
        		    "Mobile device address " + clientAddr.getHostAddress() + ".");
        
        // The device is loaded again by index so the count below uses the stored counter rather
        // than the copy held by the pending challenge.
        MobileDevice mobileDevice = this.authService.findMobileDevice(identifier, pair.getDeviceIndex().longValue(), conn);
        
        PinTanAdmin admin=authService.getPinTanAdmin(orgId,4,conn);
        // Remaining attempts include this failure: with the default limit 5 and 2 prior failures,
        // 5-2-1 = 2 is reported with code 5.
        int leftKeyExchangeAttempts = (admin.getMaxKeyExchangeFailures()!=null?admin.getMaxKeyExchangeFailures().intValue():5) - mobileDevice.getKeyChangeAuthFails().intValue();
        
        leftKeyExchangeAttempts--;
        
        try {
            getContext().getAuditLog().log(conn,
            			3350L,
            			"Access to the SecSign ID '" + identifier.getName() + "' denied:" +
                    message + "Remaining attempts: " + leftKeyExchangeAttempts,
                  orgId);
        } catch (Exception ex) {
        	throw new SeltaToException(
            		"Could not insert log message into DB, due to " + ex.getMessage(),
                    10);
        }
        
        // At 0 or below the identity is locked and code 10 with 0 attempts is sent; the key-change
        // counter is raised on both paths.
        if (leftKeyExchangeAttempts <= 0) {
        	this.authService.lockSecSignId(identifier, null, null, clientAddr,
                       null,true, conn);
        	this.authService.updateKeyExchangeFailures(identifier, pair, clientAddr,conn);
            sendResponse(new RemainingAttemptsResponse(10, 0));
        } else {
        	this.authService.updateKeyExchangeFailures(identifier, pair, clientAddr,conn);
            sendResponse(new RemainingAttemptsResponse(5,
                    leftKeyExchangeAttempts));
        }
    }


    /**
     * Process a request to create a brand new account.
     */
    private final void handleCreateAccount(DeviceRegistration req,
            Connection conn)
            throws SQLException, ServiceException, ParseException, RestException, SeltaToException
    {
        String userName = req.getUserId();
        String password=req.getPassword();
        byte[] regPublicKey=req.getPublicKey();
        byte[] regSignedPublicKey=req.getSignedPublicKey();
        InetAddress clientAddr = this.clientAddress;
        Log.info(
                "Creating a SecSign ID account for user ID '" +
                req.getUserId() + "' requested from mobile device with address " +
                clientAddr.getHostAddress() + ".");
        
        // Set only when an onboarding session is found; it is handed to createAccount and
        // identifies the user in the registration callback.
        String betterOnboardingToken = null;
        
        // The credential check takes exactly one of three paths: with an OAuth client configured
        // the onboarding password is checked; otherwise, when LDAP is enabled, the password is
        // checked against the single LDAP connector; otherwise a password must not be sent at all.
        OAuthClient oAuthClient = this.authService.getOAuthClient();
        List ldapDirectories = null;
        if (getContext().getServerSettings().isLdapEnabled()) 
        {
            ldapDirectories = new ExtLdapDirDao(getContext(), null).findLdapConnectors(1,this.orgId, conn);
        }
        
        OnboardingSession onboardingSession= null;
        
        if (null != oAuthClient)
        {
        	if (password == null) 
        	{
            	Log.error(
                        "The user's temporary on boarding password / OAuth password is required to create a " +
                        "SecSign ID for him.");
                sendResultCode(301);
                return;
        	}
            // Without a one-device TAN the password must equal the code of an onboarding session
            // for the user; with a TAN no password check happens on this path.
            if(req.getOneMobileDeviceTan() == null)
            {
                // Only the first session returned is compared, so with several sessions the
                // password must match that one.
                List sessions = getContext().getSessionStore().findSessions(userName, 12, this.orgId, OnboardingSession.class);
    			// A null list and an empty list both leave onboardingSession null and end in
    			// result code 300 below.
    			boolean sessionsEmpty = null == sessions;
                if(!sessionsEmpty)
                {
                	Log.debug("Found " + sessions.size() + " Sessions for userID " + userName);
                	
                	Iterator sessionIterator = sessions.iterator();
                	if (sessionIterator.hasNext()) {
                		onboardingSession = (OnboardingSession) sessionIterator.next();
                		Log.debug("Found an Temp Pass onboarding session for SecSignID " + onboardingSession.getSecSignIdName());
                		
                		if(!password.equals(onboardingSession.getCode())) {
                			Log.warn("User's temporary on boarding password is not correct.");
                            sendResultCode(300);
                            return;
                        }
        				Log.trace("User's temporary on boarding password is correct.");
                		
                		betterOnboardingToken = onboardingSession.getPairingToken();
                	}
                }
    				
    			if (sessionsEmpty || onboardingSession==null) {
    				Log.error("Did not find onboarding session of a user with the Name '" + userName +
                             "'.");
            		sendResultCode(300);
            		return;
    			}
            }
            else {
            	Log.trace("Restoring old ID");
            }
        }
        else if (null != ldapDirectories) 
        {
            // Exactly one connector is supported; zero or several found connectors end with result
            // code -1.
            if (ldapDirectories.size() != 1) {
                Log.error("Found " + ldapDirectories.size() + " LDAP connectors for the use case SecSign ID creation. " +
                        "Only one is supported.");
                sendResultCode(-1);
                return;
            }
            LdapConnector ldapConnector = (LdapConnector) ldapDirectories.get(0);
            if (password == null) {
            	Log.error(
                        "The user's external LDAP password is required to create a " +
                        "SecSign ID for him.");
                sendResultCode(301);
                return;
        	}
            try {
                ldapConnector.validatePassword(userName, password);
                Log.trace("User's external LDAP password is correct during SecSign ID creation.");
            } catch (ServiceException ex) {
                Log.error("Validation of the user's LDAP password during a SecSign ID creation failed." + ex.getMessage());
                Log.error(ex);
                sendResultCode(300);
                return;
            }
            // Group membership is checked only when the LDAP profile is enabled for the connector
            // and group names are configured. Groups are tried in order, the first match ends the
            // loop, and a lookup error on one group is logged before the next one is tried.
            if(new LdapProfileChecker(getContext(), null).isEnabledFor(ldapConnector.getExtLdapDirId(), 6, conn))
            {
                String[]objectClassNames=ldapConnector.getObjectClassNames();
                if(objectClassNames!=null)
                {
                    Log.debug("Will only create the SecSign ID if the user is member of one "
                            + "of the groups '"+Arrays.toString(objectClassNames)+"' at the LDAP server '" + ldapConnector.getLdapUrl() + "'.");
                    boolean ok=false;
                    for(String objectClassName:objectClassNames)
                    {
                        try
                        {
                            ok=ldapConnector.isMemberOfGroup(userName, null, objectClassName);
                            if(ok)
                            {
                                Log.debug("The SecSign ID '"+userName+"' is member of group '"+objectClassName+"' at the LDAP server '" + ldapConnector.getLdapUrl() + "'.");
                                break;
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.error(ex,"Could not check if the user is member of the group '"+objectClassName+"' at the LDAP server " +
                                    "'" + ldapConnector.getLdapUrl() + "': " + ex.getMessage());
                        }
                    }
                    if(!ok) {
                        Log.error("Will not create a SecSign ID for the LDAP user " +
                        		    "'" + userName + "' since the user is not member of one " +
                        				"of the required groups '"+Arrays.toString(objectClassNames)+"' at the LDAP server '" + ldapConnector.getLdapUrl() + "'.");
                        sendResultCode(304);
                        return;
                    }
                }
            }            
        }
        else if (password != null) {
            Log.error("The user's external password has been given for SecSign ID " +
                    "creation although the SecSign ID server is not configured " +
                    "to use an external OAuth nor LDAP server.");
            sendResultCode(302);
            return;
        }
        
        try {
            // Organization user settings decide below whether one device per user is enforced,
            // whether creation from devices is blocked and whether restoration is switched on
            // automatically.
            UserConfig userConfig = new SignUpUserContingentUtils(getContext(), null).loadUserConfig(this.orgId, conn);
            
            PublicKeyInfo pki = req.getUserData();
            IdProfile idProfile = new IdProfile();
            idProfile.setFirstName(pki.getFirstName());
            idProfile.setLastName(pki.getLastName());
            idProfile.setEmailAddress(pki.getEmailAddress());
            idProfile.setDepartment(pki.getDepartment());
            
            boolean multiUseForSessionKey = false;
            
            String mobilePhoneNumber=null;
            
            String oneMobileDeviceTan=req.getOneMobileDeviceTan();
            
            Long captchaId=null;
            boolean modifyUseCount=true;
            boolean activateRecovery=true;
            boolean restoreLogin=false;
            
            boolean checkOneMobDevicePerUsr = userConfig.getOneMobDevicePerUsr();
            
            // With creation blocked on devices, only a request carrying a one-device TAN may
            // create an account; others get code 101.
            if (userConfig.getBlockOnMobDevices() && oneMobileDeviceTan == null) {
                Log.warn("Cannot create a SecSign ID account for User ID '" + userName +
                        "' (Key ID = " + Integer.valueOf(req.getKeyId()) + ") because option 'blockonmobiledevices' " +
                        "is on!");
                sendResultCode(101);
                return;
            }
            
            int languageId=LanguageHandler.getId(req.getLanguage());
            // Creates the identity and its first device in this transaction and returns the new
            // device index, which the response and the later device lookup use.
            long newDeviceIndex = this.authService.createAccount(
                userName, mobilePhoneNumber, oneMobileDeviceTan, req.getDeviceIdHash(),
                clientAddr, req.getKeyId(), req.getPublicKeyType(),
                req.getDeviceModel(), req.getDeviceToken(), languageId, req.getOsVersion(), captchaId, idProfile, multiUseForSessionKey,
                regPublicKey, regSignedPublicKey,
                req.getEccPublicKey(), req.getSavedInTee(), req.getAttestationData(), req.getAttestationSignature(),
                activateRecovery, restoreLogin, checkOneMobDevicePerUsr, null, betterOnboardingToken,
                modifyUseCount, req.getClientName(), null, this.orgId,
                conn);
            
            Log.debug("Account for User ID '" + userName + "' (Key ID = " + Integer.valueOf(req.getKeyId()) + " DeviceIndex="+newDeviceIndex+") created.");
            // These two checks only log inconsistent app input; processing continues either way.
            if(req.getEmailAddress() != null && req.getEmailAddress().isEmpty()){
            	Log.warn("Email Address is set in CreateAccountMsg but empty.");
            }            
            if(req.getEmailAddress() == null && Boolean.TRUE.equals(req.getActivateRestore())){
            	Log.warn("Email Address is not set in CreateAccountMsg but activateRestore is set to true. This combination is not possible.");
            }
            
            String recoveryPin=null;
            
            // The profile and restoration step runs when the organization enables restoration
            // automatically or when the app sent an e-mail address.
            if(userConfig.getActivateRestoratn()|| req.getEmailAddress()!=null)
            {
                String reason = "";
                if(userConfig.getActivateRestoratn()){
                	reason = " because automatically activation restoration is enabled by user config for org '"+userConfig.getOrgId()+"'.";
                }
                else if(req.getEmailAddress()!=null){
                	reason = " because the app has sent an email address ("+req.getEmailAddress()+") to the server.";
                }
                
                Log.debug("Activating Restoration and Updating ID Profile for "+userName+reason);
                
                // The identity was created moments ago in this transaction, so the lookup with
                // checkId true finds it here.
                SecSignID identifier=findSecSignId(req.getUserId(),true,conn);
                
                IdProfile secSignIdProfile = this.authService.getIdProfile(identifier, conn);
                // A missing profile sends -1 but does not stop creation; the account response
                // below is still built and sent.
                if (secSignIdProfile == null) {
                	Log.error("Could not get account/profile information.");
                    sendResultCode(-1);
                }
                else {
                	Log.debug("Updating ID Profile for email address '"+((req.getEmailAddress()!=null)?req.getEmailAddress():secSignIdProfile.getEmailAddress())+"'");
                	// an e-mail address sent by the app replaces the one already in the profile
                	secSignIdProfile.setEmailAddress((req.getEmailAddress()!=null)?req.getEmailAddress():secSignIdProfile.getEmailAddress());
                    InetAddress proxyAddress = null;
                    String locale = null;
                    InetAddress serverAddr = this.serverAddress;
                    this.authService.updateIdProfile(identifier, clientAddr, proxyAddress, locale, 
                      serverAddr, "SecSign App", secSignIdProfile, 
                      multiUseForSessionKey, true, null, 
                      modifyUseCount, conn);
                    
                    // Restoration is skipped only when it is not automatic and either a TAN is
                    // present or the app's flag does not ask for it. For example e-mail given with
                    // flag true and no TAN enables it; e-mail with flag false skips it; e-mail
                    // with no flag enables it, since the short-circuit never unboxes the null
                    // flag.
                    if(!userConfig.getActivateRestoratn() && (oneMobileDeviceTan!=null || (req.getEmailAddress()==null || req.getActivateRestore()!=null) && (req.getEmailAddress()==null || !req.getActivateRestore())))
                    {
                    	if(oneMobileDeviceTan!=null)
                    		Log.debug("Restoration already activated for "+userName+", only updating user profile.");
                    	else
                    		Log.debug("Not Activating Restoration for "+userName+", only updating user profile.");
                            
                    }
                    else
                    {
                    	Log.debug("Activating Restoration for "+userName);
	                    // The returned recovery code is sent to the app in the response; the
	                    // fourth argument is true when an OAuth client is configured.
	                    recoveryPin = this.authService.setRestorationEnabled(userName, 
	                      this.orgId, true, null != oAuthClient, 
	                      null,
	                       clientAddr, 
	                      modifyUseCount, conn);
                    }
                }                
            }
            
            // The response carries the new device index and the recovery code, which is null when
            // restoration was not enabled here.
            DeviceRestore resp = new DeviceRestore(0, newDeviceIndex);
            
            resp.setRestoreCode(recoveryPin);
            
            SecSignID identifier=findSecSignId(req.getUserId(),true,conn);                                    
            MobileDevice mobileDevice = this.authService.findMobileDevice(identifier, newDeviceIndex, conn);
            
            // 32 random bytes, stored in the database and sent to the app
            byte[] downloadKeyChallenge = new byte[32];
            RequestContext.getRandom().nextBytes(downloadKeyChallenge);
            
            // The 32 bytes are stored for the new device before they are sent, so the stored value
            // and the app's copy match.
            this.authService.updateDeviceKey(mobileDevice, downloadKeyChallenge, conn);
            
            resp.setAuthToken(downloadKeyChallenge);
            
            List<String> roles = new LinkedList<>();
            
            UserGroupQuery userGroupQuery=new UserGroupQuery(getContext());
            // Groups with the flag value 1 for the organization become the roles added to the new
            // identity.
            List userGroups=userGroupQuery.findUserGroups(null, this.orgId, conn, Long.valueOf(1));
            List loginMethods=userGroupQuery.findLoginMethods("DASHBOARD",userName,null,null,this,this.orgId,conn);
            
            boolean dashboardLoginMethodAlreadyGiven=false;
            
            // Login method types 1 and 3 for the dashboard mean the user already has access, and
            // then no groups are added.
            for (GrpLoginMethod loginMethod : (List<GrpLoginMethod>) loginMethods)
            {
                if(1==loginMethod.getLoginMethodTypeId().intValue() || 3==loginMethod.getLoginMethodTypeId().intValue())
                {
                    dashboardLoginMethodAlreadyGiven=true;
                    break;
                }               
            }
            
            for (UserGroup group : (List<UserGroup>) userGroups)
            {
                roles.add(group.getName());
            }
                                            
            if(!roles.isEmpty() && !dashboardLoginMethodAlreadyGiven)
            {
                Long userId=identifier.getUserIdId();
                
                // New role names are appended after the existing ones without removing duplicates;
                // for example existing [a] and new [a, b] give [a, a, b].
                String[] existingRoles = new UserGroupDao(getContext(),null).getUserGroupNames(userId,this.orgId,false,conn);

                // the existing roles of the user extended by the new roles
                String[] updatedRoles = Arrays.copyOf(existingRoles, existingRoles.length + roles.size());
                
                for (int i = 0; i < roles.size(); i++){
                    String string = roles.get(i);
                	updatedRoles[existingRoles.length+i] = string;
                }
                
                UpdateUserRolesRequest mapUserGroups = new UpdateUserRolesRequest();
                mapUserGroups.setUserId(userId.longValue());
                mapUserGroups.setRoles(updatedRoles);
                mapUserGroups.setOrgId(this.orgId);
              
                UserGroupMemberManager userGroupMemberManager = new UserGroupMemberManager(getContext(), null);

                // A failed group assignment sends -1 and returns normally, so handleMessage still
                // commits the account created above.
                try {
                    userGroupMemberManager.assignGroups(conn, mapUserGroups);
                } catch (Exception ee) {
                	Log.error("Failed to assign the new SecSign ID to the usergroups for accessPass-only logins!");
                	Log.error(ee, "Failed to assign the new SecSign ID to the usergroups for accessPass-only logins!");
                	sendResultCode(-1);
                    return;
                }                                   
            }
            
            // A state session for this user name means the new account must be linked to the LDAP
            // user of that session.
            SamlSession stateSess = SamlSession.findSession(userName, this.orgId, getContext());
            
            // link the new account with the LDAP user of the SAML session
    		if(stateSess != null)
    		{           
        		// A missing link target or a failed link throws RestException, which the
        		// SeltaToException catch below does not handle, so no result code is sent and
        		// handleMessage rolls back the whole creation.
        		if(stateSess.getAccount() == null)
        		{
        			String msg = "Could not link the new secSignID '"+userName+"' with the LDAP user '"+stateSess.getLdapUserName()+"'. No SamlUtility found.";
        			Log.error(msg);
        			throw new RestException(msg);
        		}
        				
        		try {
        			stateSess.getAccount().linkUser(userName, getContext(), null, conn);
        		} catch (SamlLinkException | ServiceException | SQLException e) {
        			Log.error(e);
        			String msg ="Could not link the new secSignID: " + userName+ "' with the LDAP user '"+stateSess.getLdapUserName()+"'";
        			Log.error(msg + ": " + e.getMessage());
        			
        			throw new RestException(msg);					
        		}														
    		}
            
    		SecSignID secSignID = findSecSignId(req.getUserId(),false,conn);
    		
    		// When eID identification is required, the account is only answered after a successful
    		// eID session for the same user; every failed check throws error 14, which the catch
    		// maps to -1.
    		if (isEidRequired(secSignID, conn))            
        	{
        		Log.info("An eID identification is required for this user");
        		
        		String tcTokenUrl = req.getTcTokenUrl();
        		
        		if (tcTokenUrl == null)
        		{
        			throw new SeltaToException("The SecSign ID app has sent no TC Token URL for the required eID ident.", 14);
        		}
        		
        		// extract the eidSessionId from the eID server TC token URL
        		String sessionId;
        		try 
        		{
            		// The session id is the value after "=" in the first "&"-separated part
            		// starting with "eidSessionId", else in the first part. For example
            		// "...&eidSessionId=abc" gives "abc"; a part without "=" throws and becomes
            		// error 14.
            		String[] tcUrlParts = new SecSignIdServerUrl(tcTokenUrl).getUrl().split("&");
            		
            		String eIdSessionIdPart = tcUrlParts[0];
            		
            		for (String urlPart : tcUrlParts)
            		{
            			if (urlPart.startsWith("eidSessionId"))
            			{
            				eIdSessionIdPart = urlPart;
            				break;
            			}
            		}
            		
            		sessionId = eIdSessionIdPart.split("=")[1];	
        		}
        		catch (Exception ex)
        		{
        			throw new SeltaToException("The SecSign ID app has sent an invalid TC Token URL " + tcTokenUrl + " for the required eID ident.", 14);
        		}
        		
        		// The session must exist, be an eID server session, belong to the same user
        		// ignoring case, be successful and carry given and family names.
        		AbstractServerSession abstractEidSession = RequestContext.getHolder().getSessionStore().findSession(sessionId, this.orgId);
        		
        		if (abstractEidSession == null)
        		{
        			throw new SeltaToException("Session " + sessionId + " does not exist.", 14);
        		}
        		
        		if (!(abstractEidSession instanceof EidServerSession))
        		{
        			throw new SeltaToException("Session " + sessionId + " is not of type EidServerSession but " + abstractEidSession.getClass(), 14);
        		}
        		
        		EidServerSession eidSession = (EidServerSession) abstractEidSession;
        	
        		if (!eidSession.getUserName().equalsIgnoreCase(req.getUserId()))
        		{
        			throw new SeltaToException("Session " + sessionId + " has username " + eidSession.getUserName() + " but the CreateAccountMsg contains username "+req.getUserId(), 14);
        		}
        		
        		if (eidSession.getState() != EidSessionState.SUCCESSFUL)
        		{
        			throw new SeltaToException("Session " + sessionId + " has state " + eidSession.getState() + " but should be successful instead.", 14);
        		}
        		
        		EidAttributeReader eidAttributeReader = eidSession.getAttributeReader();
        		
        		if (eidAttributeReader.getFamilyNames() == null || eidAttributeReader.getGivenNames() == null)
        		{
        			throw new SeltaToException("The required attributes are not set in the eID response.", 14);
        		}
        		
        		InetAddress proxyAddress = null;
        		String locale = null;
        		InetAddress serverAddr = this.serverAddress;
        		
        		IdProfile secSignIdProfile = this.authService.getIdProfile(secSignID, conn);
        		// The names from the eID response replace the profile names and the profile is
        		// marked identity-verified, so isEidRequired returns false for this identity
        		// afterwards.
        		secSignIdProfile.setFirstName(eidAttributeReader.getGivenNames());
        		secSignIdProfile.setLastName(eidAttributeReader.getFamilyNames());
        		secSignIdProfile.setIdentityVerified(Boolean.TRUE);
            	
            	this.authService.updateIdProfile(secSignID, clientAddr, proxyAddress, locale, serverAddr, "SecSign App", secSignIdProfile, false, false, null, modifyUseCount, conn);
        	}
            // The response is sent only after group assignment, linking and eID checks have
            // passed.
            sendResponse(resp);
        } catch (SeltaToException ex) {
            Log.error("Creating a new account failed due to: " + ex.getMessage());
            int resultCode;
            // Service errors 1, 21, 29, 30, 31 and 35 map to result codes 20, 5, 103, 105, 106 and
            // 40; any other error gives -1.
            switch(ex.getErrorCode()) {
            case 1:
                resultCode = 20;
                break;
            case 21:
                resultCode = 5;
                break;
            case 29:
                resultCode = 103;
                break;
            case 30:
                resultCode = 105;
                break;
            case 31:
                resultCode = 106;
                break;
            case 35:
                resultCode = 40;
                break;
            default:
                resultCode = -1;
                break;
            }
            sendResultCode(resultCode);
            throw ex;
        }
        
        // Only accounts created from an onboarding session trigger the registration callback, and
        // only after the response has been sent.
        if (onboardingSession != null){ 
            SecSignID identifier = findSecSignId(req.getUserId(), false, conn);

            if(identifier!=null)
            {
        		MobileDevice [] mobileDevices = this.authService.getMobileDevices(identifier, (Long)null,conn);
        		
        		String deviceId = "";

        		// The first device's id hash, Base64-encoded, is reported; with no devices an
        		// empty string is sent.
        		if (mobileDevices != null && mobileDevices.length > 0) {
        			deviceId = Base64Codec.encode(mobileDevices[0].getDeviceIdHash());					
        		}
        		sendRegistrationCallback(onboardingSession.getPairingToken(), onboardingSession.getCallbackUrl(), deviceId);
            }
        }
    }
    
    /**
     * Posts a JSON body with the onboarding token as userId and the device id to the callback URL
     * on a new thread. The call runs outside the request's transaction and its errors are only
     * logged; with no callback URL nothing happens.
     */
    private final void sendRegistrationCallback (String betterOnboardingToken, String callbackUrl, String deviceId) {
		
		if (callbackUrl != null) {
			new Thread() {
					
				@Override
				public void run() {
					
					setName("SecSignID-RegistrationCallback-"+ThreadIds.idOf(this));
					
					try {
						Map<String, String> requestDataMap = new HashMap<String, String>();
						requestDataMap.put("userId", betterOnboardingToken);
						requestDataMap.put("deviceId", deviceId);
						String requestBody = JsonUtil.toJson(requestDataMap, false);
						// getBytes without a charset uses the platform default encoding for the
						// JSON body.
						byte[] requestBodyBin = requestBody.getBytes();
						
						Map<String,String> requestHeaders = new HashMap<String, String>();
						requestHeaders.put("Accept", "application/json");
						
						// Three retries are passed to the request; the response must arrive within
						// the 10-second value passed below.
						int retries = 3;
						int waitTimeS = Integer.MAX_VALUE;
						
						Random random = RequestContext.getRandom();
						
						ConnectionSettings connectionSettings = new ConnectionSettings(random);
						// A TLS client certificate is attached only when one is configured.
						boolean sendTls = SecSignAppRequestHandler.getContext().getConfig().getTlsClientCert() != null;
							
						if (sendTls)
						{
							connectionSettings.setClientCertificateProvider(new ClientCertificateProvider(SecSignAppRequestHandler.getContext(), SecSignAppRequestHandler.getContext().getConfig()));
						}
						
						Log.debug("Calling SecSign ID Registration Callback with URL " + callbackUrl +
								" and request body " + requestBody +
								" and "+(!sendTls?"no ":"")+"TLS client authentication");
						
						HttpRequest httpRequest = new HttpRequest(callbackUrl, "POST", connectionSettings, retries, waitTimeS, null, true, 10*1000, requestHeaders, requestBodyBin, "application/json", false);
						
						httpRequest.send();
						
						// The response body is read only to log it when the status is not 200.
						HttpResponse httpResponse = httpRequest.getResponse(false);
						
						int httpStatus = httpRequest.getStatusCode();
						
						if (httpStatus == 200)
						{
							Log.debug("Successfully called registration callback");
						}
						else {
							Log.error("Registration Callback returned error code " + httpStatus + " with Result: " + new String(httpResponse.getBody(), StandardCharsets.UTF_8));
						}
					}
					catch (Exception ex) {
						Log.error(ex);
						Log.error("There was an error calling the registration callback: " + ex.getMessage());
					}
				}
			}.start();
		}	
	}
    
	/**
	 * Fires the authentication callback for sessions whose attached data has exactly four entries,
	 * with the transaction-id marker at index 0 and the callback-URL marker at index 2; the URL
	 * itself is the entry at index 3.
	 */
	private final void sendAuthenticationCallback (SessionData sessionData)
	{
        if (sessionData != null &&
            sessionData.getAttachedData() != null &&
            sessionData.getAttachedData().size() == 4 &&
            ((String)sessionData.getAttachedData().get(0)).equals("welroren.secsignid.rest.hpp.v1.Transaction.TransactionId") &&
            ((String)sessionData.getAttachedData().get(2)).equals("welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL"))
        {
		    new Thread()
		    {
		    	@Override
				public void run()
		    	{
		    		setName("SecSignID-AuthenticationCallback-"+ThreadIds.idOf(this));
		    		
			        // The URL is read on the callback thread, and a null value only logs that no
			        // callback is set.
			        String callbackURL = (String)sessionData.getAttachedData().get(3);
			 
			        if (callbackURL != null)
					{
						try {
							Map<String,String> requestHeaders = new HashMap<String, String>();
							requestHeaders.put("Accept", "application/json");
							
							int retries = 3;
							int waitTimeS = Integer.MAX_VALUE;
							
							Random random = RequestContext.getRandom();
							
							ConnectionSettings connectionSettings = new ConnectionSettings(random);
							
							boolean sendTls = SecSignAppRequestHandler.getContext().getConfig().getTlsClientCert() != null;
								
							if (sendTls)
							{
								connectionSettings.setClientCertificateProvider(new ClientCertificateProvider(SecSignAppRequestHandler.getContext(), SecSignAppRequestHandler.getContext().getConfig()));
							}
							
							Log.debug("Calling SecSign ID Authentication Callback with URL " + callbackURL+
									" and "+(!sendTls?"no ":"")+"TLS client authentication");
							
							// The callback is a POST with no body; the receiver learns only that
							// the session changed.
							HttpRequest httpRequest = new HttpRequest(callbackURL, "POST", connectionSettings, retries, waitTimeS, null, true, 10*1000, requestHeaders, null, "application/json", false);
							
							httpRequest.send();
							
							HttpResponse httpResponse = httpRequest.getResponse(false);
							
							int httpStatus = httpRequest.getStatusCode();
							
							if (httpStatus == 200)
							{
								Log.debug("Successfully called authentication callback");
							}
							else 
							{
								Log.error("Authentication Callback returned error code " + httpStatus + " with Result: " + new String(httpResponse.getBody(), StandardCharsets.UTF_8));
							}
						}
						catch (Exception ex) {
							Log.error(ex);
							Log.error("There was an error calling the authentication callback: " + ex.getMessage());
						}			
					}
					else 
					{
						Log.debug("AuthSession has no callbackUrl set, wont call the authentication callback");
					}
		    	}
		    }.start();
        }
    }

    /**
     * Returns the session waiting for this identity's confirmation, with its icons, service
     * details, localized options and a fresh auth token, after marking the session as in progress.
     */
    private final void handleGetPendingSession(BareMessage req,Connection conn)
            throws SeltaToException
    {
        if (this.secSignId != null) {
        	AuthSession sessionResult = authService.getPendingSession(this.secSignId.getName(), orgId, conn);
            SessionData data = sessionResult.getSessionData();
            // A session result with an error is sent as a bare response carrying that error code.
            if (sessionResult.hasError()) {
                BaseResponse error = new BaseResponse(sessionResult.getError());
                sendResponse(error);
            } else if (data != null) {
                Log.debug("State of session " + data.getAuthSessionId() + " is " +
                        SessionState.getName(data.getState()));
                // mark the session as being in progress
                boolean ok;
                // The state change runs under the lock of the organization's session cache, so
                // only one request moves a session from state 1 to 7; a repeated query while it is
                // already 7 still succeeds.
                synchronized(authService.sessionCache.getByOrgId(orgId)) {
                    ok = data.changeState(1, 7) || data.getState() == 7;
                }
                if (ok) {
                    try {
                        SessionStartRequest resp = new SessionStartRequest(0, data);
                        resp.setPassIconPngData(data.getPassIcons());
                        // The three other words follow the session's symbol index, wrapping
                        // around. For example with 10 words and symbol index 8 they are words 9, 0
                        // and 1.
                        int wordIndex = (data.getSymbolIndex() + 1) %
                            SessionData.getWordCount();
                        resp.setOtherIcon1PngData(SessionData.getWord(wordIndex));
                        wordIndex = (wordIndex + 1) % SessionData.getWordCount();
                        resp.setOtherIcon2PngData(SessionData.getWord(wordIndex));
                        resp.setOtherIcon3PngData(SessionData.getWord((wordIndex + 1) % SessionData.getWordCount()));
                        resp.setServiceName(data.getServiceName() == null ? "" : data.getServiceName());
                        resp.setServiceAddress(data.getServiceAddress() == null ? "" : data.getServiceAddress());
                        resp.setTransactionMetaInfo(data.getSessionDetails());

                        // icon and texts of the auth options in the language of the mobile device
                        AuthOptions authOptions=data.getAuthOptions();
                        if(authOptions!=null)
                        {
                            // The icon for the app's language is used when present, else the
                            // default icon; localized text is set only when it exists.
                            int language = LanguageHandler.getId(req.getLanguage());
                            
                            if(authOptions.getIcon(language)!=null)
                                resp.setIcon(authOptions.getIcon(language));
                            else if(authOptions.getDefaultIcon(language)!=null)
                                resp.setIcon(authOptions.getDefaultIcon(language));

                            if(authOptions.getLocalizedText(language)!=null)
                                resp.setLocalizedText(authOptions.getLocalizedText(language));

                            resp.setOptionFlags(authOptions.getOptionFlags());
                        }
                        
                        // Each pending-session answer stores a new auth token for the device
                        // before sending it, so the token the app holds is the latest one.
                        MobileDevice mobileDevice = this.authService.findMobileDevice(this.secSignId, this.deviceIndex.longValue(), conn);
                        
                        // 32 random bytes, stored in the database and sent to the app
                        byte[] downloadKeyChallenge = new byte[32];
                        RequestContext.getRandom().nextBytes(downloadKeyChallenge);
                        
                        this.authService.updateDeviceKey(mobileDevice, downloadKeyChallenge, conn);
                        
                        resp.setAuthToken(downloadKeyChallenge);
                        sendResponse(resp);
                    } catch (IOException exPassIcon) {
                        sendResultCode(-1);
                        Log.debug("Could not load pass icon data.");
                    }
                } else {
                    // A session in any other state than 1 or 7 cannot be claimed and is reported
                    // as code 22.
                    sendResultCode(22);
                    Log.debug("No session pending for SecSign ID '" + this.secSignId.getName() + "'.");
                }
            } else {
                sendResultCode(22);
                Log.debug("No session pending for SecSign ID '" + this.secSignId.getName() + "'.");
            }
        } else {
            sendResultCode(21);
            Log.debug("No SecSign ID '" + this.secSignId.getName() + "' found.");
        }
    }
    
    /**
     * Confirms an authentication session without a challenge round: the caller proves itself with
     * the auth token stored for its device instead of a signature.
     */
    private final void handleAuthenticateSessionNoCr(DeviceAuthTokenRequest req,
            Connection conn) throws SeltaToException
    {
    	 try 
         {
            long sessionId = req.getSessionId();
            
            SessionData sessionData = this.authService.getSessionData(sessionId, this.orgId);
            
            // A missing session or token raises error 10, which the catch turns into result code
            // -1.
            if(sessionData == null || req.getAuthToken() == null)
            	throw new SeltaToException("AuthSession or AuthToken is null",10);  
            
            SecSignID identifier=findSecSignId(req.getUserId(),true,conn);    
            MobileDevice mobileDevice = this.authService.findMobileDevice(identifier, req.getDeviceIndex(), conn);
            
            int resultCode;
            // The session user must match the request user ignoring case and the token must verify
            // for the named device; otherwise the answer is code 34.
            if (sessionData.getUserName().equalsIgnoreCase(req.getUserId()) && SecPkiService.verifyAuthToken(mobileDevice,req.getAuthToken())) {
                InetAddress clientAddr = this.clientAddress;
                Log.info("Authenticating session " + Long.valueOf(sessionId) + 
                            " for " + sessionData.getUserName() + "'. Mobile device address " +
                            clientAddr.getHostAddress() + ".");
                if (this.authService.authenticateSession(sessionId, clientAddr,identifier,mobileDevice,conn)) {
                    resultCode = 0;  
                    
                    // After a successful confirmation the device's OS version is stored, together
                    // with the app build when positive and the language when its id is positive;
                    // without an OS version nothing is updated.
                    String userOsInfo=req.getOsVersion();
                    if(userOsInfo != null)
                    {                        
                        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(getContext(),null);
                        
                        MobileDevice where = new MobileDevice();
                        where.setMobileDeviceId(mobileDevice.getMobileDeviceId());

                        MobileDevice updates = new MobileDevice();                        
                        updates.setOsVersion(userOsInfo);
                        
                        if(req.getAppBuildNumber()>0L)
                            updates.setAppBuild(Long.valueOf(req.getAppBuildNumber()));
                        
                        int languageId=LanguageHandler.getId(req.getLanguage());
                        if(languageId>0)
                            updates.setLanguageId(Long.valueOf(languageId));

                        try {
                            mobileDeviceDao.update(updates, where,conn);
                        } catch (Exception ex) {
                            Log.error(ex);
                            throw new SeltaToException("Data base error when storing the os version "
                                    + "for the SecSign ID with the name '" + identifier.getName() + "': "+ex.getMessage(),
                                    10);
                        }
                    }
                } else {
                    Log.debug("Could not authenticate the auth session");
                    // A refused confirmation is mapped from the session state by
                    // determineSessionError.
                    resultCode = determineSessionError(sessionData);
                }
            } else {
                resultCode = 34;
            }
            sendResultCode(resultCode);
            Log.debug("Session authentication result code = " +
                    BaseResponse.describeResultCode(resultCode) + "(" +
                    resultCode + ")");
            
            // The authentication callback is fired after the result is sent, for successful and
            // refused confirmations alike.
            sendAuthenticationCallback(sessionData);
            
        } catch (SeltaToException ex) {
            Log.error("Could not authenticate session, due to: " +
                    ex.getMessage());
            int resultCode;
            // Service error 5 becomes result code 30; all other errors become -1.
            if(ex.getErrorCode() == 5)
                resultCode = 30;
            else
                resultCode = -1;
            sendResultCode(resultCode);
            throw ex;              
        }
    }

    /**
     * Confirms an authentication session for the identity proven by the challenge; unlike the
     * token variant, the session user name must equal the identity name exactly, including case.
     */
    private final void handleAuthenticateSession(OsVersionSessionRequest req,
            Connection conn) throws SeltaToException
    {
        try {
            long sessionId = req.getSessionId();
            SessionData sessionData = this.authService.getSessionData(sessionId, this.orgId);
            int resultCode;
            if (sessionData.getUserName().equals(this.secSignId.getName())) {
                InetAddress clientAddr = this.clientAddress;
                Log.info("Authenticating session " + Long.valueOf(sessionId) + 
                            " for " + sessionData.getUserName() + "'. Mobile device address " +
                            clientAddr.getHostAddress() + ".");
                MobileDevice mobileDevice = this.authService.findMobileDevice(
                        this.secSignId, this.deviceIndex.longValue(),
                        conn);
                // On success the device record gets the reported OS version, build and language
                // under the same rules as the token variant.
                if (this.authService.authenticateSession(sessionId, clientAddr,
                        this.secSignId,mobileDevice,conn)) {
                    resultCode = 0;                        
                    
                    String userOsInfo=req.getOsVersion();
                    if(userOsInfo != null)
                    {                        
                        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(getContext(),null);
                        
                        MobileDevice where = new MobileDevice();
                        where.setMobileDeviceId(mobileDevice.getMobileDeviceId());

                        MobileDevice updates = new MobileDevice();                        
                        updates.setOsVersion(userOsInfo);
                        
                        if(req.getAppBuildNumber()>0L)
                            updates.setAppBuild(Long.valueOf(req.getAppBuildNumber()));
                        
                        int languageId=LanguageHandler.getId(req.getLanguage());
                        if(languageId>0)
                            updates.setLanguageId(Long.valueOf(languageId));

                        try {
                            mobileDeviceDao.update(updates, where,conn);
                        } catch (Exception ex) {
                            Log.error(ex);
                            throw new SeltaToException("Data base error when storing the os version "
                                    + "for the SecSign ID with the name '" + this.secSignId.getName() + "': "+ex.getMessage(),
                                    10);
                        }
                    }
                } else {
                    Log.debug("Could not authenticate the auth session");
                    resultCode = determineSessionError(sessionData);
                }
            } else {
                resultCode = 34;
            }
            sendResultCode(resultCode);
            Log.debug("Session authentication result code = " +
                    BaseResponse.describeResultCode(resultCode) + "(" +
                    resultCode + ")");
            
            sendAuthenticationCallback(sessionData);
            
        } catch (SeltaToException ex) {
            Log.error("Could not authenticate session, due to: " +
                    ex.getMessage());
            int resultCode;
            if(ex.getErrorCode() == 5)
                resultCode = 30;
            else
                resultCode = -1;
            sendResultCode(resultCode);
            throw ex;              
        }
    }

    /**
     * Denies an authentication session, proving the caller by its device auth token instead of a
     * challenge.
     */
    private final void handleDenySessionNoCr(AuthTokenRequest req,Connection conn)
            throws SeltaToException
    {
        InetAddress clientAddr = this.clientAddress;
        Log.debug("Mobile device with address " + clientAddr.getHostAddress() +
                    " denied a session.");
        try 
        {
        	long sessionId = req.getSessionId();
        	
        	SessionData sessionData = this.authService.getSessionData(sessionId, this.orgId);
        	
        	if(sessionData == null || req.getAuthToken() == null)
        		throw new SeltaToException("AuthSession or AuthToken is null",10);  
        	
        	SecSignID identifier = findSecSignId(req.getUserId(), true, conn);
        	MobileDevice mobileDevice = this.authService.findMobileDevice(identifier, req.getDeviceIndex(), conn);
        	
        	int resultCode;

        	// User names are compared ignoring case and the token must verify; otherwise code 34
        	// is sent and the session is left unchanged.
        	if (sessionData.getUserName().equalsIgnoreCase(req.getUserId()) && SecPkiService.verifyAuthToken(mobileDevice, req.getAuthToken())) 
        	{
        		Log.info("Denying session " + sessionId + " for " +
        			sessionData.getUserName() + "'.");
        		
        		if (this.authService.denySession(sessionId, identifier, mobileDevice,clientAddr,conn)) 
        		{
        			resultCode = 0;
        		} 
        		else 
        		{
        			Log.debug("Could not deny the auth session");
        			resultCode = determineSessionError(sessionData);
        		}
        	} 
        	else 
        	{
        		resultCode = 34;
        	}
        	
        	sendResultCode(resultCode);
        	Log.debug("Session denial result code = " + BaseResponse.describeResultCode(resultCode) + "(" + resultCode + ")");
        	
        	// The callback is fired after denial as well, so the waiting service learns of the
        	// outcome.
        	sendAuthenticationCallback(sessionData);
        } 
        catch (SeltaToException ex) 
        {
        	Log.error("Could not deny session, due to: " + ex.getMessage());
        	int resultCode;
        	if (ex.getErrorCode() == 5)
        	{
        		resultCode = 30;
        	}
        	else
        	{
        		resultCode = -1;
        	}
        	sendResultCode(resultCode);
        	throw ex;              
        }
    }

/**
 * Denies an authentication session for the identity proven by the challenge, using the device
 * index taken from the verified answer.
 */
private final void handleDenySession(SessionIdRequest req,Connection conn)
        throws SeltaToException
{
    InetAddress clientAddr = this.clientAddress;
    Log.debug("Mobile device with address " + clientAddr.getHostAddress() +
                " denied a session.");
    try {
        long sessionId = req.getSessionId();
        SessionData sessionData = this.authService.getSessionData(sessionId, this.orgId);
        int resultCode;
        if (sessionData.getUserName().equals(this.secSignId.getName())) {
            Log.info("Denying session " + sessionId + " for " +
                sessionData.getUserName() + "'.");
            MobileDevice mobileDevice = this.authService.findMobileDevice(this.secSignId,
                    this.deviceIndex.longValue(),conn);
            if (this.authService.denySession(sessionId,
                    this.secSignId,
                mobileDevice,clientAddr,conn)) {
                resultCode = 0;
            } else {
                Log.debug("Could not deny the auth session");
                resultCode = determineSessionError(sessionData);
            }
        } else {
            resultCode = 34;
        }
        sendResultCode(resultCode);
        Log.debug("Session denial result code = " +
                BaseResponse.describeResultCode(resultCode) + "(" +
                resultCode + ")");
        
        sendAuthenticationCallback(sessionData);
        
    } catch (SeltaToException ex) {
        Log.error("Could not deny session, due to: " +
                ex.getMessage());
        int resultCode;
        if(ex.getErrorCode() == 5)
            resultCode = 30;
        else
            resultCode = -1;
        sendResultCode(resultCode);
        throw ex;              
    }
}

    /**
     * Maps a session that could not be confirmed or denied to a result code: no session gives 30,
     * states 2 and 3 give 31, state 5 gives 32, state 6 gives 33, and any other state gives 36.
     */
    private static int determineSessionError(SessionData sessionData)
    {
        if (sessionData == null) {
            return 30;
        }
        switch(sessionData.getState()) {
        case 2:
        case 3:
            return 31;
        case 5:
            return 32;
        case 6:
            return 33;
        default:
            return 36;
        }
    }

    /**
     * Returns the identity's name, e-mail and department from its profile; a fixed 1000 is passed
     * as the first field of the user data.
     */
    private final void handleGetAccountInfo(Connection conn) throws SeltaToException
    {
        if(this.secSignId != null)
        {
            UserDataMessage resp=new UserDataMessage(0);
            
            IdProfile secSignIdProfile = this.authService.getIdProfile(this.secSignId, conn);
            if (secSignIdProfile == null) {
                Log.error("Could not get account/profile information.");
                sendResultCode(-1);
            } else {
                Integer keyValue = 1000;
                resp.setUserData(new PublicKeyInfo(keyValue,
                            secSignIdProfile.getFirstName(),
                            secSignIdProfile.getLastName(),
                            secSignIdProfile.getEmailAddress(),
                            secSignIdProfile.getDepartment()));
                sendResponse(resp);
            }
        }
        else
        {
            sendResultCode(21);
        }
    }

    /**
     * Replaces the profile's names, e-mail and department with the values sent by the app and
     * stores the sent picture; a service failure sends -1 and rethrows.
     */
    private final void handleSaveAccountInfo(UserDataSequence req,
            Connection conn) throws SeltaToException
    {
        InetAddress clientAddr = this.clientAddress;
        Log.debug("Change personal data of a SecSign ID. Mobile device address " +
                clientAddr.getHostAddress() + ".");        
        if(this.secSignId !=null)
        {
            try 
            {
                InetAddress proxyAddress = null;
                String locale = null;
	            InetAddress serverAddr = this.serverAddress;
	            PublicKeyInfo publicKeyInfo = req.getUserData();
	            IdProfile secSignIdProfile = new IdProfile();
	            secSignIdProfile.setFirstName(publicKeyInfo.getFirstName());
	            secSignIdProfile.setLastName(publicKeyInfo.getLastName());
	            secSignIdProfile.setEmailAddress(publicKeyInfo.getEmailAddress());
	            secSignIdProfile.setDepartment(publicKeyInfo.getDepartment());
	            
	            byte[] userPicture=publicKeyInfo.getPicture();

                this.authService.updateIdProfile(
                    this.secSignId, clientAddr, proxyAddress, locale, serverAddr, 
                    "SecSign App", secSignIdProfile, false, false, 
                    userPicture, true, conn);

                sendResultCode(0);
            } 
            catch (SeltaToException ex) 
            {
            	Log.debug("Could not update the personal information of the SecSign ID: " + ex.getMessage());
            	sendResultCode(-1);
            	throw ex;
            }
        }
        else
        {
            sendResultCode(21);
        }
    }

    /**
     * Replaces the device's key after checking that the new key signs its own hash, then clears a
     * status-2 lock and all failure counters.
     */
    private final void handleSaveNewPublicKey(DeviceKeyRegistration req,
            Connection conn) throws SeltaToException
    {
    	InetAddress clientAddr = this.clientAddress;
        Log.debug("Change the public key of a SecSign ID. Mobile device address " +
                clientAddr.getHostAddress() + ".");
        
        if(this.secSignId != null) 
        {
        	int keyId = req.getKeyId();
        	byte[] publicKey=req.getPublicKey();
        	byte[] pbKeySig=req.getSignedPublicKey();
        	byte[] deviceIdHash=req.getDeviceIdHash();
        	byte[] deviceToken=req.getDeviceToken();
        	long deviceIndex=req.getDeviceIndex();
        	byte[] pbKeyMod = null;
        	byte[] pbKeyExp = null;

        	if (publicKey == null)
        	{
        		Log.error("The public key is null.");
        		sendResultCode(5);
        		return;
        	}
        	
    		// An RSA key arrives as an ASN.1 sequence of modulus and exponent; toByteArray may add
    		// a leading zero byte, which verifyRsaSignature accepts because it reads the bytes as
    		// unsigned.
    		if(req.getPublicKeyType() == 1L)
            {
                try
                {
                	AsnSequence pbKey = (AsnSequence)Asn1Parser.parse(publicKey);
                    Asn1Integer modulus = (Asn1Integer)pbKey.get(0);
                    Asn1Integer exponent = (Asn1Integer)pbKey.get(1);
                    pbKeyMod = modulus.getValue().toByteArray();
                    pbKeyExp = exponent.getValue().toByteArray();
                } 
            	catch (Exception ex) 
            	{
                	Log.error("Could not decode public key of message: " + ex.getMessage());
	                sendResultCode(5);
	                return;
            	}
    		}

           	// The signature covers SHA-256 of the raw new key bytes, so only the holder of the new
           	// private key can produce it; an ECC key is used directly as sent.
           	Sha256Digest digester = new Sha256Digest();
            digester.update(publicKey);
            byte[] data = digester.digest();
            
            if((req.getPublicKeyType() == 1L && verifyRsaSignature(pbKeySig,data,pbKeyMod,pbKeyExp)) || 
    				(req.getPublicKeyType() == 2L && verifyEccSignature(pbKeySig,data,publicKey))) 
    		{
                Log.debug("Public key signature successfully verified.");
                try 
                {
                	boolean automaticDeletionOrFailedPINType=true;

					MobileDevice mobileDevice = this.authService.findMobileDevice(this.secSignId, deviceIndex, conn);
					
					PinTanAdmin admin=authService.getPinTanAdmin(this.orgId,4,conn);
					
					int maxFailedKeyExchangeAuthAttempts=admin.getMaxKeyExchangeFailures()!=null?admin.getMaxKeyExchangeFailures().intValue():5;
			        // The key-change failure count is checked again on the freshly loaded device
			        // before the key is replaced.
			        if(mobileDevice.getKeyChangeAuthFails().intValue()<maxFailedKeyExchangeAuthAttempts)
			        {
						this.authService.updateDevicePublicKey(mobileDevice,
                            clientAddr, pbKeyMod, pbKeyExp, publicKey, (int)req.getPublicKeyType(), keyId, 
                            deviceIdHash, deviceToken, req.getDeviceModel(), req.getOsVersionType(), req.getSavedInTee(), 
                            automaticDeletionOrFailedPINType, conn);
                        // An identity with status 2 is unlocked after the key change;
                        // authenticateClient lets status 2 through only for this request.
                        if (this.authService.getUserStatus(this.secSignId, conn) == 2) {
                            this.authService.unlockSecSignId(this.secSignId, null, null, clientAddr, null, automaticDeletionOrFailedPINType, conn);
                        }
                        
                        // reset all failed attempts after a successful key exchange
                        if(mobileDevice.getConsecAuthFails().intValue()>0 || mobileDevice.getOverallAuthFails().intValue()>0 || mobileDevice.getKeyChangeAuthFails().intValue()>0)
                        	this.authService.resetFailures(this.secSignId,mobileDevice,clientAddr,conn);
                        
                        sendResultCode(0);
                        return;
			        }
					Log.error("Key exchange failed because of "
							+ "exceeded key exchange attempt:"+mobileDevice.getKeyChangeAuthFails());
			    	// With the key-change limit reached the key is not replaced and code 10 with 0
			    	// attempts is sent.
			    	sendResponse(new RemainingAttemptsResponse(10,0));
			    	return;
                } catch (SeltaToException ex) {
                	Log.error(ex);
                	Log.error("Could not update the public key: " + ex.getMessage());
                    sendResultCode(-1);
                    throw ex;
                }
            } 
        	// A failed signature check on the new key is reported as code 5.
        	Log.error("Verification of public key signature failed.");
            sendResultCode(5);
            return;
        } 
        sendResultCode(21);
    }

    /**
     * Reports the identity's status, server name and version without a challenge, and for status
     * other than 3 also checks that the device exists and has the stated key id.
     */
    private final void handleGetIdentityInfo(LocaleMessage req, Connection conn)
    		throws SeltaToException
    {
        int resultCode = 0;
        String userName = req.getUserId();
        long mobileDeviceIndex = req.getDeviceIndex();
        try {
            String serverName=this.authService.getServerName(this.orgId,conn);
            SecSignID identifier=findSecSignId(req.getUserId(),true,conn);
            int idStatus = this.authService.getUserStatus(identifier, conn);

            // for an irrecoverably locked ID the key of the device is not checked
            if(idStatus!=3)
            {
                MobileDevice mobileDevice = this.authService.findMobileDevice(identifier,mobileDeviceIndex, conn);
                if(mobileDevice!=null)
                {
                    // A key id mismatch sets result code 7 but the status response is still sent,
                    // so the app learns both.
                    if(mobileDevice.getKeyId().intValue()!=req.getKeyId())
                        resultCode = 7;
                }                
                else
                    resultCode = -1;
            }
            
            UserStatusMessage resp = new UserStatusMessage(userName, resultCode, idStatus,serverName, SecSignIdServer.getVersion());
            
            // The ticket expiry is included only when a session for the identity is in state 1.
            SessionData session=this.authService.getSessionStatus(identifier.getName(),this.orgId);
            if(session!=null && session.getState() == 1)
            {
                resp.setTicketExpiry(session.getExpirationDate());
            }
            sendResponse(resp);
        } catch (SeltaToException ex) {
            Log.error("Could not get information about the identity '" + userName +
                    "', due to " + ex.getMessage());
            Log.error(ex);
            int errorCode;
            if(ex.getErrorCode() == 2)
                errorCode = 21;
            else
                errorCode = -1;
            sendResultCode(errorCode);
            throw ex;
        }
    }
    
    /**
     * Stores a new push-notification token for the devices with the given device id hash; no
     * challenge or token check happens here.
     */
    private final void handleUpdateDeviceToken(DeviceRegistrationSequence req, Connection conn)
    		throws SeltaToException
    {
    	InetAddress clientAddr = this.clientAddress;
        Log.debug("Updating push notification device token " + HexEncoder.encode(req.getDeviceToken()) +
        		" on the devices with the device hash " + HexEncoder.encode(req.getDeviceIdHash()) + 
        		". Mobile device address " + clientAddr.getHostAddress() + ".");
        
        this.authService.updateDeviceToken(this.orgId, null,req.getDeviceIdHash(),req.getDeviceToken(),clientAddr,true,conn);
        sendResultCode(0);
    }
    
    /**
     * Replaces the stored device hash for the given identity and device index, matching on the old
     * hash, and answers code 0.
     */
    private final void handleUpdateDeviceHash(DeviceHashChangeSequence req, Connection conn)
    		throws SeltaToException
    {
    	InetAddress clientAddr = this.clientAddress;
        Log.debug("Updating device hash to: " + HexEncoder.encodeAll(req.getNewDeviceHash()) + 
        		" on the device with the old device hash: " + HexEncoder.encodeAll(req.getOldDeviceHash()) + 
        		" for SecSignID " + req.getNewDeviceId() + 
        		" and deviceIndex " + req.getDeviceIndex() + 
        		". Mobile device address " + clientAddr.getHostAddress() + ".");
        
        int changedByUser = 1;
        this.authService.updateDeviceHash(req.getNewDeviceId(), this.orgId, req.getDeviceIndex(), req.getOldDeviceHash(), req.getNewDeviceHash(), conn);
        sendResultCode(0);
    }
    
    /**
     * Returns server name, protocol version 65536, server version, the server certificate when
     * present and the admin settings.
     */
    private final void handleGetServerInfo(Connection conn) throws SeltaToException 
    {
        String serverName = this.authService.getServerName(this.orgId,conn);            
        ServerInfoRequest resp=new ServerInfoRequest(
        			serverName, 
        			65536, 
        			SecSignIdServer.getVersion());
        
        byte[]cert=this.authService.getServerCertificate(this.orgId,conn);
        if(cert!=null)
        	resp.getServerInfo().setCertificate(cert);
        	
        // Failing to load the admin settings sends code 303 and no server info.
        try 
        { 
            PinTanAdmin admin= this.authService.getPinTanAdmin(this.orgId,4,conn);
            
            resp.getServerInfo().setPinTanAdmin(admin);
        }
        catch (Exception e) 
        {
        	Log.error(e); 
        	sendResultCode(303);
        	return;
        }        	

        sendResponse(resp);
    }
    
    /**
     * Tells the app whether a user name can be taken, after the same credential checks used for
     * account creation, and returns server info and, when required, an eID start URL.
     */
    private final void handleTestUserId(UserCredentialsSequence req, Connection conn)
    		throws SQLException,ServiceException,SeltaToException, ParseException
    {
    	String userName = req.getUserId();
        String userPassword = req.getPassword();

        OAuthClient oAuthClient = this.authService.getOAuthClient();
        List ldapDirectories = null;

        if (getContext().getServerSettings().isLdapEnabled()) 
        {
            ldapDirectories = new ExtLdapDirDao(getContext(), null).findLdapConnectors(1,this.orgId, conn);
        }

        if (null != oAuthClient)
        {
        	Log.debug("Testing password of UserID '" + userName + "' for TempPasswordAppOnboarding/OAuthConnector flow.");
        	if (userPassword == null) 
            {
                Log.error("The user's temporary on boarding password or external OAuth restore password is required to create a SecSign ID for him.");
                sendResultCode(301);
                return;
            }
        	List sessions = getContext().getSessionStore().findSessions(userName, 12, this.orgId, OnboardingSession.class);
			boolean sessionsEmpty = null == sessions;
			
			OnboardingSession onboardingSession = null;
			if(!sessionsEmpty)
			{
				Log.debug("Found " + sessions.size() + " Sessions for userID " + userName);
			
				Iterator sessionIterator = sessions.iterator();
				
				if (sessionIterator.hasNext()) 
				{
					onboardingSession = (OnboardingSession) sessionIterator.next();
					Log.debug("Found an Temp Pass onboarding session for SecSignID " + onboardingSession.getSecSignIdName());
            		
            		if(!userPassword.equals(onboardingSession.getCode())) 
            		{
            			Log.warn("User's temporary on boarding password is not correct.");
                        sendResultCode(300);
                        return;
                    }
    				Log.trace("User's temporary on boarding password is correct.");
				}
			}
			
			// Without an onboarding session the password is checked by requesting an OAuth access
			// token; a failure gives code 300.
			if (sessionsEmpty || onboardingSession==null) 
        	{
				Log.trace("Did not find an onboarding server session of a user with the username '" + 
       				userName + "' during onboarding. Will check external OAuth server instead.");
				
				try 
				{
					oAuthClient.requestAccessToken(userName, userPassword, null, null);
					Log.trace("User's external OAuth password is correct.");
				} catch (Exception ex) {
					Log.warn("Validation of the user's external OAuth password to create a " +
       					"SecSign ID failed: " + ex.getMessage());
					Log.error(ex);
					sendResultCode(300);
					return;
				}
        	}
        }
        else if (null != ldapDirectories) 
        {
        	Log.debug("Testing password of UserID '" + userName + "' for LDAPConnector flow.");
            if (ldapDirectories.size() != 1) {
                Log.error("Found " + ldapDirectories.size() + " LDAP connectors for the use case SecSign ID creation to check " +
                        "if a SecSign ID exists. Only one is supported.");
                sendResultCode(-1);
                return;
            }
            LdapConnector ldapConnector = (LdapConnector) ldapDirectories.get(0);
            // A missing LDAP password throws error 32 without a result code, so only the rollback
            // in handleMessage reacts.
            if (userPassword == null) {
                throw new SeltaToException("The user's LDAP password is required to create a " +
                        "SecSign ID for him.", 32);
            }
            try {
                ldapConnector.validatePassword(userName, userPassword);
                Log.trace("User's external LDAP password is correct.");
            } catch (ServiceException ex) {
                Log.error("Validation of the user's LDAP password to create a SecSign ID failed." + ex.getMessage());
                Log.error(ex);
                sendResultCode(300);
                return;
            }
            if(new LdapProfileChecker(getContext(), null).isEnabledFor(ldapConnector.getExtLdapDirId(),6,conn))
            {
                String[]objectClassNames=ldapConnector.getObjectClassNames();
                if(objectClassNames!=null)
                {
                    Log.debug("Will only create the SecSign ID if the user is member of one "
                            + "of the groups '"+Arrays.toString(objectClassNames)+"' at the LDAP server '" + ldapConnector.getLdapUrl() + "'.");
                    boolean ok=false;
                    for(String objectClassName:objectClassNames)
                    {
                        try
                        {
                            ok=ldapConnector.isMemberOfGroup(userName, null, objectClassName);
                            if(ok)
                            {
                                Log.debug("The SecSign ID '"+userName+"' is member of group '"+objectClassName+"' at the LDAP server '" + ldapConnector.getLdapUrl() + "'.");
                                break;
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.error(ex,"Could not check if the user is member of the group '"+objectClassName+"' at the LDAP server " +
                                    "'" + ldapConnector.getLdapUrl() + "': " + ex.getMessage());
                        }
                    }
                    if(!ok) {
                        Log.error("Will not create a SecSign ID for the LDAP user " +
                        		    "'" + userName + "' since the user is not member of one " +
                        				"of the required groups '"+Arrays.toString(objectClassNames)+"' at the LDAP server '" + ldapConnector.getLdapUrl() + "'.");
                        sendResultCode(304);
                        return;
                    }
                }
            }    
        }
        else if (userPassword != null) {
            Log.error("The user's external OAuth password has been given although the SecSign ID " +
            		"server is not configured to use an external OAuth or LDAP server.");
            sendResultCode(302);
            return;
        }

        boolean collision;
        // A name the service rejects counts as taken just like an existing identity.
        try {
            this.authService.checkUserName(userName,this.orgId,conn);
            collision = false;
        } catch (Exception ex) {
            Log.warn("The chosen username is not acceptable: " + ex.getMessage());
            collision =true;
        }
        
        SecSignID identifier = findSecSignId(userName,false,conn);
        // The |= keeps a rejection from checkUserName even when no identity exists.
        collision |= identifier != null;
        
        String serverName = authService.getServerName(this.orgId,conn);
        
        int messageVersion = 65536;
        
        String serverVersion = SecSignIdServer.getVersion();
        
        byte[] certificate = this.authService.getServerCertificate(this.orgId,conn);
        
        Log.debug("Username '" + userName + "' " + (collision ? "exists" : "doesn't exist"));
        
        UserExistsResponse resp = new UserExistsResponse(collision,
            serverName, messageVersion, serverVersion);
       
        if(certificate != null)
        	resp.getServerInfo().setCertificate(certificate);

        try 
        { 
            PinTanAdmin admin= this.authService.getPinTanAdmin(this.orgId,4,conn);
            
            resp.getServerInfo().setPinTanAdmin(admin);
        }
        catch (Exception e) 
        { 
        	Log.error(e); 
        	sendResultCode(303);
        	return;
        }
        
        // With identifier null the configured eID setting decides alone, so a new user gets a TC
        // token URL in the label field when eID is required.
        if (isEidRequired(identifier, conn))
        {
        	Log.info("An eID identification is required for this user");
            
            if (this.webRequest == null)
            {
            	Log.error("Can't request eID ident during SecSign ID registration because the webserver request is null.");
            	sendResultCode(-1);
                return;
            }
            
            AttributeRequestBuilder eidAttributes = new AttributeRequestBuilder()
            		.setGivenNames(true)
            		.setFamilyNames(true);
            
            try
            {
            	String tcTokenUrl = EidSessionResource.getTcTokenUrl(EidSessionResource.startIdentificationSession(this.webRequest, 
            			userName, eidAttributes, "/", conn), this.orgId, conn);
            	
            	Log.info("Sending eID TC Token URL "+ tcTokenUrl + " to mobile app to request an identification by the user");
            	resp.setLabel(tcTokenUrl);
            }
            catch (RestException ex)
            {
            	Log.error(ex);
            	Log.error("Can't create eID ident server session during SecSign ID registration: " + ex);
            	sendResultCode(-1);
                return;
            }
        }
        
        sendResponse(resp);
    }
    
    /**
     * Starts from the configured eID requirement and lifts it for an existing identity whose
     * profile is marked identity-verified.
     */
    private final boolean isEidRequired(SecSignID identifier, Connection conn) throws SeltaToException 
    {
    	boolean eidRequired = RequestContext.getHolder().getConfig().isEidRequired();
        
        if (identifier != null)
        {
        	Boolean identityVerifiedBool = this.authService.getIdProfile(identifier, conn).getIdentityVerified();
        	
        	if (identityVerifiedBool != null && identityVerifiedBool)
        	{
        		eidRequired = false;
        		Log.info("An eID identification is required for this user but it is already marked as identified in the IDProfile so this step is skipped.");
        	}
        }
        
		return eidRequired;
	}
    
    /**
     * Reaching this handler means the challenge signature was verified, which is the whole check,
     * so it only answers code 0.
     */
    private final void verifyPrivateKey()
    {
        sendResultCode(0);
    }

    /**
     * Checks a raw RSA signature: the signature is raised to the exponent modulo the modulus, the
     * DigestInfo padding is decoded, and the result must equal the expected hash byte for byte.
     */
    protected static boolean verifyRsaSignature(byte[] signature, byte[] challenge,
            byte[] keyMod, byte[] keyExp) {
        BigInteger pbKeyMod = new BigInteger(1,keyMod);
        BigInteger pbKeyExp = new BigInteger(1,keyExp);
        // The signum 1 makes all three byte arrays unsigned, so a leading zero byte in the key
        // does not change its value.
        byte[] clientToken = new BigInteger(1,signature).modPow(
                pbKeyExp,pbKeyMod).toByteArray();
        // Moduli shorter than 1024 bits are refused; the check runs after the exponentiation, so
        // that work is done either way.
        if(pbKeyMod.bitLength()<1024)
        {
            Log.error("Signature not accepted because the modulus length of the key is only "+pbKeyMod.bitLength()+" bits.");
            return false;
        }
        
        // a result longer than 32 bytes is decoded again in the alternative mode
        byte[] cBase;
        try {
            cBase = DigestInfoEncoder.decode(clientToken, false,null);
            if(cBase != null && cBase.length>32)
                cBase = DigestInfoEncoder.decode(clientToken,true,null);
        }
        catch (ParseException ex) {
            Log.warn("Padding check of signed challenge failed: " +
                        ex.getMessage() + ". User may have entered a wrong PIN. " +
                        "Decrypted challenge = " + HexEncoder.encodeAll(clientToken) + ". " +
                            "Challenge that should have been signed = " + HexEncoder.encodeAll(challenge));
            return false;
        }
        // Arrays.equals returns false when cBase is null, so a decode that yields nothing also
        // fails here.
        if (!Arrays.equals(challenge,cBase)) {
            Log.error("Comparison of signed challenge failed: " +
                         HexEncoder.encodeAll(challenge) + " != " +
                         HexEncoder.encodeAll(cBase));
            return false;
        }
        return true;
    }
    
    /**
     * Verifies an ASN.1-encoded ECDSA signature over P-256 with the device's public key; only
     * parse errors are caught and turned into false, other exceptions reach the caller.
     */
    protected static boolean verifyEccSignature(byte[] encodedSignedData, byte[] challenge,
            byte[] ecKey) {
        try
        {
        	EcdsaParameterParser ecdsa = new EcdsaParameterParser(new EcCurveP256());
            EcKey pk = new EcKey(new EcCurveP256(),ecKey);
            return ecdsa.verify((AsnSequence)Asn1Parser.parse(encodedSignedData),challenge,pk);
        }
        catch (ParseException ex)
        {
            Log.warn("Parsing of signed ECC SecP256r1 challenge failed: " +
                        ex.getMessage() + ". " + 
                        "Signed Data = " + HexEncoder.encodeAll(encodedSignedData) + ". " +
                        "Original Data = " + HexEncoder.encodeAll(challenge) + ". " +
                        "ECC Pub Key = " + HexEncoder.encodeAll(ecKey));
            return false;
        }
    }
    
    /**
     * Lists identities with open portal sessions on the device with the given id hash; no
     * challenge is needed, and a null hash gives code 6.
     */
    private final void handleGetIdsWithOpenPortalSessions(
            DeviceIdHashMessage req, Connection conn) throws
            SeltaToException
    {
        byte[] deviceIdHash = req.getDeviceIdHash();
        if (null == deviceIdHash) {
            Log.error("Device ID hash in get-IDs-with-open-Portal-sessions-msg " +
                    "is null.");
            sendResultCode(6);
            return;
        }
        String[] secSignIds;
        try {
            secSignIds = this.authService.getIdsWithOpenPortalSessions(deviceIdHash,this.orgId,conn);
        } catch (SeltaToException ex) {
            Log.error("Could not get the SecSign IDs with open Portal sessions " +
                    "on the mobile device with device ID hash " +
                    HexEncoder.encode(deviceIdHash) + ": " + ex.getMessage());
            sendResultCode(-1);
            throw ex;              
        }
        sendResponse(new OpenPortalSessionsResponse(0,
                secSignIds));
    }
    
    /**
     * Returns the portal sessions of the proven identity for the device index sent in the request.
     */
    private final void handleGetPortalSessions(SessionEndRequest req,
            Connection conn) throws SeltaToException
    {
        if(this.secSignId != null)
        {
            long deviceIndex = req.getDeviceIndex();
            PortalSession[] portalSessions;
            try {
                portalSessions = this.authService.getPortalSessions(this.secSignId, 
                        deviceIndex,conn);
            } catch (SeltaToException ex) {
                Log.error("Could not get the Portal sessions of SecSign ID \"" +
                        this.secSignId.getName() + "\", device index " + deviceIndex +
                        ": " + ex.getMessage());
                sendResultCode(-1);
                throw ex;              
            }
            
            sendResponse(new IdSessionList(0,
                    toIdSessions(portalSessions)));
        }
        else
        {
            sendResultCode(21);
        }
    }
    
    /**
     * Closes one portal session of the proven identity and answers with the sessions left; a null
     * session id gives code 36.
     */
    private final void handleClosePortalSession(SessionIdMessage req,
            Connection conn) throws SeltaToException
    {
        if(this.secSignId != null)
        {
            String sessionId = req.getSessionId();
            long deviceIndex = req.getDeviceIndex();
            Log.info("Closing Portal session " + sessionId + " for \"" +
                    this.secSignId.getName() + "\", device index " + deviceIndex);
            if (null == sessionId) {
                sendResultCode(36);
            }
            else
            {
                PortalSession[] sessions;
                try {
                    sessions = this.authService.closePortalSession(
                            this.secSignId, deviceIndex, sessionId, conn);
                } catch (SeltaToException ex) {
                    Log.error("Could not close a Portal session due to: " +
                            ex.getMessage());
                    sendResultCode(-1);
                    throw ex;              
                }
                sendResponse(new IdSessionList(0,
                        toIdSessions(sessions)));
            }
        }
        else
        {
            sendResultCode(21);
        }
    }

    /**
     * A null array stays null, so the response then carries no list.
     */
    private static IdSession[] toIdSessions(PortalSession[]sessions)
    {
        IdSession []sessionInfos= 
                sessions==null?null:new IdSession[sessions.length];
        if (null != sessions) {
            for (int sIndex = 0; sIndex < sessions.length; sIndex++) {
                sessionInfos[sIndex] = new IdSession(sessions[sIndex]);
            }
        }
        return sessionInfos;
    }
    
    /**
     * The restoration code is read from the identity loaded when the challenge was matched; null
     * or empty gives code 106.
     */
    private final void handleGetRestorationCode() throws SeltaToException
    {
        if(this.secSignId != null)
        {
            String restorationCode = this.secSignId.getRestoreCode();
            if(null != restorationCode && !restorationCode.isEmpty())
                sendResponse(new RestorationCodeMessage(0, restorationCode));
            else
                sendResultCode(106);
        } 
        else 
        {
            sendResultCode(21);
        }
    }
    
    /**
     * Switches restoration on or off for the proven identity and returns the resulting recovery
     * code; service errors 2 and 17 map to result codes 21 and 104.
     */
    private final void handleEnableRestoration(
            EnableFlagRequest req, Connection conn)
    		throws SeltaToException
    {        
        boolean enable = req.isEnabled();
        InetAddress clientAddr = this.clientAddress;
        
        if (this.secSignId == null)
        {
            sendResultCode(21);
        }
        
        try 
        {            
            String recoveryCode = this.authService.setRestorationEnabled(this.secSignId.getName(), this.orgId, 
            					enable, false, null, clientAddr, true, conn);            
            sendResponse(new DeviceNameRecord(0, recoveryCode));
        } 
        catch (SeltaToException ex) 
        {
            Log.error(ex);
            Log.error("Could not " + (enable ? "en" : "dis") +
                        "able restoration for SecSign ID '" + this.secSignId.getName() + "', due to " +
                        ex.getMessage());
            int resultCode;
            switch(ex.getErrorCode()) {
                case 2:
                    resultCode = 21;
                    break;
	            case 17:
	                resultCode = 104;
	                break;
                default:
                    resultCode = -1;
                    break;
            }
            sendResultCode(resultCode);
            throw ex;
        }
    }
    
    /**
     * Validates a restoration code without a challenge, after checking the external password when
     * OAuth or LDAP is configured; the OAuth path also fetches the e-mail address used in the
     * validation.
     */
    private final void handleValidateRestorationCode(
            RestorationCodeSequence req, Connection conn)
    		throws SQLException,ServiceException,SeltaToException, ParseException
    {        
    	String userName = req.getSecSignId();
        String userPassword = req.getPassword();
        String restorationCode = req.getRestorationCode();
        InetAddress clientAddr = this.clientAddress;
        String emailAddress = null;

        OAuthClient oAuthClient = this.authService.getOAuthClient();
        List ldapDirectories = null;

        if (getContext().getServerSettings().isLdapEnabled()) 
        {
            ldapDirectories = new ExtLdapDirDao(getContext(), null).findLdapConnectors(1,this.orgId, conn);
        }

        if (null != oAuthClient)
        {
            if (userPassword == null) {
                Log.error("The user's external OAuth password is required to query the " +
                        "user's e-mail address at the external OAuth server.");
                sendResultCode(301);
                return;
            }
            try {
                emailAddress = oAuthClient.fetchEmailAddress(userName, userPassword);
                Log.trace("User's oAuth password is correct. The user's e-mail address " +
                        "reported by the external OAuth server is " + emailAddress);
            } catch (Exception ex) {
                Log.error("Query of the user's e-mail address at the external OAuth " +
                        "server has failed." + ex.getMessage());
                Log.error(ex);
                sendResultCode(300);
                return;
            }
        }
        else if (null != ldapDirectories) 
        {
            if (ldapDirectories.size() != 1) {
                Log.error("Found " + ldapDirectories.size() + " LDAP connectors for the use case SecSign ID creation to validate " +
                        "a restoration code. Only one is supported.");
                sendResultCode(-1);
                return;
            }
            LdapConnector ldapConnector = (LdapConnector) ldapDirectories.get(0);
            Log.debug("Validating the password of UserID '" + userName + "' for LDAPConnector flow to restore the SecSign ID.");
            if (userPassword == null) {
                throw new SeltaToException("The user's LDAP password is required to restore a " +
                        "SecSign ID for him.", 32);
            }
            try {
                ldapConnector.validatePassword(userName, userPassword);
                Log.trace("User's external LDAP password for restoration is correct.");
            } catch (ServiceException ex) {
                Log.error("Validation of the user's LDAP password to restore a SecSign ID failed." + ex.getMessage());
                Log.error(ex);
                sendResultCode(300);
                return;
            }
        }
    	else if (userPassword != null) {
            Log.error("The user's external OAuth password has been given for SecSign " +
                    "ID restoration code validation although the SecSign ID server " +
                    "is not configured to use an external OAuth server.");
            sendResultCode(302);
            return;
        }
        try {
            sendResponse(this.authService.validateRestorationCode(userName, this.orgId,
                    restorationCode, emailAddress, clientAddr,conn));
        } catch (SeltaToException ex) {
            Log.error("Could not validate the restoration code of SecSign ID '" + userName +
                    "', due to " + ex.getMessage());
            int resultCode;
            // Service errors 2, 17, 29, 31, 36, 39 and 40 map to result codes 21, 104, 103, 106,
            // 108, 109 and 110; anything else gives -1.
            switch(ex.getErrorCode()) {
            case 2:
                resultCode = 21;
                break;
            case 17:
                resultCode = 104;
                break;
            case 29:
                resultCode = 103;
                break;
            case 31:
                resultCode = 106;
                break;
            case 36:
                resultCode = 108;
                break;
            case 39:
                resultCode = 109;
                break;
            case 40:
                resultCode = 110;
                break;
            default:
                resultCode = -1;
                break;
            }
            try {
                BaseResponse resp = new BaseResponse(resultCode);
                // Code 108 carries the restoration e-mail and code 110 carries the profile's
                // mobile phone number, both in the e-mail field of the response.
                if (resultCode == 108) {
                    resp.setEmailAddress(this.authService.getRestorationEmail(userName,
                                this.orgId,emailAddress,conn));
                } else if (resultCode == 110) {
                    SecSignID identifier = findSecSignId(userName,true,conn);
                    IdProfile secSignIdProfile = this.authService.getIdProfile(identifier,conn);
                    if(secSignIdProfile != null)
                        resp.setEmailAddress(secSignIdProfile.getMobilPhoneNr());
                }
                sendResponse(resp);
            } catch (SeltaToException ex1) {
                Log.error(ex1); 
                Log.error("Could not return result code to client. " + ex1.getMessage());
            }
            throw ex;
        }
    }
    
    /**
     * Lists all devices of the proven identity; the user id from the request is used only in the
     * error log.
     */
    private final void handleGetDevicesOfId(SimpleRequest2 req,
            Connection conn) throws SeltaToException
    {
        String userName = req.getUserId();
        try 
        {
        	if (this.secSignId != null)
        	{        
	            MobileDevice []mobileDevices= this.authService.getMobileDevices(this.secSignId, (Long)null,conn);
	            int devLen = mobileDevices == null ? 0 : mobileDevices.length;
	            Log.trace("Returning information about " + devLen + " mobile devices " +
	                    "corresponding to SecSign ID " + this.secSignId.getName());
	            sendResponse(new MobileDeviceListResponse(0, mobileDevices));
        	} 
        	else 
        	{
        		sendResultCode(21);
        	}
        } 
        catch (SeltaToException ex) 
        {
        	Log.error(ex);
        	Log.error("Could not get information about the mobile devices of the identity '" + userName +
                    "', due to " + ex.getMessage());
        	
        	int resultCode;
	        if(ex.getErrorCode() == 2)
	            resultCode = 21;
	        else
	            resultCode = -1;
	        sendResultCode(resultCode);
        	throw ex;
        }
    }
    
    /**
     * Deletes another device of the proven identity and answers with the devices that remain.
     */
    private final void handleDeleteMobileDevice(
            DeviceIndexDelete req, Connection conn)
    		throws SeltaToException
    {        
        String userName = req.getUserId();
        long deviceIndexToBeDeleted = req.getDeviceIndexToDelete();
        
        try 
        {
        	if (this.secSignId != null)
        	{
        		long deviceIndex = req.getDeviceIndex();
        		
        		// the device which authenticated this request must not be deleted
        		if (deviceIndex == deviceIndexToBeDeleted)
        		{
        			Log.error("Deletion of mobile device with index " + deviceIndex + " rejected since the " +
	                        "caller " + this.secSignId + " requested the deletion of the device which he authenticated this request with.");
        			sendResultCode(107);
        		}
        		else 
        		{
	            	InetAddress clientAddr = this.clientAddress;
	            	this.authService.deleteMobileDevice(this.secSignId.getName(),deviceIndexToBeDeleted,this.orgId,clientAddr,true,conn);
	                Log.trace("Removed the mobile device with index " + deviceIndexToBeDeleted + " of " +
	                        "SecSign ID " + this.secSignId.getName() + ".");
	                
	                MobileDevice []mobileDevices= this.authService.getMobileDevices(this.secSignId, (Long)null,conn);
		            int devLen = mobileDevices == null ? 0 : mobileDevices.length;
		            Log.trace("Returning information about " + devLen + " mobile devices " +
		                    "corresponding to SecSign ID " + this.secSignId.getName());
		            sendResponse(new MobileDeviceList(0, mobileDevices));
        		}            
        	} 
        	else 
        	{
        		sendResultCode(21);
        	}
        } 
        catch (SeltaToException ex) 
        {
        	Log.error(ex);
        	Log.error("Could not delete the mobile device with index " + deviceIndexToBeDeleted + " of the SecSign ID '" + userName +
                    "', due to " + ex.getMessage());
        	
        	int resultCode;
	        if(ex.getErrorCode() == 2)
	            resultCode = 21;
	        else
	            resultCode = -1;
	        sendResultCode(resultCode);
        	throw ex;
        }
    }
    
    /**
     * Issues a signing certificate for an RSA key sent by the app: the key must sign its own hash,
     * the server key and certificate are read from configured files, the profile may be updated,
     * and the certificate is stored for the user.
     */
    private final void handleRequestCertificate(
            KeyRegistrationInfo req, Connection conn)
                throws SeltaToException
    {
        String userName = req.getUserId();
        
        try 
    	{
	        if (this.secSignId == null)
	        {
	            sendResultCode(21);
	            return;
	        }
	        
        	byte[] userPubKey = req.getPublicKey();
            byte[] userPubKeySig = req.getSignedPublicKey();
            byte[] pbKeyMod;
            byte[] pbKeyExp;
            
            try
            {
	            AsnSequence pbKey = (AsnSequence)Asn1Parser.parse(userPubKey);
	            Asn1Integer modulus = (Asn1Integer)pbKey.get(0);
	            Asn1Integer exponent = (Asn1Integer)pbKey.get(1);
	            pbKeyMod = modulus.getValue().toByteArray();
	            pbKeyExp = exponent.getValue().toByteArray();
            }
            catch (Exception ex)
            {
            	Log.error("Could not decode public key of message: " + ex.getMessage());
                Log.error(ex);
                sendResultCode(-1);
                return;
            }
            
            Sha256Digest digester = new Sha256Digest();
            digester.update(userPubKey);
            
	        if (!verifyRsaSignature(userPubKeySig,digester.digest(),pbKeyMod,pbKeyExp))
	        {
        		Log.error("Verification of public key signature failed.");
	            sendResultCode(-1);
        		return;
	        }		       
            Log.debug("Public key signature successfully verified.");		      	
                        
            ConfigProperties configProperties = getContext().getConfig();
            CertificateParser cert;
            RsaPrivateKey priv;
            
            // Missing file names, unreadable files or a wrong key password all end with code 200
            // and no certificate.
            try 
            {
                if (configProperties.getCertificateFilename() == null) 
                {
                    throw new Exception("No certificate filename is set in properties.");
                }
                if (configProperties.getPrivateKeyFilename() == null) 
                {
                    throw new Exception("No private key filename is set in properties.");
                }
                
                byte [] privateKeyBytes = FileReader.readBytes(configProperties.getPrivateKeyFilename());
                byte [] certificateBytes = FileReader.readBytes(configProperties.getCertificateFilename());
                String privateKeyPasswordString = configProperties.getPrivateKeyPassword();
                
                cert = new CertificateParser(certificateBytes);
                priv = (RsaPrivateKey) PrivateKeyInfoCodec.decodePrivateKey(
                        PrivateKeyInfoCodec.decryptPrivateKeyInfoFromStream(new ByteArrayInputStream(privateKeyBytes), privateKeyPasswordString));
            } 
            catch (Exception ex) 
            {
            	Log.error("There was an error reading the server certificate to sign the user " +
                             "certificate for the SecSign ID '" + this.secSignId + "', due to " +
            		ex.getMessage());
            	Log.error(ex);
            	sendResultCode(200);
            	return;
            }
        
            if(configProperties.isUpdatePortalProfile())
            {
                Log.debug("Updating Portal Profile");

                IdProfileDao portalProfileDao = new IdProfileDao(getContext(), null);	            
                
                IdProfile where = new IdProfile();
                where.setUserIdId(this.secSignId.getUserIdId());
                
            	// The column names tell the update which fields were sent, so only those are
            	// written, including when a value is meant to overwrite.
            	List updateColumns = new ArrayList<>();

                IdProfile updates = new IdProfile();
                
            	if(req.getCountry() != null){
            		updateColumns.add("country");
            		updates.setCountry(req.getCountry());
            	}
            	if(req.getEmail() != null){
            		updateColumns.add("emailAddress");
            		updates.setEmailAddress(req.getEmail());
            	}
            	if(req.getCity() != null){
            		updateColumns.add("city");
            		updates.setCity(req.getCity());
            	}	                	
            	if(req.getCompany() != null){
            		updateColumns.add("companyName");
            		updates.setCompanyName(req.getCompany());
            	}
            	if(req.getRegion() != null){
            		updateColumns.add("state");
            		updates.setState(req.getRegion());
            	}
            	if(req.getTitle() != null){
            		updateColumns.add("title");
            		updates.setTitle(req.getTitle());
            	}
            	if(req.getFirstName() != null){
            		updateColumns.add("firstName");
            		updates.setFirstName(req.getFirstName());
            	}
            	if(req.getMiddleName() != null){
            		updateColumns.add("middleName");
            		updates.setMiddleName(req.getMiddleName());
            	}
            	if(req.getLastName() != null){
            		updateColumns.add("lastName");
            		updates.setLastName(req.getLastName());
            	}					                	
                updates.setUpdateNullAttributes((String[])updateColumns.toArray(new String[updateColumns.size()]));
                
	            try {					            	
	            	IdProfile oldProfile = portalProfileDao.findBySecSignId(this.secSignId, conn);
	            	
	            	// a changed e-mail address is no longer verified
	            	String oldEmailAddress = oldProfile != null ? oldProfile.getEmailAddress() : null;
	            	String newEmailAddress = req.getEmail();
	            	// A changed e-mail address clears the verified flag; an unchanged or missing
	            	// one leaves it as it is.
	            	if (newEmailAddress != null && !newEmailAddress.equals(oldEmailAddress))
	            	{
	            		updates.setEmailAddressVerifd(Boolean.FALSE);
	            	}
	            	
	            	portalProfileDao.update(updates, where, conn);
                    
	            	Log.debug("Personal data of SecSign ID '" + this.secSignId.getName() + "' updated.");
                } catch (Exception ex) {
                	Log.error(ex);
                	throw new SeltaToException("Data base error when updating the personal data of the SecSign ID with the ID " +
                            this.secSignId.getSecSignIdId()+": " + ex.getMessage(),10);
                }
            }
            
            DistinguishedName principalName = new DistinguishedName();

            // The certificate subject comes either from the stored profile or from the fields the
            // app sent, depending on configuration.
            if(configProperties.isUsePortalProfile())
            {
                Log.debug("Using Portal Profile Data for Certificate Generation");
                try
                {	                	
                	Long userIdId = this.secSignId.getUserIdId();
                	
                	if (userIdId == null)
                	{
                		throw new SeltaToException("UserIdId is null",10);
                	}
                	
                	principalName = new IdProfileDao(getContext(), this).getDistinguishedName(userIdId.longValue(), conn);	                	
                } catch (Exception ex) {
                	Log.error(ex);
                	sendResultCode(-1);
                	return;
                }
            }
            else
            {
                Log.debug("Using User Supplied Data for Certificate Generation");
            
	            if(req.getCommonName() != null)		            	
	            	principalName.setCommonName(req.getCommonName());
	            if(req.getCountry() != null)		            	
	            	principalName.setCountry(req.getCountry());
	            if(req.getEmail() != null)		            	
	            	principalName.setEmail(req.getEmail());
	            if(req.getCity() != null)		            	
	            	principalName.setLocality(req.getCity());
	            if(req.getDepartment() != null)		            	
	            	principalName.setOrganizationalUnit(req.getDepartment());
	            if(req.getCompany() != null)		            	
	            	principalName.setOrganization(req.getCompany());
	            if(req.getRegion() != null)		            	
	            	principalName.setState(req.getRegion());
	            if(req.getTitle() != null)		            	
	            	principalName.setTitle(req.getTitle());
	            if(req.getFirstName() != null)		            	
	            	principalName.setGivenName(req.getFirstName());
	            if(req.getLastName() != null)		            	
	            	principalName.setSurname(req.getLastName());
            }
            
            Log.debug("Creating Signing Cert for " + principalName.toString());
	        
	        GregorianCalendar noAfter = new GregorianCalendar();
	        // The certificate is valid from now for the configured number of months.
	        noAfter.add(GregorianCalendar.MONTH, configProperties.getCertValidityMonths());
	        
	        CertificateParser signingCert;
	        try
	        {			        	
	        	signingCert = CertificateSigner.sign(pbKeyMod, pbKeyExp, priv, cert, principalName, new Date(), noAfter.getTime(), true);
	        }
	        catch(Exception ex)
	        {
	        	Log.error("There was an error signing the user " +
	                    "certificate for the SecSign ID '" + this.secSignId + "', due to " +
	            		ex.getMessage());
	            Log.error(ex);
	            sendResultCode(-1);
	            return;               			        	
	        }
	        
	        try 
	        {
		        // Commit here also commits the profile update above, since both use the request's
		        // connection; on any failure both are rolled back and code -1 is sent.
		        conn.setAutoCommit(false);
		        
	        	Long userIdId = this.secSignId.getUserIdId();
	        	
	        	if (userIdId == null)
	        	{
	        		throw new SeltaToException("UserIdId is null",10);
	        	}
	        	
	        	DataPermissionChecker dataPermissionChecker = new DataPermissionChecker(getContext(), this);
    			
    			if (null == dataPermissionChecker.findUserId(userIdId, conn)) {
                    throw new SeltaToException("No SecPKI user with ID " +  userIdId + " found in data base.", 10);
                }
    			
    			boolean replaceExisting = false;
    			Boolean validated = null;
    			boolean isSecKey = false;
                boolean storePrivateKey = true;
                	
                UserCertificateUpdate userCertUpdate = new UserCertificateUpdate();
                
                userCertUpdate.setUserId(Integer.valueOf(userIdId.intValue()));
                userCertUpdate.setCertificate(signingCert.getEncoded());
                userCertUpdate.setKeyTypeId(Integer.valueOf(1));
                userCertUpdate.setSecKey(isSecKey);
                userCertUpdate.setStorePrivateKey(storePrivateKey);
                             			    
			    dataPermissionChecker.saveUserCertificate(userCertUpdate, replaceExisting, validated, conn);
			    
	            conn.commit();
        	} 
	        catch (Exception e) 
	        {
                try {
                    Log.error(e);
                    Log.error("Rollback Save Cert due to: " + e.getMessage());
                    getContext().getDatabase().rollback(conn, e);
                } catch (SQLException e1) {
                    Log.error(e1); 
                    Log.error("Rollback Save Cert failed due to: " + e1.getMessage());
                }
	            
                sendResultCode(-1);
	            return;
	        } finally {
	            finishRequest();
	        }
	        
	        sendResponse(new CertificateRequest(0,signingCert.getEncoded()));
    	} 
        catch (SeltaToException ex) 
        {
        	Log.error(ex);
        	Log.error("Could not create certificate for the SecSign ID '" + userName + "', due to " +
        			ex.getMessage());
        	int resultCode;
        	if(ex.getErrorCode() == 2)
        		resultCode = 21;
        	else
        		resultCode = -1;
        	sendResultCode(resultCode);
        	throw ex;
        }
    }
    
    private final void handleGetSigningPermission()
    		throws SeltaToException
    {
    	if (this.secSignId != null)
		{
	    	Log.debug("Granting " + this.secSignId + " permission to sign a document.");
	        sendResponse(new PermissionGrantedMessage(0,true));
		}
		else
		{
			sendResultCode(21);
		}
    }
    
    /**
     * Returns the CA certificates the app may trust for signing: optionally the organization's CA
     * certificates, then the configured CA files in order, then the server certificate last.
     */
    private final void handleGetSigningCa(Connection conn)
    		throws SeltaToException
    {
    	Log.debug("Getting CA list");
    	
    	ConfigProperties configProperties = getContext().getConfig();
    	
    	List<byte[]> signingCertificates = new LinkedList<>();
    	
    	if (configProperties.isIncludeOrgCaList())
    	{
	    	Log.debug("Getting CA list for OrgId " + this.orgId);
	        try {
	            Iterator certIter = getContext().getOrgCertificates(conn)
	                    .findByOrgId(this.orgId,conn).getTrustList().getCertificateStore().entryIterator();
	            while (certIter.hasNext()) {
	                for (CertificateParser cert : (CertificateParser[])((Map.Entry)certIter.next())
	                            .getValue()) {
	                    // the certificate may sign keys
	                    boolean canSignKeys=false;
	                    CertExtension[] extensions = cert.getExtensions(Asn1ObjectId.of(
	                            Asn1ObjectId.KEY_USAGE));
	                    // A certificate is kept only when it has exactly one key-usage extension
	                    // allowing certificate signing, exactly one basic-constraints extension
	                    // marking it as CA, and a path length above -1.
	                    if (extensions != null && 1 == extensions.length && ((KeyUsageExtension)extensions[0]).canSignCertificates()) {
	                        canSignKeys=true;                        
	                    }
	                    
	                    // the certificate is a CA certificate
	                    boolean isCa=false;
	                    CertExtension[] constraints=cert.getExtensions(Asn1ObjectId.of(
	                        Asn1ObjectId.BASIC_CONSTRAINTS));
	                    if(constraints!=null && 1 == constraints.length && ((BasicConstraints)constraints[0]).isCa()) {
	                        isCa=true;
	                    }
	                    
	                    if (cert.getPathLength()>-1 && canSignKeys && isCa) {
	                        signingCertificates.add(cert.getEncoded());
	                    }
	                }
	            }
	        } catch (Exception ex) {
	            Log.error(ex);
	        }
    	}
        
        int caNum=-1;
        // Counts consecutive CA file names from index 0 until the first missing one; for example
        // names at 0 and 1 give 2, and a server certificate makes it 3 with the server certificate
        // read at index 2.
        do
        {
            caNum++;            
        }
        while(configProperties.getCaFilename(caNum)!= null);
        
        // the server certificate is the last one
        if(configProperties.getCertificateFilename() != null)
        {
            caNum++;
        }
        
        try 
        {
	        for(int i=0;i<caNum;i++)
            {
	        	if(configProperties.getCertificateFilename() != null && i==caNum-1)
	        		signingCertificates.add(FileReader.readBytes(configProperties.getCertificateFilename()));
	        	else
	        		signingCertificates.add(FileReader.readBytes(configProperties.getCaFilename(i)));
            }	        
	        // With no CA file and no server certificate code 200 is sent, even when the
	        // organization list supplied certificates.
	        if(caNum==0) {
	            throw new Exception("No certificate filename is set in properties.");
	        }
        }
        catch (Exception ex)
        {
        	Log.error("There was an error reading the CA certificates for the SecSign ID " +
                    "'" + this.secSignId + "', due to " + ex.getMessage());
            Log.error(ex);
            sendResultCode(200);
            return;
        }
        
   	    byte[][]signingCAArray=signingCertificates.toArray(new byte[0][]); 
        sendResponse(new CaListMessage(0,signingCAArray));        
    }
    
    /**
     * Returns the stored profile and newest signature image of the proven identity; the profile
     * fields travel in response fields with different names, for example the first name in the
     * user-id field, so the app must read them by this mapping.
     */
    private final void handleGetPortalProfile(Connection conn)
    		throws SeltaToException
    {    	
        if(this.secSignId != null)
        {
        	Log.debug("Getting Portal Profile for " + this.secSignId + ".");
        	ServiceConfigMessage resp = new ServiceConfigMessage(0);
        	
            try 
            {       
        		conn.setAutoCommit(false);
            	
            	if (this.secSignId.getUserIdId() == null)
            	{
            		throw new SeltaToException("UserIdId is null",10);
            	}
            	
            	IdProfile idProfile = new IdProfileDao(getContext(), this).findBySecSignId(this.secSignId, conn);
            	
            	resp.setUserId(idProfile.getFirstName());
            	resp.setClientVersion(idProfile.getLastName());
            	resp.setServerName(idProfile.getMiddleName());
            	resp.setServerAddress(idProfile.getTitle());
            	resp.setEmailAddress(idProfile.getEmailAddress());	                	
            	resp.setCountry(idProfile.getCompanyName());
            	resp.setRegion(idProfile.getAddress1());
            	resp.setTimeZone(idProfile.getAddress2());
            	resp.setDeviceModel(idProfile.getCity());
            	resp.setOsVersion(idProfile.getZipCode());
            	resp.setAppVersion(idProfile.getState());
            	resp.setClientIdentifier(idProfile.getCountry());

            	SigImg signatureImage = new SignatureImageService(getContext(), this).getNewestSignatureImage(this.secSignId.getUserIdId(), conn);
            	
            	if (signatureImage != null)
            	{
            		resp.setConfigBlob(signatureImage.getImageData());
            	}
            	
            	conn.commit();
            } 
            catch (Exception e) 
            {
                try {
                    Log.error(e);
                    Log.error("Rollback Get Portal Profile due to: " + e.getMessage());
                    getContext().getDatabase().rollback(conn, e);
                } catch (SQLException e1) {
                    Log.error(e1); 
                    Log.error("Rollback Get Portal Profile failed due to: " + e1.getMessage());
                }
                
                sendResultCode(-1);
                return;
            } finally {
                finishRequest();
            }
            
            sendResponse(resp);           
            return;
        }
        sendResultCode(21);
    }
    
    /**
     * Checks for a pending session. 
     * 
     * @param deviceTokenRequest
     * @param conn
     * @throws SeltaToException
     */
    private final void handleCheckPendingSession(DeviceTokenRequest deviceTokenRequest, Connection conn)
			throws SeltaToException 
	{
		int resultCode = -1;
		try {
			if (deviceTokenRequest.getUserId() == null || deviceTokenRequest.getUserId().isEmpty() ) {
				Log.warn("Can't check for pending session because secsignid is null");
				sendResponse(new SecSignIdWithPendingSession(resultCode, null));
				return;
			}
			
			SecSignID secSignIdFound = findSecSignId(deviceTokenRequest.getUserId(), false, conn);

			if (secSignIdFound == null) {
				Log.warn("Can't check for pending session because SecSignID " + deviceTokenRequest.getUserId() + " does not exist.");
				sendResponse(new SecSignIdWithPendingSession(resultCode, null));
				return;
			} 
			MobileDevice mobileDevice = this.authService.findMobileDevice(secSignIdFound, deviceTokenRequest.getDeviceIndex(), conn);
			
			String pendingSessionId = null;
			int checkResult;
			
			// A valid token gives code 0 and the pending session id looked up with the lowercased
			// user name; an invalid token gives 101 with none.
			if (SecPkiService.verifyAuthToken(mobileDevice, deviceTokenRequest.getAuthToken())) 
			{
				InetAddress clientAddr = this.clientAddress;
				Log.info("Checking for pending session for '" + deviceTokenRequest.getUserId() + "' " + 
				            "(deviceIndex " + deviceTokenRequest.getDeviceIndex() + "). " +
							"Mobile device address " + clientAddr.getHostAddress() + ".");
				checkResult = 0;

				pendingSessionId = authService.getPendingSessionId(deviceTokenRequest.getUserId().toLowerCase(), deviceTokenRequest.getDeviceIndex(), this.orgId, conn);
			} 
			else 
			{
				checkResult = 101;
				Log.warn("Can't check for pending session for '" + deviceTokenRequest.getUserId() + "' " + 
					        "(deviceIndex " + deviceTokenRequest.getDeviceIndex() + ") because the authToken is not valid (" + 
						     HexEncoder.encode(deviceTokenRequest.getAuthToken()) + ").");
			}
			sendResponse(new SecSignIdWithPendingSession(checkResult, pendingSessionId));
		} catch (SeltaToException ex) {
			Log.error("Could not check for a pending session, due to: " + ex.getMessage());
			sendResponse(new SecSignIdWithPendingSession(-1, null));
			throw ex;
		}
	}
    
    /**
     * Checks for unconfirmed mail addresses. 
     * 
     * @param userAuthToken
     * @param conn
     * @throws SeltaToException
     */
    private final void handleCheckUnconfirmedEmails (UserAuthToken userAuthToken, Connection conn)
			throws SeltaToException 
	{
		try 
		{
			SecSignID secSignIdFound = findSecSignId(userAuthToken.getUserId(), true, conn);

			MobileDevice mobileDevice = this.authService.findMobileDevice(secSignIdFound, userAuthToken.getDeviceIndex(), conn);

			String[] unconfirmedEmails = null;
			String[] unconfirmedEmailsHashes = null;
			int resultCode;
			
			if (SecPkiService.verifyAuthToken(mobileDevice, userAuthToken.getAuthToken())) 
			{			
				InetAddress clientAddr = this.clientAddress;
				Log.info("Checking for unconfirmed email addresses for '" + userAuthToken.getUserId() + "' " + 
						    "(deviceIndex " + userAuthToken.getDeviceIndex() + "). " + 
						    "Mobile device address " + clientAddr.getHostAddress() + ".");
				resultCode = 0;

				List unconfirmedEmailsList = new ArrayList<>();
				List unconfirmedEmailsHashesList = new ArrayList<>();
				
				authService.findUnconfirmedEmails(userAuthToken.getUserId().toLowerCase(), this.orgId, userAuthToken.getDeviceIndex(), unconfirmedEmailsList, unconfirmedEmailsHashesList, conn);
				Log.info("Found " + unconfirmedEmailsList.size() + " unconfirmed email addresses.");
				
				unconfirmedEmails = (String[]) unconfirmedEmailsList.toArray(new String[unconfirmedEmailsList.size()]);
				unconfirmedEmailsHashes = (String[]) unconfirmedEmailsHashesList.toArray(new String[unconfirmedEmailsHashesList.size()]);
			} 
			else 
			{
				resultCode = 101;
				Log.warn("Can't check for unconfirmed email addresses for '" + userAuthToken.getUserId() + "' " + 
							"(deviceIndex " + userAuthToken.getDeviceIndex() + ") because the authToken is not valid (" + 
							HexEncoder.encode(userAuthToken.getAuthToken()) + ").");
			}
			sendResponse(new SecSignIdList(resultCode, unconfirmedEmails, unconfirmedEmailsHashes));
		} 
		catch (SeltaToException ex) 
		{
			Log.error("Could not check for unconfirmed email addresses, due to: " + ex.getMessage());
			sendResponse(new SecSignIdList(-1, null, null));
			throw ex;
		}
	}
    
    /**
     * Resends the e-mail confirmation for the proven identity and answers 0, or -1 before
     * rethrowing a service error.
     */
    private final void handleResendConfirmEmail(Connection conn)
    		throws SeltaToException
    {    	
        if(this.secSignId != null)
        {
        	Log.debug("Resending confirm email for " + this.secSignId + ".");
        	ActionResponse resp = new ActionResponse(0);
        	
            try 
            {
            	this.authService.resendConfirmEmail(this.secSignId.getName(), this.orgId, null, conn);
            	
            	sendResponse(resp);           
            } 
            catch (SeltaToException ex) 
            {
            	Log.error("Could not resend confirm email, due to: " + ex.getMessage());   
            	sendResponse(new ActionResponse(-1));
            	throw ex;
            }
        }
        else
        {
            sendResultCode(21);
        }
    }
    
    /**
     * Deletes the proven identity through deleteSecSignId; database and service errors send -1
     * without rethrowing, so handleMessage commits whatever was written.
     */
    private final void handleDeleteSecSignId(SimpleResponse req,
            Connection conn) throws SeltaToException
    {
        String userName = req.getUserId();
        long deviceIndex = req.getDeviceIndex();
        
        try {
            if (this.secSignId != null) {
                MobileDevice mobileDevice = this.authService.findMobileDevice(this.secSignId, deviceIndex, conn);
                deleteSecSignId(this.secSignId, mobileDevice, conn);
                sendResultCode(0);
            } else {
            	sendResultCode(21);
            }
        } catch (SeltaToException ex) {
            Log.error(ex);
            Log.error("Could not delete the SecSign ID '" + userName +
                        "', due to " + ex.getMessage());
            int resultCode;
            if(ex.getErrorCode() == 2)
                resultCode = 21;
            else
                resultCode = -1;
            sendResultCode(resultCode);
            throw ex;
        } catch (ServiceException|SQLException ex) {
            Log.error(ex);
            Log.error("Could not delete the SecSign ID '" + userName +
                        "', due to " + ex.getMessage());
            sendResultCode(-1);
        }
    }
    
    /**
     * Deletes an identity without a challenge when the device auth token verifies; a null token
     * raises error 10.
     */
    private final void handleDeleteSecSignIdNoCr(
            DeviceTokenRequest req, Connection conn)
                        throws SeltaToException
    {
        try {
            if(req.getAuthToken() == null)
            	throw new SeltaToException("AuthToken is null",10);
            
            SecSignID secSignIdFound = findSecSignId(req.getUserId(),true,conn);
            
            MobileDevice mobileDevice = this.authService.findMobileDevice(secSignIdFound, req.getDeviceIndex(), conn);
            	                
            if (SecPkiService.verifyAuthToken(mobileDevice, req.getAuthToken())) 
            {
            	deleteSecSignId(secSignIdFound, mobileDevice, conn);
                sendResultCode(0);
            } 
            else 
            {
            	Log.debug("Auth Token not valid for SecSign ID " + req.getUserId());
            	sendResultCode(-1);
            }
        } catch (SeltaToException ex) {
            Log.error(ex);
            Log.error("Could not delete the SecSign ID '" + req.getUserId() +
                        "', due to " + ex.getMessage());
            int resultCode;
            if(ex.getErrorCode() == 2)
                resultCode = 21;
            else
                resultCode = -1;
            sendResultCode(resultCode);
            throw ex;
        } catch (ServiceException|SQLException ex) {
            Log.error(ex);
            Log.error("Could not delete the SecSign ID '" + req.getUserId() +
                        "', due to " + ex.getMessage());
            sendResultCode(-1);
        }
    }
    
    /**
     * Deletes all data of an identity unless it belongs to the system administrators group; the
     * membership check's errors are only logged and then count as not a member.
     */
    public void deleteSecSignId(SecSignID secSignId, MobileDevice mobileDevice, Connection conn)
		throws SeltaToException, ServiceException, SQLException
	{
		// members of the SysAdmin group are not deleted
		boolean isSysAdmin = false; 																							
		
		try {
			DataPermissionChecker dataPermissionChecker = new DataPermissionChecker(RequestContext.getHolder(), null);
			isSysAdmin = dataPermissionChecker.isSysAdminMember(dataPermissionChecker.findUserId(secSignId.getUserIdId(), conn), conn);
		}
		catch (Exception ex) 
		{
			Log.error("Could not check whether the userId is member of the SysAdmin SysAdmin group: " + ex.getMessage());
			Log.error(ex);
		}
		
		if (isSysAdmin)
		{
			// Members of the system administrators group raise error 37, which the callers map to
			// -1.
			throw new SeltaToException("Will not delete the SecSignID '" + secSignId.getName() + "' because it is member of the SysAdmin group.", 37);
		}
		
		String extraText=" MobileDevice"
                + "[DeviceModel:"+mobileDevice.getDeviceModel()+",TypeId:"+mobileDevice.getTypeId()+",DateCreated:"+mobileDevice.getDateCreated()
                + ",ConsecAuthFails:"+ mobileDevice.getConsecAuthFails()+",OverallAuthFails:"+mobileDevice.getOverallAuthFails()+",KeyChngAuthFails:"
                + mobileDevice.getKeyChangeAuthFails()
                + ",publicKeyTypeId:"+mobileDevice.getPublicKeyTypeId()
                + ",deviceIndex:"+mobileDevice.getDeviceIndex()
                + ",savedInTEE:"+mobileDevice.getSavedInTee()
                + ",osVersion:"+mobileDevice.getOsVersion()
                + ",appBuild:"+mobileDevice.getAppBuild()+"]";
		
		this.authService.deleteSecSignIdData(secSignId.getName(), this.orgId, true, true,
				"Deleted on MobileDevice " + mobileDevice.getDeviceModel(), conn);
		
		Log.trace("Executed Deletion Behavior for the SecSign ID " + secSignId.getName() + " " + 
	            "according to the UserConfig. The deletion was requested from "+extraText+" with mobile device address " 
				+ this.clientAddress.getHostAddress());
	}
    
    /**
     * Issues an OpenID Connect authorization code for the proven identity: the client must allow
     * the identity, the session is persistent when the device key is saved in the secure
     * environment, and the app receives the code with the client's redirect URL.
     */
    private final void handleRequestOidcAuthorizationCode(
            ClaimsMessage req, Connection conn)
                    throws SeltaToException
    {
        if (this.secSignId != null) {
        	List claims = req.getClaims();
        	
        	Log.info("A OIDC Authorization Code was requested for SecSign ID " + 
        			this.secSignId.getName() + " and the claims " + 
        			CollectionHelpers.join(claims, ","));
        	
        	String clientId = null;
            OidcClientDao oidcClientDao = new OidcClientDao(RequestContext.getHolder(), null);
            OidcClient client;
            
            try {
				client = oidcClientDao.findByClientId(clientId, conn);
			} 
            catch (Exception ex) 
            {
            	Log.error(ex);
            	throw new SeltaToException("Could not find a configured OpenID Connect client having the 'clientId' '" + 
            			clientId + "'.", 37);
			}
            
            Log.debug("Check permissions of SecSignID '" + this.secSignId.getName() + "' to generate an OAuth authorization code.");

			OidcClientUserGroupDao oidcClientUserGroupDao = new OidcClientUserGroupDao(RequestContext.getHolder(), null);

			try
			{
				if (!oidcClientUserGroupDao.isAllowed(client.getOidcClientId().longValue(), this.secSignId.getName(), this.secSignId.getOrgId(), conn)) 
				{
					throw new SeltaToException("The SecSign ID '" + this.secSignId.getName() + "' is not allowed to have " +
							"an OAuth authorization code generated for a log-in at the OIDC client with ID " + client.getOidcClientId() + ".", 
							37);
				}
			} 
			catch (ServiceException e) 
			{
				throw new SeltaToException("Could not check in the database if the SecSign ID '" + this.secSignId.getName() + "' is allowed to have " + 
						"an OAuth authorization code generated for a log-in at the OIDC client with ID " + client.getOidcClientId() + ".", 
						37);
			} 
            
            Boolean persistent = this.authService.findMobileDevice(this.secSignId, req.getDeviceIndex(), conn).getSavedInTee();
            
			OAuthSession oauthSession = JwtConfig.getInstance().createSession(this.secSignId.getName(), null, null, client, persistent, null);
			
			// the redirect URL with the authorization code as specified in the OpenID Connect Authorize request
            String redirectUrl = client.getRedirectUrl();
            String redirectUrlWithSeparator;
            
            if (redirectUrl.indexOf('?') > 0)
            {
            	redirectUrlWithSeparator = redirectUrl + '&';
            }
            else
            {
            	redirectUrlWithSeparator = redirectUrl + '?';
            }
            
            Log.info("SecSign ID " + this.secSignId.getName() + " has authenticated. " +
					"Sending Redirect URL '" + redirectUrlWithSeparator + "code=***' as specified " +
            		"in the OpenID Connect Authorize request.");
            
			AuthorizationResponse resp=new AuthorizationResponse(0);
            resp.setAuthorizationCode(oauthSession.getAuthCode().getValue());
            resp.setRedirectUrl(redirectUrl);
            sendResponse(resp);
        }
        else
        {
            sendResultCode(21);
            Log.debug("No SecSign ID '" + this.secSignId.getName() + "' found.");
        }
    }
    
    /**
     * Looks up an identity by name within the organization. Service error 2 is passed on as error
     * 2, which handlers map to result code 21; any other database or service error becomes error
     * 10. Callers that pass false for checkId test the result for null.
     */
    private final SecSignID findSecSignId(String identifier, boolean checkId, Connection conn)
    		throws SeltaToException
    {
    	SecSignIdDao secSignIdDao = new SecSignIdDao(getContext(), null);

    	try 
    	{
    		return secSignIdDao.findByName(identifier, this.orgId, checkId, conn);
    	} 
    	catch (SQLException|ServiceException ex) 
    	{
    		Log.error(ex);
    		int resultCode = 10;
    		if (ex instanceof ServiceException && ((ServiceException) ex).getErrorCode() == 2) 
    		{
    			resultCode = 2;
    		}
    		throw new SeltaToException(ex.getMessage(), resultCode);           	
    	}
    }
}
