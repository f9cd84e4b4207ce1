/*
 * Runs the onboarding screen that sets up a first user in the period tracker. onCreate picks the
 * right-to-left or normal layout, reads the isNewUser extra and lets setupFlow choose a path: a
 * new user gets region presets and a guide dialog; an account being added while
 * SessionState.isFirstLaunch is set goes straight to the period dialog; anyone else is sent back
 * with RESULT_OK. From the guide, the user can start setup, restore a backup after a storage
 * permission check, or cancel. Submitting the period dialog stores cycle and period lengths,
 * creates the default user and records a first period. Failures, cancels and back presses mostly
 * end in finishWithDefaultSettings with a cycle of 28 and a period of 4.
 */
package com.dralavia.periodcalendar;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.NewUserDialog;
import com.dralavia.periodcalendar.dialog.NewUserDialog2;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.BackupActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

public class NewUserActivity extends BaseActivity {

    /**
     * Back handling branches on this layout's visibility; every flow in this class hides it before
     * showing a dialog.
     */
    private RelativeLayout chooseLayout;
    /**
     * Defaults to true when the launching intent has no isNewUser extra.
     */
    private boolean isNewUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Any exception during setup stores the 28/4 defaults and finishes, so the caller
            // still gets RESULT_OK; logEnter below runs on both paths.
            super.onCreate(savedInstanceState);
            setStatusBarColor(Color.parseColor("#e88694"));
            if (AppSettings.isRtl(locale)) {
                setContentView(R.layout.ldrtl_activity_new_user);
            } else {
                setContentView(R.layout.activity_new_user);
            }
            initViews();
            readIntentExtras();
            setupFlow();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "NewUserActivity", 0, e, "");
            e.printStackTrace();
            AppSettings.setCycleLength(this, 28);
            AppSettings.setPeriodLength(this, 4);
            finishWithDefaultSettings();
        }
        TrackLog.getInstance().logEnter(this, "New User");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored uid of -1 means no user exists yet. For a new user, once any uid is stored,
        // resuming this screen returns RESULT_OK and closes it. This check also runs on the first
        // resume after onCreate.
        int uid = AppSettings.getPreferences(this).getInt("uid", -1);
        if (isNewUser && uid != -1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    public void initViews() {
        chooseLayout = (RelativeLayout) findViewById(R.id.new_user_choose_layout);
    }

    public void readIntentExtras() {
        isNewUser = getIntent().getBooleanExtra("isNewUser", true);
    }

    /**
     * Must run after readIntentExtras, since all three branches depend on isNewUser.
     */
    public void setupFlow() {
        if (isNewUser) {
            applyRegionSettings();
            showGuide();
            CrashLogger.getInstance().appendLog(this, "New User");
        } else if (SessionState.getInstance().isFirstLaunch) {
            applyRegionSettings();
            chooseLayout.setVisibility(View.GONE);
            showPeriodDialog();
            CrashLogger.getInstance().appendLog(this, "Add Account");
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Can be called again from handleBackPress, which builds a fresh guide dialog each time.
     */
    private void showGuide() {
        chooseLayout.setVisibility(View.GONE);
        NewUserDialog2 fragment = new NewUserDialog2();
        fragment.showNewUserDialog(this);
        fragment.setNewUserCallback(new NewUserDialog2.NewUserCallback() {
            @Override
            public void onNewUser() {
                AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "点击开始使用" + getPageSuffix(), "", null);
                // Clearing the flag here means a later cancel or back press in the guide or the
                // choice layout no longer reopens the period dialog.
                SessionState.getInstance().isFirstLaunch = false;
                chooseLayout.setVisibility(View.GONE);
                showPeriodDialog();
            }
        });
        fragment.setRestoreCallback(new NewUserDialog2.RestoreCallback() {
            @Override
            public void onRestore() {
                // Without storage permission, a backup restore is only reached through the
                // permission callbacks. On a denial, onResult asks again with request code 10001
                // and passes in this same callback.
                if (!PermissionHelper.getInstance().hasPermission(NewUserActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "权限弹框", "请求-storage", null);
                    PermissionHelper.getInstance().requestStoragePermission(NewUserActivity.this, new PermissionCallback() {
                        @Override
                        public void onRetry() {
                            restoreBackup();
                            AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "权限弹框", "获取-storage", null);
                        }

                        @Override
                        public void onResult(boolean allowed) {
                            if (!allowed) {
                                AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "权限弹框", "拒绝1-storage", null);
                                PermissionHelper.getInstance().requestPermission(NewUserActivity.this, 10001, this);
                            } else {
                                AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "权限弹框", "拒绝2-storage", null);
                            }
                        }
                    });
                } else {
                    restoreBackup();
                }
            }
        });
        fragment.setCancelCallback(new NewUserDialog2.CancelCallback() {
            @Override
            public void onCancel4() {
                // The first cancel during a first launch opens the period dialog and clears the
                // flag. Any later cancel stores the defaults and finishes.
                if (SessionState.getInstance().isFirstLaunch) {
                    SessionState.getInstance().isFirstLaunch = false;
                    showPeriodDialog();
                } else {
                    AppSettings.setCycleLength(NewUserActivity.this, 28);
                    AppSettings.setPeriodLength(NewUserActivity.this, 4);
                    finishWithDefaultSettings();
                }
            }
        });
    }

    /**
     * Closes this screen right after launching the backup screen with type 1, so no result comes
     * back here from it.
     */
    private void restoreBackup() {
        AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "点击恢复数据", "", null);
        Intent intent = new Intent(NewUserActivity.this, BackupActivity.class);
        intent.putExtra("type", 1);
        startActivity(intent);
        finish();
    }

    /**
     * Shared by the back key, the period dialog's cancel and a cancelled 8888 result. With the
     * layout hidden, a new user returns to the guide and anyone else gets the defaults. With it
     * visible, the first press during a first launch opens the period dialog and later presses
     * finish with the defaults.
     */
    private void handleBackPress() {
        if (chooseLayout.getVisibility() != View.VISIBLE) {
            if (isNewUser) {
                showGuide();
            } else {
                AppSettings.setCycleLength(this, 28);
                AppSettings.setPeriodLength(this, 4);
                finishWithDefaultSettings();
            }
        } else if (SessionState.getInstance().isFirstLaunch) {
            SessionState.getInstance().isFirstLaunch = false;
            showPeriodDialog();
        } else {
            AppSettings.setCycleLength(this, 28);
            AppSettings.setPeriodLength(this, 4);
            finishWithDefaultSettings();
        }
    }

    /**
     * Country and language are lowercased from the activity's locale before matching. Example: a
     * locale with language en and country US sets date format 3, first day of week 0 and
     * temperature unit 1, and leaves the forum language unchanged.
     */
    private void applyRegionSettings() {
        String country = locale.getCountry().toLowerCase();
        applyCountryPreset(country);
        applyCountryWeekPreset(country);
        applyCountryUnitPreset(country);
        String lang = locale.getLanguage().toLowerCase();
        applyLanguagePreset(lang, country);
    }

    /**
     * "es" is checked first and gets format 2; the ten listed countries get 3; every other
     * country, including an empty code, gets 0.
     */
    private void applyCountryPreset(String country) {
        if (country.equals("es")) {
            AppSettings.setDateFormat(NewUserActivity.this, 2);
        } else if (country.equals("us") || country.equals("gb") || country.equals("ca")
                || country.equals("au") || country.equals("nz") || country.equals("ie")
                || country.equals("in") || country.equals("my") || country.equals("lk")
                || country.equals("hk")) {
            AppSettings.setDateFormat(NewUserActivity.this, 3);
        } else {
            AppSettings.setDateFormat(NewUserActivity.this, 0);
        }
    }

    private void applyCountryWeekPreset(String country) {
        // The same ten countries as the date-format preset, kept as a separate list, so changing
        // one list does not change the other.
        if (country.equals("us") || country.equals("gb") || country.equals("ca")
                || country.equals("au") || country.equals("nz") || country.equals("ie")
                || country.equals("in") || country.equals("my") || country.equals("lk")
                || country.equals("hk")) {
            AppSettings.setFirstDayOfWeek(NewUserActivity.this, 0);
        } else {
            AppSettings.setFirstDayOfWeek(NewUserActivity.this, 1);
        }
    }

    private void applyCountryUnitPreset(String country) {
        if (country.equals("us") || country.equals("ky") || country.equals("bz")) {
            AppSettings.setTemperatureUnit(NewUserActivity.this, 1);
        } else {
            AppSettings.setTemperatureUnit(NewUserActivity.this, 0);
        }
    }

    /**
     * Portuguese counts only with the country "br". Languages outside both lists leave the stored
     * forum choice untouched.
     */
    private void applyLanguagePreset(String lang, String country) {
        if (lang.equals("in") || lang.equals("tr") || lang.equals("de") || lang.equals("it")
                || lang.equals("ru") || lang.equals("es") || (lang.equals("pt") && country.equals("br"))) {
            AppSettings.setForumLanguageChoice(NewUserActivity.this, 1);
        } else if (lang.equals("ko")) {
            AppSettings.setForumLanguageChoice(NewUserActivity.this, 0);
        }
    }

    /**
     * A default user is created only when no uid is stored. If the first creation call returns
     * false it is tried once more, and uid 0 is saved on success. If both calls fail, uid stays -1
     * and the screen still finishes with RESULT_OK.
     */
    private void finishWithDefaultSettings() {
        int uid = AppSettings.getPreferences(this).getInt("uid", -1);
        if (uid == -1) {
            if (AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository)) {
                AppSettings.getPreferences(this).edit().putInt("uid", 0).commit();
            } else if (AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository)) {
                AppSettings.getPreferences(this).edit().putInt("uid", 0).commit();
            }
        }
        SessionState.getInstance().mainActivity = null;
        TrackLog.getInstance().logEnter(this, "Main Page        ");
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Holds at most one dialog; showPeriodDialog dismisses any existing one before creating a
     * replacement.
     */
    private NewUserDialog periodDialog;

    private void showPeriodDialog() {
        try {
            dismissPeriodDialog();
            periodDialog = new NewUserDialog();
            periodDialog.setCancelCallback(new NewUserDialog.CancelCallback() {
                @Override
                public void onCancel2() {
                    // Cancelling this dialog acts like the back key, so a new user lands back in
                    // the guide.
                    handleBackPress();
                }
            });
            periodDialog.setSubmitCallback(new NewUserDialog.SubmitCallback() {
                @Override
                public void onSubmit(int period, int circle, long start) {
                    AppSettings.setCycleLength(NewUserActivity.this, circle);
                    // The stored period length is one less than the value from the dialog: a
                    // submitted 5 stores 4. The analytics checks below use the raw value.
                    AppSettings.setPeriodLength(NewUserActivity.this, period - 1);
                    // The default user (uid 0) must exist before the period row, which takes the
                    // current uid.
                    dismissPeriodDialog();
                    // finish() only schedules the close, so the code below still runs with this
                    // activity as context.
                    finishWithDefaultSettings();
                    // A start of 0 means no start date was entered, so no period row is written.
                    // The new-user type is set only while it is still -1: 0 when a start was
                    // given, 1 otherwise.
                    if (start != 0) {
                        PeriodCompat beforePeriod = new PeriodCompat();
                        beforePeriod.setMenses_start(start);
                        SessionState.getInstance().periodWriteSource = "NewUser";
                        if (AppSettings.DateUtils.insertPeriod(NewUserActivity.this, AppSettings.backupRepository, beforePeriod)) {
                            TrackLog.getInstance().addPeriod(NewUserActivity.this, start, 0);
                        }
                        // Day count from the entered start to now; a start three days ago reports
                        // 3 in the event below.
                        int daynum = AppSettings.DateUtils.daysBetween(start, System.currentTimeMillis());
                        AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "输入_经期开始", "新用户引导对话框_2", null);
                        AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "新用户引导对话框_2", "输入经期开始是今天前 " + daynum + " 天", null);
                        if (AppSettings.getNewUserType(NewUserActivity.this) == -1){
                            AppSettings.setNewUserType(NewUserActivity.this, 0);
                        }
                    }else {
                        if (AppSettings.getNewUserType(NewUserActivity.this) == -1){
                            AppSettings.setNewUserType(NewUserActivity.this, 1);
                        }
                    }
                    AnalyticsTracker.getInstance().sendEventByRegion(NewUserActivity.this, pageName, "新用户参数设置-start_old", "", null);
                    // Lengths at the extremes are reported as separate events: a cycle of 10 or
                    // less, or a raw period of 10 or more.
                    if (circle <= 10) {
                        AnalyticsTracker.getInstance().sendEvent(NewUserActivity.this, "周期过短分析", "新用户引导设置", circle + "", null);
                    }
                    if (period >= 10) {
                        AnalyticsTracker.getInstance().sendEvent(NewUserActivity.this, "经期过长分析", "新用户引导设置", period + "", null);
                    }
                    TrackLog.getInstance().writeLog(NewUserActivity.this, "set period length " + period + " cycle length " + circle);
                }
            });
            periodDialog.setErrorCallback(new NewUserDialog.ErrorCallback() {
                @Override
                public void onError() {
                    AppSettings.setCycleLength(NewUserActivity.this, 28);
                    AppSettings.setPeriodLength(NewUserActivity.this, 4);
                    finishWithDefaultSettings();
                }
            });
            periodDialog.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "NewUserActivity", 4, e, "");
            e.printStackTrace();
            AppSettings.setCycleLength(this, 28);
            AppSettings.setPeriodLength(this, 4);
            finishWithDefaultSettings();
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the dialog before the activity is torn down.
        dismissPeriodDialog();
        super.onDestroy();
    }

    /**
     * Safe to call when no dialog is held. Errors during dismissal are logged with code 5 and not
     * rethrown, so callers carry on.
     */
    private void dismissPeriodDialog() {
        try {
            if (periodDialog != null) {
                periodDialog.dismiss();
                periodDialog = null;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "NewUserActivity", 5, e, "");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and routed to handleBackPress, so it never closes the
        // activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        pageName = "新用户页面";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request code 8888 are handled here. A cancel acts like a back press, OK
        // finishes with RESULT_OK, and any other result code is ignored.
        if (requestCode == 8888) {
            if (resultCode == RESULT_CANCELED) {
                handleBackPress();
            } else if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Appended to the start-button event name sent from the guide.
     */
    private String getPageSuffix() {
        return "_new";
    }
}
