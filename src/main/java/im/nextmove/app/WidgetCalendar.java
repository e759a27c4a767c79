/*
 * Local calendar days for the widgets: today's date as yyyy-MM-dd in the default time zone, a
 * check that a stored date is a real calendar day in that form, and the next local midnight for
 * the refresh alarm.
 */
package im.nextmove.app;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class WidgetCalendar {
    private WidgetCalendar() {}

    static String localDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    static boolean isLocalDate(String value) {
        if (value == null || !value.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setLenient(false);
        // In UTC no day starts inside a daylight-saving gap, which a strict local parse refuses.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            format.parse(value);
            return true;
        } catch (ParseException invalid) {
            return false;
        }
    }

    static long nextMidnight(long now, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone, Locale.ROOT);
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }
}
