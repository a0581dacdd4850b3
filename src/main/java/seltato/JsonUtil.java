package seltato;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes JSON text (RFC 8259) from maps, collections, arrays, strings, numbers, Booleans and
 * null; any other object is written as the string of its toString().
 */
public final class JsonUtil {

	private JsonUtil() {
	}

	/** @return the value as compact JSON */
	public static String toJson(Object value) {
		return toJson(value, false, false);
	}

	/**
	 * @param pretty whether the text is indented over several lines
	 * @return the value as JSON
	 */
	public static String toJson(Object value, boolean pretty) {
		return toJson(value, pretty, false);
	}

	/**
	 * @param pretty whether the text is indented over several lines
	 * @param sorted whether the members of objects are written in the order of their names
	 * @return the value as JSON
	 */
	public static String toJson(Object value, boolean pretty, boolean sorted) {
		StringBuilder sb = new StringBuilder();
		write(sb, value, pretty ? 0 : -1, sorted);
		return sb.toString();
	}

	public static String toJsonString(Object value, boolean pretty, boolean sorted) {
		return toJson(value, pretty, sorted);
	}

	/** @return the value as compact JSON with the members in their given order */
	public static String toRawJson(Object value) {
		return toJson(value);
	}

	public static String encode(Map<String, ?> map, boolean pretty) {
		return toJson(map, pretty);
	}

	public static String mapToJson(Map<String, ?> map) {
		return toJson(map);
	}

	public static String listToJson(List<?> list, boolean pretty) {
		return toJson(list, pretty);
	}

	/** @return the bytes in the URL-safe Base64 alphabet without padding, as JWS and ACME use it */
	public static String base64UrlEncode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	private static void newLine(StringBuilder sb, int indent) {
		if (indent < 0)
			return;
		sb.append('\n');
		for (int i = 0; i < indent; i++)
			sb.append("  ");
	}

	private static void write(StringBuilder sb, Object value, int indent, boolean sorted) {
		int inner = indent < 0 ? -1 : indent + 1;
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Boolean || value instanceof Number) {
			String number = value.toString();
			boolean finite = !(value instanceof Double || value instanceof Float) || Double.isFinite(((Number) value).doubleValue());
			sb.append(finite ? number : "null");
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			if (sorted) {
				Map<String, Object> tree = new TreeMap<>();
				map.forEach((k, v) -> tree.put(String.valueOf(k), v));
				map = tree;
			}
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				newLine(sb, inner);
				quote(sb, String.valueOf(e.getKey()));
				sb.append(indent < 0 ? ":" : ": ");
				write(sb, e.getValue(), inner, sorted);
			}
			if (!map.isEmpty())
				newLine(sb, indent);
			sb.append('}');
		} else if (value instanceof Collection || (value.getClass().isArray() && !(value instanceof byte[]))) {
			List<Object> list = new ArrayList<>();
			if (value instanceof Collection)
				list.addAll((Collection<?>) value);
			else
				for (int i = 0; i < Array.getLength(value); i++)
					list.add(Array.get(value, i));
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0)
					sb.append(',');
				newLine(sb, inner);
				write(sb, list.get(i), inner, sorted);
			}
			if (!list.isEmpty())
				newLine(sb, indent);
			sb.append(']');
		} else if (value instanceof byte[]) {
			quote(sb, Base64Codec.encode((byte[]) value));
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}
}
