/*
 * Formats amounts for display and parses typed amounts back, with the string resource amount_fmt
 * wrapping the formatted number.
 */
package com.ralvinix.gympass;

import android.content.Context;

import java.util.Locale;

/** Money helpers. */
public final class Money {

    private Money() {
    }

    /** Format a dinar amount without decimals when it's whole: 2500 → "2,500". */
    public static String num(double d) {
        // Values within 0.005 of a whole number print without decimals: 2499.996 prints as
        // "2,500", while 12.5 prints as "12.50".
        if (Math.abs(d - Math.rint(d)) < 0.005) {
            return String.format(Locale.US, "%,d", (long) Math.rint(d));
        }
        return String.format(Locale.US, "%,.2f", d);
    }

    public static String dinar(Context ctx, double d) {
        return ctx.getString(R.string.amount_fmt, num(d));
    }

    public static double parse(String s) {
        try {
            // A comma becomes the decimal point, so "12,5" parses as 12.5 but the grouped "2,500"
            // would parse as 2.5. Null or unparsable text yields 0.
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0d;
        }
    }
}
