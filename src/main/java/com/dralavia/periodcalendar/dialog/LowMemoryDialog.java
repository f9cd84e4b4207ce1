/*
 * Shows a low-memory warning that carries an error text and a numeric code. The activity finishes
 * when the user confirms or cancels. The code shown is AppConfig's errorOffsetD plus the caller's
 * offset. The same sum is sent to analytics and written to the track log after the dialog opens.
 */
package com.dralavia.periodcalendar.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;

import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;

public class LowMemoryDialog {

    /**
     * @return true if the dialog was shown
     */
    public boolean showLowMemoryDialog(final Activity act, String error, int errorOffset) {
        // Any exception while building or showing is logged and turns into a false return.
        try {
            AnalyticsTracker.getInstance().sendScreenView(act, "内存不足提示对话框");
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(act);
            builder.setTitle(act.getString(R.string.tip));
            String info = act.getString(R.string.phone_memery_low, error);
            // Html.fromHtml does not keep plain line breaks, so newlines become br tags before the
            // code is appended in red.
            info = info.replace("\n", "<br>");
            // The shown code is a sum: with errorOffsetD at 100 and an offset of 7, the user sees
            // 107.
            info = info + "<br><br>" + act.getString(R.string.error_code) + " : <font color='red'>" + (AppConfig.getInstance().errorOffsetD + errorOffset) + "</font>";
            builder.setMessage(Html.fromHtml(info));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    SessionState.getInstance().isNoteEdited = false;
                    act.finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling also clears isDropboxSyncing, which the OK path leaves unchanged.
                    SessionState.getInstance().isNoteEdited = false;
                    SessionState.getInstance().isDropboxSyncing = false;
                    act.finish();
                }

            });
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(act, "ErrorCode", "" + (AppConfig.getInstance().errorOffsetD + errorOffset), "" + error, null);
            TrackLog.getInstance().writeLog(act, "" + (errorOffset + AppConfig.getInstance().errorOffsetD));
            return true;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(act, "MemeryLowDialog", 0, e, "");
            e.printStackTrace();
            return false;
        }
    }
}
