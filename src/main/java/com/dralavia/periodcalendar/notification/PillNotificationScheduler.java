/*
 * Sets the daily pill reminder alarms. scheduleAllPills queues one job on a single worker thread.
 * When pill reminders are on, that job loads the current user's pills and cancels each pill's
 * alarm. Each pill not yet marked taken today then goes to a type-specific rule that decides
 * whether today is a dose day, and dose days end in scheduleReminder. scheduleReminder picks
 * today's reminder or snooze time and calls setPillAlarm, which registers the alarm and reports it
 * to AutoCheckManager. Pills already taken today are passed to AutoCheckManager.check instead.
 */
package com.dralavia.periodcalendar.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillAlarmStore;
import com.dralavia.periodcalendar.pill.PillInjection;
import com.dralavia.periodcalendar.pill.PillPatch;
import com.dralavia.periodcalendar.pill.PillRecord;
import com.dralavia.periodcalendar.pill.PillVRing;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PillNotificationScheduler {

    private static PillNotificationScheduler instance;
    /**
     * A single worker thread means queued rescheduling jobs run one after another in submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private PillNotificationScheduler(){

    }

    public static synchronized PillNotificationScheduler getInstance(){
        if (instance == null){
            instance = new PillNotificationScheduler();
        }
        return instance;
    }

    public synchronized void scheduleAllPills(final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When pill reminders are off, the job returns before the cancel step below.
                    if (!AppSettings.isPillReminderOn(context)) {
                        return;
                    }
                    int id = AppSettings.getUserId(context);
                    ArrayList<Pill> pillArrayList = AppSettings.PillDao.getPills(context, id, true);
                    // Cancelling first matters because the type rules may set nothing today;
                    // without it, an earlier alarm for the pill would stay registered.
                    cancelPillAlarms(context, pillArrayList);
                    for (int i = 0; i < pillArrayList.size() ; i++) {
                        Pill pill = pillArrayList.get(i);
                        // Type 3 gets a reminder on every day it is not yet taken; types 5, 7 and
                        // 9 go through the ring, patch and injection cycle rules. Any other type
                        // gets no alarm after the cancel above.
                        switch (pill.getPillType()) {
                            case 3:
                                if (!isPillTakenToday(context, pill)) {
                                    scheduleReminder(context, pill);
                                } else {
                                    CrashLogger.getInstance().appendLog(context, pill.getId() + "/已经服用");
                                    AutoCheckManager.getInstance().check(context, pill.getId());
                                }
                                break;

                            case 5:
                                if (!isPillTakenToday(context, pill)) {
                                    scheduleVRingPill(context, pill);
                                } else {
                                    CrashLogger.getInstance().appendLog(context, pill.getId() + "/已经服用");
                                    AutoCheckManager.getInstance().check(context, pill.getId());
                                }
                                break;

                            case 7:
                                if ( !isPillTakenToday(context, pill) ) {
                                    schedulePatchPill(context, pill);
                                } else {
                                    CrashLogger.getInstance().appendLog(context, pill.getId() + "/已经服用");
                                    AutoCheckManager.getInstance().check(context, pill.getId());
                                }
                                break;

                            case 9:
                                if (!isPillTakenToday(context, pill)) {
                                    scheduleInjectionPill(context, pill);
                                } else {
                                    CrashLogger.getInstance().appendLog(context, pill.getId() + "/已经服用");
                                    AutoCheckManager.getInstance().check(context, pill.getId());
                                }
                                break;

                        }

                    }

                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(context, "NotificationPillService", 0, e, "");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the taken-pills JSON {date, pills:[{id}]}. The list counts only when its date string
     * equals today's formatted date; an empty value or a JSON error gives false.
     */
    private boolean isPillTakenToday(Context context, Pill pill) {
        String pill_taken_info = AppSettings.getTakenPills(context);
        if (pill_taken_info != null && !pill_taken_info.equals("")) {
            try {
                JSONObject object = new JSONObject(pill_taken_info);
                String date = object.getString("date");
                if (date.equals(AppSettings.DateUtils.formatDate(System.currentTimeMillis()))) {
                    JSONArray array = object.getJSONArray("pills");
                    for (int i = 0; i < array.length(); i++) {
                        if (array.getJSONObject(i).optLong("id") == pill.getId()) {
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Counts whole days from the start date, rounding half up so a 23- or 25-hour day still counts
     * as one. A reminder is set when that count is non-negative and a multiple of 7 × weeks: with
     * 4 weeks, day 28 gives 28 % 28 = 0. A week count of 0 makes % throw ArithmeticException,
     * which the catch in scheduleAllPills logs, ending the loop for the remaining pills.
     */
    private void scheduleInjectionPill(Context context, Pill pill) {
        PillInjection pillInjection = new PillInjection(context, pill);
        long day = AppSettings.DateUtils.getToday() - pill.getStartDate();
        BigDecimal theDay = new BigDecimal(((double)day) / (24.0*60.0*60.0*1000.0)).setScale(0, BigDecimal.ROUND_HALF_UP);
        int addDay = theDay.intValue()%(7 * pillInjection.getWeeks());
        if (theDay.intValue() >= 0 && addDay == 0) {
            scheduleReminder(context, pill);
        }
    }

    /**
     * The cycle is 21 days plus the break days, and a reminder is set on days 0, 7 and 14 of it.
     * With 7 break days, day 35 gives 35 % 28 = 7 and schedules, while day 22 falls in the break
     * and does not. Negative remainders fail the >= 0 check.
     */
    private void schedulePatchPill(Context context, Pill pill) {
        PillPatch pillPatch = new PillPatch(context, pill);
        long day = AppSettings.DateUtils.getToday() - pill.getStartDate();
        BigDecimal theDay = new BigDecimal(((double)day) / (24.0*60.0*60.0*1000.0)).setScale(0, BigDecimal.ROUND_HALF_UP);
        int addDay = theDay.intValue()%(21 + pillPatch.getBreakDays());
        if (addDay >= 0 && addDay < 21) {
            if (addDay % 7 == 0) { // 每周的某天,七天服药
                scheduleReminder(context, pill);
            }
        }
    }
    /**
     * With a record, days are counted from the date of the first record returned, and the method
     * returns if that date is after today. Status 1 schedules on offset 0 or the use-day count;
     * any other status schedules on offset 0 or the break-day count. For example, with 21 use
     * days, 7 break days, status 1 and a record 21 days old, 21 % 28 = 21 schedules. Without
     * records, days are counted from the start date and follow the status-1 rule.
     */
    private void scheduleVRingPill(Context context, Pill pill) {
        PillVRing pillVRing = new PillVRing(context, pill);
        int days = pillVRing.getUseDays();
        int addDays = pillVRing.getBreakDays();
        PillRecordDao pillRecordDao = new PillRecordDao();
        ArrayList<PillRecord> arrayList = pillRecordDao.getRecords(context, pill.getId(), true);
        if (arrayList.size() > 0) {
            PillRecord pillRecord = arrayList.get(0);
            long doneTime = pillRecord.getDate();
            if (doneTime > AppSettings.DateUtils.getToday()) {
                return;
            }
            long day = AppSettings.DateUtils.getToday() - doneTime;
            BigDecimal theDay = new BigDecimal(((double)day) / (24.0*60.0*60.0*1000.0)).setScale(0, BigDecimal.ROUND_HALF_UP);
            int addDay = theDay.intValue()%(days + addDays);
            if (pillRecord.getStatus() == 1) {
                if (addDay == 0 || addDay == days) {
                    scheduleReminder(context, pill);
                }
            } else {
                if (addDay == 0 || addDay == addDays) {
                    scheduleReminder(context, pill);
                }
            }
        } else {
            long day = AppSettings.DateUtils.getToday() - pill.getStartDate();
            BigDecimal theDay = new BigDecimal(((double)day) / (24.0*60.0*60.0*1000.0)).setScale(0, BigDecimal.ROUND_HALF_UP);
            int addDay = theDay.intValue()%(days + addDays);
            if (theDay.intValue() >= 0 && (addDay == 0 || addDay == days)) {
                scheduleReminder(context, pill);
            }
        }

    }

    /**
     * The request code is the pill id + 20000000, which for small non-negative pill ids keeps it
     * apart from the period codes 1, 2, 4 and 64 that share the same action. The base time is
     * today at the pill's hour:minute, at second 30 for midnight and second 0 otherwise. With
     * snooze, the base time and up to snoozeRepeat later times spaced snoozeInterval minutes apart
     * are tried, and the first one not in the past is set: for 8:00 with interval 10 and repeat 3,
     * a run at 8:15 picks 8:20.
     */
    private void scheduleReminder(Context context, Pill pill) {
        final int alertId = (int) pill.getId() + 20000000;
        // 闹钟提醒时间，计算方法
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, pill.getHour());
        calendar.set(Calendar.MINUTE, pill.getMinute());

        int hour = pill.getHour();
        if ((hour == 0 || hour == 24) && pill.getMinute() == 0) {
            calendar.set(Calendar.SECOND, 30);
        } else {
            calendar.set(Calendar.SECOND, 0);
        }

        calendar.set(Calendar.MILLISECOND, 0);
        long time = calendar.getTimeInMillis();
        if (pill.getSnoozeInterval() == 0 || pill.getSnoozeRepeat() == 0) {
            setPillAlarm(context, time, alertId, pill);
        } else {
            for (int i = 0; i < pill.getSnoozeRepeat() + 1; i++) {
                time = calendar.getTimeInMillis();
                if (time >= System.currentTimeMillis()) {
                    setPillAlarm(context, time, alertId, pill);
                    return;
                }
                calendar.add(Calendar.MINUTE, pill.getSnoozeInterval());
            }
        }
        // When the last candidate has passed, a time saved in PillAlarmStore for this code is used
        // instead; setPillAlarm still drops it if that time is also past.
        if (System.currentTimeMillis() > time) {
            PillAlarmStore pillAlarmStore = new PillAlarmStore(context);
            if (pillAlarmStore.hasAlarm(alertId)) {
                setPillAlarm(context, pillAlarmStore.getAlarmTime(alertId), alertId, pill);
            }
        }
    }

    /**
     * Past times are ignored. Above API 22 it uses setExactAndAllowWhileIdle so the alarm fires
     * during Doze; if that throws, the method returns before logging and before
     * AutoCheckManager.onAlarmSet, so onAlarmSet is called only once the alarm call has succeeded.
     */
    private void setPillAlarm(Context context, long time, int alertId, Pill pill) {
        if (time >= System.currentTimeMillis()) {
            AlarmManager am = (AlarmManager) context
                    .getSystemService(context.ALARM_SERVICE);
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(getAlertAction());
            intent.putExtra("id", alertId);
            PendingIntent operation = PendingIntent.getBroadcast(context,
                    alertId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT > 22) {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                                 time, operation);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, operation);
            }
            CrashLogger.getInstance().appendLog(context, "add " + alertId +"/" + new SimpleDateFormat().format(new Date(time)));
            AutoCheckManager.getInstance().onAlarmSet(context, pill, time);
        }
    }

    /**
     * Rebuilds, for each pill, the same action, package and request code that setPillAlarm uses,
     * so cancel matches its alarm; the "id" extra does not affect matching. A null list cancels
     * nothing.
     */
    private void cancelPillAlarms(Context context, ArrayList<Pill> pillArrayList) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        if (pillArrayList != null) {
            for (int i = 0 ; i < pillArrayList.size(); i++) {
                int alertId = 20000000 + (int) pillArrayList.get(i).getId();
                CrashLogger.getInstance().appendLog(context, "cancel " + alertId);
                Intent intent = new Intent();
                intent.setPackage(context.getPackageName());
                intent.setAction(getAlertAction());
                intent.putExtra("id", alertId);
                PendingIntent pi = PendingIntent.getBroadcast(context, alertId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pi);
            }
        }
    }

    /**
     * The same action string is used by the period scheduler and by PillCacheManager, so every
     * reminder alarm reaches the same receiver and is told apart by its "id" extra.
     */
    private String getAlertAction(){
        return  "com.dralavia.periodcalendar.pro.alert_notification";
    }
}
