/*
 * Gates crash reporting behind a remote mode value and two remote on/off flags, each read once
 * from RemoteConfig and cached in the shared instance's fields. initCrashlytics starts Crashlytics
 * on a background thread for the configured mode. logMessage and reportException forward to
 * Crashlytics only when AdLibUtils.isDisabled is false, the matching flag is on and the mode is
 * non-negative. Because values are cached, later config changes are not seen by this instance.
 */
package com.dralavia.periodcalendar.crash;

import android.content.Context;

import com.dralavia.periodcalendar.core.RemoteConfig;
import com.dralavia.periodcalendar.util.DeviceInfo;
import com.zjsoft.baseadlib.AdLibUtils;

public class CrashHelper {

    /**
     * -2 marks "not read yet"; getCrashMode keeps calling RemoteConfig.getUseC until it returns
     * something other than -2.
     */
    private int crashMode = -2;
    /**
     * -1 marks "not read yet"; afterwards 1 means enabled and 0 disabled, the same encoding as
     * logFlag.
     */
    private int reportFlag = -1;
    private int logFlag = -1;

    public static CrashHelper instance;

    public static CrashHelper getInstance() {
        if (instance == null) {
            instance =  new CrashHelper();
        }
        return instance;
    }

    public void initCrashlytics(final Context context) {
        if(AdLibUtils.isDisabled(context)) {
            return;
        }
        // Setup runs off the calling thread, and any Throwable it raises is printed and swallowed
        // so a failed init never reaches the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 0: Crashlytics with NDK support, 1: Crashlytics only, otherwise disabled
                    switch (getCrashMode(context)) {
                        case 0:
                            io.fabric.sdk.android.Fabric.with(context, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.ndk.CrashlyticsNdk());
                            // Device details become the first Crashlytics log line after setup.
                            com.crashlytics.android.Crashlytics.log(DeviceInfo.getInstance(context).getInfo(context));
                            break;
                        case 1:
                            io.fabric.sdk.android.Fabric.with(context, new com.crashlytics.android.Crashlytics());
                            com.crashlytics.android.Crashlytics.log(DeviceInfo.getInstance(context).getInfo(context));
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void logMessage(Context context, String message) {
        try {
            // Null or empty messages are dropped silently; the checks sit inside the try so errors
            // from config lookups are printed rather than thrown.
            if(message == null || message.equals("") || AdLibUtils.isDisabled(context)) {
                return;
            }
            if(!isLogEnabled(context)) {
                return;
            }
            if(isCrashlyticsOn(context)) {
                com.crashlytics.android.Crashlytics.log(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reportException(Context context, Throwable throwable) {
        // The trace is always printed locally, even when remote reporting turns out to be off
        // below.
        if (throwable != null) {
            throwable.printStackTrace();
        }
        if(throwable == null || AdLibUtils.isDisabled(context)) {
            return;
        }
        if(!isReportEnabled(context)) {
            return;
        }
        if(isCrashlyticsOn(context)) {
            try {
                com.crashlytics.android.Crashlytics.logException(throwable);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    public int getCrashMode(Context context) {
        if(crashMode == -2) {
            crashMode = RemoteConfig.getUseC(context);
        }
        return crashMode;
    }

    public boolean isReportEnabled(Context context) {
        if(reportFlag == -1) {
            // Example: isNonCrash returns true, so 1 is stored and every later call returns true
            // without asking RemoteConfig again.
            reportFlag = RemoteConfig.isNonCrash(context) ? 1 : 0;
        }
        return reportFlag == 1;
    }

    public boolean isLogEnabled(Context context) {
        if(logFlag == -1) {
            logFlag = RemoteConfig.isCrashLogEnabled(context) ? 1 : 0;
        }
        return logFlag == 1;
    }

    public boolean isCrashlyticsOn(Context context) {
        // Modes 0 and 1 both count as on; a negative mode counts as off.
        return getCrashMode(context) >= 0;
    }
}
