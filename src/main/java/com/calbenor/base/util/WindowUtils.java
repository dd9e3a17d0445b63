/*
 * Posts and removes the badge notification. On Android O and later, init creates a
 * minimum-importance channel with badges turned on. getBadgeBitmap draws the icon with its dot,
 * showBadge posts it under one fixed id, and setupWindow cancels that id. Because the id never
 * changes, a new badge replaces the old one instead of stacking.
 */
package com.calbenor.base.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.calbenor.base.app.AppHolder;

/**
 * The app badge: a quiet notification whose large icon is the app icon with a red dot, which the
 * launcher shows as a badge. It goes away when the main window is set up again.
 */
public class WindowUtils {
    private static final String BADGE_CHANNEL = "badge";
    private static final int BADGE_NOTIFICATION_ID = 0x0bad;

    /**
     * Makes the badge channel ready before the app is away, so showBadge can post at once.
     */
    public static void init(Context context) {
        // Channels exist only from Android O; on earlier versions the builder's priority is used
        // instead.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is kept as it is, because the app cannot change its importance once
        // the channel is created.
        if (nm != null && nm.getNotificationChannel(BADGE_CHANNEL) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(BADGE_CHANNEL,
                AppUtil.getAppName(context), NotificationManager.IMPORTANCE_MIN);
        channel.setShowBadge(true);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * The main window is back in front, so a badge shown while the app was away is taken down.
     */
    public static void setupWindow(Activity activity) {
        // Cancelling when no badge is posted has no effect.
        NotificationManagerCompat.from(activity).cancel(BADGE_NOTIFICATION_ID);
    }

    /**
     * The launcher icon with a red dot in its top-right corner; null when the icon has no size.
     */
    public static Bitmap getBadgeBitmap() {
        Context context = AppHolder.getContext();
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        Bitmap iconBitmap = DrawableUtil.toBitmap(icon);
        if (iconBitmap == null) {
            return null;
        }
        // The copy is mutable, which Canvas needs, and it leaves the drawable's own bitmap
        // untouched.
        Bitmap bitmap = iconBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // E.g. a 192x192 icon gives radius 24, centred at (168, 24), so the dot touches the top
        // and right edges.
        float dotRadius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        canvas.drawCircle(bitmap.getWidth() - dotRadius, dotRadius, dotRadius, paint);
        return bitmap;
    }

    public static void showBadge(Context context, Bitmap bitmap) {
        // Makes sure the channel exists first, because on O and later a post to a missing channel
        // is not shown.
        init(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int smallIcon = context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, BADGE_CHANNEL)
                .setSmallIcon(smallIcon != 0 ? smallIcon : android.R.drawable.stat_notify_chat)
                .setLargeIcon(bitmap)
                .setContentTitle(AppUtil.getAppName(context))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setNumber(1)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(context).notify(BADGE_NOTIFICATION_ID, builder.build());
    }
}
