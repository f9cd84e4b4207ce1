/*
 * Edits or deletes one logged period through a lazily built alert dialog. show() calls buildDialog
 * once. buildDialog takes the period from the adapter's list and finds its neighbours in
 * AppSettings.periods to bound two date pickers. Save passes both picked days to save(), which
 * either rewrites only the end or removes the period and inserts it again from the new start.
 * Delete goes through confirmDelete. The period, pickers and dialog fields are set by buildDialog
 * and read by those handlers. The callback runs after every Save or confirmed Delete, whether or
 * not the write succeeded.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.adapter.PeriodLogAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.Calendar;

/**
 * Dialog for changing the start and last day of the logged period at position of the log list,
 * or deleting it. The pickers only offer days between the end of the period before it and the
 * start of the period after it (at most tomorrow). Save, and a confirmed delete, call the
 * callback.
 */
public class EditPeriodDialog extends ThemedAlertDialog {

    private Context context;
    private PeriodLogAdapter periods;
    private int position;
    /**
     * Whether the dialog offers Delete.
     */
    private boolean deletable;
    private ConfirmDialog.ActionCallback callback;
    private PeriodCompat period;
    private DatePicker startPicker;
    private DatePicker endPicker;
    /**
     * Null until the first show(); setCanceledOnTouchOutside checks for that.
     */
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Kept so a value set before the first show() is applied when the dialog is built.
     */
    private boolean canceledOnTouchOutside = true;

    public EditPeriodDialog(Context context, PeriodLogAdapter periods, int position, boolean deletable) {
        super(context);
        this.context = context;
        this.periods = periods;
        this.position = position;
        this.deletable = deletable;
    }

    public void setCallback(ConfirmDialog.ActionCallback callback) {
        this.callback = callback;
    }

    private void buildDialog() {
        // Read once, at build time; later shows reuse this object even if the list has changed.
        period = periods.getPeriods().get(position);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_log_period_edit, null);
        startPicker = (DatePicker) view.findViewById(R.id.start_pick);
        endPicker = (DatePicker) view.findViewById(R.id.end_pick);
        // setSaveFromParentEnabled needs API 11. The two pickers come from one layout and their
        // inner views share ids, so the parent's saved state could restore one picker's values
        // into the other.
        if (Build.VERSION.SDK_INT > 10) {
            startPicker.setSaveFromParentEnabled(false);
            endPicker.setSaveFromParentEnabled(false);
        }

