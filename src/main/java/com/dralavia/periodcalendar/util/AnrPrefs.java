/*
 * Thin static accessors for two integer counters and one "#"-joined string kept in the preferences
 * returned by AppSettings.getAnrPrefs. Writes use commit, which stores before returning, and
 * missing values read as 0 or the empty string.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;

public class AnrPrefs {

    public static int getAnrTracker(Context context) {
        return AppSettings.getAnrPrefs(context).getInt("anr_tracker", 0);
    }

    public static void setAnrTracker(Context context, int count) {
        AppSettings.getAnrPrefs(context).edit().putInt("anr_tracker", count).commit();
    }

    public static int getAnrStep(Context context) {
        return AppSettings.getAnrPrefs(context).getInt("anr_step", 0);
    }

    public static void setAnrStep(Context context, int step) {
        AppSettings.getAnrPrefs(context).edit().putInt("anr_step", step).commit();
    }

    public static String getAlreadyAnrStep(Context context) {
        return AppSettings.getAnrPrefs(context).getString("already_anr_step", "");
    }

    /**
     * Appends with a "#" separator: "" then "a" gives "#a", then "b" gives "#a#b". The check matches
     * whole "#"-separated entries, so "1" is still added once "12" is stored.
     */
    public static void addAlreadyAnrStep(Context context, String step) {
        String current = getAlreadyAnrStep(context);
        // A "#" is added after the stored text so the final entry, which has no separator after
        // it, can also match; a step already present leaves the preferences untouched.
        if (!(current + "#").contains("#" + step + "#")) {
            current = current + "#" + step;
            AppSettings.getAnrPrefs(context).edit().putString("already_anr_step", current).commit();
        }
    }
}
