package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;

/**
 * This queue holds all push notification requests.<br>
 * All push requests are queued and dequeued in the background.<br>
 * This class will also load the service account from the db.
 */
public class FirebasePushQueue extends Thread {
    private RequestContext requestContext;
    private FirebasePushQueueListener listener;
    
    /**
     *  Queue for pending push notifications
     */
    private ArrayBlockingQueue<PushRequest> queue = new ArrayBlockingQueue<>(50);
    
    /** 
     * The loaded service account for GCM support.<br>
     * Will be null if GCM push notifications are not used.
     */
    private JsonObject serviceAccount;
    
    /**
     * Http connection settings (used for caching).
     */
    private ConnectionSettings connectionSettings;
    
    
    private final int tlsMinVersion;
    private final int tlsMaxVersion;
    
    
    /**
     * The access token used to access the push server.<br>
     * Will be automatically refreshed if needed.
     */
    private String accessToken;
    
       
    /**
     * Creates the queue and loads the push settings from the db.
     */
    public FirebasePushQueue(
            FirebasePushQueueListener listener,
            RequestContext requestContext) {
        
        // The thread name combines this thread's id with a running counter from ThreadIds, so
        // several queues started in one process get distinct names in the logs.
        this.setName("GCM-queue" 
                + ThreadIds.idOf(this)  
                + ">" 
                + ThreadIds.nextId()
                );
        
        this.listener = listener;
        this.requestContext = requestContext;
        
        // load the push settings for this org
        {
        // The constructor opens its own connection to load the settings and always closes it in
        // the finally block.
        Connection connection = null;
        try {
            connection = requestContext.getConnection();
            
            // load the current push notification settings from db
            this.reloadSettings(
                    requestContext.getOrgId(connection),
                    connection
                );
            // The settings load only reads, but the commit still closes the transaction that
            // getConnection opened.
            requestContext.commit(connection);
        }catch(Exception e) {
            Log.error(e);
            // A failed load is logged and swallowed, so the queue is still built; serviceAccount
            // then stays null and enqueue discards every request until reloadSettings succeeds.
            requestContext.rollback(connection, e);
            
        }finally{
            requestContext.close(connection);
        }
        }
        
        // One ConnectionSettings instance is built here and reused for every request to the push
        // server.
        this.connectionSettings = new ConnectionSettings(RequestContext.getDefaultConnectionSettings(), 3600L);

        // The TLS bounds are read once at construction, so later changes to the settings only
        // apply to a new queue.
        this.tlsMinVersion = requestContext.getSettings().getTlsMinVersionMinor();
        this.tlsMaxVersion = requestContext.getSettings().getTlsMaxVersionMinor();
    }
    
    
    /**
     * Start reading from the queue.
     */
    @Override
    public synchronized void start() {
        // The log line is written only after super.start() returns, so it never appears if the
        // thread was already started and start() throws.
        super.start();
        Log.info("Google Firebase Cloud Messaging Queue started.");
    }
   
    /**
     * Add a new push request to the queue.<br>
     * 
     * Will prevent the request from being added to the queue if the service account is not set in the dashboard.
     * 
     * @param pushRequest
     */
    public void enqueue(PushRequest pushRequest)
    {
        // check if firebase push notifications are enabled
        if(this.serviceAccount == null){
            // Requests are dropped here rather than queued, so nothing piles up while no service
            // account is loaded.
            Log.debug("Discarded the Google push notification request since the android firebase service account is not set in the push notification settings in the dashboard.");
        }
        else if (!this.queue.offer(pushRequest))
        {
            // offer() does not block: once 50 requests are waiting, new ones are logged and lost
            // instead of stalling the caller.
            Log.error("Discarded the Google push notification request since the waiting queue is full. " 
                            + "Can't add Entry for AcmeAuthID " 
                            + pushRequest.getUser().getUserName() 
                            + " and mobileDeviceIndex " 
                            + pushRequest.getDeviceIndex());
        }
        else
        {
            Log.debug("Added Entry to Google push notification waiting queue: " 
                         + "AcmeAuthID "
                         + pushRequest.getUser().getUserName()
                         + ", mobileDeviceIndex "
                         + pushRequest.getDeviceIndex());
        }
    }
    

