/*
 * Checks that after sign-up the splash screen sends the session to EulaActivity. Agreement is
 * stored in the default shared preferences under "agreed:" plus the stored user value. Declining
 * finishes the screen and stores nothing, so the next launch asks again. Accepting stores true,
 * starts MainActivity and finishes.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EulaActivityTest extends WelmeriaTestBase {

    @Test
    public void onlyAcceptingTheLicenceLetsTheSessionIntoMain() {
        RegisterActivityTest.signUp("ana@example.com", "secret1");
        // The key includes storageUser, so agreement is recorded per stored user rather than once
        // per device.
        String agreed = "agreed:" + Common.getStorage().getString("storageUser", null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        Robolectric.buildActivity(SplashActivity.class).setup();
        EulaActivity eula = nextActivity(EulaActivity.class);
        eula.findViewById(R.id.decline).performClick();
        assertTrue(eula.isFinishing());
        // Declining must store nothing, which is why the second splash launch shows the licence
        // again.
        assertFalse(prefs.getBoolean(agreed, false));

        Robolectric.buildActivity(SplashActivity.class).setup();
        eula = nextActivity(EulaActivity.class);
        eula.findViewById(R.id.accept).performClick();
        nextStarted(MainActivity.class);
        assertTrue(prefs.getBoolean(agreed, false));
        assertTrue(eula.isFinishing());
    }
}
