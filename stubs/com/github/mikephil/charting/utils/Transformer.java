// Stand-in for MPAndroidChart's Transformer (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.utils;

/**
 * Maps chart values to pixels. The stand-in chart draws no grid of its own, so its pixel space is
 * the value space and the points are left as they are.
 */
public class Transformer {

    public void pointValuesToPixel(float[] pts) {
    }
}
