package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Static helpers that read loosely typed map values and convert them. Getters that take several
 * keys try them in order, and the first key with a non-null value wins. A key whose value is null
 * counts as absent.
 */
public final class MapUtils {

	/**
	 * Get a value from a map and return it as string. Checks if the map is null
	 * or the key does not exist.
	 * 
	 * @param map
	 *            The map with key-value-pairs to look at.
	 * @param keysToCheck
	 *            The keys in the map which the value should be returned.
	 * @return Returns the value from the map with type String. Returns null if
	 *         there is no string data. Returns the first key-entry of the map
	 *         which is not null and has a value (order of keys is important).
	 */
	public static String getString(Map<String, ?> map, String... keysToCheck) {
		if (map == null)
			return null;

		// The first non-null value is converted and returned, and later keys are not consulted. If
		// no keys are given, the loop is empty and the result is null.
		for (final String key : keysToCheck) {
			final Object value = map.get(key);
			if (value != null)
				return BooleanUtils.asString(value);
		}
		return null;
	}

	/**
	 * Get a value from a map and return it as long. Checks if the map is null
	 * or the key does not exist.
	 * 
	 * @param map
	 *            The map with key-value-pairs to look at.
	 * @param keysToCheck
	 *            The keys in the map which the value should be returned.
	 * @return Returns the value from the map with type Long. Returns null if
	 *         there is no long data. Returns the first key-entry of the map
	 *         which is not null and has a value (order of keys is important).
	 */
	public static Long getLong(Map<String, ?> map, String... keysToCheck) {
		if (map == null)
			return null;

		for (final String key : keysToCheck) {
			final Object value = map.get(key);
			if (value != null)
				return BooleanUtils.asLong(value);
		}
		return null;
	}

	/**
	 * Get a value from a map and return it as integer. Checks if the map is
	 * null or the key does not exist.
	 * 
	 * @param map
	 *            The map with key-value-pairs to look at.
	 * @param keysToCheck
	 *            The keys in the map which the value should be returned.
	 * @return Returns the value from the map with type Integer. Returns null if
	 *         there is no integer data. Returns the first key-entry of the map
	 *         which is not null and has a value (order of keys is important).
	 */
	public static Integer getInteger(Map<String, ?> map, String... keysToCheck) {
		if (map == null)
			return null;

		for (final String key : keysToCheck) {
			final Object value = map.get(key);
			if (value != null)
				return BooleanUtils.asInteger(value);
		}
		return null;
	}

	/**
	 * Get a value from a map and return it as boolean. The map can contain any
	 * type of data.
	 * 
	 * @param map
	 *            The map to check.
	 * @param keysToCheck
	 *            The keys to check in the map.
	 * @return Returns a boolean value that represents the data from this map.
	 */
	@NotNull
	public static Boolean getBoolean(Map<String, ?> map, String... keysToCheck) {
		// Unlike the other getters, a null map or a missing key yields FALSE rather than null. Use
		// getBooleanOrNull to tell "absent" apart from "false".
		if (map == null)
			return Boolean.FALSE;

		for (final String key : keysToCheck) {
			final Object value = map.get(key);
			if (value != null)
				return BooleanUtils.asBoolean(value);
		}
		return Boolean.FALSE;
	}

	/**
	 * Get a value from a map and return it as boolean. The map can contain any
	 * type of data.
	 * 
	 * @param map
	 *            The map to check.
	 * @param keysToCheck
	 *            The keys to check in the map.
	 * @return Returns a boolean value that represents the data from this map.
	 *         Returns null if not found in the map.
	 */
	public static Boolean getBooleanOrNull(Map<String, ?> map,
			String... keysToCheck) {
		if (map == null)
			return null;

		for (final String key : keysToCheck) {
			final Object value = map.get(key);
			if (value != null)
				return BooleanUtils.asBoolean(value);
		}
		return null;
	}

