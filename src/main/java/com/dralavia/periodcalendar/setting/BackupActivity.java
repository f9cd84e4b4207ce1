package com.dralavia.periodcalendar.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Revision;
import com.google.api.services.drive.model.RevisionList;
import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.NewUserActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.dialog.BackupRestoreDialog;
import com.dralavia.periodcalendar.dialog.DatabaseChecker;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.FeedbackSender;
import com.dralavia.periodcalendar.dialog.GoogleDriveDialog;
import com.dralavia.periodcalendar.sync.dropbox.DropboxActivity;
import com.dralavia.periodcalendar.sync.dropbox.DropboxBackup;
import com.dralavia.periodcalendar.sync.dropbox.DropboxFileActivity;
import com.dralavia.periodcalendar.sync.dropbox.DropboxHelper;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.sync.googledrive.GoogleDriveAccount;
import com.dralavia.periodcalendar.sync.googledrive.GoogleDriveFileActivity;
import com.dralavia.periodcalendar.sync.googledrive.ShowFile;
import com.dralavia.periodcalendar.util.AccountUtils;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.GooglePlayIntents;
import com.dralavia.periodcalendar.util.NetworkUtils;
import com.dralavia.periodcalendar.util.RestoreTask;
import com.dralavia.periodcalendar.util.StorageUtils;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registers itself as the list's item-click listener in setupUi; onItemClick dispatches on each
 * row's title resource rather than on its position.
 */
public class BackupActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {
    /**
     * Progress dialog owned only by the folder scan; it is kept apart from progressDialog so that
     * the scan's progress messages can update and dismiss it without touching any other
     * operation's dialog.
     */
    private ProgressDialog scanProgress;
    /**
     * Shared progress dialog for every backup, restore, cloud listing and login operation; each
     * operation replaces the reference, and dismissProgress or the handler closes whichever one is
     * current.
     */
    private ProgressDialog progressDialog;
    /**
     * Shown while the newest local backup is looked up; the MSG_SHOW_LOCAL_CHOICE case acts only
     * if this dialog is still showing, so a result that arrives after it was dismissed is dropped.
     */
    private ProgressDialog localProgress;
    /**
     * Dropbox helper created in initAdapter and used for login state, starting and finishing auth,
     * unlinking and handing its client to upload, list and download calls.
     */
    private DropboxHelper mDBApi;
    /**
     * Rows shown by itemAdapter; refreshItems clears and refills this same list object, which the
     * adapter was built around, then notifies the adapter.
     */
    private ArrayList<SettingItem> al_item;
    private ListView lv;

    private SettingItemAdapter itemAdapter;

    /**
     * Holds the last dialog built with builder.create() for the backup target, the local file list
     * and the local restore choice, so onPause can dismiss it; the option dialogs in
     * showRestoreOptions and showBackupOptions are held in local variables of the same name and
     * are not tracked here.
     */
    private Dialog dialog;
    /**
     * Backup repository taken from AppSettings in initAdapter and passed to some backup and
     * restore calls; other paths read AppSettings.backupRepository directly.
     */
    private DatabaseUtils mData;
    /**
     * Date helper taken from AppSettings, passed to BackupTask and used to format the date in the
     * email backup text.
     */
    private CycleCalculator dateUtil;

    // handler消息类型
    private final int MSG_RESTORE_LOCAL_DONE = 0;
    /**
     * Values of Message.what understood by messageHandler. They are final fields with constant
     * initializers, so the handler can use them as case labels; it also matches the literal values
     * 5, 6, 7 and 19, so none of these constants may take one of those values or the switch would
     * hold a duplicate label and fail to compile.
     */
    private final int MSG_BACKUP_CLOUD_DONE = 1;
    private final int MSG_BACKUP_LOCAL_DONE = 2;
    private final int MSG_SHOW_SCAN_CHOICE = 4;
    private final int MSG_SHOW_LOCAL_CHOICE = 8;
    private final int MSG_BACKUP_DROPBOX_DONE = 9;
    private final int MSG_DROPBOX_FETCH_FILES = 11;
    private final int MSG_RESTORE_DROPBOX_DONE = 12;
    private final int MSG_DROPBOX_UNAUTH = 14;
    private final int MSG_BACKUP_GOOGLE_DRIVE_DONE = 15;
    private final int MSG_GOOGLE_DRIVE_FETCH_FILES = 16;
    private final int MSG_RESTORE_GOOGLE_DRIVE_DONE = 17;
    private final int MSG_GOOGLE_DRIVE_LOGIN_DONE = 18;
    private final int MSG_GOOGLE_DRIVE_AUTH_FAILED = 20;
    private final int MSG_DROPBOX_FINISH_AUTH = 22;

    /**
     * Dropbox login state cached by refreshItems; together with the stored Drive account name it
     * decides whether the backup reminder row is shown.
     */
    private boolean isLoggedIn;
    /**
     * Set to SYNC_RESTORE or SYNC_BACKUP when an option dialog opens, and read later by auth
     * callbacks and handler cases to decide whether to list backups for restore or to upload a new
     * one.
     */
    private int syncType;
    /**
     * Set just before Dropbox auth starts; onResume checks it to finish auth when the user
     * returns. It is saved in instance state under "mGoForAuth" so that it survives the activity
     * being recreated while the auth screen is in front.
     */
    private boolean waitingForAuth = false;

    // 当前操作: 恢复 / 备份
    private final int SYNC_RESTORE = 1;
    /**
     * Both values are used as case labels in switches on syncType, so they must stay distinct
     * constants.
     */
    private final int SYNC_BACKUP = 2;

    // startActivityForResult 请求码
    private final int REQUEST_SELECT_FOLDER = 0;
    /**
     * Request codes for startActivityForResult; every result first passes through the Google
     * sign-in result check in onActivityResult and is then dispatched on these values when the
     * result is RESULT_OK.
     */
    private final int REQUEST_SELECT_FILE = 1;
    private final int REQUEST_DROPBOX = 2;
    private final int REQUEST_DROPBOX_FILE = 3;
    private final int REQUEST_PICK_FILE = 4;
    private final int REQUEST_GOOGLE_DRIVE_FILE = 6;

    private final int code_1 = 1;
    private final int code_2 = 2;
    private final int code_3 = 3;
    private final int code_4 = 4;
    private final int code_5 = 5;
    private final int code_6 = 6;
    private final int code_7 = 7;
    private final int code_8 = 8;
    private final int code_9 = 9;
    private final int code_10 = 10;
    private final int code_11 = 11;
    private final int code_12 = 12;
    private final int code_13 = 13;
    private final int code_14 = 14;
    private final int code_15 = 15;
    /**
     * Equals the arg1 value 403 that backupToGoogleDrive posts when an error message mentions the
     * Drive storage quota, and that the MSG_BACKUP_GOOGLE_DRIVE_DONE case maps to the Drive
     * no-space dialog.
     */
    private final int code_DRIVE_QUOTA = 403;
    private final int code_16 = 16;

    /**
     * Offsets added to displayed error codes: showUnknownBackupError adds code1000 (209 shows as
     * 1209), while showUnknownRestoreError, showCannotRestoreError and showWrongFileTypeError add
     * code2000 (516 shows as 2516).
     */
    private final int code1000 = 1000;
    private final int code2000 = 2000;
    private final int code100 = 100;
    private final int code200 = 200;
    private final int code300 = 300;
    private final int code400 = 400;
    private final int code500 = 500;
    private final int code0 = 0;
    private final int code2 = 2;
    private final int code3 = 3;
    private final int code4 = 4;
    private final int code5 = 5;
    private final int code6 = 6;
    private final int code9 = 9;
    private final int code10 = 10;
    private final int code11 = 11;
    private final int code12 = 12;
    private final int code13 = 13;
    private final int code14 = 14;
    private final int code15 = 15;
    private final int code16 = 16;

    /**
     * Number of backup files found by the current scan; reset to 0 when scanBackupFolders starts,
     * increased by arg1 of each what-7 message and printed by updateScanProgress.
     */
    private int fileCount;
    /**
     * Cleared, together with a row refresh, when the handler receives what 19.
     */
    private boolean isProcessing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: bindListView sets lv, initAdapter attaches the adapter to lv, and
        // setupUi registers the click listener on lv, so a null lv would fail in either later
        // step.
        bindListView();
        initAdapter();
        setupUi();

