package com.dralavia.periodcalendar.autocheck;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.service.CheckJobService;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks that pill alarms really arrive. Every alarm set is recorded (onAlarmSet) and crossed off
 * when it fires or when the pill is already taken (check). An alarm still recorded after its time
 * was never delivered, which happens when the phone's maker blocks the app from starting; the
 * auto check then marks a pending check, and the pill screen shows the auto-start tip.
 * The same preferences keep the widget id list and the tips already shown.
 */
public class AutoCheckManager {
    /** Job id of the check job; BaseCheckJobService also rereads the reminders for this id. */
    private static final int CHECK_JOB_ID = 0;
    private static final long CHECK_INTERVAL = 6 * 60 * 60 * 1000L;
    private static AutoCheckManager instance;

    private AutoCheckManager() {
    }

    public static synchronized AutoCheckManager getInstance() {
        if (instance == null) {
            instance = new AutoCheckManager();
        }
        return instance;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("AutoCheck", Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- alarms

    /**
     * Records the pill's alarm at the time it was set for, which is later than the pill's time
     * after a snooze or with repeats.
     */
    public synchronized void onAlarmSet(Context context, Pill pill, long time) {
        JSONObject alarms = getAlarms(context);
        try {
            alarms.put(String.valueOf(pill.getId()), time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getPrefs(context).edit().putString("alarms", alarms.toString()).commit();
    }

    /** The pill's alarm arrived, or none is due: nothing is left to check for it. */
    public synchronized void check(Context context, long pillId) {
        JSONObject alarms = getAlarms(context);
        if (alarms.has(String.valueOf(pillId))) {
            alarms.remove(String.valueOf(pillId));
            getPrefs(context).edit().putString("alarms", alarms.toString()).commit();
        }
    }

    /** The pills changed: the alarms are set anew, so the old records no longer apply. */
    public synchronized void notifyPillChanged(Context context) {
        getPrefs(context).edit().remove("alarms").commit();
    }

    /**
     * Alarms recorded for a time more than 10 minutes past were never delivered: they mark a
     * pending check and are dropped.
     */
    public synchronized void runAutoCheck(Context context) {
        long now = System.currentTimeMillis();
        getPrefs(context).edit().putLong("last_check_time", now).commit();
        JSONObject alarms = getAlarms(context);
        boolean missed = false;
        Iterator<String> keys = alarms.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (alarms.optLong(key) + 10 * 60 * 1000L < now) {
                CrashLogger.getInstance().appendLog(context, "auto check missed " + key);
                keys.remove();
                missed = true;
            }
        }
        SharedPreferences.Editor editor = getPrefs(context).edit().putString("alarms", alarms.toString());
        if (missed) {
            editor.putBoolean("pending_check", true);
        }
        editor.commit();
    }

    public long getLastCheckTime(Context context) {
        return getPrefs(context).getLong("last_check_time", 0);
    }

    private JSONObject getAlarms(Context context) {
        try {
            return new JSONObject(getPrefs(context).getString("alarms", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Runs the check job every 6 hours (job scheduling exists from API 21). */
    @TargetApi(21)
    public void scheduleAutoCheck(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = new JobInfo.Builder(CHECK_JOB_ID, new ComponentName(context, CheckJobService.class))
                .setPeriodic(CHECK_INTERVAL)
                .build();
        scheduler.schedule(jobInfo);
    }

    @TargetApi(21)
    public void cancelAutoCheck(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(CHECK_JOB_ID);
    }

    public boolean hasPendingCheck(Context context) {
        return getPrefs(context).getBoolean("pending_check", false);
    }

    public void setPendingCheck(Context context, boolean pending) {
        getPrefs(context).edit().putBoolean("pending_check", pending).commit();
    }

    // ---------------------------------------------------------------- tips

    /** Comma-separated names of the tips already shown. */
    public String getShownFlags(Context context) {
        return getPrefs(context).getString("shown_flags", "");
    }

    public boolean isNotificationTipShown(Context context) {
        return getShownFlags(context).contains("show_huawei_dialog");
    }

    /** false records the auto-start tip as shown; true lets it show again. */
    public void setShowAutoStartTip(Context context, boolean show) {
        String flags = getShownFlags(context).replace("show_huawei_dialog,", "");
        if (!show) {
            flags += "show_huawei_dialog,";
        }
        getPrefs(context).edit().putString("shown_flags", flags).commit();
    }

    // ---------------------------------------------------------------- widgets

    /** JSON array of {"id","type"} for the home-screen widgets placed. */
    public String getWidgetJson(Context context) {
        return getPrefs(context).getString("widget_ids", "");
    }

    public void saveWidgetJson(Context context, String json) {
        getPrefs(context).edit().putString("widget_ids", json).commit();
    }
}
