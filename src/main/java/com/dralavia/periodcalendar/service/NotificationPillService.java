/*
 * Schedules today's reminder alarms for the user's contraceptives when pill reminders are on.
 * onHandleWork calls scheduleNotifications, which starts a worker thread, records it in
 * mScheduleThread and returns; onHandleWork then joins that thread so the job ends after
 * scheduling. The worker cancels the alarm of every listed pill. Then, for each pill of type 3, 9,
 * 7 or 5, it either reports the pill as already taken today or checks whether today is due and
 * calls schedulePillAlarm. That method picks the first alarm time still ahead, including snooze
 * repeats, under request code pill id plus 20000000.
 */
package com.dralavia.periodcalendar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;

import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.crash.CrashLogger;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPillService extends JobIntentService {
    /**
     * Holds the most recently started worker; volatile so the job thread sees the value written by
     * scheduleNotifications. Callers other than onHandleWork get no join.
     */
    private volatile Thread mScheduleThread;

    @Override
    protected void onHandleWork(Intent intent) {
        scheduleNotifications(this);
        // Read once into a local so a later call replacing the field does not change which thread
        // is joined.
        Thread thread = mScheduleThread;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the job ends without waiting for the
                // worker.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The lock covers only starting the worker; the scheduling itself runs after this method
     * returns.
     */
    public synchronized void scheduleNotifications(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When reminders are off, nothing is cancelled or scheduled, and alarms set
                    // earlier stay pending.
                    if (AppSettings.isPillReminderOn(context)) {
                        // schedule alarm
                        int userId = AppSettings.getUserId(context);
                        ArrayList<Pill> mList = AppSettings.PillDao.getPills(
                                NotificationPillService.this, userId, true);
                        // All listed pill alarms are cleared first, so a pill that is taken or not
                        // due today ends up with no alarm.
                        cancelPillAlarms(context, mList);
                        for (int i = 0; i < mList.size(); i++) {
                            Pill pill = mList.get(i);
                            // Types other than 3, 9, 7 and 5 match no case and only have their
                            // alarm cancelled.
                            switch (pill.getPillType()) {
                                case 3:
                                    // set pill alarm
                                    if (!isPillTaken(pill)) {
                                        schedulePillAlarm(
                                                NotificationPillService.this, pill);
                                    } else {
                                        CrashLogger.getInstance().appendLog(
                                                NotificationPillService.this, pill.getId()
                                                        + "/已经服用");
                                        AutoCheckManager.getInstance()
                                                .onPillTaken(NotificationPillService.this,
                                                        pill);
                                    }
                                    break;
                                // Types 9, 7 and 5 use the same taken check but schedule only on
                                // their due days.
                                case 9:
                                    // set injection alarm
                                    if (!isPillTaken(pill)) {
                                        notifyIfInjectionDue(
                                                NotificationPillService.this, pill);
                                    } else {
                                        CrashLogger.getInstance().appendLog(
                                                NotificationPillService.this, pill.getId()
                                                        + "/已经服用");
                                        AutoCheckManager.getInstance()
                                                .onPillTaken(NotificationPillService.this,
                                                        pill);
                                    }
                                    break;
                                case 7:
                                    // set patch alarm
                                    if (!isPillTaken(pill)) {
                                        notifyIfPatchDue(
                                                NotificationPillService.this, pill);
                                    } else {
                                        CrashLogger.getInstance().appendLog(
                                                NotificationPillService.this, pill.getId()
                                                        + "/已经服用");
                                        AutoCheckManager.getInstance()
                                                .onPillTaken(NotificationPillService.this,
                                                        pill);
                                    }
                                    break;
                                case 5:
                                    // set vaginal ring alarm
                                    if (!isPillTaken(pill)) {
                                        notifyIfVRingDue(
                                                NotificationPillService.this, pill);
                                    } else {
                                        CrashLogger.getInstance().appendLog(
                                                NotificationPillService.this, pill.getId()
                                                        + "/已经服用");
                                        AutoCheckManager.getInstance()
                                                .onPillTaken(NotificationPillService.this,
                                                        pill);
                                    }
                                    break;
                            }

                        }

                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(NotificationPillService.this, "NotificationPillService", 0, e, "");
                    e.printStackTrace();
                }

            }
        });
        thread.start();
        mScheduleThread = thread;
    }

    /**
     * Reads the stored taken-pills JSON, shaped {"date": ..., "pills": [{"id": ...}]}. Returns
     * true only when its date equals today's formatted date and an entry's id matches this pill.
     * An empty, stale or malformed record counts as not taken, and an entry without an id reads as
     * 0.
     */
    private boolean isPillTaken(Pill mPill) {
        boolean isTaken = false;
        String jsonString = AppSettings.getTakenPills(this);
        if (jsonString != null && !jsonString.equals("")) {
            try {
                JSONObject o = new JSONObject(jsonString);
                String today = AppSettings.DateUtils.formatDate(System.currentTimeMillis());
                if (o.getString("date").equals(today)) {
                    JSONArray array = o.getJSONArray("pills");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject temp = array.getJSONObject(i);
                        if (temp.optLong("id") == (mPill.getId())) {
                            isTaken = true;
                            break;
                        }

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isTaken;
    }

    private void notifyIfInjectionDue(Context context, Pill mPill) {
        PillInjection mInjection = new PillInjection(context, mPill);
        // Days since the start date are rounded half up, so a difference slightly off a whole day,
        // such as 27.96, counts as 28.
        double temp = (AppSettings.DateUtils.getToday() - mPill.getStartDate())
                / (double) (24 * 60 * 60 * 1000);
        int mValue = (new BigDecimal(temp)).setScale(0, BigDecimal.ROUND_HALF_UP)
                .intValue();
        // Due when the start date is not in the future and the day count is a whole number of
        // dosing intervals. Example: getWeeks() 4 gives days 0, 28, 56.
        if (mValue >= 0 && mValue % (mInjection.getWeeks() * 7) == 0) {
            schedulePillAlarm(context, mPill);
        }
    }

    private void notifyIfPatchDue(Context context, Pill mPill) {
        PillPatch mPatch = new PillPatch(context, mPill);
        double temp = (AppSettings.DateUtils.getToday() - mPill.getStartDate())
                / (double) (24 * 60 * 60 * 1000);
        int mValue = (new BigDecimal(temp)).setScale(0, BigDecimal.ROUND_HALF_UP)
                .intValue();
        // The cycle is 21 wearing days plus the break days; within the first 21 days of each cycle
        // the patch is due on positions 0, 7 and 14. Example: 7 break days make a 28-day cycle, so
        // day 35 (position 7) is due and day 23 is a break day.
        if (mValue >= 0 && mValue % (21 + mPatch.getBreakDays()) < 21 && mValue % (21 + mPatch.getBreakDays()) % 7 == 0) {
            schedulePillAlarm(context, mPill);
        }
    }

    private void notifyIfVRingDue(Context context, Pill mPill) {
        PillVRing mVRing = new PillVRing(context, mPill);
        int on = mVRing.getUseDays();
        int off = mVRing.getBreakDays();
        // The first record, when any exists, replaces the pill's start date as the anchor of the
        // on/off cycle; a record dated after today schedules nothing.
        ArrayList<PillRecord> mList = new PillRecordDao().getRecords(
                context, mPill.getId(), true);
        if (mList.size() > 0) {
            PillRecord mStartDate = mList.get(0);
            if (mStartDate.getDate() <= AppSettings.DateUtils.getToday()) {

                double temp = (AppSettings.DateUtils.getToday() - mStartDate
                        .getDate())
                        / (double) (24 * 60 * 60 * 1000);
                int mValue = (new BigDecimal(temp)).setScale(0,
                        BigDecimal.ROUND_HALF_UP).intValue();
                // With status 1 the alarm falls on cycle positions 0 and on; otherwise on
                // positions 0 and off. Example: on 21, off 7 and status 1 make day 21 (position
                // 21) and day 28 (position 0) due.
                if (mStartDate.getStatus() == 1) {

                    if (mValue % (on + off) == 0 || mValue % (on + off) == on) {
                        schedulePillAlarm(context, mPill);

                    }
                } else {
                    if (mValue % (on + off) == 0 || mValue % (on + off) == off) {
                        schedulePillAlarm(context, mPill);
                    }
                }
            }
        } else {
            double temp = (AppSettings.DateUtils.getToday() - mPill
                    .getStartDate())
                    / (double) (24 * 60 * 60 * 1000);
            int mValue = (new BigDecimal(temp)).setScale(0,
                    BigDecimal.ROUND_HALF_UP).intValue();
            // Without records, the pill's start date anchors the cycle, and positions 0 and on are
            // due as for status 1. A future start gives a negative count and is skipped.
            if (mValue >= 0 && (mValue % (on + off) == 0 || mValue % (on + off) == on)) {
                schedulePillAlarm(context, mPill);
            }
        }
    }

    private void schedulePillAlarm(Context context, Pill pill) {
        // The offset keeps pill request codes apart from the period reminder codes 1, 2, 4 and 64,
        // which share the same action.
        int type = (int) pill.getId() + 20000000;
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        mCalendar.set(Calendar.HOUR_OF_DAY, pill.getHour());
        mCalendar.set(Calendar.MINUTE, pill.getMinute());
        if (pill.getHour() == 0 && pill.getMinute() == 0
                || pill.getHour() == 24 && pill.getMinute() == 0) {
            // Both spellings of midnight get second 30; hour 24 rolls to 00:00 of the next day
            // because Calendar is lenient by default.
            mCalendar.set(Calendar.SECOND, 30);
        } else {
            mCalendar.set(Calendar.SECOND, 0);
        }
        mCalendar.set(Calendar.MILLISECOND, 0);
        long time = mCalendar.getTimeInMillis();
        if (pill.getSnoozeInterval() == 0 || pill.getSnoozeRepeat() == 0) {
            setPillAlarm(time, type, pill);
        } else {
            // Tries the base time and then up to getSnoozeRepeat() snoozes one interval apart, and
            // sets the first that is not yet past. Example: 08:00, interval 10, repeat 3 and now
            // 08:15: 08:00 and 08:10 are past, so 08:20 is set.
            for (int i = 0; i < pill.getSnoozeRepeat() + 1; i++) {
                time = mCalendar.getTimeInMillis();
                if (time >= System.currentTimeMillis()) {
                    setPillAlarm(time, type, pill);
                    return;
                }
                mCalendar.add(Calendar.MINUTE, pill.getSnoozeInterval());
            }
        }
        // Reached with the last time tried already past. A time stored in PillAlarmStore under
        // this request code is then used, and setPillAlarm still drops it if it is past too.
        if (System.currentTimeMillis() > time) {
            PillAlarmStore store = new PillAlarmStore(
                    context);
            if (store.hasAlarm(type)) {
                setPillAlarm(store.getAlarmTime(type), type, pill);
            }
        }
    }

    /**
     * Sets an exact wake-up alarm only for a time not in the past. FLAG_UPDATE_CURRENT on the same
     * request code replaces any pending alarm for this pill. The alarm is logged and reported to
     * AutoCheckManager only after a successful set; if the exact call throws, the method returns
     * without either.
     */
    private void setPillAlarm(long time, int type, Pill pill) {

        if (time >= System.currentTimeMillis()) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction(getAlertAction());
            intent.putExtra("id", type);
            PendingIntent pendingAlertIntent = PendingIntent.getBroadcast(this,
                    type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT > 22) {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingAlertIntent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, pendingAlertIntent);
            }
            // Log
            CrashLogger.getInstance().appendLog(
                    this,
                    "add " + type + "/"
                            + new SimpleDateFormat().format(new Date(time)));
            AutoCheckManager.getInstance().onAlarmScheduled(
                    this, pill);

        }

    }

    /**
     * Rebuilds the package, action and request code that setPillAlarm uses. Extras take no part in
     * PendingIntent matching, so cancel finds the pending alarm. A null list cancels nothing.
     */
    private void cancelPillAlarms(Context context, ArrayList<Pill> list) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                int type = (int) list.get(i).getId() + 20000000;
                CrashLogger.getInstance().appendLog(this, "cancel " + type);
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.setAction(getAlertAction());
                intent.putExtra("id", type);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, type, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                am.cancel(pendingIntent);

            }
        }

    }

    private String getAlertAction() {
        return "com.dralavia.periodcalendar.pro.alert_notification";
    }
}
