/*
 * Turns member records into bitmaps: a narrow ID card for a thermal printer, a printer test page
 * and a 1080-wide share card, plus a converter that packs a rendered bitmap into 1-bit rows. The
 * printed card, test page and art-less share card are each laid out twice, first with a null
 * canvas so every text call only measures and returns heights, then on a bitmap of the summed
 * height. Both passes must make identical size choices, or content is cut off or leaves a gap.
 * Print rendering records the rectangles where it drew a logo or photo in Out.dither, and toMono
 * dithers those areas while thresholding the rest. Loaded logo and photo bitmaps are recycled by
 * the public entry points after the drawing pass.
 */
package com.ralvinix.gympass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Renders member cards and printer test pages to bitmaps. Each layout runs
 * once with a null canvas to measure its height and again to draw.
 */
public final class CardRender {
    private static final int BLACK = 0xFF000000;
    /**
     * Multipliers used by sx and sy to map the fixed design coordinates in drawShareArt onto the
     * 1080x1920 output.
     */
    private static final float SX = 1.1477152F;
    private static final float SY = 1.1490126F;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Hard black/white cutoffs on 0..255 luminance, chosen by toMono's adjust clamped to index
     * 0..3; a higher cutoff turns more mid-grey pixels black, and 128 minus the cutoff becomes the
     * dither bias (24, 0, -22, -44).
     */
    private static final int[] THRESH = {104, 128, 150, 172};

    private CardRender() {
    }

