/*
 * Builds a renewal form for one member: plan chips, start date, an editable balance, payment
 * amount, pay date and notes, then writes the renewal through a.db.renewMember and returns to the
 * previous screen. The first build loads the member and plans and picks defaults. Later rebuilds
 * keep the fields and read back the typed balance. A plan or start-date change recomputes the
 * balance, writes it into the balance field and refreshes the summary line. Save validates the
 * balance and plan before writing anything.
 */
package com.ralvinix.gympass;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Renews an existing member: picks a plan and start date, computes the new
 * balance, and records a payment.
 */
public class RenewScreen extends Screen {

    /**
     * Member row id; init leaves member null when no row is found, and build then shows an empty
     * state.
     */
    private final long id;
    private Models.Member member;
    private List<Models.Plan> plans;

    /**
     * Dates are kept as strings; init compares them with plain String.compareTo against today.
     */
    private String start = "";
    private long planId;
    private String payDay = "";
    /**
     * Set once in init; it decides both the start date and whether the remaining balance is
     * carried over.
     */
    private boolean valid;
    private int balance;            // computed: new term, plus a valid member's remaining balance

    private Ui.Field fBalance, fAmount, fNote;
    private TextView summary;
    private LinearLayout planRow, startPicker, payPicker;
    /**
     * Guards init so that a rebuild does not reload from the database and discard choices already
     * made.
     */
    private boolean inited = false;

    public RenewScreen(long id) { this.id = id; }

    private void init() {
        member = a.db.member(id);
        plans = a.db.plans(true);
        String t = a.db.today();
        // A member whose period hasn't ended and who still has balance keeps it.
        valid = member != null && member.endDate.length() == 10
                && t.compareTo(member.endDate) <= 0 && member.balance > 0;
        // Defaults to the member's current plan, falling back to the first listed plan when that
        // plan is absent. With no plans at all, planId stays as is and plan() returns null.
        planId = member == null ? 0 : member.planId;
        boolean any = false;
        for (Models.Plan pl : plans) if (pl.id == planId) any = true;
        if (!any && !plans.isEmpty()) planId = plans.get(0).id;
        // not-yet-expired members extend from their contract end
        start = valid && member.endDate.length() == 10 ? Dates.addDays(member.endDate, 1) : t;
        // Pay date defaults to today and never affects the balance or the term dates.
        payDay = t;
        inited = true;
        // Runs before any view exists, so the balance field can be seeded from the result in
        // build.
        recompute(true);
    }

    /**
     * Returns the selected plan, else the first plan; null only when the list is empty.
     */
    private Models.Plan plan() {
        for (Models.Plan pl : plans) if (pl.id == planId) return pl;
        return plans.isEmpty() ? null : plans.get(0);
    }

    private String endDate() { return Dates.periodEnd(start); }

    /**
     * Example: a plan whose initial balance is 12 and a still-valid member with 3 left gives 15;
     * an expired member gets 12. Without a plan, balance is left unchanged.
     */
    private void recompute(boolean fill) {
        Models.Plan pl = plan();
        if (pl == null) return;
        int newTerm = Rules.initialBalance(pl);
        balance = newTerm + (valid ? Math.max(0, member.balance) : 0);
    }

