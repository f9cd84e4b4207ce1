/*
 * Handles the snooze action on a pill reminder: it removes the shown notification, stores a new
 * alarm time for the same notification id and refreshes the pill cache so that alarm is picked up.
 */
package com.dralavia.periodcalendar;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.notification.PillCacheManager;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillAlarmStore;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

public class SnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsTracker.getInstance().sendEventByRegion(context, "通知", "点击延时", "", null);
        // The analytics event is sent before this check, so it is recorded even when no intent
        // arrives.
        if (intent == null) {
            return;
        }
        int notificationId = intent.getIntExtra("id", 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        // pill notification ids are the pill id offset by 20000000
        long pillId = notificationId - 20000000;
        Pill pill = AppSettings.PillDao.getPill(context, pillId, false);
        PillAlarmStore store = new PillAlarmStore(context);
        // If the pill has no snooze interval or no repeat count, the alarm is set 15 minutes
        // ahead; otherwise the interval is in minutes, so 10 gives 600000 ms.
        if (pill.getSnoozeInterval() == 0 || pill.getSnoozeRepeat() == 0) {
            // default snooze of 15 minutes
            store.putAlarm(notificationId, System.currentTimeMillis() + 15 * 60 * 1000);
        } else {
            store.putAlarm(notificationId, System.currentTimeMillis() + pill.getSnoozeInterval() * 60 * 1000);
        }
        store.commit();

        PillCacheManager cacheManager = PillCacheManager.getInstance();
        cacheManager.refreshPillCache(context, true);
    }

    /**
     * Action string for the intent that reaches this receiver.
     */
    public static String getSnoozeAction() {
        return "com.dralavia.periodcalendar.pro.snooze";
    }
}
