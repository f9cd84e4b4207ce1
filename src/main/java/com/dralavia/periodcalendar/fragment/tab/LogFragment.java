/*
 * Runs one tab of the period log, with its content chosen by the inherited tabIndex. Tab 1 shows a
 * report header plus rendered rows of recorded and projected periods. Tabs 2 and 3 fill a ListView
 * adapter with windows derived from cycle length and ovulation offset. refresh sets per-tab
 * visibility, returns to the past sub-tab, reloads the list and rebuilds the calendar summary.
 * Longer work runs on plain threads that read the shared AppSettings.periods list, which the code
 * treats as newest first at index 0, and hands results to the fragment's Handler by message code
 * or posted Runnable. A date chosen in the start-date picker goes through markPeriodDate, which
 * inserts or stretches a period, or defers to a dialog whose callback calls refresh.
 */
package com.dralavia.periodcalendar.fragment.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.adapter.PeriodLogAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ConfirmDialog;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.dialog.EditPeriodDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.PregnancyEditDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.PregnancyOptionsActivity;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.view.ClassicNewLogItemPeriodView102;
import com.dralavia.periodcalendar.view.ClassicNewLogPeriodView;
import com.dralavia.periodcalendar.view.ClassicNewReportPeriodView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Fragment state falls into three groups: view references bound once in bindViews, list and report
 * values written by loader threads and read on the Handler, and paging and sub-tab flags that the
 * click listeners change before reloading.
 */
public class LogFragment extends BaseTabFragment {


    private LinearLayout logPeriodView, reportPeriodView, reportPeriodViewLayout, addLayout, fertileLayout, logListLayout;
    private RelativeLayout periodTabLayout;
    private Button pastButton, predictionButton, logBtPast, logBtPrediction;
    private ListView logList;
    private TextView reportMenseValue, reportCycleValue, periodLengthText;
    private LinearLayout periodLengthLayout, logListButtonLayout;

    /**
     * Rebuilt on every tap of addLayout by showStartDatePicker; its listener routes the chosen
     * date into markPeriodDate.
     */
    DatePickerDialog startDatePicker;

    /**
     * Fertile start, ovulation day and fertile end of the latest period. They are taken from
     * getFertileDays only when it returns exactly three values; otherwise the earlier values, or
     * -1, stay and are still passed to the report view.
     */
    private int reportFertileStart = -1, reportFertileEnd = -1, reportOvulationDay = -1;
    /**
     * Chooses whether updateLogTab renders periodList or predictionList into logListLayout. It is
     * independent of isPastTab, which drives the other pair of buttons, and the log buttons
     * re-render rows without reloading any data.
     */
    private boolean showPastLog = true;

    /**
     * Millisecond dates for the latest period's menses start, menses end and cycle end, written by
     * the loader thread in loadPeriodList. refreshReport treats a zero in any of them as no
     * report, and a pregnancy at index 0 sets all three to zero.
     */
    private long mensesStart, mensesEnd, periodEnd;
    private PeriodLogAdapter logAdapter;
    // period list
    private ArrayList<PeriodCompat> periodList = new ArrayList<>();
    /**
     * Projected rows, at most six, cleared in loadPeriodList and refilled by buildPredictionList
     * on the Handler. fillPredictionList renders them as rows without click handling.
     */
    private ArrayList<PeriodCompat> predictionList = new ArrayList<>();

    /**
     * Page count for the history rows. buildPeriodList takes the first pageIndex * pageSize
     * periods, so page 2 with pageSize 6 covers 12 entries. Only the more row changes it, adding
     * one each tap, and nothing in this class lowers it again.
     */
    private int pageIndex = 1;
    private final int pageSize = 6;
    /**
     * Set by buildPeriodList on the loader thread when periods remain beyond the current page;
     * fillPeriodList then appends a row that loads the next page.
     */
    private boolean hasMoreItems;
    /**
     * Raw strings for the report's menses and cycle values, read from AppSettings on the loader
     * thread and shown with a days suffix by refreshReport.
     */
    private String periodDaysText, cycleDaysText;
    /**
     * For tabs 2 and 3, selects the asynchronous load (true) or the synchronous computed list
     * (false) in loadList. It also picks which of pastButton and predictionButton gets the
     * selected styling. refresh resets it to true.
     */
    private boolean isPastTab = true;
    /**
     * Created only when more than 12 periods exist. The Handler applies a result only while this
     * dialog is still showing or was never created, so closing it with back discards the pending
     * result.
     */
    private ProgressDialog pastProgressDialog;
    /**
     * Same gating as pastProgressDialog, applied to the message 1 result of loadPredictionAsync.
     */
    private ProgressDialog predictionProgressDialog;
    /**
     * Left null when typeface creation throws in setListeners; every styling call then falls back
     * to Typeface.DEFAULT.
     */
    private Typeface mediumTypeface = null, boldTypeface = null;
    /**
     * Row index last tapped in fillPeriodList. The remove-pregnancy action reads periodList at
     * clickedIndex + 1, the entry that buildPeriodList places right after a pregnancy placeholder.
     */
    private int clickedIndex;
    /**
     * Last list shown by the synchronous branches of loadList for tabs 2 and 3. The asynchronous
     * branches set it to null and tab 1 never sets it, so in those cases onResume refreshes on
     * every resume.
     */
    ArrayList<PeriodCompat> cachedList = null;
    private final int modeNone = 0, modePeriod = 1, modeReport = 2, modeCycle = 3;

    public LogFragment() {
        // Required empty public constructor
    }


