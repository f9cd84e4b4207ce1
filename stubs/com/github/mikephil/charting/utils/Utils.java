// Stand-in for MPAndroidChart's Utils (com.github.mikephil.charting, in the app's modified form), which is not served on Maven Central; only what the app calls.
package com.github.mikephil.charting.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Axis label computation: the values the y axis labels between min and max, as the library's
 * axis renderer picks them (a rounded step of about (max - min) / labelCount).
 */
public class Utils {

    public static float[] computeAxisValues(double min, double max, int labelCount) {
        double range = Math.abs(max - min);
        if (labelCount <= 0 || range <= 0 || Double.isInfinite(range)) {
            return new float[0];
        }
        double interval = roundToNextSignificant(range / labelCount);
        double intervalMagnitude = Math.pow(10, (int) Math.log10(interval));
        int intervalSigDigit = (int) (interval / intervalMagnitude);
        if (intervalSigDigit > 5) {
            interval = Math.floor(10 * intervalMagnitude);
        }
        double first = Math.ceil(min / interval) * interval;
        double last = Math.floor(max / interval) * interval;
        int n = 0;
        for (double f = first; f <= last + interval / 1e6; f += interval) {
            n++;
        }
        float[] values = new float[n];
        double f = first;
        for (int i = 0; i < n; i++, f += interval) {
            values[i] = (float) f;
        }
        return values;
    }

    public static List<Float> toList(float[] values) {
        List<Float> list = new ArrayList<>();
        for (float v : values) {
            list.add(v);
        }
        return list;
    }

    private static double roundToNextSignificant(double number) {
        double d = Math.ceil(Math.log10(number < 0 ? -number : number));
        int pw = 1 - (int) d;
        double magnitude = Math.pow(10, pw);
        long shifted = Math.round(number * magnitude);
        return shifted / magnitude;
    }
}
