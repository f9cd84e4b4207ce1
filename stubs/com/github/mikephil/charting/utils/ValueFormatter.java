// Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.utils;

/**
 * Turns a chart value into its label text.
 */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
