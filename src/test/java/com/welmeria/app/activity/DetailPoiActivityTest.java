/*
 * Follows one place through its detail screen and the map. The place is created on the server with
 * a group and an uploaded photo, found as a FakeMap marker, and opened through its info window;
 * its fields and photo link are then checked. An edit made through AddPoiActivity is handed back
 * to the detail, which must show the new name. After a pause and resume the map must keep the
 * marker with its info window closed and open the renamed place. A second form then deletes the
 * place: its result finishes the detail, and both the marker and the server record disappear.
 * editFrom and text are helpers for both halves.
 */
package com.welmeria.app.activity;

import static com.welmeria.app.fragment.AppMapFragmentTest.map;
import static com.welmeria.app.fragment.AppMapFragmentTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welmeria.app.FakeMap;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.fragment.AppMapFragment;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DetailPoiActivityTest extends WelmeriaTestBase {

    @Test
    public void showsThePlaceAndHandsItsEditAndDeletionToTheMap() throws Exception {
        User ana = signUp("ana@example.com", true);
        String group = createGroup(ana, "{\"name\":\"Familia\"}");
        String photo = upload();
        String poi = callAs(ana, "POST", "pois", "{\"name\":\"Fuente\",\"description\":\"Agua fresca\",\"street\":\"Calle 1\","
                + "\"loc\":[\"40.2\",\"-3.2\"],\"group\":\"" + group + "\",\"avatar\":\"" + photo + "\"}").get("hash").getAsString();
        ActivityController<MainActivity> main = startMain();
        AppMapFragment map = map(main);
        FakeMap fake = new FakeMap();
        map.onMapReady(fake.map);
        FakeMap.locate(map, 40.0, -3.0);
        // The marker exists only once the map has loaded places around the located point, hence
        // the wait.
        waitFor("the place's marker", () -> fake.pin(poi) != null);

        map.onMarkerClick(fake.pin(poi).marker);
        map.onInfoWindowClick(fake.pin(poi).marker);
        DetailPoiActivity detail = nextActivity(DetailPoiActivity.class);
        assertEquals("Fuente", text(detail, R.id.title_text));
        assertEquals("Agua fresca", text(detail, R.id.description));
        assertEquals(detail.getString(R.string.street, "Calle 1"), text(detail, R.id.street));
        assertEquals(detail.getString(R.string.poi_group, "Familia"), text(detail, R.id.group));
        detail.findViewById(R.id.poi_img).performClick();
        // The photo link must end with the name that upload() returned for the stored image.
        assertTrue(nextStarted(ImageDetailActivity.class).getStringExtra("urlImage").endsWith(photo));

        // Edit: the new name reaches the server, the detail and the marker.
        Intent edit = editFrom(detail);
        AddPoiActivity form = Robolectric.buildActivity(AddPoiActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.poi_name)).setText("Fuente vieja");
        form.findViewById(R.id.save_button).performClick();
        waitFor("the place saved", form::isFinishing);
        assertEquals("Fuente vieja", callAs(ana, "GET", "pois/?mine=1", null).getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
        // Robolectric does not route results between activities, so the form's code and intent are
        // delivered to the detail by hand, with the same intent that editFrom captured.
        shadowOf(detail).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Fuente vieja", text(detail, R.id.title_text));
        // After the pause and resume the marker must still exist with its info window closed, and
        // opening it must carry the renamed Poi.
        main.pause().resume();
        assertNotNull(fake.pin(poi));
        assertFalse(fake.pin(poi).infoShown);
        map.onInfoWindowClick(fake.pin(poi).marker);
        Intent again = nextStarted(DetailPoiActivity.class);
        assertEquals("Fuente vieja", ((Poi) again.getSerializableExtra("poi")).getName());

        // Delete: gone from the server and the map.
        DetailPoiActivity detail2 = Robolectric.buildActivity(DetailPoiActivity.class, again).setup().get();
        Intent edit2 = editFrom(detail2);
        AddPoiActivity form2 = Robolectric.buildActivity(AddPoiActivity.class, edit2).setup().get();
        // Deleting goes through the same form via remove_button; the name is left unchanged.
        form2.findViewById(R.id.remove_button).performClick();
        waitFor("the place deleted", form2::isFinishing);
        shadowOf(detail2).receiveResult(edit2, shadowOf(form2).getResultCode(), shadowOf(form2).getResultIntent());
        // Unlike an edit, a deletion result also finishes the detail.
        assertTrue(detail2.isFinishing());
        main.pause().resume();
        assertNull(fake.pin(poi));
        assertEquals(0, callAs(ana, "GET", "pois/?mine=1", null).getAsJsonArray("data").size());
    }

    /** Taps edit and returns the form it opens for the place. */
    private static Intent editFrom(DetailPoiActivity detail) {
        detail.findViewById(R.id.edit_button).performClick();
        // The form is started for a result, so the caller can answer it later with this same
        // intent through receiveResult.
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AddPoiActivity.class.getName(), edit.getComponent().getClassName());
        // The form gets the place as a serializable poi extra, which is what makes it edit rather
        // than create.
        assertNotNull(edit.getSerializableExtra("poi"));
        return edit;
    }

    private static String text(DetailPoiActivity screen, int id) {
        // Reads a TextView's current text as a plain String so it compares with assertEquals.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
