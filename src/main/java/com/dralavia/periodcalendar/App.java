/*
 * Starts the application: installs CrashHandler as the default handler for uncaught exceptions,
 * applies the stored language, and sets up crash reporting and vector resources. It then fills the
 * static debug flag and the SessionState fields from preferences and RemoteConfig.
 */
package com.dralavia.periodcalendar;

import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.core.RemoteConfig;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.util.CrashHandler;
import com.dralavia.periodcalendar.util.LanguageUtils;

public class App
        extends MultiDexApplication {

    public static boolean debugMode = false;


    @Override
    public void onCreate() {
        super.onCreate();
        // A failure while installing the handler or setting the language is only printed, and the
        // rest of startup still runs.
        try {
            CrashHandler catchHandler = new CrashHandler(this);
            Thread.setDefaultUncaughtExceptionHandler(catchHandler);

            LanguageUtils.setAppLanguage(this, AppSettings.getLanguageIndex(this));

            new AsyncTask<Integer, Integer, String>() {
                @Override
                protected String doInBackground(Integer... params) {

                    return null;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        CrashHelper.getInstance().initCrashlytics(this);
        // vector drawable 适配5.0以下
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        App.debugMode = AppSettings.isDebugMode(this);
        // Only the presence of the "is_new_user" key matters, not its value; without it, the
        // calendar starts visible.
        if (!AppSettings.getPreferences(this).contains("is_new_user"))
            SessionState.getInstance().isCalendarVisible = true;
        else
            SessionState.getInstance().isCalendarVisible = false;
        // Both SessionState values come from RemoteConfig on every start.
        SessionState.getInstance().selectedTab = RemoteConfig.pickAppWallType(this);
        SessionState.getInstance().pendingCount = RemoteConfig.pickFunnyEffect(this);
    }


}