	/**
	 * Returns true if the map contains the specified key and this key contains
	 * a true like value. See {@link #getBoolean(Map, String...)} for the logic
	 * that is behind the value.
	 * 
	 * @param map
	 *            The map to check.
	 * @param key
	 *            The key to check in the map.
	 * @return Returns true if the map contains the key and the key has a true
	 *         like value. False in all other cases.
	 */
	public static boolean isTrue(Map<String, ?> map, String key) {
		// Relies on getBoolean returning FALSE, not null, for a null map or a missing key.
		return MapUtils.getBoolean(map, key);
	}

	/**
	 * Get a value from a map and parse it as a list of longs. The map can
	 * contain a list object or a comma separated string of numbers. If the map
	 * contains not the key an empty list will be returned.
	 * 
	 * @param map
	 *            The map with the data.
	 * @param key
	 *            The key in the map to get the data from.
	 * @return Returns a parsed list of long object out of the given key. If the
	 *         data can not be parsed to a list an IllegalArgumentException will
	 *         be thrown.
	 */
	public static List<Long> getLongList(Map<String, ?> map, String key) {
		if (map == null || key == null)
			return Collections.emptyList();

		final Object data = map.get(key);
		if (data == null)
			return Collections.emptyList();

		// Each list element is converted on its own. The result is a new list, so the map's list
		// is not changed.
		if (data instanceof List<?>)
			return ((List<?>) data).stream().map(BooleanUtils::asLong)
					.collect(Collectors.toList());
		// A string is read as comma separated numbers, e.g. "1,2,3" gives [1, 2, 3]. Long.valueOf
		// throws NumberFormatException, which is an IllegalArgumentException, for any part that is
		// not a number.
		if (data instanceof String) {
			final String[] sids = StringUtils.split((String) data, ',');
			if (sids == null) {
				throw new IllegalArgumentException(
						"Could not split string value in map with key '" + key
								+ "'.");
			}

			return Arrays.stream(sids).map(Long::valueOf)
					.collect(Collectors.toList());
		}
		// Any other type, even a single Long, is rejected rather than wrapped in a one-element
		// list.
		throw new IllegalArgumentException(
				"Unknown type for map parameter '" + key
						+ "'. It is neither a string nor a list: "
						+ data.getClass().getName());
	}

	/**
	 * Get a value from a map and parse it as a list of integers. The map can
	 * contain a list object or a comma separated string of numbers. If the map
	 * contains not the key an empty list will be returned.
	 * 
	 * @param map
	 *            The map with the data.
	 * @param key
	 *            The key in the map to get the data from.
	 * @return Returns a parsed list of integer object out of the given key. If
	 *         the data can not be parsed to a list an IllegalArgumentException
	 *         will be thrown.
	 */
	public static List<Integer> getIntegerList(Map<String, ?> map, String key) {
		if (map == null || key == null)
			return Collections.emptyList();

		final Object data = map.get(key);
		if (data == null)
			return Collections.emptyList();

		if (data instanceof List<?>)
			return ((List<?>) data).stream().map(BooleanUtils::asInteger)
					.collect(Collectors.toList());
		if (data instanceof String) {
			final String[] sids = StringUtils.split((String) data, ',');
			if (sids == null) {
				throw new IllegalArgumentException(
						"Could not split string value in map with key '" + key
								+ "'.");
			}

			return Arrays.stream(sids).map(Integer::valueOf)
					.collect(Collectors.toList());
		}
		throw new IllegalArgumentException(
				"Unknown type for map parameter '" + key
						+ "'. It is neither a string nor a list: "
						+ data.getClass().getName());
	}

