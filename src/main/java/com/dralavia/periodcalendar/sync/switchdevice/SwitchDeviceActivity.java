/*
 * Screen offering four ways to move data. The Android and iOS buttons go to the cloud-switch
 * steps: straight to step 2 when logged in, else step 1. The cloud and email buttons run a backup
 * on a worker thread. That thread maps the createBackup result to an outcome code in arg1 and the
 * channel in arg2, then posts it to handler on the main thread. handler dismisses the progress
 * dialog, then shares the backup file or shows the matching error dialog. onCreate calls findView,
 * initData and initView in that order because initView uses the views findView stores.
 */
package com.dralavia.periodcalendar.sync.switchdevice;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.dralavia.periodcalendar.App;
import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.sync.dialog.NoFileErrorDialog;
import com.dralavia.periodcalendar.sync.dialog.NoSpaceErrorDialog;
import com.dralavia.periodcalendar.sync.dialog.ReadOnlyErrorDialog;
import com.dralavia.periodcalendar.sync.dialog.UnknownErrorDialog;
import com.dralavia.periodcalendar.sync.login.CloudAccountManager;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.AccountUtils;
public class SwitchDeviceActivity extends BaseSettingActivity {

    /**
     * Single tracked progress dialog; showProgressDialog closes any earlier one before replacing
     * it, and handler closes it when the backup result arrives.
     */
    private ProgressDialog progressDialog;
    LinearLayout androidButton;
    LinearLayout iosButton;
    LinearLayout cloudButton;
    LinearLayout emailButton;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it binds to the main looper and handleMessage runs where UI work is allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                dismissProgressDialog();
                // arg1 is the outcome code set in startBackup; arg2 is 0 for email and 1 for
                // cloud. An unknown arg1 hits default and only dismisses the dialog.
                switch (msg.arg1) {
                    default:
                        break;
                    case 10:
                        // 备份成功
                        AnalyticsTracker.getInstance().sendEvent(SwitchDeviceActivity.this, pageName, msg.arg2 == 0 ? "email" : "cloud", "成功", null);
                        // The backup is shared as a one-element EXTRA_STREAM list, whatever the
                        // channel.
                        final Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        try {
                            it.setType("application/octet-stream");
                            final ArrayList<Uri> uris = new ArrayList<>();
                            // On success msg.obj is the path returned by createBackup.
                            File f = new File((String) msg.obj);
                            FileUtil.addFileUri(SwitchDeviceActivity.this, uris, f);
                            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The email channel fills in subject, recipient and body and pins the
                            // Gmail package. The cloud channel sets no package, so any app
                            // handling the intent may receive it.
                            if (msg.arg2 == 0) {
                                it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.backup_gmail_title));
                                it.putExtra(
                                        Intent.EXTRA_EMAIL,
                                        new String[]{AccountUtils.getGmailAccount(SwitchDeviceActivity.this)});
                                // The body embeds the current time formatted by
                                // AppSettings.DateUtils.
                                it.putExtra(
                                        Intent.EXTRA_TEXT,
                                        getString(R.string.backup_gmail_tip,
                                                AppSettings.DateUtils.formatDate(System.currentTimeMillis())));
                                it.setPackage("com.google.android.gm");
                            }

