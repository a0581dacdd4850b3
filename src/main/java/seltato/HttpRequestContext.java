package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One request of a client connection: it reads the request (readRequest), is handed to the handler
 * that HandlerFactory picks for its URL, which answers it (process), and writes the response on the
 * connection. Without a handler of its own a request is answered with 404. The response formats are
 * HTML 0, JSON 1, XML 2, plain text 3, gzipped mobile protocol 4, API 5, serialized Java 6, SOAP 7.
 */
public class HttpRequestContext {

	public static final int FORMAT_HTML = 0, FORMAT_JSON = 1, FORMAT_XML = 2, FORMAT_TEXT = 3, FORMAT_GZIP = 4,
			FORMAT_API = 5, FORMAT_SERIALIZED = 6, FORMAT_SOAP = 7;

	private final HttpConnection connection;
	/** The request as read. */
	protected RequestParams requestInfo;
	/** The address of the client. */
	protected InetAddress clientInfo;
	/** The organisation the request is for, from the host it addressed. */
	protected Long orgId;
	/** The target of the request. */
	protected HttpRequestUrl target;
	protected int responseFormat = FORMAT_HTML;

	private volatile boolean readingHeader;
	private boolean responseSent;
	private boolean closeConnection;
	private final List<String[]> responseHeaders = new ArrayList<>();

	public HttpRequestContext(HttpConnection connection) {
		this.connection = connection;
	}

	// ----------------------------------------------------------------------------- reading

	/** Reads the next request from the connection; blocks until it has come in. */
	public void readRequest() throws IOException, ServiceException {
		readingHeader = true;
		try {
			requestInfo = new RequestParams(connection.getInputStream(), false);
		} finally {
			readingHeader = false;
		}
		clientInfo = connection.getRemoteAddress();
		target = new HttpRequestUrl(requestInfo.getTargetPath(), requestInfo.getQueryString());
		orgId = OrgConfigService.getOrgIdForHostname(requestInfo.getHost());
		readRequestBody(requestInfo, connection.getInputStream());
		parseRequest();
	}

	/** Reads the body of the request; a handler may skip one it does not take. */
	protected void readRequestBody(RequestParams request, java.io.InputStream in) throws IOException, ServiceException {
		request.readBody(in);
	}

	/** Further reading of the request that handlers add; the base reads the response format. */
	protected void parseRequest() throws IOException, ServiceException {
		String accept = requestInfo.getAccept();
		if (accept != null && accept.startsWith("application/json"))
			responseFormat = FORMAT_JSON;
	}

	/** Set-up of a handler built from a read request. */
	protected void initialize() {
	}

	public boolean isReadingHeader() { return readingHeader; }
	public boolean isKeepAlive() { return !closeConnection && requestInfo != null && requestInfo.isKeepAlive(); }

	public RequestParams getRequest() { return requestInfo; }
	public RequestParams getRequestParams() { return requestInfo; }
	public RequestParams getHttpRequest() { return requestInfo; }
	public RequestParams getParams() { return requestInfo; }
	public RequestParams getRequestInfo() { return requestInfo; }
	public RequestParams getRequestData() { return requestInfo; }
	public HttpRequestUrl getUrl() { return target; }
	public HttpRequestUrl getTarget() { return target; }
	public HttpRequestUrl getLocation() { return target; }
	public InetAddress getClientInfo() { return clientInfo; }
	public int getResponseFormat() { return responseFormat; }
	public Long getOrgId() { return orgId; }

	public HttpConnection getConnection() { return connection; }

	/** The connection, as the type the caller names (the web server's connection). */
	@SuppressWarnings("unchecked")
	public <T extends HttpConnection> T getServerConnection() {
		return (T) connection;
	}

	public InetAddress getRemoteAddress() { return connection.getRemoteAddress(); }

	/**
	 * The address of the client: the first X-Forwarded-For address when the configuration trusts
	 * that header, else the address of the connection.
	 */
	public InetAddress getClientAddress() {
		InetAddress forwarded = getForwardedAddress();
		if (forwarded != null && RequestContext.getInstance().getSettings().trustsForwardedFor())
			return forwarded;
		return getRemoteAddress();
	}

	/** The first X-Forwarded-For address, or null if there is none or it is no IP address. */
	public InetAddress getForwardedAddress() {
		String[] ff = requestInfo == null ? null : requestInfo.getForwardedFor();
		if (ff == null || ff.length == 0 || !ff[0].matches("[0-9a-fA-F.:]+"))
			return null;
		try {
			return InetAddress.getByName(ff[0]);
		} catch (IOException e) {
			Log.warn("Bad X-Forwarded-For address '" + ff[0] + "'.");
			return null;
		}
	}

	public boolean hasParameter(String name) { return requestInfo.containsParameter(name); }
	public String getParameter(String name) { return requestInfo.getParameter(name); }
	public Map<String, Object> getParameters() { return requestInfo.getParameterMap(null); }

	public boolean isAjaxRequest() {
		return "XMLHttpRequest".equalsIgnoreCase(requestInfo.getHeader("x-requested-with"));
	}

	/** The charset of the pages and texts the server sends. */
	public static Charset getCharset() { return StandardCharsets.UTF_8; }

