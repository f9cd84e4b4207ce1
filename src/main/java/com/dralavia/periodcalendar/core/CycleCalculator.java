package com.dralavia.periodcalendar.core;

import android.content.Context;

import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.RepeatRecord;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Date and cycle arithmetic of the app. Days are the local-time starts of days in epoch
 * milliseconds. The one instance is AppSettings.DateUtils.
 *
 * Period conventions (model.Period): menses_length is the number of bleeding days minus one
 * (negative while the end is not confirmed), period_length is the cycle length in days.
 * AppSettings.periods holds the current user's periods, newest first.
 */
public class CycleCalculator {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    // the locale-independent day key stored in the database (temp1 "date_str")
    private static final String KEY_PATTERN = "yyyy-MM-dd";

    // ---------------------------------------------------------------- day arithmetic

    public long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Day start of the given date; month is 0-based as in Calendar. */
    public long toMillis(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 0, 0, 0);
        return c.getTimeInMillis();
    }

    public long getToday() {
        return startOfDay(System.currentTimeMillis());
    }

    /** Day start of time moved by days calendar days (local time, so DST-safe). */
    public long addDays(long time, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(time));
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    /** Calendar days from start to end: positive when end is later. */
    public int daysBetween(long start, long end) {
        return (int) Math.round((startOfDay(end) - startOfDay(start)) / (double) DAY);
    }

    /** -1, 0 or 1 as the day of first is before, equal to or after the day of second. */
    public int compareDate(long first, long second) {
        long a = startOfDay(first);
        long b = startOfDay(second);
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    // ---------------------------------------------------------------- months, years, weeks

    private long monthStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(time));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private long moveMonths(long time, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(monthStart(time));
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    private long moveYears(long time, int years) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(time));
        c.add(Calendar.YEAR, years);
        return c.getTimeInMillis();
    }

    /** First day of the following month. */
    public long nextMonth(long time) {
        return moveMonths(time, 1);
    }

    /** First day of the previous month. */
    public long prevMonth(long time) {
        return moveMonths(time, -1);
    }

    public int getDaysInMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** First day of the month of time: the last month of a 12-month chart range. */
    public long getMonthOf(long time) {
        return monthStart(time);
    }

    /** First day of the 12-month chart range that ends with the month of time. */
    public long getFirstCalendarDay(long time) {
        return moveMonths(time, -11);
    }

    /** Last day of the month of time. */
    public long getLastDayOfMonth(long time) {
        return addDays(moveMonths(time, 1), -1);
    }

    /** 1 January of the year of time. */
    public long getCycleStartDate(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(time));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    /** 31 December of the year of time. */
    public long getCycleEndDate(long time) {
        return addDays(moveYears(getCycleStartDate(time), 1), -1);
    }

    public long previousYear(long time) {
        return moveYears(time, -1);
    }

    public long nextYear(long time) {
        return moveYears(time, 1);
    }

    /** First day of the week holding time, by the week-start setting (0 Sunday, 1 Monday, 6 Saturday). */
    public long getWeekStart(long time, Context context) {
        int first = AppSettings.getWeekStart(context) + 1; // Calendar.SUNDAY == 1
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(time));
        int back = (c.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        return addDays(time, -back);
    }

    /** X value of a day on the time charts. */
    public double toChartX(long time) {
        return startOfDay(time);
    }

    // ---------------------------------------------------------------- formatting

    /** Canonical day key, independent of locale and settings; parseDate reads it back. */
    public String formatDate(long time) {
        return new SimpleDateFormat(KEY_PATTERN, Locale.US).format(new Date(time));
    }

    public long parseDate(String key) {
        try {
            return startOfDay(new SimpleDateFormat(KEY_PATTERN, Locale.US).parse(key).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** A date for display, in the pattern of the date-format setting (CalendarSettingActivity). */
    public String formatDate(Context context, long time, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (AppSettings.needsEnglishLocale(locale)) {
            locale = Locale.ENGLISH;
        }
        String lang = locale.getLanguage().toLowerCase();
        DateFormat format;
        switch (AppSettings.getDateFormat(context)) {
            case 0:
                format = new SimpleDateFormat("dd/MM/yyyy", locale);
                break;
            case 1:
                format = new SimpleDateFormat("MM/dd/yyyy", locale);
                break;
            case 2:
                format = new SimpleDateFormat("yyyy/MM/dd", locale);
                break;
            case 3:
                format = new SimpleDateFormat("dd MM yyyy", locale);
                break;
            case 4:
                format = new SimpleDateFormat("yyyy MM dd", locale);
                break;
            case 5:
                format = new SimpleDateFormat("yyyy-MM-dd", locale);
                break;
            case 6:
                format = new SimpleDateFormat(lang.equals("zh") ? "MM月dd日, yyyy" : "MMM d, yyyy", locale);
                break;
            case 7:
                format = new SimpleDateFormat(lang.equals("zh") ? "dd日MM月, yyyy"
                        : lang.equals("de") ? "d. MMM yyyy" : "d MMM, yyyy", locale);
                break;
            case 8:
                format = new SimpleDateFormat(lang.equals("zh") ? "yyyy年MM月dd日" : "yyyy MMM d", locale);
                break;
            default:
                // 9: system default
                format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                break;
        }
        return format.format(new Date(time));
    }

    /** Weekday name and the date. */
    public String formatFullDate(Context context, long time, Locale locale) {
        return formatWeekday(context, time, locale) + ", " + formatDate(context, time, locale);
    }

    /** The date and the time of day, e.g. for backup files. */
    public String formatDateTime(Context context, long time, Locale locale) {
        return formatDate(context, time, locale) + " " + formatTime(context, time);
    }

    public String formatWeekday(Context context, long time, Locale locale) {
        return new SimpleDateFormat("EEEE", locale == null ? Locale.getDefault() : locale).format(new Date(time));
    }

    /** Month title of a calendar page. */
    public String formatMonth(Context context, long time, Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String pattern = locale.getLanguage().toLowerCase().equals("zh")
                || locale.getLanguage().toLowerCase().equals("ja") ? "yyyy年M月" : "MMMM yyyy";
        return new SimpleDateFormat(pattern, locale).format(new Date(time));
    }

    /** A day count written with the locale's digits. */
    public String formatDayUnit(int days, Locale locale) {
        return NumberFormat.getInstance(locale == null ? Locale.getDefault() : locale).format(days);
    }

    /** An ordinal number: "5º" in Spanish, Italian and Portuguese, else number and suffix. */
    public String getOrdinal(int number, Locale locale) {
        String lang = locale == null ? "" : locale.getLanguage().toLowerCase();
        if (lang.equals("es") || lang.equals("it") || lang.equals("pt")) {
            return number + "º";
        }
        if (lang.equals("zh")) {
            return getOrdinalSuffix(number, locale) + number;
        }
        return number + getOrdinalSuffix(number, locale);
    }

    /** The ordinal mark of a number: st/nd/rd/th in English, 第 in Chinese, else empty. */
    public String getOrdinalSuffix(int number, Locale locale) {
        String lang = locale == null ? "" : locale.getLanguage().toLowerCase();
        if (lang.equals("zh")) {
            return "第";
        }
        if (!lang.equals("en")) {
            return "";
        }
        int n = Math.abs(number) % 100;
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    private String formatTime(Context context, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return formatTime(context, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** A time of day in the phone's 12/24-hour style. */
    public static String formatTime(Context context, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        String pattern = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
    }

    // ---------------------------------------------------------------- symptom and mood names

    public LinkedHashMap<Integer, String> getMoodMap(Context context, String renameJson) {
        if (renameJson == null || renameJson.equals("")) {
            renameJson = AppSettings.getMoodRenameJson(context);
        }
        return buildNameMap(context, new MoodIconProvider(context).getIcons(), renameJson, "mood_rename_list");
    }

    public LinkedHashMap<Integer, String> getSymptomMap(Context context, String renameJson) {
        if (renameJson == null || renameJson.equals("")) {
            renameJson = AppSettings.getSympRenameJson(context);
        }
        return buildNameMap(context, new SymptomIconProvider(context).getIcons(), renameJson, "symp_rename_list");
    }

    /** Id to shown name; user renames ({"list":[{"id":"name"}]}) replace the built-in names. */
    private LinkedHashMap<Integer, String> buildNameMap(Context context, LinkedHashMap<Integer, HashMap<String, Integer>> icons,
                                                        String renameJson, String listKey) {
        LinkedHashMap<Integer, String> names = new LinkedHashMap<>();
        for (Integer id : icons.keySet()) {
            names.put(id, context.getString(icons.get(id).get("name")));
        }
        if (renameJson != null && !renameJson.equals("")) {
            try {
                JSONArray list = new JSONObject(renameJson).optJSONArray(listKey);
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Iterator<String> keys = item.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        int id = Integer.parseInt(key);
                        if (names.containsKey(id)) {
                            names.put(id, item.getString(key));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return names;
    }

    // ---------------------------------------------------------------- lengths

    private ArrayList<PeriodCompat> periods() {
        return AppSettings.periods == null ? new ArrayList<PeriodCompat>() : AppSettings.periods;
    }

    /**
     * Predicted bleeding length, stored form (days - 1): the average of the confirmed periods
     * unless the average is switched off (prediction mode 4), else the setting.
     */
    public int getPeriodLength(Context context) {
        if (AppSettings.getPredictionMode(context) != 4) {
            int sum = 0;
            int count = 0;
            for (PeriodCompat p : periods()) {
                if (!p.isPregnancy() && p.getMenses_length() > 0 && p.getMenses_length() != Integer.MIN_VALUE) {
                    sum += p.getMenses_length();
                    count++;
                }
            }
            if (count > 0) {
                return Math.round(sum / (float) count);
            }
        }
        return AppSettings.getPeriodLength(context);
    }

    /**
     * Predicted cycle length for the period (new PeriodCompat() for the default): the average of
     * the recorded cycles unless the average is switched off (cycle type 4), else the setting.
     * With the ignore switch on, cycles outside 21..35 days are left out of the average.
     */
    public int calcPeriodLength(Context context, PeriodCompat period) {
        ArrayList<PeriodCompat> list = periods();
        if (AppSettings.getCycleType(context) != 4) {
            int sum = 0;
            int count = 0;
            for (int i = 1; i < list.size(); i++) {
                PeriodCompat p = list.get(i);
                if (p.isPregnancy() || list.get(i - 1).isPregnancy()) {
                    continue;
                }
                int length = daysBetween(p.getMenses_start(), list.get(i - 1).getMenses_start());
                if (AppSettings.isPeriodEnabled(context) && (length < 21 || length > 35)) {
                    continue;
                }
                sum += length;
                count++;
            }
            if (count > 0) {
                return Math.round(sum / (float) count);
            }
        }
        return AppSettings.getCycleLength(context, 28);
    }

    /**
     * Days from ovulation to the end of the cycle (luteal length). With the ovulation average on
     * (mode 0: last cycle, mode 1: last three cycles) it comes from positive ovulation tests of
     * the recorded cycles, else from the setting. -1 for a pregnancy.
     */
    public int getOvulationOffset(Context context, DatabaseUtils db, PeriodCompat period) {
        if (period != null && period.isPregnancy()) {
            return -1;
        }
        int mode = AppSettings.getOvulationPredictMode(context);
        if ((mode == 0 || mode == 1) && db != null) {
            int cycles = mode == 0 ? 1 : 3;
            ArrayList<PeriodCompat> list = periods();
            int sum = 0;
            int count = 0;
            for (int i = 1; i < list.size() && i <= cycles; i++) {
                PeriodCompat p = list.get(i);
                long next = list.get(i - 1).getMenses_start();
                if (p.isPregnancy()) {
                    continue;
                }
                long test = 0;
                for (NoteCompat n : db.getNotesByDay(context, startOfDay(p.getMenses_start()), next - 1).values()) {
                    if (n.getOvulationTestResult() > 0) {
                        test = n.getDate();
                    }
                }
                if (test > 0) {
                    sum += daysBetween(test, next);
                    count++;
                }
            }
            if (count > 0) {
                return Math.round(sum / (float) count);
            }
        }
        return AppSettings.getOvulationLength(context);
    }

    /**
     * Fertile window of a cycle as 1-based day numbers: [fertile start, ovulation day, fertile
     * end]. Empty for a pregnancy, a cycle under 21 days or an ovulation inside the bleeding.
     */
    public ArrayList<Integer> getFertileDays(Context context, PeriodCompat period) {
        ArrayList<Integer> days = new ArrayList<>();
        int offset = getOvulationOffset(context, AppSettings.backupRepository, period);
        int length = period.getPeriod_length();
        int menses = Math.abs(period.getSafeMensesLength(true));
        int sub = length - offset;
        if (offset < 0 || length < 21 || sub < menses + 1) {
            return days;
        }
        days.add(sub >= menses + 1 + 5 ? sub - 5 + 1 : menses + 1 + 1);
        days.add(sub + 1);
        days.add(sub + 1 + 1);
        return days;
    }

    // ---------------------------------------------------------------- period lookup

    /** The recorded period whose start is nearest to the day, or null. */
    public PeriodCompat findPeriod(Context context, long time) {
        PeriodCompat found = null;
        int best = Integer.MAX_VALUE;
        for (PeriodCompat p : periods()) {
            int gap = Math.abs(daysBetween(p.getMenses_start(), time));
            if (gap < best) {
                best = gap;
                found = p;
            }
        }
        return found;
    }

    /** A predicted period after the newest one, k cycles on. */
    private PeriodCompat predicted(Context context, PeriodCompat newest, long start) {
        return new PeriodCompat(start, -getPeriodLength(context), cycleOf(context, newest), newest.getUid(), false);
    }

    private int cycleOf(Context context, PeriodCompat p) {
        return p.getPeriod_length() > 0 ? p.getPeriod_length() : calcPeriodLength(context, p);
    }

    /**
     * The latest period starting on or before the day, predicted periods included; the oldest
     * period when the day is before all of them; null without periods.
     */
    public PeriodCompat findPeriodBefore(Context context, long time) {
        ArrayList<PeriodCompat> list = periods();
        if (list.size() == 0) {
            return null;
        }
        long day = startOfDay(time);
        PeriodCompat newest = list.get(0);
        if (startOfDay(newest.getMenses_start()) <= day) {
            int cycle = cycleOf(context, newest);
            if (newest.isPregnancy() || cycle <= 0) {
                return newest;
            }
            int k = daysBetween(newest.getMenses_start(), day) / cycle;
            return k == 0 ? newest : predicted(context, newest, addDays(newest.getMenses_start(), k * cycle));
        }
        for (PeriodCompat p : list) {
            if (startOfDay(p.getMenses_start()) <= day) {
                return p;
            }
        }
        return list.get(list.size() - 1);
    }

    /** The first period starting after the day: a recorded one, else the predicted one. */
    public PeriodCompat findPeriodAfter(Context context, long time) {
        ArrayList<PeriodCompat> list = periods();
        if (list.size() == 0) {
            return null;
        }
        long day = startOfDay(time);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (startOfDay(list.get(i).getMenses_start()) > day) {
                return list.get(i);
            }
        }
        PeriodCompat newest = list.get(0);
        int cycle = cycleOf(context, newest);
        if (cycle <= 0) {
            return null;
        }
        int k = daysBetween(newest.getMenses_start(), day) / cycle + 1;
        return predicted(context, newest, addDays(newest.getMenses_start(), k * cycle));
    }

    /** Last bleeding day of the recorded period starting on the given day (the day itself if none). */
    public long getPeriodEnd(long start) {
        for (PeriodCompat p : periods()) {
            if (startOfDay(p.getMenses_start()) == startOfDay(start)) {
                return addDays(start, Math.abs(p.getSafeMensesLength(true)));
            }
        }
        return startOfDay(start);
    }

    /** Recorded periods that overlap the days start..end, newest first. */
    public ArrayList<PeriodCompat> getPeriods(Context context, long start, long end) {
        ArrayList<PeriodCompat> result = new ArrayList<>();
        for (PeriodCompat p : periods()) {
            long from = startOfDay(p.getMenses_start());
            long to = Math.max(addDays(from, Math.abs(p.getSafeMensesLength(true))), addDays(from, p.getPeriod_length() - 1));
            if (from <= end && to >= startOfDay(start)) {
                result.add(p);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- writes

    /** Reloads AppSettings.periods and the notification cache after a write. */
    private boolean afterWrite(Context context, boolean ok) {
        if (ok) {
            AppSettings.loadPeriods(context);
            PeriodCacheManager.getInstance().refreshCache(context, true);
        }
        return ok;
    }

    /** Sets the cycle length of the period before the day: the gap to the day, or the prediction. */
    private void relinkPrevious(Context context, DatabaseUtils db, long start, Long nextStart) {
        for (PeriodCompat p : periods()) {
            if (startOfDay(p.getMenses_start()) < startOfDay(start)) {
                int length = nextStart != null ? daysBetween(p.getMenses_start(), nextStart) : calcPeriodLength(context, p);
                if (!(nextStart == null && p.isPregnancy()) && length != p.getPeriod_length()) {
                    p.setPeriod_length(length);
                    db.updatePeriod(context, p);
                }
                return;
            }
        }
    }

    /**
     * Stores a new period. A period with no lengths gets the predicted bleeding length (as not
     * yet confirmed) and its cycle length from the next period or the prediction; the period
     * before it gets the gap as its cycle length.
     */
    public boolean insertPeriod(Context context, DatabaseUtils db, PeriodCompat period) {
        period.setMenses_start(startOfDay(period.getMenses_start()));
        period.setUid(AppSettings.getUserId(context));
        if (period.getRecordTime() == 0) {
            period.setCreateDate(System.currentTimeMillis());
        }
        if (period.getMenses_length() == 0) {
            period.setMenses_length(-getPeriodLength(context));
        }
        PeriodCompat next = null;
        for (PeriodCompat p : periods()) {
            if (startOfDay(p.getMenses_start()) > period.getMenses_start()) {
                next = p;
            }
        }
        if (period.getPeriod_length() == 0) {
            period.setPeriod_length(next != null ? daysBetween(period.getMenses_start(), next.getMenses_start())
                    : calcPeriodLength(context, period));
        }
        boolean ok = db.insertPeriod(context, period);
        if (ok) {
            relinkPrevious(context, db, period.getMenses_start(), period.getMenses_start());
        }
        return afterWrite(context, ok);
    }

    /** Writes a changed period over its row. */
    public boolean savePeriod(Context context, PeriodCompat period) {
        return afterWrite(context, AppSettings.backupRepository.updatePeriod(context, period));
    }

    /** Deletes a period; the period before it gets its cycle length from the next one or the prediction. */
    public boolean removePeriod(Context context, DatabaseUtils db, PeriodCompat period) {
        if (period == null) {
            return false;
        }
        long start = period.getMenses_start();
        boolean ok = db.deletePeriod(context, start);
        if (ok) {
            Long next = null;
            for (PeriodCompat p : periods()) {
                if (startOfDay(p.getMenses_start()) > startOfDay(start)) {
                    next = p.getMenses_start();
                }
            }
            AppSettings.loadPeriods(context);
            relinkPrevious(context, db, start, next);
        }
        return afterWrite(context, ok);
    }

    /** Deletes the period starting on the given day (the id of a period is its start). */
    public boolean deletePeriodById(Context context, DatabaseUtils db, long start) {
        for (PeriodCompat p : periods()) {
            if (startOfDay(p.getMenses_start()) == startOfDay(start)) {
                return removePeriod(context, db, p);
            }
        }
        return false;
    }

    /** Stores again a period that started on the given day. */
    public boolean restorePeriodById(Context context, DatabaseUtils db, long start) {
        PeriodCompat p = new PeriodCompat();
        p.setMenses_start(start);
        return insertPeriod(context, db, p);
    }

    /** Confirms the day as the last bleeding day of the period before it. */
    public boolean saveDate(Context context, DatabaseUtils db, long day) {
        PeriodCompat period = null;
        for (PeriodCompat p : periods()) {
            if (startOfDay(p.getMenses_start()) <= startOfDay(day)) {
                period = p;
                break;
            }
        }
        if (period == null) {
            return false;
        }
        period.setMenses_length(daysBetween(period.getMenses_start(), day));
        return afterWrite(context, db.updatePeriod(context, period));
    }

    /** Takes back a confirmed last bleeding day: the period returns to the predicted length. */
    public boolean removePeriodEnd(Context context, DatabaseUtils db, long day) {
        for (PeriodCompat p : periods()) {
            if (startOfDay(p.getMenses_start()) <= startOfDay(day)) {
                if (p.getMenses_length() < 0) {
                    return false;
                }
                // The end taken back no longer counts in the average of recorded lengths.
                p.setMenses_length(0);
                p.setMenses_length(-getPeriodLength(context));
                return afterWrite(context, db.updatePeriod(context, p));
            }
        }
        return false;
    }

    /**
     * Moves a period whose start lies outside the valid range (1980..2050) onto the day of its
     * date key, or deletes it when the key is missing too.
     */
    public void fixPeriod(Context context, DatabaseUtils db, PeriodCompat period) {
        long day = parseDate(formatDate(period.getMenses_start()));
        if (day >= 315550800000L && day <= 2524626000000L) {
            period.setMenses_start(day);
            db.updatePeriod(context, period);
        } else {
            db.deletePeriod(context, period.getStartTime());
        }
    }

    /** Inserts a day's note the first time and updates it afterwards. */
    public boolean saveNote(Context context, DatabaseUtils db, NoteCompat note) {
        if (note.getId() <= 0) {
            return db.insertNote(context, note);
        }
        return db.updateNote(context, note);
    }

    /** Makes sure the default user (uid 0) exists. */
    public boolean createDefaultUser(Context context, DatabaseUtils db) {
        if (db.getUser(context, 0) != null) {
            return true;
        }
        return db.insertUser(context, new UserCompat(0, "", "", "", "", "", "", "{\"pwdType\":0}"));
    }

    // ---------------------------------------------------------------- days of the calendar

    /** Everything a screen shows for one day. */
    public Cell getCell(Context context, DatabaseUtils db, long time) {
        long day = startOfDay(time);
        return getCell(context, db.findNoteByDate(context, day, false), day);
    }

    /**
     * The same from a note already read (one query serves a range of days); a null note or a
     * note of another day stands for a day without one.
     */
    public Cell getCell(Context context, NoteCompat note, long time) {
        long day = startOfDay(time);
        if (note == null || startOfDay(note.getDate()) != day) {
            note = new NoteCompat(-1, AppSettings.getUserId(context), day, false, "", "", 0, 0, "", "", "");
        }
        PeriodCompat period = null;
        for (PeriodCompat p : periods()) {
            if (startOfDay(p.getMenses_start()) <= day) {
                period = p;
                break;
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        Cell cell = new Cell(c.get(Calendar.DAY_OF_MONTH), note, period);

        PeriodCompat cycle = findPeriodBefore(context, day);
        if (cycle == null || startOfDay(cycle.getMenses_start()) > day) {
            return cell;
        }
        boolean predicted = period == null || startOfDay(cycle.getMenses_start()) != startOfDay(period.getMenses_start());
        int index = daysBetween(cycle.getMenses_start(), day);
        int menses = Math.abs(cycle.getSafeMensesLength(true));
        if (cycle.isPregnancy()) {
            cell.setPregnancy(index < cycle.getPeriod_length());
            return cell;
        }
        if (index <= menses) {
            cell.setMensesDay(true);
            cell.setMensesStart(index == 0);
            cell.setMensesEnd(!predicted && index == menses && cycle.getMenses_length() > 0);
            cell.setPrediction(predicted);
            cell.setPregnancy_chance(0);
            return cell;
        }
        ArrayList<Integer> fertile = getFertileDays(context, cycle);
        if (fertile.size() == 3) {
            int dayNo = index + 1;
            cell.setOvulation(dayNo == fertile.get(1));
            cell.setFertile(dayNo >= fertile.get(0) && dayNo <= fertile.get(2));
            if (cell.isFertile()) {
                cell.setPregnancy_chance(2);
            } else if (dayNo >= fertile.get(0) - 2 && dayNo <= fertile.get(2) + 2) {
                cell.setPregnancy_chance(1);
            } else {
                cell.setPregnancy_chance(0);
            }
        } else {
            cell.setPregnancy_chance(0);
        }
        return cell;
    }

    /** The last n intercourse days up to the day, newest first. */
    public ArrayList<RepeatRecord> getRecentDates(Context context, long time, int n) {
        ArrayList<RepeatRecord> records = new ArrayList<>();
        ArrayList<NoteCompat> notes = new ArrayList<>(AppSettings.backupRepository.getNotesByDay(context, 0, addDays(time, 1) - 1).values());
        for (int i = notes.size() - 1; i >= 0 && records.size() < n; i--) {
            NoteCompat note = notes.get(i);
            if (note.isIntimate()) {
                RepeatRecord r = new RepeatRecord();
                r.setTimestamp(startOfDay(note.getDate()));
                r.setRepeatCount(Math.max(1, note.getIntimateCount()));
                r.setDone(true);
                records.add(r);
            }
        }
        return records;
    }

    // ---------------------------------------------------------------- chart data

    /** Notes with a temperature between the days, keyed by day start. */
    public HashMap<Long, NoteCompat> getNotesWithTemp(Context context, DatabaseUtils db, long start, long end) {
        HashMap<Long, NoteCompat> map = new HashMap<>();
        for (NoteCompat n : db.getNotesByDay(context, startOfDay(start), addDays(end, 1) - 1).values()) {
            if (n.getTemperature() > 0) {
                map.put(startOfDay(n.getDate()), n);
            }
        }
        return map;
    }

    private HashMap<Double, Double> series(Context context, DatabaseUtils db, long start, long end, boolean weight, long weekStart) {
        HashMap<Double, Double> map = new HashMap<>();
        for (NoteCompat n : db.getNotesByDay(context, startOfDay(start), addDays(end, 1) - 1).values()) {
            double value = weight ? n.getWeight() : n.getTemperature();
            if (value > 0) {
                double x = weekStart > 0 ? daysBetween(weekStart, n.getDate()) + 1 : toChartX(n.getDate());
                map.put(x, value);
            }
        }
        return map;
    }

    /** Temperatures of the 12-month range ending with the month of time, x = day. */
    public HashMap<Double, Double> getTempByCycle(Context context, DatabaseUtils db, long time) {
        return series(context, db, getFirstCalendarDay(time), getLastDayOfMonth(getMonthOf(time)), false, 0);
    }

    /** Temperatures of the calendar year of time, x = day. */
    public HashMap<Double, Double> getTempByYear(Context context, DatabaseUtils db, long time) {
        return series(context, db, getCycleStartDate(time), getCycleEndDate(time), false, 0);
    }

    /** Temperatures of the week of time, x = 1..7. */
    public HashMap<Double, Double> getTempByWeek(Context context, DatabaseUtils db, long time) {
        long start = getWeekStart(time, context);
        return series(context, db, start, addDays(start, 6), false, start);
    }

    public HashMap<Double, Double> getWeightByCycle(Context context, DatabaseUtils db, long time) {
        return series(context, db, getFirstCalendarDay(time), getLastDayOfMonth(getMonthOf(time)), true, 0);
    }

    public HashMap<Double, Double> getWeightByYear(Context context, DatabaseUtils db, long time) {
        return series(context, db, getCycleStartDate(time), getCycleEndDate(time), true, 0);
    }

    public HashMap<Double, Double> getWeightByWeek(Context context, DatabaseUtils db, long time) {
        long start = getWeekStart(time, context);
        return series(context, db, start, addDays(start, 6), true, start);
    }
}
