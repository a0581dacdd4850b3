package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Microsoft Graph API and its token endpoint (not the real service): an in-memory
 * tenant on 127.0.0.1 with the users and groups that addUser/addGroup put in. It answers the calls
 * of AzureGroupChecker: client-credentials token, user by name, users and groups by prefix or
 * display name, group search, member groups of a user and members of a group, and the lists of all
 * users and groups that GraphApiPermissionTests reads; calls that need a permission grant() left out
 * answer 403. Point azure.graph.url
 * and azure.login.url at http://127.0.0.1:&lt;port&gt;. Run alone with {@code java seltato.GraphApiServer <port>}.
 */
public class GraphApiServer {

	private final HttpServer server;
	private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	private final Map<String, String> groupNames = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
	/** The application permissions the tenant grants the app; null grants all. */
	private volatile Set<String> granted;

	public GraphApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** Adds a user under its userPrincipalName with the given Graph properties (mail, givenName, ...). */
	public void addUser(String userPrincipalName, Map<String, String> properties) {
		Map<String, String> user = new ConcurrentHashMap<>(properties);
		user.put("userPrincipalName", userPrincipalName);
		user.putIfAbsent("id", "user-" + users.size());
		users.put(userPrincipalName, user);
	}

	/** Grants the app only these application permissions, e.g. User.Read.All; the calls that need another answer 403. */
	public void grant(String... permissions) {
		granted = Set.of(permissions);
	}

	public String addGroup(String displayName, String... userPrincipalNames) {
		String id = "group-" + groupNames.size();
		groupNames.put(id, displayName);
		members.put(id, Set.of(userPrincipalNames));
		return id;
	}

	private static String json(Map<String, String> object) {
		List<String> fields = new ArrayList<>();
		object.forEach((k, v) -> fields.add("\"" + k + "\":\"" + v.replace("\"", "\\\"") + "\""));
		return "{" + String.join(",", fields) + "}";
	}

	private static String values(List<String> items) {
		return "{\"value\":[" + String.join(",", items) + "]}";
	}

	private static String quoted(Matcher m) {
		return m.group(1).replace("''", "'");
	}

	private List<String> groupsWhere(java.util.function.Predicate<String> nameTest) {
		List<String> found = new ArrayList<>();
		groupNames.forEach((id, name) -> {
			if (nameTest.test(name))
				found.add(json(Map.of("id", id, "displayName", name)));
		});
		return found;
	}

	private List<String> groupsOf(String user) {
		List<String> ids = new ArrayList<>();
		members.forEach((id, names) -> {
			if (names.contains(user))
				ids.add("\"" + id + "\"");
		});
		return ids;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery() == null ? "" : URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = null;
		int status = 404;
		Matcher m;
		if (path.endsWith("/oauth2/v2.0/token")) {
			if (body.contains("grant_type=client_credentials"))
				answer = "{\"access_token\":\"app-token\",\"token_type\":\"Bearer\"}";
		} else if (!"Bearer app-token".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (granted != null && !granted.contains(path.startsWith("/v1.0/groups") ? "Group.Read.All" : "User.Read.All")) {
			status = 403;
		} else if ((m = Pattern.compile("/v1.0/users/([^/]+)/checkMemberGroups").matcher(path)).matches()) {
			List<String> asked = new ArrayList<>();
			for (String id : groupsOf(m.group(1)))
				if (body.contains(id))
					asked.add(id);
			answer = values(asked);
		} else if ((m = Pattern.compile("/v1.0/users/([^/]+)/getMemberGroups").matcher(path)).matches()) {
			answer = values(groupsOf(m.group(1)));
		} else if ((m = Pattern.compile("/v1.0/users/([^/]+)").matcher(path)).matches()) {
			answer = users.containsKey(m.group(1)) ? json(users.get(m.group(1))) : null;
		} else if (path.equals("/v1.0/users")) {
			m = Pattern.compile("startswith\\(mail,'(.*)'\\)").matcher(query);
			String prefix = m.find() ? quoted(m) : "";
			List<String> found = new ArrayList<>();
			users.values().stream().filter(u -> prefix.isEmpty() || u.getOrDefault("mail", "").startsWith(prefix)).forEach(u -> found.add(json(u)));
			answer = values(found);
		} else if ((m = Pattern.compile("/v1.0/groups/([^/]+)/(transitiveMembers|members)").matcher(path)).matches() && members.containsKey(m.group(1))) {
			List<String> found = new ArrayList<>();
			members.get(m.group(1)).forEach(u -> found.add(json(users.getOrDefault(u, Map.of("userPrincipalName", u)))));
			answer = values(found);
		} else if (path.equals("/v1.0/groups")) {
			Matcher eq = Pattern.compile("displayName eq '(.*)'").matcher(query);
			Matcher start = Pattern.compile("startswith\\(displayName,'(.*)'\\)").matcher(query);
			Matcher search = Pattern.compile("\\$search=\"displayName:([^\"]*)\"").matcher(query);
			if (eq.find()) {
				String name = quoted(eq);
				answer = values(groupsWhere(name::equals));
			} else if (start.find()) {
				String prefix = quoted(start);
				answer = values(groupsWhere(n -> n.startsWith(prefix)));
			} else if (search.find()) {
				String word = search.group(1).toLowerCase();
				answer = values(groupsWhere(n -> n.toLowerCase().contains(word)));
			} else {
				answer = values(groupsWhere(n -> true));
			}
		}
		byte[] out = (answer == null ? "{\"error\":{\"code\":\"Request_ResourceNotFound\"}}" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? status : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	public static void main(String[] args) throws IOException {
		new GraphApiServer(Integer.parseInt(args[0]));
	}
}
