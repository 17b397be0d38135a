/*
 * Lists the POIs of one group with GET pois/?group=<id>, read into ResponsePoi.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponsePoi;

public class ConnectionGroupPois extends AbstractConnection {
    public ConnectionGroupPois(Context context, String TAG, ConnectionListener listener, String id) {
        super(context, TAG, String.format("pois/?group=%s", id), listener, true);
        setMethod(Method.GET);
    }

    @Override
    public void request() {
        super.request(ResponsePoi.class);
    }
}
