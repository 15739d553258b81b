/*
 * Lists the plans from a.db.plans(false) as cards showing the name, an inactive tag when needed, a
 * type tag, a summary and a member count. Tapping a card pushes PlanEditScreen with that plan's
 * id, and the floating add button pushes it with 0 to create a plan. refresh() rebuilds the whole
 * view. typeLabel and summary are static and take the activity, so they need no screen instance.
 */
package com.ralvinix.gympass;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The plans list.
 */
public class PlansScreen extends Screen {

    @Override
    public void refresh() {
        // The view is rebuilt from scratch rather than updated card by card, and the Theme.version
        // it was built against is stored in builtVer.
        view = build();
        builtVer = Theme.version;
    }

    @Override
    public int destId() {
        return MainActivity.D_PLANS;
    }

    @Override
    public boolean menuAllowed() {
        return true;
    }

    @Override
    protected View build() {
        FrameLayout root = new FrameLayout(a);

        LinearLayout col = Ui.vbox(a);
        // The 96dp bottom padding leaves room for the last card to scroll above the floating add
        // button, which sits over the scroll view in the same FrameLayout.
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 96));
        root.addView(Ui.scroll(a, col), new FrameLayout.LayoutParams(-1, -1));

        col.addView(Ui.header(a, "art_plans_banner", s(R.string.nav_plans),
                s(R.string.plans_sub), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.pop();
                    }
                }));

        for (final Models.Plan p : a.db.plans(false)) {
            LinearLayout card = Ui.card(a);
            card.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE, Ui.dp(a, 16)),
                    Theme.TEXT, Ui.dp(a, 16)));
            card.setClickable(true);

            LinearLayout top = Ui.hbox(a);
            top.addView(Ui.text(a, p.name, 16, Theme.TEXT, true), Ui.lpw(-2));
            // Inactive plans still appear in the list and are marked with a WARN-coloured tag.
            if (!p.active) {
                top.addView(Ui.tag(a, s(R.string.inactive), Theme.WARN),
                        Ui.lpm(a, -2, -2, 0, 0, 8, 0));
            }
            top.addView(Ui.tag(a, typeLabel(a, p), Theme.ACCENT_TEXT));
            card.addView(top);

            card.addView(Ui.text(a, summary(a, p), 13, Theme.TEXT_DIM, false),
                    Ui.lpt(a, -2, -2, 8));

            // Each card runs its own memberCountForPlan query, so the number of queries grows with
            // the number of plans.
            int members = a.db.memberCountForPlan(p.id);
            card.addView(Ui.text(a,
                            s(R.string.plan_members_fmt, members), 13,
                            Theme.ACCENT_TEXT, true),
                    Ui.lpt(a, -2, -2, 8));

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a.push(new PlanEditScreen(p.id));
                }
            });
            Theme.pressable(card);
            col.addView(card, Ui.lpt(a, -1, -2, 12));
        }

        root.addView(Ui.fab(a, "ic_add", s(R.string.add_plan),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.push(new PlanEditScreen(0));
                    }
                }));
        return root;
    }

    /**
     * Any type other than normal, daily or pair, including custom, gets the custom label.
     */
    static String typeLabel(MainActivity activity, Models.Plan p) {
        if (Models.T_NORMAL.equals(p.type)) {
            return activity.getString(R.string.type_normal);
        }
        if (Models.T_DAILY.equals(p.type)) {
            return activity.getString(R.string.type_daily);
        }
        if (Models.T_PAIR.equals(p.type)) {
            return activity.getString(R.string.type_pair);
        }
        return activity.getString(R.string.type_custom);
    }

    /**
     * Builds a multi-line text joined by "\n". The entries line and the one-per-day line always
     * appear; the rest-day, days-per-week (only when above 0) and rotation lines are added as they
     * apply. For example, 12 entries, 3 days and restDay set give four lines.
     */
    static String summary(MainActivity activity, Models.Plan p) {
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.plan_entries_fmt, p.monthlyEntries));
        sb.append("\n").append(activity.getString(R.string.one_per_day));
        if (p.restDay) {
            sb.append("\n").append(activity.getString(R.string.rest_day_on));
        }
        if (p.daysPerWeek > 0) {
            sb.append("\n").append(activity.getString(R.string.days_week_fmt, p.daysPerWeek));
        }
        if (p.rotation) {
            sb.append("\n").append(activity.getString(R.string.rotation_on));
        }
        return sb.toString();
    }
}
