/*
 * Sends screen views and events to Google Analytics through one lazily created instance, and can
 * switch all sending off after an analytics failure. Every send method first asks
 * isTrackingDisabled, which reads the persisted error flag once into the static errorState and
 * answers from that cache afterwards. setGaError writes the flag with a timestamp, and isGaError
 * clears it once it is more than 30 days old. Each send picks a tracker built from the shared
 * GoogleAnalytics object and catches any Exception or Error from the tracker work, printing it
 * instead of throwing.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashLogger;

public class AnalyticsTracker {
    // -1 未读取, 0 跟踪禁用, 1 跟踪启用
    private static int errorState = -1;
    /**
     * Created by getInstance on first call and then reused; the send methods reach the cached
     * trackers through it.
     */
    private static AnalyticsTracker instance;
    /**
     * Shared by every tracker getter and set once by getAnalytics.
     */
    private GoogleAnalytics analytics;
    /**
     * Each cached tracker is built by its getter on first use and reused for every later hit; the
     * Ua1 and Ua6 senders keep no such field.
     */
    private Tracker trackerUa4;
    private Tracker trackerUa8;
    private Tracker trackerUa10;
    private Tracker trackerUa11;

    /**
     * Synchronized so two threads calling at once cannot create two instances; the result is never
     * null.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }

        return instance;
    }

    private AnalyticsTracker() {
    }

    /**
     * Uses the application context so the cached object does not keep an Activity passed by a
     * caller reachable.
     */
    private GoogleAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
        }

        return analytics;
    }

    /**
     * Expires the flag before reading it: if more than 30 days (30*24*60*60*1000 = 2,592,000,000
     * ms) have passed since last_ga_error_time, the flag is rewritten as false. With no time
     * stored, the default 0 always exceeds that window, so a fresh install gets false. The
     * timestamp is not touched here, so each later call past the window rewrites false again.
     */
    public boolean isGaError(Context context) {
        long lastErrorTime = AppSettings.getPreferences(context).getLong("last_ga_error_time", 0L);
        long now = System.currentTimeMillis();
        // 每30天重置状态
        if (now - lastErrorTime > 30 * 24 * 60 * 60 * 1000L) {
            AppSettings.getPreferences(context).edit().putBoolean("is_ga_error", false).commit();
            return false;
        }
        return AppSettings.getPreferences(context).getBoolean("is_ga_error", false);
    }

    /**
     * Only true changes the in-memory state, turning tracking off at once; either value is
     * committed synchronously with the current time, which restarts the 30-day window that
     * isGaError checks.
     */
    public void setGaError(Context context, boolean value) {
        if (value) {
            errorState = 0;
        }
        SharedPreferences.Editor editor = AppSettings.getPreferences(context).edit();
        editor.putBoolean("is_ga_error", value);
        editor.putLong("last_ga_error_time", System.currentTimeMillis());
        editor.commit();
    }

    // 判断 GA 跟踪是否被禁用
    public boolean isTrackingDisabled(Context context) {
        // Preferences are read only while the state is -1; after that the static value answers,
        // and only setGaError(true) changes it, so neither a false write nor the 30-day expiry is
        // seen.
        if (errorState == -1) {
            // 读取保存的状态
            boolean isGaError = isGaError(context);
            if (isGaError) {
                errorState = 0;
            } else {
                errorState = 1;
            }
        }
        return errorState == 0;
    }

    /**
     * The screen name is set on the tracker itself, so it stays attached to later hits from the
     * same -8 tracker.
     */
    public void sendScreenView(Context context, String string) {
        AnalyticsTracker analyticsTracker = getInstance();
        if (!isTrackingDisabled(context) && analyticsTracker != null) {
            try {
                Tracker tracker = analyticsTracker.getTrackerUa8(context);
                tracker.setScreenName(string);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public void sendEvent(Context context, String category, String action, String label,
                          Long longValue) {
        AnalyticsTracker analyticsTracker = getInstance();
        if (!isTrackingDisabled(context) && analyticsTracker != null) {
            try {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(action);
                builder.setLabel(label);
                Tracker tracker = analyticsTracker.getTrackerUa8(context);
                tracker.send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the throwable to CrashLogger and prints anything that fails there instead of throwing,
     * so callers can use it inside their own catch blocks.
     */
    public void logError(Context context, String where, int code, Throwable throwable,
                         String v) {
        try {
            CrashLogger.getInstance().saveException(context, throwable, false);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as sendScreenView, but on the -4 tracker, which sends only a sample of its hits.
     */
    public void sendScreenViewUa4(Context context, String string) {
        AnalyticsTracker analyticsTracker = getInstance();
        if (!isTrackingDisabled(context) && analyticsTracker != null) {
            try {
                Tracker tracker = analyticsTracker.getTrackerUa4(context);
                tracker.setScreenName(string);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tracker depends on SessionState: while isCalendarVisible is true the event goes to the
     * -11 tracker, otherwise to the sampled -10 tracker.
     */
    public void sendEventByRegion(Context context, String category, String action, String label,
                                  Long longValue) {
        AnalyticsTracker analyticsTracker = getInstance();
        if (!isTrackingDisabled(context) && analyticsTracker != null) {
            try {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(action);
                builder.setLabel(label);
                Tracker tracker;
                if (SessionState.getInstance().isCalendarVisible) {
                    tracker = analyticsTracker.getTrackerUa11(context);
                } else {
                    tracker = analyticsTracker.getTrackerUa10(context);
                }
                tracker.send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public void sendEventUa11(Context context, String category, String action, String label,
                              Long longValue) {
        AnalyticsTracker analyticsTracker = getInstance();
        if (!isTrackingDisabled(context) && analyticsTracker != null) {
            try {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(action);
                builder.setLabel(label);
                Tracker tracker = analyticsTracker.getTrackerUa11(context);
                tracker.send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the cached getters, this asks the shared GoogleAnalytics object for a new tracker on
     * every call.
     */
    public void sendEventUa1(Context context, String category, String action, String label,
                             Long longValue) {
        if (!isTrackingDisabled(context)) {
            try {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(action);
                builder.setLabel(label);
                Tracker tracker = getAnalytics(context).newTracker("UA-XXXXXXXX-1");
                tracker.send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as sendEventUa1, with a fresh tracker per call for the -6 ID.
     */
    public void sendEventUa6(Context context, String category, String action, String label,
                             Long longValue) {
        if (!isTrackingDisabled(context)) {
            try {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(action);
                builder.setLabel(label);
                Tracker tracker = getAnalytics(context).newTracker("UA-XXXXXXXX-6");
                tracker.send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    private Tracker getTrackerUa4(Context context) {
        if (trackerUa4 == null) {
            trackerUa4 = getAnalytics(context)
                    .newTracker("UA-XXXXXXXX-4");
            // The sample rate is a percentage, so 5.0 sends about one hit in twenty from this
            // tracker.
            trackerUa4.setSampleRate(5.0);
        }
        return trackerUa4;
    }

    private Tracker getTrackerUa10(Context context) {
        if (trackerUa10 == null) {
            trackerUa10 = getAnalytics(context)
                    .newTracker("UA-XXXXXXXX-10");
            trackerUa10.setSampleRate(5.0);
        }
        return trackerUa10;
    }

    /**
     * No sample rate is set here, so this tracker keeps the library default.
     */
    private Tracker getTrackerUa11(Context context) {
        if (trackerUa11 == null) {
            trackerUa11 = getAnalytics(context)
                    .newTracker("UA-XXXXXXXX-11");
        }
        return trackerUa11;
    }

    private Tracker getTrackerUa8(Context context) {
        if (trackerUa8 == null) {
            trackerUa8 = getAnalytics(context)
                    .newTracker("UA-XXXXXXXX-8");
        }
        return trackerUa8;
    }
}
