package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.http.TCPHostPort;
import welroren.mobile.bo.ReqGetSecSignIDSessionCommand;
import welroren.mobile.bo.ReqReplicateSecSignIDRequests;
import welroren.mobile.bo.SecSignReqQueueE;
import welroren.user.bo.IdProfile;

/**
 * The clients of another server of this product: the running test server is that server, reached
 * over its SecPKI API and its app protocol URL from a context of its own. (A second server in this
 * JVM cannot run beside it: every request thread of both would read the one static
 * RequestContext.getInstance().)
 */
class RemoteMobileTest {

	private static final String USER = "mobile-remote";
	/** Another user of the test server as SecSign ID server. */
	private static final String PEER = "mobile-remote-peer";
	/** The database of the portal server whose SecSign ID server the test server is. */
	@RegisterExtension
	static final TestDatabase portalDb = new TestDatabase();
	private static TestServer server;
	/** The context of the server that uses the other one: secpki.api.url points at the test server. */
	private static RequestContext client;

	@AfterEach
	void leavePortal() {
		RequestContext.clearCurrent();
	}

	@BeforeAll
	static void peer() throws Exception {
		server = TestServer.get();
		try (Connection con = server.db.connect()) {
			for (String user : new String[] { USER, PEER })
				if (new SecPkiService().findSecSignId(user, server.orgId, true, con) == null)
					new SecPkiService().createSecSignId(user, server.orgId, new IdProfile(), false, null, false, null, true, null, con);
		}
		Properties p = new Properties();
		p.setProperty("secpki.api.url", "http://127.0.0.1:" + server.port + "/SecPKIApi");
		client = new RequestContext(new ConfigProperties(p));
	}

	/** An authentication session requested at the other server is pending there until it is cancelled; existing IDs are told apart. */
	@Test
	void remoteAuthSessionIsPendingUntilCanceled() throws Exception {
		RemoteMobileAuthService remote = new RemoteMobileAuthService(client);
		assertTrue(remote.isRegistered(USER, server.orgId, null));
		assertFalse(remote.isRegistered("mobile-nobody", server.orgId, null));
		InetAddress local = InetAddress.getLoopbackAddress();
		AuthSession session = remote.createAccount(USER, server.orgId, "agent", local, "service", "1", local, "api", "1", true, false,
				false, null, 0, List.of(), List.of(), null);
		long id = session.getSessionData().getAuthSessionId();
		assertEquals(1, remote.loadRecord(id, server.orgId).getState());
		assertTrue(remote.validateSession(id, local, "agent", server.orgId, null));
		assertEquals(6, remote.loadRecord(id, server.orgId).getState());
		SeltaToException again = assertThrows(SeltaToException.class, () -> remote.validateSession(id, local, "agent", server.orgId, null));
		assertEquals(22, again.getStatusCode(), "an ended session cannot be cancelled again");
	}

	/** A portal server's session cancels the authentication session it is bound to at the other server, and lets it go. */
	@Test
	void portalSessionCancelsItsBoundRemoteAuthSession() throws Exception {
		RequestContext portal = new RequestContext(client.getConfig());
		RemoteMobileAuthService remote = new RemoteMobileAuthService(portal);
		portal.setMobileAuthService(remote);
		InetAddress local = InetAddress.getLoopbackAddress();
		SessionData data = remote.createAccount(USER, server.orgId, "agent", local, "service", "1", local, "api", "1", true, false,
				false, null, 0, List.of(), List.of(), null).getSessionData();
		PortalSession session = new PortalSession("portal-cancel", USER, local, "agent", null, server.orgId);
		session.bindAuthSession(data);
		session.cancelAuthSession(portal, null);
		assertEquals(0, session.getAuthSessionId());
		assertEquals(6, remote.loadRecord(data.getId(), server.orgId).getState());
	}

