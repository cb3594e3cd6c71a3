/*
 * Day keys and time texts in the device's default time zone and calendar. A day is packed into one
 * int, yyyymmdd, so two instants fall on the same day when their keys are equal. The formatters
 * pick a shorter pattern for today and for calls under an hour.
 */
package util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Local-time day and duration helpers.
 */
public class DayUtils {
    public static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static boolean isSameDay(long time1, long time2) {
        // Both instants are read in the current default zone; two instants an hour apart across
        // local midnight give different keys.
        return getDay(time1) == getDay(time2);
    }

    /** Today as yyyymmdd, e.g. 20261216. */
    public static int getDay() {
        return getDay(System.currentTimeMillis());
    }

    private static int getDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // MONTH counts from 0, hence the +1: the twelfth month (index 11) and the ninth day add
        // 12*100 + 9 = 1209 to year*10000.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /** "HH:mm" for today, "yyyy-MM-dd HH:mm" for other days. */
    public static String formatTime(long time, Context context) {
        String pattern = isSameDay(time, System.currentTimeMillis()) ? "HH:mm" : "yyyy-MM-dd HH:mm";
        // The default locale is used, so digits and separators follow the device's language.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** "mm:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(int seconds, Context context) {
        if (seconds >= 3600) {
            // For example 3725 seconds gives 3725/3600 = 1, 3725%3600/60 = 2 and 3725%60 = 5, so
            // "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        // Minutes are not capped below an hour: 125 gives "02:05" and 3599 gives "59:59".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(long millis) {
        // Milliseconds are cut to whole seconds, so 1999 ms shows as "00:01"; the null context is
        // never read.
        return formatDuration((int) (millis / 1000), null);
    }
}
