package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.fragment.AppMapFragment;
import com.welmeria.app.fragment.GroupFragment;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.User;
import com.welmeria.app.service.AlarmTriggerService;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

public class MainActivityTest extends WelmeriaTestBase {

    private User bea, ana;

    @Test
    public void drawerListsGroupsAndOpensChatMapSettingsAndProfile() {
        // Ana signs in and owns two groups, Familia first, so rows 0 and 1 of the drawer are
        // Familia and Trabajo.
        ana = signUp("ana@example.com", false);
        String familia = createGroup(ana, "{\"name\":\"Familia\"}");
        createGroup(ana, "{\"name\":\"Trabajo\"}");
        Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = waitForDrawer(main, 2);
        ArrayList<GroupMenu> stored = Common.getStorage().getArrayList("groups", null);
        assertEquals("Familia", stored.get(0).getName());
        // A stored group color must fall between 1 and 24 inclusive.
        assertTrue(stored.get(1).getColor() >= 1 && stored.get(1).getColor() <= 24);
        assertEquals(View.VISIBLE, main.findViewById(R.id.visibility_user_on).getVisibility());
        assertTrue(content(main) instanceof AppMapFragment);

        // An unread count kept on the device survives the reload from the server.
        Common.updateNumNotif(familia, true);
        // The reload installs a new adapter, so keeping the old one lets the wait tell the two
        // apart.
        RecyclerView.Adapter<?> before = drawer.getAdapter();
        main.refreshMenu();
        waitFor("the reloaded drawer", () -> drawer.getAdapter() != before);
        // RecyclerView creates child rows only when laid out, so getChildAt needs layOut after
        // each new adapter.
        layOut(drawer);
        // Row 0 is Familia, whose local count was raised once above.
        assertEquals("1", ((TextView) drawer.getChildAt(0).findViewById(R.id.num_notif)).getText().toString());

        main.mDrawerLayout.openDrawer(GravityCompat.START, false);
        // Back with the drawer open closes the drawer instead of leaving the screen.
        main.onBackPressed();
        // The drawer closes with an animation, so the looper must run through it before
        // isDrawerOpen turns false.
        settle(main);
        assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));

        drawer.getChildAt(1).performClick();
        waitFor("the chat", () -> content(main) instanceof GroupFragment);
        assertEquals("Trabajo", ((TextView) main.mToolbar.findViewById(R.id.title_text)).getText().toString());
        // Back from a group chat returns to the map rather than finishing.
        main.onBackPressed();
        waitFor("the map", () -> content(main) instanceof AppMapFragment);

        main.findViewById(R.id.settings).performClick();
        nextStarted(SettingsActivity.class);
        main.findViewById(R.id.lin_user).performClick();
        nextStarted(ProfileActivity.class);

        // Back on the map with the drawer closed finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void visibilitySwitchIsKeptByTheServerAndOthersMapFollowsIt() {
        anaInGroupOfBea("{\"name\":\"Familia\"}");
        RecyclerView drawer = waitForDrawer(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        assertTrue(seesOnMap(bea, ana));

        // The first click hides Ana, and the server then drops her from Bea's map. The second
        // click makes her visible again.
        drawer.getChildAt(0).findViewById(R.id.visible).performClick();
        waitFor("the stored group", () -> !Common.getStorage().getArrayList("groups", null).get(0).isIamVisible());
        assertFalse(seesOnMap(bea, ana));

        drawer.getChildAt(0).findViewById(R.id.visible).performClick();
        waitFor("Ana back on Bea's map", () -> seesOnMap(bea, ana));
    }

    @Test
    public void groupWhoseRulesSetVisibilityRefusesTheSwitch() {
        // With "visibility":"system" the switch is refused with a toast, and Ana stays on Bea's
        // map.
        anaInGroupOfBea("{\"name\":\"Colegio\",\"visibility\":\"system\"}");
        RecyclerView drawer = waitForDrawer(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        drawer.getChildAt(0).findViewById(R.id.visible).performClick();
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("No se puede cambiar la visibilidad en este grupo", ShadowToast.getTextOfLatestToast());
        assertTrue(seesOnMap(bea, ana));
    }

    @Test
    public void temporaryVisibilityEndsWhenItsAlarmRuns() {
        // visibilityDeltaTime 30 is checked below as 30 minutes: 30 * 60000 = 1,800,000 ms until
        // the alarm.
        String group = anaInGroupOfBea("{\"name\":\"Guardia\",\"visibility\":\"systemTemporarilyVisible\",\"visibilityDeltaTime\":30}");
        server.markSystem(group, "ana@example.com");
        RecyclerView drawer = waitForDrawer(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        drawer.getChildAt(0).findViewById(R.id.visible).performClick();
        waitFor("the stored group", () -> !Common.getStorage().getArrayList("groups", null).get(0).isIamVisible());
        assertFalse(seesOnMap(bea, ana));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Hiding sets no alarm; only turning visible again in this group schedules one.
        assertNull(visibilityAlarm(alarms));

        // now is taken before the click, so trigger time minus now should be 1,800,000 ms, within
        // 5000 ms.
        long now = System.currentTimeMillis();
        drawer.getChildAt(0).findViewById(R.id.visible).performClick();
        waitFor("the alarm", () -> visibilityAlarm(alarms) != null);
        assertTrue(seesOnMap(bea, ana));
        ShadowAlarmManager.ScheduledAlarm alarm = visibilityAlarm(alarms);
        assertEquals(30 * 60000, alarm.getTriggerAtMs() - now, 5000);
        Intent trigger = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(group, trigger.getStringExtra("GROUP_HASH"));

        RecyclerView.Adapter<?> before = drawer.getAdapter();
        // Starting the service with the alarm's own intent does what the alarm would, and must
        // hide Ana and reload the drawer.
        Robolectric.buildService(AlarmTriggerService.class, trigger).create().startCommand(0, 1);
        waitFor("the drawer reloaded", () -> drawer.getAdapter() != before);
        assertFalse(Common.getStorage().getArrayList("groups", null).get(0).isIamVisible());
        assertFalse(seesOnMap(bea, ana));
    }

    @Test
    public void restartedScreenReloadsTheDrawerOncePerUpdate() {
        ana = signUp("ana@example.com", false);
        createGroup(ana, "{\"name\":\"Familia\"}");
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        waitForDrawer(start.get(), 1);
        // Baseline: the number of connections one update broadcast sets off before the restart.
        long reloads = connectionsPerUpdate();

        // After restart the same broadcast must set off the same number of connections, so the
        // restart adds no extra reload per update.
        start.pause().stop().restart().resume();
        waitForConnections();
        assertEquals(reloads, connectionsPerUpdate());
    }

    /** The connections that one drawer update broadcast sets off. */
    private static long connectionsPerUpdate() {
        // Counts from a running total, waiting until every connection started by the broadcast has
        // ended.
        long before = connectionsRun();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("update-menu-notification"));
        waitForConnections();
        return connectionsRun() - before;
    }

    /** Bea's group of those fields with Ana in it; Ana signed in, with a position, past the map tutorial. Its hash. */
    private String anaInGroupOfBea(String json) {
        bea = signUp("bea@example.com", true);
        // The extra address puts Ana in the group that Bea creates.
        String group = createGroup(bea, json, "ana@example.com");
        ana = signUp("ana@example.com", false);
        // Ana posts one position, so she has a last position that can appear on Bea's map.
        callAs(ana, "POST", "users/" + ana.getHash() + "/positions", "[{\"coordinates\":[\"40\",\"-3\"]}]");
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
        return group;
    }

    /** The alarm set to start AlarmTriggerService, or null. */
    private static ShadowAlarmManager.ScheduledAlarm visibilityAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped, and a match is made by the saved
            // intent's component class name.
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(AlarmTriggerService.class.getName())) return a;
        }
        return null;
    }

    private boolean seesOnMap(User viewer, User other) {
        // A plain text search for the other user's hash anywhere in the JSON of the viewer's
        // last-position listing.
        return callAs(viewer, "GET", "users?schema=lastposition&visibility=me", null).toString().contains(other.getHash());
    }

    public static RecyclerView waitForDrawer(MainActivity main, int groups) {
        RecyclerView drawer = main.findViewById(R.id.navdrawerrecycler);
        // Waiting for an exact count of groups means the list for this user has arrived, not just
        // an empty adapter.
        waitFor("the groups in the drawer", () -> drawer.getAdapter() != null && drawer.getAdapter().getItemCount() == groups);
        // The activity and the map each load the drawer; the later load replaces the rows.
        waitForConnections();
        layOut(drawer);
        return drawer;
    }

    public static void layOut(RecyclerView drawer) {
        // Measures and lays out at a fixed 560 by 1000 size so that rows exist to be read and
        // clicked.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 560, 1000);
    }

    private static androidx.fragment.app.Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Lets the drawer slide: the looper's clock moves on and the screen is drawn at each frame. */
    private static void settle(MainActivity main) {
        // Fifty 20 ms steps advance the looper clock by one second, and each step draws the window
        // once. A 1x1 canvas is enough for the draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }
}
