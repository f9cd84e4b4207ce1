/*
 * Shows logged temperature and weight as charts and fills a detail panel for the day the user
 * picks. refresh() drives everything: it rebuilds an AChartEngine view in chartLayout from
 * buildDataset and buildRenderer, then creates a new CombinedChart with initChart and fills it
 * through loadChartData. loadChartData lays out the day labels and period bands on the UI thread,
 * reads notes on a single-thread executor and posts the built chart data back to the UI thread.
 * The methods share state through fields rather than return values. buildSeries writes tempMin,
 * tempMax, weightMin and weightMax, which configureRenderer later reads; buildLineData writes
 * firstTempIndex and lastTempIndex, which the load callbacks read; and getDayIndex measures every
 * x position from the month start of centerDate. savedIndex picks the layout set by the month
 * button (0) or the week button (1), and pageIndex picks weight (0) or temperature (1).
 */
package com.dralavia.periodcalendar.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Extends PageFragmentBase, from which it takes the savedIndex, pageIndex and listener fields, and
 * overrides its refresh and attachContext.
 */
public class PeriodChartFragment extends PageFragmentBase {

    /**
     * Default weight axis bounds. buildSeries copies them into weightMin and weightMax before
     * scanning, and setWeightRange pads them; with no weight data the axis becomes 29 to 231.
     */
    private final double defaultWeightMin = 30;
    private final double defaultWeightMax = 230;
    /**
     * Starting Celsius bounds that buildSeries copies into tempMin and tempMax before scanning.
     * With no readings setYRange gets 36 and 36, floor equals ceil, and the axis becomes 35.5 to
     * 36.5.
     */
    private final double defaultCelsiusMin = 36.0f;
    private final double defaultCelsiusMax = 36.0f;
    /**
     * Starting Fahrenheit bounds. With no readings setYRange gets 96 and 100, keeps them as floor
     * and ceil, then pads each exact match by half a unit, giving 95.5 to 100.5.
     */
    private final double defaultFahrenheitMin = 96.0f;
    private final double defaultFahrenheitMax = 100.0f;
    /**
     * Hard limits for the temperature axis in each unit: setYRange and buildLineData clamp to
     * them, and configureRenderer uses them as vertical pan limits. The Fahrenheit pair is the
     * Celsius pair converted (29.5 °C is 85.1 °F, 50.5 °C is 122.9 °F).
     */
    private final double axisCelsiusMin = 29.5f;
    private final double axisCelsiusMax = 50.5f;
    private final double axisFahrenheitMin = 85.1;
    private final double axisFahrenheitMax = 122.9;
    private ImageView topShadowUp;
    private Button btnMonthModel;
    private Button btnWeekModel;
    private ImageView ovulationImage;
    private TextView ovulationNoInput;
    private TextView cycleDayText;
    private TextView dateTimeText;
    private TextView intercourseText;
    private TextView temperatureText;
    private ImageButton btnDatePre;
    private ImageButton btnDateNext;
    private TextView bottomDate;
    private TextView chartYUnit;
    private LinearLayout chartXLayout;
    private LinearLayout chartLayout;
    private LinearLayout cycleChart;
    private DatabaseUtils noteDao;
    private CycleCalculator periodDao;
    private Typeface mediumTypeface;
    /**
     * Day the AChartEngine chart is built around; initValues sets it to today, and the prev/next
     * buttons step it by a year or a week.
     */
    private long selectedDate;
    /**
     * When true, buildDataset, buildSeries and configureRenderer use the
     * getTempByCycle/getWeightByCycle queries and the getFirstCalendarDay..getLastDayOfMonth
     * range; when false they use the by-year queries and the cycle start/end range. The prev/next
     * buttons clear it; both mode buttons and attachContext set it again.
     */
    private boolean monthMode = true;
    private Typeface regularTypeface;
    private View divideLineTop;

    /**
     * Replaced on every initChart call. All loading, marking and scrolling methods use this field
     * directly, so refresh must call initChart before loadData.
     */
    private CombinedChart combinedChart;
    /**
     * Axis bounds for the AChartEngine chart: buildSeries writes them through setYRange and
     * setWeightRange, and configureRenderer reads them afterwards. buildLineData declares locals
     * with the same names, so its range work leaves these fields untouched.
     */
    private double tempMin;
    private double tempMax;
    private double weightMin;
    private double weightMax;

    /**
     * x indexes of the first and last notes with a temperature above zero in the last data built
     * by buildLineData, or -1 when there are none; the load callbacks use them to choose where to
     * scroll.
     */
    private int firstTempIndex = -1;
    private int lastTempIndex = -1;
    /**
     * x index of the entry last tapped or scrolled onto in the CombinedChart.
     */
    private int selectedIndex = -1;

    private RelativeLayout cycleChartLayout;
    private RelativeLayout weightChartLayout;
    /**
     * Date whose getMonthStart..getMonthEnd range the CombinedChart shows. getDayIndex,
     * markOvulationDays and addFertileLegend measure from it, so every caller sets it before
     * calling loadData with the same value.
     */
    private long centerDate;

    private final int constantCode = 4444;
    /**
     * Single worker thread, so queued tasks run one at a time in submission order. Once onDestroy
     * has set it to null, loadChartData skips both its ovulation step and its note loading.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns a fragment with an empty argument bundle; views and data are set up later in
     * onCreateView and refresh.
     */
    public static PeriodChartFragment newInstance() {
        PeriodChartFragment fragment = new PeriodChartFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);

