/*
 * Edits one plan, or creates one when the id is 0. The plan is loaded once into p on the first
 * build(). Each later rebuild first runs collect() to copy the text fields back into p, so typed
 * values survive. The day chips and the toggles write straight into p. save() runs collect(),
 * checks the name and entry count, stores the plan through a.db.savePlan and pops the screen. An
 * existing, non-builtin plan also gets a delete button, which pops the screen only when
 * a.db.deletePlan succeeds.
 */
package com.ralvinix.gympass;

import android.text.InputType;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class PlanEditScreen extends Screen {

    /**
     * 0 means a new plan. Any other value is looked up through a.db.plan.
     */
    private final long id;
    /**
     * Null until the first build(), then kept across rebuilds as the working copy that save()
     * stores.
     */
    private Models.Plan p;
    private Ui.Field fName, fPrice, fEntries;
    private LinearLayout daysRow;

    public PlanEditScreen(long id) {
        this.id = id;
    }

    @Override
    protected View build() {
        if (p == null) {
            p = id == 0 ? new Models.Plan() : a.db.plan(id);
            // A lookup that returns null falls back to a blank plan, which keeps the Plan defaults
            // (30 entries, no day limit) because the overrides below apply only when id is 0.
            if (p == null) {
                p = new Models.Plan();
            }
            // A brand-new plan starts as custom with 12 monthly entries and 3 days per week,
            // instead of the Plan class defaults of 30 and 0.
            if (id == 0) {
                p.type = Models.T_CUSTOM;
                p.monthlyEntries = 12;
                p.daysPerWeek = 3;
            }
        } else if (fName != null) {
            // Pulls the typed values into p before the fields are recreated below; without this, a
            // rebuild would reset them to p's last stored values.
            collect();
        }

        LinearLayout root = Ui.vbox(a);
        root.addView(Ui.topBar(a, s(id == 0 ? R.string.add_plan : R.string.edit_plan),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.pop();
                    }
                }));

        LinearLayout col = Ui.vbox(a);
        col.setPadding(Ui.dp(a, 16), Ui.dp(a, 4),
                Ui.dp(a, 16), Ui.dp(a, 32));
        root.addView(col);

        fName = Ui.field(a, s(R.string.plan_name), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        fName.set(p.name);
        col.addView(fName.box, Ui.lp(-1, -2));

        fEntries = Ui.field(a, s(R.string.monthly_entries), "",
                InputType.TYPE_CLASS_NUMBER);
        fEntries.edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        fEntries.set(String.valueOf(p.monthlyEntries));
        col.addView(fEntries.box, Ui.lpt(a, -1, -2, 16));

        fPrice = Ui.field(a, s(R.string.plan_price), "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        fPrice.edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        // A price of 0 or below shows an empty field. Grouping commas are stripped because
        // Money.parse treats a comma as a decimal point: 2500 is shown as "2500" instead of
        // "2,500", which would read back as 2.5.
        fPrice.set(p.price <= 0 ? "" : Money.num(p.price).replace(",", ""));
        col.addView(fPrice.box, Ui.lpt(a, -1, -2, 16));

        // days per week chips
        col.addView(Ui.text(a, s(R.string.days_per_week), 13, Theme.TEXT_DIM, true),
                Ui.lpm(a, -2, -2, 4, 24, 4, 8));
        HorizontalScrollView hsv = new HorizontalScrollView(a);
        hsv.setHorizontalScrollBarEnabled(false);
        daysRow = new LinearLayout(a);
        hsv.addView(daysRow);
        col.addView(hsv, Ui.lp(-1, -2));
        drawDays();

        LinearLayout toggles = Ui.card(a);
        toggles.addView(Ui.toggleRow(a, s(R.string.rest_day_title),
                s(R.string.rest_day_sub), p.restDay, new Ui.BoolCb() {
                    @Override
                    public void on(boolean b) {
                        p.restDay = b;
                    }
                }));
        // The rotation toggle is offered only for pair plans. Other types keep whatever rotation
        // value p already has.
        if (Models.T_PAIR.equals(p.type)) {
            toggles.addView(Ui.divider(a));
            toggles.addView(Ui.toggleRow(a, s(R.string.rotation_title),
                    s(R.string.rotation_sub), p.rotation, new Ui.BoolCb() {
                        @Override
                        public void on(boolean b) {
                            p.rotation = b;
                        }
                    }));
        }
        toggles.addView(Ui.divider(a));
        toggles.addView(Ui.toggleRow(a, s(R.string.plan_active),
                s(R.string.plan_active_sub), p.active, new Ui.BoolCb() {
                    @Override
                    public void on(boolean b) {
                        p.active = b;
                    }
                }));
        col.addView(toggles, Ui.lpt(a, -1, -2, 24));

        col.addView(Ui.button(a, "ic_check", s(R.string.save),
                Ui.BTN_PRIMARY, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        save();
                    }
                }), Ui.lpt(a, -1, Ui.dp(a, 52), 24));

        // Deleting is offered only for a stored plan that is not builtin. If deletePlan returns
        // false, the plan_in_use toast shows and the screen stays open.
        if (id != 0 && !p.builtin) {
            col.addView(Ui.button(a, "ic_delete", s(R.string.delete_plan),
                    Ui.BTN_DANGER, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Ui.confirm(a, s(R.string.delete_plan),
                                    s(R.string.delete_plan_msg),
                                    s(R.string.delete), true, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (a.db.deletePlan(id)) {
                                                a.toast(s(R.string.deleted));
                                                a.pop();
                                            } else {
                                                a.toast(s(R.string.plan_in_use));
                                            }
                                        }
                                    });
                        }
                    }), Ui.lpt(a, -1, -2, 12));
        }

        return Ui.scroll(a, root);
    }

    private void collect() {
        p.name = fName.get();
        if (fPrice != null) {
            // The null check lets collect() work even if the price field has not been created.
            p.price = Money.parse(fPrice.get());
        }
        try {
            // Text that is not an integer, such as an empty field or "12.5", leaves monthlyEntries
            // at its previous value, so save() validates the last good number.
            p.monthlyEntries = Integer.parseInt(fEntries.get());
        } catch (Exception ignore) {
        }
    }

    private void drawDays() {
        daysRow.removeAllViews();
        // Eight chips, for 0 to 7 days, where 0 is labelled no_limit. A tap sets daysPerWeek and
        // redraws the whole row so that only the chosen chip shows as selected.
        for (int i = 0; i <= 7; i++) {
            String label = i == 0 ? s(R.string.no_limit) : String.valueOf(i);
            final int days = i;
            View c = Ui.chip(a, label, p.daysPerWeek == i, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    p.daysPerWeek = days;
                    drawDays();
                }
            });
            daysRow.addView(c, Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        }
    }

    private void save() {
        collect();
        if (p.name.length() == 0) {
            a.toast(s(R.string.name_required));
            return;
        }
        // Accepts 1 to 62 entries a month; for example, 0 or 63 is refused with the
        // entries_invalid toast and nothing is saved.
        if (p.monthlyEntries < 1 || p.monthlyEntries > 62) {
            a.toast(s(R.string.entries_invalid));
            return;
        }
        a.db.savePlan(p);
        a.toast(s(R.string.saved));
        a.pop();
    }
}
