/*
 * Shows one day's check-in log as a scrolling list of cards, with arrows to step between days and
 * a line counting allowed and denied entries. build creates the views once and then calls reload.
 * reload is the single place that pulls that day's entries from a.db.entriesForDay and updates the
 * list, the empty placeholder, the date label and the counts. Both day arrows and refresh change
 * the day and then call reload. refresh also resets the view to today.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The day log: every check-in (allowed and denied) with full details + stats. */
public class LogTab extends Screen {
    /**
     * The day currently shown. It stays empty until the first build sets it to today, and the
     * arrows and refresh change it afterwards.
     */
    private String day = "";
    private BaseAdapter adapter;
    /**
     * The adapter reads this list directly. reload clears and refills it in place, so the adapter
     * keeps the same list.
     */
    private final List<Models.Entry> data = new ArrayList<>();
    private TextView dateTv, sumTv;
    private View emptyV;
    private ListView lv;

    /**
     * Turns a denial reason constant into its short label. A reason matching none of these gives
     * an empty string, so the row's subtitle is blank.
     */
    private String reasonShort(String r) {
        if (Rules.NOT_FOUND.equals(r))     return s(R.string.rs_not_found);
        if (Rules.LOCKED.equals(r))        return s(R.string.rs_locked);
        if (Rules.FROZEN.equals(r))        return s(R.string.rs_frozen);
        if (Rules.EXPIRED.equals(r))       return s(R.string.rs_expired);
        if (Rules.NO_BALANCE.equals(r))    return s(R.string.rs_no_balance);
        if (Rules.ALREADY_TODAY.equals(r)) return s(R.string.rs_already);
        if (Rules.REST_DAY.equals(r))      return s(R.string.rs_rest);
        if (Rules.WEEK_LIMIT.equals(r))    return s(R.string.rs_week);
        if (Rules.MANUAL_LIMIT.equals(r))  return s(R.string.rs_manual_limit);
        if (Rules.TRIAL_EXPIRED.equals(r)) return s(R.string.rs_trial_expired);
        return "";
    }

