/*
 * Lists active members whose end date falls within a chosen number of days. It splits them into a
 * pending section and a section of members already reminded for their current end date, and each
 * row carries a reminder button. Three chip rows drive it: the day window swaps in a fresh screen
 * through replaceTop, while the filter and sort chips store their choice and call refreshTop, so
 * build() rereads every setting on each pass. The reminded/pending split comes from the map
 * returned by waMap("expiry"), keyed by Db.waKey(id, 0L, endDate), and addRow draws one member row
 * for either section.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/** مين يقترب على ينتهي، مع زر تذكير واتساب لكل واحد. */
public class ExpiringScreen extends Screen {

    /**
     * Window sizes offered as chips; only the chip equal to the current expiry_days value is drawn
     * selected, so a stored value outside this list leaves no chip selected.
     */
    private static final int[] DAYS = {3, 5, 7, 10, 14};

    @Override public boolean menuAllowed() { return true; }

    @Override public int destId() { return MainActivity.D_EXPIRING; }

    /**
     * Rebuilds the view and records Theme.version in builtVer, tagging the built view with the
     * theme version it was made under.
     */
    @Override public void refresh() { view = build(); builtVer = Theme.version; }

    @Override protected View build() {
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        root.addView(Ui.topBar(a, s(R.string.expiring_title),
            new View.OnClickListener() { @Override public void onClick(View v) { a.pop(); } }));

        // The day window used both to mark the selected chip and to filter members below; the
        // chips rewrite it.
        int days = a.db.getInt("expiry_days", 5);
        root.addView(Ui.text(a, s(R.string.expiry_within), 13, Theme.TEXT_DIM, true),
            Ui.lpm(a, -2, -2, 4, 4, 4, 8));

        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(a);
        hs.addView(chips);
        for (final int d : DAYS) {
            chips.addView(Ui.chip(a, s(R.string.days_fmt, d), d == days,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // Stores the new window and replaces this screen with a fresh instance, so the
                    // member list is rebuilt with the new day count.
                    a.db.putInt("expiry_days", d);
                    a.replaceTop(new ExpiringScreen());
                }}), Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        }
        root.addView(hs, Ui.lp(-1, -2));

        // زر تعديل نص التذكير
        root.addView(Ui.button(a, "ic_edit", s(R.string.reminder_text), Ui.BTN_OUTLINE,
            new View.OnClickListener() { @Override public void onClick(View v) {
                Wa.editTemplate(a, "expiry_text", s(R.string.expiry_default), null);
            }}), Ui.lpt(a, -1, -2, 12));

        /* ====== فلتر المُذَكَّر (الكل/بانتظار/تم) + ترتيب ====== */
        String filter = a.db.get("expiry_filter", "all");
        String sort = a.db.get("expiry_sort", "end_asc");
        root.addView(Ui.text(a, s(R.string.expiry_filter_label), 13, Theme.TEXT_DIM, true),
            Ui.lpm(a, -2, -2, 4, 16, 4, 8));
        root.addView(chipRow("expiry_filter", filter,
            new String[]{"all", "pending", "done"},
            new int[]{R.string.filter_all, R.string.filter_pending, R.string.filter_done}), Ui.lp(-1, -2));
        root.addView(Ui.text(a, s(R.string.expiry_sort_label), 13, Theme.TEXT_DIM, true),
            Ui.lpm(a, -2, -2, 4, 12, 4, 8));
        root.addView(chipRow("expiry_sort", sort,
            new String[]{"end_asc", "end_desc", "rem_old", "rem_new"},
            new int[]{R.string.sort_end_asc, R.string.sort_end_desc, R.string.sort_rem_old, R.string.sort_rem_new}), Ui.lp(-1, -2));

