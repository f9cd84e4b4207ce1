package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.Calendar;

/**
 * Date picker in the app's dialog theme. It opens on the given date, keeps the picker inside
 * min..max when they are not 0, and hands the chosen date to the listener on the positive button.
 * The third button is cancel, or the neutral "today" button when setNeutralButton was called.
 */
public class DatePickerDialog {

    public interface DatePickerListener {
        void onDateSet(DatePicker view, int year, int month, int dayOfMonth);
    }

    private final Context context;
    private final DatePickerListener listener;
    private final int year, month, day;
    private final long minDate, maxDate;
    /** The caller's error-code offset; sent with the analytics event of a picked date. */
    private final int code;
    private boolean showTitle;
    private String title = "", okText, cancelText;
    private DialogInterface.OnClickListener neutralListener;
    private boolean cancelable = true;
    /** What the date is picked for (period start 7, pregnancy start 6, due date 3/4); analytics label. */
    private int mode;
    private boolean noteMode;
    private boolean rangeLimited;

    public DatePickerDialog(Context context, DatePickerListener listener, int year, int month, int day,
                            long minDate, long maxDate, int code) {
        this.context = context;
        this.listener = listener;
        this.year = year;
        this.month = month;
        this.day = day;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.code = code;
        okText = context.getString(android.R.string.ok);
        cancelText = context.getString(android.R.string.cancel);
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** Title, positive label and third-button label (cancel, or "today" with setNeutralButton). */
    public void setTexts(String title, String ok, String cancel) {
        this.title = title;
        this.okText = ok;
        this.cancelText = cancel;
    }

    /** Turns the third button into a "today" button that runs this listener. */
    public void setNeutralButton(DialogInterface.OnClickListener listener) {
        this.neutralListener = listener;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The picker chooses a day to write a note for. */
    public void setNoteMode(boolean noteMode) {
        this.noteMode = noteMode;
    }

    /** The picked date is clamped into min..max before it reaches the listener. */
    public void setRangeLimited(boolean rangeLimited) {
        this.rangeLimited = rangeLimited;
    }

    public void show() {
        final DatePicker picker = new DatePicker(context);
        if (minDate != 0) {
            picker.setMinDate(minDate);
        }
        if (maxDate != 0) {
            picker.setMaxDate(maxDate);
        }
        picker.updateDate(year, month, day);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        if (showTitle || !title.equals("")) {
            builder.setTitle(title);
        }
        builder.setView(picker);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                picker.clearFocus();
                AnalyticsTracker.getInstance().sendEvent(context, "DatePickerDialog",
                        noteMode ? "note" : "mode" + mode, "" + code, null);
                if (listener != null) {
                    int y = picker.getYear(), m = picker.getMonth(), d = picker.getDayOfMonth();
                    if (rangeLimited) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(y, m, d, 0, 0, 0);
                        long millis = picked.getTimeInMillis();
                        if (minDate != 0 && millis < minDate) {
                            picked.setTimeInMillis(minDate);
                        } else if (maxDate != 0 && millis > maxDate) {
                            picked.setTimeInMillis(maxDate);
                        }
                        y = picked.get(Calendar.YEAR);
                        m = picked.get(Calendar.MONTH);
                        d = picked.get(Calendar.DAY_OF_MONTH);
                    }
                    listener.onDateSet(picker, y, m, d);
                }
            }
        });
        if (neutralListener != null) {
            builder.setNeutralButton(cancelText, neutralListener);
        } else {
            builder.setNegativeButton(cancelText, null);
        }
        builder.show();
    }
}
