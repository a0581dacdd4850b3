package seltato;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.interfaces.RSAPrivateCrtKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import welroren.bo.Org;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserRole;

/**
 * The server as ServerStart starts it, once for the test run, on a free port with a database of its
 * own, and the org "test" with an administrator: a PIN account in the group SysAdmin, which is granted
 * every data process. Its REST calls log in by HTTP basic authentication.
 */
final class TestServer {

	static final String ADMIN = "admin";
	static final String ADMIN_PIN = "admin-pin";

	private static TestServer instance;

	final TestDatabase db;
	final int port;
	/** The port of the plain HTTP listener, which this configuration switches on. */
	final int plainHttpPort;
	/** The threads that the start set going. */
	final Set<Thread> started = new HashSet<>();
	private final RequestContext context;
	/** The mails the server sent, each its recipients, a line break and its content; see mails(). */
	private List<String> mails;
	private int smtpPort;
	final Long orgId;
	final Long adminId;

	/**
	 * The base of the tests of the running server as a portal server: before each test its service is
	 * a portal service (portal), after it the one it had (service) again.
	 */
	abstract static class AsPortalServer {
		TestServer server;
		SecPkiService service;
		S3Config portal;

		@BeforeEach
		void becomePortalServer() throws Exception {
			server = TestServer.get();
			service = RequestContext.getInstance().getService();
			portal = new S3Config(RequestContext.getInstance().getConfig());
			RequestContext.getInstance().setService(portal);
		}

		@AfterEach
		void restoreService() {
			RequestContext.getInstance().setService(service);
		}
	}

	/** A response: its status, its body as text and the place it redirects to, if any. */
	record Response(int status, String body, String location) {
		Response(int status, String body) {
			this(status, body, null);
		}
	}

	/** The running server, started on first use; its request context is made the current one again. */
	static synchronized TestServer get() throws Exception {
		if (instance == null)
			instance = new TestServer();
		RequestContext.setInstance(instance.context);
		return instance;
	}

	/** A port of this machine that is free now. */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private TestServer() throws Exception {
		db = new TestDatabase();
		port = freePort();
		plainHttpPort = freePort();
		Properties p = new Properties();
		try (InputStream in = ServerStart.class.getClassLoader().getResourceAsStream("secsignid.properties")) {
			p.load(in);
		}
		p.setProperty("server.port", String.valueOf(port));
		p.setProperty("plainhttp.port", String.valueOf(plainHttpPort));
		p.setProperty("db.secpkidb.url", db.getUrl());
		p.setProperty("log.file.active", "false"); // the tests log to standard error
		Path file = Files.createTempFile("secsignid", ".properties");
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			p.store(out, null);
		}
		RequestContext ctx;
		try (Connection con = db.connect()) {
			ctx = new RequestContext(ConfigProperties.load(file.toString()));
			Org org = new Org();
			org.setShortName("test");
			new OrgDao(ctx, null).insert(org, con);
			orgId = org.getId();
			RequestContext.setInstance(ctx);
			adminId = addPinUser(ADMIN, ADMIN_PIN, con);
			ConfigScriptImporter script = new ConfigScriptImporter(null);
			ConfigScriptLine group = new ConfigScriptLine();
			group.setCommand("group SysAdmin");
			ConfigScriptLine grant = new ConfigScriptLine();
			grant.setCommand("grant welroren SysAdmin");
			script.importScripts(List.of(group, grant), orgId, con);
			UserRole role = new UserRole();
			role.setUserGroupId(new UserGroupDao(ctx, null).getIdByName("SysAdmin", orgId, con));
			role.setUserIdId(adminId);
			new AbstractDao<UserRole>(ctx, null) {
				@Override
				protected UserRole create() {
					return new UserRole();
				}
			}.insert(role, con);
		}
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServerStart.start(ConfigProperties.load(file.toString()));
		context = RequestContext.getInstance();
		started.addAll(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
	}

