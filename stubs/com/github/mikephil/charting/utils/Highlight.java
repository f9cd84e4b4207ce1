// Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.utils;

/**
 * The selected point: its x index and data set.
 */
public class Highlight {
    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
