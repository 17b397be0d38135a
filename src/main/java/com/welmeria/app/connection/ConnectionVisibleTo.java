/*
 * Builds a request to users/{idUser}/visibleto with a BodyVisibility JSON body and
 * ResponseVisibility.class as the reply type. No method is set here, so the base default applies.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyVisibility;
import com.welmeria.app.model.ResponseVisibility;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionVisibleTo extends AbstractConnection {
	
	public ConnectionVisibleTo(Context context, String TAG, ConnectionListener listener, String idUser) {
		super(context, TAG, String.format("users/%s/visibleto", idUser), listener, true);
		setUseError(false);
	}
	
	@Override
	public void request() {
		super.request(ResponseVisibility.class);
	}

	public ConnectionVisibleTo setBody(BodyVisibility body) {
		this.setRawParams(body,HttpConnection.RawType.JSON);
		return  this;
	}
}
