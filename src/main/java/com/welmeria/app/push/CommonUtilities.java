/*
 * Shared constants for push registration: the sender ID, a log tag, and the action and extra keys
 * of a registration broadcast; SERVER_URL is null.
 */
package com.welmeria.app.push;

public final class CommonUtilities {

	static final String SERVER_URL = null;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCMDemo";
    public static final String ACTION_REGISTERED = "com.example.pushdemo.REGISTERED";
    public static final String EXTRA_NEED_UPDATE = "com.example.pushdemo.NEED_UPDATE";
    public static final String EXTRA_REGISTRATION_ID = "com.example.pushdemo.REGISTRATION_ID";

}
