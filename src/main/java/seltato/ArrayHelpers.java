package seltato;

import java.util.Arrays;

/**
 * Helpers for arrays.
 */
public final class ArrayHelpers {

	private ArrayHelpers() {
	}

	/** A new array of the first array's elements followed by the second's. */
	public static String[] append(String[] first, String[] second) {
		String[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
