/*
 * Shows a blocking dialog with an accent-tinted spinner beside a message and returns a handle for
 * changing the text and closing the dialog. text must run on the UI thread, while postText queues
 * the change through the TextView for callers on other threads.
 */
package com.ralvinix.gympass;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Nicht abbrechbarer Fortschritts-Dialog (Spinner + Text).
 */
public final class Busy {

    private final Dialog dialog;
    private final TextView textView;

    private Busy(Dialog d, TextView t) { dialog = d; textView = t; }

    public static Busy show(Activity a, String message) {
        LinearLayout row = Ui.hbox(a);
        ProgressBar spinner = new ProgressBar(a);
        spinner.setIndeterminate(true);
        spinner.getIndeterminateDrawable().setColorFilter(Theme.ACCENT, PorterDuff.Mode.SRC_IN);
        row.addView(spinner, Ui.lp(Ui.dp(a, 36), Ui.dp(a, 36)));
        TextView tv = Ui.text(a, message, 16, Theme.TEXT, true);
        row.addView(tv, Ui.lpm(a, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16, 0, 0, 0));
        Dialog d = Ui.dialog(a, row);
        // Back presses and outside taps cannot close it, so only dismiss() ends it.
        d.setCancelable(false);
        d.show();
        return new Busy(d, tv);
    }

    public void text(String s) { textView.setText(s); }

    /** Aus einem Hintergrund-Thread aktualisieren. */
    public void postText(final String s) {
        textView.post(new Runnable() { public void run() { textView.setText(s); }});
    }

    /**
     * Any Throwable from dismissing is swallowed, so callers need no guard.
     */
    public void dismiss() { try { dialog.dismiss(); } catch (Throwable ignored) {} }
}
