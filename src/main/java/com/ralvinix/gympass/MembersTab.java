/*
 * Shows the member list, narrowed by search text and a status chip. The top bar shows the count,
 * and a floating button opens a blank MemberEditScreen. build() creates the views and adapter,
 * then calls reload(). Every search keystroke, chip tap and refresh() re-queries
 * a.db.members(query, filter, today) into the shared data list the adapter reads. The status
 * helpers and memberRow are static and take the activity as an argument, so they build rows
 * without an instance of this tab.
 */
package com.ralvinix.gympass;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Members tab: list with photo rows, search + status filter chips. */
public class MembersTab extends Screen {
    /**
     * Kept across rebuilds. filter holds one of the chip keys, and setFilter() only stores it; it
     * takes effect on the next build or refresh().
     */
    private String query = "", filter = "all";
    private final List<Models.Member> data = new ArrayList<Models.Member>();
    private TextView countTv;

    private BaseAdapter adapter;
    /**
     * Set on each reload() and passed to both the query and every row, so filtering and row status
     * use the same day.
     */
    private String today = "";

    public void setFilter(String f) { filter = f; }

    /**
     * Any status other than locked or expired, including an unknown one, is shown as active.
     */
    static String statusLabel(MainActivity c, String st) {
        return Models.ST_LOCKED.equals(st) ? c.getString(R.string.st_locked)
             : Models.ST_EXPIRED.equals(st) ? c.getString(R.string.st_expired) : c.getString(R.string.st_active);
    }
    /**
     * Same fallback as statusLabel(): any unrecognised status gets the success color.
     */
    static int statusColor(String st) {
        return Models.ST_LOCKED.equals(st) ? Theme.ERROR : Models.ST_EXPIRED.equals(st) ? Theme.WARN : Theme.SUCCESS;
    }

