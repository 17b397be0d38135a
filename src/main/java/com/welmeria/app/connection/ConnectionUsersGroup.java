/*
 * Builds a GET request for the attenders of one group and hands ResponseUsersGroup.class to the
 * base request as the reply type.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseUsersGroup;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionUsersGroup extends AbstractConnection {

	public ConnectionUsersGroup(Context context, String TAG, ConnectionListener listener, String group) {
		// n=1000 and p=1 are fixed in the query string, and no caller value changes them.
		super(context, TAG, String.format("groups/%s/attenders?n=1000&p=1",group), listener, true);
		setMethod(HttpConnection.Method.GET);
	}

	@Override
	public void request() {
		super.request(ResponseUsersGroup.class);
	}
}
