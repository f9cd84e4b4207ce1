// Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.data;

import java.util.List;
import java.util.Locale;

public class LineDataSet extends DataSet {
    private Locale locale;
    private String unit = "";
    private float lineWidth = 1f;
    private int circleColor;
    private float circleSize = 8f;
    private boolean drawCubic;
    private boolean drawFilled;
    private boolean drawCircles = true;
    private boolean drawCircleHole = true;
    private int circleColorHole;
    private boolean drawHighlightIndicators = true;
    private int highLightColor;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /** Locale of the value labels (modified library). */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** Unit shown after the value labels (modified library). */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleSize(float size) {
        circleSize = size;
    }

    public void setDrawCubic(boolean cubic) {
        drawCubic = cubic;
    }

    public void setDrawCircles(boolean draw) {
        drawCircles = draw;
    }

    public void setDrawCircleHole(boolean draw) {
        drawCircleHole = draw;
    }

    public void setCircleColorHole(int color) {
        circleColorHole = color;
    }

    public void setDrawHighlightIndicators(boolean draw) {
        drawHighlightIndicators = draw;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }
}
