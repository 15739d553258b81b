package com.ralvinix.gympass;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Guest tools: a small "who is this guest" card (name and optional phone)
 * and the add-guest flow for a member.
 */
public final class Guests {
    private Guests() {}

    public interface NameCb { void on(String name, String phone); }

    /** Card: guest name + optional phone. */
    public static void ask(final MainActivity activity, String heading, final NameCb cb) {
        // Builds the card and shows it; cb runs only on OK with a non-empty name, and is never
        // called for a cancel.
        LinearLayout body = Ui.vbox(activity);
        body.addView(Ui.text(activity, heading, 16, Theme.TEXT, true));
        final Ui.Field fn = Ui.field(activity, activity.getString(R.string.full_name),
                "", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        body.addView(fn.box, Ui.lpt(activity, -1, -2, 16));
        final Ui.Field fp = Ui.field(activity, activity.getString(R.string.guest_phone_opt),
                "", android.text.InputType.TYPE_CLASS_PHONE);
        // Keeps phone digits and a leading '+' in left-to-right order under right-to-left
        // languages.
        fp.edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        body.addView(fp.box, Ui.lpt(activity, -1, -2, 12));
        Dialog dlg = Ui.dialog(activity, body);
        LinearLayout buttons = Ui.dialogButtons(activity, dlg,
                activity.getString(R.string.ok), false, new Runnable() { public void run() {
            String name = fn.get();
            // An empty name stops here with a toast, so cb never gets an empty name.
            if (name.length() == 0) { activity.toast(activity.getString(R.string.name_required)); return; }
            cb.on(name, fp.get());
        }});
        body.addView(buttons, Ui.lpt(activity, -1, -2, 24));
        // getWindow() can be null, so the keyboard mode is set only when a window exists.
        if (dlg.getWindow() != null)
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dlg.show();
        // Focus goes to the name field after show(), so the keyboard opens on it.
        fn.edit.requestFocus();
    }

    /** Adds a guest brought by a member, within the monthly limit and the member's balance. */
    public static void addFlow(final MainActivity activity, final long memberId,
                               final Runnable done) {
        // An unknown member ends the flow silently and done is not run.
        final Models.Member anchor = activity.db.member(memberId);
        if (anchor == null) return;
        // The day is taken once, before the card opens, and is used for both the limit count and
        // the saved entry.
        final String day = activity.db.today();
        int limit = activity.db.getInt("guest_limit", 2);
        // A limit of 0 (or less) means no limit. The count is checked only here, not again after
        // the card is confirmed.
        if (limit > 0 && activity.db.guestsThisMonth(memberId, day) >= limit) {
            Ui.message(activity, activity.getString(R.string.add_guest),
                    activity.getString(R.string.guest_limit_reached, limit));
            return;
        }
        // required balance: 2 while guest_keep_last is on, else 1
        final int cost = activity.db.getBool("guest_keep_last", true) ? 2 : 1;
        // With keep-last on, a member with balance 1 is refused; with it off, the same member may
        // bring a guest.
        if (anchor.balance < cost) {
            Ui.message(activity, activity.getString(R.string.add_guest),
                    activity.getString(R.string.guest_no_balance));
            return;
        }
        ask(activity, activity.getString(R.string.add_guest), new NameCb() {
            public void on(String name, String phone) {
                // re-read: the balance may have changed while the card was open
                Models.Member live = activity.db.member(memberId);
                // A member deleted meanwhile, or now below the required balance, gets no entry, no
                // toast and no done call.
                if (live == null || live.balance < cost) return;
                activity.db.addGuestEntry(live, name, phone,
                        System.currentTimeMillis(), day);
                activity.toast(activity.getString(R.string.guest_added, name));
                if (done != null) done.run();
            }
        });
    }

    /** Registers a trial guest and shows their code. */
    public static void startTrial(MainActivity activity) {
        // Trial guests skip the limit and balance checks that addFlow applies.
        ask(activity, activity.getString(R.string.trial_guest), new NameCb() {
            public void on(String name, String phone) {
                Models.Guest guest = activity.db.createTrial(name, phone,
                        activity.db.today());
                activity.push(new TrialCodeScreen(guest.id));
            }
        });
    }
}
