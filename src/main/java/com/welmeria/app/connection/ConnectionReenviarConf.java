/*
 * Builds a PUT request to account/resendConfirmationEmail/{email} with no body, handing
 * ResponseReenvio.class to the base request as the reply type.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseReenvio;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionReenviarConf extends AbstractConnection {

	public ConnectionReenviarConf(Context context, String TAG, ConnectionListener listener, String email) {
		// String.format inserts the email text unchanged as the last path segment.
		super(context, TAG, String.format("account/resendConfirmationEmail/%s",email), listener, true);
		super.setMethod(HttpConnection.Method.PUT);
		disableLoading = true;
	}

	@Override
	public void request() {
		super.request(ResponseReenvio.class);
	}
}
