/*
 * Decides whether the evening check-in reminder is due and, if so, posts a notification that opens
 * DailyCheckinActivity with today's credit in its title. The time of the last reminder is kept
 * under "ntcki" in CallSettings and compared with the current day, and it is written only once a
 * notification is actually going to be shown.
 */
package app.account;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import util.DayUtils;
import util.NotificationHelper;
import checkin.CheckinCounter;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.ui.DailyCheckinActivity;

import net.whatscall.goodcall.R;

public class CheckinNotifier {

    public boolean shouldShowCheckin() {
        int hour = DayUtils.currentHour();
        // The window covers hours 20, 21 and 22; at 23 the check fails.
        if (hour < 20 || hour >= 23)
            return false;

        // 0 when no reminder was ever recorded.
        long lastNT = CallSettings.peekInstance().getLong("ntcki", 0L);
        long now = System.currentTimeMillis();

        return !DayUtils.isSameDay(lastNT, now);
    }

    public void showCheckinNotification(Service svc)
    {
        if(shouldShowCheckin())
        {
            Context context = CallIndiaApplication.getAppContext();

            int todayCredit = CheckinCounter.getTodayCredit();
            // With no credit today nothing is recorded, so a later call in the same window can
            // still show the reminder.
            if(todayCredit <= 0)
                return;

            // Saved before the notification is built, so a repeat call on the same day sees it.
            CallSettings.peekInstance().putLong("ntcki", System.currentTimeMillis())
                    .commit();

            String title = String.format(
                    CallIndiaApplication.getAppContext().getString(R.string.notify_check_in),
                    todayCredit
            );

            Intent intent = new Intent( context, DailyCheckinActivity.class );
            PendingIntent pendingIntent;
            // From API level S, PendingIntents must declare mutability, so FLAG_IMMUTABLE is added
            // there; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this
            // activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                 pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);} else {
                    pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);}
            NotificationHelper.show(context, null, title, pendingIntent, true, null);

        }
    }
}
