/*
 * Drives the whole app through MainActivity under Robolectric with a paused looper. Because of
 * that, each test calls App.idle or App.waitFor before reading state that posted or background
 * work changes. The tests cover the PIN lock, backup to a zip, restore, the weekly backup reminder
 * alarm, app settings and the help screen. System pickers are answered by taking the intent the
 * activity started and feeding a result back through shadowOf(...).receiveResult. Results are
 * checked both on screen with App.shows and in Db, and each test makes its own fresh Db in the db
 * field.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

/** Jobs 30 to 35: the PIN lock, backup, restore, the backup reminder, app settings, help. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class JobsAppTest {

    private Db db;


    /**
     * Types into the first text field and confirms with OK. Enabling a PIN takes two calls (enter,
     * repeat). Changing it takes three (old, new, repeat). Disabling it takes one (current).
     */
    private static void pin(String p) {
        App.type(0, p);
        App.click(App.s(R.string.ok));
    }

    @Test
    public void pinIsSetChangedTurnedOffAndLocksAfterThirtySecondsAway() {
        db = TestDb.fresh();
        db.putBool("setup_done", true);
        // A duration scale of zero makes animations end at once, so dialogs and transitions settle
        // on the idle calls instead of waiting on real time.
        android.animation.ValueAnimator.setDurationScale(0f);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Idled twice so that work posted while the first pass runs also gets done before the
        // activity is used.
        App.idle(); App.idle();
        MainActivity a = c.get();
        a.navigate(MainActivity.D_GYM);
        App.click(App.s(R.string.pin_enable));
        pin("1234");
        pin("1234");
        assertTrue(Lock.check(db, "1234") && Lock.enabled(db));
        App.click(App.s(R.string.pin_change));
        pin("1234");
        pin("5678");
        pin("5678");
        assertTrue(Lock.check(db, "5678"));
        App.click(App.s(R.string.pin_disable));
        pin("5678");
        assertFalse(Lock.enabled(db));
        App.click(App.s(R.string.pin_enable));
        pin("2468");
        pin("2468");

        c.pause();
        // The activity is away for 31 seconds, one past the thirty-second limit, so resuming must
        // show the lock screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        c.resume();
        App.idle();
        assertTrue(a.isLocked());
        // Four wrong PINs leave one try. The fifth starts a 30-second wait, during which even the
        // right PIN is refused.
        for (int i = 0; i < 4; i++) App.unlock("0000");
        assertTrue(App.shows(App.s(R.string.lock_wrong, 1)));
        App.unlock("0000");
        assertTrue(App.shows(App.s(R.string.lock_wait, 30)));
        App.unlock("2468");                                  // refused while waiting
        assertTrue(a.isLocked());
    }

    /** Answers the file picker the app opened with a file of ours. */
    private static void answer(MainActivity a, String action, File f) {
        // Reads the intent the activity last started. Checking its action makes the test fail here
        // if the wrong picker opened.
        Intent pick = App.started(a);
        assertEquals(action, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void backupWritesTheDatabasePhotosAndManifest() throws Exception {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        // The photo is written under the app's files directory so that the backup stores it as the
        // entry photos/m_1.jpg.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos/m_1.jpg");
        photo.getParentFile().mkdirs();
        java.nio.file.Files.write(photo.toPath(), new byte[]{1, 2, 3});
        m.photo = photo.getPath();
        db.saveMember(m);
        MainActivity a = App.start(db);
        a.navigate(MainActivity.D_GYM);
        App.click(App.s(R.string.backup_create));
        File out = new File(a.getCacheDir(), "out.zip");
        answer(a, Intent.ACTION_CREATE_DOCUMENT, out);
        // The backup finishes asynchronously. It counts as done once backup_last holds a timestamp
        // and App.roots() is back to a single entry.
        App.waitFor(() -> db.getLong("backup_last", 0) > 0 && App.roots().size() == 1);
        try (ZipFile z = new ZipFile(out)) {
            assertNotNull(z.getEntry("gympass.db"));
            assertNotNull(z.getEntry("photos/m_1.jpg"));
            assertNotNull(z.getEntry("manifest.json"));
        }
        // A finished backup clears the due state that drives the reminder.
        assertFalse(Backup.due(db));
    }

    @Test
    public void restoreReplacesTheDataAndRestartsAtTheTabs() throws Exception {
        db = TestDb.fresh();
        TestDb.member(db, "Ali", 5);
        db.put("gym_name", "Iron Gym");
        MainActivity a = App.start(db);
        a.navigate(MainActivity.D_GYM);
        App.click(App.s(R.string.backup_create));
        File out = new File(a.getCacheDir(), "out.zip");
        answer(a, Intent.ACTION_CREATE_DOCUMENT, out);
        // Waits for the zip to be written before changing the data it must later replace.
        App.waitFor(() -> App.roots().size() == 1 && out.length() > 0);
        // Changes made after the backup: a second member and a PIN. A successful restore must
        // discard both.
        TestDb.member(db, "Sara", 5);
        Lock.set(db, "1234");
        Lock.relock();
        App.click(App.s(R.string.restore_backup));
        answer(a, Intent.ACTION_OPEN_DOCUMENT, out);
        App.waitFor(() -> App.shows(App.s(R.string.restore_go)));
        // The warning describes the backup, not the current data. It shows the gym name, one
        // member instead of the current two, and the backup time taken from backup_last in
        // dd/MM/yyyy HH:mm format.
        assertTrue(App.shows(App.s(R.string.restore_warn_msg, "Iron Gym", 1,
                new java.text.SimpleDateFormat("dd/MM/yyyy  HH:mm", java.util.Locale.US)
                        .format(new java.util.Date(db.getLong("backup_last", 0))))));
        App.click(App.s(R.string.restore_go));
        App.waitFor(() -> a.top() instanceof TabsScreen);
        // Reads through Db.get(a), the instance the activity uses after the restore, and expects
        // the single backed-up member and no PIN.
        assertEquals(1, Db.get(a).members(null, "all", db.today()).size());
        assertFalse(Lock.enabled(Db.get(a)));
    }

    @Test
    public void reminderNotifiesWeeklyWhileABackupIsDueAndRearmsAtBoot() {
        db = TestDb.fresh();
        TestDb.member(db, "Ali", 5);
        // The base is set eight days back, so more than a week has passed and a backup is due.
        db.putLong("backup_base", System.currentTimeMillis() - 8 * 86400000L);
        // The notification permission is granted so the reminder can post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        App.start(db);
        Context ctx = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Starting the app schedules the alarm. Its PendingIntent's saved intent is then delivered
        // to Reminder by hand, as if the alarm fired.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        new Reminder().onReceive(ctx, fire);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        nm.cancelAll();
        new Reminder().onReceive(ctx, fire);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());    // once a week

        // After the alarm is cancelled, only the boot broadcast can bring it back. The final
        // assertion shows it is rescheduled.
        am.cancel(alarm.operation);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        App.idle();
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void appSettingsChangeThemeSoundVibrationAndPhotoMatch() {
        db = TestDb.fresh();
        MainActivity a = App.start(db);
        a.openMenu();
        App.click(App.s(R.string.menu_app_settings));
        App.click(App.s(R.string.theme_mode));
        App.click(App.s(R.string.theme_dark));
        assertEquals("dark", db.get("theme_mode", ""));
        assertTrue(Theme.dark);
        App.click(App.s(R.string.accent_color));
        // The accent picker's swatches are clickable FrameLayouts. The first clickable one found
        // is chosen, and the test only checks that some accent was stored.
        for (android.view.View sw : App.all(android.widget.FrameLayout.class))
            if (sw.isClickable()) { App.click(sw); break; }                 // the first swatch
        assertFalse(db.get("accent", "").isEmpty());
        App.click(App.s(R.string.sound));
        App.click(App.s(R.string.vibrate));
        App.click(App.s(R.string.photo_match));
        // Each switch defaults to true when unset, so one click on each must leave all three
        // false.
        assertFalse(db.getBool("sound", true) || db.getBool("vibrate", true) || db.getBool("photo_match", true));
        assertTrue(App.shows(App.s(R.string.version_fmt, "1.0")));
        assertNotNull(App.all(ZexBadge.class).get(0));
    }

    @Test
    public void helpListsTheStepsAndSupportOpensTheSite() {
        db = TestDb.fresh();
        MainActivity a = App.start(db);
        a.openMenu();
        App.click(App.s(R.string.help_support_title));
        assertEquals(MainActivity.D_SUPPORT, a.currentDest());
        String[] steps = a.getResources().getStringArray(R.array.help_steps);
        assertTrue(App.shows("1"));
        // Each help_steps entry holds a title and a body separated by the first '|'. Both halves
        // must appear, along with the step number 1.
        assertTrue(App.shows(steps[0].substring(0, steps[0].indexOf('|'))));
        assertTrue(App.shows(steps[0].substring(steps[0].indexOf('|') + 1)));
        assertTrue(App.shows(App.s(R.string.help_version_fmt, "1.0")));
        App.click(App.s(R.string.help_site));
        assertEquals(Intent.ACTION_VIEW, App.started(a).getAction());
    }
}
