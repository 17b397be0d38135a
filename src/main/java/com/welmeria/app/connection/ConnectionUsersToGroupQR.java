/*
 * Uses the same path, flags and body setters as the attenders request that replies with
 * ResponseUsersGroup, but hands ResponseQR.class to the base request as the reply type. No method
 * is set here, so the base default applies.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.UserInvite;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionUsersToGroupQR extends AbstractConnection {

	public ConnectionUsersToGroupQR(Context context, String TAG, ConnectionListener listener, String group) {
		super(context, TAG, String.format("groups/%s/attenders?n=1000&p=1", group), listener, true);
		this.disableLoading=true;
	}

	@Override
	public void request() {
		super.request(ResponseQR.class);
	}

	public ConnectionUsersToGroupQR setBody(BodyUsersGroup body){
		setRawParams(body, HttpConnection.RawType.JSON);
		return this;
	}
	/**
	 * Each setter passes its argument to setRawParams as JSON and returns this, so a call can read
	 * new ConnectionUsersToGroupQR(...).setBodyInvite(b).request().
	 */
	public ConnectionUsersToGroupQR setBody(ArrayList<UserInvite> arr){
		setRawParams(arr, HttpConnection.RawType.JSON);
		return this;
	}
	public ConnectionUsersToGroupQR setBodyInvite(BodyInvite obj){
		setRawParams(obj, HttpConnection.RawType.JSON);
		return this;
	}
}
