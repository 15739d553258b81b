package com.ralvinix.gympass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilitarios de data: datas em texto ISO (yyyy-MM-dd), aritmetica feita em UTC.
 */
public final class Dates {
    private Dates() {}

    /** Local -> dia do turno, com a borda aplicada (00:30 com corte 06:00 = dia anterior). */
    public static String businessDay(long epochMillis, int cutoffHour) {
        // Subtracting the cutoff moves early-morning times to the previous day, e.g. cutoff 6
        // turns 00:30 into 18:30 of the day before. Formatting uses the default time zone, not
        // UTC.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochMillis - cutoffHour * 3_600_000L));
    }

    public static String fmtDay(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(epochMillis));
    }

    public static String fmtTime(long epochMillis) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(epochMillis));
    }

    public static String show(String iso) {
        // Any input that is not exactly 10 characters yields "".
        if (iso == null || iso.length() != 10) return "";
        return iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4);
    }

    private static Calendar utc(String iso) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // Clearing zeroes the time fields, so epochDay divides an exact multiple of a day.
        c.clear();
        c.set(Integer.parseInt(iso.substring(0, 4)),
              Integer.parseInt(iso.substring(5, 7)) - 1,
              Integer.parseInt(iso.substring(8, 10)));
        return c;
    }

    private static String out(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Dias desde a epoca ate a data ISO, contados a partir da meia-noite UTC. */
    public static long epochDay(String iso) {
        return utc(iso).getTimeInMillis() / 86_400_000L;
    }

    /** n dias depois (n pode ser negativo). */
    public static String addDays(String iso, int n) {
        Calendar c = utc(iso);
        c.add(Calendar.DAY_OF_MONTH, n);
        return out(c);
    }

    /** Ultimo dia do mes da data ISO. */
    public static String monthEnd(String iso) {
        Calendar c = utc(iso);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return out(c);
    }

    /** Ultimo dia do periodo SEMANTICO de um inicio mensal: (dia-1 do mes seguinte). */
    public static String periodEnd(String iso) {
        Calendar c = utc(iso);
        // Month addition clamps to the month's length: 2024-01-31 gives 2024-02-29, then
        // 2024-02-28; 2024-01-15 gives 2024-02-14.
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return out(c);
    }

    public static int dayOfMonth(String iso) {
        return Integer.parseInt(iso.substring(8, 10));
    }

    /** Dias de today ate end (end - today). */
    public static int daysLeft(String today, String end) {
        // Negative when end is before today.
        return (int) (epochDay(end) - epochDay(today));
    }

    /**
     * Inicio da semana que contem a data. weekStart segue Calendar.DAY_OF_WEEK
     * (1=domingo..7=sabado).
     */
    public static String weekStart(String iso, int weekStart) {
        Calendar c = utc(iso);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // E.g. weekStart 2 (Monday) on a Sunday (dow 1): (1-2+7)%7 = 6 days back.
        c.add(Calendar.DAY_OF_MONTH, -((dow - weekStart + 7) % 7));
        return out(c);
    }
}
