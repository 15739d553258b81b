/*
 * Builds and runs the full-screen verdict display for one Rules.Verdict: the background and
 * backdrop colour follow allowed or denied, and the body shows a photo or badge, the name, the
 * reason, balance and days-left cards, warnings and action buttons. build() creates the views and
 * keeps the balance text in balVal, so the add-guest callback can refresh it later. onShow() plays
 * feedback and posts the closer runnable, and build() draws a bar that drains over the same
 * "auto_close" seconds. The close path runs at most once, guarded by the closed flag; the Next
 * button, back, photo-mismatch and the timer all go through close().
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-bleed verdict screen. Shows the verdict icon, the reason text, the member
 * photo and the remaining-entry card, and auto-closes after the configured interval.
 */
public class ResultScreen extends Screen {

    /**
     * Verdict being shown; the add-guest callback writes a refreshed balance back into its
     * balanceAfter.
     */
    private final Rules.Verdict v;
    /**
     * Set by the first close() so that later timer, button or back calls do nothing.
     */
    private boolean closed = false;
    /**
     * Pending auto-close runnable; it stays null when auto-close is 0 or less, so every removal
     * checks for null first.
     */
    private Runnable closer;
    /**
     * Value TextView of the remaining-entries card; it is only set when a member exists.
     */
    private TextView balVal;

    public ResultScreen(Rules.Verdict v) { this.v = v; this.fullBleed = true; }

    private int bg() { return v.allowed ? Theme.OK_BG : Theme.DENY_BG; }

    /**
     * Maps a Rules reason constant to display text by testing each one in turn; any value that
     * matches none of them, including OK, falls back to reason_ok.
     */
    private String reasonText() {
        String r = v.reason;
        if (Rules.NOT_FOUND.equals(r)) return s(R.string.reason_not_found);
        // A null or empty lockReason falls back to the generic locked text; for example,
        // lockReason "unpaid" selects reason_locked_with filled with "unpaid".
        if (Rules.LOCKED.equals(r)) return v.lockReason != null && v.lockReason.length() > 0
                ? s(R.string.reason_locked_with, v.lockReason)
                : s(R.string.reason_locked);
        if (Rules.FROZEN.equals(r)) return s(R.string.reason_frozen);
        if (Rules.EXPIRED.equals(r)) return s(R.string.reason_expired);
        if (Rules.NO_BALANCE.equals(r)) return s(R.string.reason_no_balance);
        // ALREADY_TODAY carries the timestamp of today's earlier entry, which is formatted as a
        // time of day.
        if (Rules.ALREADY_TODAY.equals(r)) return s(R.string.reason_already, Dates.fmtTime(v.existingTs));
        if (Rules.REST_DAY.equals(r)) return s(R.string.reason_rest);
        if (Rules.WEEK_LIMIT.equals(r)) return s(R.string.reason_week);
        if (Rules.MANUAL_LIMIT.equals(r)) return s(R.string.reason_manual_limit);
        if (Rules.TRIAL_EXPIRED.equals(r)) return s(R.string.reason_trial_expired);
        return s(R.string.reason_ok);
    }

