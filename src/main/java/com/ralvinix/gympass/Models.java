/*
 * String constants for plan types, member statuses and entry kinds, plus plain mutable holders for
 * members, plans, entries, payments and guests that the screens read and edit directly. The
 * holders have no behaviour, and they point at each other through long id fields such as planId,
 * memberId, guestId and entryId. Their String fields start as empty strings rather than null.
 */
package com.ralvinix.gympass;

/** Plain data classes mirroring the database's rows. */
public final class Models {

    // Plan types.
    public static final String T_NORMAL = "normal";
    public static final String T_DAILY = "daily";
    public static final String T_PAIR = "pair";
    public static final String T_CUSTOM = "custom";

    /**
     * Values for Member.status, which starts as ST_ACTIVE.
     */
    public static final String ST_ACTIVE = "active";
    public static final String ST_EXPIRED = "expired";
    public static final String ST_LOCKED = "locked";

    /**
     * E_NORMAL holds the same string as T_NORMAL, so only the field it sits in (Entry.type or
     * Plan.type) tells the two apart.
     */
    public static final String E_NORMAL = "normal";
    public static final String E_GUEST = "guest";
    public static final String E_MANUAL = "manual";

    private Models() {
    }

    public static class Member {
        public long id;
        /**
         * These empty-string defaults let callers call length() or equals() on a fresh object
         * without null checks, as PlanEditScreen.save does with Plan.name.
         */
        public String name = "";
        public String phone = "";
        public String photo = "";
        public String code = "";
        public long planId;
        public int quota;
        public int balance;
        public String startDate = "";
        public String endDate = "";
        public String status = ST_ACTIVE;
        public long lockedAt;
        public String lockReason = "";
        public String freezeFrom = "";
        public String freezeUntil = "";
        public String notes = "";
        public String partnerName = "";
        public String partnerPhone = "";
        public String partnerPhoto = "";
        public boolean deleted;
        public long createdAt;
        public long updatedAt;
    }

    public static class Plan {
        public long id;
        public String name = "";
        /**
         * Defaults for a plan built with new: a custom type, 30 monthly entries, one person and
         * active. PlanEditScreen changes some of these for a brand-new plan.
         */
        public String type = T_CUSTOM;
        public int monthlyEntries = 30;
        /**
         * A value of 0 appears as the "no limit" chip in PlanEditScreen, and PlansScreen.summary
         * leaves it out.
         */
        public int daysPerWeek;
        public boolean restDay;
        public boolean rotation;
        public int people = 1;
        public double price;
        public boolean active = true;
        public boolean builtin;
        public int sort;
        public long createdAt;
    }

    public static class Entry {
        public long id;
        public String code = "";
        public long memberId;
        public long guestId;
        public long ts;
        public String day = "";
        /**
         * Entry.type is compared against the E_ constants and starts as E_NORMAL.
         */
        public String type = E_NORMAL;
        public boolean allowed;
        public String reason = "";
        public int balanceAfter;
        public int partnerIdx = -1;
        public boolean voided;
        public String voidReason = "";
        public String note = "";
        public String memberName = "";
    }

    public static class Payment {
        public long id;
        public long memberId;
        public long planId;
        public long ts;
        public String day = "";
        public double amount;
        public String method = "";
        public String period = "";
        public String kind = "";
        public String note = "";
    }

    public static class Guest {
        public long id;
        public String name = "";
        public String phone = "";
        public long memberId;
        public long ts;
        public String day = "";
        public double price;
        public String note = "";
        /** The guest's kind — "guest" by default. */
        public String kind = E_GUEST;
        public String code = "";
        public long entryId;
    }
}