        String today = a.db.today();
        List<Models.Member> active = a.db.members(null, Models.ST_ACTIVE, today);
        final ArrayList<Models.Member> soon = new ArrayList<Models.Member>();
        for (Models.Member m : active) {
            // Skips members whose endDate is not exactly 10 characters, such as an empty string,
            // before it reaches Dates.daysLeft.
            if (m.endDate.length() != 10) continue;
            int d = Dates.daysLeft(today, m.endDate);
            // Keeps end dates from today through the window inclusive: with days = 5, members with
            // 0 or 5 days left are kept, 6 is dropped, and a negative count (already past) is
            // dropped.
            if (d >= 0 && d <= days) soon.add(m);
        }
        Collections.sort(soon, new Comparator<Models.Member>() {
            @Override public int compare(Models.Member a, Models.Member b) { return a.endDate.compareTo(b.endDate); }
        });

        // Reminder times for expiry reminders; a key's presence decides the section and its value
        // feeds the reminder sorts and the row label.
        final HashMap<String, Long> sent = a.db.waMap("expiry");
        // المُذَكَّر = عنده مفتاح تذكير تجديد لنفس تاريخ الانتهاء الحالي
        ArrayList<Models.Member> pending = new ArrayList<Models.Member>();
        ArrayList<Models.Member> done = new ArrayList<Models.Member>();
        for (Models.Member m : soon) {
            // A member counts as reminded only when the key matches the current endDate, so a
            // reminder sent before a renewal changed the end date leaves the member pending again.
            if (sent.containsKey(Db.waKey(m.id, 0L, m.endDate))) done.add(m);
            else pending.add(m);
        }
        // "end_desc" reverses the date order; "rem_old" and "rem_new" order by reminder time only
        // when both members have one, and every other case falls back to ascending endDate string
        // order. Pending members have no key in sent, so the reminder sorts list them by end date.
        // Inside compare, the parameters a and b shadow the screen's a field.
        Comparator<Models.Member> cmp = new Comparator<Models.Member>() {
            @Override public int compare(Models.Member a, Models.Member b) {
                if ("end_desc".equals(sort)) return b.endDate.compareTo(a.endDate);
                if ("rem_old".equals(sort) || "rem_new".equals(sort)) {
                    Long ta = sent.get(Db.waKey(a.id, 0L, a.endDate));
                    Long tb = sent.get(Db.waKey(b.id, 0L, b.endDate));
                    if (ta != null && tb != null)
                        return "rem_old".equals(sort) ? ta.compareTo(tb) : tb.compareTo(ta);
                }
                return a.endDate.compareTo(b.endDate);
            }
        };
        Collections.sort(pending, cmp);
        Collections.sort(done, cmp);
        final String gymName = a.db.get("gym_name", s(R.string.app_name));
        // "all" shows both sections, "pending" hides the reminded one and "done" hides the pending
        // one; any other stored value shows both.
        boolean showP = !"done".equals(filter), showD = !"pending".equals(filter);

