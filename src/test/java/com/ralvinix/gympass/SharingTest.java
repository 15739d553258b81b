package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;

/** Job 29: a member's card goes from the profile to the share sheet as a PNG served by PhotoProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class SharingTest {

    /** Runs the main looper until the app starts an activity (work is done on a worker thread). */
    static Intent nextStarted(MainActivity a) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(a).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void shareStartsAChooserWithThePngCard() throws Exception {
        Db db = TestDb.fresh();
        db.putBool("setup_done", true);
        Models.Member m = TestDb.member(db, "Ali", 30);
        MainActivity a = StartTest.start();
        App.click(App.s(R.string.nav_members));
        App.click("Ali");
        App.clickIcon("ic_more");
        App.click(App.s(R.string.share));
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", a.getContentResolver().getType(uri));
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertEquals(1080, BitmapFactory.decodeStream(in).getWidth());
        }
    }
}
