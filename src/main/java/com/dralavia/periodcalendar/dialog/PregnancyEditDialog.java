/*
 * Edits or deletes the end of a pregnancy entry in a PeriodLogAdapter's list. The entry at
 * position+1 is the pregnancy record; its end is stored as its period length. When position is
 * above 0, the entry at position-1 is the later period that bounds it. show() builds the
 * date-picker dialog once and reuses it. Save checks the picked date against those bounds, then
 * either opens an error dialog or writes the new length and calls the callback. Error dialogs
 * offer Re-enter, which opens a fresh instance for the same position. Delete asks for confirmation
 * before clearing the pregnancy flag.
 */
package com.dralavia.periodcalendar.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.adapter.PeriodLogAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;

import java.util.Calendar;

public class PregnancyEditDialog extends ThemedAlertDialog {

    private DatePicker datePicker;
    /**
     * Called after a save or delete changes a period; it is also handed on to re-entry dialogs.
     */
    private ConfirmDialog.ActionCallback callback;
    private Context context;
    private PeriodLogAdapter periods;
    private PeriodCompat period;
    /**
     * Index into periods.getPeriods(). The code reads the entry at position+1, and position-1 when
     * position is above 0, so an entry after position must exist.
     */
    private int position;
    /**
     * Picked date, kept current by the picker listener; month is zero-based, as in Calendar.
     */
    private int day;
    private int month;
    private int year;
    /**
     * Earliest allowed end: the start of the pregnancy entry.
     */
    private long nextPeriodStart = 0;
    /**
     * Latest allowed end: 349 days after the pregnancy start, lowered to the later period's start
     * when there is one.
     */
    private long maxEndDate = 0;
    /**
     * The dialog actually shown; this object itself holds the state and the dismiss override.
     */
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Lets each instance open at most one re-entry dialog, even if Re-enter is pressed again.
     */
    private boolean canReenter = true;


    protected PregnancyEditDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PregnancyEditDialog(Context context,
                               PeriodLogAdapter periods, int position) {
        this(context);
        this.context = context;
        this.position = position;
        this.periods = periods;
    }

