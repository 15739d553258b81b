/*
 * Keeps the language code read by init, defaulting to ar; rtl reports true only for ar.
 */
package com.ralvinix.gympass;

public final class Lang {

    private static String code = "ar";

    private Lang() {}

    public static void init(Db db) {
        code = db.get("lang", "ar");
    }

    public static boolean rtl() {
        return "ar".equals(code);
    }
}
