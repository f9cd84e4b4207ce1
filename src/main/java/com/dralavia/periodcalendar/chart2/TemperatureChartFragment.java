/*
 * Shows a scrolling chart of daily body temperatures, with period and fertile-window bands along
 * the x axis and ovulation markers, for the day range that rangeStart and rangeEnd give around
 * currentMillis. onCreateView finds the views, reads the shared repositories and then calls
 * setupChart, which configures the chart and makes the first load. loadCycleData builds one x
 * label per day plus cycle-day numbers for the top row. It then queues two tasks on a single
 * background thread: marking ovulation and fertile ranges, and reading notes so createChartData
 * can build the temperature line and heart markers on the UI thread. Scrolling past either edge of
 * the chart moves currentMillis a year and reloads. Touching or scrolling onto a point fills the
 * info panel through showPointInfo.
 */
package com.dralavia.periodcalendar.chart2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.RangeBand;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.listener.OnChartScrollListener;
import com.github.mikephil.charting.listener.OnChartValueScrolledListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.listener.OnTouchStatusChangeListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TemperatureChartFragment extends Fragment {
    public final String pageName = "report 体温页面";
    private final double minCelsius = 36;
    private final double maxCelsius = 36;
    private final double minFahrenheit = 96;
    private final double maxFahrenheit = 100;
    /**
     * Hard bounds for the y axis in createChartData: whatever range the readings give is clamped
     * to 29.5–50.5 in Celsius or 85.1–122.9 in Fahrenheit.
     */
    private final double minCelsiusBase = 29.5;
    private final double maxCelsiusBase = 50.5;
    private final double minFahrenheitBase = 85.1;
    private final double maxFahrenheitBase = 122.9;
    private BaseActivity activity;
    private double lowerTempLimit;
    private double upperTempLimit;
    /**
     * Timestamp of the range now shown. dayIndexOf, markPeriodRanges and markFertileRanges measure
     * x positions from rangeStart(currentMillis), so it must be set before loadChart is called;
     * every call to loadChart passes it.
     */
    private long currentMillis;
    private long todayStart;

    /**
     * X indices of the earliest and latest temperature entry in the last built data, or -1 when
     * there is none. createChartData resets both and sets them together, and the load callbacks
     * read them to choose where to scroll.
     */
    private int cycleChartFirstDataXIndex = -1;
    private int cycleChartLastDataXIndex = -1;
    /**
     * X index of the entry last scrolled onto or tapped.
     */
    private int scrollToValue = -1;
    /**
     * Told true when a touch on the chart starts and false when it ends.
     */
    private LoadCallback scrollListener;
    /**
     * One thread, so queued tasks run one after another in the order they were submitted;
     * onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private LinearLayout chartContainer;
    private LinearLayout cycleInfoLayout;
    private View rootView;

    private CombinedChart chart;

    private DatabaseUtils periodRecords;
    private CycleCalculator cycleCalculator;

    /**
     * Keeps the host activity, which must be a BaseActivity or the cast throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_chart_temp, null);
        initViews(rootView);
        initData();
        updatePmsBlock();
        setupChart();
        return rootView;
    }

    private void initViews(View rootView) {
        chartContainer = (LinearLayout) rootView.findViewById(R.id.cycle_chart);
        cycleInfoLayout = (LinearLayout) rootView.findViewById(R.id.cycle_info_layout);
    }

    /**
     * Takes the repository and calculator that AppSettings holds statically. A temperature unit
     * index of 0 means Celsius; any other index selects the Fahrenheit limits.
     */
    private void initData() {
        periodRecords = AppSettings.backupRepository;
        cycleCalculator = AppSettings.DateUtils;
        Calendar today = Calendar.getInstance();
        todayStart = cycleCalculator.toMillis(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        if (AppSettings.getTempUnitIndex(activity) != 0) {
            lowerTempLimit = minFahrenheit;
            upperTempLimit = maxFahrenheit;
        } else {
            lowerTempLimit = minCelsius;
            upperTempLimit = maxCelsius;
        }
    }

    /**
     * Each call builds a fresh CombinedChart that replaces whatever the container held, wires its
     * listeners, sets up both axes, and then loads the range around today.
     */
    public void setupChart() {
        if (chartContainer == null) {
            return;
        }
        chart = new CombinedChart(activity);
        chartContainer.removeAllViews();
        chartContainer.addView(chart);

        chart.getLegend().setEnabled(false);
        chart.setNoDataText(getString(R.string.loding));
        chart.setBackgroundColor(Color.WHITE);
        chart.setDrawGridBackground(true);
        chart.setHighlightIndicatorEnabled(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setGridBackgroundColor(Color.WHITE);
        //不可以缩放
        chart.setScaleEnabled(false);
        chart.setHighlightIndicatorEnabled(true);
        chart.getLegend().setEnabled(false);
        chart.setDescription("");
        chart.setClearHighlightWhenDrag(true);
        // Prints whole values with no decimals and other values as the float prints, for example
        // 37.0 becomes "37" and 36.5 stays "36.5".
        chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value == Math.round(value)) {
                    return "" + Math.round(value);
                } else {
                    return value + "";
                }
            }
        });

        // Scatter is drawn last, so heart markers sit on top of the temperature line.
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        // Reports only the start and end of a touch, true and then false, to whatever listener is
        // set.
        chart.setOnTouchStatusChangeListener(new OnTouchStatusChangeListener() {
            @Override
            public void onTouchStart() {
                if (scrollListener != null) {
                    scrollListener.onNoScrollChanged(true);
                }
            }

            @Override
            public void onTouchEnd() {
                if (scrollListener != null) {
                    scrollListener.onNoScrollChanged(false);
                }
            }
        });

        // Scrolling onto an entry and tapping it do the same thing: they record its x index and
        // refill the info panel.
        chart.setOnChartValueScrolledListener(new OnChartValueScrolledListener() {
            @Override
            public void onValueScrolled(Entry entry) {
                scrollToValue = entry.getXIndex();
                showPointInfo(entry);
            }
        });

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
                scrollToValue = entry.getXIndex();
                showPointInfo(entry);
            }

            @Override
            public void onNothingSelected() {

            }
        });

        // Reaching the start of the data moves back one year and reloads, and reaching the end
        // moves forward one year; the year methods only change the caption.
        chart.setOnChartScrollListener(new OnChartScrollListener() {
            @Override
            public void onScrolledToStart() {
                // Same month one year earlier, on its first day at midnight; for example a
                // timestamp in May of year Y becomes the first of May of year Y-1.
                currentMillis = getPreviousYearMonthStart(currentMillis);
                loadChart(currentMillis, new ScrollCallback() {
                    @Override
                    public void onLoaded() {
                        // After an earlier range loads, the view goes to its latest temperature
                        // point, or to index 400 when there are none. The scroll index set by
                        // loadCycleData is then compared with that target to pick which year
                        // caption to show.
                        int targetIndex = 400;
                        if (cycleChartLastDataXIndex != -1) {
                            scrollToIndex(cycleChartLastDataXIndex);
                            targetIndex = cycleChartLastDataXIndex;
                        } else {
                            scrollToIndex(400);
                        }

                        if (chart.getScrollToValue() < targetIndex) {
                            //INCREASE_YEAR
                            if (chart.getOnChartScrollListener() != null) {
                                chart.getOnChartScrollListener().onYearIncreased();
                            }
                        } else {
                            //DECREASE_YEAR
                            if (chart.getOnChartScrollListener() != null) {
                                chart.getOnChartScrollListener().onYearDecreased();
                            }
                        }
                    }
                });
            }

            @Override
            public void onScrolledToEnd() {
                currentMillis = getNextYearMonthStart(currentMillis);
                loadChart(currentMillis, new ScrollCallback() {
                    @Override
                    public void onLoaded() {
                        // Mirrors the start-edge case: after a later range loads, the view goes to
                        // its earliest temperature point, or to index 0 when there are none.
                        int targetIndex = 0;
                        if (cycleChartFirstDataXIndex != -1) {
                            scrollToIndex(cycleChartFirstDataXIndex);
                            targetIndex = cycleChartFirstDataXIndex;
                        } else {
                            scrollToIndex(0);
                        }

                        if (chart.getScrollToValue() < targetIndex) {
                            //INCREASE_YEAR
                            if (chart.getOnChartScrollListener() != null) {
                                chart.getOnChartScrollListener().onYearIncreased();
                            }
                        } else {
                            //DECREASE_YEAR
                            if (chart.getOnChartScrollListener() != null) {
                                chart.getOnChartScrollListener().onYearDecreased();
                            }
                        }
                    }
                });
            }

            @Override
            public void onYearDecreased() {
                if (cycleCalculator.startOfDay(currentMillis) >= rangeStart(currentMillis)) {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(currentMillis);
                    c2.add(Calendar.YEAR, -1);
                    chart.setDescription(c2.get(Calendar.YEAR) + "");
                } else {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(currentMillis);
                    chart.setDescription(c2.get(Calendar.YEAR) + "");
                }
            }

            @Override
            public void onYearIncreased() {
                if (cycleCalculator.startOfDay(currentMillis) >= rangeStart(currentMillis)) {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(currentMillis);
                    chart.setDescription(c2.get(Calendar.YEAR) + "");
                } else {
                    Calendar c2 = Calendar.getInstance();
                    c2.setTimeInMillis(currentMillis);
                    c2.add(Calendar.YEAR, 1);
                    chart.setDescription(c2.get(Calendar.YEAR) + "");
                }
            }
        });
        chart.getAxisRight().setEnabled(false);
        YAxis y = chart.getAxisLeft();
        y.setDrawGridLines(true);
        y.setDrawAxisLine(true);
        y.setAxisLineColor(Color.BLACK);
        y.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        int color = Color.rgb(239, 231, 223);
        y.setGridColor(color);
        // Placeholder bounds; createChartData replaces them with bounds taken from the data.
        y.setAxisMaxValue(50f);
        y.setAxisMinValue(20f);
        y.setStartAtZero(false);
        y.setLabelCount(10);
        y.setSpaceTop((float) 0.0);
        y.setDrawLabels(true);
        y.setTextSize(12f);
        XAxis xAxis = chart.getXAxis();
        // Labels on both sides: the bottom row shows dates and the top row shows the cycle-day
        // numbers that loadCycleData provides, captioned from a string resource.
        xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.BLACK);
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(color);
        xAxis.setSpaceBetweenLabels(1);

        xAxis.setTopCaption(getString(R.string.widget_cycle_day));

        Calendar today = Calendar.getInstance();
        // The first load always centres on today's date.
        currentMillis = cycleCalculator.toMillis(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        // First and last data index are set together, so checking the first one is enough. The
        // left edge is placed 15 entries before the latest reading, which puts it mid-screen in
        // the 30-entry window; with no readings the view goes to today instead.
        loadChart(currentMillis, new ScrollCallback() {
            @Override
            public void onLoaded() {
                if (cycleChartFirstDataXIndex != -1) {
                    chart.moveViewToX((float) (cycleChartLastDataXIndex - 15));
                } else {
                    int index = dayIndexOf(System.currentTimeMillis());
                    chart.moveViewToX((float) (index - 15));
                }
            }
        });
    }

    /**
     * Fahrenheit = Celsius × 9 / 5 + 32, with the division rounded half-up to 5 places and the
     * result to 2. For example, 36.7 gives 330.3, then 66.06000, then 98.06.
     */
    private double celsiusToFahrenheit(double celsius) {
        return new BigDecimal(celsius).multiply(new BigDecimal(9)).divide(new BigDecimal(5), 5, BigDecimal.ROUND_HALF_UP).add(new BigDecimal(32)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Temperatures are stored in Celsius. With unit index 0 the value is only rounded half-up to 2
     * places, for example 36.734 becomes 36.73; any other index converts it to Fahrenheit.
     */
    private double roundTemperature(double temperature) {
        if (AppSettings.getTempUnitIndex(activity) == 0) {
            BigDecimal bd = new BigDecimal(temperature);
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.doubleValue();
        } else {
            return celsiusToFahrenheit(temperature);
        }
    }

    private void loadChart(final long timestamp, final ScrollCallback callback) {
        loadCycleData(timestamp, callback);
    }

    /**
     * Rebuilds the axis for the range of the given timestamp. The label lists, the period bands
     * and the scroll target are built at once on the UI thread, while the ovulation marking and
     * the note loading run as queued tasks.
     */
    private void loadCycleData(final long timestamp, final ScrollCallback callback) {
        // A point selected in the old range would be stale, so the panel is reset first.
        clearInfo();
        XAxis xAxis = chart.getXAxis();
        // Drops the period and fertile bands of the previous range before new ones are added.
        xAxis.removeAllRanges();
        Calendar monthCal = Calendar.getInstance();
        monthCal.setTimeInMillis(rangeStart(timestamp));
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(rangeEnd(timestamp));
        // Every day from range start to range end inclusive gets a label: "MM/dd" on the first of
        // a month and "dd" on other days. cycleDayLabels grows in step with it, holding empty
        // strings for now.
        SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd");
        final List<String> xValues = new ArrayList<>();
        final List<String> cycleDayLabels = new ArrayList<>();
        while (!monthCal.after(today)) {
            if (monthCal.get(Calendar.DAY_OF_MONTH) == 1) {
                xValues.add(sdf1.format(monthCal.getTime()));
            } else {
                xValues.add(sdf2.format(monthCal.getTime()));
            }
            cycleDayLabels.add("");
            monthCal.add(Calendar.DATE, 1);
        }
        // one empty slot at each end of the axis
        xValues.add(0, "");
        xValues.add("");
        cycleDayLabels.add(0, "");
        cycleDayLabels.add("");
        xAxis.setTopValues(cycleDayLabels);
        long cycleStart;
        long cycleEnd;
        // Periods from the range a year earlier are only used when they run past the start of the
        // current range, to number its leading days.
        long previousYear = getPreviousYearMonthStart(timestamp);
        long startMonthStart = rangeStart(previousYear);
        final long startMonthEnd = rangeEnd(previousYear);
        final long endMonthStart = rangeStart(timestamp);
        final long endMonthEnd = rangeEnd(timestamp);
        final ArrayList<PeriodCompat> prevPeriods = cycleCalculator.getPeriods(activity, startMonthStart, startMonthEnd);
        final List<PeriodCompat> cyclePeriods = new ArrayList<>();
        if (prevPeriods.size() > 0) {
            cyclePeriods.addAll(prevPeriods);
            for (PeriodCompat periodCompat : prevPeriods) {
                long start = periodCompat.getMenses_start();
                int length = periodCompat.getPeriod_length();
                long end = cycleCalculator.addDays(start, length);
                if (end > endMonthStart) {
                    // For example, a period that began 10 days before the range with length 28
                    // gives offset 10 and diff 18, so x indices 1 to 18 get the labels 11 to 28.
                    int offset = cycleCalculator.daysBetween(start, endMonthStart);
                    int diff = cycleCalculator.daysBetween(endMonthStart, end);
                    int cycleDayCount = countDaysInRange(timestamp);
                    for (int i = 0, cycleDay = offset + 1; i + 0 < cycleDayCount && i + 0 < diff; i++, cycleDay++) {
                        cycleDayLabels.set(0 + i + 1, String.valueOf(cycleDay));
                    }
                }
            }
        }
        // Periods that fall inside the current range give both cycle-day numbers and a shaded
        // period band.
        ArrayList<PeriodCompat> currentPeriods = cycleCalculator.getPeriods(activity, endMonthStart, endMonthEnd);

        cycleStart = endMonthStart;
        cycleEnd = endMonthEnd;
        if (currentPeriods.size() > 0) {
            cyclePeriods.addAll(currentPeriods);
            for (PeriodCompat periodCompat : currentPeriods) {
                // The band length is the menses length plus one day; periods that end before the
                // range or start after it are skipped.
                int length = periodCompat.getSafeMensesLength(true) + 1;
                long start = periodCompat.getMenses_start();
                long end = cycleCalculator.addDays(start, length);
                if (end < endMonthStart) continue;
                if (start > endMonthEnd) continue;
                int offset;
                // For a period that began before the range, offset is the number of days from its
                // start to rangeStart(getNextYearMonthStart(start)). The band then starts at the
                // range start, and its end is shortened by that offset.
                if (start < endMonthStart) {
                    Calendar firstDayC = Calendar.getInstance();
                    firstDayC.setTimeInMillis(rangeStart(getNextYearMonthStart(start)));
                    firstDayC.add(Calendar.MONTH, 1);
                    long firstDayStart = rangeStart(getNextYearMonthStart(start));
                    int diff = cycleCalculator.daysBetween(start, firstDayStart);
                    offset = diff;
                    start = endMonthStart;
                    end = cycleCalculator.addDays(start, length - diff);
                } else {
                    offset = 0;
                }
                // A band never reaches past the last day of the range.
                if (end > endMonthEnd) {
                    end = endMonthEnd;
                }


                // si and ei are x indices, already shifted by the padding slot.
                int si = dayIndexOf(start);
                int ei = dayIndexOf(end);

                int duration = periodCompat.getPeriod_length() - offset;
                // Numbers period_length - offset days starting at x index si, counting up from
                // offset + 1, and stops at the count of days in the range. For example, a 28-day
                // period starting on the fifth day with offset 0 puts 1 to 28 at indices 5 to 32.
                for (int i = 0, cycleDay = offset + 1; i + si < si + duration && i + si <= countDaysInRange(timestamp); i++, cycleDay++) {
                    cycleDayLabels.set(si + i, String.valueOf(cycleDay));
                }
                RangeBand range = new RangeBand(si, ei);
                range.setFillColor(-2030074740);
                range.setLabel(activity.getResources().getString(R.string.legend_period));
                range.setTextColor(Color.parseColor("#550093f7"));
                chart.getXAxis().addRange(range);
            }
        }
        long finalStart = cycleStart;
        long finalEnd = cycleEnd;


        // Ovulation lines from the previous range are removed now; markPeriodRanges clears them
        // again before it draws new ones.
        chart.getXAxis().removeAllLimitLines();
        if (AppSettings.isCycleChartEnabled(activity)) {
            // 标记理论经期标记
            if (cyclePeriods.size() > 0 && executor != null) {
                // The executor has a single thread, so this marking task is posted to the UI
                // thread before the data task queued below posts its work, which reads the
                // ovulation limit lines and blanked top labels it leaves behind.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markPeriodRanges(cyclePeriods);
                            }
                        });
                    }
                });
            }
        }

        // The target is the day of the timestamp when it is on or after the range start, and the
        // range's last day otherwise. The year-caption logic in the scroll callbacks reads it back
        // through getScrollToValue.
        long currentCycleStart = cycleCalculator.startOfDay(timestamp);
        int scrollIndex;
        if (currentCycleStart >= finalStart) {
            scrollIndex = dayIndexOf(currentCycleStart);
        } else {
            scrollIndex = dayIndexOf(cycleCalculator.startOfDay(finalEnd));
        }
        chart.setScrollToValue(scrollIndex);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        chart.setDescription(c.get(Calendar.YEAR) + "");
        // The chart is emptied at once and shows its no-data text until the background load posts
        // new data.
        chart.clear();
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Runs on the executor thread; it reads notes with temperatures between
                        // the range start and end, keyed by Long.
                        final HashMap<Long, NoteCompat> notes = cycleCalculator.getNotesWithTemp(activity, periodRecords, finalStart, finalEnd);

                        // Building the data and scrolling in the callback touch the chart, so
                        // they are posted to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If building or setting the data throws, the callback is
                                    // skipped, so no scroll or year caption change follows.
                                    final CombinedData data = createChartData(xValues, notes);

                                    chart.setData(data);
                                    chart.setVisibleXRange(30f);
                                    Log.v("XINDEX", "cycleChartFirstDataXIndex = " + cycleChartFirstDataXIndex + ",cycleChartLastDataXIndex = " + cycleChartLastDataXIndex);
                                    chart.postInvalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                if (callback != null) {
                                    callback.onLoaded();
                                }
                            }
                        });


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * For each period that is not a pregnancy, this finds an ovulation date at menses start +
     * (cycle length − |ovulation offset|) and a fertile window ending on that date. Ovulation days
     * inside the range become x-axis limit lines with an icon, and the windows are then handed to
     * markFertileRanges to be shaded.
     */
    private void markPeriodRanges(List<PeriodCompat> pc) {
        chart.getXAxis().removeAllLimitLines();
        ArrayList<PeriodCompat> fertilePeriods = new ArrayList<>();
        int size = pc.size();
        if (size <= 0) {
            return;
        }
        long cycleStart = 0;

        for (int i = 0; i < size; i++) {
            PeriodCompat item = pc.get(i);
            if (item.isPregnancy()) {// exclude pregnancy
                continue;
            }
            int ovulationOffset = cycleCalculator.getOvulationOffset(activity, periodRecords, item);
            int cycleLength = item.getPeriod_length();
            int mensesLength = Math.abs(item.getSafeMensesLength(true));
            int postOvulationLength = cycleLength - Math.abs(ovulationOffset);

            PeriodCompat fertilePeriod = new PeriodCompat();
            // Cycles shorter than 21 days, or with fewer post-ovulation days than menses length +
            // 1, get no window and no marker.
            if (cycleLength < 21 || postOvulationLength < mensesLength + 1) {// if cycle is too short, fertile-cycles cannot be calculate
                continue;
            }
            // 到下次经期前没有足够的天数算出排卵日
            long mensesStart = item.getMenses_start();
            long ovulationDate = cycleCalculator.addDays(mensesStart, postOvulationLength);
            // With room for five days after menses, the window is the five days before ovulation
            // plus that day. For example, cycle 28, offset 14 and menses 5 give 14 post-ovulation
            // days, so the window starts 9 days in and has length 6.
            if (postOvulationLength >= mensesLength + 1 + 5) {// 5days before and 0days after ovulationDate
                int offset = postOvulationLength - 5;
                fertilePeriod.setMenses_start(cycleCalculator.addDays(item.getMenses_start(), offset));
                fertilePeriod.setMenses_length(1 + 5);
            } else {// 往前划1天, [月经开始,月经完,排卵日]
                // Without that room, the window starts the day after menses and runs up to
                // ovulation. For example, 8 post-ovulation days and menses 5 give start offset 6
                // and length 1 + 2 = 3.
                int indexOfMensesFinish = (1 + mensesLength);
                int offset = indexOfMensesFinish;
                fertilePeriod.setMenses_start(cycleCalculator.addDays(item.getMenses_start(), offset));
                int dayBetween = postOvulationLength - mensesLength - 1;
                fertilePeriod.setMenses_length(1 + dayBetween);
            }
            if (i != 1) {
                fertilePeriod.setPeriod_length(cycleCalculator.daysBetween(fertilePeriod.getMenses_start(), cycleStart));
            }
            // Carries this window's start into the next pass of the loop.
            cycleStart = fertilePeriod.getMenses_start();
            fertilePeriods.add(fertilePeriod);

            // 标记排卵日
            long monthStart = rangeStart(currentMillis);
            long monthEnd = rangeEnd(currentMillis);


            if (ovulationDate < monthStart || ovulationDate > monthEnd) {
                continue;
            }
            mensesStart = fertilePeriod.getMenses_start();
            long mensesEnd = cycleCalculator.addDays(mensesStart, fertilePeriod.getSafeMensesLength(true));
            // A marker needs a positive ovulation offset and an ovulation date that lies within
            // the window's own start and end.
            if (ovulationOffset > 0 && ovulationDate >= mensesStart && ovulationDate <= mensesEnd) {
                int index = dayIndexOf(ovulationDate);
                Log.v("OVULATION", index + "getTopValues().size()=" + chart.getXAxis().getTopValues().size());
                if (index >= 0 && index < chart.getXAxis().getTopValues().size()) {

                    //修改顶部文字
                    chart.getXAxis().getTopValues().set(index, "");

                    LimitLine limitLine = new LimitLine(index);
                    limitLine.setIcon(activity.getResources().getDrawable(R.drawable.icon_ovulation));
                    limitLine.disableDashedLine();
                    limitLine.setLineColor(Color.BLUE);
                    limitLine.setLineWidth(1f);
                    chart.getXAxis().addLimitLine(limitLine);
                }
            }
        }
        this.markFertileRanges(fertilePeriods);
    }

    /**
     * Ovulation markers are the only x-axis limit lines given an icon, so an icon line at this
     * index means the day is an ovulation day.
     */
    private boolean isOvulationDay(int xIndex) {
        if (chart == null) {
            return false;
        }
        boolean result = false;
        for (LimitLine limitLine : chart.getXAxis().getLimitLines()) {
            if (limitLine.getIcon() != null) {
                if (limitLine.getLimit() == xIndex) {
                    result = true;
                    break;
                }
            }
        }
        Log.v("isOvulationDay", "xIndex = " + xIndex + ",isOvulationDay=" + result);
        return result;
    }

    /**
     * Inclusive day count, for example a range whose ends are 29 days apart holds 30 days.
     */
    private int countDaysInRange(long timestamp) {
        long start = rangeStart(timestamp);
        long end = rangeEnd(timestamp);
        return cycleCalculator.daysBetween(start, end) + 1;
    }

    /**
     * Index is the day count from rangeStart(currentMillis) plus one for the padding slot, so the
     * range's first day maps to 1 and a day before the range maps to 0 or less.
     */
    private int dayIndexOf(long dayTimestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(cycleCalculator.startOfDay(dayTimestamp));
        cal.add(Calendar.MONTH, 1);
        long startTimestamp = rangeStart(currentMillis);
        return cycleCalculator.daysBetween(startTimestamp, dayTimestamp) + 1;
    }

    private long rangeStart(long timestamp) {
        return cycleCalculator.getFirstCalendarDay(timestamp);
    }

    private long rangeEnd(long timestamp) {
        return cycleCalculator.getLastDayOfMonth(cycleCalculator.getMonthOf(timestamp));
    }

    /**
     * Converts x value index - 15 to pixels through the left-axis transformer and centres the
     * viewport on that point; it does nothing before setupChart has built a chart.
     */
    public void scrollToIndex(int index) {
        if (chart != null) {
            float[] pts = new float[]{index - 15, 0};
            chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pts);
            chart.getViewPortHandler().centerViewPort(pts, chart);
        }
    }

    /**
     * Moves the timestamp one year back, then sets it to the first of that month at local
     * midnight.
     */
    public long getPreviousYearMonthStart(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.add(Calendar.YEAR, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Moves the timestamp one year forward, then sets it to the first of that month at local
     * midnight.
     */
    public long getNextYearMonthStart(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.add(Calendar.YEAR, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Adds a dashed reference line at 36.7 °C in the chosen unit, turns the notes into line
     * entries and heart entries, and sets the y-axis bounds from the readings. It also records the
     * first and last data indices that the load callbacks scroll to.
     */
    private CombinedData createChartData(List<String> dv, HashMap<Long, NoteCompat> notes) {
        YAxis yAxis = chart.getAxisLeft();
        yAxis.removeAllLimitLines();
        int unit = AppSettings.getTempUnitIndex(activity);
        if (unit == 0) {
            float value = 36.7f;
            LimitLine line = new LimitLine(value, String.format("%.2f", value));
            line.enableDashedLine(1, 1, 0f);
            line.setLineColor(Color.BLUE);
            line.setLineWidth(1f);
            line.setTextSize(8f);
            chart.getAxisLeft().addLimitLine(line);
        } else {
            // This constant is the exact double value of 36.7f, so the Fahrenheit line matches the
            // Celsius one; it converts to 98.06.
            float value = (float) celsiusToFahrenheit(36.7000007629394531d);
            LimitLine line = new LimitLine(value, String.format("%.2f", value));
            line.enableDashedLine(1, 1, 0f);
            line.setLineColor(Color.BLUE);
            line.setLineWidth(1f);
            line.setTextSize(8f);
            chart.getAxisLeft().addLimitLine(line);
        }

        CombinedData data = new CombinedData(dv);
        LineData lineData = new LineData();


        List<Entry> lineEntries = new ArrayList<>();
        List<Entry> heartEntries = new ArrayList<>();

        {
            // Sorting by key in ascending order means the first data index is taken from the
            // lowest key and the last from the highest.
            List<Map.Entry<Long, NoteCompat>> entries = new ArrayList<>(notes.entrySet());

            Collections.sort(entries, new Comparator<Map.Entry<Long, NoteCompat>>() {
                @Override
                public int compare(Map.Entry<Long, NoteCompat> entry1, Map.Entry<Long, NoteCompat> entry2) {
                    // 按照Key, 升序排列
                    return entry1.getKey().compareTo(entry2.getKey());
                }
            });

            // These are sentinels. When no note has a positive temperature they leave max below
            // min after rounding, and the clamps further down then fall back to the whole base
            // range.
            double max = Double.MIN_VALUE, min = Double.MAX_VALUE;
            cycleChartFirstDataXIndex = -1;
            cycleChartLastDataXIndex = -1;

            List<Integer> heartIndexList = new ArrayList<>();
            for (Map.Entry<Long, NoteCompat> entry : entries) {
                NoteCompat note = entry.getValue();
                int xIndex = dayIndexOf(note.getDate());

                double temperature = note.getTemperature();
                // Only positive temperatures are plotted and count toward the bounds; intimacy is
                // recorded for every note, with or without a temperature.
                if (temperature > 0) {
                    if (cycleChartFirstDataXIndex == -1) {
                        cycleChartFirstDataXIndex = xIndex;
                    }
                    // 第一个不为空的作为第一个位置
                    lineEntries.add(new Entry((float) (roundTemperature(temperature)), xIndex, note));
                    if (temperature > max) {
                        max = temperature;
                    }
                    if (temperature < min) {
                        min = temperature;
                    }

                    cycleChartLastDataXIndex = xIndex;
                }

                if (note.isIntimate()) {
                    heartIndexList.add(xIndex);
                }
            }


            // Bounds are rounded and converted like the plotted points, so they are in the display
            // unit.
            min = roundTemperature(min);
            max = roundTemperature(max);
            // Widens to whole degrees, with a half degree more when the range has no width or when
            // a reading lies within 0.1 of an edge. For example, readings 36.42 to 36.88 give an
            // axis of 36 to 37, a single reading of 37.00 gives 36.5 to 37.5, and a minimum of
            // 36.05 pushes the lower edge to 35.5.
            double lower = Math.floor(min);
            double upper = Math.ceil(max);


            if (lower == upper) {
                lower = lower - 0.5;
                upper = upper + 0.5;
            } else if (upper - lower <= 0.5) {
                if (min - lower > upper - max) {
                    upper = upper + 0.5;
                } else {
                    lower = lower - 0.5;
                }
            }
            if (Double.compare(Math.abs(lower - min), 0.1) < 0) {
                lower = lower - 0.5;
            }
            if (Double.compare(Math.abs(upper - max), 0.1) < 0) {
                upper = upper + 0.5;
            }
            min = lower;
            max = upper;


            if (unit != 0) {
                if (min <= minFahrenheitBase) {
                    min = minFahrenheitBase;
                }
                if (max >= maxFahrenheitBase) {
                    max = maxFahrenheitBase;
                }

                if (max < min) {
                    max = maxFahrenheitBase;
                    min = minFahrenheitBase;
                }
            } else {
                if (min <= minCelsiusBase) {
                    min = minCelsiusBase;
                }
                if (max >= maxCelsiusBase) {
                    max = maxCelsiusBase;
                }
                if (max < min) {
                    max = maxCelsiusBase;
                    min = minCelsiusBase;
                }
            }

            // Counts the axis values the library computes for 10 labels between the bounds. For
            // example, an axis from 36 to 37 with 10 values puts hearts at 36.08.
            double valueCount = Utils.toList(Utils.computeAxisValues(min, max, 10)).size();
            // hearts are drawn at 80% of one label step above the axis minimum
            float heartYValue = (float) ((max - min) / valueCount * 0.8f + min);

            for (int heartIndex : heartIndexList) {
                heartEntries.add(new Entry(heartYValue, heartIndex));
            }
            chart.getAxisLeft().setAxisMaxValue((float) max);
            chart.getAxisLeft().setAxisMinValue((float) min);
        }
        if (unit != 0) {
            // Fahrenheit axes label every fourth value and Celsius axes label every value.
            chart.getAxisLeft().setLabelStep(4);
        } else {
            chart.getAxisLeft().setLabelStep(1);
        }

        // The temperature line: circles with white holes, no value text, and a highlight
        // indicator; values are formatted to two places wherever they are shown.
        LineDataSet set = new LineDataSet(lineEntries, "Line DataSet");
        set.setLocale(activity.locale);
        set.setUnit(getTemperatureUnit());
        set.setColor(Color.rgb(255, 173, 174));
        set.setLineWidth(1.0f);
        set.setCircleColor(Color.rgb(255, 85, 88));
        set.setCircleSize(4f);
        set.setDrawCubic(false);
        set.setDrawValues(false);
        set.setValueTextSize(10f);
        set.setDrawCircleHole(true);
        set.setCircleColorHole(Color.WHITE);
        set.setDrawHighlightIndicators(true);
        set.setHighLightColor(Color.rgb(64, 169, 248));
        set.setValueTextColor(Color.rgb(240, 238, 70));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setDrawCircles(true);
        set.setValueTextColor(Color.BLACK);
        set.setDrawValues(false);
        set.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format("%.2f", value);
            }
        });
        lineData.addDataSet(set);
        data.setData(lineData);
        // Heart markers are attached only in protected mode; otherwise the heart entries are built
        // but not added to the data.
        if (AppSettings.isProtectedMode(activity)) {
            ScatterData scatterData = new ScatterData();
            ScatterDataSet heartSet = new ScatterDataSet(heartEntries, "Scatter DataSet");
            heartSet.setScatterShape(ScatterChart.ScatterShape.DRAWABLE);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.icon_heart_red);
            heartSet.setShapeDrawable(drawable);
            heartSet.setDrawValues(false);
            heartSet.setHighlightEnabled(false);
            scatterData.addDataSet(heartSet);
            data.setData(scatterData);
        }

        return data;
    }

    /**
     * Uses the same unit index as every other unit check to pick the suffix from a string array.
     */
    private String getTemperatureUnit() {
        return activity.getResources().getStringArray(R.array.temperature_unit)[AppSettings.getTempUnitIndex(activity)];
    }

    /**
     * Called on the UI thread once new data is set, so it can scroll the chart.
     */
    private interface ScrollCallback {
        void onLoaded();
    }


    /**
     * Shades each fertile window that overlaps the current range: its length is |menses length| +
     * 1 days, and it is clipped to the range the same way the period bands are.
     */
    public void markFertileRanges(ArrayList<PeriodCompat> fc) {
        for (PeriodCompat item : fc) {
            int length = Math.abs(item.getSafeMensesLength(true)) + 1;
            long start = item.getMenses_start();
            long end = cycleCalculator.addDays(start, length);

            long monthStart = rangeStart(currentMillis);
            long monthEnd = rangeEnd(currentMillis);
            if (end < monthStart) continue;
            if (start > monthEnd) continue;

            if (start < monthStart) {
                long firstDayStart = rangeStart(getNextYearMonthStart(start));
                int diff = cycleCalculator.daysBetween(start, firstDayStart);
                start = monthStart;
                end = cycleCalculator.addDays(start, length - diff);
            }

            if (end > monthEnd) {
                end = monthEnd;
            }

            int si = dayIndexOf(start);
            int ei = dayIndexOf(end);

            RangeBand range = new RangeBand(si, ei);
            range.setFillColor(-2030059119);
            range.setLabel(activity.getResources().getString(R.string.legend_fertile));
            range.setTextColor(Color.parseColor("#550093f7"));
            chart.getXAxis().addRange(range);
        }
    }


    /**
     * Fills the info panel from a line entry: temperature with unit, cycle day from the top label
     * row (replaced by the ovulation text on marked days), and then details from the attached
     * note. An entry with no note stops after the cycle day, and any failure is only logged.
     */
    private void showPointInfo(final Entry entry) {
        if (entry == null) {
            return;
        }
        try {
            TextView temperature_text = (TextView) rootView.findViewById(R.id.temperature_text);
            TextView intercourse_text = (TextView) rootView.findViewById(R.id.intercourse_text);
            TextView cycle_day_text = (TextView) rootView.findViewById(R.id.cycle_day_text);

            temperature_text.setText(String.format("%.2f", entry.getVal()) + getTemperatureUnit());
            // The top label at this index is empty outside periods and on ovulation days, and then
            // no cycle-day text is shown.
            String xVal = chart.getXAxis().getTopValues().get(entry.getXIndex());

            if (!TextUtils.isEmpty(xVal)) {
                cycle_day_text.setText(getString(R.string.widget_cycle_day) + " " + xVal);
            } else {
                cycle_day_text.setText("");
            }

            if (isOvulationDay(entry.getXIndex())) {
                cycle_day_text.setText(getString(R.string.cycle_chart_ovulation_day));
            }

            Object extension = entry.getData();
            if (extension == null) {
                return;
            }

            NoteCompat note = (NoteCompat) extension;
            if (note.isIntimate()) {
                if (AppSettings.isProtectedMode(activity)) {
                    // In protected mode, moods text starting with "#" shows the protected label
                    // and any other text shows the unprotected one.
                    if (note.getMoods().startsWith("#")) {
                        intercourse_text.setText(getString(R.string.protected_text));
                    } else {
                        intercourse_text.setText(getString(R.string.unprotected));
                    }
                }
                int count = note.getIntimateCount();
                // More than one intimacy adds a count suffix, for example " x3".
                if (count > 1) {
                    intercourse_text.setText(intercourse_text.getText() + " x" + count);
                }
            } else {
                intercourse_text.setText("--");
            }

            ((TextView) rootView.findViewById(R.id.datetime_text)).setText(cycleCalculator.formatDate(activity, note.getDate(), activity.locale));

            TextView ovulation_test_no_input = (TextView) rootView.findViewById(R.id.ovulation_test_no_input);
            int ovulation_test_result = note.getOvulationTestResult();
            ImageView ovulation_test_image = (ImageView) rootView.findViewById(R.id.ovulation_test_image);
            // An ovulation test result of 1 shows the add flag, -1 shows the sub flag, and any
            // other value shows the no-input text.
            if (ovulation_test_result == 1) {
                ovulation_test_no_input.setVisibility(View.GONE);
                ovulation_test_image.setVisibility(View.VISIBLE);
                ovulation_test_image.setImageResource(R.drawable.icon_add_flag);
            } else if (ovulation_test_result == -1) {
                ovulation_test_no_input.setVisibility(View.GONE);
                ovulation_test_image.setVisibility(View.VISIBLE);
                ovulation_test_image.setImageResource(R.drawable.icon_sub_flag);
            } else {
                ovulation_test_no_input.setVisibility(View.VISIBLE);
                ovulation_test_image.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every panel field to "--" and hides the ovulation test flag; it runs at the start of
     * each load.
     */
    private void clearInfo() {
        try {
            TextView temperature_text = (TextView) rootView.findViewById(R.id.temperature_text);
            TextView intercourse_text = (TextView) rootView.findViewById(R.id.intercourse_text);
            TextView cycle_day_text = (TextView) rootView.findViewById(R.id.cycle_day_text);

            temperature_text.setText("--");
            intercourse_text.setText("--");
            cycle_day_text.setText("--");

            ((TextView) rootView.findViewById(R.id.datetime_text)).setText("--");

            TextView ovulation_test_no_input = (TextView) rootView.findViewById(R.id.ovulation_test_no_input);
            ovulation_test_no_input.setText("--");
            ovulation_test_no_input.setVisibility(View.VISIBLE);
            ImageView ovulation_test_image = (ImageView) rootView.findViewById(R.id.ovulation_test_image);
            ovulation_test_image.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener receives only the touch start and end events from the chart.
     */
    public void setScrollListener(LoadCallback scrollListener) {
        this.scrollListener = scrollListener;
    }

    private void updatePmsBlock() {

    }

    /**
     * Stops the loader thread and drops queued loads before the chart view is detached and its
     * values cleared.
     */
    @Override
    public void onDestroy() {
        if (executor != null) {
            executor.shutdownNow();
        }

        if (chartContainer != null) {
            chartContainer.removeAllViews();
        }

        if (chart != null) {
            chart.clearValues();
        }

        super.onDestroy();
    }
}
