package seltato;

import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

/**
 * A body of bytes with what describes it: a file read from disk, the layout or the JAR, an uploaded
 * file, a generated document, or the body of an answer that an outside server sent. The getters
 * under several names (getBody, getBytes, getContent, getData, getDer; getName, getFileName) are
 * the same values under the names the callers use.
 */
public class HttpResponse extends Binary implements LoadedResource {

	private final long lastModified;
	private final String charset;
	private final Map<String, String> headers;

	public HttpResponse(byte[] data, String name) {
		this(data, 0L, null, name, null, null);
	}

	public HttpResponse(byte[] data, long lastModified, String charset, String name, String contentType,
			Map<String, String> headers) {
		super(data, contentType != null || name == null ? contentType : URLConnection.guessContentTypeFromName(name), name);
		this.lastModified = lastModified;
		this.charset = charset;
		this.headers = headers == null ? Collections.emptyMap() : headers;
	}

	public byte[] getBody() { return getData(); }
	public byte[] getBytes() { return getData(); }
	public byte[] getDer() { return getData(); }

	public int getLength() { return getData() == null ? 0 : getData().length; }
	public int getContentLength() { return getLength(); }
	public int getDataLength() { return getLength(); }

	public String getFileName() { return getName(); }
	/** The name of a template that was loaded as this body. */
	public String getTemplateName() { return getName(); }

	public long getLastModified() { return lastModified; }

	/** The charset the sender named, or null. */
	public String getCharset() { return charset; }

	public String getContentType() { return getMimeType(); }

	/** A header the sender sent, by its lower-case name, or null. */
	public String getHeader(String name) { return headers.get(name.toLowerCase()); }

	/** Its text in a message: the file name, else the body as text. */
	@Override
	public String toString() {
		return getName() != null || getData() == null ? String.valueOf(getName())
				: new String(getData(), java.nio.charset.StandardCharsets.UTF_8);
	}
}