    @Override protected View build() {
        final Models.Member m = v.member;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(bg());
        root.setClickable(true);
        // Verdict-specific backdrop art under a scrim tinted with the verdict colour.
        Art.backdrop(root, v.allowed ? "art_allowed_bg" : "art_denied_bg", (bg() & 0x00FFFFFF) | 0xC8000000);
        Ui.MaxW wrap = new Ui.MaxW(a, 520);
        LinearLayout body = Ui.vbox(a);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24));

        // Verdict icon + headline
        LinearLayout head = Ui.hbox(a);
        head.setGravity(Gravity.CENTER);
        head.addView(Icons.image(a, v.allowed ? "ic_check_circle" : "ic_cancel", 0xFFFFFFFF, 44));
        TextView headline = Ui.text(a, s(v.allowed ? R.string.allowed : R.string.denied), 38, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams hp = Ui.lp(-2, -2); hp.setMarginStart(Ui.dp(a, 12));
        head.addView(headline, hp);
        body.addView(head, Ui.lp(-1, -2));

        String dispName = m == null ? "" : m.name;
        String photo = m == null ? "" : m.photo;
        // Only the second rotation turn (partnerIdx 1) with a non-empty partner name swaps in the
        // partner's name and photo. With rotation on, day 14 gives index 1 and shows the partner,
        // while day 15 gives index 0 and shows the member.
        boolean paired = m != null && v.partnerIdx == 1 && m.partnerName.length() > 0;
        if (paired) { dispName = m.partnerName; photo = m.partnerPhoto; }
        // This setting, which defaults to on, controls both the photo panel and the photo-mismatch
        // button further down.
        boolean showPhotos = a.db.getBool("photo_match", true);
        // Photo panel for members when photo matching is on; unknown codes and
        // trial guests get an icon badge instead.
        if (m != null) {
            if (showPhotos) {
                View frame = Ui.photoBox(a, photo, 0, 280, 24, 0x33FFFFFF);
                LinearLayout.LayoutParams fp = Ui.lp(Ui.dp(a, 220), Ui.dp(a, 280));
                fp.topMargin = Ui.dp(a, 16);
                body.addView(frame, fp);
            }
        } else {
            // With no member, a trial guest gets a person badge and an unknown code gets a barcode
            // badge.
            body.addView(Icons.badge(a, v.trial ? "ic_person" : "ic_barcode",
                    0xFFFFFFFF, 0x26FFFFFF, 120, 64),
                    Ui.lpt(a, Ui.dp(a, 120), Ui.dp(a, 120), 24));
            if (v.trial) {
                TextView gn = Ui.text(a, v.guestName, 30, 0xFFFFFFFF, true);
                gn.setGravity(Gravity.CENTER);
                body.addView(gn, Ui.lpt(a, -1, -2, 16));
                TextView tag = Ui.text(a, s(R.string.trial_label), 14, 0xFFFFFFFF, true);
                tag.setBackground(Theme.fill(0x33FFFFFF, Ui.dp(a, 14)));
                tag.setPadding(Ui.dp(a, 14), Ui.dp(a, 4), Ui.dp(a, 14), Ui.dp(a, 4));
                body.addView(tag, Ui.lpt(a, -2, -2, 8));
            }
        }
        if (m != null) {
            TextView nm = Ui.text(a, dispName, 30, 0xFFFFFFFF, true);
            nm.setGravity(Gravity.CENTER);
            body.addView(nm, Ui.lpt(a, -1, -2, 16));
            // partnerIdx is -1 when the plan has no rotation, so the turn tag only appears for
            // rotating pair plans.
            if (v.partnerIdx >= 0) {
                TextView turn = Ui.text(a,
                        s(v.partnerIdx == 0 ? R.string.turn_first : R.string.turn_second),
                        14, 0xFFFFFFFF, true);
                turn.setGravity(Gravity.CENTER);
                turn.setBackground(Theme.fill(0x33FFFFFF, Ui.dp(a, 14)));
                turn.setPadding(Ui.dp(a, 14), Ui.dp(a, 4), Ui.dp(a, 14), Ui.dp(a, 4));
                body.addView(turn, Ui.lpt(a, -2, -2, 8));
            }
        }

        // Reason
        TextView reason = Ui.text(a, v.allowed ? s(R.string.reason_ok) : reasonText(), 18,
                0xFFFFFFFF, !v.allowed);
        // The reason line uses reason_ok directly when allowed and is bold only for denials.
        reason.setGravity(Gravity.CENTER);
        body.addView(reason, Ui.lpt(a, -1, -2, 8));

        // Unknown code (not a trial guest): show the scanned code for checking.
        if (m == null && !v.trial) {
            // Echoes the raw scanned code so staff can compare it against the card.
            body.addView(Ui.ltr(a, v.code, 16, 0xCCFFFFFF, false),
                    Ui.lpt(a, -2, -2, 8));
        }

        // Remaining-entry and days-left cards, members only.
        if (m != null) {
            LinearLayout cards = new LinearLayout(a);
            // Allowed shows balanceAfter, which Rules set to the balance minus one; denied shows
            // balanceBefore because nothing was deducted. A balance of 8 shows 7 when allowed and
            // 8 when denied.
            View rem = statBox(s(R.string.remaining_entries),
                    String.valueOf(v.allowed ? v.balanceAfter : v.balanceBefore));
            // Depends on statBox adding the value view as child 0.
            balVal = (TextView) ((LinearLayout) rem).getChildAt(0);
            cards.addView(rem, Ui.lpw(-2));
            cards.addView(Ui.space(a, 12, 1));
            // A negative daysLeft, meaning the end date has passed, is shown as 0.
            String dl = v.daysLeft < 0 ? "0" : String.valueOf(v.daysLeft);
            cards.addView(statBox(s(R.string.days_left), dl), Ui.lpw(-2));
            body.addView(cards, Ui.lpt(a, -1, -2, 16));
        }

        // Last-day warning (allowed) / clock warning
        if (m != null && v.allowed && v.lastDay)
            body.addView(warnBand(s(R.string.last_day_warn)), Ui.lpt(a, -1, -2, 12));
        // The clock warning appears whether or not a member was found.
        if (v.clockWarn)
            body.addView(warnBand(s(R.string.clock_warn_short)), Ui.lpt(a, -1, -2, 12));

        // "Next" — dismiss now
        LinearLayout next = Ui.button(a, null, s(R.string.next), Ui.BTN_SECONDARY, new View.OnClickListener() {
            public void onClick(View x) { close(); }
        });
        // White fill with a ripple in the verdict colour; the label is tinted with the background
        // colour so it stays readable on white.
        next.setBackground(Theme.rippleOver(Theme.fill(0xFFFFFFFF, Ui.dp(a, 14)), bg(), Ui.dp(a, 14)));
        ((TextView) next.findViewWithTag("label")).setTextColor(bg());
        next.setMinimumHeight(Ui.dp(a, 56));
        body.addView(next, Ui.lpt(a, -1, -2, 24));

        if (v.allowed && m != null) {
            LinearLayout ag = Ui.button(a, "ic_person_add", s(R.string.add_guest), Ui.BTN_SECONDARY, new View.OnClickListener() {
                public void onClick(View x) {
                    // Cancels only the pending auto-close, without setting closed, so the screen
                    // stays up during the guest flow but can still be dismissed.
                    if (closer != null) a.handler.removeCallbacks(closer);
                    Guests.addFlow(a, v.member.id, new Runnable() {
                        public void run() {
                            // Re-reads the member once the guest flow finishes and copies the
                            // stored balance into both the verdict and the card. If the member
                            // lookup returns null, both keep their old values.
                            Models.Member fresh = a.db.member(v.member.id);
                            if (fresh != null && balVal != null) {
                                v.balanceAfter = fresh.balance;
                                balVal.setText(String.valueOf(fresh.balance));
                            }
                        }
                    });
                }
            });
            ag.setBackground(Theme.rippleOver(Theme.stroke(0, 0xFFFFFFFF, Ui.dp(a, 2), Ui.dp(a, 14)), 0xFFFFFFFF, Ui.dp(a, 14)));
            ((TextView) ag.findViewWithTag("label")).setTextColor(0xFFFFFFFF);
            body.addView(ag, Ui.lpt(a, -1, -2, 12));
        }

        if (v.allowed && m != null && showPhotos) {
            // Offered only when a photo was actually shown for an allowed member.
            LinearLayout vb = Ui.button(a, "ic_undo", s(R.string.photo_mismatch), Ui.BTN_SECONDARY, new View.OnClickListener() {
                public void onClick(View x) {
                    // Passes the verdict and the tag "photo" to Checker.voidAllowed, then confirms
                    // with a toast and leaves the screen.
                    Checker.voidAllowed(a.db, v, "photo");
                    a.toast(s(R.string.entry_voided));
                    close();
                }
            });
            vb.setBackground(Theme.rippleOver(Theme.stroke(0, 0xFFFFFFFF, Ui.dp(a, 2), Ui.dp(a, 14)), 0xFFFFFFFF, Ui.dp(a, 14)));
            ((TextView) vb.findViewWithTag("label")).setTextColor(0xFFFFFFFF);
            body.addView(vb, Ui.lpt(a, -1, -2, 12));
        }

        wrap.addView(Ui.scroll(a, body), new FrameLayout.LayoutParams(-1, -1));
        root.addView(wrap, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_HORIZONTAL));

        // Auto-close with a draining timebar
        final int secs = a.db.getInt("auto_close", 5);
        // A value of 0 or less shows no bar, and onShow() then posts no timer either.
        if (secs > 0) {
            final View barF = new View(a); barF.setBackgroundColor(0x99FFFFFF);
            root.addView(barF, new FrameLayout.LayoutParams(-1, Ui.dp(a, 6), Gravity.BOTTOM));
            // The multiplication is done in long arithmetic; 5 seconds becomes 5000 ms.
            final long dur = secs * 1000L;
            // Posted so the bar has been laid out and getWidth() is valid before the pivot is set.
            barF.post(new Runnable() { public void run() {
                // The pivot sits at the start edge for the reading direction, so the bar shrinks
                // toward it and drains from the far end.
                barF.setPivotX(Lang.rtl() ? barF.getWidth() : 0);
                barF.animate().scaleX(0f).setDuration(dur).setInterpolator(new LinearInterpolator()).start();
            }});
        }
        return root;
    }

    /**
     * Builds a rounded translucent card with the large value first and the smaller label under it.
     */
    private View statBox(String label, String value) {
        LinearLayout c = Ui.vbox(a);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));
        c.setBackground(Theme.fill(0x26FFFFFF, Ui.dp(a, 16)));
        // Value as the first child (read back as balVal), laid out LTR.
        c.addView(Ui.ltr(a, value, 34, 0xFFFFFFFF, true));
        TextView l = Ui.text(a, label, 13, 0xE6FFFFFF, false);
        l.setGravity(Gravity.CENTER);
        c.addView(l, Ui.lpt(a, -2, -2, 4));
        return c;
    }

    /**
     * Builds a warning row with an icon and text in the theme's warning colours.
     */
    private View warnBand(String text) {
        LinearLayout r = Ui.hbox(a);
        r.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 12));
        r.setBackground(Theme.fill(Theme.WARN_BG, Ui.dp(a, 14)));
        r.addView(Icons.image(a, "ic_warning", Theme.ON_WARN, 24));
        TextView t = Ui.text(a, text, 14, Theme.ON_WARN, true);
        LinearLayout.LayoutParams tp = Ui.lpw(-2); tp.setMarginStart(Ui.dp(a, 12));
        r.addView(t, tp);
        return r;
    }

    /**
     * Safe to call more than once. It pops only while this screen is a.top(), so a late call
     * cannot pop a screen that has been pushed on top.
     */
    private void close() {
        if (closed) return;
        closed = true;
        if (closer != null) a.handler.removeCallbacks(closer);
        if (a.top() == this) a.pop();
    }

    /**
     * Plays allowed or denied feedback, with sound and vibration each defaulting to on, then
     * schedules the auto-close.
     */
    @Override public void onShow() {
        Feedback.play(a, v.allowed,
                a.db.getBool("sound", true),
                a.db.getBool("vibrate", true));

        int secs = a.db.getInt("auto_close", 5);
        if (secs > 0) {
            closer = new Runnable() { public void run() { close(); } };
            // This delay matches the drain bar's duration because both read "auto_close" with the
            // same default.
            a.handler.postDelayed(closer, secs * 1000L);
        }
    }

    /**
     * Stops the pending close while hidden but leaves closed unset.
     */
    @Override public void onHide() { if (closer != null) a.handler.removeCallbacks(closer); }
    /**
     * Back always closes and reports the event as handled.
     */
    @Override public boolean onBack() { close(); return true; }
    /**
     * System bar colours match the verdict background.
     */
    @Override public int barColor() { return bg(); }
    @Override public int navColor() { return bg(); }
}
