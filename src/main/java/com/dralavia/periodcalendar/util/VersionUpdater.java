/*
 * Detects an app update by comparing the installed versionCode with the version text stored
 * through AppSettings. On a change it sends an analytics event, stores "previous#current" and
 * appends a line to the crash log.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashLogger;

public class VersionUpdater {
    public void checkVersionUpdate(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            String versionHistory = AppSettings.getLastVersion(context);

            // Empty storage means a first run: the current code is stored alone and nothing is
            // reported.
            if (versionHistory.equals("")) {
                AppSettings.setLastVersion(context, currentVersion + "");
            } else {
                // A stored value holds at most one "#", since each update rewrites it as two
                // codes, and the part after the "#" is the latest known version. Example: "12"
                // with 13 installed becomes "12#13", and a later 14 turns it into "13#14".
                int separatorIndex = versionHistory.indexOf("#");
                if (separatorIndex == -1) {
                    int previousVersion = Integer.valueOf(versionHistory);
                    if (currentVersion != previousVersion) {
                        AnalyticsTracker.getInstance().sendEventUa6(context, "更新", versionHistory, currentVersion + "", null);
                        AppSettings.setLastVersion(context, versionHistory + "#" + currentVersion);
                        CrashLogger.getInstance().appendLog(context, "程序更新：" + versionHistory + "#" + currentVersion);
                    }
                } else {
                    int lastVersion = Integer.valueOf(versionHistory.substring(separatorIndex + 1));
                    if (currentVersion != lastVersion) {
                        AnalyticsTracker.getInstance().sendEventUa6(context, "更新", lastVersion + "", currentVersion + "", null);
                        AppSettings.setLastVersion(context, lastVersion + "#" + currentVersion);
                        CrashLogger.getInstance().appendLog(context, "程序更新：" + lastVersion + "#" + currentVersion);
                    }
                }
            }
        } catch (Exception e) {
            // A non-numeric stored value makes Integer.valueOf throw; that failure, like a failed
            // package lookup, is logged and the check is skipped.
            AnalyticsTracker.getInstance().logError(context, "UpdateVersion", 0, e, "");
            e.printStackTrace();
        }
    }
}
