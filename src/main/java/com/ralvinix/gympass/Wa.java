package com.ralvinix.gympass;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** WhatsApp helpers: phone normalization, template filling, opening wa.me, the editable message
 *  prompt, and sent-log labels. **/
public final class Wa {
    private Wa() {}

    /** Digits only, without the '+': '00' prefix stripped, an explicit '+' number kept as is, a local
     *  leading 0 swapped for the gym's country code (if set), else the bare digits as entered. **/
    public static String intl(Db db, String phone) {
        StringBuilder d = new StringBuilder();
        // Every non-digit is dropped, including '+', spaces and dashes, e.g. "00 44-123" →
        // "0044123" → "44123".
        for (int k = 0; k < phone.length(); k++) if (Character.isDigit(phone.charAt(k))) d.append(phone.charAt(k));
        String num = d.toString();
        // The stored code is reduced to digits, so "+44" is used as "44".
        String cc = db.get("country_code", "").replaceAll("[^0-9]", "");
        // The 00 check runs before the '+' check.
        if (num.startsWith("00")) return num.substring(2);
        // num has already lost the '+', so the trimmed raw input is tested instead.
        if (phone.trim().startsWith("+")) return num;
        // Exactly one leading zero is swapped, e.g. "0123" with code 44 → "44123".
        if (num.startsWith("0") && cc.length() > 0) return cc + num.substring(1);
        return num;
    }

    public static String template(Db db, String key, String fallback) {
        String t = db.get(key, "");
        // An empty stored template counts as unset, so saving an empty text brings the fallback
        // back.
        return t.length() > 0 ? t : fallback;
    }

    /** Fill the {name}/{gym}/{date} placeholders. Date arrives pre-formatted (callers format it). **/
    public static String fill(String tpl, String name, String gym, String date) {
        return tpl.replace("{name}", name).replace("{gym}", gym).replace("{date}", date);
    }

    /** Open the editable confirm prompt and, on confirm, log the send (kind, subject) and hand the
     *  (possibly edited) text to wa.me. **/
    public static void send(final MainActivity a, final String phone, String msg,
            final String kind, final long memberId, final long guestId, final String reminderKey) {
        Ui.prompt(a, a.getString(R.string.wa_edit_title), "", msg,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                new Ui.StrCb() { public void on(String edited) {
                    // The send is logged before wa.me opens, whether or not opening later
                    // succeeds.
                    try { a.db.logWa(kind, memberId, guestId, reminderKey); } catch (Throwable t) {} // a log failure must never block the send
                    open(a, phone, edited);
                    a.refreshTop();
        }});
    }

    /** The "sent" label under a reminder/invite button: today's time, or the day it was sent. **/
    public static String sentLabel(MainActivity a, long ts) {
        String day = Dates.fmtDay(ts);
        // 24-hour time, formatted in the English locale.
        String when = day.equals(a.db.today())
                ? a.getString(R.string.wa_today) + " " + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(ts))
                : Dates.show(day);
        return a.getString(R.string.wa_sent_fmt, when);
    }

    /** Open wa.me with a prefilled text: the WhatsApp app if installed (falls back to the browser). **/
    public static void open(final MainActivity a, String phone, String msg) {
        try {
            String digits = Wa.intl(a.db, phone);
            // URLEncoder uses form encoding, so a space becomes '+'.
            Uri uri = Uri.parse("https://wa.me/" + digits + "?text=" + URLEncoder.encode(msg, "UTF-8"));
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // With the package forced, startActivity throws if WhatsApp is missing; the retry
            // clears the package so any handler, e.g. a browser, can open it.
            try { it.setPackage("com.whatsapp"); a.startActivity(it); }
            catch (Throwable t) { it.setPackage(null); a.startActivity(it); } // no WhatsApp → browser
        } catch (Throwable t) { a.toast(a.getString(R.string.wa_failed)); }
    }

    /** The shared template editor (reminder or invite): label + hint = the available placeholders. **/
    public static void editTemplate(final MainActivity a, final String key, String fallback, final Runnable after) {
        // The current text is prefilled, which is the fallback when nothing is saved; `after` runs
        // only on confirm and may be null.
        Ui.prompt(a, a.getString(R.string.wa_template_title), a.getString(R.string.wa_template_hint),
                template(a.db, key, fallback), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                new Ui.StrCb() { public void on(String s) { a.db.put(key, s); if (after != null) after.run(); }});
    }
}
