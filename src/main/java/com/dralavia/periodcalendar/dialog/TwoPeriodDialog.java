/*
 * Warns that two periods are too close together, showing the day count and an error code, and lets
 * the user continue or cancel. Continue runs the given ContinueCallback if one was passed, and
 * both buttons log the choice with the code. Showing the dialog also sends the code and day
 * details to analytics and TrackLog; any exception is printed and swallowed.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;

public class TwoPeriodDialog {
    public interface ContinueCallback {
        void onContinue();
    }
    public void  showTwoPeriodDialog(final Context context, final int message_id, long firstDay, long lastDay, int days, final ContinueCallback callback, long goDay) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);

            builder.setTitle(context.getString(R.string.tip));

            // days fills the format argument of two_period_short_tip, and newlines become <br> for
            // Html.fromHtml.
            String mes = context.getString(R.string.two_period_short_tip, days).replace("\n", "<br>");
            final AppConfig appConfig = AppConfig.getInstance();

            // The error code is shortPeriodCode plus message_id, added as numbers inside the
            // parentheses before being joined to the text.
            String code = "<br><br>" + context.getString(R.string.error_code) + " : <font color='red'>" + (appConfig.shortPeriodCode + message_id) + "</font>";
            builder.setMessage(Html.fromHtml(mes + code));
            // Continue is the only path to the callback; with a null callback the click is still
            // logged.
            builder.setPositiveButton(context.getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onContinue();
                    }
                    AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", (appConfig.shortPeriodCode + message_id) + "", "Continue", null);
                }
            });
            // Cancel only logs the click; the caller is never told, so the absence of onContinue
            // is the only sign of a cancel.
            builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", (appConfig.shortPeriodCode + message_id) + "", "Cancel", null);
                }
            });
            builder.create().show();

            // Sent after show(); the label joins formatted firstDay, raw lastDay and days with
            // slashes, while goDay appears only in the TrackLog line.
            AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode", appConfig.shortPeriodCode + message_id + "", AppSettings.DateUtils.formatDate(firstDay) + "/" + lastDay + "/" + days,
                    null);
            TrackLog.getInstance().logErrorCode(context, appConfig.shortPeriodCode + message_id + " add period start " + AppSettings.DateUtils.formatDate(goDay));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
