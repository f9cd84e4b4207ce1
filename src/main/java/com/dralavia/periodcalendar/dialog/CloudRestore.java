/*
 * Restores app data from a backup file given by URI on behalf of an activity, and reports the
 * outcome through RestoreCallback. restoreFromCloud first makes sure storage permission is held,
 * asking for it if not. checkBackupFile then reads the file header: a bad header leads to
 * showFormatError, a good one to showRestoreConfirm. Confirming runs doRestore, which backs up the
 * current data on a worker thread, restores from the URI and posts a numeric status to handler.
 * handler runs on the thread that built this object, dismisses the shared progressDialog and calls
 * the stored callback with true only for status 1.
 */
package com.dralavia.periodcalendar.dialog;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.RestoreTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Holds the callback and progress dialog between the call that starts a restore and the handler
 * that finishes it; a later restoreFromCloud call replaces the stored callback, so only the latest
 * caller hears the result.
 */
public class CloudRestore {
    RestoreCallback callback;
    /**
     * Created in doRestore and dismissed in handler; it stays null until the first restore starts,
     * which handler checks for.
     */
    ProgressDialog progressDialog;
    public interface RestoreCallback {
        void onResult(boolean success);
    }

    /**
     * Stores the callback before any branching so handler can reach it later. A null or unreadable
     * uri goes to the format error dialog, and in that case the callback is never called.
     */
    public void restoreFromCloud(BaseActivity activity, Uri uri, RestoreCallback callback) {
        this.callback = callback;
        if (PermissionHelper.getInstance().hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (uri == null || !checkBackupFile(activity, uri)) {
                showFormatError(activity);
            } else {
                showRestoreConfirm(activity, uri);
            }
        } else {
            AnalyticsTracker.getInstance().sendEventByRegion(activity, "云端恢复", "权限弹框", "请求-storage", null);
            // When permission is missing, the check-then-confirm steps are repeated inside onRetry
            // instead of running here directly.
            PermissionHelper.getInstance().requestStoragePermission(activity, new PermissionCallback() {
                @Override
                public void onRetry() {
                    if (uri == null || !checkBackupFile(activity, uri)) {
                        showFormatError(activity);
                    } else {
                        showRestoreConfirm(activity, uri);
                    }
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, "云端恢复", "权限弹框", "获取-storage", null);
                }

                @Override
                public void onResult(boolean isSuccess) {
                    if (!isSuccess) {
                        AnalyticsTracker.getInstance().sendEventByRegion(activity, "云端恢复", "权限弹框", "拒绝1-storage", null);
                        // A refused request asks again with request code 10001, passing this same
                        // callback so the next result comes back here.
                        PermissionHelper.getInstance().requestPermission(activity, 10001, this);
                    } else {
                        AnalyticsTracker.getInstance().sendEventByRegion(activity, "云端恢复", "权限弹框", "拒绝2-storage", null);
                    }
                }
            });
        }
    }

    /**
     * Asks the user before overwriting current data; only the positive button leads to doRestore,
     * while cancel and backing out just log and close. Any exception while building the dialog is
     * logged with code 0 and swallowed, so no restore and no callback follow.
     */
    private void showRestoreConfirm(final BaseActivity activity, final Uri uri) {
        try {
            AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击pc文件打开pc", "弹出", null);
            final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.is_cover_data_tip);
            builder.setPositiveButton(R.string.restore, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击pc文件打开pc", "点击恢复", null);
                    doRestore(activity, uri);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击pc文件打开pc", "点击取消", null);
                    dialog.dismiss();
                }
            });
            // Covers dismissal without a button press, logged the same way as the cancel button.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击pc文件打开pc", "点击取消", null);
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "RestoreFromCouldDialog", 0, e, "");
            e.printStackTrace();
        }
    }

    // Reads the file header to check that it can be restored from
    private boolean checkBackupFile(Context context, Uri uri) {
        ObjectInputStream objectIn = null;
        InputStream is = null;
        try {
            // file: URIs are opened straight from their path; other schemes go through the
            // ContentResolver.
            if (uri.toString().startsWith("file")) {
                // Appending "" turns a null path into the text "null", which the FileInputStream
                // then fails to open, giving false.
                File file = new File(uri.getPath() + "");
                is = new FileInputStream(file);
            } else {
                is = context.getContentResolver().openInputStream(uri);
            }
            objectIn = new RestoreTask.BackupInputStream(is);
            // The first int selects the header layout: any value other than -1 must be followed by
            // a serialized object, while -1 must be followed by two more ints. For example, a file
            // holding -1 and then only one int runs out of data on the second readInt, so the
            // method returns false.
            int version = objectIn.readInt();
            if (version != -1) {
                // 读取第二个数据
                objectIn.readObject();
                objectIn.close();
                is.close();
            } else {
                objectIn.readInt();
                objectIn.readInt();
                objectIn.close();
                is.close();

            }
            AnalyticsTracker.getInstance().sendEvent(context, "云端恢复", "检测通过", uri.toString(), null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().sendEvent(context, "云端恢复", "格式不对", uri.toString(), null);
            e.printStackTrace();
            return false;
        } finally {
            // Closing again here covers the path where a read threw before the explicit closes;
            // close errors are logged with codes 2 and 3 and don't change the result.
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(context, "RestoreFromCouldDialog", 2, e, "");
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(context, "RestoreFromCouldDialog", 3, e, "");
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Tells the user the file can't be restored; the stored callback is left uncalled, so the
     * caller gets no result in this case.
     */
    private void showFormatError(final BaseActivity activity) {
        try {
            AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "不正确的文件格式", null);
            final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.file_type_error_tip);
            builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();

        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "RestoreFromCouldDialog", 4, e, "");
            e.printStackTrace();
        }
    }


    /**
     * Shows a progress dialog, does the slow work on a new thread and reports back only through
     * handler messages, because the dialog and callback are dealt with on handler's thread.
     */
    private void doRestore(final BaseActivity activity, final Uri uri) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.restore_data));
        // Not cancelable, so the user can't close it mid-restore; only handler dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                BackupTask backupTask = new BackupTask();
                // The current data is backed up first, and the restore starts only if that backup
                // succeeded and uri is not null; otherwise the else branch sends status 0 and the
                // callback gets false.
                String backupPath = backupTask.createBackup(activity, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(activity), false);
                if (uri != null && backupTask.isBackupSucceeded(backupPath)) {
                    FileUtil.handleAutoBackup(activity, backupPath);
                    RestoreTask restoreTask = new RestoreTask();
                    // file: URIs are restored from their path and other URIs from a
                    // ContentResolver stream; both calls return the same result codes and map them
                    // the same way.
                    if (uri.toString().startsWith("file")) {
                        // Result codes become handler statuses: 0→1, 1→2, 2→3, 3→5, 4→6, 5→4 and
                        // anything else→0. Only status 1 makes the callback report true, so a
                        // result of 4, for example, sends 6 and the caller sees false.
                        switch (restoreTask.restore(activity, this, AppSettings.backupRepository, uri.getPath())) {
                            case 0:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "成功", null);
                                handler.sendEmptyMessage(1);
                                break;
                            case 1:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "程序版本低", null);
                                handler.sendEmptyMessage(2);
                                break;
                            case 2:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "文件格式错误", null);
                                handler.sendEmptyMessage(3);
                                break;
                            case 3:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "文件只读", null);
                                handler.sendEmptyMessage(5);
                                break;
                            case 4:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "空间不足", null);
                                handler.sendEmptyMessage(6);
                                break;
                            case 5:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "文件系统损坏", null);
                                handler.sendEmptyMessage(4);
                                break;
                            default:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "失败", null);
                                handler.sendEmptyMessage(0);
                                break;
                        }
                    } else {
                        ContentResolver resolver = activity.getContentResolver();
                        InputStream inputStream = null;
                        try {
                            // openInputStream can throw FileNotFoundException, which is caught
                            // below, logged with code 5 and reported as status 0.
                            inputStream = resolver.openInputStream(uri);
                            switch (restoreTask.restoreFromStream(activity, this, AppSettings.backupRepository, inputStream, false)) {
                                case 0:
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "成功", null);
                                    handler.sendEmptyMessage(1);
                                    break;
                                case 1:
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "程序版本低", null);
                                    handler.sendEmptyMessage(2);
                                    break;
                                case 2:
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "文件格式错误", null);
                                    handler.sendEmptyMessage(3);
                                    break;
                                case 3:
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "文件只读", null);
                                    handler.sendEmptyMessage(5);
                                    break;
                                case 4:
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "空间不足", null);
                                    handler.sendEmptyMessage(6);
                                    break;
                                case 5:
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "文件系统损坏", null);
                                    handler.sendEmptyMessage(4);
                                    break;
                                default:
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "云恢复", "失败", null);
                                    handler.sendEmptyMessage(0);
                                    break;
                            }
                        } catch (FileNotFoundException e) {
                            AnalyticsTracker.getInstance().logError(activity, "RestoreFromCouldDialog", 5, e, "");
                            e.printStackTrace();
                            handler.sendEmptyMessage(0);
                        } finally {
                            // The stream is closed here, not by restoreFromStream; a close failure
                            // is only logged with code 6, after the status has already been sent.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    AnalyticsTracker.getInstance().logError(activity, "RestoreFromCouldDialog", 6, e, "");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructs this
     * CloudRestore, which needs a Looper; messages sent from the worker thread are handled there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // progressDialog is null if a message arrives before any doRestore; errors while
                // dismissing are printed and ignored so that the callback still runs.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only what == 1 counts as success; every other status, 0 and 2 to 6, reports false,
            // and a null callback is skipped.
            switch (msg.what) {
                case 1: {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    break;
                }
                default: {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    break;
                }
            }
        }
    };

}
