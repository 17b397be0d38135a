/*
 * Turns incoming pushes that carry custom JSON into notifications built by the app, and into
 * in-app broadcasts. onMessageReceived parses the JSON into MyPushMessage, and handlePushMessage
 * branches on its type: logout, email confirmation, or a chat message that passes a blocked-user
 * check. createNotification builds the tap intent, sometimes after fetching the group's chat
 * history, and hands it to prepareNotif. prepareNotif chooses a sound or silent channel, skips the
 * notification when the user already has that group's chat open, and posts it. Decisions read and
 * write keys in Common.getStorage(), and each prepareNotif call resets the createNotif field
 * before reading it.
 */
package com.welmeria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionChat;
import com.welmeria.app.connection.ConnectionLogout;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseChat;
import com.welmeria.app.model.User;
import com.welmeria.app.push.MyPushMessage;
import com.welmeria.app.push.PushGroup;
import com.welmeria.app.push.PushMessageData;
import com.welmeria.app.receiver.LocationAlarmReceiver;
import com.welmeria.app.util.Common;
import com.google.gson.Gson;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import java.util.ArrayList;

public class PushwooshCustomNotification extends NotificationServiceExtension {

    private boolean createNotif;

    /**
     * Returns true only when custom data is present, marking the push as handled here; pushes
     * without custom data return false and are left to the library's default handling.
     */
    @Override
    protected boolean onMessageReceived(PushMessage pushMessage) {
        Log.d("PUSHHHHH", pushMessage.getMessage());
        boolean viewPush = false;

        if (pushMessage.getCustomData() != null) {
            Gson gson = new Gson();
            MyPushMessage myPushMessage = gson.fromJson(pushMessage.getCustomData(), MyPushMessage.class);
            handlePushMessage(pushMessage, myPushMessage);
            viewPush = true;
        } else {
            viewPush = false;
        }

        return viewPush;

    }

    /**
     * Logout and email_confirmed return early; every other type is treated as a chat message,
     * whose text, data and data user are dereferenced and so must be present.
     */
    private void handlePushMessage(PushMessage pushMessage, MyPushMessage myPushMessage) {
        String title = pushMessage.getHeader();
        if (TextUtils.isEmpty(title)) {
            title = getApplicationContext().getString(R.string.app_name);
        }

        String type = myPushMessage.getType();


        System.out.println("\n\n\n\n\nPushwoosh message: " + myPushMessage + "\n\n\n\n\n");

        // When the app is running, a logout broadcast lets live components handle it; otherwise
        // the server logout is requested first, and local data is wiped only once that request
        // completes.
        if (type != null && type.equals("logout")) {

            //Check if app is closed to use connectionLogout before;
            if(Common.isAppRunning(getApplicationContext())){
                logout(getApplicationContext());
            }else{
                new ConnectionLogout(getApplicationContext(), null, new AbstractConnection.ConnectionListener() {
                    @Override
                    public void onConnectionComplete(AbstractConnection connection) {
                        Common.getStorage().remove("storageUserHash");
                        Common.getStorage().remove("storageUserEntity");
                        Common.getStorage().remove("deletePoi");
                        Common.getStorage().remove("extraHash");
                        Common.getStorage().remove("hashChat");
                        Common.getStorage().remove("nameChat");
                        Common.getStorage().remove("storageApiKey");
                        Common.getStorage().remove("pushToken");
                        Common.getStorage().remove("storageUser");
                        Common.getStorage().remove("soundNotif");
                        Common.getStorage().remove("imInChat");
                        Common.getStorage().remove("lastGroupChat");
                        Common.getStorage().remove("poiPosition");
                        // The group list is read before the groups key is removed, because it
                        // supplies the hashes of the per-group chat_<hash> caches; clear() then
                        // drops any remaining keys.
                        ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", new ArrayList<>());
                        for (GroupMenu group : groups) {
                            Common.getStorage().remove("chat_" + group.getHash());
                        }
                        Common.getStorage().remove("groups");
                        Common.getStorage().clear();

                        // The location alarm is cancelled only if a receiver instance exists.
                        LocationAlarmReceiver mLocationAlarmReceiver = LocationAlarmReceiver.getInstance();
                        if (mLocationAlarmReceiver != null) {
                            mLocationAlarmReceiver.cancelAlarm(getApplicationContext());
                        }
                    }

                    // On failure nothing is removed, so the stored session stays as it was.
                    @Override
                    public void onConnectionFail(AbstractConnection connection) {

                    }
                }).request();
            }
            return;
        } else if (type != null && type.equals("email_confirmed")) {
            // Marks the stored user as confirmed and posts a fixed message; with no stored user
            // nothing happens. Passing null message data routes the tap to SplashActivity.
            User user = Common.getStorage().getUser("storageUserEntity", null);
            if (user != null) {
                user.setEmailConfirmed("1");
                Common.getStorage().putSerializable("storageUserEntity", user);
                String message = "Tu cuenta ha sido validada.";
                createNotification(getApplicationContext(), title, message, null);
            }
            return;
        }

        String text = myPushMessage.getText();

        // Appends the name between the first @ and the next colon after it: title T with text
        // @ana: hola becomes T - ana. The colon search starts after the @, so for a:b @c end is -1
        // and the title is unchanged.
        if (text.contains("@") && text.contains(":")) {
            int start = text.indexOf("@") + 1;
            int end = text.indexOf(":", start);
            if (end != -1) {
                title += " - " + text.substring(start, end);
            }
        }

        //Check if blocked
        User pushUser = myPushMessage.getData().getUser();
        // A sender whose hash is in the stored BLOCKED_USERS list produces no notification and,
        // since prepareNotif is never reached, no menu update broadcast either.
        ArrayList<String> blockedUsersEntity = Common.getStorage().getStringList("BLOCKED_USERS");
        if (!blockedUsersEntity.contains(pushUser.getHash())) {

            String message;
            // The data's own text wins; the top-level text is the fallback body.
            if (myPushMessage.getData().getText() != null) {
                message = myPushMessage.getData().getText();
            } else {
                message = myPushMessage.getText();
            }
            createNotification(getApplicationContext(), title, message, myPushMessage.getData());
        }
    }


