/*
 * JobService that, when the session's notification flag is on, shows a reminder through
 * ReminderDialogNotifier using the job id and the period_days extra. Two analytics events are sent
 * only if show returns true. All work happens on the calling thread, so onStartJob returns false
 * to end the job at once.
 */
package com.dralavia.periodcalendar.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.notification.ReminderDialogNotifier;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.crash.CrashLogger;
public class BaseReminderJobService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    CrashLogger.getInstance().appendLog(this, "Job start:" + params.getJobId());
    if (SessionState.getInstance().isNotificationOn) {
      ReminderDialogNotifier reminderDialogNotifier = new ReminderDialogNotifier();
      CrashLogger.getInstance().appendLog(this, "Notification: Job fire " + params.getJobId());
      // period_days falls back to -1 when the extra is absent.
      if (reminderDialogNotifier.show(this, params.getJobId(),
          params.getExtras().getInt("period_days", -1))) {
        CrashLogger.getInstance().appendLog(this, "Notification: Job show " + params.getJobId());
        AnalyticsTracker.getInstance().sendEvent(this, "\u901a\u77e5", "\u5f39\u51fa\u65b9\u5f0f-\u603b\u8ba1", "", null);
        AnalyticsTracker.getInstance().sendEvent(this, "\u901a\u77e5",
            "\u5f39\u51fa\u65b9\u5f0f", "Job", null);
      }
    }

    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    CrashLogger.getInstance().appendLog(this, "Job stop: " + params.getJobId());
    return false;
  }
}