	/** The client's first Accept-Language, else the configured language. */
	public String getLanguage() {
		String accept = requestInfo == null ? null : requestInfo.getAcceptedLanguage();
		if (accept != null && accept.length() >= 2 && Character.isLetter(accept.charAt(0)))
			return accept.substring(0, 2).toLowerCase();
		return RequestContext.getInstance().getConfig().getLanguage();
	}

	public boolean isHtmlResponse() { return responseFormat == FORMAT_HTML; }
	public boolean isJsonResponse() { return responseFormat == FORMAT_JSON; }
	public boolean isXmlResponse() { return responseFormat == FORMAT_XML; }
	public boolean isPlainTextResponse() { return responseFormat == FORMAT_TEXT; }
	public boolean isGzipResponse() { return responseFormat == FORMAT_GZIP; }
	public boolean isSerializedResponse() { return responseFormat == FORMAT_SERIALIZED; }
	public boolean isSoapResponse() { return responseFormat == FORMAT_SOAP; }

	// ----------------------------------------------------------------------------- answering

	/** Answers the request through the handler's handleRequest. */
	public void process() throws Exception {
		handleRequest();
	}

	/** The handler's answer; by default the request is processed as a page request. */
	protected void handleRequest() throws IOException {
		processRequest();
	}

	/** A request that no handler took is answered with 404. */
	protected void processRequest() throws IOException {
		sendError(404, "No handler for '" + target + "'.", null, true);
	}

	/** Drops what the request holds once it is answered. */
	public void release() {
		requestInfo = null;
	}

	public boolean isResponseSent() { return responseSent; }

	/** Adds a header to the response, e.g. Set-Cookie. */
	public void addHeader(String name, String value) {
		responseHeaders.add(new String[] { name, value });
	}

	public static String getStatusText(int code) {
		switch (code) {
		case 200: return "OK";
		case 201: return "Created";
		case 204: return "No Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 303: return "See Other";
		case 304: return "Not Modified";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 409: return "Conflict";
		case 413: return "Payload Too Large";
		case 423: return "Locked";
		case 500: return "Internal Server Error";
		case 503: return "Service Unavailable";
		default: return "Status " + code;
		}
	}

	/** Answers with the status and the message as plain text; the cause goes to the log. */
	public void sendError(int code, String message, Throwable cause, boolean keepAlive) {
		if (cause != null)
			Log.error(cause, message);
		if (!keepAlive)
			closeConnection = true;
		try {
			writeResponse(code, "text/plain; charset=UTF-8", message == null ? new byte[0] : message.getBytes(getCharset()));
		} catch (IOException e) {
			Log.warn("Could not send the error response: " + e.getMessage());
		}
	}

	/** The cookies the response sets; handlers add theirs to the list. */
	protected List<ResultItem> getResponseHeaders() {
		return new ArrayList<>();
	}

	/** Answers with a redirect to the location that sets the cookies. */
	public void sendRedirect(String location, int code, List<ResultItem> cookies) throws IOException {
		if (cookies != null)
			for (ResultItem c : cookies)
				addHeader("Set-Cookie", c.toHeaderValue());
		addHeader("Location", location);
		writeResponse(code, "text/plain; charset=UTF-8", new byte[0]);
	}

	/** Answers with a redirect to the location. */
	public void redirect(String location, int code, Map<String, String> cookies) throws IOException {
		if (cookies != null)
			for (Map.Entry<String, String> c : cookies.entrySet())
				addHeader("Set-Cookie", c.getKey() + "=" + c.getValue() + "; Path=/; HttpOnly");
		addHeader("Location", location);
		writeResponse(code, "text/plain; charset=UTF-8", new byte[0]);
	}

	/**
	 * Writes the binary as the response. A response that must be cached may be kept by the client;
	 * all others, and those that need authentication, are marked not to be stored.
	 */
	protected void writeResponse(int code, Binary binary, boolean mustBeCached, boolean requiresAuthentication,
			boolean compressed) {
		if (!mustBeCached || requiresAuthentication)
			addHeader("Cache-Control", "no-store");
		try {
			// without a type of its own, the type of the file name
			String type = binary.getMimeType() != null || binary.getName() == null ? binary.getMimeType() : URLConnection.guessContentTypeFromName(binary.getName());
			writeResponse(code, type == null ? "application/octet-stream" : type, binary.getData());
		} catch (IOException e) {
			Log.warn("Could not send the response: " + e.getMessage());
		}
	}

	/** Writes status line, headers and body on the connection. */
	public synchronized void writeResponse(int code, String contentType, byte[] body) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(code).append(' ').append(getStatusText(code)).append("\r\n");
		if (contentType != null)
			head.append("Content-Type: ").append(contentType).append("\r\n");
		head.append("Content-Length: ").append(body == null ? 0 : body.length).append("\r\n");
		for (String[] h : responseHeaders)
			head.append(h[0]).append(": ").append(h[1]).append("\r\n");
		for (ResultItem cookie : getResponseHeaders())
			head.append("Set-Cookie: ").append(cookie.toHeaderValue()).append("\r\n");
		head.append("Connection: ").append(isKeepAlive() ? "keep-alive" : "close").append("\r\n\r\n");
		OutputStream out = connection.getOutputStream();
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (body != null && (requestInfo == null || requestInfo.getMethod() != RequestParams.HEAD))
			out.write(body);
		out.flush();
		responseHeaders.clear();
		responseSent = true;
	}
}
