/*
 * Screen where the user picks one day from a bounded list and either saves it as a period start or
 * hands it back to the caller. onCreate binds the views, reads the intent extras and then builds
 * the picker. Index i always means rangeStart plus i days, and that one mapping is used for the
 * labels, colors, change listener and saving. Days inside known periods are colored and described
 * relative to their period; other days are described relative to today.
 */
package com.dralavia.periodcalendar.period;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.PeriodStartSaver;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.HashMap;
import java.util.Map;

import net.simonvt.numberpicker.NumberPicker;

public class PeriodStartActivity extends BaseSettingActivity {
    private net.simonvt.numberpicker.NumberPicker datePicker;
    private TextView startDateText;
    private TextView startDateTipText;
    private TextView periodStartTipText;
    /**
     * Both bounds are day values: rangeEnd is set to tomorrow in readIntentExtras, and rangeStart
     * is derived from it in setupDatePicker.
     */
    private long rangeStart;
    private long rangeEnd;
    /**
     * True when the caller passed get_time; then the picked date goes back through SessionState
     * instead of being saved as a period.
     */
    private boolean hasSelectedTime = false;
    private String[] displayedDates;
    private int subTitleId = 0;
    /**
     * Maps each day covered by a period to its offset from that period's start; buildPeriodDayMap
     * defines the encoding.
     */
    private Map<Long, Integer> periodDays;
    private long selectedTime = 0;
    private int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getDisplayMetrics().widthPixels < 480
                || !AppSettings.isTablet(PeriodStartActivity.this)) {
            isSmallScreen = true;
        }
        // Views must be bound and extras read before setupDatePicker, which writes into those
        // views and needs rangeEnd, subTitleId and selectedTime; with rangeEnd still 0 the range
        // would be built around the epoch.
        bindViews();

        readIntentExtras();
        setupDatePicker();
        TrackLog.getInstance().logEnter(PeriodStartActivity.this, "Input Start page ");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme value 1 gets the classic menu layout; every other theme gets the plain done menu.
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.classic_new_done, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_done: {
                saveStartDate();
                return true;
            }
            // The up button leaves without saving anything.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setPageName() {
        pageName = "经期开始输入界面";
    }

    public void bindViews() {
        datePicker = (net.simonvt.numberpicker.NumberPicker) findViewById(R.id.date_pick);
        startDateText = (TextView) findViewById(R.id.start_date);
        startDateTipText = (TextView) findViewById(R.id.start_date_tip);
        periodStartTipText = (TextView) findViewById(R.id.period_start_tip);
    }

    public void setupDatePicker() {
        setToolbarTitle(getString(R.string.add_period));
        if (subTitleId != 0) {
            periodStartTipText.setText(subTitleId);
        } else {
            periodStartTipText.setText(R.string.period_start_date);
        }

        // rangeStart is only assigned here, so on entry it is 0 and the first branch runs.
        // Tomorrow minus 179 days gives 180 entries, with index 179 tomorrow and 178 today.
        int totalDays = 180;
        if (rangeStart == 0 || rangeStart > rangeEnd) {
            rangeStart = DateUtils.addDays(rangeEnd, -179);
        } else {
            totalDays = DateUtils.daysBetween(rangeStart, rangeEnd) + 1;
        }

        displayedDates = new String[totalDays];
        // Defaults to the last entry, tomorrow; it moves only if selectedTime exactly equals one
        // of the generated days.
        selectedIndex = displayedDates.length - 1;
        if (selectedTime == 0) {
            // Without a time from the intent, today is preselected, which is index 178 in the
            // default range.
            selectedTime = DateUtils.getToday();
        }
        // Built after rangeStart is final, because buildPeriodDayMap uses it to stop early.
        periodDays = buildPeriodDayMap();
        Map<Integer, Integer> indices = new HashMap<>();
        for (int i = 0; i < totalDays; i++) {

            long value = DateUtils.addDays(rangeStart, i);
            if (selectedTime == value) {
                selectedIndex = i;
            }
            // When entry i is today, entry i-1 was already written as a formatted date in the
            // previous pass and is overwritten with yesterday; in the default range that is index
            // 177.
            if (DateUtils.getToday() == value) {
                displayedDates[i] = this.getString(R.string.today);
                if (i > 0) {
                    displayedDates[i - 1] = this.getString(R.string.yesterday);
                }
            } else {
                displayedDates[i] = DateUtils.formatDate(this, DateUtils.addDays(rangeStart, i), locale);
            }
            // Period days get a fixed color value at their picker index; other indices keep the
            // picker's default.
            if (periodDays.containsKey(value)) {
                indices.put(i, 0xffe76972);
            }
        }

        datePicker.setDisplayedValues(displayedDates);
        datePicker.setMinValue(0);
        datePicker.setMaxValue(displayedDates.length - 1);
        // No wrapping, so scrolling past the oldest day does not jump to tomorrow.
        datePicker.setWrapSelectorWheel(false);
        datePicker.setColorIndices(indices);
        datePicker.setValue(selectedIndex);
        updateDateLabels(selectedTime);
        datePicker.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                // Turns the index back into a date with the same rangeStart offset that built the
                // entries.
                updateDateLabels(DateUtils.addDays(rangeStart, newVal));
            }
        });
    }

    public void readIntentExtras() {
        // The picker always ends at tomorrow, so one future day can be chosen.
        rangeEnd = DateUtils.addDays(DateUtils.getToday(), 1);
        hasSelectedTime = getIntent().getBooleanExtra("get_time", false);
        subTitleId = getIntent().getIntExtra("sub_title_id", 0);
        // select_time is read only with get_time; otherwise selectedTime stays 0 and
        // setupDatePicker falls back to today.
        if (hasSelectedTime) {
            selectedTime = getIntent().getLongExtra("select_time", 0);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_period_start;
    }

    private void updateDateLabels(long date) {
        // Values from periodDays: 0 is a period's first day, a negative value is its last day, and
        // a positive k is day k+1, so 2 shows as day 3.
        if (periodDays.containsKey(date)) {
            startDateText.setTextColor(getResources().getColor(R.color.theme_color));
            startDateTipText.setTextColor(getResources().getColor(R.color.theme_color));
            Integer dayCount = periodDays.get(date);
            if (dayCount == 0) {
                startDateTipText.setText(R.string.previous_period_start);
            } else if (dayCount < 0) {
                startDateTipText.setText(R.string.previous_period_end);
            } else {
                startDateTipText.setText(getString(R.string.previous_period_day, dayCount + 1));
            }
        } else {
            startDateText.setTextColor(getResources().getColor(R.color.md_text_black));
            startDateTipText.setTextColor(getResources().getColor(R.color.md_text_black));

            // Positive counts mean a past date: 1 shows as yesterday and 5 as 5 days ago. Tomorrow
            // gives -1 and shows as 1 day later. The unit word is chosen from the absolute count.
            int days = DateUtils.daysBetween(date, DateUtils.getToday());
            String timeString;
            String daysUnit = LanguageUtils.getDayUnit(Math.abs(days), this).toLowerCase();
            if (days == 0) {
                timeString = getResources().getString(R.string.today);
            } else if (days == 1) {
                timeString = getResources().getString(R.string.yesterday);
            } else if (days > 1) {
                timeString = getResources().getString(R.string.days_ago, Math.abs(days), daysUnit);
            } else {
                timeString = getResources().getString(R.string.days_later, Math.abs(days), daysUnit);
            }
            startDateTipText.setText(timeString);
        }
        startDateText.setText(DateUtils.formatFullDate(this, date, locale));
    }

    private Map<Long, Integer> buildPeriodDayMap() {
        Map<Long, Integer> periodDays = new HashMap<>();
        // With no periods loaded the map is empty, so no day is colored and every label is
        // relative to today.
        if (AppSettings.periods == null || AppSettings.periods.size() <= 0) {
            return periodDays;
        }
        for (int i = 0; i < AppSettings.periods.size(); i++) {
            PeriodCompat period = AppSettings.periods.get(i);
            // This value is the period's last day, its start plus the absolute length. The loop
            // stops at the first period ending before rangeStart, so entries after it in the list
            // are not examined.
            long start = DateUtils.addDays(period.getMenses_start(), Math.abs(period.getSafeMensesLength(true)));
            if (start < rangeStart) {
                break;
            }
            // Periods starting after rangeEnd add nothing but do not stop the loop.
            if (period.getMenses_start() <= rangeEnd) {
                int mensesLength = Math.abs(period.getSafeMensesLength(true));
                // Writes length+1 days: for length 4, days 0..4 get 0,1,2,3,-4. With length 0 the
                // single day gets -0, which is 0, so it reads as a start. A day covered by two
                // periods keeps the value written last.
                for (int k = 0; k <= mensesLength; k++) {
                    if (k == mensesLength) {
                        periodDays.put(DateUtils.addDays(period.getMenses_start(), k), -k);
                    } else {
                        periodDays.put(DateUtils.addDays(period.getMenses_start(), k), k);
                    }
                }
            }
        }
        return periodDays;
    }

    private void saveStartDate() {
        // The picker index converts back to a date the same way the entries were built.
        long date = DateUtils.addDays(rangeStart, datePicker.getValue());
        if (!hasSelectedTime) {
            // If saving fails the screen stays open so another day can be picked.
            if (new PeriodStartSaver().save(this, date)) {
                AnalyticsTracker.getInstance().sendEvent(PeriodStartActivity.this, "PeriodStart", "修改开始", "", null);
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            // Returns the date through the shared session state; no result code is set.
            SessionState.getInstance().lastResumeTime = date;
            finish();
        }
        // The data is flagged as changed in both branches, including when the save fails.
        AppSettings.setDataChanged(this, true);
    }


}