                            // On API 24 and later the receiving app needs this flag to read the
                            // URIs placed in EXTRA_STREAM.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivity(it);
                        } catch (ActivityNotFoundException e) {
                            if (msg.arg2 == 0) {
                                try {
                                    it.setPackage("com.android.email");
                                    startActivity(it);
                                } catch (ActivityNotFoundException e1) {
                                    // 没有地方可以接受该信息
                                    // 再尝试给一个普通的
                                    try {
                                        it.setPackage(null);
                                        startActivity(it);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }

                            e.printStackTrace();
                        }
                        break;
                    case 11:
                        // 异常
                        new NoSpaceErrorDialog().show(SwitchDeviceActivity.this, msg.arg2 == 0 ? 52003 : 22003, false);
                        break;
                    case 12:
                        // 异常
                        new NoFileErrorDialog().show(SwitchDeviceActivity.this, msg.arg2 == 0 ? 52005 : 22005);
                        break;
                    case 13:
                        // 异常
                        new ReadOnlyErrorDialog().show(SwitchDeviceActivity.this, msg.arg2 == 0 ? 52006 : 22006, false);
                        break;
                    case 14:
                        // 异常
                        new UnknownErrorDialog().show(SwitchDeviceActivity.this, msg.arg2 == 0 ? 52001 : 22001);
                        break;
                }
            }
        }
    };

    /**
     * Shows a non-cancelable progress dialog and logs the chosen channel, then runs createBackup
     * off the UI thread. byEmile true means email, false means cloud. The result always returns
     * through handler, which is where the dialog gets dismissed.
     */
    private void startBackup(final boolean byEmile) {
        if (byEmile) {
            showProgressDialog(getString(R.string.backup_to_gmail), false);
            AnalyticsTracker.getInstance().sendEvent(SwitchDeviceActivity.this, pageName, "方式", "email", null);
        } else {
            showProgressDialog(getString(R.string.backup_to_cloud), false);
            AnalyticsTracker.getInstance().sendEvent(SwitchDeviceActivity.this, pageName, "方式", "云存储", null);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackupTask exporter = new BackupTask();
                // createBackup returns either a failure token (ENOSPC, ENOENT, EROFS, UNKNOWN) or,
                // on success, the path of the written file. Any other string is treated as success
                // and sent on as the file path.
                String result = exporter.createBackup(SwitchDeviceActivity.this, this, AppSettings.DateUtils,
                        AppSettings.backupRepository, FileUtil.getBackupFolder(SwitchDeviceActivity.this), true);

                // Message.obtain takes a message from the shared pool; what = 1 is the only value
                // handler acts on.
                Message msg = Message.obtain();
                msg.obj = result;
                msg.what = 1;
                // These arg1 values must match the cases in handler. A new token added to
                // createBackup would fall through to 10 and be treated as a file path.
                if (result.equals("ENOSPC")) {
                    msg.arg1 = 11;
                } else if (result.equals("ENOENT")) {
                    msg.arg1 = 12;
                } else if (result.equals("EROFS")) {
                    msg.arg1 = 13;
                } else if (result.equals("UNKNOWN")) {
                    msg.arg1 = 14;
                } else {
                    msg.arg1 = 10;
                }
                // handler reads arg2 to choose the analytics label, the share target and the error
                // code.
                if (byEmile) {
                    msg.arg2 = 0;
                } else {
                    msg.arg2 = 1;
                }
                // Posting to handler moves the result from the worker thread to the main thread
                // before any dialog or startActivity call.
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Does nothing when no dialog exists or it is not showing; any exception from dismiss is
     * printed and swallowed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the current dialog first so only one is tracked at a time. The cancel listener is
     * empty, so cancelling only closes the dialog. Failures to create or show the dialog are
     * printed, not thrown.
     */
    private void showProgressDialog(String msg, boolean isCancelable) {
        dismissProgressDialog();
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(isCancelable);
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSwitchStep() {
        // 登录了，直接跳2
        if (CloudAccountManager.getInstance().isLoggedIn()) {
            // is_login true makes step 2 hide its step number.
            Intent intent = new Intent(this, SwitchStep2Activity.class);
            intent.putExtra("is_login", true);
            startActivity(intent);
        } else {
            // 没有登录，跳1
            Intent intent = new Intent(this, SwitchStep1Activity.class);
            startActivity(intent);

        }
    }

    /**
     * Both backup buttons route here; isEmail true selects email, false selects cloud.
     */
    private void backupByChannel(boolean isEmail) {
        startBackup(isEmail);
    }

    @Override
    public void findView() {
        androidButton = findViewById(R.id.btn_android);
        iosButton = findViewById(R.id.btn_ios);
        cloudButton = findViewById(R.id.btn_cloud);
        emailButton = findViewById(R.id.btn_email);
    }

    @Override
    protected int getLayoutId() {
        // Chooses the mirrored layout when the inherited locale is a right-to-left language.
        return LanguageUtils.isRtlLanguage(locale) ? R.layout.activity_switch_device_rtl : R.layout.activity_switch_device;
    }

    @Override
    public void initData() {
        setTitle(R.string.new_backup_transfer_data);
    }

    @Override
    public void initView() {
        androidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android and iOS differ only in the analytics label; both continue through
                // openSwitchStep.
                AnalyticsTracker.getInstance().sendEvent(SwitchDeviceActivity.this, pageName, "方式", "Android", null);
                openSwitchStep();
            }
        });
        iosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEvent(SwitchDeviceActivity.this, pageName, "方式", "iOS", null);
                openSwitchStep();
            }
        });
        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupByChannel(false);
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupByChannel(true);
            }
        });
        // Debug builds only: tapping the tip text opens step 2 with is_login false, skipping login
        // and sync, so its step number stays visible.
        if (App.isDebug) {
            findViewById(R.id.tv_tip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SwitchDeviceActivity.this, SwitchStep2Activity.class);
                    intent.putExtra("is_login", false);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first; the views are then looked up before initData and
        // initView touch them.
        super.onCreate(savedInstanceState);
        findView();
        initData();
        initView();
    }

    @Override
    public void setPageName() {
        // pageName labels every analytics event sent from this screen.
        pageName = "Switch Device";
    }
}
