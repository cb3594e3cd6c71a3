/*
 * Posts notifications on the single channel "notice", creating that channel on each call on
 * Android O and later. Every notification uses id 1, so the tag alone tells them apart.
 */
package util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import net.whatscall.goodcall.R;

/**
 * Posts the app's notifications on one channel. The tag tells notifications apart; null is the
 * check-in's.
 */
public class NotificationHelper {
    protected static final String CHANNEL_ID = "notice";

    public static void show(Context context, String tag, String title, PendingIntent intent, boolean autoCancel, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset it; at most its name is
            // updated, so doing it on every call is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(title)
                .setContentIntent(intent)
                .setAutoCancel(autoCancel);
        // With a null text only the title shows.
        if (text != null) {
            builder.setContentText(text);
        }
        // Posting again with the same tag replaces that notification, since the id is always 1.
        manager.notify(tag, 1, builder.build());
    }
}
