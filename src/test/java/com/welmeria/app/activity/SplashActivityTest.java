/*
 * Covers start-up without a session. SplashActivity stores a non-empty API key and leads to
 * PreLoginActivity, whose buttons open login and register. A second test checks that the same path
 * goes on when push registration reports an error. That test swaps the Pushwoosh singleton through
 * reflection and restores it afterwards.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class SplashActivityTest extends WelmeriaTestBase {

    @Test
    public void startWithoutSessionStoresApiKeyAndOffersLoginAndRegister() {
        Robolectric.buildActivity(SplashActivity.class).setup();

        PreLoginActivity preLogin = nextActivity(PreLoginActivity.class);
        String key = Common.getStorage().getString("storageApiKey", null);
        assertNotNull(key);
        assertFalse(key.isEmpty());

        preLogin.findViewById(R.id.login).performClick();
        nextActivity(LoginActivity.class);
        preLogin.findViewById(R.id.register).performClick();
        nextActivity(RegisterActivity.class);
    }

    @Test
    public void failedPushRegistrationStillGoesOn() throws Exception {
        // The singleton field is private, so reflection is needed to replace it with a subclass
        // whose registration at once hands back a failed Result.
        Field instance = Pushwoosh.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, new Pushwoosh() {
            @Override
            public void registerForPushNotifications(Callback<String, PushwooshException> callback) {
                callback.process(Result.fromException(new PushwooshException("no network")));
            }
        });
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            nextStarted(PreLoginActivity.class);
        } finally {
            // Resetting the field in finally runs even when the assertion fails, so the failing
            // stub cannot carry over into later tests in the same JVM.
            instance.set(null, null);
        }
    }
}
