/*
 * Holds static app-wide state. Most of it is read and written through the "period_calendar"
 * SharedPreferences, via typed private helpers that commit each write at once. Every public getter
 * supplies its own default, so an unset key already has a meaning. It also keeps in-memory lists
 * of the current user's periods and of all users, which loadPeriods refills from the database. The
 * average-length methods compute their results from the period list. A few flags (data changed,
 * backup running) are stored on SessionState instead of on disk.
 */
package com.dralavia.periodcalendar.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 全局设置（静态）：偏好设置的读写，以及当前用户的经期列表和共用的数据库、日期工具实例。
 */
public class AppSettings {

    /**
     * The main preference file. Every helper below reads and writes it; only getAnrPrefs and
     * resetAnrState use the other file.
     */
    private static final String PREFS_NAME = "period_calendar";
    /**
     * A separate file, so the ANR tracker's keys never mix with the settings keys.
     */
    private static final String ANR_PREFS_NAME = "anr_tracker";

    /** 数据库访问（PC.db） */
    public static DatabaseUtils backupRepository = new DatabaseUtils();
    /** 日期与周期计算 */
    public static CycleCalculator DateUtils = new CycleCalculator();
    /** 药物提醒数据（PC_PILL.db） */
    public static PillRecordDao PillDao = new PillRecordDao();

    /** 当前用户的经期，最新的在前 */
    public static ArrayList<PeriodCompat> periods = new ArrayList<>();
    /**
     * loadPeriods refills this list in place and never replaces it, so any code holding the
     * reference sees the new users.
     */
    public static List<UserCompat> userList = new ArrayList<>();

    /**
     * Static, so its contents last as long as the process and are gone after a restart.
     */
    public static HashMap<String, Object> cache = new HashMap<>();
    public static Object cachedValue = null;

    /**
     * Colours as ARGB ints with a fully opaque alpha byte. They are static and not final, so one
     * assignment changes the value for every screen that reads it afterwards.
     */
    public static int statusBarColor = 0xffd81b60;
    public static int actionBarColor = 0xffec407a;

    // ---------------------------------------------------------------- preferences

