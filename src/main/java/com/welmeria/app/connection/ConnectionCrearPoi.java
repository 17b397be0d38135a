/*
 * Creates a POI with POST to pois/ or, through the id constructor, updates one with PUT to
 * pois/<id>. Both send a BodyPoi as JSON and expect a ResponseCrearPoi.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyPoi;
import com.welmeria.app.model.ResponseCrearPoi;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionCrearPoi extends AbstractConnection {
    public ConnectionCrearPoi(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, "pois/", listener, true);
        // With the error dialog off, a failure goes straight to the listener's onConnectionFail.
        setUseError(false);
    }

    public ConnectionCrearPoi(Context context, String TAG, ConnectionListener listener, String id) {
        // Plain concatenation, so id "9" gives pois/9 and a null id gives pois/null.
        super(context, TAG, "pois/" + id, listener, true);
        setMethod(Method.PUT);
        disableLoading = true;
    }

    public ConnectionCrearPoi setBody(BodyPoi body) {
        setRawParams(body, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearPoi.class);
    }
}
