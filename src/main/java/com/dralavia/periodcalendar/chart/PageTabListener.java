/*
 * Callback through which a page host reports which tab index was selected.
 */
package com.dralavia.periodcalendar.chart;

public interface PageTabListener {
    void onTabSelected(int page);
}
