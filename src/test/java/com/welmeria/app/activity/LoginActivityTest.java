/*
 * Tests e-mail login. A user is signed up through the screens, all storage is cleared to drop the
 * session, and the app is started again so PreLogin leads to LoginActivity. A correct login stores
 * the user entity, its hash and the session string, then opens the licence screen. A wrong
 * password leaves an error on the password field, stores nothing and starts nothing. The static
 * helpers let other tests reach and fill the login screen the same way.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmelio.connection.manager.ConnectionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginActivityTest extends WelmeriaTestBase {

    /** Signs a user up, then starts the app again without a session and opens Login. */
    static LoginActivity openLoginAfterSignUp(String email, String password) {
        RegisterActivityTest.signUp(email, password);
        // Clearing the whole storage drops the session, so the next start from SplashActivity
        // lands on PreLogin.
        Common.getStorage().clear();
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextActivity(PreLoginActivity.class).findViewById(R.id.login).performClick();
        return nextActivity(LoginActivity.class);
    }

    static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_login_button).performClick();
    }

    @Test
    public void logInStoresTheSessionAndOpensTheLicence() throws Exception {
        // Snapshot of the connection manager's keys before any request of this test.
        Set<Object> earlier = new HashSet<>(requested().keySet());
        LoginActivity login = openLoginAfterSignUp("ana@example.com", "secret1");
        // The mixed-case address still logs in, and the stored e-mail comes back in lower case.
        logIn(login, "Ana@Example.com", "secret1");
        nextStarted(EulaActivity.class);

        User user = Common.getStorage().getUser("storageUserEntity", null);
        assertEquals("ana@example.com", user.getEmail());
        assertEquals(user.getHash(), Common.getStorage().getString("storageUserHash", null));
        assertNotEquals("", Common.getStorage().getString("storageUser", ""));

        // The finished requests leave nothing in the connection manager to hold their screens.
        waitForConnections();
        // Every key left once the requests end was already there, so none of this test's
        // connections stays in the map.
        assertTrue(earlier.containsAll(requested().keySet()));
    }

    /** The connections that the connection manager keeps, with their runs. */
    private static Map<?, ?> requested() throws ReflectiveOperationException {
        // Reads the private "map" field of the ConnectionManager.instance singleton by reflection.
        Field map = ConnectionManager.class.getDeclaredField("map");
        map.setAccessible(true);
        return (Map<?, ?>) map.get(ConnectionManager.instance);
    }

    @Test
    public void aWrongPasswordShowsAnErrorAndStays() {
        LoginActivity login = openLoginAfterSignUp("ana@example.com", "secret1");
        logIn(login, "ana@example.com", "secret2");
        EditText password = login.findViewById(R.id.password);
        // The error is set only when the server's reply arrives, so the check waits for it instead
        // of running right after the click.
        waitFor("the login error", () -> password.getError() != null);

        assertEquals(login.getString(R.string.login_ko), password.getError().toString());
        assertNull(Common.getStorage().getString("storageUser", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