    @Override protected View build() {
        // Only the first build defaults to today. A later rebuild keeps whatever day the user
        // navigated to.
        if (day.length() == 0) day = a.db.today();
        LinearLayout root = Ui.vbox(a);

        // --- top bar ---
        LinearLayout bar = Ui.mainBar(a, s(R.string.nav_log), new View.OnClickListener() {
            @Override public void onClick(View v) { a.openMenu(); }
        });
        root.addView(bar, Ui.lpm(a, -1, -2, 16, 0, 16, 0));

        // --- day navigator ---
        LinearLayout nav = Ui.hbox(a);
        nav.setPaddingRelative(Ui.dp(a, 8), 0, Ui.dp(a, 16), Ui.dp(a, 8));
        // Under right-to-left the two icons are swapped, so the earlier-day button still shows the
        // arrow pointing backward for that reading direction.
        boolean rtl = Lang.rtl();
        nav.addView(Ui.iconButton(a, rtl ? "ic_arrow_forward" : "ic_arrow_back", Theme.TEXT, new View.OnClickListener() {
            @Override public void onClick(View v) { day = Dates.addDays(day, -1); reload(); }
        }));
        dateTv = Ui.ltr(a, "", 16, Theme.TEXT, true);
        dateTv.setGravity(Gravity.CENTER);
        nav.addView(dateTv, Ui.lp(Ui.dp(a, 104), -2));
        nav.addView(Ui.iconButton(a, rtl ? "ic_arrow_back" : "ic_arrow_forward", Theme.TEXT, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The forward arrow moves only while the shown day compares lower than today as a
                // string. When the day already equals today, compareTo returns 0 and nothing
                // changes, so the log never moves into the future.
                if (day.compareTo(a.db.today()) < 0) { day = Dates.addDays(day, 1); reload(); }
            }
        }));
        sumTv = Ui.text(a, "", 13, Theme.TEXT_DIM, false);
        sumTv.setGravity(Gravity.END);
        LinearLayout.LayoutParams slp = Ui.lpw(-2);
        slp.setMarginStart(Ui.dp(a, 12));
        nav.addView(sumTv, slp);
        root.addView(nav, Ui.lp(-1, -2));

        // --- list of entries ---
        lv = new ListView(a);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setSelector(android.R.color.transparent);
        lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        lv.setClipToPadding(false);
        lv.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 16));
        adapter = new BaseAdapter() {
            @Override public int getCount() { return data.size(); }
            @Override public Object getItem(int i) { return data.get(i); }
            @Override public long getItemId(int i) { return data.get(i).id; }
            // A new card is built on every call and the recycled view cv is ignored. The 4dp
            // FrameLayout padding spaces the cards apart.
            @Override public View getView(int i, View cv, ViewGroup p) {
                FrameLayout wrap = new FrameLayout(a);
                wrap.setPadding(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
                wrap.addView(row(data.get(i)));
                return wrap;
            }
        };
        lv.setAdapter(adapter);

        emptyV = Ui.empty(a, "ic_history", s(R.string.no_log), s(R.string.no_log_sub), "art_empty_log");
        // The empty placeholder sits on top of the list, and reload switches it between visible
        // and gone.
        FrameLayout stack = new FrameLayout(a);
        stack.addView(lv, new FrameLayout.LayoutParams(-1, -1));
        stack.addView(emptyV, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        root.addView(stack, Ui.lph(-1));

        // This must run after the adapter and views exist, because reload returns early while
        // adapter is null.
        reload();
        return root;
    }

    private View row(final Models.Entry e) {
        LinearLayout row = Ui.hbox(a);
        row.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        row.setMinimumHeight(Ui.dp(a, 64));
        Theme.card(a, row, 16);

        TextView time = Ui.ltr(a, Dates.fmtTime(e.ts), 14, Theme.TEXT_DIM, true);
        row.addView(time, Ui.lp(Ui.dp(a, 48), -2));

        LinearLayout mid = Ui.vbox(a);
        // An entry counts as a guest only if it is allowed. A denied guest entry is drawn like an
        // ordinary row. A memberId of 0 marks a code that matched no member.
        boolean isGuest = Models.E_GUEST.equals(e.type) && e.allowed;
        String name = isGuest ? e.note : (e.memberId == 0 ? s(R.string.unknown_code) : e.memberName);
        mid.addView(Ui.text(a, name, 16, Theme.TEXT, true));
        String sub;
        if (isGuest) {
            // A guest row with memberId 0 is labelled as a trial. Otherwise it names the member
            // who brought the guest.
            sub = (e.memberId == 0) ? s(R.string.trial_label) : s(R.string.guest_of_fmt, e.memberName);
        } else if (e.memberId == 0) {
            sub = e.code;
        } else if (e.allowed && !e.voided) {
            sub = s(R.string.entries_left_fmt, e.balanceAfter);
        } else {
            sub = e.voided ? s(R.string.voided) : reasonShort(e.reason);
        }
        mid.addView(Ui.text(a, sub, 12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
        LinearLayout.LayoutParams mlp = Ui.lpw(-2);
        mlp.setMarginStart(Ui.dp(a, 8));
        mlp.setMarginEnd(Ui.dp(a, 8));
        row.addView(mid, mlp);

        // The optional guest and manual tags come first, then exactly one status tag. Voided wins
        // over allowed, so a voided allowed entry shows the warning tag.
        if (isGuest) row.addView(Ui.tag(a, s(R.string.guest), Theme.ACCENT_TEXT), Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        if (Models.E_MANUAL.equals(e.type)) row.addView(Ui.tag(a, s(R.string.entry_manual), Theme.ACCENT_TEXT), Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        if (e.voided) {
            row.addView(Ui.tag(a, s(R.string.voided), Theme.WARN));
        } else if (e.allowed) {
            row.addView(Ui.tag(a, s(R.string.allowed), Theme.SUCCESS));
        } else {
            row.addView(Ui.tag(a, s(R.string.denied), Theme.ERROR));
        }

        // Only rows tied to a known member get a ripple and open that member's detail screen.
        if (e.memberId != 0) {
            row.setClickable(true);
            row.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE, Ui.dp(a, 16)), Theme.TEXT, Ui.dp(a, 16)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { a.push(new MemberDetailScreen(e.memberId)); }
            });
        }
        return row;
    }

    private void reload() {
        // Calls can arrive before build has run, and the adapter being null marks that case.
        if (adapter == null) return;
        data.clear();
        data.addAll(a.db.entriesForDay(day));
        adapter.notifyDataSetChanged();
        // A list detached while the tab was hidden drops the change, so it is laid out again.
        lv.requestLayout();
        emptyV.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        dateTv.setText(Dates.show(day));
        // Both counts are queried for the shown day, not for the current date.
        sumTv.setText(s(R.string.log_summary, a.db.countAllowedToday(day), a.db.countDeniedToday(day)));
    }

    /**
     * Refreshing discards any day navigation and returns to today.
     */
    @Override public void refresh() { day = a.db.today(); reload(); }
}
