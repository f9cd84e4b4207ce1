/*
 * Static numeric helpers: round a double to a fixed number of places as text, and scale lengths
 * and weights by fixed factors chosen by an integer unit index. Indexes that are not handled give
 * 0.0.
 */
package com.dralavia.periodcalendar.util;

import java.math.BigDecimal;

public class UnitConverter {
    public static String formatDecimal(int decimalPlaces, double number) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 rounded to two places
        // gives 2.67 because that double lies slightly below 2.675, while 2.25 to one place gives
        // 2.3.
        BigDecimal bigDecimal = new BigDecimal(number);
        bigDecimal = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
        return bigDecimal.toString();
    }

    public static double metricToUnitLength(double value, int unitIndex) {
        switch (unitIndex) {
            case 0:
                return value;
            case 1:
                // 2.54 is centimetres per inch, so 254 gives 100; index 3 uses the same factor.
                return value / 2.54;
            case 2:
                return value / 100.0;
            case 3:
                return value / 2.54;
            default:
                return 0.0;
        }
    }

    public static double unitToMetricLength(double value, int unitIndex) {
        switch (unitIndex) {
            case 0:
                return value;
            case 1:
                return value * 2.54;
            case 2:
                return value * 100.0;
            case 3:
                return value * 2.54;
            default:
                return 0.0;
        }
    }

    public static double poundsToKilograms(double weightPounds, int weightUnit) {
        switch (weightUnit) {
            case 0:
                return weightPounds;
            case 1:
                // 2.2046226218488 is pounds per kilogram, so 22.046226218488 gives 10.
                return weightPounds / 2.2046226218488;
            default:
                return 0.0;
        }
    }

    public static double kilogramsToPounds(double weightKilograms, int weightUnit) {
        switch (weightUnit) {
            case 0:
                return weightKilograms;
            case 1:
                return weightKilograms * 2.2046226218488;
            default:
                return 0.0;
        }
    }
}
