/*
 * Builds and shows a themed alert dialog around a TimePicker that starts at the constructor's hour
 * and minute and follows the device's 12- or 24-hour setting. setTitleText must come before show,
 * because show reads the title once while building. Only the positive button reports back, passing
 * the picker's hour and minute to the listener; cancel just closes.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker in the app's dialog theme. It opens on the given hour and minute and hands the
 * chosen time to the listener on the positive button.
 */
public class TimePickerDialog {

    public interface TimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    private final Context context;
    private final int hour, minute;
    private final TimeSetListener listener;
    private String title;

    public TimePickerDialog(Context context, int hour, int minute, TimeSetListener listener) {
        this.context = context;
        this.hour = hour;
        this.minute = minute;
        this.listener = listener;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void show() {
        final TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(DateFormat.is24HourFormat(context));
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(picker);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus first commits any value still being typed into the picker's
                // fields, so the reported time matches what is on screen.
                picker.clearFocus();
                if (listener != null) {
                    listener.onTimeSet(picker.getCurrentHour(), picker.getCurrentMinute());
                }
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        builder.show();
    }
}
