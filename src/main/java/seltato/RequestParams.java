package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP request as it came in: the request line, the headers, the body, and the parameters of the
 * query string and of a form or multipart body. Header names are kept in lower case. The method
 * codes are GET 1, HEAD 2, POST 3, PUT 4, DELETE 5, OPTIONS 6, PATCH 7.
 */
public class RequestParams {

	public static final int GET = 1, HEAD = 2, POST = 3, PUT = 4, DELETE = 5, OPTIONS = 6, PATCH = 7;
	private static final String[] METHOD_NAMES = { null, "GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS", "PATCH" };
	/** The longest request line or header line accepted. */
	private static final int MAX_LINE = 16384;

	private String methodName;
	private int method;
	private String targetPath;
	private String queryString;
	private String protocol;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, List<String>> parameters = new LinkedHashMap<>();
	private final Map<String, String> rawParameters = new LinkedHashMap<>();
	private final Map<String, HttpResponse> files = new LinkedHashMap<>();
	private final List<HttpResponse> fileList = new ArrayList<>();
	private byte[] body = new byte[0];

	/** Reads one request's line and headers from the stream; its caller reads the body (the OCSP responder). */
	public RequestParams(InputStream in) throws IOException {
		this(in, false);
	}

	/** Reads one request's line and headers from the stream, and its body if asked (else {@link #readBody}). */
	public RequestParams(InputStream in, boolean withBody) throws IOException {
		String line = readLine(in);
		if (line == null)
			throw new IOException("Connection reset: the client closed the connection");
		String[] parts = line.split(" ");
		if (parts.length != 3)
			throw new IOException("Malformed HTTP request line: " + line);
		methodName = parts[0].toUpperCase(Locale.ROOT);
		method = methodCode(methodName);
		protocol = parts[2];
		int q = parts[1].indexOf('?');
		targetPath = q < 0 ? parts[1] : parts[1].substring(0, q);
		queryString = q < 0 ? null : parts[1].substring(q + 1);
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		addParameters(queryString);
		if (withBody)
			readBody(in);
	}

	private static int methodCode(String name) {
		for (int i = 1; i < METHOD_NAMES.length; i++)
			if (METHOD_NAMES[i].equals(name))
				return i;
		return 0;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (line.size() >= MAX_LINE)
				throw new IOException("HTTP header line too long");
			if (b != '\r')
				line.write(b);
		}
		if (b == -1 && line.size() == 0)
			return null;
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** Reads the body that Content-Length announces and the parameters of a form or multipart body. */
	public void readBody(InputStream in) throws IOException {
		long length = getContentLength();
		if (length <= 0)
			return;
		body = in.readNBytes((int) length);
		if (body.length < length)
			throw new IOException("Connection reset: request body incomplete");
		String type = getContentType();
		if (type == null)
			return;
		if (type.startsWith("application/x-www-form-urlencoded"))
			addParameters(new String(body, StandardCharsets.UTF_8));
		else if (type.startsWith("multipart/form-data"))
			readMultipart(type);
	}

