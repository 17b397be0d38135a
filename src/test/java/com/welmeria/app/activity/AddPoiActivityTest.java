/*
 * Drives the place-adding form end to end under Robolectric. A long press on the map opens
 * AddPoiActivity with the pressed point. The form fills its street from the shadowed geocoder,
 * takes a group from a list dialog and uploads a photo. After saving, the test checks the record
 * on the server and the new marker on a FakeMap. Other tests cover the required name, a refused
 * photo upload, how GeoUtils counts a pending lookup, and how a web geocoder reply becomes Address
 * objects. FedGeocoder.addresses is static, so a test that needs a street assigns it before any
 * screen asks for one.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welmeria.app.FakeMap;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.fragment.AppMapFragment;
import com.welmeria.app.fragment.AppMapFragmentTest;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.geo.GeoUtils;
import com.welmeria.app.geo.model.Response;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Installing FedGeocoder for the whole class means every Geocoder.getFromLocation call made during
 * these tests returns whatever list FedGeocoder.addresses holds at that moment.
 */
@Config(shadows = AddPoiActivityTest.FedGeocoder.class)
public class AddPoiActivityTest extends WelmeriaTestBase {

    /** The device's geocoder, answering with the address a test gives it. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Starts as an empty list rather than null, so a test that never assigns it still gets a
         * usable answer with no addresses.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults, so every point looked up gets the same list.
            return addresses;
        }
    }

    @Test
    public void longPressAddsAPlaceWithStreetGroupAndPhoto() throws Exception {
        User ana = signUp("ana@example.com", true);
        String group = createGroup(ana, "{\"name\":\"Familia\"}");
        Address address = new Address(new Locale("es", "ES"));
        address.setAddressLine(0, "Gran Vía 1");
        address.setLocality("Madrid");
        address.setCountryName("España");
        // Assigned before the map and the form start, so the form's reverse lookup of the pressed
        // point gets exactly this one address.
        FedGeocoder.addresses = Collections.singletonList(address);
        ActivityController<MainActivity> start = AppMapFragmentTest.startMain();
        AppMapFragment map = AppMapFragmentTest.map(start);
        FakeMap fake = new FakeMap();
        map.onMapReady(fake.map);
        FakeMap.locate(map, 40.0, -3.0);
        // The group picker further down must offer the created group, so the test waits until a
        // groups list has been stored.
        waitFor("the groups", () -> Common.getStorage().getArrayList("groups", null) != null);

        // The long press must start AddPoiActivity for a result with the point as extraLatLng. The
        // test builds that screen itself from the captured intent and later sends its result back
        // with the same intent.
        map.onMapLongClick(new LatLng(40.3, -3.3));
        ShadowActivity main = shadowOf(map.requireActivity());
        Intent add = main.peekNextStartedActivityForResult().intent;
        assertEquals(new LatLng(40.3, -3.3), add.getParcelableExtra("extraLatLng"));
        AddPoiActivity screen = Robolectric.buildActivity(AddPoiActivity.class, add).setup().get();
        waitFor("the street", () -> ((TextView) screen.findViewById(R.id.street)).getText().toString().contains("Gran Vía 1 Madrid, España"));
        ((EditText) screen.findViewById(R.id.poi_name)).setText("Mirador");
        ((EditText) screen.findViewById(R.id.description)).setText("Vistas");

        screen.findViewById(R.id.select_group_button).performClick();
        ListView groups = dialog(screen, ListDialog.class).getList();
        // Position 1 in the dialog's list is the created group, and its name must then label the
        // picker button.
        groups.performItemClick(null, 1, 1);
        assertEquals("Familia", ((Button) screen.findViewById(R.id.select_group_button)).getText().toString());

        // The camera and storage permissions are granted first, so tapping the photo starts the
        // picker for a result instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.poi_img).performClick();
        // The picker is answered with a file URI from picture(). The form uploads it and hides
        // img_progress when the upload ends, which is what the next wait relies on.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        waitFor("the photo uploaded", () -> screen.findViewById(R.id.img_progress).getVisibility() == View.GONE);

        screen.findViewById(R.id.save_button).performClick();
        // Saving only finishes the screen after the server accepts the place, so the GET below
        // sees it.
        waitFor("the place saved", screen::isFinishing);
        JsonArray mine = callAs(ana, "GET", "pois/?mine=1", null).getAsJsonArray("data");
        assertEquals(1, mine.size());
        JsonObject saved = mine.get(0).getAsJsonObject();
        assertEquals("Mirador", saved.get("name").getAsString());
        assertEquals("Vistas", saved.get("description").getAsString());
        assertEquals("Gran Vía 1 Madrid, España", saved.get("street").getAsString());
        assertEquals(group, saved.getAsJsonObject("group").get("hash").getAsString());
        // loc is kept as an array of two strings, latitude first and longitude second.
        assertEquals("[\"40.3\",\"-3.3\"]", saved.get("loc").toString());
        // An avatar field shows that the uploaded photo's reference went into the saved place.
        assertTrue(saved.has("avatar"));

        // The form's result code and intent are delivered to the main activity as the answer to
        // the long-press request, and only after that does a marker appear for the new hash.
        main.receiveResult(add, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        String hash = saved.get("hash").getAsString();
        waitFor("the place on the map", () -> fake.pin(hash) != null);
        assertEquals(new LatLng(40.3, -3.3), fake.pin(hash).position);

        // Opening the new place's detail and leaving it unchanged keeps its marker.
        map.onMarkerClick(fake.pin(hash).marker);
        // An info-window click opens the detail. Finishing it with no edit, then pausing and
        // resuming the main screen, must leave the marker in place.
        map.onInfoWindowClick(fake.pin(hash).marker);
        nextActivity(DetailPoiActivity.class).finish();
        start.pause().resume();
        assertNotNull(fake.pin(hash));
    }

    /**
     * An empty name must set error_invalid_name on the field, keep save enabled and keep the
     * screen open. Once a name is typed, the same button saves exactly one place.
     */
    @Test
    public void placeNeedsAName() {
        User ana = signUp("ana@example.com", true);
        // extraLatLng is the only extra given for a new place; no street, group or photo is set.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddPoiActivity.class)
                .putExtra("extraLatLng", new LatLng(40.3, -3.3));
        AddPoiActivity screen = Robolectric.buildActivity(AddPoiActivity.class, add).setup().get();

        screen.findViewById(R.id.save_button).performClick();
        assertEquals(screen.getString(R.string.error_invalid_name), ((EditText) screen.findViewById(R.id.poi_name)).getError().toString());
        assertTrue(screen.findViewById(R.id.save_button).isEnabled());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.poi_name)).setText("Mirador");
        screen.findViewById(R.id.save_button).performClick();
        waitFor("the place saved", screen::isFinishing);
        assertEquals(1, callAs(ana, "GET", "pois/?mine=1", null).getAsJsonArray("data").size());
    }

    @Test
    public void refusedPhotoUploadSaysSoAndKeepsTheForm() throws Exception {
        signUp("ana@example.com", true);
        // storageUser is replaced by an unusable value, so the photo upload is refused. The form
        // must show error_image in a toast and stay open.
        Common.getStorage().putString("storageUser", "expired");
        AddPoiActivity screen = Robolectric.buildActivity(AddPoiActivity.class, new Intent()
                .putExtra("extraLatLng", new LatLng(40.3, -3.3))).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.poi_img).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // A hidden img_progress marks the end of the upload on failure as well as on success.
        waitFor("the upload to end", () -> screen.findViewById(R.id.img_progress).getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.error_image), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void addressLookupCountsAsRunningUntilItAnswers() {
        GeoUtils geo = new GeoUtils(RuntimeEnvironment.getApplication());
        List<List<Address>> answers = new ArrayList<>();
        geo.reverseLocation(new Location("test"), null, new GeoUtils.OnLocationReverseListener() {
            @Override
            public void onResult(List<Address> result, Object payload) {
                answers.add(result);
            }

            @Override
            public void onError(Exception error, Object payload) {
            }
        });
        // Right after reverseLocation is called the lookup counts as running, so isEmpty is false.
        // It turns true only once onResult has delivered an answer.
        assertFalse(geo.isEmpty());
        waitFor("the address", () -> !answers.isEmpty());
        assertTrue(geo.isEmpty());
    }

    @Test
    public void webGeocoderReplyGivesEachAddressOnlyItsOwnParts() {
        // The reply uses single quotes and unquoted keys, which Gson's fromJson(String) reads
        // leniently.
        String reply = "{status:'OK',results:["
                + "{address_components:[{long_name:'Gran Vía',types:['route']},{long_name:'1',types:['street_number']},"
                + "{long_name:'28013',types:['postal_code']}],geometry:{location:{lat:40.42,lng:-3.70}}},"
                + "{address_components:[{long_name:'Calle Mayor',types:['route']}],geometry:{location:{lat:40.41,lng:-3.71}}}]}";
        List<Address> addresses = new Gson().fromJson(reply, Response.class).buildResult();
        // buildResult joins the route and the street number as "route, number". The second result
        // has no street number, so its line ends in ", " and its postal code stays null instead of
        // taking "28013" from the first result.
        assertEquals("Gran Vía, 1", addresses.get(0).getAddressLine(0));
        assertEquals("28013", addresses.get(0).getPostalCode());
        assertEquals("Calle Mayor, ", addresses.get(1).getAddressLine(0));
        assertNull(addresses.get(1).getPostalCode());
    }
}
