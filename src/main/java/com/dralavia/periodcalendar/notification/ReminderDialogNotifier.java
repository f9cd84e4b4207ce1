package com.dralavia.periodcalendar.notification;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a cycle reminder (1 period, 2 fertile, 4 ovulation, 64 enter period) from a scheduled
 * job: it hands the reminder to AlertBroadcastReceiver, which builds the notification exactly as
 * for an alarm.
 */
public class ReminderDialogNotifier {

    /** Returns false for an id that is no cycle reminder. */
    public boolean show(Context context, int id, int days) {
        if (id != 1 && id != 2 && id != 4 && id != 64) {
            return false;
        }
        Intent intent = new Intent("com.dralavia.periodcalendar.pro.alert_notification");
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", id);
        // -1 (no "period_days" extra) is left out, so the receiver uses its defaults.
        if (days >= 0) {
            intent.putExtra("days", days);
        }
        context.sendBroadcast(intent);
        return true;
    }
}
