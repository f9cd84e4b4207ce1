/*
 * Schedules two alarms that broadcast to this app's own package: a daily repeating alert, and a
 * one-shot exact data update just after the next midnight. Both use request code 0 with
 * FLAG_UPDATE_CURRENT. Their actions differ, so they are separate PendingIntents, and calling a
 * schedule method again replaces that alarm instead of adding a second one. The singleton and its
 * synchronized methods keep concurrent callers from interleaving.
 */
package com.dralavia.periodcalendar.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.AlarmManagerCompat;

import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;

public class PillNotifier {
    private static PillNotifier instance;

    private PillNotifier() {
    }

    /**
     * Creates the single instance on first use; synchronized so two first callers cannot each
     * build one.
     */
    public static synchronized PillNotifier getInstance() {
        if (instance == null) {
            instance = new PillNotifier();
        }
        return instance;
    }

    public synchronized void scheduleAll(Context context) {
        scheduleDailyAlert(context);
        scheduleDataUpdate(context);
    }

    public synchronized void scheduleDailyAlert(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.dralavia.periodcalendar.pro.alert_notification");
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // first alert in 12 hours, then repeated every 24 hours
        long alertTime = 43200000L + System.currentTimeMillis();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alertTime, 86400000L, pendingIntent);
    }


    public synchronized void scheduleDataUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setExactAndAllowWhileIdle fires once, so the update after the following midnight needs
        // another call to this method.
        long today = DateUtils.startOfDay(System.currentTimeMillis());
        Intent intent = new Intent("com.dralavia.periodcalendar.pro.action.updatedata");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 30 seconds after the start of the next day
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, DateUtils.addDays(today, 1) + 30000L, pendingIntent);
    }


}
