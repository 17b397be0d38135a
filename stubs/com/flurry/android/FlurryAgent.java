// Stand-in for the Flurry analytics SDK (com.flurry.android): the served versions lack
// init(Context, String) and onStartSession(Context, String). Nothing is sent anywhere; the agent
// only remembers its key, log setting and the number of open sessions (not served in this form).
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

    private static boolean sLogEnabled = true;
    private static String sApiKey;
    private static int sOpenSessions;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static void onStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        sOpenSessions++;
    }

    public static void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
    }
}
