/*
 * Lists up to five groups near a position with an authenticated GET, read into ResponseGroups.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseGroups;

import java.util.ArrayList;

public class ConnectionGroupCercanos extends AbstractConnection {
    public ConnectionGroupCercanos(Context context, String TAG, ConnectionListener listener, ArrayList<String> args) {
        // The list fills lat, then lng; args ["1.5", "2.5"] gives groups?lat=1.5&lng=2.5&n=5.
        super(context, TAG, String.format("groups?lat=%s&lng=%s&n=5", args.toArray()), listener, true);
        setMethod(Method.GET);
    }

    @Override
    public void request() {
        super.request(ResponseGroups.class);
    }
}
