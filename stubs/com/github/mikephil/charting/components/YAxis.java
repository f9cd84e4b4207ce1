// Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {
    private ValueFormatter valueFormatter;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float axisMaxValue = Float.NaN;
    private float axisMinValue = Float.NaN;
    private boolean startAtZero = true;
    private int labelCount = 6;
    private float spaceTop = 10f;
    private int labelStep = 1;

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    public enum AxisDependency {
        LEFT
    }

    public void setValueFormatter(ValueFormatter f) {
        valueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public float getAxisMaxValue() {
        return axisMaxValue;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public float getAxisMinValue() {
        return axisMinValue;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /** Labels only every step-th value (modified library; the app uses 1 for Celsius, 4 for Fahrenheit). */
    public void setLabelStep(int step) {
        labelStep = step;
    }

    public int getLabelStep() {
        return labelStep;
    }
}
