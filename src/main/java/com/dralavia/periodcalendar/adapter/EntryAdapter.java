/*
 * Builds the day-entry screen as a vertical list of cards for one calendar day, covering the
 * period start and end, flow, note, pills, intercourse, symptoms and moods, weight and
 * temperature, and ovulation tests and cervical mucus. Each card type number in cardTypes picks
 * one private builder during binding, and every builder reads and writes the shared Cell and the
 * static AppSettings state. Period changes go through AppSettings.DateUtils against
 * AppSettings.backupRepository, then the Cell is reloaded when the code does so, the whole list is
 * rebound and the optional listener is told. Detail screens are opened with
 * startActivityForResult, so the hosting activity must reload the Cell and call setCell when they
 * return.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.AddPeriodErrorDialog;
import com.dralavia.periodcalendar.dialog.ConfirmDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.PregnancyDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.UnitConverter;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.period.PeriodEditActivity;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.subnote.NoteAddNoteActivity;
import com.dralavia.periodcalendar.subnote.NoteCmActivity;
import com.dralavia.periodcalendar.subnote.NoteIntercourseActivity;
import com.dralavia.periodcalendar.subnote.NoteMoodActivity;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.subnote.NoteSymptomActivity;
import com.dralavia.periodcalendar.subnote.NoteTempActivity;
import com.dralavia.periodcalendar.subnote.NoteTestActivity;
import com.dralavia.periodcalendar.subnote.NoteWeightActivity;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Adapter with one ViewHolder class whose real content is rebuilt on every bind. Each card is
 * inflated fresh in its create method and put into the holder's container, so no child views are
 * reused between binds.
 */
