package seltato;

import java.util.List;

/**
 * Helpers for lists.
 */
public final class ListUtils {

	private ListUtils() {
	}

	/** Whether the list holds the value; a null list holds nothing. */
	public static boolean contains(List<Integer> list, Integer value) {
		return list != null && list.contains(value);
	}
}
