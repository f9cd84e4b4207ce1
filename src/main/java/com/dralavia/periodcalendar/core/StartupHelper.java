/*
 * Decides at MainActivity launch which start-up path applies and runs the launch-time work.
 * checkLaunchState first requires a stored uid. Only then does it load periods and, when the
 * launch intent asks for a data check, repair them, correct the first period's length and possibly
 * start the auto-backup service. It then reports whether any period data exists.
 * startNewUserActivity opens NewUserActivity for result.
 */
package com.dralavia.periodcalendar.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dralavia.periodcalendar.App;
import com.dralavia.periodcalendar.NewUserActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.service.AutoBackupService;

/**
 * MainActivity 启动逻辑
 */
public class StartupHelper {

    /**
     * 检查启动状态
     * @return 0=已有经期数据, 1=没有 uid, 2=没有经期数据
     */
    public int checkLaunchState(MainActivity activity) {
        // A uid of -1 means none is stored, and state 1 is returned before any period loading or
        // startup work runs.
        int uid = AppSettings.getPreferences((Context) activity).getInt("uid", -1);
        if (uid == -1) {
            return 1;
        }

        runStartupTasks(activity);

        // 检查是否有 Period 数据
        int i = AppSettings.getPeriodLength(activity, -1);
        if (((AppSettings.periods == null || AppSettings.periods.size() <= 0))
                && i < 0) {
            return 2;
        }

        return 0;
    }

    /**
     * 启动时执行的任务
     */
    private void runStartupTasks(MainActivity activity) {
        // debug 模式提示
        if (App.debugMode) {
            Toast.makeText(activity,
                    "app generation： " + AppSettings.getAppGeneration(activity), Toast.LENGTH_SHORT)
                    .show();
        }

        // Loading happens before the intent checks and before checkLaunchState reads
        // AppSettings.periods.
        AppSettings.loadPeriods(activity);

        // 按 intent 参数更新经期长度并检查自动备份
        try {
            if (activity.getIntent().getBooleanExtra(MainActivity.EXTRA_CHECK_DATA, false)) {
                AppSettings.backupRepository.repairPeriods(activity, AppSettings.periods);
                if (AppSettings.periods.size() > 0 && !AppSettings.periods.get(0).isPregnancy()) {
                    int len = AppSettings.DateUtils.calcPeriodLength(activity, AppSettings.periods.get(0));
                    if (AppSettings.periods.get(0).getPeriod_length() != len) {
                        // The recomputed length is saved only when it is greater than the absolute
                        // safe menses length plus one. For example, with a menses length of 5,
                        // only a computed length of 7 or more is stored.
                        if (len > Math.abs(AppSettings.periods.get(0).getSafeMensesLength(true)) + 1) {
                            AppSettings.periods.get(0).setPeriod_length(len);
                            AppSettings.DateUtils.savePeriod(activity, AppSettings.periods.get(0));
                        }
                    }
                }

                if (AppSettings.isAutoBackupEnabled(activity)) {
                    // When the database is empty, auto backup is switched off instead of run.
                    // Otherwise the pending flag is cleared before the service starts.
                    if (AppSettings.backupRepository.isDatabaseEmpty(activity)) {
                        AppSettings.setAutoBackupEnabled(activity, false);
                    } else {
                        SessionState.getInstance().isAutoBackupPending = false;
                        // 启动自动备份
                        Intent service = new Intent(activity, AutoBackupService.class);
                        activity.startService(service);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the rest of these steps without showing anything.
            // checkLaunchState still goes on to its period-data check.
            e.printStackTrace();
        }
    }

    /**
     * 启动 NewUserActivity
     */
    public void startNewUserActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, NewUserActivity.class);
        // isNewUser is true only for requestCode 1 (no uid). The activity is always started with
        // request code 0, whatever the argument is.
        intent.putExtra("isNewUser", requestCode == 1);
        activity.startActivityForResult(intent, 0);
    }
}
