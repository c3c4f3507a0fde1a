/*
 * Builds the ongoing notification for the app's background service; getNotificationId gives the
 * fixed ID to post it under. On Android O and later it first registers a notification channel,
 * then caches the built notification in a static field, so later calls return the same object. On
 * older versions it builds a new notification on every call, with a content intent aimed at
 * BluetoothLeService.
 */
package de.elvivan.XPower.helper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.elvivan.XPower.Bluetooth.BluetoothLeService;
import de.elvivan.XPower.R;

public class NotificationCreator {

    private static final int NOTIFICATION_ID = 1094;
    private static Notification notification;

    /**
     * NewApi is suppressed because the channel calls exist only from O on, and the SDK_INT check
     * below guards them.
     */
    @SuppressLint("NewApi")
    public static Notification getNotification(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only together with the first notification; after that the
            // cached object is returned without touching the NotificationManager.
            if (notification == null) {
                String NOTIFICATION_CHANNEL_ID = "de.elvivan.PM8DAA";
                String channelName = "My Background Service";
                // The channel uses IMPORTANCE_NONE while the builder sets PRIORITY_HIGH; on O and
                // later the system applies the channel's importance.
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
                notification = notificationBuilder.setOngoing(true)
                        .setSmallIcon(R.drawable.xpower_logo)
                        .setContentTitle("App is running in background")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();
            }
        } else {
            // Below O no channel exists; the notification is rebuilt on each call and overwrites
            // the cached field.
            Intent notificationIntent = new Intent(context, BluetoothLeService.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            notification = new Notification.Builder(context)
                    .setContentTitle(context.getText(R.string.notification_title))
                    .setContentText(context.getText(R.string.notification_message))
                    .setSmallIcon(R.drawable.xpower_logo_white)
                    .setContentIntent(pendingIntent)
                    .setTicker(context.getText(R.string.ticker_text))
                    .build();
        }

        return notification;
    }

    /**
     * Posting again under this same ID replaces the shown notification rather than adding a second
     * one.
     */
    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }
}
