package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

/**
 * A new period start within three days of an existing start: asks whether that period's start
 * moves to the chosen day. On confirm it moves and saves the period, recalculates the cycle length
 * of the period before it, and then calls the callback.
 */
public class ConfirmDialog {

    public interface ActionCallback {
        void onAction();
    }

    private ActionCallback callback;

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    /**
     * @param period   the existing period near the chosen day
     * @param diffDays days from the period's start to the chosen day
     * @param code     the caller's analytics code
     */
    public void show(final Context context, final PeriodCompat period, final int diffDays, final int code) {
        try {
            final long oldStart = period.getMenses_start();
            final long newStart = AppSettings.DateUtils.addDays(oldStart, diffDays);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.tip));
            builder.setMessage(context.getString(R.string.move_period_start_tip,
                    AppSettings.DateUtils.formatDate(oldStart), AppSettings.DateUtils.formatDate(newStart)));
            builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int index = AppSettings.periods.indexOf(period);
                    period.setMenses_start(newStart);
                    // The row is found by its stored start (setMenses_start moved startTime too).
                    period.setStartTime(oldStart);
                    period.setPeriod_length(AppSettings.DateUtils.calcPeriodLength(context, period));
                    AppSettings.DateUtils.savePeriod(context, period);
                    // The period before it now ends its cycle on the new start (savePeriod reloaded
                    // the list, so it is found by the index taken before).
                    if (index >= 0 && index + 1 < AppSettings.periods.size()) {
                        PeriodCompat before = AppSettings.periods.get(index + 1);
                        before.setPeriod_length(AppSettings.DateUtils.calcPeriodLength(context, before));
                        AppSettings.DateUtils.savePeriod(context, before);
                    }
                    AppSettings.setDataChanged(context, true);
                    TrackLog.getInstance().writeLog(context, SessionState.getInstance().periodWriteSource
                            + " move period start " + AppSettings.DateUtils.formatDate(oldStart)
                            + " to " + AppSettings.DateUtils.formatDate(newStart));
                    AnalyticsTracker.getInstance().sendEvent(context, "ConfirmDialog", "" + code, "OK", null);
                    if (callback != null) {
                        callback.onAction();
                    }
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEvent(context, "ConfirmDialog", "" + code, "Cancel", null);
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
