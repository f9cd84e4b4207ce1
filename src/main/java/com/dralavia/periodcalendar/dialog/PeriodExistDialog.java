/*
 * Shows a tip dialog saying the period being added already exists, with an error code in red, and
 * then records that code to analytics and TrackLog. Any exception is printed and swallowed.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.text.Html;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;

public class PeriodExistDialog  {
    public void  showPeriodExistError(Context context, int message_id, long firstDay, long lastDay, long goDay) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);

            builder.setTitle(context.getString(R.string.tip));

            // Newlines become <br> because the text is rendered with Html.fromHtml, which treats
            // plain newlines as spaces.
            String mes = context.getString(R.string.period_already_exist).replace("\n", "<br>");

            AppConfig appConfig = AppConfig.getInstance();

            // The parentheses make periodExistCode and message_id add as numbers; if they were
            // 2000 and 3, the dialog would show 2003.
            String code = "<br><br>" + context.getString(R.string.error_code) + " : <font color='red'>" + (appConfig.periodExistCode + message_id) + "</font>";

            builder.setMessage(Html.fromHtml(mes + code));
            builder.setPositiveButton(context.getString(R.string.ok), null);

            builder.create().show();

            // The addition again happens before joining to a string, because evaluation runs left
            // to right; the label joins formatted firstDay, raw lastDay and formatted goDay with
            // slashes.
            AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode", appConfig.periodExistCode + message_id + "", AppSettings.DateUtils.formatDate(firstDay) + "/" + lastDay + "/" + AppSettings.DateUtils.formatDate(goDay),
                    null);
            TrackLog.getInstance().logErrorCode(context, appConfig.periodExistCode + message_id + " add period start " + AppSettings.DateUtils.formatDate(goDay));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