        if (showP) {
            root.addView(Ui.section(a, s(R.string.expiring_pending_fmt, pending.size())),
                Ui.lpt(a, -1, -2, 24));
            if (pending.isEmpty()) {
                LinearLayout e = Ui.card(a);
                e.setGravity(Gravity.CENTER);
                // Tells an empty window (nobody expiring) apart from a window whose members have
                // all been reminded.
                e.addView(Ui.text(a, s(soon.isEmpty() ? R.string.no_expiring
                    : R.string.expiring_all_done), 14, Theme.TEXT_DIM, false));
                root.addView(e, Ui.lpt(a, -1, -2, 8));
            }
            for (Models.Member m : pending) addRow(root, m, today, gymName, null);
        }
        // Under "all" the reminded section is left out when it is empty; under "done" it is drawn
        // even when empty, so the screen still shows a heading and the none-done card.
        if (showD && (!done.isEmpty() || !showP)) {
            root.addView(Ui.section(a, s(R.string.expiring_done_fmt, done.size())),
                Ui.lpt(a, -1, -2, 24));
            if (done.isEmpty()) {
                LinearLayout e = Ui.card(a);
                e.setGravity(Gravity.CENTER);
                e.addView(Ui.text(a, s(R.string.expiring_none_done), 14, Theme.TEXT_DIM, false));
                root.addView(e, Ui.lpt(a, -1, -2, 8));
            }
            // Passes the reminder time so the row can show it and switch its button to the
            // remind-again variant.
            for (Models.Member m : done) addRow(root, m, today, gymName, sent.get(Db.waKey(m.id, 0L, m.endDate)));
        }
        return Ui.scroll(a, root);
    }

    /** سطر عضو في قسم معيّن + وقت التذكير إن وُجد. */
    private void addRow(LinearLayout root, final Models.Member m, String today, final String gymName, Long sentAt) {
        // Builds one tappable member row; sentAt is null for pending rows and holds the reminder
        // time for reminded ones.
        LinearLayout row = Ui.hbox(a);
        row.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        row.setMinimumHeight(Ui.dp(a, 64));
        row.setClickable(true);
        row.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE, Ui.dp(a, 16)), Theme.TEXT, Ui.dp(a, 16)));
        row.addView(Ui.avatar(a, m.photo, m.name, 44));
        LinearLayout col = Ui.vbox(a);
        col.addView(Ui.text(a, m.name, 16, Theme.TEXT, true));
        int d = Dates.daysLeft(today, m.endDate);
        // The days-left line turns Theme.WARN when 1 or 0 days remain.
        col.addView(Ui.text(a, s(R.string.expires_fmt, Dates.show(m.endDate), d), 12, d <= 1 ? Theme.WARN : Theme.TEXT_DIM, false),
            Ui.lpt(a, -2, -2, 4));
        if (sentAt != null)
            col.addView(Ui.text(a, Wa.sentLabel(a, sentAt), 12, Theme.SUCCESS, true), Ui.lpt(a, -2, -2, 4));
        LinearLayout.LayoutParams cp = Ui.lpw(-2);
        cp.setMarginStart(Ui.dp(a, 12));
        row.addView(col, cp);
        // A member with an empty phone gets no reminder button, only the tap-through to the detail
        // screen.
        if (m.phone.length() > 0) {
            row.addView(Ui.button(a, "ic_chat", s(sentAt == null ? R.string.remind : R.string.remind_again),
                sentAt == null ? Ui.BTN_SECONDARY : Ui.BTN_OUTLINE, new View.OnClickListener() { @Override public void onClick(View v) {
                    // The expiry_text template is read at click time, so edits made through the
                    // reminder-text button apply without a rebuild.
                    String tpl = Wa.template(a.db, "expiry_text", s(R.string.expiry_default));
                    // Passes "expiry", m.id, 0L and m.endDate, the same values build() feeds to
                    // Db.waKey to look members up in waMap("expiry").
                    Wa.send(a, m.phone, Wa.fill(tpl, m.name, gymName, Dates.show(m.endDate)),
                        "expiry", m.id, 0L, m.endDate);
                }}));
        }
        row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            a.push(new MemberDetailScreen(m.id));
        }});
        root.addView(row, Ui.lpt(a, -1, -2, 8));
    }

    /**
     * Builds a horizontally scrolling chip row, one chip per value with the label at the same
     * index, so labels must be at least as long as values. The chip equal to cur is selected, and
     * a tap stores its value under key and calls refreshTop so build() reads it again.
     */
    private View chipRow(final String key, String cur, final String[] values, final int[] labels) {
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(a);
        hs.addView(row);
        for (int i = 0; i < values.length; i++) {
            final String v = values[i];
            row.addView(Ui.chip(a, s(labels[i]), v.equals(cur), new View.OnClickListener() {
                @Override public void onClick(View x) {
                    a.db.put(key, v);
                    a.refreshTop();
                }
            }), Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        }
        return hs;
    }
}
