// Stand-in for MPAndroidChart's ScatterData (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class ScatterData {
    private final List<ScatterDataSet> dataSets = new ArrayList<>();

    public void addDataSet(ScatterDataSet set) {
        dataSets.add(set);
    }

    public List<ScatterDataSet> getDataSets() {
        return dataSets;
    }
}
