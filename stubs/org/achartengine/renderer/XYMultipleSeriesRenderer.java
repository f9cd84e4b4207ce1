// Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine, in the app's modified form), which is not served on Maven Central; only what the app calls.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Look of a whole x/y chart: sizes, colours, margins, axis ranges and labels. The values are only
 * kept, so what the chart would show can be read back.
 */
public class XYMultipleSeriesRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new TreeMap<>();
    private float labelsTextSize;
    private float axisTitleTextSize;
    private float chartTitleTextSize;
    /**
     * Starts at 0 here, unlike the library's default of 3, so GraphicalView draws points with zero
     * radius until setPointSize is called.
     */
    private float pointSize;
    private boolean zoomButtonsVisible;
    private boolean showGrid;
    private boolean showLegend = true;
    private boolean inScroll;
    private boolean zoomX = true, zoomY = true;
    private int marginsColor;
    /**
     * Defaults to 0, a transparent colour, unlike the library's light grey, so the axes stay
     * invisible until setAxesColor is called.
     */
    private int axesColor;
    private int labelsColor;
    private int gridColor;
    /**
     * Null until setMargins is called, while the library starts with nonzero default margins, so
     * GraphicalView here draws to the view edges.
     */
    private int[] margins;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private Locale monthLabelLocale;
    private String monthLabelFormat;
    private int xLabels;
    private int yLabels;
    private double xAxisMin = Double.MAX_VALUE, xAxisMax = -Double.MAX_VALUE;
    private double yAxisMin = Double.MAX_VALUE, yAxisMax = -Double.MAX_VALUE;
    private double[] panLimits;
    private double[] zoomLimits;

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    /** top, left, bottom, right in pixels */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setXLabelsAlign(Paint.Align align) {
        xLabelsAlign = align;
    }

    public void setYLabelsAlign(Paint.Align align) {
        yLabelsAlign = align;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomX = x;
        zoomY = y;
    }

    /** Locale of the month names under a time axis (modified library). */
    public void setMonthLabelLocale(Locale locale) {
        monthLabelLocale = locale;
    }

    /** Date format of the month names under a time axis, e.g. "MMM" (modified library). */
    public void setMonthLabelFormat(String format) {
        monthLabelFormat = format;
    }

    public String getMonthLabelFormat() {
        return monthLabelFormat;
    }

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    /** xMin, xMax, yMin, yMax */
    public void setPanLimits(double[] limits) {
        // Only stored: nothing here limits panning to these bounds, as the library does.
        panLimits = limits;
    }

    /** xMin, xMax, yMin, yMax */
    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }
}
