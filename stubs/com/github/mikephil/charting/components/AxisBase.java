// Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * What the x and y axes share: grid, axis line, labels and limit lines.
 */
public abstract class AxisBase extends ComponentBase {
    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private int gridColor;
    private int axisLineColor;

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    public void setDrawLabels(boolean draw) {
        drawLabels = draw;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public synchronized void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public synchronized void removeAllLimitLines() {
        limitLines.clear();
    }

    public synchronized List<LimitLine> getLimitLines() {
        return new ArrayList<>(limitLines);
    }
}
