package com.dralavia.periodcalendar.dialog;

import android.app.Activity;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.PeriodHelper;

/**
 * Saves a picked day as a new period start, with the same neighbour checks as the period log: a
 * start already on that day saves nothing; a start within three days asks to move it
 * (ConfirmDialog); a day inside a period is an error (PeriodExistDialog); one or two days after a
 * period's end extends that period; a day too close to a neighbouring period asks first
 * (TwoPeriodDialog). save returns true only when it saved at once. When a dialog leads to a save
 * later, the activity is finished then with RESULT_OK.
 */
public class PeriodStartSaver {

    public boolean save(final Activity activity, final long date) {
        if (AppSettings.isPregnancyMode(activity) || AppSettings.periods == null || AppSettings.periods.size() == 0) {
            return insert(activity, date);
        }
        PeriodCompat near = AppSettings.DateUtils.findPeriod(activity, date);
        int gap = Integer.MAX_VALUE;
        if (near != null) {
            gap = AppSettings.DateUtils.daysBetween(near.getMenses_start(), date);
        }
        if (gap == 0) {
            return false;
        }
        if (Math.abs(gap) < 4) {
            SessionState.getInstance().periodWriteSource = "PeriodStart";
            ConfirmDialog dialog = new ConfirmDialog();
            dialog.setCallback(new ConfirmDialog.ActionCallback() {
                @Override
                public void onAction() {
                    done(activity);
                }
            });
            dialog.show(activity, near, gap, AppConfig.getInstance().locale);
            return false;
        }

        // before: the latest period starting before the day; after: the one following it (or the
        // oldest period, when the day lies before every period).
        PeriodCompat before = null;
        PeriodCompat after = null;
        for (int i = 0; i < AppSettings.periods.size(); i++) {
            PeriodCompat p = AppSettings.periods.get(i);
            if (AppSettings.DateUtils.startOfDay(p.getMenses_start()) < date) {
                before = p;
                if (i != 0) {
                    after = AppSettings.periods.get(i - 1);
                }
                break;
            }
        }
        if (before == null) {
            PeriodCompat oldest = AppSettings.periods.get(AppSettings.periods.size() - 1);
            if (date < oldest.getMenses_start()) {
                after = oldest;
            }
        }

        if (before != null) {
            int length = Math.abs(before.getSafeMensesLength(true));
            long end = AppSettings.DateUtils.addDays(before.getMenses_start(), length);
            if (date <= end) {
                new PeriodExistDialog().showPeriodExistError(activity, AppConfig.getInstance().locale,
                        before.getMenses_start(), length, date);
                return false;
            }
            if (date <= AppSettings.DateUtils.addDays(end, 2)) {
                if (AppSettings.DateUtils.saveDate(activity, AppSettings.backupRepository, date)) {
                    TrackLog.getInstance().addPeriodEnd(activity, date);
                    return true;
                }
                return false;
            }
            if (PeriodHelper.getInstance().isInPeriodWindow(before.getMenses_start(), date, length)) {
                askFirst(activity, before.getMenses_start(), length,
                        AppSettings.DateUtils.daysBetween(before.getMenses_start(), date), date);
                return false;
            }
        }
        if (after != null) {
            int length = AppSettings.DateUtils.getPeriodLength(activity);
            if (PeriodHelper.getInstance().isInPeriodWindow(date, after.getMenses_start(), length)) {
                askFirst(activity, date, length, AppSettings.DateUtils.daysBetween(date, after.getMenses_start()), date);
                return false;
            }
        }
        return insert(activity, date);
    }

    private void askFirst(final Activity activity, long start, int length, int gap, final long date) {
        new TwoPeriodDialog().showTwoPeriodDialog(activity, AppConfig.getInstance().locale, start, length, gap,
                new TwoPeriodDialog.ContinueCallback() {
                    @Override
                    public void onContinue() {
                        if (insert(activity, date)) {
                            done(activity);
                        }
                    }
                }, date);
    }

    private boolean insert(Activity activity, long date) {
        PeriodCompat period = new PeriodCompat();
        period.setMenses_start(date);
        SessionState.getInstance().periodWriteSource = "PeriodStart";
        if (AppSettings.DateUtils.insertPeriod(activity, AppSettings.backupRepository, period)) {
            TrackLog.getInstance().addPeriod(activity, date, 0L);
            return true;
        }
        return false;
    }

    private void done(Activity activity) {
        AppSettings.setDataChanged(activity, true);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
