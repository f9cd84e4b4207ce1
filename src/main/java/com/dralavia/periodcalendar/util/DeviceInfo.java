/*
 * Reads the app's version name and code once per process into a singleton and combines them with
 * Build, Locale and display values into three report strings. getInfo gives one line, getAppInfo
 * the package and version, and getDeviceInfo a multi-line block.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * Device and app details for crash reports, feedback mails and error logs.
 */
public class DeviceInfo {
    private static DeviceInfo instance;
    /**
     * If the package lookup fails, the version name stays "" and the version code stays 0 in every
     * report.
     */
    private String versionName = "";
    private int versionCode;

    private DeviceInfo(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // The singleton holds the application context, never the activity that first asked for
            // it.
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * One line, e.g. "Pixel 3/Android 9/v2.1(210)/en_US".
     */
    public String getInfo(Context context) {
        // The locale is read on every call, so a language change shows here, while the version
        // stays as it was read the first time.
        return Build.MODEL + "/Android " + Build.VERSION.RELEASE + "/v" + versionName + "(" + versionCode + ")/"
                + Locale.getDefault().toString();
    }

    public String getAppInfo(Context context) {
        return "\nApp: " + context.getPackageName() + " " + versionName + " (" + versionCode + ")\n";
    }

    public String getDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Brand: ").append(Build.BRAND).append("\n");
        sb.append("Model: ").append(Build.MODEL).append("\n");
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Language: ").append(Locale.getDefault().toString()).append("\n");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width and height come from the current display metrics, so they follow the
        // orientation at the moment of the call.
        sb.append("Screen: ").append(dm.widthPixels).append("x").append(dm.heightPixels).append(" ").append(dm.densityDpi).append("dpi\n");
        sb.append("Version: ").append(versionName).append(" (").append(versionCode).append(")\n");
        return sb.toString();
    }
}
