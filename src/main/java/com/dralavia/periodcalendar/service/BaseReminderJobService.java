package com.dralavia.periodcalendar.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import b.e.a.h.a_2;

import com.dralavia.periodcalendar.common.AppSettings;
import com.dralavia.periodcalendar.log.AppLogger;
import com.dralavia.periodcalendar.helper.EventTracker;
import com.dralavia.periodcalendar.notification.ReminderDialogNotifier;

public class BaseReminderJobService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    AppLogger.getInstance().log(this, "Job start:" + params.getJobId());
    // When reminders are disabled, nothing is shown, but the job still finishes normally.
    if (AppSettings.getInstance().reminderEnabled) {
      ReminderDialogNotifier reminderDialogNotifier = new ReminderDialogNotifier();
      AppLogger.getInstance().log(this, "Notification: Job fire " + params.getJobId());
      if (reminderDialogNotifier.show(this, params.getJobId(),
          params.getExtras().getInt("period_days", -1))) {
        AppLogger.getInstance().log(this, "Notification: Job show " + params.getJobId());
        // These events are logged only when the dialog was actually shown.
        a_2.c(this, "\u901a\u77e5", "\u5f39\u51fa\u65b9\u5f0f-\u603b\u8ba1");
        EventTracker.getInstance().logEvent(this, "\u901a\u77e5",
            "\u5f39\u51fa\u65b9\u5f0f", "Job");
      }
    }

    // All work is synchronous, so returning false ends the job here.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    AppLogger.getInstance().log(this, "Job stop: " + params.getJobId());
    return false;
  }
}
