/*
 * Shows the report screen: a swipeable set of tabs for the timeline, period log, optional
 * intercourse list, weight chart, temperature chart and optional fertile view, with a menu and a
 * floating button that change with the selected tab. onCreate must find the views first, then
 * build the pager and its tab-to-id list, then attach the tab strip, because each step uses what
 * the previous one set up. The `tabs` list is the shared map from page index to tab id that the
 * menu, page-change and result handlers all read. Adding a period runs through a chain of overlap
 * checks before anything is written, and any dialog along the way can take over the insert.
 */
package com.dralavia.periodcalendar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;

import com.dralavia.periodcalendar.activity.EntryActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.adapter.IntercourseAdapter;
import com.dralavia.periodcalendar.adapter.TabPagerAdapter;
import com.dralavia.periodcalendar.chart2.ConceptionFragment;
import com.dralavia.periodcalendar.chart2.IntercourseFragment;
import com.dralavia.periodcalendar.chart2.LoadCallback;
import com.dralavia.periodcalendar.chart2.LogFragment;
import com.dralavia.periodcalendar.chart2.TemperatureChartFragment;
import com.dralavia.periodcalendar.chart2.TimelineFragment;
import com.dralavia.periodcalendar.chart2.WeightChartFragment;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.core.UndoDeleteHelper;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ConfirmDialog;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.subnote.NoteTempActivity;
import com.dralavia.periodcalendar.subnote.NoteWeightActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.view.PCViewPager;
import com.dralavia.periodcalendar.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Calendar;

public class ReportActivity extends BaseSettingActivity {

    /**
     * Public so the chart fragments' scroll callbacks and other code can toggle its paging; it
     * must be set before setupPager runs.
     */
    public PCViewPager pager;
    /**
     * Hidden when the pager is built and shown only while the timeline page is selected.
     */
    private FloatingActionButton addButton;

    private TimelineFragment timelineFragment;
    public LogFragment logFragment;
    private IntercourseFragment intercourseFragment;
    private WeightChartFragment weightFragment;
    private TemperatureChartFragment tempFragment;
    public ConceptionFragment fertileFragment;

