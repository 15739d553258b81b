package com.ralvinix.gympass;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/** Dynamic palette + helpers. Colors are static fields set by init(); each rebuilt screen pulls the
 *  current values, so there's no resource juggling. Surface, text and status colors follow the
 *  light/dark mode; the status fills are the same in both modes; the accent is passed in. */
public final class Theme {
    // surfaces / text
    public static int BG, SURFACE, SURFACE_ALT, DIVIDER, TEXT, TEXT_DIM;
    // status
    public static int SUCCESS, ERROR, WARN;
    // fixed status fills + the text color used on WARN_BG
    public static int WARN_BG, ON_WARN, OK_BG, DENY_BG;
    // accent and the colors derived from it
    public static int ACCENT, ACCENT2, ON_ACCENT, ACCENT_TEXT;
    /**
     * Stays true until init() runs.
     */
    public static boolean dark = true;
    /** bumps on every init(). */
    public static int version = 0;

    /** Preset accent colors. **/
    public static final int[] PALETTE = {0xFF6C5CE7, 0xFF2F6BFF, 0xFF0A9BB8, 0xFF0F9D7A, 0xFF2E9E4F,
                                         0xFFF28C28, 0xFFE5484D, 0xFFD6409F, 0xFFC99A06, 0xFF5B6B7F};
    public static final int DEFAULT_ACCENT = PALETTE[1];

    private Theme() {}

    /** mode: "light" | "dark" | anything else follows the system. accent: RGB (alpha is forced opaque). */
    public static void init(Context c, String mode, int accent) {
        // Only the night-mode bits of uiMode are kept for the comparison.
        int night = c.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean sysDark = night == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // Any mode other than "dark" or "light", including null, follows the system setting.
        if ("dark".equals(mode)) dark = true; else if ("light".equals(mode)) dark = false; else dark = sysDark;
        version++;

        if (dark) {
            BG = 0xFF0D1117; SURFACE = 0xFF161B22; SURFACE_ALT = 0xFF222A35; DIVIDER = 0xFF2B3340;
            TEXT = 0xFFF0F3F7; TEXT_DIM = 0xFF9AA5B4;
            SUCCESS = 0xFF4ADE80; ERROR = 0xFFFF7B7B; WARN = 0xFFFFC53D;
        } else {
            BG = 0xFFF3F5F9; SURFACE = 0xFFFFFFFF; SURFACE_ALT = 0xFFE8ECF3; DIVIDER = 0xFFDCE1EA;
            TEXT = 0xFF111722; TEXT_DIM = 0xFF566074;
            SUCCESS = 0xFF117A43; ERROR = 0xFFC62828; WARN = 0xFF8A5A00;
        }
        // Status fills: the same in both modes.
        WARN_BG = 0xFFFFC107; ON_WARN = 0xFF1A1400; OK_BG = 0xFF0B7A4B; DENY_BG = 0xFFC0262D;

        // The alpha is forced to 0xFF because the contrast math reads only RGB.
        ACCENT = 0xFF000000 | accent;
        // the gradient's second end: the accent's hue shifted by 22 degrees
        float[] hsv = new float[3];
        Color.colorToHSV(ACCENT, hsv);
        // The hue wraps past 360, e.g. 350 + 22 = 372 → 12.
        hsv[0] = (hsv[0] + 22.0f) % 360.0f;
        ACCENT2 = Color.HSVToColor(hsv);
        // one text color for both accent ends: white if it reaches 4.5:1 on both, else near-black
        ON_ACCENT = Math.min(contrast(0xFFFFFFFF, ACCENT), contrast(0xFFFFFFFF, ACCENT2)) >= 4.5 ? 0xFFFFFFFF : 0xFF0B0F14;

        // The accent used as text/icons must reach 4.5:1 against both the background and the card;
        // ensureContrast is bounded, so an unreachable target just stops at the cap.
        ACCENT_TEXT = ensureContrast(ACCENT, BG, 4.5);
        // This pass starts from the BG-adjusted color. Both passes move toward the same end (white
        // in dark mode, black in light mode).
        ACCENT_TEXT = ensureContrast(ACCENT_TEXT, SURFACE, 4.5);
    }

    // ---- color math (WCAG contrast + blending) ----

