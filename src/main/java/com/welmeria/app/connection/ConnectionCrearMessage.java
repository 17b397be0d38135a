/*
 * Posts a new message as JSON to groups/<id>/messages, the same path ConnectionChat reads with
 * GET, and expects a ResponseCrearMessage.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCreateMessage;
import com.welmeria.app.model.ResponseCrearMessage;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionCrearMessage extends AbstractConnection {
    public ConnectionCrearMessage(Context context, String TAG, ConnectionListener listener, String id) {
        // For example, id "42" gives groups/42/messages.
        super(context, TAG, String.format("groups/%s/messages", id), listener, true);
    }

    public ConnectionCrearMessage setBody(BodyCreateMessage body) {
        setRawParams(body, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearMessage.class);
    }
}
