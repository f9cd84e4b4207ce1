/*
 * Schedules the period, fertility, ovulation and next-period reminder alarms through AlarmManager.
 * scheduleAlerts queues one job on a single worker thread. That job cancels the four alarms,
 * converts legacy reminder settings into the JSON form, reads day countdowns from the
 * PeriodCacheManager JSON cache and calls a per-alert scheduler for each enabled flag bit. Each
 * scheduler turns a day offset and a stored day/hour/minute setting into a trigger time and hands
 * it to setAlarm. setAlarm registers a broadcast PendingIntent keyed by the alert code, and
 * cancelAlarm rebuilds the same intent so the system can match and remove the earlier alarm.
 */
package com.dralavia.periodcalendar.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; since it owns the one executor, all period rescheduling in the process
 * goes through one queue.
 */
public class PeriodNotificationScheduler {
    /**
     * Broadcast action shared by every alarm set here; the pill classes use the same string, so
     * receivers tell alarms apart by the "id" extra.
     */
    private final String ALERT_ACTION   = "com.dralavia.periodcalendar.pro.alert_notification";
    // alarm request codes, also the bits of the alert switch flags
    private static final int ALERT_PERIOD      = 1;
    private static final int ALERT_FERTILITY   = 2;
    private static final int ALERT_OVULATION   = 4;
    private static final int ALERT_NEXT_PERIOD = 64;
    private boolean running             = false;
    /**
     * A single worker thread runs queued jobs in submission order, so two schedule runs never
     * overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static PeriodNotificationScheduler instance;
    
    private PeriodNotificationScheduler(){
        
    }
    
    /**
     * Synchronized so that concurrent first calls still create only one instance and therefore one
     * executor.
     */
    public static synchronized PeriodNotificationScheduler getInstance(){
        if (instance == null){
            instance = new PeriodNotificationScheduler();
        }
        return instance;
    }

    /**
     * The cancel-and-reschedule work runs on one worker thread, so two quick calls run it one
     * after the other. The second argument becomes each
     * scheduler's test flag, which only shifts the trigger second.
     */
    public synchronized void scheduleAlerts(final Context context, final boolean needRun) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancelling comes first because the steps below set alarms only for enabled
                    // bits and setAlarm skips past times, so without it an alarm for a
                    // switched-off or lapsed alert would still fire.
                    cancelAllAlarms(context);
                    int id = AppSettings.getReminderFlags(context);
                    // Migration can clear the fertility or ovulation bit and saves the result, so
                    // the flags tested below are the post-migration ones.
                    id = migrateLegacyAlerts(context, id);
                    String cacheData = PeriodCacheManager.getInstance().getCachedJson(context);
                    // An empty cache string makes the JSONObject constructor throw, which lands in
                    // the catch below; the alarms were already cancelled, so this run sets none.
                    JSONObject json = new JSONObject(cacheData);
                    int seconds = json.optInt("next_period_days", -1);
                    Log.e("period_countdown", seconds + "");
                    // optInt yields -1 when a key is absent; the period alert needs a countdown of
                    // at least 0, while ovulation and fertility below only rule out -1.
                    if ((id & 1) == 1 && seconds >= 0) {
                        schedulePeriodAlert(context, seconds, needRun);
                    }

                    seconds = json.optInt("next_ovulation_days", -1);
                    Log.e("ovulation_countdown", seconds + "");
                    if ((id & 4) == 4 && seconds != -1) {
                        scheduleOvulationAlert(context, seconds, needRun);
                    }

                    seconds = json.optInt("next_fertile_days", -1);
                    Log.e("fertile_countdown", seconds + "");
                    if ((id & 2) == 2 && seconds != -1) {
                        scheduleFertilityAlert(context, seconds, needRun);
                    }

