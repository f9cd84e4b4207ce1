/*
 * First step of moving data to a new device: the user signs in with Google, then local data is
 * synced before step 2 opens. startGoogleLogin checks the network, shows a progress dialog and
 * starts a GoogleLoginManager, which is also fed results through onActivityResult and reports to
 * loginCallback. A successful login calls syncData. On a successful sync it switches to the UI
 * thread, re-applies the language and opens step 2 while finishing this screen. On error it
 * chooses a plain error, a re-login prompt or a retry dialog from error.type. The googleLogin and
 * progressDialog fields are shared by the login, sync and result paths.
 */
package com.dralavia.periodcalendar.sync.switchdevice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.data.prefs.SyncPrefs;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.sync.SyncCallback;
import com.dralavia.periodcalendar.sync.SyncError;
import com.dralavia.periodcalendar.sync.SyncManager;
import com.dralavia.periodcalendar.sync.dialog.LoginPromptTask;
import com.dralavia.periodcalendar.sync.dialog.LoginRequiredTask;
import com.dralavia.periodcalendar.sync.dialog.RetryCallback;
import com.dralavia.periodcalendar.sync.dialog.SyncErrorHandler;
import com.dralavia.periodcalendar.sync.login.GoogleLoginListener;
import com.dralavia.periodcalendar.sync.login.GoogleLoginManager;

import java.lang.ref.WeakReference;

import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.NetworkUtils;
public class SwitchStep1Activity extends BaseSettingActivity {

    LinearLayout googleButton;
    TextView stepText;

    /**
     * 三方登陆Manager
     */
    GoogleLoginManager googleLogin;

    /**
     * One dialog shared by the login and sync phases; showProgressDialog replaces whatever is
     * showing.
     */
    ProgressDialog progressDialog;

    /**
     * The googleLogin null check only gates the analytics and log lines; the sync or toast that
     * follows runs either way.
     */
    private GoogleLoginListener loginCallback = new GoogleLoginListener() {
        @Override
        public void onSuccess() {
            dismissProgressDialog();
            if (googleLogin != null) {
                AnalyticsTracker.getInstance().sendEvent(SwitchStep1Activity.this, "三方登录", "登录成功-Google", "", null);
                CrashLogger.getInstance().appendLog(SwitchStep1Activity.this, "Switch-登录成功-Google");
            }
            // allowBackup true and the type label are carried into syncData, whose analytics
            // events and retry reuse them.
            syncData(SwitchStep1Activity.this, true, "登录并同步");

        }

        @Override
        public void onError(String errorMsg) {
            dismissProgressDialog();
            if (googleLogin != null) {
                AnalyticsTracker.getInstance().sendEvent(SwitchStep1Activity.this, "三方登录", "登录失败-Google-" + errorMsg, "", null);
                CrashLogger.getInstance().appendLog(SwitchStep1Activity.this, "Switch-登录失败-Google-" + errorMsg);
            }
            // A user cancel closes quietly. Any other error shows the generic unknown-error toast,
            // with English text as the fallback, and logs the raw message.
            if (!errorMsg.equals("user cancel")) {
                ToastUtils.showToast(new WeakReference<>(SwitchStep1Activity.this),
                        getString(R.string.error_unknown), "An unknown error occurred.");
                CrashLogger.getInstance().appendLog(SwitchStep1Activity.this, errorMsg);
            }
        }
    };

