/*
 * Builds the statistics screen as one scrollable column, recomputed from the database each time it
 * is built. The sections are new and ended members this month, month income (masked while locked),
 * a 30-day attendance bar chart, the busiest weekdays and hours, and a list of active members
 * absent for at least a chosen number of days. The member list is loaded once and used for both
 * the monthly counts and the absence list. Choosing an absence threshold saves it and replaces
 * this screen with a fresh one so every section is rebuilt; each absent row can open the member or
 * send a reminder message.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

// =====================================================================================
// التقارير والإحصائيات — الأعضاء الجدد والمنتهون / الدخل / الحضور اليومي المجمّع
// + رسالة تذكير الغائبين (نص قابل للتخصيص)
// =====================================================================================
public class StatsScreen extends Screen {
    // خيارات عدد أيام الغياب
    private static final int[] ABSENT = {7, 10, 14, 21, 30};

    /**
     * Order starts at Sunday so that index matches Calendar.DAY_OF_WEEK minus one, as used when
     * counting entries per weekday.
     */
    private String[] weekdays() {
        return new String[]{s(R.string.wd_sun), s(R.string.wd_mon), s(R.string.wd_tue), s(R.string.wd_wed),
                s(R.string.wd_thu), s(R.string.wd_fri), s(R.string.wd_sat)};
    }

    @Override public boolean menuAllowed() { return true; }
    @Override public int destId() { return MainActivity.D_STATS; }
    /**
     * Records the theme version next to the rebuilt view, so the screen can tell whether it was
     * built under the current theme.
     */
    @Override public void refresh() { view = build(); builtVer = Theme.version; }

    @Override
    protected View build() {
        final Db db = a.db;
        String today = db.today();
        LinearLayout content = Ui.vbox(a);
        content.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        content.addView(Ui.topBar(a, s(R.string.stats), new View.OnClickListener() { public void onClick(View v) { a.pop(); } }));

        // ---- الأعضاء الجدد والمنتهون هذا الشهر ----
        String monthStart = today.substring(0, 8) + "01";
        List<Models.Member> members = db.members(null, "all", today);
        int newMonth = 0, endedMonth = 0;
        for (Models.Member m : members) {
            if (Dates.fmtDay(m.createdAt).compareTo(monthStart) >= 0) newMonth++;
            // The length check skips members with an empty or malformed end date. A member counts
            // as ended this month only if the end date is on or after the first of the month and
            // strictly before today, so today's expiry is not counted.
            if (m.endDate.length() == 10 && m.endDate.compareTo(monthStart) >= 0 && m.endDate.compareTo(today) < 0) endedMonth++;
        }
        LinearLayout monthRow = new LinearLayout(a);
        monthRow.addView(statBox(String.valueOf(newMonth), s(R.string.stat_new_month), Theme.SUCCESS), Ui.lpw(-2));
        monthRow.addView(Ui.space(a, 12, 1));
        monthRow.addView(statBox(String.valueOf(endedMonth), s(R.string.stat_ended_month), Theme.WARN), Ui.lpw(-2));
        content.addView(monthRow, Ui.lp(-1, -2));

        // ---- الدخل ----
        final LinearLayout incomeCard = Ui.hbox(a);
        Theme.card(a, incomeCard, 16);
        incomeCard.setPadding(Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16), Ui.dp(a, 16));
        incomeCard.addView(Icons.image(a, "ic_payments", Theme.SUCCESS, 24));
        LinearLayout.LayoutParams lp = Ui.lpw(-2); lp.setMarginStart(Ui.dp(a, 12));
        incomeCard.addView(Ui.text(a, s(R.string.income_month), 14, Theme.TEXT_DIM, false), lp);
        // While the income PIN protection is active, the amount is replaced by four bullet
        // characters in both the hero and the plain card.
        boolean incomeLocked = Lock.protectedNow(db, "pin_income");
        String incomeShown = incomeLocked ? "\u2022\u2022\u2022\u2022" : Money.dinar(a, db.incomeInMonth(today));
        incomeCard.addView(Ui.text(a, incomeShown, 16, Theme.TEXT, true));
        // The hero banner can be null; in that case the plain income card built above is shown
        // instead, and it gets the same unlock handler.
        FrameLayout hero = Art.hero(a, "art_stats_banner", 150, 24, false);
        if (hero != null) {
            LinearLayout hv = Ui.vbox(a);
            hv.setGravity(Gravity.BOTTOM);
            hv.setPadding(Ui.dp(a, 24), Ui.dp(a, 16), Ui.dp(a, 24), Ui.dp(a, 16));
            LinearLayout hr = Ui.hbox(a);
            hr.setGravity(Gravity.CENTER_VERTICAL);
            hr.addView(Icons.image(a, "ic_payments", 0xFF7DFFB0, 22));
            LinearLayout.LayoutParams hp = Ui.lpw(-2); hp.setMarginStart(Ui.dp(a, 8));
            hr.addView(Ui.text(a, s(R.string.income_month), 14, 0xCCFFFFFF, false), hp);
            hv.addView(hr);
            hv.addView(Ui.text(a, incomeShown, 32, 0xFFFFFFFF, true), Ui.lpt(a, -2, -2, 4));
            hero.addView(hv, new FrameLayout.LayoutParams(-1, -1));
            if (incomeLocked) {
                hero.setClickable(true);
                hero.setOnClickListener(new View.OnClickListener() {
                    // After a successful unlock the top screen is refreshed, so this view is
                    // rebuilt and the real amount appears.
                    public void onClick(View v) { Lock.guard(a, "pin_income", new Runnable() { public void run() { a.refreshTop(); } }); }
                });
            }
            content.addView(hero, Ui.lpt(a, -1, Ui.dp(a, 150), 12));
        } else {
            if (incomeLocked) {
                incomeCard.setClickable(true);
                incomeCard.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { Lock.guard(a, "pin_income", new Runnable() { public void run() { a.refreshTop(); } }); }
                });
            }
            content.addView(incomeCard, Ui.lpt(a, -1, -2, 12));
        }

        // ---- الحضور اليومي المجمّع — خلال الـ 30 يوماً الأخيرة ----
        String windowStart = Dates.addDays(today, -29);
        HashMap<String, Integer> attMap = db.attendanceSince(windowStart);
        int[] days = new int[30];
        int totalVisits = 0;
        // Days with no attendance entry in the map get zero. Index 0 is the oldest day and index
        // 29 is today, which is the left-to-right order of the chart bars.
        for (int i = 0; i < 30; i++) {
            Integer c = attMap.get(Dates.addDays(windowStart, i));
            int v = c == null ? 0 : c;
            days[i] = v;
            totalVisits += v;
        }
        content.addView(Ui.section(a, s(R.string.attendance_30)), Ui.lpt(a, -1, -2, 24));
        LinearLayout attCard = Ui.card(a);
        BarChartView chart = new BarChartView(a);
        // Axis labels are the first five characters of the displayed start and end dates.
        chart.set(days, Dates.show(windowStart).substring(0, 5), Dates.show(today).substring(0, 5));
        attCard.addView(chart, Ui.lp(-1, Ui.dp(a, 150)));
        attCard.addView(Ui.text(a, s(R.string.attendance_total_fmt, totalVisits), 12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 8));
        content.addView(attCard, Ui.lpt(a, -1, -2, 8));

        // ---- أكثر وقت شغلًا (الأيام والأوقات) بناءً على سجلّ اللحظة الدقيقة ----
        int[] dow = new int[7];
        int[] hod = new int[24];
        Calendar hourCal = Calendar.getInstance();
        // Weekday and hour are computed differently. The weekday comes from the stored day number
        // read in UTC: multiplying by 86400000 gives that day's midnight in UTC, so the stored day
        // is never shifted across a boundary. The hour comes from the entry instant read in the
        // device's local zone, using one reused calendar.
        for (long[] em : db.entryTimesSince(windowStart)) {
            // em[1] رقم اليوم منذ 1970 (UTC)، em[0] لحظة الدخول بالمللي ثانية
            Calendar dayCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            dayCal.setTimeInMillis(em[1] * 86400000L);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes 0 to 6
            // in the weekdays() order.
            dow[dayCal.get(Calendar.DAY_OF_WEEK) - 1]++;
            hourCal.setTimeInMillis(em[0]);
            hod[hourCal.get(Calendar.HOUR_OF_DAY)]++;
        }
        content.addView(Ui.section(a, s(R.string.busiest)), Ui.lpt(a, -1, -2, 24));
        LinearLayout busyCard = Ui.card(a);
        busyCard.addView(Ui.text(a, s(R.string.busiest_days), 13, Theme.TEXT_DIM, true));
        addTop(busyCard, dow, weekdays(), 3);
        busyCard.addView(Ui.text(a, s(R.string.busiest_hours), 13, Theme.TEXT_DIM, true), Ui.lpt(a, -2, -2, 16));
        String[] hourNames = new String[24];
        for (int i = 0; i < 24; i++) hourNames[i] = String.format(Locale.US, "%02d:00", i);
        addTop(busyCard, hod, hourNames, 3);
        content.addView(busyCard, Ui.lpt(a, -1, -2, 8));

        // ---- تذكير الغائبين: شريط الأيام + زر تعديل النص + بطاقات الأعضاء ----
        final int absentMin = db.getInt("absent_days", 10);
        content.addView(Ui.section(a, s(R.string.absent_title)), Ui.lpt(a, -1, -2, 24));
        HorizontalScrollView chipsScroll = new HorizontalScrollView(a);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(a);
        chipsScroll.addView(chips);
        for (final int d : ABSENT) {
            chips.addView(Ui.chip(a, s(R.string.days_fmt, d), d == absentMin, new View.OnClickListener() {
                // Replacing the top screen with a new instance rebuilds the chip highlight and the
                // absence list under the new threshold.
                public void onClick(View v) { db.putInt("absent_days", d); a.replaceTop(new StatsScreen()); }
            }), Ui.lpm(a, -2, -2, 0, 0, 8, 0));
        }
        content.addView(chipsScroll, Ui.lpt(a, -1, -2, 8));
        // تعديل نص رسالة التذكير
        content.addView(Ui.button(a, "ic_edit", s(R.string.reminder_text), Ui.BTN_OUTLINE, new View.OnClickListener() {
            public void onClick(View v) { Wa.editTemplate(a, "absent_text", s(R.string.absent_default), null); }
        }), Ui.lpt(a, -1, -2, 8));

        HashMap<Long, String> lastMap = db.lastVisitByMember();
        ArrayList<Object[]> absent = new ArrayList<Object[]>();
        for (Models.Member m : members) {
            // Only members whose effective status is active are considered; a member frozen until
            // today or later is skipped.
            if (!Models.ST_ACTIVE.equals(Rules.effectiveStatus(m, today))) continue;
            if (m.freezeUntil.length() == 10 && today.compareTo(m.freezeUntil) <= 0) continue;
            String last = lastMap.get(m.id);
            // Absence is counted from the last visit, or from the creation day for a member who
            // never visited. For example, a last visit twelve days ago meets the default threshold
            // of 10.
            int dAbs = last != null ? Dates.daysLeft(last, today) : Dates.daysLeft(Dates.fmtDay(m.createdAt), today);
            if (dAbs >= absentMin) absent.add(new Object[]{m, last, dAbs});
        }
        // Sorts by days absent, longest first.
        Collections.sort(absent, new Comparator<Object[]>() { public int compare(Object[] x, Object[] y) { return (Integer) y[2] - (Integer) x[2]; } });
        if (absent.isEmpty()) {
            LinearLayout none = Ui.card(a);
            none.setGravity(Gravity.CENTER);
            none.addView(Ui.text(a, s(R.string.absent_none), 14, Theme.TEXT_DIM, false));
            content.addView(none, Ui.lpt(a, -1, -2, 8));
        }
        final String gymName = db.get("gym_name", s(R.string.app_name));
        // At most 40 rows are built, even when more members qualify.
        int n = Math.min(40, absent.size());
        final HashMap<String, Long> sentMap = db.waMap("absent");
        for (int idx = 0; idx < n; idx++) {
            final Models.Member m = (Models.Member) absent.get(idx)[0];
            final String last = (String) absent.get(idx)[1];
            int dAbs = (Integer) absent.get(idx)[2];
            // The sent-record key includes the last visit date, or an empty string if there is
            // none. A new visit therefore changes the key, and the "sent" badge and resend label
            // disappear until another reminder is sent.
            Long sentAt = sentMap.get(Db.waKey(m.id, 0L, last == null ? "" : last));
            LinearLayout row = Ui.hbox(a);
            row.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
            row.setMinimumHeight(Ui.dp(a, 64));
            row.setClickable(true);
            row.setBackground(Theme.rippleOver(Theme.fill(Theme.SURFACE, Ui.dp(a, 16)), Theme.TEXT, Ui.dp(a, 16)));
            row.addView(Ui.avatar(a, m.photo, m.name, 44));
            LinearLayout info = Ui.vbox(a);
            info.addView(Ui.text(a, m.name, 16, Theme.TEXT, true));
            String sub = last == null ? s(R.string.never_visited_fmt, dAbs) : s(R.string.last_visit_fmt, Dates.show(last), dAbs);
            info.addView(Ui.text(a, sub, 12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
            if (sentAt != null) info.addView(Ui.text(a, Wa.sentLabel(a, sentAt), 12, Theme.SUCCESS, true), Ui.lpt(a, -2, -2, 4));
            LinearLayout.LayoutParams ip = Ui.lpw(-2); ip.setMarginStart(Ui.dp(a, 12));
            row.addView(info, ip);
            // Members without a phone number get no message button, but the row still opens their
            // details.
            if (m.phone.length() > 0) {
                row.addView(Ui.button(a, "ic_chat", s(sentAt == null ? R.string.bring_back : R.string.wa_resend),
                        sentAt == null ? Ui.BTN_SECONDARY : Ui.BTN_OUTLINE, new View.OnClickListener() {
                    public void onClick(View v) {
                        String tpl = Wa.template(db, "absent_text", s(R.string.absent_default));
                        Wa.send(a, m.phone, Wa.fill(tpl, m.name, gymName, Dates.show(m.endDate)), "absent", m.id, 0L, last == null ? "" : last);
                    }
                }));
            }
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.push(new MemberDetailScreen(m.id)); } });
            content.addView(row, Ui.lpt(a, -1, -2, 8));
        }
        return Ui.scroll(a, content);
    }

    // إضافة أعلى N عناصر من عدّاد إلى قائمة بشريط أفقي يتناسب مع الأكبر
    private void addTop(LinearLayout parent, final int[] counts, String[] labels, int n) {
        // Sorts index positions rather than the counts, so each label stays paired with its count.
        // Object sorting is stable, so ties keep the lower index first, for example Sunday before
        // Monday.
        Integer[] idx = new Integer[counts.length];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        Arrays.sort(idx, new Comparator<Integer>() { public int compare(Integer x, Integer y) { return counts[y] - counts[x]; } });
        // The top count sets the full bar length. The floor of 1 avoids a zero maximum when every
        // count is zero.
        int max = Math.max(1, counts[idx[0]]);
        boolean any = false;
        for (int r = 0; r < n && r < idx.length; r++) {
            int i = idx[r];
            // Counts are in descending order here, so the first zero means no later entry has data
            // either.
            if (counts[i] == 0) break;
            any = true;
            LinearLayout row = Ui.hbox(a);
            row.setMinimumHeight(Ui.dp(a, 32));
            row.addView(Ui.ltr(a, labels[i], 14, Theme.TEXT, true), Ui.lp(Ui.dp(a, 64), -2));
            LinearLayout trackRow = new LinearLayout(a);
            View bar = new View(a);
            bar.setBackground(Theme.fill(Theme.ACCENT, Ui.dp(a, 6)));
            // The bar's weight is its count and the filler's weight is the gap to the maximum, so
            // the bar fills count/max of the track. For example, with a count of 8 and a maximum
            // of 10, the weights 8 and 2 give 80%.
            trackRow.addView(bar, new LinearLayout.LayoutParams(0, Ui.dp(a, 10), counts[i]));
            trackRow.addView(new View(a), new LinearLayout.LayoutParams(0, Ui.dp(a, 10), Math.max(0, max - counts[i])));
            LinearLayout.LayoutParams tp = Ui.lpw(Ui.dp(a, 10)); tp.setMarginEnd(Ui.dp(a, 8));
            row.addView(trackRow, tp);
            row.addView(Ui.ltr(a, String.valueOf(counts[i]), 13, Theme.TEXT_DIM, false));
            parent.addView(row, Ui.lpt(a, -1, -2, 4));
        }
        // Shown when even the top entry is zero, so an empty section still has a message.
        if (!any) parent.addView(Ui.text(a, s(R.string.no_data), 13, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
    }

    /**
     * Builds one centered summary card with a large colored number above a smaller dimmed caption.
     */
    private View statBox(String big, String small, int color) {
        LinearLayout card = Ui.card(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(Ui.ltr(a, big, 34, color, true));
        TextView txt = Ui.text(a, small, 13, Theme.TEXT_DIM, false);
        txt.setGravity(Gravity.CENTER);
        card.addView(txt, Ui.lpt(a, -2, -2, 4));
        return card;
    }
}
