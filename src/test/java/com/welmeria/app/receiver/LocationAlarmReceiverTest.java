/*
 * Checks that the device's location reaches a fellow group member's map. Ana creates a group with
 * beto, and the receiver gets both its alarm and a one-time location request on a plain activity.
 * A simulated GPS fix must then show up in ana's position as beto sees it. A second fix, followed
 * by firing the scheduled alarm, must update that position.
 */
package com.welmeria.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.connection.ConnectionMapa;
import com.welmeria.app.model.ResponseMapa;
import com.welmeria.app.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocationAlarmReceiverTest extends WelmeriaTestBase {

    @Test
    public void requestedFixAndAlarmShareTheDevicesLocationWithAGroupMember() {
        Application app = RuntimeEnvironment.getApplication();
        // Neither user confirms their e-mail, so sharing the location does not depend on a
        // confirmed account.
        User beto = signUp("beto@example.com", false);
        User ana = signUp("ana@example.com", false);
        String group = createGroup(ana, "{\"name\":\"Viaje\"}", "beto@example.com");
        // Fine location is granted so that the receiver can take fixes from the LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // What MainActivity does on start and resume.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        LocationAlarmReceiver.getInstance().setAlarm(main, "MainActivity.onStart()");
        LocationAlarmReceiver.getInstance().requestLocation(main);
        moveTo(40.4168, -3.7038);
        assertSeenOnMap(beto, ana, group, "40.4168", "-3.7038");

        // assertSeenOnMap left beto signed in, so ana is signed in again for the alarm's upload to
        // be made as her.
        signIn(ana);
        moveTo(41.3874, 2.1686);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The second fix is given before the alarm fires, and the position seen afterwards must be
        // that fix. Idling the looper runs the work the alarm posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertSeenOnMap(beto, ana, group, "41.3874", "2.1686");
    }

    /** The device's GPS reports a new fix. */
    private static void moveTo(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As viewer, asks the map until sharer shows at that position (the upload runs in the background). */
    private void assertSeenOnMap(User viewer, User sharer, String group, String lat, String lng) {
        signIn(viewer);
        User seen = null;
        // The map is polled for up to 10 s, because the upload runs in the background. Latitudes
        // are compared as exact strings, for example "40.4168".
        long end = System.currentTimeMillis() + 10000;
        while ((seen == null || !lat.equals(seen.getLastPosition().getCoordinates().get(0)))
                && System.currentTimeMillis() < end) {
            Reply map = new Reply();
            // Each pass makes a fresh map request as the viewer and keeps the entry whose hash
            // matches the sharer.
            for (User user : ((ResponseMapa) call(new ConnectionMapa(RuntimeEnvironment.getApplication(), null, map), map)).getUsuarios()) {
                if (user.getHash().equals(sharer.getHash())) seen = user;
            }
        }
        // After the deadline, these assertions report whatever the last poll saw.
        assertNotNull("the sharer on the viewer's map", seen);
        assertEquals(lat, seen.getLastPosition().getCoordinates().get(0));
        assertEquals(lng, seen.getLastPosition().getCoordinates().get(1));
        // The shared group must be the first group listed for the sharer.
        assertEquals(group, seen.getGroups().get(0));
    }
}
