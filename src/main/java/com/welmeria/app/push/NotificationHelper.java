/*
 * Builds and posts app notifications on one of two channels. Constructing a helper registers both
 * channels on Android 8.0 and later; getNotification1 and getNotification2 then return builders
 * for the high- and low-importance channel, and notify builds one and posts it through a lazily
 * fetched NotificationManager. Callers may change a returned builder further before passing it to
 * notify.
 */
package com.welmeria.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.welmeria.app.R;

public class NotificationHelper extends ContextWrapper {

    public static final String CHANNEL_ONE_ID = "com.welmeria.app.push.SOUND";
    public static final String CHANNEL_ONE_NAME = "Channel One";
    public static final String CHANNEL_TWO_ID = ".com.welmeria.app.push.SILENCE";
    public static final String CHANNEL_TWO_NAME = "Channel Two";
    private NotificationManager notifManager;

    public NotificationHelper(Context base) {
        super(base);
        // Channels exist only from API 26; registering an ID that already exists is allowed, so
        // each new helper does not duplicate them, though a changed importance is not applied to
        // an existing channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannels() {

        // High importance lets the system play sound and peek the notification; channel two below
        // uses low importance, which shows it without sound.
        NotificationChannel notificationChannel1 = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel1.enableLights(true);
        notificationChannel1.setShowBadge(true);
        notificationChannel1.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        getManager().createNotificationChannel(notificationChannel1);

        //Channel two
        NotificationChannel notificationChannel2 = new NotificationChannel(CHANNEL_TWO_ID, CHANNEL_TWO_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationChannel2.enableLights(true);
        notificationChannel2.setShowBadge(true);
        // Set whether and how channel should be shown on lockScreen
        notificationChannel2.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(notificationChannel2);
    }

    /**
     * The channel ID is ignored below API 26. The text is set both as content and as big-text
     * style, so a long message shows in full when expanded; auto-cancel removes it once tapped.
     */
    public NotificationCompat.Builder getNotification1(String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);
        builder.setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // API 21 and later get a separate small icon, older versions the launcher icon.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.welmeria_lolllipop);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        return builder;
    }

    /**
     * Same as getNotification1 except for the channel, so on API 26 and later its notifications
     * follow the low-importance settings.
     */
    public NotificationCompat.Builder getNotification2(String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_TWO_ID);
        builder.setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.primaryColor))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.welmeria_lolllipop);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        return builder;
    }

    /**
     * Posting again with the same id replaces the earlier notification instead of adding another.
     */
    public void notify(int id, NotificationCompat.Builder notification) {
        getManager().notify(id, notification.build());
    }

    /**
     * Fetched once and cached; createChannels already goes through here from the constructor,
     * before any notify.
     */
    private NotificationManager getManager() {
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifManager;
    }
}
