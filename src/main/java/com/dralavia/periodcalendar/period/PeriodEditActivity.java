/*
 * Lets the user move the start and end day of a stored period on two horizontal day strips, then
 * writes the result through AppSettings.DateUtils. onCreate binds the views. initData then picks
 * the edited entry and the first selectedStart and selectedEnd from the edit_type extra.
 * initListeners fills the labels, computes the strip bounds with selectPickerMode and builds both
 * strips with initDateLists. Scroll listeners turn the centered day into the selection, and each
 * idle state rebuilds the strips around it. The done item runs saveAndExit, which shifts the
 * matched entry in place or hands off to saveData, whose checks may open a dialog that finishes
 * the activity itself.
 */
package com.dralavia.periodcalendar.period;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.DateListAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;

/**
 * The edit mode comes from editType. Type 0 edits the latest entry with its stored length. Type 2
 * edits the entry before an end day passed in the intent. Any other value, such as 1, ends the
 * latest entry today.
 */
public class PeriodEditActivity extends BaseSettingActivity {
    /**
     * The strip shown first: 1 opens the end-day strip and 0 would open the start-day strip.
     */
    private final int defaultPickerMode = 1;
    /**
     * Records which strip the last selectPickerMode call opened. For 0, refreshPeriodDisplay
     * writes the scrolled day into selectedStart; for 1, into selectedEnd.
     */
    private int pickerMode;

    private TextView startTip;
    private TextView startDateText;
    private TextView endTip;
    private TextView endDateText;
    private TextView mensesDateText;
    private TextView deleteText;
    private TextView deleteScrollText;

    private ImageView startDateArrow;
    private ImageView endDateArrow;
    private RecyclerView startDateList;
    private RecyclerView endDateList;
    private CardView cardView;
    private RelativeLayout startLayout;
    private RelativeLayout endLayout;
    private TextView mensesLengthTip;
    private ImageView mensesLengthInfo;
    private RelativeLayout startListLayout;
    private RelativeLayout endListLayout;

