package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.framework.library.view.LinearGrowingView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welmeria.app.R;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserDetailActivityTest extends GroupsTestBase {

    @Test
    public void memberProfileShowsCommonGroupsMakesMeVisibleAndOpensAPrivateChat() {
        JsonObject ana = register("ana@example.com", "Ana");
        JsonObject bea = register("bea@example.com", "Bea");
        String group = createGroup(bea, "{\"name\":\"Familia\"}");
        call(token(bea), "POST", "groups/" + group + "/attenders?n=1000&p=1",
                "[{\"user\":\"ana@example.com\"},{\"user\":\"carla@example.com\"}]");
        for (JsonElement a : attenders(ana, group).getAsJsonArray("data")) {
            if (a.getAsJsonObject().get("email").getAsString().equals("ana@example.com")) {
                call(token(ana), "PUT", "groups/" + group + "/attenders/" + a.getAsJsonObject().get("hash").getAsString(),
                        "{\"showMap\":\"true\",\"visible\":\"false\"}");
            }
        }
        signIn(ana);
        storeDrawer(ana);

        // As the group detail opens a member.
        Intent intent = new Intent()
                .putExtra("extraUser", new Gson().fromJson(user(bea), User.class))
                .putExtra("extraHash", group)
                .putExtra("fromGroup", true)
                .putExtra("isSystem", false);
        UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
        TextView alias = detail.findViewById(R.id.alias);
        View chat = detail.findViewById(R.id.chat_button);
        waitFor("the profile", () -> alias.getText().toString().equals("Bea") && chat.getVisibility() == View.VISIBLE);
        assertEquals("bea@example.com", ((TextView) detail.findViewById(R.id.mail)).getText().toString());
        assertEquals(1, ((LinearGrowingView) detail.findViewById(R.id.groups)).getChildCount());

        View cannotSeeMe = detail.findViewById(R.id.visibility);
        assertEquals(View.VISIBLE, cannotSeeMe.getVisibility());
        cannotSeeMe.performClick();
        waitFor("Bea to see Ana", () -> "true".equals(
                call(token(ana), "GET", "users/" + hash(bea) + "/profile", null).get("canSeeMe").getAsString()));

        chat.performClick();
        Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("newChat", false));
        String pair = call(token(ana), "GET", "users/" + hash(bea) + "/profile", null).get("pairGroup").getAsString();
        assertEquals(pair, Common.getStorage().getString("hashChat", null));
        assertEquals("Bea, Ana", Common.getStorage().getString("nameChat", null));
    }
}
