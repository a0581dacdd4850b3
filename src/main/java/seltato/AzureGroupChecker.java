/*
 * Queries the Microsoft Graph API for the users and groups of one tenant. Each public query builds
 * a Graph path and goes through call or values, then sendRequest, which adds the bearer token,
 * then send, which runs the HTTP exchange. The token is cached in accessToken, so one instance
 * keeps using the same token. If no token was given, getAccessToken fetches one by client
 * credentials on first use. Any status of 400 or above becomes a ServiceException that carries the
 * status.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import welroren.user.bo.IdProfile;

/**
 * Client of the Microsoft Graph API for the users and groups of an Azure AD tenant. It uses the
 * access token of the user's OIDC login when one is given, else an app token of the client
 * credentials. The Graph and login URLs come from azure.graph.url and azure.login.url.
 */
public class AzureGroupChecker implements AuthListener {

	protected final ConnectionSettings connectionSettings;
	protected final boolean debug;
	private final String tenant;
	private final String clientId;
	private final String clientSecret;
	/**
	 * This holds the OIDC login's token or a lazily fetched app token. Nothing here refreshes it
	 * once it is set.
	 */
	private String accessToken;

	public AzureGroupChecker(String tenant, ConnectionSettings connectionSettings, String clientId, String clientSecret,
			OidcTokenResponse tokenResponse, boolean debug) {
		this.tenant = tenant;
		this.connectionSettings = connectionSettings;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.accessToken = tokenResponse != null ? tokenResponse.getAccessToken() : null;
		this.debug = debug;
	}

	private static String setting(String key, String defaultValue) {
		RequestContext context = RequestContext.getInstance();
		// Without a request context on the thread, the built-in defaults apply.
		return context == null ? defaultValue : context.getConfig().get(key, defaultValue);
	}

	private static String graphUrl(String path) {
		return setting("azure.graph.url", "https://graph.microsoft.com") + "/v1.0" + path;
	}