    /**
     * Attaches an empty arguments Bundle; nothing in this class reads arguments back.
     */
    public static LogFragment newInstance() {
        LogFragment fragment = new LogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the tab layout with no parent and wires it up. setListeners needs both the views
     * from bindViews and logAdapter from initAdapter, so the three calls must stay in this order.
     * The view returned by super.onCreateView is not used.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflaterAndroid, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(layoutInflaterAndroid, container, savedInstanceState);
        final FragmentActivity activity = getActivity();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.classic_new_frag_log, null);
        bindViews(view);
        initAdapter(activity);
        setListeners(activity);
        return view;
    }

    /**
     * Caches each view the rest of the class works on. It runs on every onCreateView, so a
     * recreated view replaces all of these references.
     */
    void bindViews(View view) {
        periodTabLayout = (RelativeLayout) view.findViewById(R.id.period_tab_layout);
        fertileLayout = (LinearLayout) view.findViewById(R.id.fertile_layout);
        logPeriodView = (LinearLayout) view.findViewById(R.id.log_period_view);
        predictionButton = (Button) view.findViewById(R.id.bt_prediction);
        pastButton = (Button) view.findViewById(R.id.bt_past);
        logList = (ListView) view.findViewById(R.id.log_list);
        periodLengthLayout = (LinearLayout) view.findViewById(R.id.period_length_layout);
        periodLengthText = (TextView) view.findViewById(R.id.period_length);
        reportPeriodViewLayout = (LinearLayout) view.findViewById(R.id.report_period_view_layout);
        reportPeriodView = (LinearLayout) view.findViewById(R.id.report_period_view);
        addLayout = (LinearLayout) view.findViewById(R.id.add_layout);
        reportMenseValue = (TextView) view.findViewById(R.id.report_mense_value);
        reportCycleValue = (TextView) view.findViewById(R.id.report_cycle_value);
        logListButtonLayout = (LinearLayout) view.findViewById(R.id.log_list_button_layout);
        logBtPast = (Button) view.findViewById(R.id.log_bt_past);
        logBtPrediction = (Button) view.findViewById(R.id.log_bt_prediction);
        logListLayout = (LinearLayout) view.findViewById(R.id.log_list_layout);
    }

    void initAdapter(Context context) {
        // The adapter is built over the shared AppSettings.periods list and this tab's
        // index.
        logAdapter = new PeriodLogAdapter(context, AppSettings.DateUtils, AppSettings.periods, tabIndex);
        // Applies the saved cycle length to the new adapter right away through updateLength, so
        // the first render already has a selected value.
        updateLength(AppSettings.getLengthSetting(context));
    }

    /**
     * Typefaces are created from family names held in string resources; any failure is swallowed
     * and leaves the fields null. The two upper buttons flip isPastTab, restyle and reload the
     * list for the current tab. The two log buttons flip showPastLog and only re-render rows from
     * the lists already built.
     */
    void setListeners(final Context context) {
        try {
            boldTypeface = Typeface.create(context.getResources().getString(R.string.roboto_regular), Typeface.BOLD);
            mediumTypeface = Typeface.create(context.getResources().getString(R.string.roboto_medium), Typeface.NORMAL);
        } catch (Exception e) {
        }
        logList.setAdapter(logAdapter);
        // Each tap opens a new start-date picker whose result flows into markPeriodDate.
        addLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker(context);
            }
        });
        predictionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // For tab 1, loadList ignores isPastTab and reloads the period history, so this
                // button only changes the styling there.
                isPastTab = false;
                updateTabStyle();
                loadList(context);
            }
        });
        pastButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isPastTab = true;
                updateTabStyle();
                loadList(context);
            }
        });
        logBtPast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the log rows to history and redraws them from periodList without
                // reloading.
                showPastLog = true;
                updateLogTab(context);
            }
        });
        logBtPrediction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPastLog = false;
                updateLogTab(context);
            }
        });
    }

    /**
     * Receives results from loader threads in queue order. Code 0 carries the loadPastAsync list
     * for tab 2 and code 1 the loadPredictionAsync list for tab 3. Code 2 asks refreshReport to
     * redraw after loadPeriodList's thread, and code 3 asks the adapter to redraw after
     * updateLength. Unknown codes are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // The past result is applied unless its progress dialog (shown only for
                        // more than 12 periods) was dismissed with back, and only if tab 2 is
                        // still active.
                        if (pastProgressDialog == null || pastProgressDialog.isShowing()) {
                            if (pastProgressDialog != null) {
                                pastProgressDialog.dismiss();
                                pastProgressDialog = null;
                            }
                            // A result that arrives after the user moved to another tab is
                            // dropped, so it cannot replace that tab's list.
                            if (tabIndex == 2) {
                                // msg.obj is the ArrayList built by loadPastAsync; the cast is
                                // unchecked.
                                logAdapter.setPeriods((ArrayList<PeriodCompat>) msg.obj);
                                logAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    // Same gate as case 0: a null dialog means the list was small enough that no
                    // progress was shown.
                    if (predictionProgressDialog == null || predictionProgressDialog.isShowing()) {
                        try {
                            if (predictionProgressDialog != null) {
                                predictionProgressDialog.dismiss();
                                predictionProgressDialog = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (tabIndex == 3) {
                            logAdapter.setPeriods((ArrayList<PeriodCompat>) msg.obj);
                            logAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 2:
                    // Queued after the Runnables posted by buildPeriodList and by the loader
                    // thread, so by the time it runs periodList and predictionList have both been
                    // refilled.
                    refreshReport();
                    break;
                case 3:
                    // Posted from worker threads after the cycle length changed.
                    logAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The reload is skipped only when a synchronous tab 2 or 3 list is cached and non-empty; an
     * empty cached list still triggers refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cachedList == null || cachedList.size() <= 0) {
            refresh();
        }
    }

    /**
     * Runs on the Handler after loadPeriodList's thread has written the report fields. Outside
     * pregnancy mode it rebuilds the report view when all three dates are non-zero and fills the
     * two value texts. In pregnancy mode those views keep what loadPeriodList set. updateLogTab
     * runs in both cases, so the rows are rebuilt each time.
     */
    private void refreshReport() {
        final FragmentActivity activity = getActivity();
        if (!AppSettings.isPregnancyMode(activity)) {
            if (mensesStart == 0 || mensesEnd == 0 || periodEnd == 0) {
                // pregnant or no data
                reportPeriodView.removeAllViews();
                reportPeriodView.setVisibility(View.GONE);
            } else {
                // default layout
                reportPeriodView.setVisibility(View.VISIBLE);
                reportPeriodView.removeAllViews();
                // The host activity is cast to BaseActivity here, so this fragment expects to be
                // hosted by one.
                ClassicNewReportPeriodView reportView = new ClassicNewReportPeriodView((BaseActivity) activity, mensesStart, mensesEnd, periodEnd, reportFertileStart, reportOvulationDay, reportFertileEnd);
                reportPeriodView.addView(reportView);
            }
            // Joins the raw setting and the localized days word with a space, so a stored 5 shows
            // as 5 followed by that word.
            reportMenseValue.setText(periodDaysText + " " + getString(R.string.days));
            reportCycleValue.setText(cycleDaysText + " " + getString(R.string.days));
        }
        updateLogTab(activity);
    }

    private DatePickerDialog.DatePickerListener datePickerListener = new DatePickerDialog.DatePickerListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Turns the picker's year, month and day into millis with DateUtils.toMillis; the
            // month is passed on exactly as the picker delivers it.
            long date = AppSettings.DateUtils.toMillis(year, month, day);
            markPeriodDate(date);
        }
    };


    /**
     * Builds a fresh dialog preset to today's date from Calendar, whose MONTH field is zero-based.
     * It also passes tomorrow's millis and the configured cycle setting, then sets the title and
     * button texts before showing the dialog.
     */
    private void showStartDatePicker(final Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        startDatePicker = new DatePickerDialog(context, datePickerListener, year, month, day, 0,
                AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1), AppConfig.getInstance().cycleSetting);
        startDatePicker.setTexts(getString(R.string.period_start_date), getString(R.string.main_period_start),
                getString(R.string.cancel));
        startDatePicker.setMode(7);
        startDatePicker.show();
    }


    /**
     * Decides what a chosen start date means against the stored periods. It returns without saving
     * when the date equals a found period's start, and asks for confirmation when the date is
     * within three days of one. It rejects a date inside a neighbouring period, stretches a period
     * that ended one or two days earlier, and warns with TwoPeriodDialog when the date sits close
     * to another period. Only when none of these apply is a plain new period inserted. Every save
     * path that succeeds leads to refresh.
     */
    private void markPeriodDate(long date) {
        Context context = getActivity();
        // True means the date still falls through to the plain insert at the end; each branch that
        // shows a dialog or saves on its own sets it false.
        boolean flag = true;
        // With pregnancy mode on or no stored periods, every check is skipped and the date goes
        // straight to the plain insert.
        if (AppSettings.isPregnancyMode(context) || AppSettings.periods == null || AppSettings.periods.size() <= 0) {
            //排除怀孕状态||废除多个Period情况
        } else {
            // diffDays stays at Integer.MAX_VALUE when no period is found, which passes both
            // checks below.
            PeriodCompat period = AppSettings.DateUtils.findPeriod(context, date);
            int diffDays = Integer.MAX_VALUE;
            if (period != null) {
                diffDays = AppSettings.DateUtils.daysBetween(period.getMenses_start(), date);
            }
            // Zero days means the date is already that period's start, so nothing is saved. Any
            // other gap under 4 in either direction, such as 2 or -3, is left to ConfirmDialog,
            // whose callback refreshes.
            if (diffDays == 0) {
                return;
            } else if (Math.abs(diffDays) < 4) {
                flag = false;
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setCallback(new ConfirmDialog.ActionCallback() {
                    @Override
                    public void onAction() {
                        refresh();
                    }
                });
                confirmDialog.show(context, period, diffDays, AppConfig.getInstance().cycleSetting);
            }
            if (flag) {
                PeriodCompat periodPre = null, periodAfter = null;
                // Walks the periods from index 0 and stops at the first one whose end, from
                // getPeriodEnd, is before the date. That entry becomes periodAfter, and the entry
                // just before it in the list becomes periodPre. When the stop is at index 0,
                // periodPre stays null.
                for (int i = 0; i < AppSettings.periods.size(); i++) {
                    PeriodCompat temp = AppSettings.periods.get(i);
                    if (AppSettings.DateUtils.getPeriodEnd(temp.getMenses_start()) < date) {
                        if (i != 0) {
                            periodPre = AppSettings.periods.get(i - 1);
                        }
                        periodAfter = temp;
                        break;
                    }
                }
                // When the walk did not set periodPre, the last list entry is tried instead and
                // kept only if it starts after the date.
                if (periodPre == null && AppSettings.periods.size() > 0) {
                    periodPre = AppSettings.periods.get(AppSettings.periods.size()- 1);
                    if (date >= periodPre.getMenses_start()) {
                        periodPre = null;
                    }
                }
                if (periodAfter != null) {
                    // periodAfterEnd is its start plus the absolute menses length. With a start on
                    // day 0 and length 5 the end is day 5. Dates up to day 5 hit
                    // PeriodExistDialog, days 6 and 7 stretch the period, days 8 to 15 open
                    // TwoPeriodDialog, and day 16 or later falls through to the periodPre check.
                    long periodAfterEnd = AppSettings.DateUtils.addDays(periodAfter.getMenses_start(), Math.abs(periodAfter.getSafeMensesLength(true)));
                    if (date <= periodAfterEnd) {
                        new PeriodExistDialog().showPeriodExistError(context, AppConfig.getInstance().cycleSetting, periodAfter.getMenses_start(), Math.abs(periodAfter.getSafeMensesLength(true)), date);
                        flag = false;
                    } else if (date > AppSettings.DateUtils.addDays(periodAfterEnd, 2)) {
                        if (date <= AppSettings.DateUtils.addDays(periodAfterEnd, 10)) {
                            // gap counts days from periodAfter's start to the chosen date, for
                            // example 12 for a date on day 12. On continue, the date is inserted
                            // as a new period and tracked, and refresh runs only when the insert
                            // succeeds.
                            final int gap = AppSettings.DateUtils.daysBetween(periodAfter.getMenses_start(), date);
                            new TwoPeriodDialog().showTwoPeriodDialog(context, AppConfig.getInstance().cycleSetting, periodAfter.getMenses_start(), Math.abs(periodAfter.getSafeMensesLength(true)), gap, new TwoPeriodDialog.ContinueCallback() {
                                @Override
                                public void onContinue() {
                                    PeriodCompat temp = new PeriodCompat();
                                    temp.setMenses_start(date);
                                    if (AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, temp)) {
                                        refresh();
                                        TrackLog.getInstance().addPeriod(context, date, 0);
                                    }
                                }
                            }, date);
                            flag = false;
                        }
                    } else {
                        // date lies one or two days past periodAfterEnd, so the period is
                        // stretched instead of a new one being started. refresh runs even if
                        // saveDate returns false.
                        if (AppSettings.DateUtils.saveDate(context, AppSettings.backupRepository, date)) {
                            TrackLog.getInstance().addPeriodEnd(context, date);
                        }
                        refresh();
                        flag = false;
                    }
                }
                // Skipped when the periodAfter branch above already handled the date. periodPreEnd
                // is where a new period starting at date would end, using the configured duration.
                // periodPre counts as near when it starts no more than 2 days after that end, and
                // a dialog is shown when it starts no more than 10 days after.
                if (flag && periodPre != null) {
                    long periodPreEnd = AppSettings.DateUtils.addDays(date, AppSettings.DateUtils.getPeriodLength(context));
                    // With the date on day 0 and a configured length of 5, periodPreEnd is day 5.
                    // A periodPre starting by day 7 is near, one starting on days 8 to 15 gets the
                    // dialog without merging, and later ones are left to the plain insert.
                    final boolean nearFlag = periodPre.getMenses_start() <= AppSettings.DateUtils.addDays(periodPreEnd, 2);
                    if (periodPre.getMenses_start() <= AppSettings.DateUtils.addDays(periodPreEnd, 10)) {
                        // gap runs from the chosen date to periodPre's start, so it is 9 when that
                        // start is day 9. periodPre is copied to a final local so the callback can
                        // use it.
                        final int gap = AppSettings.DateUtils.daysBetween(date, periodPre.getMenses_start());
                        final PeriodCompat periodCompat = periodPre;
                        new TwoPeriodDialog().showTwoPeriodDialog(context, AppConfig.getInstance().cycleSetting, date, AppSettings.DateUtils.getPeriodLength(context), gap, new TwoPeriodDialog.ContinueCallback() {
                            @Override
                            public void onContinue() {
                                // The near case saves the new period with menses and cycle lengths
                                // measured from date to periodCompat's own menses end and cycle
                                // end. periodCompat is passed to removePeriod before the save.
                                if (nearFlag) {
                                    PeriodCompat temp = new PeriodCompat();
                                    temp.setMenses_start(date);
                                    // Example: a date on day 0 and a periodCompat starting on day
                                    // 3 with menses length 5 and cycle 28 give a menses length of
                                    // 8 (day 0 to day 8) and a period length of 31 (day 0 to day
                                    // 31).
                                    temp.setMenses_length(AppSettings.DateUtils.daysBetween(date, AppSettings.DateUtils.addDays(periodCompat.getMenses_start(), Math.abs(periodCompat.getMenses_length()))));
                                    temp.setPeriod_length(AppSettings.DateUtils.daysBetween(date, AppSettings.DateUtils.addDays(periodCompat.getMenses_start(), periodCompat.getPeriod_length())));
                                    SessionState.getInstance().periodWriteSource = "log";
                                    AppSettings.DateUtils.removePeriod(context, AppSettings.backupRepository, periodCompat);
                                    if (AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, temp)) {
                                        TrackLog.getInstance().addPeriod(context, date, 0);
                                    } else {
                                        // If the new period cannot be inserted, the removed one is
                                        // inserted again, so the stored list does not lose it;
                                        // refresh follows either way.
                                        AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, periodCompat);
                                    }
                                    refresh();
                                } else {
                                    // Not near: the date becomes a separate period with no lengths
                                    // set here, and periodCompat is left as it is.
                                    PeriodCompat temp = new PeriodCompat();
                                    temp.setMenses_start(date);
                                    if (AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, temp)) {
                                        refresh();
                                        TrackLog.getInstance().addPeriod(context, date, 0);
                                    }
                                }
                            }
                        }, date);
                        flag = false;
                    }
                }
            }
        }

        // Reached only when no dialog or extension took over. refresh and tracking run only if
        // insertPeriod reports success.
        if (flag) {
            PeriodCompat period = new PeriodCompat();
            period.setMenses_start(date);
            if (AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, period)) {
                refresh();
                TrackLog.getInstance().addPeriod(context, date, 0);
            }
        }
    }

    /**
     * Parses the cycle length setting into the adapter's selected index. A stored 28 gives 28,
     * while a slash or non-numeric text keeps the default 29. It can run on the loader thread in
     * loadPeriodList, so the redraw is requested through message 3 and happens on the Handler.
     */
    private void updateLength(String length) {
        int days = 29;
        try {
            if (!length.equals("/")) {
                days = Integer.parseInt(length);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        logAdapter.setSelectedIndex(days);
        handler.sendEmptyMessage(3);
    }


    /**
     * Rebuilds the whole tab. Tab 1 shows the period sub-tabs and a duration label; tab 2 shows
     * the fertile layout and length row with the label hidden; tab 3 shows both with a
     * cycle-length label. Any other tabIndex leaves visibility as it was. The list is then
     * reloaded and the calendar summary redrawn.
     */
    @Override
    public void refresh() {
        Context context = getActivity();
        String language = context.getResources().getConfiguration().locale.getLanguage();
        language = language.toLowerCase();
        switch (tabIndex) {
            case 1:
                periodTabLayout.setVisibility(View.VISIBLE);
                fertileLayout.setVisibility(View.GONE);
                periodLengthLayout.setVisibility(View.GONE);
                periodLengthText.setVisibility(View.VISIBLE);
                periodLengthText.setText(getString(R.string.duration));
                break;
            case 2:
                periodTabLayout.setVisibility(View.GONE);
                fertileLayout.setVisibility(View.VISIBLE);
                periodLengthLayout.setVisibility(View.VISIBLE);
                periodLengthText.setVisibility(View.GONE);
                break;
            case 3:
                periodTabLayout.setVisibility(View.GONE);
                fertileLayout.setVisibility(View.VISIBLE);
                periodLengthLayout.setVisibility(View.VISIBLE);
                periodLengthText.setVisibility(View.VISIBLE);
                periodLengthText.setText(getString(R.string.cycle_legth));
                break;
        }
        // Resetting here means every refresh, including those fired by dialog callbacks, returns
        // the upper buttons to the past sub-tab before loadList reads the flag.
        isPastTab = true;
        updateTabStyle();
        loadList(context);
        updateCalendarView(context);
    }

    /**
     * Swaps text color, background drawable and typeface between pastButton and predictionButton.
     * The button that matches isPastTab gets the selected drawable and bold typeface, and the
     * other gets the unselected drawable and medium typeface.
     */
    private void updateTabStyle() {
        if (isPastTab) {
            pastButton.setTextColor(Color.parseColor("#FFf85d78"));
            pastButton.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_selected_left);
            predictionButton.setTextColor(Color.parseColor("#FF323232"));
            predictionButton.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_unselected);
            pastButton.setTypeface((boldTypeface == null ? Typeface.DEFAULT : boldTypeface));
            predictionButton.setTypeface((mediumTypeface == null ? Typeface.DEFAULT : mediumTypeface));
        } else {
            pastButton.setTextColor(Color.parseColor("#FF323232"));
            pastButton.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_unselected_left);
            predictionButton.setTextColor(Color.parseColor("#FFf85d78"));
            predictionButton.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_selected);
            pastButton.setTypeface((mediumTypeface == null ? Typeface.DEFAULT : mediumTypeface));
            predictionButton.setTypeface((boldTypeface == null ? Typeface.DEFAULT : boldTypeface));
        }
    }

    /**
     * Sets the adapter's view type to tabIndex before changing its data, and tab 1 delegates to
     * loadPeriodList. For tabs 2 and 3, the past sub-tab empties the adapter at once and lets a
     * background load fill it through the Handler. The other sub-tab computes its list on the
     * calling thread and caches it for onResume: computePastList for tab 2 and
     * computePredictionList for tab 3.
     */
    private void loadList(Context context) {
        logAdapter.setViewType(tabIndex);
        switch (tabIndex) {
            case 1:
                loadPeriodList(context);
                break;
            case 2:
                if (isPastTab) {
                    logAdapter.setPeriods(new ArrayList<PeriodCompat>());
                    logAdapter.notifyDataSetChanged();
                    cachedList = null;
                    loadPastAsync(context);
                } else {
                    cachedList = computePastList(context);
                    logAdapter.setPeriods(cachedList);
                    logAdapter.notifyDataSetChanged();
                }
                break;
            case 3:
                if (isPastTab) {
                    logAdapter.setPeriods(new ArrayList<PeriodCompat>());
                    logAdapter.notifyDataSetChanged();
                    cachedList = null;
                    loadPredictionAsync(context);
                } else {
                    cachedList = computePredictionList(context);
                    logAdapter.setPeriods(cachedList);
                    logAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Clears both row lists on the calling thread, then either shows the empty state or starts a
     * loader thread that fills the report fields and both lists. In pregnancy mode the report
     * layout and add button are hidden and the values show a placeholder. Otherwise the add button
     * shows, and the report view stays hidden until refreshReport decides.
     */
    public void loadPeriodList(final Context context) {
        periodList.clear();
        predictionList.clear();
        reportPeriodViewLayout.setVisibility(View.VISIBLE);
        // With no periods, updateLogTab renders the lists that were just cleared, leaving
        // logListLayout empty.
        if (AppSettings.periods.size() == 0) {
            // no period exist
            addLayout.setVisibility(View.VISIBLE);
            reportPeriodView.setVisibility(View.GONE);
            logListButtonLayout.setVisibility(View.GONE);
            reportMenseValue.setText("\\ " + getString(R.string.day));
            reportCycleValue.setText("\\ " + getString(R.string.day));
            updateLogTab(context);
        } else {
            // period exist, show report
            logListButtonLayout.setVisibility(View.VISIBLE);
            if (AppSettings.isPregnancyMode(context)) {
                reportPeriodViewLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.GONE);
                reportMenseValue.setText("\\ " + getString(R.string.day));
                reportCycleValue.setText("\\ " + getString(R.string.day));
            } else {
                addLayout.setVisibility(View.VISIBLE);
                reportPeriodView.setVisibility(View.GONE);
            }
            // load history data
            new Thread() {
                public void run() {
                    updateLength(AppSettings.getLengthSetting(context));
                    cycleDaysText = AppSettings.getLengthSetting(context);
                    periodDaysText = AppSettings.getMensesValue();
                    PeriodCompat compat = AppSettings.periods.get(0);
                    // A pregnancy at index 0 zeroes the three report dates, which refreshReport,
                    // outside pregnancy mode, reads as no report; the fertile fields keep their
                    // earlier values.
                    if (!compat.isPregnancy()) {
                        mensesStart = compat.getMenses_start();
                        // For a start on day 0, menses length 5 and cycle 28, mensesEnd is day 5
                        // and periodEnd is day 28.
                        mensesEnd = AppSettings.DateUtils.addDays(mensesStart, Math.abs(compat.getSafeMensesLength(true)));
                        periodEnd = AppSettings.DateUtils.addDays(mensesStart, compat.getPeriod_length());
                        ArrayList<Integer> data = AppSettings.DateUtils.getFertileDays(context, compat);
                        if (data != null && data.size() == 3) {
                            reportFertileStart = data.get(0);
                            reportOvulationDay = data.get(1);
                            reportFertileEnd = data.get(2);
                        }
                    } else {
                        mensesStart = 0;
                        mensesEnd = 0;
                        periodEnd = 0;
                    }
                    buildPeriodList();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            buildPredictionList(context);
                        }
                    });
                    handler.sendEmptyMessage(2);
                }
            }.start();
        }
    }

    /**
     * Clears every row before re-rendering, so repeated calls do not duplicate rows. The selected
     * log button gets the selected drawable and bold typeface, and the rows come from periodList
     * or predictionList as built by the last load.
     */
    private void updateLogTab(Context context) {
        logListLayout.removeAllViews();
        if (showPastLog) {
            logBtPast.setTextColor(Color.parseColor("#FFf85d78"));
            logBtPast.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_selected_left);
            logBtPrediction.setTextColor(Color.parseColor("#FF323232"));
            logBtPrediction.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_unselected);
            logBtPast.setTypeface((boldTypeface == null ? Typeface.DEFAULT : boldTypeface));
            logBtPrediction.setTypeface((mediumTypeface == null ? Typeface.DEFAULT : mediumTypeface));
            fillPeriodList(getContext());
        } else {
            logBtPast.setTextColor(Color.parseColor("#FF323232"));
            logBtPast.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_unselected_left);
            logBtPrediction.setTextColor(Color.parseColor("#FFf85d78"));
            logBtPrediction.setBackgroundResource(R.drawable.bg_classic_new_log_period_tab_selected);
            logBtPast.setTypeface((mediumTypeface == null ? Typeface.DEFAULT : mediumTypeface));
            logBtPrediction.setTypeface((boldTypeface == null ? Typeface.DEFAULT : boldTypeface));
            fillPredictionList(context);
        }
    }

    /**
     * Inflates one row per periodList entry, plus a trailing more row when history is paged.
     * Entries are of three kinds: pregnancy placeholders, which buildPeriodList gives a menses
     * length of Integer.MAX_VALUE; the pregnancy entries themselves; and ordinary periods. Each
     * row keeps its list index in a final local so its click handler opens an editor for that
     * index. Editors refresh the tab when their action fires.
     */
    private void fillPeriodList(Context context) {
        for (int i = 0; i < periodList.size(); i++) {
            final PeriodCompat item = periodList.get(i);
            // day is the absolute menses length; the row views receive day + 1, so 5 menses days
            // are passed as 6.
            final int day = Math.abs(item.getSafeMensesLength(true));
            View view = LayoutInflater.from(context).inflate(R.layout.classic_new_log_list_item_96, null);
            final TextView mensesStartText = (TextView) view.findViewById(R.id.menses_start);
            TextView lengthText = (TextView) view.findViewById(R.id.length);
            LinearLayout periodView = (LinearLayout) view.findViewById(R.id.item_period_view);
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            mensesStartText.setVisibility(View.GONE);
            lengthText.setVisibility(View.GONE);
            periodView.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
            boolean synced = item.isSynced();
            final int index = i;
            if (item.isPregnancy()) {
                if (item.getSafeMensesLength(true) == Integer.MAX_VALUE) {
                    lengthText.setVisibility(View.VISIBLE);
                    lengthText.setText("");
                    // Only the first placeholder while pregnancy mode is on opens the pregnancy
                    // options, with clickedIndex fixed to 0.
                    if (AppSettings.isPregnancyMode(context) && i == 0) {
                        // 怀孕状态
                        lengthText.setText("");
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickedIndex = 0;
                                showPregnancyOptions(context);
                            }
                        });
                    } else {
                        // 怀孕日志
                        lengthText.setText((item.getPeriod_length() - item.getPregnancyDate()) + " " + getString(R.string.days));
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickedIndex = index;
                                PregnancyEditDialog dialog = new PregnancyEditDialog(context, logAdapter, index);
                                dialog.setCallback(new ConfirmDialog.ActionCallback() {
                                    @Override
                                    public void onAction() {
                                        refresh();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                    mensesStartText.setVisibility(View.VISIBLE);
                    mensesStartText.setText(getString(R.string.pregnant));
                    // The placeholder row passes period length minus pregnancy date as its length,
                    // so 90 and 10 give 80.
                    ClassicNewLogItemPeriodView102 subView = new ClassicNewLogItemPeriodView102(context, 4, item.getPeriod_length() - item.getPregnancyDate(), -1, item.getMenses_start(), synced, logAdapter.getSelectedIndex());
                    periodView.addView(subView);
                } else {
                    // A pregnancy entry that is not a placeholder opens the same editor as an
                    // ordinary period.
                    periodView.setVisibility(View.VISIBLE);
                    lengthText.setVisibility(View.GONE);
                    ClassicNewLogItemPeriodView102 subView = new ClassicNewLogItemPeriodView102(context, day + 1, item.getPeriod_length() - item.getPregnancyDate(), -1, item.getMenses_start(), synced, logAdapter.getSelectedIndex());
                    periodView.addView(subView);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickedIndex = index;
                            EditPeriodDialog dialog = new EditPeriodDialog(context, logAdapter, index, true);
                            dialog.setCallback(new ConfirmDialog.ActionCallback() {
                                @Override
                                public void onAction() {
                                    refresh();
                                }
                            });
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                    });
                }
            } else {
                periodView.setVisibility(View.VISIBLE);
                ClassicNewLogItemPeriodView102 subView = new ClassicNewLogItemPeriodView102(context, day + 1, item.getPeriod_length(), i == 0 ? -2 : 0, item.getMenses_start(), synced, logAdapter.getSelectedIndex());
                periodView.addView(subView);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickedIndex = index;
                        EditPeriodDialog dialog = new EditPeriodDialog(context, logAdapter, index, true);
                        dialog.setCallback(new ConfirmDialog.ActionCallback() {
                            @Override
                            public void onAction() {
                                refresh();
                            }
                        });
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                });
            }
            logListLayout.addView(view);
        }
        // The more row adds one page and reloads from scratch, so with 14 periods the history
        // grows from 6 to 12 entries after one tap.
        if (hasMoreItems) {
            View view = LayoutInflater.from(context).inflate(R.layout.log_list_item_more, null);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pageIndex += 1;
                    loadPeriodList(context);
                }
            });
            logListLayout.addView(view);
        }
    }

    /**
     * Renders predictionList with the same row layout, but hides the arrow and attaches no click
     * handlers, so projected rows cannot be edited. The branches mirror fillPeriodList, except
     * that pregnancy rows show the full period length rather than period length minus pregnancy
     * date.
     */
    private void fillPredictionList(Context context) {
        for (int i = 0; i < predictionList.size(); i++) {
            final PeriodCompat item = predictionList.get(i);
            final int day = Math.abs(item.getSafeMensesLength(true));
            View view = LayoutInflater.from(context).inflate(R.layout.classic_new_log_list_item_96, null);
            TextView mensesStartText = (TextView) view.findViewById(R.id.menses_start);
            TextView lengthText = (TextView) view.findViewById(R.id.length);
            LinearLayout periodView = (LinearLayout) view.findViewById(R.id.item_period_view);
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            mensesStartText.setVisibility(View.GONE);
            lengthText.setVisibility(View.GONE);
            periodView.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            boolean synced = item.isSynced();
            if (item.isPregnancy()) {
                if (item.getSafeMensesLength(true) == Integer.MAX_VALUE) {
                    lengthText.setVisibility(View.VISIBLE);
                    lengthText.setText("");
                    if (AppSettings.isPregnancyMode(context) && i == 0) {
                        // 怀孕状态
                        lengthText.setText("");
                    } else {
                        // 怀孕日志
                        lengthText.setText(item.getPeriod_length() + " " + getString(R.string.days));
                    }
                    mensesStartText.setVisibility(View.VISIBLE);
                    mensesStartText.setText(getString(R.string.pregnant));
                    ClassicNewLogItemPeriodView102 subView = new ClassicNewLogItemPeriodView102(context, 4, item.getPeriod_length(), -1, item.getMenses_start(), synced, logAdapter.getSelectedIndex());
                    periodView.addView(subView);
                } else {
                    periodView.setVisibility(View.VISIBLE);
                    lengthText.setVisibility(View.GONE);
                    ClassicNewLogItemPeriodView102 subView = new ClassicNewLogItemPeriodView102(context, day + 1, item.getPeriod_length(), -1, item.getMenses_start(), synced, logAdapter.getSelectedIndex());
                    periodView.addView(subView);
                }
            } else {
                periodView.setVisibility(View.VISIBLE);
                ClassicNewLogItemPeriodView102 subView = new ClassicNewLogItemPeriodView102(context, day + 1, item.getPeriod_length(), i == 0 ? -2 : 0, item.getMenses_start(), synced, logAdapter.getSelectedIndex());
                periodView.addView(subView);
            }
            logListLayout.addView(view);
        }
    }

    /**
     * Runs on the loader thread and caps the entries at pageIndex * pageSize. With 14 periods,
     * page 1 shows 6 and sets hasMoreItems, while page 3 reaches 18 and shows all 14 with no more
     * row. Each pregnancy entry is preceded by a placeholder copy, so a page can hold more rows
     * than pageSize. The built list replaces periodList through a Handler post, keeping changes to
     * periodList off the loader thread.
     */
    private void buildPeriodList() {
        final ArrayList<PeriodCompat> list = new ArrayList<>();
        int size = AppSettings.periods.size();
        int cnt = pageIndex * pageSize;
        if (size <= cnt) {
            hasMoreItems = false;
        } else {
            hasMoreItems = true;
            size = cnt;
        }
        for (int j = 0; j < size; j++) {
            PeriodCompat item = AppSettings.periods.get(j);
            if (item.isPregnancy()) {
                // The placeholder copies the start, period length, uid, pregnancy flag and
                // pregnancy date. It is marked by Integer.MAX_VALUE as its menses length and has
                // synced false; fillPeriodList tests that value to pick the placeholder layout.
                PeriodCompat period = new PeriodCompat();
                period.setMenses_length(Integer.MAX_VALUE);
                period.setMenses_start(item.getMenses_start());
                period.setPeriod_length(item.getPeriod_length());
                period.setPregnancy(item.isPregnancy());
                period.setUid(item.getUid());
                period.setSynced(false);
                period.setPregnancyDate(item.getPregnancyDate());
                list.add(period);
            }
            // Here synced marks the last shown row before the calendar year changes, and the last
            // shown row overall. The row views receive it. This writes to the shared entries in
            // AppSettings.periods, not to copies.
            if (j == size - 1) {
                item.setSynced(true);
            } else {
                Calendar nowDate = Calendar.getInstance();
                nowDate.setTimeInMillis(item.getMenses_start());
                int year = nowDate.get(Calendar.YEAR);
                nowDate = Calendar.getInstance();
                nowDate.setTimeInMillis(AppSettings.periods.get(j + 1).getMenses_start());
                int year2 = nowDate.get(Calendar.YEAR);
                if (year != year2) {
                    item.setSynced(true);
                } else {
                    item.setSynced(false);
                }
            }

            list.add(item);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                periodList.clear();
                periodList.addAll(list);
                logAdapter.setPeriods(periodList);
                logAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Runs on the Handler after the loader thread posts it. It projects six periods forward from
     * the latest one, each starting one latest-cycle length after the previous, so a start on day
     * 0 with cycle 28 gives starts on days 28, 56 and so on up to 168. It returns empty when
     * prediction is off or the latest entry is a pregnancy. The stored menses length is the
     * configured period length negated.
     */
    private void buildPredictionList(Context context) {
        predictionList.clear();
        if (AppSettings.periods.size() > 0 && AppSettings.isPredictionEnabled(context)) {
            PeriodCompat compat = AppSettings.periods.get(0);
            if (compat.isPregnancy()) {
                return;
            }
            long startDate = compat.getMenses_start();
            int periodNormalLen = compat.getPeriod_length();
            int periodMenseLen = -AppSettings.DateUtils.getPeriodLength(context);

            Calendar nowDate = Calendar.getInstance();
            nowDate.setTimeInMillis(compat.getMenses_start());
            int year = nowDate.get(Calendar.YEAR);
            for (int i = 1; i < 7; i++) {
                PeriodCompat period = new PeriodCompat();
                period.setMenses_start(AppSettings.DateUtils.addDays(startDate, periodNormalLen));
                period.setMenses_length(periodMenseLen);
                period.setPeriod_length(periodNormalLen);

                nowDate = Calendar.getInstance();
                nowDate.setTimeInMillis(period.getMenses_start());
                int year2 = nowDate.get(Calendar.YEAR);

                // synced is set on the first projection and on each projection whose calendar year
                // differs from the year last recorded; year changes only at those points.
                if (i == 1 || year != year2) {
                    year = year2;
                    period.setSynced(true);
                }
                predictionList.add(period);
                startDate = period.getMenses_start();
            }
        }
    }

    // 异步读取过去数据
    private void loadPastAsync(final Context context) {
        // Builds one fertile window per stored period except the latest, skipping pregnancy
        // entries, and sends the list as message 0. With more than 12 periods a progress dialog is
        // shown first. Back dismisses it and calls the inherited listener's onRefresh, and because
        // the dialog is then no longer showing, the Handler drops the late result.
        if (AppSettings.periods.size() > 12) {
            pastProgressDialog = new ProgressDialog(context);
            pastProgressDialog.setMessage(getString(R.string.loding));
            pastProgressDialog.setCanceledOnTouchOutside(false);
            pastProgressDialog.show();
            // Back is consumed by returning true after the dismiss and notification; other keys
            // keep the dialog's default handling.
            pastProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            pastProgressDialog.dismiss();
                        } catch (Exception e) {
                            CrashHelper.getInstance().reportException(context, e);
                        }
                        if (listener != null) {
                            listener.onRefresh();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        // The worker starts at index 1, leaving the latest period to computePastList, and sends an
        // empty list at once when there are no periods.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<PeriodCompat> list = new ArrayList<>();
                int size = AppSettings.periods.size();
                if (size <= 0) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = list;
                    handler.sendMessage(message);
                    return;
                }
                int c = 1;
                long lastDays = 0;
                while (c < size) {
                    PeriodCompat period = AppSettings.periods.get(c);
                    if (period.isPregnancy()) {
                        c++;
                        continue;
                    }
                    int offset = AppSettings.DateUtils.getOvulationOffset(context, AppSettings.backupRepository, period);
                    int normalLen = period.getPeriod_length();
                    int mensLen = Math.abs(period.getSafeMensesLength(true));
                    int frtLen = normalLen - offset;

                    PeriodCompat item = new PeriodCompat();
                    // A window needs a non-negative offset, a cycle of at least 21 days and frtLen
                    // at least one day past the menses. With cycle 28, offset 14 and menses 5,
                    // frtLen is 14, which reaches 5 + 1 + 5, so the window starts on day 9 and
                    // lasts 6 days. With cycle 21 and the same offset, frtLen 7 only reaches 6, so
                    // the window starts on day 6 and lasts 2 days. In both shapes, start plus
                    // length minus one equals frtLen.
                    if (offset >= 0 && normalLen >= 21 && frtLen >= mensLen + 1) {
                        if (frtLen >= mensLen + 1 + 5) {
                            item.setMenses_start(AppSettings.DateUtils.addDays(period.getMenses_start(), frtLen - 5));
                            item.setMenses_length(6);
                        } else {
                            item.setMenses_start(AppSettings.DateUtils.addDays(period.getMenses_start(), mensLen + 1));
                            item.setMenses_length(frtLen - mensLen - 1 + 1);
                        }
                        // period_length holds the day gap from this window's start to the
                        // previously added window's start. It is skipped for the first added
                        // window, where lastDays is still 0.
                        if (lastDays != 0) {
                            item.setPeriod_length(AppSettings.DateUtils.daysBetween(item.getMenses_start(), lastDays));
                        }
                        lastDays = item.getMenses_start();
                        list.add(item);
                    }
                    c++;
                }
                Message message = Message.obtain();
                message.what = 0;
                message.obj = list;
                handler.sendMessage(message);
            }
        }).start();
    }

    //异步读取将来数据
    private void loadPredictionAsync(final Context context) {
        // Builds one entry per stored period except the latest, skipping pregnancies, and sends it
        // as message 1 with the rounded average length in arg1. Positive ovulation-test notes
        // inside a period's cycle take priority. A period with no such note falls back to an entry
        // computed from its ovulation offset. The progress dialog and back handling match
        // loadPastAsync.
        if (AppSettings.periods.size() > 12) {
            predictionProgressDialog = new ProgressDialog(context);
            predictionProgressDialog.setMessage(getString(R.string.loding));
            predictionProgressDialog.setCanceledOnTouchOutside(false);
            predictionProgressDialog.show();
            predictionProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        try {
                            predictionProgressDialog.dismiss();
                        } catch (Exception e) {
                            CrashHelper.getInstance().reportException(context, e);
                        }
                        if (listener != null) {
                            listener.onRefresh();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<PeriodCompat> list = new ArrayList<>();
                int size = AppSettings.periods.size();
                if (size <= 0) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = list;
                    message.arg1 = 0;
                    handler.sendMessage(message);
                    return;
                }

                // Notes are fetched once for the span from the oldest period's start to the latest
                // period's menses end, and only those with a positive ovulation test result are
                // kept.
                long lastDays = AppSettings.periods.get(size - 1).getMenses_start();

                long endDays = AppSettings.DateUtils.addDays(AppSettings.periods.get(0).getMenses_start(), Math.abs(AppSettings.periods.get(0).getSafeMensesLength(true)));
                ArrayList<NoteCompat> allNotes = AppSettings.backupRepository.getNotes(context, lastDays, endDays);
                ArrayList<NoteCompat> notes = new ArrayList<>();
                for (int i = 0; i < allNotes.size(); i++) {
                    if (allNotes.get(i).getOvulationTestResult() > 0) {
                        notes.add(allNotes.get(i));
                    }
                }
                allNotes.clear();

                // expectMens is the configured ovulation length, the target that the note matching
                // below steers toward.
                int expectMens = AppSettings.getOvulationLength(context);

                int c = 1;
                while (c < size) {
                    PeriodCompat temp = AppSettings.periods.get(c);
                    if (temp.isPregnancy()) {
                        c++;
                        continue;
                    }
                    long periodStart = temp.getMenses_start();
                    long periodEnd = AppSettings.DateUtils.addDays(temp.getMenses_start(), temp.getPeriod_length());
                    PeriodCompat about = new PeriodCompat();
                    boolean flag = true;
                    boolean recordFlag = false;
                    // For each period, the first positive note between its start and start plus
                    // cycle opens the entry, with a menses length measured from the note to the
                    // cycle end. Each later note inside replaces that length if it is closer to
                    // expectMens, and sets period length to the days since the first note. With
                    // expectMens 14, cycle end day 28 and notes on days 11 and 14, the lengths are
                    // 17 then 14, and period length is 3. Earlier notes are skipped, and the first
                    // note past the cycle end stops the scan.
                    for (NoteCompat note : notes) {
                        if (note.getDate() >= periodStart && note.getDate() <= periodEnd) {
                            if (flag) {
                                about.setMenses_start(note.getDate());
                                about.setMenses_length(AppSettings.DateUtils.daysBetween(note.getDate(), periodEnd));
                                recordFlag = true;
                                flag = false;
                            } else {
                                int left = AppSettings.DateUtils.daysBetween(note.getDate(), periodEnd);
                                if (Math.abs(expectMens - left) < Math.abs(expectMens - Math.abs(about.getSafeMensesLength(true)))) {
                                    about.setMenses_length(left);
                                }
                                about.setPeriod_length(AppSettings.DateUtils.daysBetween(about.getMenses_start(), note.getDate()));
                            }
                        } else if (note.getDate() <= periodEnd) {
                            continue;
                        } else {
                            break;
                        }
                    }

                    // recordFlag is set by the first matching note, so any period with at least
                    // one positive note in its cycle uses the note-based entry.
                    if (recordFlag) {
                        list.add(about);
                    } else {
                        // Without a note, the entry starts frtLen days after the period start and
                        // lasts offset days. This requires a cycle of at least 21 days, a
                        // non-negative offset and frtLen above the configured period length. Cycle
                        // 28 with offset 14 starts it on day 14 for 14 days.
                        PeriodCompat item = new PeriodCompat();
                        int offset = AppSettings.DateUtils.getOvulationOffset(context, AppSettings.backupRepository, temp);
                        int normal_len = temp.getPeriod_length();
                        int frtLen = normal_len - offset;
                        if (normal_len >= 21 && offset >= 0) {
                            if (frtLen >= AppSettings.DateUtils.getPeriodLength(context) + 1) {
                                item.setMenses_start(AppSettings.DateUtils.addDays(temp.getMenses_start(), frtLen));
                                item.setMenses_length(offset);
                                list.add(item);
                            }
                        }
                    }
                    c++;
                }

                // average menses length of the results
                double total = 0;
                for (int i = 0; i < list.size(); i++) {
                    total += Math.abs(list.get(i).getSafeMensesLength(true));
                }

                int mensesAverage = 0;
                if (list.size() > 0) {
                    // Rounds half up to a whole number, so lengths 14 and 13 average 13.5 and
                    // become 14; an empty list leaves 0.
                    mensesAverage = new BigDecimal(total / list.size()).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                }
                Message message = Message.obtain();
                message.what = 1;
                message.obj = list;
                message.arg1 = mensesAverage;
                handler.sendMessage(message);
            }
        }).start();
    }

    // fertile windows from the latest period onward
    private ArrayList<PeriodCompat> computePastList(Context context) {
        // Computes tab 2's windows on the calling thread. The first window belongs to the latest
        // period and follows the same rules as loadPastAsync. Eleven projected windows follow,
        // spaced one latest-cycle length apart, using the offset returned for a null period and
        // the configured period length. It returns empty when no period exists, ovulation display
        // is off, the latest entry is a pregnancy, or its cycle is under 21 days.
        ArrayList<PeriodCompat> list = new ArrayList<>();
        if (AppSettings.periods.size() == 0 || !AppSettings.isOvulationShown(context)) {
            return list;
        }
        PeriodCompat compat = AppSettings.periods.get(0);
        if (compat.isPregnancy()) {
            return list;
        }

        // 上次的危险期
        int offset = AppSettings.DateUtils.getOvulationOffset(context, AppSettings.backupRepository, compat);
        int normalLen = compat.getPeriod_length();
        int mensesLen = Math.abs(compat.getSafeMensesLength(true));
        int frtLen = normalLen - offset;
        if (normalLen < 21) {
            return list;
        } else if (frtLen >= mensesLen + 1 + 5) {
            PeriodCompat item = new PeriodCompat();
            item.setMenses_start(AppSettings.DateUtils.addDays(compat.getMenses_start(), frtLen - 5));
            item.setMenses_length(6);
            item.setPeriod_length(normalLen);
            list.add(item);
        } else if (frtLen >= mensesLen + 1) {
            PeriodCompat item = new PeriodCompat();
            item.setMenses_start(AppSettings.DateUtils.addDays(compat.getMenses_start(), mensesLen + 1));
            item.setMenses_length(frtLen - mensesLen - 1 + 1);
            item.setPeriod_length(normalLen);
            list.add(item);
        }

        // 本月的危险期
        int offset2 = AppSettings.DateUtils.getOvulationOffset(context, AppSettings.backupRepository, null);
        int periodMenseLen = AppSettings.DateUtils.getPeriodLength(context);
        int predFrtLen = normalLen - offset2;
        PeriodCompat item;
        // Projected windows start one cycle after where this cycle's window would sit. With start
        // day 0, cycle 28, offset 14 and configured length 5, predFrtLen is 14, so the first
        // window starts on day 9 + 28 = 37 and the next on day 65, each lasting 6 days. If
        // predFrtLen only exceeds the configured length, each window starts the day after the
        // configured menses and runs to predFrtLen.
        if (predFrtLen >= periodMenseLen + 1 + 5) {
            item = new PeriodCompat();
            long needDays = AppSettings.DateUtils.addDays(AppSettings.DateUtils.addDays(compat.getMenses_start(), predFrtLen - 5), normalLen);
            for (int i = 1; i < 12; i++) {
                item = new PeriodCompat();
                item.setMenses_start(needDays);
                item.setMenses_length(6);
                item.setPeriod_length(normalLen);
                list.add(item);
                needDays = AppSettings.DateUtils.addDays(item.getMenses_start(), normalLen);
            }
        } else if (predFrtLen >= periodMenseLen + 1) {
            item = new PeriodCompat();
            long needDays = AppSettings.DateUtils.addDays(AppSettings.DateUtils.addDays(compat.getMenses_start(), periodMenseLen + 1), normalLen);
            for (int i = 1; i < 12; i++) {
                item = new PeriodCompat();
                item.setMenses_start(needDays);
                item.setMenses_length(predFrtLen - periodMenseLen - 1 + 1);
                item.setPeriod_length(normalLen);
                list.add(item);
                needDays = AppSettings.DateUtils.addDays(item.getMenses_start(), normalLen);
            }
        }
        return list;
    }

    // 计算未来的可能来月经的日期
    private ArrayList<PeriodCompat> computePredictionList(Context context) {
        // Computes tab 3's list on the calling thread. The first entry sits frtLen days after the
        // latest period's start, and eleven entries follow, spaced one cycle apart from the offset
        // returned for a null period. Entries carry only a start and a zero period length. With
        // start day 0, cycle 28 and both offsets 14, entries fall on day 14 and then on days 42,
        // 70 and so on up to 322. It returns empty when no period exists, prediction is off, the
        // latest entry is a pregnancy, or its cycle is under 21 days.
        ArrayList<PeriodCompat> list = new ArrayList<>();
        if (AppSettings.periods.size() == 0 || !AppSettings.isPredictionEnabled(context)) {
            return list;
        }
        PeriodCompat compat = AppSettings.periods.get(0);
        if (compat.isPregnancy()) {
            return list;
        }
        int offset = AppSettings.DateUtils.getOvulationOffset(context, AppSettings.backupRepository, compat);
        int normalLen = compat.getPeriod_length();
        int mensesLen = Math.abs(compat.getSafeMensesLength(true));
        int frtLen = normalLen - offset;
        if (normalLen < 21) {
            return list;
        } else if (frtLen >= mensesLen + 1) {
            // The first entry is added only when frtLen exceeds the latest menses length.
            long needDays = AppSettings.DateUtils.addDays(compat.getMenses_start(), frtLen);
            PeriodCompat item = new PeriodCompat();
            item.setMenses_start(needDays);
            item.setPeriod_length(0);
            list.add(item);
            compat = AppSettings.periods.get(0);
        }
        long startDays = compat.getMenses_start();
        // 本月的周期
        int offset2 = AppSettings.DateUtils.getOvulationOffset(context, AppSettings.backupRepository, null);
        int periodMenseLen = AppSettings.DateUtils.getPeriodLength(context);
        int predFrtLen = normalLen - offset2;
        // The projections are added only when predFrtLen exceeds the configured period length,
        // whether or not the first entry was added.
        if (predFrtLen >= periodMenseLen + 1) {
            long needDays = AppSettings.DateUtils.addDays(startDays, predFrtLen);
            for (int i = 1; i < 12; i++) {
                PeriodCompat item = new PeriodCompat();
                item.setMenses_start(AppSettings.DateUtils.addDays(needDays, normalLen * i));
                item.setPeriod_length(0);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Rebuilds the summary view from the stored menses and cycle strings, where a slash means no
     * value. A menses of 5 with a cycle of 28 builds the view with 5 and 28. A slash cycle uses
     * calcPeriodLength on an empty PeriodCompat instead, and a slash menses uses the configured
     * period length plus one. Any exception, such as non-numeric text reaching parseInt, hides the
     * view. With no periods, the view is emptied and nothing is added.
     */
    private void updateCalendarView(Context context) {
        try {
            logPeriodView.removeAllViews();
            String length = AppSettings.getLengthSetting(context);
            updateLength(length);
            String menses = AppSettings.getMensesValue();
            if (AppSettings.getPeriods().size() > 0) {
                //正常Period周期计算进入
                if (!menses.equals("/")) {
                    logPeriodView.setVisibility(View.VISIBLE);
                    if (length.equals("/")) {
                        ClassicNewLogPeriodView logPeriodView1 = new ClassicNewLogPeriodView(context, Integer.parseInt(menses), AppSettings.DateUtils.calcPeriodLength(context, new PeriodCompat()));
                        logPeriodView.addView(logPeriodView1);
                    } else {
                        ClassicNewLogPeriodView logPeriodView1 = new ClassicNewLogPeriodView(context, Integer.parseInt(menses), Integer.parseInt(length));
                        logPeriodView.addView(logPeriodView1);
                    }
                } else {
                    ClassicNewLogPeriodView logPeriodView1 = new ClassicNewLogPeriodView(context, AppSettings.DateUtils.getPeriodLength(context) + 1, AppSettings.DateUtils.calcPeriodLength(context, new PeriodCompat()));
                    logPeriodView.addView(logPeriodView1);
                }
            }
        } catch (Exception e) {
            logPeriodView.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Offers editing or removing the current pregnancy; editing starts PregnancyOptionsActivity.
     * Removing asks for confirmation, then turns pregnancy mode off and reminders on, and makes
     * the pregnancy entry an ordinary period with a recalculated cycle length. It then saves that
     * entry and reloads the history. The entry is read at clickedIndex + 1 because the tapped row
     * is the placeholder that buildPeriodList places just before it, so with clickedIndex 0 the
     * entry is at index 1.
     */
    private void showPregnancyOptions(final Context context) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
        String[] arrays = new String[2];
        arrays[0] = getString(R.string.edit);
        arrays[1] = getString(R.string.remove_pregnancy);
        builder.setItems(arrays, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        // Editing opens PregnancyOptionsActivity with from = 2 and finishes the host
                        // activity.
                        Intent intent = new Intent(context, PregnancyOptionsActivity.class);
                        intent.putExtra("from", 2);
                        LogFragment.this.startActivity(intent);
                        dialog.dismiss();
                        getActivity().finish();
                    }
                    break;
                    case 1: {
                        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.tip));
                        builder.setMessage(getString(R.string.delete_pregnancy_tip));
                        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (periodList != null && periodList.size() > 0) {
                                    AppSettings.setPregnancyEnabled(context, false);
                                    AppSettings.setReminderEnabled(context, true);
                                    PeriodCompat item = periodList.get(clickedIndex + 1);
                                    item.setPregnancy(false);
                                    item.setPeriod_length(AppSettings.DateUtils.calcPeriodLength(context, item));
                                    AppSettings.DateUtils.savePeriod(context, item);
                                    loadPeriodList(context);
                                }
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), null);
                        builder.create().show();
                        dialog.dismiss();
                    }
                    break;
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            }
        });
        builder.create().show();
    }
}
