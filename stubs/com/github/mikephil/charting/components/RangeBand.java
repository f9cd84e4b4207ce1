// Stand-in for MPAndroidChart's x-axis range band (com.github.mikephil.charting, a class only the app's modified form has), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.components;

/**
 * A shaded band over the x indexes start..end, with a label.
 */
public class RangeBand {
    private final int start;
    private final int end;
    private int fillColor;
    private int textColor;
    private String label;

    public RangeBand(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
