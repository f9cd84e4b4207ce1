package com.dralavia.periodcalendar.chart2;

/**
 * Single-method callback from a chart page to its host: true while the chart is being touched, so
 * the host stops the pager swiping; false when the touch ends.
 */
public interface LoadCallback {
    void onNoScrollChanged(boolean notScroll);
}
