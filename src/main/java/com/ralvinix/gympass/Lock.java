/*
 * Guards screens behind a numeric PIN of 4 to 6 digits, kept in Db as a salted, iterated SHA-256
 * hex digest. There are two entry paths: the full-screen keypad from build, and the dialog from
 * askCurrent, which guard uses when protectedNow reports a key as locked. Both paths share the
 * pin_fail and pin_until counters, so misses on either add toward the same lockout. That lockout
 * starts after five misses and doubles with each further miss, up to a cap. A correct askCurrent
 * entry also opens an in-memory reveal window, and relock closes it.
 */
package com.ralvinix.gympass;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * PIN lock. The PIN is stored as SHA-256(salt+":"+pin), re-hashed with the salt 5000 times.
 */
public final class Lock {
    private Lock() {}

    /**
     * Base lockout length of 30 seconds, which the backoff below multiplies.
     */
    public static final long GRACE_MS = 30000L;
    /**
     * Length of the window after a correct askCurrent entry during which protectedNow returns
     * false for every key.
     */
    private static final long REVEAL_MS = 120000L;
    /**
     * Number of misses allowed before a lockout starts; the fifth miss starts the first one.
     */
    private static final int MAX_FREE_TRIES = 5;
    // numeric, masked entry
    private static final int PIN_INPUT = InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_VARIATION_PASSWORD;

    /** Elapsed-time (not wall-clock) so changing the system time cannot extend the window. */
    private static long revealUntil = 0L;

    /**
     * With zero, any elapsedRealtime value is at least revealUntil, so protection applies again at
     * once.
     */
    public static void relock() { revealUntil = 0L; }

    /**
     * Returns false when no PIN is set or the key's flag is false. An unset key defaults to true,
     * so it counts as protected.
     */
    public static boolean protectedNow(Db db, String key) {
        if (!enabled(db) || !db.getBool(key, true)) return false;
        return SystemClock.elapsedRealtime() >= revealUntil;
    }

    /** Runs {@code ok} at once when not protected, otherwise after the current PIN is entered. */
    public static void guard(MainActivity a, String key, Runnable ok) {
        if (!protectedNow(a.db, key)) { ok.run(); return; }
        askCurrent(a, ok);
    }

    /**
     * A PIN counts as set only while the stored hash is non-empty, which is exactly what clear
     * undoes.
     */
    public static boolean enabled(Db db) { return !db.get("pin_hash", "").isEmpty(); }

    /**
     * Resets the failure count and lockout along with the hash, so a PIN set later starts without
     * a pending lockout.
     */
    public static void clear(Db db) {
        db.put("pin_hash", ""); db.put("pin_salt", ""); db.put("pin_len", "");
        db.put("pin_fail", "0"); db.put("pin_until", "0");
    }

    /**
     * Draws a fresh 16-byte salt on every call, which hex turns into 32 characters. The stored
     * length tells the keypad how many dots to draw and when to auto-submit.
     */
    public static void set(Db db, String pin) {
        byte[] s = new byte[16]; new SecureRandom().nextBytes(s); String salt = hex(s);
        db.put("pin_salt", salt); db.put("pin_hash", hash(salt, pin));
        db.put("pin_len", String.valueOf(pin.length()));
        db.put("pin_fail", "0"); db.put("pin_until", "0");
    }

    /**
     * With no stored hash this returns true for any input, so checks pass while the PIN is
     * disabled.
     */
    public static boolean check(Db db, String pin) {
        String stored = db.get("pin_hash", "");
        if (stored.isEmpty()) return true;
        String got = hash(db.get("pin_salt", ""), pin);
        return MessageDigest.isEqual(stored.getBytes(), got.getBytes()); // constant time
    }

