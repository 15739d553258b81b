package com.ralvinix.gympass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

/**
 * Artwork aus gebündelten Drawables. Große Bilder werden per Zweierpotenz
 * heruntergesampelt, bis die längere Kante unter ~1600 px bleibt, mit
 * inScaled=false dekodiert und pro resName gecacht.
 */
public final class Art {
    private Art() {}

    /**
     * Static and unbounded. It also stores null for missing or failed images, so those are never
     * looked up again. Access is guarded by the synchronized bmp().
     */
    private static final HashMap<String, Bitmap> CACHE = new HashMap<String, Bitmap>();

    /** Bitmap (größenoptimiert) oder null, falls nicht vorhanden. */
    public static synchronized Bitmap bmp(Context c, String resName) {
        // Uses containsKey instead of a null check on get(), because cached nulls must count as
        // hits.
        if (CACHE.containsKey(resName)) return CACHE.get(resName);
        Bitmap b = null;
        try {
            int id = c.getResources().getIdentifier(resName, "drawable", c.getPackageName());
            if (id != 0) {
                // 1. Größe lesen
                BitmapFactory.Options o = new BitmapFactory.Options();
                // A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(c.getResources(), id, o);
                // 2. größtmögliche Zweierpotenz-Verkleinerung, die noch ≥ 1600 px lässt
                int need = 1600;
                // Example: a longest edge of 5000 px keeps sample 2 (2500 ≥ 1600) and stops before
                // 4 (1250). Images under 3200 px stay at 1.
                int sample = 1;
                while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= need) sample *= 2;
                // 3. tatsächlich dekodieren (keine Auto-Skalierung je nach dpi)
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // Without this, density-bucket scaling would resize the bitmap independently of
                // inSampleSize.
                o2.inScaled = false;
                o2.inSampleSize = sample;
                b = BitmapFactory.decodeResource(c.getResources(), id, o2);
            }
        } catch (Throwable t) { /* Bild bleibt null */ }
        // auch null wird gecacht
        CACHE.put(resName, b);
        return b;
    }

    /**
     * Rund gecropptes ImageView, falls Asset vorhanden, sonst null.
     */
    public static ImageView image(Context c, String resName, int targetPx, int radiusDp) {
        Bitmap b = bmp(c, resName);
        if (b == null) return null;
        ImageView iv = new ImageView(c);
        iv.setImageBitmap(b);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Converts dp to px, for example 12 dp at density 2.0 gives a 24 px corner radius.
        final float r = radiusDp * c.getResources().getDisplayMetrics().density;
        iv.setOutlineProvider(new android.view.ViewOutlineProvider() {
            public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        iv.setClipToOutline(true);
        iv.setContentDescription(null);
        return iv;
    }

    /**
     * Legt das Bild (CENTER_CROP) samt einfarbiger Tönung als Hintergrund
     * unter die vorhandenen Kinder des Containers.
     */
    public static void backdrop(FrameLayout root, String resName, int tintArgb) {
        Bitmap b = bmp(root.getContext(), resName);
        if (b == null) return; // kein Bild → Container bleibt unverändert
        ImageView iv = new ImageView(root.getContext());
        iv.setImageBitmap(b);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        View scrim = new View(root.getContext());
        scrim.setBackgroundColor(tintArgb);
        // Both views are inserted at index 0. The scrim goes in first, so the image ends up
        // underneath it, and the existing children stay on top.
        root.addView(scrim, 0, new FrameLayout.LayoutParams(-1, -1));
        root.addView(iv, 0, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Abgerundetes Bild mit Overlay-Verlauf, um Text darauf lesbar zu machen. */
    public static FrameLayout hero(Context c, String resName, int targetMaxPx, int radiusDp, boolean rightToLeft) {
        Bitmap b = bmp(c, resName);
        if (b == null) return null;
        FrameLayout fl = new FrameLayout(c);
        ImageView iv = new ImageView(c);
        iv.setImageBitmap(b);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fl.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(c);
        // The dark end sits on the right (RIGHT_LEFT) or at the bottom (BOTTOM_TOP) and fades to
        // fully transparent at the opposite side.
        GradientDrawable g = rightToLeft
                ? new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                        new int[]{0xD0000000, 0x99000000, 0x00000000})
                : new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{0xDD000000, 0x66000000, 0x00000000});
        scrim.setBackground(g);
        fl.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        final float r = radiusDp * c.getResources().getDisplayMetrics().density;
        fl.setOutlineProvider(new android.view.ViewOutlineProvider() {
            public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        fl.setClipToOutline(true);
        return fl;
    }
}
