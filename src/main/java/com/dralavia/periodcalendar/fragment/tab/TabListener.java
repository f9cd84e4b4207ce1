/*
 * Callback type that BaseTabFragment keeps as its listener, with a single method.
 */
package com.dralavia.periodcalendar.fragment.tab;

public interface TabListener {
    void onRefresh();
}
