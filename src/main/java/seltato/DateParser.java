package seltato;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Parsing of date texts and date arithmetic relative to now. Intervals are in days unless the
 * method names seconds.
 */
public final class DateParser {

	/** The accepted forms, tried in this order. */
	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "dd.MM.yyyy" };

	private DateParser() {
	}

	/**
	 * @param text a date as ISO 8601 date or date and time (with or without zone), "yyyy-MM-dd HH:mm:ss" or "dd.MM.yyyy"
	 * @return the date
	 * @throws ParseException if the text has none of these forms
	 */
	public static Date parse(String text) throws ParseException {
		if (text == null)
			throw new ParseException("No date text", 0);
		String trimmed = text.trim().replaceAll("Z$", "+00:00");
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length())
				return date;
		}
		throw new ParseException("Not a date: '" + text + "'", 0);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}

	/** @return the date plus the days */
	public static Date add(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date daysFromNow(int days) {
		return add(new Date(), days);
	}

	public static Date addDaysToNow(int days) {
		return daysFromNow(days);
	}

	/** @return now plus the (signed) days: callers pass a negative number for a day in the past */
	public static Date daysAgo(int days) {
		return daysFromNow(days);
	}

	/** @return now plus the seconds */
	public static Date addSeconds(int seconds) {
		return add(new Date(), Calendar.SECOND, seconds);
	}

	/** @return the time of the next update: now plus the interval in days */
	public static Date computeNextUpdate(int intervalDays) {
		return daysFromNow(intervalDays);
	}

	/** @return the time of the next update: the last one plus the interval in days */
	public static Date computeNextUpdateFrom(Date lastUpdate, int intervalDays) {
		return add(lastUpdate, intervalDays);
	}
}
