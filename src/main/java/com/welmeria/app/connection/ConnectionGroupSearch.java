package com.welmeria.app.connection;

import android.content.Context;
import android.net.Uri;

import com.welmeria.app.model.ResponseGroups;

public class ConnectionGroupSearch extends AbstractConnection {
    public ConnectionGroupSearch(Context context, String TAG, ConnectionListener listener, String id) {
        // id becomes the URL-encoded search term s. Only the first page, of at most 1000 results,
        // is requested.
        super(context, TAG, String.format("groups?s=%s&n=1000&p=1", Uri.encode(id)), listener, true);
        setMethod(Method.GET);
    }

    @Override
    public void request() {
        super.request(ResponseGroups.class);
    }
}
