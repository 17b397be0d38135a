/*
 * Starts the in-process RestServer on a free port and sends it JSON POSTs through
 * HttpURLConnection, carrying an x-api-key header. The check is that a key the server issues is
 * then accepted for registration, while an unknown key gets 401.
 */
package com.welmeria.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The API-key call (ConnectionCrearApi): a key the server issues is the one it then accepts. */
public class RestServerTest {

    private RestServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed at once so that
        // RestServer can bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = RestServer.start(port);
        base = "http://localhost:" + port + "/";
    }

    @After
    public void tearDown() {
        // The server is stopped after every test, so each test starts one of its own.
        server.stop();
    }

    @Test
    public void issuedApiKeyIsAcceptedAndAnUnknownOneRefused() throws IOException {
        // The key is requested with an empty x-api-key, so issuing a key must not require one.
        HttpURLConnection created = post("apikeys/", "", "{\"unique\":\"device-1\"}");
        assertEquals(200, created.getResponseCode());
        String key;
        try (InputStream in = created.getInputStream()) {
            key = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("apiKey").getAsString();
        }
        assertFalse(key.isEmpty());

        String register = "{\"email\":\"ana@example.com\",\"password\":\"secret1\"}";
        // The same registration body is refused with an unknown key and accepted with the issued
        // one.
        assertEquals(401, post("users/", "not-a-key", register).getResponseCode());
        assertEquals(200, post("users/", key, register).getResponseCode());
    }

    private HttpURLConnection post(String path, String apiKey, String json) throws IOException {
        // Returns the connection once the body has been written; the response is read only when
        // the caller asks for its code or stream.
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("x-api-key", apiKey);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