    /**
     * Create our own notification instead of Pushwoosh Default.
     */
    private void createNotification(Context context, String title, String message, PushMessageData messageData) {
        // The group branch adds to this MainActivity intent, while the no-group branch replaces it
        // with a SplashActivity intent carrying the same extras.
        Intent notifIntent = new Intent(context, MainActivity.class);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notifIntent.putExtra("notificacionesPendientes", true);
        notifIntent.putExtra("extraTitle", title);
        notifIntent.putExtra("extraMensaje", message);

        Log.d("PUSH EXTRAS", notifIntent.getExtras().toString());


        // With message data of a group, the tap intent may also carry the message as
        // "extraMessagePush". Data without a group is shown like a push without data.
        if (messageData != null && messageData.getGroup() != null) {
            final Bundle b = new Bundle();
            PushGroup group = messageData.getGroup();
            ArrayList messageList = new ArrayList<>();
            // The cache is probed with getArrayList and read with getArrayListMessage; a missing
            // or empty chat_<hash> cache triggers a fetch of the group's chat before notifying.
            if (Common.getStorage().getArrayList("chat_" + group.getHash(), null) != null) {
                messageList = Common.getStorage().getArrayListMessage("chat_" + group.getHash(), null);
            }

            if (messageList == null || messageList.isEmpty()) {
                //Storage Empty or group chat.
                try {
                    ArrayList<Object> datos = new ArrayList<>();
                    datos.add(group.getHash());
                    datos.add(group.getRegDate());
                    // Both callbacks end in prepareNotif, so the notification is posted only after
                    // the request finishes, whichever way it ends.
                    ConnectionChat connChat = new ConnectionChat(context, null, new AbstractConnection.ConnectionListener() {

                        @Override
                        public void onConnectionComplete(AbstractConnection connection) {
                            ResponseChat response = (ResponseChat) connection.getResponse();
                            if (response != null && response.getMessages() != null && response.getMessages().size() != 0) {
                                // Fetched messages are appended to the cache only when more than
                                // one comes back; a single message is not stored. The cache key
                                // comes from the first message's group.
                                if (response.getMessages().size() != 1) {
                                    ArrayList storedMessages = Common.getStorage().getArrayListMessage("chat_" + response.getMessages().get(0).getGroup().getHash(), new ArrayList<>());
                                    storedMessages.addAll(response.getMessages());
                                    Common.getStorage().putSerializable("chat_" + response.getMessages().get(0).getGroup().getHash(), storedMessages);
                                }

                                // The message is attached only when the response had messages; an
                                // empty response still posts the notification, just without
                                // extraMessagePush.
                                b.putSerializable("extraMessagePush", messageData.asMessage());
                                notifIntent.putExtras(b);
                            }
                            prepareNotif(messageData, context, notifIntent, title, message);
                        }

                        @Override
                        public void onConnectionFail(AbstractConnection connection) {
                            b.putSerializable("extraMessagePush", messageData.asMessage());
                            notifIntent.putExtras(b);
                            prepareNotif(messageData, context, notifIntent, title, message);
                        }
                    }, datos);
                    connChat.request();
                } catch (Exception e) {
                    // If building or starting the request throws, the exception is printed and no
                    // notification is posted for this push.
                    System.out.println(e);
                }
            } else {
                // With cached history the message is attached and the notification posted at once,
                // with no request.
                b.putSerializable("extraMessagePush", messageData.asMessage());
                notifIntent.putExtras(b);
                prepareNotif(messageData, context, notifIntent, title, message);
            }
        } else {
            // Data without a group is passed on as null, so prepareNotif treats it like a push
            // without data for sound and chat suppression.
            Intent notifIntent2 = new Intent(context, SplashActivity.class);
            notifIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notifIntent2.putExtra("notificacionesPendientes", true);
            notifIntent2.putExtra("extraTitle", title);
            notifIntent2.putExtra("extraMensaje", message);
            prepareNotif(null, context, notifIntent2, title, message);

        }
    }

