package com.ralvinix.gympass;

import android.app.Activity;
import android.content.Context;

/** Printer settings kept in Db: the chosen printer, the paper width, the density and auto-cut. */
public final class PrintCfg {

    private PrintCfg() {}

    private static final int[] PAPER_MM = {58, 80};
    private static final int[] DENSITY_NAMES = {R.string.dens_light, R.string.dens_normal,
            R.string.dens_dark, R.string.dens_darker};

    public static boolean hasPrinter(Db db) { return addr(db).length() > 0; }

    public static String addr(Db db) { return db.get("printer_addr", ""); }

    public static String name(Db db) { return db.get("printer_name", ""); }

    /** "classic" (Bluetooth SPP) or "ble". */
    public static String kind(Db db) { return db.get("printer_kind", "classic"); }

    public static void save(Db db, String addr, String name, String kind) {
        db.put("printer_addr", addr);
        db.put("printer_name", name);
        db.put("printer_kind", kind);
    }

    public static void forget(Db db) { save(db, "", "", "classic"); }

    public static int paperMm(Db db) { return db.getInt("paper_mm", 58) == 80 ? 80 : 58; }

    /** Print width in dots: 384 on 58 mm paper, 576 on 80 mm. */
    public static int dots(Db db) { return paperMm(db) == 80 ? 576 : 384; }

    /** 0 to 3, light to darker. */
    public static int density(Db db) { return Math.max(0, Math.min(3, db.getInt("print_density", 1))); }

    public static String densityName(Context c, int density) { return c.getString(DENSITY_NAMES[density]); }

    public static boolean cut(Db db) { return db.getBool("print_cut", true); }

    public static void choosePaper(Activity a, final Runnable done) {
        final Db db = Db.get(a);
        String[] names = new String[PAPER_MM.length];
        for (int i = 0; i < names.length; i++) names[i] = a.getString(R.string.paper_fmt, PAPER_MM[i]);
        Ui.choose(a, a.getString(R.string.paper_width), names, paperMm(db) == 80 ? 1 : 0, new Ui.IntCb() {
            public void on(int i) { db.putInt("paper_mm", PAPER_MM[i]); done.run(); }
        });
    }

    public static void chooseDensity(Activity a, final Runnable done) {
        final Db db = Db.get(a);
        String[] names = new String[DENSITY_NAMES.length];
        for (int i = 0; i < names.length; i++) names[i] = densityName(a, i);
        Ui.choose(a, a.getString(R.string.print_density), names, density(db), new Ui.IntCb() {
            public void on(int i) { db.putInt("print_density", i); done.run(); }
        });
    }
}
