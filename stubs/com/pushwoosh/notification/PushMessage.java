// Stand-in for the Pushwoosh push SDK (com.pushwoosh): one received push, its title, text and the
// custom data as a JSON string (not served / service unreachable).
package com.pushwoosh.notification;

public class PushMessage {

    private final String mHeader;
    private final String mMessage;
    private final String mCustomData;

    /**
     * @param customData JSON text, or null when the push has none
     */
    public PushMessage(String header, String message, String customData) {
        mHeader = header;
        mMessage = message;
        mCustomData = customData;
    }

    public String getHeader() {
        return mHeader;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getCustomData() {
        return mCustomData;
    }
}
