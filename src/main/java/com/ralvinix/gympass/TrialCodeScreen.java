/*
 * Looks up a guest by id and shows their name, a barcode of their code and the code as text, with
 * a button that runs that code through Checker as if it had been scanned. The verdict, checked at
 * the current time, goes to ScanScreen.show; Later and the top bar both pop this screen.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A guest's one-time code with a big, padded barcode + a big "Enter now" button. **/
public class TrialCodeScreen extends Screen {
    private final long id;
    public TrialCodeScreen(long id) { this.id = id; }

    @Override protected View build() {
        final Models.Guest g = a.db.guest(id);
        LinearLayout root = Ui.vbox(a);
        root.setPadding(Ui.dp(a,16), 0, Ui.dp(a,16), Ui.dp(a,24));
        root.addView(Ui.topBar(a, s(R.string.trial_guest), new View.OnClickListener() {
            public void onClick(View v) { a.pop(); }}));
        // With no guest for the id, only the top bar is returned, without the scroll wrapper.
        if (g == null) return root;

        LinearLayout c = Ui.card(a);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView nm = Ui.text(a, g.name, 24, Theme.TEXT, true); nm.setGravity(Gravity.CENTER);
        c.addView(nm, Ui.lp(-1, -2));
        TextView sub = Ui.text(a, s(R.string.trial_valid_today), 13, Theme.TEXT_DIM, false);
        sub.setGravity(Gravity.CENTER);
        c.addView(sub, Ui.lpt(a, -1, -2, 4));

        // The field is fixed white with black code text, so the barcode stays dark on light in
        // both theme modes.
        LinearLayout box = Ui.vbox(a);                              // padded white field + the big barcode
        box.setBackground(Theme.fill(0xFFFFFFFF, Ui.dp(a,12)));
        box.setPadding(Ui.dp(a,8), Ui.dp(a,8), Ui.dp(a,8), Ui.dp(a,12));
        BarcodeView bv = new BarcodeView(a);
        bv.setCode(g.code);
        box.addView(bv, Ui.lp(-1, Ui.dp(a,120)));
        TextView code = Ui.ltr(a, g.code, 22, 0xFF000000, true); code.setGravity(Gravity.CENTER);
        box.addView(code, Ui.lp(-1, -2));
        c.addView(box, Ui.lpt(a, -1, -2, 16));
        root.addView(c, Ui.lp(-1, -2));

        root.addView(Ui.button(a, "ic_check", s(R.string.trial_enter_now), Ui.BTN_PRIMARY, new View.OnClickListener() {
            public void onClick(View v) {                          // check the code like a scan and show the result
                // Checks the same code a scan would read, so the guest gets the same verdict a
                // scan would give.
                Rules.Verdict vd = Checker.check(a.db, g.code, System.currentTimeMillis());
                ScanScreen.show(a, vd, true);
            }}), Ui.lpt(a, -1, Ui.dp(a,56), 16));
        root.addView(Ui.button(a, null, s(R.string.later), Ui.BTN_OUTLINE, new View.OnClickListener() {
            public void onClick(View v) { a.pop(); }}), Ui.lpt(a, -1, -2, 8));
        return Ui.scroll(a, root);
    }
}
