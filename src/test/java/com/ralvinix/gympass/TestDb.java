/*
 * Gives each test a new Db by closing and clearing the single instance that Db.get caches, then
 * asking Db.get for a new one. member saves a ready member on the first built-in plan. Tests call
 * fresh() before anything else touches Db, or they would share the last test's instance.
 */
package com.ralvinix.gympass;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** A clean database for each test: Db.get keeps one instance per process. */
final class TestDb {
    private TestDb() {}

    static Db fresh() {
        try {
            // inst is the private static field where Db.get keeps its instance; reflection resets
            // it.
            Field f = Db.class.getDeclaredField("inst");
            f.setAccessible(true);
            Db old = (Db) f.get(null);
            // The old instance is closed before being dropped, so its connection does not stay
            // open.
            if (old != null) old.close();
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of reusing the old
            // instance.
            throw new AssertionError(e);
        }
        return Db.get(RuntimeEnvironment.getApplication());
    }

    /** Saves a member on the first built-in plan (normal), valid for a month from today. */
    static Models.Member member(Db db, String name, int balance) {
        Models.Member m = new Models.Member();
        m.name = name;
        m.phone = "07701234567";
        // A unique code, so several members can be saved in one test.
        m.code = db.newUniqueCode();
        m.planId = db.plans(true).get(0).id;
        m.startDate = db.today();
        m.endDate = Dates.addDays(db.today(), 30);
        m.balance = balance;
        // A quota of 30 alongside the caller's balance.
        m.quota = 30;
        db.saveMember(m);
        return m;
    }
}
