/*
 * Deletes a group with DELETE groups/<id> and reads the reply as ResponseUsersGroup, the same
 * model ConnectionDeleteUsersGroup uses.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseUsersGroup;

public class ConnectionDeleteGroup extends AbstractConnection {
    public ConnectionDeleteGroup(Context context, String TAG, ConnectionListener listener, String id) {
        super(context, TAG, "groups/" + id, listener, true);
        setMethod(Method.DELETE);
        setUseError(false);
    }

    @Override
    public void request() {
        super.request(ResponseUsersGroup.class);
    }
}
