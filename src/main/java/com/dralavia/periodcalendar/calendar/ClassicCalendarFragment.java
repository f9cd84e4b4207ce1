/*
 * Renders one month as a grid of day cells in the classic calendar style, with a detail panel for
 * the chosen day below it. onCreateView binds the views, installs a swipe detector, and sets up
 * the help button and weekday headers. onDateSelected receives the first day of a month and
 * rebuilds the rows from the inherited cells list and cellTypes map. It then passes either the
 * selected cell or today's cell to showDayDetails. showDayDetails fills the temperature, weight,
 * mood, symptom, note, medicine, test and pregnancy-chance sections from the cell's note, and
 * decides whether the ad area shows. Selection state such as selectedDay, selectedTime, monthIndex
 * and lastTime lives in the base class, and taps, long presses and flings all change it.
 */
package com.dralavia.periodcalendar.calendar;

import android.graphics.Color;
import android.os.Bundle;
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
 * Implements OnTouchListener so that one instance can feed touches from the grid container and
 * from every in-month cell into a single GestureDetector.
 */
public class ClassicCalendarFragment extends BaseCalendarFragment implements View.OnTouchListener{

    // Views
    LinearLayout calendarLayout;
    /**
     * Sections of the detail panel; showDayDetails switches each between VISIBLE and GONE on every
     * call, so a section never keeps the state it had for the previous day.
     */
    LinearLayout infoLayout, noteListLayout, noteLayout, medicineLayout, moodLayout, symptomLayout, ovulationLayout,
            fertilityLayout, pregnancyLayout, pregnancyChangeLayout, weightLayout,
            tempLayout, moodListLayout;
    TextView newDateText, noteText, medicineText, moodText, symptomText, ovulationTestText, fertilityText,
            pregnancyText, pregnancyChangeText, weightText, tempText;
    /**
     * moodList and symptomList are emptied and refilled with icon views on each showDayDetails
     * call; adLayout is null-checked before it is used.
     */
    LinearLayout moodList, symptomList, adLayout;
    RelativeLayout noNoteLayout, noteTextLayout, addNoteLayout;
    TextView ovulationInfoText;
    ScrollView noteScrollView;
    ImageView notePin;

    // Screen size and state
    int screenWidth, screenHeight;
    /**
     * Created in initGestureDetector; onTouch returns false while it is still null, so touches
     * fall through to normal handling.
     */
    GestureDetector gestureDetector;
    /**
     * Headers for the seven grid columns from left to right; their text follows the week-start
     * setting so that they line up with the columns onDateSelected builds.
     */
    TextView[] weekdayLabels = new TextView[7];
    ImageButton helpButton;

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads from it.
     */
    public static ClassicCalendarFragment newInstance() {
        ClassicCalendarFragment fragment = new ClassicCalendarFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view returned by super is discarded, and this fragment's own layout is inflated
        // without a parent.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.classic_new_frag_calendar, null);
        // initViews must run first: initGestureDetector attaches to calendarLayout, and
        // setupHelpButton uses helpButton and weekdayLabels, both of which are still null before
        // this call.
        initViews(view);
        initGestureDetector();
        setupHelpButton();
        return view;
    }

