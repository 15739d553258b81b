/*
 * Opens a member's profile, chooses share, and follows the started chooser to its inner send
 * intent. The test then reads the streamed content URI back through the content resolver to check
 * its type and that it decodes to a PNG of the expected width.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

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

    @Test
    public void shareStartsAChooserWithThePngCard() throws Exception {
        Db db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 30);
        // App.start(db) opens the activity for this database.
        MainActivity a = App.start(db);
        App.click(App.s(R.string.nav_members));
        App.click("Ali");
        App.clickIcon("ic_more");
        App.click(App.s(R.string.share));
        // Waits until an activity start is recorded, since the share is not started at once after
        // the click.
        App.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = App.started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The MIME type is checked both on the intent and from the provider serving the URI.
        assertEquals("image/png", a.getContentResolver().getType(uri));
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // The decoded card is 1080 pixels wide.
            assertEquals(1080, BitmapFactory.decodeStream(in).getWidth());
        }
    }
}