	private void addParameters(String query) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String raw = eq < 0 ? "" : pair.substring(eq + 1);
			rawParameters.putIfAbsent(name, raw);
			parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(decode(raw));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private void readMultipart(String contentType) {
		int b = contentType.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			String name = attribute(head, "name");
			if (name == null)
				continue;
			String fileName = attribute(head, "filename");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName == null)
				parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
			else if (!fileName.isEmpty()) { // a file input left empty (filename="") is no file
				HttpResponse file = new HttpResponse(bytes, fileName);
				files.put(name, file);
				fileList.add(file);
			}
		}
	}

	private static String attribute(String head, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	// ----------------------------------------------------------------------------- request line

	public int getMethod() { return method; }
	public int getMethodCode() { return method; }
	public int getMethodType() { return method; }
	public int getRequestType() { return method; }
	public String getMethodName() { return methodName; }
	public boolean isPost() { return method == POST; }
	public boolean isPut() { return method == PUT; }
	public String getTargetPath() { return targetPath; }
	public String getQueryString() { return queryString; }
	public String getProtocol() { return protocol; }
	public String getUrl() { return queryString == null ? targetPath : targetPath + "?" + queryString; }

	/** Whether the client keeps the connection: HTTP/1.1 unless it says close, HTTP/1.0 only when it asks. */
	public boolean isKeepAlive() {
		String c = getHeader("connection");
		if ("HTTP/1.0".equals(protocol))
			return c != null && c.equalsIgnoreCase("keep-alive");
		return c == null || !c.equalsIgnoreCase("close");
	}

	// ----------------------------------------------------------------------------- headers

	public String getHeader(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
	public Map<String, String> getHeaders() { return headers; }
	public String getContentType() { return getHeader("content-type"); }
	public String getUserAgent() { return getHeader("user-agent"); }
	public String getAccept() { return getHeader("accept"); }
	public String getAcceptedLanguage() { return getHeader("accept-language"); }
	public String getCsrfHeader() { return getHeader("x-csrf-token"); }
	public boolean isCompressionDisabled() {
		String enc = getHeader("accept-encoding");
		return enc == null || !enc.contains("gzip");
	}

	/** The origin (scheme, host and port) of the page that sent the request, as the browser names it. */
	public String getRequestOrigin() {
		return getHeader("origin");
	}

	/** The host the client addressed, without the port. */
	public String getHost() {
		String host = getHeader("host");
		if (host == null)
			return null;
		int colon = host.lastIndexOf(':');
		return colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host;
	}

	public long getContentLength() {
		String v = getHeader("content-length");
		return v == null ? 0 : Long.parseLong(v.trim());
	}

	/** The addresses of X-Forwarded-For, the client's first, or null without the header. */
	public String[] getForwardedFor() {
		String v = getHeader("x-forwarded-for");
		return v == null ? null : v.trim().split("\\s*,\\s*");
	}

	public String[] getForwardedForAddresses() { return getForwardedFor(); }

	public String getCookie(String name) {
		String v = getHeader("cookie");
		if (v == null)
			return null;
		for (String c : v.split(";")) {
			int eq = c.indexOf('=');
			if (eq > 0 && c.substring(0, eq).trim().equals(name))
				return c.substring(eq + 1).trim();
		}
		return null;
	}

	// ----------------------------------------------------------------------------- authorization

	public boolean hasBasicAuth() { return basicAuth() != null; }
	public String getBasicAuthUser() { String[] a = basicAuth(); return a == null ? null : a[0]; }
	public String getBasicAuthPassword() { String[] a = basicAuth(); return a == null ? null : a[1]; }
	public String getUsername() { return getBasicAuthUser(); }
	public String getPassword() { return getBasicAuthPassword(); }

	private String[] basicAuth() {
		String v = getHeader("authorization");
		if (v == null || !v.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String decoded;
		try {
			decoded = new String(Base64.getDecoder().decode(v.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = decoded.indexOf(':');
		return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	public String getBearerToken() {
		String v = getHeader("authorization");
		return v != null && v.regionMatches(true, 0, "Bearer ", 0, 7) ? v.substring(7).trim() : null;
	}

	// ----------------------------------------------------------------------------- parameters and body

	public boolean containsParameter(String name) { return parameters.containsKey(name); }

	public String getParameter(String name) {
		List<String> v = parameters.get(name);
		return v == null ? null : v.get(0);
	}

	public String getParameterValue(String name) { return getParameter(name); }
	public String getString(String name) { return getParameter(name); }
	public String getRawParameter(String name) { return rawParameters.get(name); }
	public boolean isEmbedded() { return "true".equals(getParameter("embedded")); }

	/** The parameters whose names start with prefix (all with null), a single value as a String. */
	public Map<String, Object> getParameterMap(String prefix) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : parameters.entrySet())
			if (prefix == null || e.getKey().startsWith(prefix))
				map.put(e.getKey(), e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
		return map;
	}

	public HttpResponse getFile(String name) { return files.get(name); }
	public HttpResponse getUploadedFile(String name) { return files.get(name); }
	public boolean hasFile(String name) { return files.containsKey(name); }
	/** The uploaded files of a multipart body, in the order they came. */
	public List<HttpResponse> getFiles() { return new ArrayList<>(fileList); }

	public byte[] getBody() { return body; }

	/** The request as read: its request line, its headers and its body. */
	public byte[] getRequestBytes() {
		StringBuilder head = new StringBuilder(methodName + " " + targetPath + (queryString == null ? "" : "?" + queryString) + " " + protocol + "\r\n");
		headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.writeBytes(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		bytes.writeBytes(body);
		return bytes.toByteArray();
	}

	/**
	 * The SecPKI API request that a SOAP body carries. This server reads no SOAP bodies: API
	 * clients send serialized Java objects.
	 */
	public welroren.secpki.api.SecPKIRequest getRequestObject() throws java.text.ParseException {
		throw new java.text.ParseException("SOAP requests of the SecPKI API are not served; send serialized Java objects.", 0);
	}
	public String getPostData() { return new String(body, StandardCharsets.UTF_8); }

	/** The body parsed as a JSON object when the request says it is JSON, else null. */
	public JsonObject getJson() {
		String type = getContentType();
		if (body.length == 0 || type == null || !type.contains("json"))
			return null;
		try {
			return JsonParser.parse(body);
		} catch (JsonParseException e) {
			return null;
		}
	}

	public JsonObject getJsonBody() { return getJson(); }

	public JsonMap getJsonParams() {
		JsonMap map = new JsonMap();
		JsonObject json = getJson();
		if (json != null)
			for (Map.Entry<String, Object> e : json.entrySet())
				map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
		return map;
	}
}
