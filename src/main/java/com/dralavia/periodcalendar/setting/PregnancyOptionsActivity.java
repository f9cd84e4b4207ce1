/*
 * Lets the user turn on pregnancy mode in one of two ways: by picking a due date, or by choosing
 * the start date of the pregnancy's last period. The result is written into entry 0 of the shared
 * AppSettings.periods list. Each path that gets past its insert marks a period as a pregnancy,
 * enables pregnancy and disables reminders through AppSettings, writes a track log line and,
 * except for the due-date button before its picker, finishes the screen. The due-date path turns
 * the picked day back into a period length. The start-date path inserts a new period or reuses
 * entry 0. The finish override returns to MainActivity when an intent extra says another screen
 * opened this one.
 */
package com.dralavia.periodcalendar.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.dialog.DateSelectDialog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AppConfig;

import java.util.Calendar;

/**
 * Keeps only view references of its own; all period data lives in AppSettings.periods, and every
 * path here treats entry 0 of that list as the current period.
 */
public class PregnancyOptionsActivity extends BaseSettingActivity {
    private TextView deliveryDateView;
    private TextView startDateView;
    private ImageButton infoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound first because setupListeners attaches listeners to these fields and
        // would fail on null references otherwise.
        bindViews();
        initData();
        setupListeners();
    }

    /** "from" 1 (home), 2 (log) and 3 (report) closed their screen when opening this one. */
    @Override
    public void finish() {
        // Any nonzero "from" value relaunches MainActivity before super.finish(); an intent
        // without the extra just closes this screen.
        if (getIntent().getIntExtra("from", 0) != 0) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.finish();
    }

    @Override
    public void setPageName() {
        pageName = "怀孕开始设置界面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_pregnancy_options;
    }

    public void bindViews() {
        deliveryDateView = (TextView) findViewById(R.id.select_delivery_date);
        startDateView = (TextView) findViewById(R.id.select_start_date);
        infoButton = (ImageButton) findViewById(R.id.btn_info);
    }

    public void initData() {
    }

    public void setupListeners() {
        setTitle(getString(R.string.set_pregnancy_title));
        
        deliveryDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no period recorded, today becomes the pregnancy start and is inserted as a
                // new period; a failed insert returns before any setting changes or any picker
                // opens.
                if (AppSettings.periods.size() <= 0) {
                    Calendar calendar = Calendar.getInstance();
                    PeriodCompat period = new PeriodCompat();
                    period.setMenses_start(AppSettings.DateUtils.toMillis(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)));
                    // full-term pregnancy length in days
                    period.setPeriod_length(280);
                    period.setPregnancy(true);
                    // The steps after this branch read periods.get(0), so a successful insert has
                    // to leave the new period in AppSettings.periods.
                    boolean result = AppSettings.DateUtils.insertPeriod(
                            PregnancyOptionsActivity.this, AppSettings.backupRepository, period);
                    if (!result) {
                        return;
                    }
                } else {
                    // Otherwise entry 0 is turned into the pregnancy in place and saved, keeping
                    // its existing start date.
                    PeriodCompat period = AppSettings.periods.get(0);
                    period.setPeriod_length(280);
                    period.setPregnancy(true);
                    AppSettings.DateUtils.savePeriod(PregnancyOptionsActivity.this, period);
                }
                
                // These settings are saved before the picker appears, so cancelling the picker
                // leaves pregnancy mode on with the 280-day length.
                AppSettings.setPregnancyEnabled(PregnancyOptionsActivity.this, true);
                AppSettings.setReminderEnabled(PregnancyOptionsActivity.this, false);
                
                TrackLog.getInstance().writeLog(PregnancyOptionsActivity.this, "开始怀孕");
                
                // The picker opens on the suggested due date, which is start plus length − 1 days;
                // with the 280-day length that lands 279 days after the start day.
                Calendar deliveryDate = Calendar.getInstance();
                deliveryDate.setTimeInMillis(AppSettings.DateUtils.addDays(
                        AppSettings.periods.get(0).getMenses_start(), 
                        AppSettings.periods.get(0).getPeriod_length() - 1));
                
                long minDate = AppSettings.periods.get(0).getMenses_start();
                // Display mode 4 is the default. A positive pregnancy date switches it to 3 and
                // moves the earliest selectable day forward by that many days. For example, a
                // pregnancy date of 14 allows no day before start + 14.
                int displayMode = 4;
                
                if (AppSettings.periods.get(0).getPregnancyDate() > 0) {
                    minDate = AppSettings.DateUtils.addDays(minDate,
                            AppSettings.periods.get(0).getPregnancyDate());
                    displayMode = 3;
                }
                
                // The latest selectable day is start + 349, so the window counted from the start
                // day spans 350 days.
                long maxDate = AppSettings.DateUtils.addDays(
                        AppSettings.periods.get(0).getMenses_start(), 349);
                
                DatePickerDialog datePicker = new DatePickerDialog(
                        PregnancyOptionsActivity.this, deliveryDateListener,
                        deliveryDate.get(Calendar.YEAR), 
                        deliveryDate.get(Calendar.MONTH),
                        deliveryDate.get(Calendar.DATE), 
                        minDate, maxDate, 
                        AppConfig.getInstance().weekStartDay);
                
                datePicker.setRangeLimited(true);
                datePicker.setTexts(getString(R.string.due_date), 
                        getString(R.string.date_time_set), 
                        getString(R.string.cancel));
                datePicker.setMode(displayMode);
                datePicker.setMode(8);
                datePicker.show();
            }
        });
        
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDateDialog();
            }
        });
        
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                            PregnancyOptionsActivity.this);
                    builder.setTitle(R.string.tip);
                    builder.setMessage(R.string.last_period_start_tip);

                    builder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Converts the chosen due date back into a length: the day count from start to that date, plus
     * one. This undoes the length − 1 offset used to place the picker, so a date that daysBetween
     * counts as 279 days after the start stores 280. It does nothing when the list is empty, and
     * it sets pregnancy state 0, where the start-date paths set 1.
     */
    private DatePickerDialog.DatePickerListener deliveryDateListener = new DatePickerDialog.DatePickerListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (AppSettings.periods.size() > 0) {
                int periodLength = AppSettings.DateUtils.daysBetween(
                        AppSettings.periods.get(0).getMenses_start(),
                        AppSettings.DateUtils.toMillis(year, month, day));
                
                AppSettings.periods.get(0).setPeriod_length(periodLength + 1);
                AppSettings.DateUtils.savePeriod(PregnancyOptionsActivity.this,
                        AppSettings.periods.get(0));
                
                AppSettings.setPregnancyState(PregnancyOptionsActivity.this, 0);
                
                TrackLog.getInstance().writeLog(PregnancyOptionsActivity.this,
                        "修改怀孕预测结束时间为:" + year + "-" + (month + 1) + "-" + day);
                
                PregnancyOptionsActivity.this.finish();
            }
        }
    };

    /**
     * Offers a fresh start-date picker when no period exists. Otherwise it shows a dialog that
     * adopts entry 0 as the pregnancy start or, when enough time has passed, adds a newer period.
     */
    private void showStartDateDialog() {
        if (AppSettings.periods.size() <= 0) {
            Calendar calendar = Calendar.getInstance();
            // The earliest choosable start is 350 days before today, and the picker opens on
            // today's date.
            long minDate = AppSettings.DateUtils.addDays(
                    AppSettings.DateUtils.getToday(), -350);
            
            DatePickerDialog datePicker = new DatePickerDialog(
                    PregnancyOptionsActivity.this, startDateListener,
                    calendar.get(Calendar.YEAR), 
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE), 
                    minDate, 0L, 
                    AppConfig.getInstance().weekStartDay);
            
            datePicker.setTexts(getString(R.string.start_date), 
                    getString(R.string.date_time_set), 
                    getString(R.string.cancel));
            datePicker.setMode(6);
            datePicker.show();
        } else {
            // The dialog shows entry 0's start date formatted in the activity's locale, so the
            // user can confirm it as the pregnancy start.
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                    PregnancyOptionsActivity.this);
            builder.setTitle(R.string.last_pregnancy_date);
            builder.setMessage(AppSettings.DateUtils.formatDate(
                    PregnancyOptionsActivity.this,
                    AppSettings.periods.get(0).getMenses_start(), 
                    locale));
            
            builder.setPositiveButton(R.string.select,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Select reuses entry 0 in place with the 280-day length, then enables
                            // pregnancy, disables reminders and sets pregnancy state 1 before
                            // closing.
                            PeriodCompat period = AppSettings.periods.get(0);
                            period.setPeriod_length(280);
                            period.setPregnancy(true);
                            AppSettings.DateUtils.savePeriod(
                                    PregnancyOptionsActivity.this, period);
                            
                            AppSettings.setPregnancyEnabled(
                                    PregnancyOptionsActivity.this, true);
                            AppSettings.setReminderEnabled(
                                    PregnancyOptionsActivity.this, false);
                            AppSettings.setPregnancyState(
                                    PregnancyOptionsActivity.this, 1);
                            
                            TrackLog.getInstance().writeLog(
                                    PregnancyOptionsActivity.this, "开始怀孕");
                            
                            PregnancyOptionsActivity.this.finish();
                        }
                    });
            
            // Adding a period is offered only once start + |menses length| + 2 falls before today.
            // For example, a 5-day length gives start + 7, so the button appears from start + 8
            // onward. The absolute value keeps the offset moving forward even if the stored length
            // is negative.
            PeriodCompat period = AppSettings.periods.get(0);
            long nextStartDate = AppSettings.DateUtils.addDays(
                    period.getMenses_start(), 
                    Math.abs(period.getMenses_length()) + 2);
            
            if (nextStartDate < AppSettings.DateUtils.getToday()) {
                builder.setNeutralButton(R.string.add_new_period,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same bound is recomputed when the button is pressed and
                                // becomes the date dialog's earliest day, with today as its
                                // latest, so the new start can never precede it.
                                PeriodCompat period2 = AppSettings.periods.get(0);
                                long minPeriodDate = AppSettings.DateUtils.addDays(
                                        period2.getMenses_start(),
                                        Math.abs(period2.getMenses_length()) + 2);
                                
                                DateSelectDialog dateDialog = new DateSelectDialog(
                                        PregnancyOptionsActivity.this, minPeriodDate);
                                dateDialog.setMinDate(minPeriodDate);
                                dateDialog.setMaxDate(AppSettings.DateUtils.getToday());
                                dateDialog.setTexts(getString(R.string.start_date),
                                        getString(R.string.date_time_set),
                                        getString(R.string.cancel));
                                
                                dateDialog.setOnMillisSetListener(new DateSelectDialog.MillisSetListener() {
                                    @Override
                                    public void onMillisSet(long millis) {
                                        // The chosen day becomes a new pregnancy period inserted
                                        // next to entry 0 rather than overwriting it; if the
                                        // insert fails, the method returns and no setting changes.
                                        PeriodCompat newPeriod = new PeriodCompat();
                                        newPeriod.setMenses_start(millis);
                                        newPeriod.setPeriod_length(280);
                                        newPeriod.setPregnancy(true);
                                        
                                        boolean result = AppSettings.DateUtils.insertPeriod(
                                                PregnancyOptionsActivity.this,
                                                AppSettings.backupRepository, newPeriod);
                                        if (!result) {
                                            return;
                                        }
                                        
                                        AppSettings.setPregnancyEnabled(
                                                PregnancyOptionsActivity.this, true);
                                        AppSettings.setReminderEnabled(
                                                PregnancyOptionsActivity.this, false);
                                        AppSettings.setPregnancyState(
                                                PregnancyOptionsActivity.this, 1);
                                        
                                        TrackLog.getInstance().writeLog(
                                                PregnancyOptionsActivity.this, "开始怀孕");
                                        
                                        PregnancyOptionsActivity.this.finish();
                                    }
                                });
                                dateDialog.show();
                            }
                        });
            }
            
            // The dialog is shown with the neutral button only when the check above added it.
            builder.create().show();
        }
    }

    /**
     * Handles the case with no recorded period: the picked day starts a new 280-day pregnancy
     * period, and settings change only after the insert succeeds.
     */
    private DatePickerDialog.DatePickerListener startDateListener = new DatePickerDialog.DatePickerListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            PeriodCompat period = new PeriodCompat();
            period.setMenses_start(AppSettings.DateUtils.toMillis(year, month, day));
            period.setPeriod_length(280);
            period.setPregnancy(true);
            
            boolean result = AppSettings.DateUtils.insertPeriod(PregnancyOptionsActivity.this,
                    AppSettings.backupRepository, period);
            if (!result) {
                return;
            }
            
            AppSettings.setPregnancyEnabled(PregnancyOptionsActivity.this, true);
            AppSettings.setReminderEnabled(PregnancyOptionsActivity.this, false);
            AppSettings.setPregnancyState(PregnancyOptionsActivity.this, 1);
            
            TrackLog.getInstance().writeLog(PregnancyOptionsActivity.this, "开始怀孕");
            
            PregnancyOptionsActivity.this.finish();
        }
    };
}