	/**
	 * Get a value from a map and parse it as a list of strings. The map can
	 * contain a list object or a comma separated string. If the map contains
	 * not the key an empty list will be returned.
	 * 
	 * @param map
	 *            The map with the data.
	 * @param key
	 *            The key in the map to get the data from.
	 * @return Returns a parsed list of string object out of the given key. If
	 *         the data can not be parsed to a list an IllegalArgumentException
	 *         will be thrown.
	 */
	public static List<String> getStringList(Map<String, ?> map, String key) {
		if (map == null || key == null)
			return Collections.emptyList();

		final Object data = map.get(key);
		if (data == null)
			return Collections.emptyList();

		if (data instanceof List<?>)
			return ((List<?>) data).stream().map(BooleanUtils::asString)
					.collect(Collectors.toList());
		if (data instanceof String) {
			final String[] sids = StringUtils.split((String) data, ',');
			if (sids == null) {
				throw new IllegalArgumentException(
						"Could not split string value in map with key '" + key
								+ "'.");
			}

			// Parts are returned exactly as split, with no further conversion.
			return Arrays.stream(sids).collect(Collectors.toList());
		}
		throw new IllegalArgumentException(
				"Unknown type for map parameter '" + key
						+ "'. It is neither a string nor a list: "
						+ data.getClass().getName());
	}

	/**
	 * Get a value from a map and parse it as a list of map<String, object>. The
	 * map can contain a map or a list object or a json string.
	 * 
	 * @param map
	 *            The map with the data.
	 * @param keys
	 *            The keys in the map to get the data from.
	 * @return Returns a parsed list of maps. If the map doesn't contain the
	 *         key an empty list will be returned.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getMapList(Map<String, ?> map,
			String... keys) {
		if (map == null || keys == null) {
			return Collections.emptyList();
		}

		// Unlike the single-key list getters, several keys are tried. A value of an unsupported
		// type throws at once instead of falling through to the next key.
		for (final String key : keys) {
			final Object data = map.get(key);
			if (data == null)
				continue;

			// A single map becomes a one-element list. Its keys are turned into strings by
			// copyToHashMap.
			if (data instanceof Map<?, ?>)
				return Collections
						.singletonList(copyToHashMap((Map<?, ?>) data));
			// The list is cast without checking its elements. The map's own list instance is
			// returned, not a copy.
			if (data instanceof List<?>)
				return (List<Map<String, Object>>) data;
			if (data instanceof String) {
				try {
					final JsonObject json = JsonParser
							.parse((String) data);
					// If the parsed object has an "array" member, that member becomes the list.
					// Otherwise the whole object is a single map.
					if (json.has("array"))
						return json.getArray("array").toMapList();
					return Collections.singletonList(json.toMap());
				} catch (final Exception e) {
					// Any parse or conversion failure is rethrown with its cause kept.
					throw new IllegalArgumentException(
							"Unknown type for map parameter '" + key
									+ "'. The string is not parsable as JSON data.",
							e);
				}
			}
			throw new IllegalArgumentException(
					"Unknown type for map parameter '" + key
							+ "'. It is neither a map nor a list: "
							+ data.getClass().getName());
		}
		return Collections.emptyList();
	}

	/**
	 * Get a value from a map and parse it to a map.
	 * 
	 * @param map
	 *            The map with the data.
	 * @param key
	 *            The key in the map to get the data from. Integer keys will be
	 *            converted to strings. If the values is not a map but for
	 *            example a list, an encapsulated map will be created.
	 * @return Returns a map with string keys and object values.
	 */
	public static Map<String, Object> getMapByIntKey(Map<Integer, ?> map,
			Integer key) {
		if (map == null || key == null)
			return null;

		// The key's string form names the wrapper entry for list values, e.g. key 7 holding a list
		// gives {"7": list}. A missing key yields null.
		return parseValueToMap(key.toString(), map.get(key));
	}

	/**
	 * Get a value from a map and parse it to a map.
	 * 
	 * @param map
	 *            The map with the data.
	 * @param keysToCheck
	 *            The keys in the map to get the data from. The first key with a
	 *            map is good enough.
	 * @return Returns a map with string keys and object values.
	 *
	 */
	@SafeVarargs
	public static <K> Map<String, Object> getMapByFirstKey(Map<K, ?> map,
			K... keysToCheck) {
		if (map == null || keysToCheck == null)
			return null;

		for (final K key : keysToCheck) {
			final Object value = map.get(key);
			// The key's toString() names the wrapper entry when the value is a list.
			if (value != null)
				return parseValueToMap(key.toString(), value);
		}
		return null;
	}