        // Neighbours in the stored list (newest first): the later period limits the last day, the
        // earlier one the start.
        int index = AppSettings.periods.indexOf(period);
        // 0 means there is no earlier period, so no lower bound is applied.
        long minStart = 0;
        long maxEnd = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), 1);
        if (index > 0) {
            // Example: the next period starts on day 20, so the last day may be at most day 19.
            maxEnd = AppSettings.DateUtils.addDays(AppSettings.periods.get(index - 1).getMenses_start(), -1);
        }
        // index is -1 if the period isn't in AppSettings.periods; both neighbour bounds are then
        // skipped and only the tomorrow limit remains.
        if (index >= 0 && index + 1 < AppSettings.periods.size()) {
            PeriodCompat earlier = AppSettings.periods.get(index + 1);
            // The earlier period ends at its start plus its length (absolute value), so the start
            // may be no sooner than the following day. Example: start day 1, length 5, ends day 6,
            // so minStart is day 7.
            minStart = AppSettings.DateUtils.addDays(earlier.getMenses_start(),
                    Math.abs(earlier.getSafeMensesLength(true)) + 1);
        }
        long start = period.getMenses_start();
        // Clamped so the end picker opens inside its own maximum.
        long end = Math.min(AppSettings.DateUtils.addDays(start, Math.abs(period.getSafeMensesLength(true))), maxEnd);
        startPicker.setMaxDate(maxEnd);
        // The bound is applied only when the current start is not before it, so the picker never
        // opens outside its range.
        if (minStart > 0 && minStart <= start) {
            startPicker.setMinDate(minStart);
        }
        endPicker.setMaxDate(maxEnd);
        // The end may be on the start day itself, which is a one-day period.
        endPicker.setMinDate(start);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        startPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The last day can't come before the start.
                        long newStart = AppSettings.DateUtils.toMillis(year, monthOfYear, dayOfMonth);
                        // Keeps the end picker's lower bound in step as the start moves.
                        endPicker.setMinDate(newStart);
                    }
                });
        calendar.setTimeInMillis(end);
        endPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitle(R.string.edit_period);
        dialog = builder.create();
        dialog.setView(view);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.save),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Clearing focus commits a value still being typed into a picker field
                        // before the getters read it.
                        startPicker.clearFocus();
                        endPicker.clearFocus();
                        save(AppSettings.DateUtils.toMillis(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth()),
                                AppSettings.DateUtils.toMillis(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth()));
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.cancel),
                (DialogInterface.OnClickListener) null);
        if (deletable) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.delete),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            confirmDelete();
                        }
                    });
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                ((BaseActivity) context).isDialogShowing = false;
            }
        });
    }

    /**
     * A new start moves the period (it is stored again from the new start); the last day is then
     * confirmed as its end.
     */
    private void save(long newStart, long newEnd) {
        long oldStart = period.getMenses_start();
        // Computed before any change, so TrackLog gets the range as it was.
        long oldEnd = AppSettings.DateUtils.addDays(oldStart, Math.abs(period.getSafeMensesLength(true)));
        // Guards against an end before the start, e.g. one kept from before the start was moved
        // later.
        if (newEnd < newStart) {
            newEnd = newStart;
        }
        boolean saved;
        // Same start day: only the end is written.
        if (AppSettings.DateUtils.daysBetween(oldStart, newStart) == 0) {
            saved = AppSettings.DateUtils.saveDate(context, AppSettings.backupRepository, newEnd);
        } else {
            saved = false;
            int oldCycle = period.getPeriod_length();
            // If removal fails nothing changes and saved stays false.
            if (AppSettings.DateUtils.removePeriod(context, AppSettings.backupRepository, period)) {
                period.setMenses_start(newStart);
                // Length 0 before insertion; the end is set by the saveDate call that follows.
                period.setPeriod_length(0);
                SessionState.getInstance().periodWriteSource = "Log";
                if (AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, period)) {
                    saved = AppSettings.DateUtils.saveDate(context, AppSettings.backupRepository, newEnd);
                } else {
                    // Put the period back where it was.
                    period.setMenses_start(oldStart);
                    // The restored period keeps saved false, so no change is logged.
                    period.setPeriod_length(oldCycle);
                    AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, period);
                }
            }
        }
        if (saved) {
            AppSettings.setDataChanged(context, true);
            TrackLog.getInstance().updatePeriod(context, oldStart, oldEnd, newStart, newEnd);
            AnalyticsTracker.getInstance().sendEvent(context, "报告经期页面", "编辑经期", "保存", null);
        }
        // Called whether or not the write succeeded, so the caller can refresh in either case.
        if (callback != null) {
            callback.onAction();
        }
    }

    private void confirmDelete() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.delete_period_tip);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Read before removal, for the log entry.
                long start = period.getMenses_start();
                if (AppSettings.DateUtils.removePeriod(context, AppSettings.backupRepository, period)) {
                    AppSettings.setDataChanged(context, true);
                    TrackLog.getInstance().deletePeriodStart(context, start);
                    AnalyticsTracker.getInstance().sendEvent(context, "报告经期页面", "编辑经期", "删除", null);
                }
                if (callback != null) {
                    callback.onAction();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    /**
     * Builds the dialog on the first call only.
     */
    @Override
    public void show() {
        if (dialog == null) {
            buildDialog();
        }
        // Later calls show the same dialog again, with the picker values from the last time it was
        // open.
        dialog.show();
    }
}