    /**
     * Background queue processor.
     */
    @Override
    public void run() {
        Log.debug("Starting run loop for Google push notification waiting queue");
        // The loop has no exit; the thread keeps serving the queue until the process ends.
        while (true) {
            // get  the next entry
            PushRequest pushRequest;
            try {
                Log.debug("Waiting for next entry in Google push notification waiting queue");
                // take() blocks until a request is available, so an idle queue costs no CPU.
                pushRequest = this.queue.take();
                Log.debug("Got next entry in Google push notification waiting queue");
            } 
            catch (InterruptedException e1) {
                // The interrupt is logged and the thread carries on: it sleeps for a second and
                // then waits on the queue again.
                Log.error("GCM queue interrupted in take(): " + e1.getMessage());
                Log.error(e1);
                
                // wait until next round
                try {
                    Thread.sleep(1000); // 1 sec
                    
                } catch (InterruptedException e2) {
                    Log.error("GCM queue interrupted while waiting before the next run: " + e1.getMessage());
                    Log.error(e2);
                }
                
                // The interrupted take() produced no request, so the loop goes straight back to
                // waiting.
                continue;
            }
            
            // Checked again at send time because reloadSettings may have cleared the account after
            // the request was enqueued.
            JsonObject serviceAccount = this.serviceAccount;
            if(serviceAccount == null){
                Log.error("Google Firebase Service Account is not set. Skipping entry in push notification waiting queue");
                continue;
            }
            
            // The project id is read for each request, so an account loaded by reloadSettings
            // takes effect from the next request on.
            String projectId = serviceAccount.getString("project_id"); 
            
            
            // send the push notification
            Connection connection = null;
            try {
                connection = this.requestContext.getConnection();
                
                // get the device for this request
                MobileDevice pushDevice = this.listener.findMobileDevice(
                        pushRequest.getUser(), 
                        pushRequest.getDeviceIndex(), 
                        connection);
                
                // get the host and port to be attached to the push message
                Long orgId = pushRequest.getUser().getOrgId();
                // The host and port come from the user's own org, while the service account always
                // belongs to the first org.
                String hostPort = this.requestContext.getSettings().getHostPort(orgId).toString();
                

                // where to send the this...
                if (pushDevice.getDeviceToken() != null) {
                    
                    // This is a copy of the token, encoded and decoded with the platform default
                    // charset.
                    String androidDeviceToken = new String(pushDevice.getDeviceToken().getBytes());
                    
                    // This stays null for an unknown request type; the send is then skipped
                    // further down and the transaction is still committed.
                    String pushMessage = null;
                    // build the json object to be sent ...                        
                    if (pushRequest instanceof LoginPushRequest) {
                        // login push request
                        LoginPushRequest loginPushRequest = (LoginPushRequest) pushRequest;

                        String secsignId = loginPushRequest.getUser().getUserName();
                        String server = loginPushRequest.getServer();
                        
                        pushMessage = FirebasePushQueue.buildLoginPayload(loginPushRequest, androidDeviceToken, hostPort);
                        
                        Log.info("Sending Google login push notification to " 
                                + secsignId 
                                + " (Index " 
                                + loginPushRequest.getDeviceIndex() 
                                + ") [" 
                                + server 
                                + "]: \"" 
                                + androidDeviceToken 
                                + "\"");
                    }
                    else if (pushRequest instanceof RestorePushRequest) {
                        // restore push request
                        RestorePushRequest restorePushRequest = (RestorePushRequest) pushRequest;

                        String secsignId = restorePushRequest.getUser().getUserName();
                        String deviceName = restorePushRequest.getDeviceName();
                        long restoreDate = restorePushRequest.getRestoreDate().getTime();
                        
                        pushMessage = FirebasePushQueue.buildRestorePayload(restorePushRequest, androidDeviceToken, hostPort);

                        Log.info("Sending Google restore push notification to " 
                                + secsignId 
                                + " [" 
                                + deviceName 
                                + ", restoreDate=" 
                                + restoreDate
                                + "]: \"" 
                                + androidDeviceToken 
                                + "\"");
                    }
                    else if (pushRequest instanceof TransactionPushRequest) {
                        // transaction request
                        TransactionPushRequest transPushRequest = (TransactionPushRequest) pushRequest;

                        String secsignId = transPushRequest.getUser().getUserName();
                        String server = transPushRequest.getServer();
                        
                        pushMessage = FirebasePushQueue.buildTransactionPayload(transPushRequest, androidDeviceToken, hostPort);

                        Log.info("Sending Google transaction push notification to " 
                                + secsignId 
                                + " (Index " 
                                + transPushRequest.getDeviceIndex() 
                                + ") [" 
                                + server 
                                + "]: \"" 
                                + androidDeviceToken 
                                + "\"");
                    }
                    else if (pushRequest instanceof InfoPushRequest) {
                        // info request
                        InfoPushRequest infoPushRequest = (InfoPushRequest) pushRequest;

                        String secsignId = infoPushRequest.getUser().getUserName();

                        pushMessage = FirebasePushQueue.buildInfoPayload(infoPushRequest, androidDeviceToken, hostPort);
                        
                        Log.info("Sending Google info push notification to " 
                                + secsignId 
                                + " (Index " 
                                + infoPushRequest.getDeviceIndex() 
                                + "): \"" 
                                + androidDeviceToken 
                                + "\"");
                    }
                    else {
                        // unknown push request type
                        Log.error("Can't send google push notification because the type is unknown: " + pushRequest.getClass().getName());
                    }
                    
                    // get an access token in case we don't have one
                    if(this.accessToken == null) {
                        // The token is fetched lazily and cached across requests; sendMessage sets
                        // it to null on UNAUTHENTICATED, so the next request fetches a fresh one.
                        this.accessToken = FirebaseTokenUtil.getAccessToken(this.serviceAccount);
                    }
                    
                    // send the message to the gcm
                    if(pushMessage != null
                            && this.accessToken != null) {
                        
                        // sendMessage throws status 37 only when the server reports
                        // ACCESS_TOKEN_EXPIRED. The message is then sent once more with a new
                        // token; a second failure is not retried.
                        try {
                            this.sendMessage(projectId, pushRequest, pushMessage, connection);
                        }
                        catch(SeltaToException ex) {
                            // request a new access token going one more round
                            if(ex.getStatusCode() == 37) {
                                
                                // request an access token
                                Log.info("Requesting a new access token for the firebase push server and retrying the last request.");
                                this.accessToken = FirebaseTokenUtil.getAccessToken(this.serviceAccount);
                                
                                // send the request one more time
                                this.sendMessage(projectId, pushRequest, pushMessage, connection);
                            }
                            else {
                                // Any other SeltaToException reaches the outer catch, which rolls
                                // back and drops the request.
                                throw ex;
                            }
                        }    
                    }
                    else {
                        Log.error("Can't send firebase push notification because the message or the access token is null");
                    }
                    
                } else {
                    Log.warn("Google push notification could not be sent, " + "because DeviceToken == null for AcmeAuthID " + pushRequest.getUser().getUserName()
                            + " and mobileDeviceIndex " + pushRequest.getDeviceIndex());
                }
                // The commit also covers any token removal that sendMessage made on this
                // connection.
                requestContext.commit(connection);
            }
            catch (Exception e) {
                Log.error("Google push notification could not be sent: " + e.getMessage());
                Log.error(e);
                // A failed request is rolled back and dropped, never put back on the queue; the
                // loop then moves on to the next entry.
                requestContext.rollback(connection, e);
            }
            finally {
                requestContext.close(connection);
            }
        }
    }

