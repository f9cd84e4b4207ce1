// Stand-in for AChartEngine's PointStyle (org.achartengine), which is not served on Maven Central; only what the app calls.
package org.achartengine.chart;

/**
 * Shape of the points drawn for a series.
 */
public enum PointStyle {
    CIRCLE
}
