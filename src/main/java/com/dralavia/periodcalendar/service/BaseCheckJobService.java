/*
 * JobService that refreshes app data in the background. onStartJob passes the work to runChecks,
 * which starts a thread that loads user data, refreshes the period and pill caches, runs the auto
 * check only for job id 0, writes a log line and then calls jobFinished. Job 0 is throttled
 * through lastRunTime.
 */
package com.dralavia.periodcalendar.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.notification.PillCacheManager;
import com.dralavia.periodcalendar.util.PeriodHelper;

import com.dralavia.periodcalendar.crash.CrashLogger;
public class BaseCheckJobService extends JobService {
  /**
   * Kept per service instance, so the one-second throttle covers only calls on the same object.
   */
  private long lastRunTime = 0L;

  private boolean runChecks(final Context context, final JobParameters params) {
    // job 0 is throttled to at most one run per second
    if (params.getJobId() == 0) {
      if (System.currentTimeMillis() - lastRunTime < 1000L) {
        // Returning false reports the job as done without starting the thread.
        return false;
      }
      lastRunTime = System.currentTimeMillis();
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          PeriodHelper.getInstance().loadUserData(context);

          PeriodCacheManager.getInstance().refreshCache(context, false);
          PillCacheManager.getInstance().refreshPillCache(context, false);
          if (params.getJobId() == 0) {
            AutoCheckManager.getInstance().runAutoCheck(context);
          }
          CrashLogger.getInstance()
              .appendLog(context, "Job start: " + params.getJobId());
        } catch (Throwable e) {
          e.printStackTrace();
        }
        // false means the job is not rescheduled.
        jobFinished(params, false);
      }
    }).start();
    return true;
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    // True while the thread runs; it ends the job with jobFinished.
    return runChecks(getApplicationContext(), params);
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    CrashLogger.getInstance()
        .appendLog(this, "Job stop: " + params.getJobId());
    return false;
  }

}
