/*
 * Keeps a local SQLite store behind one shared helper. Db.get hands out a single instance:
 * onCreate builds the schema and seeds three built-in plans, and onUpgrade adds missing tables,
 * columns and indexes one step at a time. Other code reads and writes plans, members, entries,
 * payments, guests and trials, settings and the wa_log table through typed methods that read
 * cursor columns in a fixed order into Models objects. A member's balance changes in the same
 * transaction as the entry, guest or payment rows that go with it, and voiding an entry gives one
 * back. Settings are cached in memory, and replaceWith swaps the whole database file for another
 * one.
 */
package com.ralvinix.gympass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Veri katmanı.
 *
 * Tek sınıf, basit tutuldu: SQL şeması ve Models nesneleriyle çalışan
 * fonksiyonlar. Sürüm yükseldiğinde onUpgrade eksik sütun/tabloları ekler.
 */
public class Db extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade with
     * the old number, and each block there is keyed on oldVersion being below the step that
     * introduced it.
     */
    public static final int VERSION = 4;

    /**
     * The one shared helper. It is only assigned inside the synchronized get, so two threads
     * racing on the first call cannot build two helpers on the same file.
     */
    private static Db inst;

    /**
     * Created lazily on the first call. The helper keeps the application context rather than the
     * caller's, so it does not hold on to whatever component asked first.
     */
    public static synchronized Db get(Context ctx) {
        if (inst == null) inst = new Db(ctx.getApplicationContext());
        return inst;
    }

    /**
     * Needed after construction for string resources in onCreate and for the file path in dbFile.
     */
    private final Context ctx;
    /**
     * Settings cache keyed like the settings table. It also stores null for keys found missing, so
     * a repeated miss returns the default without a query. replaceWith clears it because its
     * contents belong to the old file.
     */
    private final HashMap<String, String> cache = new HashMap<>();
    /**
     * Source of digits for both member codes and trial codes.
     */
    private final SecureRandom rnd = new SecureRandom();

    /**
     * Private so instances only come from get. The file name here must match the one dbFile
     * resolves for backup and restore.
     */
    private Db(Context ctx) {
        super(ctx, "gympass.db", null, VERSION);
        this.ctx = ctx;
    }

    /**
     * Runs only when the file has no schema yet, inside the helper's own transaction. Later schema
     * changes must be mirrored both here and in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase d) {
        // The primary key on key is what lets put upsert with CONFLICT_REPLACE instead of adding
        // duplicate rows.
        d.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        // builtin and sort are read by deletePlan and by the ordering in plans. Seeded plans get
        // sort 1 to 3, and user plans get larger values from savePlan.
        d.execSQL("CREATE TABLE plans (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type TEXT NOT NULL, monthly_entries INTEGER NOT NULL, days_per_week INTEGER DEFAULT 0, rest_day INTEGER DEFAULT 0, rotation INTEGER DEFAULT 0, people INTEGER DEFAULT 1, price REAL DEFAULT 0, active INTEGER DEFAULT 1, builtin INTEGER DEFAULT 0, sort INTEGER DEFAULT 0, created_at INTEGER)");
        // code is UNIQUE across all rows, deleted ones included, which is why codeExists searches
        // without a deleted filter. Day columns are 10-character strings compared as text
        // elsewhere, so they only order correctly in one fixed year-first form, as the
        // substring(0, 8) + "01" month start assumes.
        d.execSQL("CREATE TABLE members (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, phone TEXT DEFAULT '', photo TEXT DEFAULT '', code TEXT NOT NULL UNIQUE, plan_id INTEGER, start_date TEXT, end_date TEXT, balance INTEGER DEFAULT 0, quota INTEGER DEFAULT 0, status TEXT DEFAULT 'active', lock_reason TEXT DEFAULT '', locked_at INTEGER DEFAULT 0, freeze_from TEXT DEFAULT '', freeze_until TEXT DEFAULT '', notes TEXT DEFAULT '', partner_name TEXT DEFAULT '', partner_phone TEXT DEFAULT '', partner_photo TEXT DEFAULT '', deleted INTEGER DEFAULT 0, created_at INTEGER, updated_at INTEGER)");
        // member_id stays 0 for trial entries, and partner_idx stays -1 unless recordAllowed is
        // given a partner slot. allowed and voided together decide which rows count as real visits
        // in the counting queries.
        d.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, member_id INTEGER DEFAULT 0, guest_id INTEGER DEFAULT 0, code TEXT DEFAULT '', ts INTEGER, day TEXT, type TEXT DEFAULT 'normal', allowed INTEGER DEFAULT 0, reason TEXT DEFAULT '', balance_after INTEGER DEFAULT 0, partner_idx INTEGER DEFAULT -1, voided INTEGER DEFAULT 0, void_reason TEXT DEFAULT '', note TEXT DEFAULT '')");
        d.execSQL("CREATE TABLE payments (id INTEGER PRIMARY KEY AUTOINCREMENT, member_id INTEGER, plan_id INTEGER, amount REAL DEFAULT 0, ts INTEGER, day TEXT, kind TEXT DEFAULT '', method TEXT DEFAULT '', period TEXT DEFAULT '', note TEXT DEFAULT '')");
        // kind separates member guests ('guest') from walk-in trials ('trial'). entry_id is filled
        // in after the matching entries row exists.
        d.execSQL("CREATE TABLE guests (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', phone TEXT DEFAULT '', ts INTEGER, day TEXT, price REAL DEFAULT 0, note TEXT DEFAULT '', entry_id INTEGER DEFAULT 0, member_id INTEGER DEFAULT 0, kind TEXT DEFAULT 'guest', code TEXT DEFAULT '')");
        // Shared with onUpgrade so fresh installs and upgraded files end up with the same wa_log
        // layout.
        createWaLog(d);
        // The indexes follow the common filters below: day for daily lists and ranges, (member_id,
        // day) for per-member checks, code for lookups at the door.
        d.execSQL("CREATE INDEX idx_entries_day ON entries(day)");
        d.execSQL("CREATE INDEX idx_entries_member ON entries(member_id, day)");
        d.execSQL("CREATE INDEX idx_members_code ON members(code)");
        d.execSQL("CREATE INDEX idx_payments_member ON payments(member_id)");
        d.execSQL("CREATE INDEX idx_payments_day ON payments(day)");
        d.execSQL("CREATE INDEX idx_guests_day ON guests(day)");
        d.execSQL("CREATE INDEX idx_guests_code ON guests(code)");

        // Yerleşik, silinemez planlar.
        seedPlan(d, ctx.getString(R.string.plan_normal), Models.T_NORMAL, 30, 0, false, false, 1, 1);
        // Arguments after the type are the monthly entry quota, days per week, rest-day flag,
        // rotation flag, people and sort. So this plan gets 16 entries with the rest-day rule, and
        // the next one gets rotation with two people.
        seedPlan(d, ctx.getString(R.string.plan_daily), Models.T_DAILY, 16, 0, true, false, 1, 2);
        seedPlan(d, ctx.getString(R.string.plan_pair), Models.T_PAIR, 30, 0, false, true, 2, 3);
    }

    /**
     * Writes one built-in plan. builtin=1 is what makes deletePlan refuse it, and price starts at
     * 0.
     */
    private void seedPlan(SQLiteDatabase d, String name, String type, int quota, int days,
                          boolean rest, boolean rot, int people, int sort) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("type", type);
        v.put("monthly_entries", quota);
        v.put("days_per_week", days);
        v.put("rest_day", rest ? 1 : 0);
        v.put("rotation", rot ? 1 : 0);
        v.put("people", people);
        v.put("price", 0);
        v.put("active", 1);
        v.put("builtin", 1);
        v.put("sort", sort);
        v.put("created_at", System.currentTimeMillis());
        d.insert("plans", null, v);
    }

    /**
     * The blocks add up: a version 1 file runs all three, and a version 3 file only creates
     * wa_log. Every statement is written to be harmless if its object already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        // Veri silinmez. Yeni sütunlar/tablolar eksikse eklenir.
        if (oldVersion < 2) {
            // IF NOT EXISTS because the index may already be present in a file whose recorded
            // version is old.
            d.execSQL("CREATE INDEX IF NOT EXISTS idx_payments_day ON payments(day)");
        }
        if (oldVersion < 3) {
            // Misafir/deneme kayıtları için yeni sütunlar.
            addColumnIfMissing(d, "guests", "member_id", "INTEGER DEFAULT 0");
            addColumnIfMissing(d, "guests", "kind", "TEXT DEFAULT 'guest'");
            addColumnIfMissing(d, "guests", "code", "TEXT DEFAULT ''");
            d.execSQL("CREATE INDEX IF NOT EXISTS idx_guests_day ON guests(day)");
            d.execSQL("CREATE INDEX IF NOT EXISTS idx_guests_code ON guests(code)");
        }
        // createWaLog uses IF NOT EXISTS throughout, so it is safe here as well as in onCreate.
        if (oldVersion < 4) createWaLog(d);
    }

    // --- WhatsApp gönderim günlüğü: kind + üye/misafir + ref başına gönderim zamanları.
    private static void createWaLog(SQLiteDatabase d) {
        // One row per send. Nothing here updates or deletes rows, so the table only grows and the
        // latest time is taken with MAX in waMap.
        d.execSQL("CREATE TABLE IF NOT EXISTS wa_log (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, member_id INTEGER DEFAULT 0, guest_id INTEGER DEFAULT 0, ref TEXT DEFAULT '', ts INTEGER, day TEXT)");
        // Column order matches waMap's WHERE kind plus its GROUP BY member_id, guest_id.
        d.execSQL("CREATE INDEX IF NOT EXISTS idx_wa_log_kind ON wa_log(kind, member_id, guest_id)");
    }

    /** member|guest|ref tek anahtarı. */
    public static String waKey(long memberId, long guestId, String ref) {
        // For example, waKey(5, 0, null) gives "5|0|", the same as ref "". That matches logWa
        // storing "" for a null ref, so keys built by callers and keys read back from wa_log
        // agree.
        return memberId + "|" + guestId + "|" + (ref == null ? "" : ref);
    }

    /**
     * Each call appends a row stamped with the current time and the business day from today(). It
     * never checks for an earlier send.
     */
    public synchronized void logWa(String kind, long memberId, long guestId, String ref) {
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("member_id", memberId);
        v.put("guest_id", guestId);
        v.put("ref", ref == null ? "" : ref);
        v.put("ts", System.currentTimeMillis());
        v.put("day", today());
        getWritableDatabase().insert("wa_log", null, v);
    }

    /** kind → (waKey → en son gönderim zamanı). */
    public synchronized HashMap<String, Long> waMap(String kind) {
        // Groups the rows of one kind by member, guest and ref, keeping the latest ts. For
        // example, rows for member 5 at ts 100 and 200 with empty ref give "5|0|" mapped to 200.
        HashMap<String, Long> m = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT member_id, guest_id, ref, MAX(ts) FROM wa_log WHERE kind=?"
                        + " GROUP BY member_id, guest_id, ref", new String[]{kind});
        try {
            while (c.moveToNext())
                m.put(waKey(c.getLong(0), c.getLong(1), c.getString(2)), c.getLong(3));
        } finally { c.close(); }
        return m;
    }

    private static void addColumnIfMissing(SQLiteDatabase d, String table, String col, String def) {
        Cursor c = d.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean exists = false;
        try {
            while (c.moveToNext())
                if (col.equals(c.getString(1))) { exists = true; break; }
        } finally { c.close(); }
        if (!exists) d.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col + " " + def);
    }

    // ------------- Ayarlar (önbelleğe alınmış) -------------

    public synchronized String get(String key, String def) {
        // containsKey rather than a null check, so a key cached as missing still counts as a hit
        // and returns def without touching the database.
        if (cache.containsKey(key)) {
            String v = cache.get(key);
            return v != null ? v : def;
        }
        // v stays null when no row matches, and that null is cached on purpose to skip the query
        // next time.
        String v = null;
        Cursor c = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key=?", new String[]{key});
        try {
            if (c.moveToFirst()) v = c.getString(0);
        } finally {
            c.close();
        }
        cache.put(key, v);
        return v != null ? v : def;
    }

    /**
     * The default goes through get as a string, so a missing key parses back to def. A stored
     * value that does not parse, such as "abc", also falls back to def.
     */
    public int getInt(String key, int def) {
        try { return Integer.parseInt(get(key, String.valueOf(def))); } catch (Exception e) { return def; }
    }

    public long getLong(String key, long def) {
        try { return Long.parseLong(get(key, String.valueOf(def))); } catch (Exception e) { return def; }
    }

    /**
     * Only the exact string "1" is true. Any other stored text reads as false, even when def is
     * true.
     */
    public boolean getBool(String key, boolean def) {
        return "1".equals(get(key, def ? "1" : "0"));
    }

    /**
     * The row is written first and the cache updated after. A null value is stored as NULL and
     * later reads of that key return the caller's default.
     */
    public synchronized void put(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        cache.put(key, value);
    }

    public void putInt(String key, int value) { put(key, String.valueOf(value)); }
    public void putLong(String key, long value) { put(key, String.valueOf(value)); }
    public void putBool(String key, boolean value) { put(key, value ? "1" : "0"); }

    /** Günün sınırı saati (örn. 4 → gece yarısında gün değişmesin). */
    public int startHour() {
        // Clamped to 0..12 whatever is stored: 20 becomes 12 and -3 becomes 0. A missing or
        // unparseable setting gives 4.
        int h = getInt("day_start_hour", 4);
        return Math.max(0, Math.min(12, h));
    }

    /**
     * The business-day string that wa_log rows and, through callers, most day-based queries use.
     * It passes the current time and the clamped start hour to Dates.businessDay.
     */
    public String today() {
        return Dates.businessDay(System.currentTimeMillis(), startHour());
    }

    // ------------- Planlar -------------

    private Models.Plan readPlan(Cursor c) {
        // Reads by position, so the order here must match PLAN_COLS exactly. Any column added to
        // one must be added to the other at the same index.
        Models.Plan p = new Models.Plan();
        p.id = c.getLong(0);
        p.name = c.getString(1);
        p.type = c.getString(2);
        p.monthlyEntries = c.getInt(3);
        p.daysPerWeek = c.getInt(4);
        p.restDay = c.getInt(5) == 1;
        p.rotation = c.getInt(6) == 1;
        p.people = c.getInt(7);
        p.price = c.getDouble(8);
        p.active = c.getInt(9) == 1;
        p.builtin = c.getInt(10) == 1;
        p.sort = c.getInt(11);
        p.createdAt = c.getLong(12);
        return p;
    }

    /**
     * Shared column list for every plan query so readPlan's indexes stay valid.
     */
    private static final String PLAN_COLS =
            "id,name,type,monthly_entries,days_per_week,rest_day,rotation,people,price,active,builtin,sort,created_at";

    /**
     * Ordered by sort, then id, so the three built-ins (sort 1..3) come before user plans, which
     * start at sort 100 or more.
     */
    public List<Models.Plan> plans(boolean activeOnly) {
        ArrayList<Models.Plan> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + PLAN_COLS + " FROM plans " + (activeOnly ? "WHERE active=1 " : "")
                        + "ORDER BY sort, id", null);
        try { while (c.moveToNext()) out.add(readPlan(c)); } finally { c.close(); }
        return out;
    }

    /**
     * Returns null when no plan has this id.
     */
    public Models.Plan plan(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + PLAN_COLS + " FROM plans WHERE id=?", new String[]{String.valueOf(id)});
        try { return c.moveToFirst() ? readPlan(c) : null; } finally { c.close(); }
    }

    /** Ekle/güncelle. */
    public long savePlan(Models.Plan p) {
        ContentValues v = new ContentValues();
        v.put("name", p.name);
        v.put("type", p.type);
        v.put("monthly_entries", p.monthlyEntries);
        v.put("days_per_week", p.daysPerWeek);
        v.put("rest_day", p.restDay ? 1 : 0);
        v.put("rotation", p.rotation ? 1 : 0);
        v.put("people", p.people);
        v.put("price", p.price);
        v.put("active", p.active ? 1 : 0);
        v.put("builtin", p.builtin ? 1 : 0);
        // An id of 0 means a new row. Its sort is the count of all plans plus 100, so with three
        // built-ins and one user plan the next gets 104. The update branch leaves sort and
        // created_at as they were.
        if (p.id == 0) {
            v.put("sort", plans(false).size() + 100);
            v.put("created_at", System.currentTimeMillis());
            // The new row id is written back into p, so a second save of the same object updates
            // instead of inserting.
            p.id = getWritableDatabase().insert("plans", null, v);
        } else {
            getWritableDatabase().update("plans", v, "id=?", new String[]{String.valueOf(p.id)});
        }
        return p.id;
    }

    /**
     * Counts only members not soft-deleted.
     */
    public int memberCountForPlan(long planId) {
        return scalar("SELECT COUNT(*) FROM members WHERE deleted=0 AND plan_id=" + planId);
    }

    /** Yerleşik planlar silinemez; kullanan üyesi olan plan da silinemez. */
    public boolean deletePlan(long id) {
        // A missing plan and a built-in plan both return false without changes.
        Models.Plan p = plan(id);
        if (p == null || p.builtin) return false;
        // Unlike memberCountForPlan, this count has no deleted filter, so even a soft-deleted
        // member that still references the plan blocks the delete.
        if (scalar("SELECT COUNT(*) FROM members WHERE plan_id=" + id) > 0) return false;
        getWritableDatabase().delete("plans", "id=?", new String[]{String.valueOf(id)});
        return true;
    }

    // ------------- Üyeler -------------

    private Models.Member readMember(Cursor c) {
        // Reads by position against MEM_COLS. Most text fields go through nz so later checks like
        // endDate.length() == 10 work on NULL columns, while name and code are read as stored.
        Models.Member m = new Models.Member();
        m.id = c.getLong(0);
        m.name = c.getString(1);
        m.phone = nz(c.getString(2));
        m.photo = nz(c.getString(3));
        m.code = c.getString(4);
        m.planId = c.getLong(5);
        m.startDate = nz(c.getString(6));
        m.endDate = nz(c.getString(7));
        m.balance = c.getInt(8);
        m.quota = c.getInt(9);
        m.status = nz(c.getString(10));
        m.lockReason = nz(c.getString(11));
        m.lockedAt = c.getLong(12);
        m.freezeFrom = nz(c.getString(13));
        m.freezeUntil = nz(c.getString(14));
        m.notes = nz(c.getString(15));
        m.partnerName = nz(c.getString(16));
        m.partnerPhone = nz(c.getString(17));
        m.partnerPhoto = nz(c.getString(18));
        m.deleted = c.getInt(19) == 1;
        m.createdAt = c.getLong(20);
        m.updatedAt = c.getLong(21);
        return m;
    }

    /**
     * Turns a NULL column into an empty string. Every length check on dates in this class relies
     * on it.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * The column order readMember depends on. Keep both in sync.
     */
    private static final String MEM_COLS =
            "id,name,phone,photo,code,plan_id,start_date,end_date,balance,quota,status,"
                    + "lock_reason,locked_at,freeze_from,freeze_until,notes,partner_name,"
                    + "partner_phone,partner_photo,deleted,created_at,updated_at";

    /**
     * Looks up by id without a deleted filter, so soft-deleted members are still returned here.
     */
    public Models.Member member(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + MEM_COLS + " FROM members WHERE id=?", new String[]{String.valueOf(id)});
        try { return c.moveToFirst() ? readMember(c) : null; } finally { c.close(); }
    }

    /**
     * Used for code lookups and skips soft-deleted rows. With the UNIQUE constraint, at most one
     * row can match.
     */
    public Models.Member memberByCode(String code) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + MEM_COLS + " FROM members WHERE code=? AND deleted=0", new String[]{code});
        try { return c.moveToFirst() ? readMember(c) : null; } finally { c.close(); }
    }

    /**
     * Searches all rows, deleted ones included, which matches the UNIQUE constraint on code, so a
     * soft-deleted member's code is never handed out again.
     */
    public boolean codeExists(String code) {
        return scalar("SELECT COUNT(*) FROM members WHERE code='" + code.replace("'", "") + "'") > 0;
    }

    /** 10 haneli, 0 ile başlamayan, benzersiz kod üretir. */
    public String newUniqueCode() {
        for (int i = 0; i < 50; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append(1 + rnd.nextInt(9)); // 1..9 ile başla
            for (int k = 0; k < 9; k++) sb.append(rnd.nextInt(10));
            String code = sb.toString();
            if (!codeExists(code)) return code;
        }
        // Used only after 50 taken codes in a row. It takes the first ten characters of
        // System.nanoTime() without checking them against existing codes.
        return String.valueOf(System.nanoTime()).substring(0, 10);
    }

    /**
     * Writes every editable column except created_at on update. updated_at is set to now on both
     * paths, but only createdAt and id are written back into m.
     */
    public long saveMember(Models.Member m) {
        ContentValues v = new ContentValues();
        v.put("name", m.name);
        v.put("phone", m.phone);
        v.put("photo", m.photo);
        v.put("code", m.code);
        v.put("plan_id", m.planId);
        v.put("start_date", m.startDate);
        v.put("end_date", m.endDate);
        v.put("balance", m.balance);
        v.put("quota", m.quota);
        v.put("status", m.status);
        v.put("lock_reason", m.lockReason);
        v.put("locked_at", m.lockedAt);
        v.put("freeze_from", m.freezeFrom);
        v.put("freeze_until", m.freezeUntil);
        v.put("notes", m.notes);
        v.put("partner_name", m.partnerName);
        v.put("partner_phone", m.partnerPhone);
        v.put("partner_photo", m.partnerPhoto);
        v.put("deleted", m.deleted ? 1 : 0);
        long now = System.currentTimeMillis();
        v.put("updated_at", now);
        if (m.id == 0) {
            v.put("created_at", now);
            m.createdAt = now;
            m.id = getWritableDatabase().insert("members", null, v);
        } else {
            getWritableDatabase().update("members", v, "id=?", new String[]{String.valueOf(m.id)});
        }
        return m.id;
    }

    /**
     * Keeps the row and its history. members, memberByCode, memberCountForPlan and guestJoined
     * skip it through deleted=0.
     */
    public void softDeleteMember(long id) {
        ContentValues v = new ContentValues();
        v.put("deleted", 1);
        v.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("members", v, "id=?", new String[]{String.valueOf(id)});
    }

    /** Üye listesi: metin araması + durum filtresi ("all", "soon" ya da etkin durum). */
    public List<Models.Member> members(String query, String statusFilter, String today) {
        ArrayList<Models.Member> out = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT " + MEM_COLS + " FROM members WHERE deleted=0");
        String[] args = null;
        // A null, empty or blank query adds no text condition and leaves args null. Otherwise
        // "ali" becomes "%ali%" and is matched against name, phone, code and partner name.
        if (query != null && query.trim().length() > 0) {
            String q = "%" + query.trim() + "%";
            sql.append(" AND (name LIKE ? OR phone LIKE ? OR code LIKE ? OR partner_name LIKE ?)");
            args = new String[]{q, q, q, q};
        }
        // COLLATE LOCALIZED is Android's collation for the device locale, so names sort the way
        // the user's language expects.
        sql.append(" ORDER BY name COLLATE LOCALIZED");
        Cursor c = getReadableDatabase().rawQuery(sql.toString(), args);
        try {
            while (c.moveToNext()) {
                Models.Member m = readMember(c);
                if (matchFilter(m, statusFilter, today)) out.add(m);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** "Yakında bitecekler": aktif ve bitişe ≤3 gün VEYA hak ≤3. */
    public static boolean isSoon(Models.Member m, String today) {
        // Only members whose effective status is active can be "soon". Frozen or otherwise blocked
        // members are never included, whatever their dates.
        if (!Models.ST_ACTIVE.equals(Rules.effectiveStatus(m, today))) return false;
        // Without a full 10-character end date, daysLeft is set to 99, so only a balance of 3 or
        // less can flag the member. An end date two days away gives 2, so the member is flagged.
        int daysLeft = m.endDate.length() == 10 ? Dates.daysLeft(today, m.endDate) : 99;
        return daysLeft <= 3 || m.balance <= 3;
    }

    /**
     * Null and "all" pass everything, and "soon" defers to isSoon. Any other value must equal an
     * effective status string exactly, so an unknown filter matches nobody.
     */
    private static boolean matchFilter(Models.Member m, String f, String today) {
        if (f == null || "all".equals(f)) return true;
        String st = Rules.effectiveStatus(m, today);
        if ("soon".equals(f)) return isSoon(m, today);
        return f.equals(st);
    }

    /** Aktif üye sayısı. */
    public int countActive(String today) {
        // Counts by loading the full active list through members with no query, so the result
        // always agrees with the active filter on the member list.
        int count = 0;
        for (Models.Member m : members(null, Models.ST_ACTIVE, today)) count++;
        return count;
    }

    // ------------- Geçişler -------------

    private Models.Entry readEntry(Cursor c) {
        // The first 14 columns are shared by all entry queries. A fifth-teenth column is only
        // present in the joined queries, which supply the member name.
        Models.Entry e = new Models.Entry();
        e.id = c.getLong(0);
        e.memberId = c.getLong(1);
        e.guestId = c.getLong(2);
        e.code = nz(c.getString(3));
        e.ts = c.getLong(4);
        e.day = nz(c.getString(5));
        e.type = nz(c.getString(6));
        e.allowed = c.getInt(7) == 1;
        e.reason = nz(c.getString(8));
        e.balanceAfter = c.getInt(9);
        e.partnerIdx = c.getInt(10);
        e.voided = c.getInt(11) == 1;
        e.voidReason = nz(c.getString(12));
        e.note = nz(c.getString(13));
        // The LEFT JOIN yields NULL for trial entries with member_id 0 or for missing members, so
        // memberName becomes "".
        if (c.getColumnCount() > 14) e.memberName = nz(c.getString(14));
        return e;
    }

    /**
     * Returns every row for the day, including denied and voided ones, newest first. Callers must
     * check allowed and voided themselves.
     */
    public List<Models.Entry> entriesForDay(String day) {
        ArrayList<Models.Entry> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT e.id,e.member_id,e.guest_id,e.code,e.ts,e.day,e.type,e.allowed,e.reason,"
                        + "e.balance_after,e.partner_idx,e.voided,e.void_reason,e.note,m.name "
                        + "FROM entries e LEFT JOIN members m ON m.id=e.member_id "
                        + "WHERE e.day=? ORDER BY e.ts DESC", new String[]{day});
        try { while (c.moveToNext()) out.add(readEntry(c)); } finally { c.close(); }
        return out;
    }

    /**
     * Only allowed rows, but voided ones are still included. limit is pasted in as a number, so it
     * must be positive to cap the list.
     */
    public List<Models.Entry> entriesForMember(long memberId, int limit) {
        ArrayList<Models.Entry> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT e.id,e.member_id,e.guest_id,e.code,e.ts,e.day,e.type,e.allowed,e.reason,"
                        + "e.balance_after,e.partner_idx,e.voided,e.void_reason,e.note,m.name "
                        + "FROM entries e LEFT JOIN members m ON m.id=e.member_id "
                        + "WHERE e.member_id=? AND e.allowed=1 ORDER BY e.ts DESC LIMIT " + limit,
                new String[]{String.valueOf(memberId)});
        try { while (c.moveToNext()) out.add(readEntry(c)); } finally { c.close(); }
        return out;
    }

    /**
     * Voided rows are excluded, so an undone entry drops out of today's count.
     */
    public int countAllowedToday(String today) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM entries WHERE day=? AND allowed=1 AND voided=0",
                new String[]{String.valueOf(today)});
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /**
     * Counts every denied row for the day. No voided filter is applied here.
     */
    public int countDeniedToday(String today) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM entries WHERE day=? AND allowed=0",
                new String[]{String.valueOf(today)});
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /** Üyenin o günkü ilk geçerli geçiş zamanı; yoksa 0. */
    public long todayEntryTs(long memberId, String today) {
        // MIN over zero rows still returns one row holding NULL, hence the isNull check that turns
        // "no visit today" into 0.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(ts) FROM entries WHERE member_id=? AND day=? AND allowed=1 AND voided=0",
                new String[]{String.valueOf(memberId), today});
        try {
            if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
            return 0L;
        } finally {
            c.close();
        }
    }

    /** Dinlenme günü denetimi: verilen günden önceki son geçerli geçiş günü. */
    public String lastEntryDayBefore(long memberId, String day) {
        // day<? is a text comparison, so it relies on the fixed-width day format. MAX over no rows
        // gives NULL, and that is returned as null.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT MAX(day) FROM entries WHERE member_id=? AND day<? AND allowed=1 AND voided=0",
                new String[]{String.valueOf(memberId), day});
        try {
            if (c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            return null;
        } finally {
            c.close();
        }
    }

    /** Başlangıç ≤ gün < bitiş aralığında geçiş yapılan gün sayısı. */
    public int daysUsedBetween(long memberId, String fromDay, String toDayExclusive) {
        // DISTINCT day counts one per day: two entries on day A and one on day B inside the range
        // give 2. The start day is included and toDayExclusive is not.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(DISTINCT day) FROM entries WHERE member_id=? AND day>=? AND day<? "
                        + "AND allowed=1 AND voided=0",
                new String[]{String.valueOf(memberId), fromDay, toDayExclusive});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Onaylı geçiş. Transaction içinde: bakiye düşer + geçiş kaydı yazılır.
     *  partnerIdx: pair planında 0/1, değilse -1. */
    public long recordAllowed(Models.Member m, long ts, String day, String type, int partnerIdx) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            // newBal is derived from the passed object, not the stored row, so m.balance must be
            // current when this is called. The object itself is not updated.
            int newBal = m.balance - 1;
            ContentValues u = new ContentValues();
            u.put("balance", newBal);
            u.put("updated_at", ts);
            d.update("members", u, "id=?", new String[]{String.valueOf(m.id)});

            ContentValues e = new ContentValues();
            e.put("member_id", m.id);
            e.put("code", m.code);
            e.put("ts", ts);
            e.put("day", day);
            e.put("type", type);
            e.put("allowed", 1);
            e.put("reason", Rules.OK);
            // balance_after keeps the balance as it stood right after this entry, for history
            // views.
            e.put("balance_after", newBal);
            e.put("partner_idx", partnerIdx);
            long id = d.insert("entries", null, e);
            // Marked successful only after both writes. If either throws, endTransaction rolls
            // back the balance change and the entry together.
            d.setTransactionSuccessful();
            return id;
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Logs a refusal only. The balance is untouched, so no transaction is needed, and the type is
     * fixed to E_NORMAL (recordDeniedTyped takes it as an argument).
     */
    public long recordDenied(long memberId, String code, long ts, String day, String reason) {
        ContentValues e = new ContentValues();
        e.put("member_id", memberId);
        e.put("code", code);
        e.put("ts", ts);
        e.put("day", day);
        e.put("type", Models.E_NORMAL);
        e.put("allowed", 0);
        e.put("reason", reason);
        return getWritableDatabase().insert("entries", null, e);
    }

    /** Yanlış dokunuşu geri al: geçişi geçersiz kılar ve üyenin bakiyesini
     *  bir artırır (tek transaction'da). */
    public void voidEntry(long entryId, long memberId, String reason) {
        // The void flag and the +1 balance commit together or not at all. memberId must be the
        // entry's member, since it is not read from the entry row.
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("voided", 1);
            v.put("void_reason", reason);
            // The voided=0 condition leaves an already-voided entry's reason unchanged, and its
            // entry is not given back a second time.
            if (d.update("entries", v, "id=? AND voided=0", new String[]{String.valueOf(entryId)}) > 0)
                d.execSQL("UPDATE members SET balance=balance+1, updated_at=? WHERE id=?",
                        new Object[]{System.currentTimeMillis(), memberId});
            // Reached even when no row was updated, so voiding a missing or already-voided entry
            // commits an empty transaction.
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Returns the first column of the first row as an int, or 0 when there is no row. The SQL runs
     * exactly as given, with no bound arguments.
     */
    public int scalar(String sql) {
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /**
     * Locale.US keeps '.' as the decimal point and ASCII digits whatever the device language.
     */
    public static String fmt(String f, Object... a) { return String.format(Locale.US, f, a); }

    // ------------- Ödemeler -------------

    public long addPayment(long memberId, long planId, double amount, String day,
                           String kind, String note) {
        // method and period are not set, so they keep their '' column defaults. A null note is
        // stored as "".
        ContentValues v = new ContentValues();
        v.put("member_id", memberId);
        v.put("plan_id", planId);
        v.put("amount", amount);
        v.put("ts", System.currentTimeMillis());
        v.put("day", day);
        v.put("kind", kind);
        v.put("note", note != null ? note : "");
        return getWritableDatabase().insert("payments", null, v);
    }

    /**
     * Sorted newest business day first, with id breaking ties within a day.
     */
    public List<Models.Payment> paymentsForMember(long memberId) {
        ArrayList<Models.Payment> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,member_id,plan_id,amount,ts,day,kind,method,period,note "
                        + "FROM payments WHERE member_id=? ORDER BY day DESC, id DESC",
                new String[]{String.valueOf(memberId)});
        try {
            while (c.moveToNext()) {
                Models.Payment p = new Models.Payment();
                p.id = c.getLong(0);
                p.memberId = c.getLong(1);
                p.planId = c.getLong(2);
                p.amount = c.getDouble(3);
                p.ts = c.getLong(4);
                p.day = nz(c.getString(5));
                p.kind = nz(c.getString(6));
                p.method = nz(c.getString(7));
                p.period = nz(c.getString(8));
                p.note = nz(c.getString(9));
                out.add(p);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /** Bu ayki gelir: day'i 'yyyy-MM-01' ile ayın son günü arasındaki ödemelerin toplamı. */
    public double incomeInMonth(String today) {
        // Builds the month start by keeping "yyyy-MM-" from today and appending "01". The end
        // comes from Dates.monthEnd, and both bounds are inclusive.
        String monthStart = today.substring(0, 8) + "01";
        String monthEnd = Dates.monthEnd(today);
        // Sums payments of all members. COALESCE turns an empty month into 0 instead of NULL.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(amount),0) FROM payments WHERE day>=? AND day<=?",
                new String[]{monthStart, monthEnd});
        try {
            return c.moveToFirst() ? c.getDouble(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Yenileme: plan/dönem/bakiye/kota atanır, dondurma alanları temizlenir,
     *  ödeme yazılır — tek transaction'da. */
    public void renewMember(Models.Member m, long planId, String startDate, String endDate,
                            int balance, int quota, double amount, String day,
                            String note) {
        // The member's new period and the renewal payment commit together, so a failure in either
        // leaves both as they were.
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            ContentValues u = new ContentValues();
            u.put("plan_id", planId);
            u.put("start_date", startDate);
            u.put("end_date", endDate);
            u.put("balance", balance);
            u.put("quota", quota);
            // Renewing clears any freeze, so resumeMember has nothing left to undo afterwards.
            u.put("freeze_from", "");
            u.put("freeze_until", "");
            u.put("updated_at", System.currentTimeMillis());
            d.update("members", u, "id=?", new String[]{String.valueOf(m.id)});

            ContentValues p = new ContentValues();
            p.put("member_id", m.id);
            p.put("plan_id", planId);
            p.put("amount", amount);
            p.put("ts", System.currentTimeMillis());
            p.put("day", day);
            p.put("kind", "renew");
            // period keeps the renewed range as "start|end" on the payment row.
            p.put("period", startDate + "|" + endDate);
            p.put("note", note != null ? note : "");
            d.insert("payments", null, p);
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /** Dondurma: bitiş tarihi dondurulan gün kadar uzar. */
    public void freezeMember(Models.Member m, String fromDay, String untilDay) {
        // The +1 counts both ends, so a from/until pair that daysLeft reports as 4 apart extends
        // the end date by 5 days.
        int days = Dates.daysLeft(fromDay, untilDay) + 1; // iki gün dahil
        ContentValues u = new ContentValues();
        u.put("freeze_from", fromDay);
        u.put("freeze_until", untilDay);
        // The end date moves only when it is a full 10-character date and the span is positive.
        // The freeze fields are written either way.
        if (m.endDate.length() == 10 && days > 0)
            u.put("end_date", Dates.addDays(m.endDate, days));
        u.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("members", u, "id=?", new String[]{String.valueOf(m.id)});
    }

    /** Devam et: kullanılmayan dondurma günleri bitişten düşülür, dondurma alanları temizlenir. */
    public void resumeMember(Models.Member m, String today) {
        ContentValues u = new ContentValues();
        // Only when the freeze has a full end date, the member has a full end date and today has
        // not passed freezeUntil. Otherwise only the freeze fields are cleared.
        if (m.freezeUntil.length() == 10 && m.endDate.length() == 10
                && today.compareTo(m.freezeUntil) <= 0) {
            // Days from today through freezeUntil, both included. With until 2 days after today,
            // unused is 3 and the end date moves back 3 days.
            int unused = Dates.daysLeft(today, m.freezeUntil) + 1;
            // If the freeze had not started yet, the whole span is taken back, undoing exactly
            // what freezeMember added.
            if (m.freezeFrom.length() == 10 && today.compareTo(m.freezeFrom) < 0)
                unused = Dates.daysLeft(m.freezeFrom, m.freezeUntil) + 1;
            if (unused > 0) u.put("end_date", Dates.addDays(m.endDate, -unused));
        }
        u.put("freeze_from", "");
        u.put("freeze_until", "");
        u.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().update("members", u, "id=?", new String[]{String.valueOf(m.id)});
    }

    /**
     * Returns the member's own start and end when both are full dates. For a missing member or
     * incomplete dates it returns today's calendar month, first day to Dates.monthEnd.
     */
    private String[] periodOf(long memberId, String today) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT start_date, end_date FROM members WHERE id=?",
                new String[]{String.valueOf(memberId)});
        try {
            if (c.moveToFirst()) {
                String s = nz(c.getString(0));
                String ed = nz(c.getString(1));
                if (s.length() == 10 && ed.length() == 10) return new String[]{s, ed};
            }
        } finally {
            c.close();
        }
        return new String[]{today.substring(0, 8) + "01", Dates.monthEnd(today)};
    }

    /** Bu dönemde kullanılan manuel giriş sayısı. */
    public int manualCountInMonth(long memberId, String today) {
        String[] p = periodOf(memberId, today);
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM entries WHERE member_id=? AND type='manual' AND allowed=1 "
                        + "AND voided=0 AND day>=? AND day<=?",
                new String[]{String.valueOf(memberId), p[0], p[1]});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Same as recordDenied except the caller chooses the entry type. The balance is not changed.
     */
    public long recordDeniedTyped(long memberId, String code, long ts, String day,
                                  String reason, String type) {
        ContentValues e = new ContentValues();
        e.put("member_id", memberId);
        e.put("code", code);
        e.put("ts", ts);
        e.put("day", day);
        e.put("type", type);
        e.put("allowed", 0);
        e.put("reason", reason);
        return getWritableDatabase().insert("entries", null, e);
    }

    // ------------- Misafirler -------------

    private Models.Guest readGuest(Cursor c) {
        // Reads by position against GUEST_COLS.
        Models.Guest g = new Models.Guest();
        g.id = c.getLong(0);
        g.name = nz(c.getString(1));
        g.phone = nz(c.getString(2));
        g.ts = c.getLong(3);
        g.day = nz(c.getString(4));
        g.price = c.getDouble(5);
        g.note = nz(c.getString(6));
        g.entryId = c.getLong(7);
        g.memberId = c.getLong(8);
        g.kind = nz(c.getString(9));
        g.code = nz(c.getString(10));
        return g;
    }

    private static final String GUEST_COLS =
            "id,name,phone,ts,day,price,note,entry_id,member_id,kind,code";

    /** Üyenin dönem içindeki misafir girişi sayısı. */
    public int guestsThisMonth(long memberId, String today) {
        String[] p = periodOf(memberId, today);
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM guests WHERE member_id=? AND kind='guest' AND day>=? AND day<=?",
                new String[]{String.valueOf(memberId), p[0], p[1]});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Üyenin misafir girişi: üyenin bakiyesinden bir hak düşer, misafir ve geçiş
     *  kaydı tek transaction'da yazılır, entry_id bağlanır. Dönüş: guests.id. */
    public long addGuestEntry(Models.Member m, String name, String phone, long ts, String day) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            // newBal is computed from the object for balance_after, while the SQL below decrements
            // the stored balance. The two agree only when m.balance matches the row.
            int newBal = m.balance - 1;
            d.execSQL("UPDATE members SET balance=balance-1, updated_at=? WHERE id=?",
                    new Object[]{ts, m.id});

            ContentValues g = new ContentValues();
            g.put("name", name);
            g.put("phone", phone);
            g.put("ts", ts);
            g.put("day", day);
            g.put("member_id", m.id);
            g.put("kind", Models.E_GUEST);
            // The guest row is inserted first because its id is needed for entries.guest_id, and
            // the entry id then has to go back onto the guest row.
            long guestId = d.insert("guests", null, g);

            ContentValues e = new ContentValues();
            e.put("member_id", m.id);
            e.put("guest_id", guestId);
            e.put("code", m.code);
            e.put("ts", ts);
            e.put("day", day);
            e.put("type", Models.E_GUEST);
            e.put("allowed", 1);
            e.put("reason", Rules.OK);
            e.put("balance_after", newBal);
            e.put("note", name);
            long entryId = d.insert("entries", null, e);
            // Links the pair both ways: guests.entry_id points at the entry and entries.guest_id
            // points at the guest.
            d.execSQL("UPDATE guests SET entry_id=? WHERE id=?",
                    new Object[]{entryId, guestId});

            d.setTransactionSuccessful();
            return guestId;
        } finally {
            d.endTransaction();
        }
    }

    // ------------- Deneme girişleri -------------

    /** 0 ile başlayan 10 haneli, benzersiz deneme kodu. */
    public String newTrialCode() {
        // A leading 0 keeps trial codes apart from member codes, which start with 1..9. Uniqueness
        // is checked only against trial rows through trialByCode.
        for (int i = 0; i < 50; i++) {
            StringBuilder sb = new StringBuilder("0"); // üye kodlarından ayırt için 0 ile
            for (int k = 0; k < 9; k++) sb.append(rnd.nextInt(10));
            if (trialByCode(sb.toString()) == null) return sb.toString();
        }
        // After 50 taken codes in a row, falls back to "0" plus nine characters of
        // System.nanoTime(), with no further check.
        return "0" + String.valueOf(System.nanoTime()).substring(0, 9);
    }

    /** Deneme kaydı oluşturur (henüz geçiş yok) ve kaydı döndürür. */
    public Models.Guest createTrial(String name, String phone, String day) {
        // Creates the trial with no entry yet: entry_id keeps its 0 default until recordTrialEntry
        // links one. The row is read back through guest so the caller gets its stored values.
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("phone", phone);
        v.put("ts", System.currentTimeMillis());
        v.put("day", day);
        v.put("kind", "trial");
        v.put("code", newTrialCode());
        long id = getWritableDatabase().insert("guests", null, v);
        return guest(id);
    }

    public Models.Guest guest(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + GUEST_COLS + " FROM guests WHERE id=?",
                new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? readGuest(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * An empty or null code returns null without a query. kind='trial' also keeps member guest
     * rows, whose code is '', from ever matching.
     */
    public Models.Guest trialByCode(String code) {
        if (code == null || code.length() == 0) return null;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + GUEST_COLS + " FROM guests WHERE kind='trial' AND code=?",
                new String[]{code});
        try {
            return c.moveToFirst() ? readGuest(c) : null;
        } finally {
            c.close();
        }
    }

    /** Bir geçişin zamanı. Yoksa 0. */
    public long entryTs(long entryId) {
        // Returns 0 when no entry has this id.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts FROM entries WHERE id=?", new String[]{String.valueOf(entryId)});
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Deneme geçişini yazar ve deneme kaydına bağlar. Dönüş: entries.id. */
    public long recordTrialEntry(Models.Guest g, long ts, String day) {
        // member_id 0 keeps trial visits out of lastVisitByMember and gives them no member name in
        // joined lists. No balance is touched, and the type is the same E_GUEST that member guests
        // use.
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransaction();
        try {
            ContentValues e = new ContentValues();
            e.put("member_id", 0);
            e.put("guest_id", g.id);
            e.put("code", g.code);
            e.put("ts", ts);
            e.put("day", day);
            e.put("type", Models.E_GUEST);
            e.put("allowed", 1);
            e.put("reason", Rules.OK);
            e.put("note", g.name);
            long entryId = d.insert("entries", null, e);
            d.execSQL("UPDATE guests SET entry_id=? WHERE id=?",
                    new Object[]{entryId, g.id});
            d.setTransactionSuccessful();
            return entryId;
        } finally {
            d.endTransaction();
        }
    }

    /** Ay içindeki tüm misafir ve deneme kayıtları. */
    public List<Models.Guest> guestsInMonth(String today) {
        // Uses today's calendar month, not a member period, and returns both guest and trial rows,
        // newest first.
        ArrayList<Models.Guest> out = new ArrayList<>();
        String[] p = new String[]{today.substring(0, 8) + "01", Dates.monthEnd(today)};
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT " + GUEST_COLS + " FROM guests WHERE day>=? AND day<=? ORDER BY ts DESC", p);
        try {
            while (c.moveToNext()) out.add(readGuest(c));
        } finally {
            c.close();
        }
        return out;
    }

    /** Bu misafir sonradan üye oldu mu? (telefon eşleşmesiyle) */
    public boolean guestJoined(Models.Guest g) {
        // Phones are compared by their last nine digits. Fewer than six digits is treated as too
        // little to match and returns false.
        String key = phoneKey(g.phone);
        if (key.length() < 6) return false;
        // Normalization happens in Java, so every non-deleted member row is scanned and matched on
        // either the main phone or the partner phone.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT phone, partner_phone, created_at FROM members WHERE deleted=0", null);
        try {
            while (c.moveToNext()) {
                // Members created before the guest row's timestamp are skipped, so an existing
                // member sharing the number does not count as a conversion.
                if (c.getLong(2) < g.ts) continue; // denemeden önceki üyelikler sayılmaz
                if (key.equals(phoneKey(c.getString(0))) || key.equals(phoneKey(c.getString(1))))
                    return true;
            }
            return false;
        } finally {
            c.close();
        }
    }

    /** Son 9 hane (ülke kodu/boşluk farklarına dayanıklı eşleme). */
    public static String phoneKey(String phone) {
        // Keeps digits only, then the last nine. For example, "12 345 678 901" becomes
        // "12345678901" and then "345678901". Null gives "".
        if (phone == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++)
            if (Character.isDigit(phone.charAt(i))) sb.append(phone.charAt(i));
        String s = sb.toString();
        return s.length() > 9 ? s.substring(s.length() - 9) : s;
    }

    /**
     * Returns "" both for a missing member and for a NULL name.
     */
    public String memberNameById(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT name FROM members WHERE id=?", new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? nz(c.getString(0)) : "";
        } finally {
            c.close();
        }
    }

    // ------------- Grafikler için toplu tarama -------------

    /** fromDay'den bu yana tüm geçerli geçişlerin {ts, epochDay} çiftleri. */
    public List<long[]> entryTimesSince(String fromDay) {
        // Each element is {ts, Dates.epochDay(day)}. Rows come back in no particular order, and
        // denied or voided entries are left out.
        ArrayList<long[]> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts, day FROM entries WHERE allowed=1 AND voided=0 AND day>=?",
                new String[]{fromDay});
        try {
            while (c.moveToNext())
                out.add(new long[]{c.getLong(0), Dates.epochDay(c.getString(1))});
        } finally {
            c.close();
        }
        return out;
    }

    /** member_id → son geldiği gün. */
    public HashMap<Long, String> lastVisitByMember() {
        // member_id>0 drops trial entries. Each value is the member's latest valid business day as
        // a text MAX.
        HashMap<Long, String> out = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT member_id, MAX(day) FROM entries WHERE allowed=1 AND voided=0 "
                        + "AND member_id>0 GROUP BY member_id", null);
        try {
            while (c.moveToNext()) out.put(c.getLong(0), c.getString(1));
        } finally {
            c.close();
        }
        return out;
    }

    /** fromDay'den başlayan günlerdeki geçerli geçiş sayıları.
     *  Yalnızca dolu günler döner. */
    public HashMap<String, Integer> attendanceSince(String fromDay) {
        // A day with no valid entries has no key, so get returns null for it and callers must
        // treat that as zero.
        HashMap<String, Integer> out = new HashMap<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT day, COUNT(*) FROM entries WHERE allowed=1 AND voided=0 AND day>=? "
                        + "GROUP BY day", new String[]{fromDay});
        try {
            while (c.moveToNext()) out.put(c.getString(0), c.getInt(1));
        } finally {
            c.close();
        }
        return out;
    }

    // ------------- Veritabanı dosyası (yedek/geri yükleme) -------------

    public File dbFile() { return ctx.getDatabasePath("gympass.db"); }

    /** Yedek öncesi tüm WAL içeriğini ana dosyaya alır (açık bağlantı kalır). */
    public synchronized void checkpoint() {
        // Runs a FULL WAL checkpoint on the open connection.
        try {
            Cursor c = getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            c.moveToFirst();
            // Any failure is ignored and the method returns normally.
            c.close();
        } catch (Throwable ignored) {}
    }

    /** Veritabanında başvurulan tüm fotoğraf dosyaları (üye fotoğrafları + logo). */
    public synchronized List<String> photoPaths() {
        // Collects paths from all member rows, soft-deleted ones included, skipping empty values
        // and duplicates so each file is listed once.
        ArrayList<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT photo, partner_photo FROM members", null);
        try {
            while (c.moveToNext())
                for (int i = 0; i < 2; i++) {
                    String p = c.getString(i);
                    if (p != null && p.length() > 0 && !out.contains(p)) out.add(p);
                }
        } finally {
            c.close();
        }
        // The logo path lives in settings under gym_logo rather than in a table column, so it is
        // added separately.
        String logo = get("gym_logo", "");
        if (logo.length() > 0 && !out.contains(logo)) out.add(logo);
        return out;
    }

    /** Geri yükleme: bağlantıyı kapatır, veritabanı dosyasını verilen dosyayla değiştirir.
     *  Başarısızsa eski veritabanı geri alınır ve istisna atılır. */
    public synchronized void replaceWith(File source) throws IOException {
        // Closes the helper's connection first so the file can be renamed and overwritten. The
        // settings cache is cleared because its values belong to the file being replaced.
        close();
        cache.clear();
        File db = dbFile();
        // A leftover .bak from an earlier run is removed so the rename below can succeed.
        File bak = new File(db.getPath() + ".bak");
        if (bak.exists()) bak.delete();
        // hadOld is true only when an existing file was actually moved aside. That decides whether
        // the catch block has anything to restore.
        boolean hadOld = db.exists() && db.renameTo(bak);
        // If the old file is still there after a failed rename, nothing has been touched yet, so
        // the method stops before overwriting it.
        if (db.exists() && !hadOld) throw new IOException("rename failed");
        // WAL, shared-memory and journal files belong to the old database. Leaving them would let
        // SQLite apply them to the copied file.
        new File(db.getPath() + "-wal").delete();
        new File(db.getPath() + "-shm").delete();
        new File(db.getPath() + "-journal").delete();
        try {
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(db)) {
                // Copies in 64 KiB chunks until read returns no more bytes, then syncs the
                // descriptor so the data is on disk before the file is opened.
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.getFD().sync();
            }
            // Opening through the helper also runs onUpgrade when the copied file has an older
            // version. An unreadable file or a failed upgrade lands in the catch block.
            getWritableDatabase().getVersion(); // açılabiliyor mu sınaması
        } catch (Throwable t) {
            // Closes whatever opened, removes the partial copy and renames the backup back into
            // place when there was one. The original cause is not attached to the IOException
            // thrown.
            close();
            cache.clear();
            db.delete();
            if (hadOld) bak.renameTo(db);
            throw new IOException("replace failed");
        }
        // The .bak is deleted only after the new file opened successfully.
        bak.delete();
    }
}
