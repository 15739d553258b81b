/*
 * Draws one rounded vertical bar per value, scaled against the largest value. The last bar is in
 * full accent and the rest at alpha 102. The maximum is drawn as a label above, and the first and
 * last labels sit in the bottom corners.
 */
package com.ralvinix.gympass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Einfaches Balken-Diagramm (letzter Balken akzentuiert). */
public class BarChartView extends View {

    private int[] vals = new int[0];
    private String first = "", last = "";
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartView(Context c) {
        super(c);
        t.setTextSize(Theme.dpf(c, 11));
        t.setTypeface(Fonts.regular());
        t.setColor(Theme.TEXT_DIM);
    }

    public void set(int[] v, String firstLabel, String lastLabel) {
        vals = v; first = firstLabel; last = lastLabel;
        invalidate();
    }

    @Override protected void onDraw(Canvas cv) {
        int n = vals.length;
        if (n == 0) return;
        float w = getWidth(), h = getHeight(), pad = Theme.dpf(getContext(), 16);
        // The plot height leaves 16 dp at the top for the maximum label and 18 dp at the bottom
        // for the range labels.
        float chartH = h - Theme.dpf(getContext(), 18) - pad;
        // Starting at 1 avoids division by zero: an all-zero series draws 2 dp stubs and labels
        // the maximum as 1.
        int max = 1;
        for (int x : vals) max = Math.max(max, x);
        float gap = Theme.dpf(getContext(), 3);
        float barW = (w - gap * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            float x = i * (barW + gap);
            // Zero gets a 2 dp stub, and nonzero values get at least 3 dp. With chartH 100 px, max
            // 200 and value 5, the computed 2.5 px is raised to 3 dp.
            float bh = vals[i] == 0 ? Theme.dpf(getContext(), 2)
                    : Math.max(Theme.dpf(getContext(), 3), chartH * vals[i] / max);
            p.setColor(i == n - 1 ? Theme.ACCENT
                    : Theme.alpha(Theme.ACCENT, 102));
            float top = (pad + chartH) - bh;
            RectF r = new RectF(x, top, x + barW, pad + chartH);
            float rr = barW / 3f;
            cv.drawRoundRect(r, rr, rr, p);
        }
        // Maximum-Wert + Datumsbereich
        t.setColor(Theme.TEXT);
        t.setTextAlign(Paint.Align.LEFT);
        cv.drawText(String.valueOf(max), 0, pad - Theme.dpf(getContext(), 4), t);
        t.setColor(Theme.TEXT_DIM);
        cv.drawText(first, 0, h - Theme.dpf(getContext(), 3), t);
        t.setTextAlign(Paint.Align.RIGHT);
        cv.drawText(last, w, h - Theme.dpf(getContext(), 3), t);
    }
}
