/*
 * Posts a BodyLogin as JSON to the FORGOT path without the stored access token, reusing the login
 * body and ResponseLogin models.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;

public class ConnectionForgot extends AbstractConnection {

    public ConnectionForgot(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, ConnectionConstants.FORGOT, listener, false);
        disableLoading = true;
    }

    public ConnectionForgot setBody(BodyLogin body) {
        setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseLogin.class);
    }
}
