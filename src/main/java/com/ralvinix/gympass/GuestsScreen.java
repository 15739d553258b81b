/*
 * Lists this month's guests in a scrolling column under two counters: how many came and how many
 * joined. Each row shows the guest's date, who brought them, an optional phone and a sent stamp.
 * Guests who have not joined but have a phone get a button that fills the "offer_text" template
 * and sends it through Wa.send. The sent stamps come from db.waMap("offer"). A floating button
 * over the list starts trial registration through Guests.startTrial. Every refresh rebuilds the
 * whole tree from the database.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Desk tool for guests: who came this month, who joined after, and one-tap
 * "subscribe" offers to those who did not.
 */
public class GuestsScreen extends Screen {

    @Override public boolean menuAllowed() { return true; }
    @Override public int destId() { return MainActivity.D_GUESTS; }

    /**
     * Rebuilds the full view and stamps builtVer with the Theme.version it was drawn under.
     */
    @Override public void refresh() {
        view = build();
        builtVer = Theme.version;
    }

    @Override protected View build() {
        FrameLayout root = new FrameLayout(a);
        LinearLayout col = Ui.vbox(a);
        // The 96dp bottom padding lets the last row scroll up past the floating button that sits
        // over the scroll view.
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 96));

        col.addView(Ui.topBar(a, s(R.string.guests), new View.OnClickListener() {
            public void onClick(View v) { a.pop(); }
        }));

        String day = a.db.today();
        List<Models.Guest> month = a.db.guestsInMonth(day);
        // joinedFlags is index-aligned with month, so guestJoined runs once per guest and feeds
        // both the counter and the row loop. For example, 5 guests of whom 2 joined give counters
        // 5 and 2, and those 2 rows get the subscribed tag.
        boolean[] joinedFlags = new boolean[month.size()];
        int joinedCount = 0;
        for (int i = 0; i < month.size(); i++) {
            joinedFlags[i] = a.db.guestJoined(month.get(i));
            if (joinedFlags[i]) joinedCount++;
        }

        LinearLayout row = new LinearLayout(a);
        row.addView(statBox(month.size(), s(R.string.guests_month), Theme.ACCENT_TEXT),
                Ui.lpw(-2));
        row.addView(Ui.space(a, 12, 1));
        row.addView(statBox(joinedCount, s(R.string.guests_joined), Theme.SUCCESS),
                Ui.lpw(-2));
        col.addView(row, Ui.lp(-1, -2));

        // the offer text is editable from here
        col.addView(Ui.button(a, "ic_edit", s(R.string.offer_text), Ui.BTN_OUTLINE,
                new View.OnClickListener() {
            public void onClick(View v) { Wa.editTemplate(a, "offer_text",
                    s(R.string.offer_default), null); }
        }), Ui.lpt(a, -1, -2, 12));

        col.addView(Ui.section(a, s(R.string.guests_list)),
                Ui.lpt(a, -1, -2, 24));
        // With no guests, only this placeholder card appears, because the loop below adds nothing.
        if (month.isEmpty()) {
            LinearLayout card = Ui.card(a);
            card.setGravity(Gravity.CENTER);
            card.addView(Ui.text(a, s(R.string.no_guests), 14, Theme.TEXT_DIM, false));
            col.addView(card, Ui.lpt(a, -1, -2, 8));
        }
        final String gym = a.db.get("gym_name", s(R.string.app_name));
        // Keys are built with Db.waKey(0, g.id, ""), matching the type, 0, id and "" arguments
        // that the send button passes to Wa.send. A null lookup means no offer has been recorded
        // for that guest.
        HashMap<String, Long> sent = a.db.waMap("offer");
        for (int i = 0; i < month.size(); i++) {
            final Models.Guest g = month.get(i);
            LinearLayout item = Ui.hbox(a);
            item.setPadding(Ui.dp(a, 12), Ui.dp(a, 8),
                    Ui.dp(a, 12), Ui.dp(a, 8));
            item.setMinimumHeight(Ui.dp(a, 64));
            Theme.card(a, item, 16);
            LinearLayout names = Ui.vbox(a);
            names.addView(Ui.text(a, g.name, 16, Theme.TEXT, true));
            // A positive memberId marks a guest brought by a member, shown with that member's
            // name. Any other value is labelled as a trial.
            String inviter = g.memberId > 0
                    ? s(R.string.guest_of_fmt,
                        a.db.memberNameById(g.memberId))
                    : s(R.string.trial_label);
            names.addView(Ui.text(a, Dates.show(g.day) + "  ·  " + inviter,
                    12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
            if (g.phone.length() > 0)
                names.addView(Ui.ltr(a, g.phone, 12, Theme.TEXT_DIM, false),
                        Ui.lpt(a, -2, -2, 4));
            Long at = sent.get(Db.waKey(0, g.id, ""));
            if (at != null) names.addView(Ui.text(a, Wa.sentLabel(a, at),
                    12, Theme.SUCCESS, true), Ui.lpt(a, -2, -2, 4));
            item.addView(names, Ui.lpw(-2));
            if ("trial".equals(g.kind))
                item.addView(Ui.tag(a, s(R.string.trial_short), Theme.WARN),
                        Ui.lpm(a, -2, -2, 0, 0, 8, 0));
            // Joined guests get only a tag. Unjoined guests without a phone get neither a tag nor
            // a button. A recorded send switches the button to the outline "resend" style.
            if (joinedFlags[i]) {
                item.addView(Ui.tag(a, s(R.string.guest_subscribed), Theme.SUCCESS));
            } else if (g.phone.length() > 0) {
                item.addView(Ui.button(a, "ic_chat",
                        s(at == null ? R.string.send_offer : R.string.wa_resend),
                        at == null ? Ui.BTN_SECONDARY : Ui.BTN_OUTLINE,
                        new View.OnClickListener() {
                    public void onClick(View v) {
                        // The template is read at tap time, so edits made with the offer-text
                        // button apply without a rebuild. It is filled with the guest's name and
                        // the gym name, with the third value left empty.
                        String t = Wa.template(a.db, "offer_text",
                                s(R.string.offer_default));
                        Wa.send(a, g.phone, Wa.fill(t, g.name, gym, ""),
                                "offer", 0, g.id, "");
                    }
                }));
            }
            col.addView(item, Ui.lpt(a, -1, -2, 8));
        }

        root.addView(Ui.scroll(a, col), new FrameLayout.LayoutParams(-1, -1));
        root.addView(Ui.fab(a, "ic_add", s(R.string.trial_guest),
                new View.OnClickListener() {
            public void onClick(View v) { Guests.startTrial(a); }
        }));
        return root;
    }

    /**
     * A centered card with a large left-to-right number in the given color over a dimmed label.
     */
    private View statBox(int value, String label, int color) {
        LinearLayout card = Ui.card(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(Ui.ltr(a, String.valueOf(value), 34, color, true));
        TextView tv = Ui.text(a, label, 13, Theme.TEXT_DIM, false);
        tv.setGravity(Gravity.CENTER);
        card.addView(tv, Ui.lpt(a, -2, -2, 4));
        return card;
    }
}
