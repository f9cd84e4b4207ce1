/*
 * Runs a Dropbox screen that links or unlinks an account, uploads a fresh local backup, and
 * restores data from a backup the user picks. A tap on a row acts at once when the account is
 * logged in. Otherwise it records the wanted action in pendingAction (1 auth, 2 backup, 3 restore)
 * and starts auth, and the next onResume finishes auth on a worker thread and resumes that action.
 * Backup, download, restore and listing all run on plain threads and report back only by posting
 * int codes to messageHandler, which dismisses the progress dialog and shows toasts or dialogs on
 * the main thread. Restore is a chain: list files, pick one in DropboxFileActivity (request code
 * 1), get storage permission, then doRestore.
 */
package com.dralavia.periodcalendar.sync.dropbox;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.dialog.FeedbackSender;
import com.dralavia.periodcalendar.dialog.ProDialogHelper;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.RestoreTask;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.pro.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import com.dralavia.periodcalendar.util.StorageUtils;

public class DropboxActivity extends BaseActivity {

    /**
     * Private message codes for messageHandler. One switch dispatches these together with the
     * public MSG_ codes below, so all values must stay distinct; 7 is also posted as a bare
     * literal by checkAuthResult.
     */
    private static final int SUCCESS = 1;
    private static final int FAILED_BACKUP = 2;
    private static final int DROPBOX_GET_FILE_LIST = 3;
    private static final int FAILED_RESTORE = 4;
    private static final int SUCCESS_RESTORE = 5;
    private static final int DROPBOX_AUTH = 6;
    private static final int DROPBOX_AUTH_RESULT = 7;

