/*
 * Checks that BlockedUsersActivity lists every hash stored under BLOCKED_USERS, naming each row
 * with the value under "HASH:" plus that hash. Tapping a row's delete must remove the entry both
 * from the list and from the stored list.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class BlockedUsersActivityTest extends WelmeriaTestBase {

    @Test
    public void unblockingTakesTheUserOutOfTheList() {
        // As the chat's "block user" leaves them.
        Common.getStorage().addToStringList("BLOCKED_USERS", "hashAna");
        Common.getStorage().putString("HASH:hashAna", "Ana");
        Common.getStorage().addToStringList("BLOCKED_USERS", "hashLuis");
        Common.getStorage().putString("HASH:hashLuis", "Luis");

        BlockedUsersActivity screen = Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Rows follow the order in which the hashes were added, so row 0 is the first stored user.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ana", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());

        row.findViewById(R.id.delete).performClick();
        // Pending main-thread work runs first, so the adapter reflects the removal before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Luis", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_name)).getText().toString());
        // Only the other hash must remain in storage, not just in the adapter.
        assertEquals(Collections.singletonList("hashLuis"), Common.getStorage().getStringList("BLOCKED_USERS"));
    }
}
