package com.ralvinix.gympass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Photo storage + thumbnail decoding. Photos live as files in
 * filesDir/photos.
 */
public final class Photos {

    private Photos() {
    }

    /** Thumbnail cache keyed by "file@maxdim". */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                // Entries are weighed in bytes, so the 12 MiB limit bounds pixel memory rather
                // than entry count.
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "photos");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /** Copy a picked/captured photo into internal storage, downsized and
     *  upright, and return the stored file's path — or null on failure. When
     *  {@code png} is set the photo is stored as PNG, otherwise as JPEG. */
    public static String importUri(Context ctx, Uri src, String prefix, int maxDim,
                                   boolean png) {
        // Copy to a temp file first so we can read it twice (bounds + pixels).
        File tmp = new File(ctx.getCacheDir(), "import_tmp.bin");
        try {
            // A null stream is treated like any other failure.
            try (InputStream in = ctx.getContentResolver().openInputStream(src)) {
                if (in == null) {
                    return null;
                }
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
            // importFile reads tmp before the finally block removes it. The stored copy lives in
            // filesDir/photos.
            return importFile(ctx, tmp, prefix, maxDim, png);
        } catch (Throwable e) {
            return null;
        } finally {
            tmp.delete();
        }
    }

    /** Decode, downsize, orient and store a photo FILE. */
    public static String importFile(Context ctx, File src, String prefix, int maxDim,
                                    boolean png) {
        try {
            // Size without allocating the pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
            // A file that isn't a decodable image reports no size and yields null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            // Downscale so the long edge lands comfortably above maxDim.
            int sample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            // maxDim must be positive. The sample doubles while the long edge would still be at
            // least maxDim, e.g. 4000 px with maxDim 1024 gives sample 2 and a 2000 px decode.
            while (longest / (sample * 2) >= maxDim) {
                sample *= 2;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeFile(src.getAbsolutePath(), opt);
            if (bmp == null) {
                return null;
            }
            // Phone photos often carry a rotation flag — bake it in.
            int rotate = 0;
            try {
                ExifInterface exif = new ExifInterface(src.getAbsolutePath());
                // A missing tag counts as normal. Only the three pure rotations are applied;
                // flipped orientations are stored as decoded.
                int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotate = 90;
                } else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotate = 180;
                } else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotate = 270;
                }
            } catch (Throwable ignore) {
                // Missing EXIF is fine — keep the photo as-is.
            }

            // Final downscale to exactly maxDim — the first pass is power-of-two
            // only — plus the rotation bake-in, in one matrix pass.
            float scale = Math.min(1f, (float) maxDim / Math.max(bmp.getWidth(), bmp.getHeight()));
            // The scale is never above 1, so small photos are never enlarged. It is uniform, so
            // applying it after the rotation gives the same size, e.g. 2000 px with maxDim 1024
            // gives 0.512.
            if (rotate != 0 || scale < 1f) {
                Matrix m = new Matrix();
                if (rotate != 0) {
                    m.postRotate(rotate);
                }
                if (scale < 1f) {
                    m.postScale(scale, scale);
                }
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                        m, true);
                // createBitmap can hand back the source itself; recycling it then would destroy
                // the bitmap we keep.
                if (rotated != bmp) {
                    bmp.recycle();
                }
                bmp = rotated;
            }

            File out = new File(dir(ctx), prefix + "_" + System.currentTimeMillis()
                    + (png ? ".png" : ".jpg"));
            FileOutputStream fos = new FileOutputStream(out);
            if (png) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                // JPEG quality is 86. PNG is lossless and ignores the quality argument.
                bmp.compress(Bitmap.CompressFormat.JPEG, 86, fos);
            }
            fos.close();
            bmp.recycle();
            // This absolute path is what thumb and delete expect.
            return out.getAbsolutePath();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Decode a stored photo so its shorter edge is roughly maxDim px, cached.
     *  Null if the file is gone. */
    public static Bitmap thumb(String file, int maxDim) {
        // The shorter edge drives the sample, and it is only ever a power of two. E.g. 3000x2000
        // with maxDim 200 gives sample 8 and a 375x250 bitmap.
        if (file == null || file.length() == 0) {
            return null;
        }
        File f = new File(file);
        // Existence is checked before the cache, so a deleted file returns null even if a decode
        // is still cached.
        if (!f.exists()) {
            return null;
        }
        String key = file + "@" + maxDim;
        // Every caller gets the same cached Bitmap; recycling it would break later hits.
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, bounds);
            int sample = 1;
            // An unreadable file reports size 0, so the loop is skipped, decode returns null and
            // nothing is cached.
            int shortest = Math.min(bounds.outWidth, bounds.outHeight);
            while (shortest / (sample * 2) >= maxDim) {
                sample *= 2;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeFile(file, opt);
            if (bmp != null) {
                CACHE.put(key, bmp);
            }
            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Forget the cached thumbnails. */
    public static void clearCache() {
        CACHE.evictAll();
    }

    /** Drop a photo's file and the cached decodes. */
    public static void delete(String file) {
        if (file == null || file.length() == 0) {
            return;
        }
        try {
            new File(file).delete();
        } catch (Throwable ignore) {
        }
        // Clears every cached thumbnail, not just this file's, since its keys vary by maxDim.
        CACHE.evictAll();
    }
}
