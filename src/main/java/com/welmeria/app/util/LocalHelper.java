/*
 * Every context wrap goes through wrap, which sets the process default Locale and returns a
 * configuration context for it. onAttach reads the stored code, and setLocale writes it first.
 */
package com.welmeria.app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen in the app (default shared preferences, so a logout keeps it) and
 * wraps contexts so their resources use it. Until a language is chosen, the device's is used.
 */
public class LocalHelper {

    private static final String SELECTED_LANGUAGE = "selected_language";

    public static Context onAttach(Context context) {
        return wrap(context, getLanguage(context));
    }

    /**
     * The given language is used only when none has been chosen yet.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        // A stored choice always wins over defaultLanguage.
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SELECTED_LANGUAGE, defaultLanguage);
        return wrap(context, language);
    }

    /**
     * Language code of the chosen locale, e.g. "es"; the device's when none has been chosen.
     */
    public static String getLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
        // Passing the code through Locale normalizes it, e.g. "ES" becomes "es".
        return new Locale(language).getLanguage();
    }

    /**
     * Stores the language and returns a context whose configuration uses it. Activities created
     * afterwards pick it up in attachBaseContext.
     */
    public static Context setLocale(Context context, String language) {
        // apply writes in the background, but the preferences in memory already hold the new
        // value, so an activity created next reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SELECTED_LANGUAGE, language).apply();
        return wrap(context, language);
    }

    private static Context wrap(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the JVM-wide default too, so String.format and other locale-dependent calls
        // follow the app language.
        Locale.setDefault(locale);
        // Copies the current configuration so only the locale differs.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // Only resources read through the returned context use the language; the passed context is
        // not changed.
        return context.createConfigurationContext(config);
    }
}
