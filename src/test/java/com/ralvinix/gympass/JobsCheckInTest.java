/*
 * Runs the check-in paths end to end through MainActivity under a paused looper: the scanner
 * field, the camera preview, the forgotten-card search, undo, guests, trial passes and the guest
 * offer. Most tests start on the scan destination or call ScanScreen.runCheck and then idle, so
 * the ResultScreen is on top before any assertion. Private fields such as pulseAnim and camera are
 * reached by reflection to observe work the screens do on their own. Outcomes are checked on
 * screen and in Db balances and counters.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/** Jobs 5 to 11: check-in by scanner, camera and forgotten card, undo, guests, trial passes, offers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class JobsCheckInTest {

    private Db db;


    @Test
    public void scannerCodeIsCheckedAndShown() throws Exception {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        MainActivity a = App.start(db);
        a.navigate(MainActivity.D_SCAN);
        // The animator is taken from the ScanScreen on top so it can be checked after leaving.
        // Reading it later from a different screen would fail the cast.
        Field f = ScanScreen.class.getDeclaredField("pulseAnim");
        f.setAccessible(true);
        ValueAnimator pulse = (ValueAnimator) f.get(a.top());
        a.onBackPressed();                                // left at once: the halo stops pulsing
        assertFalse(pulse.isRunning());
        a.navigate(MainActivity.D_SCAN);
        App.type(0, m.code);                              // a scanner's ten digits go in by themselves
        assertTrue(a.top() instanceof ResultScreen);
        assertTrue(App.shows(App.s(R.string.allowed)));
        // The "4" shown is the balance left after one entry is taken from 5.
        assertTrue(App.shows("4"));
        assertEquals(4, db.member(m.id).balance);
        App.click(App.s(R.string.next));
        Thread.sleep(400);                                 // a second code within 350 ms is dropped
        // A code that is not ten digits does not submit itself, so Verify is pressed. It matches
        // nobody and is refused as not found.
        App.type(0, "GYM-7");
        App.click(App.s(R.string.verify));
        assertTrue(App.shows(App.s(R.string.reason_not_found)));
        App.click(App.s(R.string.next));
        // The recent scans list keeps the earlier allowed member after the refused code.
        assertTrue(App.shows(App.s(R.string.recent_scans)));
        assertTrue(App.shows("Ali"));
    }

    @Test
    public void pairPlanShowsWhoseTurnItIs() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        m.planId = db.plans(true).get(2).id;           // the built-in pair plan, with rotation
        m.partnerName = "Omar";
        db.saveMember(m);
        MainActivity a = App.start(db);
        ScanScreen.runCheck(a, m.code);
        App.idle();
        // The expected turn is computed for today with Rules.partnerIndex, so the assertions hold
        // on any day. Index 0 means the member's turn; any other index means the partner's.
        int idx = Rules.partnerIndex(db.plan(m.planId), db.today());
        assertTrue(App.shows(App.s(idx == 0 ? R.string.turn_first : R.string.turn_second)));
        assertTrue(App.shows(idx == 0 ? "Ali" : "Omar"));
    }

    @Test
    public void cameraRunsTheCheckOnTwoEqualReads() throws Exception {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        // The camera permission and a back-facing camera 0 are registered so the screen has a
        // camera to open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        MainActivity a = App.start(db);
        a.navigate(MainActivity.D_SCAN);
        App.click(App.s(R.string.camera_scan));
        CameraScanScreen cam = (CameraScanScreen) a.top();
        PreviewView preview = (PreviewView) App.all(PreviewView.class).get(0);
        SurfaceHolder holder = preview.getHolder();
        // Each callback on the fake holder is told that the surface exists.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(holder);
        // The screen opens the camera on its own thread; the host's camera is read from it.
        Field f = CameraScanScreen.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = null;
        // Polls up to 100 times, 20 ms apart (about two seconds), until the screen's thread has
        // stored the opened camera.
        for (int i = 0; i < 100 && camera == null; i++) {
            App.idle();
            Thread.sleep(20);
            camera = (Camera) f.get(cam);
        }
        assertNotNull(camera);
        // Waits for the preview to start, since the frame below is sized from the preview
        // parameters.
        for (int i = 0; i < 100 && !shadowOf(camera).isPreviewing(); i++) App.idle();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame is built to the preview's width and height so the screen decodes it exactly as
        // it would a real preview frame.
        byte[] frame = BarcodeTest.frame(m.code, size.width, size.height, false);
        shadowOf(camera).invokePreviewCallback(frame);
        App.idle();
        assertTrue(a.top() == cam);                       // one read is not enough
        shadowOf(camera).invokePreviewCallback(frame);
        App.idle();
        assertTrue(a.top() instanceof ResultScreen);
        // Two equal reads give exactly one check-in: 5 becomes 4.
        assertEquals(4, db.member(m.id).balance);
    }

    @Test
    public void forgottenCardIsEnteredByHand() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Sara Hadi", 5);
        MainActivity a = App.start(db);
        a.navigate(MainActivity.D_SCAN);
        App.click(App.s(R.string.forgot_card));
        // "Sa" narrows the search. Tapping the full name picks the member.
        App.type(0, "Sa");
        App.click("Sara Hadi");
        // Shows 0 manual entries used out of 3 this month. No manual_limit is set here, and
        // elsewhere 3 is the default read for it.
        assertTrue(App.shows(App.s(R.string.forgot_used_fmt, 0, 3)));
        App.click(App.s(R.string.manual_entry));
        App.click(App.s(R.string.confirm));
        assertTrue(a.top() instanceof ResultScreen);
        // A manual entry is counted in the month's manual total and still costs one entry from the
        // balance.
        assertEquals(1, db.manualCountInMonth(m.id, db.today()));
        assertEquals(4, db.member(m.id).balance);
    }

    @Test
    public void photoMismatchVoidsTheEntry() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        MainActivity a = App.start(db);
        ScanScreen.runCheck(a, m.code);
        App.idle();
        // A double tap: the second tap gives nothing back again.
        TextView undo = App.find(App.s(R.string.photo_mismatch));
        App.click(undo);
        App.click(undo);
        // After the undo, the result screen is gone. The balance is back at 5, not 6, and today's
        // allowed count is 0, so the second tap restored nothing more.
        assertFalse(a.top() instanceof ResultScreen);
        assertEquals(5, db.member(m.id).balance);
        assertEquals(0, db.countAllowedToday(db.today()));
    }

    @Test
    public void memberBringsAGuestWithinTheLimit() {
        db = TestDb.fresh();
        db.putInt("guest_limit", 1);
        Models.Member m = TestDb.member(db, "Ali", 5);
        MainActivity a = App.start(db);
        ScanScreen.runCheck(a, m.code);
        App.idle();
        App.click(App.s(R.string.add_guest));
        App.type(0, "Karim");
        App.click(App.s(R.string.ok));
        // Each guest costs the host one entry: 5 becomes 4 at check-in, then 3 for the guest. The
        // day then holds two entries.
        assertEquals(3, db.member(m.id).balance);
        assertEquals(1, db.guestsThisMonth(m.id, db.today()));
        assertEquals(2, db.entriesForDay(db.today()).size());
        App.click(App.s(R.string.add_guest));
        // With guest_limit at 1, the second attempt in the same month shows the limit message
        // instead of adding a guest.
        assertTrue(App.shows(App.s(R.string.guest_limit_reached, 1)));
    }

    @Test
    public void trialPassEntersOnceThatDay() {
        db = TestDb.fresh();
        MainActivity a = App.start(db);
        a.navigate(MainActivity.D_GUESTS);
        App.click(App.s(R.string.trial_guest));
        App.type(0, "Nour");
        App.click(App.s(R.string.ok));
        assertTrue(a.top() instanceof TrialCodeScreen);
        Models.Guest g = db.guestsInMonth(db.today()).get(0);
        // The trial's generated code begins with "0" and is shown on the code screen.
        assertTrue(g.code.startsWith("0"));
        assertTrue(App.shows(g.code));
        App.click(App.s(R.string.trial_enter_now));
        assertTrue(a.top() instanceof ResultScreen);
        assertTrue(App.shows(App.s(R.string.allowed)));
        a.navigate(MainActivity.D_SCAN);
        App.type(0, g.code);                              // scanned again that day
        // The trial code is refused on a second scan the same day.
        assertTrue(App.shows(App.s(R.string.denied)));
        App.click(App.s(R.string.next));
        assertTrue(App.shows("Nour"));                    // the recent scan names the guest
    }

    @Test
    public void guestsOfTheMonthGetTheOfferOnWhatsApp() {
        db = TestDb.fresh();
        db.put("gym_name", "Iron Gym");
        db.put("country_code", "964");
        Models.Member m = TestDb.member(db, "Ali", 5);
        // Two guests this month: one brought by a member, and one trial visitor who then became a
        // member with the same phone number.
        long karim = db.addGuestEntry(m, "Karim", "07701112222", System.currentTimeMillis(), db.today());
        Models.Guest joined = db.createTrial("Nour", "07703334444", db.today());
        Models.Member nour = TestDb.member(db, "Nour", 30);
        nour.phone = "07703334444";
        db.saveMember(nour);
        MainActivity a = App.start(db);
        a.navigate(MainActivity.D_GUESTS);
        // The screen's counts: two guests this month, one of whom joined.
        assertTrue(App.shows("2"));
        assertTrue(App.shows("1"));
        assertTrue(App.shows(App.s(R.string.guest_subscribed)));
        App.click(App.s(R.string.send_offer));
        App.click(App.s(R.string.ok));
        Intent wa = App.started(a);
        assertEquals("wa.me", wa.getData().getHost());
        // The country code replaces the leading zero: 07701112222 with 964 becomes 964 followed by
        // 7701112222.
        assertEquals("/9647701112222", wa.getData().getPath());
        assertTrue(wa.getData().getQueryParameter("text").contains("Karim"));
        assertTrue(wa.getData().getQueryParameter("text").contains("Iron Gym"));
        // The sent offer is recorded in the "offer" map under Db.waKey(0, guest entry id, "").
        assertNotNull(db.waMap("offer").get(Db.waKey(0, karim, "")));
    }
}
