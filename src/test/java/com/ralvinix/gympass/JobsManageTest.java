/*
 * Covers the management screens reached from the bottom tabs and the menu: the day log,
 * statistics, plan editing and gym settings. Data is prepared straight through Db, Checker or raw
 * SQL before MainActivity starts, and the screens are then driven with App helpers. Changes are
 * confirmed in Db and, where the screen shows them, with App.shows. Several cases set timestamps
 * relative to System.currentTimeMillis so that day boundaries and clock checks come out the same
 * each run.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Jobs 22 to 25: the check-in log, statistics, plans, gym settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class JobsManageTest {

    private Db db;


    @Test
    public void logShowsADayWithArrowsAndSummary() {
        db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 5);
        long now = System.currentTimeMillis();
        // One allowed entry yesterday and one unknown code today. So today's summary reads 0
        // allowed and 1 denied, and yesterday's reads 1 and 0.
        Checker.check(db, m.code, now - 86400000L);
        Checker.check(db, "1111111111", now);
        MainActivity a = App.start(db);
        App.click(App.s(R.string.nav_log));
        assertTrue(App.shows(App.s(R.string.log_summary, 0, 1)));
        // The member's only entry is on yesterday's page, not today's.
        assertFalse(App.shows("Ali"));
        a.navigate(MainActivity.D_SCAN);                      // the scan button
        App.type(0, m.code);
        App.click(App.s(R.string.next));
        a.onBackPressed();
        App.idle();
        // The screen reloads its rows on return, so the new scan appears and today's summary
        // becomes 1 and 1.
        assertTrue(App.shows("Ali"));                         // the new row, on coming back
        assertTrue(App.shows(App.s(R.string.log_summary, 1, 1)));
        assertTrue(App.shows(Dates.show(db.today())));
        App.clickIcon("ic_arrow_forward");                    // back a day, right to left
        assertTrue(App.shows(App.s(R.string.log_summary, 1, 0)));
        assertTrue(App.shows(Dates.show(Dates.addDays(db.today(), -1))));
    }

    @Test
    public void statsShowMonthChartBusiestAndAbsentMembers() {
        db = TestDb.fresh();
        Models.Member here = TestDb.member(db, "Ali", 5);
        Models.Member away = TestDb.member(db, "Sara", 5);
        // The member's creation time is moved 20 days back so the absent list reports 20 days
        // without a visit.
        db.getWritableDatabase().execSQL("UPDATE members SET created_at=? WHERE id=?",
                new Object[]{System.currentTimeMillis() - 20 * 86400000L, away.id});
        Checker.check(db, here.code, System.currentTimeMillis());
        MainActivity a = App.start(db);
        a.openMenu();
        App.click(App.s(R.string.stats));
        assertTrue(a.top() instanceof StatsScreen);
        // The single check-in today is the month's whole attendance, and the chart is present
        // instead of the empty notice.
        assertTrue(App.shows(App.s(R.string.attendance_total_fmt, 1)));
        assertNotNull(App.all(BarChartView.class).get(0));
        assertFalse(App.shows(App.s(R.string.no_data)));
        assertTrue(App.shows(App.s(R.string.never_visited_fmt, 20)));
        // The bring-back message is sent as WhatsApp text naming the absent member.
        App.click(App.s(R.string.bring_back));
        App.click(App.s(R.string.ok));
        Intent wa = App.started(a);
        assertTrue(wa.getData().getQueryParameter("text").contains("Sara"));
    }

    @Test
    public void plansAreAddedEditedAndOnlyUnusedOnesDeleted() {
        db = TestDb.fresh();
        MainActivity a = App.start(db);
        a.openMenu();
        App.click(App.s(R.string.nav_plans));
        App.click(App.s(R.string.add_plan));
        App.type(0, "Morning");
        // Field 0 is the name, field 1 the monthly entries and field 2 the price. The later edit
        // of field 1 to 16 shows up as monthlyEntries.
        App.type(1, "12");
        App.type(2, "15000");
        App.click("3");
        App.click(App.s(R.string.save));
        // Index 3 is the new plan, listed after the three plans already present in a fresh
        // database.
        Models.Plan p = db.plans(false).get(3);
        assertEquals("Morning", p.name);
        assertEquals(3, p.daysPerWeek);
        assertEquals(15000, p.price, 0.001);
        assertTrue(App.shows("Morning"));
        App.click("Morning");
        App.type(1, "16");
        App.click(App.s(R.string.save));
        assertEquals(16, db.plan(p.id).monthlyEntries);
        Models.Member m = TestDb.member(db, "Ali", 5);
        m.planId = p.id;
        db.saveMember(m);
        App.click("Morning");
        App.click(App.s(R.string.delete_plan));
        App.click(App.s(R.string.delete));
        assertNotNull(db.plan(p.id));                          // in use
        // Removing every member directly in SQL leaves the plan unused, so the same delete now
        // succeeds.
        db.getWritableDatabase().execSQL("DELETE FROM members");
        App.click(App.s(R.string.delete_plan));
        App.click(App.s(R.string.delete));
        assertEquals(null, db.plan(p.id));
        App.click(App.s(R.string.plan_normal));
        assertFalse(App.shows(App.s(R.string.delete_plan)));   // built-ins stay
    }

    @Test
    public void gymSettingsSaveTheirRows() {
        db = TestDb.fresh();
        db.put("gym_name", "Iron Gym");
        // last_seen_ts is set an hour in the future, so the clock looks behind until the clock
        // check is confirmed.
        db.putLong("last_seen_ts", System.currentTimeMillis() + 3600000L);
        MainActivity a = App.start(db);
        a.openMenu();
        App.click(App.s(R.string.menu_gym_settings));
        assertTrue(a.top() instanceof GymSettingsScreen);
        App.click(App.s(R.string.country_code));
        // The "+" is dropped, and only digits are stored.
        App.type(0, "+964");
        App.click(App.s(R.string.ok));
        assertEquals("964", db.get("country_code", ""));
        App.click(App.s(R.string.manual_limit));
        App.click("5");
        // 3 is passed as the default when reading manual_limit, so a stored 5 shows the choice was
        // saved.
        assertEquals(5, db.getInt("manual_limit", 3));
        App.click(App.s(R.string.clock_check));
        App.click(App.s(R.string.clock_ok));
        assertFalse(Checker.clockWarn(db, System.currentTimeMillis()));
        App.click(App.s(R.string.guest_keep_last));
        // Each toggle defaults to true when unset, so one click must store false.
        assertFalse(db.getBool("guest_keep_last", true));
        App.click(App.s(R.string.print_cut));
        assertFalse(PrintCfg.cut(db));
        App.click(App.s(R.string.backup_remind));
        assertFalse(db.getBool("backup_remind", true));
        assertTrue(App.shows(App.s(R.string.pin_enable)));
        App.click(App.s(R.string.edit_identity));
        assertTrue(a.top() instanceof SetupScreen);
    }
}
