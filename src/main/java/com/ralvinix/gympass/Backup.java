/*
 * Backs up and restores the app's data through the system document picker, and decides when to
 * remind the user to back up. The backup path runs from start to write. On a worker thread, write
 * checkpoints and copies the database, then zips it together with each photo through put, which
 * records each entry's SHA-256 in the manifest. The restore path runs from startRestore to inspect
 * to verify. verify extracts and hashes every listed entry and then calls checkDb; confirm asks
 * the user, and apply and doApply rewrite photo paths and swap in the files. The settings
 * backup_last, backup_base, backup_remind and notif_asked are shared between these steps through
 * Db, and each Busy dialog is dismissed from a runnable posted to the activity handler.
 */
package com.ralvinix.gympass;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

// งานสำรอง/กู้ข้อมูลทั้งหมด รวมเตือนสำรอง + สถานะ/เวลาสำรองล่าสุด
// ไฟล์สำรองเป็น .zip ข้างในมี gympass.db + photos/ + manifest.json
// ไม่เข้ารหัส แค่ zip + เช็ค SHA-256 กันไฟล์เสีย/แก้มือ
public final class Backup {

    /**
     * Archive layout version written into the manifest; verify refuses any manifest whose format
     * is above this value.
     */
    private static final int FORMAT = 1;
    /**
     * One week in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    public static final long WEEK = 7 * 86400_000L;
    /**
     * Written as the manifest's app field and required to match exactly on restore, so zips from
     * anywhere else are reported as the wrong app.
     */
    private static final String APP = "com.ralvinix.gympass";

    private Backup() {}

    // ครบสัปดาห์นับจากสำรองล่าสุด (หรือจุดอ้างอิง) = ถึงเวลาเตือน
    public static boolean due(Db db) {
        // Reminders are on unless the setting has been turned off.
        if (!db.getBool("backup_remind", true)) return false;
        // ยังไม่มีสมาชิก ไม่เตือน
        if (db.scalar("SELECT COUNT(*) FROM members WHERE deleted=0") <= 0) return false;
        long now = System.currentTimeMillis();
        long last = db.getLong("backup_last", 0);
        // Example: with the last backup at t and now = t + 604,800,000, the difference equals
        // WEEK, so the reminder is due; one millisecond earlier it is not.
        if (last == 0) {
            // ยังไม่เคยสำรอง ใช้ backup_base เป็นจุดอ้างอิง ตั้งครั้งแรกเป็นเวลาปัจจุบัน
            last = db.getLong("backup_base", 0);
            // The first call with no backup only stores the reference point, so the first reminder
            // comes one week after that call.
            if (last == 0) { db.putLong("backup_base", now); return false; }
        }
        return now - last >= WEEK;
    }

