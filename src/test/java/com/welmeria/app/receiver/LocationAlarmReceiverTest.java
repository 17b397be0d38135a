package com.welmeria.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.welmeria.app.PushwooshCustomNotificationTest;
import com.welmeria.app.PushwooshCustomNotificationTest.Reply;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.connection.ConnectionMapa;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.ResponseMapa;
import com.welmeria.app.model.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocationAlarmReceiverTest extends WelmeriaTestBase {

    @Test
    public void alarmSendsTheDevicesLocationAndAGroupMemberSeesItOnTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        ResponseLogin beto = PushwooshCustomNotificationTest.signUp("beto@example.com");
        ResponseLogin ana = PushwooshCustomNotificationTest.signUp("ana@example.com");
        String group = PushwooshCustomNotificationTest.groupWith("Viaje", "beto@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        LocationAlarmReceiver.getInstance().setAlarm(app, "test");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getIntervalMs() > 0);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        PushwooshCustomNotificationTest.use(beto);
        User seen = null;
        long end = System.currentTimeMillis() + 10000;
        while (seen == null && System.currentTimeMillis() < end) {
            Reply map = new Reply();
            new ConnectionMapa(app, null, map).request();
            waitFor("the map", map::done);
            for (User user : ((ResponseMapa) map.response).getUsuarios()) {
                if (user.getHash().equals(ana.getUser().getHash())) seen = user;
            }
        }
        assertNotNull("ana on beto's map", seen);
        assertEquals("40.4168", seen.getLastPosition().getCoordinates().get(0));
        assertEquals("-3.7038", seen.getLastPosition().getCoordinates().get(1));
        assertEquals(group, seen.getGroups().get(0));
    }
}
