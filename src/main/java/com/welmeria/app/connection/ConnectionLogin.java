/*
 * Signs in by posting credentials or a Facebook login body as JSON to the LOGIN path, without the
 * stored access token, and expects a ResponseLogin.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyLoginFb;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;

public class ConnectionLogin extends AbstractConnection {

    public ConnectionLogin(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, ConnectionConstants.LOGIN, listener, false);
        disableLoading = true;
    }

    /**
     * Both setBody overloads feed the same request; the compiler picks the overload by the
     * argument's static type.
     */
    public ConnectionLogin setBody(BodyLogin body) {
        setRawParams(body, RawType.JSON);
        return this;
    }

    // Login con facebook
    public ConnectionLogin setBody(BodyLoginFb body) {
        setRawParams(body, RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseLogin.class);
    }
}
