/*
 * Drives the group chat screen from end to end with Robolectric, against the test server that
 * WelmeriaTestBase provides. Each test builds users, the group and its messages through callAs and
 * then starts MainActivity. It opens the group from the drawer and reads the chat's RecyclerView
 * row by row. The helpers share the fields below, so viaje must run before anything that uses
 * group or the users. Likewise, openChat and then rows must run before row, text, shown or pick,
 * which all read list. A hidden message keeps its row in the adapter, but neither of the row's
 * content blocks is visible.
 */
package com.welmeria.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.activity.GroupDetailActivity;
import com.welmeria.app.activity.ImageDetailActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.MainActivityTest;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

public class GroupFragmentTest extends WelmeriaTestBase {

    /**
     * Set by viaje. The app acts as ana, while bea and carla act only through server calls, so
     * their messages appear in the "_o" views that rows use for other people.
     */
    private User bea, carla, ana;
    /**
     * Hash of the group that viaje creates; it goes into every request path and into the cache key
     * "chat_" + group.
     */
    private String group;
    private MainActivity main;
    /**
     * Assigned inside the waitFor condition in rows, so row, text and shown see null until rows
     * has been called once.
     */
    private RecyclerView list;

    @Test
    public void chatMergesTheCacheLeavesHiddenOnesOutAndReloadsOnNewMessage() throws IOException {
        viaje(true);
        // The uploaded photo becomes the group's avatar, which is why the toolbar group image is
        // expected to be visible further down.
        String photo = upload();
        callAs(bea, "PUT", "groups/" + group, "{\"avatar\":\"" + photo + "\"}");
        JsonObject hola = say(bea, "Hola");
        String secreto = say(bea, "Secreto").get("hash").getAsString();
        say(carla, "Compra ya");
        say(ana, "Buenas");
        // The cache is seeded with "Hola" only. After the chat opens, the stored list has 4
        // entries with "Buenas" last, which shows that the three server messages were merged in,
        // in server order.
        Common.getStorage().putSerializable("chat_" + group,
                new ArrayList<>(Collections.singletonList(new Gson().fromJson(hola, Message.class))));
        // Blocking the message "Secreto" and then all of carla's messages hides rows 1 and 2. The
        // adapter still counts 4, because hidden messages keep their rows.
        Common.getStorage().addToStringList("BLOCKED_MESSAGES", secreto);
        Common.getStorage().addToStringList("BLOCKED_USERS", carla.getHash());

        main = AppMapFragmentTest.startMain().get();
        RecyclerView drawer = MainActivityTest.waitForDrawer(main, 1);
        // Sets a pending notification on the group, so the test can check that opening the chat
        // brings getNumNotif back to 0.
        Common.updateNumNotif(group, true);
        drawer.getChildAt(0).performClick();
        rows(4);
        ArrayList<Message> stored = Common.getStorage().getArrayListMessage("chat_" + group, null);
        assertEquals(4, stored.size());
        assertEquals("Buenas", stored.get(3).getText());
        // Row 0 is bea's message, so it uses the other-person ids message_o and name_o. Row 3 is
        // ana's own message and uses the plain message id.
        assertEquals("Hola", text(0, R.id.message_o));
        assertEquals("bea", text(0, R.id.name_o));
        assertFalse(shown(1) || shown(2));
        assertEquals("Buenas", text(3, R.id.message));
        assertEquals(0, Common.getStorage().getArrayList("groups", null).get(0).getNumNotif());

        // Advances the main looper by 500 ms of fake time, so that work posted with a delay up to
        // that span runs before the toolbar checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Viaje", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.group_img_tool).getVisibility());

        say(bea, "Nuevo");
        // Only the group hash is set on the pushed Message, so the fifth row ("Nuevo") can only
        // come from the fragment reloading from the server after the "new_message" broadcast.
        Message push = new Message();
        push.setGroup(new GroupMenu());
        push.getGroup().setHash(group);
        // setPackage limits the broadcast to the app's own receivers.
        main.sendBroadcast(new Intent("new_message").setPackage(main.getPackageName()).putExtra("extraMessagePush", push));
        rows(5);
        assertEquals("Nuevo", text(4, R.id.message_o));
    }

