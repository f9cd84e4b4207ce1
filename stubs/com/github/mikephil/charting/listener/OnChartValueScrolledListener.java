// Stand-in for MPAndroidChart's OnChartValueScrolledListener (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;

/**
 * Told which point a scroll of the chart came to rest on.
 */
public interface OnChartValueScrolledListener {
    void onValueScrolled(Entry e);
}
