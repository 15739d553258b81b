/*
 * Goes through the members area as a user would: the list with search and status filter, the add
 * and edit forms, the profile and its overflow actions, and the PIN-guarded expiring list.
 * profile() starts the app and opens a member from the members tab, and menu() runs one overflow
 * action. Together they give later steps a MemberDetailScreen on top. Native graphics mode lets a
 * real bitmap be made and compressed to JPEG for the photo capture. Results are checked in Db and
 * on screen after each action.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;
import java.util.List;

/** Jobs 12 to 21: the members list, adding, editing, the profile and its actions, reminders. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsMembersTest {

    private Db db;


    /** Opens a member's profile from the members tab, as a user does. */
    private MainActivity profile(Models.Member m) {
        MainActivity a = App.start(db);
        App.click(App.s(R.string.nav_members));
        App.click(m.name);
        assertTrue(a.top() instanceof MemberDetailScreen);
        return a;
    }

    /** Opens the profile menu and runs one of its actions. */
    private void menu(int label) {
        // Opens the profile's overflow menu, then taps the item whose text is the given string
        // resource.
        App.clickIcon("ic_more");
        App.click(App.s(label));
    }

    @Test
    public void membersListSearchesAndFiltersByStatus() {
        db = TestDb.fresh();
        TestDb.member(db, "Ali Kareem", 5);
        Models.Member locked = TestDb.member(db, "Sara Hadi", 5);
        locked.status = Models.ST_LOCKED;
        db.saveMember(locked);
        App.start(db);
        App.click(App.s(R.string.nav_members));
        assertTrue(App.shows("Ali Kareem") && App.shows("Sara Hadi"));
        App.type(0, "Sara");
        assertTrue(App.shows("Sara Hadi"));
        assertFalse(App.shows("Ali Kareem"));
        // Clearing the search brings the full list back, so the filter below is tested alone.
        App.type(0, "");
        App.click(App.s(R.string.f_locked));
        assertTrue(App.shows("Sara Hadi"));
        assertFalse(App.shows("Ali Kareem"));
    }

    @Test
    public void addingAMemberOnAPairPlanWithPhotoAndPayment() throws Exception {
        db = TestDb.fresh();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = App.start(db);
        App.click(App.s(R.string.nav_members));
        a.push(new MemberEditScreen(0));                  // the list's add button
        App.idle();
        App.click(App.s(R.string.plan_pair));
        App.click(App.s(R.string.take_photo));
        Intent capture = App.started(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // An 800 by 600 JPEG is written where PhotoProvider keeps the camera output. The result
        // then comes back with no data intent.
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(PhotoProvider.fileFor(a, "cam.jpg"))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        // The import runs on a worker and deletes the capture when done.
        for (int i = 0; i < 100 && PhotoProvider.fileFor(a, "cam.jpg").exists(); i++) Thread.sleep(50);
        App.idle();
        // Form fields: 0 name, 1 phone, 3 amount paid, 4 partner name. Field 2 is left as the form
        // fills it.
        App.type(0, "Ali Kareem");
        App.type(1, "07701234567");
        App.type(3, "30000");
        App.type(4, "Omar Kareem");
        App.click(App.s(R.string.save));
        List<Models.Member> all = db.members(null, "all", db.today());
        assertEquals(1, all.size());
        Models.Member m = all.get(0);
        assertEquals("Omar Kareem", m.partnerName);
        // A generated card code is ten characters long.
        assertEquals(10, m.code.length());
        assertTrue(m.photo.length() > 0);
        // The amount entered on the form is stored as the member's first payment.
        assertEquals(30000, db.paymentsForMember(m.id).get(0).amount, 0.001);
        assertTrue(a.top() instanceof MemberDetailScreen);
        App.click(App.s(R.string.later));                 // print / share / later
        assertTrue(a.top() instanceof MemberDetailScreen);
        a.onBackPressed();
        App.idle();
        assertTrue(App.shows("Ali Kareem"));              // the list's row, not only its count
    }

    @Test
    public void editingUpdatesTheRow() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        MainActivity a = profile(m);
        menu(R.string.freeze);
        // Freezing until today + 4 covers five days, today included, so the end date moves five
        // days later.
        App.pickDate(Dates.addDays(db.today(), 4));
        App.click(App.s(R.string.confirm));
        App.clickIcon("ic_edit");
        assertTrue(a.top() instanceof MemberEditScreen);
        App.type(0, "Ali Hassan");
        // In the edit form, field 2 holds the balance.
        App.type(2, "12");
        Configuration night = new Configuration(a.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES;
        a.onConfigurationChanged(night);                  // the system turns dark: the form is built again
        App.idle();
        App.click(App.s(R.string.save));
        assertEquals("Ali Hassan", db.member(m.id).name);
        assertEquals(12, db.member(m.id).balance);
        assertEquals(Dates.addDays(m.endDate, 5), db.member(m.id).endDate);   // the freeze's days stay
        assertTrue(a.top() instanceof MemberDetailScreen);
    }

    @Test
    public void profileShowsStatusEntriesPaymentsAndCalls() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        // One payment and one check-in give the profile an active status, a balance of 4, the days
        // left, the code, the amount in dinar and a non-empty entry list.
        db.addPayment(m.id, m.planId, 25000, db.today(), "new", "");
        Checker.check(db, m.code, System.currentTimeMillis());
        MainActivity a = profile(m);
        assertTrue(App.shows(App.s(R.string.st_active)));
        assertTrue(App.shows("4"));
        assertTrue(App.shows(String.valueOf(Dates.daysLeft(db.today(), m.endDate))));
        assertTrue(App.shows(m.code));
        assertTrue(App.shows(Money.dinar(a, 25000)));
        assertFalse(App.shows(App.s(R.string.no_entries_yet)));
        assertNotNull(App.all(BarcodeView.class).get(0));
        App.click(App.s(R.string.phone));
        // The phone row opens the dialer with the member's number rather than calling it directly.
        Intent dial = App.started(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:07701234567", dial.getDataString());
    }

    @Test
    public void renewingStartsANewPeriodWithAPayment() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 3);
        // Ended two days ago, so the renewal must start a fresh period today instead of extending
        // the old one.
        m.endDate = Dates.addDays(db.today(), -2);
        db.saveMember(m);
        MainActivity a = profile(m);
        App.click(App.s(R.string.renew));
        assertTrue(a.top() instanceof RenewScreen);
        App.type(1, "20000");
        App.click(App.s(R.string.renew_confirm));
        Models.Member r = db.member(m.id);
        assertEquals(db.today(), r.startDate);
        // The new period runs from today to Dates.periodEnd(today), with a balance of 30 and a
        // payment of kind "renew".
        assertEquals(Dates.periodEnd(db.today()), r.endDate);
        assertEquals(30, r.balance);
        assertEquals("renew", db.paymentsForMember(m.id).get(0).kind);
        assertEquals(20000, db.paymentsForMember(m.id).get(0).amount, 0.001);
        assertTrue(a.top() instanceof MemberDetailScreen);
        assertTrue(App.shows(String.valueOf(Dates.daysLeft(db.today(), r.endDate))));
        a.onBackPressed();                                // one profile: back reaches the list
        assertTrue(a.top() instanceof TabsScreen);
    }

    @Test
    public void freezeMovesTheEndAndResumeTakesUnusedDaysBack() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        profile(m);
        menu(R.string.freeze);
        App.pickDate(Dates.addDays(db.today(), 4));
        App.click(App.s(R.string.confirm));
        // A freeze until today + 4 moves the end five days later, and a check during it is refused
        // as frozen.
        assertEquals(Dates.addDays(m.endDate, 5), db.member(m.id).endDate);
        assertEquals(Rules.FROZEN, Checker.check(db, m.code, System.currentTimeMillis()).reason);
        menu(R.string.resume);
        App.click(App.s(R.string.confirm));
        // Resuming on the freeze's first day gives back all five unused days and clears
        // freezeUntil.
        assertEquals(m.endDate, db.member(m.id).endDate);
        assertEquals("", db.member(m.id).freezeUntil);
    }

    @Test
    public void lockAndUnlockKeepTheReason() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        profile(m);
        menu(R.string.lock);
        App.type(0, "unpaid");
        App.click(App.s(R.string.ok));
        assertEquals(Models.ST_LOCKED, db.member(m.id).status);
        assertEquals("unpaid", db.member(m.id).lockReason);
        // The lock reason is stored and also shown on the profile.
        assertTrue(App.shows(App.s(R.string.lock_reason_fmt, "unpaid")));
        menu(R.string.unlock);
        App.click(App.s(R.string.confirm));
        assertEquals(Models.ST_ACTIVE, db.member(m.id).status);
    }

    @Test
    public void newCardCodeIsUnique() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        profile(m);
        menu(R.string.new_code);
        App.click(App.s(R.string.confirm));
        String code = db.member(m.id).code;
        assertFalse(code.equals(m.code));
        assertEquals(10, code.length());
        // The new code differs from the old one, is ten characters long, and resolves to the same
        // member.
        assertEquals(m.id, db.memberByCode(code).id);
    }

    @Test
    public void deleteIsSoft() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        MainActivity a = profile(m);
        menu(R.string.delete_member);
        App.click(App.s(R.string.delete));
        // The row stays, with deleted set. Its code no longer resolves, and the list shows no
        // rows.
        assertTrue(db.member(m.id).deleted);
        assertEquals(null, db.memberByCode(m.code));
        assertFalse(a.top() instanceof MemberDetailScreen);
        assertEquals(0, ((android.widget.ListView) App.all(android.widget.ListView.class).get(0)).getAdapter().getCount());
    }

    @Test
    public void expiringMembersGetAWhatsAppReminder() {
        db = TestDb.fresh();
        db.put("gym_name", "Iron Gym");
        Lock.set(db, "1234");
        // The PIN is set and the app relocked before start, so it opens on the lock screen.
        Lock.relock();
        Models.Member m = TestDb.member(db, "Ali", 5);
        m.endDate = Dates.addDays(db.today(), 2);
        db.saveMember(m);
        MainActivity a = App.start(db);
        App.unlock("1234");                                  // the lock at start
        assertFalse(a.isLocked());
        a.navigate(MainActivity.D_EXPIRING);
        assertFalse(a.top() instanceof ExpiringScreen);      // guarded by the PIN
        App.type(0, "1234");
        App.click(App.s(R.string.ok));
        assertTrue(a.top() instanceof ExpiringScreen);
        // Ending in two days puts the member on the pending list, where exactly one is counted.
        assertTrue(App.shows(App.s(R.string.expiring_pending_fmt, 1)));
        App.click(App.s(R.string.remind));
        App.click(App.s(R.string.ok));
        Intent wa = App.started(a);
        String text = wa.getData().getQueryParameter("text");
        // The reminder text names the member, the gym and the end date as Dates.show formats it.
        assertTrue(text.contains("Ali") && text.contains("Iron Gym") && text.contains(Dates.show(m.endDate)));
        assertTrue(App.shows(App.s(R.string.expiring_done_fmt, 1)));
        // Once sent, the member counts as done and the row offers a second reminder.
        assertTrue(App.shows(App.s(R.string.remind_again)));
    }
}
