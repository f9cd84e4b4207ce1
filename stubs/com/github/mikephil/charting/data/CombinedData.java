// Stand-in for MPAndroidChart's CombinedData (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Line and scatter data over one shared list of x labels.
 */
public class CombinedData {
    private final List<String> xVals;
    private LineData lineData;
    private ScatterData scatterData;

    public CombinedData(List<String> xVals) {
        this.xVals = xVals;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public void setData(ScatterData data) {
        scatterData = data;
    }

    public LineData getLineData() {
        return lineData;
    }

    public ScatterData getScatterData() {
        return scatterData;
    }
}