    /**
     * Without network it shows the login prompt and returns before creating a manager, so
     * googleLogin keeps its earlier value. Otherwise it opens a cancelable progress dialog and
     * replaces googleLogin with a new manager on each call.
     */
    final void startGoogleLogin(BaseActivity activity) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            new LoginPromptTask().show(activity, "SyncGoogle");
            return;
        }
        showProgressDialog(getString(R.string.login) + "...", true);
        AnalyticsTracker.getInstance().sendEvent(activity, "三方登录", "选择-Google", "", null);
        CrashLogger.getInstance().appendLog(activity, "Switch-登录-Google");
        googleLogin = new GoogleLoginManager();
        googleLogin.login(activity, loginCallback);
    }

    /**
     * Unlike the same helper on the device screen, this one sets no cancel listener. Creation or
     * show failures are printed and swallowed.
     */
    private void showProgressDialog(String msg, boolean isCancelable) {
        dismissProgressDialog();
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(isCancelable);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without network it shows the prompt and returns. Otherwise it opens a non-cancelable dialog
     * and starts SyncManager.sync. Both callbacks post their UI work through
     * activity.runOnUiThread.
     */
    final void syncData(final Activity activity, final boolean allowBackup, final String type) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            new LoginPromptTask().show(activity, "sync Switch");
            return;
        }
        AnalyticsTracker.getInstance().sendEvent(activity, "三方登录", "Switch页面-" + type + "-开始", "", null);
        showProgressDialog(getString(R.string.sync_data) + "...", false);
        TrackLog.getInstance().writeLog(activity, "Sync Data        ");
        SyncManager.getInstance().sync(activity, false, true, new SyncCallback() {
            @Override
            public void onSuccess(boolean firstSync) {
                AnalyticsTracker.getInstance().sendEvent(activity, "三方登录", "Switch页面-" + type + "-成功", "", null);
                // The successful sync is recorded in SyncPrefs before any UI change is posted.
                SyncPrefs.onSyncSuccess(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Re-applies the language index stored in AppSettings and keeps the
                        // returned locale, which getLayoutId reads to choose the RTL layout.
                        locale = LanguageUtils.setAppLanguage(activity,
                                AppSettings.getLanguageIndex(activity));
                        CrashLogger.getInstance().appendLog(activity, "sync finished Switch");
                        ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.sync_success),
                                "Sync successful");
                        // Step 2 is started without is_login, so it shows its step number; finish
                        // removes step 1 from the back stack.
                        Intent intent = new Intent(SwitchStep1Activity.this, SwitchStep2Activity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            @Override
            public void onError(final SyncError error) {
                try {
                    AnalyticsTracker.getInstance().sendEvent(activity, "三方登录", "Switch页面-" + type + "-失败-" + error.toString(), "", null);
                    CrashLogger.getInstance().appendLog(activity, "sync failed");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dismissProgressDialog();
                                // Type 4 shows a plain error, and type 9 asks for login again and
                                // restarts Google login on retry. Any other type offers a retry
                                // that calls syncData again with the same activity, allowBackup
                                // and type.
                                if (error.type == 4) {
                                    new SyncErrorHandler().showError(activity);
                                } else if (error.type == 9) {
                                    LoginRequiredTask loginTask = new LoginRequiredTask();
                                    loginTask.show(activity, new RetryCallback() {
                                        @Override
                                        public void onRetry() {
                                            startGoogleLogin(SwitchStep1Activity.this);
                                        }
                                    });
                                } else {
                                    SyncErrorHandler errorHandler = new SyncErrorHandler();
                                    errorHandler.showRetry(activity, new RetryCallback() {
                                        @Override
                                        public void onRetry() {
                                            syncData(activity, allowBackup, type);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // An exception while showing these dialogs is reported through
                                // CrashHelper instead of escaping the UI thread.
                                CrashHelper.getInstance().reportException(activity, e);
                            }
                        }
                    });
                    Log.e("sync", error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Does nothing when no dialog exists or it is already closed; exceptions from dismiss are
     * printed and swallowed.
     */
    final void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void findView() {
        googleButton = findViewById(R.id.btn_google);
        stepText = findViewById(R.id.tv_step);
    }

    @Override
    protected int getLayoutId() {
        return LanguageUtils.isRtlLanguage(locale) ? R.layout.activity_switch_device_step1_rtl : R.layout.activity_switch_device_step1;
    }

    @Override
    public void initData() {
        setTitle(R.string.new_backup_transfer_data);
        // The step string is filled with the literal "1".
        stepText.setText(getString(R.string.new_backup_step, "1"));
    }

    @Override
    public void initView() {
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleLogin(SwitchStep1Activity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the manager created in startGoogleLogin; if no login was started in
        // this instance, it is ignored.
        if (googleLogin != null) {
            googleLogin.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up first because initData writes to stepText and initView sets the
        // button listener.
        findView();
        initData();
        initView();
    }

    @Override
    public void setPageName() {
        // pageName labels analytics events from this screen.
        pageName = "Switch Device Step1";
    }
}
