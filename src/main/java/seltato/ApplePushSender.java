/*
 * Delivers push notifications to Apple devices over HTTP/2. reloadSettings reads the org's
 * certificate, host, port and bundle ID and builds a TLS client into volatile fields. send takes a
 * snapshot of that client, looks up the device token, POSTs the JSON built by payload, and clears
 * the token when APNs rejects it. reloadSettings must succeed first; until then, or after settings
 * without a certificate, send logs and skips each notification.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;

/**
 * Sends push notifications to the iOS app, or to the macOS app, through the Apple Push
 * Notification service (APNs): one POST per message to https://host:port/3/device/&lt;device
 * token&gt; with the app's bundle ID as apns-topic, authenticated by the org's APNs certificate
 * (PKCS#12 with its password in the push settings) as TLS client certificate. The payload carries
 * the alert and the same fields as the Android push (type 1 login, 2 restore, 3 transaction,
 * 4 info). A device token that APNs reports as no longer valid is removed from the device.
 */
public class ApplePushSender
{
    /**
     * Used only to look up the target device of a request.
     */
    private final FirebasePushQueueListener devices;
    private final RequestContext context;
    /**
     * Chooses only the app name in send's log messages; reloadSettings takes its own flag.
     */
    private final boolean mac;
    /**
     * Written by reloadSettings and read by send on other threads; null means sending is disabled.
     */
    private volatile HttpClient client;
    private volatile String baseUrl;
    private volatile String bundleId;

    public ApplePushSender(FirebasePushQueueListener devices, RequestContext context, boolean mac)
    {
        this.devices = devices;
        this.context = context;
        this.mac = mac;
    }

