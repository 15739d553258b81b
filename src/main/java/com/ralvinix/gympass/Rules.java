package com.ralvinix.gympass;

/**
 * Rules engine. A check is a function of the member + plan + today's entry +
 * the last entry date + this week's entry count + today. No I/O.
 *
 * Precedence (first failing rule wins):
 *   not_found → locked → frozen → expired(end date) → no_balance →
 *   already_today → rest_day → week_limit → ALLOWED
 */
public final class Rules {

    public static final String OK = "ok";
    public static final String NOT_FOUND = "not_found";
    public static final String LOCKED = "locked";
    public static final String FROZEN = "frozen";
    public static final String EXPIRED = "expired";
    public static final String NO_BALANCE = "no_balance";
    public static final String ALREADY_TODAY = "already_today";
    public static final String REST_DAY = "rest_day";
    public static final String WEEK_LIMIT = "week_limit";
    public static final String MANUAL_LIMIT = "manual_limit";
    public static final String TRIAL_EXPIRED = "trial_expired";

    public static class Verdict {
        public boolean allowed;
        public String reason = NOT_FOUND;
        public String code = "";
        public int balanceBefore;
        public int balanceAfter;
        public int daysLeft;
        public boolean lastDay;
        public boolean clockWarn;
        public int partnerIdx = -1;   // 0 = first partner, 1 = second partner, -1 = no rotation
        public long existingTs;
        public String lockReason = "";
        public long entryId;
        public Models.Member member;
        public Models.Plan plan;
        public boolean trial;             // one-time trial guest entry
        public String guestName = "";     // guest's name for trial entries
    }

    private Rules() {}

    /** Effective status from the lock state, the end date and the balance. */
    public static String effectiveStatus(Models.Member m, String today) {
        if (LOCKED.equals(m.status)) return LOCKED;
        // Dates are ordered by string comparison, so the end date and today must share one fixed
        // zero-padded 10-character format. Any other length is treated as no end date.
        if (m.endDate.length() == 10 && today.compareTo(m.endDate) > 0) return EXPIRED;
        // A zero or negative balance also reports as expired here.
        if (m.balance <= 0) return EXPIRED;
        return Models.ST_ACTIVE;
    }

    /** Pair plans with rotation alternate daily: odd days of the month first partner, even days second. */
    public static int partnerIndex(Models.Plan plan, String today) {
        if (plan == null || !Models.T_PAIR.equals(plan.type) || !plan.rotation) return -1;
        int dom = Dates.dayOfMonth(today);
        // Day 1 gives 0 and day 2 gives 1. Day 31 and the next day 1 both give 0, so the first
        // partner goes twice in a row.
        return dom % 2 == 1 ? 0 : 1;
    }

    /** Balance assigned on start/renewal. */
    public static int initialBalance(Models.Plan plan) {
        return plan.monthlyEntries;
    }

    /** Pure evaluation. {@code todaysEntryTs} is the timestamp of the member's
     *  existing entry today (0 if none). {@code lastEntryDate} is the date of
     *  their last entry (for the rest-day rule). */
    public static Verdict evaluate(Models.Member m, Models.Plan plan, String today,
                                   long todaysEntryTs, String lastEntryDate, int weekEntryCount) {
        Verdict v = new Verdict();
        v.member = m;
        v.plan = plan;
        // Returns not allowed, with an empty code and partnerIdx -1.
        if (m == null) {
            v.reason = NOT_FOUND;
            return v;
        }
        v.code = m.code;
        v.balanceBefore = m.balance;
        v.balanceAfter = m.balance;
        // With no valid end date, daysLeft is 0, which also sets lastDay.
        v.daysLeft = m.endDate.length() == 10 ? Dates.daysLeft(today, m.endDate) : 0;
        v.lastDay = v.daysLeft == 0;
        v.partnerIdx = partnerIndex(plan, today);

        if (LOCKED.equals(m.status)) { v.reason = LOCKED; v.lockReason = m.lockReason; return v; }

        // Freeze: today must lie within freeze_from .. freeze_until. With
        // freeze_from unset, the member is frozen through freeze_until.
        if (m.freezeUntil.length() == 10 && today.compareTo(m.freezeUntil) <= 0
                && !(m.freezeFrom.length() == 10 && today.compareTo(m.freezeFrom) < 0)) {
            v.reason = FROZEN; return v;
        }

        if (m.endDate.length() == 10 && today.compareTo(m.endDate) > 0) {
            v.reason = EXPIRED; return v;
        }
        if (m.balance <= 0) { v.reason = NO_BALANCE; return v; }
        // A value of 0 means there is no entry today.
        if (todaysEntryTs > 0) {
            v.reason = ALREADY_TODAY; v.existingTs = todaysEntryTs; return v;
        }
        // Blocks only when the last entry was exactly yesterday.
        if (plan != null && plan.restDay && lastEntryDate != null
                && lastEntryDate.equals(Dates.addDays(today, -1))) {
            v.reason = REST_DAY; return v;
        }
        // A daysPerWeek of 0 means no limit. With 3, the fourth entry of the week is refused.
        if (plan != null && plan.daysPerWeek > 0 && weekEntryCount >= plan.daysPerWeek) {
            v.reason = WEEK_LIMIT; return v;
        }
        v.allowed = true;
        v.reason = OK;
        // The deduction is only computed here and is not stored.
        v.balanceAfter = m.balance - 1;
        return v;
    }
}
