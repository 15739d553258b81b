/*
 * Runs the check-in screen: a member code arrives in one field from a keyboard-like scanner or by
 * typing, is submitted, and goes to the access check, whose verdict opens a result screen. A text
 * watcher schedules a delayed auto-submit once the field holds exactly ten digits, while Enter,
 * the editor action and the verify button submit at once; submit debounces, clears the field, then
 * calls runCheck. runCheck and show both put a history entry at the front of the shared static
 * list, and drawRecent renders the newest few. onShow and onHide re-arm the field and restart or
 * cancel the halo pulse, and onKey pulls focus back into the field.
 */
package com.ralvinix.gympass;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ScanScreen extends Screen {

    /**
     * Static, so shared by every instance of this screen; newest entry at index 0, trimmed to ten
     * entries by runCheck and show.
     */
    static final ArrayList<Recent> RECENT = new ArrayList<>();

    /**
     * One history row: the display name, the verdict, and the check time in epoch milliseconds.
     */
    static class Recent {
        String name;
        boolean allowed;
        long ts;
    }

    private EditText input;
    private LinearLayout recentBox;
    private LinearLayout manualBtn;
    private boolean manual = false;
    /**
     * Time of the last accepted submit; a submit less than 350 ms after it is dropped. Starts at
     * 0, so the first submit always passes.
     */
    private long lastSubmit = 0;
    /** The halo's pulse: cancelled on hide and before a rebuild makes another, started on show. */
    private ValueAnimator pulseAnim;

    /**
     * Posted to a.handler by the text watcher. It is removed on every text change, at the start of
     * submit and on hide, so at most one is pending.
     */
    private final Runnable autoSubmit = new Runnable() {
        public void run() { submit(); }
    };

    @Override
    protected View build() {
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 16));

        root.addView(Ui.topBar(a, s(R.string.scan_title), new View.OnClickListener() {
            public void onClick(View v) { a.pop(); }
        }));

        FrameLayout ring = new FrameLayout(a);
        final View pulse = new View(a);
        pulse.setBackground(Theme.oval(Theme.alpha(Theme.ACCENT, 38)));
        ring.addView(pulse, new FrameLayout.LayoutParams(
                Ui.dp(a, 148), Ui.dp(a, 148), Gravity.CENTER));
        ring.addView(Icons.badge(a, "ic_scan", Theme.ON_ACCENT, Theme.ACCENT, 104, 52),
                new FrameLayout.LayoutParams(Ui.dp(a, 104), Ui.dp(a, 104), Gravity.CENTER));

        // Scales the halo from 0.86 to 1 and back, 1100 ms each way, while the screen is shown.
        if (pulseAnim != null) pulseAnim.cancel();
        pulseAnim = ValueAnimator.ofFloat(0.86f, 1f);
        pulseAnim.setDuration(1100);
        pulseAnim.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnim.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator va) {
                float s = (Float) va.getAnimatedValue();
                pulse.setScaleX(s);
                pulse.setScaleY(s);
            }
        });
        // Started here during build; onShow starts it again only if onHide cancelled it.
        pulseAnim.start();
        root.addView(ring, Ui.lpt(a, -1, Ui.dp(a, 168), 16));

        TextView ready = Ui.text(a, s(R.string.scan_ready), 24, Theme.TEXT, true);
        ready.setGravity(Gravity.CENTER);
        root.addView(ready, Ui.lpt(a, -1, -2, 8));
        TextView hint = Ui.text(a, s(R.string.scan_hint), 14, Theme.TEXT_DIM, false);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint, Ui.lpt(a, -1, -2, 4));

        input = new EditText(a);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // In scanner mode the field can take focus without raising the soft keyboard, so a
        // keyboard-like scanner can type into it; setManual flips this.
        input.setShowSoftInputOnFocus(false);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint(s(R.string.code_hint));
        input.setHintTextColor(Theme.alpha(Theme.TEXT_DIM, 176));
        input.setTextColor(Theme.TEXT);
        input.setTextSize(26f);
        input.setTypeface(Fonts.bold());
        input.setGravity(Gravity.CENTER);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setIncludeFontPadding(false);
        input.setPadding(Ui.dp(a, 16), Ui.dp(a, 16),
                Ui.dp(a, 16), Ui.dp(a, 16));
        input.setBackground(Theme.stroke(Theme.SURFACE, Theme.ACCENT,
                Ui.dp(a, 2), Ui.dp(a, 16)));
        // The IME Done action submits, and returning true consumes it.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                submit();
                return true;
            }
        });
        // Hardware Enter submits only on ACTION_DOWN, but both down and up are consumed so neither
        // reaches the field's default handling.
        input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int code, KeyEvent e) {
                if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN) submit();
                    return true;
                }
                return false;
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable e) {
                // Each edit first cancels any pending auto-submit, so the 260 ms timer restarts
                // with every character and fires only after input pauses on a valid code. For
                // example, a scanner types ten digits and submit runs 260 ms after the tenth; if
                // an eleventh arrives, the pending run is cancelled and none is posted.
                a.handler.removeCallbacks(autoSubmit);
                String v = e.toString().trim();
                // Only auto-submit a FULL member card: exactly 10 digits.
                if (v.length() == 10 && v.matches("\\d{10}")) {
                    a.handler.postDelayed(autoSubmit, 260);
                }
            }
        });
        root.addView(input, Ui.lpt(a, -1, -2, 24));

        LinearLayout row = new LinearLayout(a);
        manualBtn = Ui.button(a, "ic_keyboard", s(R.string.manual_entry), Ui.BTN_SECONDARY,
                new View.OnClickListener() { public void onClick(View v) { setManual(!manual); } });
        row.addView(manualBtn, Ui.lpw(-2));
        row.addView(Ui.space(a, 12, 1));
        row.addView(Ui.button(a, "ic_check", s(R.string.verify), Ui.BTN_PRIMARY,
                new View.OnClickListener() { public void onClick(View v) { submit(); } }), Ui.lpw(-2));
        root.addView(row, Ui.lpt(a, -1, -2, 16));

        LinearLayout tools = new LinearLayout(a);
        tools.addView(Ui.button(a, "ic_camera", s(R.string.camera_scan), Ui.BTN_OUTLINE,
                new View.OnClickListener() { public void onClick(View v) { a.push(new CameraScanScreen()); } }), Ui.lpw(-2));
        tools.addView(Ui.button(a, "ic_person", s(R.string.forgot_card), Ui.BTN_OUTLINE,
                new View.OnClickListener() { public void onClick(View v) { a.push(new ForgottenCardScreen()); } }), Ui.lpw(-2));
        root.addView(tools, Ui.lpt(a, -1, -2, 8));

        recentBox = Ui.vbox(a);
        root.addView(recentBox, Ui.lpt(a, -1, -2, 24));
        // recentBox is created just above because drawRecent clears and refills it.
        drawRecent();

        return Ui.scroll(a, root);
    }

    private void drawRecent() {
        recentBox.removeAllViews();
        // With no history, even the section header is left out.
        if (RECENT.isEmpty()) return;
        recentBox.addView(Ui.section(a, s(R.string.recent_scans)));
        // RECENT keeps up to ten entries but only the three newest are shown; a size of 7 gives n
        // = 3, and a size of 2 gives n = 2.
        int n = Math.min(3, RECENT.size());
        for (int i = 0; i < n; i++) {
            Recent r = RECENT.get(i);
            LinearLayout row = Ui.hbox(a);
            row.setPadding(Ui.dp(a, 12), Ui.dp(a, 8),
                    Ui.dp(a, 12), Ui.dp(a, 8));
            Theme.card(a, row, 12);
            row.setMinimumHeight(Ui.dp(a, 48));
            row.addView(Icons.image(a,
                    r.allowed ? "ic_check_circle" : "ic_cancel",
                    r.allowed ? Theme.SUCCESS : Theme.ERROR, 24));
            TextView name = Ui.text(a, r.name, 16, Theme.TEXT, true);
            LinearLayout.LayoutParams nl = Ui.lpw(-2);
            nl.setMarginStart(Ui.dp(a, 12));
            row.addView(name, nl);
            row.addView(Ui.ltr(a, Dates.fmtTime(r.ts), 13, Theme.TEXT_DIM, false));
            recentBox.addView(row, Ui.lpt(a, -1, -2, 8));
        }
    }

    private void setManual(boolean on) {
        manual = on;
        // The soft keyboard only shows in manual mode.
        input.setShowSoftInputOnFocus(on);
        // Manual mode asks for a numeric keypad; scanner mode goes back to the same plain-text,
        // no-suggestions type that build sets.
        input.setInputType(on ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Ui.setLabel(manualBtn, s(on ? R.string.scanner_mode : R.string.manual_entry));
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested before showSoftInput so the keyboard is opened for this field.
        input.requestFocus();
        if (imm != null) {
            if (on) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            else imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private void submit() {
        // Cancels the timer so an Enter or button submit is not followed by a second submit from
        // the auto-submit.
        a.handler.removeCallbacks(autoSubmit);
        String code = input.getText().toString().trim();
        // Empty or whitespace-only input is ignored and leaves lastSubmit unchanged.
        if (code.length() == 0) return;
        long now = System.currentTimeMillis();
        // A submit within 350 ms of the last accepted one is dropped and its text stays in the
        // field. For example, with lastSubmit 1000 and now 1200, the difference is 200 < 350, so
        // it returns.
        if (now - lastSubmit < 350) return;
        lastSubmit = now;
        // Clearing fires the text watcher, which cancels the timer again and posts nothing because
        // the text is empty.
        input.setText("");
        runCheck(a, code);
    }

    /** Run the access check for a code and show the verdict. */
    static void runCheck(MainActivity a, String code) {
        long now = System.currentTimeMillis();
        Rules.Verdict v = Checker.check(a.db, code, now);
        Recent r = new Recent();
        r.name = v.member != null ? v.member.name
                : v.guestName.length() > 0 ? v.guestName : a.getString(R.string.unknown_code);
        r.allowed = v.allowed;
        r.ts = now;
        RECENT.add(0, r);
        while (RECENT.size() > 10) RECENT.remove(RECENT.size() - 1);
        a.push(new ResultScreen(v));
    }

    /** Record a verdict and show it, replacing the top screen if asked. */
    static void show(MainActivity a, Rules.Verdict v, boolean replace) {
        Recent r = new Recent();
        r.name = v.member != null ? v.member.name
                : v.guestName.length() > 0 ? v.guestName : a.getString(R.string.unknown_code);
        r.allowed = v.allowed;
        r.ts = System.currentTimeMillis();
        RECENT.add(0, r);
        while (RECENT.size() > 10) RECENT.remove(RECENT.size() - 1);
        if (replace) a.replaceTop(new ResultScreen(v));
        else a.push(new ResultScreen(v));
    }

    /**
     * A refresh only redraws the history; the field and the halo are left as they are.
     */
    @Override public void refresh() { drawRecent(); }

    @Override
    public void onShow() {
        // input is null until build has run, and pulseAnim is null with it, so there is nothing to
        // re-arm yet.
        if (input == null) return;
        // clear the old code and re-arm
        input.setText("");
        input.requestFocus();
        drawRecent();
        if (!pulseAnim.isStarted()) pulseAnim.start();
    }

    @Override
    public void onHide() {
        // Drops a pending auto-submit so a code typed just before leaving does not submit while
        // another screen is on top.
        a.handler.removeCallbacks(autoSubmit);
        pulseAnim.cancel();
    }

    @Override
    public void onAppResume() {
        if (input != null) input.requestFocus();
    }

    @Override
    public boolean onKey(KeyEvent event) {
        // Acts only when this screen is on top and the field has lost focus. It returns false in
        // every case, so the key event still goes on to its usual handling.
        if (input == null || input.hasFocus() || a.top() != this) return false;
        int code = event.getKeyCode();
        // A non-zero Unicode character means the key produces text, such as a digit from a
        // scanner.
        boolean printable = event.getUnicodeChar() != 0;
        boolean enter = code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
        if (printable || enter) {
            // Keep the input armed for keyboard-like input.
            input.requestFocus();
        }
        return false;
    }
}
