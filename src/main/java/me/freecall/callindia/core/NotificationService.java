package me.freecall.callindia.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.account.CheckinNotifier;

/**
 * Started with the main screen: reminds the user in the evening to check in, then stops.
 */
public class NotificationService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new CheckinNotifier().showCheckinNotification(this);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
