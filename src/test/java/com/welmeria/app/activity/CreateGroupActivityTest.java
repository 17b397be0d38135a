/*
 * Drives group creation from the form to the group detail. An empty name is refused with
 * error_field_required and starts nothing. A named group opens InviteActivity flagged as new,
 * carrying the group's hash and name, and the server lists the creator as its only member and an
 * admin. Typing an e-mail and choosing next then opens GroupDetailActivity for the same hash,
 * whose member row grows to two: the creator and the invited address.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;

import com.framework.library.view.LinearGrowingView;
import com.google.gson.JsonArray;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CreateGroupActivityTest extends WelmeriaTestBase {

    @Test
    public void creatorBecomesAdminThenInvitesAndSeesTheGroupDetail() throws Exception {
        User ana = register("ana@example.com", "Ana");
        // Contacts access is granted up front, so no permission request comes between the screens
        // opened below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        EditText name = create.findViewById(R.id.group_name);
        create.findViewById(R.id.create).performClick();
        assertEquals(create.getString(R.string.error_field_required), String.valueOf(name.getError()));
        // No started activity proves the failed check opened nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        name.setText("Senderistas");
        create.findViewById(R.id.create).performClick();
        InviteActivity invite = nextActivity(InviteActivity.class);
        assertTrue(invite.getIntent().getBooleanExtra("create", false));
        assertEquals("Senderistas", invite.getIntent().getStringExtra("extraGroupName"));
        // The hash the invite screen receives is the group id used for the server query and for
        // the detail check.
        String group = invite.getIntent().getStringExtra("extraHash");
        JsonArray members = attenders(ana, group).getAsJsonArray("data");
        assertEquals(1, members.size());
        assertTrue(members.get(0).getAsJsonObject().get("isAdmin").getAsBoolean());

        ((EditText) invite.findViewById(R.id.edit_search)).setText("bea@example.com");
        shadowOf(invite).clickMenuItem(R.id.action_next);
        GroupDetailActivity detail = nextActivity(GroupDetailActivity.class);
        assertEquals(group, detail.getIntent().getStringExtra("extraHash"));
        LinearGrowingView users = detail.findViewById(R.id.users);
        // The invited address counts as a row before anyone accepts, so two children are expected.
        waitFor("the admin and the invited e-mail", () -> users.getChildCount() == 2);
    }
}
