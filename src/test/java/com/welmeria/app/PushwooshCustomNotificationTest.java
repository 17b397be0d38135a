package com.welmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.pushwoosh.notification.PushMessageReceiver;
import com.welmeria.app.activity.AboutActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.SplashActivity;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionCrearGrupo;
import com.welmeria.app.connection.ConnectionCrearMessage;
import com.welmeria.app.connection.ConnectionMenuLat;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.connection.ConnectionUsersToGroup;
import com.welmeria.app.fragment.GroupFragment;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.BodyCreateMessage;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmeria.app.model.ResponseCrearMessage;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.User;
import com.welmeria.app.model.UserInvite;
import com.welmeria.app.receiver.LocationAlarmReceiver;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushwooshCustomNotificationTest extends WelmeriaTestBase {

    /** Collects what a connection reports. */
    public static class Reply implements AbstractConnection.ConnectionListener {
        public Object response;
        public boolean failed;

        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            response = connection.getResponse();
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            failed = true;
        }

        public boolean done() {
            return response != null || failed;
        }
    }

    /** Runs a connection through its listener and returns the response (null when it failed). */
    public static Object call(AbstractConnection connection, Reply reply) {
        connection.request();
        waitFor("a connection", reply::done);
        return reply.response;
    }

    /** Signs up through the app's connections (fetching the API key first) and stores that session. */
    public static ResponseLogin signUp(String email) {
        Context app = RuntimeEnvironment.getApplication();
        if (Common.getStorage().getString("storageApiKey", null) == null) {
            BodyCrearApi body = new BodyCrearApi();
            body.setUnique("test-device");
            Reply api = new Reply();
            Common.getStorage().putString("storageApiKey",
                    ((ResponseCrearApi) call(new ConnectionCrearApi(app, null, api).setBody(body), api)).getApiKey());
        }
        Reply reg = new Reply();
        ResponseLogin login = (ResponseLogin) call(new ConnectionRegister(app, null, reg)
                .setBody(new BodyLogin(email, "secreto1", "es", null)), reg);
        use(login);
        return login;
    }

    /** Stores the session as the sign-in screens do. */
    public static void use(ResponseLogin login) {
        Common.getStorage().putString("storageUser", login.getEncode());
        Common.getStorage().putString("storageUserHash", login.getUser().getHash());
        Common.getStorage().putSerializable("storageUserEntity", login.getUser());
    }

    /** As the stored user: a new group with the users of these e-mails in it; returns its hash. */
    public static String groupWith(String name, String... emails) {
        Context app = RuntimeEnvironment.getApplication();
        Reply created = new Reply();
        String hash = ((ResponseCrearGrupo) call(new ConnectionCrearGrupo(app, null, created)
                .setBody(new BodyCreateGroup(name)), created)).getHash();
        ArrayList<UserInvite> invites = new ArrayList<>();
        for (String email : emails) {
            UserInvite invite = new UserInvite();
            invite.setUser(email);
            invites.add(invite);
        }
        Reply added = new Reply();
        assertNotNull(call(new ConnectionUsersToGroup(app, null, added, hash).setBody(invites), added));
        return hash;
    }

    /** What the SDK receives for a push: title, text and custom data. */
    private static void deliver(String header, String text, JsonObject customData) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, PushMessageReceiver.class)
                .putExtra("header", header)
                .putExtra("title", text);
        if (customData != null) {
            push.putExtra("u", customData.toString());
        }
        app.sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static JsonObject chatPush(String groupHash, User sender, String messageHash, String text) {
        JsonObject group = new JsonObject();
        group.addProperty("hash", groupHash);
        JsonObject user = new JsonObject();
        user.addProperty("hash", sender.getHash());
        user.addProperty("username", "beto");
        JsonObject data = new JsonObject();
        data.addProperty("text", text);
        data.addProperty("hash", messageHash);
        data.add("group", group);
        data.add("user", user);
        JsonObject push = new JsonObject();
        push.addProperty("type", "message");
        push.addProperty("text", "@beto: " + text);
        push.add("data", data);
        return push;
    }

    private static JsonObject typed(String type) {
        JsonObject push = new JsonObject();
        push.addProperty("type", type);
        return push;
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void storeGroup(String hash) {
        GroupMenu group = new GroupMenu();
        group.setHash(hash);
        Common.getStorage().putSerializable("groups", new ArrayList<>(Collections.singletonList(group)));
    }

    @Test
    public void chatPushNotifiesWithTheAppSoundCountsItAndOpensThatGroup() {
        Application app = RuntimeEnvironment.getApplication();
        ResponseLogin ana = signUp("ana@example.com");
        ResponseLogin beto = signUp("beto@example.com");
        String group = groupWith("Viaje", "ana@example.com");
        Reply sent = new Reply();
        ResponseCrearMessage message = (ResponseCrearMessage) call(new ConnectionCrearMessage(app, null, sent, group)
                .setBody(new BodyCreateMessage("hola", "")), sent);
        use(ana);
        storeGroup(group);

        deliver("Welmeria", "@beto: hola", chatPush(group, beto.getUser(), message.getHash(), "hola"));

        waitFor("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Welmeria - beto", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hola", notification.extras.getString(Notification.EXTRA_TEXT));
        Uri sound = notifications().getNotificationChannel(notification.getChannelId()).getSound();
        assertEquals("android.resource://com.welmeria.app/raw/welmeria_notification", sound.toString());
        assertNotNull(app.getResources().openRawResourceFd(R.raw.welmeria_notification));
        assertEquals(1, Common.getStorage().getArrayList("groups", null).get(0).getNumNotif());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof GroupFragment);
        assertEquals(group, shown.getArguments().getString("argHash"));
    }

    @Test
    public void chatPushForTheOpenChatIsBroadcastInsteadOfNotified() {
        Common.getStorage().putSerializable("chat_g1", new ArrayList<>(Collections.singletonList(new Message())));
        Common.getStorage().putBoolean("imInChat", true);
        Common.getStorage().putString("lastGroupChat", "g1");
        storeGroup("g1");
        User sender = new User();
        sender.setHash("u2");

        deliver("Welmeria", "@beto: hola", chatPush("g1", sender, "m1", "hola"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0, Common.getStorage().getArrayList("groups", null).get(0).getNumNotif());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent newMessage = sent.get(sent.size() - 1);
        assertEquals("new_message", newMessage.getAction());
        assertEquals("m1", ((Message) newMessage.getSerializableExtra("extraMessagePush")).getHash());
        assertEquals("g1", ((Message) newMessage.getSerializableExtra("extraMessagePush")).getGroup().getHash());
    }

    @Test
    public void chatPushFromABlockedUserIsDropped() {
        Common.getStorage().addToStringList("BLOCKED_USERS", "u2");
        storeGroup("g1");
        User sender = new User();
        sender.setHash("u2");

        deliver("Welmeria", "@beto: hola", chatPush("g1", sender, "m1", "hola"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0, Common.getStorage().getArrayList("groups", null).get(0).getNumNotif());
    }

    @Test
    public void logoutPushWhileTheAppRunsLogsOutThroughTheOpenScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ResponseLogin ana = signUp("ana@example.com");
        String apiKey = Common.getStorage().getString("storageApiKey", null);
        LocationAlarmReceiver.getInstance().setAlarm(app, "test");
        AboutActivity open = Robolectric.buildActivity(AboutActivity.class).setup().get();

        deliver("Welmeria", "Sesión cerrada", typed("logout"));

        assertTrue(open.getSupportFragmentManager().getFragments().get(0) instanceof AlertDialog);
        waitFor("the storage wipe", () -> Common.getStorage().getString("storageUser", null) == null);
        assertNull(Common.getStorage().getString("storageUserHash", null));
        assertSessionEnded(apiKey, ana.getEncode());
    }

    @Test
    public void logoutPushWhileTheAppIsClosedLogsOutHere() {
        Application app = RuntimeEnvironment.getApplication();
        ResponseLogin ana = signUp("ana@example.com");
        String apiKey = Common.getStorage().getString("storageApiKey", null);
        LocationAlarmReceiver.getInstance().setAlarm(app, "test");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());

        deliver("Welmeria", "Sesión cerrada", typed("logout"));

        waitFor("the storage wipe", () -> Common.getStorage().getString("storageUser", null) == null);
        assertNull(Common.getStorage().getUser("storageUserEntity", null));
        assertSessionEnded(apiKey, ana.getEncode());
    }

    /** The server no longer takes the token, and the position alarm is off. */
    private static void assertSessionEnded(String apiKey, String token) {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        Common.getStorage().putString("storageApiKey", apiKey);
        Common.getStorage().putString("storageUser", token);
        Reply menu = new Reply();
        assertNull(call(new ConnectionMenuLat(app, null, menu), menu));
    }

    @Test
    public void emailConfirmedPushMarksTheStoredUserAndOpensTheApp() {
        User user = new User();
        user.setHash("u1");
        Common.getStorage().putSerializable("storageUserEntity", user);

        deliver("Welmeria", "Cuenta validada", typed("email_confirmed"));

        assertEquals("1", Common.getStorage().getUser("storageUserEntity", null).getEmailConfirmed());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Tu cuenta ha sido validada.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void plainTextPushIsShownAndOpensTheApp() {
        deliver("Welmeria", "Hay un grupo nuevo cerca", null);

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Welmeria", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hay un grupo nuevo cerca", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }
}
