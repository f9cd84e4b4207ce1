/*
 * Redraws the app's home-screen widgets in the background. onHandleWork loads user data and
 * refreshes the period cache, then refreshWidgets reads day counts from the cached JSON and passes
 * them to one update method per widget provider. Each update method builds RemoteViews whose tap
 * opens AdActivity, sets text from the counts and settings, then merges its widget ids into the
 * widget JSON kept by AutoCheckManager and writes it to CrashLogger. The cycle-day widget does not
 * use the cached counts; it reads the static AppSettings.periods list as earlier calls left it.
 * Each step has its own catch, so one failing widget kind does not stop the others.
 */
package com.dralavia.periodcalendar.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.PCWidgetProviderAll;
import com.dralavia.periodcalendar.view.PCWidgetProviderCycleday;
import com.dralavia.periodcalendar.view.PCWidgetProviderOvulation;
import com.dralavia.periodcalendar.view.PCWidgetProviderPeriod;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetService extends JobIntentService {
    /**
     * Passed to AnalyticsTracker.logError together with a number from 0 to 6 that differs per
     * catch block, which tells which step failed.
     */
    private final String tag;

    public WidgetService() {
        this.tag = "WidgetService";
    }

    /**
     * Order matters: the cache must be refreshed before refreshWidgets reads it. VerifyError is an
     * Error, not an Exception, so it needs its own catch, logged with code 1.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        Log.e("Widget service", "start.....");
        try {
            PeriodHelper.getInstance().loadUserData(this);
            PeriodCacheManager.getInstance().refreshCache(this, false);
            refreshWidgets(this);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, tag, 0, e, "");
            e.printStackTrace();
        } catch (VerifyError e2) {
            AnalyticsTracker.getInstance().logError(this, tag, 1, e2, "");
            e2.printStackTrace();
        }
    }

    /**
     * Both counts default to -1 when their key is missing. If the cached text is not valid JSON,
     * the exception is logged with code 2 and no widget is updated in that pass.
     */
    public synchronized void refreshWidgets(Context context) {
        try {
            String json = PeriodCacheManager.getInstance().getCachedJson(context);
            JSONObject jsonObject = new JSONObject(json);
            int daysToPeriod = jsonObject.optInt("next_period_days", -1);
            // Cached value below -1: recompute the day count from the stored periods
            if (daysToPeriod < -1) {
                // If loading or date work throws here, daysToPeriod keeps its cached value below
                // -1, which every widget then shows as empty text.
                try {
                    AppSettings.loadPeriods(this);
                    long now = System.currentTimeMillis();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(now);
                    // Only year, month and day go into toMillis, so the time of day does not reach
                    // the date lookups below.
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    long todayDate = AppSettings.DateUtils.toMillis(year, month, day);
                    PeriodCompat currentPeriod = AppSettings.DateUtils.findPeriodAfter(context, todayDate);
                    // When no upcoming period is found, the count falls back to -1 (empty text)
                    // and every widget kind is still updated in this pass.
                    if (currentPeriod == null) {
                        daysToPeriod = -1;
                    }
                    PeriodCompat mNewestPeriod = AppSettings.DateUtils.findPeriodBefore(context, todayDate);
                    if (currentPeriod != null) {
                        // Days from today to the start of the next stored period, e.g. a start
                        // four days ahead gives 4.
                        daysToPeriod = AppSettings.DateUtils.daysBetween(todayDate,
                                currentPeriod.getMenses_start());
                        if (mNewestPeriod != null) {
                            // A count equal to the period length of the newest earlier period is
                            // shown as 0, e.g. 28 against a period length of 28 becomes 0.
                            if (daysToPeriod == mNewestPeriod.getPeriod_length()) {
                                daysToPeriod = 0;
                            }
                        }
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            // The ovulation count is never recomputed, so a missing key simply shows as empty
            // text.
            int ovu = jsonObject.optInt(
                    "next_ovulation_days", -1);

            // Each update method catches its own exceptions, so all four run even if an earlier
            // one fails.
            updateAllWidgets(context, daysToPeriod, ovu);
            updatePeriodWidget(context, daysToPeriod);
            updateOvulationWidget(context, ovu);
            updateCycleDayWidget(context);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, tag, 2, e, "");
            e.printStackTrace();
        }
    }

    /**
     * daysToPeriod and ovu are day counts, and a negative value is shown as empty text. Pregnancy
     * mode or a disabled feature shows "--" instead.
     */
    private void updateAllWidgets(Context context, int daysToPeriod, int ovu) {
        try {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            if (awm == null) {
                awm = AppWidgetManager.getInstance(context);
            }
            // With no placed widgets of this provider the loop is skipped, but the JSON merge
            // below still runs and rewrites the stored list.
            int[] ids = awm
                    .getAppWidgetIds(new ComponentName(context,
                            PCWidgetProviderAll.class));
            for (int widgetId : ids) {
                // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-activity context;
                // every widget gets a tap intent built from request code 0 and no flags.
                Intent it = new Intent(context, AdActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, it, 0);

                RemoteViews views;
                // Right-to-left locales get a mirrored layout, and the ids set below must exist in
                // both layouts.
                if (AppSettings.isRtl(Locale.getDefault()))
                    views = new RemoteViews(context.getPackageName(), R.layout.ldrtl_widget_all);
                else views = new RemoteViews(context.getPackageName(), R.layout.widget_all);

                // RemoteViews.setTextViewTextSize needs API 16, so older devices keep the layout's
                // text size. Swedish and Urdu shrink both unit tips to 10sp.
                if (Build.VERSION.SDK_INT >= 16) {
                    try {
                        String language = Locale
                                .getDefault().getLanguage().toLowerCase();
                        if (language.equals("it") || language.equals("fa")
                                || language.equals("nb")
                                || language.equals("pt")
                                || language.equals("sv")
                                || language.equals("ur")) {
                            views.setTextViewTextSize(R.id.widget_all_unit_tip_bottom, TypedValue.COMPLEX_UNIT_SP, 10);
                        }
                        if (language.equals("ar") || language.equals("sv")
                                || language.equals("ur")) {
                            views.setTextViewTextSize(R.id.widget_all_unit_tip_top, TypedValue.COMPLEX_UNIT_SP, 10);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }

                views.setOnClickPendingIntent(R.id.widget_all_layout,
                        pendingIntent);
                // Pregnancy mode overrides both settings checks and shows "--" in both fields.
                if (AppSettings.isPregnancyMode(context)) {
                    views.setTextViewText(R.id.widget_all_period_countdown, "--");
                    views.setTextViewText(R.id.widget_all_ovulation_countdown, "--");
                } else {
                    String text;
                    if (AppSettings.isPeriodEnabled(context)) {
                        // For example, daysToPeriod = 3 shows "3", and daysToPeriod = -1 shows ""
                        // rather than "--".
                        text = "" + ((daysToPeriod >= 0) ? ("" + daysToPeriod) : "");
                        views.setTextViewText(R.id.widget_all_period_countdown, text);
                    } else {
                        views.setTextViewText(R.id.widget_all_period_countdown, "--");
                    }

                    if (AppSettings.isOvulationShown(context)) {
                        text = "" + ((ovu >= 0) ? ("" + ovu) : "");
                        views.setTextViewText(R.id.widget_all_ovulation_countdown, text);
                    } else {
                        views.setTextViewText(R.id.widget_all_ovulation_countdown, "--");
                    }
                }
                awm.updateAppWidget(widgetId, views);
            }
            // A stored value not starting with "[", such as an empty string, starts a fresh array.
            // Each current id is appended only if no stored object has the same "id", and entries
            // are never removed. For example, stored [{"id":5}] with ids {5, 9} becomes
            // [{"id":5},{"id":9}]. All four update methods write to this one list, so it collects
            // ids of every widget kind. An entry that is not an object with an int "id" throws,
            // and that is logged with code 3 after the views were already updated.
            String widgetIds = AutoCheckManager.getInstance().getWidgetJson(context);
            JSONArray jsonArray;
            if (widgetIds.startsWith("[")) {
                jsonArray = new JSONArray(widgetIds);
            } else {
                jsonArray = new JSONArray();
            }

            for (int id : ids) {
                boolean isHave = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    if (json.getInt("id") == id) {
                        isHave = true;
                        break;
                    }
                }
                if (!isHave) {
                    JSONObject json = new JSONObject();
                    json.put("id", id);
                    jsonArray.put(json);
                }
            }
            AutoCheckManager.getInstance().saveWidgetJson(context, jsonArray.toString());
            // The "P&O" label marks which widget kind wrote this log line; the other methods use
            // "P", "O" and "CD".
            CrashLogger.getInstance().appendLog(context, "widget - result - P&O:" + jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(this, tag, 3, e, "");
        }
    }

    /**
     * Uses the same steps as updateAllWidgets with a single layout and no text-size changes.
     * Pregnancy mode or a disabled period feature shows "--". A negative count shows empty text.
     * Failures are logged with code 4.
     */
    private void updatePeriodWidget(Context context, int daysToPeriod) {
        try {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            if (awm == null) {
                awm = AppWidgetManager.getInstance(context);
            }
            int[] ids = awm
                    .getAppWidgetIds(new ComponentName(context,
                            PCWidgetProviderPeriod.class));
            for (int widgetId : ids) {
                Intent it = new Intent(context, AdActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, it, 0);

                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.widget_period);

                views.setOnClickPendingIntent(R.id.widget_period_layout,
                        pendingIntent);
                if (AppSettings.isPregnancyMode(context)
                        || !AppSettings.isPeriodEnabled(context)) {
                    views.setTextViewText(R.id.widget_period_countdown, "--");
                } else {
                    views.setTextViewText(R.id.widget_period_countdown,
                            "" + ((daysToPeriod >= 0) ? ("" + daysToPeriod) : ""));
                }
                awm.updateAppWidget(widgetId, views);
            }
            // Same id merge as in updateAllWidgets, applied to this provider's ids.
            String widgetIds = AutoCheckManager.getInstance().getWidgetJson(context);
            JSONArray jsonArray;
            if (widgetIds.startsWith("[")) {
                jsonArray = new JSONArray(widgetIds);
            } else {
                jsonArray = new JSONArray();
            }

            for (int id : ids) {
                boolean isHave = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    if (json.getInt("id") == id) {
                        isHave = true;
                        break;
                    }
                }
                if (!isHave) {
                    JSONObject json = new JSONObject();
                    json.put("id", id);
                    jsonArray.put(json);
                }
            }
            AutoCheckManager.getInstance().saveWidgetJson(context, jsonArray.toString());
            CrashLogger.getInstance().appendLog(context, "widget - result - P:" + jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(this, tag, 4, e, "");
        }
    }

    /**
     * Uses the same steps as updatePeriodWidget, but for ovulation. The ovulation setting decides
     * between "--" and the count. Failures are logged with code 5.
     */
    private void updateOvulationWidget(Context context, int ovu) {
        try {
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            if (awm == null) {
                awm = AppWidgetManager.getInstance(context);
            }
            int[] ids = awm
                    .getAppWidgetIds(new ComponentName(context,
                            PCWidgetProviderOvulation.class));
            for (int widgetId : ids) {
                Intent it = new Intent(context, AdActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, it, 0);

                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.widget_ovulation);

                views.setOnClickPendingIntent(R.id.widget_ovulation_layout,
                        pendingIntent);
                if (AppSettings.isPregnancyMode(context)
                        || !AppSettings.isOvulationShown(context)) {
                    views.setTextViewText(R.id.widget_ovulation_countdown, "--");
                } else {
                    views.setTextViewText(R.id.widget_ovulation_countdown,
                            "" + ((ovu >= 0) ? ("" + ovu) : ""));
                }
                awm.updateAppWidget(widgetId, views);
            }
            // Same id merge as in updateAllWidgets, applied to this provider's ids.
            String widgetIds = AutoCheckManager.getInstance().getWidgetJson(context);
            JSONArray jsonArray;
            if (widgetIds.startsWith("[")) {
                jsonArray = new JSONArray(widgetIds);
            } else {
                jsonArray = new JSONArray();
            }

            for (int id : ids) {
                boolean isHave = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    if (json.getInt("id") == id) {
                        isHave = true;
                        break;
                    }
                }
                if (!isHave) {
                    JSONObject json = new JSONObject();
                    json.put("id", id);
                    jsonArray.put(json);
                }
            }
            AutoCheckManager.getInstance().saveWidgetJson(context, jsonArray.toString());
            CrashLogger.getInstance().appendLog(context, "widget - result - O:" + jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(this, tag, 5, e, "");
        }
    }

    /**
     * Takes the first entry in list order whose start is not after now. It uses that entry's
     * pregnancy flag and its day count since the start. A null or empty list, or no match, leaves
     * the day at -1, picks the white layout and shows empty text. Failures are logged with code 6.
     */
    private void updateCycleDayWidget(Context context) {
        try {
            boolean isDuringPeriod = false;
            boolean isPregnancy = false;
            int currentCycleDay = -1;
            if (AppSettings.periods != null && AppSettings.periods.size() > 0) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < AppSettings.periods.size(); i++) {
                    PeriodCompat p = AppSettings.periods.get(i);
                    int daysSinceStart = AppSettings.DateUtils.daysBetween(p.getMenses_start(), now);
                    if (daysSinceStart >= 0) {
                        isPregnancy = p.isPregnancy();
                        // Counts as during the period while the days since the start are at most
                        // the absolute menses length. For example, a start 3 days ago with length
                        // 5 gives the red layout and shows "4".
                        if (daysSinceStart <= Math.abs(p.getSafeMensesLength(true))) {
                            isDuringPeriod = true;
                        }
                        currentCycleDay = daysSinceStart;
                        break;
                    }
                }
            }
            AppWidgetManager awm = AppWidgetManager.getInstance(context);
            if (awm == null) {
                awm = AppWidgetManager.getInstance(context);
            }
            int[] ids = awm
                    .getAppWidgetIds(new ComponentName(context,
                            PCWidgetProviderCycleday.class));
            for (int widgetId : ids) {
                Intent it = new Intent(context, AdActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        0, it, 0);

                RemoteViews views;
                // Pregnancy wins over the period, and the period wins over the plain white layout.
                // A day above 98 displays as 100 or more, so the small variant is used for three
                // digits.
                if (isPregnancy) {
                    if (currentCycleDay > 98) {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.widget_cycle_day_pregnancy_small);
                    } else {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.widget_cycle_day_pregnancy);
                    }
                } else if (isDuringPeriod) {
                    if (currentCycleDay > 98) {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.widget_cycle_day_red_small);
                    } else {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.widget_cycle_day_red);
                    }
                } else {
                    if (currentCycleDay > 98) {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.widget_cycle_day_white_small);
                    } else {
                        views = new RemoteViews(context.getPackageName(),
                                R.layout.widget_cycle_day_white);
                    }
                }

                views.setOnClickPendingIntent(R.id.widget_cycle_day_layout, pendingIntent);
                String dayStr = "";
                // The stored day is zero-based, so 0 to 279 shows 1 to 280; anything outside gives
                // empty text.
                if (currentCycleDay >= 0 && currentCycleDay <= 279) {
                    dayStr = String.valueOf(currentCycleDay + 1);
                }
                views.setTextViewText(R.id.widget_cycle_day,
                        dayStr);
                awm.updateAppWidget(widgetId, views);
            }
            // Same id merge as in updateAllWidgets, applied to the cycle-day provider's ids.
            String widgetIds = AutoCheckManager.getInstance().getWidgetJson(context);
            JSONArray jsonArray;
            if (widgetIds.startsWith("[")) {
                jsonArray = new JSONArray(widgetIds);
            } else {
                jsonArray = new JSONArray();
            }

            for (int id : ids) {
                boolean isHave = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = (JSONObject) jsonArray.get(i);
                    if (json.getInt("id") == id) {
                        isHave = true;
                        break;
                    }
                }
                if (!isHave) {
                    JSONObject json = new JSONObject();
                    json.put("id", id);
                    jsonArray.put(json);
                }
            }
            AutoCheckManager.getInstance().saveWidgetJson(context, jsonArray.toString());
            CrashLogger.getInstance().appendLog(context, "widget - result - CD:" + jsonArray.toString());
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(this, tag, 6, e, "");
        }
    }
}
