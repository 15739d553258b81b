/*
 * Draws a barcode viewfinder over a camera preview: it dims everything outside a central
 * rectangle, adds corner brackets and sweeps a beam up and down inside it. An animator created on
 * attach and cancelled on detach writes progress and invalidates the view; onDraw reads progress
 * to place the beam. onDraw also recomputes the rectangle that frame() returns, so that rectangle
 * is only valid after a draw.
 */
package com.ralvinix.gympass;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Viewfinder: dim surround, corner brackets, self-animating scan line. */
public class ScanOverlay extends View {
    private final Paint dim = new Paint();
    private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint beam = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    /**
     * Created on each attach and cancelled on detach, so the beam only animates while the view is
     * attached.
     */
    private ValueAnimator anim;
    private float progress = 0f;

    public ScanOverlay(Context c) {
        super(c);
        dim.setColor(0x99000000);
        corner.setStyle(Paint.Style.STROKE);
        corner.setStrokeWidth(Theme.dpf(c, 4));
        corner.setStrokeCap(Paint.Cap.ROUND);
        corner.setColor(Theme.ACCENT);
        beam.setColor(Theme.alpha(Theme.ACCENT, 204));
    }

    /** The viewfinder frame in view coordinates, updated on every draw. */
    public RectF frame() { return frame; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Goes from 0 to 1 in 1700 ms and then reverses without end, so the beam moves down and
        // back up in a 3400 ms cycle.
        anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(1700);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animator) {
                progress = (float) animator.getAnimatedValue(); invalidate();
            }
        });
        anim.start();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (anim != null) anim.cancel();
    }

    @Override protected void onDraw(Canvas c) {
        Context k = getContext();
        float w = getWidth(), h = getHeight();
        // The frame is 84% of the width, and its height is the smaller of 30% of the height and
        // 62% of the frame width. With a 1000×2000 view, that gives 840×520.8, with left 80 and
        // top 539.6, centred on 40% of the height.
        float fw = w * 0.84f, fh = Math.min(h * 0.30f, fw * 0.62f);
        float left = (w - fw) / 2f, top = h * 0.40f - fh / 2f;
        frame.set(left, top, left + fw, top + fh);
        // Four rectangles cover the areas above, below, left and right of the frame without
        // overlapping, leaving the frame itself undimmed.
        c.drawRect(0, 0, w, frame.top, dim);
        c.drawRect(0, frame.bottom, w, h, dim);
        c.drawRect(0, frame.top, frame.left, frame.bottom, dim);
        c.drawRect(frame.right, frame.top, w, frame.bottom, dim);

        // Each corner is two 28dp strokes that meet at the frame's corner point.
        float len = Theme.dpf(k, 28);
        c.drawLine(frame.left, frame.top + len, frame.left, frame.top, corner);
        c.drawLine(frame.left, frame.top, frame.left + len, frame.top, corner);
        c.drawLine(frame.right - len, frame.top, frame.right, frame.top, corner);
        c.drawLine(frame.right, frame.top, frame.right, frame.top + len, corner);
        c.drawLine(frame.left, frame.bottom - len, frame.left, frame.bottom, corner);
        c.drawLine(frame.left, frame.bottom, frame.left + len, frame.bottom, corner);
        c.drawLine(frame.right - len, frame.bottom, frame.right, frame.bottom, corner);
        c.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - len, corner);

        // The beam travels from the frame top to its height minus 4 as progress runs, and is inset
        // 10 px on each side.
        float y = frame.top + (frame.height() - 4) * progress;
        c.drawRect(frame.left + 10, y, frame.right - 10, y + Theme.dpf(k, 2), beam);
    }
}
