/*
 * Logs out by sending DELETE to the same LOGIN path that login posts to, this time with the stored
 * access token, and reads the reply as ResponseLogin.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;

public class ConnectionLogout extends AbstractConnection {
    public ConnectionLogout(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, ConnectionConstants.LOGIN, listener, true);
        setMethod(Method.DELETE);
    }

    @Override
    public void request() {
        super.request(ResponseLogin.class);
    }
}
