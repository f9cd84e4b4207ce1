package com.dralavia.periodcalendar.chart2;

/**
 * Single-method callback that carries one dirty flag.
 */
public interface LoadCallback {
    void onLoaded(boolean dirty);
}
