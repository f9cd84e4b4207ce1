// Stand-in for MPAndroidChart's ViewPortHandler (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.utils;

import android.view.View;

import com.github.mikephil.charting.charts.CombinedChart;

/**
 * The visible part of a chart.
 */
public class ViewPortHandler {

    /** Moves the view port so that pts (in pixels, see Transformer) is its left edge. */
    public void centerViewPort(float[] pts, View view) {
        if (view instanceof CombinedChart) {
            ((CombinedChart) view).moveViewToX(pts[0]);
        }
    }
}
