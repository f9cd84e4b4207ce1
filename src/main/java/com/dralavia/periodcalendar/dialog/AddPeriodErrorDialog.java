/*
 * Shows a warning dialog whose message is a localized tip followed by the error code in red. It
 * then reports the code with the start and end dates to analytics and writes the end date to the
 * track log. Any exception while building, showing or logging is reported under "AheadDialog" and
 * printed instead of being thrown.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

public class AddPeriodErrorDialog {

    public void showAddPeriodError(final Context context, long start, long end, final int errorCode) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(R.string.warning);
            String tip = context.getString(R.string.ahead_dialog_tip);
            // Html.fromHtml renders the two <br> tags as a blank line and colours the code with
            // the font tag.
            String error = "<br><br>" + context.getString(R.string.error_code) + " : <font color='red'>" + errorCode + "</font>";
            builder.setMessage(Html.fromHtml(tip + error));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tapping OK sends a separate event recording which error code was
                    // acknowledged.
                    AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", errorCode + "", "OK", null);
                }
            });
            builder.create();
            builder.show();
            // These events run after show(), so if the dialog fails to appear, they are skipped
            // and only the error report is sent.
            AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode", errorCode + "", DateUtils.formatDate(start) + "/" + DateUtils.formatDate(end), null);
            TrackLog.getInstance().logErrorCode(context, errorCode + " add period end " + DateUtils.formatDate(end));
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "AheadDialog", 0, e, "");
            e.printStackTrace();
        }
    }
}
