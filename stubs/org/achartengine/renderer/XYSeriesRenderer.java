// Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine), which is not served on Maven Central; only what the app calls.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * Look of one x/y series: point shape, filled points and line width.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
    private PointStyle pointStyle;
    private boolean fillPoints;
    private float lineWidth = 1f;

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
