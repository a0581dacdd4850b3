package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts of tags from several sources: a tag of an earlier source hides the same tag of a
 * later one. A null source is skipped.
 */
public class TagMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/** @return the texts of both sources, those of the first one winning */
	public static TagMap of(Map<String, String> first, Map<String, String> second) {
		TagMap result = new TagMap();
		if (second != null)
			result.putAll(second);
		if (first != null)
			result.putAll(first);
		return result;
	}

	public static TagMap merge(Map<String, String> first, Map<String, String> second) {
		return of(first, second);
	}
}
