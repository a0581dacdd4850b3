/*
 * Drives the PKI administration resources of the shared TestServer over HTTP, mostly through the
 * form helper, whose responses json checks for status 200 before parsing. Some tests write rows
 * straight into the server's database, such as algorithms and SecSignID users, and then read them
 * back over HTTP; others read stored profiles back through DAOs. Profiles and authorities are
 * created first and the ids returned drive every later call, so each test depends on its own
 * earlier requests. The page tests log in as browser users and post the HTML forms they are shown.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.junit.jupiter.api.Test;

/**
 * The PKI administration's REST resources of the running server: revocation lists, cryptographic
 * algorithms, certificate profiles and registration authorities, and the SecPKI client that reads a
 * profile from it as from another server.
 */
class PkiAdministrationTest {

	@Test
	void crlIsSignedWithTheUploadedSoftKey() throws Exception {
		TestServer server = TestServer.get();
		// A fresh CA certificate and its PKCS#12 soft key; the CRL must verify against this public
		// key, so a signature by any other key makes verify throw.
		PkiTestKeys ca = new PkiTestKeys("CN=pki CRL Issuer", "BC=ca:true");
		byte[] crl = PkiResourcesTest.uploadBytes(server, "/rest/certocsp/v1/CRL", "crl_this_update", "2026-01-01T00:00:00",
				"crl_next_update", "2026-02-01T00:00:00", "hash_alg", "SHA-256", "crlsernum", "42",
				"crlsoftkeypkcs12", ca.pkcs12, "crlsoftkeypwd", PkiTestKeys.PASSWORD);
		X509CRL parsed = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
		parsed.verify(ca.certificate.getPublicKey());
		assertEquals(ca.certificate.getIssuerX500Principal(), parsed.getIssuerX500Principal());
		// The same request without the soft key and its password gets a text answer, read as
		// UTF-8, that names PKCS#12.
		String noKey = new String(PkiResourcesTest.uploadBytes(server, "/rest/certocsp/v1/CRL", "crl_this_update", "2026-01-01T00:00:00",
				"crl_next_update", "2026-02-01T00:00:00", "hash_alg", "SHA-256", "crlsernum", "42"), StandardCharsets.UTF_8);
		assertTrue(noKey.contains("PKCS#12"), noKey);
	}

	@Test
	void algorithmSuitabilityIsListedAndUpdated() throws Exception {
		TestServer server = TestServer.get();
		long id;
		// The algorithm row is inserted with JDBC and its generated key read back, since the paths
		// of the update and details calls are built from that id.
		try (java.sql.Connection con = server.db.connect();
				java.sql.PreparedStatement stmt = con.prepareStatement("INSERT INTO CryptoAlg (oid, bitLength) VALUES ('1.3.6.1.4.1.0.99', 2048)",
						java.sql.Statement.RETURN_GENERATED_KEYS)) {
			stmt.executeUpdate();
			java.sql.ResultSet keys = stmt.getGeneratedKeys();
			keys.next();
			id = keys.getLong(1);
		}
		String path = "/rest/certocsp/v1/CryptographicAlgorithm";
		assertTrue(server.call("GET", path, null, null, true, PkiResourcesTest.JSON).body().contains("1.3.6.1.4.1.0.99"));
		// A suitability update with a valid date is accepted and the details then show it; an
		// unparsable value such as "soon" is refused with 400.
		TestServer.Response updated = server.call("POST", path + "/" + id, "application/json",
				"{\"update\":\"suitability\",\"toBeUsedUntil\":\"2030-12-31T00:00:00\"}", true, PkiResourcesTest.JSON);
		assertEquals(200, updated.status(), updated.body());
		TestServer.Response details = server.call("GET", path + "/" + id, null, null, true, PkiResourcesTest.JSON);
		assertTrue(details.body().contains("2030-12-31"), details.body());
		assertEquals(400, server.call("POST", path + "/" + id, "application/json",
				"{\"update\":\"suitability\",\"evidenceValueUntil\":\"soon\"}", true, PkiResourcesTest.JSON).status());
	}

