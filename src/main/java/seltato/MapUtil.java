package seltato;

import java.util.List;
import java.util.Map;

/**
 * Map helpers for request bodies that MapUtils does not hold.
 */
public final class MapUtil {

	private MapUtil() {
	}

	/**
	 * The list of maps under the key, or null when the key is missing (MapUtils.getMapList gives
	 * an empty list then).
	 */
	public static List<Map<String, Object>> getListOrNull(Map<String, ?> map, String key) {
		if (map == null || map.get(key) == null) {
			return null;
		}
		return MapUtils.getMapList(map, key);
	}
}
