/*
 * Gives every test a fresh REST server and fresh app storage, plus helpers that act as users and
 * wait for the app. Each test holds a cross-process file lock on the port from startServer to
 * stopServer. signUp goes through the app's own connections and records each user's token in
 * tokens, which signIn and callAs read, so a user must come from signUp in the same test before
 * either of them is used. Connections report on the main looper, so call, nextStarted and dialog
 * all poll through waitFor, which idles it; waitForConnections also reads the connection executor
 * by reflection.
 */
package com.welmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionCrearApi;
import com.welmeria.app.connection.ConnectionImage;
import com.welmeria.app.connection.ConnectionLogin;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.model.BodyCrearApi;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.ResponseCrearApi;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.ResponseMenu;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.ConnectionConstants;
import com.welmeria.server.RestServer;
import com.welmelio.connection.manager.ConnectionManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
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
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Runs the app under Robolectric against a fresh REST server on the port that R.array.urls names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WelmeriaTestBase {

    protected static final int PORT = 8321;
    /**
     * Opened once per JVM and never closed, so every test in the run locks the same channel.
     */
    private static FileChannel portFile;
    private FileLock portLock;

    protected RestServer server;
    /**
     * Maps a user's hash to the access token from their sign-up or login; it is per test instance
     * because the field is not static.
     */
    private final Map<String, String> tokens = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // The lock is taken before the server binds the port, and it is released only after the
        // server stops.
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
        // Stopping before releasing hands the port over free to the next holder of the lock.
        server.stop();
        portLock.release();
    }

    /** Test runs of other builds on this machine take turns on the server's port. */
    private static synchronized FileLock lockPort() throws Exception {
        if (portFile == null) {
            portFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "welmeria-" + PORT + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        }
        // FileChannel.lock blocks until no other process holds a lock on the file, which is what
        // makes the runs take turns.
        return portFile.lock();
    }

    /**
     * Signs a user up through the app's own connections (API key, registration and, for a
     * confirmed e-mail, confirming it on the server and logging in again) and signs them in.
     */
    protected User signUp(String email, boolean confirmed) {
        Context app = RuntimeEnvironment.getApplication();
        // Storage is reset for each test, so the API key is created on the first sign-up of a test
        // and later sign-ups reuse it.
        if (Common.getStorage().getString("storageApiKey", null) == null) {
            BodyCrearApi body = new BodyCrearApi();
            body.setUnique("test-device");
            Reply key = new Reply();
            Common.getStorage().putString("storageApiKey",
                    ((ResponseCrearApi) call(new ConnectionCrearApi(app, null, key).setBody(body), key)).getApiKey());
        }
        // Every user gets the same password, and the same body is reused for the login after
        // confirmation.
        BodyLogin body = new BodyLogin(email, "secret1", "es", null);
        Reply reply = new Reply();
        ResponseLogin login = (ResponseLogin) call(new ConnectionRegister(app, null, reply).setBody(body), reply);
        // The register answer comes before the confirmation, so a second login is made to get the
        // login answer from after it.
        if (confirmed) {
            server.confirmEmail(email);
            reply = new Reply();
            login = (ResponseLogin) call(new ConnectionLogin(app, null, reply).setBody(body), reply);
        }
        // A failed connection makes call return null, which fails here with the e-mail in the
        // message.
        assertNotNull("the sign-up of " + email, login);
        tokens.put(login.getUser().getHash(), login.getEncode());
        // Each signUp leaves the new user signed in, replacing any earlier one; tests switch users
        // back with signIn.
        signIn(login.getUser());
        return login.getUser();
    }

    /** signUp(email, false) with a username set on the server, as the profile step sets it. */
    protected User register(String email, String username) {
        User user = signUp(email, false);
        // The server's answer to the PUT is parsed as the updated user and signed in again, so
        // that storageUserEntity carries the username.
        user = new Gson().fromJson(callAs(user, "PUT", "users/" + user.getHash(), "{\"username\":\"" + username + "\"}"), User.class);
        signIn(user);
        return user;
    }

    /**
     * Keeps that user's session as the app does after sign-in and the EULA: storageUser,
     * storageUserHash, storageUserEntity and the agreed:<token> flag.
     */
    protected void signIn(User user) {
        // A user that did not come through signUp in this test has no entry here and gets a null
        // token.
        String token = tokens.get(user.getHash());
        Common.getStorage().putString("storageUser", token);
        Common.getStorage().putString("storageUserHash", user.getHash());
        Common.getStorage().putSerializable("storageUserEntity", user);
        // The agreed flag is keyed by the token, so each user's acceptance is kept apart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("agreed:" + token, true).apply();
    }

    /**
     * Calls the server directly as that user (for state that the app under test doesn't make
     * itself, such as another member's group or position) and returns its JSON answer.
     */
    protected JsonObject callAs(User as, String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/" + path).openConnection();
            c.setRequestMethod(method);
            // The token header comes from tokens, not from the stored session, so the call acts as
            // that user whoever is signed in.
            c.setRequestProperty("x-api-key", Common.getStorage().getString("storageApiKey", ""));
            c.setRequestProperty("x-access-token", tokens.get(as.getHash()));
            if (json != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // Error answers are read from the error stream; any status of 400 or more becomes an
            // AssertionError carrying the method, path, status and body.
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new AssertionError(method + " " + path + ": " + status + " " + answer);
            // The answer must be a JSON object; for anything else getAsJsonObject throws.
            return JsonParser.parseString(answer).getAsJsonObject();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A group made on the server by that user from those fields, with these e-mails invited; its hash. */
    protected String createGroup(User by, String json, String... members) {
        String group = callAs(by, "POST", "groups", json).get("hash").getAsString();
        if (members.length > 0) {
            // For members "a@x" and "b@y" the body is [{"user":"a@x"},{"user":"b@y"}]; the length
            // check skips the call, because joining no e-mails would still produce one entry with
            // an empty user.
            callAs(by, "POST", "groups/" + group + "/attenders", "[{\"user\":\"" + String.join("\"},{\"user\":\"", members) + "\"}]");
        }
        return group;
    }

    protected JsonObject attenders(User as, String group) {
        return callAs(as, "GET", "groups/" + group + "/attenders?n=1000&p=1", null);
    }

    /** That user's groups stored as the drawer stores them. */
    protected void storeDrawer(User user) {
        JsonObject menu = callAs(user, "GET", "groups?attender=me&schema=iamvisible,permissions", null);
        // The groups are stored under the same groups key that storeGroup in the push tests uses,
        // as ResponseMenu's group list.
        Common.getStorage().putSerializable("groups", new Gson().fromJson(menu, ResponseMenu.class).getGrupos());
    }

    /** Collects what a connection reports. */
    public static class Reply implements AbstractConnection.ConnectionListener {
        /**
         * Set only by onConnectionComplete; a completion with a null response leaves done false
         * until waitFor times out.
         */
        public Object response;
        public boolean failed;

        @Override
        public void onConnectionComplete(AbstractConnection connection) {
            response = connection.getResponse();
        }

        @Override
        public void onConnectionFail(AbstractConnection connection) {
            failed = true;
        }

        public boolean done() {
            return response != null || failed;
        }
    }

    /** Runs a connection through its listener and returns the response (null when it failed). */
    public static Object call(AbstractConnection connection, Reply reply) {
        // request only starts the connection; the listener is called from the main looper, which
        // waitFor idles, and the 15-second limit fails the test if neither callback arrives.
        connection.request();
        waitFor("a connection", reply::done);
        return reply.response;
    }

    /** A 40x30 picture in the app's cache dir. */
    protected static File picture() throws IOException {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A new TYPE_INT_RGB image is all black, and each call overwrites the same picked.png.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        return picked;
    }

    /** A picture uploaded by the app's ConnectionImage; its hash. */
    protected static String upload() throws IOException {
        // The hash is read from the response of the constructed ConnectionImage, with no listener
        // and no call.
        return new ConnectionImage(RuntimeEnvironment.getApplication(), ConnectionConstants.IMAGE,
                picture().getPath()).getResponse().getHash();
    }

    /** Runs the main looper, where the connections report, until done holds. */
    protected static void waitFor(String what, BooleanSupplier done) {
        // For example, a condition that first holds after about 120 ms returns after roughly
        // twelve idle-and-sleep rounds; one that never holds fails after 15 seconds with the given
        // name.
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
        // A last idle runs whatever the step that satisfied done posted, before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until no connection of the app is queued or running and the main looper has handled
     * what they reported, so that a reply that comes late can't undo what the test does next.
     */
    protected static void waitForConnections() {
        ThreadPoolExecutor pool = connectionPool();
        // A run whose worker thread has not started yet is neither active nor queued, but its
        // future, which the executor keeps in its own map, is not done.
        Map<?, ?> submitted = (Map<?, ?>) field(pool.getClass(), pool, "map");
        // All four must hold at once: every submitted future is done, no worker is active, nothing
        // is queued, and nothing is left on the main looper.
        waitFor("the connections", () -> submitted.keySet().stream().allMatch(f -> ((Future<?>) f).isDone())
                && pool.getActiveCount() == 0
                && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** How many connections the app has run to their end so far. */
    protected static long connectionsRun() {
        // ThreadPoolExecutor gives only an approximate count of completed tasks.
        return connectionPool().getCompletedTaskCount();
    }

    private static ThreadPoolExecutor connectionPool() {
        // ConnectionManager.instance's mExecutor is read by reflection and must be a
        // ThreadPoolExecutor, or the cast fails.
        return (ThreadPoolExecutor) field(ConnectionManager.class, ConnectionManager.instance, "mExecutor");
    }

    /** The value of a private field. */
    private static Object field(Class<?> type, Object owner, String name) {
        try {
            // getDeclaredField sees only the fields declared on that exact class, not inherited
            // ones, which is why waitForConnections passes the pool's runtime class.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the screen that the app starts next and checks its class; returns its intent. */
    protected static Intent nextStarted(Class<?> screen) {
        // A one-slot array lets the lambda hand back the intent it took; getNextStartedActivity
        // removes each intent it returns, so each wait consumes one started screen.
        Intent[] next = new Intent[1];
        waitFor("a new screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Waits for the screen that the app starts next, checks its class and starts it. */
    protected static <T extends Activity> T nextActivity(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(expected)).setup().get();
    }

    /** Waits for a dialog of that type to show its view on the screen. */
    protected static <T extends Fragment> T dialog(FragmentActivity screen, Class<T> type) {
        Fragment[] shown = new Fragment[1];
        waitFor("a dialog", () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // A fragment counts only once its view exists; when several match, the last one in
                // the fragment manager's list is returned.
                if (type.isInstance(f) && f.getView() != null) shown[0] = f;
            }
            return shown[0] != null;
        });
        return type.cast(shown[0]);
    }
}
