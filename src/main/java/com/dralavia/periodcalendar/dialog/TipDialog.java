/*
 * Shows a themed dialog with the calendar tip and an OK button that only closes it, then marks the
 * tip as shown in the settings and sends an analytics event.
 */
package com.dralavia.periodcalendar.dialog;

import android.app.Activity;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

/**
 * First-launch tip on the calendar: how to log a period from a day. Shown once.
 */
public class TipDialog {
    private final Activity activity;

    public TipDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.tip));
            builder.setMessage(activity.getString(R.string.calendar_first_tip));
            builder.setPositiveButton(activity.getString(R.string.ok), null);
            builder.show();
            // The flag is set as soon as show returns, before any tap; an exception while building
            // or showing skips the flag and the event, and is only printed.
            AppSettings.setTipShown(activity, true);
            AnalyticsTracker.getInstance().sendEvent(activity, "TipDialog", "calendar", "show", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
