package seltato;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Orders search hits by how closely their name matches the searched name: an exact match first,
 * then names that start with it, then names that contain it, then the rest; alphabetically within
 * each rank. A hit is named by "name" (groups) or "username" (users).
 */
public class ResultComparator implements Comparator<Map<String, Object>> {

	private final String searched;

	public ResultComparator(String searched) {
		this.searched = searched == null ? "" : searched.toLowerCase(Locale.ROOT);
	}

	private static String nameOf(Map<String, Object> hit) {
		Object name = hit.get("name") != null ? hit.get("name") : hit.get("username");
		return name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
	}

	private int rank(String name) {
		if (name.equals(searched)) {
			return 0;
		}
		if (name.startsWith(searched)) {
			return 1;
		}
		return name.contains(searched) ? 2 : 3;
	}

	@Override
	public int compare(Map<String, Object> a, Map<String, Object> b) {
		String nameA = nameOf(a);
		String nameB = nameOf(b);
		int byRank = Integer.compare(rank(nameA), rank(nameB));
		return byRank != 0 ? byRank : nameA.compareTo(nameB);
	}
}
