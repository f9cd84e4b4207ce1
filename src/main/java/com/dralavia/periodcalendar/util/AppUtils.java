/*
 * Answers package-manager questions about the device: whether a package is present, which app is
 * the default home screen, whether Gmail is installed and whether this app is installed on
 * external storage. Failures that the methods catch become false or an empty string rather than
 * reaching callers.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

public class AppUtils {
    public static int cachedResult = -1;

    /**
     * 判断指定包名的app是否存在
     *
     * @param context     Context.
     * @param packageName 应用的包名 String.
     * @return true or false.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        // Any Exception or Error from the lookup leaves pi null, so a failed query reads as not
        // installed and only logs the package name.
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception localException) {
            //ignore
        } catch (Error localError) {
        }
        if (pi == null) {
            Log.e("AppUtils", "No:" + packageName);
        } else return true;
        return false;
    }

    public static String getDefaultLauncherPackage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the HOME intent restricted to default-only matches; a null result makes the
            // field access throw, and the catch turns that into an empty string.
            final ResolveInfo res = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return res.activityInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isGmailInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.gm");
    }

    /**
     * Check if this app is installed on external storage.
     *
     * @param context Context
     * @return true if installed on external storage
     */
    public static boolean isInstalledOnExternalStorage(Context context) {
        // Before API level 8 the external-storage flag does not exist, so the answer there is
        // always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
