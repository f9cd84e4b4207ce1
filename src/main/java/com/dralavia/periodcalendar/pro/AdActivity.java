/*
 * Runs the splash screen, which shows a startup percentage and runs background checks on free
 * storage and database health. When the checks pass, it loads period and pill caches, schedules
 * pill notifications and opens the lock screen or the main screen. A worker thread reports through
 * the handler, whose codes 0 to 4 carry progress, normal launch, low storage, database error and a
 * 2-second timeout. claimLaunch lets only the first outcome go ahead, so a late message cannot
 * open a second screen or dialog. Step markers saved in AnrPrefs around the checks let the next
 * start detect a run that stalled.
 */
package com.dralavia.periodcalendar.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dralavia.periodcalendar.PinActivity;
import com.dralavia.periodcalendar.SecurityActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.dialog.DatabaseChecker;
import com.dralavia.periodcalendar.dialog.LowMemoryDialog;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.notification.PillCacheManager;
import com.dralavia.periodcalendar.notification.PillNotifier;
import com.dralavia.periodcalendar.sync.dropbox.DropboxHelper;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AnrPrefs;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.CrashHandler;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.StorageUtils;
import com.dralavia.periodcalendar.util.VersionUpdater;

import io.fabric.sdk.android.Fabric;

public class AdActivity extends Activity {
  /**
   * Static reference to the live splash, set in onCreate and cleared in onDestroy only while it
   * still points to this activity. Error logging passes it as the context.
   */
  public static AdActivity instance;
  /**
   * Set in onDestroy, so launch messages that arrive after destruction skip launching.
   */
  public boolean destroyed;
  private TextView procent;
  private boolean ready = false;
  /**
   * Set once by claimLaunch. After that, every other path that wants to launch or show an error
   * backs off.
   */
  private boolean launching = false;
  private int lastProgress = 0;
  /**
   * The no-argument Handler binds to the looper of the thread that creates the activity, the main
   * thread. Progress text, dialogs and launches therefore run there even when the worker thread
   * posts them.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // Codes: 0 is progress with arg1 as the percent, 1 means the checks passed, 2 is low storage
      // with arg1 in MB, 3 is a failed database check and 4 is the timeout.
      switch (msg.what) {
        case 0:
          updateProgress(msg.arg1);
          break;
        case 1:
          updateProgress(15);
          // The worker removes the timeout before it sends code 1. claimLaunch is still needed
          // because code 4 may already have run, in which case code 1 only moves the percentage to
          // 15.
          if (!destroyed && claimLaunch()) {
            launchNext(getIntent());
          }
          break;
        case 2:
          LowMemoryDialog lowMemoryDialog = new LowMemoryDialog();
          lowMemoryDialog.showLowMemoryDialog(
              AdActivity.this, "" + msg.arg1, AppConfig.getInstance().lowMemoryLevel);
          break;
        case 3:
          DatabaseChecker dbChecker = new DatabaseChecker(AdActivity.this);
          dbChecker.showError("splash 数据库检测");
          break;
        case 4:
          // Startup checks took too long: continue to the next screen anyway
          if (!destroyed && claimLaunch()) {
            AnalyticsTracker.getInstance().sendEvent(AdActivity.this, "超时检测", "超时", "" + lastProgress, null);
            // lastProgress is sent with the timeout event and shows how far startup had got.
            updateProgress(33);
            launchNext(getIntent());
          } else {
            // Reached when another path has already claimed the launch or the activity is gone.
            // Only the shown percentage changes, to 34.
            updateProgress(34);
          }
          break;
        default:
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    SessionState.getInstance().lastPauseTime = System.currentTimeMillis();
    SessionState.getInstance().isNoteEdited = true;
    SessionState.getInstance().currentScreen = getClass().getName();

    try {
      if (CrashHelper.getInstance().isCrashlyticsOn(this)) {
        Fabric.with(this, new Crashlytics());
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().logError(instance, "AdActivity", -2, e, "");
      e.printStackTrace();
    } catch (Error e) {
      AnalyticsTracker.getInstance().logError(instance, "AdActivity", -1, e, "");
      e.printStackTrace();
    }

    try {
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    } catch (Exception e) {
      AnalyticsTracker.getInstance().logError(instance, "AdActivity", 0, e, "");
      e.printStackTrace();
    } catch (Error e) {
      AnalyticsTracker.getInstance().logError(instance, "AdActivity", 1, e, "");
      e.printStackTrace();
    }

    try {
      CrashLogger.getInstance().appendLog(this, "open app");
      SessionState.getInstance().isPinEnabled = true;
      SessionState.getInstance().isFirstLaunch = true;
      // checkAnr must run before runStartupChecks writes new step markers. Otherwise a stall from
      // the previous start would be overwritten and never reported.
      checkAnr();

      setContentView(R.layout.splash);
      LanguageUtils.setAppLanguage(this, AppSettings.getLanguageIndex(this));

      // Both calls start threads and return at once, so onCreate ends and the splash layout can
      // draw while the checks run.
      runStartupChecks();
      startDropboxSync();
    } catch (Exception e) {
      e.printStackTrace();

      DatabaseChecker dbChecker = new DatabaseChecker(this);
      dbChecker.showError("splash layout加载");
      AnalyticsTracker.getInstance().logError(instance, "AdActivity", 2, e, "");
    }
  }

  private void startDropboxSync() {
    // Finishing the sync authorization runs on its own thread, apart from the startup checks and
    // claimLaunch, so it can still be running after the splash has finished.
    new Thread(new Runnable() {
      @Override
      public void run() {
        DropboxHelper dropboxHelper = new DropboxHelper(AdActivity.this);
        dropboxHelper.finishAuth();
      }
    }).start();
  }

  /**
   * Text is set only while the activity is not finishing. The percent TextView is looked up on
   * first use and kept for later calls.
   */
  public void updateProgress(int progress) {
    // lastProgress is kept even while finishing, so the timeout event still reports it.
    lastProgress = progress;
    if (!this.isFinishing()) {
      if (procent == null) {
        procent = (TextView) findViewById(R.id.procent);
      }
      if (procent != null) {
        procent.setText(progress + "%");
      }
    }
  }