    private static double lum(int c) {
        // WCAG relative luminance from linearized sRGB channels, ranging from 0 (black) to 1
        // (white).
        return 0.2126 * chan(Color.red(c)) + 0.7152 * chan(Color.green(c)) + 0.0722 * chan(Color.blue(c));
    }
    private static double chan(int v) {
        double s = v / 255.0;
        // The sRGB gamma is undone with the WCAG threshold: values up to 0.03928 are linear, the
        // rest use the 2.4 power curve.
        return s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
    }
    /** WCAG contrast ratio between two opaque colors (1..21). */
    public static double contrast(int a, int b) {
        double la = lum(a), lb = lum(b);
        // The 0.05 offset caps the ratio: white on black gives (1 + 0.05) / (0 + 0.05) = 21, and
        // identical colors give 1.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }
    /** Blend `c` toward black (light mode) / white (dark mode) until it reaches `min` contrast against
     *  `bg` — bounded (steps of 12%, ≤20 iterations), so an unreachable target just stops at the cap. */
    public static int ensureContrast(int c, int bg, double min) {
        // The direction comes from the global mode, not from bg.
        int toward = dark ? 0xFFFFFFFF : 0xFF000000;
        // After 20 steps about 0.88^20 ≈ 7.8% of the distance to the target remains, so the loop
        // may stop short of min.
        for (int i = 0; i < 20 && contrast(c, bg) < min; i++) c = mix(c, toward, 0.12f);
        return c;
    }
    /** Linear blend a→b by t (0..1), both opaque. */
    public static int mix(int a, int b, float t) {
        // The cast truncates, e.g. halfway from 0 to 255 gives 127.
        int r = (int) (Color.red(a)   + (Color.red(b)   - Color.red(a))   * t);
        int g = (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * t);
        int bl = (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t);
        // The result is always opaque; any alpha in the inputs is dropped.
        return Color.rgb(r, g, bl);
    }


    /**
     * a is expected to be 0..255, e.g. 0x33 gives about 20% opacity.
     */
    public static int alpha(int color, int a) { return (color & 0x00FFFFFF) | (a << 24); }
    /**
     * Rounds to the nearest pixel, e.g. 7 dp at density 1.5 → 10.5 + 0.5 → 11 px.
     */
    public static int dp(Context c, int dp)   { return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f); }
    public static float dpf(Context c, float dp){ return dp * c.getResources().getDisplayMetrics().density; }
    public static float sp(Context c, float sp){ return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics()); }

    public static GradientDrawable fill(int color, int radiusPx) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(radiusPx); return g;
    }
    public static GradientDrawable stroke(int fill, int stroke, int widthPx, int radiusPx) {
        GradientDrawable g = fill(fill, radiusPx); g.setStroke(widthPx, stroke); return g;
    }
    public static GradientDrawable oval(int color) {
        GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(color); return g;
    }
    /** Linear-gradient fill (primary → secondary; always TL→BR). **/
    public static GradientDrawable gradient(int a, int b, int radiusPx) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{a, b});
        g.setCornerRadius(radiusPx); return g;
    }
    /** A tappable ripple of `color` over a rounded hit area. */
    public static Drawable ripple(int color, int radiusPx) {
        ColorStateList ripple = ColorStateList.valueOf(alpha(color, 0x33));
        // With null content only the ripple draws; there is no resting background.
        return new RippleDrawable(ripple, null, fill(0xFFFFFFFF, radiusPx)); // mask (white shape = hit area)
    }
    public static Drawable rippleOver(Drawable bg, int rippleColor, int radiusPx) {
        // bg is drawn at rest. The mask uses radiusPx corners, so radius 28 dp on a 56 dp view
        // clips the ripple to a circle.
        return new RippleDrawable(ColorStateList.valueOf(alpha(rippleColor, 0x33)), bg, fill(0xFFFFFFFF, radiusPx));
    }

    /** A surface "card": rounded SURFACE fill. **/
    public static void card(Context c, View v, int radiusDp) {
        v.setBackground(fill(SURFACE, dp(c, radiusDp)));
    }

    /** Press feedback: scales the view down ~3% while the finger is down. Purely visual — the touch
     *  is not consumed, so clicks still fire. **/
    public static void pressable(final View v) {
        // This replaces any touch listener already set on the view.
        v.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View w, MotionEvent e) {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) w.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
            else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                w.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
            return false;
        }});
    }
}
