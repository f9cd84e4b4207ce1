/*
 * Lets the user pick a day offset, from the same day up to fourteen days before, and passes the
 * chosen count to a callback. show() builds a fresh view and builder on each call. It is guarded
 * by the hosting BaseActivity's isDialogShowing flag, so only one such dialog opens at a time. The
 * cancel button, the cancel listener and the dismiss listener all clear that flag again. Every
 * listener casts the context to BaseActivity, so callers must pass one.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

public class DayPickerDialog extends ThemedAlertDialog {

    private NumberPicker picker;
    /**
     * Initial picker index given by the caller. Scrolling does not update it; the result is read
     * from the picker itself.
     */
    private int value = 0;
    private ThemedAlertDialog.Builder builder;
    private Context context;
    private Locale locale;
    private String[] values;
    private DaySelectedCallback callback;

    public DayPickerDialog(Context context, int value, DaySelectedCallback callback) {
        super(context);
        this.context = context;
        this.value = value;
        this.locale = context.getResources().getConfiguration().locale;
        this.callback = callback;
    }

    public void buildDialog() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_day_picker, null);
        picker = (NumberPicker) view.findViewById(R.id.date_pick);
        // Builds fifteen labels so that index i stands for i days before. Index 0 is the same-day
        // string. Indexes 1 to 14 use one of three count forms picked by LanguageUtils for i and
        // are formatted with i. The array length must match the 0..14 range set below.
        values = new String[15];
        for (int i = 0; i < 15; i++) {
            if (i == 0) {
                values[i] = context.getString(R.string.same_day);
            } else {
                values[i] = context.getString(LanguageUtils
                                .selectPluralDefault(context, i, R.string.day_before, R.string.days_before, R.string.days_before_2),
                        i);
            }
        }
        picker.setDisplayedValues(values);
        picker.setMinValue(0);
        picker.setMaxValue(14);
        // With wrapping off, scrolling stops at 0 and 14 instead of jumping between the same day
        // and fourteen days before.
        picker.setWrapSelectorWheel(false);
        picker.setValue(value);

        builder = new ThemedAlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(context.getString(R.string.log_weight_date));
        builder.setPositiveButton(context.getString(R.string.date_time_set).toUpperCase(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance().sendEvent(context, "NotificationDayPickerDialog", "set", "", null);
                        if (callback != null) {
                            // The picker index is the day count itself, so choosing the entry for
                            // three days before reports 3. The flag is cleared by the dismiss
                            // listener when the button closes the dialog.
                            callback.onSelected(picker.getValue());
                        }
                    } // 触发时间选择后的监听器

                });

        builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance().sendEvent(context, "NotificationDayPickerDialog", "cancle", "", null);
                        ((BaseActivity) context).isDialogShowing = false;
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                ((BaseActivity) context).isDialogShowing = false;
            }

        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInter) {
                ((BaseActivity) context).isDialogShowing = false;
            }
        });

        // The builder is rebuilt on each show() call.
        builder.create();
    }

    @Override
    public void show() {
        try {
            // The flag is set before building, so a second show() while this dialog is open does
            // nothing.
            if (!((BaseActivity) context).isDialogShowing) {
                ((BaseActivity) context).isDialogShowing = true;
                buildDialog();
                builder.show();
                AnalyticsTracker.getInstance().sendEvent(context, "NotificationDayPickerDialog", "show", "", null);
            }
        } catch (Exception e) {
            // The cast inside the try may be what failed, so the flag is reset only when the
            // context really is a BaseActivity.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).isDialogShowing = false;
            }
            AnalyticsTracker.getInstance().logError(context, "NotificationDayPickerDialog", 0, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Receives the number of days before, 0 to 14, when the set button is pressed.
     */
    public interface DaySelectedCallback {
        void onSelected(int day);
    }
}
