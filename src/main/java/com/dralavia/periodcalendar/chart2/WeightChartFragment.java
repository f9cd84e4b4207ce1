/*
 * Draws a weight chart inside a fragment with AChartEngine. It has a month mode, a time chart over
 * dates with menses, month-boundary and optional period-mark overlays, and a week mode, a line
 * chart over seven weekday slots. onCreateView binds the views, selects today, wires the listeners
 * and calls refreshChart. Each later change from the navigation buttons or the popup menu updates
 * chartMode, selectedDate or isCycleBased and calls refreshChart again. refreshChart builds the
 * dataset before the renderer, because buildWeightSeries leaves the y range in minValue and
 * maxValue and configureRendererRange then reads it. Touch down and up on the chart are reported
 * to an optional LoadCallback.
 */
package com.dralavia.periodcalendar.chart2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.ChartLegendActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class WeightChartFragment extends Fragment {
    // View
    private ImageView listIcon;
    private TextView titleText;
    private TextView dateText;
    private ImageButton preButton;
    private ImageButton nextButton;
    private LinearLayout chartLayout;
    private TextView yUnitText;
    /**
     * Optional receiver of chart touch state; stays null unless setTouchListener is called, and
     * every use checks for null.
     */
    private LoadCallback touchListener;

    // 数据
    private BaseActivity activity;
    private DatabaseUtils weightDao;
    private CycleCalculator cycleCalculator;
    /**
     * Set to today in initData, then moved by the previous/next buttons: 7 days per step in week
     * mode, one year per step in month mode.
     */
    private long selectedDate; // 选中日期时间戳
    /**
     * Starts at 0, which equals modeMonth, so the first chart drawn is the month chart.
     */
    private int chartMode;
    /**
     * Written by buildWeightSeries and updateValueRange during buildDataset, then read as the y
     * axis bounds in configureRendererRange; both must run in that order for the axis to match the
     * data.
     */
    private double minValue, maxValue;
    private final int modeMonth = 0, modeWeek = 1;
    /**
     * Fallback y range used when no positive weight is found; after updateValueRange it becomes 29
     * to 231.
     */
    private final double minWeightLimit = 30, maxWeightLimit = 230;
    private final String pageName = "report 体重页面";
    private View rootView;

    // 用于标记：是和周期绑定，还是和日历绑定
    // false ：日历 ，true：周期
    private boolean isCycleBased = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a BaseActivity, otherwise this cast throws; its locale field
        // is used for date and month labels.
        activity = (BaseActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        // Inflated with no parent, so the returned view is attached by the fragment manager, not
        // here.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_chart_weight, null);

        // 绑定View
        bindViews();
        // 初始化数据
        initData();
        // 设置监听
        setListeners();
        // 刷新图表
        refreshChart();

        // 取消焦点
        rootView.setFocusable(true);
        // Giving the root view focus keeps any child view from holding it when the page opens.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.requestFocusFromTouch();

        return rootView;
    }

    private void bindViews() {
        listIcon = (ImageView) rootView.findViewById(R.id.list_icon);
        titleText = (TextView) rootView.findViewById(R.id.list_title);
        dateText = (TextView) rootView.findViewById(R.id.bottom_date);
        preButton = (ImageButton) rootView.findViewById(R.id.bt_date_pre);
        nextButton = (ImageButton) rootView.findViewById(R.id.bt_date_next);
        chartLayout = (LinearLayout) rootView.findViewById(R.id.chart_layout);
        yUnitText = (TextView) rootView.findViewById(R.id.chart_y_unit);
    }

    private void initData() {
        // Both collaborators are taken from static AppSettings fields, so they must be set before
        // this fragment creates its view.
        weightDao = AppSettings.backupRepository;
        cycleCalculator = AppSettings.DateUtils;

        // 获取今天的时间戳
        Calendar calendar = Calendar.getInstance();
        // Today's date is passed as year, month and day only, so the time of day is left to
        // toMillis.
        selectedDate = cycleCalculator.toMillis(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Defaults in case the range is read before any weight series has been built.
        minValue = minWeightLimit;
        maxValue = maxWeightLimit;

    }

    private void setListeners() {
        listIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu();
            }
        });
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Month mode steps a whole year because the month chart is labelled with the year
                // and spans twelve month boundaries.
                switch (chartMode) {
                    case modeWeek:// 周
                        selectedDate = cycleCalculator.addDays(selectedDate, -7);
                        break;
                    case modeMonth:// 月
                        selectedDate = cycleCalculator.previousYear(selectedDate);

                        break;

                    default:
                        break;

                }
                // Any manual navigation switches the month chart from the range around the current
                // month to the range returned by getCycleStartDate and getCycleEndDate.
                isCycleBased = false;// 改为按日历显示
                refreshChart();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (chartMode) {
                    case modeWeek:// 周
                        selectedDate = cycleCalculator.addDays(selectedDate, 7);
                        break;
                    case modeMonth:// 月
                        selectedDate = cycleCalculator.nextYear(selectedDate);
                        break;

                    default:
                        break;
                }
                isCycleBased = false;// 改为按日历显示
                refreshChart();
            }
        });
    }

    /**
     * 刷新图表
     */
    public void refreshChart() {
        // chartLayout is null until bindViews runs, so a call from the host before onCreateView
        // does nothing.
        if (null == chartLayout) {
            return;
        }
        chartLayout.removeAllViews();
        // Must come before buildRenderer: building the weight series sets minValue and maxValue,
        // which the renderer uses for its y axis.
        XYMultipleSeriesDataset dataSet = buildDataset(selectedDate, chartMode);
        XYMultipleSeriesRenderer renderer = buildRenderer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedDate);
        View v = null;
        // 根据不同类型的图表，加载不同样式
        switch (chartMode) {
            case modeWeek:// 周

                v = ChartFactory.getLineChartView(activity, dataSet, renderer);
                // The week label runs from the start of the week to six days later; for example a
                // week starting on Monday 3 shows Monday 3 to Sunday 9, formatted in the
                // activity's locale.
                long monday = cycleCalculator.getWeekStart(selectedDate, activity);
                long sunday = cycleCalculator.startOfDay(cycleCalculator.addDays(cycleCalculator.getWeekStart(selectedDate, activity), 6));
                dateText.setText(cycleCalculator.formatDate(activity, monday, activity.locale) + "--"
                        + cycleCalculator.formatDate(activity, sunday, activity.locale));

                break;
            case modeMonth:// 月
                // The "dd" format labels the x axis by day of month, while the date text below
                // shows only the year.
                v = ChartFactory.getTimeChartView(activity, dataSet, renderer, "dd");
                dateText.setText(String.valueOf(calendar.get(Calendar.YEAR)));
                break;
            default:
                break;
        }

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down reports true and up reports false, so the host can hold its own scrolling
                // while a finger is on the chart.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (touchListener != null) {
                            touchListener.onNoScrollChanged(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (touchListener != null) {
                            touchListener.onNoScrollChanged(false);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the chart view still receives it
                // for its own panning.
                return false;
            }
        });

        chartLayout.addView(v);
        String[] array = activity.getResources().getStringArray(R.array.weight_unit);
        // The label is picked from the weight_unit string array at the index returned by
        // getWeightUnit, the same value buildWeightSeries tests against 0.
        yUnitText.setText(array[AppSettings.getWeightUnit(activity)]);
    }

    /**
     * 构建数据
     *
     * @param d        日历时间戳
     * @param chartMode 图表类型
     */

    private XYMultipleSeriesDataset buildDataset(long d, int chartMode) {
        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        // 数据
        dataSet.addSeries(buildWeightSeries(d, chartMode));// 主要数据
        if (chartMode == modeMonth) {
            ArrayList<PeriodCompat> monthPeriods;
            // With isCycleBased true the periods are fetched for the range from
            // getFirstCalendarDay to the last day of the selected date's month; otherwise for the
            // range from getCycleStartDate to getCycleEndDate.
            if (isCycleBased) {
                long monthStart = cycleCalculator.getFirstCalendarDay(d);
                long monthEnd = cycleCalculator.getLastDayOfMonth(cycleCalculator.getMonthOf(d));
                monthPeriods = cycleCalculator.getPeriods(activity, monthStart, monthEnd);
            } else {
                long monthStart = cycleCalculator.getCycleStartDate(d);
                long monthEnd = cycleCalculator.getCycleEndDate(d);
                monthPeriods = cycleCalculator.getPeriods(activity, monthStart, monthEnd);
            }

            // An empty period list gives a null menses series, and the same list drives the period
            // marks below.
            dataSet.setMensesSeries(buildMensesSeries(monthPeriods));
            dataSet.setMonthSeries(buildMonthAxisSeries());// 月与月的分界线
            // The period marks are added only when the setting is on; otherwise that series is
            // never set.
            if (AppSettings.isPeriodMarkEnabled(activity)) {
                dataSet.setPeriodMarkSeries(buildPeriodMarkSeries(monthPeriods));// 安全期/危险期提示
            }

        }
        return dataSet;
    }

    // 构建 体重数据
    private XYSeries buildWeightSeries(long d, int chartMode) {
        // Keys are chart x values and values are weights; month mode chooses between the per-cycle
        // and per-year lookups, week mode uses the per-week lookup.
        HashMap<Double, Double> daWeightMap = null;
        if (chartMode == modeMonth) {
            if (isCycleBased) {
                daWeightMap = cycleCalculator.getWeightByCycle(activity, weightDao, d);
            } else {
                daWeightMap = cycleCalculator.getWeightByYear(activity, weightDao, d);
            }
        } else {
            daWeightMap = cycleCalculator.getWeightByWeek(activity, weightDao, d);
        }

        Iterator i = daWeightMap.keySet().iterator();
        XYSeries s = new XYSeries("");
        boolean isFirst = true;
        // The range is reset on each build so a chart with no positive weights falls back to 30
        // and 230 rather than keeping the previous chart's values.
        minValue = minWeightLimit;
        maxValue = maxWeightLimit;
        while (i.hasNext()) {
            Double da = (Double) i.next();
            // Entries whose weight is zero or negative are skipped: they add no point and do not
            // affect the range.
            if (daWeightMap.get(da) > 0) {
                if (AppSettings.getWeightUnit(activity) == 0) {
                    s.add(da, daWeightMap.get(da));

                    // The first kept value sets both bounds, so later values only need to widen
                    // them; one value cannot be both below the minimum and above the maximum, so
                    // the else-if misses nothing.
                    if (isFirst) {
                        minValue = daWeightMap.get(da);
                        maxValue = daWeightMap.get(da);
                        isFirst = false;
                    }
                    if (daWeightMap.get(da) <= minValue) {
                        minValue = daWeightMap.get(da);
                    } else if (daWeightMap.get(da) >= maxValue) {
                        maxValue = daWeightMap.get(da);
                    }
                } else {
                    // For any unit other than 0, the stored value is multiplied by 0.45359237 and
                    // rounded half-up to two decimals, e.g. 100 becomes 45.359237 and then 45.36;
                    // the rounded value is what is plotted and ranged.
                    BigDecimal d1 = new BigDecimal(daWeightMap.get(da));
                    BigDecimal d2 = new BigDecimal(0.45359237);
                    d1 = d1.multiply(d2).setScale(2, BigDecimal.ROUND_HALF_UP);
                    s.add(da, d1.doubleValue());

                    if (isFirst) {
                        minValue = d1.doubleValue();
                        maxValue = d1.doubleValue();
                        isFirst = false;
                    }
                    if (d1.doubleValue() <= minValue) {
                        minValue = d1.doubleValue();
                    } else if (d1.doubleValue() >= maxValue) {
                        maxValue = d1.doubleValue();
                    }

                }
            }
        }
        // Truncates and pads the range, for example 52.7 to 68.2 becomes 51 to 69.
        updateValueRange(minValue, maxValue);

        // Only a completely empty map gets the point (-1, -1), so the series is never empty; a map
        // holding only non-positive weights gets no points at all.
        if (daWeightMap.size() <= 0) {
            s.add(-1, -1);
        }
        return s;
    }

    /**
     * 构建月经 系列数据 ：momstrual series
     * <p>
     *
     * @param referencePeriods 应显示在图表上的月份的月经周期
     *                         <p>
     * @return xy 经期在X轴上的标记点
     */
    private XYSeries buildMensesSeries(ArrayList<PeriodCompat> referencePeriods) {
        XYSeries mensesMarkSeries;
        // An empty list gives null rather than an empty series.
        if (referencePeriods.size() > 0) {

            mensesMarkSeries = new XYSeries("");

            for (PeriodCompat period : referencePeriods) {
                // 获得月经期长度
                int mensesLength = Math.abs(period.getSafeMensesLength(true));
                // 日历毫秒时间戳 mensesStart mensesEnd
                long mensesStart = period.getMenses_start();
                // The end mark is placed mensesLength + 1 days after the start, e.g. a start day
                // with length 5 puts the second point six days later.
                long mensesEnd = cycleCalculator.addDays(mensesStart, mensesLength + 1);

                // Each period adds a pair of points, y 1 at the start and y 2 at the end; the y
                // values act as markers for the start and end of each span.
                mensesMarkSeries.add(cycleCalculator.toChartX(mensesStart), 1);
                mensesMarkSeries.add(cycleCalculator.toChartX(mensesEnd), 2);
            }
        } else {
            mensesMarkSeries = null;
        }

        return mensesMarkSeries;
    }

    /**
     * 标记安全期危险期。 <br>
     * period：周期。 也就是两个经期之间的间隔 <br>
     * 若(周期<21天) 或(周期-偏移天数<月经期长度+1)则跳过（即，该周期没有危险期）
     *
     * @param referencePeriods 图表范围内的周期
     * @return XYseries
     */
    private XYSeries buildPeriodMarkSeries(ArrayList<PeriodCompat> referencePeriods) {
        XYSeries periodMarkSeries;

        if (referencePeriods.size() > 0) {

            periodMarkSeries = new XYSeries("");

            for (PeriodCompat period : referencePeriods) {
                // The offset is subtracted from the cycle length to place the marks; with length
                // 28 and offset 14, restDays is 14.
                int countOfPeriodDays = cycleCalculator.getOvulationOffset(activity, weightDao, period);
                int temperatureIntervalLenth = period.getPeriod_length();// 周期长度
                int restDays = temperatureIntervalLenth - countOfPeriodDays;// 周期长度减去偏移天数
                int mensesLength = Math.abs(period.getSafeMensesLength(true));

                // With length 28, offset 14 and menses length 5, the test is 28 < 21 or 14 < 6,
                // both false, so the marks are built; a cycle that is skipped adds no points, so a
                // series can come back empty but never null when the list had entries.
                if (temperatureIntervalLenth < 21
                        || restDays < mensesLength + 1) {// 当前周期长度<21 或 剩余天数小于等于经期长度
                    continue;
                } else {
                    // With start day S and the numbers above, this gives S+14, S+9, S+16, S+28 and
                    // S+6 in that order.
                    long hierarchical3End = cycleCalculator.addDays(period.getMenses_start(), restDays);
                    long hierarchical2Start = cycleCalculator.addDays(period.getMenses_start(), restDays - 5);
                    long hierarchical1Start = cycleCalculator.addDays(period.getMenses_start(), restDays + 2);
                    long hierarchical1End = cycleCalculator.addDays(period.getMenses_start(), temperatureIntervalLenth);
                    long hierarchical2End = cycleCalculator.addDays(period.getMenses_start(), mensesLength + 1);
                    // -----------------------------------------------
                    // series
                    // -----------------------------------------------
                    if (hierarchical2Start < hierarchical2End) {
                        hierarchical2Start = hierarchical2End;
                    }
                    // Keeps the later of the two candidate days out: in the example S+28 is
                    // replaced by S+16, so the third mark falls two days after S+restDays.
                    if (hierarchical1End >= hierarchical1Start) {
                        hierarchical1End = hierarchical1Start;
                    }
                    // Each kept cycle adds three points with y codes 1, 2 or 4, then 3; in the
                    // example they land at S+14, S+9 and S+16.
                    periodMarkSeries.add(cycleCalculator.toChartX(hierarchical3End), 1);
                    // The two days coincide only when restDays equals mensesLength + 1 after
                    // clamping, e.g. restDays 6 with menses length 5; that point then gets code 4
                    // instead of 2.
                    if (hierarchical3End == hierarchical2Start) {
                        periodMarkSeries.add(cycleCalculator.toChartX(hierarchical2Start), 4);
                    } else {
                        periodMarkSeries.add(cycleCalculator.toChartX(hierarchical2Start), 2);
                    }

                    periodMarkSeries.add(cycleCalculator.toChartX(hierarchical1End), 3);

                }
            }

        } else {
            periodMarkSeries = null;
        }

        return periodMarkSeries;
    }

    /**
     * 多点连成一条线，作为日历月与月的分开线
     */
    private XYSeries buildMonthAxisSeries() {
        XYSeries monthAxisSeries = new XYSeries("");
        // Both branches add twelve points with y 6, one at the first of each month; only the
        // months they cover differ.
        if (isCycleBased) {
            // 从范围的最后一个月起，向前共12个月，每月1日为一个分界点
            Calendar calendar = Calendar.getInstance();

            // Starts from the 1st of the selected date's month and walks back eleven months, so
            // the points cover that month and the eleven before it.
            calendar.setTimeInMillis(cycleCalculator.getMonthOf(selectedDate));

            calendar.set(Calendar.DAY_OF_MONTH, 1);
            if (calendar.get(Calendar.MONTH) == 0) {
                // Only points on the 1st of January are moved to hour 6, so they do not share
                // exactly the same time as the other month starts.
                calendar.set(Calendar.HOUR_OF_DAY, 6);
            }
            monthAxisSeries.add(calendar.getTimeInMillis(), 6);

            for (int i = 0; i < 11; i++) {
                calendar.add(Calendar.MONTH, -1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (calendar.get(Calendar.MONTH) == 0) {
                    calendar.set(Calendar.HOUR_OF_DAY, 6);
                }
                monthAxisSeries.add(calendar.getTimeInMillis(), 6);
            }
        } else {

            // 当前年，自1.1起，至12.1结束。
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(selectedDate);
                // Walks January through December of the selected year, setting the month before
                // the day so that each point falls on the 1st.
                for (int i = 0; i < 12; i++) {
                    calendar.set(Calendar.MONTH, i);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    if (i == 0) {
                        // Only the first pass sets hour 6; the calendar keeps that hour for the
                        // following months.
                        calendar.set(Calendar.HOUR_OF_DAY, 6);
                    }
                    monthAxisSeries.add(calendar.getTimeInMillis(), 6);
                }

        }
        return monthAxisSeries;
    }

    // 参数：体重的最小值和最大值
    // 取整后上下各扩充1，最小值不低于0。
    private void updateValueRange(double min, double max) {
        // The cast truncates toward zero before the padding, so 52.7 gives 51 and 68.2 gives 69.
        minValue = (int) min - 1;
        maxValue = (int) max + 1;
        // The lower bound is clamped so the axis never starts below zero.
        if (minValue <= 0) {
            minValue = 0;
        }
    }

    /**
     * 构建renderer
     */
    private XYMultipleSeriesRenderer buildRenderer() {
        // Every size below is scaled by the screen density, e.g. at density 2 the labels are 20 px
        // and the points have radius 6 px.
        float mScale = AppSettings.getDensity(activity);

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setLabelsTextSize(10 * mScale);// 坐标抽字
        renderer.setAxisTitleTextSize(16 * mScale);// 水平轴标题
        renderer.setChartTitleTextSize(12 * mScale);// 垂直轴标题
        renderer.setZoomButtonsVisible(false);// 不增减坐标轴
        renderer.setPointSize(3 * mScale);// 点半径

        // 数据
        XYSeriesRenderer r = new XYSeriesRenderer();
        // The only series renderer is added here, and it styles the first series in the dataset,
        // which is the weight series.
        r.setColor(activity.getResources().getColor(R.color.chart_point));
        r.setPointStyle(PointStyle.CIRCLE);
        r.setFillPoints(true);// 是否填充点
        r.setLineWidth(2 * mScale);
        renderer.addSeriesRenderer(r);// 显示点

        // 背景色
        renderer.setMarginsColor(0x42000000);// 背景
        renderer.setAxesColor(activity.getResources().getColor(R.color.md_text_gray));// 坐标抽颜色
        renderer.setLabelsColor(activity.getResources().getColor(R.color.md_text_gray));
        renderer.setShowGrid(false);// 显示网格
        renderer.setGridColor(activity.getResources().getColor(R.color.white));// 网格
        // top left bootom right
        renderer.setMargins(new int[]{(int) (30 * mScale), (int) (30 * mScale), (int) (10 * mScale), (int) (15 * mScale)});
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomEnabled(false, false);
        // Month names for the time chart are shown with the "MMM" pattern in the activity's
        // locale.
        if (chartMode == modeMonth) {
            renderer.setMonthLabelLocale(activity.locale);
            renderer.setMonthLabelFormat("MMM");
        }

        // Runs after the series renderer is added because it loops over the existing renderers,
        // and it reads the minValue and maxValue left by the dataset build.
        configureRendererRange(renderer);
        renderer.setInScroll(true);
        return renderer;
    }

    private void configureRendererRange(XYMultipleSeriesRenderer renderer) {
        // Sets fill points on every series renderer present; only the one added in buildRenderer
        // exists at this point.
        int childs = renderer.getSeriesRendererCount();
        for (int i = 0; i < childs; i++) {
            ((XYSeriesRenderer) renderer.getSeriesRendererAt(i)).setFillPoints(true);
        }

        switch (chartMode) {
            case modeMonth:// 月
                renderer.setXLabels(30);
                long firstDay, lastDay;
                if (isCycleBased) {
                    firstDay = cycleCalculator.getFirstCalendarDay(selectedDate);
                    // lastDay is pushed one day (86,400,000 ms) past the range's last day so that
                    // the last day fits inside the pan limits.
                    lastDay = cycleCalculator.getLastDayOfMonth(cycleCalculator.getMonthOf(selectedDate)) + (86400000L);
                } else {
                    firstDay = cycleCalculator.getCycleStartDate(selectedDate);
                    lastDay = cycleCalculator.getCycleEndDate(selectedDate) + (86400000L);
                }
                // The visible window is 29 days wide, from 14 days before to 15 days after the
                // selected date. When that would start before firstDay it is pinned to firstDay,
                // e.g. a date 10 days after firstDay shows firstDay to firstDay plus 29 days; when
                // it would end past lastDay it is pinned to end at lastDay.
                if (selectedDate - 14 * 86400000L < firstDay) {
                    renderer.setXAxisMin((double) firstDay);
                    renderer.setXAxisMax((double) (firstDay + (29 * 86400000L)));
                } else if (selectedDate + 15 * 86400000L > lastDay) {
                    renderer.setXAxisMin((double) (lastDay - (29 * 86400000L)));
                    renderer.setXAxisMax((double) lastDay);
                } else {
                    renderer.setXAxisMin((double) (selectedDate - 14 * 86400000L));
                    renderer.setXAxisMax((double) (selectedDate + 15 * 86400000L));
                }

                renderer.setShowLegend(false);
                renderer.setYAxisMin(minValue);
                renderer.setYAxisMax(maxValue);
                renderer.setYLabels(20);
                // Panning is limited to the data range on x and to 0 through 10000 on y.
                renderer.setPanLimits(new double[]{firstDay,
                        lastDay,
                        0.0f, 10000.f});
                break;
            case modeWeek:// 周
                renderer.setXLabels(7);// x轴上显示的横标
                renderer.setShowLegend(false);
                // Week mode uses fixed slots 1 to 7 on x, labelled below with weekday names
                // instead of dates.
                renderer.setXAxisMin(0.0);
                renderer.setXAxisMax(7.0);
                int startOfWeek = AppSettings.getWeekStart(activity);
                // The labels are ordered from the configured first day of the week: 1 starts on
                // Monday, 6 on Saturday and 0 on Sunday; any other value adds no weekday labels.
                switch (startOfWeek) {
                    case 1:
                        renderer.addXTextLabel(1.0, activity.getResources().getString(R.string.monday));
                        renderer.addXTextLabel(2.0, activity.getResources().getString(R.string.tuesday));
                        renderer.addXTextLabel(3.0, activity.getResources().getString(R.string.wednesday));
                        renderer.addXTextLabel(4.0, activity.getResources().getString(R.string.thursday));
                        renderer.addXTextLabel(5.0, activity.getResources().getString(R.string.friday));
                        renderer.addXTextLabel(6.0, activity.getResources().getString(R.string.saturday));
                        renderer.addXTextLabel(7.0, activity.getResources().getString(R.string.sunday));
                        break;
                    case 6:
                        renderer.addXTextLabel(1.0, activity.getResources().getString(R.string.saturday));
                        renderer.addXTextLabel(2.0, activity.getResources().getString(R.string.sunday));
                        renderer.addXTextLabel(3.0, activity.getResources().getString(R.string.monday));
                        renderer.addXTextLabel(4.0, activity.getResources().getString(R.string.tuesday));
                        renderer.addXTextLabel(5.0, activity.getResources().getString(R.string.wednesday));
                        renderer.addXTextLabel(6.0, activity.getResources().getString(R.string.thursday));
                        renderer.addXTextLabel(7.0, activity.getResources().getString(R.string.friday));
                        break;
                    case 0:
                        renderer.addXTextLabel(1.0, activity.getResources().getString(R.string.sunday));
                        renderer.addXTextLabel(2.0, activity.getResources().getString(R.string.monday));
                        renderer.addXTextLabel(3.0, activity.getResources().getString(R.string.tuesday));
                        renderer.addXTextLabel(4.0, activity.getResources().getString(R.string.wednesday));
                        renderer.addXTextLabel(5.0, activity.getResources().getString(R.string.thursday));
                        renderer.addXTextLabel(6.0, activity.getResources().getString(R.string.friday));
                        renderer.addXTextLabel(7.0, activity.getResources().getString(R.string.saturday));
                        break;
                }

                renderer.setYAxisMin(minValue);
                renderer.setYAxisMax(maxValue);
                renderer.setYLabels(20);
                // Pan and zoom are both limited to the 0 to 7 slot range on x and 0 to 10000 on y.
                renderer.setPanLimits(new double[]{0,
                        7,
                        0.0f,
                        10000.0f});
                renderer.setZoomLimits(new double[]{0,
                        7,
                        0.0f,
                        10000.0f});
                break;

            default:
                break;
        }

    }

    // 顶部的弹出菜单
    private void showPopupMenu() {
        // Any exception while building or showing the popup is printed and otherwise ignored, so
        // the menu does not open but the page stays up.
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_menu_weight, null);
            RelativeLayout weekLayout = (RelativeLayout) view.findViewById(R.id.week_layout);
            RelativeLayout monthLayout = (RelativeLayout) view.findViewById(R.id.month_layout);
            RelativeLayout legendLayout = (RelativeLayout) view.findViewById(R.id.legned_layout);

            final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setFocusable(true);
            // A transparent background drawable is set together with focusable, which lets a touch
            // outside the popup dismiss it.
            popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
            popup.setAnimationStyle(R.style.popup_animation);
            // Only the entry for the other mode is shown: month mode hides the month entry, week
            // mode hides the week entry.
            if (chartMode == modeMonth) {
                monthLayout.setVisibility(View.GONE);
            } else {
                weekLayout.setVisibility(View.GONE);
            }
            weekLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            pageName, "切换时间", "周", null);
                    titleText.setText(getString(R.string.week));
                    // Picking a mode resets isCycleBased to true but keeps selectedDate, so the
                    // new chart covers the same date.
                    chartMode = modeWeek;

                    isCycleBased = true;

                    refreshChart();
                    popup.dismiss();
                }
            });
            monthLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            pageName, "切换时间", "月", null);
                    titleText.setText(getString(R.string.month));
                    chartMode = modeMonth;
                    // 切换月模式，按周期范围显示
                    isCycleBased = true;
                    refreshChart();
                    popup.dismiss();
                }
            });

            legendLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The legend entry opens ChartLegendActivity and leaves the chart state
                    // unchanged.
                    Intent i = new Intent(activity, ChartLegendActivity.class);
                    activity.startActivity(i);
                    popup.dismiss();
                }
            });
            // The popup drops down under the dialog_position view in this fragment's layout, so
            // rootView must already be inflated.
            popup.showAsDropDown(rootView.findViewById(R.id.dialog_position), 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * May be set at any time, even before the view exists; refreshChart's touch handler reads the
     * field on each touch, so a new callback takes effect at once.
     */
    public void setTouchListener(LoadCallback touchListener) {
        this.touchListener = touchListener;
    }

}