	/**
	 * The mails the server sends from now on: an SMTP server of this program, started on first use,
	 * receives them (the mail settings are pointed at it on each call); each is its recipients, a line
	 * break and its content.
	 */
	synchronized List<String> mails() throws Exception {
		if (mails == null) {
			mails = new CopyOnWriteArrayList<>();
			smtpPort = startSmtp(3, new MailStore(collector(mails, StandardCharsets.UTF_8)), "server.test", context, null);
		}
		context.getConfig().set("mail.smtp.port", String.valueOf(smtpPort));
		context.getConfig().set("mail.sender.address", "server@example.org");
		return mails;
	}

	/**
	 * Starts an SMTP server of this program on a free port of 127.0.0.1 with the store (taking the
	 * addresses allowed, or all where null) and waits until it accepts connections; returns its port.
	 */
	static int startSmtp(int maxRecipients, MailStore store, String domainName, RequestContext context, HashSet<InetAddress> allowed) throws Exception {
		int port = freePort();
		SmtpServer smtp = new SmtpServer(port, 5, "127.0.0.1", maxRecipients, store, domainName, context, allowed);
		smtp.setDaemon(true);
		smtp.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return port;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("The SMTP server did not start");
	}

	/** A mail handler that adds each mail it receives to the list: its recipients, a line break and its content in the charset. */
	static MailHandler collector(List<String> mails, Charset charset) {
		return new MailHandler() {
			@Override
			public void onMailReceived(String from, Long userID, String[] to, byte[] content, Connection conn) {
				mails.add(String.join(",", to) + "\n" + new String(content, charset));
			}

			@Override
			public Long authenticateSmtpUser(String userName, String password, Connection conn) {
				return null;
			}
		};
	}

	/**
	 * A SecSign ID of the org "test" whose user also has a PIN account (user type 4), so that it logs in
	 * to REST calls by HTTP basic authentication with its name and PIN; returns its user ID.
	 */
	Long addPinUser(String userName, String pinValue, Connection con) throws Exception {
		RequestContext ctx = RequestContext.getInstance();
		SecPkiService service = new SecPkiService();
		service.createSecSignId(userName, orgId, new IdProfile(), false, null, false, null, true, null, con);
		Long userIdId = service.findSecSignId(userName, orgId, true, con).getUserIdId();
		try (PreparedStatement stmt = con.prepareStatement("UPDATE UserId SET userIdTypeId = 4 WHERE UserIdId = ?")) {
			stmt.setLong(1, userIdId);
			stmt.executeUpdate();
		}
		Pin pin = new Pin();
		pin.setAttribute("userName", userName);
		pin.setPinValue(pinValue);
		pin.setUserId(userIdId);
		new PinAccountService(ctx, null).insert(pin, con);
		return userIdId;
	}

