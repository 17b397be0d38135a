/*
 * Tests Storage by writing through one instance and reading through a second one opened on the
 * same name, "preferences", so only values that were actually persisted pass. A last test calls
 * the Serializer beneath putParcelable directly.
 */
package com.welmeria.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import com.google.android.gms.maps.model.LatLng;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.User;
import com.welmelio.storagemanager.util.Serializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The store's rules: what is put comes back from a new Storage on the same file, with the
 * defaults for absent keys; remove and clear drop values.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * The Robolectric application context; the store starts empty in every test.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void valuesSurviveANewStorageOnTheSameFile() {
        Storage storage = new Storage(mContext, "preferences");
        storage.putString("storageUser", "token");
        storage.putBoolean("TUTO_1_SHOWN", true);
        // This value is larger than the int range, so reading it back equal shows it was kept as a
        // long.
        storage.putLong("lastTime", 1234567890123L);
        User user = new User();
        user.setHash("u1");
        // A value written with putSerializable is read back through getUser.
        storage.putSerializable("storageUserEntity", user);
        GroupMenu group = new GroupMenu();
        group.setHash("g1");
        group.setName("Amigos");
        ArrayList<GroupMenu> groups = new ArrayList<>();
        groups.add(group);
        storage.putSerializable("groups", groups);
        // Written with putParcelable and read with getLatLng under the same key, so the two
        // methods share one format. The coordinates 40.5 and -3.25 are exact in binary, so LatLng
        // equality holds.
        storage.putParcelable("poiPosition", new LatLng(40.5, -3.25));
        // Each call adds to the stored list rather than replacing it, so "u2" and "u3" both come
        // back and the size is 2.
        storage.addToStringList("BLOCKED_USERS", "u2");
        storage.addToStringList("BLOCKED_USERS", "u3");

        Storage again = new Storage(mContext, "preferences");
        assertEquals("token", again.getString("storageUser", null));
        assertTrue(again.getBoolean("TUTO_1_SHOWN", false));
        assertEquals(1234567890123L, again.getLong("lastTime", 0));
        assertEquals("u1", again.getUser("storageUserEntity", null).getHash());
        ArrayList<GroupMenu> read = again.getArrayList("groups", null);
        assertEquals(1, read.size());
        assertEquals("g1", read.get(0).getHash());
        assertEquals("Amigos", read.get(0).getName());
        assertEquals(new LatLng(40.5, -3.25), again.getLatLng("poiPosition", null));
        assertEquals(2, again.getStringList("BLOCKED_USERS").size());
        assertTrue(again.getStringList("BLOCKED_USERS").contains("u3"));

        assertEquals("none", again.getString("absent", "none"));
        assertNull(again.getArrayList("absent", null));
        // An absent string list comes back empty, not null.
        assertTrue(again.getStringList("BLOCKED_MESSAGES").isEmpty());
    }

    @Test
    public void removeAndClearDropValues() {
        Storage storage = new Storage(mContext, "preferences");
        storage.putString("hashChat", "g1");
        storage.putString("nameChat", "Amigos");
        storage.putLatLng("poiPosition", new LatLng(1, 2));
        storage.putSerializable("UPDATE_POI", new ArrayList<String>());

        storage.remove("hashChat");
        // Putting null under a key removes the value, just as remove does.
        storage.putSerializable("UPDATE_POI", null);
        Storage again = new Storage(mContext, "preferences");
        assertNull(again.getString("hashChat", null));
        assertNull(again.getSerializable("UPDATE_POI", null));
        assertEquals("Amigos", again.getString("nameChat", null));

        // A clear made through one instance is seen by a new one: every key is gone, and the
        // defaults come back.
        again.clear();
        Storage cleared = new Storage(mContext, "preferences");
        assertNull(cleared.getString("nameChat", null));
        assertNull(cleared.getLatLng("poiPosition", null));
        assertFalse(cleared.getBoolean("TUTO_1_SHOWN", false));
    }

    /**
     * The serializer under putParcelable rebuilds a Parcelable through its CREATOR, also one that is
     * an anonymous class as AbsSavedState's is, and gives null, not another type, when it can't.
     */
    @Test
    public void parcelablesComeBackThroughTheirCreatorOrAsNull() {
        // AbsSavedState's creator hands back EMPTY_STATE itself for an empty state, which is why
        // assertSame holds. Asking for Parcelable.class gives null.
        String state = Serializer.Parcelable2String(AbsSavedState.EMPTY_STATE);
        assertSame(AbsSavedState.EMPTY_STATE, Serializer.String2Parcelable(state, AbsSavedState.class));
        assertNull(Serializer.String2Parcelable(state, Parcelable.class));
    }
}
