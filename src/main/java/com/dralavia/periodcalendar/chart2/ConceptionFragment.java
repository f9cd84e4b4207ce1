/*
 * Builds the conception report. When the view is created, a background calculation runs over
 * AppSettings.periods and fills one CycleSettings object, reportData, with the current cycle's
 * dates, the fertile-day indices and two lists of fertile windows. It then posts message 0 so the
 * handler builds or refreshes the ReportFertileAdapter. Past cycles get windows from
 * ovulation-test notes or from a computed offset; the current cycle gets one window plus up to
 * eleven forecast ones. The adapter's more-click calls loadReport again, which recomputes using
 * reportData's current mode, and the loading flag stops a second run from starting while one is
 * active.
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
import com.dralavia.periodcalendar.adapter.ReportFertileAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.CycleSettings;
import com.dralavia.periodcalendar.model_compat.FertileWindow;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

public class ConceptionFragment extends Fragment {
    private BaseActivity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private ReportFertileAdapter adapter;
    /**
     * Shared by the UI thread and the loader thread: the loader writes dates, indices, the enabled
     * flag and the window lists into it, and the adapter reads it. A new instance replaces it only
     * in initTypeList and when there are no periods.
     */
    private CycleSettings reportData;
    private ArrayList<Integer> typeList;
    /**
     * True after a new view or a replaced reportData; it tells refreshAdapter to build a fresh
     * adapter for the current reportData.
     */
    private boolean viewCreated;
    /**
     * Cycles shown per mode step: buildPeriodRanges uses at most cycleCount * mode periods.
     */
    private final int cycleCount = 6;
    private final int defaultIndex = 0;
    public final String reportTitle = "report \u53d7\u5b55\u671f\u9875\u9762";

    /**
     * True while a background calculation runs, and loadReport returns at once while it is set. It
     * is cleared after the refresh message is sent or when the calculation throws.
     */
    private boolean loading = false;

    /**
     * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
     * that created the fragment, not on the loader thread. Message 0 is the loader's only way to
     * reach the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshAdapter();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_f_o, null);
        // Must be true before loadReport so that the first refresh builds the adapter with the
        // reportData made in initTypeList.
        viewCreated = true;
        initRecyclerView();
        // initTypeList must run before loadReport, which returns at once while reportData is null.
        initTypeList();
        loadReport();
        return rootView;
    }

    private void initRecyclerView(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
    }

    private void initTypeList(){
        reportData = new CycleSettings();
        typeList = new ArrayList<>();
        // Two view types in fixed order; they are handed to ReportFertileAdapter together with
        // reportData.
        typeList.add(0);
        typeList.add(1);
    }

    /**
     * A new adapter is built on first use, after a new view or after reportData is replaced, and
     * gets the reportData held at that moment. Otherwise the existing adapter is refreshed.
     */
    private void refreshAdapter() {
        // Once a new adapter is built, viewCreated is cleared, so later refreshes only call
        // notifyDataSetChanged until loadReport sets the flag again.
        if (adapter == null || viewCreated) {
            viewCreated = false;
            adapter = new ReportFertileAdapter(activity, typeList, reportData);
            adapter.setListener(new ReportFertileAdapter.MoreClickListener() {
                @Override
                public void onMoreClick() {
                    // A more-click reruns the whole calculation; if a run is still active, the
                    // loading check drops the call.
                    loadReport();
                }
            });
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void loadReport() {
        if (reportData == null || loading) {
            return;
        }
        // With no periods nothing can be computed. A blank CycleSettings replaces reportData, and
        // viewCreated forces a new adapter because the old one still holds the previous object.
        // This path runs on the calling thread and leaves loading false.
        if (AppSettings.periods.size() == 0){
            reportData = new CycleSettings();
            viewCreated = true;
            refreshAdapter();
            return;
        }
        // Set before the thread starts, so a second call, such as a more-click, is ignored until
        // this run ends.
        loading = true;
        new Thread() {

            @Override
            public void run() {
                try {
                    int index = defaultIndex;
                    // Index 0 is the current cycle; buildPeriodRanges treats higher indexes as
                    // earlier cycles.
                    PeriodCompat mp = AppSettings.periods.get(index);
                    long begin = mp.getMenses_start();
                    // Math.abs keeps the end on or after begin even if the length is negative.
                    // Example: start D, safe menses length 5 and period length 28 give end D+5 and
                    // check D+28.
                    long end = AppSettings.DateUtils.addDays(begin, Math.abs(mp.getSafeMensesLength(true)));
                    long check = AppSettings.DateUtils.addDays(begin, mp.getPeriod_length());
                    reportData.setBeginTime(begin);
                    reportData.setEndTime(end);
                    reportData.setCheckTime(check);
                    ArrayList<Integer> results = AppSettings.DateUtils.getFertileDays(activity, mp);
                    // The indices change only when exactly three fertile days come back; otherwise
                    // the earlier values stay.
                    if (results != null && results.size() == 3) {
                        reportData.setFirstIndex(results.get(0));
                        reportData.setSecondIndex(results.get(1));
                        reportData.setThirdIndex(results.get(2));
                    }
                    // The windows are built before the message is sent, so the refresh shows dates
                    // and windows from the same run.
                    buildPeriodRanges();
                    handler.sendEmptyMessage(0);
                    loading = false;
                } catch (Exception e){
                    // On failure no message is sent and the screen keeps its previous content;
                    // loading is reset so a later call can try again.
                    e.printStackTrace();
                    loading = false;
                }
            }
        }.start();
    }

    /**
     * 计算历史周期与预测周期的易孕期
     */
    private void buildPeriodRanges(){
        // fertileItems collects past-cycle windows and is stored with setItems; liteFertileItems
        // collects the current cycle and the forecast and is stored with setExtraItems.
        ArrayList<FertileWindow> fertileItems = new ArrayList<>();
        ArrayList<FertileWindow> liteFertileItems = new ArrayList<>();
        int count = AppSettings.periods.size();
        // Example: 10 periods with mode 1 give allCount 6, so enabled is set and only periods 0 to
        // 5 are used. 4 periods with mode 1 clear enabled and use all 4. Mode 0 makes allCount 0,
        // so any non-empty list sets enabled, count drops to 0, nothing is computed and empty
        // lists are stored.
        int allCount = cycleCount * reportData.getMode();
        if (count <= allCount) {
            reportData.setEnabled(false);
        } else {
            reportData.setEnabled(true);
            count = allCount;
        }
        //处理历史记录
        if (count > 0) {
            PeriodCompat current = AppSettings.periods.get(0);
            // Notes are fetched once for the span from the oldest used cycle's start to the end of
            // the current cycle's menses. Only notes with a positive ovulation test are kept.
            long start_date = AppSettings.periods.get(count - 1).getMenses_start();
            long check_time = AppSettings.DateUtils.addDays(AppSettings.periods.get(0).getMenses_start(),
                    AppSettings.periods.get(0).getSafeMensesLength(true));
            ArrayList<NoteCompat> monthNotes = AppSettings.backupRepository.getNotes(activity, start_date, check_time);
            ArrayList<NoteCompat> monthActualNotes = new ArrayList<>();
            for (int i = 0; i < monthNotes.size(); i++) {
                if (monthNotes.get(i).getOvulationTestResult() > 0) {
                    monthActualNotes.add(monthNotes.get(i));
                }
            }
            monthNotes.clear();
            // The target length used to choose among several positive tests in one cycle.
            int average = AppSettings.getOvulationLength(activity);
            // Starts at 1 because the current cycle at index 0 is handled below. Pregnancy cycles
            // get no window.
            for (int i = 1; i < count; i++) {
                PeriodCompat mp = AppSettings.periods.get(i);
                if (!mp.isPregnancy()) {
                    long menses_time = mp.getMenses_start();
                    // A past cycle's search span runs from its menses start to start plus period
                    // length, both ends included.
                    long period_time = AppSettings.DateUtils.addDays(mp.getMenses_start(), mp.getPeriod_length());
                    PeriodCompat actual = new PeriodCompat();
                    boolean first = true;
                    boolean contain = false;
                    // The first positive test inside the span becomes the ovulation day; later
                    // tests in the same span only change lengths. A note before the span is
                    // skipped, and the first note after the span ends the scan.
                    for (NoteCompat note : monthActualNotes) {
                        if (note.getDate() >= menses_time && note.getDate() <= period_time) {
                            if (first) {
                                first = false;
                                actual.setMenses_start(note.getDate());
                                actual.setMenses_length(AppSettings.DateUtils.daysBetween(note.getDate(), period_time));
                                contain = true;
                            } else {
                                int days = AppSettings.DateUtils.daysBetween(note.getDate(), period_time);
                                // A later test replaces the menses length only if its distance to
                                // the period end is closer to average. Example: average 14, first
                                // test 16 days before the end, second 13 days before: |14-13| = 1
                                // < |14-16| = 2, so 13 is kept.
                                if (Math.abs(average - days) < Math.abs(average - actual.getSafeMensesLength(true))) {
                                    actual.setMenses_length(days);
                                }
                                days = AppSettings.DateUtils.daysBetween(actual.getMenses_start(), note.getDate());
                                actual.setPeriod_length(days);
                            }
                        } else if (note.getDate() <= period_time) {
                            continue;
                        } else {
                            break;
                        }
                    }
                    // Without a positive test, the ovulation day is estimated as start + (period -
                    // offset); for example, period 28 and offset 14 put it at start+14. The cycle
                    // is skipped with no window if the period is under 21 days, the offset is
                    // negative or sub is not above the getPeriodLength value.
                    if (!contain) {
                        int offset = AppSettings.DateUtils.getOvulationOffset(activity, AppSettings.backupRepository, mp);
                        int period = mp.getPeriod_length();
                        int sub = period - offset;
                        if (period >= 21 && offset >= 0 && sub >= AppSettings.DateUtils.getPeriodLength(activity) + 1) {
                            actual.setMenses_start(AppSettings.DateUtils.addDays(mp.getMenses_start(), sub));
                            actual.setMenses_length(offset);
                        } else {
                            continue;
                        }
                    }
                    // The window bounds use the cycle's own menses length and are checked again
                    // here, while the ovulation day comes from actual.
                    int offset = AppSettings.DateUtils.getOvulationOffset(activity, AppSettings.backupRepository, mp);
                    int period = mp.getPeriod_length();
                    int menses_length = Math.abs(mp.getSafeMensesLength(true));
                    int sub = period - offset;
                    if (offset < 0 || period < 21
                            || sub < menses_length + 1) {
                        continue;
                    }
                    FertileWindow fertileItem = new FertileWindow();
                    // Both branches set the fertile end to menses start + sub + 1. Take
                    // period 28, offset 14, menses 5: begin = start+9, end = start+15. Take period
                    // 22, offset 14: begin = start+6, end = start+9.
                    if (sub < menses_length + 1 + 5) {
                        long begin = AppSettings.DateUtils.addDays(mp.getMenses_start(), menses_length + 1);
                        fertileItem = new FertileWindow();
                        fertileItem.setFertileStart(begin);
                        fertileItem.setOvulationDay(actual.getMenses_start());
                        fertileItem.setFertileEnd(AppSettings.DateUtils.addDays(begin, sub - menses_length - 1 + 1));
                    } else {
                        long begin = AppSettings.DateUtils.addDays(mp.getMenses_start(), sub - 5);
                        fertileItem = new FertileWindow();
                        fertileItem.setFertileStart(begin);
                        fertileItem.setOvulationDay(actual.getMenses_start());
                        fertileItem.setFertileEnd(AppSettings.DateUtils.addDays(begin, 5 + 1));
                    }
                    fertileItems.add(fertileItem);
                }
            }
            //当前周期及后续预测
            if (!current.isPregnancy()) {
                // The current cycle gets one window by the same two-branch rule as past cycles.
                // None is added when sub does not exceed its menses length or the period is under
                // 21 days.
                int offset = AppSettings.DateUtils.getOvulationOffset(activity, AppSettings.backupRepository, current);
                int period = current.getPeriod_length();
                int menses_length = Math.abs(current.getSafeMensesLength(true));
                int sub = period - offset;
                // Example: period 28 and offset 14 put the expected ovulation day at start+14.
                long conseptionDueDate = AppSettings.DateUtils.addDays(current.getMenses_start(), sub);
                if (period >= 21) {
                    FertileWindow fertileItem = null;
                    if (sub >= menses_length + 1 + 5) {
                        fertileItem = new FertileWindow();
                        fertileItem.setFertileStart(AppSettings.DateUtils.addDays(current.getMenses_start(), sub - 5));
                        fertileItem.setOvulationDay(conseptionDueDate);
                        long startTime = AppSettings.DateUtils.addDays(AppSettings.DateUtils.addDays(current.getMenses_start(), sub - 5), 5 + 1);
                        fertileItem.setFertileEnd(startTime);
                        liteFertileItems.add(fertileItem);
                    } else if (sub >= menses_length + 1) {
                        fertileItem = new FertileWindow();
                        fertileItem.setFertileStart(AppSettings.DateUtils.addDays(current.getMenses_start(), menses_length + 1));
                        fertileItem.setOvulationDay(conseptionDueDate);
                        long startTime = AppSettings.DateUtils.addDays(
                                AppSettings.DateUtils.addDays(current.getMenses_start(), menses_length + 1), sub - menses_length - 1 + 1);
                        fertileItem.setFertileEnd(startTime);
                        liteFertileItems.add(fertileItem);
                    }
                    // The forecast uses the offset for a null period and the getPeriodLength value
                    // instead of this cycle's own values, but keeps this cycle's period length as
                    // the step between windows.
                    offset = AppSettings.DateUtils.getOvulationOffset(activity, AppSettings.backupRepository, null);
                    int mLength = AppSettings.DateUtils.getPeriodLength(activity);
                    sub = period - offset;
                    long firstTime = AppSettings.DateUtils.addDays(current.getMenses_start(), sub);
                    if (sub >= mLength + 1 + 5) {
                        // Gives 11 windows, each one period later than the last. Take period 28,
                        // sub 14: the first begins at start+37, passes start+42 as the ovulation day and
                        // start+43 as the fertile end.
                        long begin = AppSettings.DateUtils.addDays(AppSettings.DateUtils.addDays(current.getMenses_start(), sub - 5), period);
                        for (int i = 1; i < 12; i++) {
                            fertileItem = new FertileWindow();
                            fertileItem.setFertileStart(begin);
                            long end = AppSettings.DateUtils.addDays(firstTime, period * i);
                            long due = AppSettings.DateUtils.addDays(begin, 5 + 1);
                            fertileItem.setOvulationDay(end);
                            fertileItem.setFertileEnd(due);
                            liteFertileItems.add(fertileItem);
                            begin = AppSettings.DateUtils.addDays(begin, period);
                        }
                    } else if (sub >= mLength + 1) {
                        // Short-gap forecast. Take period 22, getPeriodLength 5, sub 9: the first
                        // window begins at start+28, has its ovulation day at start+31 and ends at
                        // start+32. Each later window is 22 days after the one before.
                        long begin = AppSettings.DateUtils.addDays(AppSettings.DateUtils.addDays(current.getMenses_start(), mLength + 1), period);
                        for (int i = 1; i < 12; i++) {
                            fertileItem = new FertileWindow();
                            fertileItem.setFertileStart(begin);
                            long end = AppSettings.DateUtils.addDays(firstTime, period * i);
                            long due = AppSettings.DateUtils.addDays(begin, sub - mLength - 1 + 1);
                            fertileItem.setOvulationDay(end);
                            fertileItem.setFertileEnd(due);
                            liteFertileItems.add(fertileItem);
                            begin = AppSettings.DateUtils.addDays(begin, period);
                        }
                    }
                }
            }
        }
        // Both lists are replaced on every run, so a rerun with a larger mode gives the full new
        // set instead of adding to the old one.
        reportData.setItems(fertileItems);
        reportData.setExtraItems(liteFertileItems);
    }
}
