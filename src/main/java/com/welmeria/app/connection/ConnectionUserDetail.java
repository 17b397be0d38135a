/*
 * Builds a GET request to users/{userId}/profile with no body and hands User.class to the base
 * request as the reply type.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.User;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionUserDetail extends AbstractConnection {

	public ConnectionUserDetail(Context context, String TAG, ConnectionListener listener, String userId) {
		super(context, TAG, String.format("users/%s/profile",userId), listener, true);
		setMethod(HttpConnection.Method.GET);
	}

	@Override
	public void request() {
		super.request(User.class);
	}
}
