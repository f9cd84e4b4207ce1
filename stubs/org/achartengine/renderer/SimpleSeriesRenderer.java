// Stand-in for AChartEngine's SimpleSeriesRenderer (org.achartengine), which is not served on Maven Central; only what the app calls.
package org.achartengine.renderer;

/**
 * Look of one series.
 */
public class SimpleSeriesRenderer {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
