/*
 * Runs MainActivity's map fragment against a FakeMap that records markers, info windows, camera
 * moves and map type, after users and places are made on the server. The first test checks which
 * members and places get markers and where their info windows lead. The second covers the map
 * buttons, directions, refresh and the call menu. The third covers the confirmation gate on
 * creating groups and places. startMain marks the tutorials seen and grants fine location before
 * building MainActivity, and map pulls the fragment out of content_frame.
 */
package com.welmeria.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.welmeria.app.FakeMap;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.activity.CreateGroupActivity;
import com.welmeria.app.activity.DetailPoiActivity;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.activity.ProfileActivity;
import com.welmeria.app.activity.UserDetailActivity;
import com.welmeria.app.fragment.dialog.AlertDialog;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class AppMapFragmentTest extends WelmeriaTestBase {

    @Test
    public void showsMembersOfSharedGroupsAndPlacesAndOpensTheirDetail() {
        // The boolean given to signUp sets whether the email counts as confirmed; the third test
        // passes false.
        User bea = signUp("bea@example.com", true);
        // The group invites the viewer by address before the viewer exists. The viewer signs up
        // last, so it is the user the main screen opens for.
        String group = createGroup(bea, "{\"name\":\"Familia\"}", "ana@example.com");
        callAs(bea, "POST", "users/" + bea.getHash() + "/positions", "[{\"coordinates\":[\"40.1\",\"-3.1\"]}]");
        String poi = place(bea, group, "40.2", "-3.2");
        // This user shares no group with the viewer, so his reported position must yield no
        // marker.
        User carl = signUp("carl@example.com", true);
        callAs(carl, "POST", "users/" + carl.getHash() + "/positions", "[{\"coordinates\":[\"41\",\"-4\"]}]");
        User dan = signUp("dan@example.com", true);
        // This user shares only an anonymous group with the viewer. His marker appears, but its
        // info window must stay closed.
        createGroup(dan, "{\"name\":\"Anonimos\",\"anonymous\":\"true\"}", "ana@example.com");
        callAs(dan, "POST", "users/" + dan.getHash() + "/positions", "[{\"coordinates\":[\"40.3\",\"-3.3\"]}]");
        User ana = signUp("ana@example.com", true);
        // Where the device last reported being (sent by the app's location alarm).
        callAs(ana, "POST", "users/" + ana.getHash() + "/positions", "[{\"coordinates\":[\"40.0\",\"-3.0\"]}]");

        AppMapFragment map = map(startMain());
        FakeMap fake = new FakeMap();
        // No real map is created, so onMapReady is called by hand with the fake GoogleMap, and
        // locate feeds a device position of 40.0,-3.0.
        map.onMapReady(fake.map);
        FakeMap.locate(map, 40.0, -3.0);
        waitFor("Bea's marker", () -> fake.pin(bea.getHash()) != null);
        waitFor("the place's marker", () -> fake.pin(poi) != null);
        assertEquals(new LatLng(40.1, -3.1), fake.pin(bea.getHash()).position);
        assertEquals(new LatLng(40.0, -3.0), fake.pin(ana.getHash()).position);
        assertNull(fake.pin(carl.getHash()));
        GroupMenu familia = Common.getStorage().getArrayList("groups", null).get(0);
        // The place icon is recorded as the string of the colour that Common.getPoiColor derives
        // from the group's colour, with the group read as the first stored groups entry.
        assertEquals(String.valueOf(Common.getPoiColor(familia.getColor())), fake.pin(poi).icon);
        assertEquals(new LatLng(40.2, -3.2), fake.pin(poi).position);
        // lastCamera joins position and zoom. The first centring uses zoom 15, while the
        // my-position button below uses 18.
        assertEquals(new LatLng(40.0, -3.0) + " 15.0", fake.lastCamera());

        // Members seen through an ordinary group, and the user, open their window; one seen only
        // through an anonymous group doesn't.
        waitFor("Dan's marker", () -> fake.pin(dan.getHash()) != null);
        // Clicks the markers of three users first, then checks which of them showed their info
        // window.
        for (User u : new User[] {bea, ana, dan}) map.onMarkerClick(fake.pin(u.getHash()).marker);
        assertTrue(fake.pin(bea.getHash()).infoShown);
        assertTrue(fake.pin(ana.getHash()).infoShown);
        assertFalse(fake.pin(dan.getHash()).infoShown);

        // Info window clicks branch on the marker. A place opens DetailPoiActivity with its Poi.
        // The viewer's own marker opens ProfileActivity. A member opens UserDetailActivity with
        // the user, the shared group hash and fromMap.
        map.onInfoWindowClick(fake.pin(poi).marker);
        Intent detail = nextStarted(DetailPoiActivity.class);
        assertEquals("Fuente", ((Poi) detail.getSerializableExtra("poi")).getName());
        map.onInfoWindowClick(fake.pin(ana.getHash()).marker);
        nextStarted(ProfileActivity.class);
        map.onInfoWindowClick(fake.pin(bea.getHash()).marker);
        Intent member = nextStarted(UserDetailActivity.class);
        assertEquals(bea.getHash(), ((User) member.getSerializableExtra("extraUser")).getHash());
        assertEquals(group, member.getSerializableExtra("extraHash"));
        assertTrue(member.getBooleanExtra("fromMap", false));
    }

    @Test
    public void buttonsCentreSwitchTypeGiveDirectionsRefreshAndCall() {
        User ana = signUp("ana@example.com", true);
        String poi = place(ana, null, "40.2", "-3.2");
        AppMapFragment map = map(startMain());
        FakeMap fake = new FakeMap();
        map.onMapReady(fake.map);
        FakeMap.locate(map, 40.0, -3.0);
        waitFor("the place's marker", () -> fake.pin(poi) != null);
        View root = map.getView();

        root.findViewById(R.id.my_pos_bt).performClick();
        // The button centres on the same device position, but at zoom 18.
        assertEquals(new LatLng(40.0, -3.0) + " 18.0", fake.lastCamera());
        // The same button toggles between satellite and normal map type.
        root.findViewById(R.id.satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, fake.mapType);
        root.findViewById(R.id.satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, fake.mapType);

        // Selecting a place marker shows its window and makes the directions button visible.
        map.onMarkerClick(fake.pin(poi).marker);
        assertTrue(fake.pin(poi).infoShown);
        assertEquals(View.VISIBLE, root.findViewById(R.id.directions).getVisibility());
        root.findViewById(R.id.directions).performClick();
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions intent is an ACTION_VIEW whose daddr holds the place's latitude then
        // longitude, exactly as given.
        assertEquals(Uri.parse("http://maps.google.com/maps?daddr=40.2,-3.2"), directions.getData());

        // A place added after the markers loaded shows up only once the refresh menu item has
        // reloaded them.
        String added = place(ana, null, "40.5", "-3.5");
        map.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        waitFor("the place added meanwhile", () -> fake.pin(added) != null);

        Intent dial = new Intent(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addDataScheme("tel");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName dialer = new android.content.ComponentName("com.example.dialer", "Dialer");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.call));
        // With no stored phoneNumber the call item dials 112. Once "data" holds a number, where
        // setNumberPhone saves it, that number is dialled instead.
        assertEquals(Uri.parse("tel:112"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("phoneNumber", "600111222").commit();
        map.onOptionsItemSelected(new RoboMenuItem(R.id.call));
        assertEquals(Uri.parse("tel:600111222"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void unconfirmedEmailGetsTheResendOfferInsteadOfNewGroupsAndPlaces() {
        signUp("ana@example.com", false);
        AppMapFragment map = map(startMain());
        FakeMap fake = new FakeMap();
        map.onMapReady(fake.map);

        // For an unconfirmed user, a long press shows the not_confirmed dialog and starts no
        // activity.
        map.onMapLongClick(new LatLng(40, -3));
        AlertDialog dialog = dialog(map.requireActivity(), AlertDialog.class);
        assertEquals(map.getString(R.string.not_confirmed), ((android.widget.TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The positive button only closes the dialog; the wait ends when its view is gone.
        dialog.getView().findViewById(R.id.possitive).performClick();
        waitFor("the dialog closed", () -> dialog.getView() == null);

        // The fab shows the same dialog. Its negative button asks the server to resend
        // confirmation, which is seen in the server's request record by address, and then the
        // reenvio toast appears.
        map.getView().findViewById(R.id.btnFab).performClick();
        dialog(map.requireActivity(), AlertDialog.class).getView().findViewById(R.id.negative).performClick();
        waitFor("the resent confirmation", () -> server.confirmationRequests().contains("ana@example.com"));
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(map.getString(R.string.reenvio), ShadowToast.getTextOfLatestToast());

        // With a confirmed user and a new main screen that has been given a map, the fab opens
        // CreateGroupActivity directly.
        signUp("bea@example.com", true);
        AppMapFragment confirmed = map(startMain());
        confirmed.onMapReady(new FakeMap().map);
        confirmed.getView().findViewById(R.id.btnFab).performClick();
        nextStarted(CreateGroupActivity.class);
    }

    /** A place made on the server by that user, in that group (or none); its hash. */
    private String place(User by, String group, String lat, String lng) {
        // Builds the pois JSON by concatenation and omits the group key when group is null, so
        // that place belongs to no group. It returns the hash from the response.
        return callAs(by, "POST", "pois", "{\"name\":\"Fuente\",\"description\":\"Agua fresca\",\"street\":\"Calle 1\",\"loc\":[\""
                + lat + "\",\"" + lng + "\"]" + (group == null ? "" : ",\"group\":\"" + group + "\"") + "}").get("hash").getAsString();
    }

    /** The main screen of the signed-in user, with location allowed and the tutorials seen. */
    public static ActivityController<MainActivity> startMain() {
        // Only the first two tutorial flags are set here, which is enough for the map tests.
        Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
        // Fine location is granted before setup, so it is already allowed when MainActivity is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The map shown by the main screen. */
    public static AppMapFragment map(ActivityController<MainActivity> main) {
        // A null here means content_frame holds no fragment, and the assertion fails at this point
        // rather than at the first use.
        AppMapFragment map = (AppMapFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(map);
        return map;
    }
}
