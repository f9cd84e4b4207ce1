/*
 * Shows one month as a grid of day cells, with the recorded details of the selected day below it,
 * and lets the user page between months, pick a day and open a per-day action menu. loadMonth
 * builds the cells on a worker thread and posts them to uiHandler, whose renderMonth lays out the
 * grid and calls showNoteInfo for the selected day. A second tap or a long press on a cell goes
 * through pickMenuType to showCellMenu, whose items call addPeriod, setPeriodEnd, deletePeriod,
 * deleteCellEntry, openLegend or openNoteEditor; the paths that change data reload the month
 * afterwards. State is shared through fields such as currentTime, selectedDay, selectedTime, cells
 * and hasNoteData, and through the period list and settings in AppSettings, whose list the code
 * reads with index 0 as the latest start and the last index as the oldest. onCreate must run
 * initViews, initCalendarState and initListeners in that order before onResume starts the first
 * load.
 */
package com.dralavia.periodcalendar;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.core.UndoDeleteHelper;
import com.dralavia.periodcalendar.data.PeriodRemover;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.DatabaseChecker;
import com.dralavia.periodcalendar.dialog.NotificationHelper;
import com.dralavia.periodcalendar.dialog.ConfirmDialog;
import com.dralavia.periodcalendar.dialog.PeriodEndDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.PregnancyDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.dialog.TipDialog;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillFormatter;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.CalendarLegendActivity;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.util.CellBuilder;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.view.CalendarCell;
import com.dralavia.periodcalendar.view.CalendarCellForDefault;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.VibratorHelper;
import com.dralavia.periodcalendar.util.AppConfig;
/**
 * The activity is its own touch listener, so the grid container and every day cell feed the same
 * fling detector through onTouch.
 */
public class CalendarActivity extends BaseSettingActivity implements OnTouchListener {
    /**
     * Menu kinds chosen by pickMenuType and switched on by showCellMenu; each value fixes which
     * items the cell menu lists and in what order.
     */
    private final int actionTypeOne = 1;
    private final int actionTypeTwo = 2;
    private final int actionTypeThree = 3;
    private final int actionTypeFour = 4;
    private final int actionTypeFive = 5;
    private final int actionTypeSix = 6;
    private final int actionTypeSeven = 7;
    private final int actionTypeEight = 8;

    /**
     * Holds one horizontal row per week; renderMonth clears and refills it on each render.
     */
    private LinearLayout calendarLayout;
    /**
     * A time inside the shown month. onCreate, the today item and the date picker set it to a
     * day's start; the arrows and flings set it to whatever prevMonth or nextMonth return. Its
     * year and month decide which days selectedTime, todayTime and the period dates built in the
     * menu refer to.
     */
    public long currentTime;
    /**
     * Column headers, filled by setWeekLabels in the same order in which renderMonth lays out each
     * week.
     */
    private TextView[] weekTextViews = new TextView[7];

    private ImageButton infoButton;
    private ProgressBar progressBar;

    /**
     * Day of month mapped to the number that day's cell shows through setMenseNum. The worker
     * thread in loadMonth copies it from CellBuilder.menseNumMap.
     */
    private HashMap<Integer, Integer> menseNums;
    // all cells of selected month( 1~30 or 1~29 or 1~28 or 1~31)
    private ArrayList<Cell> cells;
    /**
     * Set by a tap on the cell that is already selected or by a long press. showNoteInfo reads it,
     * opens the cell menu and clears it, so one gesture opens one menu.
     */
    private boolean cellTapped;
    /**
     * Day of month of the selected cell, which is also that cell's view id, so
     * findViewById(selectedDay) finds the cell to clear its highlight. Integer.MIN_VALUE means
     * that no day of the shown month is selected.
     */
    private int selectedDay;
    /**
     * The intent's "from" extra, 1 when absent. Value 1 makes goHome open MainActivity and the
     * timeline item open TimeLineActivity, and openNoteEditor passes 1 on as 2 and 2 as 3.
     */
    private int fromSource;

    /**
     * Display size in pixels. It is handed to every CalendarCellForDefault and compared by
     * showNoteInfo when it decides on the help row.
     */
    private int screenWidth, screenHeight;

    /**
     * Turns touches on the grid into month changes when a fling covers at least 100 pixels across.
     */
    private GestureDetector gestureDetector;

    private TextView dateText, newDateText;
    /**
     * Shared instances taken from AppSettings in initCalendarState. The worker thread and every
     * period action use them.
     */
    private DatabaseUtils dataManager;
    private CycleCalculator dateUtil;
    private RelativeLayout noNoteLayout;
    private RelativeLayout addNoteButton;

    // note layout
    private ScrollView noteScrollLayout;
    private LinearLayout moodList;

    private LinearLayout moodListLayout;

    private LinearLayout symptomList;
    private LinearLayout noteListLayout;
    private LinearLayout ovulationLayout;

    private TextView ovulationTest;
    private LinearLayout fertilityLayout;

    private TextView fertilityText;
    private LinearLayout pregnancyLayout, pregnancyChangeLayout;

    private TextView pregnancyText, pregnancyChange;
    private LinearLayout noteTextLayout, tempLayout, weightLayout;
    private TextView noteText;
    private TextView tempText;
    private TextView weightText;
    private LinearLayout medicineLayout;
    private TextView medicineText;
    private LinearLayout moodLayout;
    private TextView moodText;
    private LinearLayout sympLayout;
    private TextView sympText;
    /**
     * Whether the last showNoteInfo call found anything recorded for its day, intimacy included.
     * pickMenuType and showCellMenu read it to offer edit and delete rather than add.
     */
    private boolean hasNoteData;
    private TextView ovulationHintText;
    /**
     * Set when super.onCreate or initActionBar throws. The rest of setup and every load in
     * onResume are then skipped.
     */
    private boolean hasLayoutError = false;

    /**
     * Icon and name resources by mood or symptom id, each entry keyed "img" and "name".
     * initCalendarState loads them once, and showNoteInfo looks ids up in them.
     */
    private LinkedHashMap<Integer, HashMap<String, Integer>> moodIconMap;
    private LinkedHashMap<Integer, HashMap<String, Integer>> symptomIconMap;
    /**
     * Pills cached by showNoteInfo on first use and cleared by openNoteEditor, so the next use
     * reads them again from PillDao.
     */
    private ArrayList<Pill> pills;
    /**
     * Receives the message with what = 100 from loadMonth's worker thread and renders on the
     * thread that created the handler.
     */
    private Handler uiHandler;

