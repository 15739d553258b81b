/*
 * Builds the help page: a header that pops back, an about card with a badge, numbered steps read
 * from a string array, and a support card with action buttons and the app version. build stores
 * the scroll view and the support section heading in fields. onShow later uses them to scroll to
 * that heading when the screen was created for support. The constructor's boolean decides both
 * that scroll and which menu destination the screen reports.
 */
package com.ralvinix.gympass;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpScreen extends Screen {

    private static final String SUPPORT_WHATSAPP = "";

    /**
     * Set once in the constructor; it selects both the reported destination and the auto-scroll in
     * onShow.
     */
    private final boolean toSupport;
    /**
     * Assigned by build and null until it runs, which is why onShow checks both fields before
     * scrolling.
     */
    private View supportAnchor;
    private ScrollView sv;

    public HelpScreen(boolean toSupport) {
        this.toSupport = toSupport;
    }

    public HelpScreen() {
        this(false);
    }

    @Override public boolean menuAllowed() { return true; }
    @Override public int destId() { return toSupport ? MainActivity.D_SUPPORT : MainActivity.D_HELP; }

    @Override
    public void onShow() {
        // The scroll is posted so it runs after layout, when the anchor's top offset is known. It
        // stops 8 dp above the heading, clamped at zero: with density 2 and a top of 500 px it
        // scrolls to 484, while a top of 10 px gives 0.
        if (toSupport && sv != null && supportAnchor != null) {
            sv.post(new Runnable() { @Override public void run() {
                if (supportAnchor != null) {
                    sv.scrollTo(0, Math.max(0, supportAnchor.getTop() - Ui.dp(a, 8)));
                }
            } });
        }
    }

    @Override
    protected View build() {
        LinearLayout content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 32));

        content.addView(Ui.header(a, "art_welcome", s(R.string.help_title),
                s(R.string.help_tagline), new View.OnClickListener() {
                    @Override public void onClick(View v) { a.pop(); }
                }));

        content.addView(Ui.section(a, s(R.string.help_about_title)), Ui.lpt(a, -1, -2, 24));
        LinearLayout about = Ui.card(a);
        about.addView(Ui.text(a, s(R.string.help_about_body), 14, Theme.TEXT, false));
        ZexBadge zb = new ZexBadge(a, 26, 1, Theme.TEXT_DIM,
                Theme.TEXT, Theme.ACCENT2, Theme.ACCENT);
        zb.setProgress(1f);
        about.addView(zb, Ui.lpt(a, -2, -2, 12));
        content.addView(about, Ui.lpt(a, -1, -2, 8));

        content.addView(Ui.section(a, s(R.string.help_steps_title)), Ui.lpt(a, -1, -2, 24));
        String[] steps = a.getResources().getStringArray(R.array.help_steps);
        for (int i = 0; i < steps.length; i++) {
            // Each step is "heading|detail"; the detail part is optional.
            int sep = steps[i].indexOf('|');
            // Only a separator past index 0 splits the string, so a step starting with '|' becomes
            // a heading whole, bar included. An empty detail still gets its own text view.
            String heading = sep > 0 ? steps[i].substring(0, sep) : steps[i];
            String detail = sep > 0 ? steps[i].substring(sep + 1) : "";

            LinearLayout row = Ui.hbox(a);
            Theme.card(a, row, 16);
            row.setPadding(Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16));
            row.setGravity(Gravity.TOP);

            // Steps are numbered from 1 in array order.
            TextView num = Ui.ltr(a, String.valueOf(i + 1), 14, Theme.ON_ACCENT, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Theme.fill(Theme.ACCENT, Ui.dp(a, 16)));
            row.addView(num, Ui.lp(Ui.dp(a, 32), Ui.dp(a, 32)));

            LinearLayout col = Ui.vbox(a);
            col.addView(Ui.text(a, heading, 16, Theme.TEXT, true));
            col.addView(Ui.text(a, detail, 13, Theme.TEXT_DIM, false),
                    Ui.lpt(a, -2, -2, 4));
            LinearLayout.LayoutParams cp = Ui.lpw(-2);
            cp.setMarginStart(Ui.dp(a, 12));
            row.addView(col, cp);

            content.addView(row, Ui.lpt(a, -1, -2, 8));
        }

        // Kept in a field so onShow can scroll to this heading.
        supportAnchor = Ui.section(a, s(R.string.help_support_title));
        content.addView(supportAnchor, Ui.lpt(a, -1, -2, 24));
        LinearLayout supportCard = Ui.card(a);
        supportCard.addView(Ui.text(a, s(R.string.help_support_body), 14, Theme.TEXT, false));
        supportCard.addView(Ui.button(a, "ic_chat", s(R.string.help_site), Ui.BTN_PRIMARY,
                new View.OnClickListener() {
            @Override public void onClick(View v) { open("https://help.example"); }
        }), Ui.lpt(a, -1, -2, 12));
        // The WhatsApp button is added only when this constant holds a non-empty value.
        if (SUPPORT_WHATSAPP.length() > 0) {
            supportCard.addView(Ui.button(a, "ic_chat", s(R.string.help_whatsapp), Ui.BTN_SECONDARY,
                    new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The app version is formatted into the message, which is percent-encoded
                    // before it is appended as the text parameter.
                    String msg = s(R.string.help_whatsapp_text, version());
                    open("https://wa.me/?text=" + Uri.encode(msg));
                }
            }), Ui.lpt(a, -1, -2, 8));
        }
        supportCard.addView(Ui.text(a, s(R.string.help_version_fmt, version()),
                12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 12));
        content.addView(supportCard, Ui.lpt(a, -1, -2, 8));

        sv = Ui.scroll(a, content);
        return sv;
    }

    private String version() {
        return Ui.version(a);
    }

    /**
     * Opens the URL in whichever app handles VIEW intents, with NEW_TASK added to the flags. Any
     * failure, such as no app being able to handle it, is caught and reported with a toast instead
     * of crashing.
     */
    private void open(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
        } catch (Throwable ignored) {
            a.toast(s(R.string.wa_failed));
        }
    }
}