    /**
     * Sends the given FCM message to the firebase push server with the provided access token.
     * 
     * @param projectId 
     *              The project ID of the service account.
     * 
     * @param pushRequest 
     *              The push request object.
     *                      
     * @param pushMessage 
     *              The push message json string.
     * 
     * @param connection 
     *              The database connection used to communicate with the database.
     */
    private final void sendMessage(String projectId, PushRequest pushRequest, String pushMessage, Connection connection) 
            throws MalformedURLException, IOException, ServiceException, UnsupportedEncodingException, JsonParseException, JsonException, SeltaToException, DatabaseException, SQLException {
               
        // build the http headers
        Map<String, String> headers = new HashMap<String, String>();

        // access token
        headers.put("Authorization", "Bearer " + this.accessToken);
        
                    
        // At debug level the full message, including the device token, goes to the log.
        Log.debug("FCM Message: " + pushMessage);
        
        // build the request url
        String url = this.requestContext.getSettings().getFirebaseMessagingUrl() + "/v1/projects/" + projectId + "/messages:send";
        
                
        HttpRequest httpRequest = new HttpRequest(
                url, 
                "POST", 
                this.connectionSettings, 
                tlsMinVersion, 
                tlsMaxVersion, 
                null, 
                false, 
                20, 
                headers, 
                pushMessage.getBytes(StandardCharsets.UTF_8), 
                "application/json", 
                false,
                false);
        
        String response;
        int httpCode;
        try {
            httpRequest.connect();
            // The response code is read below, before disconnect() releases the connection.
            HttpResponse httpResponse = httpRequest.send(false);
            response = new String(httpResponse.getBody(), StandardCharsets.UTF_8);
            
            httpCode = httpRequest.getResponseCode();
        }
        finally {
            // The body was already copied into response, so disconnecting here does not affect the
            // parsing below.
            httpRequest.disconnect();
        }
        
        
        // parse the response from the push server
        JsonObject jobj = JsonParser.parse(response);
        
        // check for success:
        if(jobj.has("name")) {
            
            Log.info("Android Firebase push notification successfully sent (" 
                        + jobj.getString("name")
                        + ")");
        }
        // check for known errors
        else if (jobj.has("error")) {
            // failure
            String errorCode = jobj.getObject("error").getString("code");
            String errorStatus = jobj.getObject("error").getString("status");
            String errorMessage = jobj.getObject("error").getString("message");
            
            // Any UNAUTHENTICATED reply discards the cached token, so the next request fetches a
            // fresh one even when the token is not expired.
            if(errorStatus.equals("UNAUTHENTICATED"))
            {
                // remove the old access token in case we need to create a new one early
                this.accessToken = null;
            }
            
            // access token error
            if(errorStatus.equals("UNAUTHENTICATED")
                    && (jobj.getObject("error").has("details"))
                    && (jobj.getObject("error").getArray("details").getJsonObject(0).getString("reason").equals("ACCESS_TOKEN_EXPIRED"))){
                
                // Only the first entry of details is checked for the ACCESS_TOKEN_EXPIRED reason.
                Log.info("The access token for the firebase push notification server has expired.");
                
                // run() treats status 37 as the signal to fetch a new token and resend once.
                throw new SeltaToException("Access Token expired", 37);
            }
            
            // device not registered error
            if(errorCode.equals("404")
                    && errorStatus.equals("NOT_FOUND")
                    && (jobj.getObject("error").has("details"))
                    && (jobj.getObject("error").getArray("details").getJsonObject(0).has("errorCode"))
                    && (jobj.getObject("error").getArray("details").getJsonObject(0).getString("errorCode").equals("UNREGISTERED")))
                    {
                    
                    // An UNREGISTERED token is removed so the device is not sent further pushes
                    // until it registers a new token.
                    Log.debug("Received error from Firebase server with HTTP code " + httpCode + " Msg:" + pushMessage + " and response: " + response);
                    Log.info("There was a Google API error sending firebase push notification to android device. " 
                            + "Error:" + errorCode  
                            + " Status:" + errorStatus 
                            + " Message: " + errorMessage);
                    Log.info("Removing android push Token from DB because it is not registered for AcmeAuth ID '" 
                            + pushRequest.getUser().getUserName()
                            + "' and deviceIndex " 
                            + pushRequest.getDeviceIndex());
                    
                    // only remove the device token 
                    MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(RequestContext.getDataSource(), null);
                    // The device row is matched by device index and key id, and the update runs on
                    // the caller's connection, so it commits or rolls back with the request in
                    // run().
                    MobileDevice mobileDeviceSearch = new MobileDevice();

                    // search for the correct mobile device
                    mobileDeviceSearch.setDeviceIndex(Long.valueOf(pushRequest.getDeviceIndex()));
                    mobileDeviceSearch.setSecSignIdKey(pushRequest.getUser().getPrimaryKey());

                    // new mobile device
                    MobileDevice mobileDeviceNew = new MobileDevice();

                    // remove the device token
                    mobileDeviceNew.setFields("deviceToken","tokenUpdateDate");

                    // update the mobile device
                    mobileDeviceDao.update(mobileDeviceNew, mobileDeviceSearch, connection);
                    
            }
            // invalid argument error
            else if (errorCode.equals("400")
                    && errorStatus.equals("INVALID_ARGUMENT")) {
                
                // The server rejected the message as invalid, and the device token is removed, as
                // for an unregistered device.
                Log.debug("Received error from Firebase server with HTTP code " + httpCode + " Msg:" + pushMessage + " and response: " + response);
                Log.error("There was a Google API error sending firebase push notification to android device. " 
                        + "Error:" + errorCode  
                        + " Status:" + errorStatus 
                        + " Message: " + errorMessage);
                Log.info("Removing android push Token from DB because it is not a valid push token for AcmeAuth ID '" 
                        + pushRequest.getUser().getUserName()
                        + "' and deviceIndex " 
                        + pushRequest.getDeviceIndex());
                
                // only remove the device token 
                MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(RequestContext.getDataSource(), null);
                MobileDevice mobileDeviceSearch = new MobileDevice();

                // search for the correct mobile device
                mobileDeviceSearch.setDeviceIndex(Long.valueOf(pushRequest.getDeviceIndex()));
                mobileDeviceSearch.setSecSignIdKey(pushRequest.getUser().getPrimaryKey());

                // new mobile device
                MobileDevice mobileDeviceNew = new MobileDevice();

                // remove the device token
                mobileDeviceNew.setFields("deviceToken","tokenUpdateDate");

                // update the mobile device
                mobileDeviceDao.update(mobileDeviceNew, mobileDeviceSearch, connection);
                
                        
            }
            // other known error
            else {
                // Any other error is only logged; the device row is left unchanged.
                Log.debug("Received error from Firebase server with HTTP code " + httpCode + " Msg:" + pushMessage + " and response: " + response);
                Log.error("There was a Google API error sending firebase push notification to android device. " 
                            + "Error:" + errorCode  
                            + " Status:" + errorStatus 
                            + " Message: " + errorMessage);
            }
        }
        // unknown error
        else {
            // The body had neither name nor error, so no action is taken beyond logging.
            Log.debug("Received error from Firebase server with HTTP code " + httpCode + " Msg:" + pushMessage + " and response: " + response);
            Log.error("There was an error sending the push notification but the endpoint returned no known error code");
        }
        
    }
    