    @Test
    public void sentMessageReachesTheGroupAndShows() {
        viaje(true);
        openChat();

        ((EditText) main.findViewById(R.id.text)).setText("Hola a todos");
        main.findViewById(R.id.send).performClick();
        rows(1);
        assertEquals("Hola a todos", text(0, R.id.message));
        // The input field is emptied once the message is accepted.
        assertEquals("", ((EditText) main.findViewById(R.id.text)).getText().toString());
        JsonObject sent = messages(bea).get(0).getAsJsonObject();
        assertEquals("Hola a todos", sent.get("text").getAsString());
        // The server stores ana, the signed-in user, as the author.
        assertEquals(ana.getHash(), sent.getAsJsonObject("user").get("hash").getAsString());

        // A message the server refuses (the chat was closed meanwhile) stays in the field, with a notice.
        callAs(bea, "PUT", "groups/" + group, "{\"chat\":\"nobody\"}");
        ((EditText) main.findViewById(R.id.text)).setText("¿Seguís ahí?");
        main.findViewById(R.id.send).performClick();
        waitFor("the notice", () -> main.getString(R.string.network_error_abstract).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("¿Seguís ahí?", ((EditText) main.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void sendingNeedsAConnectionAndAConfirmedEmail() {
        // Ana signs up with an unconfirmed e-mail, so a send that gets past the network check
        // reaches the confirmation dialog.
        viaje(false);
        openChat();
        ((EditText) main.findViewById(R.id.text)).setText("Hola");
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; with null as the active network,
        // send stops at the no_connection toast before any dialog.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);

        main.findViewById(R.id.send).performClick();
        assertEquals(main.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        main.findViewById(R.id.send).performClick();
        AlertDialog dialog = dialog(main, AlertDialog.class);
        assertEquals(main.getString(R.string.not_confirmed), ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
        // The dialog's negative button asks the server to send the confirmation mail to ana again;
        // the last assertion shows that no message was posted.
        dialog.getView().findViewById(R.id.negative).performClick();
        waitFor("the confirmation mail", () -> server.confirmationRequests().contains("ana@example.com"));
        waitFor("the toast", () -> main.getString(R.string.reenvio).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, messages(bea).size());
    }

    @Test
    public void groupClosedToChatRefusesTheMessage() {
        viaje(true);
        // Closing the chat before the screen opens makes both send and upload refuse locally with
        // the same toast. No picker activity is started.
        callAs(bea, "PUT", "groups/" + group, "{\"chat\":\"nobody\"}");
        openChat();

        ((EditText) main.findViewById(R.id.text)).setText("Hola");
        main.findViewById(R.id.send).performClick();
        assertEquals(main.getString(R.string.permission_chat), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.upload).performClick();
        assertEquals(main.getString(R.string.permission_chat), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void pickedPhotoIsUploadedAndSentAsAMessage() throws IOException {
        viaje(true);
        openChat();
        // With these permissions granted, upload goes straight to the picker activity, whose
        // intent the next line answers with the picture file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        main.findViewById(R.id.upload).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        rows(1);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.img_added).getVisibility());
        // The picked image was uploaded and posted as the message's media; its "original" URL is
        // fetched back from the server to check the stored bytes.
        JsonObject sent = messages(bea).get(0).getAsJsonObject();
        String url = sent.getAsJsonObject("media").get("original").getAsString();
        byte[] served = new URL(url).openStream().readAllBytes();
        // Common.compressImage made a JPEG of the picked PNG.
        assertEquals((byte) 0xFF, served[0]);
        assertEquals((byte) 0xD8, served[1]);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(served));
        // The decoded JPEG must be 40 by 30 pixels.
        assertEquals(40, image.getWidth());
        assertEquals(30, image.getHeight());
    }

    @Test
    public void tappedPhotoOpensFullScreen() throws IOException {
        viaje(true);
        String photo = upload();
        // The message carries only media, no text, and its hash is later expected as extraHash.
        String hash = callAs(bea, "POST", "groups/" + group + "/messages", "{\"media\":\"" + photo + "\"}").get("hash").getAsString();
        openChat();
        rows(1);

        // The _o image view is used because bea wrote the message. A tap opens ImageDetailActivity
        // with the image URL, bea's hash and the message hash.
        row(0).findViewById(R.id.img_added_o).performClick();
        Intent open = nextStarted(ImageDetailActivity.class);
        String url = messages(bea).get(0).getAsJsonObject().getAsJsonObject("media").get("original").getAsString();
        assertEquals(url, open.getStringExtra("urlImage"));
        assertEquals(bea.getHash(), open.getStringExtra("storageUserHash"));
        assertEquals(hash, open.getStringExtra("extraHash"));
        // The full-screen activity is started with that same intent, and the test waits until the
        // image has loaded into its view.
        ImageDetailActivity screen = Robolectric.buildActivity(ImageDetailActivity.class, open).setup().get();
        ImageView image = screen.findViewById(R.id.image_detail);
        waitFor("the image", () -> image.getDrawable() != null);
    }

    @Test
    public void messageIsCopiedHiddenItsAuthorBlockedOrReported() {
        viaje(true);
        say(bea, "Hola");
        String adios = say(bea, "Adiós").get("hash").getAsString();
        say(ana, "Mío");
        openChat();
        rows(3);

        // A plain tap copies the message text to the clipboard.
        row(0).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hola", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A long press on ana's own message offers exactly one item: removing it.
        row(2).performLongClick();
        Menu own = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(1, own.size());
        assertNotNull(own.findItem(R.id.remove_message));

        // Reporting the message is confirmed with the positive button. Reporting the user is then
        // cancelled with the negative one, and each dialog must close before the next menu is
        // picked.
        pick(0, R.id.report_message);
        AlertDialog report = dialog(main, AlertDialog.class);
        assertEquals(main.getString(R.string.report_message_text), ((TextView) report.getView().findViewById(R.id.message)).getText().toString());
        report.getView().findViewById(R.id.possitive).performClick();
        waitFor("the dialog closed", () -> report.getDialog() == null);
        pick(0, R.id.report_user);
        AlertDialog reportUser = dialog(main, AlertDialog.class);
        assertEquals(main.getString(R.string.report_user_text), ((TextView) reportUser.getView().findViewById(R.id.message)).getText().toString());
        reportUser.getView().findViewById(R.id.negative).performClick();
        waitFor("the dialog closed", () -> reportUser.getDialog() == null);

        // Removing row 1 adds its hash to BLOCKED_MESSAGES and hides only that row.
        pick(1, R.id.remove_message);
        assertTrue(Common.getStorage().getStringList("BLOCKED_MESSAGES").contains(adios));
        assertFalse(shown(1));
        assertTrue(shown(0));

        // Blocking bea hides her rows, stores her hash in BLOCKED_USERS and keeps her name under
        // "HASH:" + hash. Ana's own row 2 stays visible.
        pick(0, R.id.block_user);
        assertTrue(Common.getStorage().getStringList("BLOCKED_USERS").contains(bea.getHash()));
        assertEquals("bea", Common.getStorage().getString("HASH:" + bea.getHash(), null));
        assertFalse(shown(0));
        assertTrue(shown(2));
        // Cancelling the report asked for no confirmation e-mail.
        assertTrue(server.confirmationRequests().isEmpty());
    }

    @Test
    public void settingsOpenTheGroupDetail() {
        viaje(true);
        openChat();

        // The settings item opens GroupDetailActivity with the group's hash, its name and the
        // GroupMenu itself.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent detail = nextStarted(GroupDetailActivity.class);
        assertEquals(group, detail.getStringExtra("extraHash"));
        assertEquals("Viaje", detail.getStringExtra("extraGroupName"));
        assertEquals(group, ((GroupMenu) detail.getSerializableExtra("group")).getHash());
    }

    /** Bea's group "Viaje" with Carla and Ana in it; Ana is the one signed in on the app. */
    private void viaje(boolean anaConfirmed) {
        // Bea is confirmed and named "bea", the name the rows show. Carla and ana are invited by
        // address before their accounts exist.
        bea = signUp("bea@example.com", true);
        callAs(bea, "PUT", "users/" + bea.getHash(), "{\"username\":\"bea\"}");
        group = createGroup(bea, "{\"name\":\"Viaje\"}", "carla@example.com", "ana@example.com");
        carla = signUp("carla@example.com", true);
        ana = signUp("ana@example.com", anaConfirmed);
    }

    private JsonObject say(User who, String text) {
        // The text goes into the JSON without escaping, so callers pass only texts with no quotes
        // or backslashes.
        return callAs(who, "POST", "groups/" + group + "/messages", "{\"text\":\"" + text + "\"}");
    }

    private JsonArray messages(User as) {
        // The server returns the group's messages under "data", and callers take index 0 as the
        // first message.
        return callAs(as, "GET", "groups/" + group + "/messages", null).getAsJsonArray("data");
    }

    private void openChat() {
        main = AppMapFragmentTest.startMain().get();
        // The drawer must list exactly one group. Its first item is tapped, and the wait ends once
        // content_frame holds a GroupFragment.
        MainActivityTest.waitForDrawer(main, 1).getChildAt(0).performClick();
        waitFor("the chat", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GroupFragment);
    }

    /** Waits for that many rows in the chat and lays them out. */
    private void rows(int count) {
        // The recycler view is looked up again on every poll, since it may not exist yet when
        // waiting starts.
        waitFor(count + " messages", () -> (list = main.findViewById(R.id.recycler_list)) != null
                && list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        MainActivityTest.layOut(list);
    }

    private View row(int position) {
        // The list is laid out again before each read; otherwise findViewHolderForAdapterPosition
        // can give null for a row and the next call throws.
        MainActivityTest.layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int view) {
        return ((TextView) row(position).findViewById(view)).getText().toString();
    }

    /** Whether the row shows its message (own or another's). */
    private boolean shown(int position) {
        View row = row(position);
        return row.findViewById(R.id.content_mine).getVisibility() == View.VISIBLE
                || row.findViewById(R.id.content_other).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row and picks that item of its menu. */
    private void pick(int position, int item) {
        row(position).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item's listener is called directly with the menu's own item, instead of clicking a
        // popup that Robolectric does not draw.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
