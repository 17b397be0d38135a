/*
 * Reads users/?schema=lastposition&visibility=me with an authenticated GET into ResponseMapa; any
 * failure reaches the listener directly, with no dialog.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseMapa;

public class ConnectionMapa extends AbstractConnection {
    public ConnectionMapa(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, "users/?schema=lastposition&visibility=me", listener, true);
        setMethod(Method.GET);
        disableLoading = true;
        setUseError(false);
    }

    @Override
    public void request() {
        super.request(ResponseMapa.class);
    }
}
