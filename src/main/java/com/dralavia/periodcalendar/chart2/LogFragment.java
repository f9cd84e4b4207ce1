/*
 * Builds a report list of logged periods and predicted ones and binds it to a vertical
 * RecyclerView through ReportPeriodAdapter. With no periods, loadData fills placeholder data at
 * once. Otherwise a worker thread fills the titles, the capped period list and up to six
 * predictions into the shared calendarData, then posts message 1 so that refreshAdapter runs on
 * the handler's thread. The adapter's change listener calls loadData again, and with reload set on
 * a ReportActivity host it also reloads the fertile page.
 */
package com.dralavia.periodcalendar.chart2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.ReportActivity;
import com.dralavia.periodcalendar.adapter.PeriodLogAdapter;
import com.dralavia.periodcalendar.adapter.ReportPeriodAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.ReportData;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.Calendar;

public class LogFragment extends Fragment {
    private View rootView;
    private BaseActivity activity;
    private RecyclerView recyclerView;
    private ArrayList<Integer> tagList;
    private ReportData calendarData;
    private ReportPeriodAdapter adapter;
    private boolean needsRefresh;
    /**
     * Number of periods shown per interval step; buildPeriodList caps the list at interval times
     * this value.
     */
    private final int pageWeeks = 6;
    private final int initialPage = 1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_log, null);

        needsRefresh = true;
        // The RecyclerView and calendarData must exist before loadData runs, because loadData
        // writes calendarData and, when there are no periods, calls refreshAdapter synchronously.
        initRecyclerView();
        initData();
        loadData();
        return rootView;
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_layout);
        recyclerView.setScrollingTouchSlop(1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
    }

    private void initData() {
        calendarData = new ReportData();
        tagList = new ArrayList<>();
        tagList.add(0);
        tagList.add(1);
    }

    private void refreshAdapter() {
        // A new adapter is built the first time, or when needsRefresh is set for a newly inflated
        // view. Otherwise the existing adapter is only notified, because calendarData is filled in
        // place and that adapter already holds it.
        if (adapter == null || needsRefresh) {
            needsRefresh = false;
            adapter = new ReportPeriodAdapter(activity, tagList, calendarData, recyclerView);
            adapter.setChangeListener(new ReportPeriodAdapter.ChangeListener() {
                @Override
                public void onDataChanged(boolean reload) {
                    loadData();
                    if (reload && activity instanceof ReportActivity) {
                        ReportActivity reportActivity = (ReportActivity) activity;
                        reportActivity.fertileFragment.loadReport();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void loadData() {
        PeriodLogAdapter helper = new PeriodLogAdapter(activity, AppSettings.DateUtils, AppSettings.periods);
        // The settings helper must be set first, since setCycleLength and both branches write
        // through calendarData.getSettings().
        calendarData.setSettings(helper);

        // With no periods the data is filled synchronously. One empty list serves as the periods
        // and the predictions, dirty is false because nothing is capped, and the interval resets
        // to 1.
        if (AppSettings.periods.size() == 0) {
            setCycleLength(AppSettings.getLengthSetting(activity));
            calendarData.setSubtitle("\\ " + getString(R.string.day));
            calendarData.setTitle("\\ " + getString(R.string.day));
            ArrayList<PeriodCompat> periodslusts = new ArrayList<>();
            calendarData.getSettings().setPeriods(periodslusts);
            calendarData.setPeriods(periodslusts);
            calendarData.setDeletedPeriods(periodslusts);
            calendarData.setDirty(false);
            calendarData.setInterval(1);
            refreshAdapter();
        } else {
            // The worker thread only writes calendarData and then posts message 1; the adapter
            // work happens later on the thread the handler was created on.
            new Thread() {
                @Override
                public void run() {
                    setCycleLength(AppSettings.getLengthSetting(activity));
                    if (AppSettings.isAverageUnavailable(activity)) {
                        calendarData.setSubtitle("\\ " + activity.getString(R.string.day));
                        calendarData.setTitle("\\ " + activity.getString(R.string.day));
                    } else {
                        calendarData.setSubtitle(AppSettings.getMensesValue() + " " + activity.getString(R.string.day));
                        calendarData.setTitle(AppSettings.getLengthSetting(activity) + " " + activity.getString(R.string.day));
                    }
                    buildPeriodList();
                    buildPredictions();
                    reloadHandler.sendEmptyMessage(1);
                }
            }.start();
        }

    }

    private Handler reloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshAdapter();
                    break;
                default:
                    break;
            }
        }
    };

    private void setCycleLength(String cl) {
        // Falls back to 29 when the setting is "/" or not a number. For example, "31" selects
        // index 31, while "abc" prints the parse error and keeps 29.
        int testLenght = 29;
        try {
            if (!cl.equals("/")) {
                testLenght = Integer.parseInt(cl);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        calendarData.getSettings().setSelectedIndex(testLenght);
    }

    private void buildPeriodList() {
        ArrayList<PeriodCompat> periodslusts = new ArrayList<>();
        int size = AppSettings.periods.size();
        // Shows at most interval times pageWeeks periods. For example, with interval 2 the cap is
        // 12, so 20 stored periods yield the first 12 and set dirty to true, while 8 periods are
        // all kept with dirty false.
        int len = calendarData.getInterval() * pageWeeks;
        if (size <= len) {
            calendarData.setDirty(false);
        } else {
            calendarData.setDirty(true);
            size = len;
        }
        for (int i = 0; i < size; ++i) {

            PeriodCompat period = AppSettings.periods.get(i);
            // A pregnancy period is added twice: first a copy with menses length Integer.MAX_VALUE
            // and the flag cleared, then the period itself.
            if (period.isPregnancy()) {
                PeriodCompat p2 = new PeriodCompat();
                p2.setMenses_length(Integer.MAX_VALUE);
                p2.setMenses_start(period.getMenses_start());
                p2.setPeriod_length(period.getPeriod_length());
                p2.setPregnancy(period.isPregnancy());
                p2.setUid(period.getUid());
                p2.setSynced(false);
                periodslusts.add(p2);
            }

            // The first period always gets the flag set. Each later one gets it only when its
            // start year differs from the year of the period just before it in the list.
            if (i == 0) {
                period.setSynced(true);
            } else {
                Calendar start = Calendar.getInstance();
                start.setTimeInMillis(period.getMenses_start());
                int year = start.get(Calendar.YEAR);

                Calendar end = Calendar.getInstance();
                end.setTimeInMillis(AppSettings.periods.get(i - 1).getMenses_start());
                int endy = end.get(Calendar.YEAR);
                if (year != endy) {
                    period.setSynced(true);
                } else {
                    period.setSynced(false);
                }
            }

            periodslusts.add(period);
        }

        calendarData.getSettings().setPeriods(periodslusts);
        calendarData.setPeriods(periodslusts);

    }

    private void buildPredictions() {
        ArrayList<PeriodCompat> predictions = new ArrayList<>();
        // Predictions exist only when there is at least one period and prediction is enabled. In
        // every other case an empty list is stored, so predictions from an earlier load are
        // replaced.
        if (AppSettings.periods.size() > 0 && AppSettings.isPredictionEnabled(activity)) {
            PeriodCompat nextMenses = AppSettings.periods.get(0);
            if (nextMenses.isPregnancy()) {
                // 如果最近一期为怀孕状态，预测不计算
                calendarData.setDeletedPeriods(predictions);
                return;
            }
            long startDate = nextMenses.getMenses_start();
            int length = nextMenses.getPeriod_length();
            int menselen = -AppSettings.DateUtils.getPeriodLength(activity);
            PeriodCompat p = null;
            Calendar lastDate = Calendar.getInstance();
            lastDate.setTimeInMillis(nextMenses.getMenses_start());
            int lastyear = lastDate.get(Calendar.YEAR);
            // Makes six predictions, each starting length days after the previous one. For
            // example, with a 28-day period length they start 28, 56 and so on up to 168 days
            // after the latest period.
            for (int i = 1; i < 7; i++) {
                p = new PeriodCompat();
                p.setMenses_start(AppSettings.DateUtils.addDays(startDate, length));
                p.setMenses_length(menselen);
                p.setPeriod_length(length);
                // 第一条预测强制显示年份
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(p.getMenses_start());
                int year = date.get(Calendar.YEAR);
                // After the first prediction, one is flagged only when its year differs from the
                // last flagged year, which starts as the latest period's year.
                if (i == 1 || lastyear != year) {
                    p.setSynced(true);
                    lastyear = year;
                }
                predictions.add(p);
                startDate = p.getMenses_start();
            }
            calendarData.setDeletedPeriods(predictions);
        } else {
            calendarData.setDeletedPeriods(predictions);
        }
    }

}
