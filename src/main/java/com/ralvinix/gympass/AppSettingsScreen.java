/*
 * Builds the app settings page as one scrolling column of section cards, with each row reading its
 * current value from the Db and writing back on change. Theme and accent changes save the scroll
 * offset with keepScroll before calling a.themeChanged(), and the next build() restores that
 * offset on the new ScrollView. refresh() rebuilds the whole view rather than updating single
 * rows.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * App Einstellungen: Erscheinungsbild (Design + Akzentfarbe),
 * Feedback (Sound + Vibration), die Foto-Erkennung sowie die
 * App-Info (Version + Badge).
 */
public class AppSettingsScreen extends Screen {

    /**
     * Set by build() and null until the first build, which keepScroll checks.
     */
    private ScrollView sv;
    /**
     * Pixel offset carried across rebuilds; 0 means the page opens at the top.
     */
    private int scrollY = 0;

    @Override protected View build() {
        Db db = a.db;
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 32));

        root.addView(Ui.header(a, "art_settings_banner", s(R.string.menu_app_settings),
                s(R.string.app_settings_sub), new View.OnClickListener() { public void onClick(View v) { a.pop(); }}));

        // === Erscheinungsbild ===
        LinearLayout appc = Ui.sectionCard(a, root, s(R.string.appearance));
        appc.addView(Ui.settingRow(a, "ic_dark_mode", s(R.string.theme_mode),
                themeName(db.get("theme_mode", "system")), new View.OnClickListener() {
            public void onClick(View v) {
                String m = db.get("theme_mode", "system");
                // Maps the stored mode to an option index: dark is 1, light is 2, and anything
                // else, including a missing or unknown value, is 0 (system). This matches the
                // order of the options array below.
                final int sel = "dark".equals(m) ? 1 : "light".equals(m) ? 2 : 0;
                Ui.choose(a, s(R.string.theme_mode),
                        new String[]{s(R.string.theme_system), s(R.string.theme_dark), s(R.string.theme_light)},
                        sel, new Ui.IntCb() { public void on(int i) {
                            keepScroll();
                            // Inverse of the mapping above, so picking index 0 stores system.
                            db.put("theme_mode", i == 1 ? "dark" : i == 2 ? "light" : "system");
                            a.themeChanged();
                        }});
            }}));
        appc.addView(Ui.insetDivider(a));
        LinearLayout accR = Ui.settingRow(a, "ic_palette", s(R.string.accent_color), null, new View.OnClickListener() {
            public void onClick(View v) {
                Ui.chooseColor(a, Theme.ACCENT, new Ui.IntCb() { public void on(int c) {
                    keepScroll();
                    // Masking into a long stores the ARGB colour as an unsigned decimal string.
                    // For example, 0xFF2196F3, a negative int, is saved as 4280391411 instead of
                    // -14575885.
                    db.put("accent", String.valueOf(0xFFFFFFFFL & c));
                    a.themeChanged();
                }});
            }});
        final View dot = new View(a);
        dot.setBackground(Theme.oval(Theme.ACCENT));
        LinearLayout.LayoutParams dlp = Ui.lp(Ui.dp(a, 24), Ui.dp(a, 24));
        dlp.setMarginEnd(Ui.dp(a, 8));
        // Inserted at index childCount - 1 so the colour swatch sits just before the row's last
        // child.
        accR.addView(dot, accR.getChildCount() - 1, dlp);
        appc.addView(accR);

        // === Feedback (Sound + Vibration) ===
        LinearLayout fc = Ui.sectionCard(a, root, s(R.string.sound_vibrate));
        fc.addView(Ui.toggleRow(a, "ic_volume", s(R.string.sound), null,
                db.getBool("sound", true), new Ui.BoolCb() { public void on(boolean b) {
                    db.putBool("sound", b);
                    // Feedback.play runs only when the toggle is switched on; switching off just
                    // stores false.
                    if (b) Feedback.play(a, true, true, false);
                }}));
        fc.addView(Ui.insetDivider(a));
        fc.addView(Ui.toggleRow(a, "ic_vibration", s(R.string.vibrate), null,
                db.getBool("vibrate", true), new Ui.BoolCb() { public void on(boolean b) {
                    db.putBool("vibrate", b);
                    if (b) Feedback.play(a, true, false, true);
                }}));

        // === Foto-Erkennung ===
        LinearLayout pc = Ui.sectionCard(a, root, s(R.string.sec_photos));
        pc.addView(Ui.toggleRow(a, "ic_image", s(R.string.photo_match),
                s(R.string.photo_match_sub), db.getBool("photo_match", true), new Ui.BoolCb() {
                    public void on(boolean b) { db.putBool("photo_match", b); }}));

        // === App-Info inkl. Badge ===
        LinearLayout ic = Ui.sectionCard(a, root, s(R.string.about_app));
        ic.addView(Ui.settingRow(a, "ic_info", s(R.string.app_name),
                s(R.string.version_fmt, Ui.version(a)), null));
        LinearLayout badgeRow = Ui.hbox(a);
        badgeRow.setGravity(Gravity.CENTER_HORIZONTAL);
        badgeRow.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 4));
        ZexBadge badge = new ZexBadge(a, 26, 1, Theme.TEXT_DIM,
                Theme.TEXT, Theme.ACCENT2, Theme.ACCENT);
        badge.setProgress(1f);
        badgeRow.addView(badge);
        ic.addView(badgeRow, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        sv = Ui.scroll(a, root);
        // Copies the offset at build time for the posted Runnable, so a later keepScroll does not
        // change the value it scrolls to.
        final int y = scrollY;
        // Deferred with post so the scroll happens after the new view is laid out.
        if (y > 0) sv.post(new Runnable() { public void run() { sv.scrollTo(0, y); }});
        return sv;
    }

    /**
     * Reads the offset of the ScrollView currently shown, just before a theme change; does nothing
     * before the first build.
     */
    private void keepScroll() { if (sv != null) scrollY = sv.getScrollY(); }

    /**
     * Unknown or missing modes show the system label, consistent with the index mapping in the
     * theme chooser.
     */
    private String themeName(String m) {
        if ("dark".equals(m)) return s(R.string.theme_dark);
        if ("light".equals(m)) return s(R.string.theme_light);
        return s(R.string.theme_system);
    }

    @Override public void refresh() {
        view = build();
        builtVer = Theme.version;
    }

    @Override public boolean menuAllowed() { return true; }
    @Override public int destId() { return MainActivity.D_APP; }
}
