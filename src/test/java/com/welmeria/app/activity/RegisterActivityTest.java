/*
 * Tests sign-up from PreLogin, by e-mail and by Facebook. The static helpers open RegisterActivity
 * from a session-less start, fill it, and reach Register2Activity, and other test classes reuse
 * them. The Facebook test returns the SDK login screen's result itself. It also installs a
 * process-wide https handler, so the Graph "me" request gets a fixed user. The checks cover the
 * stored session, the user's hash and lower-cased e-mail, the per-field errors on invalid input,
 * and the refusal of an address already registered.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class RegisterActivityTest extends WelmeriaTestBase {

    /** Starts the app without a session and opens the sign-up screen from PreLogin. */
    static RegisterActivity openRegister() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextActivity(PreLoginActivity.class).findViewById(R.id.register).performClick();
        return nextActivity(RegisterActivity.class);
    }

    /**
     * Ticks all three terms boxes before submitting, so only the e-mail and password decide the
     * outcome.
     */
    static void fill(RegisterActivity register, String email, String password) {
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        ((CheckBox) register.findViewById(R.id.terms_check1)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.terms_check2)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.terms_check3)).setChecked(true);
        register.findViewById(R.id.email_register_button).performClick();
    }

    /** Signs a new user up by e-mail through the screens, up to the profile step. */
    static Register2Activity signUp(String email, String password) {
        fill(openRegister(), email, password);
        return nextActivity(Register2Activity.class);
    }

    @Test
    public void signUpByEmailStoresTheSessionAndOpensRegister2() {
        RegisterActivity register = openRegister();
        // The first terms text opens WebviewActivity with a "url" extra.
        register.findViewById(R.id.terms_text1).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertNotNull(web.getStringExtra("url"));

        fill(register, "Ana@Example.com", "secret1");
        Register2Activity register2 = nextActivity(Register2Activity.class);

        // An e-mail sign-up passes no facebookUser extra on to the profile step.
        assertNull(register2.getIntent().getSerializableExtra("facebookUser"));
        assertNotNull(Common.getStorage().getString("storageUser", null));
        User user = Common.getStorage().getUser("storageUserEntity", null);
        assertEquals("ana@example.com", user.getEmail());
        assertEquals(user.getHash(), Common.getStorage().getString("storageUserHash", null));
    }

    @Test
    public void anEmailAlreadyRegisteredFailsWithTheScreensMessage() {
        signUp("ana@example.com", "secret1");
        // Removing only the session key keeps the account on the server, so the same address is
        // then tried a second time.
        Common.getStorage().remove("storageUser");

        RegisterActivity again = openRegister();
        fill(again, "ana@example.com", "other22");
        waitFor("the failure message", () -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(again.getString(R.string.register_ko), ShadowToast.getTextOfLatestToast());
        assertNull(Common.getStorage().getString("storageUser", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void invalidInputShowsEveryErrorAndSendsNothing() {
        // A domain without a dot, a 4-character password and only the second box ticked. Every
        // field gets its own error in a single submission.
        RegisterActivity register = openRegister();
        ((EditText) register.findViewById(R.id.email)).setText("ana@example");
        ((EditText) register.findViewById(R.id.password)).setText("abcd");
        ((CheckBox) register.findViewById(R.id.terms_check2)).setChecked(true);
        register.findViewById(R.id.email_register_button).performClick();

        assertEquals(register.getString(R.string.error_invalid_email), ((EditText) register.findViewById(R.id.email)).getError());
        assertEquals(register.getString(R.string.error_invalid_password), ((EditText) register.findViewById(R.id.password)).getError());
        assertEquals(register.getString(R.string.terms_error), ((CheckBox) register.findViewById(R.id.terms_check1)).getError());
        // The ticked box has no error, so errors are set per box.
        assertNull(((CheckBox) register.findViewById(R.id.terms_check2)).getError());
        assertEquals(register.getString(R.string.terms_error), ((CheckBox) register.findViewById(R.id.terms_check3)).getError());

        ((EditText) register.findViewById(R.id.email)).setText("");
        register.findViewById(R.id.email_register_button).performClick();
        assertEquals(register.getString(R.string.error_field_required), ((EditText) register.findViewById(R.id.email)).getError());
        assertNull(Common.getStorage().getString("storageUser", null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Facebook can't be reached: the test returns what the SDK's login screen returns on a
     * granted sign-in, and Graph's answer to the "me" request comes from a stand-in of that host.
     */
    @Test
    public void signUpWithFacebookHandsOffToTheSdkAndRegistersItsUser() throws Exception {
        // The handler must be in place before the SDK makes its Graph request.
        FacebookGraph.install();
        RegisterActivity register = openRegister();
        register.findViewById(R.id.email_register_button_fb).performClick();

        ShadowActivity.IntentForResult login = shadowOf(register).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        // Clears the application's queue of started activities so that later nextActivity calls
        // see Register2.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        Intent result = new Intent();
        // The SDK reads this extra as the login screen's result, built here from the request it
        // sent.
        result.putExtra("com.facebook.LoginActivity:Result", tokenResult(login.intent, "fb-token"));
        shadowOf(register).receiveResult(login.intent, Activity.RESULT_OK, result);
        Register2Activity register2 = nextActivity(Register2Activity.class);

        User facebookUser = (User) register2.getIntent().getSerializableExtra("facebookUser");
        assertEquals("female", facebookUser.getGender());
        // The Graph birthday in 02/29/1996 form reaches the profile step unchanged and fills its
        // birthday field.
        assertEquals("02/29/1996", facebookUser.getBirthday());
        assertEquals("02/29/1996", ((EditText) register2.findViewById(R.id.birthday)).getText().toString());
        assertEquals("fb-token", Session.getActiveSession().getAccessToken());
        assertNotNull(Common.getStorage().getString("storageUser", null));
        assertNotNull(Common.getStorage().getString("storageUserHash", null));
        // The active session is static SDK state, so it is reset to keep it from reaching later
        // tests.
        Session.setActiveSession(null);
    }

    /** The Serializable result the SDK's LoginActivity returns for a granted sign-in. */
    private static java.io.Serializable tokenResult(Intent loginIntent, String token) throws Exception {
        // Reads the request the SDK put into its login intent. It builds a web-view token with the
        // public_profile permission and calls AuthorizationClient$Result.createTokenResult
        // reflectively with both.
        Object request = loginIntent.getExtras().getSerializable("request");
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.WEB_VIEW, Collections.singletonList("public_profile"));
        Method create = Class.forName("com.facebook.AuthorizationClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return (java.io.Serializable) create.invoke(null, request, accessToken);
    }

    /** Stand-in for Facebook's Graph host: "me" is a user, any other call an empty object. */
    static class FacebookGraph extends URLStreamHandler {
        /**
         * URL.setURLStreamHandlerFactory can be called only once per JVM and throws Error on a
         * second call, so the flag makes install a no-op after the first time.
         */
        private static boolean installed;

        static synchronized void install() {
            if (installed) return;
            installed = true;
            // Every https URL now goes through FacebookGraph, while returning null leaves other
            // protocols to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new FacebookGraph() : null);
        }

        @Override
        protected URLConnection openConnection(URL url) {
            return new HttpURLConnection(url) {
                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }

                @Override
                public int getResponseCode() {
                    // Every connection answers 200 and takes any written body into a buffer that
                    // is never read.
                    return 200;
                }

                @Override
                public OutputStream getOutputStream() {
                    return new ByteArrayOutputStream();
                }

                @Override
                public InputStream getInputStream() throws java.io.IOException {
                    // A host that does not end in facebook.com fails with an IOException. A path
                    // ending in "/me" gets the user JSON, and any other path gets "{}".
                    if (!url.getHost().endsWith("facebook.com")) throw new java.io.IOException("no network: " + url);
                    String body = url.getPath().endsWith("/me")
                            ? "{\"id\":\"10150\",\"name\":\"Ana\",\"gender\":\"female\",\"birthday\":\"02/29/1996\"}"
                            : "{}";
                    return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
    }
}