    /**
     * Pixel width of one day cell. initData estimates it from the screen width, and the
     * endDateList layout listener replaces it with the measured strip width divided by dayColumns.
     */
    private int dayWidth;
    /**
     * Number of visible day cells per strip, 9 or 7. Both values are odd, so index (dayColumns -
     * 1) / 2 is the single center cell that marks the selection.
     */
    private int dayColumns;
    /**
     * Day timestamps of the chosen start and end. The count shown to the user is daysBetween of
     * the two plus one.
     */
    private long selectedStart = 0;
    private long selectedEnd = 0;
    /**
     * End day passed in for editType 2. It is compared with the latest entry's start plus its
     * period length to decide whether the edit adds a new entry or moves the latest one.
     */
    private long entryEndTime = 0;
    /**
     * Earliest day on the start strip, three days past the end of the earlier entry, set by
     * selectPickerMode. It stays 0 when no earlier entry applies.
     */
    private long previousEnd;
    /**
     * Day of position 0 in the start strip. Adding a cell's tag to it gives that cell's day.
     */
    private long startListBase;
    /**
     * Day of position 0 in the end strip, used the same way with the cell tags.
     */
    private long endListBase;
    /**
     * Range of the end strip. selectPickerMode sets endListMax a week after today and endListMin
     * 179 days before endListMax.
     */
    private long endListMin;
    private long endListMax;
    /**
     * Last day on the start strip. initData sets it to today and selectPickerMode moves it to
     * tomorrow.
     */
    private long maxDate;
    /**
     * Entry being edited. Its original start is the reference for the four-day end reset in
     * refreshPeriodDisplay.
     */
    private PeriodCompat currentPeriod;
    private DateListAdapter startAdapter;
    private DateListAdapter endAdapter;
    /**
     * Chooses the analytics category: EditPeriod when true, PeriodEnd when false.
     */
    private boolean editingStart = true;
    /**
     * Value of the edit_type intent extra, 0 when absent.
     */
    private int editType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initListeners reads the views bound by bindViews and the fields set
        // by initData.
        super.onCreate(savedInstanceState);
        bindViews();
        initData();
        initListeners();
    }

    /**
     * Looks up the views of the activity layout and turns both date lists into horizontal strips.
     */
    public void bindViews() {
        cardView = (CardView) findViewById(R.id.card_view);
        startTip = (TextView) findViewById(R.id.start_tip);
        startDateText = (TextView) findViewById(R.id.start_date);
        endTip = (TextView) findViewById(R.id.end_tip);
        endDateText = (TextView) findViewById(R.id.end_date);
        mensesDateText = (TextView) findViewById(R.id.menses_date);
        startLayout = (RelativeLayout) findViewById(R.id.start_layout);
        endLayout = (RelativeLayout) findViewById(R.id.end_layout);
        deleteText = (TextView) findViewById(R.id.text_delete);
        deleteScrollText = (TextView) findViewById(R.id.text_delete_scroll);
        mensesLengthTip = (TextView) findViewById(R.id.menses_length_tip);
        mensesLengthInfo = (ImageView) findViewById(R.id.menses_length_info);
        startListLayout = (RelativeLayout) findViewById(R.id.start_date_list_layout);
        startDateArrow = (ImageView) findViewById(R.id.start_date_value);
        startDateList = (RecyclerView) findViewById(R.id.start_date_list);
        LinearLayoutManager startDateListLayoutManager = new LinearLayoutManager(this);
        startDateListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        startDateList.setLayoutManager(startDateListLayoutManager);
        // With no item animator, the notifyDataSetChanged calls made after the width changes
        // redraw the cells without change animations.
        startDateList.setItemAnimator(null);
        endListLayout = (RelativeLayout) findViewById(R.id.end_date_list_layout);
        endDateArrow = (ImageView) findViewById(R.id.end_date_value);
        endDateList = (RecyclerView) findViewById(R.id.end_date_list);
        LinearLayoutManager endDateListLayoutManager = new LinearLayoutManager(this);
        endDateListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        endDateList.setLayoutManager(endDateListLayoutManager);
        endDateList.setItemAnimator(null);
    }

    public void initData() {
        // Screens up to 480px wide get 7 columns, others 9. For example, 1080px gives 9 cells of
        // 120px, and 480px gives 7 cells of 68px after integer division.
        dayColumns = 9;
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        if (displayWidth <= 480) {
            dayColumns = 7;
        }
        dayWidth = displayWidth / dayColumns;
        // maxDate and endListMax start at today until selectPickerMode widens them.
        maxDate = AppSettings.DateUtils.getToday();
        endListMax = maxDate;

        editType = getIntent().getIntExtra("edit_type", 0);

        // Loads the entries if the shared list is empty. Index 0 is used as the latest entry
        // throughout this class.
        if (AppSettings.periods.size() == 0) {
            AppSettings.loadPeriods(this);
        }
        currentPeriod = AppSettings.periods.get(0);
        selectedStart = currentPeriod.getMenses_start();

        if (editType == 0) {
            editingStart = true;
            // The end is the start plus the stored length in days. For example, start day 10 with
            // length 4 ends on day 14 and is shown as 5 days.
            selectedEnd = AppSettings.DateUtils.addDays(currentPeriod.getMenses_start(), Math.abs(currentPeriod.getSafeMensesLength(true)));
        } else if (editType == 2) {
            editingStart = true;
            // The end comes from the intent and defaults to today. The edited entry becomes the
            // one DateUtils.findPeriodBefore returns for that day.
            selectedEnd = getIntent().getLongExtra("entry_end_time", AppSettings.DateUtils.getToday());
            entryEndTime = selectedEnd;
            currentPeriod = AppSettings.DateUtils.findPeriodBefore(this, selectedEnd);
            if (currentPeriod != null) {
                selectedStart = currentPeriod.getMenses_start();
                // A found start later than tomorrow is pulled back to today.
                if (selectedStart > AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), 1)) {
                    selectedStart = AppSettings.DateUtils.getToday();
                }
            }
        } else {
            // Other types keep the latest entry's start and end the period today.
            selectedEnd = AppSettings.DateUtils.getToday();
        }
    }

    /**
     * Fills the labels for the edit type, builds the strips, and wires the taps, the scroll
     * listeners and the one-shot layout listeners. It must run after initData.
     */
    public void initListeners() {
        startTip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // After the first layout, a tip that wraps onto more than one line shrinks to
                // 20sp. The listener removes itself, so this runs once.
                if (startTip.getLineCount() > 1) {
                    startTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                startTip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        endTip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The same one-shot shrink for the end tip.
                if (endTip.getLineCount() > 1) {
                    endTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                endTip.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        switch (editType) {
            case 0: {
                // This case uses the stored length, so the shown count is that value plus one.
                startDateText.setText(AppSettings.DateUtils.formatDate(this, currentPeriod.getMenses_start(), locale));
                endDateText.setText(AppSettings.DateUtils.formatDate(this, selectedEnd, locale));
                final int length = Math.abs(currentPeriod.getSafeMensesLength(true));
                mensesDateText.setText(LanguageUtils.formatDayCount(this, length + 1));

                setToolbarTitle(getString(R.string.edit_period));
                // Nine or more days apart (ten or more shown days) reveals the info icon, whose
                // tap explains the long span. The delayed message lets the tip lay out before its
                // line count is read.
                if (length >= 9) {
                    mensesLengthInfo.setVisibility(View.VISIBLE);
                    messageHandler.sendEmptyMessageDelayed(1, 200);
                    mensesLengthInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMensesTip(length + 1);
                        }
                    });
                } else {
                    mensesLengthInfo.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                startDateText.setText(AppSettings.DateUtils.formatDate(this, currentPeriod.getMenses_start(), locale));
                endDateText.setText(AppSettings.DateUtils.formatDate(this, selectedEnd, locale));
                // Here the span runs from the latest entry's start to today, as set in initData.
                final int length = AppSettings.DateUtils.daysBetween(selectedStart, selectedEnd);
                mensesDateText.setText(LanguageUtils.formatDayCount(this, length + 1));

                setToolbarTitle(getString(R.string.main_period_end));
                // The same ten-shown-day threshold as the plain edit case.
                if (length >= 9) {
                    mensesLengthInfo.setVisibility(View.VISIBLE);
                    messageHandler.sendEmptyMessageDelayed(1, 200);
                    mensesLengthInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMensesTip(length + 1);
                        }
                    });
                } else {
                    mensesLengthInfo.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                // The start label uses selectedStart, which initData took from the entry before
                // the end day and may have clamped to today.
                startDateText.setText(AppSettings.DateUtils.formatDate(this, selectedStart, locale));
                endDateText.setText(AppSettings.DateUtils.formatDate(this, selectedEnd, locale));
                final int length = AppSettings.DateUtils.daysBetween(selectedStart, selectedEnd);
                mensesDateText.setText(LanguageUtils.formatDayCount(this, AppSettings.DateUtils.daysBetween(selectedStart, selectedEnd) + 1));

                setToolbarTitle(getString(R.string.main_period_end));
                // The same threshold and delayed tip check as the other cases.
                if (length >= 9) {
                    mensesLengthInfo.setVisibility(View.VISIBLE);
                    messageHandler.sendEmptyMessageDelayed(1, 200);
                    mensesLengthInfo.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMensesTip(length + 1);
                        }
                    });
                } else {
                    mensesLengthInfo.setVisibility(View.GONE);
                }
                break;
            }
        }

        // Must run before initDateLists, which reads the previousEnd, maxDate, endListMin and
        // endListMax values computed here. It opens the end strip first.
        selectPickerMode(defaultPickerMode);

        endDateList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Converts 4dp to whole pixels, for example 12.5 becomes 12 at density 3. The
                // result is added to the measured strip width before it is divided into dayColumns
                // cells.
                int padding = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
                dayWidth = (endDateList.getWidth() + padding) / dayColumns;
                // Both adapters exist by the time this runs, because initDateLists below runs
                // during onCreate, before the first layout pass delivers this callback.
                startAdapter.setDayWidth(dayWidth);
                startAdapter.notifyDataSetChanged();
                endAdapter.setDayWidth(dayWidth);
                endAdapter.notifyDataSetChanged();
                endDateList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Builds both adapters and scrolls each strip so its selection sits in the center cell.
        initDateLists();

        // Underlines the delete label through HTML markup.
        deleteText.setText(Html.fromHtml("<u>" + getString(R.string.delete) + "</u>"));
        deleteScrollText.setText(Html.fromHtml("<u>" + getString(R.string.delete) + "</u>"));
        // Tapping a row switches which strip is visible without changing the selection.
        startLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPickerMode(0);
            }
        });
        endLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPickerMode(1);
            }
        });

        // Both delete links open the same confirmation; the pre-draw check below leaves only one
        // of them visible.
        deleteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        deleteScrollText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        // Only the plain edit (type 0) shows the tip, and only when AppSettings.shouldShowEditTip
        // allows it.
        if (editType == 0 && AppSettings.shouldShowEditTip(this)) {
            showEditTip();
        }

        // Tracks a drag's horizontal distance so the strip can snap to a whole cell once it stops.
        startDateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set when a finger drag begins and cleared at the snap. accumulated sums dx only
            // while this is true.
            private boolean dragging = false;
            private float accumulated;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (dragging) {
                            // snap to a whole day after a drag
                            int diff = (int) (accumulated % dayWidth);
                            dragging = false;
                            accumulated = 0;
                            if (diff != 0) {
                                // Rounds away from zero to the next whole cell. With dayWidth 120,
                                // a drag of 250 leaves 10 and scrolls 110 more; a drag of -250
                                // leaves -10 and scrolls -110. That extra scroll ends in a later
                                // idle state with dragging false, which commits the day in the
                                // branch below.
                                int distance = diff > 0 ? (dayWidth - diff) : (-diff - dayWidth);
                                startDateList.smoothScrollBy(distance, 0);
                            } else {
                                // With no remainder, the center cell's tag gives the day offset
                                // from startListBase. With 9 columns that cell is child 4.
                                int firstVisibleDay = (Integer) recyclerView.getChildAt((dayColumns - 1) / 2).getTag();
                                selectedStart = AppSettings.DateUtils.addDays(startListBase, firstVisibleDay);
                                selectPickerMode(0);
                                refreshPeriodDisplay(selectedStart);
                                // Rebuilding re-bases the strip and recenters it on the committed
                                // day.
                                initDateLists();
                            }
                        } else {
                            // An idle state that follows a scroll with no drag, such as a snap or
                            // a tap-driven scroll, commits the centered day the same way.
                            int firstVisibleDay = (Integer) recyclerView.getChildAt((dayColumns - 1) / 2).getTag();
                            selectedStart = AppSettings.DateUtils.addDays(startListBase, firstVisibleDay);
                            selectPickerMode(0);
                            refreshPeriodDisplay(selectedStart);
                            initDateLists();
                        }
                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        dragging = true;
                        break;

                    // Settling needs no handling; the idle state that follows does the commit.
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll step updates the selection and the labels live from the center cell,
                // before the idle state commits it. The selectPickerMode call also recomputes the
                // strip bounds.
                int firstVisibleDay = (Integer) recyclerView.getChildAt((dayColumns - 1) / 2).getTag();
                selectedStart = AppSettings.DateUtils.addDays(startListBase, firstVisibleDay);
                selectPickerMode(0);
                refreshPeriodDisplay(selectedStart);
                if (dragging) {
                    accumulated += dx;
                }
            }
        });
        // Mirror of the start strip listener. It writes selectedEnd from endListBase and uses
        // picker mode 1.
        endDateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean dragging = false;
            private float accumulated;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (dragging) {
                            // snap to a whole day after a drag
                            int diff = (int) (accumulated % dayWidth);
                            dragging = false;
                            accumulated = 0;
                            if (diff != 0) {
                                // The same away-from-zero snap as the start strip, using the end
                                // strip's accumulated distance.
                                int distance = diff > 0 ? (dayWidth - diff) : (-diff - dayWidth);
                                endDateList.smoothScrollBy(distance, 0);
                            } else {
                                int firstVisibleDay = (Integer) recyclerView.getChildAt((dayColumns - 1) / 2).getTag();
                                selectedEnd = AppSettings.DateUtils.addDays(endListBase, firstVisibleDay);
                                selectPickerMode(1);
                                refreshPeriodDisplay(selectedEnd);
                                initDateLists();
                            }
                        } else {
                            // An idle state that follows a scroll with no drag commits the
                            // centered end day and rebuilds both strips.
                            int firstVisibleDay = (Integer) recyclerView.getChildAt((dayColumns - 1) / 2).getTag();
                            selectedEnd = AppSettings.DateUtils.addDays(endListBase, firstVisibleDay);
                            selectPickerMode(1);
                            refreshPeriodDisplay(selectedEnd);
                            initDateLists();
                        }
                        break;

                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        dragging = true;
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisibleDay = (Integer) recyclerView.getChildAt((dayColumns - 1) / 2).getTag();
                selectedEnd = AppSettings.DateUtils.addDays(endListBase, firstVisibleDay);
                selectPickerMode(1);
                refreshPeriodDisplay(selectedEnd);
                if (dragging) {
                    accumulated += dx;
                }
            }
        });

        // Runs once before the first draw. A card taller than 70% of the screen height (for
        // example, over 1344px on a 1920px screen) hides deleteText and shows deleteScrollText
        // instead.
        cardView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                double cardHeight = cardView.getHeight();
                double screenHeight = getResources().getDisplayMetrics().heightPixels;
                if (cardHeight > screenHeight * 0.7) {
                    deleteText.setVisibility(View.GONE);
                    deleteScrollText.setVisibility(View.VISIBLE);
                } else {
                    deleteText.setVisibility(View.VISIBLE);
                    deleteScrollText.setVisibility(View.GONE);
                }
                cardView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    /**
     * Replaces both adapters with new ones built from the current bounds and selection, so every
     * call rebuilds the strips from scratch.
     */
    private void initDateLists() {
        // The base sits (dayColumns - 1) / 2 days before the first allowed day, so that day can
        // still reach the center cell. With 9 columns that is 4 days.
        startListBase = AppSettings.DateUtils.addDays(previousEnd, -(dayColumns - 1) / 2);
        int startDateOffset = AppSettings.DateUtils.daysBetween(startListBase, selectedStart);
        // The cell count covers previousEnd through maxDate, plus dayColumns extra cells for the
        // margins on both sides.
        int startDateCount = AppSettings.DateUtils.daysBetween(previousEnd, maxDate) + dayColumns;
        startAdapter = new DateListAdapter(this, startListBase, startDateOffset, dayWidth, selectedStart, selectedEnd, previousEnd, maxDate, startDateCount);
        startDateList.setAdapter(startAdapter);
        // Scrolling to the offset minus the half-width makes the selected day the center cell. For
        // example, offset 13 with 9 columns shows positions 9 to 17 with 13 in the middle.
        startDateList.scrollToPosition(startDateOffset - (dayColumns - 1) / 2);
        startAdapter.setOnDateClickListener(new DateListAdapter.OnDateClickListener() {
            @Override
            public void onDateClick(int pos) {
                // Scrolls by the day gap between the tapped cell and the center cell, times
                // dayWidth, which brings the tapped day to the center. The scroll listener then
                // selects it.
                int firstVisibleDay = (Integer) startDateList.getChildAt((dayColumns - 1) / 2).getTag();
                startDateList.smoothScrollBy((pos - firstVisibleDay) * dayWidth, 0);
            }
        });

        // The end strip uses the same layout over endListMin through endListMax.
        endListBase = AppSettings.DateUtils.addDays(endListMin, -(dayColumns - 1) / 2);
        int endDateOffset = AppSettings.DateUtils.daysBetween(endListBase, selectedEnd);
        int endDateCount = AppSettings.DateUtils.daysBetween(endListMin, endListMax) + dayColumns;
        endAdapter = new DateListAdapter(this, endListBase, endDateOffset, dayWidth, selectedStart, selectedEnd, endListMin, endListMax, endDateCount);
        endDateList.setAdapter(endAdapter);
        endDateList.scrollToPosition(endDateOffset - (dayColumns - 1) / 2);
        endAdapter.setOnDateClickListener(new DateListAdapter.OnDateClickListener() {
            @Override
            public void onDateClick(int pos) {
                int firstVisibleDay = (Integer) endDateList.getChildAt((dayColumns - 1) / 2).getTag();
                endDateList.smoothScrollBy((pos - firstVisibleDay) * dayWidth, 0);
            }
        });
    }

    /**
     * Recomputes the strip bounds from the current entries, then shows the strip for mode (0
     * start, 1 end) and flips the arrow drawables. It runs on every scroll step as well as on
     * taps.
     */
    private void selectPickerMode(int mode) {
        pickerMode = mode;
        previousEnd = 0;
        switch (editType) {
            case 0:
            case 1:
                if (AppSettings.periods.size() > 1) {
                    // The bound is three days past the end of the second entry. For example, start
                    // day 20 with length 4 gives day 27.
                    previousEnd = AppSettings.DateUtils.addDays(AppSettings.periods.get(1).getMenses_start(), Math.abs(AppSettings.periods.get(1).getSafeMensesLength(true)) + 2 + 1);
                }
                break;
            case 2:
                if (AppSettings.periods.size() > 0) {
                    PeriodCompat period = AppSettings.periods.get(0);
                    // If the entry end day is at or beyond the latest entry's start plus its
                    // period length, the edit counts as a newer cycle and the latest entry sets
                    // the bound. Otherwise the second entry does.
                    if (entryEndTime >= AppSettings.DateUtils.addDays(period.getMenses_start(), period.getPeriod_length())) {
                        previousEnd = AppSettings.DateUtils.addDays(AppSettings.periods.get(0).getMenses_start(), Math.abs(AppSettings.periods.get(0).getSafeMensesLength(true)) + 2 + 1);
                    } else if (AppSettings.periods.size() > 1) {
                        previousEnd = AppSettings.DateUtils.addDays(AppSettings.periods.get(1).getMenses_start(), Math.abs(AppSettings.periods.get(1).getSafeMensesLength(true)) + 2 + 1);
                    }
                }
                break;
        }

        // The start strip may reach tomorrow.
        maxDate = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), 1);
        if (AppSettings.periods != null && AppSettings.periods.size() > 0) {
            endListMin = selectedStart;
            endListMax = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), 7);
        }
        // The end strip spans 180 days counting both ends, from 179 days before endListMax up to
        // endListMax.
        endListMin = AppSettings.DateUtils.addDays(endListMax, -179);
        switch (mode) {
            case 0:
                // Mode 0 opens the start strip, hides the end strip, and points the start label's
                // arrow up.
                startDateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.period_edit_arrow_up, 0);
                startListLayout.setVisibility(View.VISIBLE);
                startDateArrow.setVisibility(View.VISIBLE);
                endDateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.period_edit_arrow_down, 0);
                endListLayout.setVisibility(View.GONE);
                endDateArrow.setVisibility(View.GONE);
                break;

            case 1:
                // Mode 1 does the reverse and points the end label's arrow up.
                startDateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.period_edit_arrow_down, 0);
                startListLayout.setVisibility(View.GONE);
                startDateArrow.setVisibility(View.GONE);
                endDateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.period_edit_arrow_up, 0);
                endListLayout.setVisibility(View.VISIBLE);
                endDateArrow.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Writes the scrolled-to day into the field for the open strip, updates the labels, and redoes
     * the day count and the info icon.
     */
    private void refreshPeriodDisplay(long time) {
        int length;
        switch (pickerMode) {
            case 0:
                startDateText.setText(AppSettings.DateUtils.formatDate(this, time, locale));
                selectedStart = time;
                long oldStart = currentPeriod.getMenses_start();
                // Takes the distance between the entry's original start and the new start in
                // either direction.
                int startDiff = 0;
                if (oldStart > time) {
                    startDiff = AppSettings.DateUtils.daysBetween(time, oldStart);
                } else {
                    startDiff = AppSettings.DateUtils.daysBetween(oldStart, time);
                }
                // Four or more days away resets the end to the new start plus
                // DateUtils.getPeriodLength. For example, moving from day 10 to day 15 is 5 days,
                // so the end resets.
                if (startDiff >= 4) {
                    selectedEnd = AppSettings.DateUtils.addDays(selectedStart, AppSettings.DateUtils.getPeriodLength(this));
                    endDateText.setText(AppSettings.DateUtils.formatDate(this, selectedEnd, locale));
                }
                // A start past the end also resets the end the same way, so a start move does not
                // leave the start after the end.
                if (selectedStart > selectedEnd) {
                    selectedEnd = AppSettings.DateUtils.addDays(selectedStart, AppSettings.DateUtils.getPeriodLength(this));
                    endDateText.setText(AppSettings.DateUtils.formatDate(this, selectedEnd, locale));
                }
                break;

            case 1:
                endDateText.setText(AppSettings.DateUtils.formatDate(this, time, locale));
                // An end move only sets selectedEnd and its label.
                selectedEnd = time;
                break;
        }

        length = AppSettings.DateUtils.daysBetween(selectedStart, selectedEnd);
        mensesDateText.setText(LanguageUtils.formatDayCount(this, length + 1));
        // Each call installs a fresh click listener bound to the current length, replacing the
        // earlier one. The icon appears at nine days apart, shown as ten.
        if (length >= 9) {
            mensesLengthInfo.setVisibility(View.VISIBLE);
            messageHandler.sendEmptyMessageDelayed(1, 200);
            mensesLengthInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMensesTip(length + 1);
                }
            });
        } else {
            mensesLengthInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the done item is tapped. An entry whose start moved by fewer than four days is
     * shifted in place here; everything else goes through saveData.
     */
    private void saveAndExit() {
        // && binds tighter than ||, so saveData runs for a type-2 end beyond the latest cycle,
        // when AppSettings.isPeriodLocked is true, or when there are no entries.
        if (editType == 2 && entryEndTime >= AppSettings.DateUtils.addDays(AppSettings.periods.get(0).getMenses_start(), AppSettings.periods.get(0).getPeriod_length()) || AppSettings.isPeriodLocked(this) || AppSettings.periods == null || AppSettings.periods.size() <= 0) {
            saveData();
        } else {
            // The entry DateUtils.findPeriod matches for the new start is the one considered for
            // the shift. Its old bounds are kept for the track log.
            PeriodCompat period = AppSettings.DateUtils.findPeriod(this, selectedStart);
            long oldStart = period.getMenses_start();
            long oldEnd = AppSettings.DateUtils.addDays(oldStart, Math.abs(period.getSafeMensesLength(true)));
            // The length is set before removal, so the reinserted entry carries the new span.
            period.setMenses_length(AppSettings.DateUtils.daysBetween(selectedStart, selectedEnd));
            int startDiff = Integer.MAX_VALUE;
            if (period != null) {
                startDiff = AppSettings.DateUtils.daysBetween(period.getMenses_start(), selectedStart);
            }
            // A shift of fewer than four days either way counts as adjusting the same entry. For
            // example, day 10 to day 8 gives -2.
            if (Math.abs(startDiff) < 4) {
                // periodWriteSource labels the write that follows.
                SessionState.getInstance().periodWriteSource = "EditPeriod";
                // The entry is removed, moved by startDiff and reinserted. A failed insert puts it
                // back at oldStart.
                boolean removed = AppSettings.DateUtils.removePeriod(this, AppSettings.backupRepository, period);
                boolean inserted = false;
                if (removed) {
                    period.setMenses_start(AppSettings.DateUtils.addDays(period.getMenses_start(), startDiff));
                    int length = period.getSafeMensesLength(true);
                    inserted = AppSettings.DateUtils.insertPeriod(this, AppSettings.backupRepository, period);
                    if (!inserted) {
                        // Put the period back where it was.
                        period.setMenses_start(oldStart);
                        AppSettings.DateUtils.insertPeriod(this, AppSettings.backupRepository, period);
                    }
                    // The end date and the replacement log entry are written only after a
                    // successful insert with a non-negative length.
                    if (inserted && length >= 0) {
                        long endDate = AppSettings.DateUtils.addDays(period.getMenses_start(), length);
                        AppSettings.DateUtils.saveDate(this, AppSettings.backupRepository, endDate);
                        TrackLog.getInstance().replacePeriod(this, oldStart, oldEnd, period.getMenses_start(), endDate);
                    }
                }

                // This branch closes with RESULT_OK whether or not the writes succeeded.
                setResult(RESULT_OK);
                finish();
            } else {
                saveData();
            }
        }
        // Marks an edit as in progress through AppSettings after either path. On the saveData path
        // this runs before any dialog callback.
        AppSettings.setEditInProgress(this, true);
    }

    /**
     * Decides how the new start relates to existing entries. It finds the newest entry that starts
     * before selectedStart, then checks for overlap, a two-day tail after it, and nearness to a
     * list neighbour. A case that needs a choice shows a dialog whose callback writes the change
     * and finishes. If no case applies, the latest entry is updated or a new one is added
     * directly.
     */
    private void saveData() {
        PeriodCompat targetPeriod = null;
        PeriodCompat previousPeriod = null;
        boolean handled = false;
        // Scans from index 0. The first entry whose start day is earlier than selectedStart
        // becomes the target.
        for (int i = 0; i < AppSettings.periods.size(); i++) {
            PeriodCompat period = AppSettings.periods.get(i);
            if (AppSettings.DateUtils.startOfDay(period.getMenses_start()) < selectedStart) {
                targetPeriod = period;
                PeriodCompat latestPeriod = AppSettings.periods.get(0);
                // A start at or beyond the latest entry's start plus its period length belongs to
                // a new cycle, so no target is used.
                if (selectedStart >= AppSettings.DateUtils.addDays(latestPeriod.getMenses_start(), latestPeriod.getPeriod_length())) {
                    targetPeriod = null;
                }
                // previousPeriod is the list neighbour at index i - 1; at i = 0 there is none.
                if (i != 0) {
                    previousPeriod = AppSettings.periods.get(i - 1);
                }
                break;
            }
        }

        if (targetPeriod != null) {
            // For example, a target starting on day 1 with length 4 ends on day 5.
            long endDate = AppSettings.DateUtils.addDays(targetPeriod.getMenses_start(), Math.abs(targetPeriod.getSafeMensesLength(true)));
            // A start on or before that end overlaps the target. In the example, day 4 shows the
            // overlap dialog and nothing is written.
            if (selectedStart <= endDate) {
                handled = true;
                new PeriodExistDialog().showPeriodExistError(this, AppConfig.getInstance().defaultPeriodLength, targetPeriod.getMenses_start(), Math.abs(targetPeriod.getSafeMensesLength(true)), selectedStart);
            } else {
                // A start up to two days after the end, such as day 6 or 7, only saves that day
                // through DateUtils.saveDate and closes.
                if (selectedStart <= AppSettings.DateUtils.addDays(endDate, 2)) {
                    AppSettings.DateUtils.saveDate(this, AppSettings.backupRepository, selectedStart);
                    setResult(RESULT_OK);
                    finish();
                    handled = true;
                } else if (PeriodHelper.getInstance().isInPeriodWindow(targetPeriod.getMenses_start(), selectedStart, Math.abs(targetPeriod.getSafeMensesLength(true)))) {
                    int mensesLength = AppSettings.DateUtils.daysBetween(targetPeriod.getMenses_start(), selectedStart);
                    handled = true;
                    new TwoPeriodDialog().showTwoPeriodDialog(this, AppConfig.getInstance().defaultPeriodLength, targetPeriod.getMenses_start(), Math.abs(targetPeriod.getSafeMensesLength(true)), mensesLength, new TwoPeriodDialog.ContinueCallback() {
                        @Override
                        public void onContinue() {
                            // The callback reads the latest entry again at tap time instead of
                            // using the outer targetPeriod.
                            PeriodCompat targetPeriod = AppSettings.periods.get(0);
                            // A type-2 edit beyond the latest cycle adds a new entry at
                            // selectedStart, then saves selectedEnd and logs the addition only if
                            // the insert succeeded.
                            if (editType == 2 && entryEndTime >= AppSettings.DateUtils.addDays(targetPeriod.getMenses_start(), targetPeriod.getPeriod_length())) {
                                PeriodCompat period = new PeriodCompat();
                                period.setMenses_start(selectedStart);
                                // periodWriteSource is set before each insertPeriod call in this
                                // class.
                                SessionState.getInstance().periodWriteSource = "EditPeriod";
                                boolean inserted = AppSettings.DateUtils.insertPeriod(PeriodEditActivity.this, AppSettings.backupRepository, period);
                                AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "输入开始", "", null);
                                if (inserted) {
                                    AppSettings.DateUtils.saveDate(PeriodEditActivity.this, AppSettings.backupRepository, selectedEnd);
                                    TrackLog.getInstance().addPeriod(PeriodEditActivity.this, selectedStart, selectedEnd);
                                    AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "输入结束", "", null);
                                }
                                setResult(RESULT_OK);
                                finish();

                            } else {
                                // Otherwise the latest entry moves to selectedStart, returns to
                                // oldStart if the insert fails, and its end and log are updated
                                // only after a successful insert.
                                long oldStart = targetPeriod.getMenses_start();
                                long oldEnd = AppSettings.DateUtils.addDays(targetPeriod.getMenses_start(), Math.abs(targetPeriod.getSafeMensesLength(true)));
                                boolean removed = AppSettings.DateUtils.removePeriod(PeriodEditActivity.this, AppSettings.backupRepository, targetPeriod);
                                if (removed) {
                                    targetPeriod.setMenses_start(selectedStart);
                                    SessionState.getInstance().periodWriteSource = "EditPeriod";
                                    boolean inserted = AppSettings.DateUtils.insertPeriod(PeriodEditActivity.this, AppSettings.backupRepository, targetPeriod);
                                    if (!inserted) {
                                        // Put the period back where it was.
                                        targetPeriod.setMenses_start(oldStart);
                                        AppSettings.DateUtils.insertPeriod(PeriodEditActivity.this, AppSettings.backupRepository, targetPeriod);
                                    }
                                    AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "修改开始", "", null);
                                    if (inserted) {
                                        AppSettings.DateUtils.saveDate(PeriodEditActivity.this, AppSettings.backupRepository, selectedEnd);
                                        AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "修改结束", "", null);
                                        TrackLog.getInstance().updatePeriod(PeriodEditActivity.this, oldStart, oldEnd, selectedStart, selectedEnd);
                                    }
                                }
                                // The activity closes after the dialog choice, whatever the write
                                // results.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }, selectedStart);
                }
            }
        }

        // This check runs only when the block above showed nothing. It compares the new start with
        // the entry that follows the target in the list.
        if (!handled && previousPeriod != null && PeriodHelper.getInstance().isInPeriodWindow(selectedStart, previousPeriod.getMenses_start(), AppSettings.DateUtils.getPeriodLength(this))) {
            // Day gap from the new start to the neighbour's start, shown in the dialog with the
            // length from DateUtils.getPeriodLength.
            int mensesLength = AppSettings.DateUtils.daysBetween(selectedStart, previousPeriod.getMenses_start());
            handled = true;
            new TwoPeriodDialog().showTwoPeriodDialog(this, AppConfig.getInstance().defaultPeriodLength, selectedStart, AppSettings.DateUtils.getPeriodLength(this), mensesLength, new TwoPeriodDialog.ContinueCallback() {
                @Override
                public void onContinue() {
                    // Uses the same two write paths as the first dialog callback, again reading
                    // the latest entry at tap time.
                    PeriodCompat targetPeriod = AppSettings.periods.get(0);
                    if (editType == 2 && entryEndTime >= AppSettings.DateUtils.addDays(targetPeriod.getMenses_start(), targetPeriod.getPeriod_length())) {
                        PeriodCompat period = new PeriodCompat();
                        period.setMenses_start(selectedStart);
                        SessionState.getInstance().periodWriteSource = "EditPeriod";
                        boolean inserted = AppSettings.DateUtils.insertPeriod(PeriodEditActivity.this, AppSettings.backupRepository, period);
                        AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "输入开始", "", null);
                        if (inserted) {
                            AppSettings.DateUtils.saveDate(PeriodEditActivity.this, AppSettings.backupRepository, selectedEnd);
                            TrackLog.getInstance().addPeriod(PeriodEditActivity.this, selectedStart, selectedEnd);
                            AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "输入结束", "", null);
                        }
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        long oldStart = targetPeriod.getMenses_start();
                        long oldEnd = AppSettings.DateUtils.addDays(targetPeriod.getMenses_start(), Math.abs(targetPeriod.getSafeMensesLength(true)));
                        boolean removed = AppSettings.DateUtils.removePeriod(PeriodEditActivity.this, AppSettings.backupRepository, targetPeriod);
                        if (removed) {
                            targetPeriod.setMenses_start(selectedStart);
                            SessionState.getInstance().periodWriteSource = "EditPeriod";
                            boolean inserted = AppSettings.DateUtils.insertPeriod(PeriodEditActivity.this, AppSettings.backupRepository, targetPeriod);
                            if (!inserted) {
                                // Put the period back where it was.
                                targetPeriod.setMenses_start(oldStart);
                                AppSettings.DateUtils.insertPeriod(PeriodEditActivity.this, AppSettings.backupRepository, targetPeriod);
                            }
                            AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "修改开始", "", null);
                            if (inserted) {
                                AppSettings.DateUtils.saveDate(PeriodEditActivity.this, AppSettings.backupRepository, selectedEnd);
                                TrackLog.getInstance().updatePeriod(PeriodEditActivity.this, oldStart, oldEnd, selectedStart, selectedEnd);
                                AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "修改结束", "", null);
                            }
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }, selectedStart);
        }

        // No dialog was shown and nothing has finished yet, so the write happens here directly.
        if (!handled) {
            PeriodCompat latestPeriod = AppSettings.periods.get(0);
            // The same start day as the latest entry: only the end day is saved.
            if (AppSettings.DateUtils.daysBetween(latestPeriod.getMenses_start(), selectedStart) == 0) {
                AppSettings.DateUtils.saveDate(this, AppSettings.backupRepository, selectedEnd);
            } else if (editType == 2 && entryEndTime >= AppSettings.DateUtils.addDays(latestPeriod.getMenses_start(), latestPeriod.getPeriod_length())) {
                PeriodCompat period = new PeriodCompat();
                period.setMenses_start(selectedStart);
                SessionState.getInstance().periodWriteSource = "EditPeriod";
                boolean inserted = AppSettings.DateUtils.insertPeriod(PeriodEditActivity.this, AppSettings.backupRepository, period);
                AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "输入开始", "", null);
                if (inserted) {
                    AppSettings.DateUtils.saveDate(this, AppSettings.backupRepository, selectedEnd);
                    AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "输入结束", "", null);
                    TrackLog.getInstance().addPeriod(this, selectedStart, selectedEnd);
                }
            } else {
                // Otherwise the latest entry is removed and reinserted at selectedStart, falling
                // back to oldStart when the insert fails.
                long oldStart = latestPeriod.getMenses_start();
                long oldEnd = AppSettings.DateUtils.addDays(latestPeriod.getMenses_start(), Math.abs(latestPeriod.getSafeMensesLength(true)));
                boolean removed = AppSettings.DateUtils.removePeriod(this, AppSettings.backupRepository, latestPeriod);
                AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "修改开始", "", null);
                if (removed) {
                    latestPeriod.setMenses_start(selectedStart);
                    SessionState.getInstance().periodWriteSource = "EditPeriod";
                    boolean inserted = AppSettings.DateUtils.insertPeriod(this, AppSettings.backupRepository, latestPeriod);
                    if (!inserted) {
                        // Put the period back where it was.
                        latestPeriod.setMenses_start(oldStart);
                        AppSettings.DateUtils.insertPeriod(this, AppSettings.backupRepository, latestPeriod);
                    }
                    if (inserted) {
                        AppSettings.DateUtils.saveDate(this, AppSettings.backupRepository, selectedEnd);
                        AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, editingStart ? "EditPeriod" : "PeriodEnd", "修改结束", "", null);
                        TrackLog.getInstance().updatePeriod(this, oldStart, oldEnd, selectedStart, selectedEnd);
                    }
                }
            }
            // This path always closes with RESULT_OK once its writes are attempted.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Created with the activity on the main thread, so its messages run there. Message 1, posted
     * 200ms after the info icon appears, shrinks the length tip to 20sp if it wraps.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    if (mensesLengthTip.getLineCount() > 1) {
                        mensesLengthTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    }
                    break;
            }
        }
    };

    /**
     * Shows the long-span explanation with the shown day count. A BadTokenException, thrown when
     * the window can no longer host a dialog, is caught and printed.
     */
    private void showMensesTip(int mensesLength) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.period_edit_menses_tip, mensesLength));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms, then removes the latest entry at index 0. The activity finishes before logging,
     * and the track log entry and analytics event are sent only when the removal succeeded.
     */
    private void showDeleteDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.delete_period_tip));
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With no entries the tap does nothing and the activity stays open.
                    if (AppSettings.periods == null || AppSettings.periods.size() <= 0) {
                        return;
                    }
                    long startTime = AppSettings.periods.get(0).getMenses_start();
                    boolean removed = AppSettings.DateUtils.removePeriod(PeriodEditActivity.this, AppSettings.backupRepository, AppSettings.periods.get(0));
                    setResult(RESULT_OK);
                    finish();
                    if (removed) {
                        TrackLog.getInstance().deletePeriodStart(PeriodEditActivity.this, startTime);
                        AnalyticsTracker.getInstance().sendEvent(PeriodEditActivity.this, pageName, "删除经期", "", null);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tip shown for plain edits. Tapping OK stores false through AppSettings.setEditTipShown.
     */
    private void showEditTip() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage(getString(R.string.edit_period_tip1));
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.setEditTipShown(PeriodEditActivity.this, false);
                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_period_update;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme value 1 inflates a different done menu resource.
        int theme = ThemeManager.getInstance().getTheme(this);
        if (theme == 1) {
            getMenuInflater().inflate(R.menu.classic_new_done, menu);
        } else {
            getMenuInflater().inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done saves through saveAndExit; the home arrow closes without saving.
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_done:
                saveAndExit();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setPageName() {
        // pageName labels the delete analytics event sent from showDeleteDialog.
        pageName = "经期更新界面";
    }
}
