// Stand-in for MPAndroidChart's OnTouchStatusChangeListener (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.listener;

/**
 * Told when a touch on the chart starts and ends.
 */
public interface OnTouchStatusChangeListener {
    void onTouchStart();

    void onTouchEnd();
}
