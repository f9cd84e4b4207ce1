package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

/**
 * Asks before a period end is saved that would make its period unusually long (10 days or more)
 * or run into the next recorded period.
 */
public class PeriodEndDialog {

    public interface Callback {
        void onConfirm();
    }

    private static final int LONG_PERIOD_DAYS = 10;

    /**
     * True when an end on the given day needs the user's confirmation. The end belongs to the
     * newest period starting on or before it (AppSettings.periods is newest first).
     */
    public boolean checkOverlap(Context context, long end) {
        return periodDays(end) >= LONG_PERIOD_DAYS || reachesNextPeriod(end);
    }

    /**
     * period may be null; the period is then looked up from the end date.
     */
    public void show(final Context context, PeriodCompat period, final Callback callback, final long end, final int code) {
        try {
            if (period == null) {
                period = findPeriod(end);
            }
            int days = periodDays(end);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.tip));
            String mes = context.getString(R.string.period_end_long_tip, days).replace("\n", "<br>");
            String codeText = "<br><br>" + context.getString(R.string.error_code) + " : <font color='red'>" + code + "</font>";
            builder.setMessage(Html.fromHtml(mes + codeText));
            builder.setPositiveButton(context.getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                    AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", code + "", "Continue", null);
                }
            });
            builder.setNegativeButton(context.getString(R.string.cancel), null);
            builder.create().show();
            AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode", code + "", (period == null ? "" :
                    AppSettings.DateUtils.formatDate(period.getMenses_start())) + "/" + AppSettings.DateUtils.formatDate(end), null);
            TrackLog.getInstance().logErrorCode(context, code + " add period end " + AppSettings.DateUtils.formatDate(end));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PeriodCompat findPeriod(long end) {
        if (AppSettings.periods == null) {
            return null;
        }
        for (PeriodCompat p : AppSettings.periods) {
            if (p.getMenses_start() <= end) {
                return p;
            }
        }
        return null;
    }

    /**
     * Length in days the period would have with this end, the start and end days included.
     */
    private int periodDays(long end) {
        PeriodCompat period = findPeriod(end);
        if (period == null) {
            return 0;
        }
        return AppSettings.DateUtils.daysBetween(period.getMenses_start(), end) + 1;
    }

    private boolean reachesNextPeriod(long end) {
        PeriodCompat period = findPeriod(end);
        if (period == null) {
            return false;
        }
        int index = AppSettings.periods.indexOf(period);
        return index > 0 && end >= AppSettings.periods.get(index - 1).getMenses_start();
    }
}
