/*
 * Turns incoming push broadcasts into app actions: a logout, a flag update on the stored user, or
 * a chat or plain notification. onReceive reads the intent extras and routes data pushes either to
 * the logout and email paths or to createNotification. createNotification builds the notification
 * and, for chat data, may add to or refresh the per-group message cache in Common.getStorage()
 * before handing off to prepareNotif. prepareNotif decides sound and whether to notify or forward
 * the message to an open chat, then always asks the menu to refresh. The fields mJson and
 * createNotif are shared by these calls, and many storage keys tie this code to the rest of the
 * app.
 */
package com.welmeria.app.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welmeria.app.R;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionChat;
import com.welmeria.app.connection.ConnectionLogout;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseChat;
import com.welmeria.app.model.User;
import com.welmeria.app.service.LocationUpdatesService;
import com.welmeria.app.util.Common;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomPushService extends BroadcastReceiver {

    /**
     * Extra keys read from the incoming intent: the shown title comes from "header", the body from
     * "title", and "u" holds a JSON payload.
     */
    private static final String PUSH_TITLE = "header";
    private static final String PUSH_MESSAGE = "title";
    private static final String PUSH_TYPE = "type";
    private static final String PUSH_JSON = "u";

    /**
     * Overwritten on every data push; createNotif is reset at the start of each prepareNotif run,
     * so neither carries meaning between broadcasts.
     */
    JSONObject mJson;
    boolean createNotif;


    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!extras.isEmpty()) {
            String title = extras.getString(PUSH_TITLE);
            // A missing or empty "header" falls back to the app name, so the notification always
            // has a title.
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.app_name);
            }
            String message = extras.getString(PUSH_MESSAGE);
            String type = extras.getString(PUSH_TYPE);
            JSONObject json;
            try {
                // With a "u" payload the JSON "type" picks the action; without one, only a
                // non-empty "title" extra produces a plain notification.
                if (extras.getString(PUSH_JSON) != null) {
                    json = new JSONObject(extras.getString(PUSH_JSON));
                    // A payload without "type" throws JSONException here, which lands in the catch
                    // below and falls back to a plain notification.
                    String pushType = json.getString("type");
                    if (pushType != null && pushType.equals("logout")) {
                        // When Common.isAppRunning is true, the session is ended through the
                        // "logout" broadcast; otherwise the server logout runs here and local data
                        // is cleared in its callback.
                        if(Common.isAppRunning(context)){
                            logout(context);
                        }else{
                            ConnectionLogout conn = new ConnectionLogout(context, null, new AbstractConnection.ConnectionListener() {
                                @Override
                                public void onConnectionComplete(AbstractConnection connection) {
                                    // Session keys are cleared only after the server call
                                    // completes; on failure storage is left as it was.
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
                                    // The groups list must be read before "groups" is removed,
                                    // since it is the only source of the "chat_<hash>" cache keys;
                                    // the empty default makes the loop a no-op when no groups are
                                    // stored.
                                    ArrayList<GroupMenu> g = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", new ArrayList<GroupMenu>());
                                    for (GroupMenu gr : g) {
                                        Common.getStorage().remove("chat_" + gr.getHash());
                                    }
                                    Common.getStorage().remove("groups");

                                    // Location updates are stopped once the session data is gone.
                                    Intent mServiceIntent = new Intent(context.getApplicationContext(),
                                            LocationUpdatesService.class);
                                    context.getApplicationContext().stopService(mServiceIntent);

                                }

                                @Override
                                public void onConnectionFail(AbstractConnection connection) {

                                }
                            });
                            conn.request();
                        }

                    } else if (pushType != null && pushType.equals("email_confirmed")) {
                        // Marks the stored user as confirmed and writes it back; this branch shows
                        // no notification.
                        User u = (User) Common.getStorage().getSerializable("storageUserEntity", null);
                        if (u != null) {
                            u.setEmailConfirmed("1");
                            Common.getStorage().putSerializable("storageUserEntity", u);
                        }
                    } else {

                        // The chat body lives under "data"."text"; if either key is missing, the
                        // catch below falls back to the plain "title" message.
                        json = new JSONObject(extras.getString(PUSH_JSON));
                        mJson = json.getJSONObject("data");
                        createNotification(context, title, mJson.getString("text"), type, mJson);
                    }
                } else if (message != null && !message.isEmpty()) {
                    createNotification(context, title, message, type, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The fallback needs a non-empty "title" extra; otherwise the push is dropped
                // silently.
                if (message != null && !message.isEmpty()) {
                    createNotification(context, title, message, type, null);
                }
            }

        }
    }


    /**
     * For chat JSON, the message is parsed and the notification is posted either at once, when a
     * cached chat exists, or after ConnectionChat returns. Without JSON, the notification opens
     * SplashActivity instead.
     */
    private void createNotification(final Context context, String title, String message, String type, JSONObject json) {
        int color = context.getResources().getColor(R.color.primaryColor);
        // Prepare a notification with vibration, sound and light effects
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(color)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        // API 21 and above get a separate small icon; older versions reuse the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.welmeria_lolllipop);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        // Tap target for chat notifications; the title and message travel as extras under keys
        // MainActivity reads.
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notificacionesPendientes", true);
        intent.putExtra("extraTitle", title);
        intent.putExtra("extraMensaje", message);

        Log.d("PUSH EXTRAS", intent.getExtras().toString());

        // Stays empty for plain pushes, so its null group makes prepareNotif skip the per-group
        // sound and in-chat checks.
        final Message chatMessage = new Message();

        if (json != null) {
            final Bundle bundle = new Bundle();
            try {
                // All of text, user.username, regDate, hash, group.hash and group.name are
                // required; any missing key jumps to the catch below and no notification is shown.
                chatMessage.setText(json.getString("text"));
                User user = new User();
                user.setUserName(json.getJSONObject("user").getString("username"));
                chatMessage.setUser(user);
                chatMessage.setRegDate(json.getString("regDate"));
                chatMessage.setHash(json.getString("hash"));
                GroupMenu g = new GroupMenu();
                g.setHash(json.getJSONObject("group").getString("hash"));
                g.setName(json.getJSONObject("group").getString("name"));
                chatMessage.setGroup(g);
                ArrayList<Message> msg = new ArrayList<Message>();
               // Cached messages for a group are stored under "chat_" plus the group hash.
               if(Common.getStorage().getSerializable("chat_" +  g.getHash(), null) != null){
                    msg = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" +  g.getHash(), null);
                }

                // With a non-empty cache, the new message is appended and saved only when
                // Common.isPowerConnected is false, but the notification is prepared either way.
                if (msg != null && !msg.isEmpty()) {
                    if(!Common.isPowerConnected(context)) {
                        msg.add(chatMessage);
                        Common.getStorage().putSerializable("chat_" + g.getHash(), msg);
                    }
                    bundle.putSerializable("extraMessagePush", chatMessage);
                    intent.putExtras(bundle);
                    prepareNotif(chatMessage, builder, context, intent, notificationManager);

                } else {

                    // With no cached chat, the group's history is requested first, and the
                    // notification is posted only from the success callback.
                    try {
                        ArrayList<Object> args = new ArrayList<Object>();
                        args.add(g.getHash());
                        args.add(g.getAttenderRegDate());

                        ConnectionChat connChat = new ConnectionChat(context, null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionComplete(AbstractConnection connection) {
                                ResponseChat resp = ((ResponseChat) connection.getResponse());
                                if (resp != null && resp.getMessages() != null && resp.getMessages().size() != 0) {
                                    // Only a response with more than one message is merged into
                                    // the cache, under the group of its first message; a
                                    // one-message response is not cached but still notifies.
                                    if (resp.getMessages().size() != 1) {
                                        ArrayList<Message> msgs = (ArrayList<Message>) Common.getStorage().getSerializable("chat_" + resp.getMessages().get(0).getGroup().getHash(), new ArrayList<Message>());
                                        msgs.addAll(resp.getMessages());
                                        Common.getStorage().putSerializable("chat_" + resp.getMessages().get(0).getGroup().getHash(), msgs);
                                    }

                                    bundle.putSerializable("extraMessagePush", chatMessage);
                                    intent.putExtras(bundle);
                                    prepareNotif(chatMessage, builder, context, intent, notificationManager);
                                }
                            }

                            // A failed request shows no notification for this push.
                            @Override
                            public void onConnectionFail(AbstractConnection connection) {

                            }
                        }, args);
                        connChat.request();
                    } catch (Exception ex) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

        } else {
            // Plain pushes open SplashActivity with the same title and message extras but no
            // message object.
            Intent intent2 = new Intent(context, SplashActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent2.putExtra("notificacionesPendientes", true);
            intent2.putExtra("extraTitle", title);
            intent2.putExtra("extraMensaje", message);
            prepareNotif(chatMessage, builder, context, intent2, notificationManager);
        }

    }


    /**
     * Chooses sound, then either posts the notification or forwards the message to the open chat,
     * and finally triggers a menu refresh.
     */
    private void prepareNotif(Message chatMessage, NotificationCompat.Builder builder, Context context, Intent
            intent, final NotificationManager
                                      notificationManager) {
        boolean sound = true;

        // Sound is off when the global "soundNotif" flag is false, or when the message's group
        // appears in "groups" with isSound() false. For example, soundNotif true and group "abc"
        // stored with sound off gives lights only.
        if (Common.getStorage().getBoolean("soundNotif", true)) {
            if (chatMessage.getGroup() != null) {
                ArrayList<GroupMenu> menu = (ArrayList<GroupMenu>) Common.getStorage().getSerializable("groups", null);
                if (menu != null) {
                    for (GroupMenu g : menu) {
                        if (g.getHash().equals(chatMessage.getGroup().getHash())) {
                            if (!g.isSound()) {
                                sound = false;
                            }
                        }
                    }
                }
            }
        } else {
            sound = false;
        }

        if (sound) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            // Clearing the sound after choosing DEFAULT_LIGHTS keeps the DEFAULT_ALL set in
            // createNotification from still playing the default sound.
            builder.setDefaults(Notification.DEFAULT_LIGHTS).setSound(null);
        }


        // Suppressed only when the user is marked as in a chat and "lastGroupChat" equals this
        // message's group hash; that chat then receives the message by broadcast instead.
        createNotif = true;
        if (Common.getStorage().getBoolean("imInChat", false) && chatMessage.getGroup() != null) {
            String lastGroupChat = Common.getStorage().getString("lastGroupChat", "");
            if (!TextUtils.isEmpty(lastGroupChat)) {
                if (lastGroupChat.equals(chatMessage.getGroup().getHash())) {
                    createNotif = false;
                    updateMyChat(context, chatMessage);
                }
            }
        }

        if (createNotif) {
            // A constant ID means each new notification replaces the previous one rather than
            // stacking.
            int notifyID = -12345; //Identificamos el mensaje en el notificaciones
            if (chatMessage.getGroup() != null) {
                // Runs only for chat messages and only when a notification is actually posted.
                Common.updateNumNotif(chatMessage.getGroup().getHash(), true);
            }
            // The request code changes between calls, so earlier notifications' PendingIntents are
            // not overwritten; with FLAG_UPDATE_CURRENT, a repeated code would replace the stored
            // extras.
            PendingIntent notifyIntent = PendingIntent.getActivity(
                    context,
                    (int) SystemClock.currentThreadTimeMillis(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.setContentIntent(notifyIntent);
            notificationManager.notify(notifyID, builder.build());
        }

        // Runs whether or not a notification was posted.
        updateGroups(context);
    }


    /**
     * The broadcast is limited to this app's package and carries the message under the same
     * "extraMessagePush" key the notification intent uses.
     */
    static void updateMyChat(final Context context, Message message) {
        Intent intent = new Intent("new_message");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extraMessagePush", message);
        context.sendBroadcast(intent);
    }

    /**
     * Package-limited broadcast; the logout itself is carried out by whichever in-app receiver
     * handles "logout".
     */
    static void logout(final Context context) {
        Intent intent = new Intent("logout");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process see
     * it, unlike the two package broadcasts above.
     */
    static void updateGroups(final Context context) {
        Intent intent = new Intent("update-menu-notification");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
