/*
 * Static helpers that turn drawable resource names into tinted, sized icons and wrap them in
 * buttons, circular badges and rounded tiles. Every size is given in dp and converted with dp.
 * image builds on get, and button, badge and tile all build on image.
 */
package com.ralvinix.gympass;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Icons {

    /**
     * Default icon sizes in dp for buttons and list rows.
     */
    public static final int BTN_ICON = 22;
    public static final int ROW_ICON = 24;

    private Icons() {}

    /**
     * Scales by display density and truncates: at density 2.75, 22 dp gives 60.5, stored as 60 px.
     */
    public static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up the drawable by name at runtime and returns null when no such resource exists.
     * mutate keeps the tint from reaching other users of the same drawable. A tint of 0 leaves the
     * colors unchanged, and the bounds are set to a square of the given size.
     */
    public static Drawable get(Context c, String name, int tint, int sizeDp) {
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        if (id == 0) return null;
        Drawable d = c.getResources().getDrawable(id).mutate();
        if (tint != 0) d.setTint(tint);
        int s = dp(c, sizeDp);
        d.setBounds(0, 0, s, s);
        return d;
    }

    public static ImageView image(Context c, String name, int tint, int sizeDp) {
        ImageView iv = new ImageView(c);
        // A missing resource gives a null drawable, so the view stays blank but still takes up its
        // square size.
        iv.setImageDrawable(get(c, name, tint, sizeDp));
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    public static LinearLayout button(Context c, String iconName, String label, int fillColor, int tint) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setMinimumHeight(dp(c, 48));
        b.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fillColor);
        bg.setCornerRadius(dp(c, 12));
        // The ripple uses the tint's RGB at alpha 0x33, so a tint of 0xFF112233 ripples as
        // 0x33112233.
        RippleDrawable ripple = new RippleDrawable(
                ColorStateList.valueOf(0x33000000 | (tint & 0x00FFFFFF)), bg, null);
        b.setBackground(ripple);

        if (iconName != null) {
            ImageView iv = image(c, iconName, tint, BTN_ICON);
            ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMarginEnd(dp(c, 8));
            b.addView(iv);
        }
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextColor(tint);
        t.setTextSize(14);
        t.setTypeface(Fonts.bold());
        t.setIncludeFontPadding(false);
        // Tagged so callers can find the label with findViewWithTag, for example to change its
        // text.
        t.setTag("label");
        b.addView(t);
        return b;
    }

    public static FrameLayout badge(Context c, String icon, int iconTint, int circleBg, int sizeDp, int iconSizeDp) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(Theme.oval(circleBg));
        f.addView(image(c, icon, iconTint, iconSizeDp), new FrameLayout.LayoutParams(
                dp(c, iconSizeDp), dp(c, iconSizeDp), Gravity.CENTER));
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return f;
    }

    public static FrameLayout tile(Context c, String icon, int iconTint, int tileBg, int sizeDp, int iconSizeDp, int radiusDp) {
        FrameLayout f = new FrameLayout(c);
        f.setBackground(Theme.fill(tileBg, dp(c, radiusDp)));
        f.addView(image(c, icon, iconTint, iconSizeDp), new FrameLayout.LayoutParams(
                dp(c, iconSizeDp), dp(c, iconSizeDp), Gravity.CENTER));
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return f;
    }

    public static FrameLayout rowTile(Context c, String icon) {
        // Accent background at alpha 51 in dark theme and 38 in light, with a 24 dp icon on a 40
        // dp tile.
        return tile(c, icon, Theme.ACCENT_TEXT, Theme.alpha(Theme.ACCENT, Theme.dark ? 51 : 38), 40, ROW_ICON, 12);
    }
}
