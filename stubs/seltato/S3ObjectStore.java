/*
 * Keeps each upload's parts by upload id until the complete call joins the listed parts, in list
 * order, into one object under its /bucket/key path, which GET and getObject read; unlike S3,
 * buckets need not exist, and completing checks neither ascending part order, the part ETags in
 * the list, nor the 5 MiB minimum for every part but the last.
 */
package seltato;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an S3 object store (not the real service): an in-memory store on 127.0.0.1 that
 * answers the path-style requests of the S3 client which the portal uploads call: multipart upload
 * (initiate, upload part, complete) and reading an object. Signatures are not checked.
 * Run alone with {@code java seltato.S3ObjectStore <port>}.
 */
public class S3ObjectStore {

	private static final String XMLNS = "http://s3.amazonaws.com/doc/2006-03-01/";

	private final HttpServer server;
	private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

	public S3ObjectStore(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public byte[] getObject(String bucket, String key) {
		return objects.get("/" + bucket + "/" + key);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new TreeMap<>();
		String rawQuery = exchange.getRequestURI().getQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		byte[] body = readBody(exchange);
		String method = exchange.getRequestMethod();
		String uploadId = query.get("uploadId");
		if ("POST".equals(method) && query.containsKey("uploads")) {
			String id = UUID.randomUUID().toString();
			uploads.put(id, new ConcurrentHashMap<>());
			reply(exchange, 200, "<InitiateMultipartUploadResult xmlns=\"" + XMLNS + "\">" + location(path)
					+ "<UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
		} else if ("PUT".equals(method) && uploadId != null) {
			Map<Integer, byte[]> parts = uploads.get(uploadId);
			if (parts == null) {
				error(exchange, 404, "NoSuchUpload");
				return;
			}
			parts.put(Integer.valueOf(query.get("partNumber")), body);
			exchange.getResponseHeaders().add("ETag", "\"" + hex(md5(body)) + "\"");
			reply(exchange, 200, null);
		} else if ("POST".equals(method) && uploadId != null) {
			Map<Integer, byte[]> parts = uploads.remove(uploadId);
			if (parts == null) {
				error(exchange, 404, "NoSuchUpload");
				return;
			}
			ByteArrayOutputStream object = new ByteArrayOutputStream();
			ByteArrayOutputStream partDigests = new ByteArrayOutputStream();
			Matcher listed = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
			int count = 0;
			while (listed.find()) {
				byte[] part = parts.get(Integer.valueOf(listed.group(1)));
				if (part == null) {
					error(exchange, 400, "InvalidPart");
					return;
				}
				object.write(part);
				partDigests.write(md5(part));
				count++;
			}
			objects.put(path, object.toByteArray());
			reply(exchange, 200, "<CompleteMultipartUploadResult xmlns=\"" + XMLNS + "\"><Location>" + path + "</Location>"
					+ location(path) + "<ETag>\"" + hex(md5(partDigests.toByteArray())) + "-" + count
					+ "\"</ETag></CompleteMultipartUploadResult>");
		} else if ("GET".equals(method) && objects.containsKey(path)) {
			byte[] object = objects.get(path);
			exchange.getResponseHeaders().add("ETag", "\"" + hex(md5(object)) + "\"");
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			// The whole object is sent with 200 and any Range header is ignored, where S3 would
			// answer 206 with only that range.
			exchange.sendResponseHeaders(200, object.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(object);
			}
		} else {
			// A plain PUT, HEAD or DELETE of an object ends here with 404, though S3 would serve
			// it, and S3 sends NotImplemented with 501, not 404.
			error(exchange, 404, "GET".equals(method) ? "NoSuchKey" : "NotImplemented");
		}
	}

	/** The body, with the signed chunks of an aws-chunked upload joined back into the content. */
	private static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		if (sha == null || !sha.startsWith("STREAMING-")) {
			return in.readAllBytes();
		}
		DataInputStream chunks = new DataInputStream(in);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (;;) {
			String header = readLine(chunks);
			int size = Integer.parseInt(header.substring(0, header.indexOf(';') < 0 ? header.length() : header.indexOf(';')), 16);
			if (size == 0) {
				return content.toByteArray();
			}
			byte[] chunk = new byte[size];
			chunks.readFully(chunk);
			content.write(chunk);
			readLine(chunks);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("The chunked upload ended early");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static String location(String path) {
		int slash = path.indexOf('/', 1);
		return "<Bucket>" + path.substring(1, slash) + "</Bucket><Key>" + path.substring(slash + 1) + "</Key>";
	}

	private static void error(HttpExchange exchange, int status, String code) throws IOException {
		reply(exchange, status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>");
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml == null ? new byte[0] : ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		if (xml != null) {
			exchange.getResponseHeaders().add("Content-Type", "application/xml");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static void main(String[] args) throws IOException {
		new S3ObjectStore(Integer.parseInt(args[0]));
	}
}
