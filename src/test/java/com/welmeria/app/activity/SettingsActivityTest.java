/*
 * Exercises SettingsActivity: changing language through its ListDialog, the rows that start other
 * screens, and which terms pages each locale gets. open sets the locale before building the
 * activity, because the screen's texts come from the locale in force at creation. The language
 * test keeps the ActivityController so it can reach the instance that is made again after the
 * choice.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.fragment.dialog.ListDialog;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SettingsActivityTest extends WelmeriaTestBase {

    private static SettingsActivity open(String language) {
        LocalHelper.setLocale(RuntimeEnvironment.getApplication(), language);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void chosenLanguageTakesEffectOnScreen() {
        LocalHelper.setLocale(RuntimeEnvironment.getApplication(), "es");
        // The controller is kept because the language choice recreates the activity, and
        // controller.get() then returns the new instance.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        assertEquals("Idioma", ((TextView) settings.findViewById(R.id.language)).getText().toString());

        settings.findViewById(R.id.language).performClick();
        ListDialog dialog = dialog(settings, ListDialog.class);
        ListView list = dialog.getList();
        // The dialog offers three languages; index 1 is the choice that turns the texts English
        // below.
        assertEquals(3, list.getAdapter().getCount());
        // performItemClick needs a row view, so the adapter builds the one for position 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Idling the main looper runs the posted recreation before the new instance is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The activity is made again under the chosen language.
        SettingsActivity english = controller.get();
        assertEquals("Language", ((TextView) english.findViewById(R.id.language)).getText().toString());
        // The action bar title is checked alongside the row text, so both the layout and the bar
        // must follow the new locale.
        assertEquals("Settings", english.getSupportActionBar().getTitle().toString());
        assertEquals("en", LocalHelper.getLanguage(english));
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingsActivity settings = open("es");

        settings.findViewById(R.id.about).performClick();
        nextStarted(AboutActivity.class);
        settings.findViewById(R.id.blocked_users).performClick();
        nextStarted(BlockedUsersActivity.class);
        settings.findViewById(R.id.phone_number).performClick();
        nextStarted(setNumberPhone.class);

        settings.findViewById(R.id.terms1).performClick();
        Intent web = nextStarted(WebviewActivity.class);
        assertEquals("https://www.appsite.example/legal/condicionesuso.html", web.getStringExtra("url"));
        // The page title comes from the s_terms1 string resource and is passed as extraTitle.
        assertEquals(settings.getString(R.string.s_terms1), web.getStringExtra("extraTitle"));
        settings.findViewById(R.id.terms2).performClick();
        assertEquals("https://www.appsite.example/legal/politicaprivacidad.html", nextStarted(WebviewActivity.class).getStringExtra("url"));

        // The three flags are set true first. Because the reads below default to true, the
        // assertFalse checks pass only if the tutorial row explicitly writes false for each flag.
        Common.getStorage().putBoolean("TUTO_1_SHOWN", true);
        Common.getStorage().putBoolean("TUTO_2_SHOWN", true);
        Common.getStorage().putBoolean("TUTO_3_SHOWN", true);
        settings.findViewById(R.id.tutorial).performClick();
        nextStarted(MainActivity.class);
        assertFalse(Common.getStorage().getBoolean("TUTO_1_SHOWN", true));
        assertFalse(Common.getStorage().getBoolean("TUTO_2_SHOWN", true));
        assertFalse(Common.getStorage().getBoolean("TUTO_3_SHOWN", true));
    }

    @Test
    public void otherLanguagesGetTheEnglishTerms() {
        // Under a locale other than Spanish, both terms rows open the English pages instead of the
        // ones under legal.
        SettingsActivity settings = open("pt");
        settings.findViewById(R.id.terms1).performClick();
        assertEquals("https://www.appsite.example/termsofuse.html", nextStarted(WebviewActivity.class).getStringExtra("url"));
        settings.findViewById(R.id.terms2).performClick();
        assertEquals("https://www.appsite.example/privacypolicy.html", nextStarted(WebviewActivity.class).getStringExtra("url"));
    }
}
