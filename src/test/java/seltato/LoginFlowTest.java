package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.sql.Connection;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;

/**
 * The dashboard login over HTTP on the running server: the root leads to the login page, the user
 * name and password steps log the user in, the logout ends the session (and names the global identity
 * provider's login where one is set); wrong passwords, unknown
 * and locked users are refused, and so is a password after the flow was cancelled. A user whose login method is FIDO is led from the user name to the
 * FIDO step and logs in with the key registered (and first tried) at the FIDO conformance resource.
 */
class LoginFlowTest {

	private static SecSignID addUser(TestServer server, String name, String password) throws Exception {
		SecPkiService service = RequestContext.getInstance().getAuthService();
		try (Connection con = server.db.connect()) {
			service.createSecSignId(name, server.orgId, null, true, null, false, null, true, null, con);
			SecSignID user = service.findSecSignId(name, server.orgId, true, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, password, con);
			return user;
		}
	}

	@Test
	void logsInWithThePasswordAndOut() throws Exception {
		TestServer server = TestServer.get();
		addUser(server, "alice", "secret");
		assertEquals(303, server.call("GET", "/", null, null, false).status());
		assertTrue(server.call("GET", DashboardLoginPaths.getLoginPath(), null, null, false).body().contains("<form id=\"login\">"));

		String cookie = server.login("alice", "secret");
		assertEquals(200, server.call("GET", "/", null, null, false, "Cookie", cookie).status());
		server.call("GET", DashboardLoginPaths.getLogoutPath(), null, null, false, "Cookie", cookie);
		assertEquals(303, server.call("GET", "/", null, null, false, "Cookie", cookie).status());

		// with a global identity provider the logout names where to log in again: behind the licence, the login page
		SamlIdentityProv global = new SamlIdentityProv();
		global.setOrgId(server.orgId);
		global.setName("login-global");
		global.setActive(true);
		global.setNameIdPolicy("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
		try (Connection con = server.db.connect()) {
			new SamlIdentityProvDao(RequestContext.getInstance(), null).insert(global, con);
		}
		RequestContext.getInstance().getConfig().set("login.global.idp", "login-global");
		try {
			String again = server.login("alice", "secret");
			JsonObject logout = JsonParser.parse(server.call("GET", DashboardLoginPaths.getLogoutPath(), null, null, false, "Cookie", again, JSON[0],
					JSON[1], JSON[2], JSON[3]).body());
			assertEquals(DashboardLoginPaths.getLoginPath(), logout.getString("globalidentityproviderredirect"), logout.toString());
		} finally {
			RequestContext.getInstance().getConfig().set("login.global.idp", "");
		}
	}

	@Test
	void webAuthSessionIsCreatedWithItsIcon() throws Exception {
		TestServer.Response started = TestServer.get().call("GET", "/?request=ReqRequestAuthSession&secsignid=" + TestServer.ADMIN, null, null, false);
		// the pass icon, a PNG image, in Base64
		assertTrue(started.body().contains("<authsessionicondata>iVBORw0KGgo"), started.body());
		// its state and cancel, by the ID, auth session and request ID it was answered with
		String follow = "/?secsignid=" + TestServer.ADMIN + "&authsessionid=" + between(started.body(), "<authsessionid>", "<")
				+ "&requestid=" + between(started.body(), "<requestid>", "<") + "&request=";
		TestServer.Response state = TestServer.get().call("GET", follow + "ReqGetAuthSessionState", null, null, false);
		assertTrue(state.body().contains("<authsessionstate>1<"), state.body());
		TestServer.Response cancelled = TestServer.get().call("GET", follow + "ReqCancelAuthSession", null, null, false);
		assertTrue(cancelled.body().contains("<authsessionstate>6<"), cancelled.body());
		// a request that the ID protocol names but does not answer gets an empty answer, in JSON too
		TestServer.Response unanswered = TestServer.get().call("GET", "/?request=reqLogin&secsignid=" + TestServer.ADMIN, null, null, false, "Accept", "application/json");
		assertEquals("{}", unanswered.body(), unanswered.status() + " " + unanswered.body());
	}

	private static String between(String text, String start, String end) {
		int from = text.indexOf(start) + start.length();
		return text.substring(from, text.indexOf(end, from));
	}

	@Test
	void refusesWrongPasswordsUnknownAndLockedUsers() throws Exception {
		TestServer server = TestServer.get();
		SecSignID brian = addUser(server, "brian", "right");
		String cookie = server.loginStep("Username", "username=brian", null)[0];
		assertTrue(assertThrows(IllegalStateException.class, () -> server.loginStep("Password", "password=wrong", cookie))
				.getMessage().contains("usrpwdinvalid"));
		assertEquals(303, server.call("GET", "/", null, null, false, "Cookie", cookie).status());
		// a cancelled login flow takes no password any more
		String cancelled = server.loginStep("Username", "username=brian", null)[0];
		assertEquals(200, server.call("DELETE", "/rest/login/v1/Username", null, null, false, "Cookie", cancelled, JSON[0], JSON[1]).status());
		TestServer.Response late = server.call("POST", "/rest/login/v1/Password", "application/x-www-form-urlencoded", "password=right", false,
				"Cookie", cancelled, JSON[0], JSON[1]);
		assertTrue(!late.body().contains("sendredirect\":\"/\""), late.body());
		assertEquals(303, server.call("GET", "/", null, null, false, "Cookie", cancelled).status());

		assertThrows(IllegalStateException.class, () -> server.login("nobody", "right"));
		// an unknown name after a known one starts a new flow, not the known user's ended one
		String known = server.loginStep("Username", "username=brian", null)[0];
		assertTrue(!assertThrows(IllegalStateException.class, () -> server.loginStep("Username", "username=nobody", known)).getMessage().contains("localpw"));
		try (Connection con = server.db.connect()) {
			RequestContext.getInstance().getAuthService().lockSecSignId(brian, null, null, null, "test", false, con);
		}
		assertThrows(IllegalStateException.class, () -> server.login("brian", "right"));
	}

	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
	private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();

	@Test
	void fidoUserIsLedToTheFidoStepAndLogsInWithTheRegisteredKey() throws Exception {
		TestServer server = TestServer.get();
		String user = "login-fido";
		String origin = "http://127.0.0.1:" + server.port;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair key = generator.generateKeyPair();
		byte[] credentialId = { 4, 7, 1, 1 };

		// a user without a password, whose key is registered as the conformance tool does it: options, then an
		// authenticator's answer with "none" attestation
		try (Connection con = server.db.connect()) {
			RequestContext.getInstance().getAuthService().createSecSignId(user, server.orgId, null, true, null, false, null, true, null, con);
		}
		assertEquals(200, server.call("GET", "/rest/v2/FIDOConformanceTest?enable", null, null, true, JSON).status());
		try {
			TestServer.Response options = server.call("POST", "/rest/v2/FIDOConformanceTest/attestation/options", "application/json",
					"{\"username\":\"" + user + "\",\"displayName\":\"Fido User\",\"attestation\":\"none\"}", false, JSON);
			String challenge = JsonParser.parse(options.body()).getString("challenge");
			assertTrue(challenge != null, options.body());
			ECPublicKey pub = (ECPublicKey) key.getPublic();
			byte[] cose = ByteBuffer.allocate(77).put(new byte[] { (byte) 0xA5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20 })
					.put(WebAuthnTest.fixed(pub.getW().getAffineX())).put(new byte[] { 0x22, 0x58, 0x20 }).put(WebAuthnTest.fixed(pub.getW().getAffineY())).array();
			byte[] authData = ByteBuffer.allocate(37 + 16 + 2 + credentialId.length + cose.length).put(authData(0x45, 0)).put(new byte[16])
					.putShort((short) credentialId.length).put(credentialId).put(cose).array();
			ByteBuffer cbor = ByteBuffer.allocate(256).put((byte) 0xA3).put(cborText("fmt")).put(cborText("none")).put(cborText("attStmt"))
					.put((byte) 0xA0).put(cborText("authData")).put((byte) 0x58).put((byte) authData.length).put(authData);
			byte[] attestation = java.util.Arrays.copyOf(cbor.array(), cbor.position());
			String created = clientData("webauthn.create", Base64.getDecoder().decode(challenge), origin);
			TestServer.Response registered = server.call("POST", "/rest/v2/FIDOConformanceTest/attestation/result", "application/json",
					"{\"id\":\"" + B64URL.encodeToString(credentialId) + "\",\"type\":\"public-key\",\"response\":{\"clientDataJSON\":\""
							+ B64URL.encodeToString(created.getBytes(StandardCharsets.UTF_8)) + "\",\"attestationObject\":\"" + B64URL.encodeToString(attestation)
							+ "\"}}", false, JSON);
			assertTrue(registered.body().contains("\"ok\""), registered.body());
			// the conformance tool's assertion with the registered key
			String toolChallenge = JsonParser.parse(server.call("POST", "/rest/v2/FIDOConformanceTest/assertion/options", "application/json",
					"{\"username\":\"" + user + "\"}", false, JSON).body()).getString("challenge");
			String got = clientData("webauthn.get", Base64.getDecoder().decode(toolChallenge), origin);
			byte[] first = authData(0x05, 1);
			TestServer.Response verified = server.call("POST", "/rest/v2/FIDOConformanceTest/assertion/result", "application/json",
					"{\"id\":\"" + B64URL.encodeToString(credentialId) + "\",\"type\":\"public-key\",\"response\":{\"clientDataJSON\":\""
							+ B64URL.encodeToString(got.getBytes(StandardCharsets.UTF_8)) + "\",\"authenticatorData\":\"" + B64URL.encodeToString(first)
							+ "\",\"signature\":\"" + B64URL.encodeToString(sign(key, first, got)) + "\",\"userHandle\":\"\"}}", false, JSON);
			assertTrue(verified.body().contains("\"ok\""), verified.body());
			try (Connection con = server.db.connect()) {
				SecPkiService service = RequestContext.getInstance().getAuthService();
				service.updateLoginMethod(service.findSecSignId(user, server.orgId, true, con), (int) LoginMethod.FIDO.getId(), con);
			}

			String[] step = server.loginStep("Username", "username=" + user, null);
			assertTrue(step[1].contains("\"fido\""), step[1]);
			String cookie = step[0];
			TestServer.Response started = server.call("GET", "/rest/login/v1/FidoLogin", null, null, false, "Cookie", cookie, JSON[0], JSON[1]);
			assertTrue(started.body().contains("requestOptions"), started.body());
			JsonObject publicKey = JsonParser.parse(started.body()).getJsonObject("requestOptions").getJsonObject("publicKey");
			String asserted = clientData("webauthn.get", Base64.getDecoder().decode(publicKey.getString("challenge")), origin);
			byte[] assertion = authData(0x05, 2);
			byte[] signature = sign(key, assertion, asserted);
			String form = "type=authenticate&credentialId=" + B64URL.encodeToString(credentialId) + "&clientDataJSON="
					+ java.net.URLEncoder.encode(asserted, StandardCharsets.UTF_8) + "&authenticatorDataBase64=" + B64URL.encodeToString(assertion)
					+ "&signatureBase64=";
			// a signature of another key is refused
			signature[signature.length - 1] ^= 1;
			TestServer.Response forged = server.call("POST", "/rest/login/v1/FidoLogin", "application/x-www-form-urlencoded",
					form + B64URL.encodeToString(signature), false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]);
			assertEquals(500, forged.status(), forged.body());
			assertEquals(303, server.call("GET", "/", null, null, false, "Cookie", cookie).status());
			signature[signature.length - 1] ^= 1;
			TestServer.Response done = server.call("POST", "/rest/login/v1/FidoLogin", "application/x-www-form-urlencoded",
					form + B64URL.encodeToString(signature), false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]);
			assertTrue(done.body().contains("sendredirect"), done.body());
			assertEquals(200, server.call("GET", "/", null, null, false, "Cookie", cookie).status());
		} finally {
			server.call("GET", "/rest/v2/FIDOConformanceTest?enable", null, null, true, JSON);
		}
	}

	@Test
	void fidoConformanceToolFetchesTheTestMetadataAndOpensTheInteropPage() throws Exception {
		TestServer server = TestServer.get();
		FidoMdsServer mds = new FidoMdsServer(0);
		RequestContext.getInstance().getConfig().set("fido.conformance.url", "http://127.0.0.1:" + mds.getPort() + "/getEndpoints");
		// the interop page is refused until the administrator enables conformance testing
		assertEquals(500, server.call("GET", "/rest/v2/FIDOConformanceTest/interoptest", null, null, false, JSON).status());
		assertEquals(200, server.call("GET", "/rest/v2/FIDOConformanceTest?enable", null, null, true, JSON).status());
		try {
			// the administrator's download registers this server's endpoint; the stand-in's TOC, which no FIDO root signs, is not used
			TestServer.Response download = server.call("GET", "/rest/v2/FIDOConformanceTest?downloadmetadata", null, null, true, JSON);
			assertEquals(200, download.status(), download.body());
			assertTrue(mds.endpoints.size() == 1 && mds.endpoints.get(0).endsWith("/rest/v2/FIDOConformanceTest"), mds.endpoints.toString());
			// the dashboard names the interop company and shows no test metadata in use
			String page = server.call("GET", "/rest/v2/FIDOConformanceTest?interopcompname=Interop+Tester", null, null, true).body();
			assertTrue(page.contains("data-metadatadownloaded=\"false\"") && page.contains("Interop company: Interop Tester"), page);
			// the tester's browser opens the interop page without a login; its script talks to this server's resource
			TestServer.Response interop = server.call("GET", "/rest/v2/FIDOConformanceTest/interoptest", null, null, false);
			assertEquals(200, interop.status(), interop.body());
			assertTrue(interop.body().contains("<h1>Interop Tester</h1>") && interop.body().contains("/rest/v2/FIDOConformanceTest"), interop.body());
			assertTrue(!interop.body().contains("%csrf-token%"), interop.body());
			// an endpoint service that refuses the registration fails the download
			mds.stop();
			assertEquals(500, server.call("GET", "/rest/v2/FIDOConformanceTest?downloadmetadata", null, null, true, JSON).status());
		} finally {
			server.call("GET", "/rest/v2/FIDOConformanceTest?enable", null, null, true, JSON);
			mds.stop();
		}
	}

	private static byte[] sign(KeyPair key, byte[] authData, String clientData) throws Exception {
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(key.getPrivate());
		signer.update(authData);
		signer.update(MessageDigest.getInstance("SHA-256").digest(clientData.getBytes(StandardCharsets.UTF_8)));
		return signer.sign();
	}

	private static String clientData(String type, byte[] challenge, String origin) {
		return "{\"type\":\"" + type + "\",\"challenge\":\"" + B64URL.encodeToString(challenge) + "\",\"origin\":\"" + origin + "\"}";
	}

	/** Authenticator data for the relying party 127.0.0.1 with the flags and counter. */
	private static byte[] authData(int flags, int counter) throws Exception {
		return ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest("127.0.0.1".getBytes(StandardCharsets.UTF_8)))
				.put((byte) flags).putInt(counter).array();
	}

	private static byte[] cborText(String text) {
		return ByteBuffer.allocate(1 + text.length()).put((byte) (0x60 + text.length())).put(text.getBytes(StandardCharsets.US_ASCII)).array();
	}
}
