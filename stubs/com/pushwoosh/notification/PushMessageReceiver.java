// Stand-in for the Pushwoosh push SDK (com.pushwoosh): delivery of a received push. The push
// service cannot be reached, so a push arrives as a broadcast to this receiver (declared in the
// app's manifest) with the extras the app's older push receivers read: "header" (title), "title"
// (text) and "u" (custom data, JSON). It hands the push to the extension class that the manifest
// names in the meta-data com.pushwoosh.notification_service_extension; a push that no extension
// handles is shown as a plain notification that opens the app (not served / service unreachable).
package com.pushwoosh.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

public class PushMessageReceiver extends BroadcastReceiver {

    static final String EXTENSION_META_DATA = "com.pushwoosh.notification_service_extension";
    static final String CHANNEL_ID = "pushwoosh";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = new PushMessage(intent.getStringExtra("header"),
                intent.getStringExtra("title"), intent.getStringExtra("u"));
        if (!deliverToExtension(context, message) && !TextUtils.isEmpty(message.getMessage())) {
            showDefault(context, message);
        }
    }

    private static boolean deliverToExtension(Context context, PushMessage message) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String name = metaData == null ? null : metaData.getString(EXTENSION_META_DATA);
            if (name == null) {
                return false;
            }
            NotificationServiceExtension extension = (NotificationServiceExtension) Class.forName(name)
                    .getDeclaredConstructor().newInstance();
            extension.setApplicationContext(context);
            return extension.onMessageReceived(message);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("No usable push extension: " + e, e);
        }
    }

    private static void showDefault(Context context, PushMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        CharSequence title = TextUtils.isEmpty(message.getHeader())
                ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : message.getHeader();
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(message.getMessage().hashCode(), new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message.getMessage())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }
}