	/**
	 * Get a value from a map and parse it to a map with string keys and values.
	 * 
	 * @param map
	 *            The map with the data.
	 * @param keysToCheck
	 *            The keys in the map to get the data from. The first key with a
	 *            map is good enough.
	 * @return Returns a map with string keys and values.
	 *
	 */
	public static Map<String, String> getStringMap(Map<String, ?> map,
			String... keysToCheck) {
		if (map == null || keysToCheck == null)
			return null;

		for (final String key : keysToCheck) {
			final Object value = map.get(key);
			if (value != null) {
				final Map<String, Object> valueMap = parseValueToMap(key,
						value);
				final HashMap<String, String> result = new HashMap<>();
				// Values go through Objects.toString with a null default, so a null value stays
				// null instead of becoming "null". A found key always yields a map, possibly
				// empty. Null is returned only when no key has a value.
				if (CollectionHelpers.isNotEmpty(valueMap)) {
					valueMap.forEach((k, v) -> {
						result.put(k, Objects.toString(v, null));
					});
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Converts a map to a complete string-string-map.
	 * 
	 * @param map
	 *            The map with the values that will be converted to strings.
	 * @return Returns a map with the string-equivalent of the map.
	 */
	public static Map<String, String> toStringMap(Map<String, ?> map) {
		if (map == null) {
			return null;
		}

		// A new map is built each time, so the source map is never changed.
		final HashMap<String, String> result = new HashMap<>();
		map.forEach((key, value) -> {
			result.put(key, Objects.toString(value, null));
		});
		return result;
	}

	/**
	 * Parses the given value to a map. Lists are wrapped in a single parameter
	 * map.
	 * 
	 * @param key
	 *            The key of the value.
	 * @param value
	 *            The value to parse to a map.
	 * @return Returns a map with string keys and object values.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parseValueToMap(String key, Object value) {
		// Returns null only for a null value. Maps are copied with string keys, lists are wrapped
		// under the key, and strings are parsed as JSON. Anything else throws.
		if (value == null)
			return null;

		if (value instanceof Map)
			return copyToHashMap((Map<?, ?>) value);
		// Collections.singletonMap is immutable, so callers cannot add entries to the wrapper.
		if (value instanceof List)
			return Collections.singletonMap(key, value);
		if (value instanceof String) {
			// JSON array?
			try {
				final JsonObject json = JsonParser.parse(
						(String) value);
				// A JSON value carrying an "array" member is handled like a list and wrapped under
				// the key.
				if (json.has("array"))
					return Collections.singletonMap(key,
							json.getArray("array").toList());
				return json.toMap();
			} catch (final Exception e) {
				throw new IllegalArgumentException(
						"Unknown type for map parameter '" + key
								+ "'. The string is not parsable as JSON data.",
						e);
			}
		}
		throw new IllegalArgumentException(
				"Unknown type for map parameter '" + key
						+ "'. It is neither a map nor a list: "
						+ value.getClass().getName());
	}

	/**
	 * Produces a mutable copy whose keys are all strings.
	 */
	private static Map<String, Object> copyToHashMap(Map<?, ?> value) {
		final Map<String, Object> map = new HashMap<>();
		for (final Map.Entry<?, ?> entry : value.entrySet()) {
			// String.valueOf turns any key into a string: 5 becomes "5" and null becomes "null".
			// Keys with the same string form collapse, and the one seen last wins.
			map.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return map;
	}

	/**
	 * Returns true if the map contains a value of type Long for the given key.
	 * 
	 * @param map
	 *            The map to check.
	 * @param mapKey
	 *            The key to check.
	 * @return Returns true if the map contains a Long value for the given key.
	 *         False otherwise.
	 */
	public static <K> boolean hasLong(Map<K, ?> map, K mapKey) {
		if (map == null)
			return false;
		// A missing key gives false, because instanceof is false for null. An Integer value does
		// not count as a Long.
		return map.get(mapKey) instanceof Long;
	}

	/**
	 * Returns true if the map contains a value of type Integer for the given
	 * key.
	 * 
	 * @param map
	 *            The map to check.
	 * @param mapKey
	 *            The key to check.
	 * @return Returns true if the map contains an Integer value for the given
	 *         key. False otherwise.
	 */
	public static <K> boolean hasInteger(Map<K, ?> map, K mapKey) {
		if (map == null)
			return false;
		return map.get(mapKey) instanceof Integer;
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return CollectionHelpers.isEmpty(map);
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return !isEmpty(map);
	}

	/**
	 * Merges the values from the source map into the target map. Both maps have
	 * the same types. Creates a new map to not affect the source maps.
	 * 
	 * @param targetMap
	 *            The map that has the target values (override existing values
	 *            and add missing ones).
	 * @param sourceMap
	 *            The map with the source values (will not get changed).
	 * @return Returns a new map instance.
	 */
	public static <K, V> Map<K, V> merge(Map<K, V> targetMap, Map<K, V> sourceMap) {
		// Source entries are put last, so they override target entries with the same key. E.g.
		// target {a=1, b=2} and source {b=3} give {a=1, b=3}. Either map may be null. The result
		// is always a new HashMap.
		final Map<K, V> merged = new HashMap<>();
		if (targetMap != null)
			merged.putAll(targetMap);
		if (sourceMap != null)
			merged.putAll(sourceMap);
		return merged;
	}

	/**
	 * Get the map stored in a map, itself and not a copy, so that changes reach the outer map.
	 * 
	 * @return the map under the key, or null if there is none
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMap(Map<String, ?> map, String key) {
		return map == null ? null : (Map<String, Object>) map.get(key);
	}

	/**
	 * Get the map at the end of a path of keys through nested maps.
	 * 
	 * @return the map, or null if a key of the path is missing
	 */
	public static Map<String, Object> getNestedMap(Map<String, ?> map, String... path) {
		Map<String, Object> result = null;
		for (final String key : path) {
			result = getMap(map, key);
			map = result;
		}
		return result;
	}

	/**
	 * get a map at position key. If it not exists it will be created.
	 * 
	 * @param map
	 *            The map to access.
	 * @param key
	 *            The key to the map.
	 * @return Returns the map. Creates the map if it not exists yet.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <K> Map<K, Object> getOrCreateMap(Map<K, Object> map,
			K key) {
		// The map must not be null. A key mapped to null is treated as missing and gets a new
		// HashMap. That map is stored in the given map, so later calls return the same instance.
		final Object item = map.get(key);
		if (item == null) {
			final HashMap<K, Object> sub = new HashMap<>();
			map.put(key, sub);
			return sub;
		} else if (item instanceof Map) {
			// The nested map's key and value types are not checked by this cast.
			return (Map<K, Object>) item;
		} else {
			throw new IllegalArgumentException(
					"Cannot access map due to the value in map with key '" + key
							+ "'. i not of type map.");
		}
	}

	/**
	 * Combines two arrays to one map, where the key is one array and the value
	 * the other. Both arrays must have the same length.
	 * 
	 * @param keys
	 *            The array with the keys of the map.
	 * @param values
	 *            The array with the values of the map.
	 * @return The map with the key-value pairs from both arrays merged.
	 */
	public static <K, V> Map<K, V> toMap(K[] keys, V[] values) {

		Objects.requireNonNull(keys,
				"Cannot create map from arrays. No key array provided.");
		Objects.requireNonNull(values,
				"Cannot create map from arrays. No value array provided.");

		if (keys.length != values.length) {
			throw new IllegalArgumentException(
					"Array with keys and array with values must have the same length");
		}

		final Map<K, V> retMap = new HashMap<>();
		// The length check above keeps both indexes in range. A repeated key keeps the value at
		// the higher index, e.g. keys [a, a] with values [1, 2] give {a=2}.
		for (int i = 0; i < keys.length; i++) {
			retMap.put(keys[i], values[i]);
		}

		return retMap;
	}
}