	/** The other server's refusals keep their meaning: an unknown SecSign ID is error 2 as at this server, an unreachable server 19. */
	@Test
	void remoteRefusalsAreMapped() throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		SeltaToException unknown = assertThrows(SeltaToException.class, () -> new RemoteMobileAuthService(client).createAccount(
				"mobile-nobody", server.orgId, "agent", local, "service", "1", local, "api", "1", true, false, false, null, 0, List.of(),
				List.of(), null));
		assertEquals(2, unknown.getStatusCode());
		Properties p = new Properties();
		try (ServerSocket closed = new ServerSocket(0)) {
			p.setProperty("secpki.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/SecPKIApi");
		}
		SeltaToException down = assertThrows(SeltaToException.class,
				() -> new RemoteMobileAuthService(new RequestContext(new ConfigProperties(p))).isRegistered(USER, null, null));
		assertEquals(19, down.getStatusCode());
	}

	/**
	 * A portal server whose own database does not hold the SecSign ID finds the ID and its user, when
	 * its portal session logs the user in, at the SecSign ID server that secpki.api.url names.
	 */
	@Test
	void portalSessionFindsTheUserAtTheIdServer() throws Exception {
		try (TestDatabase portalDb = new TestDatabase(); Connection con = server.db.connect()) {
			RequestContext portal = portalDb.context("secpki.api.url", "http://127.0.0.1:" + server.port + "/SecPKIApi");
			portal.setService(new S3Config(portal.getConfig()));
			RequestContext.setCurrent(portal);
			PortalSession session = new PortalSession("portal-remote", USER, null, null, null, server.orgId);
			welroren.mobile.bo.SecSignID found = session.findSecSignId(USER, server.orgId, portal, null);
			assertEquals(new SecPkiService().findSecSignId(USER, server.orgId, true, con).getUserIdId(), found.getUserIdId());
			assertEquals(server.orgId, session.lookupUserId(found.getUserIdId(), portal, null).getOrgId());
		} finally {
			RequestContext.clearCurrent();
		}
	}

	/**
	 * The portal server's own profile of a user who stands only at the SecSign ID server takes his
	 * details, and the portal reads them back.
	 */
	@Test
	void portalKeepsTheDetailsOfAUserOfTheIdServer() throws Exception {
		try (Connection con = portalDb.connect()) {
			UserProfile detail = new UserProfile();
			detail.setTitle("");
			detail.setEmail("mobile-remote@example.org");
			detail.setFirmName("Remote Ltd");
			portalAnswer(portalLogin(USER, con), con, 2089, 2090, AbstractMsg.encodeUserProfile(detail));
			SecSignIdData read = ((S3Config) RequestContext.getInstance().getService()).loadPortalFolders(USER, con);
			assertEquals("mobile-remote@example.org", read.getEmailAddress());
			assertEquals("Remote Ltd", read.getCompanyName());
		}
	}

	/**
	 * The encryption certificate that a user of the SecSign ID server sets at a portal server is
	 * listed for his ID; another user of that server and an unknown ID are named as having none.
	 */
	@Test
	void portalStoresTheEncryptionCertificateOfAUserOfTheIdServer() throws Exception {
		try (Connection con = portalDb.connect()) {
			PortalSession session = portalLogin(USER, con);
			byte[] certificate = new PkiTestKeys("CN=" + USER).certificate.getEncoded();
			portalAnswer(session, con, 2111, 2112, new Asn1OctetString(certificate));
			AsnSequence ids = new AsnSequence(true);
			for (String id : new String[] { USER, PEER, "mobile-nobody" })
				ids.add(new AsnUtf8String(id));
			AsnSequence found = portalAnswer(session, con, 2109, 2110, ids);
			assertEquals(1, ((AsnSequence) found.get(2)).size());
			assertArrayEquals(certificate, ((Asn1OctetString) ((AsnSequence) ((AsnSequence) found.get(3)).get(0)).get(6)).getOctets());
			assertEquals(PEER, ((AsnSequence) found.get(4)).get(0).toString());
			assertEquals(2, ((AsnSequence) found.get(4)).size());
		}
	}

	/** A portal user finds another user of the SecSign ID server who uses the portal by a part of his name; a text of none finds nobody. */
	@Test
	void portalFindsTheUsersOfTheIdServerByAPartOfTheirName() throws Exception {
		try (Connection con = portalDb.connect()) {
			portalLogin(PEER, con);
			PortalSession session = portalLogin(USER, con);
			AsnSequence texts = new AsnSequence(true);
			texts.add(new AsnUtf8String("REMOTE-P"));
			AsnSequence entries = (AsnSequence) portalAnswer(session, con, 2085, 2086, texts).get(1);
			assertEquals(1, entries.size());
			assertEquals(PEER, AbstractMsg.decodeUserProfile((AsnSequence) entries.get(0)).getTitle());
			texts.set(new AsnUtf8String("mobile-nobody"), 0);
			assertEquals(0, ((AsnSequence) portalAnswer(session, con, 2085, 2086, texts).get(1)).size());
		}
	}

	/** The user's session at a portal server (its database: portalDb) that the test server is the SecSign ID server of, logged in. */
	private static PortalSession portalLogin(String user, Connection con) throws Exception {
		RequestContext portal = portalDb.context("secpki.api.url", "http://127.0.0.1:" + server.port + "/SecPKIApi");
		portal.setService(new S3Config(portal.getConfig()));
		RequestContext.setCurrent(portal);
		// the login leaves the request's context, which on a portal server is the server's own: it stays the portal's here
		PortalSession session = new PortalSession("portal-remote-" + user, user, null, null, null, server.orgId) {
			@Override
			protected welroren.mobile.bo.SecSignID findSecSignId(String name, Long orgId, RequestContext context, Connection con) throws ServiceException {
				RequestContext.setCurrent(context);
				return super.findSecSignId(name, orgId, context, con);
			}
		};
		session.login(con);
		return session;
	}

	/** The portal server's answer, of the type given, to the session's portal message (as its PortalHandler hands it on); its body. */
	private static AsnSequence portalAnswer(PortalSession session, Connection con, int type, int answerType, Asn1Object... fields) throws Exception {
		PortalHandler web = new PortalHandler((WebServerConnection) null) {
			@Override
			public AbstractServerSession findSession(String sessionId, Long orgId) {
				return session.getSessionId().equals(sessionId) ? session : null;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PortalRequestHandler(web, con, new ByteArrayInputStream(AppProtocolTest.zipped(type,
				PortalProtocolTest.body(session.getSessionId().getBytes(StandardCharsets.UTF_8), fields))), out).run();
		AsnSequence answer = (AsnSequence) Asn1Parser.parse(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes());
		assertEquals(answerType, ((ASNEnumerated) ((AsnSequence) answer.get(0)).get(0)).getValue().intValue(), answer.toString());
		return (AsnSequence) answer.get(1);
	}

	/**
	 * A gzipped app message that MobileApiClient posts over HTTPS to /SecSignAppApi reaches the other
	 * server's app protocol (as the TLS front relays it), which no licence here enables: it is refused
	 * at once with status 400.
	 */
	@Test
	void mobileApiClientIsRefusedBehindTheLicence() throws Exception {
		PkiTestKeys key = new PkiTestKeys("CN=127.0.0.1", "SAN=ip:127.0.0.1");
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		trusted.setCertificateEntry("front", key.certificate);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		MobileApiClient api = new MobileApiClient();
		api.settings = new ConnectionSettings(new SecureRandom()) {
			@Override
			public synchronized SSLContext getSslContext() {
				return tls;
			}
		};
		AsnSequence ping = new AsnSequence(true);
		ping.add(new Asn1Integer(BigInteger.valueOf(65536)));
		ByteArrayOutputStream relayed = new ByteArrayOutputStream();
		TCPHostPort front = new TCPHostPort("127.0.0.1", tlsFront(key, server.port, relayed));
		long start = System.currentTimeMillis();
		assertEquals(400, assertThrows(ServiceException.class, () -> api.sendRequest(front, ping, 15)).getStatusCode());
		assertTrue(System.currentTimeMillis() - start < 10000, "refused at once, not after the idle close");
		String request = relayed.toString(StandardCharsets.ISO_8859_1);
		assertTrue(request.startsWith("POST /SecSignAppApi HTTP/1.1"));
		assertTrue(request.contains("application/gzip;secsignmobile=v1"));
		byte[] body = Arrays.copyOfRange(relayed.toByteArray(), request.indexOf("\r\n\r\n") + 4, request.length());
		AsnSequence message = (AsnSequence) Asn1Parser.parse(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes());
		assertEquals(15, ((ASNEnumerated) ((AsnSequence) message.get(0)).get(0)).getValue().intValue());
	}

	/** The requests of a server's queue go, by its forwarder, to its fallback server, which keeps them under their IDs; another queue's stay. */
	@Test
	void forwarderReplicatesQueuedRequestsToTheFallbackServer() throws Exception {
		long next = fallbackNext();
		try (TestDatabase primary = new TestDatabase()) {
			RequestContext ctx = primary.context("secpki.api.url", "http://127.0.0.1:" + server.port + "/SecPKIApi", "forwarder.interval.millis", "600000", "forwarder.queue.filter", "5");
			try (Connection con = primary.connect()) {
				new SecSignReqQueueDao(ctx, null).insert(queued(next, 11), con);
				new SecSignReqQueueDao(ctx, null).insert(queued(next + 1, 17), con);
				SecSignReqQueueE otherQueue = queued(next + 2, 19);
				otherQueue.setQueueFilter(0);
				new SecSignReqQueueDao(ctx, null).insert(otherQueue, con);
			}
			SecSignIdRequestForwarder.startForwarder(ctx);
			for (int i = 0; i < 100 && fallbackNext() < next + 2; i++)
				Thread.sleep(100);
		}
		try (Connection con = server.db.connect();
				PreparedStatement stmt = con.prepareStatement("SELECT type FROM SecSignReqQueueE WHERE SecSignReqQueueEId >= ? ORDER BY SecSignReqQueueEId")) {
			stmt.setLong(1, next);
			ResultSet rs = stmt.executeQuery();
			assertTrue(rs.next());
			assertEquals(11, rs.getLong(1));
			assertTrue(rs.next());
			assertEquals(17, rs.getLong(1));
			assertFalse(rs.next());
		}
	}

	/** The fallback server keeps only what it lacks: a batch after a gap is refused with the ID it needs, a repeated one is not kept twice. */
	@Test
	void fallbackServerKeepsOnlyTheRequestsItLacks() throws Exception {
		long next = fallbackNext();
		ReqReplicateSecSignIDRequests batch = new ReqReplicateSecSignIDRequests();
		batch.setRequests(new SecSignReqQueueE[] { queued(next + 5, 11) });
		batch.setStartId(next + 5);
		assertEquals(next, client.getSecPkiApi().replicateSecSignIDRequests(batch, true).getNextId());
		assertEquals(next, fallbackNext());
		batch.setRequests(new SecSignReqQueueE[] { queued(next + 1, 17), queued(next, 11) });
		batch.setStartId(next);
		assertEquals(next + 2, client.getSecPkiApi().replicateSecSignIDRequests(batch, true).getNextId());
		assertEquals(next + 2, client.getSecPkiApi().replicateSecSignIDRequests(batch, true).getNextId());
		assertEquals(next + 2, fallbackNext());
	}

	/** A portal server's poll for its next session command is held and answered as a keep-alive: no command is held for it. */
	@Test
	void sessionCommandPollIsAnsweredWithoutACommand() throws Exception {
		assertEquals(null, client.getSecPkiApi().getSecSignIDSessionCommand(new ReqGetSecSignIDSessionCommand(), true).getSecSignIds());
	}

	/** A queued request of queue 5, which the test server's own forwarder (queue 0) leaves alone. */
	private static SecSignReqQueueE queued(long id, long type) {
		SecSignReqQueueE request = new SecSignReqQueueE();
		request.setId(id);
		request.setAttribute("type", type);
		request.setQueueFilter(5);
		return request;
	}

	/** The ID of the queued request that the fallback server (the test server) needs next. */
	private static long fallbackNext() throws Exception {
		try (Connection con = server.db.connect();
				ResultSet rs = con.createStatement().executeQuery("SELECT COALESCE(MAX(SecSignReqQueueEId), 0) + 1 FROM SecSignReqQueueE")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A TLS front of the server, as a proxy before it: each TLS connection is relayed to the server's plain port. */
	private static int tlsFront(PkiTestKeys key, int target, ByteArrayOutputStream relayed) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(key.pkcs12), PkiTestKeys.PASSWORD.toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, PkiTestKeys.PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				Socket in = listener.accept();
				Socket out = new Socket(InetAddress.getLoopbackAddress(), target);
				daemon(() -> relay(in, out, relayed));
				daemon(() -> relay(out, in, new ByteArrayOutputStream()));
			}
		});
		return listener.getLocalPort();
	}

	/** Relays the bytes and keeps a copy of them. */
	private static void relay(Socket from, Socket to, ByteArrayOutputStream copy) throws Exception {
		try (from; to) {
			byte[] buffer = new byte[8192];
			for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
				to.getOutputStream().write(buffer, 0, n);
				copy.write(buffer, 0, n);
			}
		}
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the connection ended
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
}
