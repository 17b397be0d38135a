/*
 * Walks the app's screens one activity at a time. start resolves the launcher intent, builds and
 * sets up that activity, and passes it to show, which prints the visible texts through the
 * recursive printTexts and saves a drawing of the decor view. After each screen the main looper is
 * idled until the app starts another activity, and the walk ends when none is started within five
 * seconds.
 */
package com.welmeria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the REST server and the manifest's launcher activity under
 * Robolectric, and follows the screens that the app opens, printing what each shows and saving a
 * PNG of it under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends WelmeriaTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int n = 1; intent != null; n++) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            show(n, screen);
            // Clearing the intent first makes the wait below the only thing that can continue the
            // walk; n numbers the screens from 1 for the printed headings and the file names.
            intent = null;
            long end = System.currentTimeMillis() + 5000;
            // Each pass idles the main looper so that posted work which starts a screen can run,
            // then takes the next started activity; the 10 ms sleep lets background threads
            // progress before the deadline.
            while (intent == null && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Thread.sleep(10);
            }
        }
    }

    private static void show(int n, Activity screen) throws Exception {
        System.out.println("== Screen " + n + ": " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // A decor view that has not been laid out has zero width or height, and
        // Bitmap.createBitmap rejects zero sizes, so such a screen gets only its printed texts.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // For example, a third screen of class SplashActivity is saved as
            // 3-SplashActivity.png; the directories are made first because FileOutputStream does
            // not create them.
            File file = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (picture: " + file.getPath() + ")");
        }
    }

    private static void printTexts(View view) {
        // A hidden view cuts off its whole subtree, since isShown is false for every descendant of
        // a view that isn't visible.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
