/*
 * Runs the invite screen of a newly created group under Robolectric. A test content provider is
 * registered at the contacts authority, so the contact list always holds the same two rows. Setup
 * registers Ana, creates her group and launches InviteActivity with the group hash in the
 * "extraHash" extra. One test adds a picked contact and a typed address, sends them, and reads the
 * group's attenders back from the server. The other test checks that the dialog refuses a list
 * holding a malformed address.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.fragment.dialog.InviteDialog;
import com.welmeria.app.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class InviteActivityTest extends WelmeriaTestBase {

    /** The phone's contacts with an e-mail. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds an id, a display name and an e-mail, in that order, and query picks from
         * them by column name.
         */
        private static final Object[][] ROWS = {{1L, "Carla", "carla@example.com"}, {2L, "Dani", "dani@example.com"}};

        @Override
        public boolean onCreate() {
            // Returning true tells the framework that the provider started.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Email._ID) ? row[0]
                            : projection[i].equals(ContactsContract.CommonDataKinds.Email.DATA) ? row[2] : row[1];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private User ana;
    private String group;
    private InviteActivity invite;

    @Before
    public void openInviteOfAnasGroup() throws Exception {
        // The provider is registered before the activity is built, so the queries the activity
        // makes during setup reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        ana = register("ana@example.com", "Ana");
        group = createGroup(ana, "{\"name\":\"Senderistas\"}");
        invite = Robolectric.buildActivity(InviteActivity.class,
                new Intent().putExtra("extraHash", group)).setup().get();
    }

    @Test
    public void picksAContactAndTypesAnEmailThenBothArePendingMembers() throws Exception {
        ListView list = invite.findViewById(R.id.list_contact);
        // The list loads asynchronously, and a count of exactly 2 means both provider rows are in
        // before the click.
        waitFor("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 0 is the first provider row, Carla.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        InviteDialog dialog = openDialog();
        dialog.mEdit1.setText("eva@example.com");
        dialog.getView().findViewById(R.id.possitive).performClick();

        // The next action sends the invitations, and the screen only finishes once they are done,
        // which the wait below relies on.
        shadowOf(invite).clickMenuItem(R.id.action_next);
        waitFor("the invites to be sent", invite::isFinishing);
        List<String> emails = new ArrayList<>();
        for (JsonElement a : attenders(ana, group).getAsJsonArray("data")) {
            emails.add(a.getAsJsonObject().get("email").getAsString());
        }
        // The owner comes first, then the picked contact, then the typed address.
        assertEquals(List.of("ana@example.com", "carla@example.com", "eva@example.com"), emails);
    }

    @Test
    public void dialogRefusesAnInvalidEmailAndStaysOpen() {
        InviteDialog dialog = openDialog();
        dialog.mEdit1.setText("eva@example.com");
        // One valid and one invalid entry are enough for the whole submission to be refused.
        dialog.mEdit2.setText("not-an-email");
        dialog.getView().findViewById(R.id.possitive).performClick();

        assertEquals(invite.getString(R.string.error_invalid_emails), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        // The refused submission adds none of its addresses, not even the valid one.
        assertTrue(dialog.users.isEmpty());
    }

    /**
     * Opens InviteDialog through the add_users button and returns the shown instance through the
     * base class helper.
     */
    private InviteDialog openDialog() {
        invite.findViewById(R.id.add_users).performClick();
        return dialog(invite, InviteDialog.class);
    }
}
