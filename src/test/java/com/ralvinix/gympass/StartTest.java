/*
 * Starts MainActivity the way the other UI tests do: animations off, the full lifecycle run, then
 * two seconds of paused main-looper time so the splash has passed. save draws the window's decor
 * view into a bitmap and writes it as PNG. The tests check that a fresh install lands on setup and
 * that a finished setup with a PIN opens locked on the tabs.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: prints the screen on top past the splash and saves the window
 * as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    static MainActivity start() {
        // Animations off, as the developer setting does: the scan screen's endless pulse would
        // otherwise move the paused clock on every idle.
        ValueAnimator.setDurationScale(0f);
        // setup() takes the activity through create, start and resume, so its first screen is in
        // place.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moves the paused main looper two seconds forward so the splash finishes before the
        // caller looks at the top screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    static void save(MainActivity a, String path) throws Exception {
        View root = a.getWindow().getDecorView();
        // Each side is at least 1, because createBitmap rejects a zero width or height when the
        // window has no size yet.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void freshInstallLandsOnSetup() throws Exception {
        TestDb.fresh();
        MainActivity a = start();
        System.out.println("On top: " + a.top().getClass().getSimpleName());
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        save(a, "target/start.png");
        assertTrue(a.top() instanceof SetupScreen);
    }

    @Test
    public void setUpAppLandsOnTabsUnderThePinLock() {
        Db db = TestDb.fresh();
        db.putBool("setup_done", true);
        // The PIN is set before startup, so the app opens locked.
        Lock.set(db, "1234");
        MainActivity a = start();
        assertTrue(a.top() instanceof TabsScreen);
        assertTrue(a.isLocked());
    }
}
