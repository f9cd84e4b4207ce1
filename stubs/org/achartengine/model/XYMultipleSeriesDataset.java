// Stand-in for AChartEngine's XYMultipleSeriesDataset (org.achartengine, in the app's modified form), which is not served on Maven Central; only what the app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of one chart: the plotted series, plus the modified library's extra slots for menses
 * marks, month boundaries and fertile/ovulation marks (each may be null).
 */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();
    private XYSeries mensesSeries;
    private XYSeries monthSeries;
    private XYSeries periodMarkSeries;

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }

    /** Menses marks: y 1 = start, 2 = end. */
    public void setMensesSeries(XYSeries s) {
        mensesSeries = s;
    }

    public XYSeries getMensesSeries() {
        return mensesSeries;
    }

    /** Month boundaries: one point at the first day of each month. */
    public void setMonthSeries(XYSeries s) {
        monthSeries = s;
    }

    public XYSeries getMonthSeries() {
        return monthSeries;
    }

    /** Fertile marks: y 1 = ovulation, 2 = window start, 3 = window end, 4 = start on ovulation day. */
    public void setPeriodMarkSeries(XYSeries s) {
        periodMarkSeries = s;
    }

    public XYSeries getPeriodMarkSeries() {
        return periodMarkSeries;
    }
}
