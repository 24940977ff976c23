/*
 * Formats timestamps or calendars in the default time zone, either as a yyyy-MM-dd date or as an
 * ISO-8601-style date-time whose offset contains a colon.
 */
package ee.almemex.sync;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {
    public static String formatDate(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        return formatDate(calendar);
    }

    public static String formatDate(Calendar calendar) {
        Date date = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        return formatter.format(date);
    }

    public static String formatDateTime(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        return formatDateTime(calendar);
    }

    public static String formatDateTime(Calendar calendar) {
        Date date = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        String formatted = formatter.format(date);
        // The Z pattern gives an offset such as +0200 at indices 19 to 23; splitting at index 22
        // inserts the colon, giving +02:00.
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }
}
