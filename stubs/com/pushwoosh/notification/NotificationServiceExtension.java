// Stand-in for the Pushwoosh push SDK (com.pushwoosh): the app extends it to handle received
// pushes itself. PushMessageReceiver delivers each push to it, after setting the application
// context (not served / service unreachable).
package com.pushwoosh.notification;

import android.content.Context;

public class NotificationServiceExtension {

    private Context mApplicationContext;

    void setApplicationContext(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * @return true when the push was handled here, false to leave it to the SDK
     */
    protected boolean onMessageReceived(PushMessage message) {
        return false;
    }
}
