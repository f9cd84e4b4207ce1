// Stand-in for MPAndroidChart's OnChartScrollListener (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.listener;

/**
 * Drags past the ends of the loaded data, and the year caption that goes with them.
 */
public interface OnChartScrollListener {
    /** Dragged past the left edge: load the earlier data. */
    void onScrolledToStart();

    /** Dragged past the right edge: load the later data. */
    void onScrolledToEnd();

    /** The view moved back into the earlier year. */
    void onYearDecreased();

    /** The view moved on into the later year. */
    void onYearIncreased();
}