	/**
	 * Fails the test, with the body as message, unless the status is 200, then parses the JSON
	 * body into a map; every JSON read in this class goes through it.
	 */
	private static java.util.Map<String, Object> json(TestServer.Response response) throws Exception {
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	/**
	 * Sends the body as form-encoded data; some callers put the parameters in the query string and
	 * send an empty body instead.
	 */
	private static TestServer.Response form(String method, String path, String body) throws Exception {
		return TestServer.get().call(method, path, "application/x-www-form-urlencoded", body, true, PkiResourcesTest.JSON);
	}

	@Test
	void certificateProfilesAreCreatedCopiedDeactivatedAndDeleted() throws Exception {
		String path = "/rest/v1/CertProfile";
		// the numbers in the form body count
		String subject = "&givennamesel=3&surnamesel=2&titlesel=1&countrynamesel=2&stateorprovincesel=1&localitynamesel=1"
				+ "&streetaddresssel=1&postalcodesel=1&orgnamesel=2&orgnameval=Profile+Org&orgunitnamesel=1";
		// The create response carries the new profile's id, used in every later path of this test.
		Object id = json(form("POST", path, "profilename=pki+profile&rsakeybits=2048&ku_digsig=true&eku_emailprot=true" + subject)).get("id");
		java.util.Map<String, Object> details = json(form("GET", path + "/" + id, null));
		assertEquals("pki profile", details.get("profilename"));
		assertEquals(true, details.get("eku_emailprot"));
		// an update, and warnings before expiry that the details show
		assertEquals(3072L, ((Number) json(form("POST", path + "/" + id, "profilename=pki+profile&rsakeybits=3072&surnameval=Lee" + subject))
				.get("rsakeybits")).longValue());
		assertEquals(200, form("POST", path + "/" + id, "update=expiryWarn&daysBeforeExpiry0=30&warnCertHolder0=true").status());
		assertTrue(json(form("GET", path + "/" + id, null)).get("expirywarntimes").toString().contains("daysbeforeexpiry=30"));
		// the subject of a certificate follows the profile's rules and values
		try (java.sql.Connection con = TestServer.get().db.connect()) {
			// The profile is read back through its DAO and the subject built from it: the given
			// name Ann and the country DE passed in are kept, the surname Smith gives way to the
			// profile's Lee, the organisation comes from the profile though none is passed, and
			// the state stays null.
			welroren.ca.certmanage.bo.CertProfile profile = new CertProfileDao(RequestContext.getInstance(), null)
					.findById(Long.valueOf(id.toString()), con);
			CertSubject names = new CertSubject(profile, "Ann", "Smith", "Dr.", null, null, "DE", null, null, null, null);
			assertEquals("Ann Lee Profile Org DE null", names.getGivenName() + " " + names.getSurname() + " " + names.getOrganization()
					+ " " + names.getCountry() + " " + names.getState());
		}
		// Posting copytoprofilename to an existing profile creates a copy under a new id with the
		// new name.
		Object copyId = json(form("POST", path + "/" + id, "copytoprofilename=pki+copy")).get("id");
		assertEquals("pki copy", json(form("GET", path + "/" + copyId, null)).get("profilename"));

		// The ActiveOnly answer is a map keyed by id; setting status 0 takes the profile out of
		// it.
		assertTrue(json(form("GET", path + "/ActiveOnly", null)).containsKey(String.valueOf(id)));
		json(form("POST", path + "/" + id, "update=status&status=0"));
		assertTrue(!json(form("GET", path + "/ActiveOnly", null)).containsKey(String.valueOf(id)));
		// Only the copy is deleted; a later GET for it answers 404, while the original stays.
		assertEquals(200, form("DELETE", path + "/" + copyId, null).status());
		assertEquals(404, form("GET", path + "/" + copyId, null).status());
		// A profile asking for both an RSA key size and an EC curve is refused with 400.
		assertEquals(400, form("POST", path + "?profilename=pki+both&rsakeybits=2048&ecccurveoid=1.2.840.10045.3.1.7", "").status());
	}

	@Test
	void registrationAuthoritiesAreCreatedAssignedDisabledAndDeleted() throws Exception {
		String path = "/rest/v1/RegistrationAuthority";
		// The profile is created with its fields in the query string, and its id links it to the
		// new authority.
		Object profileId = json(form("POST", "/rest/v1/CertProfile?profilename=pki+ra+profile&rsakeybits=2048", "")).get("id");
		Object id = json(form("POST", path, "name=pki+RA&certprofileids=" + profileId)).get("id");
		java.util.Map<String, Object> details = json(form("GET", path + "/" + id, null));
		assertEquals("pki RA", details.get("name"));
		// The details hold the linked profile ids and, under mappedcertprofiles, a map keyed by
		// profile name.
		assertTrue(details.get("certprofid").toString().contains(String.valueOf(profileId)), details.toString());
		assertTrue(((java.util.Map<?, ?>) details.get("mappedcertprofiles")).containsKey("pki ra profile"), details.toString());
		Object groupId;
		try (java.sql.Connection con = TestServer.get().db.connect()) {
			// The SysAdmin group of the server's org is looked up by name, then its generic user
			// group, whose id is assigned to the authority below.
			Long orgId = TestServer.get().orgId, sysAdmin = new UserGroupDao(null, null).getIdByName("SysAdmin", orgId, con);
			groupId = new GenericUserGroupDao(null, null).findGenericUserGroup(1L, sysAdmin, orgId, con).getId();
		}
		json(form("POST", path + "/" + id, "update=genericgroups&genericgroupids=" + groupId));
		// mappedforusergroups is keyed by the generic group's id and shows both the group name and
		// the generic group name.
		java.util.Map<?, ?> group = (java.util.Map<?, ?>) ((java.util.Map<?, ?>) json(form("GET", path + "/" + id, null)).get("mappedforusergroups")).get(groupId.toString());
		assertEquals("SysAdmin", group.get("name"));
		assertEquals("SysAdmin", group.get("genusergroupname"));

		// Status 0 keeps the authority in the full list but removes it from ActiveOnly.
		json(form("POST", path + "/" + id, "update=status&status=0"));
		assertTrue(json(form("GET", path, null)).containsKey(String.valueOf(id)));
		assertTrue(!json(form("GET", path + "/ActiveOnly", null)).containsKey(String.valueOf(id)));
		assertEquals(200, form("DELETE", path + "/" + id, null).status());
		// Deleting the authority also removes its RegAuthForUsrGrp rows, checked with a direct
		// query.
		try (java.sql.Connection con = TestServer.get().db.connect(); java.sql.ResultSet links = con.createStatement()
				.executeQuery("SELECT registrationAuthorityId FROM RegAuthForUsrGrp WHERE registrationAuthorityId = " + id)) {
			assertTrue(!links.next(), "the deleted authority's user group link is left");
		}
		// A second delete of the id, which no longer exists, answers 500.
		assertEquals(500, form("DELETE", path + "/" + id, null).status());
	}

	@Test
	void secPkiClientReadsAProfileOfAnotherServer() throws Exception {
		TestServer server = TestServer.get();
		Object id = json(form("POST", "/rest/v1/CertProfile?profilename=pki+client+profile&rsakeybits=3072", "")).get("id");
		try (java.sql.Connection con = server.db.connect()) {
			SecPkiService service = new SecPkiService();
			// The SecSignID is created in the server's org, given a password and made a member
			// through UserGroupMemberManager before the login below.
			service.createSecSignId("pki-client", server.orgId, null, true, null, false, null, true, null, con);
			welroren.mobile.bo.SecSignID user = service.findSecSignId("pki-client", server.orgId, true, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(user, "pki-secret", con);
			new UserGroupMemberManager(RequestContext.getInstance(), null).addMember(user.getUserIdId(), con);
		}
		String cookie = server.login("pki-client", "pki-secret");
		// The login returns the cookie as name=value; the client gets only the part after the
		// first '='.
		SecPkiClient client = new SecPkiClient("http://127.0.0.1:" + server.port, null, cookie.substring(cookie.indexOf('=') + 1), false);
		// The profile comes back through the client with the name and RSA key length it was
		// created with.
		welroren.ca.certmanage.bo.CertProfile profile = client.getCertProfile(Long.parseLong(id.toString()));
		assertEquals("pki client profile", profile.getProfileName());
		assertEquals(3072, profile.getRsaKeyLength());
		// without a session the server answers with an error, which the client reports
		org.junit.jupiter.api.Assertions.assertThrows(ServiceException.class, () -> new SecPkiClient("http://127.0.0.1:" + server.port,
				null, "no-session", false).getCertProfile(Long.parseLong(id.toString())));
	}

	@Test
	void theProfileAuthorityAndAlgorithmPagesShowTheirItemsAndPostTheirForms() throws Exception {
		TestServer server = TestServer.get();
		// browserUser gives a session cookie; submit finds a form on the fetched page by the given
		// marker and posts the named fields to the path.
		String cookie = server.browserUser("pki-pages-admin", null);
		String profiles = server.page(cookie, "/rest/v1/CertProfile");
		assertEquals(200, server.submit(cookie, profiles, "class=\"certprofile-create\"", "/rest/v1/CertProfile", "profilename", "page profile", "rsakeybits", "2048").status());
		// The new profile's id is taken from its row in the list, where the link text is the id
		// and the next cell the name.
		java.util.regex.Matcher profile = java.util.regex.Pattern.compile("<a href=\"/rest/v1/CertProfile/(\\d+)\">\\d+</a></td><td>page profile</td>")
				.matcher(server.page(cookie, "/rest/v1/CertProfile"));
		assertTrue(profile.find());
		String details = server.page(cookie, "/rest/v1/CertProfile/" + profile.group(1));
		assertTrue(details.contains("<h2>page profile</h2>"), details);

		String authorities = server.page(cookie, "/rest/v1/RegistrationAuthority");
		// The authority form links the profile by that id, and the authority's own page then lists
		// the profile by name.
		assertEquals(200, server.submit(cookie, authorities, "class=\"registauth-create\"", "/rest/v1/RegistrationAuthority", "name", "page RA",
				"certprofileids", profile.group(1)).status());
		java.util.regex.Matcher authority = java.util.regex.Pattern.compile("<a href=\"(/rest/v1/RegistrationAuthority/\\d+)\">\\d+</a></td><td>page RA</td>")
				.matcher(server.page(cookie, "/rest/v1/RegistrationAuthority"));
		assertTrue(authority.find());
		assertTrue(server.page(cookie, authority.group(1)).contains("</td><td>page profile</td>"));
		assertTrue(server.page(cookie, "/rest/v1/RegistrationAuthority/ActiveOnly").contains("</a></td><td>page RA</td>"));

		try (java.sql.Connection con = server.db.connect(); java.sql.Statement stmt = con.createStatement()) {
			// A row with only an OID and a bit length shows in the page with an empty cell between
			// the two.
			stmt.executeUpdate("INSERT INTO CryptoAlg (oid, bitLength) VALUES ('1.3.6.1.4.1.0.97', 4096)");
		}
		assertTrue(server.page(cookie, "/rest/certocsp/v1/CryptographicAlgorithm").contains("<td>1.3.6.1.4.1.0.97</td><td></td><td>4096</td>"));
	}

	@Test
	void aCertificateProfileCreatedAndUpdatedFromItsPagesKeepsWhatThePagesShow() throws Exception {
		TestServer server = TestServer.get();
		String cookie = server.browserUser("pki-profile-admin", null);
		// the create form is answered with the list, which shows the new profile
		String list = server.submit(cookie, server.page(cookie, "/rest/v1/CertProfile"), "class=\"certprofile-create\"", "/rest/v1/CertProfile",
				"profilename", "Mail signing", "rsakeybits", "2048", "validdays", "365", "commonnameval", "%firstname% %lastname%",
				"ku_digsig", "true", "ku_nonrep", "true", "eku_emailprot", "true", "allowforsoftkeys", "true").body();
		// The create form is answered with the list page, so the id is taken from that answer
		// without another request.
		java.util.regex.Matcher id = java.util.regex.Pattern.compile("<a href=\"/rest/v1/CertProfile/(\\d+)\">\\d+</a></td><td>Mail signing</td>").matcher(list);
		assertTrue(id.find(), list);
		String path = "/rest/v1/CertProfile/" + id.group(1);
		String details = server.page(cookie, path);
		// The details page shows each percent sign of the common name value as the HTML entity
		// &#37;.
		assertTrue(details.contains("CN &#37;firstname&#37; &#37;lastname&#37;,"), details);

		// its update form, posted as shown with other valid days, keeps the rest
		assertEquals(200, server.post(cookie, path, "action=\"" + path + "\"", "validdays", "400").status());
		// The stored profile is read as JSON to check that fields the update did not change
		// survived it.
		String stored = server.call("GET", path, null, null, true, "Accept", "application/json").body();
		for (String value : new String[] { "\"validdays\":400", "\"keyusagebits\":192", "\"allowforsoftkeys\":true", "\"eku_emailprot\":true",
				"\"commonnameval\":\"%firstname% %lastname%\"" })
			assertTrue(stored.contains(value), value + " " + stored);

		// the expiry warning form is answered with the profile's page
		String warned = server.submit(cookie, details, "action=\"" + path + "\"", path, "update", "expiryWarn", "daysBeforeExpiry0", "30").body();
		// The answer is the profile's page, showing the 30-day warning and the 400 valid days set
		// before.
		assertTrue(warned.contains("<tr><td>30</td></tr>") && warned.contains("<p>active, RSA 2048 bits , valid 400 days"), warned);
		// a second warning from the add form keeps the first; a remove form takes one of them away
		String two = server.post(cookie, path, "class=\"certprofile-expirywarn\"", "daysBeforeExpiry1", "7").body();
		assertTrue(two.contains("<tr><td>30</td></tr>") && two.contains("<tr><td>7</td></tr>"), two);
		// The remove form takes one warning away; the check requires that exactly one of the two
		// rows is left, not which.
		String one = server.post(cookie, path, "class=\"certprofile-expirywarn-remove\"").body();
		assertTrue(one.contains("<tr><td>30</td></tr>") != one.contains("<tr><td>7</td></tr>"), one);
	}
}
