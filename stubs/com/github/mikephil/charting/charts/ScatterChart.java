// Stand-in for MPAndroidChart's ScatterChart (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls (its shape names).
package com.github.mikephil.charting.charts;

public class ScatterChart {

    public enum ScatterShape {
        /** Each point is drawn as a picture (modified library). */
        DRAWABLE
    }
}
