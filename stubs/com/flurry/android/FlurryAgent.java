// Stand-in for the Flurry analytics SDK (com.flurry.android): the served versions lack
// init(Context, String) and onStartSession(Context, String). The app reads nothing back from the
// agent, so these calls send and keep nothing (not served in this form).
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    /**
     * The flag is ignored here, whereas the Flurry SDK uses it to turn its own logging on or off.
     */
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
