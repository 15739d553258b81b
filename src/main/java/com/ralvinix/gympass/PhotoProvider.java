package com.ralvinix.gympass;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from cache/camera via content:// URIs under a SINGLE-segment
 * name. Only names that sit in cache/camera can be opened — nothing else in
 * the app's private storage is exposed.
 */
public class PhotoProvider extends ContentProvider {

    public static final String AUTH = "com.ralvinix.gympass.photos";

    /** content://AUTH/<fileName> */
    public static Uri uriFor(String fileName) {
        return Uri.parse("content://" + AUTH + "/" + fileName);
    }

    /** The backing file for a single name, whether or not it exists yet. */
    public static File fileFor(Context ctx, String fileName) {
        // The directory is created here as a side effect, so a first write through openFile can
        // create its file even before anything has been stored.
        File dir = new File(ctx.getCacheDir(), "camera");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejecting "/" and ".." keeps the resolved file directly inside cache/camera.
        if (name == null || name.contains("/") || name.contains("..")) {
            throw new FileNotFoundException();
        }
        File f = fileFor(getContext(), name);
        // A mode containing "w" opens read-write with MODE_CREATE added, so a writer can create
        // the file. Any other mode, such as "r", opens read-only and fails if the file is absent.
        int m = ParcelFileDescriptor.parseMode(mode.contains("w") ? "rw" : "r");
        if (mode.contains("w")) {
            m |= ParcelFileDescriptor.MODE_CREATE;
        }
        return ParcelFileDescriptor.open(f, m);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The MIME type follows the extension only: a ".png" name gives image/png, and every other
        // name, or a null name, gives image/jpeg.
        return name != null && name.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")) {
            // Rejected names yield a null cursor here, where openFile throws instead.
            return null;
        }
        File f = fileFor(getContext(), name);
        MatrixCursor c = new MatrixCursor(new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // File.length() returns 0 for a file that does not exist yet, so a query before any write
        // reports size 0.
        c.addRow(new Object[]{name, f.length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        return null;
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String sel, String[] args) {
        return 0;
    }
}
