/*
 * Exercises the login resources of the shared running test server over HTTP, checking status
 * codes, JSON fields and the stored accounts. The one-time setup writes an encrypted RSA key file
 * for the server's JWTs, starts an SMS receiver, stores the org's SMS access token and inserts an
 * e-mail group with its mail templates. Only after that can the tests expect mails and SMS. The
 * tests share the static mail list and SMS receiver, and they poll them because the server
 * delivers asynchronously. The helpers create accounts, send form requests with the JSON headers
 * and unwrap successful JSON answers.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.sql.Connection;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SmsProvConfig;
import welroren.user.bo.UserRole;

/**
 * The login REST resources on the running server: e-mail onboarding, password reset, the
 * change of the phone number, user status and data, two-step authentication, and the resources
 * behind a licence or switched off (tried from behind). Mail goes to the test server's SMTP receiver,
 * SMS to the websms stand-in; the tokens are signed with a key made here.
 */
class LoginApiTest {

	/**
	 * Header pairs, each name followed by its value, that make the server answer in JSON as to an
	 * XHR. Loops walk them in steps of 2, and some calls pass the four entries one by one after a
	 * Cookie pair.
	 */
	private static final String[] JSON = { "Accept", "application/json", "X-Requested-With", "XMLHttpRequest" };
	/**
	 * Mails the test server's SMTP receiver has taken. Matches here assume each entry begins with
	 * the recipient's address, which is what the startsWith checks test.
	 */
	private static List<String> mails;
	/**
	 * getReceived lists the posted messages as JSON in arrival order, so the last entry is the
	 * newest SMS.
	 */
	private static WebSmsServer websms;

