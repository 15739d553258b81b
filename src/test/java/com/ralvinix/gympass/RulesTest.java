/*
 * Tests the rules that the job tests depend on, mostly as direct calls with hand-built members and
 * plans and a fixed day. This covers entry rules, partner rotation, status, dates, money, phone
 * numbers, trials and the clock warning, freezes, guest conversion, backup checks and the PIN.
 * Helpers build unsaved members, plans and zip archives.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules, branches and error paths the jobs rest on, beyond what the job tests walk. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * An unsaved member with a ten-digit code; only the balance and the end date vary between
     * calls.
     */
    private static Models.Member member(int balance, String end) {
        Models.Member m = new Models.Member();
        m.code = "1234567890";
        m.balance = balance;
        m.endDate = end;
        return m;
    }

    /**
     * A plan with only the fields the entry rules read.
     */
    private static Models.Plan plan(String type, boolean rest, int perWeek, boolean rotation) {
        Models.Plan p = new Models.Plan();
        p.type = type;
        p.restDay = rest;
        p.daysPerWeek = perWeek;
        p.rotation = rotation;
        return p;
    }

    @Test
    public void restDayWeekLimitAndPrecedence() {
        String today = "2026-12-15";
        Models.Member m = member(5, "2026-12-31");
        // The fifth argument is the last visit day: a visit yesterday on a rest-day plan is
        // refused, and a visit two days back, next line, is allowed.
        assertEquals(Rules.REST_DAY, Rules.evaluate(m, plan("daily", true, 0, false), today, 0, "2026-12-14", 0).reason);
        assertTrue(Rules.evaluate(m, plan("daily", true, 0, false), today, 0, "2026-12-13", 0).allowed);
        // The last argument is this week's visit count: 3 of 3 allowed days is refused, and 2 is
        // let in.
        assertEquals(Rules.WEEK_LIMIT, Rules.evaluate(m, plan("custom", false, 3, false), today, 0, null, 3).reason);
        assertTrue(Rules.evaluate(m, plan("custom", false, 3, false), today, 0, null, 2).allowed);
        // a freeze that starts tomorrow does not stop today's entry; a lock wins over a freeze
        m.freezeFrom = "2026-12-16";
        m.freezeUntil = "2026-12-20";
        // With no plan, a freeze that starts tomorrow leaves today's entry allowed.
        assertTrue(Rules.evaluate(m, null, today, 0, null, 0).allowed);
        // The freeze start is cleared before the lock is set.
        m.freezeFrom = "";
        m.status = Models.ST_LOCKED;
        assertEquals(Rules.LOCKED, Rules.evaluate(m, null, today, 0, null, 0).reason);
        // the last valid day is flagged
        assertTrue(Rules.evaluate(member(5, today), null, today, 0, null, 0).lastDay);
    }

    @Test
    public void pairRotationAlternatesByDayOfMonth() {
        Models.Plan pair = plan("pair", false, 0, true);
        // Rotation follows the day of the month: the 1st gives partner 0 and the 2nd gives partner
        // 1.
        assertEquals(0, Rules.partnerIndex(pair, "2026-12-01"));
        assertEquals(1, Rules.partnerIndex(pair, "2026-12-02"));
        // -1 when rotation is off or the plan type is not "pair".
        assertEquals(-1, Rules.partnerIndex(plan("pair", false, 0, false), "2026-12-02"));
        assertEquals(-1, Rules.partnerIndex(plan("normal", false, 0, true), "2026-12-02"));
    }

    @Test
    public void statusAndSoonFollowDatesAndBalance() {
        // An end date before today makes the member expired, and so does a zero balance even when
        // the end date is still ahead.
        assertEquals(Models.ST_EXPIRED, Rules.effectiveStatus(member(5, "2026-12-14"), "2026-12-15"));
        assertEquals(Models.ST_EXPIRED, Rules.effectiveStatus(member(0, "2026-12-31"), "2026-12-15"));
        // With today as the base, an end three days away is soon and four days is not; a balance
        // of 3 is soon even with a far end date.
        assertTrue(Db.isSoon(member(20, "2026-12-18"), "2026-12-15"));
        assertTrue(Db.isSoon(member(3, "2027-01-31"), "2026-12-15"));
        assertFalse(Db.isSoon(member(20, "2026-12-19"), "2026-12-15"));
    }

    @Test
    public void datesCountBusinessDaysPeriodsAndWeeks() {
        // Subtracting the zone offset at the epoch and adding 30 minutes gives half past midnight
        // local time on the epoch's first day.
        long halfPastMidnight = java.util.TimeZone.getDefault().getOffset(0) * -1L + 30 * 60000L;
        // With 4 as the second argument, half past midnight still belongs to the previous business
        // day.
        assertEquals("1969-12-31", Dates.businessDay(halfPastMidnight, 4));
        // A period ends one day before the same day of the next month: starting on the 28th gives
        // the 27th, and starting on the 1st gives the last day of the same month.
        assertEquals("2026-02-27", Dates.periodEnd("2026-01-28"));
        assertEquals("2026-12-31", Dates.periodEnd("2026-12-01"));
        // Counting back from a Tuesday to the preceding Saturday goes three days back.
        assertEquals("2026-12-12", Dates.weekStart("2026-12-15", 7));     // Saturday start
        // The result is negative once the end day is before the reference day.
        assertEquals(-3, Dates.daysLeft("2026-12-15", "2026-12-12"));
        // A string without a day shows as empty.
        assertEquals("", Dates.show("2026-12"));
    }

    @Test
    public void moneyAndPhoneNumbers() {
        // The value is rounded to two decimals, and ".00" is dropped: 2499.996 becomes 2500.00,
        // shown as "2,500", while 12.5 keeps "12.50".
        assertEquals("2,500", Money.num(2499.996));
        assertEquals("12.50", Money.num(12.5));
        // Input is trimmed and a comma is read as the decimal point; text that is not a number
        // gives 0.
        assertEquals(12.5, Money.parse(" 12,5 "), 0.0001);
        assertEquals(0, Money.parse("abc"), 0.0001);
        Db db = TestDb.fresh();
        db.put("country_code", "964");
        // A leading 0 is replaced by the saved country code, a leading "00" is stripped, a "+" is
        // dropped, and spaces are removed throughout.
        assertEquals("9647701112222", Wa.intl(db, "0770 111 2222"));
        assertEquals("447700", Wa.intl(db, "0044 7700"));
        assertEquals("15551234", Wa.intl(db, "+1 555 1234"));
        assertEquals("Hi Ali at Iron on 01/01", Wa.fill("Hi {name} at {gym} on {date}", "Ali", "Iron", "01/01"));
    }

    @Test
    public void trialPassesExpireAndTheClockWarnsWhenItGoesBack() {
        Db db = TestDb.fresh();
        long now = System.currentTimeMillis();
        // The trial pass was valid only until yesterday.
        Models.Guest g = db.createTrial("Nour", "", Dates.addDays(db.today(), -1));
        assertEquals(Rules.TRIAL_EXPIRED, Checker.check(db, g.code, now).reason);
        // After the last-seen time is recorded, a clock one minute behind gives no warning, three
        // minutes behind does, and check carries the flag even for an unknown code.
        Checker.touchSeen(db, now);
        assertFalse(Checker.clockWarn(db, now - 60000L));
        assertTrue(Checker.clockWarn(db, now - 180000L));
        assertTrue(Checker.check(db, "x", now - 180000L).clockWarn);
    }

    @Test
    public void plansInUseOrBuiltInAreKeptAndFreezeArithmetic() {
        Db db = TestDb.fresh();
        // The first built-in plan cannot be deleted.
        assertFalse(db.deletePlan(db.plans(true).get(0).id));
        Models.Member m = TestDb.member(db, "Ali", 5);
        String today = db.today();
        String end = m.endDate;
        // a freeze that has not started yet is refunded whole on resume
        db.freezeMember(m, Dates.addDays(today, 2), Dates.addDays(today, 4));
        assertEquals(Dates.addDays(end, 3), db.member(m.id).endDate);
        // Resuming today, before the freeze started, gives back all three days.
        db.resumeMember(db.member(m.id), today);
        assertEquals(end, db.member(m.id).endDate);
    }

    @Test
    public void guestsJoinOnlyByALaterMembership() {
        Db db = TestDb.fresh();
        Models.Guest g = db.createTrial("Nour", "+964 770 333 4444", db.today());
        Models.Member before = TestDb.member(db, "Old", 5);
        before.phone = "07703334444";
        // The member has the guest's number in local form and was created one second before the
        // trial, so it does not count as joining.
        db.getWritableDatabase().execSQL("UPDATE members SET phone=?, created_at=? WHERE id=?",
                new Object[]{before.phone, g.ts - 1000, before.id});
        assertFalse(db.guestJoined(g));
        // Moving the creation time to one second after the trial makes the guest count as joined.
        db.getWritableDatabase().execSQL("UPDATE members SET created_at=? WHERE id=?", new Object[]{g.ts + 1000, before.id});
        assertTrue(db.guestJoined(g));
    }

    /**
     * Builds an archive whose database entry is not a real database, plus an optional manifest
     * whose HASH placeholder is replaced by dbHash.
     */
    private static File zip(String manifest, String dbHash) throws Exception {
        File f = File.createTempFile("backup", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("gympass.db"));
            z.write("not a database".getBytes());
            z.closeEntry();
            if (manifest != null) {
                z.putNextEntry(new ZipEntry("manifest.json"));
                z.write(manifest.replace("HASH", dbHash).getBytes());
                z.closeEntry();
            }
        }
        return f;
    }

    /**
     * Returns 0 when verify accepts the archive, otherwise the string resource carried by the
     * refusal; a cache subfolder serves as the work directory.
     */
    private static int refusal(File f) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x");
        try {
            Backup.verify(f, dir);
            return 0;
        } catch (Backup.BackupEx e) {
            return e.res;
        }
    }

    @Test
    public void restoreRefusesForeignNewerAndDamagedArchives() throws Exception {
        // A manifest that names this app and format 1; its file hash is filled in per case.
        String ok = "{\"app\":\"com.ralvinix.gympass\",\"format\":1,\"dbVersion\":4,\"files\":{\"gympass.db\":\"HASH\"}}";
        String hash = "3ed6b2b1b4e9d06cba3dc8ca5ee1fc3ad1d7b2c9d0bd0fa5e9c1d0d6e8cb6e9b";
        // An archive with no manifest is treated as coming from another app.
        assertEquals(R.string.restore_wrong_app, refusal(zip(null, hash)));
        assertEquals(R.string.restore_wrong_app, refusal(zip(ok.replace("com.ralvinix.gympass", "other"), hash)));
        // A higher format number is refused as newer than this app.
        assertEquals(R.string.restore_newer, refusal(zip(ok.replace("\"format\":1", "\"format\":2"), hash)));
        assertEquals(R.string.restore_invalid, refusal(zip(ok, hash)));           // hash differs
    }

    @Test
    public void pinMustBeFourToSixDigitsAndOnlyTheRightOneOpens() {
        // Four to six characters, all digits.
        assertTrue(Lock.valid("1234") && Lock.valid("123456"));
        assertFalse(Lock.valid("123") || Lock.valid("1234567") || Lock.valid("12a4"));
        Db db = TestDb.fresh();
        Lock.set(db, "1234");
        assertFalse(Lock.check(db, "4321"));
        assertTrue(Lock.check(db, "1234"));
        // After relock, the key pin_income counts as protected until it is set to false.
        Lock.relock();
        assertTrue(Lock.protectedNow(db, "pin_income"));
        db.putBool("pin_income", false);
        assertFalse(Lock.protectedNow(db, "pin_income"));
    }
}
