/*
 * Static factory methods that build the app's screens in code: layout boxes and params, text in a
 * fixed type scale, buttons, chips, app bars, headers, cards, form fields, settings rows, avatars
 * and photo frames, plus modal dialogs, a popup menu and a date picker. Colors and shapes come
 * from Theme, glyphs from Icons, illustrations from Art and bitmaps from Photos. Many builders set
 * LinearLayout params on the view they return, so those views are meant for LinearLayout parents.
 * The dialog helpers build the content first, wrap it with dialog(), add any action rows that need
 * the Dialog, and only then call show(). Results go back through the one-method callbacks IntCb,
 * BoolCb and StrCb, and some builders store lookup handles in view tags so later setters can
 * update the view.
 */
package com.ralvinix.gympass;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/** Declarative UI builders + design-system components. */
public final class Ui {

    /**
     * These come from ViewGroup.LayoutParams, so they also serve as FrameLayout sizes further
     * down.
     */
    public static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    public static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    public static final int S1 = 4, S2 = 8, S3 = 12, S4 = 16, S5 = 24;

    private Ui() {}

    public static int dp(Context c, int v) {
        return Theme.dp(c, v);
    }

    // ── layout primitives ──

    public static LinearLayout vbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout hbox(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Children are centered vertically so icons and text of different heights line up on one
        // axis.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * w and h are used as given, not passed through dp, so they must be MATCH, WRAP or pixel
     * values; only the top margin goes through dp.
     */
    public static LinearLayout.LayoutParams lpt(Context c, int w, int h, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(c, topDp);
        return p;
    }

    public static LinearLayout.LayoutParams lpm(Context c, int w, int h, int startDp, int topDp, int endDp,
            int bottomDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        // Start and end margins are used instead of left and right so the spacing mirrors in
        // right-to-left layouts.
        p.setMarginStart(dp(c, startDp));
        p.setMarginEnd(dp(c, endDp));
        p.topMargin = dp(c, topDp);
        p.bottomMargin = dp(c, bottomDp);
        return p;
    }

    public static LinearLayout.LayoutParams lpw(int h) {
        // Zero width with weight 1 makes the child take whatever horizontal space its siblings
        // leave, as the title does in bar().
        return new LinearLayout.LayoutParams(0, h, 1f);
    }

    public static LinearLayout.LayoutParams lph(int w) {
        // The vertical counterpart of lpw; header() uses it as an invisible spacer that pushes the
        // subtitle to the bottom of the hero.
        return new LinearLayout.LayoutParams(w, 0, 1f);
    }

    public static View space(Context c, int w, int h) {
        View v = new View(c);
        // Unlike lp, both w and h here go through dp.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, w), dp(c, h)));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Theme.DIVIDER);
        // Math.max keeps the line at least one pixel tall even if the dp result rounds down to
        // zero.
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(c, 1))));
        return v;
    }

    /** Vertical scroller without scrollbar or overscroll glow. */
    public static ScrollView scroll(Context c, View content) {
        ScrollView s = new ScrollView(c);
        // fillViewport stretches short content to the full height, and clipToPadding(false) lets
        // content draw into any padding a caller adds.
        s.setFillViewport(true);
        s.setVerticalScrollBarEnabled(false);
        s.setOverScrollMode(View.OVER_SCROLL_NEVER);
        s.setClipToPadding(false);
        // Content gets full width and its own height, so only vertical scrolling can happen.
        s.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        return s;
    }

    // ── type scale ──

    public static final int TS_CAPTION = 12, TS_NOTE = 13, TS_BODY = 14, TS_TITLE = 16, TS_PAGE = 24;

    /**
     * Font padding is turned off and line spacing set to a 1.2 multiplier so every label built
     * here sits with the same vertical rhythm.
     */
    public static TextView text(Context c, CharSequence s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(bold ? Fonts.bold() : Fonts.regular());
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    public static TextView ltr(Context c, CharSequence s, int sp, int color, boolean bold) {
        TextView t = text(c, s, sp, color, bold);
        // The text keeps left-to-right direction even when the surrounding layout is
        // right-to-left.
        t.setTextDirection(View.TEXT_DIRECTION_LTR);
        return t;
    }

    public static TextView section(Context c, String s) {
        TextView t = text(c, s, TS_TITLE, Theme.TEXT, true);
        // Relative padding, so the small inset stays on the leading side in either direction.
        t.setPaddingRelative(dp(c, 4), 0, dp(c, 4), 0);
        return t;
    }

    public static TextView tag(Context c, String s, int color) {
        TextView t = text(c, s, TS_CAPTION, color, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 12), dp(c, 4), dp(c, 12), dp(c, 4));
        // The pill background is derived from the same color as the text, passed through
        // Theme.alpha with 38.
        t.setBackground(Theme.fill(Theme.alpha(color, 38), dp(c, 12)));
        return t;
    }

    /** Card surface. */
    public static LinearLayout card(Context c) {
        LinearLayout l = vbox(c);
        l.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        // Same padding on all four sides; Theme.card then applies the card styling with 16.
        Theme.card(c, l, 16);
        return l;
    }

    // ── Button: optional leading icon + label ──

    public static final int BTN_PRIMARY = 0, BTN_SECONDARY = 1, BTN_DANGER = 2, BTN_OUTLINE = 3;

    public static LinearLayout button(Context c, String icon, String label, int kind, View.OnClickListener on) {
        // kind picks the background and foreground pair; any value other than PRIMARY, DANGER or
        // OUTLINE falls back to the SECONDARY colors.
        int bg, fg;
        if (kind == BTN_PRIMARY) {
            bg = Theme.ACCENT;
            fg = Theme.ON_ACCENT;
        } else if (kind == BTN_DANGER) {
            bg = Theme.alpha(Theme.ERROR, 38);
            fg = Theme.ERROR;
        } else if (kind == BTN_OUTLINE) {
            bg = Color.TRANSPARENT;
            fg = Theme.ACCENT_TEXT;
        } else {
            bg = Theme.SURFACE_ALT;
            fg = Theme.TEXT;
        }
        LinearLayout b = Icons.button(c, icon, label, bg, fg);
        // For OUTLINE, the background that Icons.button set is replaced with a ripple over a
        // transparent stroked shape, whose stroke is the one-dp value plus one extra pixel.
        if (kind == BTN_OUTLINE) {
            b.setBackground(Theme.rippleOver(
                    Theme.stroke(Color.TRANSPARENT, Theme.ACCENT, dp(c, 1) + 1, dp(c, 12)), fg, dp(c, 12)));
        }
        // With a null listener the button gets no click handler, but it is still passed to
        // Theme.pressable.
        if (on != null) b.setOnClickListener(on);
        Theme.pressable(b);
        return b;
    }

    /** Updates the label text of a button. */
    public static void setLabel(LinearLayout b, String label) {
        // Searches b and its descendants for a view tagged "label"; if none is found, or it is not
        // a TextView, nothing changes.
        View t = b.findViewWithTag("label");
        if (t instanceof TextView) ((TextView) t).setText(label);
    }

    /** Dims the view and makes it non-interactive. */
    public static void disable(View v) {
        // Clears both enabled and clickable and dims to 40% opacity; nothing in this file reverses
        // it.
        v.setEnabled(false);
        v.setClickable(false);
        v.setAlpha(0.4f);
    }

    // ── Icon button: 48dp circular ripple ──

    public static FrameLayout iconButton(Context c, String icon, int tint, View.OnClickListener on) {
        FrameLayout f = new FrameLayout(c);
        // The 48 minimum size and the 48 layout size match, and the ripple radius of 24 is half of
        // that, which gives the circular touch target.
        f.setMinimumWidth(dp(c, 48));
        f.setMinimumHeight(dp(c, 48));
        f.setBackground(Theme.ripple(Theme.TEXT, dp(c, 24)));
        f.setClickable(true);
        f.addView(Icons.image(c, icon, tint, 24), new FrameLayout.LayoutParams(dp(c, 24), dp(c, 24), Gravity.CENTER));
        // The params are LinearLayout ones, so the button is meant for a LinearLayout parent such
        // as the bar built in bar().
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
        if (on != null) f.setOnClickListener(on);
        return f;
    }

    // ── Chip: 40dp pill ──

    public static TextView chip(Context c, String label, boolean selected, View.OnClickListener on) {
        // Selection changes the color and the weight together: a selected chip uses accent text in
        // bold, an unselected one dim regular text.
        TextView t = text(c, label, TS_BODY, selected ? Theme.ACCENT_TEXT : Theme.TEXT_DIM, selected);
        t.setGravity(Gravity.CENTER);
        t.setMinHeight(dp(c, 40));
        t.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        // Selected chips get a stroked, tinted pill, unselected ones a flat SURFACE_ALT fill, both
        // with the same corner value so the shape does not jump on toggle.
        t.setBackground(selected
                ? Theme.stroke(Theme.alpha(Theme.ACCENT, 46), Theme.ACCENT, dp(c, 1) + 1, dp(c, 20))
                : Theme.fill(Theme.SURFACE_ALT, dp(c, 20)));
        t.setClickable(true);
        if (on != null) t.setOnClickListener(on);
        Theme.pressable(t);
        return t;
    }

    // ── TopAppBar ──

    /** Sub-screen bar: back arrow + title (24sp) + actions. */
    public static LinearLayout topBar(Context c, String title, View.OnClickListener back, View... actions) {
        // A null back listener means no leading icon at all. In right-to-left layouts the forward
        // arrow is used, because "back" then points toward the other edge.
        return bar(c, title, back == null ? null : (Lang.rtl() ? "ic_arrow_forward" : "ic_arrow_back"),
                back, Theme.TEXT, actions);
    }

    /** Main screen bar: menu icon + title + actions. */
    public static LinearLayout mainBar(Context c, String title, View.OnClickListener onMenu, View... actions) {
        // The menu icon is always shown; if onMenu is null the icon button simply has no click
        // handler.
        return bar(c, title, "ic_menu", onMenu, Theme.TEXT, actions);
    }

    private static LinearLayout bar(Context c, String title, String icon, View.OnClickListener on, int fg, View... actions) {
        LinearLayout b = hbox(c);
        b.setMinimumHeight(dp(c, 56));
        // Without an icon the title is inset 16 from the start edge; with one it is inset only 4,
        // because the 48-wide icon button already supplies the spacing.
        b.setPaddingRelative(dp(c, icon == null ? 16 : 4), dp(c, 4), dp(c, 4), dp(c, 4));
        if (icon != null) b.addView(iconButton(c, icon, fg, on));
        TextView t = text(c, title, TS_PAGE, fg, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // The title takes the weighted remaining width, so actions stay at the end and a long
        // title is cut with an ellipsis instead of pushing them off screen.
        LinearLayout.LayoutParams tp = lpw(WRAP);
        tp.setMarginStart(dp(c, icon == null ? 0 : 8));
        b.addView(t, tp);
        // Actions are appended in argument order and may be empty; each must not already have a
        // parent, or addView throws IllegalStateException.
        for (View a : actions) b.addView(a);
        return b;
    }

    /** Screen header: plain bar, or a 136dp hero image with the bar and subtitle over it. */
    public static View header(Context c, String heroName, String title, String sub, View.OnClickListener onBack) {
        // Same arrow choice as topBar: no icon when onBack is null, and the arrow is mirrored for
        // right-to-left layouts.
        String backIcon = onBack == null ? null : (Lang.rtl() ? "ic_arrow_forward" : "ic_arrow_back");
        // Art.hero is only called for a non-null name, and its result is checked again below, so a
        // null from Art.hero also falls back to the plain bar.
        FrameLayout hero = heroName == null ? null : Art.hero(c, heroName, 136, 24, false);
        // An empty subtitle is treated the same as a missing one.
        boolean hasSub = sub != null && sub.length() > 0;
        if (hero == null) {
            LinearLayout col = vbox(c);
            col.addView(bar(c, title, backIcon, onBack, Theme.TEXT), lp(MATCH, WRAP));
            // In the plain variant the subtitle sits under the bar, inset 4 on both sides with 8
            // below.
            if (hasSub) col.addView(text(c, sub, TS_NOTE, Theme.TEXT_DIM, false),
                    lpm(c, WRAP, WRAP, 4, 0, 4, 8));
            return col;
        }
        View scrim = new View(c);
        // A top-to-bottom gradient scrim behind the bar area keeps the white title and icons
        // readable over the image; it covers only the top 96 of the 136-high hero.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99000000, 0x00000000}));
        hero.addView(scrim, new FrameLayout.LayoutParams(MATCH, dp(c, 96), Gravity.TOP));
        LinearLayout col = vbox(c);
        // Over the hero the bar is drawn with a white foreground instead of Theme.TEXT.
        col.addView(bar(c, title, backIcon, onBack, 0xFFFFFFFF), lp(MATCH, WRAP));
        // A zero-height, weight-1 spacer fills the hero's leftover height, so the subtitle added
        // next ends up at the bottom edge.
        col.addView(new View(c), lph(MATCH));
        if (hasSub) col.addView(text(c, sub, TS_NOTE, 0xCCFFFFFF, false),
                lpm(c, WRAP, WRAP, 24, 0, 24, 16));
        hero.addView(col, new FrameLayout.LayoutParams(MATCH, MATCH));
        // The hero's LinearLayout height uses the same 136 that was passed to Art.hero, so the
        // image and its slot match.
        hero.setLayoutParams(new LinearLayout.LayoutParams(MATCH, dp(c, 136)));
        return hero;
    }

    // ── FAB: 56dp, accent fill, 6dp elevation, corner-anchored ──

    public static View fab(Context c, String icon, String label, View.OnClickListener on) {
        LinearLayout f = hbox(c);
        // hbox sets CENTER_VERTICAL; this replaces it so the icon, or the icon and label, are
        // centered both ways.
        f.setGravity(Gravity.CENTER);
        f.setClickable(true);
        f.setElevation(dp(c, 6));
        // The corner radius is half of the 56 height, which makes a circle, or a pill once a label
        // widens it.
        int r = dp(c, 28);
        f.setBackground(Theme.rippleOver(Theme.fill(Theme.ACCENT, r), Theme.ON_ACCENT, r));
        f.addView(Icons.image(c, icon, Theme.ON_ACCENT, 24));
        int w = dp(c, 56);
        // With a label the button becomes an extended FAB: it gets padding, a bold label and a
        // WRAP width. Without a label it stays a 56 by 56 circle.
        if (label != null) {
            f.setPaddingRelative(dp(c, 20), 0, dp(c, 24), 0);
            TextView t = text(c, label, TS_BODY, Theme.ON_ACCENT, true);
            LinearLayout.LayoutParams tp = lp(WRAP, WRAP);
            tp.setMarginStart(dp(c, 8));
            f.addView(t, tp);
            w = WRAP;
        }
        // These are FrameLayout params with END|BOTTOM gravity, so the corner anchoring only takes
        // effect when the FAB is added to a FrameLayout parent.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, dp(c, 56), Gravity.END | Gravity.BOTTOM);
        p.setMargins(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16));
        f.setLayoutParams(p);
        if (on != null) f.setOnClickListener(on);
        Theme.pressable(f);
        return f;
    }

    // ── Grouped list card: section title (16sp bold) above a card ──

    public static LinearLayout sectionCard(Context c, LinearLayout parent, String title) {
        // Adds the title with a 24 top margin, then the card with an 8 top margin, both to parent
        // in that order, and returns the empty card for the caller to fill with rows.
        parent.addView(section(c, title), lpt(c, MATCH, WRAP, 24));
        LinearLayout card = listCard(c);
        parent.addView(card, lpt(c, MATCH, WRAP, 8));
        return card;
    }

    public static LinearLayout listCard(Context c) {
        LinearLayout l = vbox(c);
        // Tighter padding than card(): 12 horizontally and 8 vertically instead of 16 all round,
        // so list rows reach closer to the edge.
        l.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        Theme.card(c, l, 16);
        return l;
    }

    /** Divider inset from the start edge, aligned under row text. */
    public static View insetDivider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Theme.DIVIDER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(c, 1)));
        // The 52 start margin skips the icon tile area, so the line starts under the row text;
        // Math.max above keeps it at least one pixel tall.
        p.setMarginStart(dp(c, 52));
        v.setLayoutParams(p);
        return v;
    }

    public static String version(Context c) {
        try {
            // Reads versionName of this app's own package; any Throwable during the lookup yields
            // an empty string instead of propagating.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    // ── callback interfaces and custom views ──

    public interface IntCb { void on(int v); }

    /** FrameLayout that caps its measured width at a maximum. */
    public static class MaxW extends FrameLayout {
        /**
         * Computed once in the constructor, so later density changes are not picked up.
         */
        private final int maxPx;

        public MaxW(Context c, int maxDp) {
            super(c);
            this.maxPx = dp(c, maxDp);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Only the size is checked, whatever the mode. For example, with maxPx 600, an offered
            // width of 1000 becomes EXACTLY 600, while an offer of 500 is passed on unchanged.
            int size = MeasureSpec.getSize(wSpec);
            if (size > maxPx) wSpec = MeasureSpec.makeMeasureSpec(maxPx, MeasureSpec.EXACTLY);
            super.onMeasure(wSpec, hSpec);
        }
    }

    /** Animated on/off switch. */
    public static class Toggle extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * on is the logical state and changes at once; pos is the drawn knob position from 0 to 1,
         * which trails on while an animation runs.
         */
        boolean on;
        float pos;
        BoolCb cb;

        public Toggle(Context c, boolean initial, BoolCb cb) {
            super(c);
            this.on = initial;
            this.pos = initial ? 1f : 0f;
            this.cb = cb;
            setClickable(true);
            // set() has already flipped on by the time the callback runs, so cb receives the new
            // value; cb may be null.
            setOnClickListener(v -> {
                set(!on, true);
                if (this.cb != null) this.cb.on(on);
            });
        }

        public boolean isOn() {
            return on;
        }

        /**
         * on is updated immediately. pos either jumps or animates from its current value, so
         * reversing mid-animation starts from where the knob is. set() itself never calls cb, so
         * programmatic changes are not reported.
         */
        public void set(boolean v, boolean anim) {
            on = v;
            if (!anim) {
                pos = v ? 1f : 0f;
                invalidate();
                return;
            }
            ValueAnimator a = ValueAnimator.ofFloat(pos, v ? 1f : 0f);
            // Each animation frame writes pos and redraws; the run lasts 180 ms.
            a.setDuration(180);
            a.addUpdateListener(an -> {
                pos = (float) an.getAnimatedValue();
                invalidate();
            });
            a.start();
        }

        @Override
        protected void onMeasure(int w, int h) {
            // The parent's measure specs are ignored, so the view is always 52 by 48, matching the
            // params toggleRow gives it.
            setMeasuredDimension(Theme.dp(getContext(), 52), Theme.dp(getContext(), 48));
        }

        @Override
        protected void onDraw(Canvas cv) {
            Context c = getContext();
            // The track is 48 by 28 and centered inside the view's actual size, so any extra width
            // or height becomes even margins.
            float tw = Theme.dpf(c, 48), th = Theme.dpf(c, 28);
            float left = (getWidth() - tw) / 2f, top = (getHeight() - th) / 2f;
            RectF r = new RectF(left, top, left + tw, top + th);
            // The track fill blends from SURFACE_ALT at pos 0 to ACCENT at pos 1.
            p.setColor(blend(Theme.SURFACE_ALT, Theme.ACCENT, pos));
            float rr = th / 2f;
            cv.drawRoundRect(r, rr, rr, p);
            // The outline's alpha is (1 - pos) * 255: 255 when off, 127 at pos 0.5, and it is
            // skipped from 0.99 up. The paint is reset to FILL afterward because the knob and the
            // next frame reuse it.
            if (pos < 0.99f) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Theme.dpf(c, 1));
                p.setColor(Theme.alpha(Theme.DIVIDER, (int) ((1 - pos) * 255)));
                cv.drawRoundRect(r, rr, rr, p);
                p.setStyle(Paint.Style.FILL);
            }
            // The knob radius is 4 smaller than half the track height. Its center travels tw - th,
            // from left + rr to left + tw - rr; in right-to-left layouts the factor is 1 - pos, so
            // "on" sits at the left.
            float kr = rr - Theme.dpf(c, 4);
            float kx = left + rr
                    + ((tw - th) * (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 1f - pos : pos));
            // The knob color follows on rather than pos, so it switches at the start of an
            // animation instead of fading.
            p.setColor(on ? Theme.ON_ACCENT : Theme.mix(Theme.TEXT_DIM, Theme.SURFACE, 0f));
            cv.drawCircle(kx, top + rr, kr, p);
        }

        private static int blend(int a, int b, float t) {
            return Theme.mix(a, b, t);
        }
    }

    public interface BoolCb { void on(boolean v); }

    /** Palette dialog: swatches in rows of five, check mark on the current color. */
    public static void chooseColor(Activity a, int current, IntCb cb) {
        // The dialog is created before the swatches are built, because each swatch's click handler
        // needs d in order to dismiss it.
        LinearLayout l = vbox(a);
        l.addView(text(a, a.getString(R.string.app_color), TS_TITLE, Theme.TEXT, true));
        Dialog d = dialog(a, l);
        LinearLayout grid = vbox(a);
        // The outer loop steps by five and the inner bound stops at the array end; for example, 12
        // colors give rows of 5, 5 and 2.
        for (int i = 0; i < Theme.PALETTE.length; i += 5) {
            LinearLayout row = hbox(a);
            for (int j = 0; j < 5 && i + j < Theme.PALETTE.length; j++) {
                int col = Theme.PALETTE[i + j];
                FrameLayout sw = new FrameLayout(a);
                sw.setClickable(true);
                FrameLayout dot = new FrameLayout(a);
                dot.setBackground(Theme.oval(col));
                // OR-ing in full alpha compares only the RGB bits, so a current color stored with
                // a different alpha still gets its check mark.
                if ((col | 0xFF000000) == (current | 0xFF000000)) {
                    // The check is white when Theme.contrast against white is at least 3, and a
                    // dark color otherwise.
                    int check = Theme.contrast(0xFFFFFFFF, col) >= 3 ? 0xFFFFFFFF : 0xFF0B0F14;
                    dot.addView(Icons.image(a, "ic_check", check, 24),
                            new FrameLayout.LayoutParams(dp(a, 24), dp(a, 24), Gravity.CENTER));
                }
                sw.addView(dot, new FrameLayout.LayoutParams(dp(a, 44), dp(a, 44), Gravity.CENTER));
                // The dialog is dismissed before the callback runs; cb must not be null.
                sw.setOnClickListener(v -> {
                    d.dismiss();
                    cb.on(col);
                });
                Theme.pressable(sw);
                // Swatches share the row width by equal weight at a height of 52, and each one
                // holds a centered 44 dot.
                row.addView(sw, lpw(dp(a, 52)));
            }
            grid.addView(row, lp(MATCH, WRAP));
        }
        l.addView(grid, lpt(a, MATCH, WRAP, 16));
        d.show();
    }

    // ── empty state: 64dp muted icon + 16sp title + 14sp body, centered, 48dp top pad ──

    public static View empty(Context c, String icon, String title, String body) {
        // Delegates with null art, which always gives the monochrome icon.
        return empty(c, icon, title, body, null);
    }

    /** Art-backed variant (null art → the monochrome icon). */
    public static View empty(Context c, String icon, String title, String body, String art) {
        LinearLayout l = vbox(c);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setPadding(dp(c, 32), dp(c, 48), dp(c, 32), dp(c, 32));
        // Art.image is only called when art is non-null; a null result from it also falls back to
        // the 64 icon.
        ImageView hero = art == null ? null : Art.image(c, art, 200, 28);
        if (hero != null) {
            l.addView(hero, lp(dp(c, 260), dp(c, 200)));
        } else {
            l.addView(Icons.image(c, icon, Theme.TEXT_DIM, 64));
        }
        TextView t = text(c, title, TS_TITLE, Theme.TEXT, true);
        t.setGravity(Gravity.CENTER);
        l.addView(t, lpt(c, WRAP, WRAP, 16));
        // The title is always added; the body only when it is non-null and non-empty.
        if (body != null && body.length() > 0) {
            TextView b = text(c, body, TS_BODY, Theme.TEXT_DIM, false);
            b.setGravity(Gravity.CENTER);
            l.addView(b, lpt(c, WRAP, WRAP, 4));
        }
        return l;
    }

    /** Two initials for the placeholder avatar ("؟" when no name). */
    public static String initials(String name) {
        // Blank or null names give the placeholder mark. Otherwise the result is the first
        // character of the first two whitespace-separated words: "first second third" gives "fs",
        // and a single word gives one character.
        if (name == null) return "؟";
        String t = name.trim();
        if (t.length() == 0) return "؟";
        // Trimming first keeps split from producing an empty leading part, so parts[0] always has
        // at least one character.
        String[] parts = t.split("\\s+");
        String a = parts[0].substring(0, 1);
        return parts.length > 1 ? a + parts[1].substring(0, 1) : a;
    }

    /** Circular profile picture: real photo, or initials on a translucent accent circle. */
    public static View avatar(Context c, String photo, String name, int dpSize) {
        FrameLayout f = new FrameLayout(c);
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, dpSize), dp(c, dpSize)));
        // The thumbnail is requested at the avatar's size after dp; a null result switches to the
        // initials placeholder.
        Bitmap bmp = Photos.thumb(photo, dp(c, dpSize));
        if (bmp != null) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(bmp);
            // The oval outline is taken from the view's current size at outline time, and
            // clipToOutline crops the square photo to a circle.
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) {
                    o.setOval(0, 0, v.getWidth(), v.getHeight());
                }
            });
            iv.setClipToOutline(true);
            f.addView(iv, new FrameLayout.LayoutParams(MATCH, MATCH));
        } else {
            f.setBackground(Theme.oval(Theme.alpha(Theme.ACCENT, 46)));
            // The text size is a third of dpSize, but never below 12: a size of 48 gives 16, and
            // 30 gives 12.
            TextView t = text(c, initials(name), Math.max(12, dpSize / 3), Theme.ACCENT_TEXT, true);
            t.setGravity(Gravity.CENTER);
            f.addView(t, new FrameLayout.LayoutParams(MATCH, MATCH));
        }
        return f;
    }

    /**
     * Rounded-rect photo frame (center crop): widthDp > 0 uses that width, otherwise the
     * full parent width. heightDp is the frame height.
     */
    public static View photoBox(Context c, String photo, int widthDp, int heightDp, int radiusDp, int fill) {
        FrameLayout f = new FrameLayout(c);
        // A widthDp of zero or less means full parent width; the height is always heightDp.
        f.setLayoutParams(new LinearLayout.LayoutParams(
                widthDp > 0 ? dp(c, widthDp) : MATCH, dp(c, heightDp)));
        // One radius value drives both the background corners and the clipping outline below, so
        // the photo's corners match the frame.
        float radius = dp(c, radiusDp);
        f.setBackground(Theme.fill(fill, (int) radius));
        // The thumbnail is requested at the larger of the two dimensions; when widthDp is zero or
        // less, that is heightDp.
        Bitmap bmp = Photos.thumb(photo, dp(c, Math.max(widthDp, heightDp)));
        if (bmp != null) {
            ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageBitmap(bmp);
            f.addView(iv, new FrameLayout.LayoutParams(MATCH, MATCH));
        } else {
            // No photo: centered placeholder icon.
            f.addView(Icons.image(c, "ic_person", Theme.TEXT_DIM, 48),
                    new FrameLayout.LayoutParams(dp(c, 48), dp(c, 48), Gravity.CENTER));
        }
        // Clipping to a rounded rect of the current size crops the center-cropped photo to the
        // frame's corners.
        f.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        f.setClipToOutline(true);
        return f;
    }

    // ── field: labeled outlined edit (caption 13sp above; 12dp corners; 2dp accent outline on focus) ──

    public static class Field {
        /**
         * Both fields are filled in by field(): box holds the optional caption and the edit, and
         * it is what callers add to a layout.
         */
        public LinearLayout box;
        public EditText edit;

        public String get() {
            // Leading and trailing whitespace is removed, so "  x " reads back as "x"; set()
            // stores text as given.
            return edit.getText().toString().trim();
        }

        public void set(String v) {
            edit.setText(v);
        }
    }

    public static Field field(Context c, String label, String hint, int inputType) {
        Field f = new Field();
        f.box = vbox(c);
        // A null label means no caption, as prompt() uses it.
        if (label != null) f.box.addView(text(c, label, TS_NOTE, Theme.TEXT_DIM, true),
                lpm(c, WRAP, WRAP, 4, 0, 4, 6));
        f.edit = new EditText(c);
        f.edit.setInputType(inputType);
        f.edit.setHint(hint);
        f.edit.setHintTextColor(Theme.alpha(Theme.TEXT_DIM, 176));
        f.edit.setTextColor(Theme.TEXT);
        f.edit.setTextSize(TS_TITLE);
        f.edit.setTypeface(Fonts.regular());
        f.edit.setIncludeFontPadding(false);
        f.edit.setMinHeight(dp(c, 48));
        f.edit.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        f.edit.setPaddingRelative(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        // If the input type has the multi-line flag, the field gets at least three lines and
        // top-start gravity, so text starts in the corner instead of the vertical middle.
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
            f.edit.setMinLines(3);
            f.edit.setGravity(Gravity.TOP | Gravity.START);
        }
        int r = dp(c, 12);
        f.edit.setBackground(Theme.stroke(Theme.SURFACE_ALT, Theme.DIVIDER, dp(c, 1), r));
        // Focus changes swap in a new stroke drawable: width 2 in ACCENT while focused, back to
        // width 1 in DIVIDER after; the fill and the radius r stay the same.
        f.edit.setOnFocusChangeListener((v, focused) -> f.edit.setBackground(focused
                ? Theme.stroke(Theme.SURFACE_ALT, Theme.ACCENT, dp(c, 2), r)
                : Theme.stroke(Theme.SURFACE_ALT, Theme.DIVIDER, dp(c, 1), r)));
        f.box.addView(f.edit, lp(MATCH, WRAP));
        return f;
    }

    // ── picker row: label above a ripple row (48dp, 12dp corners, 1dp outline) ──

    public static LinearLayout pickerField(Context c, String label, String display, View.OnClickListener on) {
        LinearLayout box = vbox(c);
        box.addView(text(c, label, TS_NOTE, Theme.TEXT_DIM, true), lpm(c, WRAP, WRAP, 4, 0, 4, 6));
        LinearLayout row = hbox(c);
        row.setMinimumHeight(dp(c, 48));
        row.setPaddingRelative(dp(c, 16), dp(c, 8), dp(c, 12), dp(c, 8));
        row.setBackground(Theme.rippleOver(
                Theme.stroke(Theme.SURFACE_ALT, Theme.DIVIDER, dp(c, 1), dp(c, 12)), Theme.TEXT, dp(c, 12)));
        row.setClickable(true);
        TextView v = text(c, display, TS_TITLE, Theme.TEXT, false);
        // The tag lets setPickerValue find this TextView later.
        v.setTag("value");
        row.addView(v, lpw(WRAP));
        row.addView(Icons.image(c, "ic_chevron", Theme.TEXT_DIM, 24));
        if (on != null) row.setOnClickListener(on);
        box.addView(row, lp(MATCH, WRAP));
        // The box's tag holds the row, which is the link setPickerValue follows to reach the value
        // text.
        box.setTag(row);
        return box;
    }

    public static void setPickerValue(LinearLayout pickerBox, String v) {
        // Expects a box built by pickerField. A missing tag is a no-op, and a row without a
        // "value" TextView is left unchanged.
        View row = (View) pickerBox.getTag();
        if (row == null) return;
        View t = row.findViewWithTag("value");
        if (t instanceof TextView) ((TextView) t).setText(v);
    }

    // ── settings rows: 56dp, icon tile + title 16sp + subtitle 13sp + trailing ──

    public static LinearLayout toggleRow(Context c, String label, String sub, boolean on, BoolCb cb) {
        // Delegates with no icon tile.
        return toggleRow(c, null, label, sub, on, cb);
    }

    public static LinearLayout toggleRow(Context c, String iconName, String label, String sub, boolean on, BoolCb cb) {
        LinearLayout row = hbox(c);
        row.setMinimumHeight(dp(c, 56));
        row.setClickable(true);
        row.setBackground(Theme.ripple(Theme.TEXT, dp(c, 12)));
        if (iconName != null) {
            // The cast assumes Icons.rowTile returns a view that already carries LinearLayout
            // params; the end margin then separates the tile from the text.
            View tile = Icons.rowTile(c, iconName);
            ((LinearLayout.LayoutParams) tile.getLayoutParams()).setMarginEnd(dp(c, 12));
            row.addView(tile);
        }
        LinearLayout texts = vbox(c);
        texts.addView(text(c, label, TS_TITLE, Theme.TEXT, true));
        if (sub != null && sub.length() > 0) {
            texts.addView(text(c, sub, TS_NOTE, Theme.TEXT_DIM, false), lpt(c, WRAP, WRAP, 4));
        }
        row.addView(texts, lpw(WRAP));
        Toggle t = new Toggle(c, on, cb);
        row.addView(t, lp(dp(c, 52), dp(c, 48)));
        // The row's tag is the Toggle, so callers can reach it later to read or set the state.
        row.setTag(t);
        // Taps on the row are forwarded to the Toggle's performClick, so the same flip and
        // callback run whether the row or the switch is touched.
        row.setOnClickListener(v -> t.performClick());
        return row;
    }

    public static LinearLayout settingRow(Context c, String iconName, String label, String sub, View.OnClickListener on) {
        LinearLayout row = hbox(c);
        row.setMinimumHeight(dp(c, 56));
        // Only rows with a listener become clickable and get a ripple; without one the row is
        // static and no chevron is shown.
        if (on != null) {
            row.setClickable(true);
            row.setBackground(Theme.ripple(Theme.TEXT, dp(c, 12)));
        }
        if (iconName != null) {
            View tile = Icons.rowTile(c, iconName);
            ((LinearLayout.LayoutParams) tile.getLayoutParams()).setMarginEnd(dp(c, 12));
            row.addView(tile);
        }
        LinearLayout texts = vbox(c);
        texts.addView(text(c, label, TS_TITLE, Theme.TEXT, true));
        if (sub != null && sub.length() > 0) {
            TextView s = text(c, sub, TS_NOTE, Theme.TEXT_DIM, false);
            // The subtitle is tagged so callers can update it with findViewWithTag("value"); with
            // no subtitle that lookup finds nothing.
            s.setTag("value");
            texts.addView(s, lpt(c, WRAP, WRAP, 4));
        }
        row.addView(texts, lpw(WRAP));
        if (on != null) {
            row.addView(Icons.image(c, "ic_chevron", Theme.TEXT_DIM, 24));
            row.setOnClickListener(on);
        }
        return row;
    }

    // ── modal dialog shell (background dimmed at 60%, card radius 24dp) ──

    public static Dialog dialog(Activity a, LinearLayout content) {
        Dialog d = new Dialog(a);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout wrap = new FrameLayout(a);
        // The wrapper's direction is set explicitly from Lang.rtl, so the dialog content follows
        // the app's language direction.
        wrap.setLayoutDirection(Lang.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // This overwrites any padding the content already had.
        content.setPadding(dp(a, 24), dp(a, 24), dp(a, 24), dp(a, 16));
        content.setBackground(Theme.fill(Theme.SURFACE, dp(a, 24)));
        wrap.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        d.setContentView(wrap);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded SURFACE fill show its corners
            // instead of a square window frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the smaller of 90% of the display width and the 420 value after dp: on
            // a 1080 px display, 90% is 972 px, used only if it is smaller than that dp value. The
            // height wraps the content.
            w.setLayout(Math.min((int) (a.getResources().getDisplayMetrics().widthPixels * .9f), dp(a, 420)),
                    WRAP);
            // The dim amount is set together with FLAG_DIM_BEHIND, so the screen behind is
            // darkened to 60%.
            w.setDimAmount(0.6f);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The dialog is returned without being shown, so callers can still add rows that refer to
        // it.
        return d;
    }

    /** End-anchored Cancel + primary action row. */
    public static LinearLayout dialogButtons(Activity a, Dialog d, String okLabel, boolean danger, Runnable ok) {
        LinearLayout actions = hbox(a);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Cancel only dismisses. The primary button dismisses first and then runs ok, which may be
        // null.
        LinearLayout cancel = button(a, null, a.getString(R.string.cancel), BTN_SECONDARY, v -> d.dismiss());
        LinearLayout primary = button(a, null, okLabel, danger ? BTN_DANGER : BTN_PRIMARY, v -> {
            d.dismiss();
            if (ok != null) ok.run();
        });
        // The end margin of 8 separates the two buttons; the row's END gravity pushes both to the
        // trailing edge.
        actions.addView(cancel, lpm(a, WRAP, WRAP, 0, 0, 8, 0));
        actions.addView(primary, lp(WRAP, WRAP));
        return actions;
    }

    public static void confirm(Activity a, String title, String body, String okLabel, boolean danger, Runnable ok) {
        LinearLayout l = vbox(a);
        l.addView(text(a, title, TS_TITLE, Theme.TEXT, true));
        if (body != null && body.length() > 0) {
            l.addView(text(a, body, TS_BODY, Theme.TEXT_DIM, false), lpt(a, WRAP, WRAP, 8));
        }
        // The dialog is created after the text but before the buttons, because dialogButtons needs
        // d for its dismiss handlers.
        Dialog d = dialog(a, l);
        l.addView(dialogButtons(a, d, okLabel, danger, ok), lpt(a, MATCH, WRAP, 24));
        d.show();
    }

    public static void message(Activity a, String title, String body) {
        LinearLayout l = vbox(a);
        l.addView(text(a, title, TS_TITLE, Theme.TEXT, true));
        if (body != null && body.length() > 0) {
            l.addView(text(a, body, TS_BODY, Theme.TEXT_DIM, false), lpt(a, WRAP, WRAP, 8));
        }
        Dialog d = dialog(a, l);
        LinearLayout row = hbox(a);
        row.setGravity(Gravity.END);
        // The single OK button just dismisses; message() has no callback.
        row.addView(button(a, null, a.getString(R.string.ok), BTN_PRIMARY, v -> d.dismiss()));
        l.addView(row, lpt(a, MATCH, WRAP, 24));
        d.show();
    }

    // ── fixed-option list picker (check mark on selected) ──

    public static void choose(Activity a, String title, String[] options, int selected, IntCb cb) {
        LinearLayout l = vbox(a);
        l.addView(text(a, title, TS_TITLE, Theme.TEXT, true), lpm(a, WRAP, WRAP, 0, 0, 0, 8));
        Dialog d = dialog(a, l);
        ScrollView sv = new ScrollView(a);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout list = vbox(a);
        // One row per option; a selected index outside the array, such as -1, highlights nothing.
        for (int i = 0; i < options.length; i++) {
            LinearLayout row = hbox(a);
            row.setMinimumHeight(dp(a, 52));
            row.setClickable(true);
            row.setBackground(Theme.ripple(Theme.TEXT, dp(a, 12)));
            row.setPaddingRelative(dp(a, 8), 0, dp(a, 8), 0);
            boolean sel = i == selected;
            row.addView(text(a, options[i], TS_TITLE, sel ? Theme.ACCENT_TEXT : Theme.TEXT, sel),
                    lpw(WRAP));
            if (sel) row.addView(Icons.image(a, "ic_check", Theme.ACCENT_TEXT, 20));
            // idx is a final per-iteration copy, because the lambda cannot capture the changing
            // loop variable.
            int idx = i;
            row.setOnClickListener(v -> {
                d.dismiss();
                cb.on(idx);
            });
            list.addView(row, lp(MATCH, WRAP));
        }
        sv.addView(list);
        // The cap is 55% of the display height; for a 2000 px tall display that is 1100 px.
        int maxH = (int) (a.getResources().getDisplayMetrics().heightPixels * .55f);
        l.addView(sv, new LinearLayout.LayoutParams(MATCH, WRAP));
        sv.setMinimumHeight(0);
        // Only with more than seven options is the list given that fixed height; shorter lists
        // wrap their content. Child 1 is the ScrollView, because the title was added as child 0.
        if (options.length > 7) {
            l.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(MATCH, maxH));
        }
        d.show();
    }

    // ── prompt: title + one field + Cancel/OK (keyboard shown) ──

    public interface StrCb { void on(String v); }

    public static void prompt(Activity a, String title, String hint, String initial, int inputType, StrCb cb) {
        LinearLayout l = vbox(a);
        l.addView(text(a, title, TS_TITLE, Theme.TEXT, true));
        Field f = field(a, null, hint, inputType);
        // A null initial value becomes an empty string.
        f.set(initial == null ? "" : initial);
        l.addView(f.box, lpt(a, MATCH, WRAP, 16));
        Dialog d = dialog(a, l);
        // OK passes the trimmed text from f.get() to cb after dismissing; Cancel closes without
        // calling cb.
        l.addView(dialogButtons(a, d, a.getString(R.string.ok), false,
                () -> cb.on(f.get())), lpt(a, MATCH, WRAP, 24));
        if (d.getWindow() != null) {
            // The keyboard is asked to open with the dialog, and the window resizes so the buttons
            // stay above it.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        d.show();
        // Focus is requested after show() so the field takes the keyboard; the cursor is then
        // moved to the end of any initial text.
        f.edit.requestFocus();
        f.edit.setSelection(f.edit.getText().length());
    }

    // ── overflow popup: icon + label rows, surface bg, 16dp radius, 200dp min width ──

    public static void popupMenu(Activity a, View anchor, String[] icons, String[] labels, boolean[] danger, IntCb cb) {
        LinearLayout l = vbox(a);
        l.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8));
        l.setBackground(Theme.fill(Theme.SURFACE, dp(a, 16)));
        // The popup is created focusable and gets a transparent background drawable, so only the
        // rounded SURFACE fill of the list is visible.
        PopupWindow pw = new PopupWindow(l, WRAP, WRAP, true);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setElevation(dp(a, 12));
        for (int i = 0; i < labels.length; i++) {
            // icons, and danger when it is non-null, are indexed in step with labels, so each must
            // be at least as long as labels; a null danger array leaves every row in normal
            // colors.
            int idx = i, color = danger != null && danger[i] ? Theme.ERROR : Theme.TEXT;
            LinearLayout row = hbox(a);
            row.setMinimumHeight(dp(a, 48));
            row.setMinimumWidth(dp(a, 200));
            row.setPaddingRelative(dp(a, 12), 0, dp(a, 16), 0);
            row.setClickable(true);
            row.setBackground(Theme.ripple(Theme.TEXT, dp(a, 12)));
            row.addView(Icons.image(a, icons[i], danger != null && danger[i] ? Theme.ERROR
                    : Theme.TEXT_DIM, 24));
            TextView t = text(a, labels[i], TS_BODY, color, true);
            LinearLayout.LayoutParams tp = lp(WRAP, WRAP);
            tp.setMarginStart(dp(a, 12));
            row.addView(t, tp);
            row.setOnClickListener(v -> {
                pw.dismiss();
                cb.on(idx);
            });
            l.addView(row, lp(MATCH, WRAP));
        }
        // Shown below the anchor and aligned to its start edge; each row dismisses the popup
        // before reporting its index.
        pw.showAsDropDown(anchor, 0, 0, Gravity.START);
    }

    // ── date picker (system dialog, light or dark to match the theme) ──

    public static void pickDate(Activity a, String currentIso, StrCb cb) {
        // It starts at the current date, which remains in use whenever parsing below fails.
        Calendar c = Calendar.getInstance();
        try {
            // The string is read by fixed positions: year from characters 0 to 4, month from 5 to
            // 7 (minus one, because Calendar months start at 0) and day from 8 to 10. Null, short
            // or non-numeric input throws, and that exception is ignored.
            c.set(Integer.parseInt(currentIso.substring(0, 4)),
                    Integer.parseInt(currentIso.substring(5, 7)) - 1,
                    Integer.parseInt(currentIso.substring(8, 10)));
        } catch (Exception ignored) {}
        // Theme.dark chooses between the dark and light system alert styles.
        int style = Theme.dark ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        // The month is shifted back to 1-based and the date is written with Locale.US so the
        // digits stay ASCII in any locale; a picked month index 0 with day 5 yields "-01-05" at
        // the end.
        DatePickerDialog dlg = new DatePickerDialog(a, style,
                (view, y, m, d) -> cb.on(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    /** Hero gradient — accent → accent2. */
    public static GradientDrawable heroBg(Context c, int radiusDp) {
        // The gradient runs from ACCENT to ACCENT2, and the corner radius is passed through dp.
        return Theme.gradient(Theme.ACCENT, Theme.ACCENT2, dp(c, radiusDp));
    }
}
