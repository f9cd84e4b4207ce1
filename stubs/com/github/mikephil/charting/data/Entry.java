// Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.data;

/**
 * One value at one x index, with optional attached data.
 */
public class Entry {
    private final float val;
    private final int xIndex;
    private final Object data;

    public Entry(float val, int xIndex) {
        this(val, xIndex, null);
    }

    public Entry(float val, int xIndex, Object data) {
        this.val = val;
        this.xIndex = xIndex;
        this.data = data;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    public Object getData() {
        return data;
    }
}