    @Override protected View build() {
        // Rebuilds keep the typed balance instead of rerunning init.
        if (!inited) init(); else collectSilently();
        if (member == null) {
            LinearLayout root = Ui.vbox(a);
            root.addView(Ui.topBar(a, s(R.string.renew), back()));
            root.addView(Ui.empty(a, "ic_person",
                    s(R.string.not_found_member), null));
            return root;
        }
        LinearLayout root = Ui.vbox(a);
        root.addView(Ui.topBar(a, s(R.string.renew), back()));
        LinearLayout body = Ui.vbox(a);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 32));

        // who we're renewing
        LinearLayout who = Ui.hbox(a);
        who.addView(Ui.avatar(a, member.photo, member.name, 48));
        LinearLayout texts = Ui.vbox(a);
        texts.addView(Ui.text(a, member.name, 16, Theme.TEXT, true));
        texts.addView(Ui.text(a, valid
                ? s(R.string.renew_still_valid, Dates.show(member.endDate))
                : s(R.string.renew_expired_note), 13, Theme.TEXT_DIM, false),
                Ui.lpt(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 4));
        LinearLayout.LayoutParams sp = Ui.lpw(ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.setMarginStart(Ui.dp(a, 12));
        who.addView(texts, sp);
        body.addView(who, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The locked status only adds a warning; renewal is not blocked.
        if (Models.ST_LOCKED.equals(member.status))
            body.addView(Ui.text(a, s(R.string.renew_locked_note), 13, Theme.WARN, true),
                    Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 8));

        // plan
        body.addView(Ui.text(a, s(R.string.plan), 13, Theme.TEXT_DIM, true),
                Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 4, 24, 4, 8));
        HorizontalScrollView pscroll = new HorizontalScrollView(a);
        pscroll.setHorizontalScrollBarEnabled(false);
        planRow = new LinearLayout(a);
        pscroll.addView(planRow);
        body.addView(pscroll, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must come after planRow is created, since drawPlans fills it.
        drawPlans();

        // term start date (end auto)
        startPicker = Ui.pickerField(a, s(R.string.start_date),
                Dates.show(start), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Ui.pickDate(a, start, new Ui.StrCb() {
                            @Override public void on(String iso) {
                                // recompute overwrites balance whenever a plan exists, so picking
                                // a start date replaces any hand-edited balance with the computed
                                // value.
                                collectSilently();
                                start = iso;
                                recompute(false);
                                Ui.setPickerValue(startPicker, Dates.show(start));
                                fBalance.set(String.valueOf(balance));
                                updateSummary();
                            }
                        });
                    }
                });
        body.addView(startPicker, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16));

        // Editable balance; save parses this text, not the balance field, so a manual value wins
        // over the computed one.
        fBalance = Ui.field(a, s(R.string.balance), "", InputType.TYPE_CLASS_NUMBER);
        fBalance.edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        fBalance.set(String.valueOf(balance));
        body.addView(fBalance.box, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16));

        summary = Ui.text(a, "", 13, Theme.ACCENT_TEXT, true);
        body.addView(summary, Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 4, 8, 4, 0));

        // payment
        body.addView(Ui.text(a, s(R.string.payment), 16, Theme.TEXT, true),
                Ui.lpt(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 24));
        fAmount = Ui.field(a, s(R.string.amount_label), "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fAmount.edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        Models.Plan pl = plan();
        // Prefills the plan price with grouping commas removed so the field holds a plain number;
        // a zero or negative price leaves it blank.
        fAmount.set(pl != null && pl.price > 0 ? Money.num(pl.price).replace(",", "") : "");
        body.addView(fAmount.box, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 12));
        payPicker = Ui.pickerField(a, s(R.string.pay_date),
                Dates.show(payDay), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Ui.pickDate(a, payDay, new Ui.StrCb() {
                            @Override public void on(String iso) {
                                payDay = iso;
                                Ui.setPickerValue(payPicker, Dates.show(payDay));
                            }
                        });
                    }
                });
        body.addView(payPicker, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16));
        fNote = Ui.field(a, s(R.string.notes), "", InputType.TYPE_CLASS_TEXT);
        body.addView(fNote.box, Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16));

        body.addView(Ui.button(a, "ic_check", s(R.string.renew_confirm),
                Ui.BTN_PRIMARY, new View.OnClickListener() {
                    @Override public void onClick(View v) { save(); }
                }), Ui.lpt(a, ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(a, 52), 28));

        root.addView(body);
        // Needs summary and fBalance to exist already, so it must stay after both are built.
        updateSummary();
        return Ui.scroll(a, root);
    }

    /** Reads the balance field back so a rebuild keeps the edited value. */
    private void collectSilently() {
        if (fBalance == null) return;
        // Text that is not a whole number leaves the previous balance in place.
        try { balance = Integer.parseInt(fBalance.get()); } catch (Exception ignored) { }
    }

    /**
     * The end date is derived from start by Dates.periodEnd, so it changes whenever start changes.
     */
    private void updateSummary() {
        collectSilently();
        summary.setText(s(R.string.renew_summary,
                Dates.show(start), Dates.show(endDate()), balance));
    }

    private void drawPlans() {
        // Redraws all chips so the highlight moves to the newly selected plan.
        planRow.removeAllViews();
        for (final Models.Plan p : plans) {
            planRow.addView(Ui.chip(a, p.name, p.id == planId,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            collectSilently();
                            planId = p.id;
                            // As with the start date, switching plans replaces a hand-edited
                            // balance and the amount field with the new plan's values.
                            recompute(true);
                            drawPlans();
                            fBalance.set(String.valueOf(balance));
                            fAmount.set(p.price > 0 ? Money.num(p.price).replace(",", "") : "");
                            updateSummary();
                        }
                    }), Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0));
        }
    }

    private void save() {
        collectSilently();
        int bal;
        try { bal = Integer.parseInt(fBalance.get()); }
        catch (Exception e) { a.toast(s(R.string.balance_invalid)); return; }
        // Example: an empty or non-numeric field, 0, or a negative number all end here with a
        // toast, and nothing is written.
        if (bal < 1) { a.toast(s(R.string.balance_invalid)); return; }
        double amount = Money.parse(fAmount.get());
        // Negative amounts are clamped to 0 rather than rejected.
        if (amount < 0) amount = 0;
        Models.Plan pl = plan();
        if (pl == null) { a.toast(s(R.string.no_plan)); return; }
        String end = endDate();
        // quota is the larger of the new balance and the member's current quota
        int quota = Math.max(bal, member.quota);
        a.db.renewMember(member, pl.id, start, end, bal, quota, amount,
                payDay, fNote.get());
        a.toast(s(R.string.renewed_done));
        // back to the profile below, which re-reads the member when it shows again
        a.pop();
    }

    /**
     * Listener for the top bar's back action; it pops this screen without saving.
     */
    private View.OnClickListener back() {
        return new View.OnClickListener() { @Override public void onClick(View v) { a.pop(); } };
    }
}