    /**
     * Returns a new paint on every call, which matters because layout() and rightAt() shrink the
     * size in place; a fresh paint per pass makes measuring and drawing shrink identically.
     */
    private static TextPaint tp(int color, float size, boolean bold) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(bold ? Fonts.bold() : Fonts.regular());
        return p;
    }

    /**
     * Builds a StaticLayout, shrinking the text if it doesn't fit in maxLines
     * (for example long names). Shared between measurement and drawing.
     */
    private static StaticLayout layout(CharSequence text, TextPaint paint, int width, int maxLines) {
        // Width is clamped to at least 1 so a zero or negative column width still yields a layout.
        StaticLayout sl = new StaticLayout(text, paint, Math.max(1, width),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        int guard = 0;
        // Each retry shrinks the font by 8% and lays the text out again, stopping once it fits,
        // once the size is 10 or below, or after 30 tries; text that never fits comes back with
        // more than maxLines lines. Example: 27 px shrinking twice gives about 22.9 px.
        while (sl.getLineCount() > maxLines && paint.getTextSize() > 10f && guard++ < 30) {
            paint.setTextSize(paint.getTextSize() * 0.92f);
            sl = new StaticLayout(text, paint, Math.max(1, width),
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        }
        return sl;
    }

    /**
     * Draws centered multi-line text at (x,y) within `width`.
     *
     * @param c null = measure only (canvas)
     * @return the height actually used
     */
    private static int text(Canvas c, CharSequence s, TextPaint paint, int x, int y, int width, int maxLines) {
        // Null or empty text takes no height, so optional fields collapse without shifting later
        // rows.
        if (s == null || s.length() == 0) return 0;
        StaticLayout sl = layout(s, paint, width, maxLines);
        // The layout is built in both passes so measured and drawn heights match; only the drawing
        // is skipped when measuring.
        if (c != null) {
            // StaticLayout draws at the origin, so the canvas is shifted to (x,y) and restored so
            // later drawing is unaffected.
            c.save();
            c.translate(x, y);
            sl.draw(c);
            c.restore();
        }
        return sl.getHeight();
    }

    /**
     * Loads an image, downsampling it so it isn't too large or too heavy.
     *
     * @param maxDim largest side allowed before drawing (in px)
     */
    static Bitmap load(String path, int maxDim) {
        // Returns null for an empty path, a missing file, undecodable data or any thrown error,
        // out of memory included, so callers treat every failure as having no image.
        if (path == null || path.length() == 0) return null;
        try {
            if (!new File(path).exists()) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first decode reads only the dimensions without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            if (o.outWidth <= 0) return null;
            // The sample size doubles while halving once more would still leave the longer side at
            // or above maxDim. Example: a 4000 px side with maxDim 512 gives sample 4 (1000 px),
            // since 4000/8 = 500 falls below 512.
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxDim) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, o);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Draws an image filling the rect by cropping instead of squash/letterbox.
     * Keeps the subject centered rather than distorting it.
     */
    private static void drawCrop(Canvas c, Bitmap bmp, Rect r, Paint p) {
        // Comparing aspect ratios picks the axis to trim: a wider source loses equal strips left
        // and right, a taller one top and bottom. Example: a 1000x500 photo into a 132x164 rect
        // (ratio 2.0 against about 0.805) uses a 402-pixel-wide strip starting at x 299.
        float srcRatio = (float) bmp.getWidth() / bmp.getHeight();
        float dstRatio = (float) r.width() / r.height();
        Rect src;
        if (srcRatio > dstRatio) {
            int w = Math.round(bmp.getHeight() * dstRatio);
            int off = (bmp.getWidth() - w) / 2;
            src = new Rect(off, 0, off + w, bmp.getHeight());
        } else {
            int h = Math.round(bmp.getWidth() / dstRatio);
            int off = (bmp.getHeight() - h) / 2;
            src = new Rect(0, off, bmp.getWidth(), off + h);
        }
        c.drawBitmap(bmp, src, r, p);
    }

    /**
     * Computes where to place a logo so it fits its frame with its aspect ratio intact.
     *
     * @return the rect where the logo should be drawn (may be smaller than frame)
     */
    private static Rect fitRect(Bitmap bmp, int centerX, int frameY, int frameSize) {
        // The smaller scale factor makes the longer side equal frameSize, and the shorter side is
        // centred in the frame. Example: a 200x100 logo in a 64 frame scales by 0.32 to 64x32 and
        // sits 16 below frameY.
        float scale = Math.min(frameSize / (float) bmp.getWidth(), frameSize / (float) bmp.getHeight());
        int w = Math.max(1, Math.round(bmp.getWidth() * scale));
        int h = Math.max(1, Math.round(bmp.getHeight() * scale));
        int x = centerX - w / 2;
        int yTop = frameY + (frameSize - h) / 2;
        return new Rect(x, yTop, x + w, yTop + h);
    }

    /**
     * Module widths alternate bar, space, bar and so on, starting with a bar; each is multiplied
     * by mod pixels and only bars are painted, with anti-aliasing off so edges land on whole
     * pixels. The caller accounts for the height in the measuring pass.
     */
    private static void bars(Canvas c, int[] m, int x, int top, int mod, int height) {
        if (c == null) return;
        Paint p = new Paint();
        p.setColor(BLACK);
        p.setAntiAlias(false);
        boolean bar = true;
        for (int w : m) {
            int bw = w * mod;
            if (bar) c.drawRect(x, top, x + bw, top + height, p);
            x += bw;
            bar = !bar;
        }
    }

    /**
     * Dash and gap lengths scale with the stroke height h but never drop below 4 and 3 pixels, and
     * the last dash is cut at x1. Example: h=2 gives 6-pixel dashes every 10 pixels, 2 pixels
     * thick.
     */
    private static void dashed(Canvas c, int x0, int x1, int y, float h, int color) {
        if (c == null) return;
        Paint p = new Paint();
        p.setColor(color);
        p.setAntiAlias(false);
        int dash = Math.max(4, Math.round(h * 3f));
        int gap = Math.max(3, Math.round(h * 2f));
        int x = x0;
        while (x < x1) {
            c.drawRect(x, y, Math.min(x1, x + dash), y + Math.max(1, Math.round(h)), p);
            x += dash + gap;
        }
    }

    /**
     * Fills the rect with bg and centres the text from Ui.initials(name) vertically, in accent
     * colour at 56 times dp; in the measuring pass it draws nothing, since the caller fixes the
     * rect's size.
     */
    private static void placeholder(Canvas c, Rect r, String name, float dp, int accent, int bg) {
        if (c == null) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(bg);
        c.drawRect(r, p);
        TextPaint tp = tp(accent, 56f * dp, true);
        StaticLayout sl = new StaticLayout(Ui.initials(name), tp, Math.max(1, r.width()),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        c.save();
        c.translate(r.left, r.top + (r.height() - sl.getHeight()) / 2f);
        sl.draw(c);
        c.restore();
    }

    /**
     * A missing plan prints as empty text, which text() treats as zero height.
     */
    private static String planName(Models.Plan p) {
        return p == null ? "" : p.name;
    }

    // Thermal print layout.

    public static final class Out {
        /**
         * Set only by the drawing pass; dither holds copies of the rects where a logo or photo was
         * drawn, in bitmap coordinates, for toMono. The test page leaves it empty.
         */
        public Bitmap bmp;
        public final ArrayList<Rect> dither = new ArrayList<>();
    }

    /**
     * Renders the member ID card sized for the print column.
     */
    public static Out forPrint(Context ctx, Db db, Models.Member m, Models.Plan plan, int W) {
        // Both passes share the same decoded logo and photo, since measuring also needs the logo's
        // size; they are recycled only after drawing.
        Out out = new Out();
        Bitmap logo = load(db.get("gym_logo", ""), 256);
        Bitmap photo = load(m.photo, 512);
        int totalH = drawPrint(null, null, ctx, db, m, plan, W, logo, photo);
        // Height is clamped to 1 because Bitmap.createBitmap rejects a zero height.
        out.bmp = Bitmap.createBitmap(W, Math.max(1, totalH), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out.bmp);
        // A white background makes every untouched area convert to white in toMono.
        c.drawColor(WHITE);
        drawPrint(c, out.dither, ctx, db, m, plan, W, logo, photo);
        if (logo != null) logo.recycle();
        if (photo != null) photo.recycle();
        return out;
    }

    /**
     * @param c       null = measure only
     * @param dither  list that collects the image areas to dither
     */
    private static int drawPrint(Canvas c, ArrayList<Rect> dither, Context ctx, Db db,
                                 Models.Member m, Models.Plan plan, int W, Bitmap logo, Bitmap photo) {
        // y is the running cursor; each block adds its height plus spacing, and the final value is
        // the height forPrint allocates. Sizes scale by d so a 384-pixel column gets the base
        // sizes; for example W=576 gives d=1.5 and a 15-pixel pad.
        int y = 0;
        float d = W / 384f;       // thermal column dp
        int pad = Math.round(10f * d);
        int contentW = W - pad * 2;
        Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        y += Math.round(8 * d);
        if (logo != null) {
            // The logo is drawn centered with its own aspect ratio and is
            // added to the dither list.
            int logoSide = Math.round(64f * d);
            Rect logoRect = fitRect(logo, W / 2, y, logoSide);
            if (c != null) {
                c.drawBitmap(logo, null, logoRect, logoPaint);
                if (dither != null) dither.add(new Rect(logoRect));
            }
            // The full frame side is reserved even when fitRect returns a shorter rect, so the
            // spacing below doesn't depend on the logo's shape.
            y += logoSide + Math.round(6f * d);
        }
        String gymName = db.get("gym_name", "");
        // gym_name defaults to empty here, so no title is printed unless one is set.
        if (gymName.length() > 0) {
            y += text(c, gymName, tp(BLACK, 25f * d, true), pad, y, contentW, 2) + Math.round(6f * d);
        }
        // The separator sits 4 units below the title, is 2 units thick, and content resumes 12
        // units below it.
        int y1 = y + Math.round(4f * d);
        dashed(c, pad, W - pad, y1, 2 * d, BLACK);
        y = y1 + Math.round(12f * d);

        int photoW = Math.round(132f * d), photoH = Math.round(164f * d);
        int px = (W - photoW) / 2;
        Rect dst = new Rect(px, y, px + photoW, y + photoH);
        // The photo box height is reserved in both passes. Without a photo a grey initials
        // placeholder is drawn and not added to dither, so it gets the hard threshold.
        if (c != null) {
            if (photo != null) {
                drawCrop(c, photo, dst, logoPaint);
                if (dither != null) dither.add(new Rect(dst));
            } else {
                placeholder(c, dst, m.name, d, BLACK, 0xFFE6E6E6);
            }
            Paint fr = new Paint();
            fr.setStyle(Paint.Style.STROKE);
            fr.setColor(BLACK);
            fr.setStrokeWidth(Math.max(2, 2 * d));
            fr.setAntiAlias(false);
            int ins = Math.round(3f * d);
            // The frame is offset 3 units outside the photo so its stroke stays clear of the
            // dithered rect.
            c.drawRect(dst.left - ins, dst.top - ins, dst.right + ins, dst.bottom + ins, fr);
        }
        y += photoH + Math.round(14f * d);

        y += text(c, m.name, tp(BLACK, 27f * d, true), pad, y, contentW, 2) + Math.round(4f * d);
        // partnerName is read without a null check, so a member needs an empty string rather than
        // null here.
        if (m.partnerName.length() > 0) {
            String p = ctx.getString(R.string.partner) + ": " + m.partnerName;
            y += text(c, p, tp(BLACK, 19f * d, false), pad, y, contentW, 1) + Math.round(4f * d);
        }
        y += Math.round(10f * d);

        // Two columns share one top: plan in the right half, expiry in the left, each a label over
        // a value inset by 4 units. The row takes the taller column's height, and a 2-pixel rule
        // is drawn at the centre.
        int colW = contentW / 2;
        int yStart = y;
        int yA = yStart;
        int hA = text(c, ctx.getString(R.string.plan), tp(BLACK, 16f * d, false), pad + colW, yA, colW, 1);
        hA += Math.round(3f * d) + text(c, planName(plan), tp(BLACK, 21f * d, true), pad + colW + Math.round(4f * d), yA + hA + Math.round(3f * d), colW - Math.round(8f * d), 2);
        int yB = yStart;
        int hB = text(c, ctx.getString(R.string.expiry_label), tp(BLACK, 16f * d, false), pad, yB, colW, 1);
        hB += Math.round(3f * d) + text(c, Dates.show(m.endDate), tp(BLACK, 21f * d, true), pad + Math.round(4f * d), yB + hB + Math.round(3f * d), colW - Math.round(8f * d), 1);
        int h = Math.max(hA, hB);
        if (c != null) {
            Paint dp = new Paint();
            dp.setColor(BLACK);
            dp.setAntiAlias(false);
            float mid = W / 2f;
            c.drawRect(mid - 1f, yStart, mid + 1f, yStart + h, dp);
        }
        y = yStart + h + Math.round(14f * d);

        int[] modules = Barcode128.encode(m.code);
        int total = Barcode128.totalModules(modules);
        // Module width is the largest whole pixel count that fits the symbol plus 20 spare modules
        // into the content width, never below 1, and the bars are centred. Example: 200 modules in
        // a 546-pixel column give mod 2 and a 400-pixel symbol starting at x 88 when W is 576.
        int mod = Math.max(1, contentW / (total + 20));
        int startX = (W - total * mod) / 2;
        int barH = Math.round(84f * d);
        bars(c, modules, startX, y, mod, barH);
        y += barH + Math.round(5f * d);
        TextPaint code = tp(BLACK, 22f * d, true);
        code.setLetterSpacing(0.12f);
        y += text(c, m.code, code, pad, y, contentW, 1) + Math.round(14f * d);
        return y;
    }

    /**
     * Thermal test page.
     */
    public static Out testPage(Context ctx, Db db, int W) {
        // Both passes are inlined in a loop: pass 0 has no canvas and only totals the height, and
        // pass 1 allocates the bitmap at that height and repeats the same steps to draw.
        Out out = new Out();
        float d = W / 384f;
        int pad = Math.round(10f * d);
        int contentW = W - pad * 2;
        // Fixed sample data is encoded once and reused by both passes.
        int[] modules = Barcode128.encode("1234567890");
        int total = Barcode128.totalModules(modules);
        int totalH = 0;
        for (int pass = 0; pass < 2; pass++) {
            Canvas c = null;
            if (pass == 1) {
                out.bmp = Bitmap.createBitmap(W, Math.max(1, totalH), Bitmap.Config.ARGB_8888);
                c = new Canvas(out.bmp);
                c.drawColor(WHITE);
            }
            int y = Math.round(10f * d);
            int h;
            // Unlike the printed card, the gym name falls back to the app name here.
            h = text(c, db.get("gym_name", ctx.getString(R.string.app_name)),
                    tp(BLACK, 25f * d, true), pad, y, contentW, 2);
            y += h + Math.round(8f * d);
            h = text(c, ctx.getString(R.string.test_page_title), tp(BLACK, 24f * d, true), pad, y, contentW, 1);
            y += h + Math.round(6f * d);
            h = text(c, ctx.getString(R.string.test_page_sub), tp(BLACK, 16f * d, false), pad, y, contentW, 3);
            y += h + Math.round(8f * d);
            h = text(c, ctx.getString(R.string.paper_fmt, PrintCfg.paperMm(db)) + "  \u00b7  "
                            + PrintCfg.densityName(ctx, PrintCfg.density(db)),
                    tp(BLACK, 16f * d, false), pad, y, contentW, 1);
            y += h + Math.round(8f * d);
            // Centering and alignment ruler: marks at the left and right edges.
            if (c != null) {
                Paint p = new Paint();
                p.setColor(BLACK);
                p.setAntiAlias(false);
                float rh = 40f * d;
                c.drawRect(0, y, 3, y + Math.round(rh), p);
                c.drawRect(W - 3, y, W, y + Math.round(rh), p);
                // A 2-pixel line across the full width joins the two 3-pixel edge marks.
                c.drawRect(0, y + Math.round(rh) - 2, W, y + Math.round(rh), p);
            }
            // The ruler height is added in both passes although it is drawn only in the second,
            // keeping the totals equal.
            y += Math.round(40f * d) + Math.round(10f * d);
            int mod = Math.max(1, contentW / (total + 20));
            int sx = (W - mod * total) / 2;
            bars(c, modules, sx, y, mod, Math.round(70f * d));
            y += Math.round(70f * d) + Math.round(14f * d);
            // Pass 0's final cursor becomes the bitmap height for pass 1.
            totalH = y;
        }
        return out;
    }

    /**
     * Converts the bitmap to 1-bit monochrome with dithering. Receives the
     * zones to dither (the photo): everything else uses hard threshold.
     *
     * @return packed 1 bit/pixel, rows padded to whole bytes, leftmost pixel in the high bit
     */
    public static byte[] toMono(Bitmap src, ArrayList<Rect> dither, int adjust) {
        // Works in three steps: convert every pixel to integer luminance, dither the listed
        // regions into isBlack and handled, then pack all pixels, taking the dithered result where
        // handled and the threshold elsewhere.
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int[] g = new int[w * h];
        for (int i = 0; i < g.length; i++) {
            int p = px[i];
            // Alpha is blended toward white: a fully transparent pixel becomes 255 whatever its
            // colour, and black at alpha 128 becomes 127.
            int a = (p >>> 24) & 0xFF;
            // The common luma weights scaled by 1000 (they sum to 1000), so pure white stays 255
            // and pure black 0.
            int lum = ((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114;
            lum /= 1000;
            if (a < 255) lum = (lum * a + 255 * (255 - a)) / 255; // transparent -> white
            g[i] = lum;
        }
        // adjust outside 0..3 is clamped, so any value selects one of the four cutoffs.
        int thr = THRESH[Math.max(0, Math.min(3, adjust))];

        boolean[] isBlack = new boolean[g.length];
        boolean[] handled = new boolean[g.length];
        if (dither != null) {
            for (Rect r : dither) {
                Rect z = new Rect(Math.max(0, r.left), Math.max(0, r.top),
                        Math.min(w, r.right), Math.min(h, r.bottom));
                // Regions are clipped to the bitmap and skipped if under 2 pixels wide or tall;
                // where regions overlap, the later one dithers the shared pixels again and
                // overwrites the result.
                if (z.width() < 2 || z.height() < 2) continue;
                // Passing 128 - thr shifts the dither by the same amount the cutoff moves, so the
                // adjust setting darkens or lightens photos along with the rest.
                ditherRect(g, isBlack, handled, w, z, 128 - thr);
            }
        }
        // Rows are padded to whole bytes: a width of 385 takes 49 bytes per row, and the last 7
        // bits stay unset.
        int rowBytes = (w + 7) / 8;
        byte[] out = new byte[rowBytes * h];
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                int idx = yy * w + xx;
                boolean black = handled[idx] ? isBlack[idx] : g[idx] < thr;
                // Bit 7 of each byte is the leftmost of its 8 pixels; for example x=10 sets 0x20
                // in byte 1 of its row.
                if (black) out[yy * rowBytes + (xx >> 3)] |= (byte) (0x80 >> (xx & 7));
            }
        }
        return out;
    }

    /**
     * Dithers one region as an independent image: it stretches its own
     * luminance range so the photo spreads gray and becomes visible.
     */
    private static void ditherRect(int[] g, boolean[] black, boolean[] handled, int stride,
                                   Rect z, int bias) {
        // Finds the levels below and above which 2% of the region's pixels fall, stretches that
        // range to 0..255, then runs Floyd-Steinberg error diffusion left to right on each row,
        // writing results into black and marking each pixel handled.
        int zw = z.width(), zh = z.height();
        int[] hist = new int[256];
        for (int yy = z.top; yy < z.bottom; yy++)
            for (int xx = z.left; xx < z.right; xx++) hist[g[yy * stride + xx]]++;
        int n = zw * zh, lo = 0, hi = 255, acc = 0;
        for (int i = 0; i < 256; i++) {
            acc += hist[i];
            // lo is the first level where the darker pixels reach 2%, so a few deep shadows don't
            // stretch the range; hi is found the same way from the top.
            if (acc >= n * 0.02) {
                lo = i;
                break;
            }
        }
        acc = 0;
        for (int i = 255; i >= 0; i--) {
            acc += hist[i];
            if (acc >= n * 0.02) {
                hi = i;
                break;
            }
        }
        // A nearly flat region is widened by 12 on each side so stretching doesn't blow small
        // differences up to full black and white. Example: lo 120 and hi 130 become 108 and 142.
        if (hi - lo < 24) {
            lo = Math.max(0, lo - 12);
            hi = Math.min(255, hi + 12);
        }

        // cur and next carry error into the current and the following row, offset by one slot so
        // the below-left and below-right shares need no bounds checks; the buffers swap after each
        // row.
        float[] cur = new float[zw + 2], next = new float[zw + 2];
        float[] row = new float[zw];
        for (int yy = 0; yy < zh; yy++) {
            for (int xx = 0; xx < zw; xx++) {
                // Stretch example: with lo 40 and hi 200, level 120 maps to 127.5; the Math.max
                // guards against division by zero when hi equals lo.
                float v = (g[(z.top + yy) * stride + z.left + xx] - lo) * 255f
                        / Math.max(1, hi - lo);
                v = Math.max(0, Math.min(255, v));
                // Bias and the error carried down from the row above are added after clamping, so
                // the value can leave 0..255.
                row[xx] = v + bias + cur[xx + 1];
            }
            Arrays.fill(next, 0f);
            for (int xx = 0; xx < zw; xx++) {
                float val = row[xx];
                // Values are quantised at 128, so a positive bias pushes pixels toward white and a
                // negative one toward black.
                float q = val < 128f ? 0f : 255f;
                float err = val - q;
                int idx = (z.top + yy) * stride + z.left + xx;
                black[idx] = (q == 0f);
                handled[idx] = true;
                // Error goes 7/16 right, 3/16 below-left, 5/16 below and 1/16 below-right; the
                // right share is dropped at the last column, and shares beyond the edges land in
                // unread end slots.
                if (xx + 1 < zw) row[xx + 1] += err * 7f / 16f;
                next[xx] += err * 3f / 16f;
                next[xx + 1] += err * 5f / 16f;
                next[xx + 2] += err * 1f / 16f;
            }
            float[] tmp = cur;
            cur = next;
            next = tmp;
        }
    }

    // Member card for screen / sharing.

    public static Bitmap forShare(Context ctx, Db db, Models.Member m, Models.Plan plan) {
        // Images loaded and downsampled once.
        Bitmap logo = load(db.get("gym_logo", ""), 512);
        Bitmap photo = load(m.photo, 900);

        Bitmap art = Art.bmp(ctx, "art_card_bg");
        if (art != null) {
            // Fixed 1080x1920 card: the background art fills it and the gym
            // texts and member details are drawn at fixed positions on top.
            Bitmap out = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            drawCrop(c, art, new Rect(0, 0, 1080, 1920), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            drawShareArt(c, ctx, db, m, plan, logo, photo);
            // Logo and photo are recycled once drawing ends, on both branches; the art bitmap is
            // not recycled here.
            if (logo != null) logo.recycle();
            if (photo != null) photo.recycle();
            return out;
        }

        // Fallback if there is no art: the canvas adapts to the real content.
        int totalH = drawShare(null, ctx, db, m, plan, logo, photo, 0);
        Bitmap out = Bitmap.createBitmap(1080, Math.max(1, totalH), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(WHITE);
        drawShare(c, ctx, db, m, plan, logo, photo, totalH);
        if (logo != null) logo.recycle();
        if (photo != null) photo.recycle();
        return out;
    }

    /**
     * Scales a design X/Y coordinate to this render.
     */
    private static int sx(float fx) {
        // Design coordinates are multiplied and rounded; for example sx(580f) gives 666.
        return Math.round(fx * SX);
    }

    private static int sy(float fy) {
        return Math.round(fy * SY);
    }

    /**
     * Right-aligned text, with optional shrink if it doesn't fit into the
     * next column.
     */
    private static void rightAt(Canvas c, String s, TextPaint paint, int rightX, int centerY, int maxW) {
        // Shrinks the paint by 6% per step until the string fits maxW or the size reaches 14 or
        // below, then places a one-line box 6 pixels wider than the text with its right edge at
        // rightX and its vertical middle at centerY.
        if (s == null || s.length() == 0) return;
        while (paint.measureText(s) > maxW && paint.getTextSize() > 14f) {
            paint.setTextSize(paint.getTextSize() * 0.94f);
        }
        int w = (int) Math.ceil(paint.measureText(s)) + 6;
        // This layout is built only to read its height for centring; text() builds it again to
        // draw.
        StaticLayout sl = layout(s, paint, w, 1);
        text(c, s, paint, rightX - w, centerY - sl.getHeight() / 2, w, 1);
    }

    /**
     * The edges pass through sx and sy, but the radius is used as output pixels without scaling.
     */
    private static void roundBox(Canvas c, float l, float t, float r, float b, float radius, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        c.drawRoundRect(new RectF(sx(l), sy(t), sx(r), sy(b)), radius, radius, p);
    }

    /**
     * Draws the gym texts and the member details over the card background
     * art, at fixed design coordinates.
     */
    private static void drawShareArt(Canvas c, Context ctx, Db db, Models.Member m, Models.Plan plan,
                                     Bitmap logo, Bitmap photo) {
        // Every position uses design coordinates through sx and sy on the fixed card, and there is
        // no measuring pass, so long text is kept in place by shrinking (layout, rightAt) rather
        // than by growing the card.
        Paint pbmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int COL = 0xFF0B2A8F, SUB = 0xFF2A64C8;

        // Light area that holds the gym name and phone.
        roundBox(c, 55f, 316f, 662f, 485f, 20f, 0xFFEAF5FE);

        String gymName = db.get("gym_name", ctx.getString(R.string.app_name));
        String gymContact = db.get("gym_phone", "");
        int colW = sx(580f), cx = sx(358f);
        TextPaint pn = tp(COL, 60f, true), pc = tp(SUB, 38f, false);
        // Name and contact heights are measured first so the pair can be centred as one block on
        // design y 400; the same paints are reused to draw, so any shrinking done while measuring
        // carries over.
        int hName = layout(gymName, pn, colW, 2).getHeight();
        int hC = gymContact.length() > 0 ? layout("\u200e" + gymContact, pc, colW, 1).getHeight() + 8 : 0;
        int gy = sy(400f) - (hName + hC) / 2;
        text(c, gymName, pn, cx - colW / 2, gy, colW, 2);
        if (gymContact.length() > 0) {
            text(c, "\u200e" + gymContact, pc, cx - colW / 2, gy + hName + 8, colW, 1);
        }

        // Logo on a light rounded frame, clipped to rounded corners.
        if (logo != null) {
            Rect frame = new Rect(sx(697f), sy(303f), sx(886f), sy(487f));
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setColor(0xFFF1F8FE);
            c.drawRoundRect(new RectF(frame), 24f, 24f, ring);
            // The logo fits a square 24 pixels smaller than the frame height, starting 12 below
            // its top, leaving a margin of the frame colour around it.
            Rect r = fitRect(logo, (frame.left + frame.right) / 2, frame.top + 12, frame.height() - 24);
            c.save();
            roundClip(c, r, 20f);
            c.drawBitmap(logo, null, r, pbmp);
            c.restore();
        }

        // Member photo without distortion; if there's none, use the initials placeholder.
        Rect photoRect = new Rect(sx(722f), sy(556f), sx(888f), sy(744f));
        // Save, clip and restore confine the rounded clip to the photo, and the placeholder is
        // clipped to the same shape.
        c.save();
        roundClip(c, photoRect, 22f);
        if (photo != null) {
            drawCrop(c, photo, photoRect, pbmp);
        } else {
            placeholder(c, photoRect, m.name, 3f, 0xFF1E5FBF, 0xFFDCEBFA);
        }
        c.restore();

        // Name (with partner) aligned to the right.
        String who = m.partnerName.length() > 0
                ? m.name + " + " + m.partnerName : m.name;
        rightAt(c, who, tp(COL, 50f, true), sx(680f), sy(663f), sx(615f));

        // Plan and start date aligned to the right at their column. Isolated
        // LTR so the date reads the same even in an RTL locale.
        rightAt(c, planName(plan), tp(COL, 48f, true), sx(612f), sy(846f), sx(548f));
        // Shows the day the member record was created, run through Dates.fmtDay and then
        // Dates.show.
        rightAt(c, "\u200e" + Dates.show(Dates.fmtDay(m.createdAt)), tp(COL, 48f, true),
                sx(612f), sy(981f), sx(548f));

        // "Valid until" row above the barcode.
        roundBox(c, 650f, 1086f, 842f, 1150f, 0f, 0xFFEAF5FE);
        rightAt(c, ctx.getString(R.string.valid_until), tp(COL, 44f, true), sx(834f), sy(1117f), sx(190f));
        rightAt(c, "\u200e" + Dates.show(m.endDate), tp(COL, 48f, true), sx(612f), sy(1117f), sx(548f));

        // White rounded box holding the barcode and the code.
        RectF box = new RectF(sx(75f), sy(1190f), sx(865f), sy(1465f));
        Paint pb = new Paint(Paint.ANTI_ALIAS_FLAG);
        pb.setColor(WHITE);
        c.drawRoundRect(box, 30f, 30f, pb);
        pb.setStyle(Paint.Style.STROKE);
        pb.setStrokeWidth(4f);
        pb.setColor(0xFF1E6FD0);
        c.drawRoundRect(box, 30f, 30f, pb);

        int[] modules = Barcode128.encode(m.code);
        int total = Barcode128.totalModules(modules);
        int boxW = Math.round(box.width());
        // Module width is at least 2 pixels and fits total+20 modules into the box width less 90;
        // 168-pixel bars start 26 below the box top, and the code text starts 12 below the bars.
        int mod = Math.max(2, (boxW - 90) / (total + 20));
        int bx = Math.round(box.left) + (boxW - total * mod) / 2;
        int by = Math.round(box.top) + 26;
        bars(c, modules, bx, by, mod, 168);
        TextPaint code = tp(BLACK, 50f, true);
        code.setLetterSpacing(0.14f);
        text(c, m.code, code, Math.round(box.left), by + 168 + 12, boxW, 1);
    }

    /**
     * Clips the canvas to a round rectangle.
     */
    private static void roundClip(Canvas c, Rect r, float radius) {
        Path p = new Path();
        p.addRoundRect(new RectF(r), radius, radius, Path.Direction.CW);
        c.clipPath(p);
    }

    /**
     * Draws/measures the member card for sharing.
     * The background art is drawn only when a canvas and a positive `height` are given.
     *
     * @return the height used
     */
    private static int drawShare(Canvas c, Context ctx, Db db, Models.Member m, Models.Plan plan,
                                 Bitmap logo, Bitmap photo, int height) {
        // Follows the same measure/draw pattern as drawPrint: with a null canvas it only sums
        // heights, and art, the header gradient and the white card are drawn only in the drawing
        // pass.
        final int W = 1080;
        final int accent = Theme.ACCENT;
        // Text color over the accent: white if it's dark, dark if it's light.
        int onAccent = Theme.contrast(WHITE, accent) >= 4.5 ? WHITE : 0xFF0B0F14;
        Paint pbmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int y;

        Bitmap art = Art.bmp(ctx, "art_card_bg");
        if (c != null && art != null && height > 0) {
            // The background is cropped to fill the whole card.
            drawCrop(c, art, new Rect(0, 0, W, height), pbmp);
        }

        // The accent header and the "floating" white area change depending on
        // whether a background is drawn, so their sizes are computed before.
        String gymName = db.get("gym_name", ctx.getString(R.string.app_name));
        // Header is a 56 top margin, 172 for the logo row if there is a logo, the name block, and
        // 56 below; for example no logo and a 70-pixel name give 182.
        int header = 56 + (logo != null ? 172 : 0)
                + layout(gymName, tp(onAccent, 58f, true), W - 120, 2).getHeight() + 56;
        if (c != null) {
            Paint pr = new Paint();
            // With art the header is drawn at alpha 0xAA so the background shows through,
            // otherwise opaque; the gradient runs diagonally from the accent to Theme.mix of the
            // accent with black.
            int a = art != null ? 0xAA000000 : 0xFF000000;
            pr.setShader(new LinearGradient(0, 0, W, header,
                    a | (accent & 0xFFFFFF),
                    a | (Theme.mix(accent, BLACK, 0.35f) & 0xFFFFFF),
                    Shader.TileMode.CLAMP));
            c.drawRect(0, 0, W, header, pr);
            if (art != null && height > 0) {
                // Soft white card that gives the details contrast over the background.
                Paint pwa = new Paint(Paint.ANTI_ALIAS_FLAG);
                pwa.setColor(0xF7FFFFFF);
                // The white card starts 30 pixels above the header's bottom edge, overlapping it,
                // and ends 36 above the card's bottom, so it needs the final height.
                c.drawRoundRect(new RectF(36f, header - 30, W - 36f, height - 36f), 56f, 56f, pwa);
            }
        }

        y = 56;
        if (logo != null) {
            Rect r = fitRect(logo, W / 2, y, 150);
            if (c != null) {
                c.save();
                roundClip(c, r, 32f);
                c.drawBitmap(logo, null, r, pbmp);
                c.restore();
            }
            // 172 matches the logo allowance in header, keeping the name below the 150-pixel logo
            // box.
            y += 172;
        }
        text(c, gymName, tp(onAccent, 58f, true), 60, y, W - 120, 2);
        // y is reset from header instead of being advanced, so the name must be laid out with the
        // same size and width used when header was computed.
        y = header + 64;

        // Photo.
        int photoW = 380;
        int photoH = 470;
        int px = (W - photoW) / 2;
        Rect dst = new Rect(px, y, px + photoW, y + photoH);
        if (c != null) {
            c.save();
            roundClip(c, dst, 44f);
            if (photo != null) {
                drawCrop(c, photo, dst, pbmp);
            } else {
                placeholder(c, dst, m.name, 5f, accent, 0xFFE8ECF3);
            }
            c.restore();
            Paint fr = new Paint(Paint.ANTI_ALIAS_FLAG);
            fr.setStyle(Paint.Style.STROKE);
            fr.setStrokeWidth(8f);
            fr.setColor(accent);
            c.drawRoundRect(new RectF(dst.left - 4, dst.top - 4, dst.right + 4, dst.bottom + 4), 48f, 48f, fr);
        }
        y += photoH + 44;

        y += text(c, m.name, tp(0xFF111722, 66f, true), 60, y, W - 120, 2);
        y += 10;
        if (m.partnerName.length() > 0) {
            String p = ctx.getString(R.string.partner) + ": " + m.partnerName;
            y += text(c, p, tp(0xFF566074, 40f, false), 60, y, W - 120, 1);
            y += 10;
        }
        y += 24;

        // Plan + expiry date.
        int colW = (W - 120) / 2;
        int yStart = y;
        int yA = yStart;
        int hA = text(c, ctx.getString(R.string.plan), tp(0xFF566074, 34f, false), 60 + colW, yA, colW, 1);
        hA += 6 + text(c, planName(plan), tp(0xFF111722, 46f, true), 60 + colW + 8, yA + hA + 6, colW - 16, 2);
        int yB = yStart;
        int hB = text(c, ctx.getString(R.string.expiry_label), tp(0xFF566074, 34f, false), 60, yB, colW, 1);
        hB += 6 + text(c, Dates.show(m.endDate), tp(0xFF111722, 46f, true), 60 + 8, yB + hB + 6, colW - 16, 1);
        int h = Math.max(hA, hB);
        if (c != null) {
            Paint dp = new Paint();
            dp.setColor(0xFFDCE1EA);
            c.drawRect(60 + colW - 1.5f, yStart, 60 + colW + 1.5f, yStart + h, dp);
        }
        y = yStart + h + 56;

        // Barcode inside a rounded frame.
        int[] modules = Barcode128.encode(m.code);
        int total = Barcode128.totalModules(modules);
        // Module width fits total+20 modules into 920 pixels and is never below 2.
        int mod = Math.max(2, 920 / (total + 20));
        int barsW = total * mod;
        int sxb = (W - barsW) / 2;
        int secTop0 = y;
        if (c != null) {
            Paint fr = new Paint(Paint.ANTI_ALIAS_FLAG);
            fr.setStyle(Paint.Style.STROKE);
            fr.setStrokeWidth(4f);
            fr.setColor(0xFFDCE1EA);
            // The frame runs from 20 above the bars to 440 below the section top, a fixed height
            // that holds the 300-pixel bars and the code line and doesn't follow the code text's
            // measured height.
            c.drawRoundRect(new RectF(60, secTop0 - 20, W - 60, y + 300 + 140), 36f, 36f, fr);
        }
        bars(c, modules, sxb, y + 14, mod, 300);
        y += 300 + 36;

        TextPaint code = tp(BLACK, 62f, true);
        code.setLetterSpacing(0.14f);
        y += text(c, m.code, code, 60, y, W - 120, 1);
        y += 40;

        y += text(c, ctx.getString(R.string.share_foot), tp(0xFF566074, 34f, false), 60, y, W - 120, 2);
        y += 56;
        // The returned y is the measured height and, in the drawing pass, where drawing ended.
        return y;
    }
}