    @SuppressLint("NewApi")
    public void buildDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_log_pregnancy_edit, null);
        datePicker = (DatePicker) view.findViewById(R.id.date_pick);
        // setSaveFromParentEnabled exists only from API 11, hence the version check and the lint
        // suppression. With it off, the parent does not save or restore the picker's state, so the
        // date set by init below is kept.
        if (Build.VERSION.SDK_INT > 10) {
            datePicker.setSaveFromParentEnabled(false);
        }
        period = periods.getPeriods().get(position);
        Calendar calendar = Calendar.getInstance();
        // Starts on the last day of the entry at position: its start plus its length minus one.
        // For example, a start of 1 March with length 30 gives 30 March.
        calendar.setTimeInMillis(AppSettings.DateUtils.addDays(period.getMenses_start(), period.getPeriod_length() - 1));
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        nextPeriodStart = periods.getPeriods().get(position + 1).getMenses_start();
        // For example, a pregnancy starting 1 January of a non-leap year gets a limit 349 days
        // later, on 16 December.
        maxEndDate = AppSettings.DateUtils.addDays(periods.getPeriods().get(position + 1).getMenses_start(), 349);
        if (position != 0) {
            long startNext = periods.getPeriods().get(position - 1).getMenses_start();
            // Keeps the smaller of the two limits, so the end never passes the later period's
            // start.
            maxEndDate = maxEndDate <= startNext ? maxEndDate : startNext;
        }
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                PregnancyEditDialog.this.year = year;
                PregnancyEditDialog.this.month = monthOfYear;
                PregnancyEditDialog.this.day = dayOfMonth;
            }
        });
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        dialog = builder.create();
        dialog.setView(view);
        // -1 is DialogInterface.BUTTON_POSITIVE.
        dialog.setButton(-1, context.getString(R.string.save),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        datePicker.requestFocus();
                        long end = AppSettings.DateUtils
                                .toMillis(year, month, day);
                        // An end before the pregnancy start is reported first. The upper bound is
                        // checked only when maxEndDate is set.
                        if (end < nextPeriodStart) {
                            showEndTooEarly(end);
                            PregnancyEditDialog.this.dismiss();
                        } else if (maxEndDate != 0 && end > maxEndDate) {
                            showEndTooLate(end);
                            PregnancyEditDialog.this.dismiss();
                        } else {
                            period = periods.getPeriods().get(position + 1);
                            // Stores the end as an inclusive length, daysBetween plus one. An end
                            // on the start day gives length 1 when daysBetween returns 0.
                            period.setPeriod_length(AppSettings.DateUtils.daysBetween(
                                    period.getMenses_start(),
                                    AppSettings.DateUtils.toMillis(year, month, day)) + 1);
                            // The menses part must fit inside the new length. When it is longer,
                            // it is cut to length minus one and keeps its sign: length 3 with
                            // menses 5 gives 2, and with -5 gives -2.
                            if (period.getPeriod_length() < Math.abs(period.getSafeMensesLength(true))) {
                                period.setMenses_length(period.getSafeMensesLength(true) > 0
                                        ? period.getPeriod_length() - 1
                                        : -period.getPeriod_length() + 1);
                            }
                            AppSettings.DateUtils.savePeriod(context, period);
                            if (callback != null) {
                                callback.onAction();
                            }
                            PregnancyEditDialog.this.dismiss();
                        }
                    }

                });
        // -2 is BUTTON_NEGATIVE; it opens a confirmation rather than deleting at once.
        dialog.setButton(-2, context.getString(R.string.delete),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PregnancyEditDialog.this.deletePregnancy();
                    }

                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInter) {
                ((BaseActivity) context).isDialogShowing = false;
            }
        });
    }

    @Override
    public void dismiss() {
        ((BaseActivity) context).isDialogShowing = false;
        super.dismiss();
    }

    @Override
    public void show() {
        // The inner dialog is built once per instance. Later show() calls reopen it with the
        // fields left by the earlier session.
        if (dialog != null) {
            dialog.show();
        } else {
            buildDialog();
            dialog.show();
        }
    }


    private void deletePregnancy() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.delete_pregnancy_tip);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acts only when an entry exists after position; otherwise the dialog just closes.
                if (position + 1 <= periods.getPeriods().size() - 1) {
                    period = periods.getPeriods().get(position + 1);
                    period.setPregnancy(false);
                    // At position 0 there is no later period, so calcPeriodLength derives the
                    // length. Otherwise the entry spans up to the later period's start: starts 10
                    // days apart give length 10, if daysBetween returns that difference.
                    if (position == 0) {
                        period.setPeriod_length(AppSettings.DateUtils.calcPeriodLength(context, period));
                    } else {
                        period.setPeriod_length(AppSettings.DateUtils.daysBetween(
                                period.getMenses_start(),
                                periods.getPeriods().get(position - 1).getMenses_start()));
                    }
                    AppSettings.DateUtils.savePeriod(context, period);
                    if (callback != null) {
                        callback.onAction();
                    }
                }
                // Closes this dialog whether or not a period was changed.
                PregnancyEditDialog.this.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private void showEndTooEarly(long date) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(R.string.tip);
            String today = AppSettings.DateUtils.formatDate(context, date, ((BaseActivity) context).locale);
            String nextP = AppSettings.DateUtils.formatDate(context, periods.getPeriods().get(position + 1).getMenses_start(), ((BaseActivity) context).locale);
            // Both dates are wrapped in red font tags, and the format's newlines become br tags so
            // Html.fromHtml keeps the line layout.
            String info = String.format(context.getString(R.string.pregnant_end_input_date_early), "<font color=\"red\">" + nextP + "</font>", "<font color=\"red\">" + today + "</font>");
            info = info.replace("\n", "<br>");

            AppConfig appConfig = AppConfig.getInstance();
            // The shown code is errorBase plus errorOffsetA; the same sum goes to analytics and
            // the track log below.
            info = info + "<br><br>" + context.getString(R.string.error_code) + " : <font color='red'>" + (appConfig.errorBase + appConfig.errorOffsetA) + "</font>";
            builder.setMessage(Html.fromHtml(info));
            builder.setPositiveButton(R.string.re_enter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (canReenter) {
                        canReenter = false;
                        // The new instance rebuilds from the same adapter and position, so it
                        // starts again from the stored period, not the rejected date.
                        PregnancyEditDialog newDialog = new PregnancyEditDialog(context,
                                periods, position);
                        newDialog.setCanceledOnTouchOutside(false);
                        newDialog.setCallback(callback);
                        newDialog.show();
                    }
                    AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", "" + (appConfig.errorBase + appConfig.errorOffsetA), "Re-enter", null);
                }

            });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", "" + (appConfig.errorBase + appConfig.errorOffsetA), "Cancel", null);
                        }
                    });
            builder.create().show();
            AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode", "" + (appConfig.errorBase + appConfig.errorOffsetA), AppSettings.DateUtils.formatDate(date) + "/" + AppSettings.DateUtils.formatDate(periods.getPeriods().get(position + 1).getMenses_start()), null);
            TrackLog.getInstance().logErrorCode(context, appConfig.errorBase + appConfig.errorOffsetA + " end pregnancy at " + AppSettings.DateUtils.formatDate(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEndTooLate(long date) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(R.string.tip);
            boolean haveNext = false;
            int errorCode = 0;
            AppConfig appConfig = AppConfig.getInstance();
            // haveNext is true when the 349-day cap from the pregnancy start reaches the later period's
            // start. That means the later period is what limited the end, so the message names its
            // start date.
            if (position != 0
                    && AppSettings.DateUtils.addDays(periods.getPeriods().get(position + 1).getMenses_start(), 349) >= periods.getPeriods().get(position - 1).getMenses_start()) {
                haveNext = true;
            }
            // Uses errorOffsetB, with the later period's start in the message. Otherwise it uses
            // errorOffsetC with a fixed too-long message.
            if (haveNext) {
                String nextP = AppSettings.DateUtils.formatDate(context, periods.getPeriods().get(position - 1).getMenses_start(), ((BaseActivity) context).locale);
                String today = AppSettings.DateUtils.formatDate(context, date, ((BaseActivity) context).locale);
                String info = String.format(context.getString(R.string.pregnant_end_input_date_late), "<font color=\"red\">" + nextP + "</font>", "<font color=\"red\">" + today + "</font>");
                info = info.replace("\n", "<br>");
                info = info + "<br><br>" + context.getString(R.string.error_code) + " : <font color='red'>" + (appConfig.errorBase + appConfig.errorOffsetB) + "</font>";
                builder.setMessage(Html.fromHtml(info));
                errorCode = appConfig.errorBase + appConfig.errorOffsetB;
                AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode", "" + (appConfig.errorBase + appConfig.errorOffsetB), AppSettings.DateUtils.formatDate(periods.getPeriods().get(position - 1).getMenses_start()) + "/" + AppSettings.DateUtils.formatDate(date), null);
                TrackLog.getInstance().logErrorCode(context, appConfig.errorBase + appConfig.errorOffsetB + " end pregnancy at " + AppSettings.DateUtils.formatDate(date));
            } else {
                String info = context.getString(R.string.pregnancy_end_input_date_too_long);
                info = info + "<br><br>" + context.getString(R.string.error_code) + " : <font color='red'>" + (appConfig.errorBase + appConfig.errorOffsetC) + "</font>";
                builder.setMessage(Html.fromHtml(info));
                errorCode = appConfig.errorBase + appConfig.errorOffsetC;
                AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode", "" + (appConfig.errorBase + appConfig.errorOffsetC), "", null);
                TrackLog.getInstance().logErrorCode(context, appConfig.errorBase + appConfig.errorOffsetC + " end pregnancy at " + AppSettings.DateUtils.formatDate(date));
            }
            // Copied into a final local so both button listeners report the code that was actually
            // shown.
            final int shownCode = errorCode;
            builder.setPositiveButton(R.string.re_enter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (canReenter) {
                        canReenter = false;
                        PregnancyEditDialog d = new PregnancyEditDialog(context,
                                periods, position);
                        d.setCanceledOnTouchOutside(false);
                        d.setCallback(callback);
                        d.show();
                    }
                    AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", "" + shownCode, "Re-enter", null);
                }

            });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.getInstance().sendEvent(context, "ErrorCode点击", "" + shownCode, "Cancel", null);
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be set before show() for saves and deletes to notify anyone; it is also passed on to
     * re-entry dialogs.
     */
    public void setCallback(ConfirmDialog.ActionCallback callback) {
        this.callback = callback;
    }

}