    /**
     * Guard flags shared by loadMonth and the handler. isDestroyed, set in onDestroy, keeps a late
     * message from rendering into a finished screen.
     */
    private boolean isLoading = false;
    private boolean reloadPending = false;
    private boolean isDestroyed = false;
    /**
     * True once the notification extras of this intent were acted on.
     */
    private boolean notificationHandled = false;
    /**
     * Optional help row under the day details; this layout has none, so it stays null.
     */
    private View helpView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate and the custom action bar are the steps guarded here. Any exception is
        // caught, logged, flagged in hasLayoutError and reported through DatabaseChecker.
        try {
            super.onCreate(savedInstanceState);

            initActionBar();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "CalendarActivity", 0, e, "");
            e.printStackTrace();
            hasLayoutError = true;
            new DatabaseChecker(this).showError("日历layout加载");
        }

        if (!hasLayoutError) {
            // Restores notificationHandled from a saved state, so a recreated screen does not act
            // on the same notification extras twice.
            notificationHandled = savedInstanceState != null && savedInstanceState.getBoolean("notification_handled", false);
            // The order matters: initCalendarState needs the views found by initViews and sets
            // dateUtil and currentTime, which the listeners and later loads use. initListeners may
            // start the pill screen from a notification.
            initViews();
            initCalendarState();
            initListeners();
            // NotificationHelper.show runs on every create that got past the layout step.
            NotificationHelper notificationHelper = new NotificationHelper();
            notificationHelper.show(this);
            // The tip appears only on the first launch, when no period record is flagged, the tip
            // has not been shown yet and the shared period list holds exactly one entry.
            if (AppSettings.getLaunchCount(this) == 1 && !AppSettings.hasPeriodRecord(this)
                    && !AppSettings.isTipShown(this) && AppSettings.periods != null
                    && AppSettings.periods.size() == 1) {
                TipDialog tipDialog = new TipDialog(this);
                tipDialog.show();
            }
        }
        // The entry is logged even when the layout step failed.
        TrackLog.getInstance().logEnter(this, "Calendar         ");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.calendar;
    }

    @Override
    public void setPageName() {
        pageName = "日历界面";
    }

    private void initActionBar() {
        // Replaces the action bar title with a custom view that shows the month and two arrows.
        // actionBar comes from the base class, so this must run after super.onCreate.
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.actionbar_calendar, null);

        // The bar's own title is hidden, and the custom view fills the bar in both directions.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, layout);
        dateText = (TextView) v.findViewById(R.id.date_text);

        // Tapping the month title opens a date picker preset to currentTime's year, month and day;
        // startDateListener then moves the calendar to the picked day.
        dateText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "点击title切换日期", "", null);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentTime);
                DatePickerDialog datePickerHelper = new DatePickerDialog(CalendarActivity.this, startDateListener, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0L, 0L, AppConfig.getInstance().baseCode);
                // The picker shows its title, and its buttons use the set and cancel strings.
                datePickerHelper.setShowTitle(true);
                datePickerHelper.setTexts("", getString(R.string.date_time_set), getString(R.string.cancel));
                datePickerHelper.show();
            }
        });

        ImageView prevImg = (ImageView) v.findViewById(R.id.btn_left);
        ImageView nextImg = (ImageView) v.findViewById(R.id.btn_right);
        // The arrows step currentTime one month back or forward. resetSelection then picks today's
        // date if the new month contains today and no day otherwise, before the load starts.
        prevImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "点击上个月", "", null);
                currentTime = dateUtil.prevMonth(currentTime);
                resetSelection(currentTime);
                loadMonth(currentTime);
            }
        });
        nextImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "点击下个月", "", null);
                currentTime = dateUtil.nextMonth(currentTime);
                resetSelection(currentTime);
                loadMonth(currentTime);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // showToday chooses the single action item: id 1 is the today item, id 2 the timeline
            // icon. Value 2 for showAsAction is MenuItem.SHOW_AS_ACTION_ALWAYS. setShowToday
            // rebuilds the menu whenever the flag changes.
            if (showToday) {
                MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.today);
                item.setTitle(R.string.today);
                android.support.v4.view.MenuItemCompat.setShowAsAction(item, 2);
            } else {
                MenuItem item = menu.add(Menu.NONE, 2, 0, R.string.time_line);
                item.setIcon(R.drawable.ic_timeline);
                android.support.v4.view.MenuItemCompat.setShowAsAction(item, 2);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow and the back key both go through goHome.
            case android.R.id.home:
                goHome();
                return true;
            // Jumps to today. currentTime becomes today's start; the render lays out its month.
            case 1:
                Calendar calendar = Calendar.getInstance();
                // selectedDay is set straight to today's date rather than through resetSelection,
                // so the render highlights today and shows its details.
                selectedDay = calendar.get(Calendar.DATE);
                currentTime = dateUtil.startOfDay(calendar.getTimeInMillis());
                loadMonth(currentTime);
                AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击today", "", null);
                break;
            // Only fromSource 1 opens the timeline, with the keys "last_id" and "current_time".
            // The screen finishes in every case.
            case 2:
                if (fromSource == 1) {
                    AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "打开时间轴", "", null);
                    Intent intent = new Intent(this, TimeLineActivity.class);
                    intent.putExtra("last_id", selectedDay);
                    intent.putExtra("current_time", currentTime);
                    startActivity(intent);
                }
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void initViews() {
        // Looks up every view the screen writes to. It must run before initListeners and before
        // the first render, because both use these fields. noteLayout is declared further down
        // with the other late fields.
        calendarLayout = (LinearLayout) findViewById(R.id.calendar_layout);
        noteListLayout = (LinearLayout) findViewById(R.id.note_list_layout);
        noteTextLayout = (LinearLayout) findViewById(R.id.note_text_layout);
        noteScrollLayout = (ScrollView) findViewById(R.id.note_scroll_layout);
        noteLayout = (LinearLayout) findViewById(R.id.note_layout);
        noteText = (TextView) findViewById(R.id.note_text);
        medicineLayout = (LinearLayout) findViewById(R.id.medicine_layout);
        medicineText = (TextView) findViewById(R.id.medicine_text);
        moodLayout = (LinearLayout) findViewById(R.id.mood_layout);
        moodText = (TextView) findViewById(R.id.mood_text);
        sympLayout = (LinearLayout) findViewById(R.id.symp_layout);
        sympText = (TextView) findViewById(R.id.symp_text);
        ovulationLayout = (LinearLayout) findViewById(R.id.ovulation_layout);
        ovulationTest = (TextView) findViewById(R.id.ovulation_test);
        fertilityLayout = (LinearLayout) findViewById(R.id.fertility_layout);
        fertilityText = (TextView) findViewById(R.id.fertility_text);
        pregnancyLayout = (LinearLayout) findViewById(R.id.pregnancy_layout);
        pregnancyText = (TextView) findViewById(R.id.pregnancy_text);
        pregnancyChangeLayout = (LinearLayout) findViewById(R.id.pregnancy_change_layout);
        pregnancyChange = (TextView) findViewById(R.id.pregnancy_change);
        weightLayout = (LinearLayout) findViewById(R.id.weight_layout);
        weightText = (TextView) findViewById(R.id.weight_text);
        tempLayout = (LinearLayout) findViewById(R.id.temp_layout);
        tempText = (TextView) findViewById(R.id.temp_text);
        moodListLayout = (LinearLayout) findViewById(R.id.mood_list_layout);
        moodList = (LinearLayout) findViewById(R.id.mood_list);
        symptomList = (LinearLayout) findViewById(R.id.sypm_list);
        infoButton = (ImageButton) findViewById(R.id.bt_icon_info);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Column headers in display order; setWeekLabels fills them from the week-start setting.
        weekTextViews[0] = (TextView) findViewById(R.id.first_of_week);
        weekTextViews[1] = (TextView) findViewById(R.id.second_of_week);
        weekTextViews[2] = (TextView) findViewById(R.id.third_of_week);
        weekTextViews[3] = (TextView) findViewById(R.id.fourth_of_week);
        weekTextViews[4] = (TextView) findViewById(R.id.fifth_of_week);
        weekTextViews[5] = (TextView) findViewById(R.id.sixth_of_week);
        weekTextViews[6] = (TextView) findViewById(R.id.seventh_of_week);

        newDateText = (TextView) findViewById(R.id.new_date);
        noNoteLayout = (RelativeLayout) findViewById(R.id.no_note_layout);
        ovulationHintText = (TextView) findViewById(R.id.ovulation_text);
        addNoteButton = (RelativeLayout) findViewById(R.id.btn_add_note);
    }

    // week start setting: 0 = Sunday, 1 = Monday, 6 = Saturday
    private void setWeekLabels() {
        // A setting value other than 0, 1 or 6 leaves the labels as the layout defines them, while
        // renderMonth still offsets its grid by that value.
        int weekStart = AppSettings.getWeekStart(this);
        switch (weekStart) {
            case 0:
                weekTextViews[0].setText(getString(R.string.sunday));
                weekTextViews[1].setText(getString(R.string.monday));
                weekTextViews[2].setText(getString(R.string.tuesday));
                weekTextViews[3].setText(getString(R.string.wednesday));
                weekTextViews[4].setText(getString(R.string.thursday));
                weekTextViews[5].setText(getString(R.string.friday));
                weekTextViews[6].setText(getString(R.string.saturday));
                break;
            case 1:
                weekTextViews[0].setText(getString(R.string.monday));
                weekTextViews[1].setText(getString(R.string.tuesday));
                weekTextViews[2].setText(getString(R.string.wednesday));
                weekTextViews[3].setText(getString(R.string.thursday));
                weekTextViews[4].setText(getString(R.string.friday));
                weekTextViews[5].setText(getString(R.string.saturday));
                weekTextViews[6].setText(getString(R.string.sunday));
                break;
            case 6:
                weekTextViews[0].setText(getString(R.string.saturday));
                weekTextViews[1].setText(getString(R.string.sunday));
                weekTextViews[2].setText(getString(R.string.monday));
                weekTextViews[3].setText(getString(R.string.tuesday));
                weekTextViews[4].setText(getString(R.string.wednesday));
                weekTextViews[5].setText(getString(R.string.thursday));
                weekTextViews[6].setText(getString(R.string.friday));
                break;
            default:
                break;
        }

    }

    public void initListeners() {

        // The info button is for users who have opened help before. It and the progress bar both
        // open the legend.
        infoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "老用户", null);
                openLegend();
            }
        });

        // Until help is opened once, the progress bar stands in for the info button. Tapping it
        // stores has_click_help, so updateHelpState swaps in the info button from then on.
        progressBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "新用户", null);

                // commit writes the flag synchronously, before updateHelpState reads it back.
                AppSettings.getPreferences(CalendarActivity.this).edit().putBoolean("has_click_help", true).commit();
                updateHelpState();

                openLegend();
            }
        });


        // Sets the starting visibility of the two help controls from the stored flag.
        updateHelpState();

        // The week labels are set only here, at create time; renderMonth reads the week-start
        // setting again on every render.
        setWeekLabels();

        // A nonzero "notification_pill_model" extra is a pill id to open. Any activity already
        // held in SessionState.notificationActivity is finished first, and this one is stored in
        // its place.
        if (!notificationHandled) {
            // The flag is set first, so this block runs once per screen instance and, through
            // onSaveInstanceState, once across recreation.
            notificationHandled = true;

            Intent intent = getIntent();
            if (intent != null) {
                int pillModel = intent.getIntExtra("notification_pill_model", 0);
                if (pillModel != 0) {
                    if (SessionState.getInstance().notificationActivity != null) {
                        SessionState.getInstance().notificationActivity.finish();
                        SessionState.getInstance().notificationActivity = null;
                    }
                    SessionState.getInstance().notificationActivity = this;
                    Intent intent1 = new Intent(this, NotePillActivity.class);
                    intent1.putExtra("pill_id", pillModel);
                    startActivity(intent1);
                }
            }

        }
    }

    // 跳转到主页
    private void goHome() {
        // Sets the home flag, opens MainActivity only when this screen was reached with from = 1,
        // and finishes this screen in every case.
        AppSettings.setHomeFlag(this, true);
        if (fromSource == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    private void updateHelpState() {
        // Exactly one of the two help controls is visible: the info button once has_click_help is
        // stored, and the progress bar before that.
        if (AppSettings.getPreferences(this).getBoolean("has_click_help", false)) {
            infoButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            infoButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void initCalendarState() {
        // Reads the display size, wires the fling detector and reads the launch extras. It must
        // run before the first loadMonth, because dateUtil and currentTime come from here.
        DisplayMetrics mDisplayMetrics = this.getResources().getDisplayMetrics();
        screenWidth = mDisplayMetrics.widthPixels;
        screenHeight = mDisplayMetrics.heightPixels;
        // dataManager and dateUtil are the shared instances held in AppSettings. They must be
        // set there before this screen opens.
        dataManager = AppSettings.backupRepository;
        dateUtil = AppSettings.DateUtils;

        // Only onFling acts. The other callbacks return false or do nothing, so taps and long
        // presses still reach the cells' own listeners.
        gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent arg0) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A move of at least 100 pixels in x counts, whatever the speed. For example, down
                // at x = 400 and up at x = 250 gives 150, a left swipe, so the next month loads;
                // 400 to 330 gives 70 and nothing changes.
                if (e1.getX() - e2.getX() >= 100) {
                    // Slide left
                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "滑动下个月", "", null);
                    currentTime = dateUtil.nextMonth(currentTime);
                    resetSelection(currentTime);
                    loadMonth(currentTime);
                    return true;
                } else if (e2.getX() - e1.getX() >= 100) {
                    // Slide right
                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "滑动上个月", "", null);
                    currentTime = dateUtil.prevMonth(currentTime);
                    resetSelection(currentTime);
                    loadMonth(currentTime);
                    return true;
                }
                return false;
            }
        });
        // The container takes touches itself, so a fling that starts between the cells still
        // reaches onTouch.
        calendarLayout.setClickable(true);
        calendarLayout.setFocusable(true);
        calendarLayout.setOnTouchListener(this);

        Calendar calendar = Calendar.getInstance();
        selectedDay = calendar.get(Calendar.DATE);
        // Extras from the launching screen: last_id becomes the selected day (today's date when
        // absent), from becomes fromSource (1 when absent), and current_time becomes the shown
        // time (now when absent), cut to the start of its day.
        Intent intent = getIntent();
        selectedDay = intent.getIntExtra("last_id", selectedDay);
        fromSource = intent.getIntExtra("from", 1);
        long today = intent.getLongExtra("current_time", calendar.getTimeInMillis());
        currentTime = dateUtil.startOfDay(today);
        // The icon maps are built once per screen instance.
        moodIconMap = new MoodIconProvider(this).getIcons();
        symptomIconMap = new SymptomIconProvider(this).getIcons();
    }

    // keep portrait orientation and reload the shown month
    @Override
    public void onResume() {
        // Portrait is requested before super.onResume. The month reloads on every resume, so
        // changes made on other screens appear, unless the layout step failed.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
        if (!hasLayoutError) {
            loadMonth(currentTime);
        }
    }

    /**
     * Builds the month's cells on a worker thread, then hands the time to uiHandler (what = 100),
     * which renders on the main thread. A request made while a load is running is remembered, and
     * one more load of currentTime runs after that load is handled. isLoading is cleared by
     * the handler after rendering, or by the catch below when the build throws, because no message
     * is sent in that case.
     */
    public synchronized void loadMonth(final long time) {
        // Because the method is synchronized, the check and the set of isLoading happen under the
        // activity's lock, and two callers cannot both start a build.
        if (isLoading) {
            reloadPending = true;
            return;
        }
        isLoading = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // cells and menseNums are written on this worker thread and read by
                    // renderMonth after the message arrives, so they are assigned before
                    // sendMessage.
                    CellBuilder builder = new CellBuilder();
                    cells = builder.build(CalendarActivity.this, dateUtil, dataManager, time);
                    menseNums = builder.menseNumMap;

                    Message message = Message.obtain();
                    message.what = 100;
                    // The requested time travels with the message, so renderMonth draws the month
                    // that was built even if currentTime has moved since.
                    message.obj = time;
                    uiHandler.sendMessage(message);

                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 1, e, "");
                    e.printStackTrace();
                    isLoading = false;
                }
            }
        }).start();

    }

    private synchronized void renderMonth(long time) {
        // Offers the today item before layout; later steps switch it off when the selected cell is
        // today.
        setShowToday(true);
        // The title shows the month of time, formatted for locale.
        dateText.setText(dateUtil.formatMonth(this, time, locale));

        // time may be any day of the month (today, a picked or a passed-in day), so the grid is
        // laid out from the 1st of its month. weekDay below is 0 for Sunday through 6 for
        // Saturday, the same scale as the week-start setting.
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(time);
        current.set(Calendar.DAY_OF_MONTH, 1);

        // calculate the number of begin cell
        int weekDay = current.get(Calendar.DAY_OF_WEEK) - 1;
        final int days = dateUtil.getDaysInMonth(current.get(Calendar.YEAR), current.get(Calendar.MONTH));

        // These checks only report to analytics and the crash log. Rendering goes on with whatever
        // cells were built, reading them by day index.
        if (current.get(Calendar.DAY_OF_MONTH) != 1) {
            AnalyticsTracker.getInstance().sendEvent(this, "日历错误", "不是1号", "" + current.get(Calendar.DAY_OF_MONTH), null);
            CrashLogger.getInstance().appendLog(this, "不是1号\n" + cells.size() + "/" + days + "/" + time + "/"
                    + current.get(Calendar.MONTH));
        } else if (cells.size() != days) {
            AnalyticsTracker.getInstance().sendEvent(this, "日历错误", "月份天数不对", cells.size() + "/" + days + "/" + time + "/"
                    + current.get(Calendar.MONTH), null);
            CrashLogger.getInstance().appendLog(this, "月份天数不对\n" + cells.size() + "/" + days + "/" + time + "/"
                    + current.get(Calendar.MONTH));
        }

        int weekStart = AppSettings.getWeekStart(this);
        int weekLength = 7;
        int countWeek;
        int total;

        // countWeek is the number of blank slots before the 1st. With a Monday start (1) and a
        // Wednesday 1st (3), countWeek = 3 - 1 = 2. With a Monday start and a Sunday 1st (0),
        // weekDay < weekStart, so countWeek = 7 - 1 + 0 = 6.
        if (weekDay < weekStart) {
            countWeek = weekLength - weekStart + weekDay;
            total = countWeek + days;
        } else {
            countWeek = weekDay - weekStart;
            total = countWeek + days;
        }
        // The row count is total divided by 7, rounded up: 2 blanks plus 31 days gives 33, so 5
        // rows; 0 blanks plus 28 days gives exactly 4.
        int totalRow = (total % 7) == 0 ? (total / 7) : ((total / 7) + 1);

        // The old rows, and with them the old cell views and their ids, are removed before the new
        // grid is built.
        calendarLayout.removeAllViews();

        for (int i = 0; i < totalRow; i++) {
            // Each week is a full-width horizontal row of seven slots.
            LinearLayout weekLayout = new LinearLayout(this);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            weekLayout.setLayoutParams(layoutParams);
            weekLayout.setOrientation(LinearLayout.HORIZONTAL);
            // 每周的7天
            for (int j = 0; j < weekLength; j++) {
                // currentDay is the day number in this slot: below 1 for leading blanks and above
                // days for trailing ones. With countWeek 2, row 0 yields -1, 0, 1, 2, 3, 4, 5.
                // With a Monday start and a Sunday 1st, slot 6 of row 0 gives 0 + 6 + 1 - 0 - 6 =
                // 1.
                int currentDay;
                if (weekDay < weekStart) {
                    currentDay = (i * 7) + j + 1 - weekDay - (weekLength - weekStart);
                } else {
                    currentDay = (i * 7) + j + 1 - weekDay + weekStart;
                }
                // cells holds day 1 at index 0, so day n is cells.get(n - 1). Blank slots get a
                // view built from a null cell.
                Cell cell = null;
                if (currentDay > 0 && currentDay <= days) {
                    cell = cells.get(currentDay - 1);
                }
                CalendarCell cc = new CalendarCellForDefault(this, cell, screenWidth, screenHeight);

                final int day = currentDay;
                // Only real days get an id, a tag, touch and click handling and a mense number;
                // blank slots stay plain views.
                if (currentDay > 0 && currentDay <= days) {
                    cc.setId(currentDay);
                    cc.setTag(cell);
                    // The cell also forwards its touches to onTouch, so a fling that starts on a
                    // cell still changes the month.
                    cc.setOnTouchListener(this);
                    // A first tap selects the cell and shows its details. A tap on the cell that
                    // is already selected also sets cellTapped, so showNoteInfo opens the menu.
                    // For example, with day 12 selected, tapping 12 opens the menu, and tapping 13
                    // only moves the selection.
                    cc.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // The previous cell is found by its id, which is its day number. The
                            // lookup gives null when the old selection is not a day of this grid.
                            View lastView = findViewById(selectedDay);
                            if (lastView != null) {
                                ((CalendarCell) lastView).setCellSelected(false);
                            }
                            ((CalendarCell) v).setCellSelected(true);
                            if (selectedDay == v.getId()) {

                                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "点击单元格", "单击", null);

                                cellTapped = true;
                            }
                            selectedDay = v.getId();
                            // selectedTime is rebuilt from currentTime's year and month with the
                            // tapped day, so it always refers to the shown month.
                            Calendar currItem = Calendar.getInstance();
                            currItem.setTimeInMillis(currentTime);
                            selectedTime = dateUtil.toMillis(currItem.get(Calendar.YEAR), currItem.get(Calendar.MONTH),
                                    selectedDay);
                            showNoteInfo((Cell) v.getTag());

                            // The today item is offered unless the chosen day is today.
                            if (selectedTime != todayTime) {
                                setShowToday(true);
                            } else {
                                setShowToday(false);
                            }
                        }
                    });

                    // A long press always marks the cell selected and sets cellTapped, so
                    // showNoteInfo opens the cell menu at once. Returning false leaves the long
                    // press unconsumed, so a click is also delivered on release. That click then
                    // finds the cell already selected and asks for the menu again, and isDialogShowing
                    // keeps a second dialog from opening while the first is up.
                    cc.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            VibratorHelper.getInstance().vibrate(CalendarActivity.this);
                            AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "点击单元格", "长按", null);

                            View lastView = findViewById(selectedDay);
                            if (lastView != null) {
                                ((CalendarCell) lastView).setCellSelected(false);
                            }
                            ((CalendarCell) v).setCellSelected(true);

                            selectedDay = v.getId();
                            cellTapped = true;
                            Calendar currItem = Calendar.getInstance();
                            currItem.setTimeInMillis(currentTime);
                            selectedTime = dateUtil.toMillis(currItem.get(Calendar.YEAR), currItem.get(Calendar.MONTH),
                                    selectedDay);
                            showNoteInfo((Cell) v.getTag());

                            if (selectedTime != todayTime) {
                                setShowToday(true);
                            } else {
                                setShowToday(false);
                            }
                            return false;
                        }
                    });

                    // Only days present in menseNums get a number on their cell.
                    if (menseNums.containsKey(currentDay)) {
                        int num = menseNums.get(currentDay);
                        cc.setMenseNum(num);
                    }
                }
                weekLayout.addView(cc);
                // The slot matching selectedDay is highlighted and its details shown during
                // layout. If that slot is a blank, showNoteInfo gets null and returns at once.
                if (selectedDay == currentDay) {
                    cc.setCellSelected(true);
                    Calendar currItem = Calendar.getInstance();
                    currItem.setTimeInMillis(currentTime);
                    selectedTime = dateUtil.toMillis(currItem.get(Calendar.YEAR), currItem.get(Calendar.MONTH),
                            selectedDay);
                    showNoteInfo(cell);
                }
                Calendar today = Calendar.getInstance();
                int year0 = today.get(Calendar.YEAR);
                int month0 = today.get(Calendar.MONTH);
                int day0 = today.get(Calendar.DATE);
                // When this slot is today's date in today's month, the cell is marked, its Cell is
                // kept as todayCell and todayTime is set, so later comparisons with selectedTime
                // can tell whether today is the chosen day.
                if (current.get(Calendar.YEAR) == year0 && current.get(Calendar.MONTH) == month0
                        && (day == day0)) {
                    cc.setToday(true);
                    todayCell = cell;

                    Calendar currItem = Calendar.getInstance();
                    currItem.setTimeInMillis(currentTime);
                    todayTime = dateUtil.toMillis(currItem.get(Calendar.YEAR), currItem.get(Calendar.MONTH), day);
                }

                // If today is also the selected cell, the today item is hidden again.
                if (cc.isCellSelected() && current.get(Calendar.YEAR) == year0 && current.get(Calendar.MONTH) == month0
                        && day == day0) {
                    setShowToday(false);
                }
                // The cell's own background color is set fully transparent.
                cc.setBackgroundColor(0x00000000);
            }
            calendarLayout.addView(weekLayout);
        }

        // With no day selected, which happens in another month, the details show todayCell. It
        // holds the Cell from the most recent render that contained today, or null, in which case
        // nothing is shown.
        if (selectedDay == Integer.MIN_VALUE) {
            showNoteInfo(todayCell);
            selectedTime = todayTime;
        }

    }


    @SuppressLint("HandlerLeak")
    public CalendarActivity() {
        // Handler() without a Looper argument binds to the Looper of the thread that constructs
        // it. Activities are created on the main thread, so handleMessage runs there, where views
        // may be changed.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        if (!isDestroyed) {
                            renderMonth((Long) msg.obj);
                        }
                        // isLoading is cleared even when the screen is gone. A request that
                        // arrived during the load then reloads currentTime, the month asked for
                        // most recently.
                        isLoading = false;
                        if (reloadPending && !isDestroyed) {
                            reloadPending = false;
                            loadMonth(currentTime);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void setShowToday(boolean showToday) {
        // supportInvalidateOptionsMenu makes onCreateOptionsMenu run again, which swaps between
        // the today item and the timeline icon.
        this.showToday = showToday;
        supportInvalidateOptionsMenu();
    }

    /**
     * todayTime is the time of today's day in the shown month, set by renderMonth when it lays out
     * today and 0 before that. selectedTime is the chosen day, passed as "date" to the note
     * editor. todayCell is today's Cell from the latest render that contained it.
     */
    private long todayTime = 0;
    private long selectedTime = 0;
    private boolean showToday = false;
    private Cell todayCell = null;

    private void resetSelection(long time) {
        // Called before a month change loads. In today's month the selection moves to today's
        // date, elsewhere to none (Integer.MIN_VALUE). selectedTime falls back to todayTime until
        // the render or a tap sets it.
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(time);

        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DATE);
        if (current.get(Calendar.YEAR) == year && current.get(Calendar.MONTH) == month) {
            selectedDay = day;
        } else {
            selectedDay = Integer.MIN_VALUE;
        }

        selectedTime = todayTime;
    }

    /**
     * Row for the free-text note, found in initViews.
     */
    private LinearLayout noteLayout;

    // show the recorded details of the selected day
    @SuppressWarnings({"deprecation", "RtlHardcoded", "ResourceAsColor"})
    private void showNoteInfo(final Cell cell) {
        // Blank grid slots pass null, which shows nothing. Otherwise this rebuilds every detail
        // row from the cell's note, resets and recomputes hasNoteData, binds the tap targets to
        // this cell and, when cellTapped is set, opens the cell menu.
        if (cell == null)
            return;

        // Unit indexes from settings: 0 shows the stored temperature as it is and shows weight
        // with the pound label; any other value converts.
        int tempIndex = AppSettings.getTempUnitIndex(CalendarActivity.this);
        int weightIndex = AppSettings.getWeightUnit(CalendarActivity.this);

        hasNoteData = false;

        NoteCompat note = cell.getNote();
        // A stored temperature of 0 means none was recorded, and the row is hidden.
        if (note.getTemperature() != 0) {
            tempLayout.setVisibility(View.VISIBLE);
            BigDecimal temp = new BigDecimal(cell.getNote().getTemperature());

            // Celsius to Fahrenheit: a stored 36.5 becomes 36.5 × 9 / 5 = 65.7, plus 32 gives
            // 97.7. The result is rounded to two places, shown as 97.7 with the second unit label.
            if (tempIndex != 0) {
                temp = temp.multiply(new BigDecimal(9.0)).divide(new BigDecimal(5.0), 5, BigDecimal.ROUND_HALF_UP).add(new BigDecimal(32.0))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP);

            }
            // The unit label is taken by the same index, so tempIndex must be a valid index into
            // temperature_unit.
            String[] units = getResources().getStringArray(R.array.temperature_unit);
            tempText.setText(temp.doubleValue() + units[tempIndex]);
            hasNoteData = true;
        } else {
            tempLayout.setVisibility(View.GONE);
        }
        if (note.getWeight() != 0) {
            weightLayout.setVisibility(View.VISIBLE);
            // A nonzero unit multiplies by 0.45359237, the pounds-to-kilograms factor, and shows
            // the kilogram label: 150 becomes 68.04. Unit 0 shows the stored value rounded to two
            // places with the pound label.
            if (weightIndex != 0) {
                BigDecimal weight = new BigDecimal(cell.getNote().getWeight()).multiply(new BigDecimal(0.45359237)).setScale(2,
                        BigDecimal.ROUND_HALF_UP);
                weightText.setText(weight.doubleValue() + getString(R.string.kg));
            } else {
                BigDecimal weight = new BigDecimal(cell.getNote().getWeight()).setScale(2, BigDecimal.ROUND_HALF_UP);
                weightText.setText(weight.doubleValue() + getString(R.string.lb));
            }
            hasNoteData = true;
        } else {
            weightLayout.setVisibility(View.GONE);
        }

        boolean showDetail;
        // Moods are a comma list, optionally led by "#". For example, "#2,5" gives tokens 2 and 5,
        // while "#" alone counts as no mood.
        moodList.removeAllViews();
        String moodInfo = "" + note.getMoods();
        if (moodInfo.startsWith("#")) {
            if (moodInfo.length() > 1) {
                moodInfo = moodInfo.substring(1);
            } else {
                moodInfo = "";
            }
        }
        if (!moodInfo.equals("")) {
            // created mood icon info
            moodListLayout.setVisibility(View.VISIBLE);

            StringTokenizer st = new StringTokenizer(moodInfo, ",");
            int moodLen = 0;
            // At most six icons are drawn: the counter reaches 7 on the seventh token and stops
            // before drawing it. Each icon is 30 dp square, scaled by the screen density, so it is
            // 90 px at density 3.
            while (st.hasMoreElements()) {
                moodLen++;
                if (moodLen > 6) { // mood icon up to 6
                    break;
                }
                String mid = "" + st.nextElement();
                // Each token must be a numeric id with an entry in moodIconMap.
                HashMap<String, Integer> moodInfo0 = moodIconMap.get(Integer.valueOf(mid));
                ImageView newMood = new ImageView(this);
                float density = AppSettings.getDensity(this);
                int size = (int) (density * 30.0F);
                ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(size, size);
                newMood.setLayoutParams(param);
                newMood.setBackgroundResource(moodInfo0.get("img"));
                moodList.addView(newMood);
            }
            hasNoteData = true;
            showDetail = false;
        } else {
            moodListLayout.setVisibility(View.GONE);
            showDetail = true;
        }

        // Symptoms are "#"-separated "id:level" pairs, split at the last colon: "#3:2#24:1" gives
        // {3=2, 24=1}. A repeated id keeps its last level.
        symptomList.removeAllViews();
        String sypmInfo = "" + note.getSymptoms();
        if (!sypmInfo.equals("")) {
            // created symptom icon info
            HashMap<Integer, Integer> symptoms = new HashMap<Integer, Integer>();
            StringTokenizer st = new StringTokenizer(sypmInfo, "#");
            while (st.hasMoreElements()) {
                String symInfo = st.nextElement().toString();
                symptoms
                        .put(Integer.valueOf(symInfo.substring(0, symInfo.lastIndexOf(":"))),
                                Integer.valueOf(symInfo.substring(symInfo.lastIndexOf(":") + 1)));
            }


            int symptomLen = 0;
            // Symptom 24 is always drawn first when present, and it counts toward the limit of
            // six.
            if (symptoms.containsKey(24)) {
                symptomLen++;
                int level = symptoms.get(24);
                HashMap<String, Integer> symInfo0 = symptomIconMap.get(24);

                LinearLayout symptomInfo = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.calendar_info_list_sypm, null);
                // 添加症状icon

                ((ImageView) symptomInfo.findViewById(R.id.sypm_img)).setBackgroundResource(symInfo0.get("img"));// 设置图片
                ImageView s2 = (ImageView) symptomInfo.findViewById(R.id.star_2);
                ImageView s3 = (ImageView) symptomInfo.findViewById(R.id.star_3);
                ImageView s4 = (ImageView) symptomInfo.findViewById(R.id.star_4);
                // Stars 2 to 4 are hidden from the top down: level 1 hides all three, level 2
                // hides stars 3 and 4, level 3 hides star 4, and any other level hides none.
                switch (level) {
                    case 1:
                        s2.setVisibility(View.GONE);
                        s3.setVisibility(View.GONE);
                        s4.setVisibility(View.GONE);
                        break;
                    case 2:
                        s3.setVisibility(View.GONE);
                        s4.setVisibility(View.GONE);
                        break;
                    case 3:
                        s4.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                symptomList.addView(symptomInfo);
            }


            // The other symptoms follow in HashMap iteration order, which is not guaranteed to
            // follow id or level. The loop stops once six are drawn, counting 24.
            for (int s : symptoms.keySet()) {
                if (symptomLen >= 6) {// symptom icon maximum 6
                    break;
                }
                if (s != 24) {
                    symptomLen++;
                    int level = symptoms.get(s);
                    HashMap<String, Integer> symInfo0 = symptomIconMap.get(s);

                    LinearLayout symptomInfo = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.calendar_info_list_sypm, null);
                    // Add symptom icon

                    ((ImageView) symptomInfo.findViewById(R.id.sypm_img)).setBackgroundResource(symInfo0.get("img"));// 设置图片
                    ImageView s2 = (ImageView) symptomInfo.findViewById(R.id.star_2);
                    ImageView s3 = (ImageView) symptomInfo.findViewById(R.id.star_3);
                    ImageView s4 = (ImageView) symptomInfo.findViewById(R.id.star_4);
                    switch (level) {
                        case 1:
                            s2.setVisibility(View.GONE);
                            s3.setVisibility(View.GONE);
                            s4.setVisibility(View.GONE);
                            break;
                        case 2:
                            s3.setVisibility(View.GONE);
                            s4.setVisibility(View.GONE);
                            break;
                        case 3:
                            s4.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    symptomList.addView(symptomInfo);
                }
                // Any parsed symptom marks the day as having data, because the loop body runs at
                // least once for a nonempty map.
                hasNoteData = true;
                showDetail = false;
            }
        }

        // Each flag is true when that kind of record is absent. Null and empty text count as
        // absent, and a test result of 0 means no test was recorded.
        final boolean isNoNote = (note.getNote() != null && !note.getNote().equals("")) ? false : true;
        final boolean isNoPill = (note.getPills() != null && !note.getPills().equals("")) ? false : true;
        boolean isNoMoodNote = (note.getMoods() != null && !note.getMoods().equals("")) ? false : true;
        final boolean isNoSympNote = (note.getSymptoms() != null && !note.getSymptoms().equals("")) ? false : true;
        final boolean isNoOvulation = (note.getOvulationTestResult() == 0) ? true : false;
        final boolean isNoFertility = (note.getFertilityTest() == 0) ? true : false;
        final boolean isNoPregnancy = (note.getPregnancyTest() == 0) ? true : false;

        // Pills are read once and reused across selections until openNoteEditor clears the cache.
        if (pills == null) {
            pills = AppSettings.PillDao.getPills(this, AppSettings.getUserId(this));
        }
        // pillString is the pill text that PillFormatter builds from the pill list and this note;
        // null or empty counts as absent.
        String pillString = PillFormatter.format(this, pills, cell.getNote(), locale);
        final boolean isNoPillString = (pillString == null || pillString.equals("")) ? true : false;
        // A moods value of just "#" counts as no mood here too.
        if (!isNoMoodNote) {
            String moodNote = note.getMoods();
            if (moodNote.startsWith("#") && moodNote.length() <= 1) {
                isNoMoodNote = true;
            }
        }
        // Intimacy alone marks the day as having data for the menu, but it is not among the flags
        // that choose the empty layout below.
        if (note.isIntimate()) {
            hasNoteData = true;
        }

        // The empty layout is used only when none of these seven record kinds is present; weight
        // and temperature are not part of this test. Tapping the empty text area then opens the
        // editor for this cell.
        if (isNoNote && isNoPill && isNoMoodNote && isNoSympNote && isNoOvulation && isNoFertility && isNoPregnancy) {
            noNoteLayout.setVisibility(View.VISIBLE);
            addNoteButton.setVisibility(View.VISIBLE);
            noteScrollLayout.setVisibility(View.GONE);
            noteListLayout.setVisibility(View.GONE);
            noteTextLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "点击空白区域", null);
                    openNoteEditor(cell);
                }
            });
        } else {
            hasNoteData = true;
            noNoteLayout.setVisibility(View.GONE);
            addNoteButton.setVisibility(View.GONE);
            noteScrollLayout.setVisibility(View.VISIBLE);
            noteListLayout.setVisibility(View.VISIBLE);

            // For each test, positive values show the positive string, negative values the
            // negative string, and 0 hides the row.
            if (!isNoOvulation) {
                ovulationLayout.setVisibility(View.VISIBLE);
                if (note.getOvulationTestResult() > 0) {
                    ovulationTest.setText(getResources().getString(R.string.result_position));
                } else {
                    ovulationTest.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                ovulationLayout.setVisibility(View.GONE);
            }

            if (!isNoFertility) {
                fertilityLayout.setVisibility(View.VISIBLE);
                if (note.getFertilityTest() > 0) {
                    fertilityText.setText(getResources().getString(R.string.result_position));
                } else {
                    fertilityText.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                fertilityLayout.setVisibility(View.GONE);
            }

            if (!isNoPregnancy) {
                pregnancyLayout.setVisibility(View.VISIBLE);
                if (note.getPregnancyTest() > 0) {
                    pregnancyText.setText(getResources().getString(R.string.result_position));
                } else {
                    pregnancyText.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                pregnancyLayout.setVisibility(View.GONE);
            }

            if (!isNoNote) {
                noteLayout.setVisibility(View.VISIBLE);
                noteText.setText(note.getNote());
            } else {
                noteLayout.setVisibility(View.GONE);
            }


            // The medicine row shows when either the note's pill text or the formatted pill text
            // is present.
            if (isNoPill && isNoPillString) {
                medicineLayout.setVisibility(View.GONE);
            } else {
                medicineLayout.setVisibility(View.VISIBLE);
                // Each comma gets two spaces after it, the text is trimmed, and the last character
                // is dropped: "A,B," becomes "A,  B,  ", then "A,  B,", then "A,  B".
                String info = note.getPills().replace(",", ",  ").trim();
                if (!info.equals("")) {
                    info = info.substring(0, info.length() - 1);
                }
                // pillString also loses its last character. When both texts exist they are joined
                // by a blank line; otherwise the one present is shown.
                if (!pillString.equals("")) {
                    pillString = pillString.substring(0, pillString.length() - 1);
                }
                if (!pillString.equals("") && !info.equals("")) {
                    info += "\n\n" + pillString;
                } else if (!pillString.equals("")) {// info.equals("")
                    info = pillString;
                }

                medicineText.setText(info);
            }

            if (!isNoMoodNote) {
                String moodStr = note.getMoods();
                if (moodStr.startsWith("#")) {
                    if (moodStr.length() > 1) {
                        moodStr = moodStr.substring(1);
                    } else {
                        moodStr = "";
                    }
                }
                StringTokenizer st = new StringTokenizer(moodStr, ",");
                StringBuffer sbStarMood = new StringBuffer();

                boolean renamed;

                // Without a rename JSON, every mood name comes from its resource. With one, the
                // first object in mood_rename_list that has the mood id as a key supplies the
                // text: {"mood_rename_list":[{"3":"Calm"}]} shows mood 3 as Calm. Ids that are not
                // renamed fall back to the resource.
                String jsonMoodInfo = AppSettings.getMoodRenameJson(this);
                if (jsonMoodInfo.equals("")) {

                    while (st.hasMoreElements()) {
                        int mid = Integer.valueOf("" + st.nextElement());
                        HashMap<String, Integer> moodInfo0 = moodIconMap.get(mid);
                        sbStarMood.append(getResources().getString(moodInfo0.get("name")));
                        sbStarMood.append(",  ");
                    }
                } else {
                    try {
                        JSONObject jo = new JSONObject(jsonMoodInfo);
                        JSONArray ja = jo.getJSONArray("mood_rename_list");
                        String mood;
                        while (st.hasMoreElements()) {
                            mood = "" + st.nextElement();
                            renamed = false;
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject jsonObject = ja.getJSONObject(i);
                                if (jsonObject.has(mood)) {
                                    renamed = true;
                                    sbStarMood.append(jsonObject.get(mood).toString());
                                    sbStarMood.append(",  ");
                                    break;
                                }
                            }
                            if (!renamed) {
                                HashMap<String, Integer> moodInfo0 = moodIconMap.get(Integer.valueOf(mood));
                                sbStarMood.append(getResources().getString(moodInfo0.get("name")));
                                sbStarMood.append(",  ");
                            }
                        }

                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 2, e, "");
                        e.printStackTrace();
                    }
                }
                // Each name is followed by ",  ", so trimming and dropping the last character
                // removes the trailing comma: "Happy,  Sad,  " becomes "Happy,  Sad".
                String info = sbStarMood.toString().trim();
                moodLayout.setVisibility(View.VISIBLE);
                info = info.substring(0, info.length() - 1);

                moodText.setText(info);
            } else {
                moodLayout.setVisibility(View.GONE);
            }

            if (!isNoSympNote) {
                String symStr = note.getSymptoms();
                // Symptom names are grouped by level into four buffers, then printed from
                // strongest to weakest under a header of that many plus signs. Ids without an
                // entry in symptomIconMap and levels outside 1 to 4 are skipped.
                StringTokenizer st = new StringTokenizer(symStr, "#");
                StringBuffer sbStarSymp1 = new StringBuffer();
                StringBuffer sbStarSymp2 = new StringBuffer();
                StringBuffer sbStarSymp3 = new StringBuffer();
                StringBuffer sbStarSymp4 = new StringBuffer();
                boolean renamed;
                String jsonSympInfo = AppSettings.getSympRenameJson(this);
                // The rename lookup works as for moods, using symp_rename_list with the symptom id
                // as the key; the first matching object wins, and its text goes to that symptom's
                // level group.
                if (jsonSympInfo.equals("")) {
                    while (st.hasMoreElements()) {
                        String symInfo = "" + st.nextElement();
                        int sid = Integer.valueOf(symInfo.substring(0, symInfo.lastIndexOf(":")));

                        int level = Integer.valueOf(symInfo.substring(symInfo.lastIndexOf(":") + 1));
                        HashMap<String, Integer> symInfo0 = symptomIconMap.get(sid);
                        if (symInfo0 != null) {
                            switch (level) {
                                case 1:
                                    sbStarSymp1.append(getResources().getString(symInfo0.get("name")));
                                    sbStarSymp1.append(",  ");
                                    break;
                                case 2:
                                    sbStarSymp2.append(getResources().getString(symInfo0.get("name")));
                                    sbStarSymp2.append(",  ");
                                    break;
                                case 3:
                                    sbStarSymp3.append(getResources().getString(symInfo0.get("name")));
                                    sbStarSymp3.append(",  ");
                                    break;
                                case 4:
                                    sbStarSymp4.append(getResources().getString(symInfo0.get("name")));
                                    sbStarSymp4.append(",  ");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    try {
                        JSONObject jo = new JSONObject(jsonSympInfo);
                        JSONArray ja = jo.getJSONArray("symp_rename_list");

                        while (st.hasMoreElements()) {
                            String symInfo = "" + st.nextElement();
                            int sid = Integer.valueOf(symInfo.substring(0, symInfo.lastIndexOf(":")));

                            int level = Integer.valueOf(symInfo.substring(symInfo.lastIndexOf(":") + 1));
                            JSONObject jsonObject;
                            renamed = false;
                            for (int i = 0; i < ja.length(); i++) {
                                jsonObject = ja.getJSONObject(i);
                                if (jsonObject.has("" + sid)) {
                                    renamed = true;
                                    switch (level) {
                                        case 1:
                                            sbStarSymp1.append(jsonObject.get("" + sid).toString());
                                            sbStarSymp1.append(",  ");
                                            break;
                                        case 2:
                                            sbStarSymp2.append(jsonObject.get("" + sid).toString());
                                            sbStarSymp2.append(",  ");
                                            break;
                                        case 3:
                                            sbStarSymp3.append(jsonObject.get("" + sid).toString());
                                            sbStarSymp3.append(",  ");
                                            break;
                                        case 4:
                                            sbStarSymp4.append(jsonObject.get("" + sid).toString());
                                            sbStarSymp4.append(",  ");
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            if (!renamed) {
                                HashMap<String, Integer> symInfo0 = symptomIconMap.get(sid);
                                if (symInfo0 != null) {
                                    switch (level) {
                                        case 1:
                                            sbStarSymp1.append(getResources().getString(symInfo0.get("name")));
                                            sbStarSymp1.append(",  ");
                                            break;
                                        case 2:
                                            sbStarSymp2.append(getResources().getString(symInfo0.get("name")));
                                            sbStarSymp2.append(",  ");
                                            break;
                                        case 3:
                                            sbStarSymp3.append(getResources().getString(symInfo0.get("name")));
                                            sbStarSymp3.append(",  ");
                                            break;
                                        case 4:
                                            sbStarSymp4.append(getResources().getString(symInfo0.get("name")));
                                            sbStarSymp4.append(",  ");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 3, e, "");
                        e.printStackTrace();
                    }
                }
                // Example: {5=2, 7=4} gives "++++", the name of 7, "++", the name of 5, each on
                // its own line.
                StringBuffer all = new StringBuffer();

                String starSymp = sbStarSymp4.toString().trim();
                if (starSymp.length() > 0) {
                    starSymp = starSymp.substring(0, starSymp.length() - 1);
                    all.append("++++\n");
                    all.append(starSymp).append("\n");
                }

                starSymp = sbStarSymp3.toString().trim();
                if (starSymp.length() > 0) {
                    starSymp = starSymp.substring(0, starSymp.length() - 1);
                    all.append("+++\n");
                    all.append(starSymp).append("\n");
                }

                starSymp = sbStarSymp2.toString().trim();
                if (starSymp.length() > 0) {
                    starSymp = starSymp.substring(0, starSymp.length() - 1);
                    all.append("++\n");
                    all.append(starSymp).append("\n");
                }

                starSymp = sbStarSymp1.toString().trim();
                if (starSymp.length() > 0) {
                    starSymp = starSymp.substring(0, starSymp.length() - 1);
                    all.append("+\n");
                    all.append(starSymp).append("\n");
                }

                sympLayout.setVisibility(View.VISIBLE);
                String info = all.toString();
                // The final newline is removed, and an empty result stays empty.
                info = info.isEmpty() ? "" : info.substring(0, info.length() - 1);

                sympText.setText(info);
            } else {
                sympLayout.setVisibility(View.GONE);
            }
            showDetail = false;
        }

        // A touch shorter than 100 ms from down to up counts as a tap and opens the editor; longer
        // touches are left to scrolling. Returning false lets the ScrollView handle every event
        // itself.
        noteScrollLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long time = System.currentTimeMillis() - touchDownTime;
                        if (time < 100) {
                            AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "触摸备注", null);
                            openNoteEditor(cell);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The listeners are set again on every call, so they always act on the cell shown now.
        noteListLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "点击右侧列表", null);
                openNoteEditor(cell);

            }
        });

        // The menu opens after the details are filled, so hasNoteData already describes this cell
        // when pickMenuType reads it.
        if (cellTapped) {
            pickMenuType(cell);
            cellTapped = false;
        }

        addNoteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "点击添加备注", null);
                openNoteEditor(cell);
            }
        });

        noNoteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "点击添加备注", null);
                openNoteEditor(cell);
            }
        });


        // isEmptyDay leaves out the fertility and pregnancy tests but adds weight and temperature.
        // It decides between the ovulation hint and the pregnancy chance row.
        boolean isNotWeight = (note.getWeight() == 0) ? true : false;
        boolean isNotTemperature = (note.getTemperature() == 0) ? true : false;
        boolean isEmptyDay = isNoNote && isNoPill && isNoMoodNote && isNoSympNote && isNoOvulation && isNotWeight
                && isNotTemperature;

        // The pregnancy chance is hidden (-1) for dates before the oldest recorded start, or when
        // the pregnancy setting is off. On or after that start it is also hidden inside a
        // pregnancy period, or outside any period while pregnancy mode is on. This writes into the
        // shared Cell, so the change lasts until the next load rebuilds the cells.
        if (AppSettings.isPregnancyChanceShown(this) && AppSettings.periods != null
                && AppSettings.periods.size() != 0
                && cell.getNote().getDate() >= AppSettings.periods.get(AppSettings.periods.size() - 1)
                .getMenses_start()) {
            PeriodCompat period = dateUtil.findPeriod(CalendarActivity.this, cell.getNote().getDate());
            if ((period != null && period.isPregnancy()) || (period == null && AppSettings.isPregnancyMode(this))) {
                cell.setPregnancy_chance(-1);
            }
        } else {
            cell.setPregnancy_chance(-1);
        }

        // The date heading uses selectedTime's year and month with the cell's day, formatted for
        // locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedTime);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cell.getDay());
        newDateText.setText(dateUtil.formatDate(this, calendar.getTimeInMillis(), locale));

        if (isEmptyDay && isNotWeight && isNotTemperature) {
            // The hint names ovulation or fertile days only when that display is turned on in
            // settings, and ovulation stays empty otherwise.
            boolean hasOvulation = AppSettings.isOvulationShown(this) && (cell.isFertile() || cell.isOvulation());
            // set ovulation hint text
            ovulationHintText.setVisibility(View.VISIBLE);
            String ovulation = "";
            if (hasOvulation) {
                if (cell.isOvulation()) {
                    ovulation = getString(R.string.ovulation_day);
                    ovulationHintText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ovulation_chart, 0, 0, 0);
                } else {
                    ovulation = getString(R.string.fertile_active);
                    ovulationHintText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fertile, 0, 0, 0);
                }
            } else {
                ovulationHintText.setText("");
                ovulationHintText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // A chance of -1 shows the ovulation label alone, or hides the hint when there is
            // none. Chances 0, 1 and 2 add LOW, MEDIUM or HIGH: an ovulation day with chance 2
            // reads as the ovulation_day string, ", HIGH - ", then the pregnancy_chance string.
            switch (cell.getPregnancy_chance()) {
                case -1:
                    if (ovulation.equals("")) {
                        ovulationHintText.setVisibility(View.GONE);
                    } else {
                        ovulationHintText.setText(ovulation);
                    }
                    break;
                case 0:
                    ovulationHintText.setText((ovulation.equals("") ? "" : ovulation + ", ") + getString(R.string.low).toUpperCase() + " - "
                            + getString(R.string.pregnancy_chance));
                    break;
                case 1:
                    ovulationHintText.setText((ovulation.equals("") ? "" : ovulation + ", ") + getString(R.string.medium).toUpperCase() + " - "
                            + getString(R.string.pregnancy_chance));
                    break;
                case 2:
                    ovulationHintText.setText((ovulation.equals("") ? "" : ovulation + ", ") + getString(R.string.high).toUpperCase() + " - "
                            + getString(R.string.pregnancy_chance));
                    break;
                default:
                    break;
            }
            ovulationHintText.requestFocus();
        } else {

            // A day with any data, weight and temperature included, shows the detail list, and the
            // chance appears as its own row. Values other than 0, 1 or 2 hide that row.
            noNoteLayout.setVisibility(View.GONE);
            addNoteButton.setVisibility(View.GONE);
            noteScrollLayout.setVisibility(View.VISIBLE);
            noteListLayout.setVisibility(View.VISIBLE);

            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), cell.getDay());

            switch (cell.getPregnancy_chance()) {
                case 0:
                    pregnancyChangeLayout.setVisibility(View.VISIBLE);
                    pregnancyChange.setText(getString(R.string.low).toUpperCase());
                    break;
                case 1:
                    pregnancyChangeLayout.setVisibility(View.VISIBLE);
                    pregnancyChange.setText(getString(R.string.medium).toUpperCase());
                    break;
                case 2:
                    pregnancyChangeLayout.setVisibility(View.VISIBLE);
                    pregnancyChange.setText(getString(R.string.high).toUpperCase());
                    break;
                default:
                    pregnancyChangeLayout.setVisibility(View.GONE);
                    break;
            }
            showDetail = false;
        }

        // The help row shows only on tall screens, width / height below 2 / 3 (1080 × 1920 gives
        // 0.56), and only while showDetail stayed true, which needs no mood, no symptom and an
        // empty day.
        if (helpView == null) {
            return;
        }
        if ((float) (screenWidth) / (float) (screenHeight) < 2f / 3) {
            if (showDetail) {
                helpView.setVisibility(View.VISIBLE);
            } else {
                helpView.setVisibility(View.GONE);
            }
        } else {
            helpView.setVisibility(View.GONE);
        }

    }

    /**
     * locale decides which of the two legend screens opens.
     */
    private void openLegend() {
        Intent intent;
        // shouldShowExtraLegend decides from locale alone; either screen is started on top of this
        // one.
        if (AppSettings.shouldShowExtraLegend(locale)) {
            intent = new Intent(CalendarActivity.this, CalendarLegendActivity.class);
        } else {
            intent = new Intent(CalendarActivity.this, LegendActivity.class);
        }
        startActivity(intent);
    }

    private void openNoteEditor(final Cell cell) {
        // The editor gets selectedTime as "date" and a "from" value derived from fromSource: 1
        // becomes 2, 2 becomes 3, and other values send none. This screen then clears the pill
        // cache and finishes.
        Intent intent = new Intent(CalendarActivity.this, EntryActivity.class);
        intent.putExtra("date", selectedTime);
        switch (fromSource) {
            case 1:
                intent.putExtra("from", 2);
                break;
            case 2:
                intent.putExtra("from", 3);
                break;
            default:
                break;
        }
        CalendarActivity.this.startActivity(intent);

        pills = null;
        CalendarActivity.this.finish();
    }

    private void pickMenuType(Cell cell) {
        // Chooses the menu kind from where the cell lies relative to the recorded periods and from
        // hasNoteData. With no periods: 1 for an empty day, 2 with data. Before the oldest start:
        // 1 or 2 when daysBetween reports 4 or more, 5 or 6 when closer. On or after the latest
        // start: 7 for a recorded menses day, 3 or 4 within 10 days of the latest end, else 1 or
        // 2. In between: 8 for a menses day, else 5 or 6.
        int type;
        if (AppSettings.periods.size() == 0) {
            if (!hasNoteData) {
                type = actionTypeOne;
            } else {
                type = actionTypeTwo;
            }
        } else {
            // The oldest and latest starts come from the two ends of the shared list.
            long oldestStart = AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start();
            PeriodCompat period = AppSettings.periods.get(0);
            long latestStart = period.getMenses_start();
            long currentDateInMills = cell.getNote().getDate();
            if (currentDateInMills < oldestStart) {

                if (dateUtil.daysBetween(currentDateInMills, oldestStart) >= 4) {
                    if (hasNoteData) {
                        type = actionTypeTwo;
                    } else {
                        type = actionTypeOne;
                    }
                } else {
                    if (hasNoteData) {
                        type = actionTypeSix;
                    } else {
                        type = actionTypeFive;
                    }
                }
            } else if (currentDateInMills >= latestStart) {
                // A recorded menses day, not a predicted one, on or after the latest start gets
                // type 7.
                if (!(cell.isMensesDay() && !cell.isPrediction())) {
                    int mensesLength = period.getSafeMensesLength(false);
                    // The latest end is the latest start plus the absolute safe menses length. A
                    // cell for which daysBetween(latestEnd, cell) is 7 gets type 3 or 4, and one
                    // at 10 or more gets 1 or 2.
                    long latestEnd = dateUtil.addDays(latestStart, Math.abs(mensesLength));


                    if (dateUtil.daysBetween(latestEnd, currentDateInMills) < 10) {
                        if (hasNoteData) {
                            type = actionTypeFour;
                        } else {
                            type = actionTypeThree;
                        }
                    } else {
                        if (hasNoteData) {
                            type = actionTypeTwo;
                        } else {
                            type = actionTypeOne;
                        }
                    }
                } else {
                    type = actionTypeSeven;
                }
            } else {
                // Between the oldest and latest starts, a menses day of an earlier period gets
                // type 8.
                if (cell.isMensesDay()) {
                    type = actionTypeEight;
                } else {
                    if (hasNoteData) {
                        type = actionTypeSix;
                    } else {
                        type = actionTypeFive;
                    }
                }
            }
        }
        showCellMenu(cell, type);
    }

    /**
     * The items array and the which-cases must stay in the same order. The same action sits at
     * different indexes in different branches; for example, period start is index 0 in type 1 but
     * index 3 or 4 in types 3 and 4. isDialogShowing is reset on any item click or cancel, and it
     * keeps only one menu open at a time.
     */
    private void showCellMenu(final Cell cell, int type) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

            switch (type) {
                case actionTypeOne:
                    // Days more than one day ahead of now get no period-start item. The limit is
                    // measured from the current moment, not from the day's start.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1)) {// after tomorrow: no period entry
                        String[] items = new String[2];
                        items[0] = getString(R.string.add_note);
                        items[1] = getString(R.string.legend_title);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;

                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        String[] items = new String[3];
                        items[0] = getString(R.string.main_period_start);
                        items[1] = getString(R.string.add_note);
                        items[2] = getString(R.string.legend_title);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期开始", "单元格选项",
                                                null);
                                        // The period date is rebuilt from currentTime's year and
                                        // month with the cell's day, so it always lies in the
                                        // shown month; addPeriod then cuts it to the day's start.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTime);
                                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date = calendar.getTimeInMillis();
                                        addPeriod(date);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case actionTypeTwo:
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1)) {// after tomorrow: no period entry
                        String[] items = new String[3];
                        items[0] = getString(R.string.edit);
                        items[1] = getString(R.string.legend_title);
                        items[2] = getString(R.string.delete);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "编辑备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除信息", "单元格选项", null);
                                        deleteCellEntry(cell);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        String[] items = new String[4];
                        items[0] = getString(R.string.main_period_start);
                        items[1] = getString(R.string.edit);
                        items[2] = getString(R.string.legend_title);
                        items[3] = getString(R.string.delete);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期开始", "单元格选项",
                                                null);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTime);
                                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date = calendar.getTimeInMillis();
                                        addPeriod(date);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "编辑备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 3:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除信息", "单元格选项", null);
                                        deleteCellEntry(cell);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();

                            }
                        });
                    }
                    break;
                case actionTypeThree:
                    // Types 3 and 4 use two limits: past seven days ahead neither end nor start is
                    // offered, between one and seven days ahead only the end, and within one day
                    // both, with the start listed last.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 7)) {
                        String[] items = new String[2];
                        items[0] = getString(R.string.add_note);
                        items[1] = getString(R.string.legend_title);
                        builder.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;

                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(),
                            1)) {// after tomorrow: no period start entry
                        String[] items = new String[3];
                        items[0] = getString(R.string.main_period_end);
                        items[1] = getString(R.string.add_note);
                        items[2] = getString(R.string.legend_title);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期结束", "单元格选项",
                                                null);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTime);
                                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date = calendar.getTimeInMillis();

                                        // setPeriodEnd refuses dates before the latest start and
                                        // otherwise records the end.
                                        setPeriodEnd(date);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        String[] items = new String[4];
                        items[0] = getString(R.string.main_period_end);
                        items[1] = getString(R.string.add_note);
                        items[2] = getString(R.string.legend_title);
                        items[3] = getString(R.string.main_period_start);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期结束", "单元格选项",
                                                null);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTime);
                                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date = calendar.getTimeInMillis();
                                        setPeriodEnd(date);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 3:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期开始", "单元格选项",
                                                null);
                                        Calendar calendar1 = Calendar.getInstance();
                                        calendar1.setTimeInMillis(currentTime);
                                        calendar1.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date1 = calendar1.getTimeInMillis();
                                        addPeriod(date1);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case actionTypeFour:
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 7)) {
                        String[] items = new String[3];
                        items[0] = getString(R.string.edit);
                        items[1] = getString(R.string.legend_title);
                        items[2] = getString(R.string.delete);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "编辑备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除信息", "单元格选项", null);
                                        deleteCellEntry(cell);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(),
                            1)) {// after tomorrow: no period start entry
                        String[] items = new String[4];
                        items[0] = getString(R.string.main_period_end);
                        items[1] = getString(R.string.edit);
                        items[2] = getString(R.string.legend_title);
                        items[3] = getString(R.string.delete);

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期结束", "单元格选项",
                                                null);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTime);
                                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date = calendar.getTimeInMillis();
                                        setPeriodEnd(date);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "编辑备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 3:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除信息", "单元格选项", null);
                                        deleteCellEntry(cell);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        String[] items = new String[5];
                        items[0] = getString(R.string.main_period_end);
                        items[1] = getString(R.string.edit);
                        items[2] = getString(R.string.legend_title);
                        items[3] = getString(R.string.delete);
                        items[4] = getString(R.string.main_period_start);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期结束", "单元格选项",
                                                null);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTime);
                                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date = calendar.getTimeInMillis();
                                        setPeriodEnd(date);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "编辑备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 3:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除信息", "单元格选项", null);
                                        deleteCellEntry(cell);
                                        break;
                                    case 4:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期开始", "单元格选项",
                                                null);
                                        Calendar calendar1 = Calendar.getInstance();
                                        calendar1.setTimeInMillis(currentTime);
                                        calendar1.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date1 = calendar1.getTimeInMillis();
                                        addPeriod(date1);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                case actionTypeFive:
                    // Types 5 and 6 never offer period entries: type 5 lists the note and the
                    // legend, and type 6 adds delete.
                    String[] items = new String[2];
                    items[0] = getString(R.string.add_note);
                    items[1] = getString(R.string.legend_title);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShowing = false;
                            switch (which) {
                                case 0:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "添加备注", "单元格选项", null);
                                    openNoteEditor(cell);
                                    break;
                                case 1:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                    openLegend();
                                    break;

                                default:
                                    break;
                            }
                            dialog.dismiss();

                        }
                    });
                    break;
                case actionTypeSix:
                    items = new String[3];
                    items[0] = getString(R.string.edit);
                    items[1] = getString(R.string.legend_title);
                    items[2] = getString(R.string.delete);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShowing = false;
                            switch (which) {
                                case 0:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "编辑备注", "单元格选项", null);
                                    openNoteEditor(cell);
                                    break;
                                case 1:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                    openLegend();
                                    break;
                                case 2:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除信息", "单元格选项", null);
                                    deleteCellEntry(cell);
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();

                        }
                    });
                    break;
                case actionTypeSeven:
                    // Type 7 offers a period end only up to seven days ahead, and always offers
                    // removal of the period.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 7)) {
                        String[] ii = new String[3];
                        // The first item's wording and its analytics label follow hasNoteData from
                        // the last showNoteInfo call.
                        ii[0] = hasNoteData ? getString(R.string.edit) : getString(R.string.add_note);
                        ii[1] = getString(R.string.legend_title);
                        ii[2] = getString(R.string.remove_period);
                        builder.setItems(ii, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName,
                                                hasNoteData ? "编辑备注" : "添加备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除周期", "单元格选项", null);
                                        // Removing the period leaves the day's note in place.
                                        deletePeriod(cell);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();

                            }
                        });
                    } else {
                        String[] ii = new String[4];
                        ii[0] = getString(R.string.main_period_end);
                        ii[1] = hasNoteData ? getString(R.string.edit) : getString(R.string.add_note);
                        ii[2] = getString(R.string.legend_title);
                        ii[3] = getString(R.string.remove_period);
                        builder.setItems(ii, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isDialogShowing = false;
                                switch (which) {
                                    case 0:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "输入_经期结束", "单元格选项",
                                                null);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTime);
                                        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                                cell.getDay());
                                        long date = calendar.getTimeInMillis();
                                        setPeriodEnd(date);
                                        break;
                                    case 1:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName,
                                                hasNoteData ? "编辑备注" : "添加备注", "单元格选项", null);
                                        openNoteEditor(cell);
                                        break;
                                    case 2:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                        openLegend();
                                        break;
                                    case 3:
                                        AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除周期", "单元格选项", null);
                                        deletePeriod(cell);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();

                            }
                        });
                    }
                    break;
                case actionTypeEight:
                    // Type 8 lists edit or add, the legend and removal of the period, with no end
                    // or start items.
                    String[] ii = new String[3];
                    ii[0] = hasNoteData ? getString(R.string.edit) : getString(R.string.add_note);
                    ii[1] = getString(R.string.legend_title);
                    ii[2] = getString(R.string.remove_period);
                    builder.setItems(ii, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isDialogShowing = false;
                            switch (which) {
                                case 0:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, hasNoteData ? "编辑备注" : "添加备注",
                                            "单元格选项", null);
                                    openNoteEditor(cell);
                                    break;
                                case 1:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "打开帮助", "单元格选项", null);
                                    openLegend();
                                    break;
                                case 2:
                                    AnalyticsTracker.getInstance().sendEventByRegion(CalendarActivity.this, pageName, "删除周期", "单元格选项", null);
                                    deletePeriod(cell);
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();

                        }
                    });
                    break;
                default:
                    break;
            }
            // Cancelling by back or an outside touch also clears isDialogShowing, so the next tap
            // can open a menu.
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isDialogShowing = false;
                }
            });
            // The builder is always filled, but it is shown only when no menu is up; the pop-up is
            // logged with the cell's date.
            if (!isDialogShowing) {
                isDialogShowing = true;
                builder.show();
                TrackLog.getInstance().writeLog(CalendarActivity.this,
                        "Menu " + AppSettings.DateUtils.formatDate(cell.getNote().getDate()) + " pop up");
            }
        } catch (WindowManager.BadTokenException e) {
            // If the window is gone, the flag is cleared so later menus can still open.
            isDialogShowing = false;
            AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 4, e, "");
            e.printStackTrace();
        }
    }

    private void deleteCellEntry(Cell cell) {
        // A recorded period start, not a prediction, gets a choice between removing only the
        // period and deleting everything; other cells go straight to the note deletion prompt.
        if (cell.isMensesStart() && !cell.isPrediction())
            showDeleteOptions(cell);
        else
            confirmDeleteNote(cell);
    }

    private void deletePeriod(final Cell cell) {
        // Callers reach this from menu types 7 and 8 and from showDeleteOptions, all for cells
        // marked as menses days or as a recorded start.
        PeriodCompat period = AppSettings.DateUtils.findPeriod(CalendarActivity.this, cell.getNote().getDate());
        boolean resetFlag = false;
        // If pregnancy mode is on and the removed period is the latest one, pregnancy is switched
        // off, and the undo callback switches it back on.
        if (AppSettings.periods.size() > 0 && AppSettings.isPregnancyMode(this)
                && AppSettings.periods.get(0).getMenses_start() == period.getMenses_start()) {
            AppSettings.setPregnancyEnabled(CalendarActivity.this, false);
            resetFlag = true;
        }
        long start = period.getMenses_start();

        // removePeriod is called only when the shared list is nonempty. On success the month
        // reloads and a snackbar offers undo, with the deleted period handed to UndoDeleteHelper.
        boolean removed = AppSettings.periods.size() > 0 && dateUtil.removePeriod(CalendarActivity.this, dataManager, period);
        if (removed) {
            loadMonth(currentTime);
            UndoDeleteHelper bar = new UndoDeleteHelper();
            bar.setDeletedPeriod(period);
            final boolean finalResetFlag = resetFlag;
            bar.showSnackbar(this, R.id.snackbarCoordinatorLayout, R.string.period_deleted, new UndoDeleteHelper.UndoCallback() {
                @Override
                public void onUndo() {
                    if (finalResetFlag) {
                        AppSettings.setPregnancyEnabled(CalendarActivity.this, true);
                    }

                    loadMonth(currentTime);
                }
            });
            // The start was read before the removal, so the log still has it.
            TrackLog.getInstance().deletePeriodStart(CalendarActivity.this, start);
        }

    }

    private void showDeleteOptions(final Cell cell) {
        // Item 0 removes only the period and keeps the note; item 1 opens the note deletion
        // prompt, which also removes the period; item 2 closes the list.
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.calendar_delete_title));
            String[] items = new String[3];
            items[0] = getString(R.string.remove_period);
            items[1] = getString(R.string.delete_all);
            items[2] = getString(R.string.cancel);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            deletePeriod(cell);
                            break;
                        case 1:
                            confirmDeleteNote(cell);
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 5, e, "");
            e.printStackTrace();
        }

    }

    private void confirmDeleteNote(final Cell cell) {
        // Shows a confirm dialog naming the date. On delete, a recorded start removes its whole
        // period, a period end removes just that end, and then the note row is deleted by id.
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

            builder.setTitle(getString(R.string.tip));
            builder.setMessage(
                    getString(R.string.delete_info_tip, AppSettings.DateUtils.formatDate(this, cell.getNote().getDate(), locale)));
            builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean isPeriodRemoved = false;
                    // Pregnancy is switched off when the removed period is the latest one in
                    // pregnancy mode; this path has no undo to switch it back.
                    if (cell.isMensesStart() && !cell.isPrediction()) {
                        PeriodCompat period = AppSettings.DateUtils.findPeriod(CalendarActivity.this, cell.getNote().getDate());
                        if (AppSettings.periods.size() > 0 && AppSettings.isPregnancyMode(CalendarActivity.this)
                                && AppSettings.periods.get(0).getMenses_start() == period.getMenses_start()) {
                            AppSettings.setPregnancyEnabled(CalendarActivity.this, false);
                        }
                        long start = period.getMenses_start();
                        boolean removed = dateUtil.removePeriod(CalendarActivity.this, dataManager, period);
                        isPeriodRemoved = (AppSettings.periods.size() > 0 && removed);
                        if (removed) {
                            TrackLog.getInstance().deletePeriodStart(CalendarActivity.this, start);
                        }
                    } else if (cell.isMensesEnd()) {
                        isPeriodRemoved = AppSettings.periods.size() > 0
                                && dateUtil.removePeriodEnd(CalendarActivity.this, dataManager, cell.getNote().getDate());
                    }
                    // The note is deleted whatever happened to the period. If either deletion
                    // succeeded, PeriodRemover.removeEntry runs for the date and the month
                    // reloads; otherwise a failure toast appears.
                    boolean removed = dataManager.deleteNote(CalendarActivity.this, cell.getNote().getId());
                    if (removed || isPeriodRemoved) {
                        new PeriodRemover().removeEntry(CalendarActivity.this, cell.getNote().getDate(), true);
                        loadMonth(currentTime);
                    } else {
                        ToastUtils.showToast(new WeakReference<>(CalendarActivity.this),
                                getString(R.string.delete_cell_failed), "显示toast/日历页/删除cell失败");
                    }
                }
            });
            // Cancel has no listener, so it only closes the dialog.
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 6, e, "");
            e.printStackTrace();
        }
    }

    private void addPeriod(long time) {
        // Tries, in order: refusing in pregnancy mode, editing a period that starts within 3 days,
        // refusing a date inside the previous period, treating a date just after it as an end,
        // asking before a start close to a neighbouring period, and finally inserting a new period
        // with undo.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // toMillis from year, month and date drops the time of day, so date is the day's start.
        final long date = dateUtil.toMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));// remove hours
        // In pregnancy mode, a start on or after the latest recorded start is refused through
        // PregnancyDialog.
        if (AppSettings.isPregnancyMode(this) && AppSettings.periods.size() > 0
                && time >= AppSettings.periods.get(0).getMenses_start()) {// no entry allowed
            PregnancyDialog wrongPeriodDialog = new PregnancyDialog();
            wrongPeriodDialog.showPregnancyDialog(this, 0);
            return;
        }

        PeriodCompat nearestPeriod = AppSettings.DateUtils.findPeriod(CalendarActivity.this, date);
        if (nearestPeriod != null) {
            int daysBetween = AppSettings.DateUtils.daysBetween(nearestPeriod.getMenses_start(), date);
            // A period starting within 3 days either way, |daysBetween| below 4, goes to
            // ConfirmDialog with that period and the day difference instead of a new start; the
            // dialog's action reloads the month.
            if (Math.abs(daysBetween) < 4) {// edit period
                SessionState.getInstance().periodWriteSource = "日历";
                ConfirmDialog periodEditDialog = new ConfirmDialog();
                periodEditDialog.setCallback(new ConfirmDialog.ActionCallback() {
                    @Override
                    public void onAction() {
                        loadMonth(currentTime);
                    }
                });
                periodEditDialog.show(this, nearestPeriod, daysBetween, AppConfig.getInstance().baseCode);
                return;
            }
        }

        // The list runs newest first, so the first entry starting before date is the closest
        // earlier period, and the entry just before it in the list is the next one after. If none
        // starts before date and date precedes the oldest start, the oldest becomes nextPeriod.
        PeriodCompat nextPeriod = null;
        PeriodCompat prevPeriod = null;
        for (int i = 0, len = (AppSettings.periods.size()); i < len; i++) {
            PeriodCompat p = AppSettings.periods.get(i);
            if (AppSettings.DateUtils.startOfDay(p.getMenses_start()) < date) {
                prevPeriod = p;
                if (i != 0) {
                    nextPeriod = AppSettings.periods.get(i - 1);
                }
                break;
            }
        }
        if (nextPeriod == null && AppSettings.periods.size() > 0) {
            PeriodCompat p = AppSettings.periods.get(AppSettings.periods.size() - 1);
            if (date < p.getMenses_start()) {
                nextPeriod = p;
            }
        }


        if (prevPeriod != null) {
            // periodEnd is the previous start plus its absolute safe length. A date up to
            // periodEnd shows PeriodExistDialog's error and stops; a date up to two days after it
            // is passed to saveDate, the call addPeriodEnd uses to record an end; later dates go
            // on to the window check.
            long periodEnd = AppSettings.DateUtils.addDays(prevPeriod.getMenses_start(), Math.abs(prevPeriod.getSafeMensesLength(true)));
            if (date <= periodEnd) {
                PeriodExistDialog periodStartDialog = new PeriodExistDialog();
                periodStartDialog.showPeriodExistError(this, AppConfig.getInstance().baseCode, prevPeriod.getMenses_start(),
                        Math.abs(prevPeriod.getSafeMensesLength(true)), date);
                return;
            }
            if (date <= AppSettings.DateUtils.addDays(periodEnd, 2)) {
                AppSettings.DateUtils.saveDate(this, AppSettings.backupRepository, date);
                loadMonth(currentTime);
                return;
            }
            // If isInPeriodWindow judges the date too close after the previous period,
            // TwoPeriodDialog asks first and the period is inserted only on continue.
            if (PeriodHelper.getInstance().isInPeriodWindow(prevPeriod.getMenses_start(), date, Math.abs(prevPeriod.getSafeMensesLength(true)))) {
                int daysBetween = AppSettings.DateUtils.daysBetween(prevPeriod.getMenses_start(), date);
                TwoPeriodDialog periodMergeDialog = new TwoPeriodDialog();
                periodMergeDialog.showTwoPeriodDialog(this, AppConfig.getInstance().baseCode, prevPeriod.getMenses_start(), Math.abs(prevPeriod
                                .getSafeMensesLength(true)), daysBetween,
                        new TwoPeriodDialog.ContinueCallback() {
                            @Override
                            public void onContinue() {
                                PeriodCompat p = new PeriodCompat();
                                p.setMenses_start(date);
                                SessionState.getInstance().periodWriteSource = "日历";
                                if (dateUtil.insertPeriod(CalendarActivity.this, dataManager, p)) {
                                    loadMonth(currentTime);
                                    TrackLog.getInstance().addPeriod(CalendarActivity.this, date, 0L);
                                }
                            }
                        }, date);
                return;
            }
        }

        if (nextPeriod != null) {
            // The same check against the next period uses the length calcPeriodLength gives for a
            // new PeriodCompat, since the new period has no length of its own yet.
            if ((PeriodHelper.getInstance().isInPeriodWindow(date, nextPeriod.getMenses_start(), AppSettings.DateUtils.calcPeriodLength(this, new PeriodCompat())))) {
                int daysBetween = AppSettings.DateUtils.daysBetween(date, nextPeriod.getMenses_start());
                TwoPeriodDialog periodMergeDialog = new TwoPeriodDialog();
                periodMergeDialog.showTwoPeriodDialog(this, AppConfig.getInstance().baseCode, date, AppSettings.DateUtils.calcPeriodLength(CalendarActivity
                                .this, new PeriodCompat()), daysBetween,
                        new TwoPeriodDialog.ContinueCallback() {
                            @Override
                            public void onContinue() {
                                PeriodCompat p = new PeriodCompat();
                                p.setMenses_start(date);
                                SessionState.getInstance().periodWriteSource = "日历";
                                if (dateUtil.insertPeriod(CalendarActivity.this, dataManager, p)) {
                                    loadMonth(currentTime);
                                    TrackLog.getInstance().addPeriod(CalendarActivity.this, date, 0L);
                                }
                            }
                        }, date);
                return;
            }
        }

        // With no conflict, the period is inserted with periodWriteSource set, the month reloads,
        // and a snackbar offers undo of the saved period.
        PeriodCompat period = new PeriodCompat();
        period.setMenses_start(date);
        SessionState.getInstance().periodWriteSource = "日历";
        if (dateUtil.insertPeriod(CalendarActivity.this, dataManager, period)) {
            loadMonth(currentTime);
            UndoDeleteHelper bar = new UndoDeleteHelper();
            bar.savePeriod(period);
            bar.showSnackbar(this, R.id.snackbarCoordinatorLayout, R.string.period_added, new UndoDeleteHelper.UndoCallback() {
                @Override
                public void onUndo() {
                    loadMonth(currentTime);
                }
            });
            TrackLog.getInstance().addPeriod(CalendarActivity.this, date, 0L);
        }
    }

    private void addPeriodEnd(final long time) {
        // An end needs a start at or before it, compared with the oldest start; otherwise a toast
        // asks for the start first.
        if (AppSettings.periods.size() > 0
                && time >= AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start()) {
            if (AppSettings.isPregnancyMode(this) && AppSettings.periods.size() > 0 && time >= AppSettings.periods
                    .get(0)
                    .getMenses_start()) {// can not enter
                PregnancyDialog wrongPeriodDialog = new PregnancyDialog();
                wrongPeriodDialog.showPregnancyDialog(this, 0);
                return;
            }

            // When checkOverlap is true, the end is saved only after the user confirms in
            // PeriodEndDialog. Otherwise it is saved at once and a snackbar offers undo.
            PeriodEndDialog periodEndDialog = new PeriodEndDialog();
            if (periodEndDialog.checkOverlap(this, time)) {
                periodEndDialog.show(this, null, new PeriodEndDialog.Callback() {

                    @Override
                    public void onConfirm() {
                        dateUtil.saveDate(CalendarActivity.this, dataManager, time);
                        loadMonth(currentTime);
                    }
                }, time, AppConfig.getInstance().baseCode);
            } else {
                dateUtil.saveDate(CalendarActivity.this, dataManager, time);
                loadMonth(currentTime);
                UndoDeleteHelper bar = new UndoDeleteHelper();
                bar.setPeriodEnd(time);
                bar.showSnackbar(this, R.id.snackbarCoordinatorLayout, R.string.period_end_added, new UndoDeleteHelper.UndoCallback() {
                    @Override
                    public void onUndo() {
                        loadMonth(currentTime);
                    }
                });
            }
        } else {// prompt the need for the first day of the period
            ToastUtils.showToast(new WeakReference<>(CalendarActivity.this), getString(R.string.no_start_tip),
                    "显示toast/日历页/先填写经期开始日");
        }
    }

    private void setPeriodEnd(long time) {
        // Ends before the latest start are refused with an error dialog; others are cut to the
        // day's start and passed on. With a nonempty list this check means addPeriodEnd always
        // finds the date on or after the oldest start.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        if (AppSettings.periods.size() > 0) {
            if (time < AppSettings.periods.get(0).getMenses_start()) {
                showEndDateError(time);
                return;
            }
        }
        long date = dateUtil.toMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        addPeriodEnd(date);

    }

    @SuppressWarnings("all")
    private void showEndDateError(long time) {
        // Builds an HTML message with both dates in red, appends the error code baseCode +
        // subCode, and reports the same code to analytics and TrackLog.
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            AppConfig eci = AppConfig.getInstance();

            String strErrMsg = getString(R.string.period_input_end_date_early);
            String strStartDate = "<font color=\"red\">"
                    + AppSettings.DateUtils.formatDate(this, AppSettings.periods.get(0).getMenses_start(), locale) + "</font>";
            int errorCode = AppConfig.getInstance().baseCode + eci.subCode;
            String strEndDate = "<font color=\"red\">" + AppSettings.DateUtils.formatDate(this, time, locale) + "</font>";
            // The message string is formatted with two arguments, the start then the end. Its
            // newlines become <br> so that Html.fromHtml keeps the line breaks.
            strErrMsg = String.format(strErrMsg, strStartDate, strEndDate).replace("\n", "<br>");
            String strErrCode = "<br><br>" + getString(R.string.error_code) + " : <font color='red'>" + errorCode + "</font>";

            builder.setMessage(Html.fromHtml(strErrMsg + strErrCode));

            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            AnalyticsTracker.getInstance().sendEvent(this, "ErrorCode", errorCode + "", AppSettings.DateUtils
                    .formatDate(AppSettings.periods.get(0).getMenses_start()) + "/"
                    + AppSettings.DateUtils.formatDate(time), null);
            TrackLog.getInstance().logErrorCode(CalendarActivity.this,
                    errorCode + " add period end " + AppSettings.DateUtils.formatDate(time));

        } catch (WindowManager.BadTokenException e) {
            AnalyticsTracker.getInstance().logError(CalendarActivity.this, "PCDatePickerDialog", 2, e, "");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            synchronized (this) {
                if (gestureDetector == null || event == null) {
                    return super.onTouchEvent(event);
                }
                return gestureDetector.onTouchEvent(event);
            }
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 7, e, "");
            e.printStackTrace();
            return super.onTouchEvent(event);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(CalendarActivity.this, "CalendarActivity", 8, e, "");
            e.printStackTrace();
            return super.onTouchEvent(event);
        }
    }

    /**
     * Time of the last ACTION_DOWN on the note scroll view, used to tell a tap from a scroll.
     */
    private long touchDownTime;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // notificationHandled is saved so that a recreated screen skips the notification extras it
        // already acted on.
        super.onSaveInstanceState(outState);
        outState.putBoolean("notification_handled", notificationHandled);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a render message still queued finds the screen gone and
        // only clears the load flags.
        isDestroyed = true;
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through goHome, so it opens MainActivity when from was 1 and finishes this
        // screen in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves the calendar to the picked day: currentTime becomes the start of that day, selectedDay
     * its date, and the month reloads with that day selected.
     */
    private DatePickerDialog.DatePickerListener startDateListener = new DatePickerDialog.DatePickerListener() {

        @Override
        public void onDateSet(DatePicker view, int y, int m, int d) {
            currentTime = dateUtil.startOfDay(dateUtil.toMillis(y, m, d));
            selectedDay = d;
            loadMonth(currentTime);
        }
    };

    /**
     * Turns a picked date into a period end through addPeriodEnd, without the latest-start check
     * that setPeriodEnd makes.
     */
    private DatePickerDialog.DatePickerListener endDateListener = new DatePickerDialog.DatePickerListener() {

        @Override
        public void onDateSet(DatePicker view, int y, int m, int d) {
            long time = dateUtil.toMillis(y, m, d);
            addPeriodEnd(time);
        }
    };

}
