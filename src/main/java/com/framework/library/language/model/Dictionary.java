/*
 * Holds one dictionary's data with getters only. Nothing in the shown code sets these fields, so
 * they hold whatever the JSON reader puts into them.
 */
package com.framework.library.language.model;

import java.util.Map;

/**
 * One language's words as LanguageLoader reads and writes them in JSON: the locale, the version
 * that decides whether it replaces a loaded one, and the words by key.
 */
public class Dictionary {

    private String locale;

    private int version;

    private Map<String, String> words;

    public String getLocale() {
        return locale;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the field itself, so any change a caller makes to the map changes this dictionary.
     */
    public Map<String, String> getWords() {
        return words;
    }
}
