package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: its members in the order of the text. The values are String, Long, Double,
 * BigInteger, Boolean, null, JsonObject and JsonArray. The getters give null for a member that
 * is missing or null and throw JsonTypeException for a member of another type.
 */
public class JsonObject extends LinkedHashMap<String, Object> implements GraphElement {

	private static final long serialVersionUID = 1L;

	public boolean has(String name) {
		return containsKey(name);
	}

	/** @return the member as text: a string as it is, a number or Boolean as its JSON text */
	public String getString(String name) {
		Object value = get(name);
		if (value == null || value instanceof String)
			return (String) value;
		if (value instanceof Number || value instanceof Boolean)
			return value.toString();
		throw new JsonTypeException("JSON member '" + name + "' is not a string but " + JsonUtil.toJson(value));
	}

	public String getStringValue(String name) {
		return getString(name);
	}

	public JsonObject getJsonObject(String name) {
		return typed(name, JsonObject.class);
	}

	public JsonObject getObject(String name) {
		return getJsonObject(name);
	}

	public JsonArray getJsonArray(String name) {
		return typed(name, JsonArray.class);
	}

	private <T> T typed(String name, Class<T> type) {
		Object value = get(name);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		throw new JsonTypeException("JSON member '" + name + "' is not a " + type.getSimpleName() + " but " + JsonUtil.toJson(value));
	}

	public JsonArray getArray(String name) {
		return getJsonArray(name);
	}

	/** @return the object with its nested objects and arrays as plain maps and lists */
	public Map<String, Object> toMap() {
		Map<String, Object> result = new LinkedHashMap<>();
		forEach((k, v) -> result.put(k, JsonArray.plain(v)));
		return result;
	}

	public Map<String, Object> getMap() {
		return toMap();
	}

	@Override
	public String toString() {
		return JsonUtil.toJson(this);
	}
}
