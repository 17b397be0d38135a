package com.welmeria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welmeria.app.util.Common;
import com.welmeria.server.RestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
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
