package com.dralavia.periodcalendar.util;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;

/**
 * Loads the current user's periods into AppSettings off the main thread, for screens that can be
 * opened before the home screen has loaded them (from a notification or after the process was
 * restarted).
 */
public class DataLoader {
    private static DataLoader instance;
    private volatile boolean loaded = false;

    public interface LoadListener {
        /** Called on the loading thread. */
        void onLoaded();
    }

    private DataLoader() {
    }

    public static synchronized DataLoader getInstance() {
        if (instance == null) {
            instance = new DataLoader();
        }
        return instance;
    }

    /** True while nothing is loaded: no period in memory and no load done in this process. */
    public boolean needsLoad(Context context) {
        return !loaded && (AppSettings.periods == null || AppSettings.periods.size() == 0)
                && AppSettings.getUserId(context) != -1;
    }

    public void load(final Context context, final LoadListener listener) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppSettings.loadPeriods(appContext);
                    loaded = true;
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(appContext, "DataLoader", 0, e, "");
                    e.printStackTrace();
                }
                listener.onLoaded();
            }
        }).start();
    }
}
