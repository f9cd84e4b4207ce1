/*
 * Decides whether a backup reminder is due and, if so, shows it as an alert dialog.
 * shouldShowBackupTip compares the time of the last saved tip with the current time, using a
 * weekly or a monthly window. showBackupTip builds the dialog: its backup button checks storage
 * permission before opening the backup screen, and its cancel button saves the tip time. That
 * saved time in AppSettings is the only state shared between calls, and it gates the next
 * reminder.
 */
package com.dralavia.periodcalendar.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.WindowManager;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.BackupActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

public class BackupReminder {

    /**
     * 每周备份
     */
    public static final int  WEEK_BACKUP = 0;

    /**
     * 每月备份
     */
    public static final int MONTH_BACKUP = 1;



    /**
     * Sources 0 and 2 use the weekly window and sources 1 and 3 use the monthly one; any other
     * value returns false without showing anything. The method returns true exactly when it asks
     * for the dialog. Example: a last tip 3 days ago with from 0 gives 3 days < 7 days, so it
     * returns false.
     */
    public boolean shouldShowBackupTip(final BaseActivity activity, int from){
        long lastShowBackupTipTime = AppSettings.getLastBackupTipTime(activity);
        long currentTime = System.currentTimeMillis();

        switch (from){
            case 0:
            case 2:
                //每周备份提醒
                //上次突然备份提醒到现在的日子如果超过一周，则显示备份提醒
                if(currentTime - lastShowBackupTipTime < 7 * 24 * 3600 * 1000){
                    //如果离上次显示备份提醒才过了不到一周，则不显示提醒
                    return false;
                }else{
                    // Showing the dialog does not update the saved tip time; only the cancel
                    // button and startBackupActivity do that.
                    showBackupTip(activity,WEEK_BACKUP);
                    return true;
                }
            // The 30L literal makes the monthly product a long. Thirty days is 2,592,000,000 ms,
            // which is larger than Integer.MAX_VALUE, whereas the week's 604,800,000 ms fits in an
            // int.
            case 1:
            case 3:
                //每月备份提醒
                //上次突然备份提醒到现在的日子如果超过30天，则显示备份提醒
                if(currentTime - lastShowBackupTipTime < 30L * 24 * 3600 * 1000){
                    //如果离上次显示备份提醒才过了不到30天，则不显示提醒
                    return false;
                }else{
                    showBackupTip(activity,MONTH_BACKUP);
                    return true;
                }
            default:
                return false;
        }
    }



    /**
     * backupType indexes the tips array, so it must be WEEK_BACKUP or MONTH_BACKUP.
     * BadTokenException is thrown when the activity's window can no longer host a dialog; it is
     * reported here instead of being propagated.
     */
    private void showBackupTip(final BaseActivity activity, int backupType){
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            Resources res = activity.getResources();
            // The array order must match the constants: index 0 is the weekly text and index 1 is
            // the monthly text.
            String tips[] = new String[]{
                    res.getString(R.string.backup_weekly_tip),
                    res.getString(R.string.backup_monthly_tip)
            };
            builder.setTitle(R.string.tip);
            builder.setMessage(tips[backupType]);
            builder.setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without write access to storage, the backup screen is not started directly;
                    // permission is requested first, and the callback below decides what happens
                    // next.
                    if (!PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AnalyticsTracker.getInstance().sendEvent(activity, "备份提醒对话框", "权限弹框","请求-storage", null);
                        PermissionHelper.getInstance().requestStoragePermission(activity, new PermissionCallback() {
                            @Override
                            public void onRetry() {
                                startBackupActivity(activity);
                                AnalyticsTracker.getInstance().sendEvent(activity, "备份提醒对话框", "权限弹框","获取-storage", null);
                            }

                            @Override
                            public void onResult(boolean granted) {
                                // On denial, the permission is requested again with code 10001,
                                // passing this same callback so that the next result also arrives
                                // here.
                                if (!granted) {
                                    AnalyticsTracker.getInstance().sendEvent(activity, "备份提醒对话框", "权限弹框","拒绝1-storage", null);
                                    PermissionHelper.getInstance().requestPermission(activity, 10001, this);
                                }else{
                                    AnalyticsTracker.getInstance().sendEvent(activity, "备份提醒对话框", "权限弹框","拒绝2-storage", null);
                                }
                            }
                        });
                    }else{
                        startBackupActivity(activity);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Saving the time on cancel restarts the weekly or monthly interval, so the
                    // tip stays hidden until the window passes again.
                    AppSettings.saveBackupTipTime(activity);
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        CrashHelper.getInstance().reportException(activity, e);
                    }
                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(activity, e);
        }
    }

    /**
     * Launches the backup screen with extra "type" set to 2 and request code 1. The tip time is
     * then saved so that the reminder interval restarts from this launch.
     */
    private void startBackupActivity(Activity activity) {
        Intent backupActivity = new Intent(activity,BackupActivity.class);
        backupActivity.putExtra("type",2);
        activity.startActivityForResult(backupActivity, 1);
        AppSettings.saveBackupTipTime(activity);
    }

}
