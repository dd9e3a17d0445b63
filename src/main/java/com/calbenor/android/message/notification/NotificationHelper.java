/*
 * createChannel registers a channel with the system, and show posts to defaultChannelId. On
 * Android 8 and later, the channel with that id must exist before show is called, or the system
 * drops the notification. Both methods get NotificationManager and do nothing when it is null.
 */
package com.calbenor.android.message.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alibaba.vaka.video.R;
import com.vaka.message.service.MessageModel;

/**
 * Shows push messages as notifications on the default channel.
 */
public class NotificationHelper {
    public static final String defaultChannelId = "vaka_message";
    public static final String defaultChannelName = "Messages";

    /**
     * TargetApi only silences lint; NotificationChannel does not exist below Android 8, so callers
     * must check the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannel(Context context, String channelId, String channelName, int importance) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }

    /**
     * The message id is the notification id, so a message sent again replaces its notification.
     */
    public static void show(Context context, MessageModel message, PendingIntent contentIntent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // Auto-cancel removes the notification when the user taps it and the content intent fires.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, defaultChannelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(message.getTitle())
                .setContentText(message.getContent())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(message.getId(), builder.build());
    }
}
