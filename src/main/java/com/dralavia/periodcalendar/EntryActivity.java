/*
 * Shows a day-entry screen: a horizontal strip of day cards sits above a vertical list of entry
 * rows for the selected day. selectedDate is the shared state. The strip's scroll listener, the
 * title date picker and results from child screens all move it, then reload currentCell from
 * AppSettings.backupRepository and rebuild or refresh the two adapters. The strip is built centred
 * on selectedDate, the middle of its seven visible columns is read as the chosen day, and finger
 * drags are snapped to whole columns. Startup runs initViews, initData and initListeners in that
 * order, and leaving goes through goBack, which picks the next screen from the launch extra
 * "from".
 */
package com.dralavia.periodcalendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.adapter.CalendarCardAdapter;
import com.dralavia.periodcalendar.adapter.EntryAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.dialog.DatabaseChecker;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.subnote.NotePillActivity;

import java.util.ArrayList;
import java.util.Calendar;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.util.NetworkUtils;
import com.dralavia.periodcalendar.util.AppConfig;
public class EntryActivity extends BaseSettingActivity {
    /**
     * Launch origin read from the "from" extra, default 1; goBack sends 1 to the main screen,
     * returns a result for 4, and sends anything else to the calendar screen.
     */
    private int fromType;
    /**
     * Width of one day column in pixels: screen width divided by 7, so seven days fill the strip,
     * e.g. 1080 px gives 154. Snapping and click scrolling move in multiples of it.
     */
    private int cellWidth;
    /**
     * Start-of-day millis of the day being edited. Scrolling, the date picker and child results
     * all change it, and it is used to rebuild the strip and to load currentCell.
     */
    private long selectedDate;
    /**
     * First day of the strip, set 184 days before selectedDate whenever setupDateList runs; the
     * scroll code adds each card's tag to it as a day offset.
     */
    private long startDate;
    private RecyclerView recycleListView;
    private RecyclerView dateListView;
    /**
     * Row keys 1 to 6 handed to EntryAdapter, rebuilt on every setupBottomList call.
     */
    private ArrayList<Integer> dayNumbers;
    private EntryAdapter bottomAdapter;
    private CalendarCardAdapter dateAdapter;
    /**
     * Data for selectedDate loaded through AppSettings.DateUtils.getCell; onActivityResult patches
     * its note in place when the returned date matches.
     */
    private Cell currentCell;
    /**
     * Locale-specific server base chosen by buildBaseUrl before fetchData appends the query to it.
     */
    private String baseUrl = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry;
    }

    @Override
    public void setPageName() {
        // The same pageName is passed as the screen name in the title-click analytics event.
        pageName = "Entry页";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = null;
        // Set when the root lookup fails, so the view, data and listener setup below is skipped
        // and only the error dialog shows.
        boolean error = false;
        try {
            // BaseSettingActivity has already set the layout from getLayoutId.
            contentView = findViewById(R.id.root);

            if (Build.VERSION.SDK_INT >= 21) {
                actionBar.setElevation(0.0F);
            }
            // Switches the root to software drawing only on API 21; a failure here is logged with
            // code 0 and does not stop setup.
            try {
                if (contentView != null && Build.VERSION.SDK_INT == 21) {
                    contentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(this, "EntryActivity", 0, e, "");
                e.printStackTrace();
            }
        } catch (Exception e) {
            // A failure while finding the root is logged with code 1 and reported to the user
            // through DatabaseChecker.
            AnalyticsTracker.getInstance().logError(this, "EntryActivity", 1, e, "");
            e.printStackTrace();
            error = true;
            new DatabaseChecker(this).showError("日历项layout加载");
        }
        // Order matters: the RecyclerViews must exist, and initData must set cellWidth,
        // selectedDate and currentCell, before initListeners builds the strip and the entry list
        // from them.
        if (!error) {
            initViews();
            initData();
            initListeners();
        }
        // The enter event is logged even when setup failed.
        TrackLog.getInstance().logEnter(this, "Entry            ");
    }

    @Override
    public void onResume() {
        super.onResume();
        // NotePillActivity raises this static flag. Clearing it before the reload means each raise
        // triggers exactly one reload of the cell and both lists.
        if (NotePillActivity.needRefresh) {
            NotePillActivity.needRefresh = false;
            currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
            setupDateList();
            setupBottomList();
        }
    }

    /** 初始化控件 */
    public void initViews() {
        // Horizontal strip of day cards; with item animations off, adapter swaps and highlight
        // changes show without change animations.
        dateListView = (RecyclerView) findViewById(R.id.date_list_layout);
        LinearLayoutManager dateLayoutManager = new LinearLayoutManager(this);
        dateLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        dateListView.setLayoutManager(dateLayoutManager);
        dateListView.setItemAnimator(null);

        // Vertical list of entry rows for currentCell, also without item animations.
        recycleListView = (RecyclerView) findViewById(R.id.recycle_view_layout);
        LinearLayoutManager recycleLayoutManager = new LinearLayoutManager(this);
        recycleLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(recycleLayoutManager);
        recycleListView.setItemAnimator(null);
    }

    /** 初始化数据 */
    public void initData() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Integer division, so up to 6 pixels can be left over, e.g. 1080 / 7 = 154 with 2 px
        // spare.
        cellWidth = dm.widthPixels / 7;
        Intent intent = getIntent();
        // Missing extras fall back to from = 1 and to the start of today.
        fromType = intent.getIntExtra("from", 1);
        selectedDate = intent.getLongExtra("date", AppSettings.DateUtils.startOfDay(System.currentTimeMillis()));
        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
        // Picks the server base from the locale and starts the background request.
        buildBaseUrl();
        // 获取网络数据
    }

    /** 初始化监听器 */
    public void initListeners() {
        setToolbarTitle(getString(R.string.main_add_note));
        // setupDateList runs first so dateAdapter exists before the entry list's change listener
        // can call it.
        setupDateList();
        setupBottomList();
        // Keeps selectedDate on the middle of the seven visible columns and snaps finger drags to
        // whole columns.
        dateListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Horizontal pixels moved since the current drag began; reset to 0 when that drag
            // reaches idle.
            private float totalDx;
            // True from a finger drag until the following idle. Scrolls started by code leave it
            // false, so their idle takes the plain update branch.
            private boolean dragging = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        dragging = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (dragging) {
                            // Remainder past the last whole column, e.g. cellWidth 154 and totalDx
                            // 400 give diff 92; it is negative for leftward drags.
                            int diff = (int) (totalDx % cellWidth);
                            // Reset before the snap scroll so that scroll's own idle lands in the
                            // else branch, which commits the date.
                            dragging = false;
                            totalDx = 0;
                            if (diff == 0) {
                                // Already on a column edge: the day is the middle child's offset.
                                selectedDate = AppSettings.DateUtils.addDays(startDate, (int) recyclerView.getChildAt(3).getTag());
                                currentCell = AppSettings.DateUtils.getCell(EntryActivity.this, AppSettings.backupRepository, selectedDate);
                                // Rebuilds the menu so the title shows the new date.
                                supportInvalidateOptionsMenu();
                                // Re-centres the strip on the new date, which also resets
                                // startDate.
                                setupDateList();
                                bottomAdapter.setCell(currentCell);
                                bottomAdapter.notifyDataSetChanged();
                            } else {
                                if (diff > 0) {
                                    // Completes the partial column forward, e.g. 154 - 92 = 62
                                    // more pixels, ending at 462, three whole columns.
                                    dateListView.smoothScrollBy(cellWidth - diff, 0);
                                } else {
                                    // Leftward case, e.g. totalDx -400 gives diff -92 and a scroll
                                    // of 92 - 154 = -62, ending at -462.
                                    dateListView.smoothScrollBy(-diff - cellWidth, 0);
                                }
                            }
                        } else {
                            // Idle after a scroll not begun by a finger drag, such as the snap
                            // above or a card click, reads the middle card's day offset.
                            int date = (int) recyclerView.getChildAt(3).getTag();
                            selectedDate = AppSettings.DateUtils.addDays(startDate, date);
                            currentCell = AppSettings.DateUtils.getCell(EntryActivity.this, AppSettings.backupRepository, selectedDate);
                            supportInvalidateOptionsMenu();
                            // While the offset stays between 31 and 336, the existing adapter only
                            // moves its highlight. Nearer either end, the strip is rebuilt around
                            // the new date so it has days on both sides again.
                            if (date > 30 && date < 337) {
                                dateAdapter.setTodayPosition(date);
                                dateAdapter.notifyDataSetChanged();
                            } else {
                                setupDateList();
                            }

                            bottomAdapter.setCell(currentCell);
                            bottomAdapter.notifyDataSetChanged();
                        }
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step, so the title follows the middle card while moving;
                // currentCell and the entry list change only at idle.
                int date = (int) recyclerView.getChildAt(3).getTag();
                selectedDate = AppSettings.DateUtils.addDays(startDate, date);
                supportInvalidateOptionsMenu();
                // Only finger drags are summed; snap and click scrolls are not counted.
                if (dragging) {
                    totalDx += dx;
                }
            }

        });

    }

    /** 设置标题信息和菜单事件 */
    private static final int MENU_DATE_TEXT = Menu.NONE;
    /**
     * Order values 0 and 1 place the date text before the arrow icon, and both items always show
     * in the bar.
     */
    private static final int MENU_DATE_ICON = Menu.FIRST;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title comes from selectedDate, so each supportInvalidateOptionsMenu call refreshes
        // it.
        String title = String.valueOf(AppSettings.DateUtils.formatDate(this, selectedDate, locale));
        MenuItem dateText = menu.add(Menu.NONE, R.id.menu_date_text, MENU_DATE_TEXT, title);
        MenuItem dateIcon = menu.add(Menu.NONE, R.id.menu_date_icon, MENU_DATE_ICON, title);
        dateIcon.setIcon(R.drawable.calendar_take_pill_arrow_down);
        dateText.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        dateIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button leaves through goBack, the same path as the back key.
                goBack();
                return true;
            case R.id.menu_date_icon:
            case R.id.menu_date_text:
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "点击title切换日期", "", null);
                Calendar calendar = Calendar.getInstance();
                // The picker opens on the current cell's note date. This can lag selectedDate
                // during a scroll, because onScrolled moves only selectedDate.
                calendar.setTimeInMillis(currentCell.getNote().getDate());
                DatePickerDialog mDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.DatePickerListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked day becomes the new centre; the strip is rebuilt rather than
                        // scrolled.
                        selectedDate = AppSettings.DateUtils.toMillis(year, monthOfYear, dayOfMonth);
                        currentCell = AppSettings.DateUtils.getCell(EntryActivity.this, AppSettings.backupRepository, selectedDate);
                        supportInvalidateOptionsMenu();
                        setupDateList();
                        bottomAdapter.setCell(currentCell);
                        bottomAdapter.notifyDataSetChanged();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0L, 0L, AppConfig.getInstance().datePickerMode);
                mDatePickerDialog.setNeutralButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button, labelled with the today string, jumps straight to
                        // today.
                        selectedDate = AppSettings.DateUtils.getToday();
                        currentCell = AppSettings.DateUtils.getCell(EntryActivity.this, AppSettings.backupRepository, selectedDate);
                        supportInvalidateOptionsMenu();
                        setupDateList();
                        bottomAdapter.setCell(currentCell);
                        bottomAdapter.notifyDataSetChanged();
                    }
                });
                mDatePickerDialog.setTexts("", getString(R.string.date_time_set), getString(R.string.today));
                mDatePickerDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** 设置底部信息列表 */
    private void setupBottomList() {
        // A new list and adapter are made on each call, and the previous adapter and its listener
        // are replaced.
        dayNumbers = new ArrayList<Integer>();
        dayNumbers.add(1);
        dayNumbers.add(2);
        dayNumbers.add(3);
        dayNumbers.add(4);
        dayNumbers.add(5);
        dayNumbers.add(6);

        bottomAdapter = new EntryAdapter(this, dayNumbers, currentCell);
        bottomAdapter.setListener(new EntryAdapter.OnChangeListener() {
            @Override
            public void onCellChanged() {
                // When an edit in a row changes the cell, the strip reloads its data so this day's
                // card shows the change.
                currentCell = bottomAdapter.getCell();
                dateAdapter.loadData();
                dateAdapter.notifyDataSetChanged();
            }
        });
        recycleListView.setAdapter(bottomAdapter);
    }

    /** 设置日期列表 */
    private void setupDateList() {
        // The strip starts 184 days before selectedDate. Scrolling to position 181, three columns
        // left of 184, lines up selectedDate's 184-day offset with middle child index 3, which the
        // listeners read.
        startDate = AppSettings.DateUtils.addDays(selectedDate, -184);
        dateAdapter = new CalendarCardAdapter(this, startDate, 184, cellWidth);
        dateListView.setAdapter(dateAdapter);
        dateListView.scrollToPosition(181);
        dateAdapter.setOnItemClickListener(new CalendarCardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int date) {
                // Moves the clicked day into the middle column, e.g. a click on 186 with 184 in
                // the middle scrolls 2 × cellWidth right; the idle that follows commits the date.
                int index = (int) dateListView.getChildAt(3).getTag();
                dateListView.smoothScrollBy((date - index) * cellWidth, 0);
            }
        });
    }

    private void goBack() {

        Intent intent;
        switch (fromType) {
            case 1:
                startActivity(new Intent(EntryActivity.this, MainActivity.class));
                break;
            case 4:
                // Launched for a result: only reports RESULT_OK and lets finish return to the
                // caller.
                setResult(RESULT_OK);
                break;
            default:
                intent = new Intent(EntryActivity.this, CalendarActivity.class);

                switch (fromType) {
                    case 1:
                        intent.putExtra("from", 1);
                        break;
                    // A launch with from 3 is passed on to the calendar screen as from 2.
                    case 3:
                        intent.putExtra("from", 2);
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(selectedDate);
                // The calendar screen receives both the day of month and the full millis of
                // selectedDate.
                intent.putExtra("last_id", calendar.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("current_time", selectedDate);
                startActivity(intent);
                break;
        }

        // Every branch ends this screen.
        finish();
    }

    private void buildBaseUrl() {

        // Language codes are tested before country codes. A Japanese locale gets the jp path in
        // any country, zh_TW passes the language checks and matches the tw country check, and
        // anything unmatched uses en.
        if (locale.getLanguage().toLowerCase().equals("ja")) {
            baseUrl = "http://app-host.example/jp";

        } else if (locale.getLanguage().toLowerCase().equals("ru")) {
            baseUrl = "http://app-host.example/ru";

        } else if (locale.getLanguage().toLowerCase().equals("de")) {
            baseUrl = "http://app-host.example/de";

        } else if (locale.getLanguage().toLowerCase().equals("fr")) {
            baseUrl = "http://app-host.example/fr";

        } else if (locale.getLanguage().toLowerCase().equals("it")) {
            baseUrl = "http://app-host.example/it";

        } else if (locale.getCountry().toLowerCase().equals("cn")) {
            baseUrl = "http://app-host.example/zh-CN";

        } else if (locale.getCountry().toLowerCase().equals("tw")) {
            baseUrl = "http://app-host.example/zh-TW";

        } else if (locale.getLanguage().toLowerCase().equals("es")) {
            baseUrl = "http://app-host.example/es";
        } else if (locale.getLanguage().toLowerCase().equals("ko")) {
            baseUrl = "http://app-host.example/kr";
        } else if (locale.getLanguage().toLowerCase().equals("pt")) {
            baseUrl = "http://app-host.example/pt";
        } else {
            baseUrl = "http://app-host.example/en";
        }
        // The fetch always follows, so each creation starts one request.
        fetchData("/api.php?m=ap");
    }

    private void fetchData(final String params) {

        // The request runs off the main thread. Its response is only handed to
        // AppSettings.saveServerResponse, not applied to this screen.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // baseUrl is read when the thread runs; buildBaseUrl has already set it before
                // starting the thread.
                String response = NetworkUtils.getHttpContent(EntryActivity.this, baseUrl + params);
                AppSettings.saveServerResponse(EntryActivity.this, response);
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing. Most request codes copy the returned fields into
        // currentCell when the returned date equals its note date and then refresh both adapters;
        // otherwise they reload the cell for that date and rebuild both lists.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // Code 2 always reloads the cell and rebuilds both lists.
                    currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                    setupDateList();
                    setupBottomList();
                    break;
                case 3:
                    // The returned date, or the current one if the extra is absent, becomes
                    // selectedDate before the match test.
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        currentCell.getNote().setNote(data.getStringExtra("note"));
                        // Takes the _id sent back by the child, or -1 if absent.
                        currentCell.getNote().setId(data.getLongExtra("_id", -1));
                        // The strip reloads its data so this day's card reflects the patched note.
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    break;
                case 5:
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        currentCell.getNote().setSymptoms(data.getStringExtra("symptom"));
                        currentCell.getNote().setCervicalFluid(data.getStringExtra("cervicalFluid"));
                        currentCell.getNote().setLastCMInput(data.getStringExtra("lastCMInput"));
                        currentCell.getNote().setId(data.getLongExtra("_id", -1));
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    break;
                case 8:
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        // Temperature defaults to 0 when the extra is absent.
                        currentCell.getNote().setTemperature(data.getDoubleExtra("temp", 0));
                        currentCell.getNote().setId(data.getLongExtra("_id", -1));
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    // Confirms the save and offers a shortcut to the chart; any failure while
                    // building the snackbar is only printed.
                    try {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarCoordinatorLayout), getString(R.string.temp_saved), Snackbar.LENGTH_LONG).setAction(getString(R.string.main_chart), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(EntryActivity.this, ReportActivity.class);
                                // The temperature path opens the report with data_model 1; the
                                // weight path passes 0.
                                intent.putExtra("data_model", 1);
                                startActivity(intent);
                            }
                        });
                        snackbar.setActionTextColor(getResources().getColor(R.color.snack_bar_action_text_color));
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine();
                        snackbar.getView().findViewById(R.id.snackbar_action);
                        View view = snackbar.getView();

                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        // A 10 dp margin, e.g. 27 px at density 2.75.
                        int margin = (int) (getResources().getDisplayMetrics().density * 10);
                        // Lifts the snackbar above bottomLayout by that bar's height when it is
                        // visible, e.g. a 27 + 150 px bottom margin for a 150 px bar.
                        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                            param.setMargins(margin, margin, margin, margin + bottomLayout.getLayoutParams().height);
                        } else {
                            param.setMargins(margin, margin, margin, margin);
                        }
                        view.setLayoutParams(param);
                        snackbar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        currentCell.getNote().setPill(data.getStringExtra("pill"));
                        currentCell.getNote().setPillJson(data.getStringExtra("pill_new"));
                        currentCell.getNote().setId(data.getLongExtra("_id", -1));
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    break;
                case 6:
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        currentCell.getNote().setMoods(data.getStringExtra("mood"));
                        currentCell.getNote().setId(data.getLongExtra("_id", -1));
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    break;
                case 7:
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        // Weight and height each default to 0 when absent.
                        currentCell.getNote().setWeight(data.getDoubleExtra("weight", 0));
                        currentCell.getNote().setHeight(data.getDoubleExtra("height", 0));
                        currentCell.getNote().setId(data.getLongExtra("_id", -1));
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    try {
                        // Same confirmation as the temperature case, with the weight message.
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbarCoordinatorLayout), getString(R.string.weight_saved), Snackbar.LENGTH_LONG).setAction(getString(R.string.main_chart), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(EntryActivity.this, ReportActivity.class);
                                intent.putExtra("data_model", 0);
                                startActivity(intent);
                            }
                        });
                        snackbar.setActionTextColor(getResources().getColor(R.color.snack_bar_action_text_color));
                        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setSingleLine();
                        snackbar.getView().findViewById(R.id.snackbar_action);
                        View view = snackbar.getView();

                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        int margin = (int) (getResources().getDisplayMetrics().density * 10);
                        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                            param.setMargins(margin, margin, margin, margin + bottomLayout.getLayoutParams().height);
                        } else {
                            param.setMargins(margin, margin, margin, margin);
                        }
                        view.setLayoutParams(param);
                        snackbar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 11:
                    // Code 11 always loads the returned date's cell and rebuilds both lists, with
                    // no match test.
                    selectedDate = data.getLongExtra("date", selectedDate);
                    currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                    setupDateList();
                    setupBottomList();
                    break;
                case 9:
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        // Copies the three test results as ints, each defaulting to 0, plus the
                        // last test input text.
                        currentCell.getNote().setOvulationTestResult(data.getIntExtra("ovulation_test", 0));
                        currentCell.getNote().setFertilityTest(data.getIntExtra("fertilityTest", 0));
                        currentCell.getNote().setPregnancyTest(data.getIntExtra("pregnancyTest", 0));
                        currentCell.getNote().setLastTestInput(data.getStringExtra("lastTestInput"));
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    break;
                case 10:
                    selectedDate = data.getLongExtra("date", selectedDate);
                    if (currentCell.getNote().getDate() == selectedDate) {
                        currentCell.getNote().setCervicalFluid(data.getStringExtra("cervicalFluid"));
                        // Cervical position, texture and cervix values go into the cm level 6, 7
                        // and 8 fields respectively.
                        currentCell.getNote().setCmLevel6(data.getIntExtra("cervicalPosition", 0));
                        currentCell.getNote().setCmLevel7(data.getIntExtra("cervicalTexture", 0));
                        currentCell.getNote().setCmLevel8(data.getIntExtra("cervix", 0));
                        currentCell.getNote().setLastCMInput(data.getStringExtra("lastCMInput"));
                        currentCell.getNote().setSymptoms(data.getStringExtra("symptom"));
                        dateAdapter.loadData();
                        dateAdapter.notifyDataSetChanged();
                        bottomAdapter.notifyDataSetChanged();
                    } else {
                        currentCell = AppSettings.DateUtils.getCell(this, AppSettings.backupRepository, selectedDate);
                        setupDateList();
                        setupBottomList();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through goBack and consumed, so the default back handling does
        // not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
