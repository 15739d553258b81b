/*
 * Exercises the check-in rules directly against a fresh Db, with no screen involved. Each test
 * builds members through TestDb, calls Checker.check or Checker.checkManual with an explicit
 * timestamp, and then reads balances and day counters back from Db. setUp runs before every test,
 * so each test starts from an empty database and a single base time. Adding an offset to that base
 * time stands for a second scan or the next day.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The check-in rules through Db as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class CheckerTest {
    private Db db;
    private long now;

    @Before
    public void setUp() {
        db = TestDb.fresh();
        // Captured once per test so that every check shares one clock base. Offsets such as +1000
        // ms or +86400000 ms (one day) then give repeatable relative timing.
        now = System.currentTimeMillis();
    }

    @Test
    public void validMemberIsLetInOncePerDay() {
        Models.Member m = TestDb.member(db, "Ali", 5);
        Rules.Verdict v = Checker.check(db, m.code, now);
        assertTrue(v.allowed);
        assertEquals(4, db.member(m.id).balance);
        assertEquals(1, db.countAllowedToday(db.today()));

        // A second scan one second later is refused with ALREADY_TODAY, and the balance stays at
        // 4. This shows that a refusal charges nothing.
        Rules.Verdict again = Checker.check(db, m.code, now + 1000);
        assertFalse(again.allowed);
        assertEquals(Rules.ALREADY_TODAY, again.reason);
        assertEquals(4, db.member(m.id).balance);
    }

    @Test
    public void refusalsGiveTheirReason() {
        // A ten-digit code that matches no member gives NOT_FOUND. The last assertion counts it
        // among the denials.
        assertEquals(Rules.NOT_FOUND, Checker.check(db, "1234567890", now).reason);

        Models.Member expired = TestDb.member(db, "Expired", 5);
        expired.endDate = Dates.addDays(db.today(), -1);
        db.saveMember(expired);
        assertEquals(Rules.EXPIRED, Checker.check(db, expired.code, now).reason);

        Models.Member empty = TestDb.member(db, "Empty", 0);
        assertEquals(Rules.NO_BALANCE, Checker.check(db, empty.code, now).reason);

        Models.Member frozen = TestDb.member(db, "Frozen", 5);
        db.freezeMember(frozen, db.today(), Dates.addDays(db.today(), 5));
        assertEquals(Rules.FROZEN, Checker.check(db, frozen.code, now).reason);

        Models.Member locked = TestDb.member(db, "Locked", 5);
        locked.status = Models.ST_LOCKED;
        locked.lockReason = "unpaid";
        db.saveMember(locked);
        Rules.Verdict v = Checker.check(db, locked.code, now);
        assertEquals(Rules.LOCKED, v.reason);
        assertEquals("unpaid", v.lockReason);
        // The five refusals above (not found, expired, no balance, frozen, locked) make the denied
        // count 5. So every refused check is logged, including unknown codes.
        assertEquals(5, db.countDeniedToday(db.today()));
    }

    @Test
    public void manualEntriesStopAtTheMonthlyCap() {
        // With a cap of one, the first manual entry uses the whole month's allowance. The second
        // is refused even though the balance of 4 would allow it.
        db.putInt("manual_limit", 1);
        Models.Member m = TestDb.member(db, "Sara", 5);
        assertTrue(Checker.checkManual(db, m, now).allowed);
        // Next day, inside the member's period: the rules allow, the cap refuses.
        Rules.Verdict v = Checker.checkManual(db, db.member(m.id), now + 86400000L);
        assertFalse(v.allowed);
        assertEquals(Rules.MANUAL_LIMIT, v.reason);
        assertEquals(4, db.member(m.id).balance);
    }

    @Test
    public void voidingGivesTheEntryBack() {
        Models.Member m = TestDb.member(db, "Omar", 3);
        Rules.Verdict v = Checker.check(db, m.code, now);
        // Voiding the allowed verdict puts the balance back from 2 to 3 and takes the entry out of
        // today's allowed count.
        Checker.voidAllowed(db, v, "photo");
        assertEquals(3, db.member(m.id).balance);
        assertEquals(0, db.countAllowedToday(db.today()));
    }
}
