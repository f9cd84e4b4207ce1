// Stand-in for MPAndroidChart's LimitLine (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.components;

import android.graphics.drawable.Drawable;

/**
 * A line across the chart at one value, with an optional label or (modified library) icon.
 */
public class LimitLine {
    private final float limit;
    private final String label;
    private int lineColor;
    private float lineWidth = 2f;
    private float textSize;
    private float[] dash;
    private Drawable icon;

    public LimitLine(float limit) {
        this(limit, "");
    }

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[]{lineLength, spaceLength, phase};
    }

    public void disableDashedLine() {
        dash = null;
    }

    /** Icon drawn at the line instead of a label (modified library). */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }
}
