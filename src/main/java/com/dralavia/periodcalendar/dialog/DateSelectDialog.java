/*
 * Wraps the app's DatePickerDialog so callers deal only in epoch milliseconds. The constructor
 * stores the opening day and the platform OK/Cancel labels, and the setters change range, texts
 * and listener. Each show() builds a fresh dialog from the current field values, so setters take
 * effect only on the next show().
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * DatePickerDialog that works in milliseconds: it opens on the given day (0 = today) and hands
 * the start of the picked day to the listener.
 */
public class DateSelectDialog {

    public interface MillisSetListener {
        void onMillisSet(long millis);
    }

    private final Context context;
    private final long date;
    private long minDate, maxDate;
    private String title = "", okText, cancelText;
    private MillisSetListener listener;

    public DateSelectDialog(Context context, long date) {
        this.context = context;
        this.date = date;
        okText = context.getString(android.R.string.ok);
        cancelText = context.getString(android.R.string.cancel);
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public void setTexts(String title, String ok, String cancel) {
        this.title = title;
        this.okText = ok;
        this.cancelText = cancel;
    }

    public void setOnMillisSetListener(MillisSetListener listener) {
        this.listener = listener;
    }

    public void show() {
        Calendar calendar = Calendar.getInstance();
        // A date of 0 leaves the calendar at the current time from getInstance().
        if (date != 0) {
            calendar.setTimeInMillis(date);
        }
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Without a listener the picked day is dropped.
                if (listener != null) {
                    Calendar picked = Calendar.getInstance();
                    // Calendar months are 0-based, and the picker's month goes straight through.
                    // Hours, minutes and seconds are set to 0 in the default time zone.
                    picked.set(year, month, dayOfMonth, 0, 0, 0);
                    // set(y, m, d, h, min, s) leaves MILLISECOND alone, so without this the result
                    // would carry the milliseconds of the moment getInstance() ran.
                    picked.set(Calendar.MILLISECOND, 0);
                    listener.onMillisSet(picked.getTimeInMillis());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                minDate, maxDate, 0);
        dialog.setTexts(title, okText, cancelText);
        dialog.show();
    }
}