public class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host activity: the context for inflating, string lookup, settings and DAO calls, the page
     * name for analytics, and the starter of detail screens whose results come back to it.
     */
    private BaseActivity activity;
    /**
     * Card type per position, with 1 to 6 each mapped to a builder in onBindViewHolder. Its size
     * is the item count, and the value is returned as the view type.
     */
    private ArrayList<Integer> cardTypes;
    /**
     * The day being shown and edited. Click handlers read it when they fire, not when they are
     * bound, and several handlers replace it with a freshly loaded Cell after a period write.
     */
    private Cell cell;
    /**
     * Optional callback, checked for null before every use and fired after period-related changes
     * so the host can refresh views outside this list.
     */
    private OnChangeListener listener;

    /**
     * Holder that only keeps the LinearLayout with id parent from base_cardview. All card content
     * is added to it during binding.
     */
    public static class EntryViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout container;

        public EntryViewHolder(View v) {
            super(v);
            // May be null if the inflated layout has no view with this id; onBindViewHolder then
            // skips the position and leaves it blank.
            container = (LinearLayout) v.findViewById(R.id.parent);
        }

        public LinearLayout getContainer() {
            return container;
        }
    }

    /**
     * Stores references without copying. Later changes to the cardTypes list show up in
     * getItemCount, but only after the caller notifies the adapter.
     */
    public EntryAdapter(BaseActivity sysApplication, ArrayList<Integer> cardTypes, Cell cell) {
        activity = sysApplication;
        this.cardTypes = cardTypes;
        setCell(cell);
    }

    /**
     * Only swaps the reference; it does not rebind. A caller handing in a reloaded Cell must call
     * notifyDataSetChanged itself for the cards to show it.
     */
    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public Cell getCell() {
        return cell;
    }

    /**
     * Pass null to stop callbacks; every call site checks for null first.
     */
    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cardTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return cardTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so every view type shares this one wrapper layout, and the
        // real card is chosen in onBindViewHolder.
        View v = LayoutInflater.from(activity).inflate(R.layout.base_cardview, null);
        EntryViewHolder vh = new EntryViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates EntryViewHolder instances.
        EntryViewHolder h = (EntryViewHolder) viewHolder;
        LinearLayout container = h.getContainer();
        if (container != null) {
            // Clearing first is required because holders are recycled: without it a rebound holder
            // would keep the previous card and stack a new one under it.
            container.removeAllViews();
        } else {
            return;
        }

        // Each builder returns null when it throws, and a null view is skipped, so a failing card
        // leaves an empty container instead of crashing the list.
        int type = getItemViewType(i);
        switch (type) {
            case 1: {
                View v = createPeriodCard();
                if (v != null) {
                    container.addView(v);
                }
                break;
            }
            case 2: {
                View v = createNoteCard();
                if (v != null) {
                    container.addView(v);
                }
                break;
            }
            case 3: {
                View v = createMedSexCard();
                if (v != null) {
                    container.addView(v);
                }
                break;
            }
            case 4: {
                View v = createSymptomMoodCard();
                if (v != null) {
                    container.addView(v);
                }
                break;
            }
            case 5: {
                View v = createWeightTempCard();
                if (v != null) {
                    container.addView(v);
                }
                break;
            }
            case 6: {
                // The test and cervical mucus card is shown unless the day is a recorded menses
                // day; a predicted menses day still shows it. For a real menses day the container
                // stays empty, but the position remains in the list.
                if (!cell.isMensesDay() || cell.isPrediction()) {
                    View v = createTestCmCard();
                    if (v != null) {
                        container.addView(v);
                    }
                }
                break;
            }

        }
    }

    /**
     * Builds the period card: the start switch with its validation chain, four flow stars backed
     * by symptom key 24, and the end switch. All click handlers close over the views found here
     * and over the day's time captured below. Any exception is logged with code 1 and turns the
     * card into null.
     */
    private View createPeriodCard() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_card_period, null);
            RelativeLayout startLayout = (RelativeLayout) view.findViewById(R.id.card_period_start_layout);
            final ImageView startBtn = (ImageView) view.findViewById(R.id.start_btn);
            final ImageView star1 = (ImageView) view.findViewById(R.id.star_1);
            final ImageView star2 = (ImageView) view.findViewById(R.id.star_2);
            final ImageView star3 = (ImageView) view.findViewById(R.id.star_3);
            final ImageView star4 = (ImageView) view.findViewById(R.id.star_4);
            RelativeLayout endLayout = (RelativeLayout) view.findViewById(R.id.card_period_end_layout);
            final ImageView endBtn = (ImageView) view.findViewById(R.id.end_btn);

            // The day's timestamp, fixed when the card is built. Handlers use it for checks and
            // for reloading the Cell, but some writes read cell.getNote().getDate() again.
            final long time = cell.getNote().getDate();
            boolean isVisible = false;
            // The start row is only offered up to one day in the future; later days always hide
            // it. Example: viewed today, tomorrow can still show the row, while the day after
            // tomorrow cannot.
            if (time <= AppSettings.DateUtils.addDays(System
                    .currentTimeMillis(), 1)) {
                if (cell.getPeriod() == null
                        || cell.getPeriod().getMenses_length() < 0) {
                    isVisible = true;
                } else {
                    PeriodCompat period = cell.getPeriod();
                    // With a period already attached, the start row is hidden inside that period
                    // plus a two-day margin and shown beyond it. Example: start on the 1st with
                    // length 5 gives a limit of the 8th, so the 9th shows the row and the 5th
                    // hides it.
                    if (AppSettings.DateUtils.addDays(period.getMenses_start(),
                            Math.abs(period.getMenses_length()) + 2) < time) {
                        isVisible = true;
                    } else {
                        isVisible = false;
                    }
                    // The day that is itself the start always keeps the row, so the user can
                    // switch the start off again.
                    if (cell.isMensesStart()) {
                        isVisible = true;
                    }
                }
            }
            if (isVisible) {
                startLayout.setVisibility(View.VISIBLE);
            } else {
                startLayout.setVisibility(View.GONE);
            }

            boolean isChecked = false;
            // 判断是否为经期开始
            if (cell.isMensesStart()) {
                if (!cell.isPrediction()) {
                    isChecked = true;
                }
            }
            if (isChecked) {
                startBtn.setImageResource(R.drawable.icon_switch_on);
            } else {
                startBtn.setImageResource(R.drawable.icon_switch_off);
            }
            // A snapshot of the switch state for the click handler. It stays correct because every
            // change rebinds the list and builds a new card with a new snapshot.
            final boolean finalIsChecked = isChecked;

            OnClickListener startListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            activity.pageName, "输入_经期开始", "点击经期开始按钮",
                            null);
                    // In pregnancy mode, a day on or after the start day of
                    // AppSettings.periods.get(0) cannot be edited here. The dialog gets 1 when the
                    // switch was on and 0 when it was off, and nothing is written.
                    if (AppSettings.isPregnancyMode(activity)) {
                        if (AppSettings.periods.size() > 0) {
                            if (time >= AppSettings.DateUtils.startOfDay(AppSettings.periods.get(0).getMenses_start())) {
                                PregnancyDialog pregnancyDialog = new PregnancyDialog();
                                pregnancyDialog.showPregnancyDialog(activity, finalIsChecked ? 1 : 0);
                                return;
                            }
                        }
                    }
                    // Only the start date is set. The same object is passed to removePeriod on
                    // switch-off and to insertPeriod on the insert paths below.
                    final PeriodCompat period = new PeriodCompat();
                    period.setMenses_start(cell.getNote().getDate());
                    // Switching off turns the image off at once, then removes the period, reloads
                    // the Cell for this time so the cards match storage, rebinds and notifies the
                    // listener.
                    if (finalIsChecked) {
                        startBtn.setImageResource(R.drawable.icon_switch_off);
                        AppSettings.DateUtils.removePeriod(activity, AppSettings.backupRepository, period);
                        cell = AppSettings.DateUtils.getCell(activity,
                                AppSettings.backupRepository, time);
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onCellChanged();
                        }
                    } else {
                        // Adding a start more than one day after today is refused with a dialog
                        // that gets now, the entry time and the period tag; nothing is stored.
                        if (AppSettings.DateUtils.daysBetween(System.currentTimeMillis(), time) > 1) {
                            AddPeriodErrorDialog addPeriodErrorDialog = new AddPeriodErrorDialog();
                            AppConfig appConfig = AppConfig.getInstance();
                            addPeriodErrorDialog.showAddPeriodError(activity, System.currentTimeMillis(), time,
                                    appConfig.periodTag + appConfig.periodTagSuffix);
                            return;
                        }
                        // Reached only for days without a recorded start, since a recorded start
                        // made the switch on and took the removal branch above.
                        if (!cell.isMensesStart() || cell.isPrediction()) {// 此前没有成为start
                            // 提示是否要将连续添加的两天经期放到一个经期中
                            PeriodCompat compat = AppSettings.DateUtils.findPeriod(activity, cell.getNote().getDate());
                            if (compat != null) {
                                int day = AppSettings.DateUtils.daysBetween(compat.getMenses_start(), cell.getNote().getDate());
                                if (Math.abs(day) < 4) {
                                    // The write source is set to entry before the confirm dialog
                                    // opens, so a write made from the dialog carries this screen
                                    // as its source.
                                    SessionState sessionState = SessionState.getInstance();
                                    sessionState.periodWriteSource = "entry";
                                    ConfirmDialog dialog = new ConfirmDialog();
                                    // On confirm the handler only marks the Cell as a start,
                                    // rebinds and notifies; it makes no write of its own.
                                    dialog.setCallback(new ConfirmDialog.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            cell.setMensesStart(true);
                                            notifyDataSetChanged();
                                            if (listener != null) {
                                                listener.onCellChanged();
                                            }
                                        }

                                    });
                                    dialog.show(activity, compat, day, AppConfig.getInstance().mergeTag);
                                    return;
                                }
                            }
                            // From here on the code works with the note's date, which the later
                            // insert and save calls use.
                            long entryTime = cell.getNote().getDate();

                            PeriodCompat nextPeriod = null;
                            PeriodCompat lastPeriod = null;
                            // 找到第一个早于添加日期的经期
                            for (int i = 0; i < AppSettings.periods.size(); i++) {
                                PeriodCompat p = AppSettings.periods.get(i);
                                long start = AppSettings.DateUtils.startOfDay(p.getMenses_start());
                                if (start < entryTime) {
                                    lastPeriod = p;
                                    if (i != 0) {// 不为第一个，之前一个是晚于添加的
                                        nextPeriod = AppSettings.periods.get(i - 1);
                                    }
                                    break;
                                }
                            }
                            // When no earlier period exists, the oldest entry (the last one)
                            // becomes the next period, but only if the entry lies before its
                            // start. Otherwise there is no next period.
                            if (nextPeriod == null && AppSettings.periods.size() > 0) {
                                nextPeriod = AppSettings.periods.get(AppSettings.periods.size() - 1);
                                if (entryTime >= nextPeriod.getMenses_start())
                                    nextPeriod = null;
                            }
                            // The end of the previous period is its start plus the absolute safe
                            // length. For example, a start on the 1st with length 5 ends on the
                            // 6th. An entry on or before the 6th is rejected as an overlap, and
                            // the 7th or 8th extends the old period's end instead of starting a
                            // new one.
                            if (lastPeriod != null) {
                                long lastPeriodEnd = AppSettings.DateUtils.addDays(lastPeriod.getMenses_start(),
                                        Math.abs(lastPeriod.getSafeMensesLength(true))
                                );
                                if (entryTime <= lastPeriodEnd) {// 与上一个经期有冲突
                                    PeriodExistDialog dialog = new PeriodExistDialog();
                                    // The error dialog gets the previous period's start, its
                                    // absolute safe length and the entry time, so it can show the
                                    // overlap.
                                    dialog.showPeriodExistError(activity, AppConfig.getInstance().periodTag, lastPeriod.getMenses_start(), Math.abs(lastPeriod.getSafeMensesLength(true))
                                            , entryTime);
                                    return;
                                }
                                if (entryTime <= AppSettings.DateUtils.addDays(lastPeriodEnd, 2)) {
                                    // Extending reloads the Cell, because saveDate changes the
                                    // existing period rather than adding a new one.
                                    AppSettings.DateUtils.saveDate(activity, AppSettings.backupRepository, entryTime);
                                    cell = AppSettings.DateUtils.getCell(activity, AppSettings.backupRepository, time);
                                    notifyDataSetChanged();
                                    if (listener != null) {
                                        listener.onCellChanged();
                                    }
                                    return;
                                }
                                // An entry past the two-day extension margin but still inside the
                                // previous period's window asks for confirmation. The dialog gets
                                // the previous start, its length and the day gap, and only
                                // Continue inserts the new period.
                                if (PeriodHelper.getInstance().isInPeriodWindow(
                                        lastPeriod.getMenses_start(), entryTime,
                                        Math.abs(lastPeriod.getSafeMensesLength(true)))) {
                                    int day = AppSettings.DateUtils.daysBetween(lastPeriod.getMenses_start(), entryTime);
                                    TwoPeriodDialog dialog = new TwoPeriodDialog();
                                    dialog.showTwoPeriodDialog(activity, AppConfig.getInstance().periodTag, lastPeriod.getMenses_start(), Math.abs(lastPeriod.getSafeMensesLength(true)), day,
                                            new TwoPeriodDialog.ContinueCallback() {
                                                @Override
                                                public void onContinue() {
                                                    // The same insert sequence as the direct path
                                                    // further down: mark the Cell, set the write source,
                                                    // insert. The list is refreshed and the addition
                                                    // logged only when insertPeriod returns true.
                                                    cell.setMensesStart(true);
                                                    SessionState sessionState = SessionState.getInstance();
                                                    sessionState.periodWriteSource = "entry";
                                                    if (AppSettings.DateUtils.insertPeriod(activity,
                                                            AppSettings.backupRepository, period)) {
                                                        notifyDataSetChanged();
                                                        if (listener != null) {
                                                            listener.onCellChanged();
                                                        }
                                                        TrackLog.getInstance().addPeriod(activity, period.getMenses_start(), 0L);
                                                    }
                                                }
                                            }, entryTime);
                                    return;
                                }
                            }
                            // Checks the new period against the next later one, using the
                            // configured default period length as the length of the new period,
                            // since a new period has no length of its own yet.
                            if (nextPeriod != null && PeriodHelper.getInstance().isInPeriodWindow(
                                    entryTime, nextPeriod.getMenses_start(),
                                    AppSettings.DateUtils.getPeriodLength(activity))) {// 与下一个经期有冲突
                                // The gap is counted from the entry to the next period's start.
                                // The dialog is then given the entry as the start and the default
                                // length.
                                int day = AppSettings.DateUtils.daysBetween(entryTime, nextPeriod.getMenses_start());
                                TwoPeriodDialog dialog = new TwoPeriodDialog();
                                dialog.showTwoPeriodDialog(activity, AppConfig.getInstance().periodTag, entryTime,
                                        AppSettings.DateUtils.getPeriodLength(activity), day,
                                        new TwoPeriodDialog.ContinueCallback() {
                                            @Override
                                            public void onContinue() {
                                                cell.setMensesStart(true);
                                                SessionState sessionState = SessionState.getInstance();
                                                sessionState.periodWriteSource = "entry";
                                                if (AppSettings.DateUtils.insertPeriod(activity,
                                                        AppSettings.backupRepository, period)) {
                                                    notifyDataSetChanged();
                                                    if (listener != null) {
                                                        listener.onCellChanged();
                                                    }
                                                    TrackLog.getInstance().addPeriod(activity, period.getMenses_start(), 0L);
                                                }
                                            }
                                        }, entryTime);
                                return;
                            }
                            // No conflict was found, so the new start is inserted directly. The
                            // Cell is marked first so the rebind shows the switch on even though
                            // the Cell is not reloaded here.
                            cell.setMensesStart(true);
                            SessionState sessionState = SessionState.getInstance();
                            sessionState.periodWriteSource = "entry";
                            if (AppSettings.DateUtils.insertPeriod(activity,
                                    AppSettings.backupRepository, period)) {
                                notifyDataSetChanged();
                                if (listener != null) {
                                    listener.onCellChanged();
                                }
                                TrackLog.getInstance().addPeriod(activity, period.getMenses_start(), 0L);
                            }
                            return;
                        }
                    }
                }
            };
            // The whole start row is the touch target, not just the switch image.
            startLayout.setOnClickListener(startListener);

            int flow = 0;
            // Resets all stars before parsing, so a day without a flow entry shows four empty
            // stars.
            setFlowImages(flow, star1, star2, star3, star4);
            String symptoms = cell.getNote().getSymptoms();
            if (symptoms != null) {
                // Symptoms are stored as key:value pairs separated by '#', and key and value are
                // split at the last ':'. Example: "7:1#24:3#" sets flow 3 and lights stars 1 to 3.
                // A pair without ':' or with a non-numeric part throws, and the catch drops the
                // card.
                StringTokenizer st = new StringTokenizer(symptoms, "#");
                while (st.hasMoreElements()) {
                    String item = st.nextElement().toString();
                    int key = Integer.valueOf(item.substring(0, item.lastIndexOf(":")));
                    // 24 为流量
                    if (key == 24) {
                        int value = Integer.valueOf(item.substring(item.lastIndexOf(":") + 1));
                        flow = value;
                        setFlowImages(value, star1, star2, star3, star4);
                        break;
                    }
                }
            }
            // Captures the parsed flow so each star can act as a toggle. The value is refreshed
            // because updateSymptoms rebinds the list, which builds a new card with the new level.
            final int level = flow;
            star1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            activity.pageName, "点击添加流量", "1", null);
                    // Tapping the star that matches the current level clears the flow to 0; any
                    // other star sets that level. Example: with level 2, star 2 clears and star 3
                    // sets 3.
                    if (level == 1) {
                        setFlowImages(0, star1, star2, star3, star4);
                        updateSymptoms(0);
                    } else {
                        setFlowImages(1, star1, star2, star3, star4);
                        updateSymptoms(1);
                    }
                }
            });

            star2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            activity.pageName, "点击添加流量", "2", null);
                    if (level == 2) {
                        setFlowImages(0, star1, star2, star3, star4);
                        updateSymptoms(0);
                    } else {
                        setFlowImages(2, star1, star2, star3, star4);
                        updateSymptoms(2);
                    }
                }
            });

            star3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            activity.pageName, "点击添加流量", "3", null);
                    if (level == 3) {
                        setFlowImages(0, star1, star2, star3, star4);
                        updateSymptoms(0);
                    } else {
                        setFlowImages(3, star1, star2, star3, star4);
                        updateSymptoms(3);
                    }
                }
            });

            star4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            activity.pageName, "点击添加流量", "4", null);
                    if (level == 4) {
                        setFlowImages(0, star1, star2, star3, star4);
                        updateSymptoms(0);
                    } else {
                        setFlowImages(4, star1, star2, star3, star4);
                        updateSymptoms(4);
                    }
                }
            });


            // The end row is offered up to seven days ahead, a longer reach than the one-day limit
            // for the start row.
            if (time <= AppSettings.DateUtils.addDays(System
                    .currentTimeMillis(), 7)) {

                endLayout.setVisibility(View.VISIBLE);
            } else {
                endLayout.setVisibility(View.GONE);
            }
            // Reuses the variable for the end switch: on only for a recorded end, not for a
            // predicted one.
            isChecked = false;
            // 判断是否为经期结束
            if (cell.isMensesEnd()) {
                if (!cell.isPrediction()) {
                    isChecked = true;
                }
            }
            if (isChecked) {
                endBtn.setImageResource(R.drawable.icon_switch_on);
            } else {
                endBtn.setImageResource(R.drawable.icon_switch_off);
            }
            final boolean finalIsChecked1 = isChecked;
            endLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(
                            activity, activity.pageName, "输入_经期结束", "点击经期结束",
                            null);
                    // An end needs at least one recorded period. With an empty list, or a day
                    // before the oldest period's start, the code falls through to the toast.
                    PeriodCompat last = null;
                    if (AppSettings.periods.size() > 0) {
                        // The last entry is the oldest period, so this only checks that the day is
                        // not before every recorded period.
                        last = AppSettings.periods.get(AppSettings.periods.size() - 1);
                        if (time >= last.getMenses_start()) {
                            // The size check repeats the outer one. In pregnancy mode, days on or
                            // after the newest period's start always get the pregnancy dialog,
                            // with 0 passed.
                            if (AppSettings.isPregnancyMode(activity)) {
                                if (AppSettings.periods.size() > 0) {
                                    if (time >= AppSettings.periods.get(0).getMenses_start()) {
                                        PregnancyDialog pregnancyDialog = new PregnancyDialog();
                                        pregnancyDialog.showPregnancyDialog(activity, 0);
                                        return;
                                    }
                                }
                            }
                            // Works from the newest period; getSafeMensesLength(false) is made
                            // positive with abs before its end date is computed.
                            PeriodCompat compat = AppSettings.periods.get(0);
                            int length = compat.getSafeMensesLength(false);
                            long end = AppSettings.DateUtils.addDays(compat.getMenses_start(), Math.abs(length));
                            // A day 10 or more days after the newest period's end is not toggled
                            // inline; PeriodEditActivity is opened with edit_type 2 and this day's
                            // date, under request code 2.
                            if (AppSettings.DateUtils.daysBetween(end, cell.getNote().getDate()) >= 10) {
                                Intent intent = new Intent(activity, PeriodEditActivity.class);
                                intent.putExtra("edit_type", 2);
                                intent.putExtra("entry_end_time", cell.getNote().getDate());
                                activity.startActivityForResult(intent, 2);
                            } else {
                                // Otherwise the end switch toggles in place: removePeriodEnd when
                                // it was on, saveDate when it was off. Then the Cell is reloaded,
                                // the list is rebound and the listener is told.
                                if (finalIsChecked1) {
                                    endBtn.setImageResource(R.drawable.icon_switch_off);
                                    AppSettings.DateUtils.removePeriodEnd(activity,
                                            AppSettings.backupRepository, time);
                                } else {
                                    endBtn.setImageResource(R.drawable.icon_switch_on);
                                    AppSettings.DateUtils.saveDate(activity,
                                            AppSettings.backupRepository, time);
                                }
                                cell = AppSettings.DateUtils.getCell(activity,
                                        AppSettings.backupRepository, time);
                                notifyDataSetChanged();
                                if (listener != null) {
                                    listener.onCellChanged();
                                }
                            }
                            return;
                        }
                    }
                    // Shown for an empty period list and for days before the oldest period; the
                    // activity is passed as a WeakReference.
                    ToastUtils.showToast(new WeakReference<>(activity),
                            activity.getString(R.string.no_start_tip), "显示toast/entry页/先填写经期开始日");
                }
            });
            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "EntryAdapter", 1, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lights stars 1 up to level with their own on images and turns the rest off. Level 0, or any
     * value outside 1 to 4 such as a stored 7, shows all four off.
     */
    private void setFlowImages(int level, ImageView star1, ImageView star2, ImageView star3, ImageView star4) {
        switch (level) {
            case 1: {
                star1.setImageResource(R.drawable.entry_flow_on_1);
                star2.setImageResource(R.drawable.entry_flow_off);
                star3.setImageResource(R.drawable.entry_flow_off);
                star4.setImageResource(R.drawable.entry_flow_off);
                break;
            }
            case 2: {
                star1.setImageResource(R.drawable.entry_flow_on_1);
                star2.setImageResource(R.drawable.entry_flow_on_2);
                star3.setImageResource(R.drawable.entry_flow_off);
                star4.setImageResource(R.drawable.entry_flow_off);
                break;
            }
            case 3: {
                star1.setImageResource(R.drawable.entry_flow_on_1);
                star2.setImageResource(R.drawable.entry_flow_on_2);
                star3.setImageResource(R.drawable.entry_flow_on_3);
                star4.setImageResource(R.drawable.entry_flow_off);
                break;
            }
            case 4: {
                star1.setImageResource(R.drawable.entry_flow_on_1);
                star2.setImageResource(R.drawable.entry_flow_on_2);
                star3.setImageResource(R.drawable.entry_flow_on_3);
                star4.setImageResource(R.drawable.entry_flow_on_4);
                break;
            }
            default: {
                star1.setImageResource(R.drawable.entry_flow_off);
                star2.setImageResource(R.drawable.entry_flow_off);
                star3.setImageResource(R.drawable.entry_flow_off);
                star4.setImageResource(R.drawable.entry_flow_off);
                break;
            }
        }
    }

    /**
     * Stores the flow level as symptom key 24 in the note, keeping all other symptom pairs. A
     * value of 0 removes the key. It may also mark the day as the period end, then it saves the
     * note and rebinds the list.
     */
    private void updateSymptoms(int value) {
        String symptoms = cell.getNote().getSymptoms();
        long time = cell.getNote().getDate();
        // Auto-marking the end only applies up to seven days ahead and only when the Cell has a
        // period attached.
        if (time <= AppSettings.DateUtils.addDays(System.currentTimeMillis(), 7) && cell.getPeriod() != null) {
            PeriodCompat period = cell.getPeriod();
            long end = AppSettings.DateUtils.addDays(period.getMenses_start(), Math.abs(period.getMenses_length()) + 2);
            if (end >= time) {
                // A nonzero flow on a day less than two days before the period's end limit (start
                // plus absolute length plus 2) marks that day as the end. Example: start on the
                // 1st with length 5 gives a limit of the 8th, so flow on the 7th sets the end and
                // the listener hears of it.
                if (AppSettings.DateUtils.daysBetween(time, end) < 2 && value != 0) {
                    if (!cell.isMensesEnd()) {
                        cell.setMensesEnd(true);
                        AppSettings.DateUtils.saveDate(activity, AppSettings.backupRepository, time);
                        if (listener != null) {
                            listener.onCellChanged();
                        }
                    }
                }
            }
        }
        // With no stored symptoms, a flow of 0 changes nothing, but the note is still saved and
        // the list rebound below.
        if (symptoms == null || symptoms.equals("")) {
            if (value != 0) {
                cell.getNote().setSymptoms("24:" + value + "#");
            }
        } else {
            // Parsing into a map collapses repeated keys, and the last pair for a key wins. A
            // malformed pair throws, which is not caught here.
            HashMap<Integer, Integer> tempSymptoms = new HashMap<Integer, Integer>();
            StringTokenizer st = new StringTokenizer(symptoms, "#");
            while (st.hasMoreElements()) {
                String item = st.nextElement().toString();
                Integer key = Integer.valueOf(item.substring(0, item
                        .lastIndexOf(":")));
                int _value = Integer.valueOf(item.substring(item
                        .lastIndexOf(":") + 1));
                tempSymptoms.put(key, _value);
            }

            // Setting or removing key 24 leaves every other symptom pair as it was.
            if (value == 0) {
                tempSymptoms.remove(24);
            } else {
                tempSymptoms.put(24, value);
            }
            symptoms = "";
            // The string is rebuilt by iterating a HashMap, so the pairs may come out in a
            // different order than stored. Every pair still ends with '#', and an empty map gives
            // "".
            for (int id : tempSymptoms.keySet()) {
                symptoms += id + ":" + tempSymptoms.get(id) + "#";
            }
            cell.getNote().setSymptoms(symptoms);
        }
        // Saving before notifyDataSetChanged means the rebind, and the level captured by the star
        // handlers, reflect the stored flow.
        AppSettings.DateUtils.saveNote(activity, AppSettings.backupRepository, cell
                        .getNote()
        );
        notifyDataSetChanged();
    }

    /**
     * Builds the note card, showing the note text or a placeholder, and opens the note editor on
     * tap. A null note throws at equals, so the catch logs code 2 and the card is dropped.
     */
    private View createNoteCard() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_card_note, null);

            TextView tv = (TextView) view.findViewById(R.id.card_note);
            String note = cell.getNote().getNote();

            // An empty note shows the write_sth string followed by "...".
            if(note.equals("")){
                tv.setText(activity.getString(R.string.write_sth)+"...");
            }
            else {
                tv.setText(note);
            }
            view.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, NoteAddNoteActivity.class);
                    // The Cell goes in as an Intent extra under key cell, and request code 3
                    // brings the result back to the activity.
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 3);
                }
            });
            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "EntryAdapter", 2, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the medication and intercourse card. The pill tip is worked out by matching the
     * user's saved pills against the pill names stored on the day's note. The intercourse row
     * opens its detail screen, and the separate switch toggles the flag. Failures are logged with
     * code 3 and drop the card.
     */
    private View createMedSexCard() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_card_med_sex, null);
            LinearLayout medLayout = (LinearLayout) view.findViewById(R.id.card_med_layout);
            TextView medTip = (TextView) view.findViewById(R.id.med_tip);
            RelativeLayout sexLayout = (RelativeLayout) view.findViewById(R.id.card_sex_layout);
            ImageView sexBtn = (ImageView) view.findViewById(R.id.sex_btn);

            medLayout.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击添加药物", "",
                            null);
                    Intent intent = new Intent(activity, NotePillActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 4);
                }
            });
            // Saved pills for the current user ID, the base list that the note's names are matched
            // against.
            ArrayList<Pill> pills = AppSettings.PillDao.getPills(activity, AppSettings
                    .getUserId(activity)
            );
            ArrayList<String> pillNames = cell.getNote().getPillNames();
            for(int i=0; i<pills.size(); i++){
                Pill pill = pills.get(i);
                // A saved pill whose trimmed name appears in the note is marked taken, and one
                // matching name is removed so each stored name matches at most one pill.
                if(pillNames.contains(pill.getName().trim())){
                    pill.setTaken(true);
                    for(int j=0; j<pillNames.size(); j++){
                        if(pillNames.get(j).equals(pill.getName().trim())){
                            pillNames.remove(j);
                            break;
                        }
                    }
                }
                // Stops scanning once every stored name has matched; the remaining pills keep the
                // taken state they were loaded with.
                if(pillNames.size() == 0){
                    break;
                }
            }
            // Names left over match no saved pill. Each becomes a new Pill with ID 0 marked taken,
            // so it counts as done.
            if(pillNames.size()>0){
                for(int i=0; i<pillNames.size(); i++) {
                    Pill pill = new Pill();
                    pill.setId(0L);
                    pill.setName(pillNames.get(i));
                    pill.setTaken(true);
                    pill.setDate(System.currentTimeMillis());
                    pill.setPillType(1);
                    pill.setClassify(0);
                    pills.add(pill);
                }
            }

            // Counts pills not taken. Example: three saved pills with one named on the note gives
            // 2, shown through the pills_to_take string.
            int num = 0;
            for(int i=0; i<pills.size(); i++){
                if(!pills.get(i).isTaken()){
                    num++;
                }
            }
            // No pills at all hides the tip. Pills that are all taken show the finish string
            // instead.
            if(num == 0){
                if(pills.size() == 0){
                    medTip.setVisibility(View.GONE);
                    medTip.setText("");
                }
                else {
                    medTip.setVisibility(View.VISIBLE);
                    medTip.setText(activity.getString(R.string.finish));
                }
            }
            else {
                medTip.setVisibility(View.VISIBLE);
                if(num == 1){
                    medTip.setText(activity.getString(R.string.pills_to_take, ""+num));
                }
                else {
                    medTip.setText(activity.getString(R.string.pills_to_take, ""+num));
                }
            }

            // The intercourse row depends on a user setting, but its handler and the switch state
            // below are set either way.
            if (AppSettings.isShowIntercourse(activity)) {
                sexLayout.setVisibility(View.VISIBLE);
            } else {
                sexLayout.setVisibility(View.GONE);
            }
            sexLayout.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Tapping the row first switches the flag on if needed, saving and rebinding,
                    // then opens the detail screen with request code 11. A tap therefore never
                    // clears the flag.
                    if (cell.getNote().isIntimate() == false) {// 没成为sex
                        cell.getNote().setIntimate(true);
                        notifyDataSetChanged();
                        AppSettings.DateUtils.saveNote(activity, AppSettings.backupRepository, cell.getNote());
                    }
                    Intent intent = new Intent(activity, NoteIntercourseActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 11);
                }
            });
            if (cell.getNote().isIntimate()) {
                sexBtn.setImageResource(R.drawable.icon_switch_on);
            } else {
                sexBtn.setImageResource(R.drawable.icon_switch_off);
            }
            sexBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch toggles. Switching off clears the flag, resets the intercourse
                    // mode to 0 and saves; switching on saves and opens the detail screen without
                    // waiting for a result.
                    if (cell.getNote().isIntimate()) {// 之前已经成为过sex
                        cell.getNote().setIntimate(false);
                        cell.getNote().setIntercourseMode(0);
                        // On switch-off a leading '#' is stripped from the moods string, the same
                        // prefix the mood parser in createSymptomMoodCard skips. A moods string of
                        // just "#" becomes empty.
                        String moods = cell.getNote().getMoods();
                        if(moods != null){
                            if(moods.startsWith("#")){
                                if(moods.length() > 1){
                                    moods = moods.substring(1,  moods.length());
                                }
                                else {
                                    moods = "";
                                }
                                cell.getNote().setMoods(moods);
                            }
                        }
                        AppSettings.DateUtils.saveNote(activity, AppSettings.backupRepository, cell.getNote());
                    } else {// 之前没成为sex
                        cell.getNote().setIntimate(true);
                        AppSettings.DateUtils.saveNote(activity, AppSettings.backupRepository, cell.getNote());

                        Intent intent = new Intent(activity, NoteIntercourseActivity.class);
                        intent.putExtra("cell", cell);
                        activity.startActivity(intent);
                    }
                    notifyDataSetChanged();
                }
            });

            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "EntryAdapter", 3, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the symptom and mood card, each showing at most three icons from its stored string,
     * and opens the matching editor on tap. An unknown key or a malformed item throws, and the
     * catch logs code 4 and drops the card.
     */
    private View createSymptomMoodCard() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_card_symp_mood, null);
            RelativeLayout sympLayout = (RelativeLayout) view.findViewById(R.id.card_symp_layout);
            final ImageView symp1 = (ImageView) view.findViewById(R.id.symp_1);
            final ImageView symp2 = (ImageView) view.findViewById(R.id.symp_2);
            final ImageView symp3 = (ImageView) view.findViewById(R.id.symp_3);
            RelativeLayout moodLayout = (RelativeLayout) view.findViewById(R.id.card_mood_layout);
            final ImageView mood1 = (ImageView) view.findViewById(R.id.mood_1);
            final ImageView mood2 = (ImageView) view.findViewById(R.id.mood_2);
            final ImageView mood3 = (ImageView) view.findViewById(R.id.mood_3);

            sympLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击添加症状", "",
                            null);
                    Intent intent = new Intent(activity, NoteSymptomActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 5);
                }
            });

            // All icons start hidden, so a day with fewer than three entries shows only as many as
            // it has.
            symp1.setVisibility(View.GONE);
            symp2.setVisibility(View.GONE);
            symp3.setVisibility(View.GONE);

            SymptomIconProvider sip = new SymptomIconProvider(activity);
            String symptoms = cell.getNote().getSymptoms();
            if (symptoms == null) {
                symptoms = "";
            }

            // Cervical mucus levels 1 to 5 are kept in separate note fields and merged in as keys
            // 51 to 55 when nonzero and not already present. This only changes the local string
            // and is never saved.
            if (!symptoms.contains("51:") && cell.getNote().getCmLevel1() != 0) {
                symptoms += "51:" + cell.getNote().getCmLevel1() + "#";
            }
            if (!symptoms.contains("52:") && cell.getNote().getCmLevel2() != 0) {
                symptoms += "52:" + cell.getNote().getCmLevel2() + "#";
            }
            if (!symptoms.contains("53:") && cell.getNote().getCmLevel3() != 0) {
                symptoms += "53:" + cell.getNote().getCmLevel3() + "#";
            }
            if (!symptoms.contains("54:") && cell.getNote().getCmLevel4() != 0) {
                symptoms += "54:" + cell.getNote().getCmLevel4() + "#";
            }
            if (!symptoms.contains("55:") && cell.getNote().getCmLevel5() != 0) {
                symptoms += "55:" + cell.getNote().getCmLevel5() + "#";
            }
            // Items keep their stored order, so the first three pairs are shown, the flow pair 24
            // included if it is among them; later ones are ignored.
            StringTokenizer st = new StringTokenizer(symptoms, "#");

            // 最多显示三个图标
            int index = 1;
            while (st.hasMoreElements()) {
                String item = String.valueOf(st.nextElement());
                int key = Integer.valueOf(item.substring(0, item.lastIndexOf(":")));

                if (index == 1) {
                    symp1.setVisibility(View.VISIBLE);
                    // The icon table maps a key to a map whose "img" entry is the drawable ID. A
                    // key missing from the table gives null and throws inside the try.
                    symp1.setImageResource((Integer) ((HashMap) sip.getIcons().get(key)).get("img"));
                } else if (index == 2) {
                    symp2.setVisibility(View.VISIBLE);
                    symp2.setImageResource((Integer) ((HashMap) sip.getIcons().get(key)).get("img"));
                } else if (index == 3) {
                    symp3.setVisibility(View.VISIBLE);
                    symp3.setImageResource((Integer) ((HashMap) sip.getIcons().get(key)).get("img"));
                } else {
                    break;
                }
                index++;
            }

            moodLayout.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击添加心情", "",
                            null);
                    Intent intent = new Intent(activity, NoteMoodActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 6);
                }
            });

            mood1.setVisibility(View.GONE);
            mood2.setVisibility(View.GONE);
            mood3.setVisibility(View.GONE);

            MoodIconProvider mip = new MoodIconProvider(activity);
            String moods = cell.getNote().getMoods();
            if (moods == null) {
                moods = "";
            }
            // Moods may carry a leading '#', stripped before splitting on commas. Example: "#3,5"
            // gives icons for 3 and 5.
            if (moods.startsWith("#")) {
                if (moods.length() > 1) {
                    moods = moods.substring(1);
                } else {
                    moods = "";
                }
            }

            // Mood IDs are comma-separated plain integers, unlike the '#'-separated key:value
            // symptom format above.
            st = new StringTokenizer(moods, ",");
            index = 1;
            while (st.hasMoreElements()) {
                String item = String.valueOf(st.nextElement());
                int key = Integer.valueOf(item);

                if (index == 1) {
                    mood1.setVisibility(View.VISIBLE);
                    mood1.setImageResource((Integer) ((HashMap) mip.getIcons().get(key)).get("img"));
                } else if (index == 2) {
                    mood2.setVisibility(View.VISIBLE);
                    mood2.setImageResource((Integer) ((HashMap) mip.getIcons().get(key)).get("img"));
                } else if (index == 3) {
                    mood3.setVisibility(View.VISIBLE);
                    mood3.setImageResource((Integer) ((HashMap) mip.getIcons().get(key)).get("img"));
                } else {
                    break;
                }
                index++;
            }
            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "EntryAdapter", 4, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the weight and temperature card with the stored values in the user's units, and opens
     * the matching editor on tap. Failures are logged with code 5 and drop the card.
     */
    private View createWeightTempCard() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_card_weight_temp, null);
            LinearLayout weightLayout = (LinearLayout) view.findViewById(R.id.card_weight_layout);
            TextView weightTip = (TextView) view.findViewById(R.id.weight_tip);
            LinearLayout tempLayout = (LinearLayout) view.findViewById(R.id.card_temp_layout);
            TextView tempTip = (TextView) view.findViewById(R.id.temp_tip);

            weightLayout.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击添加体重", "",
                            null);
                    Intent intent = new Intent(activity, NoteWeightActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 7);
                }
            });
            // A weight of 0 counts as not entered, so the tip is hidden.
            double weight = cell.getNote().getWeight();
            if(weight != 0){
                int unit = AppSettings.getWeightUnit(activity);
                // The stored weight goes through UnitConverter with the unit setting, is formatted
                // by formatDecimal with 2, and is labelled kg when the unit is 1 and lb otherwise.
                double w_kg = UnitConverter.poundsToKilograms(weight, unit);
                String weightStr = UnitConverter.formatDecimal(2, w_kg);
                weightTip.setVisibility(View.VISIBLE);
                weightTip.setText(weightStr + " " + (unit == 1?activity.getString(R.string.kg):activity.getString(R.string.lb)));
            }
            else {
                weightTip.setVisibility(View.GONE);
                weightTip.setText("");
            }

            tempLayout.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击添加体温", "",
                            null);
                    Intent intent = new Intent(activity, NoteTempActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 8);
                }
            });
            double temp = cell.getNote().getTemperature();
            // As with weight, a temperature of 0 counts as not entered.
            if(temp != 0){
                tempTip.setVisibility(View.VISIBLE);
                // Setting 0 shows the stored value rounded half-up to two decimals with the C
                // suffix; any other setting converts to Fahrenheit.
                if(AppSettings.getTempUnitIndex(activity) == 0){
                    tempTip.setText(new BigDecimal(temp).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + activity.getString(R.string.C));
                }
                else {
                    // Fahrenheit is value times 9, divided by 5 at scale 5, plus 32, then rounded
                    // half-up to two decimals. Example: 37 becomes 66.6 + 32 = 98.6 F.
                    tempTip.setText(new BigDecimal(temp).multiply(
                            new BigDecimal(9))
                            .divide(new BigDecimal(5), 5, BigDecimal.ROUND_HALF_UP)
                            .add(new BigDecimal(32))
                            .setScale(2, BigDecimal.ROUND_HALF_UP)
                            .doubleValue() + activity.getString(R.string.F));
                }
            }
            else {
                tempTip.setVisibility(View.GONE);
                tempTip.setText("");
            }
            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "EntryAdapter", 5, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the ovulation-test and cervix card from two "type:result" strings on the note: the
     * last test input and the last cervical mucus input. Each sets a short label and each half
     * opens its editor. A string without ':' or with non-numeric parts throws, so the catch logs
     * code 6 and the whole card is dropped.
     */
    private View createTestCmCard() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.entry_card_test_cm, null);
            LinearLayout testLayout = (LinearLayout) view.findViewById(R.id.card_test_layout);
            TextView testTipKey = (TextView) view.findViewById(R.id.test_tip_key);
            LinearLayout cmLayout = (LinearLayout) view.findViewById(R.id.card_cm_layout);
            TextView cmTitle = (TextView) view.findViewById(R.id.cm_title);
            // The title is two localized strings joined with " & ", so it follows the app
            // language.
            cmTitle.setText(activity.getString(R.string.cervix) + " & " + activity.getString(R.string.cervical_mucus));
            TextView cmTipKey = (TextView) view.findViewById(R.id.cm_tip_key);

            // getLastTestInput must be "type:result". A missing ':' or non-numeric part throws, and the
            // catch drops the whole card.
            int cmType = Integer.parseInt(cell.getNote().getLastTestInput().split(
                    ":")[0]);
            int cmResult = Integer.parseInt(cell.getNote().getLastTestInput().split(
                    ":")[1]);
            testTipKey.setVisibility(View.VISIBLE);
            // Test type 1 and type 3 treat result 1 as positive and anything else as negative.
            // Type 2 shows "-" for 1, "+" for 2 and "++" for any other value. Unknown types hide
            // the label.
            switch (cmType) {
                case 1:
                    if(cmResult == 1){
                        testTipKey.setText(activity.getString(R.string.legend_ovulation) + " +");
                    }
                    else {
                        testTipKey.setText(activity.getString(R.string.legend_ovulation) + " -");
                    }
                    break;
                case 2:
                    if(cmResult == 1){
                        testTipKey.setText(activity.getString(R.string.legend_fertile) + " -");
                    }
                    else if(cmResult == 2){
                        testTipKey.setText(activity.getString(R.string.legend_fertile) + " +");
                    }
                    else {
                        testTipKey.setText(activity.getString(R.string.legend_fertile) + " ++");
                    }
                    break;
                case 3:
                    if(cmResult == 1){
                        testTipKey.setText(activity.getString(R.string.set_pregnancy_title) + " +");
                    }
                    else {
                        testTipKey.setText(activity.getString(R.string.set_pregnancy_title) + " -");
                    }
                    break;
                default:
                    testTipKey.setVisibility(View.GONE);
                    testTipKey.setText("");
                    break;
            }

            // Request code 9 for the test editor and 10 for the cervix editor below let the
            // activity tell the two results apart.
            testLayout.setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击添加test", "",
                            null);
                    Intent intent = new Intent(activity, NoteTestActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 9);
                }
            });

            // The last cervical mucus input is parsed the same way as the test string, and a
            // malformed value is handled in the same way.
            int testType = Integer.parseInt(cell.getNote().getLastCMInput().split(
                    ":")[0]);
            int testResult = Integer.parseInt(cell.getNote().getLastCMInput()
                    .split(":")[1]);
            cmTipKey.setVisibility(View.VISIBLE);
            // Types 1 to 5 line up with symptom keys 51 to 55 in createSymptomMoodCard. Each can
            // be hidden by the user's hidden-symptom list, and results 1 to 3 give one to three
            // pluses with anything else giving four.
            switch (testType) {
                case 1:
                    // The surrounding commas make this an exact match inside a comma-wrapped ID
                    // list, so ",51," does not match an ID such as 151. When hidden, the label is
                    // hidden and the text is left unchanged.
                    if (AppSettings.getHiddenSymptoms(activity).contains(",51,")) {
                        cmTipKey.setVisibility(View.GONE);
                        break;
                    }
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.symp_dry) + "+");
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.symp_dry) + "++");
                            break;
                        case 3:
                            cmTipKey.setText(activity.getString(R.string.symp_dry) + "+++");
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.symp_dry) + "++++");
                            break;
                    }
                    break;

                case 2:
                    if (AppSettings.getHiddenSymptoms(activity).contains(",52,")) {
                        cmTipKey.setVisibility(View.GONE);
                        break;
                    }
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.symp_sticky) + "+");
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.symp_sticky) + "++");
                            break;
                        case 3:
                            cmTipKey.setText(activity.getString(R.string.symp_sticky) + "+++");
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.symp_sticky) + "++++");
                            break;
                    }
                    break;

                case 3:
                    if (AppSettings.getHiddenSymptoms(activity).contains(",53,")) {
                        cmTipKey.setVisibility(View.GONE);
                        break;
                    }
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.symp_creamy) + "+");
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.symp_creamy) + "++");
                            break;
                        case 3:
                            cmTipKey.setText(activity.getString(R.string.symp_creamy) + "+++");
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.symp_creamy) + "++++");
                            break;
                    }
                    break;

                case 4:
                    if (AppSettings.getHiddenSymptoms(activity).contains(",54,")) {
                        cmTipKey.setVisibility(View.GONE);
                        break;
                    }
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.symp_watery) + "+");
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.symp_watery) + "++");
                            break;
                        case 3:
                            cmTipKey.setText(activity.getString(R.string.symp_watery) + "+++");
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.symp_watery) + "++++");
                            break;
                    }
                    break;

                case 5:
                    if (AppSettings.getHiddenSymptoms(activity).contains(",55,")) {
                        cmTipKey.setVisibility(View.GONE);
                        break;
                    }
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.symp_egg_white) + "+");
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.symp_egg_white) + "++");
                            break;
                        case 3:
                            cmTipKey.setText(activity.getString(R.string.symp_egg_white)+ "+++");
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.symp_egg_white)+ "++++");
                            break;
                    }
                    break;
                // Types 6 to 8 describe the cervix itself, using three-step scales where 1 and 2
                // are named steps and any other result takes the third. They are not checked
                // against the hidden-symptom list.
                case 6:
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.cervix_position) + " - " + activity.getString(R.string.low));
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.cervix_position) + " - " + activity.getString(R.string.medium));
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.cervix_position) + " - " + activity.getString(R.string.high));
                            break;
                    }
                    break;
                case 7:
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.cervix_texture) + " - " + activity.getString(R.string.cervix_soft));
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.cervix_texture) + " - " + activity.getString(R.string.cervical_medium));
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.cervix_texture) + " - " + activity.getString(R.string.cervix_firm));
                            break;
                    }
                    break;
                case 8:
                    switch (testResult) {
                        case 1:
                            cmTipKey.setText(activity.getString(R.string.cervix) + " - " + activity.getString(R.string.cervix_closed));
                            break;
                        case 2:
                            cmTipKey.setText(activity.getString(R.string.cervix) + " - " + activity.getString(R.string.cervical_medium));
                            break;
                        default:
                            cmTipKey.setText(activity.getString(R.string.cervix) + " - " + activity.getString(R.string.cervix_open));
                            break;
                    }
                    break;
                // Unknown or zero types hide the label and clear its text, so no earlier text is
                // left showing.
                default:
                    cmTipKey.setVisibility(View.GONE);
                    cmTipKey.setText("");
                    break;
            }
            cmLayout.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, activity.pageName, "点击添加cm", "",
                            null);
                    Intent intent = new Intent(activity, NoteCmActivity.class);
                    intent.putExtra("cell", cell);
                    activity.startActivityForResult(intent, 10);
                }
            });

            return view;
        } catch (Exception e) {
            // Logs code 6 when either string fails to parse, so a bad test value also hides the
            // cervix half.
            AnalyticsTracker.getInstance().logError(activity, "EntryAdapter", 6, e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Implemented by the host to refresh views outside this list after a period start, end or
     * auto-marked end is written. Flow-only, note, pill and intercourse edits do not call it.
     */
    public interface OnChangeListener {
        void onCellChanged();
    }
}