                    // The next-period alert works from the stored period list and does not use the
                    // countdown values read above.
                    if ((id & 64) == 64) {
                        scheduleNextPeriodAlert(context, needRun);
                    }

                } catch (Exception e) {
                    // The integer passed to logError identifies which step in this file failed (1
                    // here, 2 to 6 in the helpers).
                    AnalyticsTracker.getInstance().logError(context, "NotificationPeriodService", 1, e, "");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The countdown is in days: the alert fires `day` days before the predicted start, at the
     * saved hour:minute. For example, with countdown 5 and setting {day 2, hour 9, minute 30}, 3
     * days are added to today and the time becomes 09:30:00. If `day` is larger than the
     * countdown, the lead time has already passed and nothing is set. With no saved setting, a
     * lead of 2 days at 12:00 is used.
     */
    private void schedulePeriodAlert(Context context, int seconds, boolean test) {
        try {
            String period_alert = AppSettings.getPeriodAlert(context);
            if (!period_alert.equals("")) {
                JSONObject jsonObject = new JSONObject(period_alert);
                int day = jsonObject.optInt("day", 0);
                int hour = jsonObject.optInt("hour", 0);
                int minute = jsonObject.optInt("minute", 0);
                // This check keeps the day offset non-negative. When the two are equal the alarm
                // is for today, and setAlarm drops it if that hour:minute has already passed.
                if (day <= seconds) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, seconds - day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // Midnight with minute 0 fires at second 30, and every other time at second 0;
                    // the test flag adds 10 seconds in both cases (40 or 10). Hour 24 is rolled by
                    // the lenient Calendar to 00 of the next day.
                    if (hour == 0 || hour == 24) {
                        if (minute == 0) {
                            if (test) {
                                calendar.set(Calendar.SECOND, 40);
                            } else {
                                calendar.set(Calendar.SECOND, 30);
                            }
                        } else {
                            if (test) {
                                calendar.set(Calendar.SECOND, 10);
                            } else {
                                calendar.set(Calendar.SECOND, 0);
                            }
                        }
                    } else {
                        if (test) {
                            calendar.set(Calendar.SECOND, 10);
                        } else {
                            calendar.set(Calendar.SECOND, 0);
                        }
                    }
                    calendar.set(Calendar.MILLISECOND, 0);

                    setAlarm(
                            context,
                            calendar.getTimeInMillis(),
                            ALERT_PERIOD,
                            seconds);
                }
            } else {
                // Default when no setting is saved: 2 days ahead of the countdown at 12:00:00, or
                // 12:00:10 with the test flag.
                int day = 2;
                if (day <= seconds) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, seconds - day);
                    calendar.set(Calendar.HOUR_OF_DAY, 12);
                    calendar.set(Calendar.MINUTE, 0);
                    if (test) {
                        calendar.set(Calendar.SECOND, 10);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                    }
                    calendar.set(Calendar.MILLISECOND, 0);
                		
                    setAlarm(
                            context,
                            calendar.getTimeInMillis(),
                            ALERT_PERIOD,
                            seconds);
                }
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "NotificationPeriodService", 2, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Uses the same trigger rule as schedulePeriodAlert, but when no ovulation setting is saved
     * nothing is scheduled.
     */
    private void scheduleOvulationAlert(Context context, int seconds, boolean test) {
        try {
            String ovulation_alert = AppSettings.getOvulationAlert(context);
            if (!ovulation_alert.equals("")) {
                JSONObject jsonObject = new JSONObject(ovulation_alert);
                int day = jsonObject.optInt("day", 0);
                int hour = jsonObject.optInt("hour", 0);
                int minute = jsonObject.optInt("minute", 0);
                if (day <= seconds) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, seconds - day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    if (hour == 0 || hour == 24) {
                        if (minute == 0) {
                            if (test) {
                                calendar.set(Calendar.SECOND, 40);
                            } else {
                                calendar.set(Calendar.SECOND, 30);
                            }
                        } else {
                            if (test) {
                                calendar.set(Calendar.SECOND, 10);
                            } else {
                                calendar.set(Calendar.SECOND, 0);
                            }
                        }
                    } else {
                        if (test) {
                            calendar.set(Calendar.SECOND, 10);
                        } else {
                            calendar.set(Calendar.SECOND, 0);
                        }
                    }
                    calendar.set(Calendar.MILLISECOND, 0);
                    setAlarm(
                            context,
                            calendar.getTimeInMillis(),
                            ALERT_OVULATION,
                            seconds);
                }
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "NotificationPeriodService", 3, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Uses the same trigger rule as the ovulation alert, and likewise sets nothing when the
     * fertility setting is empty.
     */
    private void scheduleFertilityAlert(Context context, int seconds, boolean test) {
        try {
            String fertility_alert = AppSettings.getFertilityAlert(context);
            if (!fertility_alert.equals("")) {
                JSONObject jsonObject = new JSONObject(fertility_alert);
                int day = jsonObject.optInt("day", 0);
                int hour = jsonObject.optInt("hour", 0);
                int minute = jsonObject.optInt("minute", 0);
                if (day <= seconds) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, seconds - day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    if (hour == 0 || hour == 24) {
                        if (minute == 0) {
                            if (test) {
                                calendar.set(Calendar.SECOND, 40);
                            } else {
                                calendar.set(Calendar.SECOND, 30);
                            }
                        } else {
                            if (test) {
                                calendar.set(Calendar.SECOND, 10);
                            } else {
                                calendar.set(Calendar.SECOND, 0);
                            }
                        }
                    } else {
                        if (test) {
                            calendar.set(Calendar.SECOND, 10);
                        } else {
                            calendar.set(Calendar.SECOND, 0);
                        }
                    }
                    calendar.set(Calendar.MILLISECOND, 0);
                    setAlarm(
                            context,
                            calendar.getTimeInMillis(),
                            ALERT_FERTILITY,
                            seconds);
                }
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "NotificationPeriodService", 4, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Works from the first entry of AppSettings.getPeriods(). The trigger is start + period_length
     * + lead days at the saved hour:minute (defaults: 2 days, 12:00), stepped forward by
     * period_length days until it is no longer in the past. It returns early when the list is
     * empty, the length is not positive, or the start has not yet passed.
     */
    private void scheduleNextPeriodAlert(Context context, boolean test) {
        ArrayList<PeriodCompat> periodList = AppSettings.getPeriods();
        if (periodList == null || periodList.size() <= 0) {
            return;
        }
        try {
            long start = periodList.get(0).getMenses_start();
            int period_length = periodList.get(0).getPeriod_length();
            // A positive length also guarantees that the catch-up loop below moves forward and
            // ends.
            if (period_length <= 0) {
                return;
            }
            if (System.currentTimeMillis() <= start) {
                return;
            }
            String next_period_alert = AppSettings.getInputPeriodAlertJson(context);
            int day = 2;
            int hour = 12;
            int minute = 0;
            if (!next_period_alert.equals("")) {
                JSONObject jsonObject = new JSONObject(next_period_alert);
                day = jsonObject.optInt("day", 2);
                hour = jsonObject.optInt("hour", 12);
                minute = jsonObject.optInt("minute", 0);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            calendar.add(Calendar.DAY_OF_YEAR, period_length);
            calendar.add(Calendar.DAY_OF_YEAR, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            if (hour == 0 || hour == 24) {
                if (minute == 0) {
                    if (test) {
                        calendar.set(Calendar.SECOND, 40);
                    } else {
                        calendar.set(Calendar.SECOND, 30);
                    }
                } else {
                    if (test) {
                        calendar.set(Calendar.SECOND, 10);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                    }
                }
            } else {
                if (test) {
                    calendar.set(Calendar.SECOND, 10);
                } else {
                    calendar.set(Calendar.SECOND, 0);
                }
            }
            calendar.set(Calendar.MILLISECOND, 0);
            long time = calendar.getTimeInMillis();
            // Example: start on the 1st, length 5, lead 2 gives the 8th at 12:00; if now is the
            // 10th, one step moves it to the 13th at 12:00.
            while (time < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, period_length);
                time = calendar.getTimeInMillis();
            }

            // For this alert the "days" extra carries the trigger's day of year, while the other
            // alerts pass their countdown.
            setAlarm(context,
                    time,
                    ALERT_NEXT_PERIOD,
                    calendar.get(Calendar.DAY_OF_YEAR));


        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "NotificationPeriodService", 5, e, "");
            e.printStackTrace();
        }
    }


    /**
     * Times in the past are dropped without any alarm. The request code is the alert code, so each
     * alert kind has a single slot, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
     * matching PendingIntent. Above API 22, setExactAndAllowWhileIdle is used so the alarm fires
     * on time even in Doze; if it throws, the error is printed and no alarm is set.
     */
    private void setAlarm(Context context, long time, int alertId, int type) {
        if (time >= System.currentTimeMillis()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(ALERT_ACTION);
            intent.putExtra("id", alertId);
            intent.putExtra("days", type);

            PendingIntent pi = PendingIntent.getBroadcast(context, alertId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT > 22) {
                try {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                                                           time, pi);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                                 time, pi);

            }

        }
    }

    /**
     * Clears all four alert slots whatever the current flags are, so a disabled alert loses its
     * old alarm.
     */
    private void cancelAllAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        cancelAlarm(context, alarmManager, ALERT_PERIOD);
        cancelAlarm(context, alarmManager, ALERT_FERTILITY);
        cancelAlarm(context, alarmManager, ALERT_OVULATION);
        cancelAlarm(context, alarmManager, ALERT_NEXT_PERIOD);
    }

    /**
     * The "id" extra plays no part in PendingIntent matching; the action, package and request code
     * match those built in setAlarm, which lets cancel find that alarm. If no such PendingIntent
     * existed, getBroadcast creates one and cancelling it does nothing.
     */
    private void cancelAlarm(Context context, AlarmManager alarmManager, int alertId) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(ALERT_ACTION);
        intent.putExtra("id", alertId);
        PendingIntent pi = PendingIntent.getBroadcast(context, alertId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);
    }

    /**
     * For each legacy preference key that is present, a non-empty value is converted to the JSON
     * setting and the key is then removed with commit, so each key is migrated only once. The
     * flags are saved at the end of every call. An empty legacy fertility or ovulation value with
     * no new-format setting turns that bit off. The period bit is left as is, since
     * schedulePeriodAlert has a default for an empty setting.
     */
    private int migrateLegacyAlerts(Context context, int id) {

        // 兼容
        // 月经提醒
        if (AppSettings.getPreferences(context).contains("period_alert")) {
            String period_alert = AppSettings.getPreferences(context).getString("period_alert", "");
            if (!period_alert.equals("")){
                storeAlertRecord(context, period_alert, ALERT_PERIOD);
            }
            AppSettings.getPreferences(context).edit().remove("period_alert").commit();
        }

        if (AppSettings.getPreferences(context).contains("fertility_alert")) {
            String fertility_alert = AppSettings.getPreferences(context).getString("fertility_alert", "");
            if (!fertility_alert.equals("")){
                storeAlertRecord(context, fertility_alert, ALERT_FERTILITY);
            } else {
                if (AppSettings.getFertilityAlert(context).equals("")) {
                    if ((id & 2) == 2) {
                        // The OR followed by XOR clears the bit: flags 7 give 7|2 = 7, then 7^2 =
                        // 5.
                        id |= 2;
                        id = id ^ 2;
                    }
                }
            }
            AppSettings.getPreferences(context).edit().remove("fertility_alert").commit();
        }
        // 排卵提醒
        if (AppSettings.getPreferences(context).contains("ovulation_alert")) {
            String ovulation_alert = AppSettings.getPreferences(context).getString("ovulation_alert", "");
            if (!ovulation_alert.equals("")){
                storeAlertRecord(context, ovulation_alert, ALERT_OVULATION);
            } else {
                if (AppSettings.getOvulationAlert(context).equals("")) {
                    if ((id & 4) == 4) {
                        id |= 4;
                        id = id ^ 4;
                    }
                }
            }
            AppSettings.getPreferences(context).edit().remove("ovulation_alert").commit();
        }
        AppSettings.saveReminderFlags(context, id);
        // 兼容
        
        return id;

    }

    /**
     * Parses the legacy "day#hour:minute" text, so "2#9:30" gives day 2, hour 9 and minute 30. It
     * stores JSON holding those values plus a "describe" text, chosen by
     * LanguageUtils.selectPluralDefault for the day count and formatted with it, through the
     * setter for alertId. A missing '#' or ':' or a non-numeric part throws and is caught by the
     * outer catch (logged as 6), so nothing is stored. Codes other than the three listed build the
     * JSON but save nothing.
     */
    private void storeAlertRecord(Context context, String time, int alertId) {
        try {
        	int day = Integer.parseInt(time.substring(0, time.indexOf("#")));
        	String hourTime = time.substring(time.indexOf("#")+1);
        	int hour = Integer.parseInt(hourTime.substring(0, hourTime.indexOf(":")));
        	int minute = Integer.parseInt(hourTime.substring(hourTime.indexOf(":")+1));
        	
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hour", hour);
                jsonObject.put("minute", minute);
                jsonObject.put("day", day);

                switch (alertId) {
                    case ALERT_PERIOD:
                        jsonObject.put("describe", context.getString(LanguageUtils.selectPluralDefault(
                                context,
                                day,
                                R.string.period_is_coming_in_day,
                                R.string.period_is_coming_in_days,
                                R.string.period_is_coming_in_days_2), day));
                        AppSettings.setPeriodAlert(context, jsonObject.toString());
                        break;
                    case ALERT_FERTILITY:
                        jsonObject.put("describe", context.getString(LanguageUtils.selectPluralDefault(
                                context,
                                day,
                                R.string.fertility_is_coming_in_day,
                                R.string.fertility_is_coming_in_days,
                                R.string.fertility_is_coming_in_days_2), day));
                        AppSettings.setFertilityAlert(context, jsonObject.toString());
                        break;
                    case ALERT_OVULATION:
                        jsonObject.put("describe", context.getString(LanguageUtils.selectPluralDefault(
                                context,
                                day,
                                R.string.ovulation_is_coming_in_day,
                                R.string.ovulation_is_coming_in_days,
                                R.string.ovulation_is_coming_in_days_2), day));
                        AppSettings.setOvulationAlert(context, jsonObject.toString());
                        break;
                }

            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(context, "NotificationPeriodService", 5, e, "");
                e.printStackTrace();
            }
        } catch (Exception e){
            AnalyticsTracker.getInstance().logError(context, "NotificationPeriodService", 6, e, "");
            e.printStackTrace();
        }
    }
}
