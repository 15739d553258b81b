/*
 * Edits the gym's name, phone, logo and accent colour, both on first run and later from elsewhere;
 * the first flag picks the title, hint and art, the back behaviour and what saving does. Stored
 * values are read only on the first build and are then kept in fields across rebuilds. The
 * preview, logo and swatch areas are redrawn in place from logo, nameVal and accent whenever one
 * of them changes. save checks the name, writes every setting, applies the theme, then either
 * replaces the whole stack with tabs or pops back.
 */
package com.ralvinix.gympass;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SetupScreen extends Screen {

    private final boolean first;
    private Ui.Field fName, fPhone;
    /**
     * logo is a relative photo path, or empty for none. It can name a newly picked file that has
     * not been stored yet.
     */
    private String logo, nameVal = "", phoneVal = "";
    /**
     * An ARGB colour that starts from Theme.ACCENT, not from a stored value.
     */
    private int accent;
    private FrameLayout logoHolder;
    private LinearLayout preview, swatches;

    public SetupScreen(boolean first) { this.first = first; }

    @Override
    protected View build() {
        // view is null only before the first build, so later rebuilds keep the edited values
        // instead of re-reading them from the database.
        if (view == null) {
            logo = db().get("gym_logo", "");
            nameVal = db().get("gym_name", "");
            phoneVal = db().get("gym_phone", "");
            accent = Theme.ACCENT;
        }
        // On a rebuild, carries over the text from the old fields before they are replaced below.
        if (fName != null) {
            nameVal = fName.get();
            phoneVal = fPhone.get();
        }

        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));

        root.addView(Ui.topBar(a, s(first ? R.string.setup_title : R.string.gym_identity),
                first ? null : new View.OnClickListener() {
                    // The back arrow runs the onBack cleanup and then pops. On first run a null
                    // listener is passed instead.
                    public void onClick(View v) { onBack(); a.pop(); }
                }));

        if (first) {
            root.addView(Ui.text(a, s(R.string.setup_hint), 14, Theme.TEXT_DIM, false),
                    Ui.lpm(a, -1, -2, 4, 0, 4, 16));
        }

        if (first) {
            ImageView welcome = Art.image(a, "art_welcome", 170, 24);
            if (welcome != null) {
                root.addView(welcome, Ui.lpm(a, -1, Ui.dp(a, 170), 0, 0, 0, 16));
            }
        }

        // preview hero
        preview = Ui.vbox(a);
        root.addView(preview, Ui.lp(-1, -2));
        drawPreview();

        // logo + buttons row
        LinearLayout row = Ui.hbox(a);
        logoHolder = new FrameLayout(a);
        row.addView(logoHolder, Ui.lp(Ui.dp(a, 72), Ui.dp(a, 72)));
        drawLogo();

        LinearLayout btns = Ui.vbox(a);
        btns.addView(Ui.button(a, "ic_image", s(R.string.choose_logo), Ui.BTN_SECONDARY,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Copies the current field text into nameVal and phoneVal before opening
                        // the picker.
                        keep();
                        a.pickPhoto("logo", 512, true, new MainActivity.PhotoCb() {
                            public void onPhoto(String rel) {
                                // The old logo is deleted only if it differs from the stored
                                // gym_logo; the stored one is passed as null so it survives until
                                // save. For example, with "a" stored, picking "b" and then "c"
                                // deletes "b" and keeps "a".
                                Photos.delete(logo.equals(a.db.get("gym_logo", "")) ? null : logo);
                                logo = rel;
                                drawLogo();
                                drawPreview();
                            }
                        });
                    }
                }), Ui.lp(-2, -2));
        // Whether the remove button appears depends on logo at build time, so after a removal it
        // stays until the next rebuild.
        if (logo.length() > 0) {
            btns.addView(Ui.button(a, "ic_delete", s(R.string.remove_logo), Ui.BTN_DANGER,
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            keep();
                            // Only clears the reference; the stored logo stays in the database
                            // until save writes the empty value.
                            logo = "";
                            drawLogo();
                            drawPreview();
                        }
                    }), Ui.lpt(a, -2, -2, 8));
        }
        LinearLayout.LayoutParams bl = Ui.lpw(-2);
        bl.setMarginStart(Ui.dp(a, 16));
        row.addView(btns, bl);
        root.addView(row, Ui.lpt(a, -1, -2, 16));

        fName = Ui.field(a, s(R.string.gym_name), s(R.string.gym_name_hint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        fName.set(nameVal);
        fName.edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable e) {
                // Every keystroke updates nameVal and redraws the preview.
                nameVal = e.toString();
                drawPreview();
            }
        });
        root.addView(fName.box, Ui.lpt(a, -1, -2, 16));

        fPhone = Ui.field(a, s(R.string.gym_phone), "", InputType.TYPE_CLASS_PHONE);
        fPhone.edit.setTextDirection(View.TEXT_DIRECTION_LTR);
        fPhone.set(phoneVal);
        root.addView(fPhone.box, Ui.lpt(a, -1, -2, 16));

        root.addView(Ui.text(a, s(R.string.app_color), 13, Theme.TEXT_DIM, true),
                Ui.lpm(a, -2, -2, 4, 24, 4, 8));

        swatches = new LinearLayout(a);
        swatches.setOrientation(LinearLayout.VERTICAL);
        root.addView(swatches, Ui.lp(-1, -2));
        drawSwatches();

        root.addView(Ui.button(a, "ic_check", s(first ? R.string.start : R.string.save), Ui.BTN_PRIMARY,
                new View.OnClickListener() {
                    public void onClick(View v) { save(); }
                }), Ui.lpt(a, -1, Ui.dp(a, 52), 28));

        return Ui.scroll(a, root);
    }

    private void keep() {
        if (fName != null) {
            nameVal = fName.get();
            phoneVal = fPhone.get();
        }
    }

    private void drawLogo() {
        logoHolder.removeAllViews();
        // Falls back to the dumbbell badge when there is no logo or its thumbnail comes back null.
        if (logo.length() > 0 && Photos.thumb(logo, Ui.dp(a, 72)) != null) {
            logoHolder.addView(Ui.photoBox(a, logo, 72, 72, 20, Theme.SURFACE_ALT));
        } else {
            logoHolder.addView(Icons.badge(a, "ic_dumbbell", Theme.ACCENT_TEXT,
                    Theme.alpha(Theme.ACCENT, 46), 72, 36));
        }
    }

    private void drawPreview() {
        preview.removeAllViews();
        LinearLayout p = Ui.hbox(a);
        p.setPadding(Ui.dp(a, 16), Ui.dp(a, 16),
                Ui.dp(a, 16), Ui.dp(a, 16));
        // The gradient's far colour is the accent mixed 35% toward opaque black.
        int deep = Theme.mix(accent, 0xFF000000, 0.35f);
        p.setBackground(Theme.gradient(accent, deep, Ui.dp(a, 24)));

        // Text and icons on the preview are white if white reaches a contrast of 4.5 against the
        // accent, otherwise near-black.
        int onP = Theme.contrast(0xFFFFFFFF, accent) >= 4.5 ? 0xFFFFFFFF : 0xFF0B0F14;
        View icon;
        if (logo.length() > 0 && Photos.thumb(logo, Ui.dp(a, 56)) != null) {
            icon = Ui.photoBox(a, logo, 56, 56, 16, 0x22FFFFFF);
        } else {
            icon = Icons.badge(a, "ic_dumbbell", onP, Theme.alpha(onP, 38), 56, 28);
        }
        p.addView(icon, Ui.lp(Ui.dp(a, 56), Ui.dp(a, 56)));

        LinearLayout col = Ui.vbox(a);
        // A blank or whitespace-only name shows the hint text instead.
        String nm = nameVal.trim().length() > 0 ? nameVal.trim() : s(R.string.gym_name_hint);
        col.addView(Ui.text(a, nm, 24, onP, true));
        col.addView(Ui.text(a, s(R.string.preview_sub), 13, Theme.alpha(onP, 204), false),
                Ui.lpt(a, -2, -2, 4));
        LinearLayout.LayoutParams cl = Ui.lpw(-2);
        cl.setMarginStart(Ui.dp(a, 16));
        p.addView(col, cl);

        preview.addView(p, Ui.lp(-1, -2));
    }

    private void drawSwatches() {
        swatches.removeAllViews();
        // Two rows of five cover the first ten PALETTE entries at index row * 5 + i; for example,
        // row 1 and i 2 give index 7.
        for (int row = 0; row < 2; row++) {
            LinearLayout r = new LinearLayout(a);
            r.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < 5; i++) {
                final int col = Theme.PALETTE[row * 5 + i];
                FrameLayout c = new FrameLayout(a);
                c.setClickable(true);
                FrameLayout sw = new FrameLayout(a);
                sw.setBackground(Theme.oval(col));
                // Both colours are forced opaque before comparing, so a swatch and an accent that
                // differ only in alpha count as selected.
                boolean sel = (col | 0xFF000000) == (accent | 0xFF000000);
                if (sel) {
                    // The check mark uses a lower contrast threshold of 3.0, compared with 4.5 for
                    // the preview text.
                    int iconCol = Theme.contrast(0xFFFFFFFF, col) >= 3.0 ? 0xFFFFFFFF : 0xFF0B0F14;
                    sw.addView(Icons.image(a, "ic_check", iconCol, 24),
                            new FrameLayout.LayoutParams(Ui.dp(a, 24), Ui.dp(a, 24), Gravity.CENTER));
                }
                c.addView(sw, new FrameLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44), Gravity.CENTER));
                c.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Redraws the swatches to move the check mark, and redraws the preview;
                        // nothing is stored until save.
                        accent = col;
                        drawSwatches();
                        drawPreview();
                    }
                });
                Theme.pressable(c);
                r.addView(c, Ui.lpw(Ui.dp(a, 56)));
            }
            swatches.addView(r, Ui.lp(-1, -2));
        }
    }

    private void save() {
        String name = fName.get();
        // An empty name is rejected with a toast and focus on the field, and nothing is written.
        if (name.length() == 0) {
            a.toast(s(R.string.name_required));
            fName.edit.requestFocus();
            return;
        }
        db().put("gym_name", name);
        db().put("gym_phone", fPhone.get());
        db().put("gym_logo", logo);
        // The accent is stored as an unsigned decimal: the int 0xFF2196F3, which is negative as a
        // Java int, is masked to the long 4280391411.
        db().put("accent", String.valueOf(accent & 0xFFFFFFFFL));
        db().putBool("setup_done", true);
        // The theme is applied only after every value has been written.
        a.applyTheme();
        if (first) {
            // First run replaces the whole stack with the tabs screen, so back cannot return to
            // setup.
            a.replaceAll(new TabsScreen());
        } else {
            a.pop();
            // Otherwise this screen is popped first and then the activity is told the theme
            // changed.
            a.themeChanged();
        }
    }

    @Override
    public boolean onBack() {
        // Leaving without saving deletes a picked logo that was never stored.
        if (!first) Photos.delete(logo.equals(db().get("gym_logo", "")) ? null : logo);
        // first-run setup consumes back
        return first;
    }
}
