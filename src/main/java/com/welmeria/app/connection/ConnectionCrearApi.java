/*
 * Posts a BodyCrearApi as JSON to the CREAR_API path and expects a ResponseCrearApi; setBody is
 * chained before request() to supply the payload.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.util.ConnectionConstants;

public class ConnectionCrearApi extends AbstractConnection{

    public ConnectionCrearApi(Context context, String TAG, ConnectionListener listener) {
        // false leaves out the x-access-token header, so only x-api-key and the fixed headers are
        // sent.
        super(context, TAG, ConnectionConstants.CREAR_API, listener, false);
        disableLoading = true;
    }

    public ConnectionCrearApi setBody(BodyCrearApi body) {
        setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearApi.class);
    }
}