    /**
     * Tab ids. tabs holds the id of each page in the order setupPager adds them, so a page index
     * is turned into its id with tabs.get(i) (the intercourse and fertile tabs are optional).
     */
    private final int tabTimeline = 0;
    private final int tabLog = 1;
    private final int tabIntercourse = 2;
    private final int tabWeight = 3;
    private final int tabTemp = 4;
    private final int tabFertile = 5;
    private final ArrayList<Integer> tabs = new ArrayList<>();
    /**
     * Current timeline filter text; it is reset to empty whenever the timeline tab is selected
     * again.
     */
    private String query = "";
    /**
     * Request codes for the editors started from this screen, matched in onActivityResult.
     */
    private final int REQUEST_WEIGHT = 1;
    private final int REQUEST_TEMP = 2;
    private final int REQUEST_ENTRY = 3;
    private SlidingTabLayout tabLayout;
    private SearchView searchView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0f);
        }
        findViews();
        setupPager();
        setupTabs();
        TrackLog.getInstance().logEnter(this, "Report" + "           ");
    }

    public void findViews() {
        pager = (PCViewPager) findViewById(R.id.pager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tab);
        addButton = (FloatingActionButton) findViewById(R.id.report_add_layout);
    }

    /**
     * Builds all six fragments but adds only the enabled ones, keeping `fragments`, `titles` and
     * `tabs` in the same order so that an index means the same page in each list.
     */
    public void setupPager() {
        timelineFragment = new TimelineFragment();
        logFragment = new LogFragment();
        intercourseFragment = new IntercourseFragment();
        weightFragment = new WeightChartFragment();
        // While the user drags inside the weight chart, the callback switches off pager swiping so
        // the gesture scrolls the chart instead of changing tabs; the temperature chart is wired
        // the same way below.
        weightFragment.setTouchListener(new LoadCallback() {
            @Override
            public void onNoScrollChanged(boolean notScroll) {
                pager.setNoScroll(notScroll);
            }
        });
        tempFragment = new TemperatureChartFragment();
        tempFragment.setScrollListener(new LoadCallback() {
            @Override
            public void onNoScrollChanged(boolean notScroll) {
                pager.setNoScroll(notScroll);
            }
        });
        fertileFragment = new ConceptionFragment();

        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        fragments.add(timelineFragment);
        titles.add(getString(R.string.time_line).toUpperCase());
        tabs.add(tabTimeline);
        fragments.add(logFragment);
        titles.add(getString(R.string.legend_period).toUpperCase());
        // Timeline and log are always added first, so their page indexes equal their ids, 0 and 1.
        tabs.add(tabLog);

        // The intercourse page exists only when the setting is on; when it is off every later page
        // shifts down one index, which is why lookups go through `tabs` instead of the constants.
        if (AppSettings.isShowIntercourse(this)) {
            fragments.add(intercourseFragment);
            titles.add(getString(R.string.notelist_intercourse).toUpperCase());
            tabs.add(tabIntercourse);
        }

        fragments.add(weightFragment);
        titles.add(getString(R.string.chart_weight_title).toUpperCase());
        tabs.add(tabWeight);

        fragments.add(tempFragment);
        titles.add(getString(R.string.chart_temp_title).toUpperCase());
        tabs.add(tabTemp);

        // With both optional tabs on there are six pages; with both off there are four.
        if (AppSettings.isOvulationShown(this)) {
            fragments.add(fertileFragment);
            titles.add(getString(R.string.legend_fertile).toUpperCase());
            tabs.add(tabFertile);
        }

        if (fragments.size() < 2) {
            tabLayout.setVisibility(View.GONE);
        }

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(adapter);
        // tabLog is used as a page index here; this works because the log page is always at index
        // 1.
        pager.setCurrentItem(tabLog);
        // The entry editors open the report after a weight (data_model 0) or temperature (1) save
        // to show that chart.
        int dataModel = getIntent().getIntExtra("data_model", -1);
        if (dataModel == 0 || dataModel == 1) {
            // indexOf finds the chart's actual position, so the jump is correct whether or not the
            // intercourse tab was inserted before it.
            pager.setCurrentItem(fragments.indexOf(dataModel == 0 ? weightFragment : tempFragment));
        }
        addButton.setVisibility(View.GONE);
    }

    /**
     * Attaches the strip to the already adapted pager and reacts to page changes; it must run
     * after setupPager has set the adapter.
     */
    public void setupTabs() {
        tabLayout.setBackgroundResource(R.drawable.settting_title_background);
        tabLayout.setCustomTabView(R.layout.custom_tab, 0);
        tabLayout.setViewPager(pager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                // Rebuilding the menu makes onCreateOptionsMenu inflate the menu that matches the
                // newly selected tab.
                supportInvalidateOptionsMenu();
                switch (tabs.get(i)) {
                    case tabTimeline:
                        // Returning to the timeline drops any earlier search and reloads all
                        // notes.
                        query = "";
                        timelineFragment.loadNotes(query);
                        addButton.setVisibility(View.VISIBLE);
                        // The listener is set again each time the timeline is selected; it opens
                        // the date picker for a new note.
                        addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAddNoteDialog();
                            }
                        });
                        break;
                    case tabIntercourse:
                        addButton.setVisibility(View.GONE);
                        // The adapter can still be null if the fragment has not built its list
                        // yet, so the refresh is skipped in that case.
                        IntercourseAdapter adapter = intercourseFragment.adapter;
                        if (intercourseFragment.adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        addButton.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The tab id of the current page picks the menu: search on the timeline, add on log,
        // weight and temperature, and nothing on the intercourse or fertile tabs.
        if (pager != null) {
            setToolbarTitle(getString(R.string.report_center_title));
            int currentItem = pager.getCurrentItem();
            switch (tabs.get(currentItem)) {
                case tabTimeline:
                    getMenuInflater().inflate(R.menu.search, menu);
                    setupSearch(menu);
                    break;
                case tabLog:
                case tabWeight:
                case tabTemp:
                    getMenuInflater().inflate(R.menu.add, menu);
                    break;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Wires the search box to the timeline; failures while finding or configuring the action view
     * are caught and only printed, leaving the menu usable without search.
     */
    private void setupSearch(Menu menu) {
        try {
            MenuItem searchMenu = menu.findItem(R.id.menu_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
            searchView.setQueryHint(getString(R.string.searching));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing does nothing; notes are filtered only when the query is submitted.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The trimmed text is kept in the activity field so later reloads use the same
                    // filter.
                    ReportActivity.this.query = query.trim();
                    timelineFragment.loadNotes(ReportActivity.this.query);
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The toolbar title is cleared while the search field has focus and restored
                    // when focus leaves it.
                    if (hasFocus) {
                        setToolbarTitle("");
                    } else {
                        setToolbarTitle(getString(R.string.report_center_title));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e){
            e.printStackTrace();
        }
    }

    /**
     * Empties the box without submitting, so the submit listener does not fire, then rebuilds the
     * menu; does nothing if search was never set up.
     */
    public void clearSearch() {
        if (searchView != null) {
            searchView.setQuery("", false);
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Opens a date picker for the note date, starting on today, and sends the chosen day to
     * EntryActivity with source 4, expecting a REQUEST_ENTRY result.
     */
    private void showAddNoteDialog() {
        AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "添加备注", "", null);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Intent intent = new Intent(ReportActivity.this, EntryActivity.class);
                intent.putExtra("date", AppSettings.DateUtils.toMillis(year, month, dayOfMonth));
                intent.putExtra("from", 4);
                startActivityForResult(intent, REQUEST_ENTRY);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                0L, 0L, AppConfig.getInstance().noteLocale
        );
        dialog.setNoteMode(true);
        dialog.setTexts(getString(R.string.add_note_title), getString(R.string.ok), getString(R.string.cancel));
        dialog.show();
    }

    /**
     * Opens the period-start date picker on today; the chosen date goes to periodStartListener.
     */
    private void showPeriodStartDialog() {
        AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "输入_经期开始", "点击开始按钮", null);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        DatePickerDialog dialog = new DatePickerDialog(this, periodStartListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
                0L, AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1), AppConfig.getInstance().locale);
        dialog.setTexts(getString(R.string.period_start_date), getString(R.string.main_period_start),
                getString(R.string.cancel));
        dialog.setMode(7);
        dialog.show();
    }

    private DatePickerDialog.DatePickerListener periodStartListener = new DatePickerDialog.DatePickerListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The picker's year, month and day are turned into a timestamp for that day before the
            // checks in addPeriodOnDate run.
            long periodStartDate = AppSettings.DateUtils.toMillis(year, month, dayOfMonth);
            addPeriodOnDate(periodStartDate);
        }
    };

    /**
     * Inserts a period starting on `date` unless one of the checks below rejects it or hands it to
     * a dialog; `flag` stays true only while the plain insert at the end should still happen. All
     * checks are skipped when the skip setting is on or no periods are stored.
     */
    private void addPeriodOnDate(long date) {
        boolean flag = true;
        if (!AppSettings.skipPeriodCheck(this) && AppSettings.periods != null && AppSettings.periods.size() > 0) {
            // prev is the stored period that findPeriod pairs with the date; without one, gapp
            // stays at Integer.MAX_VALUE so neither of the next two branches fires.
            PeriodCompat prev = AppSettings.DateUtils.findPeriod(this, date);
            int gapp = Integer.MAX_VALUE;
            if (prev != null) {
                gapp = AppSettings.DateUtils.daysBetween(prev.getMenses_start(), date);
            }
            // Same start day as an existing period: the request is dropped with no message.
            if (gapp == 0) {
                flag = false;
            } else if (Math.abs(gapp) < 4) {
                flag = false;
                SessionState.getInstance().periodWriteSource = "Log";
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setCallback(new ConfirmDialog.ActionCallback() {
                    @Override
                    public void onAction() {
                        logFragment.loadData();
                    }
                });
                confirmDialog.show(this, prev, gapp, AppConfig.getInstance().locale);
            }
            if (flag) {
                // first period starting before the date, and the entry just before it in the list
                PeriodCompat first = null;
                PeriodCompat next = null;
                PeriodCompat last;
                // Scans in list order and stops at the first period whose start, taken at start of
                // day, is before the date; `next` is the entry just before it in the list, or
                // stays null when the match is at index 0 or no entry matches.
                for (int i = 0; i < AppSettings.periods.size(); i++) {
                    PeriodCompat p = AppSettings.periods.get(i);
                    if (AppSettings.DateUtils.startOfDay(p.getMenses_start()) < date) {
                        first = p;
                        if (i != 0) {
                            next = AppSettings.periods.get(i - 1);
                        }
                        break;
                    }
                }

                // When there is no earlier list entry, the final list entry is used instead, but
                // only if the date falls before its start; otherwise last is null and the check
                // after this block is skipped.
                if (next == null && AppSettings.periods.size() > 0) {
                    last = AppSettings.periods.get(AppSettings.periods.size() - 1);
                    if (date >= last.getMenses_start()) {
                        last = null;
                    }
                } else {
                    last = next;
                }
                if (first != null) {
                    // endTime is the day the matched period ends: its start plus its length.
                    // Example: start on the 1st with length 5 gives an endTime on the 6th.
                    long endTime = AppSettings.DateUtils.addDays(first.getMenses_start(),
                            Math.abs(first.getSafeMensesLength(true)));
                    // A date on or before that end day, such as the 5th, overlaps the period, so
                    // an error dialog is shown and nothing is inserted.
                    if (date <= endTime) {
                        flag = false;
                        new PeriodExistDialog().showPeriodExistError(this,
                                AppConfig.getInstance().locale, first.getMenses_start(), Math.abs(first.getSafeMensesLength(true)), date);
                    } else if (date <= AppSettings.DateUtils.addDays(endTime, 2)) {
                        AppSettings.DateUtils.saveDate(this, AppSettings.backupRepository, date);
                        logFragment.loadData();
                        flag = false;
                    } else {
                        // Later dates are tested against the matched period's window; if they fall
                        // inside it, the two-period dialog asks the user and the insert happens
                        // only in its continue callback.
                        boolean closeToPeriod = PeriodHelper.getInstance().isInPeriodWindow(first.getMenses_start(), date,
                                Math.abs(first.getSafeMensesLength(true)));
                        if (closeToPeriod) {
                            flag = false;
                            // gap is the number of days from that period's start to the chosen
                            // date, shown in the dialog.
                            int gap = AppSettings.DateUtils.daysBetween(first.getMenses_start(), date);
                            final long finalDate = date;
                            new TwoPeriodDialog().showTwoPeriodDialog(this, AppConfig.getInstance().locale, first.getMenses_start(),
                                    Math.abs(first.getSafeMensesLength(true)), gap, new TwoPeriodDialog.ContinueCallback() {
                                        @Override
                                        public void onContinue() {
                                            // The continue path repeats the plain insert: write,
                                            // reload the log, offer undo and record the added
                                            // period.
                                            PeriodCompat p = new PeriodCompat();
                                            p.setMenses_start(finalDate);
                                            SessionState.getInstance().periodWriteSource = "Log";
                                            if (AppSettings.DateUtils.insertPeriod(ReportActivity.this, AppSettings.backupRepository, p)) {
                                                logFragment.loadData();
                                                UndoDeleteHelper h = new UndoDeleteHelper();
                                                h.savePeriod(p);
                                                h.showSnackbar(ReportActivity.this,
                                                        R.id.snackbarCoordinatorLayout, R.string.period_added, new UndoDeleteHelper.UndoCallback() {
                                                            @Override
                                                            public void onUndo() {
                                                                logFragment.loadData();
                                                            }
                                                        });
                                                TrackLog.getInstance().addPeriod(ReportActivity.this, finalDate, 0L);
                                            }
                                        }
                                    }, date);
                        }
                    }
                }
                // Runs only if nothing above stopped the insert; it checks whether the new period,
                // using the default period length, would fall in the window before `last`, and
                // again hands the decision to the two-period dialog.
                if (flag && last != null) {
                    boolean closeToPeriod = PeriodHelper.getInstance().isInPeriodWindow(date, last.getMenses_start(),
                            AppSettings.DateUtils.getPeriodLength(this));
                    if (closeToPeriod) {
                        flag = false;
                        // Here gap runs the other way, from the chosen date to the start of
                        // `last`.
                        int gap = AppSettings.DateUtils.daysBetween(date, last.getMenses_start());
                        final long finalDate = date;
                        new TwoPeriodDialog().showTwoPeriodDialog(this, AppConfig.getInstance().locale, date, AppSettings.DateUtils.getPeriodLength(this),
                                gap, new TwoPeriodDialog.ContinueCallback() {
                                    @Override
                                    public void onContinue() {
                                        PeriodCompat p = new PeriodCompat();
                                        p.setMenses_start(finalDate);
                                        SessionState.getInstance().periodWriteSource = "Log";
                                        if (AppSettings.DateUtils.insertPeriod(ReportActivity.this, AppSettings.backupRepository, p)) {
                                            logFragment.loadData();
                                            UndoDeleteHelper h = new UndoDeleteHelper();
                                            h.savePeriod(p);
                                            h.showSnackbar(ReportActivity.this,
                                                    R.id.snackbarCoordinatorLayout, R.string.period_added, new UndoDeleteHelper.UndoCallback() {
                                                        @Override
                                                        public void onUndo() {
                                                            logFragment.loadData();
                                                        }
                                                    });
                                            TrackLog.getInstance().addPeriod(ReportActivity.this, finalDate, 0L);
                                        }
                                    }
                                }, date);
                    }
                }
            }
        }
        // Reached directly when no check applies; the log is reloaded only when insertPeriod
        // reports success, and the snackbar's undo also reloads the log.
        if (flag) {
            PeriodCompat p = new PeriodCompat();
            p.setMenses_start(date);
            // The write source is set before each insert, on this path and inside every dialog
            // callback.
            SessionState.getInstance().periodWriteSource = "Log";
            if (AppSettings.DateUtils.insertPeriod(this, AppSettings.backupRepository, p)) {
                logFragment.loadData();
                UndoDeleteHelper h = new UndoDeleteHelper();
                h.savePeriod(p);
                h.showSnackbar(this, R.id.snackbarCoordinatorLayout, R.string.period_added, new UndoDeleteHelper.UndoCallback() {
                    @Override
                    public void onUndo() {
                        logFragment.loadData();
                    }
                });
                TrackLog.getInstance().addPeriod(this, date, 0L);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            goToMain();
        } else if (itemId == R.id.menu_add) {
            Calendar calendar = Calendar.getInstance();
            Long selectedTime = AppSettings.DateUtils.toMillis(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            Cell cell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedTime);
            switch (tabs.get(pager.getCurrentItem())) {
                case tabLog:
                    AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击actioncar-add-period", "", null);
                    showPeriodStartDialog();
                    break;
                case tabWeight:
                    AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击actioncar-add-weight", "", null);
                    Intent weight = new Intent(this, NoteWeightActivity.class);
                    weight.putExtra("cell", cell);
                    startActivityForResult(weight, REQUEST_WEIGHT);
                    break;
                case tabTemp:
                    AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击actioncar-add-temp", "", null);
                    Intent temp = new Intent(this, NoteTempActivity.class);
                    temp.putExtra("cell", cell);
                    startActivityForResult(temp, REQUEST_TEMP);
                    break;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Starts the main screen and finishes this one, so both the up button and back return to main
     * instead of to whatever was below in the stack.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void setPageName() {
        pageName = "Report" + "页面";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it follows the same route as the up button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. Weight and temperature results switch to their tab
        // and rebuild its chart.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_WEIGHT:
                    // tabs.indexOf turns the tab id into its current page index; weight and
                    // temperature are always added, so the index is always found.
                    pager.setCurrentItem(tabs.indexOf(tabWeight));
                    weightFragment.refreshChart();
                    break;
                case REQUEST_TEMP:
                    pager.setCurrentItem(tabs.indexOf(tabTemp));
                    tempFragment.setupChart();
                    break;
                case REQUEST_ENTRY:
                    clearSearch();
                    // After a new note, the search box is emptied and the timeline reloads
                    // unfiltered.
                    timelineFragment.loadNotes("");
                    break;
            }
        }
    }
}
