/*
 * Arms a roughly daily alarm that broadcasts back to this receiver, and on each firing posts a
 * backup reminder only when setup is finished, a backup is due, and a week has passed since the
 * last reminder. Boot and package-replaced broadcasts call schedule again, because alarms do not
 * survive a reboot. The checks share state through Db: the "backup_notified" time is read to apply
 * the cool-down and written only after a notification is actually posted.
 */
package com.ralvinix.gympass;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

/**
 * Daily alarm that checks whether a backup is due and, at most once a week,
 * posts a reminder notification. Re-armed after boot and app updates.
 */
public class Reminder extends BroadcastReceiver {

    /**
     * Private action that marks an alarm firing; onReceive ignores every other action except boot
     * and package replacement.
     */
    private static final String ACT = "com.ralvinix.gympass.BACKUP_CHECK";

    public static void schedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent in = new Intent(ctx, Reminder.class).setAction(ACT);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 77 with the same action and FLAG_UPDATE_CURRENT gives the same
        // PendingIntent on every call, so rescheduling replaces the existing alarm instead of
        // adding a second one; FLAG_IMMUTABLE exists only from API 23.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 77, in, flags);
        // aim for ~10:00 local; the 7-day cool-down does the real pacing
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Example: at 14:30 today's 10:00 has passed, so the first trigger moves to 10:00
        // tomorrow; at 09:00 it stays today.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        // RTC does not wake the device and inexact repeating lets the system batch firings, so
        // actual times drift.
        am.setInexactRepeating(AlarmManager.RTC, c.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pi);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String a = intent == null ? null : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            schedule(ctx);
            return;
        }
        if (!ACT.equals(a)) return;
        try {
            check(ctx);
        } catch (Throwable t) {
            // never let the receiver crash
        }
    }

    /**
     * Checks run cheapest first: setup flag, due state, cool-down, permission. Any failing check
     * returns without touching the timestamp, so a skipped reminder can still be posted on the
     * next alarm.
     */
    private static void check(Context ctx) {
        Db db = Db.get(ctx);
        if (!db.getBool("setup_done", false)) return;
        if (!Backup.due(db)) return;
        long now = System.currentTimeMillis();
        // A missing timestamp defaults to 0, so the first due check always notifies.
        if (now - db.getLong("backup_notified", 0L) < Backup.WEEK) return; // 7-day cool-down

        if (Build.VERSION.SDK_INT >= 33 &&
                ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)
            return;                                         // no permission → silent; re-checked on the next alarm

        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(
                    "backup", ctx.getString(R.string.notif_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(ctx, "backup");
        } else {
            b = new Notification.Builder(ctx);
        }
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 78 keeps this PendingIntent separate from the alarm's code 77.
        PendingIntent click = PendingIntent.getActivity(ctx, 78, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification n = b
                .setSmallIcon(R.drawable.ic_backup)
                .setContentTitle(db.get("gym_name", ctx.getString(R.string.app_name)))
                .setContentText(ctx.getString(R.string.notif_text))
                .setAutoCancel(true)
                .setContentIntent(click)
                .build();
        // A fixed id makes a new reminder replace an earlier one still shown instead of stacking.
        nm.notify(7001, n);
        db.putLong("backup_notified", now);
    }
}
