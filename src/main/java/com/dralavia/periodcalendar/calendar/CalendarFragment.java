/*
 * Displays one month of the calendar as a grid of day cells and, under it, a summary of what was
 * recorded for the chosen day. onCreateView binds the views, wires a swipe detector and the help
 * button, and labels the weekday header. onDateSelected then rebuilds the grid for the
 * first-of-month time it is given, from the inherited cells list and cellTypes map. Tapping a cell
 * stores the chosen day in the inherited selectedDay and monthIndex fields and calls showCellInfo,
 * which fills the record views and decides whether the ad strip shows. A horizontal fling moves
 * selectedTime by one month and passes the new time to updateSelectedDay and notifyDateChanged.
 */
package com.dralavia.periodcalendar.calendar;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pill.PillFormatter;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.VibratorHelper;
import com.dralavia.periodcalendar.view.CalendarCell;
import com.dralavia.periodcalendar.view.CalendarCellForDefault;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历Fragment
 */
public class CalendarFragment extends BaseCalendarFragment implements View.OnTouchListener {

    /**
     * Holds one horizontal LinearLayout per week row and is emptied and refilled by
     * onDateSelected; it also gets this fragment as touch listener, so swipes over the grid reach
     * the gesture detector.
     */
    LinearLayout calendarLayout;// 整体日历布局
    /**
     * Header columns from left to right; updateWeekLabels writes them starting from the configured
     * first weekday, so index 0 lines up with the first grid column that onDateSelected lays out.
     */
    TextView[] weekLabels = new TextView[7];// 星期布局
    /**
     * Created in setupGestures and fed by onTouch; only its fling callback acts, and every other
     * callback reports the event as not consumed.
     */
    GestureDetector gestureDetector;// 滑动手势
    /**
     * Physical pixel sizes read once in setupGestures; both are handed to every
     * CalendarCellForDefault, and their ratio decides whether the ad strip may appear.
     */
    int screenWidth;// 屏幕宽度
    int screenHeight;// 屏幕高度
    /**
     * Made visible together with noNoteLayout only when the shown day has nothing recorded;
     * tapping it calls clearPills with that day's cell.
     */
    FloatingActionButton addNoteButton;// 添加记录按钮
    RelativeLayout noNoteLayout;// 没有记录的布局

    /**
     * Visible whenever the shown day has records; tapping anywhere in it also leads to clearPills
     * for that day.
     */
    LinearLayout noteListLayout;// 笔记列表布局
    ScrollView noteScrollLayout;// 记录滚动布局
    LinearLayout noteTextLayout;// 笔记布局
    LinearLayout noteLayout;// 笔记
    LinearLayout medicineLayout;// 药物服用情况
    LinearLayout moodLayout;// 心情
    LinearLayout sympLayout;// 症状
    LinearLayout ovulationLayout;// 排卵试验
    LinearLayout fertilityLayout;// 易孕情况
    LinearLayout pregnancyLayout;// 是否怀孕
    LinearLayout pregnancyChangeLayout;// 怀孕概率
    LinearLayout tempLayout;// 体温
    LinearLayout weightLayout;// 体重
    LinearLayout moodListLayout;// 心情布局，包含表情图片和他的父布局
    /**
     * Emptied and refilled on each showCellInfo call with at most six 30dp mood icons whose images
     * come from leftStyles.
     */
    LinearLayout moodList;// 心情布局，只是一个表情图片的布局
    /**
     * Emptied and refilled on each showCellInfo call with at most six inflated symptom rows, each
     * holding an icon and stars for the recorded level.
     */
    LinearLayout sympList;// 症状布局
    TextView noteText;// 笔记
    TextView medicineText;// 药物服用情况
    TextView moodText;// 心情
    TextView sympText;// 症状
    /**
     * Used only while the shown day has no records; it then carries the fertile or ovulation
     * notice and the pregnancy chance line.
     */
    TextView ovulationText;// 排卵及怀孕概率提示，id用的ovulation_text
    TextView ovulationTest;// 排卵试验 结果
    TextView fertilityText;// 易孕情况 结果
    TextView pregnancyText;// 是否真的怀孕了 结果
    /**
     * Filled with HIGH, MEDIUM or LOW only in the has-records branch of showCellInfo; in the other
     * branch ovulationText carries the chance instead.
     */
    TextView pregnancyChange;// 是否可能怀孕 结果
    TextView weightText;// 体重
    TextView tempText;// 体温
    /**
     * Rewritten on every showCellInfo call with the shown day, formatted in the language chosen in
     * settings.
     */
    TextView newDate;// 日期
    ImageButton iconInfoButton;// 新手指南按钮
    /**
     * Can be null when the inflated layout has no ad_layout view, so showCellInfo checks it before
     * use.
     */
    LinearLayout adLayout;// 广告布局

    /**
     * Attaches an empty argument Bundle; nothing in this class reads fragment arguments.
     */
    public static CalendarFragment newInstance() {
        CalendarFragment mFragment = new CalendarFragment();
        Bundle mBundle = new Bundle();
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by the superclass is ignored; this method returns its own inflated
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // Inflated with a null root, so the layout_* attributes on the XML root are not turned
        // into layout params here.
        View layout = mInflater.inflate(R.layout.pro_frag_calendar, null);
        // The order matters: setupGestures attaches to calendarLayout, and setupListeners uses
        // iconInfoButton and weekLabels, all of which bindViews must assign first.
        bindViews(layout);
        setupGestures();
        setupListeners();
        return layout;
    }

