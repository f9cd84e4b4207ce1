// Stand-in for MPAndroidChart's CombinedChart (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartScrollListener;
import com.github.mikephil.charting.listener.OnChartValueScrolledListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.listener.OnTouchStatusChangeListener;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * The chart view. It keeps everything the app hands it (data, axes, listeners, the visible
 * window) so it can be read back, reports touch start/end, and draws only a plain line through
 * the line data inside the visible window (or the no-data text while it has no data).
 */
public class CombinedChart extends View {
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Transformer transformer = new Transformer();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile CombinedData data;
    private String noDataText = "";
    private String description = "";
    private boolean drawGridBackground;
    private int gridBackgroundColor;
    private boolean highlightIndicatorEnabled;
    private boolean doubleTapToZoomEnabled = true;
    private boolean scaleEnabled = true;
    private boolean clearHighlightWhenDrag;
    private DrawOrder[] drawOrder;
    private OnChartValueSelectedListener selectedListener;
    private OnChartValueScrolledListener scrolledListener;
    private OnChartScrollListener scrollListener;
    private OnTouchStatusChangeListener touchStatusListener;
    private int scrollToValue = -1;
    private float visibleXRange = Float.NaN;
    private volatile float lowestVisibleX;

    public enum DrawOrder {
        BAR, BUBBLE, CANDLE, LINE, SCATTER
    }

    public CombinedChart(Context context) {
        super(context);
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean draw) {
        drawGridBackground = draw;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setHighlightIndicatorEnabled(boolean enabled) {
        highlightIndicatorEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    /** Drop the selected point when the chart is dragged (modified library). */
    public void setClearHighlightWhenDrag(boolean clear) {
        clearHighlightWhenDrag = clear;
    }

    public void setDrawOrder(DrawOrder[] order) {
        drawOrder = order;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectedListener = l;
    }

    public void setOnChartValueScrolledListener(OnChartValueScrolledListener l) {
        scrolledListener = l;
    }

    public void setOnChartScrollListener(OnChartScrollListener l) {
        scrollListener = l;
    }

    public OnChartScrollListener getOnChartScrollListener() {
        return scrollListener;
    }

    public void setOnTouchStatusChangeListener(OnTouchStatusChangeListener l) {
        touchStatusListener = l;
    }

    /** The x index the chart scrolls to once data is set (modified library). */
    public void setScrollToValue(int xIndex) {
        scrollToValue = xIndex;
    }

    public int getScrollToValue() {
        return scrollToValue;
    }

    /**
     * Only stores the data; MPAndroidChart recalculates its axis ranges here, but this stub does
     * not, so onDraw uses whatever min and max were set on the left axis.
     */
    public void setData(CombinedData data) {
        this.data = data;
    }

    public CombinedData getData() {
        return data;
    }

    /** Removes the data; the no-data text shows until new data is set. */
    public void clear() {
        data = null;
        postInvalidate();
    }

    /** Removes the data sets, keeping nothing to draw. */
    public void clearValues() {
        // Drops the whole data object, so the no-data text shows; MPAndroidChart's clearValues
        // keeps the data and its x values and removes only the data sets.
        data = null;
        postInvalidate();
    }

    public void setVisibleXRange(float range) {
        visibleXRange = range;
    }

    public float getVisibleXRange() {
        return visibleXRange;
    }

    /** Scrolls so that xIndex is the left edge of the visible window. */
    public void moveViewToX(float xIndex) {
        lowestVisibleX = xIndex;
        postInvalidate();
    }

    public float getLowestVisibleX() {
        return lowestVisibleX;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        // The axis argument is ignored and one transformer is shared, whereas the library keeps
        // one per y axis.
        return transformer;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchStatusListener != null) {
                    touchStatusListener.onTouchStart();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchStatusListener != null) {
                    touchStatusListener.onTouchEnd();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CombinedData d = data;
        paint.setColor(Color.GRAY);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        if (d == null || d.getLineData() == null) {
            canvas.drawText(noDataText, getWidth() / 2f - paint.measureText(noDataText) / 2f, getHeight() / 2f, paint);
            return;
        }
        float range = Float.isNaN(visibleXRange) ? Math.max(1, d.getXVals().size()) : visibleXRange;
        float min = axisLeft.getAxisMinValue(), max = axisLeft.getAxisMaxValue();
        if (Float.isNaN(min) || Float.isNaN(max) || max <= min) {
            return;
        }
        for (LineDataSet set : d.getLineData().getDataSets()) {
            List<Entry> entries = set.getEntries();
            float lastX = 0, lastY = 0;
            boolean hasLast = false;
            for (Entry e : entries) {
                float x = (e.getXIndex() - lowestVisibleX) / range * getWidth();
                float y = getHeight() - (e.getVal() - min) / (max - min) * getHeight();
                if (hasLast) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                canvas.drawCircle(x, y, 3 * getResources().getDisplayMetrics().density, paint);
                lastX = x;
                lastY = y;
                hasLast = true;
            }
        }
    }
}
