/*
 * Turns a broadcast into a posted notification for any sender that fills these extras: the nested
 * Intent is adjusted by the flag extras, wrapped in a PendingIntent and set as the tap action.
 */
package com.valmerix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Posts a notification from the extras "title" and "text"; tapping it opens the Intent in
 * "intent" (with "scrollTo" passed on, and in a fresh task when "clearTask").
 */
public class MyNotificationPublisher extends BroadcastReceiver {
    private static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        // Required extra: the tap action has no fallback, and the lines below use this Intent
        // directly.
        Intent target = intent.getParcelableExtra("intent");
        if (intent.getBooleanExtra("scrollTo", false))
            target.putExtra("scrollTo", true);
        if (intent.getBooleanExtra("clearTask", false))
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating one again with the same id does
        // no harm, so it runs on each broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        // The title's hash is both the notification id and the PendingIntent request code, so a
        // later reminder with the same title replaces the earlier one, while different titles show
        // side by side.
        int id = title.hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("text"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
