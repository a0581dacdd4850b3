package seltato;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Boolean helpers for streams.
 */
public final class BooleanUtil {

	private BooleanUtil() {
	}

	/**
	 * A predicate that holds when the getter gives Boolean.TRUE (null counts as false).
	 */
	public static <T> Predicate<T> asPredicate(Function<T, Boolean> getter) {
		return value -> Boolean.TRUE.equals(getter.apply(value));
	}
}
