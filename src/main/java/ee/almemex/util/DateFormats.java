/*
 * Shared SimpleDateFormat patterns in the default locale and time zone. They turn
 * epoch-millisecond timestamps into date, time, minute or file-name strings.
 */
package ee.almemex.util;

import java.text.SimpleDateFormat;

public class DateFormats {

	/**
	 * Hyphens replace the colons in the time part so the result can be used in a file name.
	 */
	public static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
	public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	public static String formatDate(long timestamp) {
		return dateFormat.format(timestamp);
	}

	public static String formatTime(long timestamp) {
		return timeFormat.format(timestamp);
	}

	public static String formatMinute(long timestamp) {
		return minuteFormat.format(timestamp);
	}

	public static String formatFileTimestamp(long timestamp) {
		return fileTimestampFormat.format(timestamp);
	}
}
