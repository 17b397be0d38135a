package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseGroups;

public class ConnectionGroupSearch extends AbstractConnection {
    public ConnectionGroupSearch(Context context, String TAG, ConnectionListener listener, String id) {
        // id becomes the search term s without URL-encoding. Only the first page, of at most 1000
        // results, is requested.
        super(context, TAG, String.format("groups?s=%s&n=1000&p=1", id), listener, true);
        setMethod(Method.GET);
    }

    @Override
    public void request() {
        super.request(ResponseGroups.class);
    }
}
