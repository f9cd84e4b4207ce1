package com.dralavia.periodcalendar.appdata;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.dralavia.periodcalendar.service.WidgetService;

/**
 * Hands fresh period data to the home-screen widgets: PeriodCacheManager calls refresh after it
 * has saved the cache, and WidgetService then redraws every widget from that cache.
 */
public class AppDataManager {
    private static final int WIDGET_JOB_ID = 1001;
    private static AppDataManager instance;

    public static synchronized AppDataManager getInstance() {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    public void refresh(Context context) {
        try {
            JobIntentService.enqueueWork(context, WidgetService.class, WIDGET_JOB_ID, new Intent());
        } catch (Exception e) {
            // Widgets are redrawn on the next refresh; the cache itself is already saved.
            e.printStackTrace();
        }
    }
}
