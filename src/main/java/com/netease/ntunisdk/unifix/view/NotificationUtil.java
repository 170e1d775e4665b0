/*
 * Builds and posts status-bar notices through the system NotificationManager. On Android 8 and
 * later, createChannel must run before showNotification, because the builder there names a channel
 * id. Below that, the channel argument only serves to pick the notice id. Both methods return
 * quietly when the context or the manager is missing, so a caller cannot tell whether a notice was
 * shown.
 */
package com.netease.ntunisdk.unifix.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.os.Build;

/**
 * Status-bar notices of the update (a new version is ready, the .so update is done). Tapping one
 * opens the app.
 */
public class NotificationUtil {

    /** Creates the notification channel (Android 8 and later; a no-op before). */
    public static void createChannel(Context context, String id, String name, int importance) {
        // Channels exist only from API 26, so older systems skip the NotificationChannel class
        // entirely.
        if (Build.VERSION.SDK_INT < 26 || context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    /** Posts a notice on the channel; one notice per channel, a later one replaces it. */
    @SuppressWarnings("deprecation")
    public static void showNotification(Context context, String channel, String title, String content,
                                        int smallIcon, long when) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(smallIcon != 0 ? smallIcon : android.R.drawable.ic_dialog_info)
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true);
        // The launch intent is null when the package has no launcher activity; the notice is then
        // posted without a tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // String.valueOf turns a null channel into "null", so every notice posted with a null
        // channel shares one id and replaces the previous one.
        manager.notify(String.valueOf(channel).hashCode(), builder.build());
    }
}