    /**
     * Builds the JSON message which will be passed to the FCM server for a {@link LoginPushRequest}.
     * 
     * @param pushRequest
     * @param deviceToken
     * @param hostPort
     * @return a JSON object to be sent via FCM
     */
    @SuppressWarnings("unchecked")
    private static String buildLoginPayload(LoginPushRequest pushRequest, String deviceToken, String hostPort)
    {
        // FCM data values must be strings, which is why numeric fields are added with
        // String.valueOf.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        
        // The type value tells the app what kind of push this is: 1 login, 2 restore, 3
        // transaction, 4 info.
        dataMap.put("type", "1");
        dataMap.put("server", pushRequest.getServer());
        dataMap.put("userID", pushRequest.getUser().getUserName());
        dataMap.put("hostport", hostPort);
        // An authSessionType of 0 is left out of the payload.
        if (pushRequest.getAuthSessionType() != 0) {
            dataMap.put("authSessionType", String.valueOf(pushRequest.getAuthSessionType()));
        }
        
        Map<String, Object> android = new HashMap<String, Object>();
        // The TTL is the time left until expiry in whole seconds with an "s" suffix, for example
        // an expiry 90 500 ms away gives "90s", because integer division drops the fraction.
        android.put("ttl", 
            Math.max(0, (int) ((pushRequest.getExpiry().getTime() - new Date().getTime()) / 1000L)) + "s");
        android.put("priority", "high");
        
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("data", dataMap);
        message.put("token", deviceToken);
        message.put("android", android);
        
        Map<String, Object> msgobj = new HashMap<String, Object>();
        msgobj.put("message", message);
        
        return JsonUtil.toJson(msgobj, false);
    }    
    /**
     * Builds the JSON message which will be passed to the FCM server for a {@link RestorePushRequest}.
     * 
     * @param pushRequest
     * @param deviceToken
     * @param hostPort
     * @return a JSON object to be sent via FCM
     */
    @SuppressWarnings("unchecked")
    private static String buildRestorePayload(RestorePushRequest pushRequest, String deviceToken, String hostPort)
    {
        // The restore payload uses lower-case keys of its own and carries no server field.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        
        dataMap.put("type", "2");
        dataMap.put("devicename", pushRequest.getDeviceName());
        dataMap.put("restoredsecsignid", pushRequest.getUser().getUserName());
        dataMap.put("devicetype", String.valueOf(pushRequest.getDeviceType()));
        dataMap.put("restoreDate", String.valueOf(pushRequest.getRestoreDate().getTime()));
        dataMap.put("hostport", hostPort);
        if (pushRequest.getAuthSessionType() != 0) {
            dataMap.put("authSessionType", String.valueOf(pushRequest.getAuthSessionType()));
        }
        
        Map<String, Object> android = new HashMap<String, Object>();
        // Restore pushes have a fixed TTL of 604800 seconds, which is seven days, because they
        // carry no expiry.
        android.put("ttl", "604800s");
        android.put("priority", "high");
        
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("data", dataMap);
        message.put("token", deviceToken);
        message.put("android", android);
        
        Map<String, Object> msgobj = new HashMap<String, Object>();
        msgobj.put("message", message);
        
        
        return JsonUtil.toJson(msgobj, false);
    }    
    /**
     * Builds the JSON message which will be passed to the FCM server for a {@link TransactionPushRequest}.
     * 
     * @param pushRequest       A transaction push request to build the payload from.
     * @param deviceToken       The device token of the receiving device.
     * @param hostPort          The host and port to be attached to the message.
     * @return a JSON object to be sent via FCM
     */
    @SuppressWarnings("unchecked")
    private static String buildTransactionPayload(TransactionPushRequest pushRequest, String deviceToken, String hostPort)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        
        dataMap.put("type", "3");
        dataMap.put("server", pushRequest.getServer());
        dataMap.put("userID", pushRequest.getUser().getUserName());
        dataMap.put("transactionMsg", pushRequest.getTransactionMessage());
        dataMap.put("hostport", hostPort);
        if (pushRequest.getAuthSessionType() != 0) {
            dataMap.put("authSessionType", String.valueOf(pushRequest.getAuthSessionType()));
        }
        
