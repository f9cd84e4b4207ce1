/*
 * Test support: empties AppSettings.cache when it exists and supplies a fixed test action string.
 */
package com.dralavia.periodcalendar.util;

import com.dralavia.periodcalendar.core.AppSettings;

public class TestHelper {

    public static void clearCache() {
        if (AppSettings.cache != null) {
            AppSettings.cache.clear();
        }
    }

    public static String getTestAction() {
        return "com.dralavia.pc.test.testAction";
    }
}