    /**
     * Returns the localized last-backup line, or the never-backed-up text while backup_last is
     * still 0.
     */
    public static String lastText(Context c, Db db) {
        long t = db.getLong("backup_last", 0);
        if (t == 0) return c.getString(R.string.backup_never);
        // Locale.US keeps the digits ASCII whatever the device language is.
        String s = new SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.US).format(new Date(t));
        return c.getString(R.string.backup_last_fmt, s);
    }

    // ขอตำแหน่งบันทึก (SAF CreateDocument) แล้วเขียนไฟล์สำรองลง uri ที่ผู้ใช้เลือก
    public static void start(final MainActivity a, final Runnable done) {
        Intent it = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("application/zip");
        // Suggests a default name stamped to the minute; the user can still change it in the
        // picker.
        String name = "GymPass_" + new SimpleDateFormat("yyyy-MM-dd_HHmm",
                Locale.US).format(new Date()) + ".zip";
        it.putExtra(Intent.EXTRA_TITLE, name);
        a.startForResult(it, MainActivity.RC_SAVE_BACKUP, new MainActivity.ResultCb() {
            public void on(int code, Intent data) {
                // A cancelled or empty result returns without writing anything, and done is not
                // run.
                if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
                write(a, data.getData(), done);
            }
        });
    }

    /**
     * Runs the whole backup off the UI thread; the Busy dialog stays up until the posted result
     * runnable dismisses it.
     */
    private static void write(final MainActivity a, final Uri uri, final Runnable done) {
        final Busy busy = Busy.show(a, a.getString(R.string.backup_working));
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                long now = System.currentTimeMillis();
                // Kept so that a failed backup can put the previous timestamp back.
                long priorLast = a.db.getLong("backup_last", 0);
                // The zip is built from this cache copy, a fixed snapshot, rather than from the
                // live database file.
                File tmpDb = new File(a.getCacheDir(), "backup_db.tmp");
                ZipOutputStream zos = null;
                try {
                    // ตั้ง backup_last ก่อนคัดลอก DB ให้ค่านี้ติดไปในไฟล์สำรองด้วย
                    a.db.putLong("backup_last", now);
                    // checkpoint เขียนข้อมูลค้างใน WAL ลงไฟล์ DB ก่อนคัดลอก
                    a.db.checkpoint();
                    copy(a.db.dbFile(), tmpDb);

                    // The "wt" mode opens the document for writing and truncates it, so a picked
                    // existing file is fully replaced.
                    java.io.OutputStream raw = a.getContentResolver().openOutputStream(uri, "wt");
                    if (raw == null) throw new IOException("no stream");
                    zos = new ZipOutputStream(new BufferedOutputStream(raw));
                    JSONObject files = new JSONObject();

                    // Each key in files is a zip entry name, and its value is the hex SHA-256 of
                    // that entry's bytes.
                    files.put("gympass.db", put(zos, "gympass.db", tmpDb));
                    List<String> paths = a.db.photoPaths();
                    HashSet<String> seen = new HashSet<String>();
                    for (String p : paths) {
                        File f = new File(p);
                        // Missing files are skipped, and photos are stored under their bare file
                        // name, so only the first of several paths that share a name is archived;
                        // restore also matches photos by name alone.
                        if (!f.isFile() || !seen.add(f.getName())) continue;
                        files.put("photos/" + f.getName(), put(zos, "photos/" + f.getName(), f));
                    }

                    JSONObject mf = new JSONObject();
                    mf.put("app", APP);
                    mf.put("format", FORMAT);
                    mf.put("dbVersion", Db.VERSION);
                    mf.put("created", now);
                    // The gym and members fields are informational; restore reads these values
                    // from the extracted database instead.
                    mf.put("gym", a.db.get("gym_name", ""));
                    mf.put("members", a.db.scalar("SELECT COUNT(*) FROM members WHERE deleted=0"));
                    mf.put("files", files);
                    zos.putNextEntry(new ZipEntry("manifest.json"));
                    zos.write(mf.toString().getBytes("UTF-8"));
                    zos.closeEntry();
                    // finish writes the zip central directory, without which ZipFile could not
                    // open the archive on restore.
                    zos.finish();
                    zos.close();
                    ok = true;
                } catch (Throwable t) {
                    // A failed backup still lets go of the chosen document.
                    if (zos != null) try { zos.close(); } catch (Throwable ignore) { }
                } finally {
                    // The temporary database copy is removed whether or not the backup worked.
                    tmpDb.delete();
                }
                // Rolling back means a failed attempt neither resets the weekly reminder nor shows
                // a false last-backup time.
                if (!ok) a.db.putLong("backup_last", priorLast);
                final boolean okFin = ok;
                // UI work goes through the activity handler because this code runs on the worker
                // thread.
                a.handler.post(new Runnable() {
                    public void run() {
                        busy.dismiss();
                        a.toast(a.getString(okFin ? R.string.backup_done : R.string.backup_failed));
                        if (okFin) {
                            // The permission prompt and done run only after a successful backup.
                            askNotifPermOnce(a);
                            if (done != null) done.run();
                        }
                    }
                });
            }
        }).start();
    }

    // Android 13+ ขอสิทธิ์แจ้งเตือนครั้งเดียว หลังสำรองสำเร็จ
    static void askNotifPermOnce(MainActivity a) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < 33) return;
        if (!a.db.getBool("backup_remind", true)) return;
        if (a.db.getBool("notif_asked", false)) return;
        // The flag is set before asking, so the prompt appears at most once whatever the user
        // answers; the callback ignores the result.
        a.db.putBool("notif_asked", true);
        a.requestPerms(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                new MainActivity.PermCb() { public void on(boolean granted) {} });
    }

    // คืน hex ของ SHA-256 ตอนสำรอง ใส่ลง manifest เทียบตอนกู้ กันไฟล์เสีย/แก้มือ
    // (เป็นแค่ตัวกันพัง ไม่ใช่ความปลอดภัย คนมีไฟล์ zip = เปิดเอง + คำนวณ hash ใหม่ได้อยู่ดี)
    static String put(ZipOutputStream zos, String name, File f) throws Exception {
        // Streams the file into a new zip entry and into the digest in the same pass, so the hash
        // covers exactly the bytes written.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        zos.putNextEntry(new ZipEntry(name));
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) { zos.write(b, 0, n); md.update(b, 0, n); }
        }
        zos.closeEntry();
        return hex(md.digest());
    }

    /**
     * Gives lowercase hex, two digits per byte; b & 0xff turns a signed byte such as -1 into 255,
     * printed as ff, and a SHA-256 digest yields 64 characters.
     */
    private static String hex(byte[] h) {
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Plain byte copy that overwrites dst; try-with-resources closes both streams even when an
     * error occurs.
     */
    static void copy(File src, File dst) throws IOException {
        try (java.io.InputStream in = new java.io.FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
    }

    /**
     * Deletes a file or a whole tree depth first, because a directory must be empty before delete
     * succeeds; a null or absent path does nothing.
     */
    static void deleteRec(File f) {
        if (f == null || !f.exists()) return;
        File[] ch = f.listFiles();
        if (ch != null) for (File c : ch) deleteRec(c);
        f.delete();
    }

    // ---------- กู้ข้อมูล ----------

    public static void startRestore(final MainActivity a) {
        // Any file type can be picked; only verify decides whether it is a backup.
        Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType("*/*");
        a.startForResult(it, MainActivity.RC_OPEN_BACKUP, new MainActivity.ResultCb() {
            public void on(int code, Intent data) {
                if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
                inspect(a, data.getData());
            }
        });
    }

    /**
     * res holds the string resource id of the error, with 0 meaning success; on success the
     * extracted folder ext is kept for confirm and apply.
     */
    private static void inspect(final MainActivity a, final Uri uri) {
        final Busy busy = Busy.show(a, a.getString(R.string.restore_checking));
        new Thread(new Runnable() {
            public void run() {
                int res = 0;
                // The picked document is first copied to a local file, because ZipFile needs a
                // File in order to look entries up by name.
                File zipTmp = new File(a.getCacheDir(), "restore_in.zip");
                File ext = new File(a.getCacheDir(), "restore_x");
                Info info = null;
                try {
                    // Clears anything left in the folder by an earlier inspect before extracting.
                    deleteRec(ext);
                    ext.mkdirs();
                    try (java.io.InputStream in = a.getContentResolver().openInputStream(uri)) {
                        if (in == null) throw new BackupEx(R.string.restore_invalid);
                        try (FileOutputStream out = new FileOutputStream(zipTmp)) {
                            byte[] b = new byte[65536];
                            int n;
                            while ((n = in.read(b)) > 0) out.write(b, 0, n);
                        }
                    }
                    info = verify(zipTmp, ext);
                } catch (BackupEx e) {
                    res = e.res;
                } catch (Throwable t) {
                    res = R.string.restore_invalid;
                } finally {
                    zipTmp.delete();
                }
                // A failed check removes anything partly extracted; a good check leaves the folder
                // for the confirm step.
                if (res != 0) deleteRec(ext);
                final int fres = res;
                final Info finfo = info;
                a.handler.post(new Runnable() {
                    public void run() {
                        busy.dismiss();
                        if (fres != 0) {
                            // Errors are shown as a dialog that has only a close button.
                            Dlg.actions(a, a.getString(R.string.restore_backup),
                                    a.getString(fres),
                                    new String[]{ a.getString(R.string.close) },
                                    new int[]{ Ui.BTN_SECONDARY }, new Ui.IntCb() {
                                        public void on(int i) {}
                                    });
                            return;
                        }
                        confirm(a, finfo);
                    }
                });
            }
        }).start();
    }

    // ตรวจ manifest แล้วแตกไฟล์ลง extDir ทีละไฟล์ เช็ค path traversal + SHA-256 แล้วตรวจ DB
    static Info verify(File zipFile, File extDir) throws BackupEx {
        // Returns the extracted folder plus summary data, or throws BackupEx carrying the message
        // to show; every other failure becomes restore_invalid.
        ZipFile zf;
        try { zf = new ZipFile(zipFile); } catch (Throwable t) {
            throw new BackupEx(R.string.restore_invalid);
        }
        try {
            ZipEntry me = zf.getEntry("manifest.json");
            if (me == null) throw new BackupEx(R.string.restore_wrong_app);
            // Caps the manifest at 1 << 20 = 1,048,576 bytes before reading it into memory.
            if (me.getSize() > 1 << 20) throw new BackupEx(R.string.restore_invalid);
            JSONObject mf = new JSONObject(readAll(zf.getInputStream(me)));
            if (!APP.equals(mf.optString("app"))) throw new BackupEx(R.string.restore_wrong_app);
            // A missing format or dbVersion reads as 0 and passes; only values above what this
            // build knows are refused as newer.
            if (mf.optInt("format", 0) > FORMAT || mf.optInt("dbVersion", 0) > Db.VERSION)
                throw new BackupEx(R.string.restore_newer);
            JSONObject files = mf.getJSONObject("files");
            // Only the names listed in the manifest's files object are extracted, so any other zip
            // entries are ignored.
            if (!files.has("gympass.db")) throw new BackupEx(R.string.restore_invalid);
            // The trailing separator stops a sibling folder whose name begins with the same text
            // from passing the prefix check.
            String base = extDir.getCanonicalPath() + File.separator;
            java.util.Iterator<String> it = files.keys();
            while (it.hasNext()) {
                String ent = it.next();
                // Allowed names are gympass.db, or photos/ followed by one non-empty name with no
                // further slash, backslash or "..". For example, photos/a.jpg passes, while
                // photos/x/a.jpg and a bare photos/ fail.
                boolean ok = ent.equals("gympass.db")
                        || (ent.startsWith("photos/") && ent.indexOf('/', 7) < 0
                            && !ent.contains("..") && !ent.contains("\\") && ent.length() > 7);
                if (!ok) throw new BackupEx(R.string.restore_invalid);
                ZipEntry e = zf.getEntry(ent);
                if (e == null) throw new BackupEx(R.string.restore_invalid);
                File out = new File(extDir, ent);
                // Second guard: the canonical output path must still lie inside extDir.
                if (!out.getCanonicalPath().startsWith(base))
                    throw new BackupEx(R.string.restore_invalid);
                out.getParentFile().mkdirs();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (java.io.InputStream in = zf.getInputStream(e);
                     FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) { fo.write(b, 0, n); md.update(b, 0, n); }
                }
                // The hash is compared case-insensitively with the manifest; a mismatch in any
                // single file fails the whole restore.
                if (!hex(md.digest()).equalsIgnoreCase(files.getString(ent)))
                    throw new BackupEx(R.string.restore_invalid);
            }
            Info info = new Info();
            info.dir = extDir;
            info.created = mf.optLong("created", 0);
            // Runs only after every listed file has been extracted and its hash checked.
            checkDb(new File(extDir, "gympass.db"), info);
            return info;
        } catch (BackupEx e) {
            throw e;
        } catch (Throwable t) {
            throw new BackupEx(R.string.restore_invalid);
        } finally {
            try { zf.close(); } catch (Throwable t) {}
        }
    }

    // ตรวจ header + integrity + ตารางหลัก แล้วอ่านจำนวนสมาชิก/ชื่อยิมไว้แสดงก่อนยืนยัน
    private static void checkDb(File db, Info info) throws BackupEx {
        // Rejects anything that is not an SQLite database with this app's tables, then fills
        // info.members and info.gym for the confirm dialog.
        SQLiteDatabase tmp = null;
        try {
            // อ่าน magic header เองก่อนเปิดด้วย SQLite
            byte[] magic = new byte[16];
            java.io.FileInputStream mv = new java.io.FileInputStream(db);
            int mn = mv.read(magic);
            mv.close();
            // An SQLite file begins with the text "SQLite format 3" followed by a zero byte, so
            // the first 15 of the 16 bytes are compared as ASCII.
            if (mn < 16 || !new String(magic, 0, 15, "US-ASCII").equals("SQLite format 3"))
                throw new BackupEx(R.string.restore_invalid);
            tmp = SQLiteDatabase.openDatabase(db.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            int v = tmp.getVersion();
            // This is the file's user_version. A value above Db.VERSION is treated as coming from a
            // newer app.
            if (v > Db.VERSION) throw new BackupEx(R.string.restore_newer);
            Cursor c = tmp.rawQuery("PRAGMA integrity_check", null);
            // integrity_check returns a single row reading ok when it finds no problems; any other
            // first row fails the check.
            boolean ok = c.moveToFirst() && "ok".equalsIgnoreCase(c.getString(0));
            c.close();
            if (!ok) throw new BackupEx(R.string.restore_invalid);
            // ผ่าน integrity แต่ไม่มีตารางหลัก = ไม่ใช่ไฟล์สำรองของแอปนี้
            for (String t : new String[]{ "settings", "plans", "members", "entries" }) {
                c = tmp.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                        new String[]{ t });
                boolean has = c.moveToFirst();
                c.close();
                if (!has) throw new BackupEx(R.string.restore_invalid);
            }
            c = tmp.rawQuery("SELECT COUNT(*) FROM members WHERE deleted=0", null);
            // Only non-deleted members are counted, using the same query as the reminder check.
            if (c.moveToFirst()) info.members = c.getInt(0);
            c.close();
            c = tmp.rawQuery("SELECT value FROM settings WHERE key='gym_name'", null);
            // A null gym name is kept as an empty string, so confirm can show "-" instead.
            if (c.moveToFirst()) info.gym = c.getString(0) == null ? "" : c.getString(0);
            c.close();
        } catch (BackupEx e) { throw e; }
        catch (Throwable t) { throw new BackupEx(R.string.restore_invalid); }
        finally { if (tmp != null) tmp.close(); }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; it is used only for the size-capped manifest.
     */
    private static String readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        in.close();
        return bos.toString("UTF-8");
    }

    /**
     * Shows what the backup holds before any data is replaced: the gym name or "-", the member
     * count, and the creation time or "-" when the manifest had none.
     */
    static void confirm(final MainActivity a, final Info info) {
        String when = info.created == 0 ? "-"
                : new SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.US).format(new Date(info.created));
        String gym = info.gym.length() > 0 ? info.gym : "-";
        Dlg.actions(a, a.getString(R.string.restore_warn_title),
                a.getString(R.string.restore_warn_msg, gym, info.members, when),
                new String[]{ a.getString(R.string.restore_go), a.getString(R.string.cancel) },
                new int[]{ Ui.BTN_DANGER, Ui.BTN_SECONDARY }, new Ui.IntCb() {
                    public void on(int i) {
                        // Button 0 restores; the other button deletes the extracted folder so
                        // nothing is left in the cache.
                        if (i == 0) apply(a, info);
                        else deleteRec(info.dir);
                    }
                });
    }

    /**
     * Applies the restore on a worker thread and always removes the extracted folder afterwards,
     * then refreshes app state on the UI thread.
     */
    private static void apply(final MainActivity a, final Info info) {
        final Busy busy = Busy.show(a, a.getString(R.string.restoring));
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                try { doApply(a, info); ok = true; } catch (Throwable t) {}
                deleteRec(info.dir);
                final boolean okFin = ok;
                a.handler.post(new Runnable() {
                    public void run() {
                        busy.dismiss();
                        if (!okFin) { a.toast(a.getString(R.string.restore_failed)); return; }
                        // After the database swap, state built from the old data is reset: the
                        // photo cache and recent scans are cleared, and language and theme are
                        // reloaded from the restored settings.
                        Photos.clearCache();
                        // A restored PIN lock is cleared, and the user is told about it.
                        if (Lock.enabled(a.db)) { Lock.clear(a.db); a.toast(a.getString(R.string.pin_reset_after_restore)); }
                        Lang.init(a.db);
                        a.applyTheme();
                        ScanScreen.RECENT.clear();
                        try { Reminder.schedule(a); } catch (Throwable t) {}
                        // The restored setup_done flag chooses between the main tabs and the setup
                        // screen.
                        if (a.db.getBool("setup_done", false)) a.replaceAll(new TabsScreen());
                        else a.replaceAll(new SetupScreen(true));
                        a.toast(a.getString(R.string.restore_done));
                    }
                });
            }
        }).start();
    }

    /**
     * The order matters. Paths are rewritten in the extracted copy first, so a failure there
     * leaves the live photos and database untouched. Then the current photos folder is moved
     * aside, the new photos are copied in, and the database is replaced.
     */
    static void doApply(Context c, Info info) throws IOException {
        File photos = new File(c.getFilesDir(), "photos");
        File src = new File(info.dir, "photos");
        File db = new File(info.dir, "gympass.db");

        rewritePaths(db, photos.getAbsolutePath());

        File old = new File(c.getFilesDir(), "photos_old");
        deleteRec(old);
        // If the rename fails, nothing has changed yet, so the restore stops here.
        if (photos.exists() && !photos.renameTo(old)) throw new IOException("photos swap");
        photos.mkdirs();
        File[] ch = src.listFiles();
        try {
            if (ch != null) for (File f : ch) copy(f, new File(photos, f.getName()));
            Db.get(c).replaceWith(db);
        } catch (IOException e) {
            deleteRec(photos);
            if (old.exists()) old.renameTo(photos);
            throw e;
        }
        // The old photos are deleted only once the database swap has succeeded.
        deleteRec(old);
    }

    // ตัด path เดิมเหลือแต่ชื่อไฟล์ ใส่ path ใหม่ให้โหลดรูปจากเครื่องนี้
    private static void rewritePaths(File db, String photosDir) throws IOException {
        // Opens the extracted database for writing and rewrites each member's photo and partner
        // photo plus the gym logo in one transaction; any error becomes an IOException, so doApply
        // stops before it touches live files.
        SQLiteDatabase tmp = null;
        try {
            tmp = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            tmp.beginTransaction();
            Cursor c = tmp.rawQuery("SELECT id, photo, partner_photo FROM members", null);
            // All rows are read and the cursor closed before any update runs.
            ArrayList<String[]> rows = new ArrayList<String[]>();
            while (c.moveToNext())
                rows.add(new String[]{ c.getString(0), fix(c.getString(1), photosDir), fix(c.getString(2), photosDir) });
            c.close();
            for (String[] r : rows)
                tmp.execSQL("UPDATE members SET photo=?, partner_photo=? WHERE id=?",
                        new Object[]{ r[1], r[2], r[0] });
            // The logo setting may be absent, in which case nothing is updated.
            c = tmp.rawQuery("SELECT value FROM settings WHERE key='gym_logo'", null);
            if (c.moveToFirst()) {
                String v = fix(c.getString(0), photosDir);
                c.close();
                tmp.execSQL("UPDATE settings SET value=? WHERE key='gym_logo'", new Object[]{ v });
            } else c.close();
            tmp.setTransactionSuccessful();
            tmp.endTransaction();
        } catch (Throwable t) {
            throw new IOException("rewrite failed");
        } finally { if (tmp != null) tmp.close(); }
    }

    /**
     * Keeps only the file name and places it under photosDir; for example, /old/dir/m7.jpg becomes
     * photosDir/m7.jpg, and a null or empty path stays empty.
     */
    private static String fix(String path, String photosDir) {
        if (path == null || path.length() == 0) return "";
        return photosDir + File.separator + new File(path).getName();
    }

    /**
     * Result of verify, passed through confirm to apply: dir is the extracted folder and created
     * is the manifest time in milliseconds, or 0 when absent.
     */
    static final class Info {
        File dir;
        String gym = "";
        int members;
        long created;
    }

    /**
     * Checked failure whose res is the string resource id shown to the user.
     */
    static final class BackupEx extends Exception {
        final int res;
        BackupEx(int r) { super("backup:" + r); this.res = r; }
    }
}
