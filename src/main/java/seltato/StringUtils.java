package seltato;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers: null-safe tests and conversions, escaping, URL coding, splitting and
 * joining, and the filling of HTML and text templates. All methods accept null where a string
 * is expected.
 */
public final class StringUtils {

	private StringUtils() {
	}

	// ----------------------------------------------------------------- tests

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isNull(String s) {
		return s == null;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean hasText(String s) {
		return !isBlank(s);
	}

	public static boolean isEqual(String a, String b) {
		return Objects.equals(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean contains(String s, CharSequence part) {
		return s != null && part != null && s.contains(part);
	}

	public static boolean endsWith(String s, String suffix) {
		return s != null && suffix != null && s.endsWith(suffix);
	}

	/** @return whether the text is "true", ignoring case. */
	public static boolean isTrue(String s) {
		return "true".equalsIgnoreCase(s);
	}

	/**
	 * @param s the text
	 * @param ignoreCase whether "TRUE" or "False" count too
	 * @return whether the text is "true" or "false"
	 */
	public static boolean isBoolean(String s, boolean ignoreCase) {
		if (s == null)
			return false;
		return ignoreCase ? s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false") : s.equals("true") || s.equals("false");
	}

	/** @return whether the text is a non-empty run of decimal digits. */
	public static boolean isNumber(String s) {
		return isNotEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	/** @return whether the text is a whole number, with an optional sign. */
	public static boolean isNumeric(String s) {
		return s != null && s.matches("[-+]?\\d+");
	}

	public static boolean isHexString(String s) {
		return isNotEmpty(s) && s.matches("[0-9a-fA-F]+");
	}

	public static boolean isCapitalized(String s) {
		return isNotEmpty(s) && Character.isUpperCase(s.charAt(0));
	}

	// ----------------------------------------------------------------- binary content tests

	/** @return whether the bytes are not null and not empty. */
	public static boolean hasBytes(byte[] data) {
		return data != null && data.length > 0;
	}

	/** @return whether the data is a PDF document: "%PDF-" within its first 1024 bytes. */
	public static boolean isPdf(byte[] data) {
		if (data == null)
			return false;
		byte[] magic = "%PDF-".getBytes(StandardCharsets.US_ASCII);
		for (int start = 0; start <= Math.min(1024, data.length - magic.length); start++) {
			int i = 0;
			while (i < magic.length && data[start + i] == magic[i])
				i++;
			if (i == magic.length)
				return true;
		}
		return false;
	}

	/** id-signedData, 1.2.840.113549.1.7.2, as DER object identifier */
	private static final byte[] SIGNED_DATA_OID = { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x07, 0x02 };

	/**
	 * Reads the header of the DER element at pos.
	 * @return { tag, start of content, length of content }, or null if it does not fit into the data
	 */
	private static int[] readHeader(byte[] data, int pos, int end) {
		if (data == null || pos + 2 > end)
			return null;
		int tag = data[pos] & 0xff;
		int len = data[pos + 1] & 0xff;
		int start = pos + 2;
		if (len > 0x80) {
			int n = len & 0x7f;
			if (n > 4 || start + n > end)
				return null;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (data[start++] & 0xff);
		} else if (len == 0x80) {
			return null;
		}
		if (len < 0 || start + len > end)
			return null;
		return new int[] { tag, start, len };
	}

	/** @return whether the data is one DER-encoded ASN.1 structure (a SEQUENCE) filling all the bytes. */
	public static boolean isEncoded(byte[] data, Object unused) {
		int[] h = readHeader(data, 0, data == null ? 0 : data.length);
		return h != null && h[0] == 0x30 && h[1] + h[2] == data.length;
	}

	/** @return whether the data is a CMS ContentInfo of type signedData. */
	public static boolean isCms(byte[] data) {
		int[] h = readHeader(data, 0, data == null ? 0 : data.length);
		if (h == null || h[0] != 0x30 || h[2] < SIGNED_DATA_OID.length)
			return false;
		for (int i = 0; i < SIGNED_DATA_OID.length; i++)
			if (data[h[1] + i] != SIGNED_DATA_OID[i])
				return false;
		return true;
	}

	public static boolean isSignedData(byte[] data) {
		return isCms(data);
	}

	/**
	 * @return whether the CMS signedData holds its signed content (not a detached signature)
	 */
	public static boolean hasContent(byte[] data, Object unused) {
		if (!isCms(data))
			return false;
		int[] info = readHeader(data, 0, data.length);
		int end = info[1] + info[2];
		int[] explicit = readHeader(data, info[1] + SIGNED_DATA_OID.length, end);
		if (explicit == null || explicit[0] != 0xa0)
			return false;
		int[] signedData = readHeader(data, explicit[1], end);
		if (signedData == null || signedData[0] != 0x30)
			return false;
		int sdEnd = signedData[1] + signedData[2];
		int[] version = readHeader(data, signedData[1], sdEnd);
		int[] digestAlgs = version == null ? null : readHeader(data, version[1] + version[2], sdEnd);
		int[] encap = digestAlgs == null ? null : readHeader(data, digestAlgs[1] + digestAlgs[2], sdEnd);
		if (encap == null || encap[0] != 0x30)
			return false;
		int[] type = readHeader(data, encap[1], encap[1] + encap[2]);
		return type != null && type[1] + type[2] < encap[1] + encap[2];
	}

	/**
	 * @return whether the data is a bare signature over the given digest: a digest is given and
	 *         the data is neither a PDF nor a CMS structure
	 */
	public static boolean isSignatureData(byte[] data, String digest) {
		return digest != null && hasBytes(data) && !isPdf(data) && !isCms(data);
	}

	// ----------------------------------------------------------------- conversions

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String emptyIfNull(String s) {
		return nullToEmpty(s);
	}

	public static String asString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String defaultIfEmpty(String s, String defaultValue) {
		return isEmpty(s) ? defaultValue : s;
	}

	public static String defaultIfBlank(String s, String defaultValue) {
		return isBlank(s) ? defaultValue : s;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimToNull(String s) {
		return isBlank(s) ? null : s.trim();
	}

	public static String appendIfMissing(String s, String suffix) {
		return s == null || s.endsWith(suffix) ? s : s + suffix;
	}

	public static String removePrefix(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	/** Removes the first of the prefixes that the text starts with. */
	public static String removePrefixes(String s, String[] prefixes) {
		for (String prefix : prefixes)
			if (s != null && s.startsWith(prefix))
				return s.substring(prefix.length());
		return s;
	}

	public static String removeStart(String s, String prefix) {
		return removePrefix(s, prefix);
	}

	public static String stripPrefixes(String s, String[] prefixes) {
		return removePrefixes(s, prefixes);
	}

	public static String removeSuffix(String s, String suffix) {
		return s != null && suffix != null && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	/** Removes all repetitions of the suffix at the end of the text. */
	public static String removeTrailing(String s, String suffix) {
		while (s != null && isNotEmpty(suffix) && s.endsWith(suffix))
			s = s.substring(0, s.length() - suffix.length());
		return s;
	}

	public static String trimTrailing(String s, String suffix) {
		return removeTrailing(s, suffix);
	}

	/** Removes all repetitions of the part at both ends of the text. */
	public static String strip(String s, String part) {
		while (s != null && isNotEmpty(part) && s.startsWith(part))
			s = s.substring(part.length());
		return removeTrailing(s, part);
	}

	public static String wrap(String s, char open, char close) {
		return open + nullToEmpty(s) + close;
	}

	public static String replace(String s, String search, String replacement) {
		return s == null || isEmpty(search) ? s : s.replace(search, nullToEmpty(replacement));
	}

	/** @return the text without control characters and without surrounding white space */
	public static String sanitize(String s) {
		return s == null ? null : s.replaceAll("\\p{Cntrl}", "").trim();
	}

	/** @return the text for a text replacement in a page: null as empty, control characters as spaces */
	public static String escapeText(String s) {
		return nullToEmpty(s).replaceAll("\\p{Cntrl}", " ");
	}

	/** @return the text with its path separators turned into the given one, without a trailing one */
	public static String normalizePath(String path, String separator) {
		if (path == null)
			return null;
		String result = path.trim().replace("\\", separator).replace("/", separator);
		return result.length() > separator.length() ? removeTrailing(result, separator) : result;
	}

	/** @return the URL without surrounding white space and without a trailing slash */
	public static String normalizeUrl(String url) {
		return removeTrailing(trim(url), "/");
	}

	/** @return the tokens trimmed, without the empty ones */
	public static String[] normalizeTokens(String[] tokens) {
		List<String> result = new ArrayList<>();
		for (String token : tokens)
			if (isNotBlank(token))
				result.add(token.trim());
		return result.toArray(new String[0]);
	}

	/**
	 * Masks the middle of a text.
	 * @param s the text
	 * @param keepFirst how many characters stay visible at the start
	 * @param perCharacter whether each hidden character becomes one mask character (else three stand for all)
	 * @param maskChar the mask character
	 * @param keepLast how many characters stay visible at the end
	 */
	public static String mask(String s, int keepFirst, boolean perCharacter, char maskChar, int keepLast) {
		if (s == null)
			return null;
		int first = Math.max(0, Math.min(keepFirst, s.length()));
		int last = Math.max(0, Math.min(keepLast, s.length() - first));
		int hidden = s.length() - first - last;
		StringBuilder sb = new StringBuilder(s.substring(0, first));
		for (int i = 0; i < (perCharacter ? hidden : Math.min(3, hidden)); i++)
			sb.append(maskChar);
		return sb.append(s.substring(s.length() - last)).toString();
	}

	/** @return the hex-encoded SHA-256 hash of the text's UTF-8 bytes */
	public static String hash(String s) {
		try {
			return HexEncoder.encode(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the Base64 text in the URL-safe alphabet, without padding */
	public static String toUrlSafe(String base64) {
		return base64 == null ? null : removeTrailing(base64.replace('+', '-').replace('/', '_'), "=");
	}

	// ----------------------------------------------------------------- escaping

	public static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String escapeXml(String s) {
		return s == null ? null : escapeHtml(s).replace("&#39;", "&apos;");
	}

	/** @return the text as the inside of a JavaScript string literal */
	public static String escapeJs(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** @return the text with the LIKE wildcards % and _ and the escape character \ escaped by \ */
	public static String escapePattern(String s) {
		return s == null ? null : s.replaceAll("([\\\\%_])", "\\\\$1");
	}

	// ----------------------------------------------------------------- URL and header coding

	public static String urlEncode(String s) {
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	public static String encodeFormValue(String s) {
		return urlEncode(s);
	}

	public static String urlDecode(String s) {
		return urlDecode(s, StandardCharsets.UTF_8);
	}

	public static String urlDecode(String s, Charset charset) {
		return s == null ? null : URLDecoder.decode(s, charset);
	}

	public static String decode(String s, Charset charset) {
		return urlDecode(s, charset);
	}

	/**
	 * @param parameters the query parameters
	 * @param encode whether names and values are URL-encoded
	 * @return the parameters as name=value pairs joined by '&amp;'; a null value gives the name alone
	 */
	public static String toQueryString(Map<String, String> parameters, boolean encode) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(encode ? urlEncode(e.getKey()) : e.getKey());
			if (e.getValue() != null)
				sb.append('=').append(encode ? urlEncode(e.getValue()) : e.getValue());
		}
		return sb.toString();
	}

	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=(\\s+(?==\\?))?");

	/** @return the mail header with its RFC 2047 encoded words decoded */
	public static String decodeHeader(String header) {
		Matcher m = ENCODED_WORD.matcher(header);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String text;
			try {
				Charset charset = Charset.forName(m.group(1));
				byte[] bytes;
				if (m.group(2).equalsIgnoreCase("B")) {
					bytes = Base64.getDecoder().decode(m.group(3));
				} else {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					String q = m.group(3);
					for (int i = 0; i < q.length(); i++) {
						char c = q.charAt(i);
						if (c == '_')
							out.write(' ');
						else if (c == '=' && i + 2 < q.length()) {
							out.write(Integer.parseInt(q.substring(i + 1, i + 3), 16));
							i += 2;
						} else
							out.write(c);
					}
					bytes = out.toByteArray();
				}
				text = new String(bytes, charset);
			} catch (RuntimeException e) {
				text = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ----------------------------------------------------------------- split and join

	/** @return the parts between the separators; empty parts are dropped, so "=subject=Hi" gives subject, Hi */
	public static String[] split(String s, char separator) {
		return split(s, separator, false);
	}

	/**
	 * @param keepEmpty whether empty parts stay in the result
	 * @return the parts between the separators, null for null
	 */
	public static String[] split(String s, char separator, boolean keepEmpty) {
		if (s == null)
			return null;
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == separator) {
				String part = s.substring(start, i);
				if (keepEmpty || !part.isEmpty())
					parts.add(part);
				start = i + 1;
			}
		}
		return parts.toArray(new String[0]);
	}

	/** @return the non-empty parts between any of the separator characters */
	public static String[] splitByChars(String s, char[] separators) {
		if (s == null)
			return new String[0];
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (new String(separators).indexOf(c) >= 0) {
				if (part.length() > 0)
					parts.add(part.toString());
				part.setLength(0);
			} else
				part.append(c);
		}
		if (part.length() > 0)
			parts.add(part.toString());
		return parts.toArray(new String[0]);
	}

	public static String[] split(String s, char[] separators) {
		return splitByChars(s, separators);
	}

	public static String join(Collection<?> items, String separator) {
		return items == null ? null : join(items.toArray(), separator);
	}

	public static String join(Object[] items, String separator) {
		if (items == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** @return the non-empty parts joined by the separator */
	public static String join(String separator, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (isEmpty(part))
				continue;
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(part);
		}
		return sb.toString();
	}

	/** @return the path followed by the part, with one separator slash between them */
	public static String join(String path, String part) {
		return removeTrailing(nullToEmpty(path), "/") + (nullToEmpty(part).startsWith("/") ? part : "/" + nullToEmpty(part));
	}

	public static String joinPath(String path, String part) {
		return join(path, part);
	}

	/** @return the first count items joined by the separator */
	public static String joinFrom(String[] items, String separator, int count) {
		return String.join(separator, Arrays.copyOf(items, Math.min(count, items.length)));
	}

	// ----------------------------------------------------------------- templates

	/**
	 * Replaces every occurrence of each key in the text by its value (null as empty).
	 * @param escapeHtml whether the values are HTML-escaped
	 * @param replaced receives the keys that occurred, or null
	 * @return the text
	 */
	public static StringBuilder replacePlaceholders(StringBuilder text, Map<String, ?> values, Set<String> replaced, boolean escapeHtml) {
		if (text == null || values == null)
			return text;
		for (Map.Entry<String, ?> e : values.entrySet()) {
			String key = e.getKey();
			if (isEmpty(key))
				continue;
			String value = asString(e.getValue());
			if (escapeHtml)
				value = escapeHtml(value);
			int pos = text.indexOf(key);
			if (pos >= 0 && replaced != null)
				replaced.add(key);
			while (pos >= 0) {
				text.replace(pos, pos + key.length(), value);
				pos = text.indexOf(key, pos + value.length());
			}
		}
		return text;
	}

	public static StringBuilder replacePlaceholders(StringBuilder text, Map<String, ?> values, boolean escapeHtml) {
		return replacePlaceholders(text, values, null, escapeHtml);
	}

	public static StringBuilder replacePlaceholders(StringBuilder text, Map<String, ?> values) {
		return replacePlaceholders(text, values, null, false);
	}

	public static StringBuilder replaceAll(StringBuilder text, Map<String, ?> values) {
		return replacePlaceholders(text, values);
	}

	public static StringBuilder replaceAllPlaceholders(StringBuilder text, Map<String, ?> values) {
		return fillTemplate(text, values);
	}

	public static StringBuilder replaceMarkers(StringBuilder text, Map<String, ?> values) {
		return replacePlaceholders(text, values);
	}

	public static StringBuilder replaceTokens(StringBuilder text, Map<String, ?> values) {
		return replacePlaceholders(text, values);
	}

	public static StringBuilder applyReplacements(StringBuilder text, Map<String, ?> values, boolean escapeHtml) {
		return replacePlaceholders(text, values, escapeHtml);
	}

	/**
	 * Replaces the variables {name} by the values of the names (the keys are given without braces);
	 * a key given as %name% is taken as it is.
	 * @return the text
	 */
	public static StringBuilder replaceVariables(StringBuilder text, Map<String, String> values, boolean escapeHtml) {
		return replacePlaceholders(text, wrapKeys(values, "{", "}"), escapeHtml);
	}

	/**
	 * Fills the placeholders %name% with the values of the names; a key already given as %name%
	 * is taken as it is.
	 * @return the text
	 */
	public static StringBuilder fillTemplate(StringBuilder text, Map<String, ?> values, boolean escapeHtml) {
		return replacePlaceholders(text, wrapKeys(values, "%", "%"), escapeHtml);
	}

	public static StringBuilder fillTemplate(StringBuilder text, Map<String, ?> values) {
		return fillTemplate(text, values, false);
	}

	public static StringBuilder fillPlaceholders(StringBuilder text, Map<String, ?> values) {
		return fillTemplate(text, values, false);
	}

	private static Map<String, Object> wrapKeys(Map<String, ?> values, String open, String close) {
		Map<String, Object> wrapped = new HashMap<>();
		if (values != null)
			values.forEach((k, v) -> wrapped.put(k != null && (k.startsWith(open) || k.startsWith("%")) ? k : open + k + close, v));
		return wrapped;
	}

	/** Appends the text to the page. */
	public static StringBuilder appendText(StringBuilder page, String text) {
		return page.append(nullToEmpty(text));
	}

	/**
	 * The names that mark sections of a template: the %name% tokens that stand in it more than once,
	 * each mapped to the empty text, so that replacing them removes the markers of the sections that stay.
	 */
	public static Map<String, String> findBrackets(CharSequence template) {
		Map<String, String> names = new HashMap<>();
		Set<String> seen = new HashSet<>();
		for (Matcher m = Pattern.compile("%[a-z][a-z0-9_-]*%").matcher(template); m.find();)
			if (!seen.add(m.group()))
				names.put(m.group(), "");
		return names;
	}

	/**
	 * Removes the sections of a template that the names mark: from each occurrence of a name up to
	 * and with its next occurrence.
	 */
	public static StringBuilder removeBrackets(StringBuilder text, Set<String> names) {
		for (String name : names) {
			int start = text.indexOf(name);
			while (start >= 0) {
				int end = text.indexOf(name, start + name.length());
				if (end < 0)
					break;
				text.delete(start, end + name.length());
				start = text.indexOf(name, start);
			}
		}
		return text;
	}
}
