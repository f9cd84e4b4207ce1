/*
 * Keeps the stored list of home-screen widget instances current for the period widget, tagging
 * entries it adds with type "P". onUpdate reads the JSON array held by AutoCheckManager and
 * appends an entry for each widget id not already in it. It saves the array back, refreshes
 * AppDataManager and logs the update. The stored array is shared with the other widget providers,
 * so an id already listed under a different type is left as it is. The delete and disable
 * callbacks only log.
 */
package com.dralavia.periodcalendar.view;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.dralavia.periodcalendar.appdata.AppDataManager;
import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class PCWidgetProviderPeriod extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            super.onUpdate(context, appWidgetManager, appWidgetIds);
            AppSettings.loadPeriods(context);
            String currId = AutoCheckManager.getInstance().getWidgetJson( context);
            JSONArray mIdArray;
            // If the stored text is not a JSON array, it is ignored and a new empty array is used.
            if (currId.startsWith("[")) {
                mIdArray = new JSONArray(currId);
            } else {
                mIdArray = new JSONArray();
            }
            for (int i = 0; i < appWidgetIds.length; i++) {
                int widgetId = appWidgetIds[i];
                boolean isExist = false;
                // The match is made on the integer "id" only. A non-object element or a missing
                // "id" throws into the catch below, and the save is skipped.
                for (int j = 0; j < mIdArray.length(); j++) {
                    JSONObject jsonObject = (JSONObject) (mIdArray.get(j));
                    int id = jsonObject.getInt("id");
                    if (id == widgetId) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", widgetId);
                    jsonObject.put("type", "P");
                    mIdArray.put(jsonObject);
                }
            }
            // The whole array, including entries written by the other providers, is saved as one
            // string.
            AutoCheckManager.getInstance().saveWidgetJson(context, mIdArray.toString());
            // WidgetService draws the widgets from the cached cycle data.
            AppDataManager.getInstance().refresh(context);
            AnalyticsTracker.getInstance().sendEventByRegion(context, "widget", "update", "Period", null);
            CrashLogger.getInstance().appendLog(context, "widget - update - P:" + mIdArray.toString());
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "PCWidgetProviderPeriod", 0, e, "");
            e.printStackTrace();
        } catch (Error e) {
            AnalyticsTracker.getInstance().logError(context, "PCWidgetProviderPeriod", 1, e, "");
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        CrashLogger.getInstance().appendLog(context, "Period widget被删除");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        CrashLogger.getInstance().appendLog(context, "Period widget disabled");
    }
}
