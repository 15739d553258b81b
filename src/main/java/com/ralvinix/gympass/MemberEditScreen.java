/*
 * Builds a scrollable form that creates a member when constructed with id 0 and edits a stored
 * member otherwise. build() runs on every rebuild. The first time, it loads or creates the member
 * and remembers its photos; on later runs it calls collect() first so typed text survives. Plan
 * chips, the start-date picker and photo callbacks change the shared member object and update the
 * affected fields in place. save() validates the input, writes the member, records a first payment
 * for new members and deletes photo files nothing references. cancel() deletes only photos taken
 * during this visit.
 */
package com.ralvinix.gympass;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Full-screen add/edit member (photos, plan picker). */
public class MemberEditScreen extends Screen {
    /**
     * Zero means a new member; any other value is the stored member to load. It also picks the
     * title, whether the paid-now field exists, and where save() navigates.
     */
    private final long id;
    /**
     * Null until the first build. After that it holds every unsaved edit, including photo and plan
     * changes, across rebuilds.
     */
    private Models.Member member;
    private List<Models.Plan> plans;

    private Ui.Field fName, fPhone, fPName, fPPhone, fNotes, fBalance, fAmount;
    private FrameLayout photoHolder, partnerHolder;
    private LinearLayout planRow, partnerBox, datePicker;
    /** Photo the form started with. Compared against at cancel: changing a photo and then pressing
     *  Cancel must not delete a file the member still points at. */
    private String origPhoto = "";
    private String origPartnerPhoto = "";
    /** Photos shot/picked during this visit. Cancel deletes them (nothing was saved). */
    private final ArrayList<String> temp = new ArrayList<String>();
    private boolean saved = false;

    /**
     * Text of the paid-now field, kept across rebuilds. Null means build() has not seeded it yet,
     * so it will be filled from the plan price.
     */
    private String amountVal = null;
    /** Text typed into the balance field, kept across rebuilds. Null until first collected. */
    private String balanceVal = null;

    public MemberEditScreen(long id) { this.id = id; }

    /**
     * Returns the plan whose id matches member.planId, or else the first plan in the list. It
     * returns null only when the list is empty, so the null checks in save() and recompute()
     * really test for having no plans.
     */
    private Models.Plan plan() {
        for (Models.Plan p : plans) if (p.id == member.planId) return p;
        return plans.isEmpty() ? null : plans.get(0);
    }
    private boolean hasPlan(long pid) {
        for (Models.Plan p : plans) if (p.id == pid) return true;
        return false;
    }

    /**
     * Copies typed text into member so a rebuild (after a photo, date or plan change) does not
     * lose it. The guard skips this before the first build, when no fields exist. Balance is kept
     * as typed text; save() parses it itself.
     */
    private void collect() {
        if (fName == null) return;
        member.name = fName.get();
        member.phone = fPhone.get();
        member.notes = fNotes.get();
        member.partnerName = fPName.get();
        member.partnerPhone = fPPhone.get();
        balanceVal = fBalance.get();
        // fAmount exists only for new members, so when editing amountVal keeps whatever it last
        // held.
        if (fAmount != null) amountVal = fAmount.get();
    }

    @Override protected View build() {
        // Runs only on the first build. Later builds keep the same member object, so unsaved edits
        // and photos persist.
        if (member == null) {
            if (id == 0) { member = new Models.Member(); member.startDate = a.db.today(); }
            else {
                member = a.db.member(id);
                // An id that no longer exists falls back to a blank member dated today. id stays
                // non-zero, so the screen still shows the edit title and no paid-now field.
                if (member == null) { member = new Models.Member(); member.startDate = a.db.today(); }
            }
            // Recorded before any change, so cancel() and save() can tell which photo files the
            // stored member already owns.
            origPhoto = member.photo;
            origPartnerPhoto = member.partnerPhoto;
        } else collect();

        // Reloaded on each build, so the chips reflect the current plan list.
        plans = a.db.plans(true);
        // A missing or unknown plan id switches to the first plan. With no plans at all, planId is
        // left unchanged.
        if (member.planId == 0 || !hasPlan(member.planId)) {
            if (!plans.isEmpty()) member.planId = plans.get(0).id;
        }
        // A new member gets its end date, balance and quota from the plan once. recompute() then
        // fills endDate, so later rebuilds skip this and do not overwrite a typed balance.
        if (id == 0 && member.endDate.length() == 0) recompute();

        LinearLayout root = Ui.vbox(a);
        root.addView(Ui.topBar(a, s(id == 0 ? R.string.add_member : R.string.edit_member),
                new View.OnClickListener() { public void onClick(View v) { cancel(); } }));

        LinearLayout body = Ui.vbox(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 32));