    /**
     * Sound follows the global soundNotif flag, which defaults to on. For a group message it stays
     * on unless a stored GroupMenu with the same hash has sound off. For example, soundNotif true
     * with group abc stored as isSound false gives a silent notification.
     */
    private void prepareNotif(PushMessageData messageData, Context context, Intent notifIntent, String title, String message) {
        boolean sound = false;
        if (Common.getStorage().getBoolean("soundNotif", true)) {
            if (messageData != null && messageData.getGroup() != null) {
                ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", null);
                sound = true;
                if (groups != null) {
                    for (GroupMenu group : groups) {
                        if (group.getHash().equals(messageData.getGroup().getHash()) && !group.isSound())
                            sound = false;
                    }
                }
            } else {
                sound = true;
            }
        }
        NotificationCompat.Builder mBuilder;

        String CANAL_ID;
        // The user-visible name of the channel.
        CharSequence name;
        // The user-visible description of the channel.
        String description;


        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri alarmSound;
        if (sound) {
            // Points at the app's raw welmeria_notification sound through an android.resource URI
            // built from the package name.
            alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/welmeria_notification");
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // On Android 8 and later a channel's sound is fixed once the channel exists, so sound
            // and silent notifications use separate channel ids rather than one channel.
            CANAL_ID = "com.welmeria.app.push.SOUND";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                name = "Channel One";
                description = "Localización activa";


                // High importance lets the channel make sound and appear as a heads-up
                // notification.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CANAL_ID, name, importance);

                // Configure the notification channel.
                channel.enableLights(true);

                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                channel.setDescription(description);

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                channel.setSound(alarmSound, audioAttributes);

                mNotificationManager.createNotificationChannel(channel);
            }

            // The channel id has no effect before Android 8, where the builder's own sound and
            // defaults apply instead.
            mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CANAL_ID);
            mBuilder.setSound(alarmSound);
            // Without DEFAULT_SOUND, so that the app's own sound plays before Android 8.
            mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        } else {
            CANAL_ID = ".com.welmeria.app.push.SILENCE";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                name = "Channel Two";
                description = "Localización activa";


                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CANAL_ID, name, importance);

                // Configure the notification channel.
                channel.enableLights(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setDescription(description);
                // Passing null removes sound from the silent channel, which would otherwise play
                // the default sound at default importance.
                channel.setSound(null, null);
                mNotificationManager.createNotificationChannel(channel);
            }

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), CANAL_ID);
            mBuilder.setSound(null);
        }
        // Reset on every call, since the field is shared with the other prepareNotif and otherwise
        // keeps the last decision between pushes.
        createNotif = true;

        // When the user is in the chat of this message's group (imInChat set and lastGroupChat
        // equal to its hash), the message is broadcast to that chat instead of notified, and
        // Common.updateNumNotif is not called.
        if (Common.getStorage().getBoolean("imInChat", false)) {
            if (messageData != null && messageData.getGroup() != null) {
                String lastGroupChat = Common.getStorage().getString("lastGroupChat", "");
                if (!TextUtils.isEmpty(lastGroupChat) && lastGroupChat.equals(messageData.getGroup().getHash())) {
                    createNotif = false;
                    updateMyChat(context, messageData.asMessage());
                }
            }
        }

        if (createNotif) {
            if (messageData != null && messageData.getGroup() != null) {
                // Records the notification for the group through Common.updateNumNotif before
                // posting.
                Common.updateNumNotif(messageData.getGroup().getHash(), true);
            }

            int flags;
            // Android 12 and later require each PendingIntent to state its mutability;
            // FLAG_UPDATE_CURRENT lets the new extras replace those of a matching pending intent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // The request code is the thread's CPU time in milliseconds cast to int, so successive
            // pushes usually get distinct codes.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context, (int) SystemClock.currentThreadTimeMillis(),
                    notifIntent,
                   flags
            );

            mBuilder.setContentIntent(resultPendingIntent);
            //CHANGE ICON
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lollipop and later get the separate small icon; older versions use the launcher
                // icon.
                mBuilder.setSmallIcon(R.mipmap.welmeria_lolllipop);
            } else {
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }

            // BigTextStyle shows the whole message when the notification is expanded; auto-cancel
            // removes the notification on tap.
            mBuilder.setContentTitle(title).setContentText(message).setAutoCancel(true)
                    .setColor(getApplicationContext().getResources().getColor(R.color.primaryColor)).setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            // The id is fixed, so each new notification replaces the previous one and at most one
            // from this code is shown.
            mNotificationManager.notify(-12345, mBuilder.build());
        }

        // Runs whether or not a notification was posted, so update-menu-notification listeners
        // hear about every push that reaches this point.
        updateGroups(context);
    }

    /**
     * Fills a builder the caller made: the sound choice and chat suppression are the same, but
     * sound uses DEFAULT_ALL with the system notification tone, no channel is created, and title,
     * text and icon are left to the caller.
     */
    private void prepareNotif(PushMessageData messageData, NotificationCompat.Builder mBuilder, Context context, Intent notifIntent, NotificationManager mNotificationManager) {
        boolean sound = false;
        if (Common.getStorage().getBoolean("soundNotif", true)) {
            if (messageData != null && messageData.getGroup() != null) {
                ArrayList<GroupMenu> groups = Common.getStorage().getArrayList("groups", null);
                sound = true;
                if (groups != null) {
                    for (GroupMenu group : groups) {
                        if (group.getHash().equals(messageData.getGroup().getHash()) && !group.isSound())
                            sound = false;
                    }
                }
            } else {
                sound = true;
            }
        }
        if (sound) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            mBuilder.setSound(null);
        }

        createNotif = true;

        if (Common.getStorage().getBoolean("imInChat", false)) {
            if (messageData != null && messageData.getGroup() != null) {
                String lastGroupChat = Common.getStorage().getString("lastGroupChat", "");
                if (!TextUtils.isEmpty(lastGroupChat) && lastGroupChat.equals(messageData.getGroup().getHash())) {
                    createNotif = false;
                    updateMyChat(context, messageData.asMessage());
                }
            }
        }

        if (createNotif) {
            if (messageData != null && messageData.getGroup() != null) {
                Common.updateNumNotif(messageData.getGroup().getHash(), true);
            }
            int flags;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context, (int) SystemClock.currentThreadTimeMillis(),
                    notifIntent,
                    flags
            );

            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager.notify(-12345, mBuilder.build());
        }

        updateGroups(context);
    }

    /**
     * Sends the message under extraMessagePush as a new_message broadcast, limited to this package
     * with setPackage.
     */
    static void updateMyChat(Context context, Message message) {
        Intent intent = new Intent("new_message");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extraMessagePush", message);
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same package-limited system broadcast, with no extras.
     */
    static void logout(Context context) {
        Intent intent = new Intent("logout");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Unlike the two broadcasts above, this goes through LocalBroadcastManager and so reaches only
     * receivers registered in this process.
     */
    static void updateGroups(Context context) {
        Intent intent = new Intent("update-menu-notification");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
