/*
 * Checks the two tutorials, which show their steps as FancyShowCaseView overlays on the activity's
 * decor view. Each test first marks the other tutorial's flag as done, so that only one overlay
 * sequence runs. walkThrough taps through the steps, checking each title. The done flag must stay
 * false until the last step is tapped, and it is true once no overlay is left.
 */
package com.welmeria.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.welmeria.app.FakeMap;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.activity.MainActivity;
import com.welmeria.app.fragment.AppMapFragment;
import com.welmeria.app.fragment.dialog.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class CustomFancyShowcaseTest extends WelmeriaTestBase {

    @Test
    public void drawerTutorialShowsItsStepsOnce() {
        signUp("ana@example.com", false);
        // Marking the map tutorial as done keeps its offer away, so the drawer's steps, which set
        // TUTO_1_SHOWN, are the only overlay.
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.mDrawerLayout.openDrawer(GravityCompat.START, false);
        // The steps appear in the order a, c, b.
        walkThrough(main, "TUTO_1_SHOWN", R.string.tuto_2_a, R.string.tuto_2_c, R.string.tuto_2_b);

        main.mDrawerLayout.closeDrawer(GravityCompat.START, false);
        main.mDrawerLayout.openDrawer(GravityCompat.START, false);
        // Once TUTO_1_SHOWN is stored, reopening the drawer shows no overlay.
        assertNull(overlay(main));
    }

    @Test
    public void mapTutorialIsOfferedThenShownOrDeclined() {
        signUp("ana@example.com", false);
        Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppMapFragment map = startMap();
        // The map tutorial is first offered in an AlertDialog. Accepting it runs four steps and
        // then stores TUTO_2_SHOWN.
        dialog(map.requireActivity(), AlertDialog.class).getView().findViewById(R.id.possitive).performClick();
        walkThrough(map.requireActivity(), "TUTO_2_SHOWN", R.string.tuto_1_a, R.string.tuto_1_b, R.string.tuto_1_c, R.string.tuto_1_d);

        // With the flag reset, a new activity offers the tutorial again. Declining shows no
        // overlay yet marks all three tutorial flags as done.
        Common.getStorage().putBoolean("TUTO_2_SHOWN", false);
        AppMapFragment again = startMap();
        dialog(again.requireActivity(), AlertDialog.class).getView().findViewById(R.id.negative).performClick();
        assertNull(overlay(again.requireActivity()));
        assertTrue(Common.getStorage().getBoolean("TUTO_1_SHOWN", false));
        assertTrue(Common.getStorage().getBoolean("TUTO_2_SHOWN", false));
        assertTrue(Common.getStorage().getBoolean("TUTO_3_SHOWN", false));
    }

    private static AppMapFragment startMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppMapFragment map = (AppMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A FakeMap is handed to onMapReady so the fragment proceeds as if its map had loaded, and
        // the offer dialog appears after that.
        map.onMapReady(new FakeMap().map);
        return map;
    }

    /** Taps through the steps, checking each title, and checks that the tag is stored at the end. */
    private static void walkThrough(Activity screen, String tag, int... titles) {
        for (int title : titles) {
            FancyShowCaseView step = overlay(screen);
            // The step's title is read as the first child of the overlay's first child.
            TextView shown = (TextView) ((ViewGroup) step.getChildAt(0)).getChildAt(0);
            assertEquals(screen.getString(title), shown.getText().toString());
            assertFalse(Common.getStorage().getBoolean(tag, false));
            step.performClick();
        }
        assertNull(overlay(screen));
        assertTrue(Common.getStorage().getBoolean(tag, false));
    }

    /** The overlay of the tutorial step on the screen, or null. */
    private static FancyShowCaseView overlay(Activity screen) {
        // The overlays are searched among the decor view's direct children, and the first one
        // found is returned.
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FancyShowCaseView) return (FancyShowCaseView) decor.getChildAt(i);
        }
        return null;
    }
}
