/*
 * Drives SearchActivity against the server that WelmeriaTestBase talks to. The @Before method has
 * one user create three groups and opens the search screen for a second user at a position close
 * to the first group. It then waits until the nearby list holds exactly one group. The tests type
 * a query, press search and check the single hit, then tap a row and check the result passed back
 * and the storage keys the join writes. The fields nearby and far carry group hashes from setup
 * into the tests and into find.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.Group;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchActivityTest extends WelmeriaTestBase {

    private User ana, bea;
    private String nearby, far;
    private SearchActivity search;
    private ListView list;

    /** Bea's public groups, one with a place near Ana, and a private one there too; Ana searches. */
    @Before
    public void groupsOfBea() throws Exception {
        bea = register("bea@example.com", "Bea");
        ana = register("ana@example.com", "Ana");
        // Of the three groups, only this public one with coordinates should fill the nearby list.
        // The private group at the same spot must stay out, and the public group below has no
        // position at all.
        nearby = createGroup(bea, "{\"name\":\"Senderismo Madrid\",\"public\":\"true\",\"lat\":\"40.41\",\"lng\":\"-3.7\"}");
        createGroup(bea, "{\"name\":\"Senderismo privado\",\"lat\":\"40.41\",\"lng\":\"-3.7\"}");
        far = createGroup(bea, "{\"name\":\"Ciclismo\",\"public\":\"true\"}");
        storeDrawer(ana);
        // The extra puts the searcher 0.01 degrees from the first group (40.42,-3.71 against
        // 40.41,-3.7), which is what makes that group nearby.
        search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("extraLatLng", new LatLng(40.42, -3.71))).setup().get();
        list = search.findViewById(R.id.list);
        // The assertions that follow read the list directly, so setup must not return until the
        // adapter exists and holds its one row.
        waitFor("the nearby group", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @Test
    public void listsNearbyGroupsFindsByNameAndJoinsTheTappedOne() {
        assertEquals(nearby, ((Group) list.getItemAtPosition(0)).getHash());
        // This group is created after the list has loaded and its name shares the first word with
        // the nearby group. Since find demands a count of 1, a search for the full name must not
        // return it too.
        createGroup(bea, "{\"name\":\"Senderismo Toledo\",\"public\":\"true\"}");
        find("Senderismo Madrid", nearby);

        // The lowercase query still matches the group named "Ciclismo" and nothing else.
        find("ciclismo");
        list.performItemClick(null, 0, 0);
        waitFor("the join", search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(far, shadowOf(search).getResultIntent().getStringExtra("QR_DATA"));
        assertEquals(far, Common.getStorage().getString("hashChat", null));
        assertEquals("Ciclismo", Common.getStorage().getString("nameChat", null));
        // The drawer is stored again after the join, so findGroup looks through a group list
        // fetched once the user is a member.
        storeDrawer(ana);
        assertTrue(Common.findGroup(far) != null);
    }

    @Test
    public void aGroupGoneBeforeTheTapIsNotJoined() {
        find("ciclismo");
        // The owner deletes the group between the search and the tap. The join then fails, the
        // activity finishes with RESULT_CANCELED and hashChat is never written.
        callAs(bea, "DELETE", "groups/" + far, null);
        list.performItemClick(null, 0, 0);
        waitFor("the refused join", search::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
        assertNull(Common.getStorage().getString("hashChat", null));
    }

    /**
     * Shorthand for queries whose only expected hit is the group in far.
     */
    private void find(String text) {
        find(text, far);
    }

    /**
     * Types the text, presses the search button and waits for pending connections. It then
     * requires exactly one row whose hash equals group, so zero or several hits fail here.
     */
    private void find(String text, String group) {
        ((EditText) search.findViewById(R.id.search)).setText(text);
        search.findViewById(R.id.search_bt).performClick();
        waitForConnections();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(group, ((Group) list.getItemAtPosition(0)).getHash());
    }
}
