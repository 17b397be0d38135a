/*
 * Creates a group with POST to groups/ or, through the id constructor, edits one with PUT to
 * groups/<id>. In both cases a BodyCreateGroup is sent as JSON and a ResponseCrearGrupo is
 * expected.
 */
package com.welmeria.app.connection;

import android.content.Context;

import com.welmeria.app.model.BodyCreateGroup;
import com.welmeria.app.model.ResponseCrearGrupo;
import com.welmelio.connection.manager.HttpConnection;

public class ConnectionCrearGrupo extends AbstractConnection {
    public ConnectionCrearGrupo(Context context, String TAG, ConnectionListener listener) {
        super(context, TAG, "groups/", listener, true);
    }

    // Conexión para editar grupo
    public ConnectionCrearGrupo(Context context, String TAG, ConnectionListener listener, String grupo) {
        // For example, grupo "7" gives groups/7; a null grupo is formatted as the text "null".
        super(context, TAG, String.format("groups/%s", grupo), listener, true);
        setMethod(Method.PUT);
    }

    public ConnectionCrearGrupo setBody(BodyCreateGroup body) {
        setRawParams(body, HttpConnection.RawType.JSON);
        return this;
    }

    @Override
    public void request() {
        super.request(ResponseCrearGrupo.class);
    }
}
