/*
 * Drives the push SDK's receiver with broadcast intents shaped like real pushes and checks what
 * the app does with each kind: chat messages, logout, e-mail confirmation, data without a group
 * and plain text. deliver sends the intent and idles the main looper; chatPush and typed build the
 * custom data; storeGroup seeds the stored group list whose unread count the chat tests read. The
 * logout tests share apiKey and token, which signedInWithAlarm saves before the logout wipes
 * storage, so that assertSessionEnded can try them against the server again.
 */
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
import com.welmeria.app.connection.ConnectionMenuLat;
import com.welmeria.app.fragment.GroupFragment;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.User;
import com.welmeria.app.receiver.LocationAlarmReceiver;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushwooshCustomNotificationTest extends WelmeriaTestBase {

    private String apiKey, token;

    /** What the SDK receives for a push: title, text and custom data. */
    private static void deliver(String header, String text, JsonObject customData) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, PushMessageReceiver.class)
                .putExtra("header", header)
                .putExtra("title", text);
        // With null custom data the push carries only header and title, which is how
        // plainTextPushIsShownAndOpensTheApp sends a push with no type.
        if (customData != null) {
            push.putExtra("u", customData.toString());
        }
        app.sendBroadcast(push);
        // Idling after the broadcast lets the receiver, and anything it posted to the main looper,
        // run before the test checks notifications or storage.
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

    /**
     * The list replaces whatever was stored under groups, so the unread-count checks read this
     * single group at index 0; the tests that drop a push expect its count to still be 0
     * afterwards.
     */
    private static void storeGroup(String hash) {
        GroupMenu group = new GroupMenu();
        group.setHash(hash);
        Common.getStorage().putSerializable("groups", new ArrayList<>(Collections.singletonList(group)));
    }

    @Test
    public void chatPushNotifiesWithTheAppSoundCountsItAndOpensThatGroup() {
        Application app = RuntimeEnvironment.getApplication();
        User ana = signUp("ana@example.com", false);
        User beto = signUp("beto@example.com", false);
        // Beto creates the group, invites Ana by e-mail and posts the message on the server; only
        // then does Ana become the signed-in user, so the push reaches her as a message from
        // someone else.
        String group = createGroup(beto, "{\"name\":\"Viaje\"}", "ana@example.com");
        String message = callAs(beto, "POST", "groups/" + group + "/messages", "{\"text\":\"hola\"}").get("hash").getAsString();
        signIn(ana);
        storeGroup(group);

        deliver("Welmeria", "@beto: hola", chatPush(group, beto, message, "hola"));

        // waitFor idles the main looper until exactly one notification has been posted, failing
        // after 15 seconds.
        waitFor("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Welmeria - beto", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hola", notification.extras.getString(Notification.EXTRA_TEXT));
        // The sound is read from the notification's channel, not from the notification, and the
        // raw resource is opened to show that the file the URI names is packaged.
        Uri sound = notifications().getNotificationChannel(notification.getChannelId()).getSound();
        assertEquals("android.resource://com.welmeria.app/raw/welmeria_notification", sound.toString());
        assertNotNull(app.getResources().openRawResourceFd(R.raw.welmeria_notification));
        // This single push must add exactly one to the stored group's unread count.
        assertEquals(1, Common.getStorage().getArrayList("groups", null).get(0).getNumNotif());

        // getSavedIntent gives the intent that the content PendingIntent would launch; building
        // MainActivity from it checks that a tap opens the GroupFragment for this group's hash.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof GroupFragment);
        assertEquals(group, shown.getArguments().getString("argHash"));
    }

    @Test
    public void chatPushForTheOpenChatIsBroadcastInsteadOfNotified() {
        // These keys put the app in the state of having g1's chat open, with one cached message.
        Common.getStorage().putSerializable("chat_g1", new ArrayList<>(Collections.singletonList(new Message())));
        Common.getStorage().putBoolean("imInChat", true);
        Common.getStorage().putString("lastGroupChat", "g1");

        assertChatPushOfU2InG1NeitherNotifiedNorCounted();
        // The last broadcast sent must be new_message, carrying the pushed Message m1 of group g1.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent newMessage = sent.get(sent.size() - 1);
        assertEquals("new_message", newMessage.getAction());
        assertEquals("m1", ((Message) newMessage.getSerializableExtra("extraMessagePush")).getHash());
        assertEquals("g1", ((Message) newMessage.getSerializableExtra("extraMessagePush")).getGroup().getHash());
    }

    @Test
    public void chatPushFromABlockedUserIsDropped() {
        // u2 is the sender that the shared helper uses, so blocking it must stop both the
        // notification and the count.
        Common.getStorage().addToStringList("BLOCKED_USERS", "u2");

        assertChatPushOfU2InG1NeitherNotifiedNorCounted();
    }

    /** Delivers a chat push of user u2 in the stored group g1: no notification, no unread count. */
    private static void assertChatPushOfU2InG1NeitherNotifiedNorCounted() {
        storeGroup("g1");
        User sender = new User();
        sender.setHash("u2");

        deliver("Welmeria", "@beto: hola", chatPush("g1", sender, "m1", "hola"));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0, Common.getStorage().getArrayList("groups", null).get(0).getNumNotif());
    }

    /** Ana signed in with the position alarm set. */
    private void signedInWithAlarm() {
        signUp("ana@example.com", false);
        apiKey = Common.getStorage().getString("storageApiKey", null);
        token = Common.getStorage().getString("storageUser", null);
        // The alarm is set here so that assertSessionEnded can prove the logout cancelled it.
        LocationAlarmReceiver.getInstance().setAlarm(RuntimeEnvironment.getApplication(), "test");
    }

    @Test
    public void logoutPushWhileTheAppRunsLogsOutThroughTheOpenScreen() {
        signedInWithAlarm();
        // With an activity in the foreground, the logout shows an AlertDialog as the first
        // fragment of that screen before storage is wiped.
        AboutActivity open = Robolectric.buildActivity(AboutActivity.class).setup().get();

        deliver("Welmeria", "Sesión cerrada", typed("logout"));

        assertTrue(open.getSupportFragmentManager().getFragments().get(0) instanceof AlertDialog);
        waitFor("the storage wipe", () -> Common.getStorage().getString("storageUser", null) == null);
        assertNull(Common.getStorage().getString("storageUserHash", null));
        assertSessionEnded();
    }

    @Test
    public void logoutPushWhileTheAppIsClosedLogsOutHere() {
        signedInWithAlarm();
        // An empty process list from ActivityManager makes the app look closed, so the logout has
        // to run without any screen.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());

        deliver("Welmeria", "Sesión cerrada", typed("logout"));

        waitFor("the storage wipe", () -> Common.getStorage().getString("storageUser", null) == null);
        assertNull(Common.getStorage().getUser("storageUserEntity", null));
        assertSessionEnded();
    }

    /** The server no longer takes the token, and the position alarm is off. */
    private void assertSessionEnded() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No scheduled alarm left means the position alarm set by signedInWithAlarm was cancelled.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The wiped API key and token are put back so the menu request is sent with the old
        // session; call returns null only when the connection failed, so a null answer shows that
        // the server rejected the token.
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

        // The stored user, seeded with only a hash, must come back with emailConfirmed set to "1"
        // after the push.
        assertEquals("1", Common.getStorage().getUser("storageUserEntity", null).getEmailConfirmed());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Tu cuenta ha sido validada.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void dataPushWithoutAGroupIsShownAndOpensTheApp() {
        JsonObject push = chatPush("g1", new User(), "m1", "hola");
        // Removing the group object leaves a message push that names no group, so the tap falls
        // back to SplashActivity instead of MainActivity.
        push.getAsJsonObject("data").remove("group");

        deliver("Welmeria", "@beto: hola", push);

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("hola", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void plainTextPushIsShownAndOpensTheApp() {
        // No custom data at all: the header becomes the title and the text is shown as sent.
        deliver("Welmeria", "Hay un grupo nuevo cerca", null);

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Welmeria", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hay un grupo nuevo cerca", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }
}
