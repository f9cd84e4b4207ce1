/*
 * Works out, at most once per calendar day unless forced, how many days remain until the next
 * period, the next ovulation and the next fertile window. It stores the result as a JSON string
 * under period_cache in the CacheData preferences. refreshCache takes the cycle calculator and
 * data access from static AppSettings fields and anchors today by its date alone. Any value it
 * cannot derive is written as -1. Every path that passes the staleness check ends in saveCache,
 * which commits the JSON, refreshes AppDataManager and then hands scheduleFlag to
 * PeriodNotificationScheduler. isCacheStale and getCachedJson read back the same key.
 */
package com.dralavia.periodcalendar.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralavia.periodcalendar.appdata.AppDataManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodCacheManager {
    /**
     * Created on the first getInstance call; the cached data itself lives in SharedPreferences,
     * not in this object.
     */
    private static PeriodCacheManager instance;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private PeriodCacheManager() {
    }

    public static PeriodCacheManager getInstance() {
        if (instance == null) {
            instance = new PeriodCacheManager();
        }
        return instance;
    }

    // Rebuilds the cached JSON with the days until the next period, ovulation and fertile window.
    public void refreshCache(Context context, boolean force, boolean scheduleFlag) {
        int nextPeriodDays;
        int nextOvulationDays;
        // A cache written today is kept unless force is true.
        if (!force && !isCacheStale(context)) {
            return;
        }
        // Both are static AppSettings fields and must be set before the first refresh, since they
        // are dereferenced right away.
        CycleCalculator cycleCalculator = AppSettings.DateUtils;
        DatabaseUtils databaseUtils = AppSettings.backupRepository;
        JSONObject cacheJson = new JSONObject();
        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, so millis is
        // built from today's date without the clock time.
        long millis = cycleCalculator.toMillis(calendar.get(1), calendar.get(2), calendar.get(5));
        try {
            // update_time is the value isCacheStale later compares with the current day.
            cacheJson.put("update_time", millis);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 0, e, "");
            e.printStackTrace();
        }
        // Continues when a user list is loaded or a uid other than the -1 default is stored;
        // otherwise all three counts are written as -1 at the end.
        if (AppSettings.userList.size() > 0 || AppSettings.getPreferences(context).getInt("uid", -1) != -1) {
            if (AppSettings.getUsers().size() > 0) {
                // When no coming period is found, all three counts are -1 and next_period_time is
                // not written.
                PeriodCompat findPeriodOnDay = cycleCalculator.findPeriodAfter(context, millis);
                if (findPeriodOnDay == null) {
                    try {
                        cacheJson.put("next_period_days", -1);
                        cacheJson.put("next_ovulation_days", -1);
                        cacheJson.put("next_fertile_days", -1);
                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 3, e, "");
                        e.printStackTrace();
                    }
                } else {
                    // The period found before today anchors the current cycle for the ovulation
                    // and fertile counts.
                    PeriodCompat findCurrentPeriod = cycleCalculator.findPeriodBefore(context, millis);
                    if (findPeriodOnDay != null) {
                        nextPeriodDays = cycleCalculator.daysBetween(millis, findPeriodOnDay.getMenses_start());
                        // A gap equal to the current cycle's length is reported as 0. For example,
                        // a 28-day length with the next start 28 days away gives next_period_days
                        // 0.
                        if (findCurrentPeriod != null && nextPeriodDays == findCurrentPeriod.getPeriod_length()) {
                            nextPeriodDays = 0;
                        }
                    } else {
                        nextPeriodDays = -1;
                    }
                    try {
                        cacheJson.put("next_period_days", nextPeriodDays);
                        // Stores the next period's raw start millis next to the day count.
                        cacheJson.put("next_period_time", findPeriodOnDay.getMenses_start());
                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 4, e, "");
                        e.printStackTrace();
                    }
                    // Without a current cycle there is nothing to count from, so ovulation and
                    // fertile are both -1.
                    if (findCurrentPeriod == null) {
                        try {
                            cacheJson.put("next_ovulation_days", -1);
                            cacheJson.put("next_fertile_days", -1);
                        } catch (JSONException e) {
                            AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 5, e, "");
                            e.printStackTrace();
                        }
                    } else {
                        // Ovulation sits daysLeft days after menses start. For example, length 28
                        // and offset 14 give daysLeft 14, so ovulation is menses start plus 14
                        // days.
                        int cycleDayOffset = cycleCalculator.getOvulationOffset(context, databaseUtils, findCurrentPeriod);
                        int periodLength = findCurrentPeriod.getPeriod_length();
                        int daysLeft = periodLength - cycleDayOffset;
                        if (cycleDayOffset >= 0) {
                            // Cycles under 21 days, or cycles where ovulation would not fall after
                            // the menses plus one day, fall back to the next predicted period
                            // through getOvulationDays.
                            if (periodLength >= 21) {
                                // For example, a safe menses length of 5 requires a daysLeft of at
                                // least 6.
                                if (daysLeft >= Math.abs(findCurrentPeriod.getSafeMensesLength(true)) + 1) {
                                    // On or before this cycle's ovulation day the count is to that
                                    // day; once it has passed, the next period's ovulation is
                                    // used.
                                    if (millis <= cycleCalculator.addDays(findCurrentPeriod.getMenses_start(), daysLeft)) {
                                        nextOvulationDays = cycleCalculator.daysBetween(millis, cycleCalculator.addDays(findCurrentPeriod.getMenses_start(), daysLeft));
                                    } else {
                                        nextOvulationDays = getOvulationDays(context, millis, cycleCalculator, databaseUtils, findPeriodOnDay);
                                    }
                                } else {
                                    nextOvulationDays = getOvulationDays(context, millis, cycleCalculator, databaseUtils, findPeriodOnDay);
                                }
                            } else {
                                nextOvulationDays = getOvulationDays(context, millis, cycleCalculator, databaseUtils, findPeriodOnDay);
                            }
                        } else {
                            // A negative offset means ovulation cannot be placed.
                            nextOvulationDays = -1;
                        }
                        try {
                            cacheJson.put("next_ovulation_days", nextOvulationDays);
                        } catch (JSONException e) {
                            AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 6, e, "");
                            e.printStackTrace();
                        }
                        // Starts at -1 and stays there for a negative offset, because no branch
                        // below runs in that case.
                        int nextFertileDays = -1;
                        if (cycleDayOffset >= 0) {
                            if (periodLength >= 21) {
                                // The window opens five days before ovulation when that still
                                // falls after menses plus one day. For example, length 28, offset
                                // 14 and menses 5 give daysLeft 14, which is at least 11, so the
                                // window starts at menses start plus 9.
                                if (daysLeft >= Math.abs(findCurrentPeriod.getSafeMensesLength(true)) + 1 + 5) {
                                    long menses_start = findCurrentPeriod.getMenses_start();
                                    int fertileStartDays = daysLeft - 5;
                                    if (millis <= cycleCalculator.addDays(menses_start, fertileStartDays)) {
                                        nextFertileDays = cycleCalculator.daysBetween(millis, cycleCalculator.addDays(findCurrentPeriod.getMenses_start(), fertileStartDays));
                                    } else {
                                        // Today is past this cycle's window start, so the next
                                        // period's window is counted instead.
                                        nextFertileDays = getFertileDays(context, millis, cycleCalculator, databaseUtils, findPeriodOnDay);
                                    }
                                } else if (daysLeft >= Math.abs(findCurrentPeriod.getSafeMensesLength(true)) + 1) {
                                    if (millis <= cycleCalculator.addDays(findCurrentPeriod.getMenses_start(), Math.abs(findCurrentPeriod.getSafeMensesLength(true)) + 1)) {
                                        nextFertileDays = cycleCalculator.daysBetween(millis, cycleCalculator.addDays(findCurrentPeriod.getMenses_start(), Math.abs(findCurrentPeriod.getSafeMensesLength(true)) + 1));
                                    } else {
                                        nextFertileDays = getFertileDays(context, millis, cycleCalculator, databaseUtils, findPeriodOnDay);
                                    }
                                } else {
                                    // Ovulation falls too early in this cycle, so only the next
                                    // period can supply a window.
                                    nextFertileDays = getFertileDays(context, millis, cycleCalculator, databaseUtils, findPeriodOnDay);
                                }
                            } else {
                                nextFertileDays = getFertileDays(context, millis, cycleCalculator, databaseUtils, findPeriodOnDay);
                            }
                        }
                        try {
                            cacheJson.put("next_fertile_days", nextFertileDays);
                        } catch (JSONException e) {
                            AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 7, e, "");
                            e.printStackTrace();
                        }
                    }
                }
                // The return keeps the -1 blocks below from overwriting what was just built.
                saveCache(context, cacheJson.toString(), scheduleFlag);
                return;
            }
            // Reached when a user list or stored uid exists but getUsers is empty.
            try {
                cacheJson.put("next_period_days", -1);
                cacheJson.put("next_ovulation_days", -1);
                cacheJson.put("next_fertile_days", -1);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 2, e, "");
                e.printStackTrace();
            }
            saveCache(context, cacheJson.toString(), scheduleFlag);
            return;
        }
        // Reached when there is neither a user list nor a stored uid.
        try {
            cacheJson.put("next_period_days", -1);
            cacheJson.put("next_ovulation_days", -1);
            cacheJson.put("next_fertile_days", -1);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 1, e, "");
            e.printStackTrace();
        }
        saveCache(context, cacheJson.toString(), scheduleFlag);
    }

    /**
     * Runs the same refresh with scheduleFlag false.
     */
    public void refreshCache(Context context, boolean force) {
        refreshCache(context, force, false);
    }

    /**
     * commit writes synchronously, so the new cache is stored before AppDataManager refreshes and
     * alerts are scheduled.
     */
    private void saveCache(Context context, String json, boolean scheduleFlag) {
        getCachePreferences(context).edit().putString("period_cache", json.toString()).commit();
        AppDataManager.getInstance().refresh(context);
        PeriodNotificationScheduler.getInstance().scheduleAlerts(context, scheduleFlag);
    }

    public SharedPreferences getCachePreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("CacheData", 0);
    }

    // The cache is fresh only when it was written on the current day.
    public boolean isCacheStale(Context context) {
        try {
            String cachedJson = getCachedJson(context);
            // An empty string means nothing has been cached yet, so the method falls through to
            // true.
            if (!cachedJson.equals("")) {
                // optLong returns 0 when update_time is missing, and that also counts as stale.
                long optLong = new JSONObject(cachedJson).optLong("update_time");
                // The cache stays fresh only while formatDate gives the same string for
                // update_time and for now.
                if (optLong != 0 && AppSettings.DateUtils.formatDate(optLong).equals(AppSettings.DateUtils.formatDate(System.currentTimeMillis()))) {
                    return false;
                }
            }
        } catch (Exception e) {
            // Unparsable JSON or any other error counts as stale, so the cache gets rewritten on
            // the next refresh.
            AnalyticsTracker.getInstance().logError(context, "PeriodCacheData", 8, e, "");
            e.printStackTrace();
        }
        return true;
    }

    public String getCachedJson(Context context) {
        // Returns an empty string when nothing has been saved.
        return getCachePreferences(context).getString("period_cache", "");
    }

    // Days from dayMillis until the fertile window of the given cycle, or -1.
    private int getFertileDays(Context context, long dayMillis, CycleCalculator cycleCalculator, DatabaseUtils databaseUtils, PeriodCompat periodCompat) {
        // Uses the same rules as the current-cycle fertile branch in refreshCache, applied to the
        // given period without checking whether today is already past the window start.
        int cycleDayOffset = cycleCalculator.getOvulationOffset(context, databaseUtils, periodCompat);
        if (cycleDayOffset < 0) {
            return -1;
        }
        int daysLeft = periodCompat.getPeriod_length() - cycleDayOffset;
        // Cycles under 21 days get no fertile window.
        if (periodCompat.getPeriod_length() < 21) {
            return -1;
        }
        if (daysLeft >= Math.abs(periodCompat.getSafeMensesLength(true)) + 1 + 5) {
            // The window starts five days before ovulation. For example, length 30 and offset 14
            // give daysLeft 16, so the start is menses start plus 11.
            return cycleCalculator.daysBetween(dayMillis, cycleCalculator.addDays(periodCompat.getMenses_start(), daysLeft - 5));
        }
        if (daysLeft >= Math.abs(periodCompat.getSafeMensesLength(true)) + 1) {
            // Otherwise the window opens on the day after the menses.
            return cycleCalculator.daysBetween(dayMillis, cycleCalculator.addDays(periodCompat.getMenses_start(), Math.abs(periodCompat.getSafeMensesLength(true)) + 1));
        }
        return -1;
    }

    // Days from dayMillis until ovulation in the given cycle, or -1.
    private int getOvulationDays(Context context, long dayMillis, CycleCalculator cycleCalculator, DatabaseUtils databaseUtils, PeriodCompat periodCompat) {
        // As in getFertileDays, a negative offset gives -1.
        int cycleDayOffset = cycleCalculator.getOvulationOffset(context, databaseUtils, periodCompat);
        int abs = Math.abs(cycleDayOffset);
        if (cycleDayOffset < 0) {
            return -1;
        }
        // daysLeft places ovulation after menses start; for example, length 32 and offset 14 give
        // menses start plus 18.
        int daysLeft = periodCompat.getPeriod_length() - abs;
        // Requires a cycle of at least 21 days with ovulation at least a day after the menses;
        // otherwise the method returns -1.
        if (periodCompat.getPeriod_length() >= 21 && daysLeft >= Math.abs(periodCompat.getSafeMensesLength(true)) + 1) {
            return cycleCalculator.daysBetween(dayMillis, cycleCalculator.addDays(periodCompat.getMenses_start(), daysLeft));
        }
        return -1;
    }
}
