/*
 * Builds a scrollable member profile from the database: a banner, a photo and status card,
 * counters for entries left and days left, contact and date rows, a barcode panel, recent entries
 * and payments. Every build re-reads the member by id into the field m, and the menu actions and
 * dialogs later change that same object in place before saving it. After saving a change, an
 * action replaces this screen on the stack with a new instance, so the view is rebuilt from stored
 * data. Secondary actions are collected into acts during build and read back by moreMenu when the
 * three-dot button is tapped.
 */
package com.ralvinix.gympass;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Profile: image on top, data card, subscription summary, payments log, and the secondary
 *  actions in one overflow menu. */
public class MemberDetailScreen extends com.ralvinix.gympass.Screen {

    /**
     * One overflow-menu entry: the icon name, the label, whether it is passed to the popup as
     * destructive, and the action to run when it is picked.
     */
    private static class Act { String icon, label; boolean danger; Runnable run; }

    /**
     * The only member state kept between builds; m is loaded again from this id every time build
     * runs.
     */
    private final long id;
    /**
     * Holds the row loaded by the latest build and is shared with the lock, unlock, freeze,
     * resume, new-code and delete callbacks. It is null, or flagged deleted, when the not-found
     * view is shown.
     */
    private Models.Member m;
    /**
     * Position in this list equals the index the popup menu reports back, so entries must be added
     * in the order they should appear.
     */
    private final java.util.ArrayList<Act> acts = new java.util.ArrayList<Act>();

    public MemberDetailScreen(long id) { this.id = id; }

    @Override
    public void refresh() {
        view = build();
        builtVer = Theme.version;
    }

    @Override
    protected View build() {
        // Reloaded on every build so that edits made on other screens, such as MemberEditScreen,
        // show up here.
        m = a.db.member(id);
        String today = a.db.today();
        LinearLayout root = Ui.vbox(a);
        // A soft-deleted member is treated the same as a missing one. The screen gets only a top
        // bar with a back arrow and an empty state, with no edit button or actions.
        if (m == null || m.deleted) {
            root.addView(Ui.topBar(a, s(R.string.nav_members), back()));
            root.addView(Ui.empty(a, "ic_person", s(R.string.not_found_member), null));
            return root;
        }

        Models.Plan plan = a.db.plan(m.planId);
        // Status is derived for today by Rules, so it can differ from the stored m.status. The
        // tags and the freeze option use st, while the lock checks read the stored status.
        String st = Rules.effectiveStatus(m, today);
        View edit = Ui.iconButton(a, "ic_edit", Theme.TEXT, new View.OnClickListener() {
            public void onClick(View v) { a.push(new MemberEditScreen(id)); }
        });
        root.addView(Ui.topBar(a, m.name, back(), edit));

        LinearLayout body = Ui.vbox(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 24));

        // Hero banner (decorative) with the member's name and plan overlaid.
        FrameLayout hero = Art.hero(a, "art_member_header", 120, 24, false);
        // Art.hero can return null. When a banner exists, it carries the name overlay, which is
        // why the plain name line below is added only when hero is null.
        if (hero != null) {
            LinearLayout heroText = Ui.vbox(a);
            heroText.setGravity(Gravity.BOTTOM);
            heroText.setPadding(Ui.dp(a, 24), Ui.dp(a, 12), Ui.dp(a, 24), Ui.dp(a, 12));
            heroText.addView(Ui.text(a, m.name, 24, 0xFFFFFFFF, true));
            if (plan != null) heroText.addView(Ui.text(a, plan.name, 14, 0xCCFFFFFF, false),
                    Ui.lpt(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4));
            hero.addView(heroText, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            body.addView(hero, Ui.lpm(a, ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 120), 0, 0, 0, 12));
        }

