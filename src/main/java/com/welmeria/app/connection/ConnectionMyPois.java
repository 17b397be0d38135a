/*
 * With no id, lists POIs with GET pois/?mine=1; with an id, deletes one with DELETE pois/<id>.
 * Both expect a ResponsePoi.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponsePoi;

public class ConnectionMyPois extends AbstractConnection {
    public ConnectionMyPois(Context context, String TAG, ConnectionListener listener) {
        // String.format with no arguments returns the text unchanged, since it holds no
        // placeholder.
        super(context, TAG, String.format("pois/?mine=1"), listener, true);
        setMethod(Method.GET);
        disableLoading = true;
    }

    public ConnectionMyPois(Context context, String TAG, ConnectionListener listener, String id) {
        super(context, TAG, String.format("pois/%s", id), listener, true);
        setMethod(Method.DELETE);
        disableLoading = true;
    }

    @Override
    public void request() {
        super.request(ResponsePoi.class);
    }
}
