/*
 * Holds the two typefaces used for text, loaded once from assets by init() and handed out by
 * apply(). Until init runs, or if loading throws, the platform default and default bold are used.
 */
package com.ralvinix.gympass;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * خط Cairo بوزنين، عادي وعريض، محمّل من assets. لو فشل التحميل نرجع
 * للخط النظامي.
 */
public final class Fonts {

    private static Typeface regular = Typeface.DEFAULT;
    private static Typeface bold = Typeface.DEFAULT_BOLD;
    private static boolean loaded = false;

    private Fonts() {}

    public static void init(Context ctx) {
        if (loaded) return;
        // Set before loading, so a failed load is not retried on a later call.
        loaded = true;
        try {
            regular = Typeface.createFromAsset(ctx.getAssets(), "fonts/cairo_regular.ttf");
            bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/cairo_bold.ttf");
        } catch (Throwable e) {
            regular = Typeface.DEFAULT;
            bold = Typeface.DEFAULT_BOLD;
        }
    }

    public static Typeface regular() { return regular; }
    public static Typeface bold() { return bold; }

    public static void apply(TextView tv, boolean isBold) {
        tv.setTypeface(isBold ? bold() : regular());
    }
}
