/*
 * Shows and edits a single day's record: a date header with previous and next day buttons above a
 * RecyclerView of note rows driven by CellNoteAdapter. The inherited cell and timestamp fields
 * hold the day on screen. Edits write through AppSettings.DateUtils to
 * AppSettings.backupRepository. Most edits then reload the cell for timestamp, pass it to
 * listener.onCellSelected when a listener is set, and redraw through refreshCell. Taps on period
 * start and end go through toggleMensesStart, toggleMensesEnd and markMensesStart, which compare
 * the day against AppSettings.periods and may open a dialog instead of writing at once.
 */
package com.dralavia.periodcalendar.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.adapter.CellNoteAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ConfirmDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.PregnancyDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.period.PeriodEditActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class ClassicEntryFragment extends CellFragmentBase {

    ImageButton prevDayButton;
    ImageButton nextDayButton;
    TextView dateText;

    RecyclerView recyclerView;
    /**
     * Stays null until setupAdapter runs, which only happens once a cell is present; showCell and
     * refreshCell check for null before using it.
     */
    CellNoteAdapter adapter;

    /**
     * The arguments are an empty Bundle, so nothing about the day travels in them.
     */
    public static ClassicEntryFragment newInstance() {
        ClassicEntryFragment instance = new ClassicEntryFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view built by the base class is discarded. This fragment inflates its own layout
        // with no parent, so the container's layout params are not applied to the root.
        super.onCreateView(inflater, container, savedInstanceState);

        final LayoutInflater inflater2 = LayoutInflater.from(getActivity());
        View root = inflater2.inflate(R.layout.classic_new_frag_entry, null);

        bindViews(root);

        // initViews does nothing. initDateView needs bindViews to run first, because it writes to
        // dateText, recyclerView and the day buttons.
        initViews();
        initDateView();

        return root;
    }

    void bindViews(View root) {
        prevDayButton = (ImageButton) root.findViewById(R.id.bt_pre_day);
        nextDayButton = (ImageButton) root.findViewById(R.id.bt_next_day);
        dateText = (TextView) root.findViewById(R.id.text_date);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
    }

    void initViews() {
    }

    void initDateView() {
        // With no cell, nothing is set up: no adapter and no day-button listeners. The adapter
        // stays null until a later refresh finds a cell.
        if (cell == null) {
            return;
        }

        final Context ctx = getActivity();
        Locale locale = ctx.getResources().getConfiguration().locale;
        // The labels match only on exact equality, so timestamp must be in the same form that
        // getToday and addDays produce. Any other value is shown through formatDate with the
        // configuration locale.
        if (timestamp == AppSettings.DateUtils.getToday()) {
            dateText.setText(getString(R.string.today));
        } else if (timestamp == AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), 1)) {
            dateText.setText(getString(R.string.tomorrow));
        } else if (timestamp == AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), -1)) {
            dateText.setText(getString(R.string.yesterday));
        } else {
            dateText.setText(AppSettings.DateUtils.formatDate(ctx, timestamp, locale));
        }

        // This runs on every refresh, so the layout manager, the day-button listeners and the
        // adapter are all rebuilt each time the day changes.
        LinearLayoutManager layoutMgr = new LinearLayoutManager(ctx);
        layoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutMgr);

        // With no item animator, the notifyItemChanged call in refreshCell redraws a row without a
        // change animation.
        recyclerView.setItemAnimator(null);

        // previous day
        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving by a day reloads the cell from the repository for the new timestamp.
                // refresh then rebuilds the whole view, including a new adapter holding that cell.
                timestamp = AppSettings.DateUtils.addDays(timestamp, -1);
                cell = AppSettings.DateUtils.getCell(ctx, AppSettings.backupRepository, timestamp);
                refresh();
            }
        });
        // next day
        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timestamp = AppSettings.DateUtils.addDays(timestamp, 1);
                cell = AppSettings.DateUtils.getCell(ctx, AppSettings.backupRepository, timestamp);
                refresh();
            }
        });

        setupAdapter();
    }

    @Override
    public void refresh() {
        initDateView();
    }

    @Override
    public void showCell(Cell cell) {
        // Unlike refresh, this swaps the cell into the existing adapter and leaves timestamp and
        // the date header unchanged. Before the adapter exists, only the field is set.
        this.cell = cell;
        if (adapter != null) {
            adapter.setCell(cell);
            adapter.notifyDataSetChanged();
        }
    }

    private void setupAdapter() {
        final Context ctx = getActivity();
        final ArrayList<Integer> types = new ArrayList<Integer>();

        types.add(1);
        types.add(12);
        types.add(2);
        types.add(3);
        types.add(4);
        types.add(9);
        types.add(5);
        types.add(6);
        types.add(10);
        types.add(7);
        types.add(8);

        // The cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        adapter = new CellNoteAdapter((BaseActivity) ctx, types, cell);
        adapter.setListener(new CellNoteAdapter.CellActionListener() {
            @Override
            public void onPeriodStartToggled(final CheckBox startCheck) {

                // The code treats AppSettings.periods as newest first, so index 0 is the latest
                // period. When hasPeriodRecord reports true, any tap on or after that period's
                // start day opens the pregnancy dialog instead, with 1 if the box is checked and 0
                // if not.
                if (AppSettings.hasPeriodRecord(ctx) && AppSettings.periods.size() > 0) {
                    if (timestamp >= AppSettings.DateUtils.startOfDay(AppSettings.periods.get(0).getMenses_start())) {
                        new PregnancyDialog().showPregnancyDialog(ctx, startCheck.isChecked() ? 1 : 0);
                        return;
                    }
                }

                // The box is read as its state before the tap, and this code flips it itself: a
                // checked box means the start is being un-marked.
                if (startCheck.isChecked()) {
                    startCheck.setChecked(false);
                    toggleMensesStart(ctx, startCheck.isChecked());
                } else {

                    // A new start within 3 days either side of a found period's start asks first;
                    // the dialog moves that period, and the callback shows it.
                    long date = cell.getNote().getDate();
                    // Example: a diffDay of 3 or -3 opens ConfirmDialog; a diffDay of 4 skips it,
                    // and the start is toggled below.
                    PeriodCompat period = AppSettings.DateUtils.findPeriod(ctx, date);
                    if (period != null) {
                        int diffDay = AppSettings.DateUtils.daysBetween(period.getMenses_start(), date);
                        if (Math.abs(diffDay) < 4) {
                            ConfirmDialog.ActionCallback callback = new ConfirmDialog.ActionCallback() {
                                @Override
                                public void onAction() {
                                    // ConfirmDialog has already moved the period to this day, so
                                    // only the box and the cell are brought up to date.
                                    startCheck.setChecked(true);
                                    cell = AppSettings.DateUtils.getCell(ctx, AppSettings.backupRepository, timestamp);
                                    if (listener != null) {
                                        listener.onCellSelected(cell, timestamp);
                                    }
                                    refreshCell(cell);
                                }
                            };

                            ConfirmDialog confirmDialog = new ConfirmDialog();
                            confirmDialog.setCallback(callback);
                            confirmDialog.show(ctx, period, diffDay, AppConfig.getInstance().periodLength);
                            return;
                        }
                    }

                    // This branch is only reached with the box unchecked, so the box always
                    // becomes checked and toggleMensesStart is asked to mark the start.
                    if (startCheck.isChecked()) {
                        startCheck.setChecked(false);
                    } else {
                        startCheck.setChecked(true);
                    }

                    toggleMensesStart(ctx, startCheck.isChecked());
                }
            }

            @Override
            public void onPeriodEndToggled(final CheckBox endCheck) {

                // An end tap needs at least one period and a day on or after the start of the
                // oldest period, which is the last list entry. Otherwise only the no_start_tip
                // toast is shown.
                if (AppSettings.periods.size() > 0) {
                    if (timestamp >= AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start()) {

                        if (AppSettings.hasPeriodRecord(ctx) && AppSettings.periods.size() > 0) {
                            // On or after the latest period's start, the pregnancy dialog opens
                            // with 0 and nothing is written. Unlike the start path, this compares
                            // the raw start rather than its startOfDay.
                            if (timestamp >= AppSettings.periods.get(0).getMenses_start()) {
                                new PregnancyDialog().showPregnancyDialog(ctx, 0);
                                return;
                            }
                        }

                        PeriodCompat period = AppSettings.periods.get(0);
                        int periodLenth = period.getSafeMensesLength(true);

                        // checkTime is the latest period's start plus the magnitude of its safe
                        // menses length; for example, a length of 5 puts it five days after the
                        // start. If daysBetween from checkTime to the note's day is 10 or more,
                        // PeriodEditActivity opens with edit_type 2, the day as entry_end_time and
                        // request code 2. The box is then left untouched.
                        long checkTime = AppSettings.DateUtils.addDays(period.getMenses_start(), Math.abs(periodLenth));
                        if (AppSettings.DateUtils.daysBetween(checkTime, cell.getNote().getDate()) >= 10) {
                            Intent intent = new Intent(ctx, PeriodEditActivity.class);
                            intent.putExtra("edit_type", 2);
                            intent.putExtra("entry_end_time", cell.getNote().getDate());
                            ((BaseActivity) ctx).startActivityForResult(intent, 2);
                            return;
                        }

                        // Otherwise the box is flipped here, as on the start path, and its new
                        // state decides whether an end is saved or removed.
                        if (endCheck.isChecked()) {
                            endCheck.setChecked(false);
                        } else {
                            endCheck.setChecked(true);
                        }

                        toggleMensesEnd(ctx, endCheck.isChecked());
                    } else {
                        ToastUtils.showToast(new WeakReference<Context>(ctx), ctx.getString(R.string.no_start_tip), "\u663e\u793atoast/entry\u9875/\u5148\u586b\u5199\u7ecf\u671f\u5f00\u59cb\u65e5");
                    }
                } else {
                    ToastUtils.showToast(new WeakReference<Context>(ctx), ctx.getString(R.string.no_start_tip), "\u663e\u793atoast/entry\u9875/\u5148\u586b\u5199\u7ecf\u671f\u5f00\u59cb\u65e5");
                }
            }

            @Override
            public void onCellChanged(Cell cell) {
                // The parameter shadows the field. The note saved here is the adapter's cell, and
                // the reload is stored through ClassicEntryFragment.this.cell.
                AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository, cell.getNote());

                final Cell refresh = AppSettings.DateUtils.getCell(ctx, AppSettings.backupRepository, timestamp);
                ClassicEntryFragment.this.cell = refresh;
                if (listener != null) {
                    listener.onCellSelected(refresh, timestamp);
                }
                // update ui only
                refreshCell(refresh);
            }

            @Override
            public void onStarSelected(int position, boolean read_aloud) {
                // Automatic end marking applies only when read_aloud is set and the day is no
                // later than one day after the current time.
                if (read_aloud && timestamp <= AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1)) {
                    if (cell.getPeriod() != null) {
                        PeriodCompat period = cell.getPeriod();
                        // checkTime is two days past the period's menses end. Example: a start on
                        // day 1 with safe length 5 gives day 8. A star on day 7 or 8 (distance
                        // under 2) with a non-zero position then marks this day as the period end,
                        // unless it already is one.
                        long checkTime = AppSettings.DateUtils.addDays(period.getMenses_start(), Math.abs(period.getSafeMensesLength(true)) + 2);
                        if (checkTime >= timestamp) {
                            int dis = AppSettings.DateUtils.daysBetween(timestamp, checkTime);
                            if (dis < 2) {
                                if (position != 0 && !cell.isMensesEnd()) {
                                    cell.setMensesEnd(true);
                                    if (AppSettings.DateUtils.saveDate(ctx, AppSettings.backupRepository, cell.getNote().getDate())) {
                                        TrackLog.getInstance().addPeriodEnd(ctx, cell.getNote().getDate());
                                    }
                                }
                            }

                        }
                    }

                }
                // Symptoms are stored as key:value pairs, each closed by '#', and split on the
                // last ':'. An entry without ':', or with a part that is not a number, throws. Key
                // 24 holds the star position.
                String symptoms_str = cell.getNote().getSymptoms();
                if (symptoms_str != null && !symptoms_str.equals("")) {
                    HashMap<Integer, Integer> symptoms_map = new HashMap<>();
                    StringTokenizer st = new StringTokenizer(symptoms_str, "#");
                    while (st.hasMoreElements()) {
                        String t = st.nextElement().toString();
                        String key = t.substring(0, t.lastIndexOf(":"));
                        String value = t.substring(t.lastIndexOf(":") + 1);
                        symptoms_map.put(Integer.valueOf(key), Integer.valueOf(value));
                    }
                    int i = 0;
                    if (symptoms_map.containsKey(24)) {
                        i = symptoms_map.get(24);
                    }
                    // The note is written only when the position changes, and position 0 removes
                    // key 24. The string is rebuilt in HashMap key order, so the pairs may come
                    // out in a different order than before. Example: "3:1#24:2#" with position 0
                    // becomes "3:1#".
                    if (i != position) {
                        if (position == 0) {
                            symptoms_map.remove(24);
                        } else {
                            symptoms_map.put(24, position);
                        }
                        String str = "";
                        for (int j : symptoms_map.keySet()) {
                            str = str + String.valueOf(j) + ":" + String.valueOf(symptoms_map.get(j)) + "#";
                        }
                        cell.getNote().setSymptoms(str);
                        // update db only
                        AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository, cell.getNote());
                    }

                } else if (position != 0) {
                    // With no symptoms yet, position 0 writes nothing; any other position starts
                    // the string with one pair, such as "24:3#".
                    cell.getNote().setSymptoms("24:" + position + "#");
                    AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository, cell.getNote());
                }
                // reload from db and refresh ui
                cell = AppSettings.DateUtils.getCell(ctx, AppSettings.backupRepository, timestamp);
                if (listener != null) {
                    listener.onCellSelected(cell, timestamp);
                }

                refreshCell(cell);

            }
        });

        recyclerView.setAdapter(adapter);

    }

    /**
     * Only the start day is set on period. It is what markMensesStart inserts, and what
     * removePeriod is given to find the period to delete.
     */
    private void toggleMensesStart(Context ctx, boolean selected) {
        PeriodCompat period = new PeriodCompat();
        period.setMenses_start(cell.getNote().getDate());

        if (selected) {
            // start to selected
            if (!cell.isMensesStart() || cell.isPrediction()) {
                markMensesStart(ctx, period);
            }
        } else {
            // start to de-select
            // ignore prediction cell
            if (cell.isMensesStart() && !cell.isPrediction()) {
                cell.setMensesStart(false);
                long start = period.getMenses_start();
                // TrackLog records the deletion only when removePeriod reports success.
                if (AppSettings.DateUtils.removePeriod(ctx, AppSettings.backupRepository, period)) {
                    TrackLog.getInstance().deletePeriodStart(ctx, start);
                }
            }
        }

        // markMensesStart may only have opened a dialog, so this reload can show the day
        // unchanged; the dialog callbacks redraw on their own after they write.
        cell = AppSettings.DateUtils.getCell(ctx, AppSettings.backupRepository, timestamp);
        if (listener != null) {
            listener.onCellSelected(cell, timestamp);
        }

        refreshCell(cell);
    }

    private void toggleMensesEnd(Context ctx, boolean selected) {
        if (selected) {
            // finish to selected
            if (!cell.isMensesEnd()) {
                // Selecting marks an end even on a predicted cell; only de-selecting skips
                // predictions. TrackLog is written only when saveDate reports success.
                cell.setMensesEnd(true);

                SessionState.getInstance().periodWriteSource = "entry";
                if (AppSettings.DateUtils.saveDate(ctx, AppSettings.backupRepository, cell.getNote().getDate())) {
                    TrackLog.getInstance().addPeriodEnd(ctx, cell.getNote().getDate());
                }
            }

        } else {
            // finish to de-select
            // remove period end from db
            if (cell.isMensesEnd() && !cell.isPrediction()) {

                cell.setMensesEnd(false);
                SessionState.getInstance().periodWriteSource = "entry";

                if (AppSettings.DateUtils.removePeriodEnd(ctx, AppSettings.backupRepository, cell.getNote().getDate())) {
                    TrackLog.getInstance().deletePeriodEnd(ctx, cell.getNote().getDate());
                }

            }
        }

        // The cell is reloaded from the repository so that the flags reflect what was actually
        // stored, not only the local setMensesEnd change.
        cell = AppSettings.DateUtils.getCell(ctx, AppSettings.backupRepository, timestamp);
        if (listener != null) {
            listener.onCellSelected(cell, timestamp);
        }

        refreshCell(cell);
    }

    /**
     * Marks the cell's day as a period start, asking the user first where it is close to an existing period.
     *
     * @param period the new period starting on the cell's day
     */
    private void markMensesStart(final Context ctx, final PeriodCompat period) {

        // This is the same 3-day check as in onPeriodStartToggled, but no callback is set, so
        // nothing here redraws after the dialog; it passes cycleLength.
        PeriodCompat tmp = AppSettings.DateUtils.findPeriod(ctx, cell.getNote().getDate());
        if (tmp != null) {
            int diffDay = AppSettings.DateUtils.daysBetween(tmp.getMenses_start(), cell.getNote().getDate());
            if (Math.abs(diffDay) < 4) {
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.show(ctx, tmp, diffDay, AppConfig.getInstance().cycleLength);
                return;
            }
        }

        final long clickDate = cell.getNote().getDate();

        // period starting after the clicked day
        PeriodCompat nearStartPeriod = null;
        // latest period starting before the clicked day
        PeriodCompat nearEndPeriod = null;
        // The first period that starts before the clicked day is the nearest earlier one, and the
        // list entry just before it is the next later one.
        for (int n = 0; n < AppSettings.periods.size(); n++) {
            PeriodCompat item = AppSettings.periods.get(n);
            long start = AppSettings.DateUtils.startOfDay(item.getMenses_start());
            if (start < clickDate) {
                nearEndPeriod = item;
                if (n != 0) {
                    nearStartPeriod = AppSettings.periods.get(n - 1);
                }
                break;
            }
        }
        // If no later period was found, the oldest period becomes the candidate. It is kept only
        // when it starts after the clicked day, which means the day comes before every recorded
        // period.
        if (nearStartPeriod == null && AppSettings.periods.size() > 0) {
            nearStartPeriod = AppSettings.periods.get(AppSettings.periods.size() - 1);
            if (clickDate >= nearStartPeriod.getMenses_start()) {
                nearStartPeriod = null;
            }
        }

        //check if the day clicked is in periods :
        // nearEndPeriod -------------- nearStartPeriod
        if (nearEndPeriod != null) {
            // Example: a previous period starting on day 1 with safe length 5 gives an _end of day
            // 6. Clicks up to day 6 show PeriodExistDialog, days 7 and 8 save an end on the
            // clicked day, days 9 to 16 ask through TwoPeriodDialog, and later days fall through.
            long _end = AppSettings.DateUtils.addDays(nearEndPeriod.getMenses_start(), Math.abs(nearEndPeriod.getSafeMensesLength(true)));
            //-----getMenses_start()-------'clickDate'--_end-----
            if (clickDate <= _end) {
                new PeriodExistDialog().showPeriodExistError(ctx,
                        AppConfig.getInstance().periodLength,
                        nearEndPeriod.getMenses_start(),
                        Math.abs(nearEndPeriod.getSafeMensesLength(true)), clickDate);
                return;
            } else if (clickDate <= AppSettings.DateUtils.addDays(_end, 2)) {
                //add end
                if (AppSettings.DateUtils.saveDate(ctx, AppSettings.backupRepository, clickDate)) {
                    TrackLog.getInstance().addPeriodEnd(ctx, clickDate);
                }
                return;
            } else if (clickDate <= AppSettings.DateUtils.addDays(_end, 10)) {
                // shortly after this period's end: ask before adding a new period
                int diffDay = AppSettings.DateUtils.daysBetween(nearEndPeriod.getMenses_start(), clickDate);
                new TwoPeriodDialog().showTwoPeriodDialog(ctx, AppConfig.getInstance().periodLength,
                        nearEndPeriod.getMenses_start(),
                        Math.abs(nearEndPeriod.getSafeMensesLength(true)),
                        diffDay,
                        new TwoPeriodDialog.ContinueCallback() {

                            @Override
                            public void onContinue() {
                                // The cell is marked before the insert, and refreshCell runs only
                                // when insertPeriod succeeds.
                                cell.setMensesStart(true);
                                SessionState.getInstance().periodWriteSource = "entry";
                                if (AppSettings.DateUtils.insertPeriod(ctx, AppSettings.backupRepository, period)) {
                                    refreshCell(cell);
                                    TrackLog.getInstance().addPeriod(ctx, period.getMenses_start(), 0L);
                                }
                            }
                        }, clickDate);

                return;
            }
        }

        // the next period starts shortly after the new one would end
        if (nearStartPeriod != null) {
            // _end is where the new period would end, using getPeriodLength. Example: a length of
            // 5 and a click on day 1 give day 6. A next period starting by day 8 is merged; one
            // starting by day 16 asks without merging; later ones fall through to a plain insert.
            int diffStart = AppSettings.DateUtils.getPeriodLength(ctx);
            long _end = AppSettings.DateUtils.addDays(clickDate, diffStart);
            boolean isMerge = nearStartPeriod.getMenses_start() <= AppSettings.DateUtils.addDays(_end, 2);

            long pstart = nearStartPeriod.getMenses_start();
            if (pstart <= AppSettings.DateUtils.addDays(_end, 10)) {
                int diffDay = AppSettings.DateUtils.daysBetween(clickDate, nearStartPeriod.getMenses_start());
                final boolean _isMerge = isMerge;
                final PeriodCompat finalNearStartPeriod = nearStartPeriod;
                new TwoPeriodDialog().showTwoPeriodDialog(ctx, AppConfig.getInstance().periodLength,
                        clickDate, AppSettings.DateUtils.getPeriodLength(ctx),
                        diffDay,
                        new TwoPeriodDialog.ContinueCallback() {
                            @Override
                            public void onContinue() {
                                if (_isMerge) {
                                    // replace the next period with one starting on the clicked day
                                    PeriodCompat merged = new PeriodCompat();
                                    merged.setMenses_start(clickDate);
                                    // The merged period keeps the later period's end dates: its
                                    // menses length runs from the click to that period's start
                                    // plus the magnitude of its menses length, and its period
                                    // length runs to that period's start plus its period length.
                                    merged.setMenses_length(AppSettings.DateUtils.daysBetween(clickDate, AppSettings.DateUtils.addDays(finalNearStartPeriod.getMenses_start(), Math.abs(finalNearStartPeriod.getMenses_length()))));
                                    merged.setPeriod_length(AppSettings.DateUtils.daysBetween(clickDate, AppSettings.DateUtils.addDays(finalNearStartPeriod.getMenses_start(), finalNearStartPeriod.getPeriod_length())));
                                    SessionState.getInstance().periodWriteSource = "entry";

                                    // The old period is removed first and the result of the
                                    // removal is ignored. The merged period is then inserted, and
                                    // the cell is marked as a start whether or not the insert
                                    // succeeded.
                                    AppSettings.DateUtils.removePeriod(ctx, AppSettings.backupRepository, finalNearStartPeriod);
                                    if (AppSettings.DateUtils.insertPeriod(ctx, AppSettings.backupRepository, merged)) {
                                        refreshCell(cell);
                                        TrackLog.getInstance().addPeriod(ctx, clickDate, 0L);
                                    }
                                    cell.setMensesStart(true);
                                } else {
                                    cell.setMensesStart(true);
                                    SessionState.getInstance().periodWriteSource = "entry";
                                    if (AppSettings.DateUtils.insertPeriod(ctx, AppSettings.backupRepository, period)) {
                                        refreshCell(cell);
                                        TrackLog.getInstance().addPeriod(ctx, period.getMenses_start(), 0L);
                                    }
                                }

                            }
                        }, clickDate);
                return;
            }

        }

        // With no period nearby, the start is written directly and nothing is redrawn here;
        // toggleMensesStart reloads the cell and redraws afterwards.
        cell.setMensesStart(true);
        SessionState.getInstance().periodWriteSource = "entry";
        if (AppSettings.DateUtils.insertPeriod(ctx, AppSettings.backupRepository, period)) {
            TrackLog.getInstance().addPeriod(ctx, period.getMenses_start(), 0L);
        }

    }

    // use recycler_view partial update
    private void refreshCell(Cell cell) {
        // Before the adapter exists, this does nothing. With a selected position, only that row is
        // re-bound; a getSelectedPosition of -1 re-binds every row.
        if (adapter != null) {
            adapter.setCell(cell);
            if (adapter.getSelectedPosition() != -1) {
                adapter.notifyItemChanged(adapter.getSelectedPosition());
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
