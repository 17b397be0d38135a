/*
 * Fetches a group's messages with an authenticated GET and expects a ResponseChat.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.ResponseChat;

import java.util.ArrayList;

public class ConnectionChat extends AbstractConnection {
    public ConnectionChat(Context context, String TAG, ConnectionListener listener, ArrayList<Object> args) {
        // toArray() spreads the list into the format arguments, so args ["42"] gives
        // groups/42/messages; an empty list throws MissingFormatArgumentException.
        super(context, TAG, String.format("groups/%s/messages", args.toArray()), listener, true);
        setMethod(Method.GET);
        disableLoading = true;
    }

    @Override
    public void request() {
        super.request(ResponseChat.class);
    }
}
