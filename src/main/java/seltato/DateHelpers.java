package seltato;

import java.util.Date;

/**
 * Date arithmetic relative to the current time.
 */
public final class DateHelpers {

	private DateHelpers() {
	}

	/**
	 * @return now plus the given minutes; a negative value gives a time in the past
	 */
	public static Date addMinutes(int minutes) {
		return new Date(System.currentTimeMillis() + minutes * 60000L);
	}
}
