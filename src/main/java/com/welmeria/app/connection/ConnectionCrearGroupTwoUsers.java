/*
 * Creates a group by posting a BodyCreateGroupTwoUsers as JSON, with the stored access token, and
 * expects a ResponseCrearGroupTwoUsers.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCreateGroupTwoUsers;
import com.welmeria.app.model.ResponseCrearGroupTwoUsers;

public class ConnectionCrearGroupTwoUsers extends AbstractConnection {
    public ConnectionCrearGroupTwoUsers(Context context, String TAG, ConnectionListener listener) {
        // The schema=attenders query is sent as is; the POST method comes from the base
        // constructor.
        super(context, TAG, "groups/?schema=attenders", listener, true);
        disableLoading = true;
    }

    public ConnectionCrearGroupTwoUsers setBody(BodyCreateGroupTwoUsers body) {
        setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearGroupTwoUsers.class);
    }
}
