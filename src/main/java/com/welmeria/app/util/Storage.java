/*
 * Wraps one private SharedPreferences file chosen by name. Primitives go straight through, while
 * objects become strings through Serializer and come back through getSerializable, on which the
 * typed getters are casts. Every write uses apply, so later reads in this process see it at once
 * while the disk write follows in the background.
 */
package com.welmeria.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.welmelio.storagemanager.util.Serializer;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.Message;
import com.welmeria.app.model.Poi;
import com.welmeria.app.model.User;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Persistent key/value store of the app, kept in one SharedPreferences file. Objects are kept as
 * Base64 strings made by Serializer. Every getter returns its default when the key is absent.
 */
public class Storage {

    private final SharedPreferences mPrefs;

    public Storage(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply returns no result and does not wait for the disk; readers in this process see the
        // value immediately.
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void clear() {
        // Removes every key in this named file at once.
        mPrefs.edit().clear().apply();
    }

    /**
     * A null value removes the key.
     */
    public void putSerializable(String key, Serializable value) {
        if (value == null) {
            remove(key);
        } else {
            // The whole object is stored as one string, so a change to a stored object only lasts
            // once it is written back.
            putString(key, Serializer.Serializable2String(value));
        }
    }

    /**
     * Also returns the default when the stored string can no longer be read back.
     */
    public Serializable getSerializable(String key, Serializable defValue) {
        // An absent key, or a null result from Serializer, gives defValue.
        Serializable value = Serializer.String2Serializable(mPrefs.getString(key, null));
        return value != null ? value : defValue;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<GroupMenu> getArrayList(String key, ArrayList<GroupMenu> defValue) {
        // Unchecked cast: a stored object of another type fails with ClassCastException here, or,
        // if it is a list of other elements, when an element is used.
        return (ArrayList<GroupMenu>) getSerializable(key, defValue);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Message> getArrayListMessage(String key, ArrayList<Message> defValue) {
        return (ArrayList<Message>) getSerializable(key, defValue);
    }

    public User getUser(String key, User defValue) {
        return (User) getSerializable(key, defValue);
    }

    public Poi getPoi(String key, Poi defValue) {
        return (Poi) getSerializable(key, defValue);
    }

    /**
     * Never null: an absent key gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringList(String key) {
        // A new empty list on each call when the key is absent.
        return (ArrayList<String>) getSerializable(key, new ArrayList<String>());
    }

    public void addToStringList(String key, String value) {
        // Read, add, write back: duplicates are kept and each call grows the stored list by one.
        ArrayList<String> list = getStringList(key);
        list.add(value);
        putSerializable(key, list);
    }

    public void putParcelable(String key, Parcelable value) {
        // The Parcelable becomes a string through Serializer; LatLng is stored this way and read
        // back by getLatLng.
        putString(key, Serializer.Parcelable2String(value));
    }

    public void putLatLng(String key, LatLng value) {
        putParcelable(key, value);
    }

    /**
     * Serializer gives back null when it cannot rebuild the LatLng: the default then.
     */
    public LatLng getLatLng(String key, LatLng defValue) {
        Parcelable value = Serializer.String2Parcelable(mPrefs.getString(key, null), LatLng.class);
        // instanceof is false for null too, so an unreadable value also gives defValue.
        return value instanceof LatLng ? (LatLng) value : defValue;
    }
}
