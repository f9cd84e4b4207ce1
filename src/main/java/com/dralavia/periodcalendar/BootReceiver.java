/*
 * Receives system and app broadcasts. Boot, clock and time zone changes reschedule pill alarms and
 * reload user data and both notification caches. Connectivity changes do the same at most once per
 * stored hour, then run an auto-check if the day string has changed. The app's three notification
 * actions open AdActivity or MainActivity with extras describing the notification. A second,
 * independent try block logs the event and starts or cancels auto-checks; each block reports
 * Exception and Error to AnalyticsTracker under its own code.
 */
package com.dralavia.periodcalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.notification.PillCacheManager;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.notification.PillNotifier;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.util.TestHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.TIME_SET") || intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                // Pill alarms are rescheduled before the staleness check, so they are rescheduled
                // even when the rest is skipped.
                PillNotifier.getInstance().scheduleAll(context);

                long previous = AppSettings.getLastNotificationTime(context);
                // 31536000000 ms is 365 days: on boot or clock change, if a notification time is
                // recorded and is over a year old, onReceive returns at once, skipping the reload
                // and also the second try block's logging and auto-check. Time zone changes never
                // take this exit.
                if ((intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.TIME_SET")) && previous != 0 && System.currentTimeMillis() - previous > 31536000000L) {
                    return;
                }
                if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {
                    // Only a time zone change clears this cached value before the reload below.
                    AppSettings.cachedValue = null;
                }
                PeriodHelper.getInstance().loadUserData(context);
                // Passes true here but false on connectivity changes.
                PeriodCacheManager.getInstance().refreshCache(context, true);
                PillCacheManager.getInstance().refreshPillCache(context, true);
            }
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                // 3600000 ms is one hour: with the last stored time at 10:00, a broadcast at 10:30
                // skips the reload but still reaches checkDateChanged.
                if (System.currentTimeMillis() - AppSettings.getLastConnectivityTime(context) > 3600000L) {
                    CrashLogger.getInstance().appendLog(context, "网络状态变化");
                    // The time is stored before reloading, so a failure in the reload still holds
                    // off retries for an hour.
                    AppSettings.setLastConnectivityTime(context);
                    PillNotifier.getInstance().scheduleAll(context);
                    PeriodHelper.getInstance().loadUserData(context);
                    PeriodCacheManager.getInstance().refreshCache(context, false);
                    PillCacheManager.getInstance().refreshPillCache(context, false);
                }
                checkDateChanged(context);
            }
            if (intent.getAction().equals("com.dralavia.periodcalendar.pro.action.takepill")) {
                Intent main;
                // The condition reduces to !isNoteEdited: when that is false the inner disjunction
                // is already true, so AdActivity opens whenever isNoteEdited is false and
                // MainActivity otherwise; the 60-second test never changes the result.
                if (!SessionState.getInstance().isNoteEdited && (!SessionState.getInstance().isNoteEdited || System.currentTimeMillis() - AppSettings.getLastNotificationTime(context) >= 60000L)) {
                    main = new Intent(context, AdActivity.class);
                } else {
                    main = new Intent(context, MainActivity.class);
                }
                // The time recorded here is also read by the one-year check on boot or clock
                // change.
                AppSettings.setLastNotificationTime(context);
                main.putExtra("notification", true);
                // Pill notifications use type 20000000, period input uses 64; the pill model extra
                // defaults to 0 when absent.
                main.putExtra("notification_type", 20000000);
                main.putExtra("notification_pill_model", intent.getIntExtra("notification_pill_model", 0));
                // Needed because the activity is started from a receiver's context, which has no
                // task of its own.
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(main);
            } else if (intent.getAction().equals("com.dralavia.periodcalendar.pro.action.intputperiod")) {
                Intent main;
                if (!SessionState.getInstance().isNoteEdited && (!SessionState.getInstance().isNoteEdited || System.currentTimeMillis() - AppSettings.getLastNotificationTime(context) >= 60000L)) {
                    main = new Intent(context, AdActivity.class);
                } else {
                    main = new Intent(context, MainActivity.class);
                }
                AppSettings.setLastNotificationTime(context);
                main.putExtra("notification", true);
                main.putExtra("notification_type", 64);
                // Falls back to the current time when the broadcast carries no date.
                main.putExtra("notification_date", intent.getLongExtra("notification_date", System.currentTimeMillis()));
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(main);

            } else if (intent.getAction().equals("com.dralavia.periodcalendar.pro.action.notification")) {
                Intent main;
                if (!SessionState.getInstance().isNoteEdited && (!SessionState.getInstance().isNoteEdited || System.currentTimeMillis() - AppSettings.getLastNotificationTime(context) >= 60000L)) {
                    main = new Intent(context, AdActivity.class);
                } else {
                    main = new Intent(context, MainActivity.class);
                }
                // Generic notifications forward their type unchanged, 0 if absent.
                int type = intent.getIntExtra("notification_type", 0);
                AppSettings.setLastNotificationTime(context);
                main.putExtra("notification", true);
                main.putExtra("notification_type", type);
                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(main);
            }
            if (intent.getAction().equals(TestHelper.getTestAction())) {
                TestHelper.clearCache();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Codes 0 and 1 mark Exception and Error from the first block; 2 to 5 mark the later
            // handlers.
            AnalyticsTracker.getInstance().logError(context, "BootReceiver", 0, e, "");
        } catch (Error e) {
            AnalyticsTracker.getInstance().logError(context, "BootReceiver", 1, e, "");
            e.printStackTrace();
        }

        // Runs even when the first block threw, since that block's errors are caught above.
        try {
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                CrashLogger.getInstance().appendLog(context, "开机");
                // On boot the auto-check runs at once and is scheduled again; shutdown below
                // cancels it.
                AutoCheckManager.getInstance().runAutoCheck(context);
                AutoCheckManager.getInstance().scheduleAutoCheck(context);
            } else if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
                CrashLogger.getInstance().appendLog(context, "关机");
                AutoCheckManager.getInstance().cancelAutoCheck(context);
            } else if (intent.getAction().equals("android.intent.action.TIME_SET")) {
                CrashLogger.getInstance().appendLog(context, "时间改变");

            } else if (intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")) {

                CrashLogger.getInstance().appendLog(context, "时区改变");
            } else if (intent.getAction().equals("android.intent.action.DATE_CHANGED")) {
                CrashLogger.getInstance().appendLog(context, "日期改变");
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "BootReceiver", 2, e, "");
            e.printStackTrace();
        } catch (Error e) {
            AnalyticsTracker.getInstance().logError(context, "BootReceiver", 3, e, "");
            e.printStackTrace();
        }
    }


    /**
     * Compares the formatDate strings of the last auto-check time and now, running and
     * rescheduling the check when they differ, e.g. a last check at 23:50 and a broadcast at 00:10
     * the next day. Synchronized on this receiver instance; errors are reported with codes 4 and 5
     * and never propagate.
     */
    private synchronized void checkDateChanged(Context context) {
        try {
            if (!AppSettings.DateUtils.formatDate(AutoCheckManager.getInstance().getLastCheckTime(context)).equals(AppSettings.DateUtils.formatDate(System.currentTimeMillis()))) {
                AutoCheckManager.getInstance().runAutoCheck(context);
                AutoCheckManager.getInstance().scheduleAutoCheck(context);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "BootReceiver", 4, e, "");
            e.printStackTrace();
        } catch (Error e) {
            AnalyticsTracker.getInstance().logError(context, "BootReceiver", 5, e, "");
            e.printStackTrace();
        }
    }
}