    /**
     * Looks up every view the grid and panel use and stores it in the fields; any other method
     * here that touches a view field depends on this having run.
     */
    private void initViews(View view) {
        calendarLayout = view.findViewById(R.id.calendar_layout);
        infoLayout = view.findViewById(R.id.info_layout);
        noteListLayout = view.findViewById(R.id.note_list_layout);
        noteTextLayout = view.findViewById(R.id.note_text_layout);
        noteScrollView = view.findViewById(R.id.note_scroll_layout);
        notePin = view.findViewById(R.id.note_pin);
        noteLayout = view.findViewById(R.id.note_layout);
        noteText = view.findViewById(R.id.note_text);
        medicineLayout = view.findViewById(R.id.medicine_layout);
        medicineText = view.findViewById(R.id.medicine_text);
        moodLayout = view.findViewById(R.id.mood_layout);
        moodText = view.findViewById(R.id.mood_text);
        symptomLayout = view.findViewById(R.id.symp_layout);
        symptomText = view.findViewById(R.id.symp_text);
        ovulationLayout = view.findViewById(R.id.ovulation_layout);
        ovulationTestText = view.findViewById(R.id.ovulation_test);
        fertilityLayout = view.findViewById(R.id.fertility_layout);
        fertilityText = view.findViewById(R.id.fertility_text);
        pregnancyLayout = view.findViewById(R.id.pregnancy_layout);
        pregnancyText = view.findViewById(R.id.pregnancy_text);
        pregnancyChangeLayout = view.findViewById(R.id.pregnancy_change_layout);
        pregnancyChangeText = view.findViewById(R.id.pregnancy_change);
        weightLayout = view.findViewById(R.id.weight_layout);
        weightText = view.findViewById(R.id.weight_text);
        tempLayout = view.findViewById(R.id.temp_layout);
        tempText = view.findViewById(R.id.temp_text);
        moodListLayout = view.findViewById(R.id.mood_list_layout);
        moodList = view.findViewById(R.id.mood_list);
        symptomList = view.findViewById(R.id.sypm_list);
        helpButton = view.findViewById(R.id.bt_icon_info);
        weekdayLabels[0] = view.findViewById(R.id.first_of_week);
        weekdayLabels[1] = view.findViewById(R.id.second_of_week);
        weekdayLabels[2] = view.findViewById(R.id.third_of_week);
        weekdayLabels[3] = view.findViewById(R.id.fourth_of_week);
        weekdayLabels[4] = view.findViewById(R.id.fifth_of_week);
        weekdayLabels[5] = view.findViewById(R.id.sixth_of_week);
        weekdayLabels[6] = view.findViewById(R.id.seventh_of_week);
        newDateText = view.findViewById(R.id.new_date);
        noNoteLayout = view.findViewById(R.id.no_note_layout);
        ovulationInfoText = view.findViewById(R.id.ovulation_text);
        addNoteLayout = view.findViewById(R.id.btn_add_note);
        TextView addNoteText = view.findViewById(R.id.btn_add_note_text);
        // The order is left, top, right, bottom, so the add-note icon sits above its text.
        addNoteText
                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_classic_new_calendar_add_note, 0, 0);
        adLayout = view.findViewById(R.id.ad_layout);
    }

    /**
     * Stores the display size in pixels; every cell receives it for sizing, and showDayDetails
     * uses its ratio to decide on the ad area.
     */
    private void initGestureDetector() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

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
                // A horizontal fling of at least 100 pixels changes the month. A finger moving
                // left (start x larger than end x) moves to the next month, and moving right moves
                // to the previous one. For example, going from x=400 to x=250 is 150 px leftward,
                // so the next month opens. Vertical distance and velocity are not checked, and
                // shorter swipes return false, so the touch stays available as a normal click.
                if (e1.getX() - e2.getX() >= 100) {
                    // selectedTime is updated first, so updateSelectedDay and notifyDateChanged
                    // both receive the new month.
                    selectedTime = AppSettings.DateUtils.nextMonth(selectedTime);
                    updateSelectedDay(selectedTime);
                    notifyDateChanged(selectedTime);
                    return true;
                } else if (e2.getX() - e1.getX() >= 100) {
                    selectedTime = AppSettings.DateUtils.prevMonth(selectedTime);
                    updateSelectedDay(selectedTime);
                    notifyDateChanged(selectedTime);
                    return true;
                }
                return false;
            }
        });
        // The grid container is made clickable and gets the touch listener, so swipes that start
        // in blank space around or between cells also reach the detector.
        calendarLayout.setClickable(true);
        calendarLayout.setFocusable(true);
        calendarLayout.setOnTouchListener(this);
    }

    private void setupHelpButton() {
        // A click records that help was used, stops the breathing animation and calls
        // notifyDataReset; the two calls after this set the initial animation state and the
        // weekday labels once per view creation.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written only when it is not yet set; commit writes synchronously, so
                // the updateHelpAnimation call right after reads true.
                if (!AppSettings.getPreferences(getActivity()).getBoolean("has_click_help", false)) {
                    AppSettings.getPreferences(getContext()).edit()
                            .putBoolean("has_click_help", true).commit();
                }
                updateHelpAnimation();
                notifyDataReset();
            }
        });
        updateHelpAnimation();
        updateWeekdayLabels();
    }

    private void updateHelpAnimation() {
        // The button pulses with the breath animation until the flag is true; setting the
        // animation to null then removes it.
        if (AppSettings.getPreferences(getActivity()).getBoolean("has_click_help", false)) {
            helpButton.setAnimation(null);
        } else {
            Animation breathAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.breath);
            helpButton.startAnimation(breathAnim);
        }
    }

    private void updateWeekdayLabels() {
        // Values 0, 1 and 6 put Sunday, Monday or Saturday first, using the same numbering as
        // firstDayOfMonth in onDateSelected (Sunday = 0). Any other value leaves the labels as the
        // layout defines them.
        int startOfWeek = AppSettings.getWeekStart(getActivity());
        switch (startOfWeek) {
            case 0:
                weekdayLabels[0].setText(getString(R.string.sunday));
                weekdayLabels[1].setText(getString(R.string.monday));
                weekdayLabels[2].setText(getString(R.string.tuesday));
                weekdayLabels[3].setText(getString(R.string.wednesday));
                weekdayLabels[4].setText(getString(R.string.thursday));
                weekdayLabels[5].setText(getString(R.string.friday));
                weekdayLabels[6].setText(getString(R.string.saturday));
                break;
            case 1:
                weekdayLabels[0].setText(getString(R.string.monday));
                weekdayLabels[1].setText(getString(R.string.tuesday));
                weekdayLabels[2].setText(getString(R.string.wednesday));
                weekdayLabels[3].setText(getString(R.string.thursday));
                weekdayLabels[4].setText(getString(R.string.friday));
                weekdayLabels[5].setText(getString(R.string.saturday));
                weekdayLabels[6].setText(getString(R.string.sunday));
                break;
            case 6:
                weekdayLabels[0].setText(getString(R.string.saturday));
                weekdayLabels[1].setText(getString(R.string.sunday));
                weekdayLabels[2].setText(getString(R.string.monday));
                weekdayLabels[3].setText(getString(R.string.tuesday));
                weekdayLabels[4].setText(getString(R.string.wednesday));
                weekdayLabels[5].setText(getString(R.string.thursday));
                weekdayLabels[6].setText(getString(R.string.friday));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSelected(long date) {
        // Expects date to be the 1st of a month and cells to hold one Cell per day at index day -
        // 1. When either does not hold, the mismatch is reported and the grid is still built.
        Calendar dayCheck = Calendar.getInstance();
        dayCheck.setTimeInMillis(date);
        // Because the date is the 1st, its weekday is the weekday the month starts on; a month
        // starting on a Wednesday gives 3.
        int firstDayOfMonth = dayCheck.get(Calendar.DAY_OF_WEEK) - 1; // 0-6, Sunday=0
        int daysInMonth = AppSettings.DateUtils.getDaysInMonth(dayCheck.get(Calendar.YEAR), dayCheck.get(Calendar.MONTH));

        // Debug checks
        if (dayCheck.get(Calendar.DAY_OF_MONTH) != 1) {
            // When the date is not a 1st, sends an analytics event and a non-fatal crash report,
            // carrying the cells count, the day count, the raw millisecond date and the month.
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "日历错误", "不是1号", dayCheck.get(Calendar.DATE) + "", null);
            CrashLogger.getInstance().sendReport(getActivity(), "不是1号\n"
                    + cells.size() + "/" + daysInMonth + "/" + date + "/" + dayCheck.get(Calendar.MONTH), false);
        } else if (cells.size() != daysInMonth) {
            // The same pair of reports goes out when the number of cells disagrees with the length
            // of the month.
            AnalyticsTracker.getInstance().sendEvent(getActivity(), "日历错误", "月份天数不对", cells.size() + "/" + daysInMonth
                    + "/" + date + "/" + dayCheck.get(Calendar.MONTH), null);
            CrashLogger.getInstance().sendReport(getActivity(), "月份天数不对\n"
                    + cells.size() + "/" + daysInMonth + "/" + date + "/" + dayCheck.get(Calendar.MONTH), false);
        }

        // Count positions including the empty cells before the first day
        int weekStart = AppSettings.getWeekStart(getActivity());
        // totalPositions is the day count plus the blank cells before day 1. With a Monday start
        // (1) and a month beginning on Wednesday (3), 3 >= 1 gives 2 blanks and 31 + 2 = 33. With
        // a Monday start and a month beginning on Sunday (0), 0 < 1 gives 7 - 1 + 0 = 6 blanks.
        int totalPositions = daysInMonth;
        if (firstDayOfMonth < weekStart) {
            totalPositions += 7 - weekStart + firstDayOfMonth;
        } else {
            totalPositions += firstDayOfMonth - weekStart;
        }
        // Rounds up to whole weeks: 33 positions are 4 full weeks plus 5, so 5 rows; 28 days
        // starting on the week-start day fill exactly 4 rows.
        int rowCount = totalPositions % 7 == 0 ? totalPositions / 7 : totalPositions / 7 + 1;

        // Build UI - Invalidate old layout
        calendarLayout.removeAllViews();

        // Build each row
        for (int row = 0; row < rowCount; row++) {
            // One horizontal, full-width row per week; the inner loop always appends exactly seven
            // cells to it.
            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Build cells
            for (int col = 0; col < 7; col++) {
                // Maps the grid index to a day of the month; results at or below 0 or above
                // daysInMonth are blanks. With a Monday start and a Wednesday 1st, index 2 gives 2
                // + 1 - 3 + 1 = 1. With a Monday start and a Sunday 1st, index 6 gives 6 + 1 - 0 -
                // 6 = 1, the last column.
                int day = row * 7 + col;
                if (firstDayOfMonth < weekStart) {
                    day = day + 1 - firstDayOfMonth - (7 - weekStart);
                } else {
                    day = day + 1 - firstDayOfMonth + weekStart;
                }

                // Blank positions get a null Cell, but a CalendarCellForDefault is still built so
                // that every row keeps seven equal columns.
                Cell cell = null;
                if (day > 0 && day <= daysInMonth) {
                    cell = cells.get(day - 1);
                }
                CalendarCell cellLayout = new CalendarCellForDefault(getActivity(), cell, screenWidth, screenHeight);

                if (day > 0 && day <= daysInMonth) {
                    // The view id is the day number, so findViewById(selectedDay) later finds the
                    // currently checked cell; the tag carries the Cell for the click handlers.
                    cellLayout.setId(day);
                    cellLayout.setTag(cell);
                    // Each in-month cell also forwards touches to onTouch. A fling makes it return
                    // true, which consumes the event; otherwise the cell's own click and
                    // long-click handling proceeds.
                    cellLayout.setOnTouchListener(this);
                    cellLayout.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View view) {
                            // A tap on the cell that is already selected opens it through
                            // onCellClick; a tap on any other cell only moves the selection and
                            // refreshes the panel.
                            if (selectedDay == view.getId()) {
                                onCellClick((Cell) view.getTag());
                            } else {
                                // Unchecks the previous cell by its id; the lookup is null when
                                // nothing was selected or that day is not in this grid.
                                android.view.View oldView = calendarLayout.findViewById(selectedDay);
                                if (oldView != null) {
                                    ((CalendarCell) oldView).setChecked(false);
                                }
                                ((CalendarCell) view).setChecked(true);
                                selectedDay = view.getId();
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(selectedTime);
                                // monthIndex becomes the millisecond value of the tapped day in
                                // selectedTime's year and month. It is then compared with
                                // lastTime, which holds today's value when today falls in this
                                // month, and notifyRefresh gets true when they differ.
                                monthIndex = AppSettings.DateUtils.toMillis(cal.get(Calendar.YEAR),
                                        cal.get(Calendar.MONTH), selectedDay);
                                showDayDetails((Cell) view.getTag());
                                if (monthIndex != lastTime) {
                                    notifyRefresh(true);
                                } else {
                                    notifyRefresh(false);
                                }
                            }
                        }
                    });
                    // A long press vibrates and performs the same selection steps as a tap, then
                    // always calls onCellClick, even for a cell that was not selected before.
                    // Returning true consumes the press, so no click follows.
                    cellLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(android.view.View view) {
                            VibratorHelper.getInstance().vibrate(getActivity());
                            android.view.View oldView = calendarLayout.findViewById(selectedDay);
                            if (oldView != null) {
                                ((CalendarCell) oldView).setChecked(false);
                            }
                            ((CalendarCell) view).setChecked(true);
                            selectedDay = view.getId();
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(selectedTime);
                            monthIndex = AppSettings.DateUtils.toMillis(cal.get(Calendar.YEAR),
                                    cal.get(Calendar.MONTH), selectedDay);
                            showDayDetails((Cell) view.getTag());
                            if (monthIndex != lastTime) {
                                notifyRefresh(true);
                            } else {
                                notifyRefresh(false);
                            }
                            onCellClick((Cell) view.getTag());
                            return true;
                        }
                    });
                    // cellTypes is keyed by day number, and its value is passed to setMenseNum;
                    // days without an entry keep the cell's default look.
                    if (cellTypes.containsKey(day)) {
                        cellLayout.setMenseNum(cellTypes.get(day));
                    }
                }
                rowLayout.addView(cellLayout);
                // Restores the checked state when the grid is rebuilt and shows that day's
                // details. selectedDay is compared against every position, but a blank position
                // passes a null Cell, which showDayDetails ignores.
                if (selectedDay == day) {
                    cellLayout.setChecked(true);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(selectedTime);
                    monthIndex = AppSettings.DateUtils.toMillis(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), selectedDay);
                    showDayDetails(cell);
                }
                // When the shown month contains today, that cell is marked, and its Cell and
                // millisecond value are kept in selectedCell and lastTime as the fallback for when
                // no day is selected.
                Calendar today = Calendar.getInstance();
                int toYear = today.get(Calendar.YEAR);
                int toMonth = today.get(Calendar.MONTH);
                int toDay = today.get(Calendar.DATE);
                if (dayCheck.get(Calendar.YEAR) == toYear && dayCheck.get(Calendar.MONTH) == toMonth && day == toDay) {
                    cellLayout.setToday(true);
                    selectedCell = cell;
                    Calendar lastCal = Calendar.getInstance();
                    lastCal.setTimeInMillis(selectedTime);
                    lastTime = AppSettings.DateUtils.toMillis(lastCal.get(Calendar.YEAR), lastCal.get(Calendar.MONTH), day);
                }
                // When today is also the selected day, the base class is told that the selection
                // matches today.
                if (cellLayout.isToday() && selectedDay == toDay) {
                    notifyRefresh(false);
                }
                // Every cell, blank or not, is given a transparent background after it is
                // configured.
                cellLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            calendarLayout.addView(rowLayout);
        }
        // Integer.MIN_VALUE marks "no day selected", so the panel falls back to today. If today is
        // not in this month, selectedCell keeps whatever it held before, and a null value makes
        // showDayDetails return without changes.
        if (selectedDay == Integer.MIN_VALUE) {
            monthIndex = lastTime;
            showDayDetails(selectedCell);
        }
    }

    /**
     * Rewrites every panel section for the given cell and rebinds the panel's click handlers to
     * that cell; a null cell returns early and leaves the panel as it was. By the end, isActive is
     * true when anything is recorded for the day, and noInfo decides whether the ad area shows.
     */
    private void showDayDetails(Cell cell) {
        FragmentActivity activity = getActivity();
        // The locale is read before the null check and is used both for pill text and for the date
        // header.
        Locale locale = LanguageUtils.getLocaleByIndex(AppSettings.getLanguageIndex(activity));
        if (cell == null) {
            return;
        }
        int temperature = AppSettings.getTempUnitIndex(activity);
        int bodyWeight = AppSettings.getWeightUnit(activity);
        // isActive is reset here, and each section that finds data raises it again, so the final
        // value reflects only this cell.
        isActive = false;
        NoteCompat note = cell.getNote();

        // Temp
        if (note.getTemperature() != 0) {
            tempLayout.setVisibility(View.VISIBLE);
            BigDecimal temp = new BigDecimal(cell.getNote().getTemperature());
            // A nonzero unit index multiplies by 9, divides by 5 and adds 32, rounding half up, so
            // 36.6 becomes 97.88. Index 0 only rounds to two places. The same index picks the
            // suffix from the temperature_unit array.
            if (temperature != 0) {
                // C -> F
                temp = temp.multiply(new BigDecimal(9)).divide(new BigDecimal(5), 5, BigDecimal.ROUND_HALF_UP)
                        .add(new BigDecimal(32)).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            String[] tm = getResources().getStringArray(R.array.temperature_unit);
            // doubleValue drops trailing zeros, so a value rounded to 36.50 is shown as 36.5.
            tempText.setText(temp.doubleValue() + tm[temperature]);
            isActive = true;
        } else {
            tempLayout.setVisibility(View.GONE);
        }

        // Weight
        if (note.getWeight() != 0) {
            weightLayout.setVisibility(View.VISIBLE);
            BigDecimal weight;
            // A nonzero weight unit multiplies the stored value by 0.45359237, rounds it and adds
            // the kg suffix, so 150 becomes 68.04. Otherwise the stored value is rounded to two
            // places and the lb suffix is added.
            if (bodyWeight != 0) {
                // lb -> kg
                weight = new BigDecimal(cell.getNote().getWeight()).multiply(new BigDecimal(0.45359237))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
                weightText.setText(weight.doubleValue() + getString(R.string.kg));
            } else {
                weight = new BigDecimal(cell.getNote().getWeight()).setScale(2, BigDecimal.ROUND_HALF_UP);
                weightText.setText(weight.doubleValue() + getString(R.string.lb));
            }
            isActive = true;
        } else {
            weightLayout.setVisibility(View.GONE);
        }

        // Mood icons
        moodList.removeAllViews();
        // The mood string is an optional leading "#" followed by comma-separated ids that key into
        // leftStyles. A lone "#" becomes empty, so no icons are drawn and noInfo starts out true.
        String moods = note.getMoods() + "";
        if (moods.startsWith("#")) {
            if (moods.length() > 1) {
                moods = moods.substring(1);
            } else {
                moods = "";
            }
        }
        boolean hasMoodIcons = !moods.equals("");
        // True while nothing is shown for the day; the ad is shown then
        boolean noInfo;
        if (hasMoodIcons) {
            moodListLayout.setVisibility(View.VISIBLE);
            StringTokenizer tk = new StringTokenizer(moods, ",");
            int moodIdx = 0;
            while (tk.hasMoreElements()) {
                moodIdx++;
                // moodIdx is incremented before the check, so at most six icons are added; the
                // seventh token ends the loop.
                if (moodIdx > 6) {
                    break;
                }
                HashMap<String, Integer> map = leftStyles.get(Integer.valueOf(tk.nextElement() + ""));
                ImageView img = new ImageView(activity);
                // Each icon is 30 units scaled by the screen density, in both width and height.
                img.setLayoutParams(new ViewGroup.LayoutParams((int) (30 * AppSettings.getDensity(getActivity())),
                        (int) (30 * AppSettings.getDensity(getActivity()))));
                img.setBackgroundResource(map.get("img"));
                moodList.addView(img);
            }
            isActive = true;
            noInfo = false;
        } else {
            moodListLayout.setVisibility(View.GONE);
            noInfo = true;
        }

        // Symptoms icons
        symptomList.removeAllViews();
        // Symptoms are "id:level" pairs separated by "#" and split at the last colon;
        // "3:2#24:4#7:1" becomes {3=2, 24=4, 7=1}. A repeated id keeps the level of its last
        // occurrence.
        String midSymptoms = "" + note.getSymptoms();
        if (!midSymptoms.equals("")) {
            HashMap<Integer, Integer> sortSymptoms = new HashMap<Integer, Integer>();
            StringTokenizer tk = new StringTokenizer(midSymptoms, "#");
            while (tk.hasMoreElements()) {
                String tmp = tk.nextElement().toString();
                String key = tmp.substring(0, tmp.lastIndexOf(":"));
                String value = tmp.substring(tmp.lastIndexOf(":") + 1);
                sortSymptoms.put(Integer.valueOf(key), Integer.valueOf(value));
            }
            // Symptom 24 uses its own layout and is shown first
            int shownCount;
            // Symptom 24 is inflated from calendar_info_list_sypm instead of the classic layout,
            // is added before the others and counts toward the limit of six.
            if (sortSymptoms.containsKey(24)) {
                int value = sortSymptoms.get(24);
                HashMap<String, Integer> style = rightStyles.get(24);
                LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.calendar_info_list_sypm, null);
                ((ImageView) view.findViewById(R.id.sypm_img)).setBackgroundResource(style.get("img"));
                ImageView star2 = view.findViewById(R.id.star_2);
                ImageView star3 = view.findViewById(R.id.star_3);
                ImageView star4 = view.findViewById(R.id.star_4);
                // The level decides how many stars stay: level 1 hides star_2 to star_4, level 2
                // hides star_3 and star_4, level 3 hides star_4, and any other level hides none.
                switch (value) {
                    case 1:
                        star2.setVisibility(View.GONE);
                        star3.setVisibility(View.GONE);
                        star4.setVisibility(View.GONE);
                        break;
                    case 2:
                        star3.setVisibility(View.GONE);
                        star4.setVisibility(View.GONE);
                        break;
                    case 3:
                        star4.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                symptomList.addView(view);
                shownCount = 1;
            } else {
                shownCount = 0;
            }
            // At most six symptom icons are shown
            for (Integer key : sortSymptoms.keySet()) {
                // Keys come in HashMap iteration order, which need not follow the ids, so which
                // six appear when there are more depends on that order. Any non-empty map sets
                // noInfo to false, which keeps the ad hidden.
                if (shownCount >= 6) {
                    break;
                }
                if (key != 24) {
                    shownCount++;
                    int value = sortSymptoms.get(key);
                    HashMap<String, Integer> style = rightStyles.get(key);
                    LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.classic_new_calendar_info_list_sypm, null);
                    ((ImageView) view.findViewById(R.id.sypm_img)).setBackgroundResource(style.get("img"));
                    ImageView star2 = view.findViewById(R.id.star_2);
                    ImageView star3 = view.findViewById(R.id.star_3);
                    ImageView star4 = view.findViewById(R.id.star_4);
                    switch (value) {
                        case 1:
                            star2.setVisibility(View.GONE);
                            star3.setVisibility(View.GONE);
                            star4.setVisibility(View.GONE);
                            break;
                        case 2:
                            star3.setVisibility(View.GONE);
                            star4.setVisibility(View.GONE);
                            break;
                        case 3:
                            star4.setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                    symptomList.addView(view);
                }
                isActive = true;
                noInfo = false;
            }
        }

        // Info section
        boolean hasNote = (note.getNote() != null && !note.getNote().equals(""));
        boolean hasMedicine = (note.getPills() != null && !note.getPills().equals(""));
        boolean hasMood = (note.getMoods() != null && !note.getMoods().equals(""));
        boolean hasSymptom = (note.getSymptoms() != null && !note.getSymptoms().equals(""));
        boolean hasOvulation = note.getOvulationTestResult() != 0;
        boolean hasFertility = note.getFertilityTest() != 0;
        boolean hasPregnancy = note.getPregnancyTest() != 0;

        // Pills are loaded once for the current user and kept in the inherited field, so later
        // calls reuse them.
        if (pills == null) {
            pills = AppSettings.PillDao.getPills(activity, AppSettings.getUserId(activity));
        }
        // The activity must be a BaseActivity for this cast. hasPill only decides whether the
        // medicine section shows.
        String pillStr = PillFormatter.format((BaseActivity) activity, pills, cell.getNote(), locale);
        boolean hasPill = pillStr != null && !pillStr.equals("");

        // Moods stored as just "#" count as no mood for the list, matching the icon handling
        // above.
        if (hasMood && note.getMoods().startsWith("#")
                && note.getMoods().length() <= 1) {
            hasMood = false;
        }
        // Intimacy has no row of its own here, but it still marks the day as active.
        if (note.isIntimate()) {
            isActive = true;
        }
        // No notes: show placeholder
        if (!hasNote && !hasMedicine && !hasMood && !hasSymptom && !hasOvulation && !hasFertility && !hasPregnancy) {
            // Nothing recorded: the placeholder and the add-note button show, the list and pin are
            // hidden, and tapping the note text area calls clearPills with this cell.
            noNoteLayout.setVisibility(View.VISIBLE);
            addNoteLayout.setVisibility(View.VISIBLE);
            noteScrollView.setVisibility(View.GONE);
            notePin.setVisibility(View.GONE);
            noteListLayout.setVisibility(View.GONE);
            noteTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    clearPills(cell);
                }
            });
        } else {
            // At least one item is recorded, so the scrollable list and pin replace the
            // placeholder; each section below is then shown or hidden on its own.
            isActive = true;
            noNoteLayout.setVisibility(View.GONE);
            addNoteLayout.setVisibility(View.GONE);
            noteScrollView.setVisibility(View.VISIBLE);
            notePin.setVisibility(View.VISIBLE);
            noteListLayout.setVisibility(View.VISIBLE);

            // Ovulation/fertility/pregnancy tests
            if (hasOvulation) {
                ovulationLayout.setVisibility(View.VISIBLE);
                // For each test, a positive value shows result_position and a negative value shows
                // result_negative; 0 has already hidden the row.
                if (note.getOvulationTestResult() > 0) {
                    ovulationTestText.setText(getResources().getString(R.string.result_position));
                } else {
                    ovulationTestText.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                ovulationLayout.setVisibility(View.GONE);
            }
            if (hasFertility) {
                fertilityLayout.setVisibility(View.VISIBLE);
                if (note.getFertilityTest() > 0) {
                    fertilityText.setText(getResources().getString(R.string.result_position));
                } else {
                    fertilityText.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                fertilityLayout.setVisibility(View.GONE);
            }
            if (hasPregnancy) {
                pregnancyLayout.setVisibility(View.VISIBLE);
                if (note.getPregnancyTest() > 0) {
                    pregnancyText.setText(getResources().getString(R.string.result_position));
                } else {
                    pregnancyText.setText(getResources().getString(R.string.result_negative));
                }
            } else {
                pregnancyLayout.setVisibility(View.GONE);
            }

            // Notes
            if (hasNote) {
                noteLayout.setVisibility(View.VISIBLE);
                noteText.setText(note.getNote());
            } else {
                noteLayout.setVisibility(View.GONE);
            }

            // Medicines
            if (hasMedicine || hasPill) {
                medicineLayout.setVisibility(View.VISIBLE);
                // Commas are widened to a comma plus two spaces, the result is trimmed, and the
                // last character is dropped as a trailing comma, so "A,B," becomes "A,  B".
                // pillStr also loses its last character. When both are present, a blank line
                // separates them.
                String medi = note.getPills().replace(",", ",  ").trim();
                if (!medi.equals("")) {
                    medi = medi.substring(0, medi.length() - 1);
                }
                if (!pillStr.equals("")) {
                    pillStr = pillStr.substring(0, pillStr.length() - 1);
                }
                if (!pillStr.equals("") && !medi.equals("")) {
                    medicineText.setText(medi + "\n\n" + pillStr);
                } else if (pillStr.equals("")) {
                    medicineText.setText(medi);
                } else {
                    medicineText.setText(pillStr);
                }
            } else {
                medicineLayout.setVisibility(View.GONE);
            }

            // Moods
            if (hasMood) {
                String mood = note.getMoods();
                // The leading "#" is stripped again here because note.getMoods() is read afresh
                // instead of reusing the icon loop's string.
                if (mood.startsWith("#")) {
                    if (mood.length() > 1) {
                        mood = mood.substring(1);
                    } else {
                        mood = "";
                    }
                }
                StringTokenizer tk = new StringTokenizer(mood, ",");
                StringBuffer sb = new StringBuffer();
                // With no rename JSON, each name comes from the "name" resource of the leftStyles
                // entry. Otherwise the "mood_rename_list" array is searched, the first object that
                // has the id as a key supplies the text, and the resource name is the fallback. A
                // parse error is printed, and whatever text was built so far is kept.
                String renames = AppSettings.getMoodRenameJson(activity);
                if (renames.equals("")) {
                    while (tk.hasMoreElements()) {
                        HashMap<String, Integer> style = leftStyles.get(Integer.valueOf(tk.nextElement() + ""));
                        sb.append(getResources().getString(style.get("name")));
                        sb.append(",  ");
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(renames);
                        JSONArray jsonArray = jsonObject.getJSONArray("mood_rename_list");
                        while (tk.hasMoreElements()) {
                            String key = tk.nextElement() + "";
                            boolean flag = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                if (obj.has(key)) {
                                    sb.append(obj.get(key).toString());
                                    sb.append(",  ");
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag) {
                                continue;
                            }
                            HashMap<String, Integer> style = leftStyles.get(Integer.valueOf(key));
                            sb.append(getResources().getString(style.get("name")));
                            sb.append(",  ");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Each name is followed by a comma and two spaces. trim leaves a trailing comma,
                // which the substring then removes: "Happy,  Sad,  " becomes "Happy,  Sad".
                mood = sb.toString().trim();
                moodLayout.setVisibility(android.view.View.VISIBLE);
                moodText.setText(mood.substring(0, mood.length() - 1));
            } else {
                moodLayout.setVisibility(View.GONE);
            }

            // Symptoms
            if (hasSymptom) {
                // Symptom names are sorted into four buffers by level 1 to 4; other levels are
                // dropped, and ids with no rightStyles entry are skipped.
                String symptom = note.getSymptoms();
                StringTokenizer tk = new StringTokenizer(symptom, "#");
                StringBuffer privateSymptom1 = new StringBuffer();
                StringBuffer privateSymptom2 = new StringBuffer();
                StringBuffer privateSymptom3 = new StringBuffer();
                StringBuffer privateSymptom4 = new StringBuffer();
                String renames = AppSettings.getSympRenameJson(activity);
                if (renames.equals("")) {
                    while (tk.hasMoreElements()) {
                        String tmp = tk.nextElement() + "";
                        String key = tmp.substring(0, tmp.lastIndexOf(":"));
                        String value = tmp.substring(tmp.lastIndexOf(":") + 1);
                        int keyNum = Integer.valueOf(key);
                        int sypmLevel = Integer.valueOf(value);
                        HashMap<String, Integer> style = rightStyles.get(keyNum);
                        if (style == null) {
                            continue;
                        }
                        switch (sypmLevel) {
                            default:
                                break;
                            case 1:
                                privateSymptom1.append(getResources().getString(style.get("name")));
                                privateSymptom1.append(",  ");
                                break;
                            case 2:
                                privateSymptom2.append(getResources().getString(style.get("name")));
                                privateSymptom2.append(",  ");
                                break;
                            case 3:
                                privateSymptom3.append(getResources().getString(style.get("name")));
                                privateSymptom3.append(",  ");
                                break;
                            case 4:
                                privateSymptom4.append(getResources().getString(style.get("name")));
                                privateSymptom4.append(",  ");
                                break;
                        }
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(renames);
                        // Works like the mood renames, but reads the "symp_rename_list" array and
                        // looks up the id as a string key; the first matching object wins, and a
                        // found name still goes into the buffer for its level.
                        JSONArray jsonArray = jsonObject.getJSONArray("symp_rename_list");
                        while (tk.hasMoreElements()) {
                            String tmp = tk.nextElement() + "";
                            String key = tmp.substring(0, tmp.lastIndexOf(":"));
                            String value = tmp.substring(tmp.lastIndexOf(":") + 1);
                            int keyNum = Integer.valueOf(key);
                            int sypmLevel = Integer.valueOf(value);
                            boolean flag = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                if (obj.has(keyNum + "")) {
                                    switch (sypmLevel) {
                                        default:
                                            break;
                                        case 1:
                                            privateSymptom1.append(obj.get("" + keyNum).toString());
                                            privateSymptom1.append(",  ");
                                            break;
                                        case 2:
                                            privateSymptom2.append(obj.get("" + keyNum).toString());
                                            privateSymptom2.append(",  ");
                                            break;
                                        case 3:
                                            privateSymptom3.append(obj.get("" + keyNum).toString());
                                            privateSymptom3.append(",  ");
                                            break;
                                        case 4:
                                            privateSymptom4.append(obj.get("" + keyNum).toString());
                                            privateSymptom4.append(",  ");
                                            break;
                                    }
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag) {
                                continue;
                            }
                            HashMap<String, Integer> style = rightStyles.get(keyNum);
                            if (style == null) {
                                continue;
                            }
                            switch (sypmLevel) {
                                default:
                                    break;
                                case 1:
                                    privateSymptom1.append(getResources().getString(style.get("name")));
                                    privateSymptom1.append(",  ");
                                    break;
                                case 2:
                                    privateSymptom2.append(getResources().getString(style.get("name")));
                                    privateSymptom2.append(",  ");
                                    break;
                                case 3:
                                    privateSymptom3.append(getResources().getString(style.get("name")));
                                    privateSymptom3.append(",  ");
                                    break;
                                case 4:
                                    privateSymptom4.append(getResources().getString(style.get("name")));
                                    privateSymptom4.append(",  ");
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Groups are written strongest first, each under a header of as many plus signs as
                // its level. "5:1#9:3" gives "+++", the name for 9, "+", and the name for 5, on
                // separate lines.
                StringBuffer midSymptomFinal = new StringBuffer();

                String privateSymptom = privateSymptom4.toString().trim();
                if (privateSymptom.length() > 0) {
                    midSymptomFinal.append("++++\n");
                    midSymptomFinal.append(privateSymptom.substring(0, privateSymptom.length() - 1));
                    midSymptomFinal.append("\n");
                }
                privateSymptom = privateSymptom3.toString().trim();
                if (privateSymptom.length() > 0) {
                    midSymptomFinal.append("+++\n");
                    midSymptomFinal.append(privateSymptom.substring(0, privateSymptom.length() - 1));
                    midSymptomFinal.append("\n");
                }
                privateSymptom = privateSymptom2.toString().trim();
                if (privateSymptom.length() > 0) {
                    midSymptomFinal.append("++\n");
                    midSymptomFinal.append(privateSymptom.substring(0, privateSymptom.length() - 1));
                    midSymptomFinal.append("\n");
                }
                privateSymptom = privateSymptom1.toString().trim();
                if (privateSymptom.length() > 0) {
                    midSymptomFinal.append("+\n");
                    midSymptomFinal.append(privateSymptom.substring(0, privateSymptom.length() - 1));
                    midSymptomFinal.append("\n");
                }
                symptomLayout.setVisibility(View.VISIBLE);
                symptom = midSymptomFinal.toString();
                // Removes the final newline; the text is empty when no pair produced a name.
                symptom = symptom.isEmpty() ? "" : symptom.substring(0, symptom.length() - 1);
                symptomText.setText(symptom);
            } else {
                symptomLayout.setVisibility(View.GONE);
            }
            // Any recorded item means there is information for the day, so the ad stays hidden.
            noInfo = false;
        }
        // ACTION_DOWN stores the time in the inherited lastPopupTime. An ACTION_UP less than 100
        // ms later counts as a tap and calls clearPills, while a longer press or a scroll does
        // not. Returning false lets the ScrollView keep scrolling.
        noteScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastPopupTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - lastPopupTime < 100) {
                            clearPills(cell);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // The list, the add button and the placeholder all call clearPills. Because the listeners
        // are replaced on every call, they always refer to the cell shown last.
        noteListLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                clearPills(cell);
            }
        });
        addNoteLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                clearPills(cell);
            }
        });
        noNoteLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                clearPills(cell);
            }
        });
        // hasAnyInfo chooses between the one-line summary and the list view with its
        // pregnancy-chance row below.
        boolean hasWeight = note.getWeight() != 0;
        boolean hasTemp = note.getTemperature() != 0;
        boolean hasAnyInfo = hasNote || hasMedicine || hasMood || hasSymptom || hasOvulation || hasWeight || hasTemp;

        // The pregnancy chance is hidden unless it applies to this day
        if (AppSettings.isPregnancyChanceShown(activity) && AppSettings.periods != null && AppSettings.periods.size() != 0 &&
                cell.getNote().getDate() >= AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start()) {
            // Inside that range, a day in a pregnancy period, or a day outside any period while
            // pregnancy mode is on, also gets -1. setPregnancy_chance changes the Cell itself, so
            // the hidden value stays on that object.
            PeriodCompat period = AppSettings.DateUtils.findPeriod(activity, cell.getNote().getDate());
            if ((period != null && period.isPregnancy())
                    || (period == null && AppSettings.isPregnancyMode(activity))) {
                cell.setPregnancy_chance(-1);
            }
        } else {
            // With the setting off, no periods, or a day before the last period's start, the
            // chance is set to -1, which both branches below treat as hidden.
            cell.setPregnancy_chance(-1);
        }

        // The date header takes the year and month from monthIndex and the day from the cell.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(monthIndex);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cell.getDay());
        newDateText.setText(AppSettings.DateUtils.formatDate(activity, cal.getTimeInMillis(), locale));
        // With nothing recorded, one summary line combines the fertility label with the chance.
        // Ovulation takes precedence over fertile, and a fertile day with chance 2 reads
        // "<fertile_active>, HIGH - <pregnancy_chance>". A chance of -1 with no label hides the
        // line.
        if (!hasAnyInfo && !hasWeight && !hasTemp) {
            String str = "";

            // The label appears only when the ovulation setting is on and the cell is marked
            // fertile or as an ovulation day.
            boolean fertileShow = AppSettings.isOvulationShown(activity) && (cell.isFertile() || cell.isOvulation());
            ovulationInfoText.setVisibility(View.VISIBLE);
            if (fertileShow) {
                if (cell.isOvulation()) {
                    str = getString(R.string.ovulation_day);
                    ovulationInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_ovulation_chart, 0, 0, 0);
                } else {
                    str = getString(R.string.fertile_active);
                    ovulationInfoText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fertile, 0, 0, 0);
                }
            } else {
                ovulationInfoText.setText("");
                ovulationInfoText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            switch (cell.getPregnancy_chance()) {
                case -1:
                    if (str.equals("")) {
                        ovulationInfoText.setVisibility(android.view.View.GONE);
                    } else {
                        ovulationInfoText.setText(str);
                    }
                    break;
                case 0:
                    ovulationInfoText.setText((str.equals("") ? "" : str + ", ")
                            + getString(R.string.low).toUpperCase() + " - " + getString(R.string.pregnancy_chance));
                    break;
                case 1:
                    ovulationInfoText.setText((str.equals("") ? "" : str + ", ")
                            + getString(R.string.medium).toUpperCase() + " - " + getString(R.string.pregnancy_chance));
                    break;
                case 2:
                    ovulationInfoText.setText((str.equals("") ? "" : str + ", ")
                            + getString(R.string.high).toUpperCase() + " - " + getString(R.string.pregnancy_chance));
                    break;
                default:
                    break;
            }
            // Focus moves to the summary line after its text and icon are set.
            ovulationInfoText.requestFocus();
        } else {
            // With recorded data, the list view is forced visible again, and the pregnancy-chance
            // row shows for values 0, 1 and 2; any other value, including -1, hides it.
            noNoteLayout.setVisibility(View.GONE);
            addNoteLayout.setVisibility(View.GONE);
            noteScrollView.setVisibility(View.VISIBLE);
            notePin.setVisibility(View.VISIBLE);
            noteListLayout.setVisibility(View.VISIBLE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(selectedTime);
            calendar.set(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    cell.getDay());

            String str = getString(R.string.pregnancy_chance);
            switch (cell.getPregnancy_chance()) {
                default:
                    pregnancyChangeLayout.setVisibility(android.view.View.GONE);
                    break;
                case 0:
                    pregnancyChangeLayout.setVisibility(android.view.View.VISIBLE);
                    pregnancyChangeText.setText(str + " - " + getString(R.string.low).toUpperCase());
                    break;
                case 1:
                    pregnancyChangeLayout.setVisibility(android.view.View.VISIBLE);
                    pregnancyChangeText.setText(str + " - " + getString(R.string.medium).toUpperCase());
                    break;
                case 2:
                    pregnancyChangeLayout.setVisibility(android.view.View.VISIBLE);
                    pregnancyChangeText.setText(str + " - " + getString(R.string.high).toUpperCase());
                    break;
            }
            noInfo = false;
        }
        // The ad shows only on screens whose width-to-height ratio is below 1/1.5, and only when
        // noInfo is true. For example, 1080 x 1920 gives 0.5625, which qualifies, while a
        // landscape screen never does.
        if (adLayout != null) {
            if ((float) screenWidth / screenHeight < (float) 1 / (float) 1.5) {
                if (noInfo) {
                    adLayout.setVisibility(android.view.View.VISIBLE);
                } else {
                    adLayout.setVisibility(android.view.View.GONE);
                }
            } else {
                adLayout.setVisibility(android.view.View.GONE);
            }
        }
        // The panel container is made visible only after every section has been set.
        infoLayout.setVisibility(android.view.View.VISIBLE);
    }

    /**
     * Passes the event to the detector while holding this fragment's lock. A null detector or
     * event returns false, and any exception is printed and also returns false, so the view's own
     * click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        try {
            synchronized (this) {
                if (gestureDetector == null || motionEvent == null) {
                    return false;
                }
                return gestureDetector.onTouchEvent(motionEvent);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
