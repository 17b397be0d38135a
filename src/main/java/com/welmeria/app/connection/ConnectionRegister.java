/*
 * Builds a request to the ConnectionConstants.REGISTER path with either a BodyLogin or a
 * BodyLoginFb as its JSON body, and hands ResponseLogin.class to the base request as the reply
 * type.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyLoginFb;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.util.ConnectionConstants;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionRegister extends AbstractConnection {

	public ConnectionRegister(Context context, String TAG, ConnectionListener listener) {
		super(context, TAG, ConnectionConstants.REGISTER, listener, false);
		this.disableLoading=true;
		setUseError(false);
	}

	@Override
	public void request() {
		super.request(ResponseLogin.class);
	}

	public ConnectionRegister setBody(BodyLogin body){
		setRawParams(body, HttpConnection.RawType.JSON);
		return this;
	}

	/**
	 * Java picks between the two setBody overloads by the argument's static type, and both pass
	 * the body to setRawParams as JSON.
	 */
	public ConnectionRegister setBody(BodyLoginFb body){
		setRawParams(body, HttpConnection.RawType.JSON);
		return this;
	}
}
