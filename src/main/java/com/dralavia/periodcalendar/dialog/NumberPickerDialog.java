/*
 * Shows an integer picker in an alert dialog with OK and Cancel. The constructor fixes bounds,
 * start value and listener. Each show() builds a new NumberPicker and dialog, so a title set later
 * applies to the next show().
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * Number picker in the app's dialog theme, limited to min..max and opening on value. The chosen
 * number goes to the listener on the positive button.
 */
public class NumberPickerDialog {

    public interface NumberSetListener {
        void onNumberSet(int number);
    }

    private final Context context;
    private final int min, value, max;
    private final NumberSetListener listener;
    private String title;

    public NumberPickerDialog(Context context, int min, int value, int max, NumberSetListener listener) {
        this.context = context;
        this.min = min;
        this.value = value;
        this.max = max;
        this.listener = listener;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void show() {
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // The start value is clamped into range. Example: min 20, max 45, value 60 shows 45.
        picker.setValue(Math.max(min, Math.min(max, value)));
        // Scrolling stops at the bounds instead of wrapping from max back to min.
        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // opening the soft keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        // A null title leaves the dialog without one.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setView(picker);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNumberSet(picker.getValue());
                }
            }
        });
        // Cancel only closes; the listener isn't told.
        builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        builder.show();
    }
}
