/*
 * Builds a request to users/{id}/positions for one user, sends a list of Posicion objects as its
 * JSON body and hands ResponsePositions.class to the base request as the reply type.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.Posicion;
import com.welmeria.app.model.ResponsePositions;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionPositions extends AbstractConnection {

	public ConnectionPositions(Context context, String TAG, ConnectionListener listener, String id, String accessToken) {
		super(context, TAG, String.format("users/%s/positions", id), listener, accessToken);
		this.disableLoading=true;
	}

	@Override
	public void request() {
		super.request(ResponsePositions.class);
	}

	public ConnectionPositions setBody(ArrayList<Posicion> body){
		setRawParams(body, HttpConnection.RawType.JSON);
		return this;
	}
}
