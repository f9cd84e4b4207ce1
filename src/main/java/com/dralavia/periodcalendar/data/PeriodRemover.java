package com.dralavia.periodcalendar.data;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;

/**
 * Follow-up after a day's data was deleted from the calendar: the removal goes to the track log
 * and the period cache (widgets, reminders) is rebuilt from what is left.
 */
public class PeriodRemover {

    public void removeEntry(Context context, long date, boolean force) {
        TrackLog.getInstance().writeLog(context, "delete cell " + AppSettings.DateUtils.formatDate(date));
        PeriodCacheManager.getInstance().refreshCache(context, force);
    }
}
