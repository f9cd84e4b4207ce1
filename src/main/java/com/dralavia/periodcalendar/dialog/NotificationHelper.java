package com.dralavia.periodcalendar.dialog;

import android.app.Activity;

import com.dralavia.periodcalendar.util.AlertUtils;

/**
 * Shows the auto-start tip (AlertUtils) on the calendar: once per process, and only until the
 * user has followed it, so the reminders of phones that block background starts still arrive.
 */
public class NotificationHelper {

    public void show(Activity activity) {
        if (!AlertUtils.alertShown && AlertUtils.shouldShowNotificationTip(activity)) {
            AlertUtils.alertShown = true;
            AlertUtils.showNotificationEnableTip(activity);
        }
    }
}
