package com.dralavia.periodcalendar.dialog;

import android.app.Activity;

import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

/**
 * Tells the user that the app's data or installation is damaged (a layout that fails to load, a
 * database that fails its check) and logs where it happened.
 */
public class DatabaseChecker {
    private final Activity activity;

    public DatabaseChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param where the place the failure was found, for the logs
     */
    public void showError(String where) {
        try {
            AnalyticsTracker.getInstance().sendEvent(activity, "数据异常", where, "", null);
            TrackLog.getInstance().writeLog(activity, "data damaged: " + where);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.tip));
            builder.setMessage(activity.getString(R.string.app_data_damaged_tip));
            builder.setPositiveButton(activity.getString(R.string.ok), null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
