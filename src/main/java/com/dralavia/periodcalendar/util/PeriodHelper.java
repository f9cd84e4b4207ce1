package com.dralavia.periodcalendar.util;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;

/**
 * Singleton helper class for period tracking data management.
 */
public class PeriodHelper {

    private static PeriodHelper instance = null;

    private PeriodHelper() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PeriodHelper getInstance() {
        if (instance == null) {
            instance = new PeriodHelper();
        }
        return instance;
    }

    /**
     * Load the current user's records into memory if the cached list is empty.
     */
    public void loadUserData(Context context) {
        int uid = AppSettings.getUserId(context);
        // A uid of -1 loads nothing. The query runs only while the list is null or empty, so an
        // empty result is queried again on the next call.
        if (uid != -1 && (AppSettings.periods == null || AppSettings.periods.size() == 0)) {
            AppSettings.periods = AppSettings.backupRepository.queryPeriods(context, "uid=" + uid, "", true);
            AppSettings.backupRepository.repairPeriods(context, AppSettings.periods);
        }
    }

    /**
     * Check whether endTime is not later than periodLength + 10 days after startTime
     * and earlier than 14 days after startTime.
     *
     * @param startTime the start time in milliseconds
     * @param endTime the end time in milliseconds
     * @param periodLength the day offset added to the first limit
     * @return true if both conditions hold
     */
    public boolean isInPeriodWindow(long startTime, long endTime, int periodLength) {
        // With periodLength = 2, an end up to addDays(start, 12) passes and a later one fails. From
        // periodLength = 4 upward the strict second test decides, and addDays(start, 14) itself
        // fails.
        return endTime <= AppSettings.DateUtils.addDays(startTime, periodLength + 10)
                && endTime < AppSettings.DateUtils.addDays(startTime, 14);
    }

}
