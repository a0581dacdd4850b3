package seltato;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Request parameters as plain maps. */
public final class ParamMapUtil {

	private ParamMapUtil() {
	}

	/** The parameters of the request by name, each with its first value. */
	public static Map<String, String> toStringMap(RequestParams params) {
		Map<String, String> map = new LinkedHashMap<>();
		params.getParameterMap(null).forEach((name, value) ->
				map.put(name, value instanceof List ? String.valueOf(((List<?>) value).get(0)) : (String) value));
		return map;
	}
}
