package com.ralvinix.gympass;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Dialogo com titulo, mensagem opcional e uma lista de botoes empilhados;
 * escolher um botao fecha o dialogo e entrega o indice ao callback.
 */
public final class Dlg {
    private Dlg() {}

    /**
     * kinds holds a Ui.BTN_* kind for each label; cb receives the button index.
     */
    public static void actions(Activity a, String title, String msg, String[] labels, int[] kinds, final Ui.IntCb cb) {
        LinearLayout col = Ui.vbox(a);
        col.addView(Ui.text(a, title, 16, Theme.TEXT, true));
        if (msg != null && msg.length() > 0) {
            col.addView(Ui.text(a, msg, 14, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 8));
        }
        final Dialog d = Ui.dialog(a, col);
        LinearLayout acts = Ui.vbox(a);
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            acts.addView(Ui.button(a, null, labels[i], kinds[i],
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { d.dismiss(); cb.on(idx); }
                }), Ui.lpt(a, -1, -2, i == 0 ? 0 : 8));
        }
        col.addView(acts, Ui.lpt(a, -1, -2, 24));
        d.show();
    }

}
