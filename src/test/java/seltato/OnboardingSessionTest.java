package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** The onboarding session (type 12), whose QR code the app scans to create its SecSign ID with the session's code as its temporary password. */
class OnboardingSessionTest {

	/** The QR code holds the create link with the SecSign ID, the server's mobile address and the session's one-time code; the app's messages find the session under the ID. */
	@Test
	void qrCodeHoldsTheCreateLink() throws Exception {
		TestServer server = TestServer.get();
		SecSignIdServer web = RequestContext.getInstance().getSessionStore();
		OnboardingSession session = (OnboardingSession) web.createSession("Mobile-Onboard", null, null, InetAddress.getLoopbackAddress(), request(),
				12, server.orgId);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(session.getOnboardingQrCode())));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))))
				.getText();
		assertTrue(session.getCode().matches("[1-9a-hjkmnp-z]{8}"), session.getCode());
		// the mobile address is that of the configured base URL (server.baseurl), as no mobile.host is set
		assertEquals("secsignid://create?secsignid=mobile-onboard&idserverurl=127.0.0.1:8443&password=" + session.getCode(), link);
		assertSame(session, web.findSessions("mobile-onboard", 12, server.orgId, OnboardingSession.class).get(0));
	}

	/**
	 * With an OAuth server set up, the app's temporary password (message 17, test user ID) is the
	 * code of the SecSign ID's onboarding session: another is refused with result 300, the code
	 * passes to the answer whether the ID is taken (18).
	 */
	@Test
	void appPasswordIsTheSessionCode() throws Exception {
		RequestContext previous = RequestContext.getInstance();
		try (TestDatabase db = new TestDatabase()) {
			RequestContext ctx = db.context("server.port", "0", "server.baseurl", "http://127.0.0.1:8443", "oauth.token.url", "http://127.0.0.1:1/token");
			RequestContext.setInstance(ctx);
			SecSignIdServer web = new SecSignIdServer(false);
			ctx.setSessionStore(web);
			OnboardingSession session = (OnboardingSession) web.createSession("mobile-carol", null, null, InetAddress.getLoopbackAddress(),
					request(), 12, 1L);
			assertEquals(300, AppProtocolTest.exchange(17, testUserId("mobile-carol", "wrong")).getResultCode());
			AppProtocolTest.answer(17, testUserId("mobile-carol", session.getCode()), 18);
			// the session monitor removes the ended session
			session.logout();
			web.getSessionManager().removeExpiredSessions();
			assertTrue(web.getSessionManager().getSessions(1L).isEmpty());
		} finally {
			RequestContext.setInstance(previous);
		}
	}

	private static AsnSequence testUserId(String user, String password) {
		AsnSequence body = new AsnSequence(true);
		body.add(new Asn1Integer(BigInteger.valueOf(65536)));
		body.add(new AsnUtf8String(user));
		body.add(new Asn1TaggedObject(new AsnUtf8String(password), 0x271A, true));
		return body;
	}

	private static RequestParams request() throws Exception {
		return new RequestParams(new ByteArrayInputStream("GET / HTTP/1.1\r\nUser-Agent: app\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)));
	}
}
