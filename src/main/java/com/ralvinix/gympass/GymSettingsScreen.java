/*
 * Builds the gym settings screen as section cards covering identity, entry rules, guests,
 * printing, PIN security, and backup. Each row reads its current value from Db while the screen is
 * built. Choices write the new value and then call reload, which saves the scroll offset and calls
 * a.refreshTop(). The next build restores that offset on the new ScrollView. Toggle rows only
 * write their key, with no reload. The values stored here are read elsewhere; for example,
 * Guests.addFlow uses guest_limit and guest_keep_last.
 */
package com.ralvinix.gympass;

import android.Manifest;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Locale;

public class GymSettingsScreen extends Screen {
    /**
     * db is cached from a.db on each build. scroll holds the last built ScrollView, and scrollY
     * carries the offset from reload to the next build.
     */
    private Db db;
    private ScrollView scroll;
    private int scrollY = 0;

    @Override public void refresh() { view = build(); builtVer = Theme.version; }

    @Override public boolean menuAllowed() { return true; }

    @Override public int destId() { return MainActivity.D_GYM; }

    /**
     * The offset must be read before refreshTop, because the rebuild replaces scroll with a fresh
     * view at position 0.
     */
    private void reload() {
        if (scroll != null) scrollY = scroll.getScrollY();
        a.refreshTop();
    }

    /**
     * Formats an hour as a two-digit clock label, such as 7 giving "07:00". Locale.US keeps the
     * digits ASCII.
     */
    private String hourName(int h) { return String.format(Locale.US, "%02d:00", h); }

    /** Small choice row backed by settings ints (limits, seconds). */
    private View intRow(String icon, int title, final String key, int def,
                        final int[] vals, String[] names) {
        // Finds the option whose value equals the stored int; if values repeat, the last match
        // wins. If the stored value is not among vals, sel stays -1, the raw number is shown, and
        // the picker opens with -1 as its selection. For example, guest_limit 3 matches index 2
        // and shows "3".
        int cur = db.getInt(key, def);
        int sel = -1;
        for (int i = 0; i < vals.length; i++) if (vals[i] == cur) sel = i;
        final int selected = sel;
        String shown = selected >= 0 ? names[selected] : String.valueOf(cur);
        return Ui.settingRow(a, icon, s(title), shown,
                new View.OnClickListener() {
            public void onClick(View v) {
                Ui.choose(a, s(title), names, selected, new Ui.IntCb() {
                    public void on(int i) {
                        // Stores the option's int, not its label. The "no limit" entries store 0,
                        // and Guests.addFlow skips the monthly check when guest_limit is 0 or
                        // less.
                        db.putInt(key, vals[i]);
                        reload();
                    }
                });
            }
        });
    }

