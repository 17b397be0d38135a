/*
 * Builds a request to the same attenders path as the group listing, with a JSON body and
 * ResponseUsersGroup as the reply type. No method is set here, so it stays at whatever the base
 * class defaults to.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.BodyUsersGroup;
import com.welmeria.app.model.ResponseUsersGroup;
import com.welmeria.app.model.UserInvite;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionUsersToGroup extends AbstractConnection {

	public ConnectionUsersToGroup(Context context, String TAG, ConnectionListener listener, String group) {
		super(context, TAG, String.format("groups/%s/attenders?n=1000&p=1", group), listener, true);
		this.disableLoading=true;
	}

	@Override
	public void request() {
		super.request(ResponseUsersGroup.class);
	}

	/**
	 * The three setters take different body shapes: a BodyUsersGroup, a list of UserInvite or a
	 * BodyInvite. Each passes its argument to setRawParams as JSON and returns this for chaining.
	 */
	public ConnectionUsersToGroup setBody(BodyUsersGroup body){
		setRawParams(body, HttpConnection.RawType.JSON);
		return this;
	}
	public ConnectionUsersToGroup setBody(ArrayList<UserInvite> arr){
		setRawParams(arr, HttpConnection.RawType.JSON);
		return this;
	}
	public ConnectionUsersToGroup setBodyInvite(BodyInvite obj){
		setRawParams(obj, HttpConnection.RawType.JSON);
		return this;
	}
}