  /**
   * Called from the worker thread. It posts code 0 so that the text update happens on the
   * handler's thread.
   */
  public void sendProgress(int i) {
    Message msg = Message.obtain();
    msg.what = 0;
    msg.arg1 = i;
    handler.sendMessage(msg);
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    // A newer splash may already have replaced instance, so only this activity's own reference is
    // cleared.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  /**
   * Synchronized because the worker thread and the main-thread handler both call it. The first
   * caller gets true and every later call gets false, so at most one launch or error path runs for
   * each activity.
   */
  private synchronized boolean claimLaunch() {
    if (launching) {
      return false;
    }
    launching = true;
    return true;
  }

  /**
   * Runs on the main thread. It loads period data, refreshes both caches and reschedules pill
   * notifications, then starts the chosen screen and finishes the splash, moving the progress
   * through 25, 26, 30 and 32.
   */
  private void launchNext(Intent intent) {
    updateProgress(25);
    AppSettings.loadPeriods(this);

    updateProgress(26);
    PeriodCacheManager.getInstance().refreshCache(this, false);
    PillCacheManager.getInstance().refreshPillCache(this, false);
    PillNotifier.getInstance().scheduleAll(this);

    updateProgress(30);
    Intent targetIntent = resolveTargetIntent(intent);
    // If starting the resolved screen throws NullPointerException, the main screen with the
    // data-check flag is started instead and the error is logged with code 3.
    try {
      this.startActivity(targetIntent);
    } catch (NullPointerException e) {
      AnalyticsTracker.getInstance()
          .logError(instance, "AdActivity", 3, e, "");
      targetIntent = new Intent(this, MainActivity.class);
      targetIntent.putExtra(MainActivity.EXTRA_CHECK_DATA, true);
      this.startActivity(targetIntent);
      e.printStackTrace();
    }

    updateProgress(32);
    this.finish();
  }

  private void runStartupChecks() {
    // The worker writes step markers around the checks: 1001 before the storage check, 1002 before
    // the database check, and 1005 when the checks end or abort.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Arms the timeout. If code 4 is not removed within 2000 ms, the handler launches without
        // waiting for the checks.
        handler.sendEmptyMessageDelayed(4, 2000);

        sendProgress(2);
        initUserSettings();

        sendProgress(3);
        // Holds the step values that checkAnr recorded after earlier stalls. If "1001" is among
        // them, the storage check is skipped on this start.
        String step = AnrPrefs.getAlreadyAnrStep(AdActivity.this);
        try {
          if (!step.contains("1001")) {
            sendProgress(5);
            AnrPrefs.setAnrStep(AdActivity.this, 1001);

            StorageUtils storageUtils = new StorageUtils();
            float freeStorage = storageUtils.getFreeStorageMb();
            // Below 10 MB free, the timeout is cancelled. If the launch is still unclaimed, the
            // low-storage dialog is shown instead of any screen. For example, 8.4 MB free arrives
            // as arg1 8.
            if (freeStorage < 10) {
              handler.removeMessages(4);
              boolean claimed = claimLaunch();

              // Marker 1005 is written before the claim result is checked, so losing the claim
              // still records the step as finished.
              AnrPrefs.setAnrStep(AdActivity.this, 1005);
              if (!claimed) {
                return;
              }
              Message msg = Message.obtain();
              msg.what = 2;
              msg.arg1 = (int) freeStorage;
              handler.sendMessage(msg);

              AnalyticsTracker.getInstance()
                  .sendEvent(AdActivity.this, "内部空间检测", "splash检测点", "" + freeStorage, null);
              return;
            }
          }
        } catch (VerifyError e) {
          AnalyticsTracker.getInstance().logError(instance, "AdActivity", 4, e, "");
          e.printStackTrace();
        }

        sendProgress(10);
        AnrPrefs.setAnrStep(AdActivity.this, 1002);
        try {
          // A failed check claims the launch and shows the error dialog through code 3. An
          // exception thrown by the check itself is only logged with code 5, and startup goes on
          // as if the database were fine.
          boolean dbOk = AppSettings.backupRepository.isDatabaseOk(AdActivity.this);
          if (!dbOk) {
            AnrPrefs.setAnrStep(AdActivity.this, 1005);
            handler.removeMessages(4);
            if (!claimLaunch()) {
              return;
            }
            handler.sendEmptyMessage(3);
            AnalyticsTracker.getInstance()
                .sendEvent(AdActivity.this, "数据库异常", "首页检测", "Splash页面", null);
            return;
          }
        } catch (Exception e) {
          AnalyticsTracker.getInstance().logError(instance, "AdActivity", 5, e, "");
        }

        AnrPrefs.setAnrStep(AdActivity.this, 1005);
        sendProgress(12);
        // Removing the timeout before code 1 keeps the usual path from racing it.
        handler.removeMessages(4);
        handler.sendEmptyMessage(1);
      }
    }).start();
  }

  /**
   * An empty stored password falls back to the user record, and the stored marker value skips both
   * lock screens. Any other value opens SecurityActivity for type 0, or PinActivity for other
   * types while no PIN is set. Every remaining case opens MainActivity with the data-check flag.
   */
  private Intent resolveTargetIntent(Intent launchIntent) {
    String passwordValue = AppSettings.getPasswordValue(this);
    Intent next = null;
    if (passwordValue.equals("")) {
      UserCompat user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
      if (user != null && user.getPassword() != null) {
        // A user record with a non-empty password opens SecurityActivity for type 0, or
        // PinActivity for other types only while no PIN is set. A missing record or a null
        // password leaves next null.
        if (!user.getPassword().equals("")) {
          if (user.getPwdType() == 0) {
            next = new Intent(this, SecurityActivity.class);
          } else if (!AppSettings.isPinSet(this)) {
            next = new Intent(this, PinActivity.class);
            SessionState.getInstance().isReminderSet = true;
          }
        } else {
          // No password on the user: store the marker value for "no lock"
          AppSettings.setPassword(this, "520a59ec3828964445c921cb");
          // Storing type 0 with the marker means the next start takes the marker branch and no
          // longer reads the user record.
          AppSettings.setPasswordType(this, 0);
        }
      }
    } else if (!passwordValue.equals("520a59ec3828964445c921cb")) {
      if (AppSettings.getPasswordType(this) == 0) {
        next = new Intent(this, SecurityActivity.class);
      } else if (!AppSettings.isPinSet(this)) {
        next = new Intent(this, PinActivity.class);
      }
    }

    if (next == null) {
      next = new Intent(this, MainActivity.class);
      next.putExtra(MainActivity.EXTRA_CHECK_DATA, true);
    }

    // A notification launch forwards its flag and type to the next screen. Type 64 also copies the
    // date, defaulting to the current time, and type 20000000 copies the pill model id, defaulting
    // to 0. Other types only send an analytics event, or nothing.
    boolean isNotification = launchIntent.getBooleanExtra("notification", false);
    if (isNotification) {
      next.putExtra("notification", isNotification);
      int type = launchIntent.getIntExtra("notification_type", 0);
      next.putExtra("notification_type", type);
      switch (type) {
        case 4:
          AnalyticsTracker.getInstance().sendEventByRegion(this, "通知", "点击", "排卵日", null);
          break;
        case 1:
          AnalyticsTracker.getInstance().sendEventByRegion(this, "通知", "点击", "经期开始", null);
          break;
        case 2:
          AnalyticsTracker.getInstance().sendEventByRegion(this, "通知", "点击", "受孕期", null);
          break;
        case 64:
          AnalyticsTracker.getInstance().sendEventByRegion(this, "通知", "点击", "经期未输入", null);
          long date =
              launchIntent.getLongExtra("notification_date", System.currentTimeMillis());
          next.putExtra("notification_date", date);
          break;
        case 20000000:
          AnalyticsTracker.getInstance().sendEventByRegion(this, "通知", "点击", "药物提醒", null);
          next.putExtra("notification_pill_model",
              launchIntent.getIntExtra("notification_pill_model", 0));
          break;
        default:
          break;
      }
    }

    return next;
  }

  /**
   * The count advances only while it is between 1 and 5, so 0 stays 0 and the count stops at 6.
   * For example, 5 becomes 6 and 6 stays 6.
   */
  private void initUserSettings() {
    int rate = AppSettings.getLaunchCount(this);
    if (rate > 0 && rate < 6) {
      AppSettings.setLaunchCount(this, ++rate);
    }

    SharedPreferences pref = AppSettings.getPreferences(this);
    if (!pref.contains("is_new_user")) {
      SessionState.getInstance().isCalendarVisible = true;
    } else {
      SessionState.getInstance().isCalendarVisible = false;
    }

    VersionUpdater versionUpdater = new VersionUpdater();
    versionUpdater.checkVersionUpdate(this);
  }

  private void checkAnr() {
    AppSettings.resetAnrState(this);
    int step = AnrPrefs.getAnrStep(this);
    // A step still at 1001 or 1002 means the previous start never finished
    if (step == 1001 || step == 1002) {
      // The stalled step joins the list that runStartupChecks reads, so a stall at 1001 skips the
      // storage check on later starts. The marker is reset to 1005 so the same stall is reported
      // only once.
      AnrPrefs.addAlreadyAnrStep(this, step + "");
      AnalyticsTracker.getInstance().sendEvent(this, "ANR", "CHECK_ANR", step + "", null);
      AnrPrefs.setAnrStep(this, 1005);
      CrashLogger.getInstance().appendLog(this, step + "");
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
}