    @Override protected View build() {
        db = a.db;
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 32));

        // banner with the gym name as subtitle
        String gym = db.get("gym_name", "");
        root.addView(Ui.header(a, "art_settings_banner", s(R.string.menu_gym_settings),
                gym.length() > 0 ? gym : null, new View.OnClickListener() {
            public void onClick(View v) { a.pop(); }
        }));

        LinearLayout gymCard = Ui.sectionCard(a, root, s(R.string.gym_identity));
        String phone = db.get("gym_phone", "");
        gymCard.addView(Ui.settingRow(a, "ic_dumbbell", gym.length() > 0 ? gym : s(R.string.gym_name),
                phone.length() > 0 ? phone : s(R.string.edit_identity),
                new View.OnClickListener() {
            public void onClick(View v) { a.push(new SetupScreen(false)); }
        }));
        gymCard.addView(Ui.insetDivider(a));
        final String cc = db.get("country_code", "");
        gymCard.addView(Ui.settingRow(a, "ic_chat", s(R.string.country_code),
                cc.length() == 0 ? s(R.string.country_code_sub) : "+" + cc,
                new View.OnClickListener() {
            public void onClick(View v) {
                Ui.prompt(a, s(R.string.country_code), s(R.string.country_code_hint),
                        db.get("country_code", ""), InputType.TYPE_CLASS_NUMBER,
                        new Ui.StrCb() { public void on(String t) {
                            // Keeps only the digits, so "+1-2" is stored as "12" and shown as
                            // "+12". An input with no digits stores "", and the row falls back to
                            // its hint text.
                            db.put("country_code", t.replaceAll("[^0-9]", "")); reload();
                        }});
            }
        }));

        LinearLayout rules = Ui.sectionCard(a, root, s(R.string.entry_rules));
        rules.addView(intRow("ic_keyboard", R.string.manual_limit, "manual_limit", 3,
                new int[]{1, 2, 3, 5, 10, 0}, new String[]{"1", "2", "3", "5", "10", s(R.string.no_limit)}));
        rules.addView(Ui.insetDivider(a));
        // Index 0 stores 0 and is labelled manual close. The other options are second counts.
        rules.addView(intRow("ic_close", R.string.auto_close, "auto_close", 5,
                new int[]{0, 3, 5, 8, 12},
                new String[]{s(R.string.manual_close), s(R.string.seconds_fmt, 3), s(R.string.seconds_fmt, 5), s(R.string.seconds_fmt, 8), s(R.string.seconds_fmt, 12)}));
        rules.addView(Ui.insetDivider(a));
        rules.addView(Ui.settingRow(a, "ic_calendar", s(R.string.day_start),
                hourName(db.startHour()) + "  ·  " + s(R.string.day_start_sub),
                new View.OnClickListener() {
            public void onClick(View v) {
                // The options run from 00:00 to 08:00, with each index equal to its hour. That
                // lets db.startHour() serve directly as the selected index and lets the chosen
                // index be stored as the hour.
                String[] names = new String[9];
                for (int i = 0; i < 9; i++) names[i] = hourName(i);
                Ui.choose(a, s(R.string.day_start), names, db.startHour(), new Ui.IntCb() {
                    public void on(int i) { db.putInt("day_start_hour", i); reload(); }
                });
            }
        }));

        // clock check: a warning row that can be acknowledged
        rules.addView(Ui.insetDivider(a));
        // The clock result sets the icon and subtitle, and also whether the row is clickable. When
        // the clock is fine, the listener is null.
        boolean clockOff = Checker.clockWarn(db, System.currentTimeMillis());
        rules.addView(Ui.settingRow(a, clockOff ? "ic_warning" : "ic_time",
                s(R.string.clock_check),
                s(clockOff ? R.string.clock_warn_short : R.string.clock_fine),
                clockOff ? new View.OnClickListener() {
            public void onClick(View v) {
                Ui.confirm(a, s(R.string.clock_check), s(R.string.clock_confirm_msg),
                        s(R.string.clock_ok), false, new Runnable() {
                    public void run() {
                        // Acknowledging then reloading rebuilds this row, so it reflects whatever
                        // Checker.clockWarn returns next.
                        Checker.ackClock(db);
                        reload();
                    }
                });
            }
        } : null));

        LinearLayout subs = Ui.sectionCard(a, root, s(R.string.subs_guests));
        subs.addView(intRow("ic_person_add", R.string.guest_limit, "guest_limit", 2,
                new int[]{1, 2, 3, 5, 0}, new String[]{"1", "2", "3", "5", s(R.string.no_limit)}));
        subs.addView(Ui.insetDivider(a));
        // Guests.addFlow requires a balance of 2 while this is on and 1 while it is off. It
        // defaults to on both here and there.
        subs.addView(Ui.toggleRow(a, "ic_wallet", s(R.string.guest_keep_last),
                s(R.string.guest_keep_last_sub), db.getBool("guest_keep_last", true),
                new Ui.BoolCb() { public void on(boolean v) { db.putBool("guest_keep_last", v); } }));

        LinearLayout pr = Ui.sectionCard(a, root, s(R.string.print_settings));
        pr.addView(Ui.settingRow(a, "ic_print", s(R.string.printer),
                PrintCfg.hasPrinter(db) ? PrintCfg.name(db) : s(R.string.printer_none),
                new View.OnClickListener() {
            public void onClick(View v) { a.push(new PrinterScreen(null)); }
        }));
        pr.addView(Ui.insetDivider(a));
        pr.addView(Ui.settingRow(a, "ic_card", s(R.string.paper_width),
                s(R.string.paper_fmt, PrintCfg.paperMm(db)),
                new View.OnClickListener() {
            public void onClick(View v) { PrintCfg.choosePaper(a, new Runnable() {
                public void run() { reload(); }
            }); }
        }));
        pr.addView(Ui.insetDivider(a));
        pr.addView(Ui.settingRow(a, "ic_image", s(R.string.print_density),
                PrintCfg.densityName(a, PrintCfg.density(db)),
                new View.OnClickListener() {
            public void onClick(View v) { PrintCfg.chooseDensity(a, new Runnable() {
                public void run() { reload(); }
            }); }
        }));
        pr.addView(Ui.insetDivider(a));
        pr.addView(Ui.toggleRow(a, "ic_cut", s(R.string.print_cut),
                s(R.string.print_cut_sub), PrintCfg.cut(db),
                new Ui.BoolCb() { public void on(boolean v) { db.putBool("print_cut", v); } }));

        LinearLayout sec = Ui.sectionCard(a, root, s(R.string.security));
        // With a PIN set, the section shows change, two protection toggles and disable. Without
        // one, it shows only the enable row.
        if (Lock.enabled(db)) {
            sec.addView(Ui.settingRow(a, "ic_lock", s(R.string.pin_change),
                    s(R.string.pin_on_sub), new View.OnClickListener() {
                // Changing the PIN chains three steps: askCurrent's callback opens promptNew, and
                // promptNew's callback reloads.
                public void onClick(View v) { Lock.askCurrent(a, new Runnable() {
                    public void run() { Lock.promptNew(a, new Runnable() {
                        public void run() { reload(); }
                    }); }
                }); }
            }));
            sec.addView(Ui.insetDivider(a));
            sec.addView(Ui.toggleRow(a, "ic_payments", s(R.string.pin_protect_income),
                    s(R.string.pin_protect_income_sub),
                    db.getBool("pin_income", true), new Ui.BoolCb() {
                public void on(boolean v) { db.putBool("pin_income", v); } }));
            sec.addView(Ui.insetDivider(a));
            sec.addView(Ui.toggleRow(a, "ic_event", s(R.string.pin_protect_remind),
                    s(R.string.pin_protect_remind_sub),
                    db.getBool("pin_remind", true), new Ui.BoolCb() {
                public void on(boolean v) { db.putBool("pin_remind", v); } }));
            sec.addView(Ui.insetDivider(a));
            sec.addView(Ui.settingRow(a, "ic_lock_open", s(R.string.pin_disable),
                    null, new View.OnClickListener() {
                public void onClick(View v) { Lock.askCurrent(a, new Runnable() {
                    // The current PIN is asked first; only its callback clears the lock, toasts
                    // and reloads, so the section then shows the enable row.
                    public void run() { Lock.clear(db);
                        a.toast(s(R.string.pin_off_done)); reload();
                    }
                }); }
            }));
        } else {
            sec.addView(Ui.settingRow(a, "ic_lock", s(R.string.pin_enable),
                    s(R.string.pin_enable_sub), new View.OnClickListener() {
                public void onClick(View v) { Lock.promptNew(a, new Runnable() {
                    public void run() { reload(); }
                }); }
            }));
        }

        LinearLayout bk = Ui.sectionCard(a, root, s(R.string.backup_restore));
        // The subtitle comes from Backup.lastText, and the start callback reloads so the row text
        // is rebuilt.
        bk.addView(Ui.settingRow(a, "ic_backup", s(R.string.backup_create),
                Backup.lastText(a, db), new View.OnClickListener() {
            public void onClick(View v) { Backup.start(a, new Runnable() {
                public void run() { reload(); }
            }); }
        }));
        bk.addView(Ui.insetDivider(a));
        bk.addView(Ui.settingRow(a, "ic_history", s(R.string.restore_backup),
                s(R.string.restore_sub), new View.OnClickListener() {
            public void onClick(View v) { Backup.startRestore(a); }
        }));
        bk.addView(Ui.insetDivider(a));
        // turning the reminder on asks for the notification permission on Android 13+
        bk.addView(Ui.toggleRow(a, "ic_event", s(R.string.backup_remind),
                s(R.string.backup_remind_sub), db.getBool("backup_remind", true),
                new Ui.BoolCb() { public void on(boolean on) {
                    db.putBool("backup_remind", on);
                    // The permission callback ignores its result, so backup_remind stays on
                    // whether or not the permission is granted.
                    if (on && Build.VERSION.SDK_INT >= 33) a.requestPerms(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            new MainActivity.PermCb() { public void on(boolean granted) { } });
                } }));

        scroll = Ui.scroll(a, root);
        // The scroll is posted because the new view has not been laid out yet, and a direct
        // scrollTo would act before its content height is known. An offset of 0 needs no restore.
        if (scrollY > 0) { final int y = scrollY; scroll.post(new Runnable() {
            public void run() { scroll.scrollTo(0, y); }
        }); }
        return scroll;
    }
}
