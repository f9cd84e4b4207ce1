package com.dralavia.periodcalendar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.DatabaseChecker;
import com.dralavia.periodcalendar.dialog.LowMemoryDialog;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.CrashReporter;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.Locale;

/**
 * Base of every screen: the app locale, the analytics page name, the database error handler and
 * the routing of permission results to the callbacks PermissionHelper stores here.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public Context context;
    /** The app locale from the language setting, applied to this activity's resources. */
    public Locale locale;
    /** Analytics page name; each screen fills it in setPageName(). */
    public String pageName = "";
    protected ActionBar actionBar;
    /** Optional bottom bar whose height snackbars keep clear of; may be null. */
    public LinearLayout bottomLayout;
    /** Keeps a second copy of a dialog from opening. */
    public boolean isDialogShowing = false;
    /** Set by screens 320 pixels wide or narrower. */
    public boolean isSmallScreen = false;
    /** True while the activity is resumed; CrashReporter ignores errors otherwise. */
    public boolean isActive = false;
    public PermissionCallback storageCallback;
    public PermissionCallback accountCallback;

    private final Handler crashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 126:
                    // A database error answered in the bug dialog: tell the user the data is damaged.
                    Bundle data = msg.getData();
                    if (data.getBoolean("doSendLog")) {
                        CrashReporter.sendCrashEmail(BaseActivity.this, data.getString("exception"));
                    }
                    new DatabaseChecker(BaseActivity.this).showError(pageName);
                    break;
                case 127:
                    CrashReporter.showBugReportDialog(this, BaseActivity.this, (String) msg.obj);
                    break;
                case 128:
                    new LowMemoryDialog().showLowMemoryDialog(BaseActivity.this, "",
                            AppConfig.getInstance().lowMemoryLevel);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        locale = LanguageUtils.setAppLanguage(this, AppSettings.getLanguageIndex(this));
        setPageName();
        super.onCreate(savedInstanceState);
    }

    /** Sets pageName, the name analytics events of this screen carry. */
    public void setPageName() {
    }

    /** Screen set-up steps that SettingActivity222, the switch-device and water screens run in order. */
    public void findView() {
    }

    public void initData() {
    }

    public void initView() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    /** Database errors from core/DatabaseUtils come here. */
    public void handleException(Exception e) {
        CrashReporter.handleException(this, crashHandler, e);
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(color);
        }
    }

    /**
     * Granted calls onRetry(); refused calls onResult(false), after which the caller may offer
     * PermissionHelper.requestPermission(activity, requestCode, callback).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback;
        switch (requestCode) {
            case 10001:
                callback = storageCallback;
                break;
            case 10002:
                callback = accountCallback;
                break;
            default:
                return;
        }
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onRetry();
        } else {
            callback.onResult(false);
        }
    }
}
