/*
 * Builds the cards of the period report screen in a RecyclerView. Each entry of periodDays is both
 * an item and its view type, and onBindViewHolder clears the card and fills it with a period list
 * (0), cycle averages (1) or a draggable status view (3). The period list shows either cycleData's
 * periods as editable history rows or its deleted periods as read-only rows. A popup menu switches
 * between the two by flipping cycleData's auto-sync flag and rebinding. Adding a period runs from
 * a date picker through dateSetListener into addPeriod, which checks the chosen day against
 * AppSettings.periods before inserting, saving or showing a conflict dialog, and every change is
 * reported through ChangeListener.onDataChanged.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.ReportActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.core.UndoDeleteHelper;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ConfirmDialog;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.EditPeriodDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.PregnancyDialog;
import com.dralavia.periodcalendar.dialog.PregnancyEditDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.ReportData;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.PregnancyOptionsActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.view.LogItemPeriodView;
import com.dralavia.periodcalendar.view.PeriodStatusView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The host activity must be a ReportActivity, because every touch listener here casts activity to
 * reach its pager; with any other BaseActivity, the first touch on a card throws
 * ClassCastException.
 */
public class ReportPeriodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with every dialog opened here; its isDialogShowing flag stops a second row tap from
     * stacking dialogs, and its locale formats the row dates.
     */
    private BaseActivity activity;
    /**
     * Each value is used directly as a view type, so a value with no matching case in
     * onBindViewHolder binds an empty card.
     */
    private ArrayList<Integer> periodDays;
    /**
     * Index of the last tapped row in cycleData's periods; the pregnancy delete confirmation reads
     * it later to pick row clickPosition + 1.
     */
    private int clickPosition = 0;

    /**
     * Supplies the rows, the auto-sync flag that chooses history or deleted periods, the interval
     * counter that More raises, and the title and subtitle of the averages card.
     */
    private ReportData cycleData;

    /**
     * Can be null; every call site checks it first, so changes made before a listener is set only
     * lead to no refresh.
     */
    private ChangeListener changeListener;
    /**
     * Can be null; the touch-slop changes made while dragging the status view are skipped in that
     * case.
     */
    private RecyclerView recyclerView;
    /**
     * Screen height in pixels, used as the RecyclerView touch slop during a horizontal drag so
     * that a vertical scroll cannot start until the finger moves about a screen height.
     */
    int screenHeight;

    /**
     * Set this before the cards are used; dialogs and menus read the field when their callbacks
     * fire, not when they are created.
     */
    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Keeps the given references as they are, so later changes to periodDays or cycleData appear
     * only after the caller notifies the adapter.
     */
    public ReportPeriodAdapter(BaseActivity activity, ArrayList<Integer> periodDays, ReportData cycleData,
            RecyclerView recyclerView) {
        this.activity = activity;
        this.periodDays = periodDays;
        this.cycleData = cycleData;
        this.recyclerView = recyclerView;
        // Read once here, so a later change in display size leaves the drag slop at the old
        // height.
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * One item per entry in periodDays; an empty list shows no cards.
     */
    @Override
    public int getItemCount() {
        return periodDays.size();
    }

    /**
     * Returns the stored value itself, so a list of 0, 1, 3 gives three cards of types 0, 1 and 3
     * whatever their positions are.
     */
    @Override
    public int getItemViewType(int position) {
        return periodDays.get(position);
    }

    /**
     * Every type uses the same base card; the content is added at bind time. With a null parent,
     * the layout-params of the inflated root are not resolved against the RecyclerView.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.base_cardview,
                null);
        return new CardViewHolder(view);
    }

    /**
     * Rebuilds the card content on every bind, so rebinding after notifyDataSetChanged picks up
     * new data.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        LinearLayout parentLayout = ((CardViewHolder) holder).getParentLayout();

        if (parentLayout != null) {
            // Clearing first stops a recycled holder from showing its old card next to the new
            // one.
            parentLayout.removeAllViews();
            int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case 0:
                    // A null result means building failed and was logged; the card then stays
                    // empty.
                    View periodListView = createPeriodListView();
                    if (periodListView != null) {
                        parentLayout.addView(periodListView);
                    }
                    break;
                case 1:
                    View cycleStatusView = createCycleStatusView();
                    if (cycleStatusView != null) {
                        parentLayout.addView(cycleStatusView);
                    }
                    break;
                // The status card needs at least one stored period and is left out in pregnancy
                // mode, so in those cases the card stays empty.
                case 3:
                    if (AppSettings.periods != null && AppSettings.periods.size() > 0
                            && !AppSettings.isPregnancyMode(activity)) {
                        View statusView = createStatusView();
                        if (statusView != null) {
                            parentLayout.addView(statusView);
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Builds the period list card. In history mode each row opens an edit dialog and the card
     * offers More and Add. In the other mode it lists deleted periods with no click handling. Any
     * exception is logged and gives null.
     */
    private View createPeriodListView() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.report_card_period_list,
                    null);
            // Final alias of the root view, so the icon click listener can find the popup anchor
            // inside this card.
            View cardView = view;

            // Any touch on the card turns pager scrolling back on. Returning false lets the card's
            // own children still get the event.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    ((ReportActivity) activity).pager.setNoScroll(false);
                    return false;
                }
            });

            ImageView list_icon = (ImageView) view.findViewById(R.id.list_icon);
            TextView list_title = (TextView) view.findViewById(R.id.list_title);
            LinearLayout log_list = (LinearLayout) view.findViewById(R.id.log_list);
            LinearLayout btnLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
            TextView btnMore = (TextView) view.findViewById(R.id.btn_more);
            TextView btnAdd = (TextView) view.findViewById(R.id.btn_add);

            // Hidden by default; the history branch and the row loop below turn these back on when
            // they have content.
            log_list.setVisibility(View.GONE);
            btnLayout.setVisibility(View.GONE);
            btnMore.setVisibility(View.GONE);
            // Adding a period is not offered from this card in pregnancy mode.
            if (AppSettings.isPregnancyMode(activity)) {
                btnAdd.setVisibility(View.GONE);
            }
            btnAdd.setText(activity.getString(R.string.add_period).toUpperCase());
            btnMore.setText(activity.getString(R.string.more).toUpperCase());

            // Opens the history/prediction/add popup, dropped below the dialog_position view of
            // this same card.
            list_icon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    showAddMenu(cardView.findViewById(R.id.dialog_position));
                }
            });

            // Clears any rows left from an earlier build before new rows are added.
            log_list.removeAllViews();
            // History mode: rows come from cycleData.getPeriods(), each opens an edit dialog, and
            // the card shows its button row.
            if (cycleData.isAutoSync()) {
                btnLayout.setVisibility(View.VISIBLE);
                list_title.setText(activity.getString(R.string.history));
                // The list is shown only once a first row exists, so an empty period list keeps
                // log_list hidden.
                for (int i = 0; i < cycleData.getPeriods().size(); i++) {
                    log_list.setVisibility(View.VISIBLE);
                    PeriodCompat period = (PeriodCompat) cycleData.getPeriods().get(i);
                    // The length is made positive whatever its sign; for example -5 becomes 5, and
                    // the row view below gets 6.
                    int interval = Math.abs(period.getSafeMensesLength(true));

                    // Each row uses a fresh inflated item, so listeners and visibility never carry
                    // over between rows.
                    final View item_view = LayoutInflater.from(activity).inflate(R.layout.log_list_item_96,
                            null);
                    TextView menses_start = (TextView) item_view.findViewById(R.id.menses_start);
                    TextView length = (TextView) item_view.findViewById(R.id.length);
                    LinearLayout item_period_view = (LinearLayout) item_view.findViewById(R.id.item_period_view);
                    ImageView arrow = (ImageView) item_view.findViewById(R.id.arrow);
                    TextView date = (TextView) item_view.findViewById(R.id.date);
                    LinearLayout space_view = (LinearLayout) item_view.findViewById(R.id.space_view);
                    TextView year = (TextView) item_view.findViewById(R.id.year);
                    // All parts of the row are hidden first, and each branch below shows only what
                    // it fills.
                    menses_start.setVisibility(View.GONE);
                    length.setVisibility(View.GONE);
                    item_period_view.setVisibility(View.GONE);
                    arrow.setVisibility(View.VISIBLE);
                    date.setVisibility(View.GONE);
                    year.setVisibility(View.GONE);
                    space_view.setVisibility(View.GONE);
                    // The start year is shown only for synced periods, taken from the calendar
                    // year of menses_start.
                    if (period.isSynced()) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(period.getMenses_start());
                        year.setText(String.valueOf(cal.get(Calendar.YEAR)));
                        year.setVisibility(View.VISIBLE);
                    } else {
                        year.setVisibility(View.GONE);
                    }
                    // Pregnancy rows split on whether the length is open-ended, marked by
                    // Integer.MAX_VALUE from getSafeMensesLength.
                    if (period.isPregnancy()) {
                        // An open-ended pregnancy row has no end date, so the date layout is
                        // hidden and the row shows only the pregnant label.
                        if (period.getSafeMensesLength(true) == Integer.MAX_VALUE) {
                            length.setVisibility(View.VISIBLE);
                            length.setText("");
                            item_view.findViewById(R.id.date_layout).setVisibility(View.GONE);
                            // In pregnancy mode the first open-ended row opens the pregnancy menu
                            // instead of an edit dialog.
                            if (AppSettings.isPregnancyMode(activity) && i == 0) {
                                length.setText("");
                                item_view.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // Zero makes the delete confirmation in showPregnancyMenu
                                        // act on row 1, the row after this one.
                                        clickPosition = 0;
                                        // The flag is set before the menu opens; the menu clears
                                        // it on any choice or on cancel.
                                        if (!activity.isDialogShowing) {
                                            activity.isDialogShowing = true;
                                            showPregnancyMenu();
                                        }
                                    }
                                });
                            } else {
                                // Other pregnancy rows show their stored period length in days and
                                // open PregnancyEditDialog for their own index.
                                length.setText(period.getPeriod_length() + " " + activity.getString(R.string.days));
                                // A final copy of the loop index is needed so the click listener
                                // keeps this row's position.
                                final int index = i;
                                item_view.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        clickPosition = index;
                                        if (!activity.isDialogShowing) {
                                            activity.isDialogShowing = true;
                                            // The dialog gets the index into cycleData's settings;
                                            // a confirmed edit asks the listener to reload with
                                            // true.
                                            PregnancyEditDialog dialog = new PregnancyEditDialog(activity,
                                                    cycleData.getSettings(), index);
                                            dialog.setCallback(new ConfirmDialog.ActionCallback() {
                                                @Override
                                                public void onAction() {
                                                    if (changeListener != null) {
                                                        changeListener.onDataChanged(true);
                                                    }
                                                }
                                            });
                                            dialog.show();
                                            // The analytics event is sent only when the dialog
                                            // really opens, not on taps ignored because of the
                                            // flag.
                                            AnalyticsTracker.getInstance().sendEventByRegion(activity,
                                                    "报告经期页面", "弹出编辑经期对话框", "怀孕编辑", null);
                                        }
                                    }
                                });
                            }
                            // Both pregnancy variants end by showing the pregnant label in place
                            // of a start date.
                            menses_start.setVisibility(View.VISIBLE);
                            menses_start.setText(activity.getString(R.string.pregnant));
                        } else {
                            // A pregnancy row with a finite length is shown like a normal period
                            // row: date range plus a bar view.
                            item_period_view.setVisibility(View.VISIBLE);
                            date.setVisibility(View.VISIBLE);
                            space_view.setVisibility(View.VISIBLE);

                            // End date is start plus the absolute menses length in days; a start
                            // on day 10 with length -5 or 5 ends on day 15.
                            long menses_end = AppSettings.DateUtils.addDays(period.getMenses_start(),
                                    Math.abs(period.getMenses_length()));

                            date.setText(AppSettings.DateUtils.formatDate(activity, period.getMenses_start(),
                                    activity.locale) + "-"
                                    + AppSettings.DateUtils.formatDate(activity, menses_end, activity.locale));

                            // Pregnancy rows pass -1 as the fourth argument, where normal rows
                            // pass -2 for the first row and 0 for the rest.
                            LogItemPeriodView period_view = new LogItemPeriodView(activity, interval + 1,
                                    period.getPeriod_length(), -1, cycleData.getSettings().getSelectedIndex());
                            item_period_view.addView(period_view);
                            // Final copy of the index for the click listener, as in the other
                            // branches.
                            final int index = i;
                            item_view.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    clickPosition = index;
                                    if (!activity.isDialogShowing) {
                                        activity.isDialogShowing = true;
                                        // Opens EditPeriodDialog for this row; the true argument
                                        // matches the normal-period branch below.
                                        EditPeriodDialog dialog = new EditPeriodDialog(activity, cycleData.getSettings(),
                                                index, true);
                                        // Touching outside does not close the edit dialog, so it
                                        // ends only through its own buttons.
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.setCallback(new ConfirmDialog.ActionCallback() {
                                            @Override
                                            public void onAction() {
                                                if (changeListener != null) {
                                                    changeListener.onDataChanged(true);
                                                }
                                            }
                                        });
                                        dialog.show();
                                        AnalyticsTracker.getInstance().sendEventByRegion(activity,
                                                "报告经期页面", "弹出编辑经期对话框", "经期编辑", null);
                                    }
                                }
                            });
                        }
                    } else {
                        item_period_view.setVisibility(View.VISIBLE);
                        date.setVisibility(View.VISIBLE);
                        space_view.setVisibility(View.VISIBLE);

                        long menses_end = AppSettings.DateUtils.addDays(period.getMenses_start(),
                                Math.abs(period.getMenses_length()));

                        date.setText(AppSettings.DateUtils.formatDate(activity, period.getMenses_start(),
                                activity.locale) + "-"
                                + AppSettings.DateUtils.formatDate(activity, menses_end, activity.locale));

                        // The first row (i == 0) gets a different fourth argument than the rest of
                        // the list.
                        LogItemPeriodView period_view;
                        if (i == 0) {
                            period_view = new LogItemPeriodView(activity, interval + 1,
                                    period.getPeriod_length(), -2, cycleData.getSettings().getSelectedIndex());
                        } else {
                            period_view = new LogItemPeriodView(activity, interval + 1,
                                    period.getPeriod_length(), 0, cycleData.getSettings().getSelectedIndex());
                        }
                        item_period_view.addView(period_view);
                        final int index = i;
                        item_view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                clickPosition = index;
                                if (!activity.isDialogShowing) {
                                    activity.isDialogShowing = true;
                                    EditPeriodDialog dialog = new EditPeriodDialog(activity, cycleData.getSettings(), index,
                                            true);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCallback(new ConfirmDialog.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            if (changeListener != null) {
                                                changeListener.onDataChanged(true);
                                            }
                                        }
                                    });
                                    dialog.show();
                                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                                            "报告经期页面", "弹出编辑经期对话框", "经期编辑", null);
                                }
                            }
                        });
                    }
                    // Every period, of any branch, ends as one row in log_list in list order.
                    log_list.addView(item_view);
                }


                // The More button appears only when cycleData is dirty.
                if (cycleData.isDirty()) {
                    btnMore.setVisibility(View.VISIBLE);
                    btnMore.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            AnalyticsTracker.getInstance().sendEventByRegion(activity,
                                    "报告经期页面", "点击更多", "", null);
                            // Raises the interval by one, for example 2 to 3, then asks the
                            // listener to reload with false, unlike the edits, which pass true.
                            cycleData.setInterval((cycleData.getInterval() + 1));
                            if (changeListener != null) {
                                changeListener.onDataChanged(false);
                            }
                        }
                    });
                }

                // The add button is wired only in history mode; outside it, the button row stays
                // hidden.
                btnAdd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        AnalyticsTracker.getInstance().sendEventByRegion(activity,
                                "报告经期页面", "点击添加", "", null);
                        // Pregnancy mode offers the pregnancy dialog, whose turn-off callback
                        // triggers a reload, instead of a date picker.
                        if (AppSettings.isPregnancyMode(activity)) {
                            PregnancyDialog mPregnancyDialog = new PregnancyDialog();
                            mPregnancyDialog.setCallback(new PregnancyDialog.TurnOffCallback() {
                                @Override
                                public void onTurnOff() {
                                    if (changeListener != null) {
                                        changeListener.onDataChanged(true);
                                    }
                                }
                            });
                            mPregnancyDialog.showPregnancyDialog(activity, 0);
                        } else {
                            // The picker opens on today's date.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            // The selectable range runs from 0 ms up to one day after now, so a
                            // start date later than tomorrow cannot be picked; the chosen date
                            // goes to dateSetListener.
                            DatePickerDialog a = new DatePickerDialog(activity, dateSetListener,
                                    calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH), 0L,
                                    AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1),
                                    AppConfig.getInstance().locale);
                            a.setTexts(activity.getString(R.string.period_start_date),
                                    activity.getString(R.string.main_period_start),
                                    activity.getString(R.string.cancel));
                            // Mode 7 is passed as is to the picker, the same as the popup menu's
                            // add entry.
                            a.setMode(7);
                            a.show();
                        }
                    }
                });
            } else {
                // Prediction mode: rows come from cycleData.getDeletedPeriods() and get no click
                // listeners, so they cannot be edited from here.
                list_title.setText(activity.getString(R.string.prediction));
                // The same row layout and hide-then-show steps as history rows, but with no
                // pregnancy branch.
                for (int i = 0; i < cycleData.getDeletedPeriods().size(); i++) {
                    log_list.setVisibility(View.VISIBLE);
                    PeriodCompat period = (PeriodCompat) cycleData.getDeletedPeriods().get(i);
                    int interval = Math.abs(period.getSafeMensesLength(true));

                    // Fresh item per deleted period, laid out like a normal history row.
                    final View item_view = LayoutInflater.from(activity).inflate(R.layout.log_list_item_96,
                            null);
                    TextView menses_start = (TextView) item_view.findViewById(R.id.menses_start);
                    TextView length = (TextView) item_view.findViewById(R.id.length);
                    LinearLayout item_period_view = (LinearLayout) item_view.findViewById(R.id.item_period_view);
                    ImageView arrow = (ImageView) item_view.findViewById(R.id.arrow);
                    TextView date = (TextView) item_view.findViewById(R.id.date);
                    LinearLayout space_view = (LinearLayout) item_view.findViewById(R.id.space_view);
                    TextView year = (TextView) item_view.findViewById(R.id.year);
                    menses_start.setVisibility(View.GONE);
                    length.setVisibility(View.GONE);
                    item_period_view.setVisibility(View.GONE);
                    arrow.setVisibility(View.VISIBLE);
                    date.setVisibility(View.GONE);
                    year.setVisibility(View.GONE);
                    space_view.setVisibility(View.GONE);
                    if (period.isSynced()) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(period.getMenses_start());
                        year.setText(String.valueOf(cal.get(Calendar.YEAR)));
                        year.setVisibility(View.VISIBLE);
                    } else {
                        year.setVisibility(View.GONE);
                    }
                    // Every deleted-period row shows the date range and bar, whatever its
                    // pregnancy flag.
                    item_period_view.setVisibility(View.VISIBLE);
                    {
                        item_period_view.setVisibility(View.VISIBLE);
                        date.setVisibility(View.VISIBLE);
                        space_view.setVisibility(View.VISIBLE);

                        long menses_end = AppSettings.DateUtils.addDays(period.getMenses_start(),
                                Math.abs(period.getMenses_length()));

                        date.setText(AppSettings.DateUtils.formatDate(activity, period.getMenses_start(),
                                activity.locale) + "-"
                                + AppSettings.DateUtils.formatDate(activity, menses_end, activity.locale));

                        LogItemPeriodView period_view;
                        if (i == 0) {
                            period_view = new LogItemPeriodView(activity, interval + 1,
                                    period.getPeriod_length(), -2, cycleData.getSettings().getSelectedIndex());
                        } else {
                            period_view = new LogItemPeriodView(activity, interval + 1,
                                    period.getPeriod_length(), 0, cycleData.getSettings().getSelectedIndex());
                        }
                        item_period_view.addView(period_view);
                    }
                    // Rows are appended in the order of the deleted-periods list.
                    log_list.addView(item_view);
                }
            }
            // The same root view that the touch listener and popup anchor were bound to.
            return view;
        } catch (Exception e) {
            // Code 1 in logError marks a failure in this method; the other builders use 2 to 4.
            AnalyticsTracker.getInstance().logError(activity, "ReportPeriodAdapter", 1,
                    e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the averages card from cycleData's title and subtitle; gives null after logging if
     * anything throws.
     */
    private View createCycleStatusView() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.report_card_cycle_status,
                    null);
            // Touching this card turns pager scrolling back on, like the period list card.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    ((ReportActivity) activity).pager.setNoScroll(false);
                    return false;
                }
            });

            TextView mense_key = (TextView) view.findViewById(R.id.report_mense_key);
            TextView mense_value = (TextView) view.findViewById(R.id.report_mense_value);
            TextView cycle_key = (TextView) view.findViewById(R.id.report_cycle_key);
            TextView cycle_value = (TextView) view.findViewById(R.id.report_cycle_value);

            // English uses fixed label text; every other language uses the string resources.
            if (activity.locale.getLanguage().toLowerCase().equals("en")) {
                mense_key.setText("Average period length");
                cycle_key.setText("Average cycle length");
            } else {
                mense_key.setText(activity.getString(R.string.duration_is));
                cycle_key.setText(activity.getString(R.string.average_cycle));
            }

            // The subtitle fills the period-length value and the title fills the cycle-length
            // value.
            mense_value.setText(cycleData.getSubtitle());
            cycle_value.setText(cycleData.getTitle());
            return view;
        } catch (Exception e) {
            // Code 2 marks failures from this card in the error log.
            AnalyticsTracker.getInstance().logError(activity, "ReportPeriodAdapter", 2,
                    e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decides how a chosen start date is stored. It can be ignored when it matches a known start,
     * sent to a confirm, overlap or two-period dialog, saved through saveDate, or inserted
     * directly. Only the last part inserts and shows an undo snackbar.
     */
    private void addPeriod(long menses_start) {
        // Stays true only if no check below takes over; each dialog branch clears it and does its
        // own work.
        boolean isAdd = true;
        // All checks need stored periods; in pregnancy mode or with no periods the date goes
        // straight to the final insert.
        if (!AppSettings.isPregnancyMode(activity) && AppSettings.periods != null
                && AppSettings.periods.size() > 0) {
            // diff is the day count from the period found near the date to the chosen date; with
            // no period found it stays Integer.MAX_VALUE, and both checks below are skipped.
            PeriodCompat period = AppSettings.DateUtils.findPeriod(activity, menses_start);
            int diff = Integer.MAX_VALUE;
            if (period != null) {
                diff = AppSettings.DateUtils.daysBetween(period.getMenses_start(), menses_start);
            }
            // The same day as a found period's start: nothing is saved and no dialog is shown.
            if (diff == 0) {
                isAdd = false;
            } else if (Math.abs(diff) < 4) {
                // Within three days either side, for example diff 2 or -3, ConfirmDialog gets the
                // found period and the offset, and a confirm asks for a reload.
                isAdd = false;
                // Marks the write source before the dialog, which may write later.
                SessionState.getInstance().periodWriteSource = "Log";
                ConfirmDialog dialog = new ConfirmDialog();
                dialog.setCallback(new ConfirmDialog.ActionCallback() {
                    @Override
                    public void onAction() {
                        if (changeListener != null) {
                            changeListener.onDataChanged(true);
                        }
                    }
                });
                dialog.show(activity, period, diff, AppConfig.getInstance().locale);
            }
            if (isAdd) {
                // prePeriod and nextPeriod are picked from AppSettings.periods by the loop below;
                // either can stay null.
                PeriodCompat prePeriod = null;
                PeriodCompat nextPeriod = null;
                // first period that starts before the chosen date; none if every period starts later
                for (int i = 0; i < AppSettings.periods.size(); i++) {
                    // start-of-day is compared so that the time of day stored on a period does not
                    // move it to the other side of the chosen date.
                    PeriodCompat candidate = AppSettings.periods.get(i);
                    if (AppSettings.DateUtils.startOfDay(candidate.getMenses_start()) < menses_start) {
                        nextPeriod = candidate;
                        if (i != 0) {
                            prePeriod = AppSettings.periods.get(i - 1);
                        }
                        break;
                    }
                }
                // If the loop left prePeriod empty, the last period is used, but only when the
                // chosen date is before its start.
                if (prePeriod == null && AppSettings.periods.size() > 0) {
                    prePeriod = AppSettings.periods.get(AppSettings.periods.size() - 1);
                    if (menses_start >= prePeriod.getMenses_start()) {
                        prePeriod = null;
                    }
                }

                // The checks against nextPeriod use its end, found as start plus the absolute safe
                // length in days.
                if (nextPeriod != null) {
                    long next_end = AppSettings.DateUtils.addDays(nextPeriod.getMenses_start(),
                            Math.abs(nextPeriod.getSafeMensesLength(true)));

                    // A date inside nextPeriod's span, up to and including its end, overlaps it:
                    // an error dialog is shown and nothing is saved.
                    if (menses_start <= next_end) {
                        isAdd = false;
                        PeriodExistDialog dialog = new PeriodExistDialog();
                        dialog.showPeriodExistError(activity,
                                AppConfig.getInstance().locale,
                                nextPeriod.getMenses_start(),
                                Math.abs(nextPeriod.getSafeMensesLength(true)),
                                menses_start);
                    } else if (menses_start <= AppSettings.DateUtils.addDays(next_end, 2)) {
                        // One or two days after the end, for example day 16 or 17 after an end on
                        // day 15, the date is saved with saveDate instead of inserted, then a
                        // reload follows.
                        isAdd = false;
                        AppSettings.DateUtils.saveDate(activity, AppSettings.backupRepository, menses_start);
                        if (changeListener != null) {
                            changeListener.onDataChanged(true);
                        }
                    } else {
                        // Further out, isInPeriodWindow decides whether the date is too close to
                        // nextPeriod to add without asking.
                        boolean closeToPeriod = PeriodHelper.getInstance().isInPeriodWindow(nextPeriod.getMenses_start(),
                                menses_start,
                                Math.abs(nextPeriod.getSafeMensesLength(true)));
                        if (closeToPeriod) {
                            isAdd = false;
                            // diff is reused here as the days from nextPeriod's start to the
                            // chosen date, for the dialog text.
                            diff = AppSettings.DateUtils.daysBetween(nextPeriod.getMenses_start(),
                                    menses_start);
                            // The insert waits for Continue; dismissing the dialog any other way
                            // saves nothing.
                            TwoPeriodDialog dialog = new TwoPeriodDialog();

                            dialog.showTwoPeriodDialog(activity,
                                    AppConfig.getInstance().locale,
                                    nextPeriod.getMenses_start(),
                                    Math.abs(nextPeriod.getSafeMensesLength(true)), diff,
                                    new TwoPeriodDialog.ContinueCallback() {
                                        @Override

                                        public void onContinue() {
                                            PeriodCompat period1 = new PeriodCompat();
                                            // The new record gets only a start date; other fields
                                            // keep their PeriodCompat defaults.
                                            period1.setMenses_start(menses_start);
                                            SessionState.getInstance().periodWriteSource = "Log";
                                            if (AppSettings.DateUtils.insertPeriod(activity, AppSettings.backupRepository,
                                                    period1)) {
                                                if (changeListener != null) {
                                                    changeListener.onDataChanged(true);
                                                }
                                                // Registers the new period with the undo helper,
                                                // whose snackbar asks the listener to reload after
                                                // an undo.
                                                UndoDeleteHelper helper = new UndoDeleteHelper();
                                                helper.savePeriod(period1);
                                                helper.showSnackbar(activity,
                                                        R.id.snackbarCoordinatorLayout,
                                                        R.string.period_added,
                                                        new UndoDeleteHelper.UndoCallback() {
                                                            @Override
                                                            public void onUndo() {
                                                                if (changeListener != null) {
                                                                    changeListener.onDataChanged(true);
                                                                }
                                                            }
                                                        });
                                                // The same trail entry as a direct insert.
                                                TrackLog.getInstance().addPeriod(activity, menses_start, 0L);
                                            }
                                        }
                                    }, menses_start);
                        }
                    }
                }
                // The check against prePeriod runs only when the nextPeriod checks let the date
                // through.
                if (isAdd && prePeriod != null) {
                    // The window length comes from calcPeriodLength on an empty PeriodCompat, not
                    // from prePeriod itself.
                    boolean closeToPeriod = PeriodHelper.getInstance().isInPeriodWindow(menses_start,
                            prePeriod.getMenses_start(),
                            AppSettings.DateUtils.calcPeriodLength(activity, new PeriodCompat()));
                    if (closeToPeriod) {
                        // Here the chosen date is the earlier of the two, so diff is counted from
                        // it to prePeriod's start.
                        isAdd = false;
                        diff = AppSettings.DateUtils.daysBetween(menses_start,
                                prePeriod.getMenses_start());
                        TwoPeriodDialog dialog = new TwoPeriodDialog();

                        // The chosen date and the computed length are passed as the period shown
                        // in the dialog, in the order of the nextPeriod case.
                        dialog.showTwoPeriodDialog(activity, AppConfig.getInstance().locale, menses_start,
                                AppSettings.DateUtils.calcPeriodLength(activity, new PeriodCompat()), diff,
                                new TwoPeriodDialog.ContinueCallback() {
                                    @Override
                                    public void onContinue() {
                                        // On Continue it inserts the same way as the nextPeriod
                                        // case.
                                        PeriodCompat period1 = new PeriodCompat();
                                        period1.setMenses_start(menses_start);
                                        SessionState.getInstance().periodWriteSource = "Log";
                                        if (AppSettings.DateUtils.insertPeriod(activity, AppSettings.backupRepository,
                                                period1)) {
                                            if (changeListener != null) {
                                                changeListener.onDataChanged(true);
                                            }
                                            UndoDeleteHelper helper = new UndoDeleteHelper();
                                            helper.savePeriod(period1);
                                            helper.showSnackbar(activity,
                                                    R.id.snackbarCoordinatorLayout,
                                                    R.string.period_added, new UndoDeleteHelper.UndoCallback() {
                                                        @Override
                                                        public void onUndo() {
                                                            if (changeListener != null) {
                                                                changeListener.onDataChanged(true);
                                                            }
                                                        }
                                                    });
                                            TrackLog.getInstance().addPeriod(activity, menses_start,
                                                    0L);
                                        }
                                    }
                                }, menses_start);
                    }
                }
            }
        }

        // Reached with isAdd still true when no check took over, including every date in pregnancy
        // mode or with no stored periods.
        if (isAdd) {
            PeriodCompat period = new PeriodCompat();
            period.setMenses_start(menses_start);
            SessionState.getInstance().periodWriteSource = "Log";
            // The listener, undo snackbar and trail entry follow only a successful insert; a
            // failed insert does nothing more.
            if (AppSettings.DateUtils.insertPeriod(activity, AppSettings.backupRepository, period)) {
                if (changeListener != null) {
                    changeListener.onDataChanged(true);
                }
                // The helper keeps this period so Undo can remove the same record.
                UndoDeleteHelper helper = new UndoDeleteHelper();
                helper.savePeriod(period);
                helper.showSnackbar(activity, R.id.snackbarCoordinatorLayout,
                        R.string.period_added, new UndoDeleteHelper.UndoCallback() {
                            @Override
                            public void onUndo() {
                                if (changeListener != null) {
                                    changeListener.onDataChanged(true);
                                }
                            }
                        });
                TrackLog.getInstance().addPeriod(activity, menses_start, 0L);
            }
        }
    }

    /**
     * Receives dates from both add paths, the card button and the popup menu.
     */
    private DatePickerDialog.DatePickerListener dateSetListener = new DatePickerDialog.DatePickerListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month,
                int dayOfMonth) {

            // The picker's year, month and day become a millisecond value before the checks in
            // addPeriod.
            long menses_start = AppSettings.DateUtils.toMillis(year, month, dayOfMonth);
            addPeriod(menses_start);

        }
    };

    /**
     * Two-item menu for the open pregnancy row: edit opens the pregnancy options screen, and
     * remove asks for confirmation first. Any choice clears activity.isDialogShowing.
     */
    private void showPregnancyMenu() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setItems(new String[]{activity.getString(R.string.edit),
                        activity.getString(R.string.remove_pregnancy)},
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before either branch runs, so row taps work again even if the
                        // next screen or dialog fails to open.
                        activity.isDialogShowing = false;
                        switch (which) {
                            case 0:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity,
                                        "报告经期页面", "点击编辑孕期", "", null);
                                Intent pregnancyIntent = new Intent(activity,
                                        PregnancyOptionsActivity.class);
                                // Passes 3 under the "from" extra to PregnancyOptionsActivity.
                                pregnancyIntent.putExtra("from", 3);
                                activity.startActivity(pregnancyIntent);
                                dialog.dismiss();
                                // The report screen is closed after PregnancyOptionsActivity is started.
                                activity.finish();
                                break;
                            case 1:
                                AnalyticsTracker.getInstance().sendEventByRegion(activity,
                                        "报告经期页面", "点击删除孕期", "弹出dialog", null);

                                // A second dialog asks for confirmation; nothing changes until
                                // Delete is pressed, and Cancel just closes it.
                                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                                builder.setTitle(activity.getString(R.string.tip));
                                builder.setMessage(activity
                                        .getString(R.string.delete_pregnancy_tip));
                                builder.setPositiveButton(activity.getString(R.string.delete),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AnalyticsTracker.getInstance().sendEventByRegion(
                                                        activity, "报告经期页面", "点击删除孕期",
                                                        "确认删除", null);
                                                // Without a row after the tapped one, confirming
                                                // delete changes nothing.
                                                if (cycleData.getPeriods() != null && cycleData.getPeriods().size() > clickPosition + 1) {
                                                    // Confirming turns off pregnancy, turns reminders on
                                                    // and marks data changed before the row is updated.
                                                    AppSettings.setPregnancyEnabled(activity,
                                                            false);
                                                    AppSettings.setReminderEnabled(activity, true);
                                                    AppSettings.setDataChanged(activity,
                                                            true);
                                                    // The row after the tapped one is taken out of
                                                    // pregnancy and gets its period length recomputed
                                                    // before saving.
                                                    PeriodCompat p = (PeriodCompat) cycleData.getPeriods()
                                                            .get(clickPosition + 1);
                                                    p.setPregnancy(false);
                                                    // Computed after setPregnancy(false), so the length
                                                    // is worked out for a normal period.
                                                    p.setPeriod_length(
                                                            AppSettings.DateUtils.calcPeriodLength(activity, p));
                                                    AppSettings.DateUtils.savePeriod(activity, p);
                                                    if (changeListener != null) {
                                                        changeListener.onDataChanged(true);
                                                    }
                                                }
                                            }
                                        });
                                builder.setNegativeButton(activity.getString(R.string.cancel),
                                        null);
                                builder.create().show();
                                // The menu closes while the confirmation stays open.
                                dialog.dismiss();
                                break;
                        }
                    }
                });

        // Without this, a back press or an outside tap would leave isDialogShowing true and block
        // every later row tap.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.isDialogShowing = false;
            }
        });
        builder.create().show();
    }

    /**
     * Popup menu offering a switch to the other list mode and an add entry. Only the list opposite
     * the current mode is offered. Failures are printed and logged with code 3.
     */
    private void showAddMenu(View anchor) {
        try {
            View contentView = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_menu_period, null);
            RelativeLayout pre_layout = (RelativeLayout) contentView
                    .findViewById(R.id.pre_layout);
            RelativeLayout his_layout = (RelativeLayout) contentView
                    .findViewById(R.id.his_layout);
            RelativeLayout add_layout = (RelativeLayout) contentView
                    .findViewById(R.id.add_layout);
            // Sized to its content; focusable so it takes input while shown.
            final PopupWindow pop = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            pop.setFocusable(true);
            // A fully transparent drawable lets the layout's own background show.
            pop.setBackgroundDrawable(new ColorDrawable(0));
            pop.setAnimationStyle(R.style.popup_animation);

            // History mode hides the history entry and prediction mode hides the prediction entry.
            if (cycleData.isAutoSync()) {
                his_layout.setVisibility(View.GONE);
            } else {
                pre_layout.setVisibility(View.GONE);
            }
            // Add is left out in pregnancy mode, like the card's add button.
            if (AppSettings.isPregnancyMode(activity)) {
                add_layout.setVisibility(View.GONE);
            }
            pre_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            "报告经期页面", "menu点击预测", "", null);
                    // Switching to prediction and calling notifyDataSetChanged rebuilds the list
                    // card from the deleted periods.
                    cycleData.setAutoSync(false);
                    notifyDataSetChanged();
                    pop.dismiss();
                }
            });
            his_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            "报告经期页面", "menu点击历史", "", null);
                    // Switching back to history rebuilds the card from cycleData's periods.
                    cycleData.setAutoSync(true);
                    notifyDataSetChanged();
                    pop.dismiss();
                }
            });

            add_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AnalyticsTracker.getInstance().sendEventByRegion(activity,
                            "报告经期页面", "menu点击添加", "", null);
                    // Same add path as the card's add button: the pregnancy dialog in pregnancy
                    // mode, otherwise the date picker.
                    if (AppSettings.isPregnancyMode(activity)) {
                        PregnancyDialog mPregnancyDialog = new PregnancyDialog();
                        mPregnancyDialog.setCallback(new PregnancyDialog.TurnOffCallback() {
                            @Override
                            public void onTurnOff() {
                                if (changeListener != null) {
                                    changeListener.onDataChanged(true);
                                }
                            }
                        });
                        mPregnancyDialog.showPregnancyDialog(activity, 0);
                    } else {
                        // Picker starts on today and allows dates up to one day ahead, as in the
                        // card button.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        DatePickerDialog a = new DatePickerDialog(activity, dateSetListener,
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH), 0L,
                                AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1),
                                AppConfig.getInstance().locale);
                        a.setTexts(activity.getString(R.string.period_start_date),
                                activity.getString(R.string.main_period_start),
                                activity.getString(R.string.cancel));
                        a.setMode(7);
                        a.show();
                    }
                    // The popup is closed after the add dialog is shown.
                    pop.dismiss();
                }
            });
            // Drops below the anchor with no offset.
            pop.showAsDropDown(anchor, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(activity, "ReportPeriodAdapter", 3,
                    e, "");
        }
    }

    /**
     * Builds the status card: a PeriodStatusView that can be dragged sideways, with date, status
     * and chance text that the view's callback refits to maxWidth. Failures are logged with code 4
     * and give null.
     */
    private View createStatusView() {
        try {
            View view = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_period_status,
                    null);
            // While a finger is down on the card, pager scrolling is turned off, and it is turned
            // back on when the finger lifts.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: // 手指压下屏幕
                            ((ReportActivity) activity).pager.setNoScroll(true);
                            break;
                        case MotionEvent.ACTION_UP: // 手指离开屏幕
                            ((ReportActivity) activity).pager.setNoScroll(false);
                            break;
                    }
                    return false;
                }
            });

            TextView date = (TextView) view.findViewById(R.id.date);
            TextView period_status_text = (TextView) view.findViewById(R.id.period_status_text);
            TextView pregnancy_rate = (TextView) view.findViewById(R.id.pregnancy_rate);
            PeriodStatusView periodStatusView = (PeriodStatusView) view.findViewById(R.id.period_status_view);
            // Read once when the card is built; a later settings change shows only after a rebind.
            boolean isPregnancyRateShow = AppSettings.isPregnancyChanceShown(activity);
            // When the chance text is off, its view stays hidden and the callback below skips it.
            if (!isPregnancyRateShow) {
                pregnancy_rate.setVisibility(View.GONE);
            }

            // Returning true consumes every event, so drag detection here decides which MOVE
            // events the status view gets.
            periodStatusView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: // 手指压下屏幕
                            // Adding 0.5 before the int cast rounds positive coordinates to the
                            // nearest pixel.
                            downX = (int) (event.getX() + 0.5f);
                            downY = (int) (event.getY() + 0.5f);
                            isDragging = false;
                            // The press time starts the 200 ms hold check used on MOVE.
                            downTime = System.currentTimeMillis();
                            ((ReportActivity) activity).pager.setNoScroll(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Offsets are measured from the press point, not from the last MOVE.
                            int x = (int) (event.getX() + 0.5f);
                            int y = (int) (event.getY() + 0.5f);
                            int absXOffset = Math.abs(x - downX);
                            int absYOffset = Math.abs(y - downY);
                            // a mostly horizontal drag blocks the list from scrolling
                            if ((absYOffset > 14 || absXOffset > 14) && absXOffset > absYOffset) {
                                // For example, dx 20 and dy 5 counts as a drag, while dx 10 and dy
                                // 12 does not, since it fails both tests.
                                setScrollingTouchSlop(screenHeight);
                                isDragging = true;
                            }
                            // MOVE events reach the status view only after a drag starts or after
                            // a 200 ms hold; a quick vertical flick never does.
                            if (isDragging || System.currentTimeMillis() - downTime > 200) {
                                periodStatusView.onTouchEvent(event);
                            }
                            break;
                        // On cancel the normal paging slop comes back, but the pager stays locked
                        // until an ACTION_UP.
                        case MotionEvent.ACTION_CANCEL:
                            if (recyclerView != null) {
                                recyclerView.setScrollingTouchSlop(
                                        RecyclerView.TOUCH_SLOP_PAGING);
                            }
                            isDragging = false;
                            break;
                        // Lifting restores both the RecyclerView slop and pager scrolling, ending
                        // the drag.
                        case MotionEvent.ACTION_UP:
                            if (recyclerView != null) {
                                recyclerView.setScrollingTouchSlop(
                                        RecyclerView.TOUCH_SLOP_PAGING);
                            }
                            isDragging = false;
                            ((ReportActivity) activity).pager.setNoScroll(false);
                            break;
                    }
                    return true;
                }
            });
            // Called by the status view with the selected day and the width available, then refits
            // every text line to that width.
            periodStatusView.setUpdateTextListener(new PeriodStatusView.UpdateTextListener() {
                @Override
                public void updateText(PeriodStatusView.DayStatus dayStatus, float maxWidth) {
                    // Reset to 17sp first, so the widths below are measured at the base size and
                    // not at an earlier shrunken size.
                    date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    period_status_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                    // Uses the configuration locale of the resources, not activity.locale as the
                    // list rows do.
                    String dateStr = AppSettings.DateUtils.formatFullDate(activity,
                            dayStatus.date,
                            activity.getResources()
                                    .getConfiguration().locale);
                    String periodStr = "";
                    // The first matching flag wins, in the order next cycle, period, ovulation,
                    // fertile; with none set the status text is empty.
                    if (dayStatus.isNextCycle) {
                        periodStr = activity.getString(R.string.main_next_period);
                    } else if (dayStatus.isPeriod) {
                        periodStr = activity.getString(R.string.period_day,
                                dayStatus.dayNumber);
                    } else if (dayStatus.isOvulation) {
                        periodStr = activity.getString(R.string.ovulation_day);
                    } else if (dayStatus.isFertile) {
                        periodStr = activity.getString(R.string.fertile_active);
                    }

                    date.setText(dateStr);
                    period_status_text.setText(periodStr);

                    //重新设置每条文字大小
                    float dateWidth = date.getPaint().measureText(dateStr);
                    // Both texts are measured at 17sp, so their sum shows how much room the base
                    // size needs.
                    float periodStatusWidth = period_status_text.getPaint().measureText(
                            periodStr);
                    float textViewSize;
                    // Scales the size by maxWidth over the total and takes 1 off; a maxWidth of
                    // 300 with a total of 340 gives 300 * 17 / 340 - 1 = 14sp.
                    if (dateWidth + periodStatusWidth >= 0.9f * maxWidth) {
                        textViewSize = maxWidth * 17 / (dateWidth + periodStatusWidth) - 1;
                    } else {
                        textViewSize = 17;
                    }
                    date.setTextSize(TypedValue.COMPLEX_UNIT_SP, textViewSize);
                    period_status_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            textViewSize);

                    // Follows the setting read when the card was built.
                    if (isPregnancyRateShow) {
                        String rate_str = "";
                        // Types 0, 1 and 2 give the low, medium and high labels with the chance
                        // text; -1 or any other type gives an empty string.
                        switch (dayStatus.type) {
                            case -1:
                                rate_str = "";
                                break;
                            case 0:
                                rate_str = activity.getString(R.string.low).toUpperCase() + " - "
                                        + activity.getString(R.string.pregnancy_chance);
                                break;
                            case 1:
                                rate_str = activity.getString(R.string.medium).toUpperCase() + " - "
                                        + activity.getString(R.string.pregnancy_chance);
                                break;
                            case 2:
                                rate_str = activity.getString(R.string.high).toUpperCase() + " - "
                                        + activity.getString(R.string.pregnancy_chance);
                                break;
                        }
                        // Reset to 17sp before measuring, for the same reason as the date and
                        // status texts.
                        pregnancy_rate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        float width = pregnancy_rate.getPaint().measureText(
                                rate_str);
                        float size;
                        // Same fitting rule on its own width: at 90 percent of maxWidth or more it
                        // shrinks by maxWidth over the width and drops 1sp.
                        if (width >= 0.9f * maxWidth) {
                            size = maxWidth * 17 / width - 1;
                        } else {
                            size = 17;
                        }
                        pregnancy_rate.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                        pregnancy_rate.setText(rate_str);
                    }
                }
            });
            return view;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "ReportPeriodAdapter", 4,
                    e, "");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the card's inner layout that onBindViewHolder refills; the lookup happens once per
     * holder.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout parentLayout;

        public CardViewHolder(View view) {
            super(view);
            // Null if the inflated card has no view with the parent id, in which case binding
            // leaves the card as inflated.
            parentLayout = (LinearLayout) view.findViewById(R.id.parent);
        }

        public LinearLayout getParentLayout() {
            return parentLayout;
        }
    }

    /**
     * Callback through which the adapter asks its owner to reload after edits, additions, undo,
     * pregnancy changes or More.
     */
    public interface ChangeListener {

        /**
         * Edits, inserts and undo pass true, and only the More button passes false.
         */
        public void onDataChanged(boolean isBack);
    }

    /**
     * Touch state kept on the adapter, so every status view it builds shares one press point, drag
     * flag and press time.
     */
    int downX = 0, downY = 0;
    boolean isDragging = false;
    long downTime = 0;

    // RecyclerView has no public setter for an arbitrary slop, so the private field is set directly
    private void setScrollingTouchSlop(float y) {
        // Skipped when no RecyclerView was given; any reflection failure is only printed, and the
        // slop keeps its last value.
        if (recyclerView != null) {
            try {
                Field f = RecyclerView.class.getDeclaredField("mTouchSlop");
                f.setAccessible(true);
                // The float is cut to int, so a screen height of 1920.0 becomes a slop of 1920
                // pixels.
                f.set(recyclerView, (int) y);
                f.setAccessible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