	private static String encode(String value) {
		// URLEncoder writes a space as '+' in form style; turning it into %20 keeps spaces literal
		// in paths and filters. For example, "eq 'A'" becomes "eq%20%27A%27".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** The query part that limits the answer to the given properties. */
	public static String selectProperties(String[] properties) {
		// The names are not encoded. For example, {"id","mail"} gives "$select=id,mail".
		return "$select=" + String.join(",", properties);
	}

	protected String getAccessToken() {
		// A failed fetch is only logged and leaves the token null. The next request then tries
		// again, and sendRequest throws if it is still null.
		if (accessToken == null) {
			try {
				String body = "grant_type=client_credentials&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret)
						+ "&scope=" + encode(setting("azure.graph.url", "https://graph.microsoft.com") + "/.default");
				// This uses send directly, because the token request itself carries no bearer
				// header.
				HttpResponse response = send(setting("azure.login.url", "https://login.microsoftonline.com") + "/" + encode(tenant)
						+ "/oauth2/v2.0/token", "POST", new HashMap<>(), body.getBytes(StandardCharsets.UTF_8),
						"application/x-www-form-urlencoded");
				accessToken = JsonParser.parse(response.getBody()).getString("access_token");
			} catch (IOException | ServiceException | JsonParseException e) {
				Log.error(e, "Cannot get a Graph API token for tenant '" + tenant + "'");
			}
		}
		return accessToken;
	}

	protected HttpResponse sendRequest(String url, String method, Map<String, String> headers, byte[] body, String contentType,
			boolean provideTls) throws ServiceException, IOException {
		// The caller's headers go in first, so the bearer header set below replaces any
		// Authorization header they hold.
		Map<String, String> all = new HashMap<>();
		if (headers != null)
			all.putAll(headers);
		String token = getAccessToken();
		if (token == null)
			throw new ServiceException("No Graph API token for tenant '" + tenant + "'", null);
		all.put("Authorization", "Bearer " + token);
		return send(url, method, all, body, contentType);
	}

	private HttpResponse send(String url, String method, Map<String, String> headers, byte[] body, String contentType)
			throws ServiceException, IOException {
		Proxy proxy = Proxy.NO_PROXY;
		// A proxy is used only when the settings name a host; otherwise the connection goes
		// direct.
		if (connectionSettings != null && connectionSettings.getProxyHost() != null)
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(connectionSettings.getProxyHost(), connectionSettings.getProxyPort()));
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
		// The settings' TLS context applies only to HTTPS and only when settings exist; otherwise
		// the JDK default socket factory stays.
		if (con instanceof HttpsURLConnection && connectionSettings != null) {
			try {
				((HttpsURLConnection) con).setSSLSocketFactory(connectionSettings.getSslContext().getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new ServiceException("Cannot set up TLS for " + url, e);
			}
		}
		con.setRequestMethod(method);
		headers.forEach(con::setRequestProperty);
		if (body != null) {
			con.setDoOutput(true);
			// This is set after the caller's headers, so it overrides any Content-Type among them.
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}
		}
		int status = con.getResponseCode();
		// For an error status HttpURLConnection throws from getInputStream, so the error stream is
		// read instead. That stream may be null, hence the check below.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		if (in != null) {
			try (in) {
				in.transferTo(data);
			}
		}
		if (debug)
			Log.debug("Graph API " + method + " " + url + ": " + status);
		// The error body goes into the message, and the status stays in the exception, where
		// findProfile reads it to detect 404.
		if (status >= 400)
			throw new ServiceException(status, "Graph API " + method + " " + url + " failed with status " + status + ": "
					+ data.toString(StandardCharsets.UTF_8));
		return new HttpResponse(data.toByteArray(), url);
	}

	private JsonObject call(String method, String path, String json, Map<String, String> headers)
			throws ServiceException, ParseException {
		try {
			HttpResponse response = sendRequest(graphUrl(path), method, headers,
					json == null ? null : json.getBytes(StandardCharsets.UTF_8), "application/json", true);
			// An IOException becomes a ServiceException without a status, and bad JSON becomes a
			// ParseException at offset 0.
			return JsonParser.parse(response.getBody());
		} catch (IOException e) {
			throw new ServiceException("Cannot reach the Graph API: " + e.getMessage(), e);
		} catch (JsonParseException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	private JsonArray values(String path, Map<String, String> headers) throws ServiceException, ParseException {
		// Collection answers put their items under "value"; when it is missing, an empty array is
		// returned.
		JsonArray values = call("GET", path, null, headers).getJsonArray("value");
		return values == null ? new JsonArray() : values;
	}

	private static String quote(String value) {
		// This builds an OData string literal by doubling each single quote. For example, O'Neil
		// becomes 'O''Neil'.
		return "'" + value.replace("'", "''") + "'";
	}

	public IdProfile getProfile(String userName) throws ServiceException, ParseException {
		JsonObject user = call("GET", "/users/" + encode(userName) + "?" + selectProperties(new String[] { "id", "givenName",
				"surname", "department", "mail", "userPrincipalName", "onPremisesSecurityIdentifier" }), null, null);
		IdProfile profile = new IdProfile();
		profile.setFirstName(user.getString("givenName"));
		profile.setLastName(user.getString("surname"));
		profile.setDepartment(user.getString("department"));
		profile.setEmailAddress(user.getString("mail"));
		profile.setUserPrincipalName(user.getString("userPrincipalName"));
		// The Graph object id is stored as the GUID, and the on-premises SID as the SID.
		profile.setAdObjectGUID(user.getString("id"));
		profile.setAdObjectSid(user.getString("onPremisesSecurityIdentifier"));
		return profile;
	}

	/** The profile of the user, or null if the tenant has no such user. */
	public IdProfile findProfile(String userName) throws ServiceException, ParseException {
		try {
			return getProfile(userName);
		} catch (ServiceException e) {
			// Only a 404 maps to null; other statuses and connection errors still propagate.
			if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
				return null;
			throw e;
		}
	}

	public String[] findEmailsStartingWith(String prefix) throws ServiceException, ParseException {
		List<String> mails = new ArrayList<>();
		// The whole filter expression is encoded as one value. Users without a mail property are
		// skipped.
		for (Object user : values("/users?$filter=" + encode("startswith(mail," + quote(prefix) + ")") + "&$select=mail", null)) {
			String mail = ((JsonObject) user).getString("mail");
			if (mail != null)
				mails.add(mail);
		}
		return mails.toArray(new String[0]);
	}

	/** The id of the group with that display name; GraphApiException with code 2 if none. */
	public String findGroupId(String groupName) throws ServiceException, ParseException, GraphApiException {
		JsonArray groups = values("/groups?$filter=" + encode("displayName eq " + quote(groupName)) + "&$select=id", null);
		// When several groups share the display name, the first one in the answer is taken.
		if (groups.isEmpty())
			throw new GraphApiException("No group '" + groupName + "' in the tenant", 2);
		return groups.getJsonObject(0).getString("id");
	}

	public String getGroupId(String groupName) throws ServiceException, ParseException, GraphApiException {
		return findGroupId(groupName);
	}

	public boolean isUserInGroup(String userName, String groupId) throws ServiceException, ParseException {
		// checkMemberGroups answers with those of the given ids the user belongs to, so membership
		// holds exactly when groupId comes back.
		JsonArray found = call("POST", "/users/" + encode(userName) + "/checkMemberGroups", "{\"groupIds\":[\"" + groupId + "\"]}", null)
				.getJsonArray("value");
		return found != null && found.contains(groupId);
	}

	public String[] getMemberGroupIds(String userName) throws ServiceException, ParseException {
		// Passing false asks for all of the user's groups, not only security groups.
		JsonArray ids = call("POST", "/users/" + encode(userName) + "/getMemberGroups", "{\"securityEnabledOnly\":false}", null)
				.getJsonArray("value");
		return ids == null ? new String[0] : ids.toStringList().toArray(new String[0]);
	}

	public JsonArray listGroups(String prefix, String[] properties) throws ServiceException, ParseException {
		return values("/groups?$filter=" + encode("startswith(displayName," + quote(prefix) + ")") + "&" + selectProperties(properties), null);
	}

	public JsonArray searchGroups(String search, String... properties) throws ServiceException, ParseException {
		// Graph accepts $search only with the header ConsistencyLevel: eventual. Double quotes are
		// stripped because the term is itself quoted. For example, Sales becomes
		// "displayName:Sales".
		return values("/groups?$search=" + encode("\"displayName:" + search.replace("\"", "") + "\"") + "&" + selectProperties(properties),
				Map.of("ConsistencyLevel", "eventual"));
	}

	/** The members of the group; with transitive also the members of its nested groups. */
	public JsonArray listGroupMembers(String groupId, boolean transitive, String select) throws ServiceException, ParseException {
		// The select argument is used as the whole query part without encoding, for example the
		// output of selectProperties.
		return values("/groups/" + encode(groupId) + (transitive ? "/transitiveMembers" : "/members") + "?" + select, null);
	}
}