    /**
     * Created in initData before setListeners runs, and the click listeners and refresh methods
     * call it without a null check.
     */
    private DropboxHelper dropboxHelper;
    // Handler
    public final int MSG_SHOW_AD = 10;
    /**
     * Public message codes, chosen by doRestore from RestoreTask's result code or by
     * listBackupFiles, and each handled by its own error dialog.
     */
    public final int MSG_WRONG_FILE_TYPE = 25;
    /**
     * Holds at most one dialog at a time, because showProgress dismisses the previous one before
     * showing a new one.
     */
    private ProgressDialog progressDialog;
    private LinearLayout backupTimeLayout;
    private LinearLayout restoreTimeLayout;
    public final int MSG_FILE_SYSTEM_DAMAGED = 22;
    public final int MSG_RESTORE_READ_ONLY = 23;
    public final int MSG_NO_SPACE = 24;
    public final int MSG_NO_BACKUP_FILE = 26;
    // 认证前的操作流程
    private int pendingAction; // 0=none, 1=auth, 2=backup, 3=restore
    /**
     * Set true only by the automatic auth in onCreate. It lets the first failed auth check after
     * that pass silently instead of showing the failure dialog.
     */
    private boolean waitingForAuth = false;
    /**
     * Read from the "from" intent extra and 0 when absent. A value of 1 starts auth during
     * creation and also suppresses the auth failure dialog.
     */
    private int fromSource;
    // UI
    private RelativeLayout authLayout;
    private RelativeLayout backupLayout;
    private RelativeLayout restoreLayout;
    private TextView dropboxAccount;
    private ImageView authStatusIcon;
    private TextView backupTimeText;
    private TextView restoreTimeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dropbox);
        // Views must be bound and initData must create dropboxHelper before setListeners, because
        // setListeners ends by refreshing the views from dropboxHelper.
        bindViews();
        initData();
        setListeners();

        // 来源为 1 时自动触发认证
        if (fromSource == 1) {
            if (dropboxHelper == null) {
                dropboxHelper = new DropboxHelper(this);
            }
            // onResume also runs right after onCreate, and pendingAction is already 1 by then, so
            // checkAuthResult fires at once. Usually the user has not logged in yet at that point,
            // which is why waitingForAuth is set, so this first failed check clears the flag
            // without a dialog.
            pendingAction = 1;
            AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
            dropboxHelper.startAuth();
            waitingForAuth = true;
        }
    }

    public void bindViews() {
        authLayout = findViewById(R.id.auth_layout);
        backupLayout = findViewById(R.id.backup_layout);
        restoreLayout = findViewById(R.id.restore_layout);
        dropboxAccount = findViewById(R.id.dropbox_account);
        authStatusIcon = findViewById(R.id.auth_status);
        backupTimeText = findViewById(R.id.backup_time);
        restoreTimeText = findViewById(R.id.restore_time);
        backupTimeLayout = findViewById(R.id.backup_time_layout);
        restoreTimeLayout = findViewById(R.id.restore_time_layout);
    }

    /**
     * Each row either runs its action directly when logged in or stores its pending code (1, 2 or
     * 3) and starts auth. The action is then resumed from the DROPBOX_AUTH_RESULT branch of
     * messageHandler after the next onResume.
     */
    public void setListeners() {
        authLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When already logged in, tapping the auth row offers to unlink the account
                // instead of linking again.
                if (dropboxHelper.isLoggedIn()) {
                    showLogoutDialog();
                } else {
                    pendingAction = 1;
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    dropboxHelper.startAuth();
                }
            }
        });

        // 备份
        backupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropboxHelper.isLoggedIn()) {
                    backupWithPermission();
                } else {
                    pendingAction = 2;
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    dropboxHelper.startAuth();
                }
            }
        });

        // 恢复
        restoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropboxHelper.isLoggedIn()) {
                    listBackupFiles();
                } else {
                    pendingAction = 3;
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    dropboxHelper.startAuth();
                }
            }
        });

        // The three rows are refreshed here, once the views are bound and the helper exists, so
        // the first frame shows the stored state.
        refreshAuthStatus();
        refreshBackupTime();
        refreshRestoreTime();
    }

    /**
     * Shows the linked account name and the lock icon when logged in. Otherwise it clears and
     * hides the name and shows the unlock icon.
     */
    private void refreshAuthStatus() {
        if (dropboxHelper.isLoggedIn()) {
            dropboxAccount.setVisibility(View.VISIBLE);
            dropboxAccount.setText(dropboxHelper.getDisplayName());
            authStatusIcon.setImageResource(R.drawable.btn_dropbox_lock);
        } else {
            dropboxAccount.setText("");
            dropboxAccount.setVisibility(View.GONE);
            authStatusIcon.setImageResource(R.drawable.btn_dropbox_unlock);
        }
    }

    /**
     * A stored time of 0 means no backup has been recorded, so the row is hidden. Any other value
     * is formatted with the inherited locale.
     */
    private void refreshBackupTime() {
        long backupTime = DropboxBackup.getLastBackupTime(this);
        if (backupTime != 0) {
            backupTimeLayout.setVisibility(View.VISIBLE);
            backupTimeText.setText(AppSettings.DateUtils.formatDate(this, backupTime, locale));
        } else {
            backupTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as refreshBackupTime: 0 hides the row, and any other value is shown as a formatted
     * date.
     */
    private void refreshRestoreTime() {
        long restoreTime = DropboxBackup.getLastRestoreTime(this);
        if (restoreTime != 0) {
            restoreTimeLayout.setVisibility(View.VISIBLE);
            restoreTimeText.setText(AppSettings.DateUtils.formatDate(this, restoreTime, locale));
        } else {
            restoreTimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs before setListeners. The helper must exist before any click or refresh touches it.
     */
    public void initData() {
        dropboxHelper = new DropboxHelper(this);
        fromSource = getIntent().getIntExtra("from", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 有待处理的操作时，检查认证结果
        if (pendingAction > 0) {
            checkAuthResult();
        }
    }

    /**
     * finishAuth runs on a worker thread. Its boolean is used only for analytics; the handler asks
     * isLoggedIn again to decide what to do.
     */
    private void checkAuthResult() {
        showProgress(getString(R.string.loding));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = dropboxHelper.finishAuth();
                if (success) {
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "结果:授权成功", null);
                } else {
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                }
                // 7 is DROPBOX_AUTH_RESULT.
                messageHandler.sendEmptyMessage(7);
            }
        }).start();
    }

    /**
     * With storage permission already granted the backup runs at once. Otherwise PermissionHelper
     * asks for it. A false onResult asks again with request code 10001 and this same callback, and
     * the backup starts only from onRetry.
     */
    private void backupWithPermission() {
        if (!PermissionHelper.getInstance().hasPermission(DropboxActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "请求-storage", null);
            PermissionHelper.getInstance().requestStoragePermission(DropboxActivity.this, new PermissionCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "拒绝1-storage", null);
                        PermissionHelper.getInstance().requestPermission(DropboxActivity.this, 10001, this);
                    } else {
                        AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "拒绝2-storage", null);
                    }
                }

                @Override
                public void onRetry() {
                    doBackup();
                    AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "获取-storage", null);
                }
            });
        } else {
            doBackup();
        }
    }

    /**
     * Builds a local backup, uploads it and maps the upload result. null or "ENOSPC" means
     * failure. The text "null", not a null reference, means auth is needed: pendingAction becomes
     * 2 and DROPBOX_AUTH restarts auth, so the backup runs again after the next successful login.
     * Any other string counts as success.
     */
    private void doBackup() {
        showProgress(getString(R.string.backup_to_dropbox));
        AnalyticsTracker.getInstance().sendEvent(this, pageName, "", "", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackupTask backupTask = new BackupTask();
                // Receives both the activity and this Runnable. The final true flag differs from
                // the false used in doRestore, and the returned path is handed straight to the
                // upload.
                String backupPath = backupTask.createBackup(DropboxActivity.this, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(DropboxActivity.this), true);
                String result = DropboxBackup.uploadBackup(DropboxActivity.this, dropboxHelper.getClient(), backupPath);
                if (result == null || result.equals("ENOSPC")) {
                    messageHandler.sendEmptyMessage(FAILED_BACKUP);
                } else if (result.equals("null")) {
                    pendingAction = 2;
                    messageHandler.sendEmptyMessage(DROPBOX_AUTH);
                } else {
                    messageHandler.sendEmptyMessage(SUCCESS);
                }
            }
        }).start();
    }

    /**
     * path and pw are the "path" and "rev" extras returned by DropboxFileActivity. A null download
     * result fails the restore. The text "null" sets pendingAction to 3, so after login the file
     * list is fetched again instead of retrying this file directly.
     */
    private void doRestore(final String path, final String pw) {
        AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
        showProgress(getString(R.string.restore_data));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String restorePath = DropboxBackup.downloadBackup(DropboxActivity.this, dropboxHelper.getClient(), path, pw);
                if (restorePath == null) {
                    messageHandler.sendEmptyMessage(FAILED_RESTORE);
                } else {
                    if (restorePath.equals("null")) {
                        pendingAction = 3;
                        messageHandler.sendEmptyMessage(DROPBOX_AUTH);
                    } else {
                        // Before overwriting data, a local backup of the current state is made
                        // with the flag false.
                        BackupTask backupTask = new BackupTask();
                        String backupPath = backupTask.createBackup(DropboxActivity.this, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(DropboxActivity.this), false);
                        // The returned string is either a path or one of four error markers. Only
                        // a real path is passed to handleAutoBackup, and the restore goes ahead
                        // even when that backup failed.
                        if (!backupPath.equals("ENOSPC") && !backupPath.equals("EROFS") && !backupPath.equals("UNKNOWN") && !backupPath.equals("ENOENT")) {
                            FileUtil.handleAutoBackup(DropboxActivity.this, backupPath);
                        }
                        RestoreTask task = new RestoreTask();
                        int code = task.restore(DropboxActivity.this, this, AppSettings.backupRepository, restorePath);
                        // Maps RestoreTask codes to handler messages: 0 success, 1 the pro dialog,
                        // 2 wrong file type, 3 read-only, 4 no space, 5 damaged file system,
                        // anything else a generic failure. For example, code 4 posts MSG_NO_SPACE
                        // (24), which calls showNoSpaceError.
                        switch (code) {
                            case 0:
                                messageHandler.sendEmptyMessage(SUCCESS_RESTORE);
                                break;
                            case 3:
                                messageHandler.sendEmptyMessage(MSG_RESTORE_READ_ONLY);
                                break;
                            case 4:
                                messageHandler.sendEmptyMessage(MSG_NO_SPACE);
                                break;
                            case 2:
                                messageHandler.sendEmptyMessage(MSG_WRONG_FILE_TYPE);
                                break;
                            case 5:
                                messageHandler.sendEmptyMessage(MSG_FILE_SYSTEM_DAMAGED);
                                break;
                            case 1:
                                messageHandler.sendEmptyMessage(MSG_SHOW_AD);
                                break;
                            default:
                                messageHandler.sendEmptyMessage(FAILED_RESTORE);
                                break;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * listBackups returns a two-element array of the file list and a status string. The list is
     * stored in SessionState before any branch is taken. The intent started for
     * DROPBOX_GET_FILE_LIST carries no extras, so the list travels only through that shared state.
     */
    private void listBackupFiles() {
        AnalyticsTracker.getInstance().sendEvent(this, pageName, "获取备份文件", "", null);
        showProgress(getString(R.string.loding));
        new Thread(new Runnable() {
            @Override
            public void run() {
                DropboxBackup drop = new DropboxBackup();
                Object[] result = drop.listBackups(DropboxActivity.this, dropboxHelper.getClient());
                SessionState.getInstance().dropboxFiles = (List) result[0];
                String mag = (String) result[1];
                // The status string is checked before the list. "null" restarts auth with
                // pendingAction 3, "no file" shows the no-backup dialog, and a null or empty list
                // with any other status counts as a failed restore.
                if (mag.equals("null")) {
                    pendingAction = 3;
                    messageHandler.sendEmptyMessage(DROPBOX_AUTH);
                } else if (mag.equals("no file")) {
                    messageHandler.sendEmptyMessage(MSG_NO_BACKUP_FILE);
                } else if (SessionState.getInstance().dropboxFiles == null || SessionState.getInstance().dropboxFiles.size() <= 0) {
                    messageHandler.sendEmptyMessage(FAILED_RESTORE);
                } else {
                    messageHandler.sendEmptyMessage(DROPBOX_GET_FILE_LIST);
                }
            }
        }).start();
    }

    /**
     * Dismissing first keeps only one progress dialog on screen and keeps the field pointing at
     * the visible one.
     */
    private void showProgress(String m) {
        dismissProgress();
        progressDialog = ProgressDialog.show(this, null, m);
    }

    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached.
     * That case is reported to CrashHelper instead of crashing the screen.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                CrashHelper.getInstance().reportException(this, e);
            }
        }
    }

    /**
     * Only a RESULT_OK reply to request 1, which is the file picker started from
     * DROPBOX_GET_FILE_LIST, leads anywhere. The restore follows the same permission steps as
     * backupWithPermission and starts only from onRetry when permission had to be requested.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    final String path = data.getStringExtra("path");
                    final String pw = data.getStringExtra("rev");
                    if (!PermissionHelper.getInstance().hasPermission(DropboxActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "请求-storage", null);
                        PermissionHelper.getInstance().requestStoragePermission(DropboxActivity.this, new PermissionCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (!success) {
                                    AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "拒绝1-storage", null);
                                    PermissionHelper.getInstance().requestPermission(DropboxActivity.this, 10001, this);
                                } else {
                                    AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "拒绝2-storage", null);
                                }
                            }

                            @Override
                            public void onRetry() {
                                doRestore(path, pw);
                                AnalyticsTracker.getInstance().sendEventByRegion(DropboxActivity.this, pageName, "", "获取-storage", null);
                            }
                        });
                    } else {
                        doRestore(path, pw);
                    }
            }
        }
    }

    // 消息处理
    private Handler messageHandler = new Handler() {
        // The Handler is built with the no-argument constructor while the activity is constructed,
        // so messages posted from the worker threads are handled on the main thread. Every message
        // dismisses the progress dialog first, and codes without a case are ignored.
        @Override
        public void handleMessage(Message msg) {
            dismissProgress();
            switch (msg.what) {
                case MSG_SHOW_AD:
                    new ProDialogHelper().show(DropboxActivity.this);
                    break;

                case FAILED_RESTORE:
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    ToastUtils.showToast(new WeakReference<>(DropboxActivity.this), getString(R.string.restore_failed), "");
                    break;

                case MSG_FILE_SYSTEM_DAMAGED:
                    showFileSystemError();
                    break;

                case MSG_RESTORE_READ_ONLY:
                    showReadOnlyError();
                    break;

                case MSG_NO_SPACE:
                    showNoSpaceError();
                    break;

                case MSG_WRONG_FILE_TYPE:
                    showWrongFileTypeError();
                    break;

                case MSG_NO_BACKUP_FILE:
                    showNoBackupError();
                    break;

                // Reads the last backup time again so the row shows the time of this upload.
                case SUCCESS:
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    ToastUtils.showToast(new WeakReference<>(DropboxActivity.this), getString(R.string.backup_dropbox_success), "显示toast/dropbox页/备份至dropbox成功");
                    refreshBackupTime();
                    break;

                case FAILED_BACKUP:
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    ToastUtils.showToast(new WeakReference<>(DropboxActivity.this), getString(R.string.backup_dropbox_failed), "");
                    break;

                // Returns RESULT_OK to the calling screen and closes this one after a successful
                // restore.
                case SUCCESS_RESTORE:
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    ToastUtils.showToast(new WeakReference<>(DropboxActivity.this), getString(R.string.restore_success, "Dropbox"), "显示toast/dropbox页/dropbox恢复成功");
                    setResult(RESULT_OK);
                    finish();
                    refreshRestoreTime();
                    break;

                // The worker thread set pendingAction before posting this message, so the
                // interrupted backup or restore is resumed after the next onResume finds a login.
                case DROPBOX_AUTH:
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    dropboxHelper.startAuth();
                    break;

                case DROPBOX_GET_FILE_LIST:
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "获取备份文件", "", null);
                    Intent intent = new Intent(DropboxActivity.this, DropboxFileActivity.class);
                    startActivityForResult(intent, 1);
                    break;

                // On login, the status is refreshed; code 2 then reruns the backup with its
                // permission check, and code 3 lists files again. pendingAction is reset to 0 for
                // any code. Without a login, pendingAction is kept, and the first failure after
                // the automatic auth only clears waitingForAuth. Later failures show the dialog
                // unless fromSource is 1, so a screen opened with from=1 never shows it.
                case DROPBOX_AUTH_RESULT:
                    dismissProgress();
                    if (dropboxHelper.isLoggedIn()) {
                        switch (pendingAction) {
                            case 1:
                                refreshAuthStatus();
                                break;
                            case 2:
                                refreshAuthStatus();
                                backupWithPermission();
                                break;
                            case 3:
                                refreshAuthStatus();
                                listBackupFiles();
                                break;
                        }
                        pendingAction = 0;
                    } else {
                        if (waitingForAuth) {
                            waitingForAuth = false;
                        } else if (fromSource != 1) {
                            showAuthFailDialog();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Shows a confirmation with the account name. Confirming unlinks the account and switches the
     * auth row back to the logged-out state, and any exception from building or showing the dialog
     * is reported.
     */
    private void showLogoutDialog() {
        try{
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.dropbox_log_out, dropboxHelper.getDisplayName()));
            builder.setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    dropboxHelper.unlink();
                    refreshAuthStatus();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        }catch (Exception e){
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Retry starts auth again without changing pendingAction, so a successful retry still resumes
     * the action first asked for. Cancel only dismisses the dialog.
     */
    private void showAuthFailDialog() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, pageName, "", "", null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.dropbox_auth_fail);
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dropboxHelper == null) {
                        dropboxHelper = new DropboxHelper(DropboxActivity.this);
                    }
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, pageName, "", "", null);
                    dropboxHelper.startAuth();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        CrashHelper.getInstance().reportException(DropboxActivity.this, e);
                    }
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Sets the inherited pageName field, which this screen passes to every analytics call.
     */
    @Override
    public void setPageName() {
        pageName = "";
    }

    /**
     * The message is HTML: the localized tip, then the error code label and the code in red. The
     * same code is appended to CrashLogger. Any exception while building or showing the dialog is
     * reported.
     */
    private void showWrongFileTypeError() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "", "", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            String code = "";
            code += getString(R.string.error_code) + " : ";
            code += "<font color='red'>2316</font>";
            builder.setMessage(Html.fromHtml(getString(R.string.wrong_file_type_tip, getString(R.string.app_name)) + code));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
            CrashLogger.getInstance().appendLog(this, "2316");
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * The first button only dismisses. The second dismisses, then opens FeedbackSender and logs a
     * feedback event. Unlike showWrongFileTypeError, only BadTokenException is caught here.
     */
    private void showFileSystemError() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "", "文件系统损坏", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            String code = "";
            code += getString(R.string.error_code) + " : ";
            code += "<font color='red'>2306</font>";
            builder.setMessage(Html.fromHtml(getString(R.string.restart_phone_tip) + code));
            builder.setPositiveButton(getString(R.string.restart_phone), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.send_us_log), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    FeedbackSender send = new FeedbackSender(DropboxActivity.this, null, "Dropbox Feedback");
                    send.onCancel3();
                    AnalyticsTracker.getInstance().sendEvent(DropboxActivity.this, "feedback", "Dropbox Feedback", "", null);
                }
            });
            builder.create();
            builder.show();
            CrashLogger.getInstance().appendLog(this, "2306");
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Shows the read-only restore error with its code in red, logs that code to CrashLogger, and
     * reports only BadTokenException.
     */
    private void showReadOnlyError() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "", "", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            String code = "";
            code += getString(R.string.error_code) + " : ";
            code += "<font color='red'>2305</font>";
            builder.setMessage(Html.fromHtml(getString(R.string.restore_read_only_error) + code));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
            CrashLogger.getInstance().appendLog(this, "2305");
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Free space is measured on the main thread: at the external storage root when its state is
     * MEDIA_MOUNTED, otherwise at the app cache directory. The megabyte figure and the constant 6
     * fill the format string, followed by the red error code.
     */
    private void showNoSpaceError() {
        try {
            AnalyticsTracker.getInstance().sendEvent(this, "", "", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            Float availableFreeSpace = (float) 0;
            String sdCardState = Environment.getExternalStorageState();
            if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                File sdCardDir = Environment.getExternalStorageDirectory();
                String path = sdCardDir.getPath();
                availableFreeSpace = (float) ((float) new StorageUtils().getFreeStorageMbAt(path));
            } else {
                File sdCardDir = getCacheDir();
                String path = sdCardDir.getAbsolutePath();
                availableFreeSpace = (float) ((float) new StorageUtils().getFreeStorageMbAt(path));
            }
            String code = "";
            code += getString(R.string.error_code) + " : ";
            code += "<font color='red'>2302</font>";
            builder.setMessage(Html.fromHtml(getString(R.string.restore_no_space_error, availableFreeSpace, 6) + code));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
            CrashLogger.getInstance().appendLog(this, "2302");
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    /**
     * Both buttons only dismiss the dialog. The error code is shown in red and appended to
     * CrashLogger.
     */
    private void showNoBackupError() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            String code = "";
            code += getString(R.string.error_code) + " : ";
            code += "<font color='red'>2310</font>";
            builder.setMessage(Html.fromHtml(getString(R.string.no_backup_file_tip) + code));
            builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
            CrashLogger.getInstance().appendLog(this, "2310");

        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }
}
