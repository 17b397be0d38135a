// Stand-in for the Pushwoosh push SDK (com.pushwoosh): registration for pushes. The push service
// cannot be reached, so the registration token is made on the device: a random UUID kept in the
// app's SharedPreferences, the same on every later registration (not served / service
// unreachable).
package com.pushwoosh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

import java.util.UUID;

public class Pushwoosh {

    private static final String PREFERENCES = "pushwoosh";
    private static final String KEY_TOKEN = "registration_token";
    private static Pushwoosh sInstance;

    public static synchronized Pushwoosh getInstance() {
        if (sInstance == null) {
            sInstance = new Pushwoosh();
        }
        return sInstance;
    }

    /**
     * Hands the registration token to the callback on the main thread, after this call returns.
     */
    public void registerForPushNotifications(final Callback<String, PushwooshException> callback) {
        // Unlike the Pushwoosh SDK, which gets its token from the push service over the network,
        // this call makes no network request.
        Result<String, PushwooshException> result;
        try {
            // The app never hands the SDK a context: the application is taken from the process.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_TOKEN, token).apply();
            }
            result = Result.fromData(token);
        } catch (ReflectiveOperationException e) {
            result = Result.fromException(new PushwooshException("No application to register: " + e));
        }
        final Result<String, PushwooshException> outcome = result;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.process(outcome);
            }
        });
    }
}
