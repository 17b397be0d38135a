/*
 * Builds a PUT request whose path is ConnectionConstants.UPDATE followed by the user id, sends a
 * BodyActualizar as JSON and hands User.class to the base request as the reply type.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyActualizar;
import com.welmeria.app.model.User;
import com.welmeria.app.util.ConnectionConstants;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionUpdateUser extends AbstractConnection {

	public ConnectionUpdateUser(Context context, String TAG, ConnectionListener listener, String idUser) {
		// Plain concatenation puts no separator between the constant and the id.
		super(context, TAG, ConnectionConstants.UPDATE+idUser, listener, true);
		setMethod(HttpConnection.Method.PUT);
		setUseError(false);
	}

	@Override
	public void request() {
		super.request(User.class);
	}

	public ConnectionUpdateUser setBody(BodyActualizar body){
		setRawParams(body, HttpConnection.RawType.JSON);
		return this;
	}
}