    /**
     * 绑定布局中的控件
     */
    private void bindViews(View layout) {
        calendarLayout = (LinearLayout) layout.findViewById(R.id.calendar_layout);
        noteListLayout = (LinearLayout) layout.findViewById(R.id.note_list_layout);
        noteTextLayout = (LinearLayout) layout.findViewById(R.id.note_text_layout);
        noteScrollLayout = (ScrollView) layout.findViewById(R.id.note_scroll_layout);
        noteLayout = (LinearLayout) layout.findViewById(R.id.note_layout);
        noteText = (TextView) layout.findViewById(R.id.note_text);
        medicineLayout = (LinearLayout) layout.findViewById(R.id.medicine_layout);
        medicineText = (TextView) layout.findViewById(R.id.medicine_text);
        moodLayout = (LinearLayout) layout.findViewById(R.id.mood_layout);
        moodText = (TextView) layout.findViewById(R.id.mood_text);
        sympLayout = (LinearLayout) layout.findViewById(R.id.symp_layout);
        sympText = (TextView) layout.findViewById(R.id.symp_text);
        ovulationLayout = (LinearLayout) layout.findViewById(R.id.ovulation_layout);
        ovulationTest = (TextView) layout.findViewById(R.id.ovulation_test);
        fertilityLayout = (LinearLayout) layout.findViewById(R.id.fertility_layout);
        fertilityText = (TextView) layout.findViewById(R.id.fertility_text);
        pregnancyLayout = (LinearLayout) layout.findViewById(R.id.pregnancy_layout);
        pregnancyText = (TextView) layout.findViewById(R.id.pregnancy_text);
        pregnancyChangeLayout = (LinearLayout) layout.findViewById(R.id.pregnancy_change_layout);
        pregnancyChange = (TextView) layout.findViewById(R.id.pregnancy_change);
        weightLayout = (LinearLayout) layout.findViewById(R.id.weight_layout);
        weightText = (TextView) layout.findViewById(R.id.weight_text);
        tempLayout = (LinearLayout) layout.findViewById(R.id.temp_layout);
        tempText = (TextView) layout.findViewById(R.id.temp_text);
        moodListLayout = (LinearLayout) layout.findViewById(R.id.mood_list_layout);
        moodList = (LinearLayout) layout.findViewById(R.id.mood_list);
        // The resource id is spelled sypm_list while the field is named sympList; searches for one
        // will not find the other.
        sympList = (LinearLayout) layout.findViewById(R.id.sypm_list);
        iconInfoButton = (ImageButton) layout.findViewById(R.id.bt_icon_info);
        // Seven header cells in column order; updateWeekLabels sets their text by index.
        weekLabels[0] = (TextView) layout.findViewById(R.id.first_of_week);
        weekLabels[1] = (TextView) layout.findViewById(R.id.second_of_week);
        weekLabels[2] = (TextView) layout.findViewById(R.id.third_of_week);
        weekLabels[3] = (TextView) layout.findViewById(R.id.fourth_of_week);
        weekLabels[4] = (TextView) layout.findViewById(R.id.fifth_of_week);
        weekLabels[5] = (TextView) layout.findViewById(R.id.sixth_of_week);
        weekLabels[6] = (TextView) layout.findViewById(R.id.seventh_of_week);
        newDate = (TextView) layout.findViewById(R.id.new_date);
        noNoteLayout = (RelativeLayout) layout.findViewById(R.id.no_note_layout);
        ovulationText = (TextView) layout.findViewById(R.id.ovulation_text);
        addNoteButton = (FloatingActionButton) layout.findViewById(R.id.btn_add_note);
        adLayout = (LinearLayout) layout.findViewById(R.id.ad_layout);
    }