        return fragment;
    }

    /**
     * Invoked on the UI thread right after the chart has received new data, so implementations can
     * rely on firstTempIndex and lastTempIndex for the newly loaded range.
     */
    private interface DataLoadCallback {
        void onLoaded();
    }

    /**
     * shutdown lets tasks already queued finish but accepts no new ones. Setting the field to null
     * is what makes later loads skip their background work instead of submitting to a stopped
     * executor.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Inflates the layout without a parent, then calls findViews, initValues and setListeners in
     * that order. setListeners calls updateModeButtons, which needs the buttons that findViews
     * caches. No chart is built here; refresh builds both charts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.classic_new_frag_chart, null);
        final Context context = getActivity();

        findViews(view);
        initValues(context);
        setListeners(context);

        return view;
    }

    /**
     * Caches every view the fragment updates later. The temperature and intercourse labels get
     * their left icons here once, not on each refresh.
     */
    private void findViews(View view) {
        btnMonthModel = (Button) view.findViewById(R.id.bt_month_model);
        btnWeekModel = (Button) view.findViewById(R.id.bt_week_model);
        divideLineTop = view.findViewById(R.id.divide_line_top);
        topShadowUp = (ImageView) view.findViewById(R.id.top_shadow_up);

        bottomDate = (TextView) view.findViewById(R.id.bottom_date);
        btnDatePre = (ImageButton) view.findViewById(R.id.bt_date_pre);
        btnDateNext = (ImageButton) view.findViewById(R.id.bt_date_next);

        chartLayout = (LinearLayout) view.findViewById(R.id.chart_layout);
        cycleChartLayout = (RelativeLayout) view
                .findViewById(R.id.cycle_chart_layout);
        cycleChart = (LinearLayout) view.findViewById(R.id.cycle_chart);
        weightChartLayout = (RelativeLayout) view
                .findViewById(R.id.weight_chart_layout);

        chartYUnit = (TextView) view.findViewById(R.id.chart_y_unit);
        chartXLayout = (LinearLayout) view.findViewById(R.id.chart_x_layout);
        temperatureText = (TextView) view.findViewById(R.id.temperature_text);
        temperatureText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_classic_new_temperature, 0, 0, 0);
        intercourseText = (TextView) view.findViewById(R.id.intercourse_text);
        intercourseText.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_classic_new_intercourse, 0, 0, 0);
        cycleDayText = (TextView) view.findViewById(R.id.cycle_day_text);
        dateTimeText = (TextView) view.findViewById(R.id.datetime_text);
        ovulationNoInput = (TextView) view.findViewById(R.id.ovulation_test_no_input);
        ovulationImage = (ImageView) view.findViewById(R.id.ovulation_test_image);
    }

    /**
     * Takes the shared data helpers from AppSettings and sets selectedDate to today, built by
     * toMillis from the year, the zero-based Calendar.MONTH and the day of month.
     */
    private void initValues(Context context) {
        noteDao = AppSettings.backupRepository;
        periodDao = AppSettings.DateUtils;
        Calendar c = Calendar.getInstance();
        selectedDate = periodDao.toMillis(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        // Unit index 0 is treated as Celsius here and in every other temperature-unit check in
        // this class; any other index is treated as Fahrenheit.
        if (AppSettings.getTempUnitIndex(context) != 0) {
            tempMin = defaultFahrenheitMin;
            tempMax = defaultFahrenheitMax;
        } else {
            tempMin = defaultCelsiusMin;
            tempMax = defaultCelsiusMax;
        }

        weightMin = defaultWeightMin;
        weightMax = defaultWeightMax;
    }

    private void setListeners(final Context context) {
        // Both families are created from names held in string resources, the regular one bold and
        // the medium one normal. On any failure the fields stay null, and updateModeButtons then
        // falls back to Typeface.DEFAULT.
        try {

            regularTypeface = Typeface
                    .create(context.getResources().getString(
                            R.string.roboto_regular), Typeface.BOLD);
            mediumTypeface = Typeface.create(
                    context.getResources().getString(R.string.roboto_medium),
                    Typeface.NORMAL);

        } catch (Exception e) {

        }

        // Highlights the button for the mode already stored in savedIndex, so a recreated view
        // shows the mode that was selected before.
        updateModeButtons(this.savedIndex == 0);

        // Previous steps back one year when savedIndex is 0 and seven days when it is 1; any other
        // value leaves selectedDate as it was but still refreshes. Clearing monthMode switches
        // buildDataset and buildSeries to their other query set.
        btnDatePre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (savedIndex) {
                case 0:
                    selectedDate = periodDao.previousYear(selectedDate);
                    break;
                case 1:
                    selectedDate = periodDao.addDays(selectedDate, -7);
                    break;
                }
                monthMode = false;
                refresh();
            }
        });

        // Mirror of the previous button: one year forward in mode 0, seven days forward in mode 1,
        // then clears monthMode and refreshes.
        btnDateNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (savedIndex) {
                case 0:
                    selectedDate = periodDao.nextYear(selectedDate);
                    break;
                case 1:
                    selectedDate = periodDao.addDays(selectedDate, 7);
                    break;
                }
                monthMode = false;
                refresh();
            }
        });

        // Setting savedIndex to 0 also restores monthMode to true, so the next refresh goes back
        // to the month-bounded queries even after prev/next navigation cleared it.
        btnMonthModel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                updateModeButtons(true);
                savedIndex = 0;
                monthMode = true;
                PeriodChartFragment.this.refresh();

            }
        });

        // Same as the month button but stores 1, which makes refresh build the weekly line chart
        // and configureRenderer use the 0..7 weekday axis.
        btnWeekModel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                updateModeButtons(false);
                savedIndex = 1;
                monthMode = true;
                PeriodChartFragment.this.refresh();

            }
        });

    }

    /**
     * The two buttons always show opposite states: the selected one gets text colour 0xFFF85D78, a
     * white background and the regular (bold) typeface, the other black text, the shared button
     * drawable and the medium typeface.
     */
    private void updateModeButtons(boolean showMonth) {
        this.btnMonthModel
                .setTextColor(showMonth ? 0xFFF85D78 : Color.BLACK);
        this.btnMonthModel.setBackgroundResource(showMonth ? R.color.white
                : R.drawable.bg_classic_new_chart_btn);
        this.btnMonthModel
                .setTypeface(showMonth ? (regularTypeface != null ? regularTypeface
                        : Typeface.DEFAULT)
                        : (mediumTypeface != null ? mediumTypeface
                                : Typeface.DEFAULT));

        this.btnWeekModel.setTextColor(showMonth ? Color.BLACK : 0xFFF85D78);
        this.btnWeekModel.setBackgroundResource(showMonth ? R.drawable.bg_classic_new_chart_btn
                : R.color.white);
        this.btnWeekModel
                .setTypeface(showMonth ? (mediumTypeface != null ? mediumTypeface
                        : Typeface.DEFAULT)
                        : (regularTypeface != null ? regularTypeface
                                : Typeface.DEFAULT));
    }

    /**
     * Builds a new CombinedChart inside cycleChart, removing any earlier one, and installs the
     * listeners that link highlighting to showEntry and edge scrolling to loading another range.
     * The axis bounds set here hold only until buildLineData replaces them.
     */
    private void initChart(final Context context) {

        combinedChart = new CombinedChart(context);
        cycleChart.removeAllViews();
        cycleChart.addView(combinedChart);

        combinedChart.getLegend().setEnabled(false);
        // Until setData is called the chart shows this loading text; loadChartData calls clear()
        // so it shows again during each load.
        combinedChart.setNoDataText(getString(R.string.loding));
        combinedChart.setBackgroundColor(Color.TRANSPARENT);
        combinedChart.setDrawGridBackground(true);
        combinedChart.setHighlightIndicatorEnabled(true);
        combinedChart.setDoubleTapToZoomEnabled(false);
        combinedChart.setGridBackgroundColor(Color.WHITE);
        combinedChart.setScaleEnabled(false);
        combinedChart.setHighlightIndicatorEnabled(true);
        combinedChart.getLegend().setEnabled(false);
        combinedChart.setDescription(""); // disable the default description
        combinedChart.setClearHighlightWhenDrag(true);

        // Whole values print without a decimal part, so 37.0 shows as "37" while 36.5 stays
        // "36.5".
        combinedChart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value == Math.round(value))
                    return Math.round(value) + "";
                return value + "";
            }
        });

        // Scatter is drawn last, so the heart marks from buildLineData sit above the temperature
        // line.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[] {
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE,
                CombinedChart.DrawOrder.SCATTER });

        // Scrolling onto a value and tapping one do the same thing: record its x index in
        // selectedIndex and refresh the detail panel through showEntry.
        combinedChart.setOnChartValueScrolledListener(new com.github.mikephil.charting.listener.OnChartValueScrolledListener() {

            public void onValueScrolled(Entry entry) {
                selectedIndex = entry.getXIndex();
                PeriodChartFragment.this.showEntry(context, entry);
            }
        });

        combinedChart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {

            public void onValueSelected(Entry e, int dataSetIndex,
                    com.github.mikephil.charting.utils.Highlight h) {
                selectedIndex = e.getXIndex();
                PeriodChartFragment.this.showEntry(context, e);
            }

            // Clearing the selection leaves the detail panel showing the last entry.
            public void onNothingSelected() {

            }
        });

        combinedChart.setOnChartScrollListener(new com.github.mikephil.charting.listener.OnChartScrollListener() {

            @Override
            public void onScrolledToStart() {
                // At the left edge centerDate moves one year back and to day 1 through
                // getPrevYearStart, and that range is loaded. Afterwards the view moves to the
                // last temperature index, or to the fixed index 400 when the new data has none,
                // and checkScrollDirection resets the year label.
                centerDate = getPrevYearStart(centerDate);
                PeriodChartFragment.this.loadData(context, centerDate,
                        new DataLoadCallback() {

                            @Override
                            public void onLoaded() {
                                int visibleToIx;
                                if (lastTempIndex == -1) {
                                    visibleToIx = 400;
                                    setVisibleStart(400);
                                } else {
                                    visibleToIx = lastTempIndex;
                                    setVisibleStart(lastTempIndex);
                                }
                                checkScrollDirection(visibleToIx );
                            }
                        });
            }

            @Override
            public void onScrolledToEnd() {
                // At the right edge centerDate moves one year forward to day 1 and that range is
                // loaded; the view then moves to the first temperature index, or to index 0 when
                // none exists.
                centerDate = getNextYearStart(centerDate);
                PeriodChartFragment.this.loadData(context, centerDate,
                        new DataLoadCallback() {

                            @Override
                            public void onLoaded() {
                                int visibleFromIx;
                                if (firstTempIndex == -1) {
                                    visibleFromIx = 0;
                                    setVisibleStart(0);
                                } else {
                                    visibleFromIx = firstTempIndex;
                                    setVisibleStart(firstTempIndex);
                                }
                                checkScrollDirection(visibleFromIx);
                            }
                        });
            }

            @Override
            public void onYearDecreased() {
                // Shows the year of centerDate, or the year before it when the cycle start found
                // for centerDate is on or after its getMonthStart.
                if (periodDao.getCycleStartDate(centerDate) >= getMonthStart(centerDate)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(centerDate);
                    cal.add(Calendar.YEAR, -1);
                    combinedChart.setDescription("" + cal.get(Calendar.YEAR));
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(centerDate);
                    combinedChart.setDescription("" + cal.get(Calendar.YEAR));
                }
            }

            @Override
            public void onYearIncreased() {
                // Shows the year of centerDate when its cycle start is on or after its
                // getMonthStart, otherwise the following year; the condition is the same as in
                // onYearDecreased, with the opposite adjustment.
                if (periodDao.getCycleStartDate(centerDate) >= getMonthStart(centerDate)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(centerDate);
                    combinedChart.setDescription("" + cal.get(Calendar.YEAR));
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(centerDate);
                    cal.add(Calendar.YEAR, 1);
                    combinedChart.setDescription("" + cal.get(Calendar.YEAR));
                }
            }
        });

        YAxis rightAxis = combinedChart.getAxisRight();
        // The right axis is off, so the left axis alone carries the temperature scale and the
        // reference line that buildLineData adds.
        rightAxis.setEnabled(false);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setAxisLineColor(Color.BLACK);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setGridColor(0xFFF3F3F3);
        leftAxis.setAxisLineColor(0xFFD8D8D8);
        // Placeholder range of 20 to 50 that stays in effect only until buildLineData sets bounds
        // from the loaded readings.
        leftAxis.setAxisMaxValue(50f);
        leftAxis.setAxisMinValue(20f);
        leftAxis.a(1f);
        leftAxis.setStartAtZero(false);
        leftAxis.setLabelCount(10);
        leftAxis.setSpaceTop(0f);
        leftAxis.setDrawLabels(true);
        leftAxis.setTextSize(12f);

        XAxis xAxis = combinedChart.getXAxis();
        // Labels on both sides of the chart: the day labels come from the CombinedData built in
        // buildLineData, and the top row comes from setTopValues in loadChartData, under the
        // cycle-day caption set below.
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setDrawAxisLine(true);
        xAxis.setGridColor(0xFFF3F3F3);
        xAxis.setAxisLineColor(0xFFD8D8D8);
        xAxis.setDrawGridLines(true);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.a(1f);
        xAxis.setTopCaption(getString(R.string.widget_cycle_day));
    }

    /**
     * onYearIncreased() is called when the scroll target lies before comparisonIndex, and
     * onYearDecreased() otherwise. Both only reset the year shown in the chart description.
     */
    private void checkScrollDirection(int comparisonIndex) {
        // loadChartData stores the index of a cycle start as the scroll value. If that index lies
        // before the index the view was just moved to, the year is treated as increased; otherwise
        // it is treated as decreased.
        if (combinedChart.getScrollToValue() < comparisonIndex) {
            if (combinedChart.getOnChartScrollListener() != null) {
                combinedChart.getOnChartScrollListener().onYearIncreased();
            }
        } else {
            if (combinedChart.getOnChartScrollListener() != null) {
                combinedChart.getOnChartScrollListener().onYearDecreased();
            }
        }
    }

    private void showEntry(Context context, Entry e) {
        // A null entry leaves the detail panel unchanged.
        if (e == null) {
            return;
        }
        // All updates run in one try block. Any exception, such as an x index beyond the top
        // values list, stops the remaining updates and only prints the stack trace, so fields set
        // before it keep their new text.
        try {
            // The value is already in the display unit because buildLineData converted it, so only
            // the unit suffix is appended; 36.5 shows as "36.50" followed by the unit string.
            String temperature = String.format("%.2f", e.getVal());
            temperatureText.setText(temperature + getTemperatureUnit(context));
            // Top values hold cycle-day numbers for days covered by periods and empty strings
            // elsewhere, so days outside a period clear the cycle-day text.
            String c = (String) combinedChart.getXAxis().getTopValues()
                    .get(e.getXIndex());
            if (!TextUtils.isEmpty(c)) {

                final String str = getString(R.string.widget_cycle_day) + " "
                        + c;
                cycleDayText.setText(str);
            } else {
                cycleDayText.setText("");
            }
            // An ovulation limit line at this index replaces the cycle-day text with the
            // ovulation-day string; markOvulationDays has already emptied the top value there.
            if (isOvulationDay(e.getXIndex())) {
                cycleDayText.setText(getString(R.string.cycle_chart_ovulation_day));
            }
            // Each line entry carries its NoteCompat as data. An entry without one ends the update
            // with a log message, leaving the intercourse, date and ovulation fields as they were.
            NoteCompat noteData = (NoteCompat) e.getData();
            if (noteData == null) {
                Log.e("chart", "noteData == null");
                return;
            }
            if (noteData.isIntimate()) {
                // The protected or unprotected text depends on whether the moods string starts
                // with "#". Outside protected mode the text keeps whatever resetTexts or the
                // previous entry left there, and only the count suffix may be added.
                if (AppSettings.isProtectedMode(context)) {
                    if (noteData.getMoods().startsWith("#")) {
                        intercourseText.setText(getString(R.string.protected_text));
                    } else {
                        intercourseText.setText(getString(R.string.unprotected));
                    }
                }
                int intimate_count = noteData.getIntimateCount();
                // Counts above one are appended, so a count of 3 adds " x3" to the current text.
                if (intimate_count > 1) {
                    intercourseText.setText(intercourseText.getText() + " x"
                            + intimate_count);
                }
            } else {
                intercourseText.setText("--");
            }
            // The note date is formatted in the locale of the current configuration.
            dateTimeText.setText(periodDao.formatDate(context,
                    noteData.getDate(), context.getResources()
                            .getConfiguration().locale));
            // An ovulation test result of 1 shows one flag drawable and -1 the other; any other
            // value hides the image and shows the no-input text.
            int ot = noteData.getOvulationTestResult();
            if (ot == 1) {
                ovulationNoInput.setVisibility(View.GONE);
                ovulationImage.setVisibility(View.VISIBLE);
                ovulationImage.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_add_flag));
            } else if (ot == -1) {
                ovulationNoInput.setVisibility(View.GONE);
                ovulationImage.setVisibility(View.VISIBLE);
                ovulationImage.setImageDrawable(context.getResources().getDrawable(
                        R.drawable.icon_sub_flag));
            } else {
                ovulationNoInput.setVisibility(View.VISIBLE);
                ovulationImage.setVisibility(View.GONE);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Only limit lines that carry an icon count, and only markOvulationDays adds such lines to the
     * x axis. Returns false before initChart has created the chart.
     */
    private boolean isOvulationDay(int ix) {
        if (combinedChart == null) {
            return false;
        }
        boolean isOvulationDay = false;
        List<LimitLine> limitLines = combinedChart
                .getXAxis().getLimitLines();
        for (LimitLine ll : limitLines) {
            if (ll.getIcon() != null) {
                if (ll.getLimit() == ix) {
                    isOvulationDay = true;
                    break;
                }
            }
        }
        return isOvulationDay;
    }

    /**
     * Shared entry point for refresh and both edge-scroll handlers; all of the work happens in
     * loadChartData.
     */
    private void loadData(Context context, long date, DataLoadCallback callback) {
       loadChartData(context, date, callback);
    }

    private void loadChartData(final Context context, final long date, final DataLoadCallback callback) {
        // Clears the detail panel and the period and fertile bands of the previous range before
        // the new range is laid out.
        resetTexts();
        combinedChart.getXAxis().removeAllRanges();
        // Builds one label per day from getMonthStart to getMonthEnd inclusive: the 1st of a month
        // shows "MM/dd" and other days "dd". An empty label is then added at each end, so a 30-day
        // range gives 32 labels and day n sits at index n, which matches getDayIndex.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getMonthStart(date));
        final Calendar calMonthEnd = Calendar.getInstance();
        calMonthEnd.setTimeInMillis(getMonthEnd(date));
        final SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd");
        final SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
        final List<String> labels = new ArrayList<String>();
        // Top-row texts, one per label and all empty at first; the period loops below write
        // cycle-day numbers into them.
        final List<String> values = new ArrayList<String>();
        while (!cal.after(calMonthEnd)) {
            if (cal.get(Calendar.DATE) == 1) {
                labels.add(sdf1.format(cal.getTime()));
            } else {
                labels.add(sdf2.format(cal.getTime()));
            }
            values.add("");
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        labels.add(0, "");
        labels.add("");

        values.add(0, "");
        values.add("");
        combinedChart.getXAxis().setTopValues(values);

        // pyb is date moved one year back to day 1. Periods between its getMonthStart and
        // getMonthEnd are read as earlier periods that may reach into the shown range.
        final long pyb = getPrevYearStart(date);
        long py = getMonthStart(pyb);
        long ny = getMonthEnd(pyb);

        final long startOfYear = getMonthStart(date);
        final long endOfYear = getMonthEnd(date);

        ArrayList<PeriodCompat> periodsNotInMonth = periodDao
                .getPeriods(context, py, ny);
        final List<PeriodCompat> monthPeriods = new ArrayList<PeriodCompat>();
        // These periods also join monthPeriods for ovulation marking, even the ones skipped below
        // because they end before the range.
        if (periodsNotInMonth.size() > 0) {
            monthPeriods.addAll(periodsNotInMonth);
            for (final PeriodCompat p : periodsNotInMonth) {
                long periodStart = p.getMenses_start();
                int periodLength = p.getPeriod_length();
                long periodEnd = periodDao.addDays(periodStart, periodLength);
                // A period ending on or before the range start contributes no numbers.
                if (periodEnd <= startOfYear) {
                    continue;
                }

                // For a period that reaches into the range, startDay becomes its cycle day on the
                // range's first day and endDay its days inside the range, capped at the day count.
                // A period starting two days early with length 5 gives startDay 3 and endDay 3, so
                // indexes 1 to 3 get 3, 4 and 5.
                int startDay = periodDao.daysBetween(periodStart, startOfYear);
                int endDay = periodDao.daysBetween(startOfYear, periodEnd);
                startDay++;
                int daysOfMonth = getDayCount(date);
                if (endDay > daysOfMonth) {
                    endDay = daysOfMonth;
                }
                for (int i = 0; i < endDay + 0; i++) {
                    values.set(i + 1, String.valueOf(startDay++));
                }

            }
        }
        // Periods read for the shown range itself. Each one adds cycle-day numbers and a period
        // band, and is also used for ovulation marking.
        ArrayList<PeriodCompat> periodsInMonth = periodDao.getPeriods(
                context, startOfYear, endOfYear);
        if (periodsInMonth.size() > 0) {
            monthPeriods.addAll(periodsInMonth);
            for (final PeriodCompat p : periodsInMonth) {
                // The band covers the menses length plus one day, and end is start plus that many
                // days.
                int length = Math.abs(p.getSafeMensesLength(true)) + 1;
                final long startDay = p.getMenses_start();
                long endDay = periodDao.addDays(startDay, length);
                // Periods ending before the range or starting after it are skipped.
                if (endDay < startOfYear) {
                    continue;
                }
                if (startDay > endOfYear) {
                    continue;
                }
                int daysBefore = 0;
                long start = startDay;
                long end = endDay;
                // For a period starting before the range, daysBefore counts the days from its
                // start to getMonthStart(getNextYearStart(startDay)); start moves to the range
                // start and end keeps length minus daysBefore days.
                if (startDay < startOfYear) {
                    Calendar _cal = Calendar.getInstance();
                    _cal.setTimeInMillis(getMonthStart(getNextYearStart(startDay)));
                    _cal.add(Calendar.MONTH, 1);
                    long fSt = getMonthStart(getNextYearStart(startDay));
                    daysBefore = periodDao.daysBetween(startDay, fSt);
                    start = startOfYear;
                    end = periodDao.addDays(start, length - daysBefore);
                }
                // The band is clipped to the range end.
                if (end > endOfYear) {
                    end = endOfYear;
                }

                // The band spans existAt..endAt, while the numbering runs period_length minus
                // daysBefore days from existAt, cut so it stops at the last real day. With existAt
                // 28, loopEnd 5 and a 30-day range, 28 + 5 > 30 gives loopEnd 3, so indexes 28, 29
                // and 30 are written.
                final int existAt = getDayIndex(start);
                final int endAt = getDayIndex(end);
                int loopEnd = p.getPeriod_length() - daysBefore;
                loopEnd = existAt + loopEnd > getDayCount(date) ? getDayCount(date)
                        - existAt + 1
                        : loopEnd;
                // Numbering continues from the days already passed, so a period that started three
                // days before the range shows 4 on its first visible day.
                int startDay_ = daysBefore + 1;
                for (int i = existAt; i < existAt + loopEnd; i++) {
                    values.set(i, String.valueOf(startDay_++));
                }
                // Adds a band between the two day indexes with the period fill colour and label.
                com.github.mikephil.charting.components.RangeBand _range = new com.github.mikephil.charting.components.RangeBand(
                        existAt, endAt);
                _range.setFillColor(0xFFFFC5C8); // period background
                _range.setLabel(getResources().getString(R.string.legend_period));
                _range.setTextColor(Color.parseColor("#550093f7"));
                combinedChart.getXAxis().addRange(_range);
            }
        }
        // Old ovulation lines go now; new ones are added later by the queued task.
        combinedChart.getXAxis().removeAllLimitLines();
        // Marking needs the setting on and at least one period. The task is queued before the note
        // load, and both post to the UI thread from the same worker, so markOvulationDays runs
        // before setData; both run only after this method has returned.
        if (AppSettings.isOvulationShown(context) && monthPeriods.size() > 0) {
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markOvulationDays(context, monthPeriods);
                            }
                        });
                    }
                });
            }
        }

        // The scroll target is the day index of the cycle start for date when it falls inside the
        // range, otherwise that of the cycle start found for the range end; checkScrollDirection
        // later compares against it.
        long co = periodDao.getCycleStartDate(date);
        if (co >= startOfYear) {

            combinedChart.setScrollToValue(getDayIndex(co));

        } else {

            long lastCycleStart = periodDao.getCycleStartDate(endOfYear);
            combinedChart.setScrollToValue(getDayIndex(lastCycleStart));
        }

        // The description shows the year of date, and clear() drops the old data so the loading
        // text shows until the posted data arrives.
        Calendar _c = Calendar.getInstance();
        _c.setTimeInMillis(date);
        combinedChart.setDescription(_c.get(Calendar.YEAR) + "");
        combinedChart.clear();
        if (executor != null) {
            // The notes are read on the background executor. The chart data is built, handed to
            // the chart and redrawn on the UI thread, followed by the callback. The cast requires
            // the fragment to be hosted by a BaseActivity.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Notes for the range are read on the worker thread. buildLineData uses the
                    // map keys only for sorting and takes positions from each note's own date.
                    final HashMap<Long, NoteCompat> map = periodDao.getNotesWithTemp(
                            context, noteDao, startOfYear, endOfYear);
                    ((BaseActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final CombinedData cData = buildLineData(context, labels,
                                    map);
                            combinedChart.setData(cData);
                            // Shows 30 x indexes at once out of the range's labels, so the user
                            // scrolls through a month-long range.
                            combinedChart.setVisibleXRange(30f);
                            combinedChart.postInvalidate();
                            if(null != callback) {
                                callback.onLoaded();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the temperature line, the reference limit line and, in protected mode, the heart
     * scatter marks, and sets the left-axis bounds from the readings. It also records
     * firstTempIndex and lastTempIndex for the load callbacks.
     */
    private CombinedData buildLineData(Context context, List<String> labels,
                                              HashMap<Long, NoteCompat> map) {

        // Removes the previous reference line so each load leaves exactly one.
        combinedChart.getAxisLeft().removeAllLimitLines();

        float density = context.getResources().getDisplayMetrics().density;
        // Reference line at 36.7 °C. In Fahrenheit, toFahrenheit turns it into 98.06, which is
        // also the label text.
        float markTemp = 36.7f;
        if (AppSettings.getTempUnitIndex(context) != 0) {
            markTemp = (float) toFahrenheit(36.7f);
        }
        LimitLine ll = new LimitLine(markTemp, String.format("%.2f", markTemp));
        ll.disableDashedLine();
        ll.a(true, 2f, 3f);
        ll.setLineColor(0xFF8572DE);
        ll.setLineWidth(2f);
        ll.setTextSize(8f);
        combinedChart.getAxisLeft().addLimitLine(ll);

        CombinedData data = new CombinedData(labels);
        LineData lineData = new LineData();
        List<Entry> yVals = new ArrayList<Entry>();
        List<Entry> entries = new ArrayList<Entry>();

        // Notes are sorted by map key, which fixes the order entries are added in and so which
        // indexes firstTempIndex and lastTempIndex record.
        List<Map.Entry<Long, NoteCompat>> list = new ArrayList<Map.Entry<Long, NoteCompat>>(
                map.entrySet());

        Collections.sort(list,
                new Comparator<Map.Entry<Long, NoteCompat>>() {
                    @Override
                    public int compare(Map.Entry<Long, NoteCompat> o1,
                            Map.Entry<Long, NoteCompat> o2) {
                        return o1.getKey().compareTo(o2.getKey());
                    }
                });

        // These locals shadow the fields of the same name. Readings of 0 or below are left out of
        // the line and the range, but intimate days are still collected.
        double tempMin = Double.MAX_VALUE;
        double tempMax = Double.MIN_VALUE;
        firstTempIndex = -1;
        lastTempIndex = -1;
        List<Integer> intimateIndexes = new ArrayList<Integer>();
        for (Map.Entry<Long, NoteCompat> entry : list) {
            NoteCompat value = entry.getValue();
            int xIndex = getDayIndex(value.getDate());
            double temperature = value.getTemperature();
            if (temperature > 0) {
                if (firstTempIndex == -1) {
                    firstTempIndex = xIndex;
                }
                // Each entry has the temperature in display units as y, the day index as x and the
                // note as data, which showEntry reads back.
                yVals.add(new Entry(
                        (float) toDisplayTemp(context, temperature), xIndex, value));
                tempMax = temperature > tempMax ? temperature : tempMax;
                tempMin = temperature < tempMin ? temperature : tempMin;
                lastTempIndex = xIndex;
            }
            if (value.isIntimate()) {
                intimateIndexes.add(xIndex);
            }
        }

        // The range is computed in display units: floor and ceil of the extremes, half a unit more
        // on each side when they coincide, and half a unit more on any side closer than 0.1 to a
        // reading. Readings of 36.05 and 36.92 give 36 and 37, then 35.5 and 37.5.
        tempMin = toDisplayTemp(context, tempMin);
        tempMax = toDisplayTemp(context, tempMax);
        double lowerBound = Math
                .floor(tempMin);
        double upperBound = Math.ceil(tempMax);

        if (lowerBound == upperBound) {
            lowerBound -= 0.5;
            upperBound += 0.5;
        } else if (upperBound - lowerBound <= 0.5) {
            if (tempMin - lowerBound > upperBound - tempMax) {
                upperBound += 0.5;
            } else {
                lowerBound -= 0.5;
            }
        }
        if (Double.compare(Math.abs(lowerBound - tempMin), 0.1) < 0) {
            lowerBound -= 0.5;
        }
        if (Double.compare(Math.abs(upperBound - tempMax), 0.1) < 0) {
            upperBound += 0.5;
        }
        // Clamps to the unit's axis limits; if clamping leaves the bounds reversed, the full
        // limits are used.
        if (AppSettings.getTempUnitIndex(context) != 0) {
            lowerBound = lowerBound > axisFahrenheitMin ? lowerBound
                    : axisFahrenheitMin;
            upperBound = upperBound < axisFahrenheitMax ? upperBound
                    : axisFahrenheitMax;
            if (upperBound < lowerBound) {
                lowerBound = axisFahrenheitMin;
                upperBound = axisFahrenheitMax;
            }
        } else {
            lowerBound = lowerBound > axisCelsiusMin ? lowerBound
                    : axisCelsiusMin;
            upperBound = upperBound < axisCelsiusMax ? upperBound
                    : axisCelsiusMax;
            if (upperBound < lowerBound) {
                lowerBound = axisCelsiusMin;
                upperBound = axisCelsiusMax;
            }
        }
        // labelCount is the number of values computeAxisValues yields for these bounds with 10
        // requested. If it yields 5 for 35.5 to 37.5, dotY is 35.5 + 0.4 × 0.8 = 35.82.
        float labelCount = com.github.mikephil.charting.utils.Utils.toList(com.github.mikephil.charting.utils.Utils.computeAxisValues(lowerBound,
                upperBound, 10)).size();
        // heart marks are drawn at 80% of the first label step
        float dotY = (float) (lowerBound + (((upperBound - lowerBound) / labelCount) * 0.8f));

        combinedChart.getAxisLeft().setAxisMaxValue((float) upperBound);
        combinedChart.getAxisLeft().setAxisMinValue((float) lowerBound);

        // Fahrenheit labels use step 4 and Celsius labels step 1.
        if (AppSettings.getTempUnitIndex(context) != 0) {
            combinedChart.getAxisLeft().setLabelStep(4);
        } else {
            combinedChart.getAxisLeft().setLabelStep(1);
        }
        // Temperature line: thin line, hollow circles, no value text on the points, and
        // highlighting on so taps feed showEntry. The formatter gives two decimals wherever the
        // library formats values.
        LineDataSet lineData1 = new LineDataSet(
                yVals, "Line DataSet");

        // The dataset locale comes from the app language setting through
        // LanguageUtils.setAppLanguage.
        lineData1.setLocale(LanguageUtils.setAppLanguage(context, AppSettings.getLanguageIndex(context)));
        lineData1.setUnit(getTemperatureUnit(context));
        lineData1.setColor(Color.rgb(0xff, 0xad, 0xae));
        lineData1.setLineWidth(1f);
        lineData1.setCircleColor(Color.rgb(0xff, 0x55, 0x58));
        lineData1.setCircleSize(4f);
        lineData1.setDrawCubic(false);
        lineData1.setDrawValues(false);
        lineData1.setValueTextSize(10f);
        lineData1.setDrawCircleHole(true);
        lineData1.setCircleColorHole(Color.WHITE);
        lineData1.setDrawHighlightIndicators(true);
        lineData1.setHighLightColor(Color.rgb(64, 169, 248));
        lineData1.setValueTextColor(Color.rgb(240, 238, 70));
        lineData1.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineData1.setDrawCircles(true);
        lineData1.setValueTextColor(Color.BLACK);
        lineData1.setDrawValues(false);
        lineData1.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.2f", value);
            }
        });
        lineData.addDataSet(lineData1);
        data.setData(lineData);

        // Hearts appear only in protected mode: one scatter entry per intimate day, all at height
        // dotY. They use a drawable shape and have highlighting turned off.
        if (AppSettings.isProtectedMode(context)) {
            for (int dayOfCurrentMonth : intimateIndexes) {

                entries.add(new Entry(dotY, (dayOfCurrentMonth)));

            }
            ScatterData _d = new ScatterData();
            ScatterDataSet _lineData2 = new ScatterDataSet(
                    entries, "Scatter DataSet");
            _lineData2.setScatterShape(ScatterChart.ScatterShape.DRAWABLE);
            _lineData2.setShapeDrawable(context.getResources().getDrawable(
                    R.drawable.icon_heart_red));
            _lineData2.setDrawValues(false);
            _lineData2.setHighlightEnabled(false);
            _d.addDataSet(_lineData2);
            data.setData(_d);
        }
        return data;
    }

    /**
     * Returns the day offset of date from getMonthStart(centerDate) plus one, matching the leading
     * empty label; the range's first day is index 1. The result depends on centerDate, not on the
     * date passed to loadChartData.
     */
    private int getDayIndex(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(periodDao.getCycleStartDate(date));
        c.add(Calendar.MONTH, 1);
        long m = getMonthStart(centerDate);
        int idx = periodDao.daysBetween(m, date);
        idx += 1;
        return idx;
    }

    /**
     * This is called on the UI thread, and it clears the x-axis marks again before re-adding
     * them. Pregnancy periods are skipped.
     */
    private void markOvulationDays(Context context, List<PeriodCompat> periods) {
        // Each non-pregnancy period gets a fertile window, whose start is stored as menses start
        // and whose day count is stored as menses length in a new PeriodCompat. The window then
        // goes to addFertileLegend.
        combinedChart.getXAxis().removeAllLimitLines();
        ArrayList<PeriodCompat> ovulationDayPeriods = new ArrayList<PeriodCompat>();
        int size = periods.size();
        if (size <= 0) {
            return;
        }
        // Start of the previous window; it begins at 0.
        long lastStartTime = 0;
        for (int i = 0; i < size; i++) {
            PeriodCompat p = periods.get(i);
            boolean isPregnancy = p.isPregnancy();
            if (isPregnancy) {
                continue;
            }
            // highRiskEnd is the ovulation day's offset from the period start: the cycle length
            // minus the absolute ovulation offset, so cycle 28 with offset 14 gives day 14.
            int ovulationday = periodDao.getOvulationOffset(context,
                    noteDao, p);
            int ppInterval = p.getPeriod_length();
            int duration = Math.abs(p.getSafeMensesLength(true));
            int highRiskEnd = ppInterval - Math.abs(ovulationday);
            PeriodCompat ovulationDay = new PeriodCompat();
            // Only cycles of at least 21 days whose ovulation day falls after the menses days get
            // a window. With menses length 4, highRiskEnd 14 starts the window at day 9 and gives
            // it 6 days; highRiskEnd 8 (below 4 + 1 + 5) starts it at day 5 with 8 − 4 = 4 days.
            if (ppInterval >= 21 && highRiskEnd >= duration + 1) {
                long flagOv = periodDao.addDays(p.getMenses_start(),
                        highRiskEnd);
                if (highRiskEnd >= duration + 1 + 5) {
                    ovulationDay.setMenses_start(periodDao.addDays(
                            p.getMenses_start(),
                            Math.abs(highRiskEnd) - 5));

                    ovulationDay.setMenses_length(6);
                } else {
                    ovulationDay.setMenses_start(periodDao.addDays(
                            p.getMenses_start(), duration + 1));

                    ovulationDay
                            .setMenses_length(Math.abs(highRiskEnd)
                                    - Math.abs(duration) - 1 + 1);
                }
                // For every period except the one at index 1, the window's period length is the
                // day count from its start to the previous window's start.
                if (i != 1) {
                    ovulationDay.setPeriod_length(periodDao
                            .daysBetween(ovulationDay.getMenses_start(),
                                    lastStartTime));
                }
                lastStartTime = ovulationDay.getMenses_start();
                ovulationDayPeriods.add(ovulationDay);
                // The ovulation line is drawn only when the ovulation day lies in centerDate's
                // range, the offset is positive and the day falls within its window. The index is
                // checked against the top values, whose entry is emptied so showEntry shows no
                // cycle number there.
                long curMonthStart = getMonthStart(centerDate);
                long curMonthEnd = getMonthEnd(centerDate);
                if (flagOv >= curMonthStart && flagOv <= curMonthEnd) {
                    long startDay = ovulationDay.getMenses_start();
                    long endDay = periodDao.addDays(startDay, Math.abs(ovulationDay.getSafeMensesLength(true)));
                    if(ovulationday>0&&flagOv>=startDay&&flagOv<=endDay)
                    {
                        int xIndex = getDayIndex(flagOv);
                        if(xIndex>=0&&xIndex<combinedChart.getXAxis().getTopValues().size()) {
                            combinedChart.getXAxis().getTopValues().set(xIndex, "");
                            LimitLine ll = new LimitLine(xIndex);
                            ll.setIcon(getResources().getDrawable(
                                    R.drawable.icon_ovulation));
                            ll.disableDashedLine();
                            ll.setLineColor(Color.BLUE);
                            ll.setLineWidth(1f);
                            combinedChart.getXAxis().addLimitLine(ll);
                        }
                    }


                }
            }
        }
        // Adds fertile bands for every collected window, including windows whose ovulation day
        // lies outside the range; addFertileLegend clips them to the range.
        addFertileLegend(ovulationDayPeriods);
    }

    /**
     * Decimal arithmetic: Celsius times 9, divided by 5 rounded half-up to 5 places, plus 32, then
     * rounded half-up to 2 places. 37.0 gives 98.6 and 36.7 gives 98.06.
     */
    private double toFahrenheit(double celsius) {
        return new BigDecimal(celsius).multiply(new BigDecimal(9d))
                .divide(new BigDecimal(5d), 5, BigDecimal.ROUND_HALF_UP)
                .add(new BigDecimal(32d))
                .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Celsius is only rounded half-up to two places (36.456 becomes 36.46); any other unit goes
     * through toFahrenheit.
     */
    private double toDisplayTemp(Context context, double temp) {
        if (AppSettings.getTempUnitIndex(context) == 0) {
            BigDecimal _temp = new BigDecimal(temp);
            _temp = _temp.setScale(2, BigDecimal.ROUND_HALF_UP);
            return _temp.doubleValue();
        } else {
            return toFahrenheit(temp);
        }
    }

    /**
     * The unit string is looked up by unit index, so the temperature_unit array needs an entry for
     * every index the settings can return.
     */
    private String getTemperatureUnit(Context context) {
        String[] units = getResources().getStringArray(
                R.array.temperature_unit);
        return units[AppSettings.getTempUnitIndex(context)];
    }

    /**
     * Inclusive day count of the range: from the 1st to the 30th, daysBetween gives 29, plus one
     * is 30.
     */
    private int getDayCount(long date) {

        return periodDao
                .daysBetween(getMonthStart(date), getMonthEnd(date)) + 1;

    }
    /**
     * Adds a fertile band for each window that overlaps centerDate's range, clipping it with the
     * same steps loadChartData uses for period bands: length is the stored day count plus one,
     * windows outside the range are skipped, and the ends are cut to the range.
     */
    public void addFertileLegend(ArrayList<PeriodCompat> ovulationDay)
    {
        for (final PeriodCompat p : ovulationDay) {
            int length = Math.abs(p.getSafeMensesLength(true)) + 1;
            final long startDay = p.getMenses_start();
            long endDay = periodDao.addDays(startDay, length);
            long curMonthStart = getMonthStart(centerDate);
            long curMonthEnd = getMonthEnd(centerDate);
            if (endDay < curMonthStart) {
                continue;
            }
            if (startDay > curMonthEnd) {
                continue;
            }
            long start = startDay;
            long end = endDay;
            if (startDay < curMonthStart) {
                long fSt = getMonthStart(getNextYearStart(startDay));
                int daysBefore = periodDao.daysBetween(startDay, fSt);
                start = curMonthStart;
                end = periodDao.addDays(start, length - daysBefore);
            }
            if (end > curMonthEnd) {
                end = curMonthEnd;
            }

            final int existAt = getDayIndex(start);
            final int endAt = getDayIndex(end);
            com.github.mikephil.charting.components.RangeBand _range = new com.github.mikephil.charting.components.RangeBand(
                    existAt, endAt);
            _range.setFillColor(0xFFFFEE96); // fertile background
            _range.setLabel(getResources().getString(
                    R.string.legend_fertile));
            _range.setTextColor(Color.parseColor("#550093f7"));
            combinedChart.getXAxis().addRange(_range);
        }
    }

    /**
     * Converts index idx − 15 at value 0 to pixels and passes that point to centerViewPort; it
     * does nothing before initChart.
     */
    public void setVisibleStart(int idx) {
        if (this.combinedChart != null) {
            float[] min = {idx - 15, 0f};
            this.combinedChart.getTransformer(YAxis.AxisDependency.LEFT)
                    .pointValuesToPixel(min);
            this.combinedChart.getViewPortHandler()
                    .centerViewPort(min, this.combinedChart);
        }
    }

    /**
     * Number of indexes refresh's callback moves the view back from its target; with 30 visible
     * indexes the target lands near the middle.
     */
    public static final int VISIBLE_X_DATA = 15;

    @Override
    public void refresh() {
        final Context context = getActivity();
        // A detached fragment has no activity, so nothing is rebuilt.
        if (context == null) {
            return;
        }
        Locale locale = context.getResources().getConfiguration().locale;

        chartLayout.removeAllViews();

        // buildDataset must run before buildRenderer: buildSeries inside it writes tempMin,
        // tempMax, weightMin and weightMax, which configureRenderer reads for the y axis.
        XYMultipleSeriesDataset multiDs = buildDataset(selectedDate,
                savedIndex, pageIndex);
        XYMultipleSeriesRenderer tempR = buildRenderer();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDate);

        // Mode 0 shows a time chart with "dd" day labels, the year of selectedDate and the x-label
        // row; mode 1 shows a line chart, the "start--end" dates of the week containing
        // selectedDate, and no x-label row.
        switch (savedIndex) {
        case 0:
            chartLayout
                    .addView(ChartFactory.getTimeChartView(context, multiDs, tempR, "dd"));
            bottomDate.setText(cal.get(Calendar.YEAR) + "");
            chartXLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            chartLayout.addView(ChartFactory.getLineChartView(context, multiDs, tempR));
            long startDay = periodDao.getWeekStart(selectedDate, context);
            long startDayOfWeek = periodDao.getWeekStart(selectedDate, context);
            long endDay = periodDao.startOfDay(periodDao.addDays(startDayOfWeek, 6));
            String startDateFormat = periodDao.formatDate(context, startDay, locale);
            String endDateFormat = periodDao.formatDate(context, endDay, locale);
            bottomDate.setText(startDateFormat + "--" + endDateFormat);
            chartXLayout.setVisibility(View.GONE);
            break;
        }

        // The unit caption follows the page: weight units for page 0, temperature units for page
        // 1, each indexed by its setting.
        switch (pageIndex) {
        case 0:
            String[] weightUnits = getResources().getStringArray(R.array.weight_unit);
            int weightUnitIndex = AppSettings.getWeightUnit(context);
            chartYUnit.setText(weightUnits[weightUnitIndex]);
            break;
        case 1:
            String[] tempUnits = getResources().getStringArray(R.array.temperature_unit);
            int tempUnitIndex = AppSettings.getTempUnitIndex(context);
            chartYUnit.setText(tempUnits[tempUnitIndex]);
            break;
        }

        // A new CombinedChart is built on every refresh and always opens on today's range,
        // whatever selectedDate is.
        initChart(context);
        Calendar _c = Calendar.getInstance();
        centerDate = periodDao.toMillis(_c.get(Calendar.YEAR),
                _c.get(Calendar.MONTH), _c.get(Calendar.DAY_OF_MONTH));
        PeriodChartFragment.this.loadData(context, centerDate, new DataLoadCallback() {

            @Override
            public void onLoaded() {
                // After loading, the view moves so the last temperature reading, or today when the
                // range has none, lies 15 indexes from the left edge; then the year label is
                // settled.
                int visibleToIx;
                if (firstTempIndex != -1) {
                    visibleToIx = lastTempIndex;
                    PeriodChartFragment.this.combinedChart.moveViewToX((float) (lastTempIndex
                            - VISIBLE_X_DATA));
                } else {
                    visibleToIx = getDayIndex(System.currentTimeMillis());
                    PeriodChartFragment.this.combinedChart.moveViewToX((float) (visibleToIx - VISIBLE_X_DATA));
                }
                checkScrollDirection(visibleToIx);
            }
        });

        // Page 0 shows the weight layout and the top divider; page 1 shows the cycle chart layout
        // and the top shadow.
        switch (pageIndex) {
        case 0:
            divideLineTop.setVisibility(View.VISIBLE);
            topShadowUp.setVisibility(View.GONE);
            cycleChartLayout.setVisibility(View.GONE);
            weightChartLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            divideLineTop.setVisibility(View.GONE);
            topShadowUp.setVisibility(View.VISIBLE);
            cycleChartLayout.setVisibility(View.VISIBLE);
            weightChartLayout.setVisibility(View.GONE);
            break;
        }

    }

    /**
     * unitFlag is pageIndex and type is savedIndex, as refresh passes them. The value series
     * always comes first. Type 0 also gets period and month series and, when the setting is on,
     * the ovulation series. In monthMode its periods come from the
     * getFirstCalendarDay..getLastDayOfMonth range, otherwise from the cycle start..end range.
     */
    private XYMultipleSeriesDataset buildDataset(long curDate, int type,
            int unitFlag) {

        Context context = getActivity();
        XYMultipleSeriesDataset multiDs = new XYMultipleSeriesDataset();

        org.achartengine.model.XYSeries tempSeries = buildSeries(curDate, type,
                unitFlag);
        multiDs.addSeries(tempSeries);
        if (type == 0) {
            ArrayList<PeriodCompat> p;
            if (monthMode) {

                 p = periodDao.getPeriods(
                        context,
                        periodDao.getFirstCalendarDay(curDate),
                        periodDao.getLastDayOfMonth(periodDao
                                .getMonthOf(curDate)));

            } else {

                 p = periodDao.getPeriods(
                        context,
                        periodDao.getCycleStartDate(curDate),
                        periodDao.getCycleEndDate(curDate));

            }
            XYSeries period = buildPeriodSeries(p);
            multiDs.setMensesSeries(period);
            XYSeries month = buildMonthSeries();
            multiDs.setMonthSeries(month);
            if (AppSettings.isOvulationShown(context)) {
                XYSeries ovulation = buildOvulationSeries(p);
                multiDs.setPeriodMarkSeries(ovulation);
            }
        }
        if (unitFlag == 1) {
            multiDs.a(true);
        }
        return multiDs;
    }

    private org.achartengine.model.XYSeries buildSeries(long curDate,
            int type,
            int unitFlag) {
        final Context context = getActivity();
        HashMap<Double, Double> map = null;
        // unitFlag 1 reads temperatures and 0 reads weights. Type 0 reads by cycle or by year
        // depending on monthMode, and type 1 reads by week around curDate.
        switch (unitFlag) {
        case 1:
            if (type == 0) {
                map = (monthMode ? periodDao
                        .getTempByCycle(context,
                                noteDao,
                                curDate)
                        : periodDao
                                .getTempByYear(
                                        context,
                                        noteDao,
                                        curDate));
            } else {
                map = periodDao.getTempByWeek(context,
                        noteDao, curDate);
            }
            break;
        case 0:
            if (type == 0) {
                map = (monthMode ? periodDao
                        .getWeightByCycle(context,
                                noteDao,
                                curDate)
                        : periodDao
                                .getWeightByYear(
                                        context,
                                        noteDao,
                                        curDate));
            } else {
                map = periodDao
                        .getWeightByWeek(context,
                                noteDao, curDate);
            }
            break;
        }

        Iterator<Double> it1 = map.keySet().iterator();
        org.achartengine.model.XYSeries tempSeries = new org.achartengine.model.XYSeries(
                "");
        // All four bounds return to their defaults on each call, so values from another page or
        // range do not carry over. The first positive value then replaces both bounds of its kind.
        boolean isFristAssign = true;
        if (AppSettings.getTempUnitIndex(context) != 0) {
            tempMin = defaultFahrenheitMin;
            tempMax = defaultFahrenheitMax;
        } else {
            tempMin = defaultCelsiusMin;
            tempMax = defaultCelsiusMax;
        }
        weightMin = defaultWeightMin;
        weightMax = defaultWeightMax;
        while (it1.hasNext()) {
            double day = it1.next();
            // Values of 0 or below are skipped; the negated comparison also skips NaN.
            if (!(map.get(day) > 0)) {
                continue;
            }
            // The branch checks the pageIndex field rather than unitFlag; refresh passes pageIndex
            // as unitFlag, so the two agree.
            if (pageIndex == 0) {
                // A non-zero weight unit multiplies the stored value by 0.45359237 and rounds
                // half-up to two places, so 150 becomes 68.04.
                if (AppSettings.getWeightUnit(context) != 0) {
                    // kg
                    BigDecimal weight = new BigDecimal(
                            map.get(day).doubleValue())
                            .multiply(new BigDecimal(0.45359237d)).setScale(2,
                                    BigDecimal.ROUND_HALF_UP);
                    tempSeries.add(day, weight.doubleValue());
                    if (isFristAssign) {
                        weightMin = weight.doubleValue();
                        weightMax = weight.doubleValue();
                        isFristAssign = false;
                    }
                    if (weight.doubleValue() <= weightMin) {
                        weightMin = weight.doubleValue();
                    } else if (weight.doubleValue() >= weightMax) {
                        weightMax = weight.doubleValue();
                    }
                } else {// lb
                    tempSeries.add(day, map.get(day));
                    if (isFristAssign) {
                        weightMin = map.get(day).doubleValue();
                        weightMax = map.get(day).doubleValue();
                        isFristAssign = false;
                    }
                    if (map.get(day).doubleValue() <= weightMin) {
                        weightMin = map.get(day).doubleValue();
                    } else if (map.get(day).doubleValue() >= weightMax) {
                        weightMax = map.get(day).doubleValue();
                    }
                }
            } else {

                // Same decimal conversion as toFahrenheit, applied to each reading before it is
                // added and compared.
                if (AppSettings.getTempUnitIndex(context) != 0) {
                    // fahrenheit
                    BigDecimal temperature = new BigDecimal(map.get(day))
                            .multiply(new BigDecimal(9d))
                            .divide(new BigDecimal(5d), 5,
                                    BigDecimal.ROUND_HALF_UP)
                            .add(new BigDecimal(32d))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    tempSeries.add(day, temperature.doubleValue());
                    if (isFristAssign) {
                        tempMin = temperature.doubleValue();
                        tempMax = temperature.doubleValue();
                        isFristAssign = false;
                    }
                    if (temperature.doubleValue() <= tempMin) {
                        tempMin = temperature.doubleValue();
                    } else if (temperature.doubleValue() >= tempMax) {
                        tempMax = temperature.doubleValue();
                    }
                } else {
                    // celsius
                    tempSeries.add(day, map.get(day));
                    if (isFristAssign) {
                        tempMin = map.get(day).doubleValue();
                        tempMax = map.get(day).doubleValue();
                        isFristAssign = false;
                    }
                    if (map.get(day).doubleValue() <= tempMin) {
                        tempMin = map.get(day).doubleValue();
                    } else if (map.get(day).doubleValue() >= tempMax) {
                        tempMax = map.get(day).doubleValue();
                    }
                }
            }
        }
        // Both ranges are set on every call, whichever page is shown; the one not in use is padded
        // from its defaults.
        setYRange(tempMin, tempMax);
        setWeightRange(weightMin, weightMax);
        // An empty map gets a single (-1, -1) point, so the series always has at least one point.
        if (map.size() <= 0) {
            tempSeries.add(-1.0, -1.0);// is empty
        }
        return tempSeries;
    }

    /**
     * For each period, adds a point with y 1 at its start and y 2 at start plus the menses length,
     * both through toChartX; a zero-length period puts its end point one x unit later. Returns
     * null for an empty list.
     */
    private org.achartengine.model.XYSeries buildPeriodSeries(
                                                            ArrayList<PeriodCompat> periods) {
        int period_length;
        long period_start;
        long period_end;
        org.achartengine.model.XYSeries exists = null;
        if (periods.size() > 0) {

            exists = new org.achartengine.model.XYSeries("");

            for (PeriodCompat p : periods) {
                period_length = Math
                        .abs(p.getSafeMensesLength(true));
                period_start = p.getMenses_start();
                period_end = periodDao.addDays(period_start, period_length);
                if (period_length == 0) {
                    exists.add(periodDao.toChartX(p.getMenses_start()),
                            1);
                    exists.add(periodDao.toChartX(period_end) + 1, 2);
                } else {
                    exists.add(periodDao.toChartX(p.getMenses_start()),
                            1);
                    exists.add(periodDao.toChartX(period_end), 2);
                }
            }
        }
        return exists;
    }

    /**
     * Uses the same window rule as markOvulationDays. y 1 marks the ovulation day (only for a
     * positive offset), y 2 the first day of the window (or y 4 when that is the ovulation day
     * itself), and y 3 the last. Cycle 28, offset 14 and menses 4 give day 14 (1), day 9 (2) and
     * day 15 (3).
     */
    private org.achartengine.model.XYSeries buildOvulationSeries(
                                                               ArrayList<PeriodCompat> periods) {
        final Context context = getActivity();

        org.achartengine.model.XYSeries o = null;
        if (periods.size() > 0) {

            o = new org.achartengine.model.XYSeries("");

            for (PeriodCompat p : periods) {
                boolean isPregnancy = p.isPregnancy();
                if (isPregnancy) {
                    continue;
                }
                int ovulationday = periodDao.getOvulationOffset(context,
                        noteDao, p);
                int ppInterval = p.getPeriod_length();
                int highRiskEnd = ppInterval - Math.abs(ovulationday);
                int duration = Math.abs(p.getSafeMensesLength(true));

                if (ppInterval >= 21 && highRiskEnd >= duration + 1) {
                    int mIvt = 5;
                    long day1 = periodDao.addDays(p.getMenses_start(),
                            highRiskEnd);
                    long day6 = periodDao.addDays(p.getMenses_start(),
                            highRiskEnd - mIvt);
                    long dayAfterOvulation = periodDao.addDays(p.getMenses_start(),
                            highRiskEnd + 1);
                    long lastDayOfDanger = periodDao.addDays(p.getMenses_start(),
                            ppInterval - 1);
                    long firstDayOfDanger = periodDao.addDays(p.getMenses_start(),
                            1 + duration);
                    // The window starts no earlier than five days before ovulation and ends no
                    // later than the day after it.
                    firstDayOfDanger = firstDayOfDanger < day6 ? day6
                            : firstDayOfDanger;
                    lastDayOfDanger = lastDayOfDanger >= dayAfterOvulation ? dayAfterOvulation
                            : lastDayOfDanger;
                    if (ovulationday > 0) {
                        o.add(periodDao.toChartX(day1), 1);
                    }
                    if (day1 != firstDayOfDanger) {
                        o.add(periodDao.toChartX(firstDayOfDanger),
                                2);
                    } else {
                        o.add(periodDao.toChartX(firstDayOfDanger),
                                4);
                    }
                    o.add(periodDao.toChartX(lastDayOfDanger),
                            3);

                }
            }
        }
        return o;
    }

    /**
     * Returns 12 points at y 6, each on the 1st of a month. In monthMode they are the month of
     * getMonthOf(selectedDate) and the 11 before it; otherwise they are every month of
     * selectedDate's year. January points have their hour set to 6.
     */
    private org.achartengine.model.XYSeries buildMonthSeries() {
        org.achartengine.model.XYSeries m = new org.achartengine.model.XYSeries(
                "");
        if (monthMode) {
            Calendar _c0 = Calendar.getInstance();
            _c0.setTimeInMillis(periodDao.getMonthOf(selectedDate));
            _c0.set(Calendar.DAY_OF_MONTH, 1);
            if (_c0.get(Calendar.MONTH) == 0) {
                _c0.set(Calendar.HOUR_OF_DAY, 6);
            }

            m.add(_c0.getTimeInMillis(), 6);
            for (int i = 0; i < 11; i++) {
                _c0.add(Calendar.MONTH, -1);
                _c0.set(Calendar.DAY_OF_MONTH, 1);
                if (_c0.get(Calendar.MONTH) == 0) {
                    _c0.set(Calendar.HOUR_OF_DAY, 6);
                }

                m.add(_c0.getTimeInMillis(), 6);
            }
        } else {

            Calendar _c0 = Calendar.getInstance();
            _c0.setTimeInMillis(selectedDate);
            for (int i = 0; i < 12; i++) {
                _c0.set(Calendar.MONTH, i);
                _c0.set(Calendar.DAY_OF_MONTH, 1);
                if (i == 0) {
                    _c0.set(Calendar.HOUR_OF_DAY, 6);
                }

                m.add(_c0.getTimeInMillis(), 6);
            }

        }
        return m;
    }

    /**
     * Same widening as buildLineData, except that padding is added when a bound equals a reading
     * exactly rather than within 0.1. 36.0 to 36.9 gives 36 to 37, then 35.5 to 37 because the
     * floor equals 36.0. The result is then clamped to the unit limits.
     */
    private void setYRange(double tempMin, double tempMax) {
        double lowerBound = Math.floor(tempMin);
        double upperBound = Math.ceil(tempMax);
        if (lowerBound == upperBound) {
            this.tempMin = lowerBound - 0.5;
            this.tempMax = upperBound + 0.5;
        } else if (upperBound - lowerBound <= 0.5) {
            if (tempMin - lowerBound > upperBound - tempMax) {
                this.tempMax = upperBound + 0.5;
                this.tempMin = lowerBound;
            } else {
                this.tempMin = lowerBound - 0.5;
                this.tempMax = upperBound;
            }
        } else {
            this.tempMin = lowerBound;
            this.tempMax = upperBound;
        }
        if (this.tempMin == tempMin)
            this.tempMin -= 0.5;
        if (this.tempMax == tempMax)
            this.tempMax += 0.5;
        Context context = getActivity();
        if (AppSettings.getTempUnitIndex(context) != 0) {
            this.tempMin = this.tempMin > axisFahrenheitMin ? this.tempMin
                    : axisFahrenheitMin;
            this.tempMax = this.tempMax < axisFahrenheitMax ? this.tempMax
                    : axisFahrenheitMax;
            if (this.tempMax < this.tempMin) {
                this.tempMin = axisFahrenheitMin;
                this.tempMax = axisFahrenheitMax;
            }
        } else {
            this.tempMin = this.tempMin > axisCelsiusMin ? this.tempMin
                    : axisCelsiusMin;
            this.tempMax = this.tempMax < axisCelsiusMax ? this.tempMax
                    : axisCelsiusMax;
            if (this.tempMax < this.tempMin) {
                this.tempMin = axisCelsiusMin;
                this.tempMax = axisCelsiusMax;
            }
        }
    }

    /**
     * Truncates toward zero and pads one unit on each side, never going below 0: 68.04 to 70.5
     * gives 67 to 71, and a minimum of 0.5 gives −1, which becomes 0.
     */
    private void setWeightRange(double weightMin, double weightMax) {
        this.weightMin = (double) (int) weightMin - 1;
        this.weightMax = (double) (int) weightMax + 1;
        if (this.weightMin <= 0) {
            this.weightMin = 0d;
        }
    }

    /**
     * Sizes are multiplied by the density from AppSettings. The last margin is 2 × scale in mode 0
     * and 15 × scale in week mode. Month labels use the "MMM" format in mode 0 on either page.
     */
    private XYMultipleSeriesRenderer buildRenderer() {
        Context context = getActivity();
        Locale locale = context.getResources().getConfiguration().locale;
        float scale = AppSettings.getDensity(getActivity());
        XYMultipleSeriesRenderer tempR = new XYMultipleSeriesRenderer();
        tempR.setLabelsTextSize(10 * scale);
        tempR.setAxisTitleTextSize(16 * scale);
        tempR.setChartTitleTextSize(10 * scale);
        tempR.setZoomButtonsVisible(false);
        tempR.setPointSize(3 * scale);
        XYSeriesRenderer tempRenderer = new XYSeriesRenderer();
        tempRenderer.setColor(Color.rgb(228, 54, 95));
        tempRenderer.setPointStyle(PointStyle.CIRCLE);
        tempRenderer.setFillPoints(true);
        tempRenderer.setLineWidth(2 * scale);

        tempR.addSeriesRenderer(tempRenderer);
        tempR.setMarginsColor(Color.rgb(137, 137, 137));
        tempR.setAxesColor(Color.BLACK);
        tempR.setLabelsColor(Color.BLACK);
        tempR.setShowGrid(false);
        tempR.setGridColor(Color.WHITE);
        if (savedIndex == 0) {
            tempR.setMargins(new int[] { (int) (15 * scale), (int) (30 * scale),
                    (int) (10 * scale), (int) (2 * scale) });
        } else {
            tempR.setMargins(new int[] { (int) (15 * scale), (int) (30 * scale),
                    (int) (10 * scale), (int) (15 * scale) });
        }
        tempR.setXLabelsAlign(Paint.Align.CENTER);
        tempR.setYLabelsAlign(Paint.Align.RIGHT);
        tempR.x(0xFFFFC5C8);
        tempR.y(0xFFFFEE96);
        tempR.setZoomEnabled(false, false);

        switch (pageIndex) {
        case 0: // weight
            if (savedIndex == 0) {
                tempR.setMonthLabelLocale(locale);
                tempR.setMonthLabelFormat("MMM");
            }
            break;
        case 1: // temperature
            if (savedIndex == 0) {
                tempR.setMonthLabelLocale(locale);
                tempR.setMonthLabelFormat("MMM");
            }
            break;
        }
        // The mode-specific axis setup runs after the shared styling, and the renderer is then
        // marked as scrolling.
        configureRenderer(tempR);
        tempR.setInScroll(true);
        return tempR;
    }

    private void configureRenderer(XYMultipleSeriesRenderer renderer) {

        Context context = getActivity();

        for (int i = 0, len = renderer.getSeriesRendererCount(); i < len; i++) {
            org.achartengine.renderer.XYSeriesRenderer renderer2 = (org.achartengine.renderer.XYSeriesRenderer) renderer
                    .getSeriesRendererAt(i);
            renderer2.setFillPoints(true);
        }

        switch (savedIndex) {
        case 0: // month mode
            // In mode 0 the x axis is time in milliseconds. It shows 29 days, from 14 days before
            // selectedDate to 15 after, shifted to stay inside yearStart..yearEnd; when
            // selectedDate is 5 days after yearStart, the window is yearStart to yearStart plus 29
            // days.
            renderer.setXLabels(30);

            long yearStart = 0L;
            long yearEnd = 0L;
            if (monthMode) {
                yearStart = periodDao.getFirstCalendarDay(selectedDate);
                // One extra day (86400000 ms) is added so the last day lies inside the pan limits.
                yearEnd = periodDao.getLastDayOfMonth(periodDao
                        .getMonthOf(selectedDate)) + 86400000L;
            } else {
                yearStart = periodDao
                        .getCycleStartDate(selectedDate);
                yearEnd = periodDao
                        .getCycleEndDate(selectedDate) + 86400000L;
            }
            if (selectedDate - 14 * 86400000L < yearStart) {
                renderer.setXAxisMin((double) yearStart);
                renderer.setXAxisMax((double) (yearStart + 29 * 86400000L));
            } else if (selectedDate + 15 * 86400000L > yearEnd) {
                renderer.setXAxisMin((double) (yearEnd - 29 * 86400000L));
                renderer.setXAxisMax((double) yearEnd);
            } else {
                renderer.setXAxisMin((double) (selectedDate - 14 * 86400000L));
                renderer.setXAxisMax((double) (selectedDate + 15 * 86400000L));
            }
            renderer.setShowLegend(false);
            // Weight pans vertically between 0 and 10000. Temperature pans only within the unit's
            // axis limits, matching the clamp in setYRange.
            if (pageIndex == 0) {
                renderer.setYAxisMin(weightMin);
                renderer.setYAxisMax(weightMax);
                renderer.setYLabels(20);
                renderer.setPanLimits(new double[] { yearStart, yearEnd, 0, 10000 });
            } else {
                renderer.setYAxisMin(tempMin);
                renderer.setYAxisMax(tempMax);
                renderer.setYLabels(10);
                int tempUnitIndex = AppSettings.getTempUnitIndex(context);
                renderer.setPanLimits(new double[] {
                        yearStart,
                        yearEnd,
                        tempUnitIndex == 0 ? axisCelsiusMin
                                : axisFahrenheitMin,
                        tempUnitIndex == 0 ? axisCelsiusMax
                                : axisFahrenheitMax });

            }
            break;

        // Week mode uses x 0 to 7 with weekday labels at 1 to 7. A week-start setting of 0, 1 or 6
        // starts the labels with Sunday, Monday or Saturday; any other value adds no weekday
        // labels.
        case 1: // week mode
            renderer.setXLabels(7);
            renderer.setShowLegend(false);
            renderer.setXAxisMin(0.0);
            renderer.setXAxisMax(7.0);
            int weekStartDay = AppSettings.getWeekStart(context);
            switch (weekStartDay) {
            case 0:
                renderer.addXTextLabel(1.0, getResources().getString(
                        R.string.sunday));
                renderer.addXTextLabel(2.0, getResources().getString(
                        R.string.monday));
                renderer.addXTextLabel(3.0, getResources().getString(
                        R.string.tuesday));
                renderer.addXTextLabel(4.0, getResources().getString(
                        R.string.wednesday));
                renderer.addXTextLabel(5.0, getResources().getString(
                        R.string.thursday));
                renderer.addXTextLabel(6.0, getResources().getString(
                        R.string.friday));
                renderer.addXTextLabel(7.0, getResources().getString(
                        R.string.saturday));
                break;
            case 1:
                renderer.addXTextLabel(1.0, getResources().getString(
                        R.string.monday));
                renderer.addXTextLabel(2.0, getResources().getString(
                        R.string.tuesday));
                renderer.addXTextLabel(3.0, getResources().getString(
                        R.string.wednesday));
                renderer.addXTextLabel(4.0, getResources().getString(
                        R.string.thursday));
                renderer.addXTextLabel(5.0, getResources().getString(
                        R.string.friday));
                renderer.addXTextLabel(6.0, getResources().getString(
                        R.string.saturday));
                renderer.addXTextLabel(7.0, getResources().getString(
                        R.string.sunday));
                break;
            case 6:
                renderer.addXTextLabel(1.0, getResources().getString(
                        R.string.saturday));
                renderer.addXTextLabel(2.0, getResources().getString(
                        R.string.sunday));
                renderer.addXTextLabel(3.0, getResources().getString(
                        R.string.monday));
                renderer.addXTextLabel(4.0, getResources().getString(
                        R.string.tuesday));
                renderer.addXTextLabel(5.0, getResources().getString(
                        R.string.wednesday));
                renderer.addXTextLabel(6.0, getResources().getString(
                        R.string.thursday));
                renderer.addXTextLabel(7.0, getResources().getString(
                        R.string.friday));
                break;
            default:
                break;
            }

            if (pageIndex == 0) {
                renderer.setYAxisMin(weightMin);
                renderer.setYAxisMax(weightMax);
                renderer.setYLabels(20);
                renderer.setPanLimits(new double[] { 0, 7, 0, 10000 });
                renderer.setZoomLimits(new double[] { 0, 7, 0, 10000 });
            } else {
                renderer.setYAxisMin(tempMin);
                renderer.setYAxisMax(tempMax);
                renderer.setYLabels(10);
                int tempUnitIndex = AppSettings.getTempUnitIndex(context);
                renderer.setPanLimits(new double[] {
                        0,
                        7,
                        tempUnitIndex == 0 ? axisCelsiusMin
                                : axisFahrenheitMin,
                        tempUnitIndex == 0 ? axisCelsiusMax
                                : axisFahrenheitMax });
                renderer.setZoomLimits(new double[] {
                        0,
                        7,
                        tempUnitIndex == 0 ? axisCelsiusMin
                                : axisFahrenheitMin,
                        tempUnitIndex == 0 ? axisCelsiusMax
                                : axisFahrenheitMax });
            }
            break;
        }

    }

    /**
     * Switches pageIndex between 0 and 1, stores it through setChartMode, tells the listener, then
     * refreshes in month mode. Any other pageIndex is left as it is, but the refresh still
     * happens.
     */
    @Override
    public void attachContext(Context context) {

        switch (pageIndex) {
        case 0:
            pageIndex = 1;
            cycleChartLayout.setVisibility(View.VISIBLE);
            weightChartLayout.setVisibility(View.GONE);
            AppSettings.setChartMode(context, 1);
            if (listener != null) {
                listener.onTabSelected(pageIndex);
            }
            break;
        case 1:
            pageIndex = 0;
            cycleChartLayout.setVisibility(View.GONE);
            weightChartLayout.setVisibility(View.VISIBLE);
            AppSettings.setChartMode(context, 0);
            if (listener != null) {
                listener.onTabSelected(pageIndex);
            }
            break;
        }

        monthMode = true;
        refresh();
    }

    /**
     * Range start used by every range calculation in this class.
     */
    private long getMonthStart(long time) {
        return periodDao.getFirstCalendarDay(time);
    }

    /**
     * Range end: getLastDayOfMonth of getMonthOf(time).
     */
    private long getMonthEnd(long time) {
        return periodDao.getLastDayOfMonth(periodDao.getMonthOf(time));
    }

    /**
     * Moves one year back, then to day 1 at midnight: 15 March becomes 1 March of the year before.
     */
    public long getPrevYearStart(long time) {

        Calendar tempCal = Calendar.getInstance();
        tempCal.setTimeInMillis(time);
        tempCal.add(Calendar.YEAR, -1);
        tempCal.set(Calendar.DAY_OF_MONTH, 1);
        tempCal.set(Calendar.HOUR_OF_DAY, 0);
        tempCal.set(Calendar.MINUTE, 0);
        tempCal.set(Calendar.SECOND, 0);
        tempCal.set(Calendar.MILLISECOND, 0);
        return tempCal.getTimeInMillis();
    }

    /**
     * Moves one year forward, then to day 1 at midnight.
     */
    public long getNextYearStart(long time) {

        Calendar tempCal = Calendar.getInstance();
        tempCal.setTimeInMillis(time);
        tempCal.add(Calendar.YEAR, 1);
        tempCal.set(Calendar.DAY_OF_MONTH, 1);
        tempCal.set(Calendar.HOUR_OF_DAY, 0);
        tempCal.set(Calendar.MINUTE, 0);
        tempCal.set(Calendar.SECOND, 0);
        tempCal.set(Calendar.MILLISECOND, 0);
        return tempCal.getTimeInMillis();
    }

    /**
     * Shows "--" in every detail field along with the no-input state for the ovulation test; any
     * exception is only printed.
     */
    private void resetTexts() {
        try {
            temperatureText.setText("--");
            intercourseText.setText("--");
            cycleDayText.setText("--");
            dateTimeText.setText("--");
            ovulationNoInput.setText("--");
            ovulationNoInput.setVisibility(View.VISIBLE);
            ovulationImage.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
