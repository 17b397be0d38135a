package com.welmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionLogin;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.server.RestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against a fresh REST server on the port that R.array.urls names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WelmeriaTestBase {

    protected static final int PORT = 8321;
    private static FileChannel portFile;
    private FileLock portLock;

    protected RestServer server;
    private final Map<String, String> tokens = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        portLock = lockPort();
        server = RestServer.start(PORT);
        // Common keeps the Storage of the first Application it saw; each test has a new one.
        Field storage = Common.class.getDeclaredField("mStorage");
        storage.setAccessible(true);
        storage.set(null, null);
        Common.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        portLock.release();
    }

    /** Test runs of other builds on this machine take turns on the server's port. */
    private static synchronized FileLock lockPort() throws Exception {
        if (portFile == null) {
            portFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "welmeria-" + PORT + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        }
        return portFile.lock();
    }

    /**
     * Signs a user up through the app's own connections (API key, registration and, for a
     * confirmed e-mail, confirming it on the server and logging in again) and keeps the session as
     * the app does after sign-up and the EULA: storageApiKey, storageUser, storageUserHash,
     * storageUserEntity and the agreed:<token> flag.
     */
    protected User signUp(String email, boolean confirmed) {
        if (Common.getStorage().getString("storageApiKey", null) == null) {
            Object[] key = new Object[1];
            BodyCrearApi body = new BodyCrearApi();
            body.setUnique("test-device");
            new ConnectionCrearApi(RuntimeEnvironment.getApplication(), null, listener(key)).setBody(body).request();
            waitFor("an API key", () -> key[0] != null);
            Common.getStorage().putString("storageApiKey", ((ResponseCrearApi) key[0]).getApiKey());
        }
        Object[] login = new Object[1];
        BodyLogin body = new BodyLogin(email, "secret1", "es", null);
        new ConnectionRegister(RuntimeEnvironment.getApplication(), null, listener(login)).setBody(body).request();
        waitFor("the sign-up of " + email, () -> login[0] != null);
        if (confirmed) {
            server.confirmEmail(email);
            login[0] = null;
            new ConnectionLogin(RuntimeEnvironment.getApplication(), null, listener(login)).setBody(body).request();
            waitFor("the login of " + email, () -> login[0] != null);
        }
        ResponseLogin r = (ResponseLogin) login[0];
        Common.getStorage().putString("storageUser", r.getEncode());
        Common.getStorage().putString("storageUserHash", r.getUser().getHash());
        Common.getStorage().putSerializable("storageUserEntity", r.getUser());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("agreed:" + r.getEncode(), true).apply();
        tokens.put(r.getUser().getHash(), r.getEncode());
        return r.getUser();
    }

    /**
     * Calls the server directly as that user (for state that the app under test doesn't make
     * itself, such as another member's group or position) and returns its JSON answer.
     */
    protected JsonObject callAs(User as, String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("x-api-key", Common.getStorage().getString("storageApiKey", ""));
            c.setRequestProperty("x-access-token", tokens.get(as.getHash()));
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new AssertionError(method + " " + path + ": " + status + " " + answer);
            return JsonParser.parseString(answer).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A listener that puts the response (or the connection's failure) into out[0]. */
    private static AbstractConnection.ConnectionListener listener(Object[] out) {
        return new AbstractConnection.ConnectionListener() {
            @Override
            public void onConnectionComplete(AbstractConnection c) {
                out[0] = c.getResponse();
            }

            @Override
            public void onConnectionFail(AbstractConnection c) {
                throw new AssertionError("call failed: " + c.getResponseCode());
            }
        };
    }

    /** Runs the main looper, where the connections report, until done holds. */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen that the app starts next, checks its class and starts it. */
    protected static <T extends Activity> T nextActivity(Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor("a new screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }
}
