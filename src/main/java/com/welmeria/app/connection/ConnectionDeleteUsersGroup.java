/*
 * Removes one attender from a group with DELETE groups/<group>/attenders/<attender> and expects a
 * ResponseUsersGroup.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseUsersGroup;

import java.util.ArrayList;

public class ConnectionDeleteUsersGroup extends AbstractConnection {
    public ConnectionDeleteUsersGroup(Context context, String TAG, ConnectionListener listener, ArrayList<Object> args) {
        // The list fills both placeholders in order, so args ["7", "3"] gives
        // groups/7/attenders/3; fewer than two elements throws MissingFormatArgumentException.
        super(context, TAG, String.format("groups/%s/attenders/%s", args.toArray()), listener, true);
        setMethod(Method.DELETE);
        disableLoading = true;
    }

    @Override
    public void request() {
        super.request(ResponseUsersGroup.class);
    }
}
