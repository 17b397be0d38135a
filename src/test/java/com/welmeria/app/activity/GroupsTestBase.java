package com.welmeria.app.activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.ResponseMenu;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Users and groups made by HTTP on the test's server, and a user signed in on the app as
 * registration leaves it (API key, token, user hash and entity, the drawer's stored groups).
 */
public abstract class GroupsTestBase extends WelmeriaTestBase {

    protected String apiKey;

    @Before
    public void createApiKey() {
        apiKey = call(null, "POST", "apikeys/", "{\"unique\":\"test-device\"}").get("apiKey").getAsString();
    }

    /** Registers a user; the answer holds the token ("encode") and the user. */
    protected JsonObject register(String email, String username) {
        JsonObject session = call(null, "POST", "users/",
                "{\"email\":\"" + email + "\",\"password\":\"secret1\"}");
        String hash = user(session).get("hash").getAsString();
        session.add("user", call(token(session), "PUT", "users/" + hash, "{\"username\":\"" + username + "\"}"));
        return session;
    }

    protected static String token(JsonObject session) {
        return session.get("encode").getAsString();
    }

    protected static JsonObject user(JsonObject session) {
        return session.getAsJsonObject("user");
    }

    protected static String hash(JsonObject session) {
        return user(session).get("hash").getAsString();
    }

    /** What the app keeps after signing in. */
    protected void signIn(JsonObject session) {
        Common.getStorage().putString("storageApiKey", apiKey);
        Common.getStorage().putString("storageUser", token(session));
        Common.getStorage().putString("storageUserHash", hash(session));
        Common.getStorage().putSerializable("storageUserEntity", new Gson().fromJson(user(session), User.class));
    }

    /** The signed-in user's groups stored as the drawer stores them. */
    protected void storeDrawer(JsonObject session) {
        JsonObject menu = call(token(session), "GET", "groups?attender=me&schema=iamvisible,permissions", null);
        Common.getStorage().putSerializable("groups", new Gson().fromJson(menu, ResponseMenu.class).getGrupos());
    }

    /** A group made by that user; body holds its fields. Answers its hash. */
    protected String createGroup(JsonObject session, String body) {
        return call(token(session), "POST", "groups/", body).get("hash").getAsString();
    }

    protected JsonObject attenders(JsonObject session, String group) {
        return call(token(session), "GET", "groups/" + group + "/attenders?n=1000&p=1", null);
    }

    /** One call to the server; a refused call fails the test. */
    protected JsonObject call(String token, String method, String path, String body) {
        try {
            return request(token, method, path, body);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonObject request(String token, String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-api-key", apiKey == null ? "" : apiKey);
        if (token != null) c.setRequestProperty("x-access-token", token);
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError(method + " " + path + " answered " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
