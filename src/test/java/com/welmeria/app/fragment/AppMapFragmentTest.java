package com.welmeria.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.welmeria.app.FakeMap;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppMapFragmentTest extends WelmeriaTestBase {

    @Test
    public void showsMembersOfSharedGroupsAndTheirPlaces() {
        User bea = signUp("bea@example.com", true);
        String group = call(bea, "POST", "groups", "{\"name\":\"Familia\"}").get("hash").getAsString();
        call(bea, "POST", "groups/" + group + "/attenders", "[{\"user\":\"ana@example.com\"}]");
        call(bea, "POST", "users/" + bea.getHash() + "/positions", "[{\"coordinates\":[\"40.1\",\"-3.1\"]}]");
        String poi = call(bea, "POST", "pois", "{\"name\":\"Fuente\",\"street\":\"Calle 1\",\"loc\":[\"40.2\",\"-3.2\"],\"group\":\"" + group + "\"}").get("hash").getAsString();
        User carl = signUp("carl@example.com", true);
        call(carl, "POST", "users/" + carl.getHash() + "/positions", "[{\"coordinates\":[\"41\",\"-4\"]}]");
        User ana = signUp("ana@example.com", true);
        Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppMapFragment map = (AppMapFragment) main.getSupportFragmentManager().findFragmentByTag("mapaFragment");
        FakeMap fake = new FakeMap();
        map.onMapReady(fake.map);
        FakeMap.locate(map, 40.0, -3.0);
        waitFor("Bea's marker", () -> fake.pin(bea.getHash()) != null);
        waitFor("the place's marker", () -> fake.pin(poi) != null);
        System.out.println("PINS " + fake.pins.size() + " camera " + fake.camera);
        for (FakeMap.Pin p : fake.pins) System.out.println(p.tag + " " + p.position + " " + p.icon + " " + p.removed);
        assertNull(fake.pin(carl.getHash()));
        assertNotNull(fake.pin(ana.getHash()));
    }
}
