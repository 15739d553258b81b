/*
 * Renders a Code 128 string as black bars on white. setCode turns the text into module widths
 * through Barcode128, and onDraw scales those to a whole-pixel module size, centres them and
 * alternates bar and space, starting with a bar.
 */
package com.ralvinix.gympass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Zeichnet einen Code-128-Barcode auf Weiß (Scanner-tauglich). */
public class BarcodeView extends View {

    private final Paint p = new Paint();
    private int[] widths = new int[0];
    private int total = 0;
    private String code = "";

    public BarcodeView(Context c) {
        super(c);
        p.setAntiAlias(false);
    }

    public void setCode(String s) {
        code = s == null ? "" : s;
        widths = code.length() == 0 ? new int[0] : Barcode128.encode(code);
        total = Barcode128.totalModules(widths);
        requestLayout();
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // Takes the full offered width but a fixed 120 dp height.
        int h = Theme.dp(getContext(), 120);
        setMeasuredDimension(w, h);
    }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(0xFFFFFFFF);
        if (total == 0) return;
        int w = getWidth();
        // Twenty extra modules leave a margin around the code. With w 1080 and total 200, mod is
        // 4, drawW is 800 and x0 is 140.
        int mod = Math.max(1, w / (total + 20)); // Breite eines Moduls
        int drawW = total * mod;
        int x0 = (w - drawW) / 2;
        int y0 = Theme.dp(getContext(), 8), y1 = getHeight() - Theme.dp(getContext(), 8);
        p.setColor(0xFF000000);
        int x = x0;
        boolean bar = true;
        for (int i = 0; i < widths.length; i++) {
            int bw = widths[i] * mod;
            if (bar) c.drawRect(x, y0, x + bw, y1, p);
            x += bw;
            bar = !bar;
        }
    }
}
