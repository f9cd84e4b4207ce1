// Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * The x axis. The modified library adds a second row of labels along the top (with a caption)
 * and shaded range bands.
 */
public class XAxis extends AxisBase {
    private XAxisPosition position = XAxisPosition.BOTH_SIDED;
    private int spaceBetweenLabels = 4;
    private String topCaption = "";
    private List<String> topValues = new ArrayList<>();
    private final List<RangeBand> ranges = new ArrayList<>();

    public enum XAxisPosition {
        BOTH_SIDED
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public void setTopCaption(String caption) {
        topCaption = caption;
    }

    public String getTopCaption() {
        return topCaption;
    }

    /** One label per x index, drawn along the top. The list is kept, not copied. */
    public void setTopValues(List<String> values) {
        topValues = values;
    }

    public List<String> getTopValues() {
        return topValues;
    }

    public synchronized void addRange(RangeBand range) {
        ranges.add(range);
    }

    public synchronized void removeAllRanges() {
        ranges.clear();
    }

    public synchronized List<RangeBand> getRanges() {
        return new ArrayList<>(ranges);
    }
}
