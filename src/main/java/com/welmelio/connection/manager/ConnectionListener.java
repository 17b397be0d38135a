/*
 * Each callback receives the HttpConnection it concerns, so one listener can serve several
 * connections. The error callback also gets the exception and the HTTP status code.
 */
package com.welmelio.connection.manager;

import java.util.List;
import java.util.Map;

/**
 * Callbacks of an HttpConnection, called by ConnectionManager on the main thread.
 */
public interface ConnectionListener {

    void onConnectionStart(HttpConnection connection);

    void onConnectionResponse(HttpConnection connection, int responseCode);

    void onConnectionHeader(HttpConnection connection, Map<String, List<String>> headerMap);

    void onConnectionComplete(HttpConnection connection, Object result);

    void onConnectionError(HttpConnection connection, Exception exception, int httpStatusCode);

    void onConnectionFinish(HttpConnection connection);
}
