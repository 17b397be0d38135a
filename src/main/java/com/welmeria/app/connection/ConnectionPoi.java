/*
 * Lists POIs with GET pois/?groupAttender=me&mine=1 into ResponsePoi, with no progress dialog and
 * no error dialog.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponsePoi;

public class ConnectionPoi extends AbstractConnection {
    public ConnectionPoi(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, "pois/?groupAttender=me&mine=1", listener, true);
        setMethod(Method.GET);
        disableLoading = true;
        setUseError(false);
    }

    @Override
    public void request() {
        super.request(ResponsePoi.class);
    }
}