        // Photo
        body.addView(photoSection(true), Ui.lp(-1, -2));

        // Name
        fName = Ui.field(a, s(R.string.full_name), s(R.string.full_name_hint),
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        fName.set(member.name);
        body.addView(fName.box, Ui.lpt(a, -1, -2, 24));

        // Phone
        fPhone = Ui.field(a, s(R.string.phone), "", android.text.InputType.TYPE_CLASS_PHONE);
        // Keeps phone digits left-to-right even in a right-to-left layout.
        fPhone.edit.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        fPhone.set(member.phone);
        body.addView(fPhone.box, Ui.lpt(a, -1, -2, 16));

        // Plan selector (horizontal chips)
        body.addView(Ui.text(a, s(R.string.plan), 13, Theme.TEXT_DIM, true),
                Ui.lpm(a, -2, -2, 4, 24, 4, 8));
        HorizontalScrollView hs = new HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        planRow = new LinearLayout(a);
        hs.addView(planRow);
        body.addView(hs, Ui.lp(-1, -2));
        // Needs planRow created and member.planId settled first, because each chip's selected
        // state compares against it.
        drawPlans();

        // Dates
        datePicker = Ui.pickerField(a, s(R.string.start_date), Dates.show(member.startDate), new View.OnClickListener() {
            public void onClick(View v) {
                Ui.pickDate(a, member.startDate, new Ui.StrCb() { public void on(String s) {
                    // A new start date resets end date, balance and quota through recompute(). The
                    // balance field is then overwritten with the plan's starting balance, even if
                    // another value was typed.
                    collect(); member.startDate = s; recompute();
                    Ui.setPickerValue(datePicker, Dates.show(member.startDate));
                    if (fBalance != null) fBalance.set(String.valueOf(member.balance));
                }});
            }});
        body.addView(datePicker, Ui.lpt(a, -1, -2, 16));
        body.addView(Ui.text(a, s(R.string.ends_month_end), 12, Theme.TEXT_DIM, false),
                Ui.lpm(a, -2, -2, 4, 8, 4, 0));

        // Balance
        fBalance = Ui.field(a, s(R.string.balance), "", android.text.InputType.TYPE_CLASS_NUMBER);
        fBalance.edit.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        // Prefers the text typed before a rebuild, so an unsaved or unparsable entry is not
        // replaced by member.balance.
        fBalance.set(balanceVal != null ? balanceVal : String.valueOf(member.balance));
        body.addView(fBalance.box, Ui.lpt(a, -1, -2, 16));

        // Amount paid now (new members only): recorded as a payment on save.
        if (id == 0) {
            fAmount = Ui.field(a, s(R.string.paid_now_label), s(R.string.paid_now_hint),
                    android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
            fAmount.edit.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
            // Seeded only once. Any commas in Money.num's output are stripped so the decimal field
            // accepts it: for example "1,500" becomes "1500". A missing plan or a price of zero or
            // less leaves the field empty.
            if (amountVal == null) {
                Models.Plan pl = plan();
                amountVal = (pl == null || pl.price <= 0) ? "" : Money.num(pl.price).replace(",", "");
            }
            fAmount.set(amountVal);
            body.addView(fAmount.box, Ui.lpt(a, -1, -2, 16));
        }

        // Partner section (only for pair plans)
        partnerBox = Ui.vbox(a);
        partnerBox.addView(Ui.text(a, s(R.string.partner_section), 16, Theme.TEXT, true),
                Ui.lpt(a, -2, -2, 24));
        partnerBox.addView(photoSection(false), Ui.lpt(a, -1, -2, 12));
        fPName = Ui.field(a, s(R.string.partner_name), "", android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        fPName.set(member.partnerName);
        partnerBox.addView(fPName.box, Ui.lpt(a, -1, -2, 16));
        fPPhone = Ui.field(a, s(R.string.partner_phone), "", android.text.InputType.TYPE_CLASS_PHONE);
        fPPhone.edit.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        fPPhone.set(member.partnerPhone);
        partnerBox.addView(fPPhone.box, Ui.lpt(a, -1, -2, 16));
        body.addView(partnerBox, Ui.lp(-1, -2));
        // Must run after partnerBox exists. It shows the box only when the chosen plan's type is
        // T_PAIR.
        updatePartnerVisibility();

        // Notes
        fNotes = Ui.field(a, s(R.string.notes), "", android.text.InputType.TYPE_CLASS_TEXT |
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        fNotes.set(member.notes);
        body.addView(fNotes.box, Ui.lpt(a, -1, -2, 16));

        body.addView(Ui.button(a, "ic_check", s(R.string.save), Ui.BTN_PRIMARY,
                new View.OnClickListener() { public void onClick(View v) { save(); } }),
                Ui.lpt(a, -1, Ui.dp(a, 52), 28));

        root.addView(body);
        return Ui.scroll(a, root);
    }

    private void updatePartnerVisibility() {
        Models.Plan p = plan();
        partnerBox.setVisibility(p != null && Models.T_PAIR.equals(p.type) ? View.VISIBLE : View.GONE);
    }

    /** Periods and quotas follow the selected plan: period end date, fresh entries. */
    private void recompute() {
        Models.Plan p = plan();
        if (p == null) return;
        // The end date depends only on the start date. Balance and quota are both reset to the
        // plan's initial balance, so a period starts full and any typed balance is discarded.
        member.endDate = Dates.periodEnd(member.startDate);
        member.balance = Rules.initialBalance(p);
        member.quota = member.balance;
    }

    private void drawPlans() {
        // All chips are rebuilt on each selection, so only the chip for member.planId appears
        // selected.
        planRow.removeAllViews();
        for (final Models.Plan p : plans) {
            planRow.addView(Ui.chip(a, p.name, p.id == member.planId, new View.OnClickListener() {
                // collect() runs first so typed text is in member before recompute() resets the
                // balance. The amount is replaced only when the new plan has a positive price, so
                // choosing a free plan keeps the previous amount.
                public void onClick(View v) { collect(); member.planId = p.id; recompute();
                    drawPlans();
                    if (fBalance != null) fBalance.set(String.valueOf(member.balance));
                    if (fAmount != null && p.price > 0) {
                        amountVal = Money.num(p.price).replace(",", "");
                        fAmount.set(amountVal);
                    }
                    updatePartnerVisibility(); }
            }), Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        }
    }

    /**
     * main selects the member photo (true) or the partner photo (false). The holder is stored in
     * the matching field before drawPhoto(), which reads that field.
     */
    private View photoSection(final boolean main) {
        LinearLayout r = Ui.hbox(a);
        FrameLayout holder = new FrameLayout(a);
        if (main) photoHolder = holder; else partnerHolder = holder;
        r.addView(holder, Ui.lp(Ui.dp(a, 96), Ui.dp(a, 120)));
        drawPhoto(main);

        LinearLayout btns = Ui.vbox(a);
        btns.addView(Ui.button(a, "ic_camera", s(R.string.take_photo), Ui.BTN_SECONDARY,
                new View.OnClickListener() { public void onClick(View v) { collect();
                    a.takePhoto("m", 640, false, cb(main)); } }), Ui.lp(-2, -2));
        btns.addView(Ui.button(a, "ic_image", s(R.string.from_gallery), Ui.BTN_SECONDARY,
                new View.OnClickListener() { public void onClick(View v) { collect();
                    a.pickPhoto("m", 640, false, cb(main)); } }), Ui.lpt(a, -2, -2, 8));
        LinearLayout.LayoutParams bp = Ui.lpw(-2); bp.setMarginStart(Ui.dp(a, 16));
        r.addView(btns, bp);
        return r;
    }

    private MainActivity.PhotoCb cb(final boolean main) {
        return new MainActivity.PhotoCb() { public void onPhoto(String file) {
            // Each new file is tracked so cancel or save can delete it if it ends up unused.
            // Replacing a photo twice leaves both files in temp.
            temp.add(file); // not yet persisted to the member
            if (main) member.photo = file; else member.partnerPhoto = file;
            drawPhoto(main);
        }};
    }

    private void drawPhoto(boolean main) {
        FrameLayout h = main ? photoHolder : partnerHolder;
        // Skips drawing when the section for this photo has not been built.
        if (h == null) return;
        h.removeAllViews();
        String file = main ? member.photo : member.partnerPhoto;
        View v = Ui.photoBox(a, file, 96, 120, 16, Theme.SURFACE_ALT);
        h.addView(v, new FrameLayout.LayoutParams(Ui.dp(a, 96), Ui.dp(a, 120)));
    }

    private void cancel() {
        // Deletes every file shot or picked during this visit except those equal to the original
        // photos, so the stored member's files remain. The edited member object is dropped without
        // saving.
        for (String f : temp) if (!f.equals(origPhoto) && !f.equals(origPartnerPhoto)) Photos.delete(f);
        a.pop();
    }

    /**
     * Back is consumed and handled like Cancel, so photos taken during this visit are cleaned up.
     */
    @Override public boolean onBack() { cancel(); return true; }

    private void save() {
        collect();
        // An empty name stops the save and moves focus to the name field.
        if (member.name.length() == 0) { a.toast(s(R.string.name_required)); fName.edit.requestFocus(); return; }
        if (plan() == null) { a.toast(s(R.string.no_plan)); return; }
        int bal;
        // Empty or non-integer text stops the save with a toast. A negative value is clamped to 0
        // on the next line, so "-3" is saved as 0.
        try { bal = Integer.parseInt(fBalance.get()); } catch (Exception e) { a.toast(s(R.string.balance_invalid)); return; }
        member.balance = Math.max(0, bal);
        // Quota is raised so the balance never exceeds it: with quota 8, a typed 10 saves quota
        // 10.
        if (member.balance > member.quota) member.quota = member.balance;
        // For a non-pair plan, partner fields are cleared and the partner photo file is deleted
        // immediately.
        if (!Models.T_PAIR.equals(plan().type)) {
            member.partnerName = ""; member.partnerPhone = "";
            if (member.partnerPhoto.length() > 0) { Photos.delete(member.partnerPhoto); member.partnerPhoto = ""; }
        }
        // New members, and stored members without a code, get a fresh code from the database.
        if (id == 0 || member.code.length() == 0) member.code = a.db.newUniqueCode();
        a.db.saveMember(member);
        // Only brand-new members get the "amount paid now" first payment.
        if (id == 0 && fAmount != null) {
            // Text that parses to zero or less records no payment. A positive amount becomes a
            // payment dated today against the current plan, using member.id as it stands after
            // saveMember().
            double paid = Money.parse(fAmount.get());
            if (paid > 0) a.db.addPayment(member.id, plan().id, paid, a.db.today(), "new", "");
        }
        saved = true;
        // Delete photo files nothing references anymore: replaced shots during this visit, and a
        // photo the member had before but replaced/cleared while editing. Photos the saved member
        // still points at must survive.
        for (String f : temp)
            if (!f.equals(member.photo) && !f.equals(member.partnerPhoto)) Photos.delete(f);
        if (origPhoto.length() > 0 && !origPhoto.equals(member.photo)) Photos.delete(origPhoto);
        if (origPartnerPhoto.length() > 0 && !origPartnerPhoto.equals(member.partnerPhoto)) Photos.delete(origPartnerPhoto);
        a.toast(s(R.string.saved));
        // A new member's detail screen replaces this form on the stack, so Back does not return to
        // the filled-in form. The print offer follows.
        if (id == 0) {
            final long newId = member.id;
            a.replaceTop(new MemberDetailScreen(newId));
            Printing.offerAfterCreate(a, newId); // after registration, offer printing
        } else a.pop();
    }
}
