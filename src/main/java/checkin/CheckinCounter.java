package checkin;

import java.util.Calendar;

import app.account.CallSettings;

/**
 * Today's check-in credit, from the server's sign codes (seven days of credits) and the stored
 * check-in count and date.
 */
public class CheckinCounter {
    /**
     * 0 once checked in today or without sign codes. A check-in yesterday continues the sequence
     * at the next day; any older one starts it again at the first.
     */
    public static int getTodayCredit() {
        CallSettings settings = CallSettings.peekInstance();
        int[] codes = settings.getSignCodes();
        if (codes == null || codes.length == 0) {
            return 0;
        }
        Calendar last = settings.getCheckDate();
        Calendar today = Calendar.getInstance();
        if (last != null && isSameDate(last, today)) {
            return 0;
        }
        today.add(Calendar.DAY_OF_MONTH, -1);
        int day = 0;
        if (last != null && isSameDate(last, today)) {
            day = settings.getCheckCount() % codes.length;
        }
        return codes[day];
    }

    private static boolean isSameDate(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
