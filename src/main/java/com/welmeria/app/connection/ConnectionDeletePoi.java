/*
 * Deletes a POI with DELETE pois/<id> and reads the reply as ResponseReenvio, whereas
 * ConnectionMyPois's id constructor sends the same request but expects ResponsePoi.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseReenvio;

public class ConnectionDeletePoi extends AbstractConnection {
    public ConnectionDeletePoi(Context context, String TAG, ConnectionListener listener, String id) {
        super(context, TAG, "pois/" + id, listener, true);
        setMethod(Method.DELETE);
        setUseError(false);
    }

    @Override
    public void request() {
        super.request(ResponseReenvio.class);
    }

}
