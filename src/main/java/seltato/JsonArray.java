package seltato;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A JSON array, with the value types of {@link JsonObject}.
 */
public class JsonArray extends ArrayList<Object> implements GraphElement {

	private static final long serialVersionUID = 1L;

	public int length() {
		return size();
	}

	public JsonObject getObject(int index) {
		return getJsonObject(index);
	}

	public String getString(int index) {
		Object value = get(index);
		return value == null ? null : value.toString();
	}

	public JsonObject getJsonObject(int index) {
		return typed(index, JsonObject.class);
	}

	public JsonArray getJsonArray(int index) {
		return typed(index, JsonArray.class);
	}

	private <T> T typed(int index, Class<T> type) {
		Object value = get(index);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		throw new JsonTypeException("JSON array element " + index + " is not a " + type.getSimpleName() + " but " + JsonUtil.toJson(value));
	}

	public List<Object> getValues() {
		return this;
	}

	/** @return the elements, nested objects and arrays as plain maps and lists */
	@SuppressWarnings("unchecked")
	public <T> List<T> toList() {
		return (List<T>) plain(this);
	}

	/** @return the elements as text, null as null */
	public List<String> toStringList() {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			result.add(getString(i));
		return result;
	}

	/** @return the elements, which must be numbers, as Long */
	public List<Long> getLongList() {
		List<Long> result = new ArrayList<>();
		for (Object element : this)
			result.add(element == null ? null : ((Number) element).longValue());
		return result;
	}

	/** @return the elements, which must be numbers, as Float */
	public List<Float> getFloatList() {
		List<Float> result = new ArrayList<>();
		for (Object element : this)
			result.add(element == null ? null : ((Number) element).floatValue());
		return result;
	}

	/** @return the elements, which must be objects, as plain maps */
	public List<Map<String, Object>> toMapList() {
		List<Map<String, Object>> result = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			result.add(getJsonObject(i).toMap());
		return result;
	}

	static Object plain(Object value) {
		if (value instanceof JsonObject)
			return ((JsonObject) value).toMap();
		if (value instanceof JsonArray) {
			List<Object> list = new ArrayList<>();
			for (Object element : (JsonArray) value)
				list.add(plain(element));
			return list;
		}
		return value;
	}

	@Override
	public String toString() {
		return JsonUtil.toJson(this);
	}
}
