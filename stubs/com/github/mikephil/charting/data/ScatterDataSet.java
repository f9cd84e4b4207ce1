// Stand-in for MPAndroidChart's ScatterDataSet (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

public class ScatterDataSet extends DataSet {
    private ScatterChart.ScatterShape shape;
    private Drawable shapeDrawable;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        this.shape = shape;
    }

    /** The picture drawn for each point with the DRAWABLE shape (modified library). */
    public void setShapeDrawable(Drawable drawable) {
        shapeDrawable = drawable;
    }
}
