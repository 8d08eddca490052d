package com.seldevan.peakhour.data.push;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.seldevan.peakhour.MainActivity;
import com.seldevan.peakhour.R;

/** System notifications for pushes and live events. */
public final class Notifier {
    public static final String CHANNEL = "updates";

    /**
     * Posts one notification; tapping it opens MainActivity with "open_notice" and
     * "notice_order_id", which shows the order (or the notification list when there is no order).
     * Returns false when notifications are off or not permitted, so the caller can fall back to an
     * in-app message.
     */
    public static boolean show(Context ctx, String id, String title, String body, String orderId) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        if (!nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        nm.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(ctx.getString(R.string.notifications)).build());
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("open_notice", true)
                .putExtra("notice_order_id", orderId == null ? "" : orderId);
        // One notification per notice id; a repeated id replaces the earlier one.
        int code = (id != null && !id.isEmpty() ? id : title + "\n" + body).hashCode();
        PendingIntent tap = PendingIntent.getActivity(ctx, code, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            nm.notify(code, new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setContentIntent(tap)
                    .build());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
