/*
 * Callbacks a chart sends its host: offset, scroll lock, chosen date, reset.
 */
package com.dralavia.periodcalendar.calendar;

public interface ChartListener {
    void onOffsetChanged(long maxMonth);
    void onScrollLockChanged(boolean lock);

    void onDateSelected(long dayTime);

    void onReset();
}
