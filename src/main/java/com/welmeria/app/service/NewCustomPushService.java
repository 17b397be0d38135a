/*
 * Turns incoming push broadcasts into app actions and notifications. onReceive reads the extras,
 * and a JSON payload under u selects one of three paths: a remote logout, an email-confirmation
 * flag update or a chat message. Any other push with text becomes a plain notification.
 * createNotification builds the notification and, for chat messages, a Message object, fetching
 * the group's chat from the server when nothing usable is stored for it. prepareNotif then picks
 * sound and channel, holds the notification back when the user already has that group's chat open,
 * and posts it. Shared storage from Common supplies sound settings, chat state and cached chats,
 * and the static helpers send the broadcasts the rest of the app reacts to.
 */
package com.welmeria.app.service;

import android.app.NotificationChannel;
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
import com.welmeria.app.util.Common;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomPushService extends BroadcastReceiver {

    /**
     * The keys do not match the constant names: the notification title comes from the header extra
     * and the body text from the title extra.
     */
    private static final String PUSH_TITLE = "header";
    private static final String PUSH_MESSAGE = "title";
    private static final String PUSH_JSON = "u";
    private static final String PUSH_TYPE = "type";

    /**
     * Set from the payload's data object just before createNotification is called with it.
     */
    JSONObject mJson;
    /**
     * Written in prepareNotif: reset to true on each call and cleared only when the message
     * belongs to the chat the user has open.
     */
    boolean createNotif;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A broadcast with an empty extras bundle does nothing.
        if (!extras.isEmpty()) {
            String title = extras.getString(PUSH_TITLE);
            // Falls back to the app name when the push has no header or an empty one.
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.app_name);
            }
            String message = extras.getString(PUSH_MESSAGE);
            System.out.println("\n\n\n\n\nPushwoosh Message: " + message + "\n\n\n\n\n");
            Log.d(getClass().getSimpleName(), String.valueOf(message));
            // The type extra is only passed along; createNotification uses it only when it calls
            // itself again.
            String type = extras.getString(PUSH_TYPE);
            try {

                if (extras.getString(PUSH_JSON) != null) {
                    // getString throws JSONException when u is not a JSON object or has no type
                    // key. The catch below then shows the message text as a plain notification, so
                    // a malformed payload still notifies when a message exists.
                    String t = new JSONObject(extras.getString(PUSH_JSON)).getString("type");
                    if (t != null && t.equals("logout")) {
                        // With the app running, the logout broadcast leaves the work to the
                        // running app; otherwise this receiver calls the server logout itself and
                        // clears local data on success.
                        if (Common.isAppRunning(context)) {
                            logout(context);

                        } else {
                            ConnectionLogout conn = new ConnectionLogout(context, null, new AbstractConnection.ConnectionListener() {
                                @Override
                                public void onConnectionComplete(AbstractConnection connection) {
                                    // Session, chat and settings keys are removed only after the
                                    // server confirms; on failure the stored session is left as it
                                    // is.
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
                                    // Groups must be read before the groups key is removed below,
                                    // because each group's hash names its cached chat_ entry. With
                                    // no stored groups, the empty default list makes the loop do
                                    // nothing.
                                    ArrayList<GroupMenu> g = Common.getStorage().getArrayList("groups", new ArrayList<GroupMenu>());
                                    for (GroupMenu gr : g) {
                                        Common.getStorage().remove("chat_" + gr.getHash());
                                    }
                                    Common.getStorage().remove("groups");

                                    Intent locationService = new Intent(context.getApplicationContext(), LocationUpdatesService.class);
                                    context.getApplicationContext().stopService(locationService);


                                }

                                @Override
                                public void onConnectionFail(AbstractConnection connection) {

                                }
                            });
                            conn.request();
                        }
                    } else if (t != null && t.equals("email_confirmed")) {
                        // Only a user already in storage is updated; with no stored user the push
                        // is ignored.
                        User u = Common.getStorage().getUser("storageUserEntity", null);
                        if (u != null) {
                            u.setEmailConfirmed("1");
                            Common.getStorage().putSerializable("storageUserEntity", u);
                        }

                    } else {
                        //crear la notificación (nuevo mensaje de grupo o de usuario)
                        mJson = new JSONObject(extras.getString(PUSH_JSON)).getJSONObject("data");
                        // The text key is required here; a missing data or text key throws and
                        // lands in the plain-message path of the catch.
                        createNotification(context, title, mJson.getString("text"), type,mJson);
                    }

                } else {
                    // Without a JSON payload, only a non-empty message produces a notification.
                    if (message != null &&  !message.isEmpty()) {
                        createNotification(context, title, message, type,null);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (message != null && !message.isEmpty()) {
                    createNotification(context, title, message, type,null);
                }
            }
        }
    }
    private void createNotification(final Context context, String title, String message, String type, JSONObject json){

        int color = context.getResources().getColor(R.color.primaryColor);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Final because the chat-fetch callback below finishes and posts this builder later.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(color)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // para versiones mayores a 5.0 Smallicon solo ocupa el fondo blanco
            builder.setSmallIcon(R.mipmap.welmeria_lolllipop);

        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These extras tell MainActivity it was opened from a notification and which title and
        // message to show.
        intent.putExtra("notificacionesPendientes", true);
        intent.putExtra("extraTitle", title);
        intent.putExtra("extraMensaje", message);

        Log.d("PUSH EXTRAS", intent.getExtras().toString());

        // Stays empty for plain pushes, so its group is null and prepareNotif skips the group
        // sound and open-chat checks.
        final Message m= new Message();

        if (json!=null) {
                // The bundle and intent are final so the asynchronous chat callback can attach the
                // message to them later.
                final Bundle bundle = new Bundle();
            try {
                // Each getString and getJSONObject throws on a missing key, which sends the whole
                // push to the catch below.
                m.setText(json.getString("text"));
                User user = new User();
                user.setUserName(json.getJSONObject("user").getString("username"));
                m.setUser(user);
                m.setRegDate(json.getString("regDate"));
                m.setHash(json.getString("hash"));
                final GroupMenu g =new GroupMenu();
                g.setHash(json.getJSONObject("group").getString("hash"));
                g.setName(json.getJSONObject("group").getString("name"));
                m.setGroup(g);
                ArrayList<Message> msg = new ArrayList<>();
                // A cached, non-empty chat for the group lets the notification go out at once;
                // otherwise the chat is fetched first.
                if (Common.getStorage().getArrayList("chat_"+g.getHash(),null)!=null){
                    msg= Common.getStorage().getArrayListMessage("chat_"+g.getHash(),null);
                }

                // A list that is stored but empty also takes the fetch path.
                if (msg != null && !msg.isEmpty()){
                    bundle.putSerializable("extraMessagePush", m);
                    intent.putExtras(bundle);

                    prepareNotif(m, builder, context, intent, notificationManager);


                } else {
                    try {
                        // The request arguments are the group hash and attender registration date
                        // taken from the GroupMenu built just above.
                        ArrayList<Object> args = new ArrayList<>();
                        args.add(g.getHash());
                        args.add(g.getAttenderRegDate());
                        ConnectionChat connChat = new ConnectionChat(context, null, new AbstractConnection.ConnectionListener() {
                            @Override
                            public void onConnectionComplete(AbstractConnection connection) {
                                ResponseChat resp = (ResponseChat) connection.getResponse();
                                // No notification is posted when the fetch returns no messages.
                                if (resp != null && resp.getMessages() != null && resp.getMessages().size() != 0) {
                                    // Example: a response with 3 messages is appended to the
                                    // stored chat list of the first message's group, starting from
                                    // an empty list if none is stored. A one-message response is
                                    // not cached but still notifies.
                                    if (resp.getMessages().size() != 1) {
                                        ArrayList<Message> msgs = Common.getStorage().getArrayListMessage("chat_" + resp.getMessages().get(0).getGroup().getHash(), new ArrayList<Message>());
                                        msgs.addAll(resp.getMessages());
                                        Common.getStorage().putSerializable("chat_" + resp.getMessages().get(0).getGroup().getHash(), msgs);
                                    }
                                    bundle.putSerializable("extraMessagePush", m);
                                    intent.putExtras(bundle);
                                    prepareNotif(m,builder,context,intent,notificationManager);

                                }

                            }

                            @Override
                            public void onConnectionFail(AbstractConnection connection) {
                                // On failure the push is only printed and no notification appears.
                                System.out.println(connection.toString());
                            }
                        }, args);
                        // Any exception while creating or starting the request is caught, and the
                        // push then gets no notification.
                        connChat.request();
                    } catch (Exception e){

                    }
                }
                } catch (JSONException e) {
                // The recursive call passes null JSON, so it takes the SplashActivity branch and
                // cannot recurse again.
                e.printStackTrace();
                // Chat data missing a field: shown as a plain message.
                createNotification(context, title, message, type, null);
            }

        }else{
            // Plain pushes open SplashActivity instead of MainActivity, with the same extras.
            Intent inten = new Intent(context, SplashActivity.class);
            inten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            inten.putExtra("notificacionesPendientes", true);
            inten.putExtra("extraTitle", title);
            inten.putExtra("extraMensaje", message);
            prepareNotif(m,builder,context,inten,notificationManager);
        }



    }
    private void prepareNotif(Message m, NotificationCompat.Builder builder, Context context, Intent intent, NotificationManager notificationManager){

        boolean sound = true;// por defecto true
        // Sound starts on and is turned off either by the global soundNotif setting or by a stored
        // group with this hash whose own sound is off.
        if (Common.getStorage().getBoolean("soundNotif", true)) {
            if (m.getGroup() != null) {
                // debo revisar si el grupo tiene el sonido desactivado

                ArrayList<GroupMenu> menu = Common.getStorage().getArrayList("groups", null);
                if (menu != null) {
                    for (GroupMenu g : menu) {
                        // Example: a push for group abc, stored with sound off, gives sound false.
                        // A hash with no stored match keeps sound on, and any one matching entry
                        // with sound off is enough.
                        if (g.getHash().equals(m.getGroup().getHash())) {
                            if (!g.isSound()) {
                                sound = false;
                            }
                        }
                    }
                }
            }
        } else {// sonido global desactivado
            sound = false;
        }
        if (sound) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            // The silent case keeps only the lights and clears any sound.
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS).setSound(null);
        }
        // From Android 8 a notification is posted only on a channel, which fixes its sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Two fixed channel IDs carry the two sound choices: high importance with sound, low
            // without. Creating a channel whose ID already exists keeps that channel's importance
            // as first created, so calling this on every push is harmless.
            NotificationChannel channel = new NotificationChannel(sound ? "com.welmeria.app.service.SOUND" : "com.welmeria.app.service.SILENCE",
                    context.getString(R.string.app_name), sound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }
        createNotif = true;
        // ¿está el usuario en un chat?
        if (Common.getStorage().getBoolean("imInChat", false)) {
            if (m.getGroup() != null) {
                String lastGroupChat = Common.getStorage().getString("lastGroupChat", "");
                if (!TextUtils.isEmpty(lastGroupChat)) {

                    if (lastGroupChat.equals(m.getGroup().getHash())) {
                        // si el mensaje es de la misma conversacion, no mostramos la notificación la agregamos al chat

                        createNotif = false;
                        updateMyChat(context,m);

                    }
                }
            }
        }
        if (createNotif) {
            // The fixed ID makes each new notification replace the one already shown, so this
            // receiver keeps at most one visible.
            int notifyID = -12345;
            if (m.getGroup() != null) {
                // Updates the group's notification count; plain pushes have no group and are not
                // counted.
                Common.updateNumNotif(m.getGroup().getHash(), true);
            }

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;

            // From Android 12 a PendingIntent must declare whether it is mutable, so FLAG_MUTABLE
            // is added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = flags | PendingIntent.FLAG_MUTABLE;
            }

            PendingIntent notifyIntent =
                    PendingIntent.getActivity(context, (int)SystemClock.currentThreadTimeMillis(), intent,flags);

            builder.setContentIntent(notifyIntent);

            // Sets an ID for the notification
            notificationManager.notify(notifyID, builder.build());
        }

        // The menu refresh is broadcast even when the notification was held back.
        updateGroups(context);

    }
    /**
     * Sends a broadcast limited to this app's package, carrying the message to the open chat
     * screen.
     */
    static void updateMyChat(Context context,Message msg) {
        Intent intent = new Intent("new_message");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extraMessagePush",msg);
        context.sendBroadcast(intent);
    }
    /**
     * Asks the running app to log out through a package-limited broadcast; nothing in storage is
     * cleared here.
     */
    static void logout(Context context) {
        System.out.println("\n\n\n\nLogging out!!!!!\n\n\n\n\n\n\n");
        Intent intent = new Intent("logout");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    /**
     * Goes through LocalBroadcastManager, so only receivers registered with it in this process get
     * the menu refresh.
     */
    static void updateGroups(Context context) {
        Intent intent = new Intent("update-menu-notification");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
