/*
 * Receives a broadcast that carries a ready-built Notification and a string id as extras, and
 * posts that notification through the system NotificationManager.
 */
package com.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {
    /**
     * Extra keys under which the sender of the broadcast must place the notification and its id.
     */
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification-id";
    private final boolean mDebugMode = false;

    private void _log(String msg) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both extras must be present: a missing notification or id makes onReceive throw when it
        // calls toString or hashCode.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        String id = intent.getStringExtra(NOTIFICATION_ID);
        _log("showLocalNotification intent=" + intent.toUri(0));
        _log("showLocalNotification id=" + id + " data = " + notification.toString());
        // Each notification is posted under its own id, as its alarm is, so one does not replace another.
        notificationManager.notify(id.hashCode(), notification);
    }
}