    /**
     * 设置左右滑动的效果
     */
    private void setupGestures() {
        // get screen scales
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // The listener returns false from onDown and the other non-fling callbacks, so the
        // detector consumes nothing until a fling qualifies; click and long-click handling on the
        // cells still works.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only the horizontal distance between the down and up points decides, while
                // velocity and vertical travel are ignored. Example: down at x=500 and up at x=380
                // gives 120 >= 100, a left swipe, so selectedTime moves to the next month; a 60 px
                // move changes nothing. The new time goes to both updateSelectedDay and
                // notifyDateChanged, and returning true marks the fling as consumed.
                if (e1.getX() - e2.getX() >= 100) {
                    // Swipe left
                    selectedTime = AppSettings.DateUtils.nextMonth(selectedTime);
                    updateSelectedDay(selectedTime);
                    notifyDateChanged(selectedTime);
                    return true;
                } else if (e2.getX() - e1.getX() >= 100) {
                    // Swipe right
                    selectedTime = AppSettings.DateUtils.prevMonth(selectedTime);
                    updateSelectedDay(selectedTime);
                    notifyDateChanged(selectedTime);
                    return true;
                }
                // Moves shorter than 100 px in either direction are reported as not consumed.
                return false;
            }
        });
        // Making the grid clickable keeps it receiving the full gesture stream, including the up
        // event that ends a fling, even where no day cell lies under the finger.
        calendarLayout.setClickable(true);
        calendarLayout.setFocusable(true);
        calendarLayout.setOnTouchListener(this);
    }

    /**
     * 为按钮设置监听事件
     */
    private void setupListeners() {
        // The help flag is written only the first time; later taps skip the write but still
        // refresh the animation and call notifyDataReset.
        iconInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!AppSettings.getPreferences(getActivity()).getBoolean("has_click_help", false)) {
                    // commit stores the flag synchronously, before updateHelpAnimation reads it
                    // back on the next line.
                    AppSettings.getPreferences(getContext()).edit().putBoolean("has_click_help", true).commit();
                }
                updateHelpAnimation();
                notifyDataReset();
            }
        });
        // Run once at creation, so the breathing animation starts for anyone who has never tapped
        // help, and the header follows the week-start setting.
        updateHelpAnimation();
        updateWeekLabels();
    }

    /**
     * 更新提示的动画
     */
    private void updateHelpAnimation() {
        // With the flag set, the animation is cleared; otherwise R.anim.breath is loaded and
        // started on the help button. This is the only place that starts it.
        if (AppSettings.getPreferences(getActivity()).getBoolean("has_click_help", false)) {
            iconInfoButton.setAnimation(null);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.breath);
            iconInfoButton.startAnimation(anim);
        }
    }

    /**
     * 根据设置更新星期的排列 从第一天开始排列
     */
    private void updateWeekLabels() {
        // Handles only week starts 0 (Sunday), 1 (Monday) and 6 (Saturday), the same DAY_OF_WEEK
        // minus one numbering that onDateSelected uses; any other value leaves the header texts as
        // they were.
        int weekStart = AppSettings.getWeekStart(getActivity());
        switch (weekStart) {
            case 0:
                weekLabels[0].setText(getString(R.string.sunday));
                weekLabels[1].setText(getString(R.string.monday));
                weekLabels[2].setText(getString(R.string.tuesday));
                weekLabels[3].setText(getString(R.string.wednesday));
                weekLabels[4].setText(getString(R.string.thursday));
                weekLabels[5].setText(getString(R.string.friday));
                weekLabels[6].setText(getString(R.string.saturday));
                break;
            case 1:
                weekLabels[0].setText(getString(R.string.monday));
                weekLabels[1].setText(getString(R.string.tuesday));
                weekLabels[2].setText(getString(R.string.wednesday));
                weekLabels[3].setText(getString(R.string.thursday));
                weekLabels[4].setText(getString(R.string.friday));
                weekLabels[5].setText(getString(R.string.saturday));
                weekLabels[6].setText(getString(R.string.sunday));
                break;
            case 6:
                weekLabels[0].setText(getString(R.string.saturday));
                weekLabels[1].setText(getString(R.string.sunday));
                weekLabels[2].setText(getString(R.string.monday));
                weekLabels[3].setText(getString(R.string.tuesday));
                weekLabels[4].setText(getString(R.string.wednesday));
                weekLabels[5].setText(getString(R.string.thursday));
                weekLabels[6].setText(getString(R.string.friday));
                break;
        }
    }

    /**
     * Rebuilds the month grid for the given time, which is expected to be the first day of a
     * month. A different day, or a cells list whose size differs from the month length, is
     * reported to analytics and the crash logger, but the grid is still built. cells must hold at
     * least daysInMonth entries, with day d at index d - 1.
     */
    @Override
    public void onDateSelected(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // 从周几开始显示
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Month length comes from the year and the zero-based Calendar month of the given time.
        int daysInMonth = AppSettings.DateUtils.getDaysInMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

        // These reports do not stop the build; each carries the cell count, month length, raw time
        // and month, so a bad call can be traced.
        if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "日历错误", "不是1号", calendar.get(Calendar.DAY_OF_MONTH) + "", null);
            String message = "不是1号\n" + cells.size() + "/" + daysInMonth + "/" + time + "/" + calendar.get(Calendar.MONTH);
            CrashLogger.getInstance().sendReport(getActivity(), message, false);
        } else if (cells.size() != daysInMonth) {
            // 记录日历出错
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "日历错误", "月份天数不对", cells.size() + "/" + daysInMonth + "/" + time + "/" + calendar.get(Calendar.MONTH), null);
            String message = "月份天数不对\n" + cells.size() + "/" + daysInMonth + "/" + time + "/" + calendar.get(Calendar.MONTH);
            CrashLogger.getInstance().sendReport(getActivity(), message, false);
        }
        // 需要显示的格数：月初前的空格加上当月天数
        int totalDays;

        // Leading blanks are how far the month's first weekday lies after the configured week
        // start, wrapping around the week. Example: the month begins on Sunday (firstDay 0) with
        // weekStart 1, giving 7 - 1 + 0 = 6 blanks, so a 31-day month needs 37 grid cells.
        int weekStart = AppSettings.getWeekStart(getActivity());
        if (firstDay < weekStart) {
            totalDays = 7 - weekStart + firstDay + daysInMonth;
        } else {
            // Example: the month begins on Wednesday (firstDay 3) with weekStart 0, giving 3
            // blanks, so a 30-day month needs 33 grid cells.
            totalDays = firstDay - weekStart + daysInMonth;
        }
        // Rows are the ceiling of totalDays / 7: 37 cells give five full weeks plus 2, so 6 rows,
        // while 35 cells give exactly 5.
        int actualRows;
        // 计算日历行数
        if (totalDays % 7 == 0) {
            actualRows = totalDays / 7;
        } else {
            actualRows = totalDays / 7 + 1;
        }

        // Old rows are removed first, so each call fully replaces the grid and every cell view is
        // newly created.
        calendarLayout.removeAllViews();
        for (int row = 0; row < actualRows; row++) {
            LinearLayout rowTmp = new LinearLayout(getActivity());
            rowTmp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowTmp.setOrientation(LinearLayout.HORIZONTAL);
            for (int coloum = 0; coloum < 7; coloum++) {
                // i is the grid position, and thisday subtracts the same blank count as above. It
                // is 1 at the first cell after the blanks, zero or negative before it, and above
                // daysInMonth after the last day. With 6 blanks, i = 6 gives day 1 and i = 0 gives
                // day -5.
                int i = row * 7 + coloum;
                int thisday;
                if (firstDay < weekStart) {
                    thisday = i + 1 - firstDay - (7 - weekStart);
                } else {
                    thisday = i + 1 - firstDay + weekStart;
                }
                // Blank positions keep luCell2 null, but a cell view is still added so every row
                // has seven columns.
                Cell luCell2 = null;
                if (thisday > 0 && thisday <= daysInMonth) {
                    luCell2 = cells.get(thisday - 1);
                }
                CalendarCell myCell;
                myCell = new CalendarCellForDefault(getActivity(), luCell2, screenWidth, screenHeight);
                // Only real days get an id, a tag and listeners. The id equals the day number, so
                // calendarLayout.findViewById(selectedDay) can later find the previously selected
                // cell.
                if (thisday > 0 && thisday <= daysInMonth) {
                    myCell.setId(thisday);
                    myCell.setTag(luCell2);
                    // Day cells also forward touches to onTouch, so a swipe that starts on a cell
                    // still reaches the gesture detector.
                    myCell.setOnTouchListener(this);
                    myCell.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Tapping the day that is already selected does not reselect it; the
                            // cell's data goes to onCellClick instead.
                            if (selectedDay == v.getId()) {
                                onCellClick((Cell) v.getTag());
                                return;
                            }
                            // 取消之前选中的格子
                            View oldView = calendarLayout.findViewById(selectedDay);
                            // Null when no cell in the current grid has that id, for example
                            // before any day has been selected.
                            if (oldView != null) {
                                CalendarCell oldCell = (CalendarCell) oldView;
                                oldCell.setCellSelected(false);
                            }
                            CalendarCell cell = (CalendarCell) v;
                            cell.setCellSelected(true);
                            selectedDay = v.getId();// 选中的日子
                            // The chosen date is selectedTime's year and month plus the tapped
                            // day. monthIndex has to be set before showCellInfo, because that
                            // method builds the date header from it.
                            Calendar tempCalendar = Calendar.getInstance();
                            tempCalendar.setTimeInMillis(selectedTime);
                            // 日历表格的idx
                            monthIndex = AppSettings.DateUtils.toMillis(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), selectedDay);
                            showCellInfo(((Cell) v.getTag()));
                            // 现在在日历显示的月份，选择的日子
                            if (monthIndex != lastTime) {
                                // true when the chosen date differs from lastTime, which holds
                                // today's date once today's cell has been built.
                                notifyRefresh(true);
                            } else {
                                notifyRefresh(false);
                            }

                        }
                    });

                    // A long press first vibrates, then does the same selection work as a tap.
                    // Unlike a tap, it always finishes with onCellClick, even for a day that was
                    // not selected before.
                    myCell.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            VibratorHelper.getInstance().vibrate(getActivity());
                            View oldView = calendarLayout.findViewById(selectedDay);
                            if (oldView != null) {
                                CalendarCell oldCell = (CalendarCell) oldView;
                                oldCell.setCellSelected(false);
                            }
                            CalendarCell cell = (CalendarCell) v;
                            cell.setCellSelected(true);
                            selectedDay = v.getId();// 选中的日子
                            Calendar tempCalendar = Calendar.getInstance();
                            tempCalendar.setTimeInMillis(selectedTime);
                            // 日历表格的idx
                            monthIndex = AppSettings.DateUtils.toMillis(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH), selectedDay);
                            showCellInfo(((Cell) v.getTag()));
                            // 现在在日历显示的月份，选择的日子
                            if (monthIndex != lastTime) {
                                notifyRefresh(true);
                            } else {
                                notifyRefresh(false);
                            }
                            // Runs after showCellInfo and notifyRefresh, so the details panel
                            // already shows the long-pressed day.
                            onCellClick(((Cell) v.getTag()));
                            return true;
                        }
                    });
                    // Days present in cellTypes get their value through setMenseNum; other days
                    // keep the cell's default.
                    if (cellTypes.containsKey(thisday)) {
                        myCell.setMenseNum(cellTypes.get(thisday));
                    }
                }
                rowTmp.addView(myCell);

                // Restores a selection across the rebuild: the matching cell is highlighted,
                // monthIndex is recomputed, and the details panel is refilled. For a blank
                // position luCell2 is null, and showCellInfo returns early.
                if (selectedDay == thisday) {
                    myCell.setCellSelected(true);
                    Calendar tempCalendar = Calendar.getInstance();
                    tempCalendar.setTimeInMillis(selectedTime);
                    monthIndex = AppSettings.DateUtils.toMillis(tempCalendar.get(Calendar.YEAR),
                            tempCalendar.get(Calendar.MONTH), selectedDay);
                    showCellInfo(luCell2);
                }
                // Today is found by comparing the displayed month, which calendar still holds
                // here, with the current year, month and day.
                Calendar tempCalendar = Calendar.getInstance();
                int currentYear = tempCalendar.get(Calendar.YEAR);
                int currentMonth = tempCalendar.get(Calendar.MONTH);
                int currentDay = tempCalendar.get(Calendar.DAY_OF_MONTH);
                if (calendar.get(Calendar.YEAR) == currentYear && calendar.get(Calendar.MONTH) == currentMonth
                        && thisday == currentDay) {
                    // Today's cell becomes selectedCell, and lastTime gets the millis for
                    // selectedTime's year and month combined with today's day number.
                    myCell.setToday(true);// 今天
                    selectedCell = luCell2;
                    tempCalendar = Calendar.getInstance();
                    tempCalendar.setTimeInMillis(selectedTime);

                    lastTime = AppSettings.DateUtils.toMillis(
                            tempCalendar.get(Calendar.YEAR),
                            tempCalendar.get(Calendar.MONTH),
                            thisday);
                }
                // When today's cell is also the selected day, notifyRefresh(false) is sent, the
                // same value a tap on today would send.
                if (myCell.isToday() && selectedDay == currentDay) {
                    notifyRefresh(false);
                }
                // Color 0 is fully transparent and replaces whatever background the cell view had.
                myCell.setBackgroundColor(0);
            }
            calendarLayout.addView(rowTmp);
        }
        // When no day has been selected, the panel falls back to lastTime and selectedCell, which
        // are set from today's cell. If selectedCell is null, showCellInfo changes nothing.
        if (selectedDay == Integer.MIN_VALUE) {
            monthIndex = lastTime;
            showCellInfo(selectedCell);
        }
    }

    /**
     * 显示选中天的记录
     *
     * @param cell 当前天的信息
     */
    private void showCellInfo(final Cell cell) {
        // Fills the lower panel for one day in two passes: first the icon strips for temperature,
        // weight, moods and symptoms, then the text list, empty state, pregnancy-chance line and
        // ad strip. Listeners are reattached on each call, so they act on this cell.
        final FragmentActivity context = getActivity();

        // 是否显示广告
        boolean flagAdRight = false;
        // The locale comes from the language index in settings and is used for the pill summary
        // and the date header.
        Locale locale = LanguageUtils.getLocaleByIndex(AppSettings.getLanguageIndex(context));
        // cell为空时直接返回
        if (cell == null) {
            // A null cell leaves every view as the previous call left it.
            return;
        }
        int tempIndex = AppSettings.getTempUnitIndex(context);// 温度 0:C,1:F
        int weightIndex = AppSettings.getWeightUnit(context);// 体重 0:lb,1:kg

        // 分别对应是否有记录，是否有药丸信息，是否有表情信息，是否有症状信息，是否有排卵信息，易孕情况，是否怀孕
        boolean hasNote, hasPills, hasMoods, hasSymptom, hasOvulation, hasFertility, hasPregnancy;
        NoteCompat tmpNote = cell.getNote();

        // Reset here, then set to true by any recorded item below: temperature, weight, moods,
        // symptoms, intimacy, or a non-empty record list.
        hasActivePill = false;


        // 顶部温度布局
        if (tmpNote.getTemperature() != 0.0f) {
            // A temperature of exactly 0 counts as not recorded. In mode 0 the stored value is
            // shown rounded to two places; otherwise it is converted as value * 9 / 5 + 32,
            // dividing at five decimals before rounding half up to two. Example: 36.5 gives 65.7 +
            // 32 = 97.7.
            tempLayout.setVisibility(View.VISIBLE);
            BigDecimal b = new BigDecimal(cell.getNote().getTemperature());
            double temp;
            if (tempIndex == 0) {// 0:C,1:F
                temp = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            } else {
                temp = (b.multiply(new BigDecimal(9)).divide(new BigDecimal(5), 5, BigDecimal.ROUND_HALF_UP).add(new BigDecimal(32))).
                        setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            // The unit suffix is read from R.array.temperature_unit at the setting's index, so
            // that array's order must follow the 0 and 1 setting values.
            String tempUnit[] = getResources().getStringArray(R.array.temperature_unit);
            String tempValue = temp + tempUnit[tempIndex];
            tempText.setText(tempValue);
            hasActivePill = true;
        } else {
            tempLayout.setVisibility(View.GONE);
        }

        // 顶部体重布局
        if (tmpNote.getWeight() != 0.0f) {
            // In lb mode the stored weight is shown rounded to two places. Otherwise it is
            // multiplied by 0.45359237 and rounded half up, so 150 becomes 68.04 kg.
            weightLayout.setVisibility(View.VISIBLE);
            double weight;
            if (weightIndex != 0) { // 0:lb,1:kg
                BigDecimal b = new BigDecimal(cell.getNote().getWeight());
                weight = b.multiply(new BigDecimal(0.45359237)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                weightText.setText(weight + getString(R.string.kg));
            } else {
                BigDecimal b = new BigDecimal(cell.getNote().getWeight());
                weight = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                weightText.setText(weight + getString(R.string.lb));
            }
            hasActivePill = true;
        } else {
            weightLayout.setVisibility(View.GONE);
        }

        // 表情的布局
        moodList.removeAllViews();
        // Moods are a comma-separated list of ids that may start with '#'. A lone '#' becomes
        // empty, and '#2,5' becomes '2,5'.
        String moodStr = "" + tmpNote.getMoods();
        if (moodStr.startsWith("#")) {
            if (moodStr.length() > 1) {
                moodStr = moodStr.substring(1);
            } else {
                moodStr = "";
            }
        }
        if (!moodStr.equals("")) {
            moodListLayout.setVisibility(View.VISIBLE);
            // Only the first six ids become icons; when a seventh token exists, the loop stops and
            // the remaining ids are not drawn.
            StringTokenizer st = new StringTokenizer(moodStr, ",");
            int flag = 0;
            while (st.hasMoreElements()) {
                flag++;
                if (flag > 6) {
                    flagAdRight = false;
                    break;
                }
                // Each id is a key into leftStyles, whose map gives the icon resource under 'img'.
                // Icons are 30dp square, for example 90 px at density 3.0.
                int moodId = Integer.valueOf("" + st.nextElement());
                HashMap<String, Integer> hMap = leftStyles.get(moodId);
                ImageView img = new ImageView(context);
                int imgSize = (int) (AppSettings.getDensity(getActivity()) * 30);
                ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(imgSize, imgSize);
                img.setLayoutParams(param);
                img.setBackgroundResource(hMap.get("img"));
                moodList.addView(img);
            }
            hasActivePill = true;
        } else {
            moodListLayout.setVisibility(View.GONE);
            // flagAdRight becomes true only here, when no mood icons are drawn. Symptom rows, the
            // record list or any record later set it back to false.
            flagAdRight = true;
        }

        // 症状的布局
        sympList.removeAllViews();
        // Symptoms are '#'-separated 'id:level' pairs, split at the last colon. Example:
        // '3:2#24:4' gives {3=2, 24=4}. A repeated id keeps its last level.
        String sympStr = "" + tmpNote.getSymptoms();
        if (!sympStr.equals("")) {
            // 解析症状编号及其程度
            HashMap<Integer, Integer> hMap2 = new HashMap<>();
            StringTokenizer st = new StringTokenizer(sympStr, "#");
            while (st.hasMoreElements()) {
                String tmp = st.nextElement().toString();
                int id = Integer.valueOf(tmp.substring(0, tmp.lastIndexOf(":")));
                int l = Integer.valueOf(tmp.substring(tmp.lastIndexOf(":") + 1));
                hMap2.put(id, l);
            }
            int idx = 0;// 症状条目计数
            if (hMap2.containsKey(24)) {
                // 编号24的症状排在最前
                idx++;
                int l = hMap2.get(24);
                HashMap<String, Integer> hashMap2 = rightStyles.get(24);
                // The local sympLayout is the inflated row and shadows the field of the same name
                // only inside this block.
                LinearLayout sympLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.calendar_info_list_sypm, null);
                ImageView img = (ImageView) sympLayout.findViewById(R.id.sypm_img);
                img.setBackgroundResource(hashMap2.get("img"));
                ImageView img2 = (ImageView) sympLayout.findViewById(R.id.star_2);
                ImageView img3 = (ImageView) sympLayout.findViewById(R.id.star_3);
                ImageView img4 = (ImageView) sympLayout.findViewById(R.id.star_4);
                // Level 1 hides stars 2 to 4, level 2 hides stars 3 and 4, and level 3 hides only
                // star 4; any other level leaves every star visible.
                switch (l) {
                    case 1:
                        img2.setVisibility(View.GONE);
                        img3.setVisibility(View.GONE);
                        img4.setVisibility(View.GONE);
                        break;
                    case 2:
                        img3.setVisibility(View.GONE);
                        img4.setVisibility(View.GONE);
                        break;
                    case 3:
                        img4.setVisibility(View.GONE);
                        break;
                }
                sympList.addView(sympLayout);
            }
            // HashMap key order decides which other symptoms fill the remaining slots, up to six
            // rows in total counting the row for id 24. With id 24 present, at most five more fit.
            for (int id : hMap2.keySet()) {
                if (idx >= 6) {
                    break;
                }
                // These flags are set before the id 24 skip, so a map holding only id 24 still
                // marks the day as having content and rules out the ad.
                hasActivePill = true;
                flagAdRight = false;
                if (id == 24) {
                    continue;
                }
                idx++;
                int l = hMap2.get(id);
                HashMap<String, Integer> hashMap2 = rightStyles.get(id);
                LinearLayout sympLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.calendar_info_list_sypm, null);
                ImageView img = (ImageView) sympLayout.findViewById(R.id.sypm_img);
                img.setBackgroundResource(hashMap2.get("img"));
                ImageView img2 = (ImageView) sympLayout.findViewById(R.id.star_2);
                ImageView img3 = (ImageView) sympLayout.findViewById(R.id.star_3);
                ImageView img4 = (ImageView) sympLayout.findViewById(R.id.star_4);
                switch (l) {
                    case 1:
                        img2.setVisibility(View.GONE);
                        img3.setVisibility(View.GONE);
                        img4.setVisibility(View.GONE);
                        break;
                    case 2:
                        img3.setVisibility(View.GONE);
                        img4.setVisibility(View.GONE);
                        break;
                    case 3:
                        img4.setVisibility(View.GONE);
                        break;
                }
                sympList.addView(sympLayout);
            }
        }


        // These flags drive the empty state. Weight, temperature and intimacy are not among them,
        // so a day with only those still shows noNoteLayout here; the hasRecords check further
        // down revisits that.
        hasNote = (tmpNote.getNote() != null && !tmpNote.getNote().equals(""));
        hasPills = (tmpNote.getPills() != null && !tmpNote.getPills().equals(""));
        hasMoods = (tmpNote.getMoods() != null && !tmpNote.getMoods().equals(""));
        hasSymptom = (tmpNote.getSymptoms() != null && !tmpNote.getSymptoms().equals(""));
        hasOvulation = (tmpNote.getOvulationTestResult() != 0);
        hasFertility = (tmpNote.getFertilityTest() != 0);
        hasPregnancy = (tmpNote.getPregnancyTest() != 0);

        // 计划服用的药物信息
        if (pills == null) {
            // Pills are loaded only while the inherited pills field is null, and then reused on
            // later calls.
            pills = AppSettings.PillDao.getPills(context, AppSettings.getUserId(context));
        }
        // The activity is cast to BaseActivity, so this fragment has to be hosted by one.
        String pillInfoStr = PillFormatter.format((BaseActivity) context, pills, cell.getNote(), locale);

        boolean hasPillInfo;
        hasPillInfo = (pillInfoStr != null && !pillInfoStr.equals(""));
        // A moods string that is only '#' counts as no moods, which matches the icon strip above.
        hasMoods = (hasMoods && !(tmpNote.getMoods().startsWith("#") && tmpNote.getMoods().length() <= 1));

        if (tmpNote.isIntimate()) {
            hasActivePill = true;
        }

        //没有记录则显示无记录状态
        if (!(hasNote || hasPills || hasMoods || hasSymptom || hasOvulation || hasFertility || hasPregnancy)) {
            // Empty state: the placeholder and the add button replace the record list. The click
            // on noteTextLayout is attached only in this branch.
            noNoteLayout.setVisibility(View.VISIBLE);
            addNoteButton.setVisibility(View.VISIBLE);
            noteScrollLayout.setVisibility(View.GONE);
            noteListLayout.setVisibility(View.GONE);

            // 设置点击没有记录
            noteTextLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    clearPills(cell);
                }
            });
        } else { //有记录则显示有记录的状态
            hasActivePill = true;
            noNoteLayout.setVisibility(View.GONE);
            addNoteButton.setVisibility(View.GONE);
            noteScrollLayout.setVisibility(View.VISIBLE);
            noteListLayout.setVisibility(View.VISIBLE);

            //排卵试验
            if (hasOvulation) {
                ovulationLayout.setVisibility(View.VISIBLE);
                // A test result is read by its sign: above 0 shows the positive string, below 0
                // the negative one, and 0 hides the row. Fertility and pregnancy tests below
                // follow the same rule.
                if (tmpNote.getOvulationTestResult() > 0) {
                    ovulationTest.setText(getResources().getString(R.string.result_position));
                } else {
                    ovulationTest.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                ovulationLayout.setVisibility(View.GONE);
            }
            //易孕情况
            if (hasFertility) {
                fertilityLayout.setVisibility(View.VISIBLE);
                if (tmpNote.getFertilityTest() > 0) {
                    fertilityText.setText(getResources().getString(R.string.result_position));
                } else {
                    fertilityText.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                fertilityLayout.setVisibility(View.GONE);
            }
            //怀孕测试
            if (hasPregnancy) {
                pregnancyLayout.setVisibility(View.VISIBLE);
                if (tmpNote.getPregnancyTest() > 0) {
                    pregnancyText.setText(getResources().getString(R.string.result_position));
                } else {
                    pregnancyText.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                pregnancyLayout.setVisibility(View.GONE);
            }

            // 笔记
            if (hasNote) {
                noteLayout.setVisibility(View.VISIBLE);
                noteText.setText(tmpNote.getNote());
            } else {
                noteLayout.setVisibility(View.GONE);
            }
            // 服药 药物情况
            if (hasPills || hasPillInfo) {
                medicineLayout.setVisibility(View.VISIBLE);

                //拼接记录药物情况和计划服用情况
                String noteText = tmpNote.getPills().replace(",", ",  ").trim();
                if (!noteText.equals("")) {
                    noteText = noteText.substring(0, noteText.length() - 1);
                }
                if (!pillInfoStr.equals("")) {
                    pillInfoStr = pillInfoStr.substring(0, pillInfoStr.length() - 1);
                }

                //根据各种情况拼接记录
                if (pillInfoStr.equals("") || noteText.equals("")) {
                    // If either part is empty, only the other is shown. With both, the recorded
                    // pills come first, then a blank line, then the planned pills.
                    if (pillInfoStr.equals("")) {
                        medicineText.setText(noteText);
                    } else {
                        medicineText.setText(pillInfoStr);
                    }
                } else {
                    medicineText.setText(noteText + "\n\n" + pillInfoStr);
                }

            } else {
                medicineLayout.setVisibility(View.GONE);
            }

            // 表情 记录的表情 mood_layout
            if (hasMoods) {
                String recordedMoods = tmpNote.getMoods();
                if (recordedMoods.startsWith("#")) {
                    if (recordedMoods.length() > 1) {
                        recordedMoods = recordedMoods.substring(1);
                    } else {
                        recordedMoods = "";
                    }
                }
                StringTokenizer moodTokens = new StringTokenizer(recordedMoods, ",");
                StringBuffer moodBuffer = new StringBuffer();
                int moodId;
                boolean hasDefine = true;
                // An empty rename JSON means default names from leftStyles. Otherwise each id is
                // looked up in mood_rename_list: the first object with that id as a key wins, and
                // unmatched ids fall back to the default name.
                String rename = AppSettings.getMoodRenameJson(context);
                if (rename.equals("")) {
                    while (moodTokens.hasMoreElements()) {
                        moodId = Integer.valueOf("" + moodTokens.nextElement());
                        HashMap<String, Integer> hashMap = leftStyles.get(moodId);
                        moodBuffer.append(getResources().getString(hashMap.get("name")));
                        moodBuffer.append(",  ");
                    }
                } else {
                    /**
                     * 心情重命名 { "mood_rename_list": [ { "0":"开心" }, { "1":
                     * "伤心" }, { "2": "生气" } ] }
                     */
                    try {

                        JSONObject object = new JSONObject(rename);
                        JSONArray array = object.getJSONArray("mood_rename_list");

                        while (moodTokens.hasMoreElements()) {
                            String moodKey = "" + moodTokens.nextElement();
                            hasDefine = false;
                            for (int j = 0; j < array.length(); j++) {
                                object = array.getJSONObject(j);
                                if (object.has(moodKey)) {
                                    moodBuffer.append(object.get(moodKey).toString());
                                    moodBuffer.append(",  ");
                                    hasDefine = true;
                                    break;
                                }
                            }
                            if (!hasDefine) {
                                HashMap<String, Integer> hashMap = leftStyles.get(Integer.valueOf(moodKey));
                                moodBuffer.append(getResources().getString(hashMap.get("name")));
                                moodBuffer.append(",  ");
                            }
                        }

                    } catch (JSONException e1) {
                        // On a JSON error, the names gathered so far are kept and the rest are
                        // skipped.
                        e1.printStackTrace();
                    }
                }


                // Names are joined with ',  ', so trimming and dropping the last character removes
                // the final comma: 'Happy,  Sad,  ' becomes 'Happy,  Sad'.
                String rawNoteText = moodBuffer.toString().trim();
                moodLayout.setVisibility(View.VISIBLE);
                moodText.setText(rawNoteText.substring(0, rawNoteText.length() - 1));
            } else {
                moodLayout.setVisibility(View.GONE);
            }

            // 症状 记录的症状
            if (hasSymptom) {
                // Each 'id:level' pair goes into the buffer for its level, 1 to 4. Pairs with any
                // other level, and in the default path ids missing from rightStyles, are left out.
                String symptomStr = tmpNote.getSymptoms();
                StringTokenizer st = new StringTokenizer(symptomStr, "#");
                StringBuffer s1 = new StringBuffer();
                StringBuffer s2 = new StringBuffer();
                StringBuffer s3 = new StringBuffer();
                StringBuffer s4 = new StringBuffer();
                /**
                 * 症状重命名 { "symp_rename_list": [ { "0":"头疼" }, { "24": "月经1"
                 * }, { "25": "月经2" } ] }
                 */
                String rename = AppSettings.getSympRenameJson(context);
                boolean hasDefine = true;
                if (rename.equals("")) {
                    while (st.hasMoreElements()) {
                        String tmp = "" + st.nextElement();
                        int type = Integer.valueOf(tmp.substring(0, tmp.lastIndexOf(":")));
                        int level = Integer.valueOf(tmp.substring(tmp.lastIndexOf(":") + 1));
                        HashMap<String, Integer> hashMap2 = rightStyles.get(type);
                        if (hashMap2 != null) {
                            switch (level) {
                                case 1:
                                    s1.append(getResources().getString(hashMap2.get("name")));
                                    s1.append(",  ");
                                    break;
                                case 2:
                                    s2.append(getResources().getString(hashMap2.get("name")));
                                    s2.append(",  ");
                                    break;
                                case 3:
                                    s3.append(getResources().getString(hashMap2.get("name")));
                                    s3.append(",  ");
                                    break;
                                case 4:
                                    s4.append(getResources().getString(hashMap2.get("name")));
                                    s4.append(",  ");
                                    break;
                            }
                        }
                    }
                } else {
                    int type = 0;
                    try {

                        // Renamed names come from symp_rename_list, where the first object holding
                        // the id as a key wins; ids without a rename use the default name from
                        // rightStyles when it has one.
                        JSONObject object = new JSONObject(rename);
                        JSONArray array = object.getJSONArray("symp_rename_list");
                        while (st.hasMoreElements()) {
                            String tmp = "" + st.nextElement();
                            type = Integer.valueOf(tmp.substring(0, tmp.lastIndexOf(":")));
                            int level = Integer.valueOf(tmp.substring(tmp.lastIndexOf(":") + 1));
                            hasDefine = false;
                            for (int j = 0; j < array.length(); j++) {
                                object = array.getJSONObject(j);
                                if (object.has(type + "")) {
                                    switch (level) {
                                        case 1:
                                            s1.append(object.get(type + "").toString());
                                            s1.append(",  ");
                                            break;
                                        case 2:
                                            s2.append(object.get(type + "").toString());
                                            s2.append(",  ");
                                            break;
                                        case 3:
                                            s3.append(object.get(type + "").toString());
                                            s3.append(",  ");
                                            break;
                                        case 4:
                                            s4.append(object.get(type + "").toString());
                                            s4.append(",  ");
                                            break;
                                    }
                                    hasDefine = true;
                                    break;
                                }
                            }
                            if (!hasDefine) {
                                HashMap<String, Integer> hashMap2 = rightStyles.get(type);
                                if (hashMap2 != null) {
                                    switch (level) {
                                        case 1:
                                            s1.append(getResources().getString(hashMap2.get("name")));
                                            s1.append(",  ");
                                            break;
                                        case 2:
                                            s2.append(getResources().getString(hashMap2.get("name")));
                                            s2.append(",  ");
                                            break;
                                        case 3:
                                            s3.append(getResources().getString(hashMap2.get("name")));
                                            s3.append(",  ");
                                            break;
                                        case 4:
                                            s4.append(getResources().getString(hashMap2.get("name")));
                                            s4.append(",  ");
                                            break;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Groups are printed from the highest level down, each under a line of as many '+'
                // signs as its level, and each group loses its trailing comma. Example: {3=2, 5=4}
                // with names A and B gives '++++\nB\n++\nA'.
                StringBuffer result = new StringBuffer();

                String thisLevelMood = s4.toString().trim();
                if (thisLevelMood.length() > 0) {
                    result.append("++++").append("\n");
                    result.append(thisLevelMood.substring(0, thisLevelMood.length() - 1)).append("\n");
                }
                thisLevelMood = s3.toString().trim();
                if (thisLevelMood.length() > 0) {
                    result.append("+++").append("\n");
                    result.append(thisLevelMood.substring(0, thisLevelMood.length() - 1)).append("\n");
                }
                thisLevelMood = s2.toString().trim();
                if (thisLevelMood.length() > 0) {
                    result.append("++").append("\n");
                    result.append(thisLevelMood.substring(0, thisLevelMood.length() - 1)).append("\n");
                }
                thisLevelMood = s1.toString().trim();
                if (thisLevelMood.length() > 0) {
                    result.append("+").append("\n");
                    result.append(thisLevelMood.substring(0, thisLevelMood.length() - 1)).append("\n");
                }

                sympLayout.setVisibility(View.VISIBLE);
                String rawSympText = result.toString();
                // Drops the final newline. If no level matched, the text is empty while the row
                // stays visible.
                sympText.setText(rawSympText.isEmpty() ? "" : rawSympText.substring(0, rawSympText.length() - 1));

            } else {
                sympLayout.setVisibility(View.GONE);
            }
            // Any recorded item rules out the ad strip.
            flagAdRight = false;
        }

        // ACTION_DOWN stamps lastPopupTime, and an ACTION_UP less than 100 ms later counts as a
        // tap and calls clearPills. An up 80 ms after the down opens it; a 300 ms drag does not.
        // Returning false lets the ScrollView keep scrolling.
        noteScrollLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPopupTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long current = System.currentTimeMillis();
                        if (current - lastPopupTime < 100) {
                            clearPills(cell);
                        }
                        break;
                }
                return false;
            }
        });

        // Each of these setters replaces the previous listener, so every one acts on the cell
        // shown last.
        noteListLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPills(cell);
            }
        });
        addNoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPills(cell);
            }
        });
        noNoteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearPills(cell);
            }
        });

        // hasRecords differs from the earlier empty check: it adds weight and temperature but
        // leaves out fertility tests, pregnancy tests and pill plans. A day with only a weight
        // shows the placeholder first, then the else branch below switches to the record list.
        boolean hasWeight = (tmpNote.getWeight() != 0.0f);
        boolean hasTemp = (tmpNote.getTemperature() != 0.0f);
        boolean hasRecords = hasNote || hasPills || hasMoods
                || hasSymptom || hasOvulation || hasWeight || hasTemp;
        // pregnancy_chance is kept only when pregnancy mode is on, AppSettings.periods is
        // non-empty, the day is on or after the menses start of the list's last entry, and
        // findPeriod returns a period that is not a pregnancy. Every other case sets it to -1 on
        // the Cell itself, which hides the chance text.
        if (AppSettings.isPregnancyMode(context)
                && AppSettings.periods != null
                && AppSettings.periods.size() != 0
                && cell.getNote().getDate() >= AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start()) {
            PeriodCompat period = AppSettings.DateUtils.findPeriod(context, cell.getNote().getDate());
            if (period != null && period.isPregnancy()) {
                cell.setPregnancy_chance(-1);
            } else if (period == null &&
                    AppSettings.isPregnancyMode(context)) {
                cell.setPregnancy_chance(-1);
            }
        } else {
            cell.setPregnancy_chance(-1);
        }

        // 设置日期的格式
        Calendar tempCalendar = Calendar.getInstance();
        // The header date combines monthIndex's year and month with the cell's own day, so
        // monthIndex must already point at the shown month.
        tempCalendar.setTimeInMillis(monthIndex);
        tempCalendar.set(tempCalendar.get(Calendar.YEAR),
                tempCalendar.get(Calendar.MONTH), cell.getDay());
        newDate.setText(AppSettings.DateUtils.formatDate(context, tempCalendar.getTimeInMillis(), locale));

        // 上下半部分布局切换
        if (!hasRecords) {
            if (!hasWeight && !hasTemp) {
                // The notice appears only when ovulation display is enabled in settings and the
                // cell is fertile or an ovulation day, with ovulation taking precedence. For an
                // ovulation day with chance 2, the line reads the ovulation_day text, then ', '
                // and HIGH, then ' - ' and the pregnancy_chance text.
                boolean showFertile = (AppSettings.isOvulationShown(context) && (
                        cell.isFertile() || cell.isOvulation()));
                String notice = "";
                ovulationText.setVisibility(View.VISIBLE);
                if (showFertile) {
                    if (cell.isOvulation()) {
                        notice = getString(R.string.ovulation_day);
                        ovulationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ovulation_chart, 0, 0, 0);
                    } else {
                        notice = getString(R.string.fertile_active);
                        ovulationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fertile, 0, 0, 0);
                    }
                } else {
                    ovulationText.setText("");
                    ovulationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                switch (cell.getPregnancy_chance()) {
                    case 2:
                        ovulationText.setText((notice.equals("") ? "" : (notice + ", ")) + getString(R.string.high).toUpperCase() + " - " + getString(R.string.pregnancy_chance));
                        break;
                    case 1:
                        ovulationText.setText((notice.equals("") ? "" : (notice + ", ")) + getString(R.string.medium).toUpperCase() + " - " + getString(R.string.pregnancy_chance));
                        break;
                    case 0:
                        ovulationText.setText((notice.equals("") ? "" : (notice + ", ")) + getString(R.string.low).toUpperCase() + " - " + getString(R.string.pregnancy_chance));
                        break;
                    // With chance -1, the line is hidden when there is no notice; otherwise it
                    // shows the notice alone.
                    case -1:
                        if (notice.equals("")) {
                            ovulationText.setVisibility(View.GONE);
                        } else {
                            ovulationText.setText(notice);
                        }
                        break;
                }
                ovulationText.requestFocus();

            }
        } else {
            // Forces the record list on even when the earlier check chose the empty state, because
            // weight or temperature alone count as records here.
            noNoteLayout.setVisibility(View.GONE);
            addNoteButton.setVisibility(View.GONE);
            noteScrollLayout.setVisibility(View.VISIBLE);
            noteListLayout.setVisibility(View.VISIBLE);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(selectedTime);
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cell.getDay());
            // Chances 2, 1 and 0 show HIGH, MEDIUM and LOW in the record list; -1 or any other
            // value hides the row.
            switch (cell.getPregnancy_chance()) {
                case 2:
                    pregnancyChangeLayout.setVisibility(View.VISIBLE);
                    pregnancyChange.setText(getString(R.string.high).toUpperCase());
                    break;
                case 1:
                    pregnancyChangeLayout.setVisibility(View.VISIBLE);
                    pregnancyChange.setText(getString(R.string.medium).toUpperCase());
                    break;
                case 0:
                    pregnancyChangeLayout.setVisibility(View.VISIBLE);
                    pregnancyChange.setText(getString(R.string.low).toUpperCase());
                    break;
                default:
                    pregnancyChangeLayout.setVisibility(View.GONE);
                    break;
            }
            flagAdRight = false;
        }

        if (adLayout != null) {
            // The ad strip shows only when width divided by height is below 2/3 and flagAdRight is
            // still true. 1080 x 1920 gives 0.5625, which qualifies, while 1200 x 1600 gives 0.75,
            // which hides it.
            if (((float) screenWidth / screenHeight) < 2.0f / 3.0F) {
                if (flagAdRight) {
                    adLayout.setVisibility(View.VISIBLE);
                } else {
                    adLayout.setVisibility(View.GONE);
                }
            } else {
                adLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwards every touch on the grid and on day cells to the gesture detector and returns its
     * result. A false result lets the view's own click and long-click handling run, and any
     * exception is printed with the touch reported as not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            synchronized (this) {
                // gestureDetector is null until setupGestures has run.
                if (gestureDetector != null && event != null) {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
