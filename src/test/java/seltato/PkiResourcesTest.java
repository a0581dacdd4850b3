/*
 * Drives the running test server's PKI endpoints over HTTP and, in two tests, the PKI service
 * directly. Helpers seed the database through plain JDBC: addProfile creates a 2048-bit profile
 * and maps it to a registration authority that the SysAdmin group administers, rootSignUnit stores
 * one CA key as the org's active soft sign unit, and csr builds PKCS#10 requests with fresh RSA
 * keys. Tests then send requests through TestServer.call or the multipart helper upload and check
 * status codes, bodies, issued certificates and sent mail. The root field is static, so every test
 * in the class shares one CA, while each addProfile call adds a new profile.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIApiIntern;

/**
 * The PKI's REST resources and the SecPKI API endpoint of the running server: CSR approval, the
 * certificate configuration, the certificate name attributes and the signing of trusted lists.
 */
class PkiResourcesTest {

	/**
	 * Header pairs, name then value, asking for a JSON answer to an XMLHttpRequest; passed as the
	 * trailing arguments of TestServer.call and read two at a time by uploadBytes.
	 */
	static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };

	/** A certificate profile of the org "test" that asks for 2048-bit keys and that the administrator's group administers. */
	private static long addProfile(TestServer server, Connection con) throws Exception {
		// Each call inserts a new profile row, so tests that call it repeatedly get separate
		// profiles rather than one shared profile.
		long profileId = insert(con, "INSERT INTO CertProfile (orgId, profileName, rsaKeyBits, active) VALUES (?, 'users', 2048, true)", server.orgId);
		// The SysAdmin group's ID becomes the registration authority's admin group, which ties the
		// administrator used by the HTTP calls to this profile.
		Long adminGroup = new UserGroupDao(RequestContext.getInstance(), null).getIdByName("SysAdmin", server.orgId, con);
		long registAuthId = insert(con, "INSERT INTO RegistAuth (orgId, adminUserGroupId, active) VALUES (?, ?, true)", server.orgId, adminGroup);
		// Maps the profile to the new registration authority.
		insert(con, "INSERT INTO RegAuthCrtProf (registrationAuthorityId, certProfileId) VALUES (?, ?)", registAuthId, profileId);
		return profileId;
	}

	/**
	 * Binds the values in order and returns the first generated key; callers that pass an UPDATE
	 * ignore the returned value.
	 */
	private static long insert(Connection con, String sql, Object... values) throws Exception {
		try (PreparedStatement stmt = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
			// JDBC parameter indexes start at 1, hence i + 1.
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.executeUpdate();
			try (ResultSet keys = stmt.getGeneratedKeys()) {
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	/** A PKCS#10 request for CN=name with a new RSA key of the length, signed by that key unless tampered. */
	private static byte[] csr(String name, int bits, boolean tampered) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// The tests use 1024 bits for a key below the profile's 2048-bit setting and 2048 for one
		// that matches it.
		generator.initialize(bits);
		KeyPair keys = generator.generateKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
		DistinguishedName subject = new DistinguishedName();
		subject.setCommonName(name);
		// CsrParser assembles the to-be-signed part from the subject, the digest and the key's
		// modulus and exponent; the signature is computed outside it over getTbsBytes and attached
		// afterwards.
		CsrParser csr = new CsrParser(subject, new Sha256Digest(), publicKey.getModulus().toByteArray(),
				publicKey.getPublicExponent().toByteArray());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(csr.getTbsBytes());
		byte[] signature = signer.sign();
		if (tampered)
			signature[0] ^= 1;
		csr.setSignature(signature);
		return csr.getEncoded();
	}

	/** The root sign unit of the org "test": a CA key stored with its certificate and made the org's active unit. */
	private static synchronized PkiTestKeys rootSignUnit(TestServer server, Connection con) throws Exception {
		// Only the first call creates and stores the CA; later calls return the same keys without
		// inserting again, and synchronized keeps two concurrent tests from both inserting.
		if (root == null) {
			// BC=ca:true makes keytool mark the self-signed certificate as a CA.
			root = new PkiTestKeys("CN=PKI Test Root", "BC=ca:true");
			java.security.interfaces.RSAPrivateCrtKey key = (java.security.interfaces.RSAPrivateCrtKey) root.privateKey;
			welroren.secpki.bo.SoftSignUnit unit = new welroren.secpki.bo.SoftSignUnit();
			unit.setOrgId(server.orgId);
			unit.setActive(true);
			unit.setAttribute("certificate", root.certificate.getEncoded());
			// The private key is stored from its CRT parts: modulus, private exponent and both
			// primes.
			unit.setAttribute("privateKey", new RsaPrivateKey(key.getModulus(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ()));
			new SigningUnitFactory(RequestContext.getInstance(), null).insert(unit, con);
			// This row makes the new unit the org's active soft sign unit; the issuing test checks
			// that certificates are signed by this root.
			insert(con, "INSERT INTO ActiveSoftSign (orgId, softSignUnitId) VALUES (?, ?)", server.orgId, unit.getId());
		}
		return root;
	}

	/**
	 * Set once by rootSignUnit and read by the issuing test to verify the issued certificate.
	 */
	private static PkiTestKeys root;

	/**
	 * Takes two requests through the CertSignReq resource. The one with a 1024-bit key is listed,
	 * its details report the key length, and it is authorized; it must then turn up as a soft sign
	 * unit certificate signed by the root and be mailed to its submitter. The other gets a new
	 * submitter address, is refused a rejection without a reason and is then rejected with one.
	 */
	@Test
	void csrApprovalListsChecksIssuesAndRejects() throws Exception {
		TestServer server = TestServer.get();
		long csrId;
		long rejectedId;
		try (Connection con = server.db.connect()) {
			rootSignUnit(server, con);
			long profileId = addProfile(server, con);
			String sql = "INSERT INTO CertSignReq (certProfileId, creationDate, requestDate, csrBytes, submitterId, softKey)"
					+ " VALUES (?, now(), now(), ?, ?, false)";
			csrId = insert(con, sql, profileId, csr("pki Weak Key", 1024, false), server.adminId);
			rejectedId = insert(con, sql, profileId, csr("pki Rejected", 2048, false), server.adminId);
			// Only the first request gets a submitter address, so only its issuance produces the
			// mail checked below.
			insert(con, "UPDATE CertSignReq SET submitterEmail = 'pki-issued@example.org' WHERE CertSignReqId = ?", csrId);
			welroren.bo.EMailPattern mail = new welroren.bo.EMailPattern();
			mail.setOrgId(server.orgId);
			mail.setPatternTypeId(54);
			// The %SUBJECT_NAME% placeholder is expected below to be replaced by the subject DN,
			// giving "Issued for CN=pki Weak Key".
			mail.setAttribute("subject", "Issued for %SUBJECT_NAME%");
			mail.setBody("Your certificate".getBytes(StandardCharsets.UTF_8));
			new EMailPatternManager(RequestContext.getInstance(), null).insert(mail, con);
		}
		java.util.List<String> mails = server.mails();
		// Clears mail captured earlier so that firstMail sees only mail sent by this test.
		mails.clear();
		// The list's JSON carries the request ID as a quoted string.
		assertTrue(server.call("GET", "/rest/v1/CertSignReq", null, null, true, JSON).body().contains("\"" + csrId + "\""));

		TestServer.Response details = server.call("GET", "/rest/v1/CertSignReq/" + csrId, null, null, true, JSON);
		assertEquals(200, details.status(), details.body());
		assertTrue(details.body().contains("1024 bits"), details.body());

		// the authorizer issues below the profile's limits: the org's root sign unit signs the certificate
		TestServer.Response issued = server.call("POST", "/rest/v1/CertSignReq/" + csrId + "/Authorize", null, "", true, JSON);
		assertEquals(200, issued.status(), issued.body());
		// Once authorized, the request is no longer pending, so its details answer 404.
		assertEquals(404, server.call("GET", "/rest/v1/CertSignReq/" + csrId, null, null, true, JSON).status());
		try (Connection con = server.db.connect()) {
			welroren.secpki.bo.SoftSignUnit pattern = new welroren.secpki.bo.SoftSignUnit();
			// Searches soft sign units by the administrator's user ID, which was the request's
			// submitterId.
			pattern.setAttribute("userIdId", server.adminId);
			boolean found = false;
			for (welroren.secpki.bo.SoftSignUnit unit : new SigningUnitFactory(RequestContext.getInstance(), null).findSoftSignUnits(pattern, con)) {
				java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
						.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(unit.getCertificate()));
				// The administrator may own several units; only the one whose subject holds the
				// request's CN is checked, and verify throws if the root's key did not sign it.
				if (certificate.getSubjectX500Principal().getName().contains("pki Weak Key")) {
					certificate.verify(root.certificate.getPublicKey());
					found = true;
				}
			}
			assertTrue(found);
		}
		// the submitter's mail names the subject as a DN; its p7b holds the certificate with its chain up to the org's CA
		String sent = SmartcardRenewalTest.firstMail(mails);
		assertTrue(sent.contains("\nSubject: Issued for CN=pki Weak Key\r\n"), sent);
		// The nine characters skipped are the whole marker: .p7b, the closing quote and two CRLFs.
		// The attachment then runs up to the CRLF before the closing boundary.
		String p7b = sent.substring(sent.indexOf(".p7b\"\r\n\r\n") + 9, sent.lastIndexOf("\r\n------"));
		// Decoded twice, so the mail part holds base64 text of base64 text of the p7b; the two
		// certificates are the issued one and the org's CA.
		assertEquals(2, new SignedData(Base64.getMimeDecoder().decode(Base64.getMimeDecoder().decode(p7b))).getCertificates().length);

		// A form post to the request itself updates it; %40 encodes the @, and the answer echoes
		// the new address.
		TestServer.Response updated = server.call("POST", "/rest/v1/CertSignReq/" + rejectedId, "application/x-www-form-urlencoded",
				"submitteremail=pki-submitter%40example.org", true, JSON);
		assertTrue(updated.body().contains("pki-submitter@example.org"), updated.body());
		// Without csr_reject_reason the rejection is refused with 400 and the request stays open
		// for the next call.
		assertEquals(400, server.call("POST", "/rest/v1/CertSignReq/" + rejectedId + "/Reject", null, "", true, JSON).status());
		TestServer.Response rejected = server.call("POST", "/rest/v1/CertSignReq/" + rejectedId + "/Reject",
				"application/x-www-form-urlencoded", "csr_reject_reason=weak", true, JSON);
		assertEquals(200, rejected.status(), rejected.body());
		assertEquals(404, server.call("GET", "/rest/v1/CertSignReq/" + rejectedId, null, null, true, JSON).status());
	}

	/**
	 * Creates a soft key through SecPkiService, passing no password of its own, inside a
	 * transaction that is rolled back. The PKCS#12 that comes back must open with the password
	 * returned beside it and must hold a key entry named after the "4711" argument.
	 */
	@Test
	void softKeyWithoutAPasswordOpensWithThePasswordItReturns() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			rootSignUnit(server, con);
			long profileId = addProfile(server, con);
			// Autocommit is turned off only after the root unit and profile are written, so those
			// rows stay and only the updates below are undone.
			con.setAutoCommit(false);
			try {
				// the root unit named by its sign unit ID, as the soft key at login finds it
				insert(con, "UPDATE SoftSignUnit SET signUnitId = SoftSignUnitId WHERE SoftSignUnitId = (SELECT softSignUnitId FROM ActiveSoftSign WHERE orgId = ?)", server.orgId);
				insert(con, "UPDATE ActiveSoftSign SET signUnitId = softSignUnitId WHERE orgId = ?", server.orgId);
				// Sets every name attribute selection of the profile to 1 for this transaction.
				insert(con, "UPDATE CertProfile SET givenNameSel = 1, surnameSel = 1, titleSel = 1, countryNameSel = 1, stateOrProvinceSel = 1, localityNameSel = 1,"
						+ " streetAddressSel = 1, postalCodeSel = 1, orgNameSel = 1, orgUnitNameSel = 1 WHERE CertProfileId = ?", profileId);
				GeneratedCertResult key = new SecPkiService().createSoftKey(profileId, null, null, false, "pki Soft Key", null, null, null, null, null,
						null, null, null, null, null, null, null, null, null, null, null, null, null, "4711", null, null, false, server.orgId, con);
				java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
				store.load(new java.io.ByteArrayInputStream(key.getSoftPkcs12()), key.getSoftKeyPassword().toCharArray());
				assertTrue(store.isKeyEntry("4711"));
			} finally {
				// Runs in finally, so a failed assertion still discards the updates.
				con.rollback();
			}
		}
	}

	/**
	 * Calls generateCertificate directly. A request that has both a 1024-bit key, below the
	 * profile's 2048, and a broken signature must fail with exactly two reject reasons, so the
	 * check collects every reason rather than stopping at the first. A valid 2048-bit request
	 * passed with the boolean argument false returns null rather than a certificate.
	 */
	@Test
	void csrCheckGivesEveryReasonAndIssuesOnlyWhenAsked() throws Exception {
		TestServer server = TestServer.get();
		SecPkiService service = RequestContext.getInstance().getAuthService();
		try (Connection con = server.db.connect()) {
			long profileId = addProfile(server, con);
			CsrRejectedException rejected = assertThrows(CsrRejectedException.class, () -> service.generateCertificate(profileId, null,
					csr("Bad", 1024, true), false, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
					null, null, null, null, null, null, null, null, false, server.orgId, con));
			assertEquals(2, rejected.getRejectReasons().size());
			assertEquals(null, service.generateCertificate(profileId, null, csr("Good", 2048, false), false, null, null, null, null,
					null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false,
					server.orgId, con));
		}
	}

	/**
	 * Saves two rows for one profile through the CertificateConfig form, indexed 0 and 1, the
	 * first with an email domain and the second with an empty one, and reads the short name and
	 * domain back. A post whose rows carry no email domain field and no short name is refused with
	 * 400.
	 */
	@Test
	void certificateConfigurationKeepsOneDefaultCondition() throws Exception {
		TestServer server = TestServer.get();
		long profileId;
		try (Connection con = server.db.connect()) {
			profileId = addProfile(server, con);
		}
		String form = "application/x-www-form-urlencoded";
		TestServer.Response saved = server.call("POST", "/rest/v1/CertificateConfig", form,
				"orgshortnamelta=LTA&certProfileId0=" + profileId + "&emailDomain0=example.org&certProfileId1=" + profileId + "&emailDomain1=", true, JSON);
		assertEquals(200, saved.status(), saved.body());
		TestServer.Response read = server.call("GET", "/rest/v1/CertificateConfig", null, null, true, JSON);
		assertTrue(read.body().contains("LTA") && read.body().contains("example.org"), read.body());
		assertEquals(400, server.call("POST", "/rest/v1/CertificateConfig", form,
				"certProfileId0=" + profileId + "&certProfileId1=" + profileId, true, JSON).status());
	}

	/**
	 * Inserts one name attribute and expects its OID quoted in the list; a request for a single
	 * attribute by ID 1 answers 400.
	 */
	@Test
	void certificateNameAttributesAreListedByOid() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			insert(con, "INSERT INTO UsrCrtNameAttr (name, oid) VALUES ('commonName', '2.5.4.3')");
		}
		TestServer.Response list = server.call("GET", "/rest/certocsp/v1/UserCertificateNameAttribute", null, null, true, JSON);
		assertEquals(200, list.status(), list.body());
		assertTrue(list.body().contains("\"2.5.4.3\""), list.body());
		assertEquals(400, server.call("GET", "/rest/certocsp/v1/UserCertificateNameAttribute/1", null, null, true, JSON).status());
	}

	/** A multipart POST as the administrator; returns the answer. */
	static String upload(TestServer server, String path, Object... parts) throws Exception {
		return new String(uploadBytes(server, path, parts), StandardCharsets.UTF_8);
	}

	/** A multipart POST as the administrator; returns the answer's bytes. */
	static byte[] uploadBytes(TestServer server, String path, Object... parts) throws Exception {
		String boundary = "pki-test-boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// parts alternates field name and value. A byte[] value becomes a file part named after
		// the field plus .bin, and any other value is cast to String, so other types throw
		// ClassCastException. The i + 1 bound drops an odd last element. Example: "sig_file",
		// list, "pwd", "wrong" gives a file part sig_file.bin and a text field pwd.
		for (int i = 0; i + 1 < parts.length; i += 2) {
			boolean file = parts[i + 1] instanceof byte[];
			body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (file ? "; filename=\"" + parts[i] + ".bin\"\r\nContent-Type: application/octet-stream" : "") + "\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			body.writeBytes(file ? (byte[]) parts[i + 1] : ((String) parts[i + 1]).getBytes(StandardCharsets.UTF_8));
			body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing delimiter adds two dashes after the boundary.
		body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + path).openConnection();
		for (int i = 0; i + 1 < JSON.length; i += 2)
			http.setRequestProperty(JSON[i], JSON[i + 1]);
		// Each upload logs in with HTTP basic authentication as the test administrator.
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
				.encodeToString((TestServer.ADMIN + ":" + TestServer.ADMIN_PIN).getBytes(StandardCharsets.UTF_8)));
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = http.getOutputStream()) {
			body.writeTo(out);
		}
		// For status 400 and above the body comes from the error stream, so callers get the error
		// text instead of an IOException; a null stream yields an empty array.
		try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return in == null ? new byte[0] : in.readAllBytes();
		}
	}

	/**
	 * Signs a minimal trusted list with a fresh soft key. With the wrong password the answer holds
	 * an error and no sigprocessid; with PASSWORD it reports signed and names an output built from
	 * the uploaded file name sig_file.bin.
	 */
	@Test
	void trustedListIsSigned() throws Exception {
		TestServer server = TestServer.get();
		PkiTestKeys key = new PkiTestKeys("CN=List Signer", "KU=digitalSignature");
		byte[] list = "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\"><SchemeInformation/></TrustServiceStatusList>"
				.getBytes(StandardCharsets.UTF_8);
		String wrongPin = upload(server, "/rest/v1/TrustedListSign", "sig_file", list, "softkeypkcs12", key.pkcs12, "pwd", "wrong");
		assertTrue(wrongPin.contains("error") && !wrongPin.contains("sigprocessid"), wrongPin);
		String answer = upload(server, "/rest/v1/TrustedListSign", "sig_file", list, "softkeypkcs12", key.pkcs12, "pwd", PkiTestKeys.PASSWORD);
		assertTrue(answer.contains("\"signed\"") && answer.contains("sig_file.bin-signed.xml"), answer);
	}

	/**
	 * Uses the SecPKI API client against this server's /SecPKIApi: a known user of the org test
	 * validates, an unknown user does not, and an unknown org makes the client throw.
	 */
	@Test
	void secPkiApiAnswersTheClientOfAnotherServer() throws Exception {
		TestServer server = TestServer.get();
		SecPKIApiIntern client = new SecPKIApiIntern(new URL("http://127.0.0.1:" + server.port + "/SecPKIApi"), 30000);
		ValidateRequest known = new ValidateRequest();
		known.setUserId(TestServer.ADMIN);
		known.setOrgShortName("test");
		assertTrue(client.validateSecSignID(known).isValid());
		ValidateRequest unknown = new ValidateRequest();
		unknown.setUserId("nobody");
		unknown.setOrgShortName("test");
		assertFalse(client.validateSecSignID(unknown).isValid());
		ValidateRequest unknownOrg = new ValidateRequest();
		unknownOrg.setUserId(TestServer.ADMIN);
		unknownOrg.setOrgShortName("pki-no-such-org");
		assertThrows(welroren.secpki.api.SecPKIApiException.class, () -> client.validateSecSignID(unknownOrg));
		// a SOAP request, which this server does not read, is answered at once instead of left waiting
		HttpURLConnection soap = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/SecPKIApi").openConnection();
		// setReadTimeout is in milliseconds; if the server never answers, the test fails after ten
		// seconds instead of blocking.
		soap.setReadTimeout(10000);
		soap.setDoOutput(true);
		soap.setRequestProperty("Content-Type", "text/xml");
		soap.getOutputStream().write("<Envelope/>".getBytes(StandardCharsets.UTF_8));
		assertEquals(500, soap.getResponseCode());
		// a request this server does not execute is answered with its error response
		assertTrue(client.sendRequest(new GetPkiLogLevelRequest(), false).isError());
	}

	@Test
	void eIdRequestBehindTheLicenceIsAnswered() throws Exception {
		TestServer server = TestServer.get();
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/SecPKI/eIdSamlRequest?eidSessionId=pki-none").openConnection();
		// Ten seconds in milliseconds; a server that left the request waiting would fail here with
		// a timeout.
		http.setReadTimeout(10000);
		// no licence enables eID here: the refusal comes at once instead of leaving the eID client waiting
		assertEquals(400, http.getResponseCode());
	}
}
