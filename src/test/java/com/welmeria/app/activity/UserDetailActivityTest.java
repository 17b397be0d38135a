/*
 * Opens UserDetailActivity as a group detail would, with the member, the group hash and fromGroup
 * in the intent, and checks what the profile loads from the server. Before opening it, the first
 * test sets the viewer's attender row to showMap true and visible false, then uses the visibility
 * control and the chat button. The second test opens a profile without storeDrawer having stored
 * any group list.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.framework.library.view.LinearGrowingView;
import com.google.gson.JsonElement;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserDetailActivityTest extends WelmeriaTestBase {

    @Test
    public void memberProfileShowsCommonGroupsMakesMeVisibleAndOpensAPrivateChat() {
        User bea = register("bea@example.com", "Bea");
        User ana = register("ana@example.com", "Ana");
        String group = createGroup(bea, "{\"name\":\"Familia\"}", "ana@example.com", "carla@example.com");
        // Looks for the viewer's own attender row by email and updates only that row, addressing
        // it by its hash.
        for (JsonElement a : attenders(ana, group).getAsJsonArray("data")) {
            if (a.getAsJsonObject().get("email").getAsString().equals("ana@example.com")) {
                callAs(ana, "PUT", "groups/" + group + "/attenders/" + a.getAsJsonObject().get("hash").getAsString(),
                        "{\"showMap\":\"true\",\"visible\":\"false\"}");
            }
        }
        // Stored before the activity starts, so the common-groups view can show the shared group
        // counted below.
        storeDrawer(ana);

        // As the group detail opens a member.
        Intent intent = new Intent()
                .putExtra("extraUser", bea)
                .putExtra("extraHash", group)
                .putExtra("fromGroup", true)
                .putExtra("isSystem", false);
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        TextView alias = detail.findViewById(R.id.alias);
        View chat = detail.findViewById(R.id.chat_button);
        // Both the alias and the chat button depend on the profile response, so one wait covers
        // both before the synchronous checks.
        waitFor("the profile", () -> alias.getText().toString().equals("Bea") && chat.getVisibility() == View.VISIBLE);
        assertEquals("bea@example.com", ((TextView) detail.findViewById(R.id.mail)).getText().toString());
        assertEquals(1, ((LinearGrowingView) detail.findViewById(R.id.groups)).getChildCount());

        View cannotSeeMe = detail.findViewById(R.id.visibility);
        assertEquals(View.VISIBLE, cannotSeeMe.getVisibility());
        cannotSeeMe.performClick();
        // The click updates the server asynchronously, so the test polls the profile until
        // canSeeMe reads "true".
        waitFor("Bea to see Ana", () -> "true".equals(
                callAs(ana, "GET", "users/" + bea.getHash() + "/profile", null).get("canSeeMe").getAsString()));

        chat.performClick();
        // The chat button starts MainActivity with newChat set. It stores the pair group hash from
        // the server profile, and a chat name made of the member's alias followed by the viewer's
        // alias.
        assertTrue(nextStarted(MainActivity.class).getBooleanExtra("newChat", false));
        String pair = callAs(ana, "GET", "users/" + bea.getHash() + "/profile", null).get("pairGroup").getAsString();
        assertEquals(pair, Common.getStorage().getString("hashChat", null));
        assertEquals("Bea, Ana", Common.getStorage().getString("nameChat", null));
    }

    @Test
    public void profileOpensBeforeAnyGroupIsStored() {
        User bea = register("bea@example.com", "Bea");
        register("ana@example.com", "Ana");
        String group = createGroup(bea, "{\"name\":\"Familia\"}", "ana@example.com");

        // No isSystem extra is passed and nothing was stored, yet the chat button still appears
        // and the common-groups view stays empty.
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, new Intent()
                .putExtra("extraUser", bea).putExtra("extraHash", group).putExtra("fromGroup", true)).setup().get();
        View chat = detail.findViewById(R.id.chat_button);
        waitFor("the chat button", () -> chat.getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearGrowingView) detail.findViewById(R.id.groups)).getChildCount());
    }
}
