/*
 * Confirms turning off pregnancy mode, with a message picked by type. On confirmation it rewrites
 * the first entry of AppSettings.periods as a normal period and saves it. After the save, the
 * optional callbacks are notified.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

public class PregnancyDialog {


    private TurnOffCallback callback;
    private ConfirmDialog.ActionCallback doneCallback;

    public void setCallback(TurnOffCallback callback) {
        this.callback = callback;
    }

    // type 0: now pregnant; type 1: deleting the pregnancy start
    public void showPregnancyDialog(final Context context, int type) {
        AnalyticsTracker.getInstance().sendEvent(context, "提示对话框", "NowPregnancDialog", "type", null);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.tip));
        // Types other than 0 and 1 leave the dialog without message text.
        switch (type) {
            case 0:
                builder.setMessage(context.getString(R.string.now_pregnancy));
                break;
            case 1:
                builder.setMessage(context.getString(R.string.delete_pregnant_start_tip));
                break;
            default:
                break;
        }
        builder.setPositiveButton(context.getString(R.string.turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pregnancy mode goes off and reminders on. Then the period at index 0 loses its
                // pregnancy flag and gets a length recomputed by calcPeriodLength before it is
                // saved.
                AppSettings.setPregnancyEnabled(context, false);
                AppSettings.setReminderEnabled(context, true);
                PeriodCompat period = AppSettings.periods.get(0);
                period.setPregnancy(false);
                period.setPeriod_length(AppSettings.DateUtils.calcPeriodLength(context, period));
                AppSettings.DateUtils.savePeriod(context, period);
                // Callbacks run only after the period is saved.
                if (callback != null) {
                    callback.onTurnOff();
                }
                if (doneCallback != null) {
                    doneCallback.onAction();
                }
            }

        });
        // With a null listener, cancel just closes the dialog and changes nothing.
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        builder.show();
    }


    public interface TurnOffCallback {
        void onTurnOff();
    }


}
