/*
 * Builds the main-page list: each adapter position maps through cardTypes to a card type from 0 to
 * 11, and each bind builds that card's view again from the shared CalendarStatus.
 * onCreateViewHolder always inflates the same shell layout, and onBindViewHolder clears its inner
 * container before adding the card built for that position. Every card builder catches its own
 * exceptions, reports them to AnalyticsTracker and returns null, so a failed card shows as an
 * empty shell and the rest of the list is unaffected. Taps on cards open other activities, either
 * for a result with a fixed request code or by starting them and finishing the host activity.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.activity.EntryActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PetHelper;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model_compat.CalendarStatus;
import com.dralavia.periodcalendar.period.PeriodEditActivity;
import com.dralavia.periodcalendar.period.PeriodStartActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.BackupActivity;
import com.dralavia.periodcalendar.setting.CyclePredictionActivity;
import com.dralavia.periodcalendar.setting.PregnancyOptionsActivity;
import com.dralavia.periodcalendar.setting.SetPinActivity;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.subnote.NoteSymptomActivity;
import com.dralavia.periodcalendar.subnote.NoteWeightActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.UnitConverter;
import com.dralavia.periodcalendar.view.PeriodStatusView;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Host activity used for inflating views, reading strings and the locale, and starting every
     * activity that a card opens.
     */
    private BaseActivity activity;
    /**
     * Keys are expected to be the adapter positions 0 to size-1, with the card type as the value,
     * because both getItemCount and getItemViewType read it that way.
     */
    private Map<Integer, Integer> cardTypes;
    /**
     * Single status snapshot read by every card builder and by the click handlers when they run,
     * so replacing its contents changes what later binds and taps see.
     */
    private CalendarStatus cycleInfo;
    /**
     * Pixel size of the display, read once in the constructor; the top card derives its margins
     * and maximum widths as fractions of the width, and the status card uses the height as a touch
     * slop no gesture can exceed.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set only by createTopCard while it builds, and read later in the same call to choose between
     * the centred and the split layout.
     */
    private boolean noLastPeriod;
    /**
     * Gesture state for the period status card's touch listener. These fields live on the adapter,
     * so every bound status card shares one set of values, and ACTION_DOWN resets them at the
     * start of each gesture.
     */
    int touchStartX = 0;
    int touchStartY = 0;
    boolean isDragging = false;
    long touchStartTime = 0;
    /**
     * May be null; the touch-slop changes are skipped when it is.
     */
    private RecyclerView recyclerView;

    /**
     * The display size is captured here only, so later changes to the window size do not reach the
     * layout fractions.
     */
    public MainAdapter(BaseActivity activity, Map<Integer, Integer> cardTypes, CalendarStatus cycleInfo, RecyclerView recyclerView) {
        this.activity = activity;
        this.cardTypes = cardTypes;
        this.cycleInfo = cycleInfo;
        this.recyclerView = recyclerView;

        DisplayMetrics displayMetrics = activity.getResources()
                .getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Only swaps the map; the caller must notify the adapter itself, or RecyclerView keeps using
     * the old item count and view types.
     */
    public void setCardTypes(Map<Integer, Integer> cardTypes) {
        this.cardTypes = cardTypes;
    }

    @Override
    public int getItemCount() {
        // One card per map entry. A map whose keys skip a position still reports the full size,
        // and getItemViewType then fails for the missing position.
        return cardTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Auto-unboxing of the map value means a position with no entry throws a
        // NullPointerException instead of returning a default type.
        return cardTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored here: all cards share one shell and get their real content at
        // bind time. With a null parent, the root layout parameters from the XML are not applied.
        View v = LayoutInflater.from(activity).inflate(R.layout.base_cardview, null);
        return new CardHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates CardHolder instances.
        LinearLayout cardParent = ((CardHolder) holder).getParentLayout();

        if (cardParent != null) {
            // Holders are recycled across positions and types, so the previous card's content must
            // be removed first, or the new card would be stacked under the old one.
            cardParent.removeAllViews();
            View cardView = null;
            // A type outside 0 to 11, or a builder that returns null, leaves the container empty.
            // This still takes up a row but shows nothing.
            switch (getItemViewType(position)) {
                case 0:
                    cardView = createTopCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 1:
                    cardView = createShadowCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 2:
                    cardView = createPeriodStatusCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 3:
                    cardView = createWeightCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 4:
                    cardView = createPregnancyCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 5:
                    cardView = createNoteCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 6:
                    cardView = createMoodCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 7:
                    cardView = createSymptomCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 8:
                    cardView = createIntercourseCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 9:
                    cardView = createPinCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 10:
                    cardView = createBackupCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
                case 11:
                    cardView = createBottomCard();
                    if (cardView != null) {
                        cardParent.addView(cardView);
                    }
                    break;
            }
        }

    }

    private View createTopCard() {
        try {
            // The flag survives from the previous bind, so it is cleared before the status checks
            // decide whether it applies this time.
            noLastPeriod = false;
            View v = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_top, null);
            RelativeLayout leftLayout = (RelativeLayout) v.findViewById(R.id.left_layout);
            LinearLayout typeLayout = (LinearLayout) v.findViewById(R.id.type_layout);
            LinearLayout periodInfoLayout = (LinearLayout) v.findViewById(R.id.period_info_layout);
            LinearLayout preganacyLayout = (LinearLayout) v.findViewById(R.id.preganacy_layout);
            TextView typeText = (TextView) v.findViewById(R.id.type_text);
            TextView tapText = (TextView) v.findViewById(R.id.tap_text);
            ImageView petImg = (ImageView) v.findViewById(R.id.pet_img);
            // Status types 4, 5 and 6 swap the period block for the pregnancy block.
            // fillPregnancyCard only fills the day count for 4 and 5, so type 6 shows just the
            // week-and-day line.
            if (cycleInfo.statusType == 4
                    || cycleInfo.statusType == 5
                    || cycleInfo.statusType == 6) {
                periodInfoLayout.setVisibility(View.GONE);
                preganacyLayout.setVisibility(View.VISIBLE);
                fillPregnancyCard(cycleInfo.statusType, preganacyLayout);
            } else {
                periodInfoLayout.setVisibility(View.VISIBLE);
                preganacyLayout.setVisibility(View.GONE);
                TextView tipText = (TextView) v.findViewById(R.id.days_tip_top);
                TextView days = (TextView) v.findViewById(R.id.days_value);
                // A value above 99 has three digits, so the large number drops from 77 sp to 50 sp
                // to fit. For example, a detail of 120 is drawn at 50 sp and a detail of 28 at 77
                // sp.
                if (cycleInfo.detail > 99) {
                    days.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
                } else {
                    days.setTextSize(TypedValue.COMPLEX_UNIT_SP, 77);
                }

                TextView unit = (TextView) v.findViewById(R.id.days_unit);
                TextView tipText2 = (TextView) v.findViewById(R.id.days_tip_bottom);
                TextView periodIsComing = (TextView) v.findViewById(R.id.period_is_coming);
                periodIsComing.setVisibility(View.GONE);
                TextView periodNextDate = (TextView) v.findViewById(R.id.period_date);
                TextView periodNextText = (TextView) v.findViewById(R.id.period_text);
                TextView ovulationNextDate = (TextView) v.findViewById(R.id.fertile_date);
                ImageView ovulationNext = (ImageView) v.findViewById(R.id.fertile_img);
                RelativeLayout IcovulationLayout = (RelativeLayout) v.findViewById(R.id.fertile_layout);
                TextView ovulationNextText = (TextView) v.findViewById(R.id.fertile_text);

                LinearLayout medLayout = (LinearLayout) v.findViewById(R.id.med_layout);
                ImageView medImg = (ImageView) v.findViewById(R.id.med_img);
                TextView medText = (TextView) v.findViewById(R.id.med_text);

                // Status 0 hides the left block and shows the prompt to enter a last period. The
                // statusIcon switch further down runs afterwards and overwrites typeText for icons
                // 1 to 4, so the prompt stays only when statusIcon is 0 or another unlisted value.
                if (cycleInfo.statusType == 0) {
                    leftLayout.setVisibility(View.GONE);
                    typeText.setText(activity.getString(R.string.main_enter_last_period));
                    tapText.setVisibility(View.GONE);
                    noLastPeriod = true;
                } else {
                    leftLayout.setVisibility(View.VISIBLE);
                    tapText.setVisibility(View.VISIBLE);
                    switch (cycleInfo.statusType) {
                        case 1: {
                            // Caps the "period is coming" line at 40% of the display width. On a
                            // 1080-pixel-wide screen that is 432 pixels, so longer translations
                            // wrap instead of pushing into the right block.
                            periodIsComing.setMaxWidth((int) (screenWidth * 0.4f));
                            setLateDaysTexts(tipText, days, unit, tipText2, periodIsComing);
                        }
                        break;
                        case 2:
                            setPeriodDayTexts(tipText, days, unit, tipText2);
                            break;
                        case 3:
                            setDaysLeftTexts(tipText, days, unit, tipText2);
                            break;
                        default:
                            // Any other status type blanks the number and both captions, so no
                            // text from an earlier state shows.
                            tipText.setVisibility(View.GONE);
                            tipText.setText("");
                            days.setText("");
                            tipText2.setText("");
                            break;
                    }

                    // INVISIBLE, unlike GONE, keeps the space of the next-period row, so the rows
                    // below it do not shift when there is no hint.
                    if (cycleInfo.showHint) {
                        periodNextDate.setVisibility(View.VISIBLE);
                        periodNextText.setVisibility(View.VISIBLE);
                        periodNextDate.setText(cycleInfo.hintText);
                        periodNextText.setText(activity.getString(R.string.main_next_period));
                    } else {
                        periodNextText.setVisibility(View.INVISIBLE);
                        periodNextDate.setVisibility(View.INVISIBLE);
                    }
                    // symptomType chooses the fertile row: 1 shows the date from tipText, 2 and 4
                    // show "today" with the fertile or ovulation label, and 3 shows a tappable
                    // image in place of a date. Any other value hides the row and keeps its space.
                    if (cycleInfo.symptomType == 1) {
                        ovulationNextDate.setVisibility(View.VISIBLE);
                        ovulationNextDate.setText(cycleInfo.tipText);

                        IcovulationLayout.setVisibility(View.VISIBLE);
                        ovulationNext.setVisibility(View.GONE);

                        ovulationNextText.setText(activity.getString(R.string.main_next_fertile));
                    } else if (cycleInfo.symptomType == 2) {
                        ovulationNextDate.setVisibility(View.VISIBLE);
                        ovulationNextDate.setText(R.string.today);

                        IcovulationLayout.setVisibility(View.VISIBLE);
                        ovulationNext.setVisibility(View.GONE);
                        ovulationNextText.setText(activity.getString(R.string.fertile_active));
                    } else if (cycleInfo.symptomType == 3) {
                        ovulationNextDate.setVisibility(View.GONE);
                        IcovulationLayout.setVisibility(View.VISIBLE);
                        ovulationNext.setVisibility(View.VISIBLE);
                        ovulationNextText.setText(activity.getString(R.string.main_next_fertile));

                        // Makes the image at least as wide as the next-period hint text measured
                        // with that row's paint, so the two rows line up in the same column.
                        ovulationNext
                                .setMinimumWidth((int) periodNextDate.getPaint().measureText(cycleInfo.hintText));

                        ovulationNext.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showNoFertileDialog();
                            }
                        });
                    } else if (cycleInfo.symptomType == 4) {
                        ovulationNextDate.setVisibility(View.VISIBLE);
                        ovulationNextDate.setText(R.string.today);

                        IcovulationLayout.setVisibility(View.VISIBLE);
                        ovulationNext.setVisibility(View.GONE);

                        ovulationNextText.setText(activity.getString(R.string.ovulation_day));
                    } else {
                        ovulationNextDate.setVisibility(View.INVISIBLE);
                        ovulationNext.setVisibility(View.GONE);
                        IcovulationLayout.setVisibility(View.INVISIBLE);
                    }
                    // A highlighted status replaces the fertile row with the medication row. Only
                    // levels 1 and 2 change the icon; any other level keeps the image set in the
                    // layout.
                    if (cycleInfo.highlighted) {
                        ovulationNextDate.setVisibility(View.GONE);
                        ovulationNext.setVisibility(View.GONE);
                        IcovulationLayout.setVisibility(View.GONE);
                        medLayout.setVisibility(View.VISIBLE);
                        switch (cycleInfo.level) {
                            case 1:
                                medImg.setImageResource(R.drawable.main_top_med_on);
                                break;
                            case 2:
                                medImg.setImageResource(R.drawable.main_top_med_off);
                                break;
                        }

                        medText.setText(cycleInfo.noteText);
                    } else {
                        medLayout.setVisibility(View.GONE);
                    }
                    // The listener is attached even when the medication row is GONE; it has no
                    // effect until a later bind shows the row again.
                    medLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, NotePillActivity.class);
                            // The whole cell object from the status is passed as an extra, and
                            // result code 0 marks the return from this screen.
                            intent.putExtra("cell", cycleInfo.cell);
                            activity.startActivityForResult(intent, 0);
                        }
                    });
                }
            }

            // The type caption and the pet image both lead to the same action, which is chosen by
            // cycleInfo.statusIcon when the tap happens.
            typeLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPeriodAction();
                }
            });
            petImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openPeriodAction();
                }
            });

            // The caption and the "tap" hint follow statusIcon. For 0, and for any value not
            // listed here, the texts set earlier in this method stay as they are.
            switch (cycleInfo.statusIcon) {
                case 0:
                    break;
                case 1:
                    typeText.setText(activity.getString(R.string.main_period_start));
                    tapText.setText(activity.getString(R.string.main_tap_me));
                    break;
                case 2:
                    typeText.setText(activity.getString(R.string.main_period_end));
                    tapText.setText(activity.getString(R.string.main_tap_me));
                    break;
                case 3:
                    typeText.setText(activity.getString(R.string.set_pregnancy_title));
                    tapText.setText(activity.getString(R.string.option));
                    break;
                case 4:
                    typeText.setText(activity.getString(R.string.edit_period));
                    tapText.setText(activity.getString(R.string.main_tap_me));
                    break;
            }

            // The left gutter is 6.5% of the display width, which is 70 pixels on a
            // 1080-pixel-wide screen.
            LinearLayout left_layout_margin = (LinearLayout) v
                    .findViewById(R.id.left_layout_margin);
            left_layout_margin.setLayoutParams(new RelativeLayout.LayoutParams(
                    (int) (0.065f * screenWidth), LinearLayout.LayoutParams.WRAP_CONTENT));
            // With no last period, the right block becomes 80% of the width with a 10% left
            // margin, which centres it (864 and 108 pixels at 1080 wide). Otherwise the right
            // spacer takes 45% (486 pixels), leaving room for the left block.
            if (noLastPeriod) {
                typeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                RelativeLayout rightLayout = (RelativeLayout) v.findViewById(R.id.right_layout);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rightLayout.getLayoutParams();
                params.width = (int) (0.8f * screenWidth);
                params.leftMargin = (int) (0.1f * screenWidth);
                rightLayout.setLayoutParams(params);
            } else {
                LinearLayout right_layout_margin = (LinearLayout) v
                        .findViewById(R.id.right_layout_margin);
                right_layout_margin
                        .setLayoutParams(new RelativeLayout.LayoutParams(
                                (int) (0.45f * screenWidth),
                                LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            // Pet indexes below 14 map to built-in drawables, and index 3 hides the pet while
            // keeping its space. Higher indexes load "<index>.png" from the pet directory with
            // Glide, and fall back to the first built-in pet when that file does not exist.
            int i = AppSettings.getPreferences(activity).getInt("pet_index", 0);
            if (i < 14) {
                if (i == 3) {
                    petImg.setVisibility(View.INVISIBLE);
                } else {
                    petImg.setImageResource(PetHelper.getPetImageRes(activity, i));
                }
            } else {
                String path = PetHelper.getPetDir(activity)
                        + File.separator
                        + i
                        + ".png";
                File f = new File(path);
                if (f.exists()) {
                    Glide.with(activity)
                            .load(f).into(petImg);
                } else {
                    petImg.setImageResource(R.drawable.img_pet_0);
                }
            }
            return v;
        } catch (Exception e) {
            // Any failure in building the top card is logged with code 0, and null is returned, so
            // onBindViewHolder leaves this row empty.
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 0,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createShadowCard() {
        try {
            // A plain layout with no data or listeners; only an inflation failure can reach the
            // catch below.
            return LayoutInflater.from(activity).inflate(R.layout.card_shadow, null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 1,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createPeriodStatusCard() {
        try {
            // The card is built only when at least one period is stored and the user has not
            // hidden it. Otherwise the method falls through to return null, and the row stays
            // empty without any error being logged.
            if (AppSettings.periods != null && AppSettings.periods.size() > 0 && !AppSettings.hidePeriodStatus(activity)) {
                View v = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_period_status, null);
                final TextView date = (TextView) v.findViewById(R.id.date);
                final TextView periodStatusText = (TextView) v.findViewById(R.id.period_status_text);
                final TextView pregnancyRateText = (TextView) v.findViewById(R.id.pregnancy_rate);
                final PeriodStatusView periodStatusView = (PeriodStatusView) v.findViewById(R.id.period_status_view);
                // Read once when the card is built and captured by the text listener below, so
                // changing the setting takes effect on the next bind.
                final boolean showPregnancyRate = AppSettings.isPregnancyChanceShown(activity);
                if (!showPregnancyRate) {
                    pregnancyRateText.setVisibility(View.GONE);
                }
                periodStatusView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent ev) {
                        final int action = ev.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // Adding 0.5 before the int cast rounds positive coordinates to
                                // the nearest pixel instead of truncating them.
                                touchStartX = (int) (ev.getX() + 0.5f);
                                touchStartY = (int) (ev.getY() + 0.5f);
                                isDragging = false;
                                touchStartTime = System.currentTimeMillis();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int moveX = (int) (ev.getX() + 0.5f);
                                int moveY = (int) (ev.getY() + 0.5f);
                                int duX = Math.abs(moveX - touchStartX);
                                int duY = Math.abs(moveY - touchStartY);
                                // Movement counts only once it is more than 14 pixels from the
                                // start on either axis. For example, a start at (100, 50) and a
                                // move to (120, 55) gives 20 and 5, which is a horizontal drag,
                                // while a move to (105, 70) gives 5 and 20 and leaves the list
                                // free to scroll.
                                boolean dis = (duX > 14) || (duY > 14);
                                if (dis) {
                                    // a mostly horizontal drag belongs to the status view, so keep the list from scrolling
                                    if (duX > duY) {
                                        // The screen height is larger than any finger movement on
                                        // this display, so while this gesture lasts the
                                        // RecyclerView never reaches its slop and never starts a
                                        // vertical scroll.
                                        setRecyclerTouchSlop(screenHeight);
                                        isDragging = true;
                                    }
                                }
                                // Moves are forwarded to the status view once a horizontal drag is
                                // confirmed, or after the finger has been down for more than 200
                                // ms. The ACTION_DOWN, ACTION_UP and ACTION_CANCEL events
                                // themselves are never forwarded.
                                if (isDragging || (System.currentTimeMillis() - touchStartTime > 200)) {
                                    periodStatusView.onTouchEvent(ev);
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                if (recyclerView != null) {
                                    // The value 1 is RecyclerView.TOUCH_SLOP_PAGING, so this
                                    // restores the slop from the system's paging touch slop
                                    // instead of setting it to one pixel. The dragging flag is
                                    // cleared so the next gesture starts fresh.
                                    recyclerView.setScrollingTouchSlop(1);
                                }
                                isDragging = false;
                                break;
                        }
                        // Returning true for every event keeps the whole gesture on this listener,
                        // which is what allows the MOVE events above to be forwarded by hand.
                        return true;
                    }
                });
                periodStatusView.setUpdateTextListener(new PeriodStatusView.UpdateTextListener() {
                    @Override
                    public void updateText(PeriodStatusView.DayStatus dayStatus, float width) {
                        // Both lines start at 17 sp and are measured at that size. If the date
                        // plus the status take 90% or more of the available width, the size is
                        // scaled down by width / total and then reduced by a further 1 sp. For
                        // example, a width of 600 and a total of 700 gives 17 * 600 / 700 - 1,
                        // about 13.6 sp.
                        float textSize = 17.0f;
                        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        periodStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        String dateStr = AppSettings.DateUtils.formatFullDate(activity, dayStatus.date,
                                activity.getResources().getConfiguration().locale);
                        String statusStr = "";
                        // The checks run in priority order: next cycle, then period day, then
                        // ovulation, then fertile. A day that matches none of them gets an empty
                        // status string.
                        if (dayStatus.isNextCycle) {
                            statusStr = activity.getString(R.string.main_next_period);
                        } else if (dayStatus.isPeriod) {
                            statusStr = activity.getString(R.string.period_day, dayStatus.dayNumber);
                        } else if (dayStatus.isOvulation) {
                            statusStr = activity.getString(R.string.ovulation_day);
                        } else if (dayStatus.isFertile) {
                            statusStr = activity.getString(R.string.fertile_active);
                        }

                        date.setText(dateStr);
                        periodStatusText.setText(statusStr);
                        float dateWidth = date.getPaint().measureText(dateStr);
                        float statusWidth = periodStatusText.getPaint().measureText(statusStr);
                        float w = dateWidth + statusWidth;
                        if (w >= width * 0.9f) {
                            textSize = 17.0f * width / w;
                            textSize = textSize - 1f;
                        }
                        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        periodStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                        if (showPregnancyRate) {
                            String pregnancyRateStr = "";
                            // Type -1, and any value other than 0, 1 or 2, leaves the string
                            // empty. An empty string measures as zero width, so the line stays at
                            // 17 sp and shows nothing.
                            switch (dayStatus.type) {
                                case -1:
                                    break;
                                case 0:
                                    pregnancyRateStr = activity.getString(R.string.low).toUpperCase() + " - " + activity.getString(R.string.pregnancy_chance);
                                    break;
                                case 1:
                                    pregnancyRateStr = activity.getString(R.string.medium).toUpperCase() + " - " + activity.getString(R.string.pregnancy_chance);
                                    break;
                                case 2:
                                    pregnancyRateStr = activity.getString(R.string.high).toUpperCase() + " - " + activity.getString(R.string.pregnancy_chance);
                                    break;
                            }
                            // The same fit-to-width rule as the date line is applied separately
                            // here, so this line can end up at a different size from the date.
                            textSize = 17.0f;
                            pregnancyRateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            w = pregnancyRateText.getPaint().measureText(pregnancyRateStr);
                            if (w >= width * 0.9f) {
                                textSize = 17.0f * width / w;
                                textSize = textSize - 1f;
                            }
                            pregnancyRateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            pregnancyRateText.setText(pregnancyRateStr);
                        }
                    }
                });
                return v;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 1,
                    e, "");
            e.printStackTrace();
        }

        return null;
    }

    // RecyclerView has no public setter for an arbitrary touch slop, so the private field is set directly
    private void setRecyclerTouchSlop(float value) {
        // The value is cast to int before it is stored. If the field lookup or the write fails,
        // the exception is only printed and the current slop stays in effect.
        if (recyclerView != null) {
            try {
                Field field = RecyclerView.class.getDeclaredField("mTouchSlop");
                field.setAccessible(true);
                field.set(recyclerView, (int) value);
                field.setAccessible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private View createWeightCard() {
        try {
            View v = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_weight, null);
            TextView weightText = (TextView) v.findViewById(R.id.card_weight);
            // The stored weight and the user's unit setting go through
            // UnitConverter.poundsToKilograms and are formatted to two decimals. The label is "kg"
            // when the unit is 1 and "lb" for any other value.
            double weight = cycleInfo.cell.getNote().getWeight();
            int unit = AppSettings.getWeightUnit(activity);
            String weightStr = UnitConverter.formatDecimal(2,UnitConverter.poundsToKilograms(weight,
                    unit));
            weightText.setText(weightStr + " "
                    + (unit == 1 ? activity.getString(R.string.kg) : activity.getString(R.string.lb)));

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, NoteWeightActivity.class);
                    intent.putExtra("cell", cycleInfo.cell);
                    // Request code 3 identifies the return from the weight note screen.
                    activity.startActivityForResult(intent, 3);
                }
            });
            return v;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 2,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createPregnancyCard() {
        try {
            // A static layout with no data binding and no click handling.
            return LayoutInflater.from(activity).inflate(R.layout.mainpage_card_pregnancy, null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 3,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createNoteCard() {
        try {
            View v = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_note, null);
            TextView noteText = (TextView) v.findViewById(R.id.card_note);
            String note = cycleInfo.cell.getNote().getNote();
            // Any non-empty note is shown as stored, and an empty note shows the "write something"
            // prompt instead.
            if (note.equals("")) {
                noteText.setText(activity.getString(R.string.write_sth));
            } else {
                noteText.setText(note);
            }

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EntryActivity.class);
                    // Today's year, month and day are converted back to millis through
                    // DateUtils.toMillis, which drops the time of day. Calendar months are
                    // zero-based, so the value passed on is in that range.
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(System.currentTimeMillis());
                    intent.putExtra("date",
                            AppSettings.DateUtils.toMillis(c.get(Calendar.YEAR), c
                                    .get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
                    intent.putExtra("from", 1);
                    activity.startActivity(intent);
                    // This card does not wait for a result: it opens the entry screen with "from"
                    // set to 1 and finishes the host activity.
                    activity.finish();
                }
            });

            return v;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 4,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createMoodCard() {
        try {
            // A static layout with no data binding and no click handling.
            return LayoutInflater.from(activity).inflate(R.layout.mainpage_card_mood, null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 5,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createSymptomCard() {
        try {
            View v = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_symp, null);
            LinearLayout symLayout = (LinearLayout) v.findViewById(R.id.symp_list);

            // The icon size is given in dp and multiplied by the display density below. At a
            // density of 3.0 each icon is 87 pixels square and each spacer is 16 pixels.
            int PIC_WIDTH = 29;
            int printCount = 0;

            SymptomIconProvider iconProvider = new SymptomIconProvider(activity);

            // Symptoms are stored as "#"-separated tokens, each with a numeric type id before its
            // last colon. For example, "3:1#7:2" yields icons for ids 3 and 7.
            String symptom = cycleInfo.cell.getNote().getSymptoms();
            if (symptom == null) {
                symptom = "";
            }

            StringTokenizer st = new StringTokenizer(symptom, "#");
            float density = AppSettings.getDensity(activity);
            // The counter is only incremented after hasMoreElements succeeds. With no tokens it
            // stays 0; with five tokens three icons are drawn and it ends at 4. So printCount > 0
            // means at least one symptom exists.
            while (st.hasMoreElements() && (++printCount <= 3)) {
                String sym = st.nextElement() + "";
                // A token without a colon, or with a non-numeric id, throws here. The outer catch
                // then drops the whole card, not just that icon.
                int typeID = Integer.valueOf(sym.substring(0, sym
                        .lastIndexOf(":")));

                ImageView imageView = new ImageView(activity);
                imageView.setLayoutParams(new ViewGroup.LayoutParams((int) (PIC_WIDTH * density),
                        (int) (PIC_WIDTH * density)));
                // The icon entry for the id is used as a raw map holding the drawable resource
                // under "img". An id with no entry causes an exception that reaches the outer
                // catch.
                HashMap HashMap = (HashMap) iconProvider.getIcons().get(typeID);
                imageView.setBackgroundResource((Integer) HashMap.get("img"));
                symLayout.addView(imageView);

                TextView dv = new TextView(activity);
                // An empty fixed-size TextView placed after each icon serves as a 5.5 dp spacer.
                dv.setLayoutParams(new ViewGroup.LayoutParams(
                        (int) (5.5f * density),
                        (int) (5.5f * density)));
                symLayout.addView(dv);
            }
            TextView tipText = (TextView) v.findViewById(R.id.symp_tip);
            if (printCount > 0) {
                tipText.setVisibility(View.GONE);
                symLayout.setVisibility(View.VISIBLE);
            } else {
                tipText.setVisibility(View.VISIBLE);
                symLayout.setVisibility(View.GONE);
            }

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, NoteSymptomActivity.class);
                    intent.putExtra("cell", cycleInfo.cell);
                    // Request code 7 identifies the return from the symptom note screen.
                    activity.startActivityForResult(intent, 7);
                }
            });
            return v;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 6,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createIntercourseCard() {
        try {
            // A static layout with no data binding and no click handling.
            return LayoutInflater.from(activity).inflate(R.layout.mainpage_card_intercourse, null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 7,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createPinCard() {
        try {
            View v = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_pin, null);

            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SetPinActivity.class);
                    // Request code 9 identifies the return from the PIN setup screen.
                    activity.startActivityForResult(intent, 9);
                }
            });
            return v;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 8,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createBackupCard() {
        try {
            View v = LayoutInflater.from(activity).inflate(R.layout.mainpage_card_backup, null);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, BackupActivity.class);
                    // The extra "type" set to 2 is passed to the backup screen, which is opened
                    // with request code 10.
                    intent.putExtra("type", 2);
                    activity.startActivityForResult(intent, 10);
                }
            });
            return v;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 9,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private View createBottomCard() {
        try {
            // A static layout with no data binding and no click handling.
            return LayoutInflater.from(activity).inflate(R.layout.mainpage_card_buttom, null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "MainAdapter", 10,
                    e, "");
            e.printStackTrace();
        }
        return null;
    }

    private void setLateDaysTexts(TextView tipText, TextView days, TextView unit,
                                  TextView tipText2, TextView periodIsComing) {
        // There is no try block here, so an exception from the string splitting below reaches
        // createTopCard's catch and empties the whole top card.
        String lan = activity.locale.getLanguage().toLowerCase();
        days.setVisibility(View.VISIBLE);
        // A lateness below one day shows the "period is coming" line instead of a number and hides
        // both captions.
        if (cycleInfo.detail < 1) {
            tipText.setVisibility(View.GONE);
            days.setText("");
            unit.setVisibility(View.VISIBLE);
            unit.setText("");
            tipText2.setVisibility(View.GONE);

            periodIsComing.setVisibility(View.VISIBLE);
            periodIsComing.setText(activity.getString(R.string.period_is_coming));
        } else if (lan.equals("ja")) {
            tipText.setVisibility(View.VISIBLE);
            tipText.setText(activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_late_1, R.string.main_days_late, R.string.main_days_late_2)).split("%s")[0]);
            days.setText(cycleInfo.detail + "");
            unit.setVisibility(View.GONE);
            tipText2.setVisibility(View.VISIBLE);
            tipText2.setText(activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_late_1, R.string.main_days_late, R.string.main_days_late_2)).split("%s")[1]);
        } else {
            // Other languages show the bare number with the whole plural string below it, and the
            // top caption stays hidden.
            tipText.setVisibility(View.GONE);
            days.setText(cycleInfo.detail + "");
            unit.setVisibility(View.GONE);
            tipText2.setVisibility(View.VISIBLE);
            tipText2.setText(activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_late_1, R.string.main_days_late, R.string.main_days_late_2)));
        }
    }

    private void setDaysLeftTexts(TextView tipText, TextView days, TextView unit,
                                  TextView tipText2) {
        try {
            String lan = activity.locale.getLanguage().toLowerCase();
            days.setVisibility(View.VISIBLE);
            unit.setVisibility(View.GONE);
            tipText2.setVisibility(View.VISIBLE);
            days.setText(cycleInfo.detail + "");
            // For the listed languages the chosen plural string is split around "%s" so the number
            // sits between its two halves. All other languages show the number followed by the
            // whole string.
            if (lan.equals("ru") || lan.equals("es") || lan.equals("pt")
                    || lan.equals("ja") || lan.equals("th") || lan.equals("hr")) {
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2)).split("%s")[0]);
                unit.setVisibility(View.GONE);
                tipText2.setText(activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2)).split("%s")[1]);
            } else {
                tipText.setVisibility(View.GONE);
                tipText2.setText(activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2)));
            }
        } catch (Exception e) {
            // A failure here is only printed, so the views keep whatever was set before the
            // failing step and the rest of the top card still builds.
            e.printStackTrace();
        }
    }

    private void setPeriodDayTexts(TextView tipText, TextView days, TextView unit,
                                   TextView tipText2) {
        try {
            String lan = activity.locale.getLanguage().toLowerCase();
            days.setVisibility(View.VISIBLE);
            tipText2.setVisibility(View.VISIBLE);
            // Period-day wording uses four layouts. For the first language group, main_of_period
            // is split around "%s" and wrapped around the number. "in" is the legacy Java language
            // code that Locale reports for Indonesian.
            if (lan.equals("ja") || lan.equals("ko") || lan.equals("ar")
                    || lan.equals("in") || lan.equals("ro") || lan.equals("tr")) {
                days.setText(cycleInfo.detail + "");
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(activity.getString(R.string.main_of_period).split("%s")[0]);
                unit.setVisibility(View.GONE);
                tipText2.setText(activity.getString(R.string.main_of_period).split(
                        "%s")[1]);
            } else if (lan.equals("zh")) {
                days.setText(cycleInfo.detail + "");
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(AppSettings.DateUtils.getOrdinalSuffix(cycleInfo.detail,
                        activity.locale));
                unit.setVisibility(View.GONE);

                tipText2.setText(activity.getString(R.string.main_of_period));
            } else if (lan.equals("es") || lan.equals("it") || lan.equals("pt")) {
                days.setText(AppSettings.DateUtils.getOrdinal(cycleInfo.detail,
                        activity.locale));
                tipText.setVisibility(View.GONE);
                unit.setVisibility(View.GONE);
                unit.setText("");

                tipText2.setText(activity.getString(R.string.main_of_period));
            } else {
                // The default puts the ordinal suffix in the unit view next to the plain number.
                days.setText(cycleInfo.detail + "");
                tipText.setVisibility(View.GONE);
                unit.setVisibility(View.VISIBLE);
                unit.setText(AppSettings.DateUtils.getOrdinalSuffix(cycleInfo.detail, activity.locale));
                tipText2.setText(activity.getString(R.string.main_of_period));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNoFertileDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.no_fo_title));
            builder.setMessage(activity.getString(R.string.no_fo_tip));
            // The positive button opens the web address stored in the setting_qa_z string with
            // ACTION_VIEW.
            builder.setPositiveButton(activity.getString(R.string.check_more_information),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(activity
                                            .getString(R.string.setting_qa_z))));
                        }
                    });
            builder.setNegativeButton(activity.getString(R.string.change_length),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button opens cycle prediction settings with "from" set
                            // to 1 and finishes the host activity, so this screen is rebuilt when
                            // the user comes back.
                            Intent intent = new Intent(activity, CyclePredictionActivity.class);
                            intent.putExtra("from", 1);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void fillPregnancyCard(int type, View cardView) {
        TextView numText = (TextView) cardView.findViewById(R.id.pregnancy_text);
        TextView tip = (TextView) cardView.findViewById(R.id.preganacy_tip);
        TextView weekText = (TextView) cardView.findViewById(R.id.pregnancy_wd_text);
        TextView weekTipText = (TextView) cardView.findViewById(R.id.preganacy_wd_tip);
        // The caption beside the day count is capped at 42% of the display width, which is about
        // 453 pixels at 1080 wide.
        tip.setMaxWidth((int) (screenWidth * 0.42f));
        if (type == 4 || type == 5) {
            String tipStr = "";
            if (type == 4) {
                tipStr = activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_to_baby_1, R.string.main_days_to_baby, R.string.main_days_to_baby_2));
            } else if (type == 5) {
                tipStr = activity.getString(LanguageUtils.selectPluralEnPt(activity, cycleInfo.detail, R.string.main_days_late_to_baby_1, R.string.main_days_late_to_baby, R.string.main_days_late_to_baby_2));
            }
            // The size is set in sp and then read back in pixels, so the span size below scales
            // with both density and font scale. At 3.0 density and a font scale of 1, 77 sp is 231
            // pixels and the digits are drawn at 173 pixels.
            numText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 77);
            float textSize = numText.getTextSize();
            String info = cycleInfo.detail + "";
            Spannable sp = new SpannableString(info);
            sp.setSpan(new AbsoluteSizeSpan((int) (textSize * 3 / 4)), 0, info.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            numText.setText(sp);
            tip.setText(tipStr);
        }
        float textSize = weekText.getTextSize();
        // The week and day numbers are padded with spaces when they are inserted into
        // main_time_to_baby, so each number can be found as its own run of digits.
        String info = activity.getString(R.string.main_time_to_baby, (cycleInfo.cycleWeek + " "), (" " + cycleInfo.weekDay + " "));
        Spannable sp = new SpannableString(info);
        // The week is found from the start and the day from the end, so the day's digits are not
        // matched inside the week. For week 13 and day 3 in a text like "13 w 3 d", indexOf gives
        // 0 and lastIndexOf gives 5, whereas a forward search for "3" would return 1.
        int num1Start = info.indexOf(String.valueOf(cycleInfo.cycleWeek));
        int num2Start = info.lastIndexOf(String.valueOf(cycleInfo.weekDay));

        // If either number is missing from the formatted text, no spans are applied and the text
        // is shown at the view's own size.
        if (num1Start >= 0 && num2Start >= 0) {
            String lan = activity.locale.getLanguage().toLowerCase();
            // The whole text is enlarged first, and then the part after each number is shrunk
            // back, so the numbers stand out. Arabic and Persian use 1.5 times and 0.8 times the
            // base pixel size; other languages use 2 times and 1 time.
            if (lan.equals("ar") || lan.equals("fa")) {
                sp.setSpan(new AbsoluteSizeSpan((int) (textSize * 3 / 2), false), 0, info.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(
                        new AbsoluteSizeSpan((int) (textSize * 4 / 5), false),
                        num1Start + String.valueOf(cycleInfo.cycleWeek).length(), num2Start,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(new AbsoluteSizeSpan((int) (textSize * 4 / 5), false),
                        num2Start + String.valueOf(cycleInfo.weekDay).length(), info.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                sp.setSpan(new AbsoluteSizeSpan((int) (textSize * 2), false), 0, info.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(
                        new AbsoluteSizeSpan((int) (textSize), false),
                        num1Start + String.valueOf(cycleInfo.cycleWeek).length(), num2Start,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sp.setSpan(new AbsoluteSizeSpan((int) (textSize), false),
                        num2Start + String.valueOf(cycleInfo.weekDay).length(), info.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        weekText.setText(sp);
        weekTipText.setText(activity.getString(R.string.since_pregnency));
    }

    private void openPeriodAction() {
        // Only statusIcon values 1 and 2 send an analytics event before the action; value 3 sends
        // its own event inside the switch.
        if (cycleInfo.statusIcon == 1) {
            AnalyticsTracker.getInstance().sendEvent(activity, "新首页",
                    "输入_经期开始", "点击宠物", null);
        } else if (cycleInfo.statusIcon == 2) {
            AnalyticsTracker.getInstance().sendEvent(activity, "新首页",
                    "输入_经期结束", "点击宠物", null);
        }
        // Icons 0 and 1 start period entry with request code 0. Icons 2 and 4 open period editing
        // with request code 101, using edit_type 1 and 0. Icon 3 opens pregnancy options and
        // finishes the host activity. Any other value does nothing.
        switch (cycleInfo.statusIcon) {
            case 0:
            case 1:
                Intent intent = new Intent(activity, PeriodStartActivity.class);
                activity.startActivityForResult(intent, 0);
                break;
            case 2:
                Intent deleteIntent = new Intent(activity, PeriodEditActivity.class);
                deleteIntent.putExtra("edit_type", 1);
                activity.startActivityForResult(deleteIntent, 101);
                break;
            case 3:
                AnalyticsTracker.getInstance().sendEvent(activity, "新首页",
                        "点击怀孕", "点击宠物", null);
                Intent preIntent = new Intent(activity, PregnancyOptionsActivity.class);
                preIntent.putExtra("from", 1);
                activity.startActivity(preIntent);
                activity.finish();
                break;
            case 4:
                Intent editIntent = new Intent(activity, PeriodEditActivity.class);
                editIntent.putExtra("edit_type", 0);
                activity.startActivityForResult(editIntent, 101);
                break;
        }
    }

    /**
     * Wraps the shell layout and looks up its inner container once, so each bind can fill it
     * without searching the view tree again. If the layout has no view with that id, the container
     * is null and onBindViewHolder leaves the row untouched.
     */
    public static class CardHolder extends RecyclerView.ViewHolder {
        private final LinearLayout parentLayout;

        public CardHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.parent);
        }

        public LinearLayout getParentLayout() {
            return parentLayout;
        }
    }
}
