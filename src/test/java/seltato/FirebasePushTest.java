package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SecSignID;

/** Android push: the Firebase queue gets an access token, sends the message and handles FCM's refusals. */
class FirebasePushTest {

	@RegisterExtension
	static final TestDatabase db = new TestDatabase();
	private static FirebaseMessagingServer fcm;
	private static FirebasePushQueue queue;
	private static SecSignID alice;

	@BeforeAll
	static void start() throws Exception {
		fcm = new FirebaseMessagingServer(0);
		RequestContext ctx = db.context("server.baseurl", "https://127.0.0.1:8443", "firebase.messaging.url", "http://127.0.0.1:" + fcm.getPort());
		RequestContext.setInstance(ctx);
		alice = TestDatabase.account("alice", 1L, 1L);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		fcm.addServiceAccount("push@proj.example", keys.getPublic());
		fcm.addDevice("tok-registered");
		String pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
		PushNotiSettings settings = new PushNotiSettings();
		settings.setFirebaseServiceAccount(JsonUtil.toJson(Map.of("type", "service_account", "project_id", "proj", "private_key_id", "k1",
				"private_key", pem, "client_email", "push@proj.example", "token_uri", fcm.getTokenUri()), false).getBytes(StandardCharsets.UTF_8));
		try (Connection con = db.connect()) {
			welroren.bo.Org org = new welroren.bo.Org();
			org.setName("first");
			new OrgDao(ctx, null).insert(org, con);
			new SecSignIdDao(ctx, null).insert(alice, con);
			addDevice(1L, "tok-registered", con);
			addDevice(2L, "tok-unregistered", con);
			new PushNotiSettingsDao(ctx, null).save(settings, 1L, con);
		}
		// the server's own context: the queue loads the settings of the first org
		queue = new FirebasePushQueue(new SecPkiService(), ctx);
		queue.setDaemon(true);
		queue.start();
	}

	@AfterAll
	static void stop() throws Exception {
		fcm.stop();
	}

	private static void addDevice(long index, String token, Connection con) throws Exception {
		MobileDevice device = new MobileDevice();
		device.setSecSignIdKey(alice.getPrimaryKey());
		device.setDeviceIndex(index);
		device.setDeviceToken(token);
		new MobileDeviceDao(RequestContext.getInstance(), null).insert(device, con);
	}

	private static MobileDevice device(long index, Connection con) {
		MobileDevice pattern = new MobileDevice();
		pattern.setSecSignIdKey(alice.getPrimaryKey());
		pattern.setDeviceIndex(index);
		try {
			return new MobileDeviceDao(RequestContext.getInstance(), null).findFirst(pattern, con);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean(), "the queue did not get there in 10 s");
	}

	@Test
	void loginPushReachesFcmAndAnExpiredTokenIsRenewed() throws Exception {
		queue.enqueue(new LoginPushRequest(alice, 1, "Web \"Login\"", new Date(System.currentTimeMillis() + 120_000)));
		await(() -> fcm.getReceived().size() == 1);
		JsonObject message = fcm.getReceived().get(0);
		assertEquals("tok-registered", message.getString("token"));
		JsonObject data = message.getObject("data");
		assertEquals("1", data.getString("type"));
		assertEquals("alice", data.getString("userID"));
		assertEquals("Web \"Login\"", data.getString("server"), "the JSON encoding alone escapes the quotes");
		assertTrue(data.getString("hostport").contains("8443"));
		assertEquals("high", message.getObject("android").getString("priority"));
		assertTrue(message.getObject("android").getString("ttl").matches("1[01][0-9]s"));

		fcm.expireAccessTokens();
		queue.enqueue(new InfoPushRequest(alice, 1, "server", new Date(System.currentTimeMillis() + 60_000), "hello"));
		await(() -> fcm.getReceived().size() == 2);
		assertEquals("hello", fcm.getReceived().get(1).getObject("data").getString("infoText"), "sent again with a new access token");
	}

	@Test
	void unregisteredDeviceTokenIsRemoved() throws Exception {
		queue.enqueue(new TransactionPushRequest(alice, 2, "server", new Date(System.currentTimeMillis() + 60_000), "pay 5"));
		try (Connection con = db.connect()) {
			await(() -> device(2, con).getDeviceToken() == null);
			assertEquals("tok-registered", device(1, con).getDeviceToken(), "only the refused device loses its token");
		}
	}
}
