package com.welmeria.app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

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
}
