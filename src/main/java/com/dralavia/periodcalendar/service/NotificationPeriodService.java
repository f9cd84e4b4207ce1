/*
 * Rebuilds the period, fertility, ovulation and next-period reminder alarms from the saved
 * reminder flags, the stored alert settings and a cached JSON of countdowns. onHandleWork takes
 * the re-arrange flag from the intent and runs scheduleNotifications, whose worker thread cancels
 * the four alarms, migrates legacy alert preferences, then schedules each alarm whose flag bit is
 * set. Each schedule method turns a day offset plus an hour and minute into a wall-clock time and
 * hands it to setAlarm. setAlarm uses the flag bit as the PendingIntent request code, so each kind
 * has at most one pending alarm. The reArrange field is shared by the job thread and the worker
 * and only changes the seconds of alarm times.
 */
package com.dralavia.periodcalendar.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPeriodService extends JobIntentService {
    /**
     * Label passed to every error report from this service.
     */
    private final String tag;
    /**
     * Set from the "re_arrange" extra before the worker thread starts; when true, alarm times get
     * second 10 (or 40 at midnight) instead of 0 (or 30). It keeps its previous value when a later
     * intent is null.
     */
    private boolean reArrange = false;

    public NotificationPeriodService() {
        tag = "NotificationPeriodService";
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            if (intent != null) {
                reArrange = intent.getBooleanExtra("re_arrange", false);
            }
            // Waits for the worker thread, so the job finishes only after the alarms are set.
            scheduleNotifications(this);
        } catch (Exception e) {
            // Failures that escape scheduleNotifications are reported with code 0 and the job
            // still ends normally.
            AnalyticsTracker.getInstance().logError(this, tag, 0, e, "");
            e.printStackTrace();
        }
    }

    /**
     * The lock is held until the thread has finished, so the bodies of two calls never overlap.
     */
    public synchronized void scheduleNotifications(final Context context) {
        // The work runs on its own thread, but the caller blocks in join below, so to callers the
        // scheduling is complete when the method returns.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {

                // Cancelling comes first, so a later failure such as unreadable cached JSON leaves
                // none of the four alarms pending. A kind whose flag bit is off is cleared the
                // same way.
                try {
                    //cancel alarm first
                    cancelAlarms(context);

                    // Bit 1 is period, 2 fertility, 4 ovulation and 64 next-period; the same
                    // values serve as request codes in setAlarm and cancelAlarms. The migration
                    // step below may clear bits 2 and 4.
                    int type = AppSettings.getReminderFlags(context);

                    // migrate old alert settings
                    type = clearAlertFlags(context, type);

                    // A cached value that is not a JSON object throws here and is caught below
                    // with code 1, after the alarms were already cancelled.
                    String cache = PeriodCacheManager.getInstance().getCachedJson(context);
                    JSONObject jsonObject = new JSONObject(cache);

                    // schedule period alarm
                    int countdown = jsonObject.optInt("next_period_days", -1);
                    Log.e("period_countdown", countdown + "");
                    // A missing key yields -1 and no period alarm. Zero means the period is due
                    // today and only gives an alarm when the alert day is also 0 and its time is
                    // still ahead.
                    if ( (type & 1) == 1
                            && countdown >= 0) {
                        schedulePeriodAlarm(context, countdown);

                    }

                    // schedule ovulation alarm
                    int cntDownOvu = jsonObject.optInt("next_ovulation_days", -1);
                    Log.e("ovulation_countdown", cntDownOvu + "");
                    if ( (type & 4) == 4
                            && cntDownOvu != -1) {
                        scheduleOvulationAlarm(context, cntDownOvu);
                    }
                    // schedule fertility alarm
                    int cntDownFer = jsonObject.optInt("next_fertile_days", -1);
                    Log.e("fertile_countdown", cntDownFer + "");
                    if ( (type & 2) == 2
                            && cntDownFer != -1) {
                        scheduleFertilityAlarm(context, cntDownFer);
                    }
                    // The next-period alarm ignores the cache and is derived from the stored
                    // period list instead.
                    if ( (type & 64) == 64) {
                        scheduleNextPeriodAlarm(context);
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(NotificationPeriodService.this, tag, 1, e, "");
                    e.printStackTrace();
                }

            }
        });
        worker.start();
        try {
            // Holds the caller, and with it the monitor of this synchronized method, until the
            // worker ends. On interrupt the flag is restored and the method returns while the
            // worker may still be running.
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }


    }

    /**
     * Sets the reminder `day` days before the period, counted from today. Example: countdown 5 and
     * stored alert {day 2, hour 9, minute 30} without re-arrange give today + 3 days at 09:30:00.
     * If day exceeds countdown, the reminder date has passed and nothing is set; a time earlier
     * today is dropped by setAlarm.
     */
    private void schedulePeriodAlarm(Context context, int countdown) {
        try {
            String periodAlertString = AppSettings.getPeriodAlert(context);
            // A stored JSON alert overrides the default; keys missing from it read as 0, so {}
            // means the day of the period at midnight.
            if (!periodAlertString.equals("")) {
                JSONObject o = new JSONObject(periodAlertString);
                int day = o.optInt("day", 0);
                int hour = o.optInt("hour", 0);
                int minute = o.optInt("minute", 0);
                if (day <= countdown) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Adds whole days to the current moment so only the date moves; the next lines
                    // replace the time of day.
                    calendar.add(Calendar.DAY_OF_YEAR, countdown - day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // distinct seconds for midnight and re-arranged alarms
                    if (hour == 0 && minute == 0 || hour == 24 && minute == 0) {
                        if (reArrange) {
                            calendar.set(Calendar.SECOND, 40);
                        } else {
                            calendar.set(Calendar.SECOND, 30);
                        }
                    } else if (reArrange) {
                        calendar.set(Calendar.SECOND, 10);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                    }

                    calendar.set(Calendar.MILLISECOND, 0);
                    long time = calendar.getTimeInMillis();
                    // Type 1 is both the request code and the "id" extra; the countdown travels as
                    // the "days" extra.
                    setAlarm(time, 
                    		1,
                    		countdown);

                }
            }
            else // default 2 days earlier
            {
                // The default time is fixed at 12:00, so only the re-arrange second applies here.
                if (2 <= countdown) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, countdown - 2);
                    calendar.set(Calendar.HOUR_OF_DAY, 12);
                    calendar.set(Calendar.MINUTE, 0);
                    if (reArrange) {
                        calendar.set(Calendar.SECOND, 10);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                    }
                    calendar.set(Calendar.MILLISECOND, 0);
                    long time = calendar.getTimeInMillis();
                    setAlarm(time, 
                    		1, countdown);

                }
            }

        } catch (JSONException e) {
            // Malformed stored alert JSON is reported with code 2 and no period alarm is set; the
            // other alarms in the worker are still scheduled.
            AnalyticsTracker.getInstance().logError(this, tag, 2, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Same computation as schedulePeriodAlarm with request code 4, but without a default: an empty
     * ovulation setting sets no alarm.
     */
    private void scheduleOvulationAlarm(Context context, int countdown) {
        try {
            String ovuAlertString = AppSettings.getOvulationAlert(context);
            if (!ovuAlertString.equals("")) {
                JSONObject o = new JSONObject(ovuAlertString);
                int day = o.optInt("day", 0);
                int hour = o.optInt("hour", 0);
                int minute = o.optInt("minute", 0);
                if (day <= countdown) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, countdown - day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // distinct seconds for midnight and re-arranged alarms
                    if (hour == 0 && minute == 0 || hour == 24 && minute == 0) {
                        if (reArrange) {
                            calendar.set(Calendar.SECOND, 40);
                        } else {
                            calendar.set(Calendar.SECOND, 30);
                        }
                    } else if (reArrange) {
                        calendar.set(Calendar.SECOND, 10);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                    }

                    calendar.set(Calendar.MILLISECOND, 0);
                    long time = calendar.getTimeInMillis();
                    setAlarm(time, 
                    		4,
                    		countdown);
                }
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(this, tag, 3, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Same as the ovulation case with request code 2; malformed JSON is reported with code 4.
     */
    private void scheduleFertilityAlarm(Context context, int countdown) {
        try {
            String ferAlertString = AppSettings.getFertilityAlert(context);
            if (!ferAlertString.equals("")) {
                JSONObject o = new JSONObject(ferAlertString);
                int day = o.optInt("day", 0);
                int hour = o.optInt("hour", 0);
                int minute = o.optInt("minute", 0);
                if (day <= countdown) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.DAY_OF_YEAR, countdown - day);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // distinct seconds for midnight and re-arranged alarms
                    if (hour == 0 && minute == 0 || hour == 24 && minute == 0) {
                        if (reArrange) {
                            calendar.set(Calendar.SECOND, 40);
                        } else {
                            calendar.set(Calendar.SECOND, 30);
                        }
                    } else if (reArrange) {
                        calendar.set(Calendar.SECOND, 10);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                    }

                    calendar.set(Calendar.MILLISECOND, 0);
                    long time = calendar.getTimeInMillis();
                    setAlarm(time, 
                    		2, countdown);
                }
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(this, tag, 4, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Anchors on the first entry of the stored period list: start + period length + day offset, at
     * the alert time, then moves forward in whole period lengths until the time is no longer past.
     * Example: a start on the 1st, length 5 and the default day 2 at 12:00 give the 8th at
     * 12:00:00; if today is the 10th, one step gives the 13th.
     */
    private void scheduleNextPeriodAlarm(Context context) {
        ArrayList<PeriodCompat> mList = AppSettings.getPeriods();
        if (mList != null && mList.size() > 0) {
            try {
                long time = mList.get(0).getMenses_start();
                int length = mList.get(0).getPeriod_length();
                // A non-positive length would make the loop below add zero or negative days and
                // never leave the past, so the method returns here.
                if (length <= 0) {
                    return;
                }
                // only once the latest period has started
                if (System.currentTimeMillis() > time) {
                    String pregnantAlertString = AppSettings.getInputPeriodAlertJson(context);
                    int day = 2;
                    int hour = 12;
                    int minute = 0;
                    // Without a stored alert, the reminder falls two days after the period ends,
                    // at 12:00. Stored JSON can override each field on its own.
                    boolean isSetAlert = !pregnantAlertString.equals("");
                    if (isSetAlert) {
                        JSONObject o = new JSONObject(pregnantAlertString);
                        day = o.optInt("day", 2);
                        hour = o.optInt("hour", 12);
                        minute = o.optInt("minute", 0);
                    }

                    Calendar calendar = Calendar.getInstance();
                    // Unlike the other alarms, the base is the period start, not the current time.
                    calendar.setTimeInMillis(time);

                    calendar.add(Calendar.DAY_OF_YEAR, length);

                    calendar.add(Calendar.DAY_OF_YEAR, day);

                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    // distinct seconds for midnight and re-arranged alarms
                    if (hour == 0 && minute == 0 || hour == 24 && minute == 0) {
                        if (reArrange) {
                            calendar.set(Calendar.SECOND, 40);
                        } else {
                            calendar.set(Calendar.SECOND, 30);
                        }
                    } else if (reArrange) {
                        calendar.set(Calendar.SECOND, 10);
                    } else {
                        calendar.set(Calendar.SECOND, 0);
                    }
                    calendar.set(Calendar.MILLISECOND, 0);
                    long nextTime = calendar.getTimeInMillis();
                    while (nextTime < System.currentTimeMillis()) {
                        calendar.add(Calendar.DAY_OF_YEAR, length);
                        nextTime = calendar.getTimeInMillis();
                    }
                    // Here the "days" extra carries the day of the year of the alarm date, not a
                    // countdown.
                    setAlarm(nextTime, 
                    		64, calendar.get(Calendar.DAY_OF_YEAR));

                }
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(this, tag, 5, e, "");
                e.printStackTrace();
            }
        }

    }

    /**
     * Drops times already past. The same action, package and request code make a new alarm of a
     * kind replace any pending one, and FLAG_UPDATE_CURRENT refreshes its extras. From API 23, an
     * exact alarm allowed to fire while idle is used and any error is only printed; older releases
     * use set.
     */
    private void setAlarm(long time, int type, int countdown) {
        if (time < System.currentTimeMillis()) {
            return;
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction(getAlertAction());
        intent.putExtra("id", type);
        intent.putExtra("days", countdown);
        PendingIntent pendingAlertIntent = PendingIntent.getBroadcast(this,
                type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT > 22) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingAlertIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, pendingAlertIntent);
        }

    }

    private void cancelAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // cancel period alarm
        cancelAlarm(context, am,
                1);
        // cancel fertility alarm
        cancelAlarm(context, am,
        		2);
        // cancel ovulation alarm
        cancelAlarm(context, am,
        		4);
        // cancel next period alarm
        cancelAlarm(context, am,
        		64);
    }

    /**
     * Builds an intent with the same action and package and the same request code as setAlarm.
     * Extras are not part of PendingIntent matching, so leaving out "days" still matches the
     * pending alarm.
     */
    private void cancelAlarm(Context context, AlarmManager am, int type) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(getAlertAction());
        intent.putExtra("id", type);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    // migrates old "day#hour:minute" alert settings to JSON
    private int clearAlertFlags(Context context, int type) {
        // period alert setting
        if (AppSettings.getPreferences(context).contains("period_alert")) {
            // For each legacy key present, a non-empty value is converted to JSON by saveAlert,
            // and the key is then removed either way, so each key is migrated once. The period bit
            // is left alone; schedulePeriodAlarm falls back to a default when no alert is stored.
            String periodAlertString = AppSettings.getPreferences(context).getString("period_alert",
                            "");
            if (!periodAlertString.equals("")) {
                saveAlert(context, periodAlertString, 1);

            }
            // commit writes synchronously on this worker thread before the later settings reads.
            AppSettings.getPreferences(context).edit().remove("period_alert").commit();
        }

        // fertility alert setting
        if (AppSettings.getPreferences(context).contains("fertility_alert")) {
            String alertString = AppSettings.getPreferences(this).getString("fertility_alert", "");
            if (!alertString.equals("")) {
                saveAlert(context, alertString, 2);
            } else if (AppSettings.getFertilityAlert(context)
                    .equals("")
                    && (type & 2) == 2) {
                // The fertility bit is turned off only when the legacy value is empty and no JSON
                // fertility alert exists, since scheduleFertilityAlarm has no default. Example:
                // flags 7 become 5.
                type = type & (~2);
            }
            AppSettings.getPreferences(context).edit().remove("fertility_alert").commit();
        }

        // ovulation alert setting
        if (AppSettings.getPreferences(context).contains("ovulation_alert")) {

            String alertString = AppSettings.getPreferences(this).getString("ovulation_alert", "");
            if (!alertString.equals("")) {
                saveAlert(context, alertString, 4);

            } else if (AppSettings.getOvulationAlert(context).equals("")
                    && (type & 4) == 4) {
                // Same rule for ovulation; for example, flags 7 become 3.
                type = type & (~ 4);
            }
            AppSettings.getPreferences(context).edit().remove("ovulation_alert").commit();
        }
        // The flags are saved on every run, even when unchanged, and the possibly reduced value
        // drives this run's scheduling.
        AppSettings.saveReminderFlags(context, type);
        return type;
    }

    /**
     * Parses a legacy "day#hour:minute" value, for example "2#9:30" into day 2, hour 9, minute 30.
     * It stores these as JSON together with a describe text in the plural form chosen for day. A
     * parse error, such as a missing '#' or ':', is caught by the outer handler with code 6 and
     * nothing is saved; the caller still removes the legacy key.
     */
    private void saveAlert(Context context, String alertString, int type) {
        try {
            int day = Integer.parseInt(alertString.substring(0,
                    alertString.indexOf("#")));
            String tempString = alertString.substring(alertString.indexOf("#") + 1);
            int hour = Integer.parseInt(tempString
                    .substring(0, tempString.indexOf(":")));
            int minute = Integer.parseInt(tempString
                    .substring(tempString.indexOf(":") + 1));
            try {
                JSONObject o = new JSONObject();
                o.put("hour", hour);
                o.put("minute", minute);
                o.put("day", day);
                // Type uses the reminder flag bit values; any other value builds the object but
                // stores nothing.
                switch (type) {
                    case 1:
                        o.put("describe", context
                                .getString(
                                        LanguageUtils.getQuantityStringRes(
                                                context, day,
                                                R.string.period_is_coming_in_day,
                                                R.string.period_is_coming_in_days,
                                                R.string.period_is_coming_in_days_2),
                                        day));
                        AppSettings.setPeriodAlert(context, o.toString());
                        break;
                    case 2:
                        o.put("describe", context
                                .getString(
                                        LanguageUtils.getQuantityStringRes(
                                                context, day,
                                                R.string.fertility_is_coming_in_day,
                                                R.string.fertility_is_coming_in_days,
                                                R.string.fertility_is_coming_in_days_2),
                                        day));
                        AppSettings.setFertilityAlert(context, o.toString());
                        break;
                    case 4:
                        o.put("describe", context
                                .getString(
                                        LanguageUtils.getQuantityStringRes(
                                                context, day,
                                                R.string.ovulation_is_coming_in_day,
                                                R.string.ovulation_is_coming_in_days,
                                                R.string.ovulation_is_coming_in_days_2),
                                        day));
                        AppSettings.setOvulationAlert(context, o.toString());
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(this, tag, 5, e, "");
                e.printStackTrace();
            }

        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, tag, 6, e, "");
            e.printStackTrace();
        }
    }

    /**
     * NotificationPillService uses the same action string, so only the request code keeps alarms
     * of the two services apart.
     */
    private String getAlertAction() {
        return "com.dralavia.periodcalendar.pro.alert_notification";
    }
}
