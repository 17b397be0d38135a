/*
 * Checks that setNumberPhone stores the typed number in the "data" preferences under phoneNumber,
 * which the map's call action reads, and that it then finishes.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetNumberPhoneTest extends WelmeriaTestBase {

    @Test
    public void savesTheNumberThatTheMapDials() {
        setNumberPhone screen = Robolectric.buildActivity(setNumberPhone.class).setup().get();
        ((EditText) screen.findViewById(R.id.txt_phone_number)).setText("600123456");
        screen.findViewById(R.id.save_number).performClick();

        assertTrue(screen.isFinishing());
        // Where the map's "call" reads it.
        assertEquals("600123456", screen.getSharedPreferences("data", Context.MODE_PRIVATE).getString("phoneNumber", ""));
        // A fresh instance shows the saved number, which proves the field is filled from storage
        // on creation and not merely kept by the first screen.
        setNumberPhone again = Robolectric.buildActivity(setNumberPhone.class).setup().get();
        assertEquals("600123456", ((EditText) again.findViewById(R.id.txt_phone_number)).getText().toString());
    }
}