    /**
     * First digests "salt:pin", then runs 5000 rounds that each hash the previous digest followed
     * by the salt, and returns 64 hex characters. Checked exceptions are rethrown unchecked.
     */
    private static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] cur = md.digest((salt + ":" + pin).getBytes("UTF-8"));
            for (int i = 0; i < 5000; i++) { md.reset(); md.update(cur); md.update(salt.getBytes("UTF-8")); cur = md.digest(); }
            return hex(cur);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff maps the signed byte to 0..255, so -1 prints as "ff".
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /**
     * A missing or unparseable value reads as 0, which means no lockout is active.
     */
    private static long until(Db db) {
        try { return Long.parseLong(db.get("pin_until", "0")); } catch (Exception e) { return 0L; }
    }

    /** Full-screen keypad. */
    public static View build(final MainActivity a, final Runnable ok) {
        final Db db = a.db;
        int len = 4;
        // A missing or non-numeric length keeps 4, and the clamp turns a stored "8" into 6 dots.
        try { len = Integer.parseInt(db.get("pin_len", "4")); } catch (Exception ignored) {}
        len = Math.max(4, Math.min(6, len));           // keep the dot row within 4..6
        final int pinLen = len;

        // Making the root clickable and focusable keeps taps from reaching the views beneath the
        // lock cover.
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(Theme.BG); root.setClickable(true); root.setFocusable(true);
        // same cover photo as the splash
        Art.backdrop(root, "art_splash_bg", Theme.dark ? 0xE6000000 : 0xE6F2F4F8);

        LinearLayout col = Ui.vbox(a); col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24));

        col.addView(Icons.badge(a, "ic_lock", Theme.ACCENT_TEXT, Theme.alpha(Theme.ACCENT, 46), 72, 36));
        col.addView(Ui.text(a, db.get("gym_name", a.getString(R.string.app_name)), 24, Theme.TEXT, true), Ui.lpt(a, -2, -2, 16));
        final TextView msg = Ui.text(a, a.getString(R.string.lock_enter), 14, Theme.TEXT_DIM, false);
        msg.setGravity(Gravity.CENTER); col.addView(msg, Ui.lpt(a, -2, -2, 8));

        // The typed digits, shared by the key handlers, paint and verify.
        final StringBuilder pin = new StringBuilder();
        final LinearLayout dots = new LinearLayout(a);
        // Forcing left-to-right keeps the dots filling left to right under right-to-left locales.
        dots.setLayoutDirection(View.LAYOUT_DIRECTION_LTR) ;
        final View[] dv = new View[pinLen];
        for (int i = 0; i < pinLen; i++) {
            dv[i] = new View(a);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Ui.dp(a, 14), Ui.dp(a, 14));
            p.setMargins(Ui.dp(a, 8), 0, Ui.dp(a, 8), 0); dots.addView(dv[i], p);
        }
        col.addView(dots, Ui.lpt(a, -2, -2, 24));

        // Fills one dot per typed digit and outlines the rest. For example, "12" with 4 dots shows
        // two filled dots and two outlined ones.
        final Runnable paint = new Runnable() { public void run() {
            for (int i = 0; i < pinLen; i++) {
                GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
                if (i < pin.length()) g.setColor(Theme.ACCENT);
                else g.setStroke(Ui.dp(a, 2), Theme.TEXT_DIM);
                dv[i].setBackground(g);
            }
        }};
        paint.run();

        // once a lockout ends the countdown clears its own message
        final Runnable[] countdown = new Runnable[1];
        // Ticks every 500 ms while a lockout lasts. The seconds round up, so 1500 ms left shows 2
        // and the display never reads 0 while still locked. Once the lockout ends, it restores the
        // prompt only if an error is showing, nothing is typed and the fail count is at the
        // threshold.
        countdown[0] = new Runnable() { public void run() {
            long left = until(db) - System.currentTimeMillis();
            if (left > 0) {
                msg.setTextColor(Theme.ERROR);
                msg.setText(a.getString(R.string.lock_wait, (int) ((left + 999) / 1000)));
                a.handler.postDelayed(countdown[0], 500);
            } else if (msg.getCurrentTextColor() == Theme.ERROR && pin.length() == 0
                    && db.getInt("pin_fail", 0) >= MAX_FREE_TRIES) {
                msg.setTextColor(Theme.TEXT_DIM); msg.setText(R.string.lock_enter);
            }
        }};
        // Resumes the countdown when the keypad is built during a lockout that is already running.
        if (until(db) > System.currentTimeMillis()) countdown[0].run();

        final Runnable verify = new Runnable() { public void run() {
            String attempt = pin.toString();
            // A match clears both counters before calling ok.
            if (check(db, attempt)) { db.put("pin_fail", "0"); db.put("pin_until", "0"); ok.run(); return; }
            int fail = db.getInt("pin_fail", 0) + 1; db.putInt("pin_fail", fail);
            pin.setLength(0); paint.run();
            try { ((Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE)).vibrate(120); } catch (Throwable ignored) {}
            // a brief shake of the dots
            dots.animate().cancel(); dots.setTranslationX(0f);
            dots.animate().translationX(Theme.dpf(a, 14)).setDuration(60).withEndAction(new Runnable() { public void run() {
                dots.animate().translationX(-Theme.dpf(a, 14)).setDuration(90).withEndAction(new Runnable() { public void run() {
                    dots.animate().translationX(0).setDuration(60).start();
                }}).start();
            }}).start();
            // The lockout is GRACE_MS times 2^shift, with shift capped at 5. The fifth miss locks
            // for 30 s, the sixth for 60 s, and the tenth and any later miss for 960 s.
            if (fail >= MAX_FREE_TRIES) {
                int shift = Math.min(fail - MAX_FREE_TRIES, 5);
                db.put("pin_until", String.valueOf(System.currentTimeMillis() + GRACE_MS * (1L << shift)));
                countdown[0].run();
            } else {
                msg.setTextColor(Theme.ERROR);
                // Shows the tries left before a lockout; after 2 misses it shows 3.
                msg.setText(a.getString(R.string.lock_wrong, MAX_FREE_TRIES - fail));
            }
        }};

        // "<" marks the backspace key, "" an empty cell
        final String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "<"}};
        LinearLayout grid = Ui.vbox(a); grid.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        for (String[] row : keys) {
            LinearLayout rl = new LinearLayout(a); rl.setGravity(Gravity.CENTER);
            for (final String k : row) {
                int s = Ui.dp(a, 72);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(s, s);
                p.setMargins(Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 10), Ui.dp(a, 6));
                // An empty key still takes a full-size blank cell, so the 0 key stays in the
                // middle column.
                if (k.isEmpty()) { rl.addView(new View(a), p); continue; }
                FrameLayout b = new FrameLayout(a); GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL);
                g.setColor("<".equals(k) ? Color.TRANSPARENT : Theme.SURFACE);
                b.setBackground(Theme.rippleOver(g, Theme.TEXT, Ui.dp(a, 36)));
                b.setClickable(true);
                if ("<".equals(k)) {
                    b.addView(Icons.image(a, "ic_backspace", Theme.TEXT, 26), new FrameLayout.LayoutParams(Ui.dp(a, 26), Ui.dp(a, 26), Gravity.CENTER));
                } else b.addView(Ui.ltr(a, k, 28, Theme.TEXT, true), new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    // Taps do nothing while a lockout lasts.
                    if (until(db) > System.currentTimeMillis()) return;
                    if ("<".equals(k)) { if (pin.length() > 0) pin.setLength(pin.length() - 1); }
                    else if (pin.length() < pinLen) pin.append(k);
                    paint.run();
                    // The short delay lets the last dot paint before the check; entry submits
                    // itself once every dot is filled, and any tap drops a check still pending.
                    a.handler.removeCallbacks(verify);
                    if (pin.length() == pinLen) a.handler.postDelayed(verify, 120);
                }});
                rl.addView(b, p);
            }
            grid.addView(rl);
        }
        col.addView(grid, Ui.lpt(a, -2, -2, 24));

        // The forgot link only shows an explanatory message; it changes no stored PIN state.
        TextView forgot = Ui.text(a, a.getString(R.string.lock_forgot), 13, Theme.ACCENT_TEXT, true);
        forgot.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12)); forgot.setClickable(true);
        forgot.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Ui.message(a, a.getString(R.string.lock_forgot), a.getString(R.string.lock_forgot_msg));
        }});
        col.addView(forgot, Ui.lpt(a, -2, -2, 8));

        root.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        return root;
    }

    /**
     * Accepts exactly 4 to 6 ASCII digits and rejects null.
     */
    static boolean valid(String p) { return p != null && p.matches("[0-9]{4,6}"); }

    /** Ask twice and reject mismatches. */
    public static void promptNew(final MainActivity a, final Runnable onDone) {
        // The first entry is validated before the confirm prompt appears. An invalid entry or a
        // mismatch shows a toast and stores nothing, and onDone runs only after set.
        Ui.prompt(a, a.getString(R.string.pin_new), a.getString(R.string.pin_hint), "", PIN_INPUT, new Ui.StrCb() {
            public void on(final String p1) {
                if (!valid(p1)) { a.toast(a.getString(R.string.pin_invalid)); return; }
                Ui.prompt(a, a.getString(R.string.pin_confirm), a.getString(R.string.pin_hint), "", PIN_INPUT, new Ui.StrCb() {
                    public void on(String p2) {
                        if (!p1.equals(p2)) { a.toast(a.getString(R.string.pin_mismatch)); return; }
                        set(a.db, p1); a.toast(a.getString(R.string.pin_set_done)); if (onDone != null) onDone.run();
                    }
                });
            }
        });
    }

    public static void askCurrent(final MainActivity a, final Runnable ok) {
        Ui.prompt(a, a.getString(R.string.pin_current), a.getString(R.string.pin_hint), "", PIN_INPUT, new Ui.StrCb() {
            public void on(String p) {
                // During a lockout it toasts the seconds left and skips the check, so the counters
                // stay unchanged.
                if (until(a.db) > System.currentTimeMillis()) { a.toast(a.getString(R.string.lock_wait, (int) ((until(a.db) - System.currentTimeMillis() + 999) / 1000))); return; }
                // A correct entry resets the fail count, opens the reveal window and runs ok.
                if (check(a.db, p)) { a.db.put("pin_fail", "0"); revealUntil = SystemClock.elapsedRealtime() + REVEAL_MS; ok.run(); return; }
                int fail = a.db.getInt("pin_fail", 0) + 1; a.db.putInt("pin_fail", fail);
                // Uses the same backoff as the keypad, but gives only a toast, with no countdown.
                if (fail >= MAX_FREE_TRIES) {
                    int shift = Math.min(fail - MAX_FREE_TRIES, 5);
                    a.db.put("pin_until", String.valueOf(System.currentTimeMillis() + GRACE_MS * (1L << shift)));
                }
                a.toast(a.getString(R.string.pin_wrong));
            }
        });
    }
}