	/**
	 * Runs once before any test. The key, SMS and mail template setup must all be in place before
	 * a resource that signs, texts or mails is called.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestServer server = TestServer.get();
		mails = server.mails();
		ConfigProperties config = RequestContext.getInstance().getConfig();
		// A 2048-bit RSA key made for this run. Its CRT form exposes the modulus, private exponent
		// and both primes that RsaPrivateKey needs.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		Path keyFile = Files.createTempFile("login-jwt", ".p8");
		// The key is stored encrypted under the same password that jwt.key.password gives the
		// server below, so the server can open the file.
		Files.write(keyFile, PrivateKeyInfoCodec.encryptPrivateKeyInfo(
				new RsaPrivateKey(key.getModulus(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ()), "login", "loginsalt".getBytes(), 2048));
		// The server signs its JWTs with this key, which is why the UserStatus token can be
		// decoded later in the tests.
		config.set("jwt.key.file", keyFile.toString());
		config.set("jwt.key.password", "login");
		// The access token must equal the one stored in the org's SMS configuration below, or the
		// receiver and the server would not match up.
		websms = new WebSmsServer(0, "login-token");
		config.set("sms.websms.url", websms.getUrl());
		// All org setup runs over one connection: SMS configuration, then the mail group, then its
		// templates, because the templates need the group's generated ID.
		try (Connection con = server.db.connect()) {
			SmsProvConfig sms = new SmsProvConfig();
			sms.setOrgId(server.orgId);
			sms.setAttribute("webSmsAccessToken", "login-token");
			new SmsProvConfigDao(RequestContext.getInstance(), null).saveConfig(sms, con);
			EMailGroup group = new EMailGroup();
			group.setOrgId(server.orgId);
			group.setGroupType(2L);
			group.setName("login-otps");
			group.setShortName("login-otps");
			new EMailGroupManager(RequestContext.getInstance(), null).insert(group, con);
			// Loads the default English templates of these types into the new group, so the server
			// finds a template for the mails the tests wait for.
			for (int type : new int[] { 1, 15, 42, 43, 57 })
				new EMailPatternManager(RequestContext.getInstance(), null)
						.insertAll(DefaultEMailGroup.loadEmailPatterns(type, LanguageHandler.getId("en"), group.getId(), server.orgId, con), con);
			// the org's own mail for the forgotten password carries the reset code
			List<EMailPattern> forgotten = DefaultEMailGroup.loadEmailPatterns(16, LanguageHandler.getId("en"), group.getId(), server.orgId, con);
			// Every forgotten-password template is cut down to the URL-encoded OTP inside a
			// paragraph, the exact shape mailedOtp searches for.
			forgotten.forEach(pattern -> pattern.setText("<html><body><p>%OTP_URLENCODED%</p></body></html>"));
			new EMailPatternManager(RequestContext.getInstance(), null).insertAll(forgotten, con);
		}
	}

	/** A SecSign ID of the org "test" with the e-mail address and password. */
	private static void account(String email, String password) throws Exception {
		// Creates the ID with a profile holding the address, then looks the new ID up again to set
		// its password through the DAO.
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			IdProfile profile = new IdProfile();
			profile.setEmailAddress(email);
			SecPkiService service = new SecPkiService();
			service.createSecSignId(email, server.orgId, profile, false, null, false, null, true, null, con);
			new SecSignIdDao(RequestContext.getInstance(), null).updatePassword(service.findSecSignId(email, server.orgId, true, con), password, false, con);
		}
	}

	/**
	 * Every request from this helper is form-encoded. form may be null for a GET, as in the invite
	 * list check.
	 */
	private static TestServer.Response call(String method, String path, String form) throws Exception {
		return TestServer.get().call(method, path, "application/x-www-form-urlencoded", form, true, JSON);
	}

	/**
	 * Fails the test on any status other than 200 and puts the body in the message. Callers
	 * therefore only ever receive the map of a successful answer.
	 */
	private static Map<String, Object> json(TestServer.Response response) throws Exception {
		assertEquals(200, response.status(), response.body());
		return JsonParser.parse(response.body()).toMap();
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** The OTP of the last mail to the address (URL-encoded where the mail has it so). */
	private static String mailedOtp(String address) throws Exception {
		// Polls up to 100 times with 50 ms pauses, about 5 seconds in all, because the server
		// sends mail asynchronously.
		for (int i = 0; i < 100; i++) {
			// Searches from the newest mail backwards, so a later OTP to the same address wins
			// over an earlier one.
			for (int j = mails.size() - 1; j >= 0; j--) {
				// Letters, digits and %XX escapes are accepted because the template holds the
				// URL-encoded OTP. The result stays encoded and goes into form bodies as it
				// stands.
				Matcher otp = Pattern.compile("<p>((?:[A-Za-z0-9]|%[0-9A-F]{2})+)</p>").matcher(mails.get(j));
				if (mails.get(j).startsWith(address) && otp.find())
					return otp.group(1);
			}
			Thread.sleep(50);
		}
		// The message lists every received mail, to show what did arrive.
		throw new AssertionError("No OTP mailed to " + address + ": " + mails);
	}

	@Test
	void mailedTicketLinkConfirmsTheEmailAddress() throws Exception {
		String email = "login-confirm@example.org";
		account(email, "login-Secret1");
		TestServer server = TestServer.get();
		SecPkiService service = RequestContext.getInstance().getAuthService();
		try (Connection con = server.db.connect()) {
			// The confirmation mail is triggered through the service directly, not through a REST
			// resource.
			service.resendConfirmEmail(email, server.orgId, null, con);
		}
		String link = null;
		// The sleep in the update clause runs after each full pass over the mails. The loop stops
		// at the first pass that found a link or after 100 passes.
		for (int i = 0; i < 100 && link == null; i++, Thread.sleep(50))
			for (String mail : mails) {
				// Removing "=" before a line break undoes quoted-printable soft line breaks, so a
				// link wrapped over lines matches as one string.
				Matcher m = Pattern.compile("/rest/v1/Ticket/EmailConfirmation/V/[A-Za-z0-9_-]+").matcher(mail.replaceAll("=\r?\n", ""));
				// The inner loop does not break, so the last matching mail in list order supplies
				// the link.
				if (mail.startsWith(email) && m.find())
					link = m.group();
			}
		assertNotNull(link, mails.toString());
		// Appending "x" names a ticket that does not exist. It must give 404 without using up the
		// real link, which is tried next.
		assertEquals(404, server.call("GET", link + "x", null, null, false, JSON).status());
		TestServer.Response confirmed = server.call("GET", link, null, null, false, JSON);
		assertEquals(200, confirmed.status(), confirmed.body());
		try (Connection con = server.db.connect()) {
			// The confirmed link must leave the profile's verified flag set to true.
			assertEquals(Boolean.TRUE, service.getIdProfile(service.findSecSignId(email, server.orgId, true, con), con).getEmailAddressVerifd());
		}
	}

	@Test
	void emailOnboardingMailsAnOtpThatCreatesTheAccount() throws Exception {
		String email = "login-onboard@example.org";
		json(call("POST", "/rest/boss/v1/EmailOnboarding/Register", "email=" + enc(email)));
		String otp = mailedOtp(email);
		// The "x" prefix makes a wrong TAN, which gives 403. The real OTP still passes afterwards,
		// so a failed check does not use it up.
		assertEquals(403, call("POST", "/rest/boss/v1/EmailOnboarding/Check", "email=" + enc(email) + "&tan=x" + otp).status());
		assertEquals(Boolean.TRUE, json(call("POST", "/rest/boss/v1/EmailOnboarding/Check", "email=" + enc(email) + "&tan=" + otp)).get("valid"));
		// Confirm with the OTP and a password creates the account and answers with a JWT.
		String jwt = (String) json(call("POST", "/rest/boss/v1/EmailOnboarding/Confirm",
				"email=" + enc(email) + "&tan=" + otp + "&password=login-Secret1")).get("JWT");
		assertNotNull(jwt);
		// Once the account exists, registering the same address again is refused with 409.
		assertEquals(409, call("POST", "/rest/boss/v1/EmailOnboarding/Register", "email=" + enc(email)).status());
	}

	@Test
	void signUpInviteIsMailedAndListed() throws Exception {
		TestServer server = TestServer.get();
		try (Connection con = server.db.connect()) {
			// Invitations need a stored sign-up configuration. A default one is saved only when
			// the load returns none, which shows as a null ID.
			if (new SignUpConfigService(RequestContext.getInstance(), null).loadConfig(server.orgId, con).getId() == null)
				new SignUpConfigService(RequestContext.getInstance(), null).saveConfig(new SignUpConf(), List.of(), server.orgId, con);
		}
		String email = "login-invite@example.org";
		Map<String, Object> sent = json(call("POST", "/rest/v1/SignUp/emailinvite", "emailtoinvite=" + enc(email)));
		// The count is read through Number because the parser's integer type is not fixed here.
		// One address gives exactly 1.
		assertEquals(1L, ((Number) sent.get("sendinvites")).longValue(), sent.toString());
		assertTrue(call("GET", "/rest/v1/SignUp/invites", null).body().contains(email));
		// Waits up to about 5 seconds for any mail to the address before checking its subject
		// text.
		for (int i = 0; i < 100 && mails.stream().noneMatch(mail -> mail.startsWith(email)); i++)
			Thread.sleep(50);
		assertTrue(mails.stream().anyMatch(mail -> mail.startsWith(email) && mail.contains("Signup invitation")), mails.toString());
	}

	@Test
	void signUpInviteLinkLeadsToTheAccountOfTheConfiguredForm() throws Exception {
		TestServer server = TestServer.get();
		// A one-step sign-up whose only field is the mandatory e-mail, which also serves as the
		// user name.
		TestServer.Response config = server.call("POST", "/rest/v1/SignUp/config", "application/json", "{\"twostepsignup\":\"false\",\"inviteduration\":\"7\","
				+ "\"enableselfenroll\":\"false\",\"signupitems\":[{\"field\":{\"name\":\"email\",\"alias\":\"E-mail\",\"mandatory\":true,\"username\":true}}]}",
				true, JSON);
		assertEquals(200, config.status(), config.body());
		String email = "login-signup@example.org";
		json(call("POST", "/rest/v1/SignUp/emailinvite", "emailtoinvite=" + enc(email)));
		String secret = null;
		for (int i = 0; i < 100 && secret == null; i++, Thread.sleep(50))
			for (String mail : mails) {
				// In quoted-printable an "=" is written "=3D", so the secret may follow an extra
				// "3D". The optional group skips it and captures only the secret.
				Matcher m = Pattern.compile("/rest/onboarding/v1/Signup\\?secret=(?:3D)?([A-Za-z0-9%_-]+)").matcher(mail.replaceAll("=\r?\n", ""));
				if (mail.startsWith(email) && m.find())
					secret = m.group(1);
			}
		assertNotNull(secret, mails.toString());
		// An unknown secret, again made by an "x" prefix, is answered with 500.
		assertEquals(500, server.call("GET", "/rest/onboarding/v1/Signup?secret=x" + secret, null, null, false, JSON).status());
		// A raw connection is used so that the Set-Cookie headers of the session opened by the
		// invitation link can be read.
		HttpURLConnection invited = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/rest/onboarding/v1/Signup?secret=" + secret).openConnection();
		for (int i = 0; i < JSON.length; i += 2)
			invited.setRequestProperty(JSON[i], JSON[i + 1]);
		assertEquals(200, invited.getResponseCode());
		// Builds one Cookie header such as "a=1; b=2" from the name=value part, before the first
		// ';', of each Set-Cookie.
		StringBuilder cookies = new StringBuilder();
		for (String set : invited.getHeaderFields().getOrDefault("Set-Cookie", List.of()))
			cookies.append(cookies.length() == 0 ? "" : "; ").append(set, 0, set.indexOf(';'));
		// the invitation holds its address: another one is refused, as the configuration accepts no other
		assertEquals(500, server.call("POST", "/rest/onboarding/v1/Signup", "application/x-www-form-urlencoded",
				"email=" + enc("login-other@example.org") + "&pw=login-Signup1", false, "Cookie", cookies.toString(), JSON[0], JSON[1], JSON[2], JSON[3]).status());
		// The real sign-up also runs on a raw connection, so the cookies of the new account's
		// session can be collected.
		HttpURLConnection signedUp = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/rest/onboarding/v1/Signup").openConnection();
		signedUp.setRequestMethod("POST");
		signedUp.setRequestProperty("Cookie", cookies.toString());
		for (int i = 0; i < JSON.length; i += 2)
			signedUp.setRequestProperty(JSON[i], JSON[i + 1]);
		// Without setDoOutput the body could not be written. Writing it sends the POST.
		signedUp.setDoOutput(true);
		signedUp.getOutputStream().write(("email=" + enc(email) + "&pw=login-Signup1").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, signedUp.getResponseCode());
		// Appends the cookies set by the sign-up, so the last request below carries the new
		// account's session.
		for (String set : signedUp.getHeaderFields().getOrDefault("Set-Cookie", List.of()))
			cookies.append("; ").append(set, 0, set.indexOf(';'));
		try (Connection con = server.db.connect()) {
			SecSignID account = new SecPkiService().findSecSignId(email, server.orgId, true, con);
			assertNotNull(account);
			// The refused address must not have produced an account.
			assertNull(new SecPkiService().findSecSignId("login-other@example.org", server.orgId, true, con));
			// Signing up through the mailed invitation counts as a verified address.
			assertEquals(Boolean.TRUE, new IdProfileDao(RequestContext.getInstance(), null).findByUserIdId(account.getUserIdId(), con).getEmailAddressVerifd());
		}
		// a second sign-up in the session of the new account leads on to the main page
		assertEquals("/", json(server.call("POST", "/rest/onboarding/v1/Signup", "application/x-www-form-urlencoded",
				"email=" + enc(email) + "&pw=login-Signup1", false, "Cookie", cookies.toString(), JSON[0], JSON[1], JSON[2], JSON[3])).get("sendredirect"));
	}

	@Test
	void passwordResetMailsAnOtpWhoseConfirmationAsksTheApp() throws Exception {
		String email = "login-reset@example.org";
		account(email, "login-Old1");
		// Start mails the OTP through the forgotten-password template set up in start().
		json(call("POST", "/rest/boss/v1/ResetPassword/Start", "email=" + enc(email)));
		String otp = mailedOtp(email);
		Map<String, Object> confirmed = json(call("POST", "/rest/boss/v1/ResetPassword/Confirm",
				"email=" + enc(email) + "&tan=" + otp + "&password=login-New1"));
		// A successful confirmation names the account it reset.
		assertEquals(email, confirmed.get("secsignid"));
		// The same OTP a second time fails with 500: it works only once.
		assertEquals(500, call("POST", "/rest/boss/v1/ResetPassword/Confirm", "email=" + enc(email) + "&tan=" + otp + "&password=x").status());
	}

	@Test
	void passwordResetStepMailsACodeThatStartsALogin() throws Exception {
		TestServer server = TestServer.get();
		String email = "login-forgot@example.org";
		account(email, "login-Pw6");
		// loginStep answers with the session cookie at index 0 and the body at index 1. The user
		// name step binds the flow to that cookie.
		String cookie = server.loginStep("Username", "username=" + enc(email), null)[0];
		server.loginStep("PasswordReset", "email=" + enc(email), cookie);
		String query = "/rest/login/v1/PasswordReset?resetRequest=1&email=" + enc(email) + "&otp=";
		String otp = mailedOtp(email);
		// The "x" prefix gives a wrong OTP, refused with 403 in the same session.
		assertEquals(403, server.call("GET", query + "x" + otp, null, null, false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]).status());
		assertEquals(email, json(server.call("GET", query + otp, null, null, false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3])).get("secsignid"));
		// the mailed link starts one login only
		assertEquals(403, server.call("GET", query + otp, null, null, false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]).status());
	}

	@Test
	void userDataGoesIntoTheProfileAndTheStatusToken() throws Exception {
		String email = "login-data@example.org";
		account(email, "login-Pw7");
		// Stores the first name, surname and mobile number for the account.
		json(call("POST", "/rest/boss/v1/UserData", "email=" + enc(email) + "&name=Lena&surname=Login&mobilenumber=4915100000002"));
		String jwt = (String) json(TestServer.get().call("GET", "/rest/boss/v1/UserStatus/" + email, null, null, true, JSON)).get("JWT");
		// The payload is the second dot-separated part of the JWT in Base64url. It is decoded and
		// read here without checking the signature.
		JsonObject user = JsonParser.parse(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8)).getJsonObject("user");
		assertEquals("Lena", user.getString("firstName"));
		assertEquals("registered", user.getString("status"));
		// The number stored through UserData must be the one MobilePhoneOnBoarding reports.
		assertEquals("4915100000002", json(TestServer.get().call("GET", "/rest/v2/MobilePhoneOnBoarding?secsignid=" + enc(email), null, null, true, JSON))
				.get("mobilephonenumber"));
		// the API's description: each of its resources loads (none of them describes itself further)
		TestServer.Response swagger = TestServer.get().call("GET", "/rest/boss/v1/Swagger", null, null, true, JSON);
		// The description must carry its base path and no "Cannot" text anywhere in it.
		assertTrue(swagger.body().contains("\"basePath\":\"/rest/boss/v1\"") && !swagger.body().contains("Cannot"), swagger.status() + " " + swagger.body());
	}

	@Test
	void phoneNumberChangeIsConfirmedBySmsOtpAndAnAuthSession() throws Exception {
		String email = "login-phone@example.org";
		account(email, "login-Pw1");
		// Start texts the OTP through the configured websms URL to the given number.
		json(call("POST", "/rest/v2/MobilePhoneOnBoarding/Start", "secsignid=" + enc(email) + "&mobilephonenumber=4915100000001"));
		JsonObject sms = websms.getReceived().get(websms.getReceived().size() - 1);
		assertEquals("4915100000001", sms.getJsonArray("recipientAddressList").getString(0));
		// The first run of six digits in the message is taken as the OTP.
		Matcher otp = Pattern.compile("(\\d{6})").matcher(sms.getString("messageContent"));
		assertTrue(otp.find(), sms.toString());
		String confirm = "secsignid=" + enc(email) + "&smsotp=";
		// A wrong OTP is still answered with 200, with otpvalid false rather than an error status.
		assertEquals(Boolean.FALSE, json(call("POST", "/rest/v2/MobilePhoneOnBoarding/Confirm", confirm + "x")).get("otpvalid"));
		Map<String, Object> confirmed = json(call("POST", "/rest/v2/MobilePhoneOnBoarding/Confirm", confirm + otp.group(1)));
		assertEquals(Boolean.TRUE, confirmed.get("otpvalid"));
		assertNotNull(confirmed.get("authsessionid"));
	}

	@Test
	void passwordTokenMustNameTheSecSignId() throws Exception {
		account("login-token@example.org", "login-Pw2");
		account("login-other@example.org", "login-Pw3");
		// The JWT of one account's status serves as its password token.
		String token = (String) json(TestServer.get().call("GET", "/rest/boss/v1/UserStatus/login-token@example.org", null, null, true, JSON)).get("JWT");
		String path = "/rest/v2/MobilePhoneOnBoarding?passwordtoken=" + enc(token) + "&secsignid=";
		// The token's own account is accepted. With no number stored, the answer is an empty
		// string.
		assertEquals("", json(TestServer.get().call("GET", path + "login-token%40example.org", null, null, true, JSON)).get("mobilephonenumber"));
		// The same token is refused with 403 for a different SecSign ID.
		assertEquals(403, TestServer.get().call("GET", path + "login-other%40example.org", null, null, true, JSON).status());
		// An "x" inserted before the token corrupts it, which also gives 403.
		assertEquals(403, TestServer.get().call("GET", path.replace("passwordtoken=", "passwordtoken=x") + "login-token%40example.org", null, null, true, JSON).status());
	}

	@Test
	void twoStepAuthStartsOnTheRightPassword() throws Exception {
		String email = "login-twostep@example.org";
		account(email, "login-Pw4");
		// A wrong password gives 401 and no JSON.
		assertEquals(401, call("POST", "/rest/boss/v1/TwoStepAuth", "secsignid=" + enc(email) + "&password=wrong").status());
		Map<String, Object> started = json(call("POST", "/rest/boss/v1/TwoStepAuth", "secsignid=" + enc(email) + "&password=login-Pw4"));
		assertEquals(Boolean.TRUE, started.get("pwdcorrect"));
		// without a mobile device the session is authenticated at once, and can no longer be cancelled
		Object id = started.get("authsessionid");
		Map<String, Object> state = json(TestServer.get().call("GET", "/rest/boss/v1/TwoStepAuth/" + id, null, null, true, JSON));
		// Read through Number because the parser's numeric type is not fixed here.
		assertEquals(3, ((Number) state.get("authsessionstate")).intValue(), state.toString());
		assertEquals(404, TestServer.get().call("DELETE", "/rest/boss/v1/TwoStepAuth/" + id, null, null, true, JSON).status());
	}

	@Test
	void oidcClientRedeemsTheCodeOfTheLoggedInUserForAVerifiedIdTokenAndUserInfo() throws Exception {
		TestServer server = TestServer.get();
		String redirect = "http://127.0.0.1/login-app/callback";
		account("login-oidc@example.org", "login-Pw8");
		try (Connection con = server.db.connect()) {
			// A configuration script line creates the user group that the client will be limited
			// to.
			ConfigScriptLine group = new ConfigScriptLine();
			group.setCommand("group login-oidc-users");
			new ConfigScriptImporter(null).importScripts(List.of(group), server.orgId, con);
			UserRole role = new UserRole();
			// Putting the user in that group is what lets the authorize step issue codes to them.
			// The second user later in the test is not a member.
			role.setUserGroupId(new UserGroupDao(RequestContext.getInstance(), null).getIdByName("login-oidc-users", server.orgId, con));
			role.setUserIdId(new SecPkiService().findSecSignId("login-oidc@example.org", server.orgId, true, con).getUserIdId());
			new UserGroupMemberManager(RequestContext.getInstance(), null).addMember(role, con);
		}
		// A claim with the fixed value "Login Org" under the name org. It is checked later in the
		// user info.
		Object claim = json(call("POST", "/rest/v1/OidcIDTokenClaim", "name=org&fixedattrname=Login+Org")).get("id");
		Object client = json(call("POST", "/rest/v1/OidcClient", "clientid=login-app&secret=s3cret&redirecturi=" + enc(redirect))).get("id");
		json(call("PUT", "/rest/v1/OidcClient/" + client, "clientid=login-app&secret=s3cret&redirecturi=" + enc(redirect) + "&oidcidtokenclaim=" + claim));
		// A PUT with update=groups limits the client to the group.
		json(call("PUT", "/rest/v1/OidcClient/" + client, "update=groups&groups=login-oidc-users"));
		String cookie = server.login("login-oidc@example.org", "login-Pw8");
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port
				+ "/OpenID_Authorize?client_id=login-app&state=xyz&nonce=n0nce&scope=openid&response_type=code&redirect_uri=" + enc(redirect)).openConnection();
		// Redirects are not followed so that the 303 and its Location header can be read.
		http.setInstanceFollowRedirects(false);
		http.setRequestProperty("Cookie", cookie);
		assertEquals(303, http.getResponseCode());
		String location = http.getHeaderField("Location");
		assertTrue(location.startsWith(redirect + "?") && location.contains("code=") && location.contains("state=xyz"), location);
		// The authorize step sets the browser's own cookie. Its name=value part is kept for ending
		// the session later.
		String browser = http.getHeaderField("Set-Cookie").split(";")[0];
		// a state with characters that a query reserves comes back to the client as it was sent
		http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port
				+ "/OpenID_Authorize?client_id=login-app&state=" + enc("a+b=") + "&scope=openid&response_type=code&redirect_uri=" + enc(redirect)).openConnection();
		http.setInstanceFollowRedirects(false);
		http.setRequestProperty("Cookie", cookie);
		// "a+b=" travels as "a%2Bb%3D" and must come back at the end of the Location encoded
		// exactly like that.
		assertTrue(http.getHeaderField("Location").endsWith("&state=" + enc("a+b=")), http.getHeaderField("Location"));

		// the client's back end: the metadata, the code for the tokens (once, with its secret), the key set, the user info
		JsonObject metadata = JsonParser.parse(server.call("GET", "/OpenID_Token/.well-known/openid-configuration", null, null, false).body());
		// The regex keeps the code parameter's value, so "...?code=abc&state=xyz" gives "abc".
		String redeem = "grant_type=authorization_code&client_id=login-app&redirect_uri=" + enc(redirect) + "&code=" + location.replaceAll(".*code=([^&]*).*", "$1");
		assertEquals(401, server.call("POST", "/OpenID_Token", "application/x-www-form-urlencoded", redeem + "&client_secret=wrong", false, JSON).status());
		JsonObject tokens = JsonParser.parse(server.call("POST", "/OpenID_Token", "application/x-www-form-urlencoded", redeem + "&client_secret=s3cret", false).body());
		// Redeeming the same code a second time, after the successful redemption, gives 400.
		assertEquals(400, server.call("POST", "/OpenID_Token", "application/x-www-form-urlencoded", redeem + "&client_secret=s3cret", false, JSON).status());
		IdToken idToken = new IdToken(tokens.getString("id_token"));
		// Only the path is kept, because requests go to the test server by path.
		String jwks = new URL(metadata.getString("jwks_uri")).getPath();
		// The ID token's RS256 signature must verify against the published key set.
		assertTrue(idToken.verify(List.of("RS256"), JsonParser.parse(server.call("GET", jwks, null, null, false).body()).getJsonArray("keys")), tokens.toString());
		assertEquals("login-oidc@example.org", idToken.getClaim("sub"));
		assertEquals("n0nce", idToken.getClaim("nonce"));
		assertEquals(metadata.getString("issuer"), idToken.getClaim("iss"));
		Map<String, Object> userInfo = json(server.call("GET", "/OpenID_UserInfo", null, null, false, "Authorization", "Bearer " + tokens.getString("access_token")));
		assertEquals("Login Org", userInfo.get("org"));
		// The ID token is not accepted as a bearer token for user info.
		assertEquals(401, server.call("GET", "/OpenID_UserInfo", null, null, false, "Authorization", "Bearer " + tokens.getString("id_token")).status());
		// a client whose token endpoint user logs in instead of a secret
		json(call("PUT", "/rest/v1/OidcClient/" + client, "clientid=login-app&groups=login-oidc-users&tokenendauthuserid=" + server.adminId + "&redirecturi=" + enc(redirect)));
		http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port
				+ "/OpenID_Authorize?client_id=login-app&scope=openid&response_type=code&redirect_uri=" + enc(redirect)).openConnection();
		http.setInstanceFollowRedirects(false);
		http.setRequestProperty("Cookie", cookie);
		// The code is the last parameter, so "code=.*" replaces it up to the end with the new
		// code.
		redeem = redeem.replaceAll("code=.*", "code=" + http.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1"));
		// With no secret and none of TestServer.call's flag set, the redemption gives 401.
		assertEquals(401, server.call("POST", "/OpenID_Token", "application/x-www-form-urlencoded", redeem + "&client_secret=", false, JSON).status());
		// The same request, sent with the flag set, is accepted.
		assertEquals(200, server.call("POST", "/OpenID_Token", "application/x-www-form-urlencoded", redeem, true, JSON).status());

		// the end of the session returns the browser to the client, logged out
		TestServer.Response ended = server.call("GET", "/OpenID_EndSession?post_logout_redirect_uri=" + enc(redirect), null, null, false, "Cookie", browser);
		assertEquals(303, ended.status());
		// Afterwards the root redirects (303), so that session no longer counts as logged in.
		assertTrue(server.call("GET", "/", null, null, false, "Cookie", browser).status() == 303);

		// a browser not yet logged in is led through the login back to the authorize step, which sends the code
		String authorize = "/OpenID_Authorize?client_id=login-app&state=st8&nonce=n1&scope=openid&response_type=code&redirect_uri=" + enc(redirect);
		// loginAtAuthorize follows the login through and returns where the authorize step then
		// sends the browser.
		location = loginAtAuthorize(authorize, "login-oidc@example.org", "login-Pw8");
		assertTrue(location.startsWith(redirect + "?code=") && location.endsWith("&state=st8"), location);
		tokens = JsonParser.parse(server.call("POST", "/OpenID_Token", "application/x-www-form-urlencoded",
				redeem.replaceAll("code=.*", "code=" + location.replaceAll(".*code=([^&]*).*", "$1")), true, JSON).body());
		assertEquals("n1", new IdToken(tokens.getString("id_token")).getClaim("nonce"));
		// This account is not in the group, so the client must not receive a code for it.
		account("login-oidc-out@example.org", "login-Pw9");
		location = loginAtAuthorize(authorize, "login-oidc-out@example.org", "login-Pw9");
		// A null Location is accepted too, as well as one without a code.
		assertTrue(location == null || !location.contains("code="), location);
	}

	/** Where the authorize step sends a browser without cookies once it has logged in on the login page it was sent to. */
	private static String loginAtAuthorize(String authorize, String user, String password) throws Exception {
		TestServer server = TestServer.get();
		// The first request carries no cookies. Reading its Location header sends it, and that
		// header is a path on this server.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + authorize).openConnection();
		http.setInstanceFollowRedirects(false);
		http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + http.getHeaderField("Location")).openConnection();
		http.setInstanceFollowRedirects(false);
		// Opening the login page starts the session whose cookie the login steps use.
		String cookie = http.getHeaderField("Set-Cookie").split(";")[0];
		cookie = server.loginStep("Username", "username=" + enc(user), cookie)[0];
		// The password step's sendredirect leads back to the authorize request.
		String back = JsonParser.parse(server.loginStep("Password", "password=" + password, cookie)[1]).getString("sendredirect");
		http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + back).openConnection();
		http.setInstanceFollowRedirects(false);
		http.setRequestProperty("Cookie", cookie);
		// The authorize step, now with the logged-in cookie, names the client redirect in its
		// Location.
		return http.getHeaderField("Location");
	}

	@Test
	void ldapPasswordLoginIsRefusedWithoutTheLicence() throws Exception {
		TestServer server = TestServer.get();
		// An in-memory directory. The entry added next has the password "loupw".
		InMemoryDirectoryServer ldap = LdapClientTest.startLdapServer();
		ldap.add("dn: cn=Lou Login,ou=people," + LdapClientTest.BASE, "objectClass: user", "objectClass: person", "cn: Lou Login",
				"sAMAccountName: login-lou", "sn: Login", "mail: login-lou@example.com", "userPassword: loupw");
		ExtLdapDir dir = new ExtLdapDir();
		dir.setOrgId(server.orgId);
		dir.setActive(true);
		dir.setName("login-corp");
		dir.setServerUrl("ldap://127.0.0.1:" + ldap.getListenPort());
		dir.setAdminAccount("cn=admin," + LdapClientTest.BASE);
		dir.setAdminPassword("secret");
		dir.setUserBaseDn(LdapClientTest.BASE);
		dir.setMailAttributeName("mail");
		dir.setUseCases("3");
		try (Connection con = server.db.connect()) {
			new ExtLdapDirDao(null, null).insert(dir, con);
		}
		try {
			String[] user = server.loginStep("Username", "username=login-lou", null);
			// The user name step's answer names the directory that knows the user.
			assertTrue(user[1].contains("login-corp"), user[1]);
			// the directory takes the password, but without a licence for password log-ins the step refuses it
			String refused = assertThrows(IllegalStateException.class,
					() -> server.loginStep("Password", "ldapId=" + dir.getId() + "&username=login-lou&password=loupw", user[0])).getMessage();
			assertTrue(refused.contains("usrpwdinvalid"), refused);
			// The refused password must leave the session not logged in, so the root redirects.
			assertEquals(303, server.call("GET", "/", null, null, false, "Cookie", user[0]).status());
		} finally {
			// The directory is switched off and saved again, so later user name steps do not go to
			// it, and the in-memory server is shut down.
			dir.setActive(false);
			try (Connection con = server.db.connect()) {
				new ExtLdapDirDao(null, null).update(dir, con);
			}
			ldap.shutDown(true);
		}
	}

	@Test
	void licensedAndSwitchedOffResourcesRefuse() throws Exception {
		TestServer server = TestServer.get();
		// Answered with 503 for this request.
		assertEquals(503, server.call("GET", "/rest/v2/OTP?secsignid=admin&email=login-otp%40example.org", null, null, true, JSON).status());
		account("login-mailotp@example.org", "login-Pw5");
		// The user name is already URL-encoded in the form.
		String cookie = server.loginStep("Username", "username=login-mailotp%40example.org", null)[0];
		TestServer.Response mailOtp = server.call("GET", "/rest/login/v1/MailOtp", null, null, false, "Cookie", cookie, JSON[0], JSON[1], JSON[2], JSON[3]);
		// without the licence no session is led to the e-mail OTP step, so the step refuses it
		assertTrue(mailOtp.body().contains("mail_otp_with_pw is not allowed"), mailOtp.body());
		// The SAML login's method list is refused with 403.
		assertEquals(403, server.call("GET", "/rest/v1/SAMLLogin/authmethods", null, null, true, JSON).status());
	}
}