    /**
     * Loads the APNs certificate, host, port and bundle ID of the app (the macOS app's if mac is
     * true) from the org's push settings; without a certificate nothing is sent.
     */
    public void reloadSettings(Connection con, Long orgId, boolean mac)
    {
        try
        {
            PushNotiSettings settings = new PushNotiSettingsDao(context, null).findByOrgId(orgId, con);
            byte[] certificate = mac ? settings.getMacCert() : settings.getIosCert();
            String password = mac ? settings.getMacPassword() : settings.getIosPassword();
            // Both the certificate and its password are needed; clearing client stops a previously
            // loaded one from being used.
            if (certificate == null || password == null)
            {
                Log.info("No APNs certificate of the " + (mac ? "macOS" : "iOS") + " app is set. Its push notifications are disabled.");
                client = null;
                return;
            }
            // The PKCS#12 store is opened with the password, which also unlocks its private key
            // for the key manager.
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12", RequestContext.getSecurityProvider());
            keys.load(new ByteArrayInputStream(certificate), password.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers make JSSE use its default trust store to check the APNs server.
            tls.init(keyManagers.getKeyManagers(), null, RequestContext.getSecureRandom());
            bundleId = mac ? settings.getMacBundleId() : settings.getIosBundleId();
            baseUrl = "https://" + (mac ? settings.getMacHost() : settings.getIosHost()) + ":"
                    + (mac ? settings.getMacPort() : settings.getIosPort()) + "/3/device/";
            // HTTP/2 is set explicitly because APNs accepts only HTTP/2; connecting gives up after
            // 30 seconds.
            client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(tls)
                    .connectTimeout(Duration.ofSeconds(30)).build();
            Log.info("APNs push notifications of the " + (mac ? "macOS" : "iOS") + " app " + bundleId + " go to " + baseUrl + ".");
        }
        catch (Exception e)
        {
            Log.error(e);
            Log.error("Loading the APNs settings failed: " + e.getMessage());
        }
    }

    /** Sends the notification to its device; a failure is logged and the notification dropped. */
    public void send(PushRequest request)
    {
        // A local copy keeps one client for the whole send even if a reload runs at the same time.
        HttpClient http = client;
        if (http == null)
        {
            Log.error("No APNs certificate of the " + (mac ? "macOS" : "iOS") + " app is set. Skipping the push notification.");
            return;
        }
        Connection con = null;
        try
        {
            con = context.getConnection();
            MobileDevice device = devices.findMobileDevice(request.getUser(), request.getDeviceIndex(), con);
            String token = device.getDeviceToken();
            // Returning here skips the commit; the finally block still closes the connection.
            if (token == null)
            {
                Log.warn("The device " + request.getDeviceIndex() + " of " + request.getUser().getUserName() + " has no push token.");
                return;
            }
            // The apns-expiration header is the expiry in whole seconds: 1700000000123 ms becomes
            // 1700000000. It is 0 when the request has no expiry.
            HttpRequest post = HttpRequest.newBuilder(URI.create(baseUrl + token))
                    .header("apns-topic", bundleId)
                    .header("apns-push-type", "alert")
                    .header("apns-expiration", String.valueOf(request.getExpiry() == null ? 0 : request.getExpiry().getTime() / 1000L))
                    .POST(HttpRequest.BodyPublishers.ofString(payload(request, context.getSettings().getHostPort(request.getUser().getOrgId()).toString())))
                    .build();
            HttpResponse<String> answer = http.send(post, HttpResponse.BodyHandlers.ofString());
            // A 410, or a 400 whose body names BadDeviceToken, means the token is dead; any other
            // non-200 answer is only logged and the notification is not retried.
            if (answer.statusCode() == 410 || (answer.statusCode() == 400 && answer.body().contains("BadDeviceToken")))
            {
                Log.warn("APNs refused the push token of device " + request.getDeviceIndex() + " of " + request.getUser().getUserName()
                        + ", which is removed: " + answer.body());
                device.setDeviceToken(null);
                // Listing deviceToken among the null fields lets the update store the null instead
                // of skipping it.
                device.setNullFields(new String[] { "deviceToken" });
                new MobileDeviceDao(context, null).update(device, con);
            }
            else if (answer.statusCode() != 200)
                Log.error("APNs answered the push notification with " + answer.statusCode() + ": " + answer.body());
            // Commits the token removal, if any; otherwise the transaction holds nothing.
            context.commit(con);
        }
        catch (Exception e)
        {
            Log.error(e);
            Log.error("Sending the APNs push notification failed: " + e.getMessage());
            // Any error, including a missing device, rolls back and drops the notification.
            context.rollback(con, e);
        }
        finally
        {
            context.close(con);
        }
    }

    /** The APNs payload: the alert that the user sees and the fields that the app reads. */
    static String payload(PushRequest request, String hostPort)
    {
        Map<String, Object> alert = new LinkedHashMap<>();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("userID", request.getUser().getUserName());
        message.put("hostport", hostPort);
        // authSessionType is sent only when it is non-zero.
        if (request.getAuthSessionType() != 0)
            message.put("authSessionType", String.valueOf(request.getAuthSessionType()));
        if (request instanceof LoginPushRequest)
        {
            message.put("type", "1");
            message.put("server", request.getServer());
            alert.put("title", request.getServer());
        }
        else if (request instanceof RestorePushRequest)
        {
            RestorePushRequest restore = (RestorePushRequest) request;
            message.put("type", "2");
            message.put("devicename", restore.getDeviceName());
            message.put("devicetype", String.valueOf(restore.getDeviceType()));
            message.put("restoreDate", String.valueOf(restore.getRestoreDate().getTime()));
            alert.put("title", restore.getDeviceName());
        }
        else if (request instanceof TransactionPushRequest)
        {
            // For example, a transaction request with message "Pay 10" gives type "3" and an alert
            // titled with the server, with body "Pay 10".
            message.put("type", "3");
            message.put("server", request.getServer());
            message.put("transactionMsg", ((TransactionPushRequest) request).getTransactionMessage());
            alert.put("title", request.getServer());
            alert.put("body", ((TransactionPushRequest) request).getTransactionMessage());
        }
        else if (request instanceof InfoPushRequest)
        {
            message.put("type", "4");
            message.put("infoText", ((InfoPushRequest) request).getInfoText());
            alert.put("body", ((InfoPushRequest) request).getInfoText());
        }
        // A request of none of the four kinds gets no type field and an empty alert.
        Map<String, Object> aps = new LinkedHashMap<>();
        aps.put("alert", alert);
        aps.put("sound", "default");
        message.put("aps", aps);
        return JsonUtil.toJson(message, false);
    }
}