        Map<String, Object> android = new HashMap<String, Object>();
        // This is the same TTL calculation as in the login payload, taken from the transaction's
        // expiry.
        android.put("ttl", 
            Math.max(0, (int) ((pushRequest.getExpiry().getTime() - new Date().getTime()) / 1000L)) + "s");
        android.put("priority", "high");
        
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("data", dataMap);
        message.put("token", deviceToken);
        message.put("android", android);
        
        Map<String, Object> msgobj = new HashMap<String, Object>();
        msgobj.put("message", message);
        
        return JsonUtil.toJson(msgobj, false);
    }
    /**
     * Builds the JSON message which will be passed to the FCM server for an {@link InfoPushRequest}.
     * 
     * @param pushRequest       An info push request to build the payload from.
     * @param deviceToken       The device token of the receiving device.
     * @param hostPort          The host and port to be attached to the message.
     * @return a JSON object to be sent via FCM
     */
    @SuppressWarnings("unchecked")
    private static String buildInfoPayload(InfoPushRequest pushRequest, String deviceToken, String hostPort)
    {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        
        dataMap.put("type", "4");
        dataMap.put("userID", pushRequest.getUser().getUserName());
        dataMap.put("infoText", pushRequest.getInfoText());
        dataMap.put("hostport", hostPort);
        if (pushRequest.getAuthSessionType() != 0) {
            dataMap.put("authSessionType", String.valueOf(pushRequest.getAuthSessionType()));
        }
        
        Map<String, Object> android = new HashMap<String, Object>();
        // This is the same TTL calculation as in the login payload, taken from the info request's
        // expiry.
        android.put("ttl", 
            Math.max(0, (int) ((pushRequest.getExpiry().getTime() - new Date().getTime()) / 1000L)) + "s");
        android.put("priority", "high");
        
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("data", dataMap);
        message.put("token", deviceToken);
        message.put("android", android);
        
        Map<String, Object> msgobj = new HashMap<String, Object>();
        msgobj.put("message", message);
        
        return JsonUtil.toJson(msgobj, false);
    }
    
    /**
     * Escapes backslashes and double quotes.
     * 
     * @param s the string to escape
     * @return the escaped string
     */
    private static String escapeJson(String s) 
    {
        // replaceAll takes a regex and a replacement string, so each backslash is written four
        // times in the source. For example, a\b becomes a\\b and a"b becomes a\"b. Backslashes are
        // doubled first so that the ones added in front of quotes are not doubled again. A null s
        // throws NullPointerException.
        return s.replaceAll("\\\\", "\\\\\\\\")
        .replaceAll("\"", "\\\\\"");
    }
    
    /**
     * Reloads the push settings of the first org from the db.
     */
    public void reloadSettings(Long orgId, Connection connection)
    {        
        // make sure both organizations are the same
        
        if(orgId.equals(this.requestContext.getOrgId(connection)) == false) {
            // Only the first org's settings are supported, so any other org id is replaced rather
            // than rejected. orgId must not be null, because equals is called on it outside the
            // try block.
            Log.warn("Given OrgID " 
                        + orgId 
                        + " when reloading push settings from db does not equal the org id " 
                        + this.requestContext.getOrgId(connection) 
                        + " of the first org and will be ignored, as we currently only support push notifications settings in the first org."
                        );
            
            orgId = this.requestContext.getOrgId(connection);
        }
              
        
        
        // Any failure in here is logged and swallowed, and serviceAccount keeps its previous
        // value.
        try{

            // get the database dao
            PushNotiSettingsDao pushSettingsDao = new PushNotiSettingsDao(this.requestContext, null);
            
            // get the settings for this org
            PushNotiSettings pushSettings = pushSettingsDao.findByOrgId(orgId, connection);
            
            
            // android
            byte[] androidServiceAccountBytes = pushSettings.getFirebaseServiceAccount();
            // If no service account bytes are stored, Android push is switched off: enqueue and
            // run then skip every request.
            if(androidServiceAccountBytes == null)
            {
                Log.debug("No Google Android Firebase Service Account is set. Push Notifications for Android are disabled.");
                this.serviceAccount = null;
            }
            else
            {
                // get the service account from bytes
                JsonObject service_account = FirebaseTokenUtil.parseServiceAccount(androidServiceAccountBytes);
                Log.info("Loaded Google Android Firebase Service Account for Project ID " 
                            + service_account.getString("project_id") 
                            + " from DB. Push Notifications for Android are enabled.");
                // The field is assigned only after parsing has succeeded, so a corrupt account
                // leaves the previously loaded one in place.
                this.serviceAccount = service_account;
            }
            
        }catch(Exception e) {
            Log.error(e);
            Log.error("Getting push notification settings from db failed due to: " + e.getMessage());
        }
        
    }
    
}
