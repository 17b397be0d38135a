/*
 * Tests GroupDetailActivity against a group built in @Before: an owner, one member, and one place
 * by each. open() signs the user in, stores their drawer groups and starts the screen with the
 * group's hash, name, image and GroupMenu as extras. It waits for both members and keeps the
 * controller so a test can drive later lifecycle steps. The tests cover opening a place on the
 * map, the admin's rename, removal of a member and a place, the visibility switch and invites with
 * permission handling, and a visibility change the server refuses. They also cover screens whose
 * stored groups or server group are gone, and deleting or leaving the group, checked through
 * inDrawer.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.framework.library.view.LinearGrowingView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.fragment.dialog.GroupNameDialog;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class GroupDetailActivityTest extends WelmeriaTestBase {

    private User ana, bea;
    private String group;
    /**
     * Assigned by open(); it stays null in a test that never calls open().
     */
    private ActivityController<GroupDetailActivity> controller;

    /** Ana's group with Bea as a member and a place of each. */
    @Before
    public void groupOfAnaWithBeaAndAPlace() throws Exception {
        ana = register("ana@example.com", "Ana");
        bea = register("bea@example.com", "Bea");
        // The third argument adds the member to the group, so the screen shows two users.
        group = createGroup(ana, "{\"name\":\"Senderistas\"}", "bea@example.com");
        callAs(ana, "POST", "pois/", "{\"name\":\"Fuente\",\"loc\":[\"40.41\",\"-3.7\"],\"group\":\"" + group + "\"}");
        callAs(bea, "POST", "pois/", "{\"name\":\"Mirador\",\"loc\":[\"40.5\",\"-3.8\"],\"group\":\"" + group + "\"}");
        Common.getStorage().putBoolean("TUTO_3_SHOWN", true);
    }

    @Test
    public void showsMembersAndPlacesAndAPlaceOpensOnTheMap() throws Exception {
        GroupDetailActivity detail = open(ana);
        LinearGrowingView pois = detail.findViewById(R.id.pois);
        // One place per user, so two rows are expected.
        waitFor("the places", () -> pois.getChildCount() == 2);

        detail.findViewById(R.id.group_img).performClick();
        assertEquals("http://localhost:8321/media/group.jpg", nextStarted(ImageDetailActivity.class).getStringExtra("urlImage"));

        // Tapping the first row, the owner's place, stores its position under poiPosition and
        // finishes the detail.
        pois.getChildAt(0).performClick();
        LatLng position = Common.getStorage().getLatLng("poiPosition", null);
        assertEquals(40.41, position.latitude, 1e-5);
        assertEquals(-3.7, position.longitude, 1e-5);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void adminRenamesRemovesAMemberAndAPlaceHidesAndInvites() throws Exception {
        server.confirmEmail("ana@example.com");
        // The user is re-read from the profile endpoint after the e-mail is confirmed, so the User
        // given to open() carries the confirmed state and not the one returned when it registered.
        ana = new Gson().fromJson(callAs(ana, "GET", "users/" + ana.getHash() + "/profile", null), User.class);
        GroupDetailActivity detail = open(ana);

        detail.findViewById(R.id.group_name_bt).performClick();
        GroupNameDialog rename = dialog(detail, GroupNameDialog.class);
        rename.mEditName.setText("Montaña");
        rename.getView().findViewById(R.id.possitive).performClick();
        TextView name = detail.findViewById(R.id.group_name_bt);
        waitFor("the new name", () -> name.getText().toString().equals("Montaña"));

        LinearGrowingView users = detail.findViewById(R.id.users);
        // Row 0 is the admin, so row 1 is the member; the server must then list a single attender.
        users.getChildAt(1).findViewById(R.id.delete).performClick();
        waitFor("Bea to be removed", () -> users.getChildCount() == 1);
        assertEquals(1, attenders(ana, group).getAsJsonArray("data").size());

        LinearGrowingView pois = detail.findViewById(R.id.pois);
        waitFor("the places", () -> pois.getChildCount() == 2);
        // Row 1 is the member's place.
        pois.getChildAt(1).findViewById(R.id.delete).performClick();
        waitFor("Bea's place to be removed", () -> pois.getChildCount() == 1);

        detail.findViewById(R.id.check_visibility).performClick();
        waitFor("Ana to be hidden", () -> !attenders(ana, group).getAsJsonArray("data").get(0)
                .getAsJsonObject().get("visible").getAsBoolean());
        // Besides the server, the GroupMenu held in storage must also show the user as hidden.
        waitFor("the stored group", () -> !Common.findGroup(group).isIamVisible());

        // Contacts denied: asked once more (with storage), then no more.
        shadowOf(detail).clickMenuItem(R.id.action_add);
        // Denying the contacts request leads to a second request for two permissions. Denying that
        // one leaves the last request as the same object, so no third request is made.
        deny(detail);
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        deny(detail);
        assertSame(asked, shadowOf(detail).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(detail).clickMenuItem(R.id.action_add);
        assertEquals(group, nextStarted(InviteActivity.class).getStringExtra("extraHash"));

        // Leaving the screen keeps the new visibility in the stored groups.
        controller.pause().stop();
        assertFalse(Common.findGroup(group).isIamVisible());
    }

    @Test
    public void refusedVisibilityChangeShowsWhatTheServerKeeps() throws Exception {
        server.confirmEmail("bea@example.com");
        bea = new Gson().fromJson(callAs(bea, "GET", "users/" + bea.getHash() + "/profile", null), User.class);
        GroupDetailActivity detail = open(bea);
        // The owner sets visibility to "system" after the member's screen is open, so the member's
        // switch is refused. The box returns to checked, with visible_on as its text and a
        // network_error_abstract toast.
        callAs(ana, "PUT", "groups/" + group, "{\"visibility\":\"system\"}");

        CheckBox visibility = detail.findViewById(R.id.check_visibility);
        visibility.performClick();
        waitFor("the box back as the server keeps it", visibility::isChecked);
        assertEquals(detail.getString(R.string.network_error_abstract), ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.visible_on), visibility.getText().toString());
        // Pending requests are drained so none outlive the test.
        waitForConnections();
    }

    @Test
    public void soundSwitchWithNoStoredGroupsKeepsTheScreen() throws Exception {
        Intent intent = open(bea).getIntent();
        // The intent is taken from a normal open, and the stored groups are removed before a new
        // screen is built from it; toggling sound must then neither fail nor undo the tap.
        Common.getStorage().remove("groups");
        CheckBox sound = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup().get().findViewById(R.id.sound_push);
        sound.performClick();
        assertTrue(sound.isChecked());
    }

    @Test
    public void nameTappedWhenTheMembersCannotLoadKeepsTheScreen() throws Exception {
        Intent intent = open(bea).getIntent();
        // The group is deleted on the server, so the new screen cannot load its members. Tapping
        // the name must then open no GroupNameDialog.
        callAs(ana, "DELETE", "groups/" + group, null);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup().get();
        waitForConnections();
        detail.findViewById(R.id.group_name_bt).performClick();
        for (Fragment shown : detail.getSupportFragmentManager().getFragments()) assertFalse(shown instanceof GroupNameDialog);
    }

    @Test
    public void adminDeletesTheGroupForAll() throws Exception {
        // The admin's remove_button deletes the group for everyone, so it is gone from both users'
        // lists.
        confirm(ana, R.id.remove_button);
        assertFalse(inDrawer(ana));
        assertFalse(inDrawer(bea));
    }

    @Test
    public void memberLeavesAndTheGroupLeavesTheirDrawer() throws Exception {
        // leave_button removes only the member, and the group stays in the owner's list.
        confirm(bea, R.id.leave_button);
        assertFalse(inDrawer(bea));
        assertTrue(inDrawer(ana));
    }

    /** The detail as the group's chat opens it, once the members are shown. */
    private GroupDetailActivity open(User user) throws Exception {
        signIn(user);
        // The GroupMenu passed as an extra is read from storage, so the drawer groups must be
        // stored first.
        storeDrawer(user);
        GroupMenu menu = Common.findGroup(group);
        Intent intent = new Intent()
                .putExtra("extraHash", group)
                .putExtra("extraGroupName", menu.getName())
                .putExtra("extraGroupImg", "http://localhost:8321/media/group.jpg")
                .putExtra("group", menu);
        // setup() runs the screen through create, start and resume; keeping the controller lets a
        // test pause and stop it later.
        controller = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup();
        GroupDetailActivity detail = controller.get();
        LinearGrowingView users = detail.findViewById(R.id.users);
        waitFor("the members", () -> users.getChildCount() == 2);
        return detail;
    }

    /** Opens the detail as that user, taps that button, confirms and waits for the main screen. */
    private void confirm(User user, int button) throws Exception {
        GroupDetailActivity detail = open(user);
        // The button must be visible for that user's role before it is tapped.
        assertEquals(View.VISIBLE, detail.findViewById(button).getVisibility());
        detail.findViewById(button).performClick();
        // Tapping possitive on the confirmation dialog runs the action, which ends by starting
        // MainActivity.
        dialog(detail, AlertDialog.class).getView().findViewById(R.id.possitive).performClick();
        nextStarted(MainActivity.class);
    }

    /** The answer to the permission dialog that the screen opened: all denied. */
    private static void deny(GroupDetailActivity detail) {
        // Robolectric models the permission request as a started activity whose extras name the
        // permissions asked for.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // One denied result per requested name, so the arrays line up index by index.
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(detail).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
    }

    private boolean inDrawer(User user) throws Exception {
        // The server lists the groups the user attends; the helper reports whether this test's
        // group hash is among them.
        JsonArray groups = callAs(user, "GET", "groups?attender=me&schema=iamvisible,permissions", null).getAsJsonArray("data");
        for (JsonElement g : groups) {
            if (g.getAsJsonObject().get("hash").getAsString().equals(group)) return true;
        }
        return false;
    }
}
