/*
 * Restores user data from a backup automatically when the app has no current user. tryAutoRestore
 * requires that no "uid" preference and no stored users exist. It then uses hasBackupToRestore to
 * look for a candidate backup on external storage, and only then starts restoreAsync. The restore
 * runs on a new background thread through RestoreTask; its result code drives the RestoreCallback
 * on the UI thread and an analytics event naming the outcome.
 */
package com.dralavia.periodcalendar.util;

import android.Manifest;
import android.content.Context;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.permission.PermissionHelper;

import java.io.File;

public class AutoRestore {
    /**
     * True from the moment restoreAsync starts until the worker thread's restore attempt ends,
     * whether the attempt succeeded, failed or threw.
     */
    boolean isRestoring = false;

    /**
     * onStart arrives on the caller's thread before the worker starts; onFinished arrives on the
     * UI thread, with true only for result code 0.
     */
    public interface RestoreCallback {
        void onStart();

        void onFinished(boolean isSuccess);
    }

    /**
     * Returns true only when a restore was launched; the outcome arrives later through the
     * callback. The pending auto-restore flag is cleared as soon as the restore starts, not when
     * it finishes.
     */
    public boolean tryAutoRestore(final BaseActivity activity, final RestoreCallback callback) {
        if (AppSettings.getPreferences(activity).getInt("uid", -1) == -1 && AppSettings.backupRepository.getUsers(activity, "", false).size() == 0) {

            if (hasBackupToRestore(activity)) {
                restoreAsync(activity, callback);
                AppSettings.setAutoRestorePending(activity, false);
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * A backup counts when the backup folder holds any entry whose absolute path contains ".auto",
     * such as a file named data.auto.zip, or when the auto-backup folder holds at least one entry.
     * Without write permission for external storage, neither folder is checked.
     */
    private boolean hasBackupToRestore(Context context) {
        //check permission first, if no permission for SD card, no PermissionRequest.
        if (!PermissionHelper.getInstance().hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }

        File sourceF = new File(FileUtil.getBackupFolder(context));
        if (sourceF.exists()) {
            File[] list = sourceF.listFiles();
            if (list != null) {
                for (File f : list) {
                    if (f != null && f.exists()) {
                        String zippath = f.getAbsolutePath();
                        if (("" + zippath).contains(".auto")) {
                            return true;
                        }
                    }
                }
            }
        }

        sourceF = new File(FileUtil.getAutoBackupFolder(context));
        if (sourceF.exists()) {
            File[] list = sourceF.listFiles();
            if (list != null && list.length > 0) {
                return true;
            }
        }

        return false;
    }

    private void restoreAsync(final BaseActivity activity, final RestoreCallback callback) {
        isRestoring = true;
        if (callback != null) {
            callback.onStart();
        }
        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "开始", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 if RestoreTask throws; the callback then reports false and the switch
                // below reports an unknown failure.
                int uuid = -1;
                try {
                    RestoreTask restoreTask = new RestoreTask();
                    String zipPath = restoreTask.getAutoBackupFile(activity);
                    // Returns the result code that the rest of run() interprets; 0 means success
                    // for both the callback and the analytics event.
                    uuid = restoreTask.restore(activity, this, AppSettings.backupRepository, zipPath);
                } catch (Exception e) {
                    CrashHelper.getInstance().reportException(activity, e);
                } catch (Error e) {
                    CrashHelper.getInstance().reportException(activity, e);
                }

                isRestoring = false;

                if (uuid == 0) {
                    if (callback != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinished(true);
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinished(false);
                            }
                        });
                    }
                }

                // Codes 1 to 5 each send their own failure label; any other value, including -1,
                // sends the unknown-cause label.
                switch (uuid) {
                    case 0:
                        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "成功", null);
                        break;
                    case 1:
                        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "失败-需要升级程序", null);
                        break;
                    case 2:
                        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "失败-文件错误", null);
                        break;
                    case 3:
                        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "失败-文件只读", null);
                        break;
                    case 4:
                        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "失败-没有空间", null);
                        break;
                    case 5:
                        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "失败-没有文件", null);
                        break;
                    default:
                        AnalyticsTracker.getInstance().sendEvent(activity, activity.pageName, "自动恢复", "失败-原因未知", null);
                        break;
                }
                // Appends a crash-log entry for every restore attempt, whatever its result.
                CrashLogger.getInstance().appendLog(activity, "Main page auto restore");
            }
        }).start();
    }
}
