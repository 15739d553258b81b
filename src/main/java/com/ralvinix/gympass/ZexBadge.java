package com.ralvinix.gympass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * The maker's badge: "built" · divider · mark · name, one row left to right in either layout
 * direction, each part tinted; setProgress reveals it from the left.
 */
public class ZexBadge extends View {

    private static final String[] PARTS = {"zex_built", "zex_div", "zex_mark", "zex_zex", "zex_studio"};

    private final Bitmap[] masks = new Bitmap[PARTS.length];
    private final int[] tints;
    private final int accent2, accent;
    private final int h, gap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private float progress = 1f;

    /** heightDp times scale gives the badge's height. */
    public ZexBadge(Context c, int heightDp, int scale, int dim, int text, int accent2, int accent) {
        super(c);
        h = Theme.dp(c, heightDp * scale);
        gap = h / 4;
        tints = new int[]{dim, dim, 0, text, text};
        this.accent2 = accent2;
        this.accent = accent;
        for (int i = 0; i < PARTS.length; i++) {
            Bitmap b = Art.bmp(c, PARTS[i]);
            masks[i] = b == null ? null : b.extractAlpha();
        }
    }

    public void setProgress(float f) {
        progress = Math.max(0f, Math.min(1f, f));
        invalidate();
    }

    private int partWidth(int i) {
        Bitmap b = masks[i];
        return b == null ? 0 : b.getWidth() * h / Math.max(1, b.getHeight());
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = 0;
        for (int i = 0; i < masks.length; i++) if (masks[i] != null) w += partWidth(i) + (w > 0 ? gap : 0);
        setMeasuredDimension(resolveSize(w, wSpec), resolveSize(h, hSpec));
    }

    @Override protected void onDraw(Canvas c) {
        c.save();
        c.clipRect(0, 0, getWidth() * progress, getHeight());
        float x = 0;
        for (int i = 0; i < masks.length; i++) {
            if (masks[i] == null) continue;
            RectF r = new RectF(x, 0, x + partWidth(i), h);
            if (tints[i] == 0) {
                paint.setShader(new LinearGradient(r.left, 0, r.right, h, accent2, accent, Shader.TileMode.CLAMP));
            } else {
                paint.setShader(null);
                paint.setColor(tints[i]);
            }
            c.drawBitmap(masks[i], null, r, paint);
            x = r.right + gap;
        }
        c.restore();
    }
}
