/*
 * Builds a PUT request to groups/{group}/attenders/{attender} with a BodyVisibilityGroup JSON body
 * and hands ResponseGroups.class to the base request as the reply type.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyVisibilityGroup;
import com.welmeria.app.model.ResponseGroups;
import com.welmelio.connection.manager.HttpConnection;

import java.util.ArrayList;

public class ConnectionVisibilityAndMap extends AbstractConnection {

	public ConnectionVisibilityAndMap(Context context, String TAG, ConnectionListener listener, ArrayList<Object> arrayParams) {
		// toArray() yields an Object[] that String.format takes as its whole argument list, so the
		// first two elements fill the two %s. For example, ["g1", "u2"] gives
		// groups/g1/attenders/u2. Fewer than two elements throws MissingFormatArgumentException,
		// and extra elements are ignored.
		super(context, TAG, String.format("groups/%s/attenders/%s", arrayParams.toArray()), listener, true);
		this.setMethod(HttpConnection.Method.PUT);
		this.disableLoading=true;
	}

	@Override
	public void request() {
		super.request(ResponseGroups.class);
	}

	public ConnectionVisibilityAndMap setBody(BodyVisibilityGroup visibility) {
		this.setRawParams(visibility, HttpConnection.RawType.JSON);
		return this;
	}
}
