/*
 * Reads the groups the user attends, with the iamvisible and permissions schema, using an
 * authenticated GET into ResponseMenu.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseMenu;

public class ConnectionMenuLat extends AbstractConnection {
    public ConnectionMenuLat(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, "groups?attender=me&schema=iamvisible,permissions", listener, true);
        setMethod(Method.GET);
        setUseError(false);
    }

    @Override
    public void request() {
        super.request(ResponseMenu.class);
    }
}