        int from = getIntent().getIntExtra("type", 0);
        switch (from) {
            case 1:
                // If storage permission is missing, the request goes through PermissionHelper with
                // a callback; the options dialog opens only from onRetry, a denial asks again with
                // request code 10001 using the same callback, and a grant reported to onResult
                // only logs an event.
                if (!PermissionHelper.getInstance().hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "", "请求-storage", null);
                    PermissionHelper.getInstance().requestStoragePermission(this, new PermissionCallback() {
                        @Override
                        public void onResult(boolean hasPermission) {
                            if (!hasPermission) {
                                AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝1-storage", null);
                                PermissionHelper.getInstance().requestPermission(BackupActivity.this, 10001, this);
                            } else {
                                AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝2-storage", null);
                            }
                        }

                        @Override
                        public void onRetry() {
                            showRestoreOptions();
                            AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "获取-storage", null);
                        }
                    });
                } else {
                    showRestoreOptions();
                }
                break;
            // Same permission flow as for type 1, but it leads to the backup options dialog.
            case 2:
                if (!PermissionHelper.getInstance().hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "", "请求-storage", null);
                    PermissionHelper.getInstance().requestStoragePermission(this, new PermissionCallback() {
                        @Override
                        public void onResult(boolean hasPermission) {
                            if (!hasPermission) {
                                AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝1-storage", null);
                                PermissionHelper.getInstance().requestPermission(BackupActivity.this, 10001, this);
                            } else {
                                AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝2-storage", null);
                            }
                        }

                        @Override
                        public void onRetry() {
                            showBackupOptions();
                            AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "获取-storage", null);
                        }
                    });
                } else {
                    showBackupOptions();
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mGoForAuth", waitingForAuth);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        waitingForAuth = savedInstanceState.getBoolean("mGoForAuth", false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (waitingForAuth) {
            waitingForAuth = false;
            verifyDropboxLogin();
        }
        refreshItems();
        super.onResume();
    }

    /**
     * Shows the shared progress dialog, calls finishAuth on a background thread and posts
     * MSG_DROPBOX_FINISH_AUTH with arg1 0 when it returned true and 1 otherwise; the handler then
     * continues the current syncType flow or reopens the option dialog.
     */
    private void verifyDropboxLogin() {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.loding));
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = MSG_DROPBOX_FINISH_AUTH;
                if (mDBApi.finishAuth()) {
                    msg.arg1 = 0;
                } else {
                    msg.arg1 = 1;
                }
                messageHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * Must run before initAdapter and setupUi, which both use lv.
     */
    public void bindListView() {
        lv = (ListView) findViewById(R.id.setting_list);
    }

    /**
     * Creates the Dropbox helper, captures the shared repository and date helper, and binds an
     * empty row list to the adapter; refreshItems fills the list later from onResume.
     */
    public void initAdapter() {
        mDBApi = new DropboxHelper(BackupActivity.this);
        mData = AppSettings.backupRepository;
        dateUtil = AppSettings.DateUtils;

        al_item = new ArrayList<>();
        itemAdapter = new SettingItemAdapter(this, al_item);

        lv.setAdapter(itemAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers this activity as the list's click listener; the rows themselves appear only after
     * refreshItems runs.
     */
    public void setupUi() {
        setToolbarTitle(getString(R.string.set_backup));
        lv.setOnItemClickListener(this);
    }

    /**
     * Rebuilds all rows from scratch and notifies the adapter. Restore and backup rows are always
     * added; the reminder row only when neither Dropbox nor Google Drive is linked; the help row
     * only for certain UI languages. onItemClick dispatches on each row's title resource, so row
     * order can change without breaking clicks.
     */
    private void refreshItems() {
        al_item.clear();

        SettingItem si;

        si = new SettingItem();
        si.setType(0);
        si.setTitleRes(R.string.restore);
        si.setTitle(getString(R.string.restore));
        si.setIcon(getRestoreIcon());
        al_item.add(si);

        si = new SettingItem();
        si.setType(0);
        si.setTitleRes(R.string.backup);
        si.setTitle(getString(R.string.backup));
        si.setIcon(getBackupIcon());
        al_item.add(si);

        // Refreshed here on each rebuild, so a Dropbox link or unlink is reflected the next time
        // refreshItems runs.
        isLoggedIn = mDBApi.isLoggedIn();

        // 未登录dropbox且未登录google drive时显示备份提醒
        if (!isLoggedIn && AppSettings.getGoogleDriveAccountName(this).equals("")) {

            // Shown only when Dropbox is not logged in and the stored Drive account name is empty,
            // because once either cloud is linked a local backup reminder is not offered.
            si = new SettingItem();
            si.setType(1);
            si.setTitleRes(R.string.backup_reminder);
            si.setTitle(getString(R.string.backup_reminder));

            // -1 means the reminder is off and the row is unchecked. Stored values 0 and 2 show
            // the weekly subtitle and 1 and 3 the monthly one; showBackupReminderChoice writes 0
            // for weekly and 1 for monthly. Any other non-negative value shows a checked row with
            // no subtitle.
            int reminder = AppSettings.getBackupReminder(this, -1);
            if (reminder > -1) {
                si.setChecked(true);
                switch (reminder) {
                    case 0:
                    case 2:
                        si.setSubtitle(getString(R.string.backup_weekly));
                        break;
                    case 1:
                    case 3:
                        si.setSubtitle(getString(R.string.backup_monthly));
                        break;
                    default:
                        break;
                }
            } else {
                si.setChecked(false);
            }

            al_item.add(si);
        }

        // The help row is added only when the lowercased language code of the current locale
        // matches one of the listed codes.
        String lang = locale.getLanguage().toLowerCase();
        if (lang.equals("") || lang.equals("") || lang.equals("") || lang.equals("")
                || lang.equals("") || lang.equals("") || lang.equals("") || lang.equals("")
                || lang.equals("") || lang.equals("") || lang.equals("") || lang.equals("")
                || lang.equals("") || lang.equals("")) {
            si = new SettingItem();
            si.setType(0);
            si.setTitleRes(R.string.how_to_change_phone);
            si.setTitle(getString(R.string.how_to_change_phone));
            al_item.add(si);

        }

        // Required after the rebuild, since the adapter reads the same list object and would
        // otherwise draw stale rows.
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the same drawable as getRestoreIcon, so the two rows share one icon.
     */
    private int getBackupIcon() {
        return R.drawable.ic_setting_backup;
    }

    private int getRestoreIcon() {
        return R.drawable.ic_setting_backup;
    }

    /**
     * Toggles the reminder: when it is off (-1) the user picks a frequency, and when it is on any
     * click turns it off by storing -1 and rebuilding the rows.
     */
    private void onBackupReminderClick() {
        if (AppSettings.getBackupReminder(this, -1) == -1) {
            showBackupReminderChoice();
        } else {
            AppSettings.setBackupReminder(this, -1);
            refreshItems();
        }
    }

    /**
     * Looks for the newest local backup on a background thread and posts its path in the message
     * Bundle under "path". The handler starts a full folder scan when the path is null and offers
     * restore-this-file or scan otherwise.
     */
    private void pickLocalBackupFile() {
        localProgress = new ProgressDialog(BackupActivity.this);
        localProgress.setMessage(getString(R.string.loding));
        localProgress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String filePath = new RestoreTask().findLatestBackup(BackupActivity.this);
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("path", filePath);
                msg.setData(data);
                msg.what = MSG_SHOW_LOCAL_CHOICE;
                messageHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        SettingItem si;
        si = al_item.get(position);

        int titleRes = si.getTitleRes();

        if (titleRes == R.string.restore) {
            // Same storage permission flow as in onCreate: options open only from onRetry or when
            // permission is already held.
            if (!PermissionHelper.getInstance().hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "", "请求-storage", null);
                PermissionHelper.getInstance().requestStoragePermission(this, new PermissionCallback() {
                    @Override
                    public void onResult(boolean hasPermission) {
                        if (!hasPermission) {
                            AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝1-storage", null);
                            PermissionHelper.getInstance().requestPermission(BackupActivity.this, 10001, this);
                        } else {
                            AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝2-storage", null);
                        }
                    }

                    @Override
                    public void onRetry() {
                        showRestoreOptions();
                        AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "获取-storage", null);
                    }
                });
            } else {
                showRestoreOptions();
            }
        } else if (titleRes == R.string.backup) {
            // Backup counterpart of the restore branch above, ending in showBackupOptions.
            if (!PermissionHelper.getInstance().hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "", "请求-storage", null);
                PermissionHelper.getInstance().requestStoragePermission(this, new PermissionCallback() {
                    @Override
                    public void onResult(boolean hasPermission) {
                        if (!hasPermission) {
                            AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝1-storage", null);
                            PermissionHelper.getInstance().requestPermission(BackupActivity.this, 10001, this);
                        } else {
                            AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝2-storage", null);
                        }
                    }

                    @Override
                    public void onRetry() {
                        showBackupOptions();
                        AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "获取-storage", null);
                    }
                });
            } else {
                showBackupOptions();
            }

        } else if (titleRes == R.string.backup_reminder) {
            // Toggles the backup reminder on or off.
            onBackupReminderClick();

        } else if (titleRes == R.string.how_to_change_phone) {

            // Chooses between a video help page and a text help page by the locale's language
            // code.
            String lang = locale.getLanguage().toLowerCase();
            if (lang.equals("") || lang.equals("") || lang.equals("")) {
                Intent i = new Intent(BackupActivity.this, HowSwitchVideoActivity.class);
                startActivity(i);
            } else {
                Intent i = new Intent(BackupActivity.this, HowSwitchActivity.class);
                startActivity(i);
            }

        }

    }

    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Shows the default backup folder path as the message. The positive button backs up there; the
     * negative button opens FolderSelectActivity, whose "folder" extra comes back through
     * onActivityResult under REQUEST_SELECT_FOLDER.
     */
    private void showBackupTargetDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(R.string.backup_to);

        // 添加文件路径
        builder.setMessage(FileUtil.getBackupFolder(this));

        // 确认备份
        builder.setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backupToDefaultFolder();
            }
        });

        builder.setNegativeButton(R.string.select_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BackupActivity.this, FolderSelectActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_FOLDER);
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GoogleDriveAccount.onSignInResult(this, requestCode, resultCode, data, new GoogleDriveAccount.DriveCallback() {
            @Override
            public void onSuccess() {
                // After a successful sign-in, storage permission is checked again before touching
                // the cloud, since the backup and download steps write local files.
                if (!PermissionHelper.getInstance().hasPermission(BackupActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "请求-storage", null);
                    PermissionHelper.getInstance().requestStoragePermission(BackupActivity.this, new PermissionCallback() {
                        @Override
                        public void onResult(boolean hasPermission) {
                            if (!hasPermission) {
                                AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝1-storage", null);
                                PermissionHelper.getInstance().requestPermission(BackupActivity.this, 10001, this);
                            } else {
                                AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝2-storage", null);
                            }
                        }

                        @Override
                        public void onRetry() {
                            // Restore passes false and backup passes true: with true,
                            // loginGoogleDrive also downloads any existing cloud backup, so the
                            // backup flow can ask whether to restore that copy instead of
                            // overwriting it.
                            switch (syncType) {
                                case SYNC_RESTORE:
                                    loginGoogleDrive(false);
                                    break;
                                case SYNC_BACKUP:
                                    loginGoogleDrive(true);
                                    break;
                                default:
                                    break;
                            }
                            AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "获取-storage", null);
                        }
                    });
                } else {
                    switch (syncType) {
                        case SYNC_RESTORE:
                            loginGoogleDrive(false);
                            break;
                        case SYNC_BACKUP:
                            loginGoogleDrive(true);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                // "Auth Cancel" is treated as the user backing out, so no error dialog appears;
                // any other failure shows code 209, displayed as 2209 for restore or 1209 for
                // backup.
                if (message.equals("Auth Cancel")) {
                    return;
                }
                switch (syncType) {
                    case SYNC_RESTORE:
                        showUnknownRestoreError(209);
                        break;
                    case SYNC_BACKUP:
                        showUnknownBackupError(209);
                        break;
                    default:
                        break;
                }
            }
        });

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_FOLDER:
                    // The chosen folder is checked with File.canWrite before the backup starts; an
                    // unwritable folder shows a read-only tip (code 1112) whose OK button falls
                    // back to the default folder.
                    String folder = data.getStringExtra("folder");
                    File f = new File(folder);
                    if (f.canWrite()) {
                        backupToCustomFolder(folder);
                    } else {
                        showReadOnlyTip(1112);
                    }
                    break;

                case REQUEST_SELECT_FILE:
                    // 选择恢复文件
                    String path = data.getStringExtra("file");
                    // FileSelectActivity returns the chosen path under "file"; the value "dropbox"
                    // skips the local restore and finishes the screen directly.
                    if (!path.equals("dropbox")) {
                        AnalyticsTracker.getInstance().sendEvent(this, pageName, "", "选择文件恢复", null);
                        restoreFromFile(path, null, false);
                    } else {
                        finishRestore();
                    }

                    break;
                // Returned from DropboxActivity, which the share fallback starts; the screen is
                // closed the same way as after a successful restore.
                case REQUEST_DROPBOX:
                    finishRestore();
                    break;
                // DropboxFileActivity returns the remote path and revision of the chosen backup.
                case REQUEST_DROPBOX_FILE:
                    restoreFromDropbox(data.getStringExtra("path"), data.getStringExtra("rev"));
                    break;
                // Handles the system picker. A "file:" URI is turned into a File and must end in
                // ".pc"; a "content:" URI is accepted without a name check and later read through
                // the ContentResolver. Both ask for confirmation before overwriting data, and a
                // URI with any other scheme is ignored without a message.
                case REQUEST_PICK_FILE:
                    if (data != null && data.getData() != null) {
                        try {
                            final Uri uri = data.getData();
                            if (uri.toString().startsWith("file:")) {
                                // new URI throws URISyntaxException on a malformed string, which
                                // is only printed; new File(URI) throws IllegalArgumentException
                                // for a URI it cannot map to a path, which reaches the generic
                                // catch and shows the wrong-file dialog with code 516.
                                URI fileUri = new URI(data.getData().toString());
                                File mFile = new File(fileUri);

                                String fName = mFile.getName();

                                // For example "cycle.pc" passes and "cycle.txt" shows the
                                // wrong-file dialog with a reselect button and displayed code
                                // 2516.
                                if (fName.endsWith(".pc")) {
                                    try {
                                        // Captured as a final local so the confirm button's
                                        // listener can use it after this method returns.
                                        final String absolutePath = mFile.getAbsolutePath();
                                        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
                                        builder.setTitle(getString(R.string.tip));
                                        builder.setMessage(getString(R.string.is_cover_data_tip));
                                        // 确定
                                        builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                                                restoreFromFile(absolutePath, null, false);
                                                dialog.dismiss();
                                            }
                                        });
                                        // 取消
                                        builder.setNegativeButton(getString(R.string.cancel), null);
                                        builder.create();
                                        builder.show();
                                    } catch (Exception e) {
                                        CrashHelper.getInstance().reportException(BackupActivity.this, e);
                                    }
                                } else {
                                    showWrongFileTypeError(true, 516);
                                }
                            } else if (uri.toString().startsWith("content:")) {

                                try {
                                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
                                    builder.setTitle(getString(R.string.tip));
                                    builder.setMessage(getString(R.string.is_cover_data_tip));
                                    // 确定
                                    builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);

                                            // isUri true makes restoreFromFile open the content
                                            // through a stream instead of reading a file path.
                                            restoreFromFile(null, uri, true);
                                            dialog.dismiss();
                                        }
                                    });
                                    // 取消
                                    builder.setNegativeButton(getString(R.string.cancel), null);
                                    builder.create();
                                    builder.show();
                                } catch (Exception e) {
                                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                                }
                            }

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            showWrongFileTypeError(true, 516);
                            CrashHelper.getInstance().reportException(BackupActivity.this, e);
                        }
                    }
                    break;
                case REQUEST_GOOGLE_DRIVE_FILE:
                    // Both ids are required because the download fetches one specific revision of
                    // one file.
                    if (data.getExtras().getString("fileId") != null && data.getExtras().getString("revisionId") != null) {
                        downloadGoogleDriveBackup(data.getExtras().getString("fileId"), data.getExtras().getString("revisionId"));
                    }
                    break;
                default:
                    break;
            }
        }

        // Runs even for cancelled or unrelated results, so the rows always reflect the current
        // Dropbox and Drive link state.
        refreshItems();

    }

    /**
     * Non-cancelable progress, then a background createBackup into the default folder.
     * createBackup returns either the new file's path or one of the sentinels "ENOSPC", "ENOENT",
     * "EROFS" or "UNKNOWN", which become arg1 8, 11, 9 and 2; any other string is a success (arg1
     * 1, obj = path).
     */
    private void backupToDefaultFolder() {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.backup_to_sdcard));
        progressDialog.setCancelable(false);
        progressDialog.show();
        AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "本地备份_默认文件夹", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                BackupTask backupTask = new BackupTask();
                String mPath = backupTask.createBackup(BackupActivity.this, this, dateUtil, mData, FileUtil.getBackupFolder(BackupActivity.this), true);
                Message msg = Message.obtain();
                msg.what = MSG_BACKUP_LOCAL_DONE;
                if (mPath.equals("ENOSPC")) {
                    // 存储空间不足
                    msg.arg1 = 8;
                } else if (mPath.equals("ENOENT")) {
                    // 文件系统损坏
                    msg.arg1 = 11;
                } else if (mPath.equals("EROFS")) {
                    // 文件只读
                    msg.arg1 = 9;
                    // For a read-only failure the folder is sent as obj; the handler compares it
                    // with the default folder to choose which read-only dialog to show.
                    msg.obj = FileUtil.getBackupFolder(BackupActivity.this);
                } else if (mPath.equals("UNKNOWN")) {
                    // 未知错误
                    msg.arg1 = 2;
                } else {
                    msg.arg1 = 1;
                    msg.obj = mPath;
                }
                messageHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * Same sentinel mapping as backupToDefaultFolder, but the backup goes into the folder chosen
     * in FolderSelectActivity.
     */
    private void backupToCustomFolder(final String path) {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.backup_to_sdcard));
        progressDialog.setCancelable(false);
        progressDialog.show();
        AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "本地备份_自定义文件夹", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                BackupTask backupTask = new BackupTask();
                String mPath = backupTask.createBackup(BackupActivity.this, this, dateUtil, mData, path, true);
                Message msg = Message.obtain();
                msg.what = MSG_BACKUP_LOCAL_DONE;
                if (mPath.equals("ENOSPC")) {
                    // 存储空间不足
                    msg.arg1 = 8;
                } else if (mPath.equals("ENOENT")) {
                    // 文件系统损坏
                    msg.arg1 = 11;
                } else if (mPath.equals("EROFS")) {
                    // 文件只读
                    msg.arg1 = 9;
                    // Here obj is the custom folder, so in the handler it differs from the default
                    // folder and the read-only dialog offers a retry into the default folder.
                    msg.obj = path;
                } else if (mPath.equals("UNKNOWN")) {
                    // 未知错误
                    msg.arg1 = 2;
                } else {
                    msg.arg1 = 1;
                    msg.obj = mPath;
                }
                messageHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * Writes a backup to the default folder and lets the handler share it. obj always holds the
     * string createBackup returned, and arg2 records the target for the share step: 0 for the
     * Gmail path and 1 for the generic share sheet.
     */
    private void backupToCloud(final boolean isGmail) {
        progressDialog = new ProgressDialog(BackupActivity.this);
        if (isGmail) {
            progressDialog.setMessage(getString(R.string.backup_to_gmail));
            AnalyticsTracker.getInstance().sendEvent(this, pageName, "", "email_gmail", null);
        } else {
            progressDialog.setMessage(getString(R.string.backup_to_cloud));
            AnalyticsTracker.getInstance().sendEvent(this, pageName, "", "", null);
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                BackupTask backupTask = new BackupTask();
                String mPath = backupTask.createBackup(BackupActivity.this, this, dateUtil, mData, FileUtil.getBackupFolder(BackupActivity.this), true);
                Message msg = Message.obtain();
                // Set before the result is classified, so on failure obj holds the sentinel
                // string; the handler reads obj as a path only in the success case.
                msg.obj = mPath;
                msg.what = MSG_BACKUP_CLOUD_DONE;
                if (mPath.equals("ENOSPC")) {
                    // 存储空间不足
                    msg.arg1 = 8;
                } else if (mPath.equals("ENOENT")) {
                    // 文件系统损坏
                    msg.arg1 = 11;
                } else if (mPath.equals("EROFS")) {
                    // 文件只读
                    msg.arg1 = 9;
                } else if (mPath.equals("UNKNOWN")) {
                    // 未知错误
                    msg.arg1 = 2;
                } else {
                    msg.arg1 = 1;
                    if (isGmail) {
                        msg.arg2 = 0;
                    } else {
                        msg.arg2 = 1;
                    }
                }
                messageHandler.sendMessage(msg);
            }

        }).start();
    }

    /**
     * Lists the default backup folder's entries with File.list, which returns null when the path
     * is not a readable directory; null or empty shows the no-backup dialog (code 2110). Tapping a
     * name restores the file at folder + "/" + name.
     */
    private void showLocalRestoreList() {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            final File file = new File(FileUtil.getBackupFolder(this));
            final String[] names = file.list();
            if (names == null || names.length <= 0) {
                showNoBackupFileError(2110);
                return;
            }

            builder.setTitle("");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String path = FileUtil.getBackupFolder(BackupActivity.this) + "/" + names[which];
                    restoreFromFile(path, null, false);
                }
            });
            dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Resets the file counter, shows the scan dialog and runs FileUtil.scanBackupFiles on a
     * background thread with this handler, so the scan can post its own progress messages. On
     * success it posts a folder-to-files map with arg1 0; a StackOverflowError posts arg1 1, which
     * makes the handler fall back to the plain default-folder list.
     */
    private void scanBackupFolders() {
        scanProgress = new ProgressDialog(this);
        scanProgress.setMessage(getString(R.string.loding));
        scanProgress.show();
        fileCount = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedHashMap<String, ArrayList<String>> folderMap = FileUtil.scanBackupFiles(BackupActivity.this, messageHandler, 5);
                    Message msg = Message.obtain();
                    msg.what = MSG_SHOW_SCAN_CHOICE;
                    msg.arg1 = 0;
                    msg.obj = folderMap;
                    messageHandler.sendMessage(msg);
                } catch (StackOverflowError e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_SHOW_SCAN_CHOICE;
                    msg.arg1 = 1;
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                }
            }
        }).start();
    }

    /**
     * Builds the scan progress text "<count> file(s) found" plus the current path cut to its last
     * 20 characters. For example, with fileCount 3 and a 30-character path the text is "3 files
     * found", a newline, then "..." and the path's last 20 characters; a count of 0 or 1 uses the
     * singular "file".
     */
    private void updateScanProgress(String s) {
        StringBuffer sb = new StringBuffer();
        sb.append(fileCount);
        if (fileCount > 1) {
            sb.append(" files");
        } else {
            sb.append(" file");
        }
        sb.append(" found");
        sb.append("\n");
        if (s.length() > 20) {
            sb.append("...");
            sb.append(s.substring(s.length() - 20));
        } else {
            sb.append(s);
        }

        // Only called while scanProgress is showing, as checked by the what-6 case.
        scanProgress.setMessage(sb.toString());
    }

    /**
     * Two choices from the local_restore_ways array: index 0 restores the newest backup found by
     * pickLocalBackupFile, and index 1 scans storage for all backups. The array order must match
     * these indices.
     */
    private void showLocalRestoreChoice(final String path) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setItems(getResources().getStringArray(R.array.local_restore_ways), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            restoreFromFile(path, null, false);
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "本地_自动恢复", null);
                            break;
                        case 1:
                            scanBackupFolders();
                            break;
                        default:
                            break;
                    }
                }
            });
            dialog = builder.create();
            dialog.show();

        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Marks the flow as a restore, then builds the restore option dialog, telling it whether
     * Google Drive can be offered (Drive usable or Play Store installed), and wires each layout's
     * click. Every listener dismisses the dialog after acting, and the logout listeners are
     * attached only when an account is linked.
     */
    private void showRestoreOptions() {
        try {
            syncType = SYNC_RESTORE;
            final GoogleDriveDialog dialog = new GoogleDriveDialog(this, GoogleDriveAccount.isGoogleDriveAvailable(this) || GoogleDriveAccount.isPlayStoreInstalled(this), messageHandler);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            dialog.getDropboxLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    // Offline shows network error code 2313. If Dropbox is already linked the
                    // backups are listed; otherwise auth starts and waitingForAuth lets onResume
                    // finish it, after which the MSG_DROPBOX_FINISH_AUTH case lists backups
                    // because syncType is SYNC_RESTORE.
                    if (NetworkUtils.isNetworkAvailable(BackupActivity.this)) {
                        if (mDBApi.isLoggedIn()) {
                            fetchDropboxBackups();
                        } else {
                            waitingForAuth = true;
                            mDBApi.startAuth();
                        }
                    } else {
                        showNetworkError(false, 2313);
                    }
                    dialog.dismiss();
                }
            });
            if (mDBApi.isLoggedIn()) {
                // Tapping the Dropbox status asks whether to unlink; this is wired only while
                // logged in.
                dialog.getDropboxAuthStatus().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDropboxLogout();
                        dialog.dismiss();
                    }
                });
            }
            dialog.getLocalLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "点击本地存储", null);
                    // Leads to MSG_SHOW_LOCAL_CHOICE, which chooses between the newest file and a
                    // full scan.
                    pickLocalBackupFile();
                    dialog.dismiss();
                }
            });
            dialog.getGmailLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    // Opens HowRestoreActivity with type 2; the help layout opens the same
                    // activity with type 1.
                    Intent intent = new Intent(BackupActivity.this, HowRestoreActivity.class);
                    intent.putExtra("type", 2);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog.getFileLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    // Any MIME type is allowed because backup files may be reported with an
                    // unknown type; onActivityResult checks the scheme and name instead.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    startActivityForResult(intent, REQUEST_PICK_FILE);
                    dialog.dismiss();
                }
            });
            dialog.getHelpLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    String lang = locale.getLanguage().toLowerCase();
                    if (lang.equals("") || lang.equals("") || lang.equals("")) {
                        Intent i = new Intent(BackupActivity.this, HowRestoreVideoActivity.class);
                        startActivity(i);
                    } else {
                        Intent intent = new Intent(BackupActivity.this, HowRestoreActivity.class);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                    dialog.dismiss();
                }
            });
            dialog.getGoogleDriveLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "点击googledrive", null);
                    // Order of checks: network (code 2213), then Drive availability (Play services
                    // dialog), then sign-in. When not signed in, requestSignIn delivers its result
                    // to onActivityResult, whose success callback calls loginGoogleDrive(false),
                    // and the MSG_GOOGLE_DRIVE_LOGIN_DONE case then lists the backups.
                    if (!NetworkUtils.isNetworkAvailable(BackupActivity.this)) {
                        showNetworkError(false, 2213);
                    } else {
                        if (!GoogleDriveAccount.isGoogleDriveAvailable(BackupActivity.this)) {
                            showGmsResetError();
                        } else {
                            if (GoogleDriveAccount.isSignedIn(BackupActivity.this)) {
                                fetchGoogleDriveBackups();
                            } else {
                                try {
                                    GoogleDriveAccount.requestSignIn(BackupActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failure to start sign-in shows the restore error with code
                                    // 209 (displayed 2209).
                                    showUnknownRestoreError(209);
                                }
                            }
                        }
                    }
                    dialog.dismiss();
                }
            });
            // The Drive logout prompt is wired only when an account name is stored.
            if (!TextUtils.isEmpty(GoogleDriveAccount.getAccountName(BackupActivity.this))) {
                dialog.getGoogleDriveAuthStatus().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmGoogleDriveLogout();
                        dialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }

    }

    /**
     * Backup counterpart of showRestoreOptions: it marks the flow as a backup and wires Dropbox,
     * local, Gmail, generic share, help and Google Drive choices with the same pattern of network,
     * login and permission checks.
     */
    private void showBackupOptions() {
        try {
            syncType = SYNC_BACKUP;
            final BackupRestoreDialog dialog = new BackupRestoreDialog(this, GoogleDriveAccount.isGoogleDriveAvailable(this) || GoogleDriveAccount.isPlayStoreInstalled(this), messageHandler);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            dialog.getDropboxLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    // Offline shows backup network code 1313; not linked starts auth, and after
                    // onResume finishes it the MSG_DROPBOX_FINISH_AUTH case uploads because
                    // syncType is SYNC_BACKUP.
                    if (NetworkUtils.isNetworkAvailable(BackupActivity.this)) {
                        if (mDBApi.isLoggedIn()) {
                            backupToDropbox();
                        } else {
                            waitingForAuth = true;
                            mDBApi.startAuth();
                        }
                    } else {
                        showNetworkBackupError(1313);
                    }
                    dialog.dismiss();
                }
            });
            if (mDBApi.isLoggedIn()) {
                dialog.getDropboxAuthStatus().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmDropboxLogout();
                        dialog.dismiss();
                    }
                });
            }
            dialog.getLocalLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "点击本地存储", null);
                    // Asks for default or custom folder before writing the file.
                    showBackupTargetDialog();
                    dialog.dismiss();
                }
            });
            dialog.getGmailLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);

                    // The Gmail path needs GET_ACCOUNTS because the share step fills the recipient
                    // from the device's Gmail account; a denial re-requests with code 10002, and
                    // the backup starts only from onRetry or when the permission is already held.
                    if (!PermissionHelper.getInstance().hasPermission(BackupActivity.this, "android.permission.GET_ACCOUNTS")) {
                        AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "请求-account", null);
                        PermissionHelper.getInstance().requestAccountPermission(BackupActivity.this, new PermissionCallback() {
                            @Override
                            public void onResult(boolean hasPermission) {
                                if (!hasPermission) {
                                    AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝1-account", null);
                                    PermissionHelper.getInstance().requestPermission(BackupActivity.this, 10002, this);
                                } else {
                                    AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "拒绝2-account", null);
                                }
                            }

                            @Override
                            public void onRetry() {
                                backupToCloud(true);
                                AnalyticsTracker.getInstance().sendEventByRegion(BackupActivity.this, pageName, "", "获取-account", null);
                            }
                        });
                    } else {
                        backupToCloud(true);
                    }
                    dialog.dismiss();
                }
            });
            dialog.getCloudLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    // false sends the backup to the generic share sheet instead of Gmail.
                    backupToCloud(false);
                    dialog.dismiss();
                }
            });
            dialog.getHelpLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    String lang = locale.getLanguage().toLowerCase();
                    if (lang.equals("") || lang.equals("") || lang.equals("")) {
                        Intent i = new Intent(BackupActivity.this, HowBackupVideoActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(BackupActivity.this, HowBackupActivity.class);
                        startActivity(i);
                    }
                    dialog.dismiss();
                }
            });
            dialog.getGoogleDriveLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "点击googledrive", null);
                    // Same order as the restore side: network (code 1213), Drive availability,
                    // then sign-in; once signed in, loginGoogleDrive(true) checks for an existing
                    // cloud backup before uploading.
                    if (!NetworkUtils.isNetworkAvailable(BackupActivity.this)) {
                        showNetworkBackupError(1213);
                    } else {
                        if (!GoogleDriveAccount.isGoogleDriveAvailable(BackupActivity.this)) {
                            showGmsResetError();
                        } else {
                            if (GoogleDriveAccount.isSignedIn(BackupActivity.this)) {
                                backupToGoogleDrive();
                            } else {
                                try {
                                    GoogleDriveAccount.requestSignIn(BackupActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Displayed as 1209, since backup error codes get 1000 added.
                                    showUnknownBackupError(209);
                                }
                            }
                        }
                    }
                    dialog.dismiss();
                }
            });
            if (!TextUtils.isEmpty(GoogleDriveAccount.getAccountName(BackupActivity.this))) {
                dialog.getGoogleDriveAuthStatus().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        confirmGoogleDriveLogout();
                        dialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Shows the linked account's display name, read through a fresh DropboxHelper; confirming
     * unlinks and rebuilds the rows, which brings the reminder row back when Drive is not linked
     * either.
     */
    private void confirmDropboxLogout() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.dropbox_log_out, new DropboxHelper(BackupActivity.this).getDisplayName()));
            // 确定
            builder.setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    mDBApi.unlink();
                    refreshItems();
                }
            });
            // 取消
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Writes a local backup, then uploads it. Local sentinels map to arg1 8, 11, 9 and 2 as in the
     * local backup. Upload result null gives arg1 5 (network dialog 1313), "null" triggers re-auth
     * through MSG_DROPBOX_UNAUTH, "ENOSPC" gives 10 (Dropbox full), and any other string counts as
     * success.
     */
    private void backupToDropbox() {
        try {
            // Showing the progress dialog is wrapped so that a failure to show it does not stop
            // the backup thread from starting.
            progressDialog = new ProgressDialog(BackupActivity.this);
            progressDialog.setMessage(getString(R.string.backup_to_dropbox));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                BackupTask backupTask = new BackupTask();
                String mPath = backupTask.createBackup(BackupActivity.this, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(BackupActivity.this), true);
                Message msg = Message.obtain();
                msg.what = MSG_BACKUP_DROPBOX_DONE;
                if (mPath.equals("ENOSPC")) {
                    // 存储空间不足
                    msg.arg1 = 8;
                    messageHandler.sendMessage(msg);
                } else if (mPath.equals("ENOENT")) {
                    // 文件系统损坏
                    msg.arg1 = 11;
                    messageHandler.sendMessage(msg);
                } else if (mPath.equals("EROFS")) {
                    // 文件只读
                    msg.arg1 = 9;
                    messageHandler.sendMessage(msg);
                } else if (mPath.equals("UNKNOWN")) {
                    // 未知错误
                    msg.arg1 = 2;
                    messageHandler.sendMessage(msg);
                } else {
                    // Uploads only after createBackup produced a real file path.
                    String result = DropboxBackup.uploadBackup(BackupActivity.this, mDBApi.getClient(), mPath);
                    if (result != null) {
                        if (result.equals("null")) {
                            messageHandler.sendEmptyMessage(MSG_DROPBOX_UNAUTH);
                        } else {
                            if (result.equals("ENOSPC")) {
                                // dropbox空间不足
                                msg.arg1 = 10;
                                messageHandler.sendMessage(msg);
                            } else {
                                msg.arg1 = 1;
                                messageHandler.sendMessage(msg);
                            }
                        }
                    } else {
                        msg.arg1 = 5;
                        messageHandler.sendMessage(msg);

                    }

                }
            }

        }).start();
    }

    /**
     * Lists Dropbox backups on a background thread. The list is stored in
     * SessionState.dropboxFiles, because the intent that later starts DropboxFileActivity carries
     * no extras. listBackups returns a two-element array: the list and a status string.
     */
    private void fetchDropboxBackups() {
        AnalyticsTracker.getInstance().sendEvent(this, pageName, "", "获取备份文件", null);
        try {
            progressDialog = new ProgressDialog(BackupActivity.this);
            progressDialog.setMessage(getString(R.string.loding));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                DropboxBackup db = new DropboxBackup();
                Object[] result = db.listBackups(BackupActivity.this, mDBApi.getClient());
                SessionState.getInstance().dropboxFiles = (List) result[0];
                String mResult = (String) result[1];

                // Status "null" restarts auth; "no file" gives arg1 4; otherwise a null list gives
                // 5 (network error 2313), an empty list 4 (no-backup code 2310) and a non-empty
                // list 1 (open the file picker).
                if (mResult.equals("null")) {
                    messageHandler.sendEmptyMessage(MSG_DROPBOX_UNAUTH);
                } else if (mResult.equals("no file")) {
                    Message msg = Message.obtain();
                    msg.what = MSG_DROPBOX_FETCH_FILES;
                    msg.arg1 = 4;
                    messageHandler.sendMessage(msg);
                } else {
                    Message msg = Message.obtain();
                    msg.what = MSG_DROPBOX_FETCH_FILES;
                    if (SessionState.getInstance().dropboxFiles == null) {
                        msg.arg1 = 5;
                    } else if (SessionState.getInstance().dropboxFiles.size() <= 0) {
                        msg.arg1 = 4;
                    } else {
                        msg.arg1 = 1;
                    }
                    messageHandler.sendMessage(msg);
                }
            }

        }).start();
    }

    /**
     * Downloads the chosen revision. A null result gives arg1 5; the string "null" posts
     * MSG_DROPBOX_UNAUTH, and the MSG_RESTORE_DROPBOX_DONE sent afterwards still carries the
     * default arg1 0, which matches no case and only dismisses progress.
     */
    private void restoreFromDropbox(final String path, final String rev) {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.restore_data));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                String filePath = DropboxBackup.downloadBackup(BackupActivity.this, mDBApi.getClient(), path, rev);
                Message msg = Message.obtain();
                msg.what = MSG_RESTORE_DROPBOX_DONE;
                if (filePath == null) {
                    msg.arg1 = 5;
                } else {
                    if (!filePath.equals("null")) {

                        // 自动备份
                        BackupTask backupTask = new BackupTask();
                        // A safety backup of the current data is written before the restore
                        // overwrites it; false is passed here where user-started backups pass
                        // true, and handleAutoBackup runs only when isBackupSucceeded accepts the
                        // returned string.
                        String backFile = backupTask.createBackup(BackupActivity.this, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(BackupActivity.this), false);
                        if (backupTask.isBackupSucceeded(backFile)) {
                            FileUtil.handleAutoBackup(BackupActivity.this, backFile);
                        }

                        // 恢复
                        RestoreTask restoreTask = new RestoreTask();
                        // RestoreTask codes map to handler codes: 0 success to 1, 1 needs newer
                        // app to 6, 2 bad format to 15, 3 read-only to 9, 4 no space to 8, 5 file
                        // system error to 11, and anything else to 14.
                        int r = restoreTask.restore(BackupActivity.this, this, AppSettings.backupRepository, filePath);

                        switch (r) {
                            case 0:
                                // 成功
                                msg.arg1 = 1;
                                break;
                            case 1:
                                // 需要升级
                                msg.arg1 = 6;
                                break;
                            case 2:// 文件格式不正确
                                msg.arg1 = 15;
                                break;
                            case 3:// 文件只读
                                msg.arg1 = 9;
                                break;
                            case 4:// 空间不足
                                msg.arg1 = 8;
                                break;
                            case 5:// 文件系统损坏
                                msg.arg1 = 11;
                                break;
                            default:
                                msg.arg1 = 14;
                                break;
                        }
                    } else {
                        messageHandler.sendEmptyMessage(MSG_DROPBOX_UNAUTH);
                    }
                }

                messageHandler.sendMessage(msg);

            }

        }).start();
    }

    /**
     * Writes a local backup, looks up the existing Drive backup file id and uploads to it. arg1
     * starts at 1 and is changed only on failure: sentinels map to 8, 11, 9 and 2, and a null
     * upload result to 5. Exceptions become separate codes in the catch blocks below.
     */
    private void backupToGoogleDrive() {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.backup_to_google_drive));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    BackupTask backupTask = new BackupTask();
                    String backFile = backupTask.createBackup(BackupActivity.this, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(BackupActivity.this), true);
                    Message msg = Message.obtain();
                    msg.what = MSG_BACKUP_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 1;
                    if (backFile.equals("ENOSPC")) {
                        msg.arg1 = 8;
                    } else if (backFile.equals("ENOENT")) {
                        msg.arg1 = 11;
                    } else if (backFile.equals("EROFS")) {
                        msg.arg1 = 9;
                    } else if (backFile.equals("UNKNOWN")) {
                        msg.arg1 = 2;
                    } else {
                        String backupFileId = GoogleDriveAccount.findBackupFileId(BackupActivity.this);
                        if (GoogleDriveAccount.uploadBackup(BackupActivity.this, backupFileId, backFile) == null) {
                            msg.arg1 = 5;
                        }
                    }
                    messageHandler.sendMessage(msg);
                } catch (UserRecoverableAuthIOException e) {
                    try {
                        Message msg = Message.obtain();
                        msg.what = MSG_BACKUP_GOOGLE_DRIVE_DONE;
                        msg.arg1 = 3;
                        msg.obj = e.getIntent();
                        messageHandler.sendMessage(msg);
                    } catch (NullPointerException ex) {
                        Message msg = Message.obtain();
                        msg.what = MSG_BACKUP_GOOGLE_DRIVE_DONE;
                        msg.arg1 = 7;
                        msg.obj = "intent_null";
                        messageHandler.sendMessage(msg);
                        CrashHelper.getInstance().reportException(BackupActivity.this, e);
                    }
                } catch (IOException e) {
                    // Prefixing "" turns a null message into the string "null", so equals and
                    // contains below cannot throw. A message equal to "NetworkError" is not
                    // reported; one containing "Drive storage quota" becomes 403, and everything
                    // else becomes 7.
                    String error = "" + e.getMessage();
                    if (!error.equals("NetworkError")) {
                        CrashHelper.getInstance().reportException(BackupActivity.this, e);
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_BACKUP_GOOGLE_DRIVE_DONE;
                    if (error.contains("Drive storage quota")) {
                        msg.arg1 = 403;
                    } else {
                        msg.arg1 = 7;
                    }
                    msg.obj = "";
                    messageHandler.sendMessage(msg);
                } catch (SecurityException e) {
                    // A SecurityException clears the stored Drive account name, so later rows and
                    // checks treat Drive as unlinked.
                    AppSettings.setDriveAccountName(BackupActivity.this, "");
                    Message msg = Message.obtain();
                    msg.what = MSG_BACKUP_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 7;
                    msg.obj = "Security";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (IllegalArgumentException e) {
                    // Sent as MSG_GOOGLE_DRIVE_AUTH_FAILED, which allows one automatic sign-in
                    // retry per session.
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_AUTH_FAILED;
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (NoSuchFieldError e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_BACKUP_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 7;
                    msg.obj = "NoSuchFieldError";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (Exception e) {
                    String error = "" + e.getMessage();
                    Message msg = Message.obtain();
                    msg.what = MSG_BACKUP_GOOGLE_DRIVE_DONE;
                    if (error.contains("Drive storage quota")) {
                        msg.arg1 = 403;
                    } else {
                        msg.arg1 = 7;
                    }
                    msg.obj = "other";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                }
            }

        }).start();
    }

    /**
     * Shows the stored Drive account name; confirming signs out, and only a successful sign-out
     * rebuilds the rows, while a failure is ignored.
     */
    private void confirmGoogleDriveLogout() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.google_drive_log_out, AppSettings.getGoogleDriveAccountName(BackupActivity.this)));
            // 确定
            builder.setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    GoogleDriveAccount.signOut(BackupActivity.this, new GoogleDriveAccount.DriveCallback() {
                        @Override
                        public void onSuccess() {
                            refreshItems();
                        }

                        @Override
                        public void onFailure(String message) {
                        }
                    });
                }
            });
            // 取消
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Runs after sign-in. The normal path posts MSG_GOOGLE_DRIVE_LOGIN_DONE with arg1 1. When
     * showRestore is true (the backup flow) it also downloads any existing cloud backup; a
     * non-empty path sets arg2 12 and obj, and the handler then asks whether to restore that copy
     * or overwrite it.
     */
    private void loginGoogleDrive(final boolean showRestore) {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.login) + "...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                    msg.arg1 = 5;
                    // The value written last is the one sent; arg1 is 1 for every message built on
                    // this path.
                    msg.arg1 = 1;
                    if (showRestore) {
                        String filePath = GoogleDriveAccount.downloadBackup(BackupActivity.this);
                        if (filePath != null && !filePath.equals("")) {
                            // 显示提示框 是否要覆盖原有数据
                            msg.arg2 = 12;
                            msg.obj = filePath;
                        }
                    }

                    messageHandler.sendMessage(msg);
                } catch (UserRecoverableAuthIOException e) {
                    try {
                        e.printStackTrace();
                        Message msg = Message.obtain();
                        msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                        msg.arg1 = 3;
                        msg.obj = e.getIntent();
                        messageHandler.sendMessage(msg);
                    } catch (NullPointerException ex) {
                        Message msg = Message.obtain();
                        msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                        msg.arg1 = 7;
                        msg.obj = "intent_null";
                        messageHandler.sendMessage(msg);
                        CrashHelper.getInstance().reportException(BackupActivity.this, ex);

                    }
                } catch (IOException e) {
                    String error = "" + e.getMessage();
                    if (!error.equals("NetworkError")) {
                        CrashHelper.getInstance().reportException(BackupActivity.this, e);
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                    msg.arg1 = 7;
                    msg.obj = "";
                    messageHandler.sendMessage(msg);
                } catch (NullPointerException e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                    msg.arg1 = 7;
                    msg.obj = "NullPoint";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (SecurityException e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                    msg.arg1 = 7;
                    msg.obj = "Security";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (IllegalArgumentException e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_AUTH_FAILED;
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                    msg.arg1 = 7;
                    msg.obj = "other";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (NoSuchFieldError e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_LOGIN_DONE;
                    msg.arg1 = 7;
                    msg.obj = "NoSuchFieldError";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                }
            }

        }).start();
    }

    /**
     * Offered when a cloud backup already exists during a backup flow: "restore" restores the
     * existing cloud copy, and "continue backup" uploads a new backup over it.
     */
    private void showRestoreCoverDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.cover_data_tip);
            builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restoreFromGoogleDrive();
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                }
            });
            builder.setNegativeButton(R.string.continue_backup, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    backupToGoogleDrive();
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                }
            });
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Downloads the Drive backup and restores it. r starts at -1, meaning no file, which is
     * reported as arg1 5 (network dialog 2213). Any Throwable sets r to 1, so it is reported like
     * an old-version file (arg1 6, code 211 shown as 2211). Success uses arg1 13, which the
     * handler treats the same as 1.
     */
    private void restoreFromGoogleDrive() {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.restore_data));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                int r = -1;
                // 是否有文件
                try {
                    String fileName = GoogleDriveAccount.downloadBackup(BackupActivity.this);
                    if (!TextUtils.isEmpty(fileName)) {
                        RestoreTask restoreTask = new RestoreTask();
                        // Unlike the Dropbox and revision restores, this path writes no safety
                        // backup before restoring.
                        r = restoreTask.restore(BackupActivity.this, this, mData, fileName);
                    }
                } catch (Throwable e) {
                    // 出错
                    AnalyticsTracker.getInstance().logError(BackupActivity.this, "BackupActivity", 36, e, "");
                    e.printStackTrace();
                    r = 1;
                }

                Message msg = Message.obtain();
                msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;

                switch (r) {
                    case -1:// 没有文件
                        msg.arg1 = 5;
                        break;
                    case 0:
                        // 成功
                        msg.arg1 = 13;
                        break;
                    case 1:
                        // 需要升级
                        msg.arg1 = 6;
                        break;
                    case 2:// 文件格式不正确
                        msg.arg1 = 15;
                        break;
                    case 3:// 文件只读
                        msg.arg1 = 9;
                        break;
                    case 4:// 空间不足
                        msg.arg1 = 8;
                        break;
                    case 5:// 文件系统损坏
                        msg.arg1 = 11;
                        break;
                    default:
                        msg.arg1 = 14;
                        break;
                }

                messageHandler.sendMessage(msg);

            }

        }).start();
    }

    /**
     * Summarises the newest backup: the list arrives sorted newest first, and each file's
     * revisions are sorted newest first, so index 0 of both is the latest. Returns without a
     * dialog for a null or empty list or a null first entry.
     */
    private void showGoogleDriveBackupInfo(final ArrayList<ShowFile> mList) {
        if (mList == null || mList.size() <= 0 || mList.get(0) == null) {
            return;
        }
        try {
            final ShowFile mShowFile = mList.get(0);
            StringBuffer sb = new StringBuffer();
            sb.append(mShowFile.getDescription()).append("\n");
            // 备份时间
            sb.append(getString(R.string.backup_time));
            // "title" holds the revision's modified time in epoch milliseconds as a string, so it
            // is parsed back to long for formatting.
            sb.append(" " + AppSettings.DateUtils.formatDateTime(this, Long.parseLong((String) ((HashMap) mShowFile.getRevisions().get(0)).get("title")), locale));
            // 文件大小
            sb.append("\n");
            sb.append(getString(R.string.file_size));
            sb.append(" " + (String) ((HashMap) mShowFile.getRevisions().get(0)).get("size"));

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.google_drive);
            builder.setMessage(sb.toString());
            // "More backups" hands the whole list to GoogleDriveFileActivity; its chosen fileId
            // and revisionId come back under REQUEST_GOOGLE_DRIVE_FILE.
            builder.setNegativeButton(R.string.more_backup, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(BackupActivity.this, GoogleDriveFileActivity.class);
                    intent.putExtra("list", mList);
                    startActivityForResult(intent, REQUEST_GOOGLE_DRIVE_FILE);
                }
            });
            builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restores the newest revision of the newest file directly.
                    downloadGoogleDriveBackup(mShowFile.getId(), (String) ((HashMap) mShowFile.getRevisions().get(0)).get("id"));
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Lists Drive backup files and their revisions on a background thread. If the progress dialog
     * cannot be shown because the window token is gone, the method returns without starting the
     * thread.
     */
    private void fetchGoogleDriveBackups() {
        try {
            progressDialog = new ProgressDialog(BackupActivity.this);
            progressDialog.setMessage(getString(R.string.loding));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_FETCH_FILES;
                    msg.arg1 = 1;
                    ArrayList<ShowFile> mGoogleDriveFiles = new ArrayList<ShowFile>();
                    String npt = null;
                    // Pages through results with the next page token; the loop continues only
                    // while arg1 is still 1 and the token is non-empty.
                    do {
                        FileList mFileList = GoogleDriveAccount.listBackupFiles(BackupActivity.this, npt);
                        if (mFileList != null) {
                            List<com.google.api.services.drive.model.File> items = mFileList.getFiles();
                            for (com.google.api.services.drive.model.File mFile : items) {
                                // Only files with a description are kept, and the description
                                // becomes the summary's first line.
                                if (mFile.getDescription() != null) {
                                    ShowFile sf = new ShowFile();
                                    sf.setId(mFile.getId());
                                    sf.setDescription(mFile.getDescription());

                                    // Requests only id, size and modifiedTime for each revision,
                                    // which is all the map below stores.
                                    List<Revision> revisionList = ((RevisionList) GoogleDriveAccount.getDriveService(BackupActivity.this).revisions().list(mFile.getId()).setFields("revisions(id, size, modifiedTime)").execute())
                                            .getRevisions();

                                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                                    for (Revision rev : revisionList) {
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("title", String.valueOf(rev.getModifiedTime().getValue()));
                                        map.put("id", rev.getId());
                                        // Size in whole KB, rounded down, with a minimum of 1: 500
                                        // bytes gives 0 and is raised to 1, 1536 bytes gives 1,
                                        // and 3072 bytes gives 3.
                                        long sizeKb = rev.getSize() / 1024L;
                                        if (sizeKb == 0L) {
                                            sizeKb = 1L;
                                        }
                                        map.put("size", sizeKb + "");
                                        list.add(map);
                                    }
                                    // 按修改时间倒序
                                    Collections.sort(list, new Comparator() {

                                        @Override
                                        public int compare(Object lhs, Object rhs) {
                                            HashMap<String, String> l = (HashMap<String, String>) lhs;
                                            HashMap<String, String> r = (HashMap<String, String>) rhs;
                                            long tl = Long.parseLong(l.get("title"));
                                            long tr = Long.parseLong(r.get("title"));
                                            if (tl < tr) {
                                                return 1;
                                            } else if (tl == tr) {
                                                return 0;
                                            } else {
                                                return -1;
                                            }
                                        }
                                    });
                                    sf.setRevisions(list);
                                    mGoogleDriveFiles.add(sf);
                                }
                            }
                        } else {
                            msg.arg1 = 5;
                        }
                        npt = mFileList.getNextPageToken();
                    } while (msg.arg1 == 1 && npt != null && npt.length() > 0);

                    // No kept file across all pages gives arg1 4, which the handler shows as the
                    // no-backup dialog with code 2210.
                    if (mGoogleDriveFiles.size() == 0) {
                        msg.arg1 = 4;
                    } else {
                        // 按最新版本时间倒序
                        Collections.sort(mGoogleDriveFiles, new Comparator() {

                            @Override
                            public int compare(Object lhs, Object rhs) {
                                ShowFile l = (ShowFile) lhs;
                                ShowFile r = (ShowFile) rhs;
                                long tl = Long.parseLong((String) ((HashMap) l.getRevisions().get(0)).get("title"));
                                long tr = Long.parseLong((String) ((HashMap) r.getRevisions().get(0)).get("title"));
                                if (tl < tr) {
                                    return 1;
                                } else if (tl == tr) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        });
                        msg.obj = mGoogleDriveFiles;
                    }
                    messageHandler.sendMessage(msg);
                } catch (UserRecoverableAuthIOException e) {
                    try {
                        e.printStackTrace();
                        Message msg = Message.obtain();
                        msg.what = MSG_GOOGLE_DRIVE_FETCH_FILES;
                        msg.arg1 = 3;
                        msg.obj = e.getIntent();
                        messageHandler.sendMessage(msg);
                    } catch (Exception ex) {
                        Message msg = Message.obtain();
                        msg.what = MSG_GOOGLE_DRIVE_FETCH_FILES;
                        msg.arg1 = 7;
                        msg.obj = "intent_null";
                        messageHandler.sendMessage(msg);
                        CrashHelper.getInstance().reportException(BackupActivity.this, ex);
                    }
                } catch (IOException e) {
                    String error = "" + e.getMessage();
                    if (!error.equals("NetworkError")) {
                        CrashHelper.getInstance().reportException(BackupActivity.this, e);
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_FETCH_FILES;
                    msg.arg1 = 7;
                    msg.obj = "";
                    messageHandler.sendMessage(msg);
                } catch (SecurityException e) {
                    AppSettings.setDriveAccountName(BackupActivity.this, "");
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_FETCH_FILES;
                    msg.arg1 = 7;
                    msg.obj = "Security";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (IllegalArgumentException e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_AUTH_FAILED;
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_FETCH_FILES;
                    msg.arg1 = 7;
                    msg.obj = "other";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (NoSuchFieldError e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_FETCH_FILES;
                    msg.arg1 = 7;
                    msg.obj = "NoSuchFieldError";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                }
            }

        }).start();
    }

    /**
     * Downloads one revision into the temp folder as GoogleDrive.pc, writes a safety backup of
     * current data, then restores the downloaded file. Restore codes map like the Dropbox restore,
     * except that unknown codes become 2 (unknown restore error 200, shown as 2200).
     */
    private void downloadGoogleDriveBackup(final String fileId, final String revisionId) {
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.restore_data));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                    Message msg = Message.obtain();
                    msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                    String filePath = FileUtil.getTempFolder(BackupActivity.this) + "/" + "GoogleDrive" + ".pc";

                    // The stream is closed in finally, so a failed download does not leave the
                    // file handle open.
                    FileOutputStream outputStream = new FileOutputStream(filePath);
                    try {
                        GoogleDriveAccount.getDriveService(BackupActivity.this).revisions().get(fileId, revisionId).executeMediaAndDownloadTo(outputStream);
                    } finally {
                        outputStream.close();
                    }

                    if (filePath.equals("")) {
                        msg.arg1 = 5;
                    } else {
                        // 自动备份
                        BackupTask backupTask = new BackupTask();
                        String backFile = backupTask.createBackup(BackupActivity.this, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(BackupActivity.this), false);
                        if (backupTask.isBackupSucceeded(backFile)) {
                            FileUtil.handleAutoBackup(BackupActivity.this, backFile);
                        }

                        // 恢复
                        RestoreTask restoreTask = new RestoreTask();
                        int r = restoreTask.restore(BackupActivity.this, this, AppSettings.backupRepository, filePath);

                        switch (r) {
                            case 0:
                                // 成功
                                msg.arg1 = 1;
                                break;
                            case 1:
                                // 需要升级
                                msg.arg1 = 6;
                                break;
                            case 2:// 文件格式不正确
                                msg.arg1 = 15;
                                break;
                            case 3:// 文件只读
                                msg.arg1 = 9;
                                break;
                            case 4:// 空间不足
                                msg.arg1 = 8;
                                break;
                            case 5:// 文件系统损坏
                                msg.arg1 = 11;
                                break;
                            default:
                                msg.arg1 = 2;
                                break;
                        }
                    }

                    messageHandler.sendMessage(msg);
                } catch (UserRecoverableAuthIOException e) {
                    try {
                        e.printStackTrace();
                        Message msg = Message.obtain();
                        msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                        msg.arg1 = 3;
                        msg.obj = e.getIntent();
                        messageHandler.sendMessage(msg);
                    } catch (NullPointerException ex) {
                        Message msg = Message.obtain();
                        msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                        msg.arg1 = 7;
                        msg.obj = "intent_null";
                        messageHandler.sendMessage(msg);
                        CrashHelper.getInstance().reportException(BackupActivity.this, ex);
                    }
                } catch (FileNotFoundException e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 7;
                    msg.obj = "FileNotFound";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (IOException e) {
                    String error = "" + e.getMessage();
                    if (!error.equals("NetworkError")) {
                        CrashHelper.getInstance().reportException(BackupActivity.this, e);
                    }
                    Message msg = Message.obtain();
                    msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 7;
                    msg.obj = "";
                    messageHandler.sendMessage(msg);
                } catch (SecurityException e) {
                    AppSettings.setDriveAccountName(BackupActivity.this, "");
                    Message msg = Message.obtain();
                    msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 7;
                    msg.obj = "Security";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (IllegalArgumentException e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_GOOGLE_DRIVE_AUTH_FAILED;
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 7;
                    msg.obj = "other";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                } catch (NoSuchFieldError e) {
                    Message msg = Message.obtain();
                    msg.what = MSG_RESTORE_GOOGLE_DRIVE_DONE;
                    msg.arg1 = 7;
                    msg.obj = "NoSuchFieldError";
                    messageHandler.sendMessage(msg);
                    CrashHelper.getInstance().reportException(BackupActivity.this, e);
                }
            }
        }).start();
    }

    // 从路径或者uri恢复
    private void restoreFromFile(final String path, final Uri mUri, final boolean isUri) {
        // Restores from a file path, or, when isUri is true, from a content URI through a
        // ContentResolver stream. It always writes a safety backup first. Success on the path
        // branch puts the file name in obj for the toast, while the URI branch puts an empty
        // string.
        progressDialog = new ProgressDialog(BackupActivity.this);
        progressDialog.setMessage(getString(R.string.restore_data));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);

                // 自动备份
                BackupTask backupTask = new BackupTask();
                String backFile = backupTask.createBackup(BackupActivity.this, this, AppSettings.DateUtils, AppSettings.backupRepository, FileUtil.getBackupFolder(BackupActivity.this), false);
                if (backupTask.isBackupSucceeded(backFile)) {
                    FileUtil.handleAutoBackup(BackupActivity.this, backFile);
                }

                Message msg = Message.obtain();
                RestoreTask restoreTask = new RestoreTask();

                int r;

                // A content URI cannot be read as a path, so the stream is read instead;
                // FileNotFoundException and SecurityException from opening it both become the
                // unknown error code 2.
                if (isUri) {
                    InputStream is = null;
                    try {
                        is = getContentResolver().openInputStream(mUri);

                        r = restoreTask.restoreFromStream(BackupActivity.this, this, AppSettings.backupRepository, is, false);
                        switch (r) {
                            case 0:
                                // 成功
                                msg.arg1 = 1;
                                msg.obj = "";
                                break;
                            case 1:
                                // 需要升级
                                msg.arg1 = 6;
                                break;
                            case 2:// 文件格式不正确
                                msg.arg1 = 15;
                                break;
                            case 3:// 文件只读
                                msg.arg1 = 9;
                                break;
                            case 4:// 空间不足
                                msg.arg1 = 8;
                                break;
                            case 5:// 文件系统损坏
                                msg.arg1 = 11;
                                break;
                            default:
                                msg.arg1 = 2;
                                break;
                        }
                    } catch (FileNotFoundException e) {
                        msg.arg1 = 2;
                        AnalyticsTracker.getInstance().logError(BackupActivity.this, "BackupActivity", 51, e, "");
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        msg.arg1 = 2;
                        AnalyticsTracker.getInstance().logError(BackupActivity.this, "BackupActivity", 52, e, "");
                        e.printStackTrace();
                    } finally {
                        // The stream is closed whether the restore succeeded or threw, and a close
                        // failure is only logged.
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            AnalyticsTracker.getInstance().logError(BackupActivity.this, "BackupActivity", 53, e, "");
                            e.printStackTrace();
                        }
                    }
                } else {
                    r = restoreTask.restore(BackupActivity.this, this, mData, path);

                    switch (r) {
                        case 0:
                            // 成功
                            msg.arg1 = 1;
                            // Keeps the text after the last "/", so "/sdcard/backup/a.pc" gives
                            // "a.pc" for the success toast.
                            msg.obj = path.substring(path.lastIndexOf("/") + 1);
                            break;
                        case 1:
                            // 需要升级
                            msg.arg1 = 6;
                            break;
                        case 2:// 文件格式不正确
                            msg.arg1 = 15;
                            break;
                        case 3:// 文件只读
                            msg.arg1 = 9;
                            break;
                        case 4:// 空间不足
                            msg.arg1 = 8;
                            break;
                        case 5:// 文件系统损坏
                            msg.arg1 = 11;
                            break;
                        default:
                            msg.arg1 = 2;
                            break;
                    }
                }

                // The what value is set once after both branches, so the handler always receives
                // MSG_RESTORE_LOCAL_DONE.
                msg.what = MSG_RESTORE_LOCAL_DONE;
                messageHandler.sendMessage(msg);

            }

        }).start();
    }

    /**
     * Receives every background result. It is created during field initialisation on the main
     * thread and so runs there, which lets it dismiss dialogs, show new ones and start activities.
     * Each case first closes the relevant progress dialog, then branches on arg1.
     */
    private Handler messageHandler = new Handler() {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // 从路径或者uri恢复完成
                case MSG_RESTORE_LOCAL_DONE:
                    // Local and picker restores. Success toasts and closes the screen through
                    // finishRestore; failures show restore dialogs whose codes are 100 (shown
                    // 2100), 111 (2111), 2102, 2105, 2106 and 116 (2116).
                    dismissProgress();
                    switch (msg.arg1) {
                        case 1:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.restore_success, msg.obj), "显示toast/备份恢复页/本地恢复成功");
                            finishRestore();
                            break;

                        case 2:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showUnknownRestoreError(100);
                            break;

                        case 6:// 版本太旧
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-需要升级", null);
                            showCannotRestoreError(BackupActivity.this, 111);
                            break;

                        case 8:// 空间不足
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-空间不足", null);
                            showRestoreNoSpaceError(2102);
                            break;

                        case 9:// 只读
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件只读", null);
                            showRestoreReadOnlyError(2105);
                            break;

                        case 11:// 读文件出错
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件系统损坏", null);
                            showRestartPhoneError(2106);
                            break;

                        case 15:// 文件格式错误
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件格式错误", null);
                            showWrongFileTypeError(false, 116);
                            break;
                        default:
                            break;
                    }
                    break;

                // 备份到邮箱或云端完成
                case MSG_BACKUP_CLOUD_DONE:
                    dismissProgress();
                    switch (msg.arg1) {

                        // 分享备份文件
                        case 1: {
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            try {
                                shareIntent.setType("application/octet-stream");

                                ArrayList<Uri> backupFileUris = new ArrayList<Uri>();
                                File file = new File((String) msg.obj);
                                FileUtil.addFileUri(BackupActivity.this, backupFileUris, file);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, backupFileUris);
                                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (msg.arg2 == 0) {
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.backup_gmail_title));
                                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AccountUtils.getGmailAccount(BackupActivity.this) });
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.backup_gmail_tip, dateUtil.formatDate(System.currentTimeMillis())));
                                    shareIntent.setPackage("com.google.android.gm");// 直接发送gmail
                                }
                                // From Android N on, sharing a file needs a content URI, and this
                                // flag lets the receiving app read it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                startActivity(shareIntent);
                            } catch (ActivityNotFoundException ex) {
                                // Fallback chain when no app can take the intent: for the Gmail
                                // path try the stock email app, then any app with no package
                                // pinned, and finally DropboxActivity; the generic share path goes
                                // straight to DropboxActivity. Its result returns as
                                // REQUEST_DROPBOX.
                                if (msg.arg2 == 0) {
                                    try {
                                        shareIntent.setPackage("com.android.email");
                                        startActivity(shareIntent);
                                    } catch (ActivityNotFoundException ex1) {
                                        try {
                                            shareIntent.setPackage(null);
                                            startActivity(shareIntent);
                                        } catch (Exception e) {
                                            Intent i = new Intent(BackupActivity.this, DropboxActivity.class);
                                            i.putExtra("from", 3);
                                            startActivityForResult(i, REQUEST_DROPBOX);
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    Intent i = new Intent(BackupActivity.this, DropboxActivity.class);
                                    i.putExtra("from", 3);
                                    startActivityForResult(i, REQUEST_DROPBOX);
                                }
                            }
                            break;
                        }

                        // 未知错误
                        case 2:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showUnknownBackupError(400);
                            break;
                        // 存储空间不足
                        case 8:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-空间不足", null);
                            showNoSpaceBackupError(1402);
                            break;

                        // A read-only failure while preparing a cloud backup shows the restart
                        // dialog rather than a folder choice.
                        case 9:// 只读
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件只读", null);
                            showRestartPhoneError(1405);
                            break;

                        case 11:// 读文件出错
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件系统损坏", null);
                            showRestartPhoneError(1406);
                            break;
                        default:
                            break;
                    }
                    break;

                // 备份到sdcard完成
                case MSG_BACKUP_LOCAL_DONE:
                    // Local backup results. Success toasts the saved path; read-only failures
                    // choose their dialog by whether obj equals the default folder.
                    dismissProgress();
                    switch (msg.arg1) {

                        // 显示结果
                        case 1:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.backup_local_success) + "\n" + (String) msg.obj, "显示toast/备份恢复页/备份到本地成功");
                            break;

                        // 未知错误
                        case 2:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showUnknownBackupError(100);
                            break;

                        // 存储空间不足
                        case 8:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-空间不足", null);
                            showNoSpaceBackupError(1102);
                            break;

                        case 9:// 只读
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件只读", null);
                            // Equal to the default folder means no fallback folder exists, so a
                            // plain notice is shown; a custom folder gets a dialog whose OK
                            // retries the default folder.
                            if (((String) msg.obj).equals(FileUtil.getBackupFolder(BackupActivity.this))) {
                                showReadOnlyError(1105);
                            } else {
                                showBackupReadOnlyError(1105);
                            }
                            break;

                        case 11:// 读文件出错
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件系统损坏", null);
                            showRestartPhoneError(1106);
                            break;
                        default:
                            break;
                    }
                    break;

                // 扫描备份文件完成
                case MSG_SHOW_SCAN_CHOICE:
                    // Acts only if the scan dialog is still showing, so a scan result that arrives
                    // after that dialog was closed is dropped. arg1 0 opens FileSelectActivity;
                    // any other value falls back to the default-folder list.
                    if (scanProgress != null && scanProgress.isShowing()) {
                        try {
                            scanProgress.dismiss();
                        } catch (IllegalArgumentException e) {
                            CrashHelper.getInstance().reportException(BackupActivity.this, e);
                        }

                        if (msg.arg1 == 0) {
                            // 文件夹标记为1, 文件标记为0
                            Intent intent = new Intent(BackupActivity.this, FileSelectActivity.class);
                            // Flattens the map into two parallel lists: each folder is followed by
                            // its files, with mark 1 for folders and 0 for files. For {A:[a1,a2],
                            // B:[b1]} this gives [A,a1,a2,B,b1] and [1,0,0,1,0]. The LinkedHashMap
                            // keeps the scan's folder order.
                            LinkedHashMap<String, ArrayList<String>> folderMap = (LinkedHashMap<String, ArrayList<String>>) msg.obj;
                            Iterator<String> it = folderMap.keySet().iterator();
                            ArrayList<String> folderList = new ArrayList<String>();
                            ArrayList<Integer> markList = new ArrayList<Integer>();
                            while (it.hasNext()) {
                                String key = it.next();
                                ArrayList<String> files = folderMap.get(key);
                                folderList.add(key);
                                markList.add(1);
                                for (String file : files) {
                                    folderList.add(file);
                                    markList.add(0);
                                }
                            }
                            intent.putExtra("folder_list", folderList);
                            intent.putExtra("mark_list", markList);
                            BackupActivity.this.startActivityForResult(intent, REQUEST_SELECT_FILE);
                        } else {
                            showLocalRestoreList();
                        }
                    }
                    break;

                // 存储卡不可用
                case 5:
                    // Literal what 5: storage cannot be used, so the scan dialog closes and a
                    // toast is shown. The literal values 5, 6 and 7 sit outside this class's
                    // constants and are handled here for messages posted to the handler that
                    // scanBackupFiles receives.
                    if (scanProgress != null && scanProgress.isShowing()) {
                        scanProgress.dismiss();
                    }
                    ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.sd_unmount), "显示toast/备份恢复页/不能发现记忆卡");
                    break;

                // 扫描进度
                case 6:
                    // Literal what 6: obj is the path being scanned, shown only while the scan
                    // dialog is still visible.
                    if (scanProgress != null && scanProgress.isShowing()) {
                        updateScanProgress(msg.obj.toString());
                    }
                    break;

                // 累计找到的文件数
                case 7:
                    // Literal what 7: arg1 new files are added to the running total shown by
                    // updateScanProgress.
                    fileCount += msg.arg1;
                    break;

                // 选择本地恢复方式
                case MSG_SHOW_LOCAL_CHOICE:
                    // The localProgress check also prevents a stale lookup result from opening
                    // dialogs; a null path means no newest file was found, so a full scan starts.
                    if (localProgress != null && localProgress.isShowing()) {
                        localProgress.dismiss();
                        String path = msg.getData().getString("path");
                        if (path == null) {
                            scanBackupFolders();
                        } else {
                            showLocalRestoreChoice(path);
                        }
                    }
                    break;

                // 备份到dropbox完成
                case MSG_BACKUP_DROPBOX_DONE:
                    // Dropbox upload results; arg1 5 reuses the network dialog 1313 with a retry
                    // that reopens the backup options.
                    dismissProgress();
                    switch (msg.arg1) {
                        // 显示结果
                        case 1:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.backup_dropbox_success), "");
                            break;

                        // 未知错误
                        case 2:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showUnknownBackupError(300);
                            break;

                        // 无网络
                        case 5:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showNetworkBackupError(1313);
                            break;

                        // 空间不足
                        case 8:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-空间不足", null);
                            showNoSpaceBackupError(1302);
                            break;

                        // 只读
                        case 9:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件只读", null);
                            showRestartPhoneError(1305);
                            break;

                        // dropbox空间不足
                        case 10:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-dropbox空间不足", null);
                            // Passing 10 selects the Dropbox wording in showNoSpaceError.
                            showNoSpaceError(10, 1303);
                            break;

                        // 系统故障
                        case 11:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件系统损坏", null);
                            showRestartPhoneError(1306);
                            break;
                        default:
                            break;
                    }
                    break;

                // 获取dropbox的备份文件完成
                case MSG_DROPBOX_FETCH_FILES:
                    // Dropbox listing results: 1 opens DropboxFileActivity, which reads the list
                    // left in SessionState; 4 and 5 show the no-backup and network dialogs.
                    dismissProgress();
                    switch (msg.arg1) {
                        case 1: {
                            // 启动 恢复列表
                            Intent intent = new Intent(BackupActivity.this, DropboxFileActivity.class);
                            startActivityForResult(intent, REQUEST_DROPBOX_FILE);
                            break;
                        }

                        case 4:
                            showNoBackupFileError(2310);
                            break;

                        case 5:
                            showNetworkError(false, 2313);
                            break;
                        default:
                            break;
                    }
                    break;

                // 从dropbox恢复完成
                case MSG_RESTORE_DROPBOX_DONE:
                    // Dropbox restore results; success toasts with "Dropbox" as the source name
                    // and closes the screen through finishRestore.
                    dismissProgress();
                    switch (msg.arg1) {
                        case 1:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.restore_success, "Dropbox"), "");
                            finishRestore();
                            break;

                        case 2:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showUnknownRestoreError(300);
                            break;

                        case 5:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showNetworkError(false, 2313);
                            break;

                        case 6:// 版本太旧
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-需要升级", null);
                            showCannotRestoreError(BackupActivity.this, 311);
                            break;

                        case 8:// 存储空间不足
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-空间不足", null);
                            showRestoreNoSpaceError(2303);
                            break;

                        case 9:// 只读
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件只读", null);
                            showRestoreReadOnlyError(2305);
                            break;

                        case 11:// 读文件出错
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件系统损坏", null);
                            showRestartPhoneError(2306);
                            break;

                        case 15:// 文件格式错误
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件格式错误", null);
                            showWrongFileTypeError(false, 316);
                            break;

                        case 16: {
                            // arg1 16 toasts a failure message and opens a help page in a viewing
                            // app.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.dropbox_restore_data_failed), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://www.dropbox.com/help/security/version-history-overview"));
                            startActivity(intent);
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                // dropbox需要重新授权
                case MSG_DROPBOX_UNAUTH:
                    // Re-auth: the flag makes onResume finish auth once the user returns, and
                    // syncType then resumes the same listing or upload.
                    dismissProgress();
                    waitingForAuth = true;
                    mDBApi.startAuth();
                    break;

                // 备份到google drive完成
                case MSG_BACKUP_GOOGLE_DRIVE_DONE:
                    // Drive upload results. arg1 3 requests sign-in again; 5 and 7 both show the
                    // backup network dialog 1213; 403 shows the Drive no-space dialog.
                    dismissProgress();
                    switch (msg.arg1) {
                        case 1:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.backup_google_drive_success), "");
                            break;

                        case 2:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showUnknownBackupError(200);
                            break;

                        case 3:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-需要授权", null);
                            try {
                                GoogleDriveAccount.requestSignIn(BackupActivity.this);
                            } catch (ActivityNotFoundException e) {
                                showUnknownBackupError(209);
                                CrashHelper.getInstance().reportException(BackupActivity.this, e);
                            }
                            break;

                        case 5:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showNetworkBackupError(1213);
                            break;

                        case 7:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-抛出异常", null);
                            showNetworkBackupError(1213);
                            break;

                        case 8:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-空间不足", null);
                            showNoSpaceBackupError(1202);
                            break;

                        case 9:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件只读", null);
                            showRestartPhoneError(1205);
                            break;

                        case 11:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-文件系统损坏", null);
                            showRestartPhoneError(1206);
                            break;

                        case 403:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-drive 空间不足", null);
                            // Any value other than 10 selects the Google wording in
                            // showNoSpaceError.
                            showNoSpaceError(403, 1204);
                            break;
                        default:
                            break;
                    }
                    break;

                // 获取google drive的备份文件完成
                case MSG_GOOGLE_DRIVE_FETCH_FILES:
                    // Drive listing results: 1 shows the newest backup summary; 3 re-requests
                    // sign-in; 4 shows no backup (2210); 5 and 7 show network codes 2213 and 2214.
                    dismissProgress();
                    switch (msg.arg1) {
                        case 1: {
                            ArrayList<ShowFile> mList = (ArrayList<ShowFile>) msg.obj;
                            showGoogleDriveBackupInfo(mList);
                            break;
                        }
                        case 3:
                            try {
                                GoogleDriveAccount.requestSignIn(BackupActivity.this);
                            } catch (ActivityNotFoundException e) {
                                showUnknownRestoreError(209);
                                CrashHelper.getInstance().reportException(BackupActivity.this, e);
                            }
                            break;
                        case 4:
                            showNoBackupFileError(2210);
                            break;
                        case 5:
                            showNetworkError(false, 2213);
                            break;
                        case 7:
                            showNetworkError(false, 2214);
                            break;
                        default:
                            break;
                    }
                    break;

                // 从google drive恢复完成
                case MSG_RESTORE_GOOGLE_DRIVE_DONE:
                    // Drive restore results; 1 and 13 both mean success. 14 shows the network
                    // dialog with code 2200 and a retry that reruns restoreFromGoogleDrive.
                    dismissProgress();
                    switch (msg.arg1) {
                        case 1:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.restore_success, "GoogleDrive"), "");
                            finishRestore();
                            break;

                        case 2:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showUnknownRestoreError(200);
                            break;

                        case 3:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-需要授权", null);
                            try {
                                GoogleDriveAccount.requestSignIn(BackupActivity.this);
                            } catch (ActivityNotFoundException e) {
                                showUnknownRestoreError(209);
                                CrashHelper.getInstance().reportException(BackupActivity.this, e);
                            }
                            break;

                        case 5:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showNetworkError(false, 2213);
                            break;

                        case 6:// 版本太旧
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "失败-需要升级", null);
                            showCannotRestoreError(BackupActivity.this, 211);
                            break;

                        case 7:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showNetworkError(false, 2214);
                            break;

                        case 8:// 空间不足
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "覆盖失败-空间不足", null);
                            showRestoreNoSpaceError(2204);
                            break;

                        case 9:// 只读
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "覆盖失败-文件只读", null);
                            showRestoreReadOnlyError(2205);
                            break;

                        case 11:// 读文件出错
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showRestartPhoneError(2206);
                            break;

                        case 13:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            ToastUtils.showToast(new WeakReference<>(BackupActivity.this), getString(R.string.restore_success, "GoogleDrive"), "");
                            finishRestore();
                            break;

                        case 14:
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showNetworkError(true, 2200);
                            break;

                        case 15:// 文件格式错误
                            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, pageName, "", "", null);
                            showWrongFileTypeError(false, 216);
                            break;
                        default:
                            break;
                    }
                    break;

                // google drive登录完成
                case MSG_GOOGLE_DRIVE_LOGIN_DONE:
                    // Acts only while the login progress dialog is still showing. On arg1 1, a
                    // restore lists backups, and a backup either asks about an existing cloud copy
                    // (arg2 12 with a non-null obj) or uploads at once.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            CrashHelper.getInstance().reportException(BackupActivity.this, e);
                        }
                        switch (msg.arg1) {
                            case 1:
                                switch (syncType) {
                                    case SYNC_RESTORE:
                                        fetchGoogleDriveBackups();
                                        break;
                                    case SYNC_BACKUP:
                                        // 云端已有备份时询问是否覆盖
                                        if (msg.obj != null && msg.arg2 == 12) {
                                            showRestoreCoverDialog();
                                        } else {
                                            backupToGoogleDrive();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                try {
                                    GoogleDriveAccount.requestSignIn(BackupActivity.this);
                                } catch (ActivityNotFoundException e) {
                                    switch (syncType) {
                                        case SYNC_RESTORE:
                                            showUnknownRestoreError(209);
                                            break;
                                        case SYNC_BACKUP:
                                            showUnknownBackupError(209);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 5:
                                switch (syncType) {
                                    case SYNC_RESTORE:
                                        showNetworkError(false, 2213);
                                        break;
                                    case SYNC_BACKUP:
                                        showNetworkBackupError(1213);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                switch (syncType) {
                                    case SYNC_RESTORE:
                                        showNetworkError(false, 2214);
                                        break;
                                    case SYNC_BACKUP:
                                        showNetworkBackupError(1214);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                case 19:
                    // Literal what 19 ends the processing flag and refreshes the rows.
                    isProcessing = false;
                    refreshItems();
                    break;

                // google drive授权参数错误, 仅重新请求一次授权
                case MSG_GOOGLE_DRIVE_AUTH_FAILED:
                    // Allows one automatic sign-in retry: the first auth failure sets
                    // driveAuthRequested in SessionState and requests sign-in; any later one shows
                    // the DatabaseChecker error instead. This class never clears the flag.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            CrashHelper.getInstance().reportException(BackupActivity.this, e);
                        }
                    }
                    if (SessionState.getInstance().driveAuthRequested) {
                        new DatabaseChecker(BackupActivity.this).showError("");
                        break;
                    }
                    SessionState.getInstance().driveAuthRequested = true;
                    try {
                        GoogleDriveAccount.requestSignIn(BackupActivity.this);
                    } catch (Exception e) {
                        // If sign-in cannot even start, the matching unknown error with code 209
                        // is shown for the current flow.
                        switch (syncType) {
                            case SYNC_RESTORE:
                                showUnknownRestoreError(209);
                                break;
                            case SYNC_BACKUP:
                                showUnknownBackupError(209);
                                break;
                            default:
                                break;
                        }
                        CrashHelper.getInstance().reportException(BackupActivity.this, e);
                    }
                    break;

                // dropbox授权完成
                case MSG_DROPBOX_FINISH_AUTH:
                    // arg1 0 means auth finished, so the pending restore listing or backup upload
                    // continues; 1 reopens the option dialog for the current flow. Rows are
                    // rebuilt either way because the login state may have changed.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (msg.arg1 == 0) {
                        switch (syncType) {
                            case SYNC_RESTORE:
                                fetchDropboxBackups();
                                break;
                            case SYNC_BACKUP:
                                backupToDropbox();
                                break;
                            default:
                                break;
                        }
                    } else if (msg.arg1 == 1) {
                        switch (syncType) {
                            case SYNC_RESTORE:
                                showRestoreOptions();
                                break;
                            case SYNC_BACKUP:
                                showBackupOptions();
                                break;
                            default:
                                break;
                        }
                    }
                    refreshItems();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Single-choice list with nothing preselected (-1). Index 0 stores weekly and 1 monthly, which
     * refreshItems shows as subtitles. Cancelling also rebuilds the rows so the reminder row's
     * checked state again matches the stored value, which is still -1.
     */
    private void showBackupReminderChoice() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);

            builder.setSingleChoiceItems(new String[] { getResources().getString(R.string.backup_weekly), getResources().getString(R.string.backup_monthly) }, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.setBackupReminder(BackupActivity.this, which);
                    refreshItems();
                    dialog.dismiss();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    refreshItems();
                }
            });

            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }

    }

    /**
     * Shows the "cannot restore" text with code + 2000 (111 becomes 2111) in red HTML; newlines
     * are removed before Html.fromHtml. Update opens this app's Play Store page, falling back to a
     * plain view intent when no store app handles it. The analytics event logs the code with 2000
     * added.
     */
    private void showCannotRestoreError(Context mContext, int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(mContext);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.cannt_restore_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code + code2000);
            buffer.append("</font>");

            String tip = (buffer.toString()).replace("\n", "");

            builder.setMessage(Html.fromHtml(tip));

            // 跳转到应用商店更新
            builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(GooglePlayIntents.getGooglePlayIntent(BackupActivity.this, "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(GooglePlayIntents.getViewIntent(BackupActivity.this, "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
                        CrashHelper.getInstance().reportException(BackupActivity.this, anfe);
                    }

                }
            });

            // 取消
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + (code + code2000), "", null);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * No-backup dialog shown with the raw code (2110, 2210, 2310); its restore button reopens the
     * restore options.
     */
    private void showNoBackupFileError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.no_backup_file_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showRestoreOptions();
                    dialog.dismiss();
                }
            });

            // 取消
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 无网络错误
    private void showNetworkError(final boolean isGoogleDrive, int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.network_error_restore_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            // 重试
            builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isGoogleDrive) {
                        restoreFromGoogleDrive();
                    } else {
                        showRestoreOptions();
                    }

                }
            });

            // 取消
            builder.setNegativeButton(getString(R.string.cancel), null);

            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 未知错误
    private void showUnknownRestoreError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.unknown_error_restore_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code + code2000);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.send_us_log), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 发邮件 反馈
                    new FeedbackSender(BackupActivity.this, null, "Backup&Restore feedback").onCancel3();
                    dialog.dismiss();
                }
            });

            // 重试
            builder.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showRestoreOptions();
                    dialog.dismiss();
                }
            });

            builder.create();

            builder.show();
            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Backup-side network dialog with the raw code; retry reopens the backup options.
     */
    private void showNetworkBackupError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.network_error_backup_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));
            // 重试
            builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBackupOptions();
                }
            });

            // 取消
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Shows code + 1000 (400 becomes 1400, 209 becomes 1209) but logs the raw code. Its buttons
     * send a feedback email or reopen the backup options.
     */
    private void showUnknownBackupError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.unknown_error_backup_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code + code1000);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.send_us_log), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 发邮件 反馈
                    new FeedbackSender(BackupActivity.this, null, "Backup&Restore feedback").onCancel3();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBackupOptions();
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 只读文件
    private void showReadOnlyError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.read_only_error));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 只读文件, 确定后备份到默认文件夹
    private void showBackupReadOnlyError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.backup_failed_read_only));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            String tip = (buffer.toString()).replace("\n", "");

            builder.setMessage(Html.fromHtml(tip));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    backupToDefaultFolder();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Shown when the picked folder fails canWrite before any backup; OK also falls back to the
     * default folder.
     */
    private void showReadOnlyTip(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.read_onlt_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    backupToDefaultFolder();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 存储空间不足
    private void showNoSpaceBackupError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));
            StorageUtils storage = new StorageUtils();

            Float f = 0.0f;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                f = (float) storage.getFreeStorageMbAt(Environment.getExternalStorageDirectory().getPath());
            } else {
                f = (float) storage.getFreeStorageMbAt(getCacheDir().getAbsolutePath());
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.no_space_error, f, 6));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            String tip = (buffer.toString()).replace("\n", "");

            builder.setMessage(Html.fromHtml(tip));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 只读文件
    private void showRestoreReadOnlyError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.restore_read_only_error));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 存储空间不足
    private void showRestoreNoSpaceError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            Float f = 0.0f;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                f = (float) new StorageUtils().getFreeStorageMbAt(Environment.getExternalStorageDirectory().getPath());
            } else {
                f = (float) new StorageUtils().getFreeStorageMbAt(getCacheDir().getAbsolutePath());
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.restore_no_space_error, f, 6));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            String tip = (buffer.toString()).replace("\n", "");

            builder.setMessage(Html.fromHtml(tip));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 云端存储空间不足, resId为10时是dropbox, 否则是google drive
    private void showNoSpaceError(int resId, int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            if (resId == 10) {
                buffer.append(getString(R.string.dropbox_no_space_tip));
            } else {
                buffer.append(getString(R.string.google_no_space_tip));
            }

            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 文件系统损坏
    private void showRestartPhoneError(int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.restart_phone_tip));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));

            builder.setPositiveButton(getString(R.string.restart_phone), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.send_us_log), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 发邮件 反馈
                    new FeedbackSender(BackupActivity.this, null, "Backup&Restore feedback").onCancel3();
                    dialog.dismiss();
                }
            });

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    // 文件类型错误
    private void showWrongFileTypeError(boolean showReselect, int code) {
        try {

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(BackupActivity.this);
            builder.setTitle(getString(R.string.tip));

            StringBuffer buffer = new StringBuffer();
            buffer.append(getString(R.string.wrong_file_type_tip, getString(R.string.app_name)));
            buffer.append(getString(R.string.error_code));
            buffer.append(" : <font color='red'>");
            buffer.append(code + code2000);
            buffer.append("</font>");

            builder.setMessage(Html.fromHtml(buffer.toString()));
            if (showReselect) {
                builder.setPositiveButton(getString(R.string.reselect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 重新选择
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        startActivityForResult(intent, REQUEST_PICK_FILE);
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), null);
            } else {
                builder.setPositiveButton(getString(R.string.ok), null);
            }

            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(BackupActivity.this, "ErrorCode", "" + code, "", null);
            CrashLogger.getInstance().appendLog(this, "" + code);
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A "type" of 1 continues to NewUserActivity with isNewUser set; any other value just
     * finishes. getExtras() is read without a null check, so the launching intent must carry
     * extras.
     */
    private void exitActivity() {
        if (getIntent().getExtras().getInt("type") != 1) {
            finish();
        } else {
            Intent intent = new Intent(this, NewUserActivity.class);
            intent.putExtra("isNewUser", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * For a launch other than type 1, returns RESULT_OK to the caller and finishes. For type 1 it
     * finishes the main activity held in SessionState, if any, starts AdActivity and finishes, so
     * the app restarts on restored data.
     */
    private void finishRestore() {
        if (getIntent().getExtras().getInt("type") != 1) {
            setResult(RESULT_OK);
            finish();
        } else {
            if (SessionState.getInstance().mainActivity != null) {
                SessionState.getInstance().mainActivity.finish();
            }

            Intent mainIntent = new Intent(this, AdActivity.class);
            startActivity(mainIntent);
            finish();

        }

    }

    /**
     * Shown when Google Drive is not usable; the message ends with AppConfig's error code. OK
     * opens the Play services store page, falling back to a plain view intent.
     */
    private void showGmsResetError() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            String errorCode = "" + AppConfig.getInstance().errorCode;
            builder.setMessage(getString(R.string.reset_for_google_play) + errorCode);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(GooglePlayIntents.getGooglePlayIntent(BackupActivity.this, "https://play.google.com/store/apps/details?id=com.google.android.gms"));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(GooglePlayIntents.getViewIntent(BackupActivity.this, "https://play.google.com/store/apps/details?id=com.google.android.gms"));
                        CrashHelper.getInstance().reportException(BackupActivity.this, anfe);
                    }

                }
            });
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(this, "ErrorCode", "" + AppConfig.getInstance().errorCode, "", null);
        } catch (WindowManager.BadTokenException e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    /**
     * Closes the shared progress dialog if it is showing; any exception from dismissing is
     * reported instead of thrown, since the handler may run after the window has gone.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(BackupActivity.this, e);
        }
    }

    @Override
    public void setPageName() {
        pageName = "备份恢复页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

}
