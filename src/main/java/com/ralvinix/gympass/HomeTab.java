/*
 * Builds the home dashboard from the database on each build, running every query against one day
 * string so all sections agree. From top to bottom it shows the gym bar with the date, an optional
 * clock warning and backup reminder, and a scan card that pushes the scanner. After that come
 * today's and active member counts, this month's income (masked while the income PIN applies) and
 * up to five members expiring soon. Actions that change state call reload, which re-selects tab 0,
 * and onAppResume does the same only while the tabs screen is on top.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class HomeTab extends Screen {

    @Override
    protected View build() {
        LinearLayout v = Ui.vbox(a);
        v.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        final Db db = a.db;
        final long now = System.currentTimeMillis();
        // Every count and list below is computed against this same day string.
        String today = db.today();

        TextView banner = Ui.ltr(a, Dates.show(today), 13, Theme.TEXT_DIM, false);
        banner.setLayoutParams(Ui.lpm(a, -2, -2, 8, 0, 12, 0));
        // The bar title falls back to the app name when no gym_name setting is stored; tapping the
        // bar's button opens the menu.
        v.addView(Ui.mainBar(a, db.get("gym_name", s(R.string.app_name)),
                new View.OnClickListener() {
                    @Override public void onClick(View vv) { a.openMenu(); }
                }, banner), Ui.lp(-1, -2));

        // Shown only when Checker flags the clock for the current time. Its OK button acknowledges
        // the warning through Checker and then reloads the tab.
        if (Checker.clockWarn(db, now)) {
            LinearLayout w = Ui.hbox(a);
            w.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));
            w.setBackground(Theme.fill(Theme.WARN_BG, Ui.dp(a, 16)));
            w.addView(Icons.image(a, "ic_warning", Theme.ON_WARN, 24));
            TextView wt = Ui.text(a, s(R.string.clock_warn), 13, Theme.ON_WARN, true);
            LinearLayout.LayoutParams wp = Ui.lpw(-2);
            wp.setMarginStart(Ui.dp(a, 12)); w.addView(wt, wp);
            LinearLayout okBtn = Ui.button(a, null, s(R.string.clock_ok), Ui.BTN_SECONDARY,
                    new View.OnClickListener() {
                @Override public void onClick(View x) { Checker.ackClock(db); reload(); }
            });
            okBtn.setMinimumHeight(Ui.dp(a, 48));
            w.addView(okBtn);
            v.addView(w, Ui.lpt(a, -1, -2, 16));
        }

        // Backup reminder. When Backup.start finishes, its callback replaces the whole screen
        // stack with fresh tabs rather than just reloading this tab.
        if (Backup.due(db)) {
            LinearLayout bb = Ui.hbox(a);
            bb.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));
            // Alpha 31 of 255 gives a faint accent tint, about 12 percent.
            bb.setBackground(Theme.fill(Theme.alpha(Theme.ACCENT, 31), Ui.dp(a, 16)));
            bb.addView(Icons.image(a, "ic_backup", Theme.ACCENT_TEXT, 24));
            TextView bt = Ui.text(a, s(R.string.backup_banner), 13, Theme.TEXT, true);
            LinearLayout.LayoutParams bp = Ui.lpw(-2);
            bp.setMarginStart(Ui.dp(a, 12)); bb.addView(bt, bp);
            LinearLayout backupBtn = Ui.button(a, null, s(R.string.backup_now), Ui.BTN_PRIMARY,
                    new View.OnClickListener() {
                @Override public void onClick(View x) {
                    Backup.start(a, new Runnable() { @Override public void run() {
                        a.replaceAll(new TabsScreen());
                    } });
                }
            });
            backupBtn.setMinimumHeight(Ui.dp(a, 48));
            bb.addView(backupBtn);
            v.addView(bb, Ui.lpt(a, -1, -2, 16));
        }

        LinearLayout hero = Ui.hbox(a);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24));
        hero.setBackground(Theme.rippleOver(Ui.heroBg(a, 24), Theme.ON_ACCENT, Ui.dp(a, 24)));
        hero.setClickable(true);
        hero.setMinimumHeight(Ui.dp(a, 128));
        hero.addView(Icons.badge(a, "ic_scan", Theme.ON_ACCENT, Theme.alpha(Theme.ON_ACCENT, 38), 72, 40));
        LinearLayout ht = Ui.vbox(a);
        ht.addView(Ui.text(a, s(R.string.scan_card), 24, Theme.ON_ACCENT, true));
        ht.addView(Ui.text(a, s(R.string.scan_card_sub), 13, Theme.alpha(Theme.ON_ACCENT, 208), false),
                Ui.lpt(a, -2, -2, 4));
        LinearLayout.LayoutParams hp = Ui.lpw(-2); hp.setMarginStart(Ui.dp(a, 16));
        hero.addView(ht, hp);
        // One listener is shared by the plain hero card and the artwork banner, so both push the
        // scanner the same way.
        View.OnClickListener scanClick = new View.OnClickListener() {
            @Override public void onClick(View x) { a.push(new ScanScreen()); }
        };
        hero.setOnClickListener(scanClick);
        Theme.pressable(hero);

        // Prefer the artwork banner when available; fall back to the plain hero card.
        FrameLayout banner2 = Art.hero(a, "art_home_banner", 176, 24, true);
        // The artwork variant uses fixed white text and icon, with 0xCC alpha for the subtitle and
        // 0x33 for the badge circle. It is added at a fixed 176 dp height, matching the size
        // requested from Art.hero.
        if (banner2 != null) {
            LinearLayout content = Ui.hbox(a);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(Ui.dp(a, 24), Ui.dp(a, 16),
                    Ui.dp(a, 24), Ui.dp(a, 16));
            content.addView(Icons.badge(a, "ic_scan", 0xFFFFFFFF, 0x33FFFFFF, 64, 34));
            LinearLayout bt2 = Ui.vbox(a);
            bt2.addView(Ui.text(a, s(R.string.scan_card), 24, 0xFFFFFFFF, true));
            bt2.addView(Ui.text(a, s(R.string.scan_card_sub), 13, 0xCCFFFFFF, false),
                    Ui.lpt(a, -2, -2, 4));
            LinearLayout.LayoutParams bp2 = Ui.lpw(-2);
            bp2.setMarginStart(Ui.dp(a, 14));
            content.addView(bt2, bp2);
            banner2.addView(content, new FrameLayout.LayoutParams(-1, -1));
            banner2.setClickable(true);
            banner2.setOnClickListener(scanClick);
            Theme.pressable(banner2);
            v.addView(banner2, Ui.lpt(a, -1, Ui.dp(a, 176), 16));
        } else {
            v.addView(hero, Ui.lpt(a, -1, -2, 16));
        }

        // Two stat cards separated by a 12 dp spacer: the count of allowed entries today and the
        // count of active members.
        LinearLayout stats = new LinearLayout(a);
        stats.addView(stat("ic_check_circle", db.countAllowedToday(today),
                s(R.string.stat_today), Theme.SUCCESS, 1),
                Ui.lpw(-2));
        stats.addView(Ui.space(a, 12, 1));
        stats.addView(stat("ic_group", db.countActive(today),
                s(R.string.stat_active), Theme.ACCENT_TEXT, 3),
                Ui.lpw(-2));
        v.addView(stats, Ui.lpt(a, -1, -2, 16));

        LinearLayout inc = Ui.hbox(a);
        Theme.card(a, inc, 16);
        inc.setPadding(Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16));
        inc.addView(Icons.image(a, "ic_payments", Theme.SUCCESS, 24));
        TextView incTitle = Ui.text(a, s(R.string.income_month), 14, Theme.TEXT_DIM, false);
        LinearLayout.LayoutParams itp = Ui.lpw(-2);
        itp.setMarginStart(Ui.dp(a, 12)); inc.addView(incTitle, itp);
        // While the income PIN is in force, the amount is replaced by a mask and an eye icon.
        // Tapping the card goes through Lock.guard, whose callback re-selects tab 0.
        if (Lock.protectedNow(db, "pin_income")) {
            inc.addView(Ui.text(a, "••••", 16, Theme.TEXT, true));
            ImageView eye = Icons.image(a, "ic_visibility", Theme.TEXT_DIM, 22);
            LinearLayout.LayoutParams ep = Ui.lp(Ui.dp(a, 22), Ui.dp(a, 22));
            ep.setMarginStart(Ui.dp(a, 10)); inc.addView(eye, ep);
            inc.setClickable(true);
            inc.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    Lock.guard(a, "pin_income", new Runnable() {
                        @Override public void run() {
                            if (a.tabs != null) a.tabs.select(0, true);
                        }
                    });
                }
            });
        } else {
            inc.addView(Ui.text(a, Money.dinar(a, db.incomeInMonth(today)), 16, Theme.TEXT, true));
        }
        v.addView(inc, Ui.lpt(a, -1, -2, 12));

        // Members in the soon filter as of today. Only the first five are drawn, and the View all
        // button appears only when more than five exist.
        List<Models.Member> soon = db.members(null, "soon", today);
        LinearLayout srow = Ui.hbox(a);
        srow.addView(Ui.section(a, s(R.string.expiring_soon)), Ui.lpw(-2));
        if (soon.size() > 5) {
            srow.addView(Ui.button(a, null, s(R.string.view_all), Ui.BTN_OUTLINE,
                    new View.OnClickListener() {
                // Sets the soon filter on the members tab before selecting it. The cast requires
                // tab(1) to be a MembersTab and throws otherwise.
                @Override public void onClick(View x) {
                    ((MembersTab) a.tabs.tab(1)).setFilter("soon");
                    a.tabs.select(1, false);
                }
            }));
        }
        v.addView(srow, Ui.lpt(a, -1, -2, 24));

        if (!soon.isEmpty()) {
            // With seven expiring members, lim is 5 and the other two are reachable only through
            // View all.
            int lim = Math.min(5, soon.size());
            for (int i = 0; i < lim; i++) {
                v.addView(MembersTab.memberRow(a, soon.get(i), today), Ui.lpt(a, -1, -2, 8));
            }
        } else {
            // An empty list gets a centered placeholder card instead of rows.
            LinearLayout empty = Ui.card(a);
            empty.setGravity(Gravity.CENTER);
            empty.addView(Ui.text(a, s(R.string.no_expiring), 14, Theme.TEXT_DIM, false));
            v.addView(empty, Ui.lpt(a, -1, -2, 8));
        }

        return Ui.scroll(a, v);
    }

    /**
     * Builds one stat card: a tinted icon, the number in large left-to-right text, then the label.
     */
    private View stat(String icon, int n, String label, int tone, int mode) {
        LinearLayout c = Ui.card(a);
        c.addView(Icons.image(a, icon, tone, 24));
        c.addView(Ui.ltr(a, String.valueOf(n), 30, Theme.TEXT, true),
                Ui.lpt(a, -2, -2, 8));
        c.addView(Ui.text(a, label, 13, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
        return c;
    }

    /**
     * Rebuilds the whole view immediately and records the theme version it was built with.
     */
    @Override public void refresh() { view = build(); builtVer = Theme.version; }

    private void reload() {
        if (a.tabs != null) a.tabs.select(0, true);
    }

    /**
     * Reloads only while the tabs container is the top screen, so a resume underneath a pushed
     * screen such as the scanner leaves the tab alone.
     */
    @Override public void onAppResume() {
        if (a.top() == a.tabs) reload();
    }
}