        // Data card: image + name + status/plan tags.
        LinearLayout card = Ui.card(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(Ui.photoBox(a, m.photo, 0, 240, 20, Theme.SURFACE_ALT),
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 240)));
        TextView nm = Ui.text(a, m.name, 24, Theme.TEXT, true);
        nm.setGravity(Gravity.CENTER);
        // Keeps the name from showing twice when the banner already displays it.
        if (hero == null) card.addView(nm, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16));
        LinearLayout tags = Ui.hbox(a); tags.setGravity(Gravity.CENTER);
        tags.addView(Ui.tag(a, MembersTab.statusLabel(a, st), MembersTab.statusColor(st)));
        if (plan != null) tags.addView(Ui.tag(a, plan.name, Theme.ACCENT_TEXT),
                Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        // isFrozen is called again below with the same today, so the tag and the frozen-until line
        // always appear together.
        if (isFrozen(today)) tags.addView(Ui.tag(a, s(R.string.frozen), Theme.WARN),
                Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8, 0, 0, 0));
        card.addView(tags, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        if (isFrozen(today)) {
            TextView fz = Ui.text(a, s(R.string.frozen_until_fmt, Dates.show(m.freezeUntil)), 14, Theme.WARN, false);
            fz.setGravity(Gravity.CENTER);
            card.addView(fz, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        }
        // The reason line appears only for a stored locked status with a non-empty reason. A
        // member locked with an empty prompt answer shows the tag but no reason.
        if (Models.ST_LOCKED.equals(m.status) && m.lockReason.length() > 0) {
            TextView lr = Ui.text(a, s(R.string.lock_reason_fmt, m.lockReason), 14, Theme.ERROR, false);
            lr.setGravity(Gravity.CENTER);
            card.addView(lr, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        }
        body.addView(card, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Stat boxes: remaining entries and days left.
        LinearLayout stats = new LinearLayout(a);
        stats.addView(statBox(String.valueOf(m.balance), s(R.string.remaining_entries), Theme.ACCENT_TEXT), Ui.lpw(-2));
        stats.addView(Ui.space(a, 12, 1));
        // Counted only when endDate has 10 characters; otherwise 0 is shown. Negative results are
        // clamped, so a membership that ended 3 days ago shows 0, not -3.
        int daysLeft = m.endDate.length() == 10 ? Math.max(0, Dates.daysLeft(today, m.endDate)) : 0;
        stats.addView(statBox(String.valueOf(daysLeft), s(R.string.days_left), Theme.TEXT), Ui.lpw(-2));
        body.addView(stats, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12));

        // Info card: phone, dates, partner, notes.
        LinearLayout infoCard = Ui.card(a);
        // The phone row is shown only when a number is stored. Tapping it opens the dialer with a
        // tel: URI, and any failure to start the activity is ignored.
        if (m.phone.length() > 0) {
            LinearLayout prow = Ui.settingRow(a, "ic_phone", s(R.string.phone), null,
                    new View.OnClickListener() { public void onClick(View v) {
                        try { a.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + m.phone))); }
                        catch (Throwable ig) {}
                    } });
            // Relies on settingRow placing its text column as the second child and on that child
            // being a LinearLayout; infoRow relies on the same layout.
            LinearLayout ptext = (LinearLayout) prow.getChildAt(1);
            ptext.addView(Ui.ltr(a, m.phone, 14, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
            infoCard.addView(prow);
            infoCard.addView(Ui.divider(a));
        }
        infoCard.addView(infoRow("ic_calendar", s(R.string.start_date), Dates.show(m.startDate)));
        infoCard.addView(Ui.divider(a));
        infoCard.addView(infoRow("ic_event", s(R.string.end_date), Dates.show(m.endDate)));
        if (m.partnerName.length() > 0) {
            infoCard.addView(Ui.divider(a));
            infoCard.addView(infoRow("ic_person", s(R.string.partner), m.partnerName));
        }
        if (m.notes.length() > 0) {
            infoCard.addView(Ui.divider(a));
            infoCard.addView(infoRow("ic_info", s(R.string.notes), m.notes));
        }
        body.addView(infoCard, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12));

        // Barcode card + 3-dot menu hosting the secondary actions.
        LinearLayout codeCard = Ui.card(a);
        LinearLayout head = Ui.hbox(a);
        head.addView(Ui.text(a, s(R.string.card_code), 14, Theme.TEXT_DIM, true), Ui.lpw(-2));
        // Declared final so the click listener can hand the button itself to moreMenu as the popup
        // anchor.
        final View dots = Ui.iconButton(a, "ic_more", Theme.TEXT_DIM, null);
        dots.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { moreMenu(dots); } });
        head.addView(dots);
        codeCard.addView(head, Ui.lpm(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, -8, -8, 0));
        LinearLayout codePanel = Ui.vbox(a);
        // The panel keeps a fixed white background with black digits, whatever the Theme colours
        // are, so the bars and number always render dark on light.
        codePanel.setBackground(Theme.fill(0xFFFFFFFF, Ui.dp(a, 12)));
        codePanel.setPadding(Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 8), Ui.dp(a, 12));
        BarcodeView bc = new BarcodeView(a);
        bc.setCode(m.code);
        codePanel.addView(bc, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 120)));
        TextView codeNum = Ui.ltr(a, m.code, 22, 0xFF000000, true);
        codeNum.setGravity(Gravity.CENTER);
        codePanel.addView(codeNum, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        codeCard.addView(codePanel, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        body.addView(codeCard, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 12));

        // Renew (primary). All other actions live behind the 3-dot menu built below.
        body.addView(Ui.button(a, "ic_refresh", s(R.string.renew), Ui.BTN_PRIMARY, new View.OnClickListener() {
            public void onClick(View v) { a.push(new RenewScreen(id)); }
        }), Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16));

        // build runs on every refresh, so the list is emptied first; otherwise each rebuild would
        // append a second copy of every action.
        acts.clear();
        // The stored status decides between unlock and lock, so exactly one of the two is always
        // offered.
        if (Models.ST_LOCKED.equals(m.status)) addAct("ic_lock_open", s(R.string.unlock), false, new Runnable() { public void run() { unlock(); } });
        else addAct("ic_lock", s(R.string.lock), false, new Runnable() { public void run() { lock(); } });
        // Resume is offered while a freeze covers today. Otherwise freeze is offered only to a
        // member who is not locked and whose effective status is active, so a locked or non-active
        // member gets neither.
        if (isFrozen(today)) addAct("ic_play", s(R.string.resume), false, new Runnable() { public void run() { resume(); } });
        else if (!Models.ST_LOCKED.equals(m.status) && Models.ST_ACTIVE.equals(st))
            addAct("ic_pause", s(R.string.freeze), false, new Runnable() { public void run() { freeze(); } });
        // The label is chosen at build time from the print history, so it switches to reprint only
        // after the screen is rebuilt.
        addAct("ic_print", s(Printing.wasPrinted(a.db, id) ? R.string.reprint_card : R.string.print_card),
                false, new Runnable() { public void run() { Printing.print(a, id); } });
        addAct("ic_share", s(R.string.share), false, new Runnable() { public void run() { Sharing.shareCard(a, id); } });
        addAct("ic_refresh", s(R.string.new_code), false, new Runnable() {
            public void run() {
                Ui.confirm(a, s(R.string.new_code), s(R.string.new_code_msg),
                        s(R.string.confirm), true, new Runnable() {
                            public void run() {
                                // Saves a fresh code from the database, then replaces this screen
                                // so the barcode and digits are redrawn with it.
                                m.code = a.db.newUniqueCode();
                                a.db.saveMember(m);
                                a.toast(s(R.string.code_changed));
                                a.replaceTop(new MemberDetailScreen(id));
                            } });
            } });
        addAct("ic_delete", s(R.string.delete_member), true, new Runnable() {
            public void run() {
                Ui.confirm(a, s(R.string.delete_member), s(R.string.delete_member_msg, m.name),
                        s(R.string.delete), true, new Runnable() {
                            // A soft delete followed by pop. If this member were opened again,
                            // build would take the not-found branch because of the deleted flag.
                            public void run() { a.db.softDeleteMember(id); a.toast(s(R.string.deleted)); a.pop(); } });
            } });

        // Last entries.
        java.util.List<Models.Entry> entries = a.db.entriesForMember(id, 10);
        body.addView(Ui.section(a, s(R.string.last_entries)), Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 24));
        if (entries.isEmpty()) {
            LinearLayout empty = Ui.card(a);
            empty.addView(Ui.text(a, s(R.string.no_entries_yet), 14, Theme.TEXT_DIM, false));
            body.addView(empty, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        } else {
            LinearLayout listCard = Ui.card(a);
            for (int i = 0; i < entries.size(); i++) {
                Models.Entry e = entries.get(i);
                LinearLayout row = Ui.hbox(a); row.setMinimumHeight(Ui.dp(a, 44));
                TextView line = Ui.ltr(a,
                        Dates.show(e.day) + "   " + Dates.fmtTime(e.ts), 14, e.voided ? Theme.TEXT_DIM : Theme.TEXT, false);
                // A voided entry is dimmed and struck through, and it shows a voided tag instead
                // of its balance after entry.
                if (e.voided) line.setPaintFlags(line.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                row.addView(line, Ui.lpw(-2));
                // A guest entry's tag carries the entry note after the label, while a manual entry
                // gets a plain tag.
                if (Models.E_GUEST.equals(e.type)) row.addView(Ui.tag(a, s(R.string.guest) + ": " + e.note, Theme.ACCENT_TEXT),
                        Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0));
                if (Models.E_MANUAL.equals(e.type)) row.addView(Ui.tag(a, s(R.string.entry_manual), Theme.ACCENT_TEXT),
                        Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0));
                if (e.voided) row.addView(Ui.tag(a, s(R.string.voided), Theme.WARN));
                else row.addView(Ui.ltr(a, String.valueOf(e.balanceAfter), 14, Theme.TEXT_DIM, true));
                listCard.addView(row);
                // Dividers go only between rows, so a list of n entries gets n - 1 dividers.
                if (i < entries.size() - 1) listCard.addView(Ui.divider(a));
            }
            body.addView(listCard, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        }

        // Payments log.
        java.util.List<Models.Payment> payments = a.db.paymentsForMember(id);
        body.addView(Ui.section(a, s(R.string.payments_log)), Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 24));
        if (payments.isEmpty()) {
            LinearLayout empty = Ui.card(a);
            empty.addView(Ui.text(a, s(R.string.no_payments), 14, Theme.TEXT_DIM, false));
            body.addView(empty, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        } else {
            LinearLayout listCard = Ui.card(a);
            for (int i = 0; i < payments.size(); i++) {
                Models.Payment py = payments.get(i);
                LinearLayout row = Ui.hbox(a); row.setMinimumHeight(Ui.dp(a, 52));
                LinearLayout left = Ui.vbox(a);
                // Only the kind "renew" gets the renewal label; every other kind is labelled as
                // new.
                left.addView(Ui.text(a, "renew".equals(py.kind) ? s(R.string.kind_renew)
                        : s(R.string.kind_new), 14, Theme.TEXT, true));
                // The note is appended after a middle-dot separator only when it is non-empty, so
                // a payment without a note shows just the day.
                String sub = Dates.show(py.day) + (py.note.length() > 0 ? "  \u00b7  " + py.note : "");
                left.addView(Ui.text(a, sub, 12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
                row.addView(left, Ui.lpw(-2));
                row.addView(Ui.text(a, Money.dinar(a, py.amount), 14, Theme.ACCENT_TEXT, true));
                listCard.addView(row);
                if (i < payments.size() - 1) listCard.addView(Ui.divider(a));
            }
            body.addView(listCard, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        }

        root.addView(body);
        // Only this path wraps the page in a scroll view; the not-found view returns the bare
        // column.
        return Ui.scroll(a, root);
    }

    /**
     * True when freezeUntil has 10 characters, today is on or before it, and today is on or after
     * freezeFrom when freezeFrom also has 10 characters. This relies on fixed-width date strings
     * sorting in calendar order. With a freeze from day 5 to day 12, day 3 gives false (not
     * started) and day 12 still gives true (the end day counts).
     */
    private boolean isFrozen(String today) {
        return m.freezeUntil.length() == 10 && today.compareTo(m.freezeUntil) <= 0
                && (m.freezeFrom.length() != 10 || today.compareTo(m.freezeFrom) >= 0);
    }

    private void freeze() {
        final String today = a.db.today();
        // Offers today plus 7 days as the default pick. Any date before today is refused with a
        // toast, while today itself is accepted.
        Ui.pickDate(a, Dates.addDays(today, 7), new Ui.StrCb() { public void on(String until) {
            if (until.compareTo(today) < 0) { a.toast(s(R.string.freeze_invalid)); return; }
            Ui.confirm(a, s(R.string.freeze),
                    s(R.string.freeze_msg, Dates.show(until), Dates.daysLeft(today, until) + 1),
                    s(R.string.confirm), false, new Runnable() { public void run() {
                        // The freeze always starts on the today captured when the picker opened,
                        // not on the day the dialog is confirmed.
                        a.db.freezeMember(m, today, until);
                        a.toast(s(R.string.freeze_done));
                        a.replaceTop(new MemberDetailScreen(id));
                    } });
        } });
    }

    private void resume() {
        Ui.confirm(a, s(R.string.resume), s(R.string.resume_msg),
                s(R.string.confirm), false, new Runnable() { public void run() {
                    // The resume date is read when the dialog is confirmed, not when the screen
                    // was built.
                    a.db.resumeMember(m, a.db.today());
                    a.toast(s(R.string.resume_done));
                    a.replaceTop(new MemberDetailScreen(id));
                } });
    }

    private View.OnClickListener back() {
        // Used both for the normal top bar and for the not-found view.
        return new View.OnClickListener() { public void onClick(View v) { a.pop(); } };
    }

    /**
     * A card with a large value over a small centred label, used for the entries and days
     * counters.
     */
    private View statBox(String value, String label, int valueColor) {
        LinearLayout box = Ui.card(a);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.addView(Ui.ltr(a, value, 34, valueColor, true));
        TextView l = Ui.text(a, label, 13, Theme.TEXT_DIM, false);
        l.setGravity(Gravity.CENTER);
        box.addView(l, Ui.lpt(a, -2, -2, 4));
        return box;
    }

    private void addAct(String icon, String label, boolean danger, Runnable run) {
        Act act = new Act(); act.icon = icon; act.label = label; act.danger = danger; act.run = run;
        acts.add(act);
    }

    /**
     * Copies acts into three parallel arrays for the popup, so index i in every array describes
     * the same action.
     */
    private void moreMenu(View anchor) {
        String[] icons = new String[acts.size()];
        String[] labels = new String[acts.size()];
        boolean[] dangers = new boolean[acts.size()];
        for (int i = 0; i < acts.size(); i++) {
            icons[i] = acts.get(i).icon; labels[i] = acts.get(i).label; dangers[i] = acts.get(i).danger;
        }
        Ui.popupMenu(a, anchor, icons, labels, dangers, new Ui.IntCb() { public void on(int i) {
            // An index outside the list, such as a negative value, runs nothing.
            if (i >= 0 && i < acts.size()) acts.get(i).run.run();
        } });
    }

    private View infoRow(String icon, String label, String value) {
        // The row gets no click listener, unlike the phone row, so it only displays the value.
        LinearLayout row = Ui.settingRow(a, icon, label, null, null);
        LinearLayout text = (LinearLayout) row.getChildAt(1);
        TextView val = Ui.text(a, value, 14, Theme.TEXT_DIM, false);
        text.addView(val, Ui.lpt(a, -2, -2, 4));
        return row;
    }

    private void lock() {
        // An empty reason is accepted, and the member is still locked.
        Ui.prompt(a, s(R.string.lock_title), s(R.string.lock_reason_hint), "",
                InputType.TYPE_CLASS_TEXT, new Ui.StrCb() { public void on(String reason) {
                    // lockedAt is set in epoch milliseconds, and the status and reason are changed
                    // on m itself before saving.
                    m.status = Models.ST_LOCKED; m.lockReason = reason; m.lockedAt = System.currentTimeMillis();
                    a.db.saveMember(m);
                    a.toast(s(R.string.locked_done));
                    a.replaceTop(new MemberDetailScreen(id));
                } });
    }

    private void unlock() {
        Ui.confirm(a, s(R.string.unlock), s(R.string.unlock_msg),
                s(R.string.confirm), false, new Runnable() { public void run() {
                    // Sets the status back to active and clears the reason but leaves lockedAt as
                    // it was. The status set here is active no matter what it was before the lock.
                    m.status = Models.ST_ACTIVE; m.lockReason = "";
                    a.db.saveMember(m);
                    a.toast(s(R.string.unlocked_done));
                    a.replaceTop(new MemberDetailScreen(id));
                } });
    }
}
