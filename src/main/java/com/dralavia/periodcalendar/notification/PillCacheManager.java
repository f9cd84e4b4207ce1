/*
 * Keeps a once-per-day stamp in the "CacheData" preferences and uses it to decide when to
 * reschedule pill alarms through PillNotificationScheduler. refreshPillCache asks
 * isPillCacheStale, rewrites the stamp and then queues the reschedule. cancelManualPillAlarm
 * removes a single pill alarm directly.
 */
package com.dralavia.periodcalendar.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.crash.CrashLogger;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PillCacheManager {
    private static final String CACHE_PILL_DATA = "pill_cache";
    private static PillCacheManager instance;
    private PillCacheManager() {

    }

    public static PillCacheManager getInstance() {
        if (instance == null) {
            instance = new PillCacheManager();
        }
        return instance;
    }

    /**
     * Unless forced, this returns while the stamp is from today, so rescheduling runs at most once
     * per calendar day. The stamp is built from today's year, month and day through
     * DateUtils.toMillis. It is written with commit before scheduling is queued, so a second call
     * made afterwards sees it as fresh.
     */
    public void refreshPillCache(Context context, boolean needRescheduleAlarm) {
        if (!needRescheduleAlarm && !isPillCacheStale(context)) {
            return;
        }
        JSONObject object = new JSONObject();
        long myTime = System.currentTimeMillis();
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.setTimeInMillis(myTime);
        long time = AppSettings.DateUtils.toMillis(
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        try {
            object.put("update_time", time);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "PillCacheData", 0, e, "");
            e.printStackTrace();
        }
        getCachePrefs(context).edit().putString(CACHE_PILL_DATA, object.toString()).commit();
        PillNotificationScheduler.getInstance().scheduleAllPills(context);
    }

    /**
     * The cache counts as stale when it is empty, when update_time is missing or 0, when its
     * formatted date differs from today's, or when reading it throws.
     */
    private boolean isPillCacheStale(Context context) {
        try {
            String dataJson = getPillCache(context);
            if (!dataJson.equals("")) {
                JSONObject object = new JSONObject(dataJson);
                long time = object.optLong("update_time");
                if (time == 0) {
                    return true;
                }
                String update_time = AppSettings.DateUtils.formatDate(time);
                String current_time = AppSettings.DateUtils.formatDate(System.currentTimeMillis());
                if (!update_time.equals(current_time)) {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PillCacheData", 1, e, "");
            e.printStackTrace();
            return true;
        }
        return false;

    }
    private SharedPreferences getCachePrefs(Context context) {
        return context.getSharedPreferences("CacheData", Context.MODE_PRIVATE);
    }

    public String getPillCache(Context context) {
        return getCachePrefs(context).getString(CACHE_PILL_DATA, "");
    }

    /**
     * The request code 20000000 + (int) reminderTime uses the same formula
     * PillNotificationScheduler applies to a pill id, with the same action and package, so the
     * system matches and cancels that alarm. The cast keeps only the low 32 bits of the long.
     */
    public void cancelManualPillAlarm(Context context, long reminderTime) {
        final String ALERT_ACTION = "com.dralavia.periodcalendar.pro.alert_notification";
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        int alertId = 20000000 + (int)reminderTime;
        Intent intent = new Intent();
        intent.setAction(ALERT_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", alertId);
        PendingIntent pi = PendingIntent.getBroadcast(context, alertId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        CrashLogger.getInstance().appendLog(context, "cancel manul" + alertId);
        alarmManager.cancel(pi);

    }
}
