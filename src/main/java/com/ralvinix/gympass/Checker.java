/*
 * Decides and records gym entries for a scanned or typed code, a trial guest, or a member picked
 * by hand. check matches the code to a member first and to a trial guest only when no member
 * matches, while checkManual applies the same Rules.evaluate plus a monthly cap on manual entries.
 * Every path writes an allowed or denied entry through Db and then calls touchSeen, which keeps
 * last_seen_ts as a high-water mark that clockWarn compares against to flag a clock set back more
 * than two minutes.
 */
package com.ralvinix.gympass;

//نقطة قرار الدخول: عضو بالكود أو يدوياً، أو زائر تجريبي، مع تنبيه رجوع الساعة.
public final class Checker {
    private Checker() {}

    //تنبيه إذا رجعت الساعة أكثر من دقيقتين عن آخر زمن مسجَّل
    public static boolean clockWarn(Db db, long now) {
        long last = db.getLong("last_seen_ts", 0);
        // Example: last = 1,000,000 and now = 870,000 is below 880,000, so the warning fires; with
        // no stored value (0) it never fires.
        return last > 0 && now < last - 120000L;
    }

    public static void touchSeen(Db db, long now) {
        // The mark only moves forward and is frozen while a warning stands, so the warning
        // persists until ackClock.
        if (now > db.getLong("last_seen_ts", 0) && !clockWarn(db, now))
            db.putLong("last_seen_ts", now);
    }

    //تأكيد الساعة الحالية بعد تنبيه الرجوع
    public static void ackClock(Db db) {
        // Overwrites the mark even when it moves it backward, which clears a standing warning.
        db.putLong("last_seen_ts", System.currentTimeMillis());
    }

    //قرار الدخول لكود بار/رقم بطاقة (عضو كان أو زائر تجريبي) وتسجيله
    public static Rules.Verdict check(Db db, String code, long now) {
        // A null or blank code skips both lookups, so Rules.evaluate receives no member and a
        // denial is stored with member id 0.
        String raw = code == null ? "" : code.trim();
        String busDay = Dates.businessDay(now, db.startHour());
        boolean clockWarn = clockWarn(db, now);

        Models.Member m = raw.length() == 0 ? null : db.memberByCode(raw);
        if (m == null && !raw.isEmpty()) {
            Models.Guest g = db.trialByCode(raw);
            if (g != null) return checkTrial(db, g, raw, now, busDay, clockWarn);
        }

        Models.Plan p = m == null ? null : db.plan(m.planId);
        long todayTaken = 0;
        String lastDay = null;
        int weekUsed = 0;
        if (m != null) {
            todayTaken = db.todayEntryTs(m.id, busDay);
            lastDay = db.lastEntryDayBefore(m.id, busDay);
            // The week's first day comes from the week_start setting, 7 by default, and feeds the
            // weekly count of used days.
            int ws = db.getInt("week_start", 7);
            String weekStart = Dates.weekStart(busDay, ws);
            weekUsed = db.daysUsedBetween(m.id, weekStart, busDay);
        }
        Rules.Verdict v = Rules.evaluate(m, p, busDay, todayTaken, lastDay, weekUsed);
        v.code = raw;
        v.clockWarn = clockWarn;

        if (v.allowed) {
            v.entryId = db.recordAllowed(m, now, busDay, Models.E_NORMAL, v.partnerIdx);
        } else {
            v.entryId = db.recordDenied(m == null ? 0 : m.id, raw, now, busDay, v.reason);
        }
        touchSeen(db, now);
        return v;
    }

    //دخول الزائر التجريبي: مرة واحدة في يومه فقط
    private static Rules.Verdict checkTrial(Db db, Models.Guest g, String code, long now,
                                            String busDay, boolean clockWarn) {
        Rules.Verdict v = new Rules.Verdict();
        v.trial = true;
        v.guestName = g.name;
        v.code = code;
        v.clockWarn = clockWarn;
        // A trial pass is valid only on the business day stored with the guest, and a non-zero
        // entryId means it was already used.
        if (!g.day.equals(busDay)) {
            v.reason = Rules.TRIAL_EXPIRED;
        } else if (g.entryId > 0) {
            v.reason = Rules.ALREADY_TODAY;
            v.existingTs = db.entryTs(g.entryId);
        } else {
            v.allowed = true;
            v.reason = Rules.OK;
            v.entryId = db.recordTrialEntry(g, now, busDay);
        }
        if (!v.allowed) {
            v.entryId = db.recordDeniedTyped(0, code, now, busDay, v.reason, Models.E_GUEST);
        }
        touchSeen(db, now);
        return v;
    }

    //القرار اليدوي: القواعد نفسها مع سقف شهري للإدخال اليدوي
    public static Rules.Verdict checkManual(Db db, Models.Member m, long now) {
        String busDay = Dates.businessDay(now, db.startHour());
        boolean clockWarn = clockWarn(db, now);
        Models.Plan p = db.plan(m.planId);
        long todayTaken = db.todayEntryTs(m.id, busDay);
        String lastDay = db.lastEntryDayBefore(m.id, busDay);
        int ws = db.getInt("week_start", 7);
        String weekStart = Dates.weekStart(busDay, ws);
        int weekUsed = db.daysUsedBetween(m.id, weekStart, busDay);

        Rules.Verdict v = Rules.evaluate(m, p, busDay, todayTaken, lastDay, weekUsed);
        v.code = m.code;
        v.clockWarn = clockWarn;

        int cap = db.getInt("manual_limit", 3);
        // A cap of 0 or less disables the limit; with the default 3, a member with 3 manual
        // entries this month is refused, and balanceAfter is reset so no deduction is shown.
        if (v.allowed && cap > 0 && db.manualCountInMonth(m.id, busDay) >= cap) {
            v.allowed = false;
            v.reason = Rules.MANUAL_LIMIT;
            v.balanceAfter = v.balanceBefore;
        }
        if (v.allowed) {
            v.entryId = db.recordAllowed(m, now, busDay, Models.E_MANUAL, v.partnerIdx);
        } else {
            v.entryId = db.recordDeniedTyped(m.id, m.code, now, busDay, v.reason, Models.E_MANUAL);
        }
        touchSeen(db, now);
        return v;
    }

    //التراجع عن دخول مُسجَّل
    public static void voidAllowed(Db db, Rules.Verdict v, String reason) {
        // Only an allowed verdict with a recorded entry and a member can be voided; anything else
        // returns without change.
        if (v == null || !v.allowed || v.entryId == 0 || v.member == null) return;
        db.voidEntry(v.entryId, v.member.id, reason);
    }
}
