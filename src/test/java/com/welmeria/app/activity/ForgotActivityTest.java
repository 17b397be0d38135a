/*
 * Follows the reset-password screen opened from login. An address the server does not know gets
 * forgot_ko as the field error, and the screen stays open. A known address finishes the screen
 * with a forgot_ok toast and is recorded by the server as a reset request.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class ForgotActivityTest extends WelmeriaTestBase {

    @Test
    public void aResetIsAskedForAKnownEmailAndTheScreenTellsTheOutcome() {
        LoginActivity login = LoginActivityTest.openLoginAfterSignUp("ana@example.com", "secret1");
        login.findViewById(R.id.forgot).performClick();
        ForgotActivity forgot = nextActivity(ForgotActivity.class);
        EditText email = forgot.findViewById(R.id.email);

        email.setText("bob@example.com");
        forgot.findViewById(R.id.send).performClick();
        waitFor("the unknown e-mail", () -> email.getError() != null);
        assertEquals(forgot.getString(R.string.forgot_ko), email.getError().toString());
        assertFalse(forgot.isFinishing());

        // The address is typed with an upper-case first letter, yet the single recorded reset
        // request is the lower-case address.
        email.setText("Ana@example.com");
        forgot.findViewById(R.id.send).performClick();
        waitFor("the reset request", forgot::isFinishing);
        assertEquals(forgot.getString(R.string.forgot_ok), ShadowToast.getTextOfLatestToast());
        // resetRequests() lists every reset the server received; the earlier unknown address must
        // not appear in it.
        assertEquals(Collections.singletonList("ana@example.com"), server.resetRequests());
    }
}
