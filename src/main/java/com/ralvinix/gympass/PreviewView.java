package com.ralvinix.gympass;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The camera preview. Callers report the camera aspect and the view grows one
 * of its measured sides so the preview keeps that aspect while covering the
 * whole slot it lands in.
 */
public class PreviewView extends SurfaceView {

    /** Preview frame aspect (width / height), or 0 until it is reported. */
    private float aspect = 0f;

    public PreviewView(Context ctx) {
        super(ctx);
    }

    /** Report the camera's preview aspect (width / height) and re-measure. */
    public void setAspect(float aspect) {
        // Changes under 0.001 are ignored to avoid a relayout.
        if (Math.abs(aspect - this.aspect) < 0.001f) {
            return; // unchanged — don't relayout
        }
        this.aspect = aspect;
        requestLayout(); // onMeasure
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // Until an aspect is reported, or when a side measures 0, the slot size is kept as given.
        if (aspect > 0 && w > 0 && h > 0) {
            // E.g. a 1080x1920 slot with aspect 0.75 becomes 1440x1920; the extra width spills
            // outside the slot.
            if ((float) w / h > aspect) {
                h = Math.round(w / aspect); // slot too wide: grow the height
            } else {
                w = Math.round(h * aspect); // slot too tall: grow the width
            }
        }
        setMeasuredDimension(w, h);
    }
}
