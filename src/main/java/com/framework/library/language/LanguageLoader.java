/*
 * Keeps one shared translation table loaded from JSON dictionaries. Raw resources are parsed with
 * Gson into Dictionary objects. Each locale with no version in shared preferences is written to
 * the app's files directory and its version recorded. Then load reads the requested locale's file
 * and setDict installs its words. The async variants do this on a new thread and report the result
 * as a local broadcast. The get methods fall back to the key or the resource text when no
 * translation is found.
 */
package com.framework.library.language;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.framework.library.language.model.Dictionary;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class LanguageLoader {

    public static final String ACTION_LOAD_SUCCESSFUL;
    public static final String ACTION_LOAD_FAILED;
    /**
     * Locale "en" maps to the file name "en.json" inside the files directory.
     */
    private static final String FILE_LANGUAGE_TEMPLATE = "%1$s.json";
    /**
     * Preference keys are this prefix, a dot and the locale, so "en" is stored under PREFIX +
     * ".en".
     */
    private static final String PREFIX = "com.framework.library.language.LanguageLoader";
    private static final String PREFS_NAME = "LangPreferesnces";

    static {
        // Action strings are built from the class name, giving for example the class name followed
        // by ".ACTION_LOAD_SUCCESSFUL".
        String className = LanguageLoader.class.getName();
        ACTION_LOAD_SUCCESSFUL = className + ".ACTION_LOAD_SUCCESSFUL";
        ACTION_LOAD_FAILED = className + ".ACTION_LOAD_FAILED";
    }

    private static LanguageLoader _instance;

    /**
     * Creates the single instance on first call and returns it afterwards.
     */
    public static LanguageLoader getInstance() {
        if (_instance == null) {
            _instance = new LanguageLoader();
        }
        return _instance;
    }

    /**
     * Locale, version and word map of the installed dictionary; setDict writes all three together.
     */
    private String mCurrentLocale;
    private int mCurrentVersion;
    private Map<String, String> mWords;

    /**
     * Only stored and returned by this class.
     */
    private boolean mOverLoadedAndroidAttr;
    private boolean mIsInitialized;

    private LanguageLoader() {
    }

    /**
     * The load argument is the locale to activate, and each resId names a raw JSON resource
     * holding one Dictionary.
     */
    public void initialize(final Context ctx, final String load, final int... resIds) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String action = ACTION_LOAD_FAILED;
                Gson gson = new Gson();
                Resources res = ctx.getResources();
                for (int resId : resIds) {
                    Dictionary dict = gson.fromJson(new BufferedReader(new InputStreamReader(res.openRawResource(resId))),
                            Dictionary.class);
                    // A locale already recorded in preferences is not written again from
                    // resources, whatever version the resource carries.
                    if (getVersion(ctx, dict.getLocale()) == Integer.MIN_VALUE) {
                        save(ctx, dict);
                    }
                }

                // mIsInitialized becomes true only on success, but a broadcast is sent either way
                // so receivers always hear back.
                if (load(ctx, load)) {
                    action = ACTION_LOAD_SUCCESSFUL;
                    mIsInitialized = true;
                }

                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action));
            }
        }).start();
    }

    /**
     * Same seeding and loading as initialize, but on the calling thread and without a broadcast.
     */
    public void initializeSync(Context context, String lang, int... resIds) {
        Gson gson = new Gson();
        Resources res = context.getResources();
        for (int resId : resIds) {
            Dictionary dict = gson.fromJson(new BufferedReader(new InputStreamReader(res.openRawResource(resId))),
                    Dictionary.class);
            if (getVersion(context, dict.getLocale()) == Integer.MIN_VALUE) {
                save(context, dict);
            }
        }

        if (load(context, lang)) {
            mIsInitialized = true;
        }
    }

    /**
     * Unlike initialize, this never changes mIsInitialized.
     */
    public void loadAsync(final Context ctx, final String lang) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action = load(ctx, lang) ? ACTION_LOAD_SUCCESSFUL : ACTION_LOAD_FAILED;
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action));
            }
        }).start();
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Returns true when no file exists for the locale, leaving the current dictionary as it was.
     * Returns false only on a parse or read error.
     */
    public boolean load(Context context, String lang) {
        try {
            File dict = new File(context.getFilesDir(), String.format(FILE_LANGUAGE_TEMPLATE, lang));
            if (dict.exists()) {
                Gson gson = new Gson();
                try (FileReader reader = new FileReader(dict)) {
                    setDict(gson.fromJson(reader, Dictionary.class));
                }
            }
            return true;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null dictionary clears everything. Otherwise the words are replaced only for a different
     * locale or a higher version. For example, with "en" v3 installed, "en" v2 is ignored, while
     * "de" v1 replaces it.
     */
    public void setDict(Dictionary dict) {
        if (dict == null) {
            mWords = null;
            mCurrentLocale = null;
            mCurrentVersion = 0;
        } else if (!TextUtils.equals(dict.getLocale(), mCurrentLocale) ||
                mCurrentVersion < dict.getVersion()) {
            mWords = dict.getWords();
            mCurrentLocale = dict.getLocale();
            mCurrentVersion = dict.getVersion();
        }
    }

    /**
     * Integer.MIN_VALUE means this locale was never saved, which is the test initialize uses.
     */
    public int getVersion(Context context, String locale) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(getPreferenceKey(locale), Integer.MIN_VALUE);
    }

    private static String getPreferenceKey(String locale) {
        return PREFIX + "." + locale;
    }

    /**
     * The version is recorded only after the file has been written. If writing fails, the locale
     * stays unrecorded and the next initialize tries again.
     */
    public boolean save(Context context, Dictionary dict) {
        try {
            File langFile = new File(context.getFilesDir(), String.format(FILE_LANGUAGE_TEMPLATE, dict.getLocale()));
            File parent = langFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            langFile.createNewFile();
            // FileOutputStream truncates any existing file, so an older dictionary is fully
            // replaced.
            JsonWriter jw = new JsonWriter(new OutputStreamWriter(new FileOutputStream(langFile), "UTF-8"));
            Gson gson = new Gson();
            gson.toJson(dict, Dictionary.class, jw);
            jw.close();

            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putInt(getPreferenceKey(dict.getLocale()), dict.getVersion());
            // commit writes synchronously, so the version is stored before this method returns
            // true.
            editor.commit();

            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the key itself when no dictionary is loaded or the key has no entry.
     */
    public String get(String key) {
        String value = null;
        if (mWords != null) {
            value = mWords.get(key);
        }
        return value != null ? value : key;
    }

    /**
     * The resource's string text serves as the lookup key, and that same text is the fallback.
     */
    public String get(Context context, int resId) {
        String value = null;
        if (mWords != null) {
            value = mWords.get(context.getString(resId));
        }
        return value != null ? value : context.getString(resId);
    }

    public String get(Context context, int resId, Object... args) {
        String value = null;
        if (mWords != null) {
            value = mWords.get(context.getString(resId));
        }
        // The format is applied to either the translation or the fallback. For example, "%d items"
        // with 3 gives "3 items".
        value = String.format(value != null ? value : context.getString(resId), args);
        return value;
    }

    /**
     * Returns 0 when no dictionary is installed or after setDict(null).
     */
    public int getVersion() {
        return mCurrentVersion;
    }

    public String getLanguage() {
        return mCurrentLocale;
    }

    public boolean isOverLoadedAndroidAttr() {
        return mOverLoadedAndroidAttr;
    }

    public void setOverLoadedAndroidAttr(boolean mOverLoadedAndroidAttr) {
        this.mOverLoadedAndroidAttr = mOverLoadedAndroidAttr;
    }
}
