/*
 * Decides whether to show a tip about letting this app start automatically and, when the default
 * launcher is one of three recognized vendor packages, shows a themed dialog tailored to that
 * vendor. shouldShowNotificationTip gates the tip on install location and on AutoCheckManager's
 * record. showNotificationEnableTip probes the launcher checks in a fixed order, and each check
 * asks AppUtils for the default launcher package. The dialog's positive button opens the vendor's
 * management screen, falling back to system settings, and then calls
 * AutoCheckManager.setShowAutoStartTip with false.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;

public class AlertUtils {
    public static boolean alertShown = false;

    /**
     * Returns false outright when the app sits on external storage; otherwise it returns true only
     * while AutoCheckManager reports the tip as not yet shown.
     */
    public static boolean shouldShowNotificationTip(Context context) {
        if (AppUtils.isInstalledOnExternalStorage(context)) {
            return false;
        }
        return AutoCheckManager.getInstance().isNotificationTipShown(context) == false;
    }

    /**
     * True only when the default launcher's package equals this exact name; AppUtils returns ""
     * when resolution fails, and that simply compares unequal.
     */
    public static boolean isHuaweiLauncher(Context context) {
        try {
            String packageName = AppUtils.getDefaultLauncherPackage(context);
            if (packageName.equals("com.huawei.android.launcher")) {
                return true;
            }
        } catch (Exception e) {
            // Any other failure is logged with code 0 and treated as a non-match, so the caller
            // falls through to the next vendor check.
            AnalyticsTracker.getInstance().logError(context, "AlertUtils", 0, e, "");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same exact-match test as the previous method against a different launcher package;
     * lookup failures again yield false.
     */
    public static boolean isMiuiLauncher(Context context) {
        try {
            String packageName = AppUtils.getDefaultLauncherPackage(context);
            if (packageName.equals("com.miui.home")) {
                return true;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "AlertUtils", 0, e, "");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This is the third exact-match probe; a launcher that matches none of the three leaves
     * showNotificationEnableTip doing nothing.
     */
    public static boolean isAsusLauncher(Context context) {
        try {
            String packageName = AppUtils.getDefaultLauncherPackage(context);
            if (packageName.equals("com.asus.launcher")) {
                return true;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "AlertUtils", 0, e, "");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks the launchers in order and shows at most one dialog, because each matching branch
     * returns right after show(). When no check matches, the method returns without any UI. Any
     * exception while building the dialog is logged with code 1 and swallowed.
     */
    public static void showNotificationEnableTip(final Context context) {
        try {
            if (isHuaweiLauncher(context)) {

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
                // Title and message are format strings filled with the vendor's device name, its
                // enable steps and the app name; the message resource takes the steps as its first
                // argument and the app name as its second.
                builder.setTitle(context.getString(R.string.notification_enable_tip_title, context.getString(R.string.device_name_hw)));
                builder.setMessage(context.getString(R.string.notification_enable_tip, context.getString(R.string.notification_enable_step_hw), context.getString(R.string.app_name_pro)));
                builder.setPositiveButton(context.getString(R.string.notification_enable_hw), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            // An explicit component opens the vendor's start-up manager; if it is
                            // missing or can't be started, the catch opens the generic settings
                            // screen instead.
                            intent.setClassName("com.huawei.systemmanager",
                                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent(
                                    "android.settings.SETTINGS");
                            context.startActivity(intent);

                        }
                        // Runs after either the explicit screen or the fallback screen was
                        // started. The Cancel button never reaches this call, so dismissing the
                        // dialog leaves the tip flag as it was.
                        AutoCheckManager.getInstance().setShowAutoStartTip(context, false);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
                return;
            }
            if (isMiuiLauncher(context)) {

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
                // Same dialog layout as the first branch, filled with the second vendor's device
                // name, steps and button label.
                builder.setTitle(context.getString(R.string.notification_enable_tip_title, context.getString(R.string.device_name_mi)));
                builder.setMessage(context.getString(R.string.notification_enable_tip, context.getString(R.string.notification_enable_step_mi), context.getString(R.string.app_name_pro)));
                builder.setPositiveButton(context.getString(R.string.notification_enable_mi), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            // If this security-center component can't be started, generic settings
                            // open instead, as in the first branch.
                            intent.setClassName("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent(
                                    "android.settings.SETTINGS");
                            context.startActivity(intent);

                        }
                        AutoCheckManager.getInstance().setShowAutoStartTip(context, false);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
                return;
            }
            if (isAsusLauncher(context)) {

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
                // Third vendor's dialog; its positive button targets the vendor's mobile manager
                // main screen, with the same settings fallback.
                builder.setTitle(context.getString(R.string.notification_enable_tip_title, context.getString(R.string.device_name_asus)));
                builder.setMessage(context.getString(R.string.notification_enable_tip, context.getString(R.string.notification_enable_step_asus), context.getString(R.string.app_name_pro)));
                builder.setPositiveButton(context.getString(R.string.notification_enable_asus), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClassName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent(
                                    "android.settings.SETTINGS");
                            context.startActivity(intent);

                        }
                        AutoCheckManager.getInstance().setShowAutoStartTip(context, false);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
                return;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(context, "AlertUtils", 1, e, "");
            e.printStackTrace();
        }

    }
}