    public static SharedPreferences getPreferences(Context context) {
        // Called on every access instead of being cached. The platform returns the same instance
        // for a given name within the process.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getAnrPrefs(Context context) {
        return context.getSharedPreferences(ANR_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Starts a new launch count for the ANR tracker; the stored step is kept for the check. */
    public static void resetAnrState(Context context) {
        // Only the "anr_tracker" counter is set back to 0; any other key in that file keeps its
        // value.
        getAnrPrefs(context).edit().putInt("anr_tracker", 0).commit();
    }

    private static int getInt(Context context, String key, int def) {
        return getPreferences(context).getInt(key, def);
    }

    private static void putInt(Context context, String key, int value) {
        // commit() writes to disk synchronously on the calling thread before returning. Each value
        // is therefore stored before the next line runs, at the cost of blocking that thread;
        // every setter below inherits this.
        getPreferences(context).edit().putInt(key, value).commit();
    }

    private static boolean getBoolean(Context context, String key, boolean def) {
        return getPreferences(context).getBoolean(key, def);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    private static String getString(Context context, String key) {
        // An unset string reads as "", never null, which is why callers test with equals("").
        return getPreferences(context).getString(key, "");
    }

    private static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    private static long getLong(Context context, String key) {
        // An unset time reads as 0, so the "last ... time" getters return 0 before the first
        // write.
        return getPreferences(context).getLong(key, 0L);
    }

    private static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    // ---------------------------------------------------------------- user and periods

    /** -1 when no user has been created yet. */
    public static int getUserId(Context context) {
        // With no user yet, the uid bound in loadPeriods is "-1".
        return getInt(context, "uid", -1);
    }

    public static ArrayList<PeriodCompat> getPeriods() {
        // Returns the live shared list, not a copy. Changes the caller makes are seen everywhere.
        return periods;
    }

    public static List<UserCompat> getUsers() {
        return userList;
    }

    /**
     * Reads the current user's periods (newest first) and the users from the database. The
     * lists are refilled in place, so adapters holding them see the new content.
     */
    public static synchronized void loadPeriods(Context context) {
        // The query is filtered by uid=?, with the current user id bound as text.
        ArrayList<PeriodCompat> list = backupRepository.queryPeriods(context, "uid=?",
                new String[]{String.valueOf(getUserId(context))}, "", true);
        // The field is public and not final, so it may have been set to null elsewhere; it is
        // rebuilt before being filled.
        if (periods == null) {
            periods = new ArrayList<>();
        }
        // clear and addAll keep the same list object, unlike assigning the query result, so
        // references held by adapters stay valid.
        periods.clear();
        periods.addAll(list);
        ArrayList<UserCompat> users = backupRepository.getUsers(context, "", true);
        userList.clear();
        userList.addAll(users);
    }

    public static boolean hasPeriodRecord(Context context) {
        // Reads only the in-memory list, so it returns false until loadPeriods has run.
        return periods != null && periods.size() > 0;
    }

    /** Start of today. */
    public static long getCurrentCycleDay(Context context) {
        // Uses the default time zone. For example, 15:42 today becomes 00:00:00.000 of the same
        // day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void setDataChanged(Context context, boolean changed) {
        // Kept in memory on SessionState rather than in preferences, so it is lost when the
        // process restarts.
        SessionState.getInstance().isDataChanged = changed;
    }

    // ---------------------------------------------------------------- cycle and period length

    public static int getCycleLength(Context context) {
        // The default cycle is 28 days when nothing is saved.
        return getCycleLength(context, 28);
    }

    public static int getCycleLength(Context context, int def) {
        return getInt(context, "cycle_length", def);
    }

    public static void setCycleLength(Context context, int days) {
        putInt(context, "cycle_length", days);
    }

    /** Stored as days - 1; callers add 1. */
    public static int getPeriodLength(Context context) {
        // The default 4 means a 5-day period once the caller adds 1.
        return getPeriodLength(context, 4);
    }

    public static int getPeriodLength(Context context, int def) {
        return getInt(context, "period_length", def);
    }

    public static void setPeriodLength(Context context, int length) {
        putInt(context, "period_length", length);
    }

    /** Days from ovulation to the next period. */
    public static int getOvulationLength(Context context) {
        // The default is 14 days.
        return getInt(context, "ovulation_length", 14);
    }

    public static void setOvulationLength(Context context, int days) {
        putInt(context, "ovulation_length", days);
    }

    /** Average cycle length of the completed, non-pregnancy cycles as text, "/" when none. */
    public static String getLengthSetting(Context context) {
        int sum = 0;
        int count = 0;
        // Starts at index 1, so the newest period (index 0) is left out. For example, lengths
        // [new, 28, 30, 0] use 28 and 30 only; the 0 is skipped at the next check.
        for (int i = 1; periods != null && i < periods.size(); i++) {
            PeriodCompat p = periods.get(i);
            if (!p.isPregnancy() && p.getPeriod_length() > 0) {
                sum += p.getPeriod_length();
                count++;
            }
        }
        // The division is done in floats and rounded. 58 / 2 gives "29"; 59 / 2 = 29.5 rounds to
        // "30".
        return count == 0 ? "/" : String.valueOf(Math.round((float) sum / count));
    }

    /** Average menses length in days of the non-pregnancy periods as text, "/" when none. */
    public static String getMensesValue() {
        int sum = 0;
        int count = 0;
        // Unlike getLengthSetting, this loop includes the newest period.
        for (int i = 0; periods != null && i < periods.size(); i++) {
            PeriodCompat p = periods.get(i);
            if (!p.isPregnancy() && p.getMenses_length() != Integer.MIN_VALUE) {
                // Integer.MIN_VALUE marks an unset length. abs plus 1 turns the stored
                // days-minus-one into days and makes negative stored values count as positive. For
                // example, stored 4 and -5 give 5 and 6, an average of 5.5, shown as "6".
                sum += Math.abs(p.getMenses_length()) + 1;
                count++;
            }
        }
        return count == 0 ? "/" : String.valueOf(Math.round((float) sum / count));
    }

    public static boolean isAverageUnavailable(Context context) {
        // True when either average is missing.
        return getLengthSetting(context).equals("/") || getMensesValue().equals("/");
    }

    /** 4 = entered by hand, otherwise the average of the records. */
    public static int getPredictionMode(Context context) {
        // Unset reads as 0, so the average is used unless 4 has been saved.
        return getInt(context, "menses_prediction_mode", 0);
    }

    public static void setPredictionMode(Context context, int mode) {
        putInt(context, "menses_prediction_mode", mode);
    }

    public static int getCycleType(Context context) {
        return getInt(context, "cycle_prediction_mode", 0);
    }

    public static void setCycleType(Context context, int mode) {
        putInt(context, "cycle_prediction_mode", mode);
    }

    public static int getOvulationPredictMode(Context context) {
        return getInt(context, "ovulation_prediction_mode", 0);
    }

    public static void setOvulationPredictMode(Context context, int mode) {
        putInt(context, "ovulation_prediction_mode", mode);
    }

    public static boolean isPeriodEnabled(Context context) {
        // Stored as an int: only 1 reads as on, and any other value, such as 0 or 2, reads as off.
        return getInt(context, "period_enabled", 1) == 1;
    }

    public static void setPeriodEnabled(Context context, int enabled) {
        putInt(context, "period_enabled", enabled);
    }

    /** Refreshes the day cache (widgets, reminders) after a length setting changed. */
    public static void saveAll(Context context) {
        // Writes no preference itself. The length setters have already committed their values, so
        // this only rebuilds the day cache from them.
        PeriodCacheManager.getInstance().refreshCache(context, true, true);
    }

    public static boolean isPeriodLocked(Context context) {
        return getBoolean(context, "period_locked", false);
    }

    public static boolean skipPeriodCheck(Context context) {
        return getBoolean(context, "skip_period_check", false);
    }

    // ---------------------------------------------------------------- pregnancy

    public static boolean isPregnancyMode(Context context) {
        return getBoolean(context, "pregnancy_mode", false);
    }

    public static void setPregnancyEnabled(Context context, boolean pregnant) {
        putBoolean(context, "pregnancy_mode", pregnant);
    }

    /** Period reminders and predictions; off while pregnant. */
    public static boolean isCycleReminderOn(Context context) {
        // On by default. setReminderEnabled writes the same key.
        return getBoolean(context, "cycle_reminder", true);
    }

    public static void setReminderEnabled(Context context, boolean enabled) {
        putBoolean(context, "cycle_reminder", enabled);
    }

    /** 0 = countdown to the due date. */
    public static int getPregnancyDisplay(Context context) {
        return getInt(context, "pregnancy_display", 0);
    }

    public static void setPregnancyState(Context context, int state) {
        putInt(context, "pregnancy_display", state);
    }

    // ---------------------------------------------------------------- what is shown

    public static boolean isOvulationShown(Context context) {
        return getBoolean(context, "show_ovulation", true);
    }

    public static void setOvulationShown(Context context, boolean shown) {
        putBoolean(context, "show_ovulation", shown);
    }

    public static boolean isPredictionEnabled(Context context) {
        return getBoolean(context, "show_prediction", true);
    }

    public static void setPeriodPredictionShown(Context context, boolean shown) {
        putBoolean(context, "show_prediction", shown);
    }

    public static boolean isShowIntercourse(Context context) {
        return getBoolean(context, "show_intercourse", true);
    }

    public static void setShowIntercourse(Context context, boolean shown) {
        putBoolean(context, "show_intercourse", shown);
    }

    public static boolean isPregnancyChanceShown(Context context) {
        return getBoolean(context, "show_pregnancy_chance", true);
    }

    public static void setPregnancyChanceShown(Context context, boolean shown) {
        putBoolean(context, "show_pregnancy_chance", shown);
    }

    public static boolean isPillShown(Context context) {
        return getBoolean(context, "show_pill", true);
    }

    public static void setPillShown(Context context, boolean shown) {
        putBoolean(context, "show_pill", shown);
    }

    /** Condom card: 1 shown, 2 hidden. */
    public static boolean isCondomOptionShown(Context context) {
        // Any value other than 2 counts as shown, including 0 when it was set that way.
        return getInt(context, "condom_option", 1) != 2;
    }

    public static void setCondomOption(Context context, int option) {
        putInt(context, "condom_option", option);
    }

    // Intercourse report cards, stored as booleans under their option keys.
    public static boolean isOrgOptionShown(Context context) {
        // These report cards are stored as booleans, unlike the condom card above, which is an
        // int; all of them default to shown.
        return getBoolean(context, "org_option", true);
    }

    public static boolean isOrgReportOptionShown(Context context) {
        return getBoolean(context, "org_report_option", true);
    }

    public static boolean isSexTimesOptionShown(Context context) {
        return getBoolean(context, "sex_times_option", true);
    }

    public static boolean isChartOptionShown(Context context) {
        return getBoolean(context, "chart_option", true);
    }

    public static boolean isBbsOptionShown(Context context) {
        // Read under the key "bbs1_option".
        return getBoolean(context, "bbs1_option", true);
    }

    public static boolean isFreqOptionShown(Context context) {
        return getBoolean(context, "freq_option", true);
    }

    public static boolean isForumEnabled(Context context) {
        return getBoolean(context, "show_forum", true);
    }

    public static void setForumShown(Context context, boolean shown) {
        putBoolean(context, "show_forum", shown);
    }

    public static boolean isAskForumLanguage(Context context) {
        return getBoolean(context, "ask_forum_language", true);
    }

    public static void setAskForumLanguage(Context context, boolean ask) {
        putBoolean(context, "ask_forum_language", ask);
    }

    /** 0 = the forum in the user's language, 1 = the English forum. */
    public static int getForumLanguageChoice(Context context) {
        // Unset reads as 0, meaning the user's own language.
        return getInt(context, "forum_language_choice", 0);
    }

    public static void setForumLanguageChoice(Context context, int choice) {
        putInt(context, "forum_language_choice", choice);
    }

    public static int getZhCnForumFlag(Context context) {
        return getInt(context, "forum_zh_cn", 0);
    }

    public static void setZhCnForumFlag(Context context, int flag) {
        putInt(context, "forum_zh_cn", flag);
    }

    public static int getZhTwForumFlag(Context context) {
        return getInt(context, "forum_zh_tw", 0);
    }

    public static void setZhTwForumFlag(Context context, int flag) {
        putInt(context, "forum_zh_tw", flag);
    }

    public static String getBbsCache(Context context) {
        // Unset reads as "", so callers must handle an empty cache before parsing it.
        return getString(context, "bbs_cache");
    }

    public static void saveBbsCache(Context context, String json) {
        putString(context, "bbs_cache", json);
    }

    public static boolean isShowIcons(Context context) {
        return getBoolean(context, "show_icons", true);
    }

    public static boolean isShowOvulationTest(Context context) {
        return getBoolean(context, "show_ovulation_test", true);
    }

    public static boolean isShowBmi(Context context) {
        return getBoolean(context, "show_bmi", true);
    }

    public static void setShowBmi(Context context, boolean shown) {
        putBoolean(context, "show_bmi", shown);
    }

    public static boolean isHintEnabled(Context context) {
        return getBoolean(context, "show_hint", true);
    }

    public static boolean isSymptomHintEnabled(Context context) {
        return getBoolean(context, "show_symptom_hint", true);
    }

    public static boolean hidePeriodStatus(Context context) {
        return getBoolean(context, "hide_period_status", false);
    }

    public static boolean isCycleChartEnabled(Context context) {
        return getBoolean(context, "show_cycle_chart", true);
    }

    public static boolean isPeriodMarkEnabled(Context context) {
        return getBoolean(context, "show_period_mark", true);
    }

    public static boolean isProtectedMode(Context context) {
        return getBoolean(context, "protected_mode", false);
    }

    public static boolean isNavigationEnabled(Context context) {
        return getBoolean(context, "navigation_enabled", true);
    }

    public static boolean isOptionalCardHidden(Context context) {
        return getBoolean(context, "optional_card_hidden", false);
    }

    public static boolean isAgeAppropriateAds(Context context) {
        return getBoolean(context, "age_appropriate_ads", false);
    }

    public static void setAgeAppropriateAds(Context context, boolean on) {
        putBoolean(context, "age_appropriate_ads", on);
    }

    public static boolean isDebugMode(Context context) {
        return getBoolean(context, "debug_mode", false);
    }

    public static void setDebugMode(Context context, boolean debug) {
        putBoolean(context, "debug_mode", debug);
    }

    public static boolean isTablet(Context context) {
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits. The >= test is true for large and
        // xlarge screens and false for small and normal ones.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isToastEnabled(Context context) {
        // Read under the key "backup_toast", off by default.
        return getBoolean(context, "backup_toast", false);
    }

    public static boolean isTipShown(Context context) {
        return getBoolean(context, "calendar_tip_shown", false);
    }

    public static void setTipShown(Context context, boolean shown) {
        putBoolean(context, "calendar_tip_shown", shown);
    }

    public static void setHomeFlag(Context context, boolean flag) {
        putBoolean(context, "home_flag", flag);
    }

    // ---------------------------------------------------------------- units and formats

    /** 0 = °C, 1 = °F. */
    public static int getTempUnitIndex(Context context) {
        // Unset reads as 0, so temperatures show in °C.
        return getInt(context, "temperature_unit", 0);
    }

    public static void setTemperatureUnit(Context context, int unit) {
        putInt(context, "temperature_unit", unit);
    }

    /** 0 = lb, 1 = kg. */
    public static int getWeightUnit(Context context) {
        // Unset reads as 1, so weights default to kg.
        return getInt(context, "weight_unit", 1);
    }

    public static void setWeightUnit(Context context, int unit) {
        putInt(context, "weight_unit", unit);
    }

    public static int getHeightUnit(Context context) {
        // Written by setLengthUnit, which uses the same "height_unit" key.
        return getInt(context, "height_unit", 0);
    }

    public static void setLengthUnit(Context context, int unit) {
        putInt(context, "height_unit", unit);
    }

    public static float getLastWeight(Context context) {
        // Unset reads as 0f. The same applies to getLastHeight.
        return getPreferences(context).getFloat("last_weight", 0f);
    }

    public static void setLastWeight(Context context, float kg) {
        getPreferences(context).edit().putFloat("last_weight", kg).commit();
    }

    public static float getLastHeight(Context context) {
        return getPreferences(context).getFloat("last_height", 0f);
    }

    public static void setLastHeight(Context context, float cm) {
        getPreferences(context).edit().putFloat("last_height", cm).commit();
    }

    /** 0 = Sunday, 1 = Monday. */
    public static int getWeekStart(Context context) {
        // Unset reads as 0, so weeks start on Sunday.
        return getInt(context, "first_day_of_week", 0);
    }

    public static void setFirstDayOfWeek(Context context, int day) {
        putInt(context, "first_day_of_week", day);
    }

    /** 9 = system default, otherwise the row of the format list minus one. */
    public static int getDateFormat(Context context) {
        // Unset reads as 9, the system default format.
        return getInt(context, "date_format", 9);
    }

    public static void setDateFormat(Context context, int format) {
        putInt(context, "date_format", format);
    }

    public static int getTimelineMode(Context context) {
        return getInt(context, "timeline_mode", 0);
    }

    public static void setTimelineMode(Context context, int mode) {
        putInt(context, "timeline_mode", mode);
    }

    public static void setChartMode(Context context, int mode) {
        putInt(context, "chart_mode", mode);
    }

    public static float getDensity(Context context) {
        // The dp-to-pixel factor; for example, it is 2.0 on a screen at twice the baseline
        // density.
        return context.getResources().getDisplayMetrics().density;
    }

    // ---------------------------------------------------------------- language and locale

    /** -1 when no language was chosen. */
    public static int getLanguageIndex(Context context) {
        // Unset reads as -1, meaning no language has been chosen.
        return getInt(context, "language", -1);
    }

    public static void saveLanguage(Context context, int language) {
        putInt(context, "language", language);
    }

    public static void setLanguagePrompt(Context context, boolean prompt) {
        putBoolean(context, "language_prompt", prompt);
    }

    public static boolean isRtl(Locale locale) {
        return LanguageUtils.isRtlLanguage(locale);
    }

    private static boolean isEnglish(Locale locale) {
        // Lowercasing with Locale.ENGLISH keeps the result independent of the device's default
        // locale, since case rules differ by locale. A null locale gives false.
        return locale != null && locale.getLanguage().toLowerCase(Locale.ENGLISH).equals("en");
    }

    /** The web help pages exist in English and Chinese (the How* pages split zh into zh_CN and zh_TW). */
    public static boolean hasHelpList(Locale locale) {
        // Any "zh" locale matches, whatever its country; a null locale gives false.
        return isEnglish(locale) || (locale != null && locale.getLanguage().equals("zh"));
    }

    public static boolean shouldShowTips(Locale locale) {
        return isEnglish(locale);
    }

    public static boolean shouldShowExtraLegend(Locale locale) {
        return isEnglish(locale);
    }

    /** Date samples in right-to-left scripts are shown with English month names. */
    public static boolean needsEnglishLocale(Locale locale) {
        // Gives the same result as isRtl.
        return isRtl(locale);
    }

    // ---------------------------------------------------------------- symptoms and moods

    /** Hidden symptom ids as ",id,id,". */
    public static String getHiddenSymptoms(Context context) {
        // The default "," keeps the ",id,id," shape when nothing is hidden, so a lookup of ",id,"
        // finds nothing and appending "id," yields ",id,".
        return getPreferences(context).getString("hidden_symptoms", ",");
    }

    public static void setHiddenSympIds(Context context, String ids) {
        putString(context, "hidden_symptoms", ids);
    }

    /** Symptom ids in their shown order, "id,id,". */
    public static String getSymptomIds(Context context) {
        // Unset reads as "", meaning no saved order.
        return getString(context, "symptom_list");
    }

    public static void saveSymptomList(Context context, String ids) {
        putString(context, "symptom_list", ids);
    }

    public static String getHiddenMoodIds(Context context) {
        // Same ",id,id," shape and "," default as getHiddenSymptoms.
        return getPreferences(context).getString("hidden_moods", ",");
    }

    public static void setHiddenMoodIds(Context context, String ids) {
        putString(context, "hidden_moods", ids);
    }

    /** Mood ids in their recently used order, "id,id,". */
    public static String getMoodList(Context context) {
        return getString(context, "mood_list");
    }

    public static void saveMoodList(Context context, String ids) {
        putString(context, "mood_list", ids);
    }

    public static String getSympRenameJson(Context context) {
        return getString(context, "symptom_rename");
    }

    public static void setSympRenameJson(Context context, String json) {
        putString(context, "symptom_rename", json);
    }

    public static String getMoodRenameJson(Context context) {
        return getString(context, "mood_rename");
    }

    public static void setMoodRenameJson(Context context, String json) {
        putString(context, "mood_rename", json);
    }

    public static String getMoodStats(Context context) {
        return getString(context, "mood_stats");
    }

    public static void saveMoodStats(Context context, String json) {
        putString(context, "mood_stats", json);
    }

    // ---------------------------------------------------------------- reminders

    public static String getPeriodAlert(Context context) {
        return getString(context, "period_alert_json");
    }

    public static void setPeriodAlert(Context context, String json) {
        putString(context, "period_alert_json", json);
    }

    public static String getFertilityAlert(Context context) {
        return getString(context, "fertility_alert_json");
    }

    public static void setFertilityAlert(Context context, String json) {
        putString(context, "fertility_alert_json", json);
    }

    public static String getOvulationAlert(Context context) {
        return getString(context, "ovulation_alert_json");
    }

    public static void setOvulationAlert(Context context, String json) {
        putString(context, "ovulation_alert_json", json);
    }

    /** The "enter your period" reminder. */
    public static String getInputPeriodAlertJson(Context context) {
        return getString(context, "input_period_alert_json");
    }

    public static void setInputPeriodAlertJson(Context context, String json) {
        putString(context, "input_period_alert_json", json);
    }

    /** Reminder bits: 1 period, 2 fertile, 4 ovulation, 0x40 enter period. */
    public static int getReminderFlags(Context context) {
        // The default 0x47 is 0x40 | 0x04 | 0x02 | 0x01, so all four reminders are on until flags
        // are saved.
        return getInt(context, "reminder_flags", 0x47);
    }

    public static void saveReminderFlags(Context context, int flags) {
        putInt(context, "reminder_flags", flags);
    }

    public static long getLastNotificationTime(Context context) {
        return getLong(context, "last_notification_time");
    }

    public static void setLastNotificationTime(Context context) {
        // Stores the current wall-clock time in milliseconds; the argument-free setters below do
        // the same.
        putLong(context, "last_notification_time", System.currentTimeMillis());
    }

    public static long getLastConnectivityTime(Context context) {
        return getLong(context, "last_connectivity_time");
    }

    public static void setLastConnectivityTime(Context context) {
        putLong(context, "last_connectivity_time", System.currentTimeMillis());
    }

    public static String getWaterReminderSettings(Context context) {
        return getString(context, "water_reminder");
    }

    public static void saveWaterReminderSettings(Context context, String json) {
        putString(context, "water_reminder", json);
    }

    public static void setWaterReminderEnabled(Context context, boolean enabled) {
        putBoolean(context, "water_reminder_enabled", enabled);
    }

    // ---------------------------------------------------------------- pills

    public static int getPillCount(Context context) {
        // Unset reads as 0; the same holds for the patch, ring and injection counts.
        return getInt(context, "pill_count", 0);
    }

    public static void setPillCount(Context context, int count) {
        putInt(context, "pill_count", count);
    }

    public static int getPatchCount(Context context) {
        return getInt(context, "patch_count", 0);
    }

    public static int getVRingCount(Context context) {
        return getInt(context, "vring_count", 0);
    }

    public static int getInjectionCount(Context context) {
        return getInt(context, "injection_count", 0);
    }

    public static void setInjectionCount(Context context, int count) {
        putInt(context, "injection_count", count);
    }

    public static void setVRingCount(Context context, int count) {
        putInt(context, "vring_count", count);
    }

    public static void setPatchCount(Context context, int count) {
        putInt(context, "patch_count", count);
    }

    /** Pills taken today, JSON. */
    public static String getTakenPills(Context context) {
        return getString(context, "pills_today");
    }

    public static void savePillsToday(Context context, String json) {
        putString(context, "pills_today", json);
    }

    public static boolean isPillReminderOn(Context context) {
        // Only 1 means on, and an unset value reads as 1.
        return getInt(context, "pill_reminder_mode", 1) == 1;
    }

    public static void setPillReminderMode(Context context, int mode) {
        putInt(context, "pill_reminder_mode", mode);
    }

    // ---------------------------------------------------------------- password

    /** "" = read the lock from the user record; "5236d7cfebd7d7049bc1acf8" = no lock. */
    public static String getPasswordValue(Context context) {
        return getString(context, "password_value");
    }

    public static void setPassword(Context context, String value) {
        putString(context, "password_value", value);
    }

    /** 0 = password, 1 = PIN. */
    public static int getPasswordType(Context context) {
        // Unset reads as 0, meaning a password rather than a PIN.
        return getInt(context, "password_type", 0);
    }

    public static void setPasswordType(Context context, int type) {
        putInt(context, "password_type", type);
    }

    public static boolean isPinSet(Context context) {
        return getBoolean(context, "pin_set", false);
    }

    public static boolean isPasswordAutoFill(Context context) {
        return getBoolean(context, "password_auto_fill", false);
    }

    /**
     * The address the forgotten-password screens post to: defaultUrl, or, when the "recovery_url"
     * preference holds another server (scheme, host and port, e.g. http://127.0.0.1:8080), the
     * same path on that server.
     */
    public static String getRecoveryUrl(Context context, String defaultUrl) {
        // An empty or unset preference leaves the default address unchanged.
        String server = getString(context, "recovery_url");
        if (server.equals("")) {
            return defaultUrl;
        }
        // A trailing '/' is dropped so the join below yields a single slash.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // indexOf("//") + 2 skips the scheme's slashes, and the next '/' starts the path, which is
        // appended to the server. defaultUrl must have a '/' after its host; otherwise indexOf
        // gives -1 and substring(-1) throws StringIndexOutOfBoundsException.
        return server + defaultUrl.substring(defaultUrl.indexOf('/', defaultUrl.indexOf("//") + 2));
    }

    // ---------------------------------------------------------------- backup and cloud

    public static boolean isAutoBackupEnabled(Context context) {
        return getBoolean(context, "auto_backup", true);
    }

    public static void setAutoBackupEnabled(Context context, boolean enabled) {
        putBoolean(context, "auto_backup", enabled);
    }

    public static void setBackupInProgress(Context context, boolean running) {
        // Kept in memory on SessionState, not in preferences.
        SessionState.getInstance().isBackupRunning = running;
    }

    public static void setBackupFailed(Context context, boolean failed) {
        putBoolean(context, "backup_failed", failed);
    }

    public static void setAutoRestorePending(Context context, boolean pending) {
        putBoolean(context, "auto_restore_pending", pending);
    }

    public static int getBackupReminder(Context context, int def) {
        // The caller gives the default, so different screens may read a different value while the
        // key is unset.
        return getInt(context, "backup_reminder", def);
    }

    public static void setBackupReminder(Context context, int which) {
        putInt(context, "backup_reminder", which);
    }

    public static long getLastBackupTipTime(Context context) {
        return getLong(context, "backup_tip_time");
    }

    public static void saveBackupTipTime(Context context) {
        putLong(context, "backup_tip_time", System.currentTimeMillis());
    }

    public static String getGoogleDriveAccountName(Context context) {
        return getString(context, "google_drive_account");
    }

    public static void setDriveAccountName(Context context, String name) {
        putString(context, "google_drive_account", name);
    }

    /** Dropbox server "http://host:port" (a stand-in for tests); "" = the real Dropbox hosts. */
    public static String getDropboxServer(Context context) {
        return getString(context, "dropbox_server");
    }

    /** Drive API root URL "http://host:port/" (a stand-in for tests); "" = the real Drive root URL. */
    public static String getGoogleDriveServer(Context context) {
        return getString(context, "google_drive_server");
    }

    public static int getGoogleDriveTipState(Context context) {
        return getInt(context, "google_drive_tip", 0);
    }

    public static void setGoogleDriveTipState(Context context, int state) {
        putInt(context, "google_drive_tip", state);
    }

    /** true until the permission has been asked once. */
    public static boolean isStoragePermissionAsked(Context context) {
        // Defaults to true. The setter stores its argument as given, so callers write false once
        // the request has been made; the account permission pair works the same way.
        return getBoolean(context, "storage_permission_first", true);
    }

    public static void setStoragePermissionAsked(Context context, boolean first) {
        putBoolean(context, "storage_permission_first", first);
    }

    public static boolean isAccountPermissionAsked(Context context) {
        return getBoolean(context, "account_permission_first", true);
    }

    public static void setAccountPermissionAsked(Context context, boolean first) {
        putBoolean(context, "account_permission_first", first);
    }

    // ---------------------------------------------------------------- pets

    public static String getPetConfig(Context context) {
        return getString(context, "pet_config");
    }

    public static int getLastPetVersion(Context context) {
        // Unset reads as 0, so on first use any saved version compares as newer.
        return getInt(context, "pet_version", 0);
    }

    public static void setPetVersion(Context context, int version) {
        putInt(context, "pet_version", version);
    }

    public static String getUnlockedPets(Context context) {
        return getString(context, "unlocked_pets");
    }

    public static void setUnlockedPets(Context context, String json) {
        putString(context, "unlocked_pets", json);
    }

    public static String getSavedPetIds(Context context) {
        return getString(context, "saved_pet_ids");
    }

    public static void setSavedPetIds(Context context, String json) {
        putString(context, "saved_pet_ids", json);
    }

    public static boolean isPetChosen(Context context) {
        return getBoolean(context, "pet_chosen", false);
    }

    public static void markPetChosen(Context context) {
        // A one-way flag: nothing in this class sets it back to false.
        putBoolean(context, "pet_chosen", true);
    }

    // ---------------------------------------------------------------- tips, help, versions

    public static boolean isTipVisible(Context context) {
        // Stored under the key "injection_tip" and shown by default.
        return getBoolean(context, "injection_tip", true);
    }

    public static void setTipVisible(Context context, boolean visible) {
        putBoolean(context, "injection_tip", visible);
    }

    public static boolean isAdvancedTipVisible(Context context) {
        return getBoolean(context, "advanced_tip", true);
    }

    public static void setAdvancedTipVisible(Context context, boolean visible) {
        putBoolean(context, "advanced_tip", visible);
    }

    public static boolean shouldShowEditTip(Context context) {
        return getBoolean(context, "edit_tip", true);
    }

    public static void setEditTipShown(Context context, boolean show) {
        // Stores its argument as given, so passing false hides the edit tip for good.
        putBoolean(context, "edit_tip", show);
    }

    public static void setEditInProgress(Context context, boolean editing) {
        putBoolean(context, "edit_in_progress", editing);
    }

    public static int getVideoHelpState(Context context) {
        return getInt(context, "video_help", 0);
    }

    public static void setVideoHelpState(Context context, int state) {
        putInt(context, "video_help", state);
    }

    public static int getHelpVersion(Context context) {
        return getInt(context, "help_version", 0);
    }

    public static void setHelpVersion(Context context, int version) {
        putInt(context, "help_version", version);
    }

    /** -1 unset, 0 started with a period date, 1 without. */
    public static int getNewUserType(Context context) {
        // Unset reads as -1 until onboarding saves 0 or 1.
        return getInt(context, "new_user_type", -1);
    }

    public static void setNewUserType(Context context, int type) {
        putInt(context, "new_user_type", type);
    }

    public static int getLaunchCount(Context context) {
        // Unset reads as 0; the caller increments it and saves it back with setLaunchCount.
        return getInt(context, "launch_count", 0);
    }

    public static void setLaunchCount(Context context, int count) {
        putInt(context, "launch_count", count);
    }

    /** Installed versions as "v1#v2#...". */
    public static String getLastVersion(Context context) {
        return getString(context, "version_history");
    }

    public static void setLastVersion(Context context, String versions) {
        // Overwrites the whole string, so callers append the new version to what getLastVersion
        // returned.
        putString(context, "version_history", versions);
    }

    public static String getAppGeneration(Context context) {
        // Reads the same "version_history" key as getLastVersion.
        return getLastVersion(context);
    }

    public static void saveServerResponse(Context context, String response) {
        // Each call overwrites the previous value, so only the latest response is kept.
        putString(context, "server_response", response);
    }
}