    /** Shared member row. */
    static View memberRow(final MainActivity a, final Models.Member m, String today) {
        LinearLayout row = Ui.hbox(a);
        row.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));
        row.setMinimumHeight(Ui.dp(a, 72));
        row.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE, Ui.dp(a, 16)), Theme.TEXT, Ui.dp(a, 16)));
        row.setClickable(true);

        row.addView(Ui.avatar(a, m.photo, m.name, 48));

        LinearLayout mid = Ui.vbox(a);
        TextView name = Ui.text(a, m.name, 16, Theme.TEXT, true);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(name);
        // Looks up the plan each time a row is built. A missing plan shows an empty name before
        // the separator.
        Models.Plan p = a.db.plan(m.planId);
        TextView pl = Ui.text(a, (p == null ? "" : p.name) + "  ·  " +
                a.getString(R.string.entries_left_fmt, m.balance), 13, Theme.TEXT_DIM, false);
        pl.setSingleLine(true); pl.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(pl, Ui.lpt(a, -2, -2, 4));
        LinearLayout.LayoutParams mp = Ui.lpw(-2);
        mp.setMarginStart(Ui.dp(a, 12));
        mp.setMarginEnd(Ui.dp(a, 8));
        row.addView(mid, mp);

        // Status is derived from the member and today through Rules, not read from a stored field.
        String st = Rules.effectiveStatus(m, today);
        row.addView(Ui.tag(a, statusLabel(a, st), statusColor(st)));

        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.push(new MemberDetailScreen(m.id)); } });
        return row;
    }

    @Override protected View build() {
        FrameLayout root = new FrameLayout(a);
        LinearLayout col = Ui.vbox(a);

        // Top bar
        countTv = Ui.ltr(a, "", 14, Theme.TEXT_DIM, true);
        countTv.setLayoutParams(Ui.lpm(a, -2, -2, 8, 0, 12, 0));
        col.addView(Ui.mainBar(a, s(R.string.nav_members),
                new View.OnClickListener() { public void onClick(View v) { a.openMenu(); } }, countTv),
                Ui.lpm(a, -1, -2, 16, 0, 16, 0));

        // Search
        LinearLayout sb = Ui.hbox(a);
        sb.setPaddingRelative(Ui.dp(a, 16), 0, Ui.dp(a, 16), 0);
        sb.setBackground(Theme.stroke(Theme.SURFACE, Theme.DIVIDER, Ui.dp(a, 1), Ui.dp(a, 12)));
        sb.addView(Icons.image(a, "ic_search", Theme.TEXT_DIM, 20));
        final EditText search = new EditText(a);
        search.setSingleLine(true);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        search.setHint(s(R.string.search_hint));
        search.setHintTextColor(Theme.alpha(Theme.TEXT_DIM, 0xB0));
        search.setTextColor(Theme.TEXT); search.setTextSize(16); search.setTypeface(Fonts.regular());
        search.setBackground(null); search.setIncludeFontPadding(false);
        // Restores the search text on rebuild. setText runs before the watcher is added, so it
        // causes no extra reload().
        search.setText(query);
        search.setPaddingRelative(Ui.dp(a, 12), Ui.dp(a, 12), 0, Ui.dp(a, 12));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit re-queries the database at once, with no delay between keystrokes.
            public void afterTextChanged(Editable e) { query = e.toString(); reload(); }
        });
        sb.addView(search, Ui.lpw(-2));
        col.addView(sb, Ui.lpm(a, -1, Ui.dp(a, 48), 16, 8, 16, 0));

        // Filter chips
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        chipsRow = new LinearLayout(a);
        chipsRow.setPaddingRelative(Ui.dp(a, 16), 0, Ui.dp(a, 16), 0);
        hs.addView(chipsRow);
        col.addView(hs, Ui.lpt(a, -1, -2, 12));
        drawChips();

        // The list, with an empty state that only shows when it's empty.
        lv = new ListView(a);
        lv.setDivider(null); lv.setDividerHeight(0);
        lv.setSelector(android.R.color.transparent);
        lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        lv.setClipToPadding(false);
        lv.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 96));
        adapter = new BaseAdapter() {
            public int getCount() { return data.size(); }
            public Object getItem(int p) { return data.get(p); }
            public long getItemId(int p) { return data.get(p).id; }
            // Builds a new wrapped row from data at position p on every call.
            public View getView(int p, View reuse, ViewGroup parent) {
                FrameLayout wrap = new FrameLayout(a);
                wrap.setPadding(Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4), Ui.dp(a, 4));
                wrap.addView(memberRow(a, data.get(p), today));
                return wrap;
            } };
        lv.setAdapter(adapter);
        emptyV = Ui.empty(a, "ic_group",
                s(R.string.no_members), s(R.string.no_members_sub), "art_empty_members");

        FrameLayout listHolder = new FrameLayout(a);
        listHolder.addView(lv, new FrameLayout.LayoutParams(-1, -1));
        // The empty state sits over the top of the list area. reload() shows it only when data is
        // empty.
        listHolder.addView(emptyV, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        col.addView(listHolder, Ui.lph(-1));

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        root.addView(Ui.fab(a, "ic_add", null, new View.OnClickListener() {
            public void onClick(View v) { a.push(new MemberEditScreen(0)); } }));

        // Must come last, because reload() touches the adapter, lv, emptyV and countTv, which are
        // all created above.
        reload();
        return root;
    }

    private LinearLayout chipsRow;
    private ListView lv;
    private View emptyV;

    private void drawChips() {
        chipsRow.removeAllViews();
        // keys and res are matched by index. The key is what reload() passes to the database as
        // the filter.
        final String[] keys = {"all", "active", "soon", "expired", "locked"};
        int[] res = {R.string.f_all, R.string.f_active, R.string.f_soon, R.string.f_expired, R.string.f_locked};
        for (int i = 0; i < keys.length; i++) {
            final String k = keys[i];
            chipsRow.addView(Ui.chip(a, s(res[i]), k.equals(filter), new View.OnClickListener() {
                // Redraws the chips to move the selection, then reloads with the new filter.
                public void onClick(View v) { filter = k; drawChips(); reload(); } }),
                Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        }
    }

    private void reload() {
        // Returns early before the first build, when the adapter and views do not exist yet.
        if (adapter == null) return;
        today = a.db.today();
        data.clear();
        // Refills the same list instance the adapter reads, so notifyDataSetChanged() is enough to
        // update the rows.
        data.addAll(a.db.members(query, filter, today));
        adapter.notifyDataSetChanged();
        // A list detached while the tab was hidden drops the change, so it is laid out again.
        lv.requestLayout();
        emptyV.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        countTv.setText(String.valueOf(data.size()));
    }

    /**
     * Redraws the chips so a filter set through setFilter() appears selected, then reloads with a
     * fresh today.
     */
    @Override public void refresh() { drawChips(); reload(); }
}
