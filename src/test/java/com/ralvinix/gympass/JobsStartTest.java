/*
 * Walks first-run setup, the side menu and the home dashboard through the UI. Every test starts
 * from TestDb.fresh(), so no keys from another test decide which screen comes up or which banners
 * show.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** Jobs 2 to 4: first-run setup, the side menu, the home dashboard. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class JobsStartTest {

    @Test
    public void setupSavesTheGymAndShowsTheTabs() {
        Db db = TestDb.fresh();
        MainActivity a = StartTest.start();
        // Pressing start with the fields empty must leave the setup screen on top.
        App.click(App.s(R.string.start));
        assertTrue(a.top() instanceof SetupScreen);          // the name is required
        // The fields are typed by index: 0 is the gym name and 1 is the phone.
        App.type(0, "Iron Gym");
        App.type(1, "07700000000");
        App.click(App.s(R.string.start));
        assertEquals("Iron Gym", db.get("gym_name", ""));
        assertEquals("07700000000", db.get("gym_phone", ""));
        assertTrue(db.getBool("setup_done", false));
        assertTrue(a.top() instanceof TabsScreen);
    }

    @Test
    public void sideMenuListsEveryDestinationAndGoesThere() {
        // setup_done lets the app open straight on the tabs.
        TestDb.fresh().putBool("setup_done", true);
        MainActivity a = StartTest.start();
        App.click(App.s(R.string.nav_more));
        assertTrue(a.menu.isOpen());
        int[] labels = {R.string.nav_home, R.string.nav_scan, R.string.nav_members, R.string.guests,
                R.string.menu_expiring, R.string.nav_log, R.string.nav_plans, R.string.stats,
                R.string.menu_gym_settings, R.string.menu_app_settings, R.string.help_title,
                R.string.help_support_title};
        // The label is passed as the failure message, so a failing assertion names the missing
        // entry.
        for (int l : labels) assertTrue(App.s(l), App.shows(App.s(l)));
        App.click(App.s(R.string.nav_plans));
        // Choosing a destination also closes the menu.
        assertFalse(a.menu.isOpen());
        assertEquals(MainActivity.D_PLANS, a.currentDest());
        a.openMenu();
        App.click(App.s(R.string.stats));
        assertEquals(MainActivity.D_STATS, a.currentDest());
    }

    @Test
    public void homeShowsTodayActiveIncomeBehindThePinAndBanners() {
        Db db = TestDb.fresh();
        db.putBool("setup_done", true);
        Models.Member m = TestDb.member(db, "Ali", 30);
        // An end date two days away makes the member "ending soon", since RulesTest shows three
        // days ahead still counts as soon.
        m.endDate = Dates.addDays(db.today(), 2);
        db.saveMember(m);
        db.addPayment(m.id, m.planId, 25000, db.today(), "new", "");
        // A backup base eight days in the past is expected to bring up the backup banner.
        db.putLong("backup_base", System.currentTimeMillis() - 8 * 86400000L);
        // One check-in, so today's count on the dashboard is not zero.
        Checker.check(db, m.code, System.currentTimeMillis());
        // last_seen is one hour in the future, so the current time looks as if the clock went
        // back, which brings up the clock warning.
        db.putLong("last_seen_ts", System.currentTimeMillis() + 3600000L);
        MainActivity a = StartTest.start();
        assertTrue(App.shows(App.s(R.string.clock_warn)));
        assertTrue(App.shows(App.s(R.string.backup_banner)));
        assertTrue(App.shows(App.s(R.string.stat_today)));
        assertTrue(App.shows("Ali"));                          // ending soon
        assertTrue(App.shows(Money.dinar(a, 25000)));
        // The PIN is set after startup; selecting the home tab again redraws it with the income
        // hidden behind dots.
        Lock.set(db, "1234");
        a.tabs.select(0, true);
        App.idle();
        assertFalse(App.shows(Money.dinar(a, 25000)));
        assertTrue(App.shows("••••"));
    }
}
