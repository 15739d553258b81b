/*
 * Finds a member by typed text and records a manual entry for them. Every change to the search
 * text clears the pick and calls draw(), which empties both containers. It then either lists up to
 * 12 matches or, once a row is tapped, shows that member's card through drawPicked(). Confirming
 * re-reads the member, runs Checker.checkManual and hands the verdict to ScanScreen.show.
 */
package com.ralvinix.gympass;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** إدخال يدوي — بحث عن العضو ثم تأكيد دخوله. */
public class ForgottenCardScreen extends Screen {

    private Ui.Field fSearch;
    private LinearLayout results, pickedBox;
    /**
     * The member tapped in the results; null means the list is shown. Cleared by any search edit
     * and by the cancel button.
     */
    private Models.Member picked;

    @Override protected View build() {
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        root.addView(Ui.topBar(a, s(R.string.forgot_card),
                new View.OnClickListener() { @Override public void onClick(View v) { a.pop(); }}));

        fSearch = Ui.field(a, null, s(R.string.forgot_search_hint), InputType.TYPE_CLASS_TEXT);
        fSearch.edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Any edit drops the current pick, so typing always returns to the result list.
            @Override public void afterTextChanged(Editable s) { picked = null; draw(); }
        });
        root.addView(fSearch.box, Ui.lp(-1, -2));

        pickedBox = Ui.vbox(a);
        root.addView(pickedBox, Ui.lpt(a, -1, -2, 12));
        results = Ui.vbox(a);
        root.addView(results, Ui.lpt(a, -1, -2, 12));

        // Runs only after results and pickedBox exist, since draw() writes into both.
        draw();
        return Ui.scroll(a, root);
    }

    private void draw() {
        // Both containers are cleared on every pass, so the list and the picked card never show
        // together.
        results.removeAllViews();
        pickedBox.removeAllViews();
        if (picked != null) { drawPicked(); return; }

        String q = fSearch.get().trim();
        // Fewer than two characters after trimming shows a prompt instead of searching: "a" waits,
        // "ab" searches.
        if (q.length() < 2) {
            results.addView(Ui.text(a, s(R.string.forgot_type_more), 14, Theme.TEXT_DIM, false));
            return;
        }
        String today = a.db.today();
        // Passes "all" as the status, and each listed match is tagged with its effective status
        // for today.
        List<Models.Member> list = a.db.members(q, "all", today);
        if (list.isEmpty()) {
            results.addView(Ui.empty(a, "ic_person", s(R.string.forgot_none), null));
            return;
        }
        // At most 12 rows are shown: 30 matches give 12 rows, 5 give 5.
        int limit = Math.min(12, list.size());
        for (int i = 0; i < limit; i++) {
            final Models.Member m = list.get(i);
            LinearLayout row = Ui.hbox(a);
            row.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            row.setMinimumHeight(Ui.dp(a, 64));
            row.setClickable(true);
            row.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE, Ui.dp(a, 16)), Theme.TEXT, Ui.dp(a, 16)));
            row.addView(Ui.avatar(a, m.photo, m.name, 44));
            LinearLayout col = Ui.vbox(a);
            col.addView(Ui.text(a, m.name, 16, Theme.TEXT, true));
            if (m.phone.length() > 0)
                col.addView(Ui.ltr(a, m.phone, 12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
            LinearLayout.LayoutParams cp = Ui.lpw(-2);
            cp.setMarginStart(Ui.dp(a, 12));
            row.addView(col, cp);
            String st = Rules.effectiveStatus(m, today);
            row.addView(Ui.tag(a, MembersTab.statusLabel(a, st), MembersTab.statusColor(st)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { picked = m; draw(); }
            });
            // The first row gets no top margin; the rest are spaced by 8.
            results.addView(row, Ui.lpt(a, -1, -2, i == 0 ? 0 : 8));
        }
    }

    private void drawPicked() {
        final Models.Member m = picked;
        String today = a.db.today();
        LinearLayout card = Ui.card(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        View photo = Ui.photoBox(a, m.photo, 0, 300, 20, Theme.SURFACE_ALT);
        card.addView(photo, Ui.lp(-1, Ui.dp(a, 300)));

        TextView name = Ui.text(a, m.name, 24, Theme.TEXT, true);
        name.setGravity(Gravity.CENTER);
        card.addView(name, Ui.lpt(a, -1, -2, 12));

        String st = Rules.effectiveStatus(m, today);
        LinearLayout chips = Ui.hbox(a);
        chips.setGravity(Gravity.CENTER);
        chips.addView(Ui.tag(a, MembersTab.statusLabel(a, st), MembersTab.statusColor(st)));
        chips.addView(Ui.tag(a, s(R.string.entries_left_fmt, m.balance), Theme.ACCENT_TEXT),
            Ui.lpm(a, -2, -2, 8, 0, 0, 0));
        card.addView(chips, Ui.lpt(a, -1, -2, 8));

        // A limit of 0 or less uses the forgot_used_free text with just the used count; otherwise
        // it shows used against the limit, drawn in Theme.ERROR once used reaches it, e.g. 3 of 3.
        int limit = a.db.getInt("manual_limit", 3);
        int used = a.db.manualCountInMonth(m.id, today);
        String limText = limit > 0
            ? s(R.string.forgot_used_fmt, used, limit)
            : s(R.string.forgot_used_free, used);
        TextView lim = Ui.text(a, limText, 13, (limit > 0 && used >= limit) ? Theme.ERROR : Theme.TEXT_DIM, false);
        lim.setGravity(Gravity.CENTER);
        card.addView(lim, Ui.lpt(a, -1, -2, 8));

        pickedBox.addView(card, Ui.lp(-1, -2));

        View go = Ui.button(a, "ic_keyboard", s(R.string.manual_entry), Ui.BTN_PRIMARY,
            new View.OnClickListener() { @Override public void onClick(View v) {
                Ui.confirm(a, s(R.string.manual_entry),
                    s(R.string.forgot_confirm_msg, m.name),
                    s(R.string.confirm), false, new Runnable() { @Override public void run() {
                        // Reloads the member by id so the check sees the current stored record
                        // rather than the object captured when the list was drawn.
                        Models.Member fresh = a.db.member(m.id);
                        // The check runs against the current wall-clock time in milliseconds.
                        Rules.Verdict r = Checker.checkManual(a.db, fresh, System.currentTimeMillis());
                        ScanScreen.show(a, r, true);
                    }});
            }});
        pickedBox.addView(go, Ui.lpt(a, -1, Ui.dp(a, 56), 12));

        // Cancel clears the pick and redraws the results for the query still in the field.
        pickedBox.addView(Ui.button(a, null, s(R.string.cancel), Ui.BTN_OUTLINE,
            new View.OnClickListener() { @Override public void onClick(View v) { picked = null; draw(); }}),
            Ui.lpt(a, -1, -2, 8));
    }
}