	/**
	 * An active remote signature provider of the type in the org "test", with a soft sign unit of its
	 * own (a new key and certificate, CN the provider's name); the unit is stored, the provider not yet.
	 */
	RemoteSigProv remoteProvider(String name, long type, Connection con) throws Exception {
		PkiTestKeys keys = new PkiTestKeys("CN=" + name);
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) keys.privateKey;
		SoftSignUnit unit = new SoftSignUnit();
		unit.setOrgId(orgId);
		unit.setAttribute("privateKey", new RsaPrivateKey(key.getModulus(), key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ()));
		unit.setAttribute("certificate", keys.certificate.getEncoded());
		new SigningUnitFactory(RequestContext.getInstance(), null).insert(unit, con);
		RemoteSigProv provider = new RemoteSigProv();
		provider.setOrgId(orgId);
		provider.setName(name);
		provider.setActive(true);
		provider.setRemSigProvTypeId(type);
		provider.setSignUnitId(unit.getId());
		return provider;
	}

	/**
	 * An HTTP request to the server as the administrator (or anonymously where admin is false), with
	 * the further headers given as name, value pairs.
	 */
	Response call(String method, String path, String contentType, String body, boolean admin, String... headers) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		http.setRequestMethod(method);
		http.setInstanceFollowRedirects(false);
		for (int i = 0; i + 1 < headers.length; i += 2)
			http.setRequestProperty(headers[i], headers[i + 1]);
		if (admin)
			http.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((ADMIN + ":" + ADMIN_PIN).getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = http.getResponseCode();
		InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null)
			try (in) {
				in.transferTo(bytes);
			}
		return new Response(status, bytes.toString(StandardCharsets.UTF_8), http.getHeaderField("Location"));
	}

	/**
	 * A browser session of a new user with a password, member of the group (SysAdmin if null, else
	 * a new group granted the data process): its session cookie.
	 */
	String browserUser(String userName, String grantedProcess) throws Exception {
		try (Connection con = db.connect()) {
			SecPkiService service = new SecPkiService();
			service.createSecSignId(userName, orgId, null, true, null, false, null, true, null, con);
			welroren.mobile.bo.SecSignID user = service.findSecSignId(userName, orgId, true, con);
			new SecSignIdDao(context, null).updatePassword(user, userName + "-secret", con);
			String group = "SysAdmin";
			if (grantedProcess != null) {
				group = userName + "-group";
				ConfigScriptLine create = new ConfigScriptLine(), grant = new ConfigScriptLine();
				create.setCommand("group " + group);
				grant.setCommand("grant " + grantedProcess + " " + group);
				new ConfigScriptImporter(null).importScripts(List.of(create, grant), orgId, con);
			}
			UserRole role = new UserRole();
			role.setUserGroupId(new UserGroupDao(context, null).getIdByName(group, orgId, con));
			role.setUserIdId(user.getUserIdId());
			new UserGroupMemberManager(context, null).addMember(role, con);
		}
		return login(userName, userName + "-secret");
	}

	/** A page as a browser gets it in the session of the cookie; it must be answered with 200. */
	String page(String cookie, String path) throws Exception {
		Response page = call("GET", path, null, null, false, "Cookie", cookie, "Accept", "text/html");
		if (page.status() != 200)
			throw new IllegalStateException(path + " answered " + page.status() + ": " + page.body());
		return page.body();
	}

	/**
	 * Posts the page's form whose tag holds the text (its action or id) to the path as a browser does:
	 * its hidden fields and the fields given as name, value pairs, url-encoded; a redirect that answers
	 * it is followed as a browser does.
	 */
	Response submit(String cookie, String page, String tag, String path, String... fields) throws Exception {
		java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form[^>]*" + java.util.regex.Pattern.quote(tag)
				+ "[^>]*>(.*?)</form>", java.util.regex.Pattern.DOTALL).matcher(page);
		if (!form.find())
			throw new IllegalStateException("No form " + tag + ": " + page);
		StringBuilder body = new StringBuilder();
		java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.group(1));
		while (hidden.find())
			body.append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8)).append('&');
		for (int i = 0; i + 1 < fields.length; i += 2)
			body.append(fields[i]).append('=').append(java.net.URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8)).append('&');
		Response answer = call("POST", path, "application/x-www-form-urlencoded", body.toString(), false, "Cookie", cookie, "Accept", "text/html");
		return answer.status() == 303 ? new Response(200, page(cookie, answer.location())) : answer;
	}

	/**
	 * Posts the form whose tag holds the text (its action or class) on the page at the path as a browser
	 * builds it: its fields in their order with the values that the page shows (boxes ticked as shown,
	 * the selected or else the first option, an empty file input as a part with filename=""), the fields
	 * given as name, value pairs set to the value (a box: ticked, or unticked where the value is null),
	 * url-encoded or as multipart/form-data as its enctype says. A redirect is followed as a browser
	 * follows it.
	 */
	Response post(String cookie, String path, String tag, String... changes) throws Exception {
		String page = page(cookie, path);
		java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form([^>]*" + java.util.regex.Pattern.quote(tag) + "[^>]*)>(.*?)</form>",
				java.util.regex.Pattern.DOTALL).matcher(page);
		if (!form.find())
			throw new IllegalStateException("No form " + tag + ": " + page);
		java.util.Map<String, String> changed = new java.util.HashMap<>();
		for (int i = 0; i + 1 < changes.length; i += 2)
			changed.put(changes[i], changes[i + 1]);
		boolean multipart = form.group(1).contains("multipart/form-data");
		String boundary = "----browser";
		StringBuilder body = new StringBuilder();
		java.util.regex.Matcher field = java.util.regex.Pattern.compile("<input([^>]*)>|<select([^>]*)>(.*?)</select>", java.util.regex.Pattern.DOTALL)
				.matcher(form.group(2));
		while (field.find()) {
			String attributes = field.group(1) != null ? field.group(1) : field.group(2);
			String name = attribute(attributes, "name"), type = attribute(attributes, "type"), value = attribute(attributes, "value");
			if (name == null)
				continue;
			if (field.group(3) != null) {
				java.util.regex.Matcher option = java.util.regex.Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(field.group(3));
				for (value = null; option.find();)
					if (value == null || option.group(2) != null)
						value = option.group(1);
			}
			boolean checkbox = "checkbox".equals(type), change = changed.containsKey(name);
			String given = changed.remove(name);
			if (checkbox ? !(change ? given != null : attributes.matches("(?s).*\\schecked\\b.*")) : change && given == null)
				continue;
			if (change && !checkbox)
				value = given;
			if (value == null)
				value = checkbox ? "on" : "";
			value = value.replace("&#37;", "%").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			if (!multipart)
				body.append(name).append('=').append(java.net.URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
			else if ("file".equals(type))
				body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name)
						.append("\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n");
			else
				body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n").append(value).append("\r\n");
		}
		if (!changed.isEmpty())
			throw new IllegalStateException("The form " + tag + " has no field " + changed.keySet());
		if (multipart)
			body.append("--").append(boundary).append("--\r\n");
		String action = attribute(form.group(1), "action");
		Response answer = call("POST", action != null ? action : path, multipart ? "multipart/form-data; boundary=" + boundary
				: "application/x-www-form-urlencoded", body.toString(), false, "Cookie", cookie, "Accept", "text/html");
		return answer.status() == 303 ? new Response(200, page(cookie, answer.location())) : answer;
	}

	private static String attribute(String tag, String name) {
		java.util.regex.Matcher value = java.util.regex.Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
		return value.find() ? value.group(1) : null;
	}

	/**
	 * Logs the user in through the dashboard's login steps as a browser does: the user name, then the
	 * password. Returns the session cookie (name=value) for the calls of that user.
	 */
	String login(String userName, String password) throws Exception {
		String cookie = loginStep("Username", "username=" + userName, null)[0];
		loginStep("Password", "password=" + password, cookie);
		return cookie;
	}

	/**
	 * One login step (POST /rest/login/v1/step with the form, JSON answer) in the session of the
	 * cookie, if any: the session cookie and the answer; a step that reports an error throws.
	 */
	String[] loginStep(String step, String form, String cookie) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rest/login/v1/" + step).openConnection();
		http.setRequestMethod("POST");
		http.setRequestProperty("Accept", "application/json");
		if (cookie != null)
			http.setRequestProperty("Cookie", cookie);
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (body.contains("usrpwdinvalid") || body.contains("errormsg"))
			throw new IllegalStateException("Login step " + step + " failed: " + body);
		for (String set : http.getHeaderFields().getOrDefault("Set-Cookie", List.of()))
			if (set.startsWith("secsign-server-session-id="))
				cookie = set.substring(0, set.indexOf(';'));
		return new String[] { cookie, body };
	}
}
