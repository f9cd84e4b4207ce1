/*
 * Drives the classic home screen of the period calendar: it sizes a fixed-proportion layout to the
 * device, shows today's date, and fills a countdown area, next-period and fertile-window lines
 * from the stored period list. onCreateView inflates the layout, binds views, scales them with
 * adjustLayoutSizes and wires navigation clicks to the inherited listener. Each onResume re-runs
 * updateView, which recomputes periodStatus and the status texts from the shared AppSettings
 * state, then runs showPetAnimation. periodStatus connects the two halves: updateView sets it,
 * updateActionText turns it into button labels, and onActionClick turns a tap on the pet or its
 * bubble into the matching activity or tip page.
 */
package com.dralavia.periodcalendar.fragment.result;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dralavia.periodcalendar.App;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.core.PetHelper;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.period.PeriodEditActivity;
import com.dralavia.periodcalendar.period.PeriodStartActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.CyclePredictionActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Most show* helpers read the selectedDate field, so they give correct results only after
 * updateView has set it for the current pass.
 */
public class ClassicMainFragment extends BaseResultFragment {

    /**
     * Set by jumpPet and reused by its own end listener, so each jump loop replays the same
     * Animation object.
     */
    Animation jumpAnimation;
    TextView nextPeriodTip;
    View nextFertileLayout;
    TextView nextFertile;
    TextView nextFertileTip;
    RelativeLayout goCalendarLayout;
    RelativeLayout goLogLayout;
    RelativeLayout goChartLayout;
    RelativeLayout goSettingLayout;
    RelativeLayout goNoteLayout;
    LinearLayout startEndLayout;
    TextView startEndTip;
    ImageView petImage;
    TextView tapMeTip;
    ImageView petPromoteImage;
    TextView petPromoteTips;

    /**
     * Bound in findViews but not touched again in this class.
     */
    RelativeLayout appWall;
    /**
     * Start of today in milliseconds, produced by updateView through dateUtil.toMillis; the
     * day-count helpers compare against it, so it must hold a day boundary for their daysBetween
     * results to count whole days.
     */
    long selectedDate;

    /**
     * 1 start 2 end 3 pregnancy 4 edit
     */
    public int periodStatus;
    LinearLayout weekLayout;
    TextView weekText;
    LinearLayout countLayout;
    TextView countdownText;
    TextView countdownTip;
    TextView pregnancyTip;
    View nextPeriodLayout;
    TextView nextPeriod;

    /**
     * Possible values of periodStatus. They are final ints with constant initializers, which lets
     * updateActionText and onActionClick use them as switch case labels even though they are
     * instance fields.
     */
    public final int statusStart = 1;
    public final int statusEnd = 2;
    public final int statusPregnancy = 3;
    public final int statusEdit = 4;

    /**
     * Creates the fragment with an empty argument Bundle; all of its data comes from AppSettings
     * when the view is built and resumed.
     */
    public static ClassicMainFragment newInstance() {
        ClassicMainFragment fragment = new ClassicMainFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {

    }

    /**
     * Runs on every return to the screen, so the countdown and fertile lines follow any period
     * added or edited in the activities that onActionClick opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateView();

        showPetAnimation();
    }

    /**
     * Order matters: findViews binds the text views, then setListeners first calls
     * adjustLayoutSizes, which binds the pet views that the click listeners need.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root gets no layout params from container; the child
        // sizes are set in code afterwards.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.classic_new_frag_main, null);
        findViews(v);
        setListeners(v);

        return v;
    }

    /**
     * Binds the text and navigation views. The pet image, its bubble and the tap-me tip are bound
     * later in adjustLayoutSizes, so they stay null until setListeners has run.
     */
    void findViews(View v) {

        weekLayout = (LinearLayout) v.findViewById(R.id.week_layout);
        weekText = (TextView) v.findViewById(R.id.week_text);
        countLayout = (LinearLayout) v.findViewById(R.id.count_layout);
        countdownText = (TextView) v.findViewById(R.id.countdown);
        countdownTip = (TextView) v.findViewById(R.id.countdown_tip);
        pregnancyTip = (TextView) v.findViewById(R.id.pregnancy_tip);
        nextPeriodLayout = v.findViewById(R.id.next_period_layout);
        nextPeriod = (TextView) v.findViewById(R.id.next_period);
        nextPeriodTip = (TextView) v.findViewById(R.id.next_period_tip);
        nextFertileLayout = v.findViewById(R.id.next_fertile_layout);
        nextFertile = (TextView) v.findViewById(R.id.next_fertile);
        nextFertileTip = (TextView) v.findViewById(R.id.next_fertile_tip);

        startEndTip = (TextView) v.findViewById(R.id.start_end_tip);
        appWall = (RelativeLayout) v.findViewById(R.id.app_wall);
        goCalendarLayout = (RelativeLayout) v.findViewById(R.id.bt_go_calendar_layout);
        goLogLayout = (RelativeLayout) v.findViewById(R.id.bt_go_log_layout);
        goChartLayout = (RelativeLayout) v.findViewById(R.id.bt_go_chart_layout);
        goSettingLayout = (RelativeLayout) v.findViewById(R.id.bt_go_setting_layout);
        goNoteLayout = (RelativeLayout) v.findViewById(R.id.bt_go_note_layout);

        petPromoteImage = (ImageView) v.findViewById(R.id.pet_promote);
        petPromoteTips = (TextView) v.findViewById(R.id.pet_promote_tips);
    }

    /**
     * Must run after findViews, because the navigation layouts it wires are bound there.
     */
    void setListeners(View v) {
        // Called first because it assigns startEndLayout and petImage; without it the
        // setOnClickListener calls on them further down would throw NullPointerException.
        adjustLayoutSizes(v);

        // Each navigation tile forwards to the inherited listener and does nothing while no
        // listener is attached.
        goCalendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGoCalendar();
                }
            }
        });
        goLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGoLog();
                }
            }
        });
        goChartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGoChart();
                }
            }
        });
        goSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGoSetting();
                }
            }
        });
        goNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onGoNote();
                }
            }
        });

        // 开始/结束按钮的click 事件
        startEndTip.setOnClickListener(new View.OnClickListener() {
            // The start/end bubble, the pet image and its container all share onActionClick, so
            // any of them runs the action chosen by the current periodStatus.
            @Override
            public void onClick(View v) {
                onActionClick(getActivity());
            }
        });
        // 宠物的click 事件
        petImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onActionClick(getActivity());

            }
        });
        // 宠物图片上的文字的click 事件
        startEndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onActionClick(getActivity());
            }
        });

        // Set once when the view is created, so the date line is not refreshed if the screen stays
        // open across midnight.
        weekText.setText(AppSettings.DateUtils.formatFullDate(getActivity(), System.currentTimeMillis(), getLocale(getActivity())));

    }

    /**
     * Scales every block of the home screen from a fixed 688-unit-wide reference design onto the
     * real screen. It computes a horizontal padding that keeps the design's aspect ratio, then
     * turns the remaining width into mainLayoutsContentScale and multiplies each section's
     * reference height by it. It also chooses the pet image. Example: 1080x1920 px at density 3
     * with a 75 px status bar gives a reference height of about 1293, padding about 49 px, and a
     * content scale of about 1.427.
     */
    void adjustLayoutSizes(View v) {
        Context context = getActivity();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        float mDensity = getResources().getDisplayMetrics().density;

        // Starts from 25 dp and keeps that as a floor, so a platform status_bar_height smaller
        // than 25 dp, or a missing one, still reserves at least 25 dp.
        int statusBarHeight = (int) (25 * mDensity);
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            if (statusBarHeight < (int) (25 * mDensity)) {
                statusBarHeight = (int) (25 * mDensity);
            }
        }

        // Reference height: the status bar plus the design heights of the stacked sections, which
        // add up to about 1218.01. Several of these constants reappear below as the heights of
        // individual blocks.
        float mainLayoutHeight = statusBarHeight + 108.00001f + 126.21f + 178.7f + 70.18f + 70.18f + 22.34f + 40.72f + 574.19995f
                + 11.48f + 16f;
        int mainLayoutWidth = 688;
        // Width-to-height ratio of the reference design; in the 1080x1920 example it is 688 /
        // 1293.01, about 0.532.
        float bgSizeScale = mainLayoutWidth / mainLayoutHeight;
        float mainLayoutPadding = 12 * mDensity;
        float contentLayoutHeight = height - statusBarHeight;
        float contentLayoutWidth = width;
        // 去掉默认左右边距后的宽高比
        float contentScale = (contentLayoutWidth - 2 * mainLayoutPadding) / (contentLayoutHeight);

        // When the screen is relatively wider than the design, the padding grows until the content
        // keeps the design ratio at full height. Example: contentScale is 1008 / 1845, about
        // 0.546, which exceeds 0.532, so the padding becomes (1080 - 1845 * 0.532) / 2, about 49
        // px per side. Narrower screens keep the default 12 dp.
        if (contentScale > bgSizeScale) {
            mainLayoutPadding = (width - contentLayoutHeight * bgSizeScale) / 2;
        }

        RelativeLayout topLayout = (RelativeLayout) v.findViewById(R.id.top_layout);
        topLayout.setPadding((int) mainLayoutPadding, 0, (int) mainLayoutPadding, 0);
        LinearLayout navigationLayout = (LinearLayout) v.findViewById(R.id.navigation_layout);
        navigationLayout.setPadding((int) mainLayoutPadding, (int) (width * 0.04f), (int) mainLayoutPadding, 0);

        float topLayoutTopHeight;
        // Taller screens (ratio at or below 688 / (height + 21.6)) get a taller top block of 200.3
        // units instead of 178.7; the 1080x1920 example, at 0.546 against about 0.523, keeps
        // 178.7.
        if (contentScale <= mainLayoutWidth / (mainLayoutHeight + 21.6f)) {
            topLayoutTopHeight = 200.3f;
        } else {
            topLayoutTopHeight = 178.7f;
        }

        // A still narrower ratio adds another 21.6 units to the top block, deepens the navigation
        // top padding from 4% to 6% of the width, and gives a bottom padding and bottom margin of
        // 5% of the width. Other screens get only a 3% bottom margin, 32 px in the example.
        float smallScreenScale = mainLayoutWidth / (mainLayoutHeight + 43.2f);
        final ImageView bottomLayoutBottom = (ImageView) v.findViewById(R.id.bottom_layout_bottom);
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) bottomLayoutBottom.getLayoutParams();
        if (contentScale <= smallScreenScale) {
            topLayoutTopHeight = topLayoutTopHeight + 21.6f;
            int bottomLayoutPadding = (int) (0.05f * width);
            navigationLayout.setPadding((int) mainLayoutPadding, (int) (width * 0.06f), (int) mainLayoutPadding, bottomLayoutPadding);

            marginLayoutParams.setMargins(0, 0, 0, bottomLayoutPadding);
        } else {
            marginLayoutParams.setMargins(0, 0, 0, (int) (0.03f * width));
        }

        bottomLayoutBottom.setLayoutParams(marginLayoutParams);

        // Drawable width after padding; dividing it by 688 gives the factor applied to every
        // reference size below. In the example (1080 - 98.2) / 688 is about 1.427.
        float mainLayoutWidthCopy = (width - mainLayoutPadding * 2);

        float mainLayoutsContentScale = mainLayoutWidthCopy / mainLayoutWidth;

        startEndLayout = (LinearLayout) v.findViewById(R.id.bt_start_end);
        tapMeTip = (TextView) v.findViewById(R.id.tap_me_tip);
        petImage = (ImageView) v.findViewById(R.id.img_pet);
        // The pet keeps a 256 x 278 design size, about 365 x 396 px in the example.
        MarginLayoutParams layoutParams1 = (MarginLayoutParams) petImage.getLayoutParams();
        //修改宠物宽高
        layoutParams1.width = (int) (mainLayoutsContentScale * 256);
        layoutParams1.height = (int) (mainLayoutsContentScale * 278);
        petImage.setLayoutParams(layoutParams1);

        startEndLayout.setBackgroundResource(R.drawable.classic_new_bg_index_dialog);
        // Pet choice is read from preferences and defaults to 0. Indexes below 14 use bundled
        // drawables from PetHelper; larger ones are loaded from "<index>.png" in PetHelper's pet
        // directory.
        int index  = AppSettings.getPreferences(context).getInt("pet_index", 0);
        // Index 3 hides the pet image but leaves it taking space (INVISIBLE), and swaps the bubble
        // background for the variant without a pet.
        if (index < 14) {
            if (index == 3) {
            //特殊处理pet4
                petImage.setVisibility(View.INVISIBLE);
                startEndLayout.setBackgroundResource(R.drawable.classic_new_bg_index_dialog_no_pet);
            } else {
            int resourceID = PetHelper.getPetImageRes(context, index);
            petImage.setImageResource(resourceID);

            }
        } else {
            // Glide loads the downloaded file asynchronously into petImage. A missing file falls
            // back to the bundled pet 0 and records an analytics event naming the index.
            File f = new File(PetHelper.getPetDir(context) + File.separator + index + ".png");
            if (f.exists()) {
                Glide.with(this).load(f).into(petImage);
            } else {
            //如果该file不存在，那么就显示宠物0
            petImage.setImageResource(R.drawable.img_pet_0);
            AnalyticsTracker.getInstance().sendEvent(context, "Pets", "Main load", "Img" + index + " not found", null);
            }
        }

        // This block and those below give each section the full scaled width (688 units) and its
        // reference height times the content scale, so the blocks stack to the proportions that
        // were used when the padding was computed.
        LinearLayout weekLayout = (LinearLayout) v.findViewById(R.id.week_layout);
        LayoutParams params = weekLayout.getLayoutParams();
        params.height = (int) (126.21f * mainLayoutsContentScale);
        params.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        weekLayout.setLayoutParams(params);

        RelativeLayout topLayout1 = (RelativeLayout) v.findViewById(R.id.top_layout_top);
        LayoutParams layoutParams = topLayout1.getLayoutParams();
        layoutParams.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        layoutParams.height = (int) (topLayoutTopHeight * mainLayoutsContentScale);
        topLayout1.setLayoutParams(layoutParams);

        RelativeLayout topLayout2 = (RelativeLayout) v.findViewById(R.id.top_layout_middle);
        LayoutParams layoutParams2 = topLayout2.getLayoutParams();
        layoutParams2.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        layoutParams2.height = (int) (70.18f * mainLayoutsContentScale);
        topLayout2.setLayoutParams(layoutParams2);

        RelativeLayout topLayout3 = (RelativeLayout) v.findViewById(R.id.top_layout_bottom);
        LayoutParams layoutParams3 = topLayout3.getLayoutParams();
        layoutParams3.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        layoutParams3.height = (int) (70.18f * mainLayoutsContentScale);
        topLayout3.setLayoutParams(layoutParams3);

        ImageView bottomLayout1 = (ImageView) v.findViewById(R.id.bottom_layout_top);
        LayoutParams layoutParams4 = bottomLayout1.getLayoutParams();
        layoutParams4.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        layoutParams4.height = (int) (40.72f * mainLayoutsContentScale);
        bottomLayout1.setLayoutParams(layoutParams4);

        // All five navigation tiles share one scaled height of 114.84 units, about 163 px in the
        // example.
        LayoutParams buttonLayoutParams = goCalendarLayout.getLayoutParams();
        buttonLayoutParams.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        buttonLayoutParams.height = (int) (114.84f * mainLayoutsContentScale);
        goCalendarLayout.setLayoutParams(buttonLayoutParams);

        LayoutParams buttonLayoutParams2 = goLogLayout.getLayoutParams();
        buttonLayoutParams2.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        buttonLayoutParams2.height = (int) (114.84f * mainLayoutsContentScale);
        goLogLayout.setLayoutParams(buttonLayoutParams2);

        LayoutParams buttonLayoutParams3 = goChartLayout.getLayoutParams();
        buttonLayoutParams3.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        buttonLayoutParams3.height = (int) (114.84f * mainLayoutsContentScale);
        goChartLayout.setLayoutParams(buttonLayoutParams3);

        LayoutParams buttonLayoutParams4 = goSettingLayout.getLayoutParams();
        buttonLayoutParams4.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        buttonLayoutParams4.height = (int) (114.84f * mainLayoutsContentScale);
        goSettingLayout.setLayoutParams(buttonLayoutParams4);

        LayoutParams buttonLayoutParams5 = goNoteLayout.getLayoutParams();
        buttonLayoutParams5.width = (int) (mainLayoutWidth * mainLayoutsContentScale);
        buttonLayoutParams5.height = (int) (114.84f * mainLayoutsContentScale);
        goNoteLayout.setLayoutParams(buttonLayoutParams5);

        // Icon size and left margin follow the content scale. The top margin also multiplies by
        // density, so it is 3 dp scaled rather than 3 design units.
        int iconWidth = (int) (75 * mainLayoutsContentScale);
        int iconMargin = (int) (82.5f * mainLayoutsContentScale);
        int iconMargin2 = (int) (3 * mainLayoutsContentScale * mDensity);
        ImageView iconCalendar = (ImageView) v.findViewById(R.id.icon_calendar);
        MarginLayoutParams iconParams = (MarginLayoutParams) iconCalendar.getLayoutParams();
        iconParams.width = iconWidth;
        iconParams.height = iconWidth;
        iconParams.setMargins(iconMargin, iconMargin2, 0, 0);
        iconCalendar.setLayoutParams(iconParams);

        ImageView iconLog = (ImageView) v.findViewById(R.id.icon_log);
        MarginLayoutParams iconParams2 = (MarginLayoutParams) iconLog.getLayoutParams();
        iconParams2.width = iconWidth;
        iconParams2.height = iconWidth;
        iconParams2.setMargins(iconMargin, iconMargin2, 0, 0);
        iconLog.setLayoutParams(iconParams2);

        ImageView iconChart = (ImageView) v.findViewById(R.id.icon_chart);
        MarginLayoutParams iconParams3 = (MarginLayoutParams) iconChart.getLayoutParams();
        iconParams3.width = iconWidth;
        iconParams3.height = iconWidth;
        iconParams3.setMargins(iconMargin, iconMargin2, 0, 0);
        iconChart.setLayoutParams(iconParams3);

        ImageView iconSetting = (ImageView) v.findViewById(R.id.icon_setting);
        MarginLayoutParams iconParams4 = (MarginLayoutParams) iconSetting.getLayoutParams();
        iconParams4.width = iconWidth;
        iconParams4.height = iconWidth;
        iconParams4.setMargins(iconMargin, iconMargin2, 0, 0);
        iconSetting.setLayoutParams(iconParams4);

        ImageView iconAddNote = (ImageView) v.findViewById(R.id.icon_add_note);
        MarginLayoutParams iconParams5 = (MarginLayoutParams) iconAddNote.getLayoutParams();
        iconParams5.width = iconWidth;
        iconParams5.height = iconWidth;
        iconParams5.setMargins(iconMargin, iconMargin2, 0, 0);
        iconAddNote.setLayoutParams(iconParams5);

    }

    /**
     * 更新页面
     */
    public synchronized void updateView() {
        // Recomputes the whole status area for today. It resets every text and visibility, then
        // picks the branch from where today falls relative to the stored periods, sets
        // periodStatus and fills the countdown, next-period and fertile lines. Pregnancy mode is
        // applied last and overrides both the status and the countdown. A fragment with no periods
        // stays in the start state.
        CycleCalculator dateUtil = AppSettings.DateUtils;
        DatabaseUtils dataHelper = AppSettings.backupRepository;
        FragmentActivity activity = getActivity();
        int languageIndex = AppSettings.getLanguageIndex(activity);
        Locale locale = LanguageUtils.getLocaleByIndex(languageIndex);

        // 初始化页面的数据
        selectedDate = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectedDate);
        // Truncates the current time to the start of the day, so selectedDate compares equal to
        // the startOfDay values computed below, as in the ovulation-day checks.
        selectedDate = dateUtil.toMillis(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        // Resets the views and state left by the previous pass, including the icon, zero margin
        // and click listener that showFertileTip may have put on nextFertileTip. Without this, a
        // fertile tip from an earlier state would stay visible and clickable.
        countdownText.setVisibility(View.GONE);
        countdownTip.setVisibility(View.GONE);
        nextPeriodLayout.setVisibility(View.GONE);
        nextPeriod.setText("");
        nextFertileLayout.setVisibility(View.GONE);
        nextFertileTip.setOnClickListener(null);
        nextFertileTip.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        MarginLayoutParams layoutParams = (MarginLayoutParams) nextFertileTip.getLayoutParams();
        layoutParams.setMargins((int) (10 * getResources().getDisplayMetrics().density), 0, 0, 0);
        nextFertileTip.setLayoutParams(layoutParams);
        nextFertileTip.setVisibility(View.VISIBLE);
        nextFertile.setText("");

        if (nextPeriodTip != null)
            nextPeriodTip.setVisibility(View.VISIBLE);

        // Only the size of this list decides whether any prediction is attempted; zero entries
        // skip to the start state.
        ArrayList<PeriodCompat> periodList = AppSettings.getPeriods();

        int count = periodList.size();

        if (count > 0) {
            // << 全局变量，从数据库中获取PERIOD 列表
            if (AppSettings.periods == null) {
                // Loads the shared period cache lazily for the current user id; later code reads
                // AppSettings.periods.get(0) and relies on this load.
                AppSettings.periods = dataHelper.queryPeriods(activity, "uid=" + AppSettings.getUserId(activity), "", true);
            }

            // Nearest period before today and nearest period after it. Without a following period,
            // the method returns here, before the pregnancy block, updateActionText and
            // countLayout run, so those keep the values of the previous pass.
            PeriodCompat periodBeforeSelected = dateUtil.findPeriodBefore(activity, selectedDate);
            PeriodCompat periodAfterSelected = dateUtil.findPeriodAfter(activity, selectedDate);
            if (periodAfterSelected == null)
                return;
            // Entry 0 is compared as the latest recorded period; the branch below asks whether the
            // period found before today starts even later, as a predicted one would.
            PeriodCompat lastPeriod = periodList.get(0);


            // << 选择时间在最后一个Period 之后
            if (periodBeforeSelected.getMenses_start() > lastPeriod.getMenses_start()) {
                // Today is past the latest recorded period, so the countdown counts days late from
                // that period's start plus its period length, and the action becomes "start".
                PeriodCompat cell = periodList.get(0);
                showDaysLate(activity,
                        AppSettings.DateUtils.addDays(cell.getMenses_start(), cell.getPeriod_length()));
                periodStatus = statusStart;
            } else {// 选择时间在最后一个Period 之前
                // A negative safe menses length marks a period still in progress; the later checks
                // use its absolute value as the number of days it covers so far.
                if (periodBeforeSelected.getSafeMensesLength(false) < 0) {// Period未结束
                    periodStatus = statusEnd;

                    // endTime is the menses start plus the absolute menses length, at start of
                    // day. dayOfPeriod counts today as day 1. Example: a period that started three
                    // days ago gives daysBetween 3, so day 4.
                    long endTime = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(), Math.abs(periodBeforeSelected.getSafeMensesLength(true))));
                    int dayOfPeriod = dateUtil.daysBetween(dateUtil.startOfDay(periodBeforeSelected.getMenses_start()), selectedDate) + 1;

                    // << 是最后一个Period 且还在经期内时, 显示day of period
                    if (AppSettings.periods.get(0).getMenses_start() == periodBeforeSelected.getMenses_start()
                            && selectedDate <= endTime) {
                        showDayOfPeriod(activity, dayOfPeriod);
                    } else {
                        // An unfinished period that is not current keeps the "end" action only
                        // while day plus length stays under 11. From 11 on the action returns to
                        // "start", and the countdown shows days until the next period.
                        if (dayOfPeriod + periodBeforeSelected.getSafeMensesLength(true) >= 11) {
                            periodStatus = statusStart;
                        }
                        showDaysLeft(activity, dateUtil.startOfDay(periodAfterSelected.getMenses_start()));
                    }
                } else {// Period已结束
                    // A finished period: within its span today is shown as a day of period with an
                    // "edit" action. After it, the countdown shows days to the next period, and
                    // for two more days after endTime the action is still "edit".
                    int cycleLength = dateUtil.daysBetween(dateUtil.startOfDay(periodBeforeSelected.getMenses_start()), selectedDate) + 1;
                    long endTime = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(), Math.abs(periodBeforeSelected.getSafeMensesLength(true))));
                    if (selectedDate <= endTime) {
                        // 在月经结束之前
                        periodStatus = statusEdit;
                        showDayOfPeriod(activity, cycleLength);
                    } else {
                        // 在月经结束之后
                        periodStatus = statusStart;
                        showDaysLeft(activity, dateUtil.startOfDay(periodAfterSelected.getMenses_start()));
                        if (selectedDate <= AppSettings.DateUtils.addDays(endTime, 2))
                            periodStatus = statusEdit;
                    }
                }

                // When today is before the start of the list's last entry, the countdown is
                // replaced by the days remaining until that entry.
                long lastPeriodTime = dateUtil.startOfDay(periodList.get(count - 1).getMenses_start());
                if (selectedDate < lastPeriodTime)
                    showDaysLeft(activity, lastPeriodTime);

            }
            // Next-period and fertile lines are shown only when the period before today is not a
            // pregnancy, and only when the cycle reminder setting is on.
            if (!periodBeforeSelected.isPregnancy()) {
                // Fertile
                if (AppSettings.isCycleReminderOn(activity)) {
                    showNextPeriodDate(activity, dateUtil.startOfDay(periodAfterSelected.getMenses_start()));
                }
                // Ovulation is placed diffWithEndDay days after the menses start, where
                // diffWithEndDay is the period length minus the absolute offset. Example: length
                // 28 and offset 14 give day 14.
                int pos = dateUtil.getOvulationOffset(activity, dataHelper, periodBeforeSelected);
                int absPos = Math.abs(pos);
                int periodLength = periodBeforeSelected.getPeriod_length();

                int diffWithEndDay = periodLength - absPos;
                if (periodAfterSelected != null) {
                    if (AppSettings.isPredictionEnabled(activity) && AppSettings.isCycleReminderOn(activity)) {
                        // Periods shorter than 21 days skip the window computation here;
                        // showFertileInfo then works from the next period's values.
                        if (periodLength < 21) {
                            showFertileInfo(activity, periodAfterSelected);
                        } else {
                            // Wide case: the window runs from 5 days before ovulation to 1 day
                            // after. Example: length 28, offset 14, menses 5 gives 14 >= 11, so
                            // the window is day 9 to day 15 with ovulation on day 14. Before day 9
                            // the start date is shown; after day 15 the next period's window is
                            // shown.
                            if (diffWithEndDay >= Math.abs(periodBeforeSelected.getSafeMensesLength(true)) + 5 + 1) {
                                long five = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(), (diffWithEndDay - 5)));
                                long threeAndTwo = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(), (diffWithEndDay + 1)));
                                if (selectedDate < five) {
                                    showFertileDate(activity, five);
                                } else if (selectedDate <= threeAndTwo) {
                                    long ovulationDay = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(), diffWithEndDay));
                                    // The ovulation-day label needs a positive offset. With a
                                    // negative one, the ovulation day inside the window shows as
                                    // fertile-active.
                                    if (selectedDate == ovulationDay && pos > 0) {
                                        showOvulationDay();
                                    } else {
                                        showFertileActive();
                                    }
                                } else {
                                    showFertileInfo(activity, periodAfterSelected);
                                }
                            } else if (diffWithEndDay >= Math.abs(periodBeforeSelected.getSafeMensesLength(true)) + 1) {
                                // Narrow case: ovulation falls less than six days after menses
                                // ends, so the window starts the day after menses. Example: length
                                // 22, offset 14, menses 5 gives diff 8, window day 6 to day 9,
                                // ovulation day 8. An even smaller gap shows only the next
                                // period's info.
                                long ovulationDay = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(), diffWithEndDay));
                                long fertileStartDay = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(),
                                        (Math.abs(periodBeforeSelected.getSafeMensesLength(true)) + 1)));
                                long fertileEndDay = dateUtil.startOfDay(dateUtil.addDays(periodBeforeSelected.getMenses_start(), (diffWithEndDay + 1)));
                                if (selectedDate == ovulationDay) {
                                    showOvulationDay();
                                } else if (selectedDate < fertileStartDay) {
                                    showFertileDate(activity, fertileStartDay);
                                } else if (selectedDate <= fertileEndDay) {
                                    showFertileActive();
                                } else {
                                    showFertileInfo(activity, periodAfterSelected);
                                }
                            } else {
                                showFertileInfo(activity, periodAfterSelected);
                            }
                        }
                    }
                }
            }
        } else {
            // 没记录时,是开始状态
            periodStatus = statusStart;
        }
        // Pregnancy
        if (AppSettings.isPregnancyMode(activity) && AppSettings.periods.size() > 0) {
            // Pregnancy mode needs at least one cached period and uses the first one. The display
            // setting picks a day countdown (0) or a weeks-and-days count (1); any other value
            // changes only the status and the click targets.
            PeriodCompat currentPeriod = AppSettings.periods.get(0);
            periodStatus = statusPregnancy;
            switch (AppSettings.getPregnancyDisplay(activity)) {
                case 0:// 倒计时时间
                    // num is the days remaining in the stored length, minus 1 when the record time
                    // is after a fixed cutoff (now is 0 there, otherwise 1, so those records
                    // subtract nothing). Once the elapsed days pass the length, the else branch
                    // shows the overrun instead, plus the same offset.
                    int cycleLength1 = dateUtil.daysBetween(currentPeriod.getMenses_start(), selectedDate);
                    int periodLength = currentPeriod.getPeriod_length();
                    if (cycleLength1 <= periodLength) {
                        int num = periodLength - cycleLength1;
                        int now = currentPeriod.getRecordTime() > 1480550400000L ? 0 : 1;
                        num = num - now;
                        int countDRes = LanguageUtils.selectPluralEnPt(activity, num,
                                R.string.main_days_to_baby_1,
                                R.string.main_days_to_baby,
                                R.string.main_days_to_baby_2);
                        String countDWithS = getString(countDRes);

                        showCountdownWithTip(activity, String.valueOf(num), countDWithS);
                    } else {
                        int num = -(periodLength - cycleLength1);
                        int now = currentPeriod.getRecordTime() > 1480550400000L ? 0 : 1;
                        num = num + now;
                        int countDRes = LanguageUtils.selectPluralEnPt(activity, num,
                                R.string.main_days_late_to_baby_1,
                                R.string.main_days_late_to_baby,
                                R.string.main_days_late_to_baby_2);
                        String countDWithS = getString(countDRes);

                        showCountdownWithTip(activity, String.valueOf(num), countDWithS);
                    }


                    break;
                case 1:// 到预产期大概还有几周几天
                    // Counts from the due date (menses start plus getPregnancyDate) to today, plus
                    // the same record-time offset. Example: 23 days gives weeks 3 and day 2.
                    long preBirthDayTime = dateUtil.addDays(currentPeriod.getMenses_start(), currentPeriod.getPregnancyDate());
                    int now = currentPeriod.getRecordTime() > 1480550400000L ? 0 : 1;
                    int days = dateUtil.daysBetween(preBirthDayTime, selectedDate) + now;

                    int weeks = days / 7;
                    int day = days - weeks * 7;
                    // The whole string is drawn at 80% of the countdown text size, and the spans
                    // below shrink the words between and after the two numbers to half of that.
                    int bigTextSize = (int) (countdownText.getTextSize() * 0.8f);
                    String timeText = getString(R.string.main_time_to_baby, (weeks + " "), (" " + day + " "));
                    // Spanish uses a separate format when the day count is 1.
                    if (day == 1
                            && locale.getLanguage().toLowerCase().equals("es")) {
                        timeText = getString(R.string.main_time_to_baby_1, (weeks + " "), (" " + day
                                + " "));
                    }
                    timeText = timeText + " ";
                    Spannable ssb = new SpannableString(timeText);
                    String text1 = "" + weeks;
                    String text2 = "" + day;
                    // The weeks number is found from the start and the day number from the end, so
                    // the two indexes bracket the word between them. When either number is not
                    // found, no spans are applied and the text keeps the view's size.
                    int index1 = timeText.indexOf(text1);
                    int index2 = timeText.lastIndexOf(text2);
                    if (index1 >= 0 && index2 >= 0) {
                        ssb.setSpan(new AbsoluteSizeSpan(bigTextSize), 0, timeText.length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                        ssb.setSpan(new AbsoluteSizeSpan((int) (bigTextSize / 2)),
                                index1 + text1.length(), index2,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new AbsoluteSizeSpan((int) (bigTextSize / 2)),
                                index2 + text2.length(), timeText.length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    showCountdownText(activity, ssb);
                    break;

            }
            // In pregnancy mode the countdown, its tip and the pregnancy tip all open the tip
            // page; the else branch removes these listeners and hides the pregnancy tip, so they
            // do not stay after the mode is left.
            countdownText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTipPage("怀孕文字");
                }
            });
            countdownTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTipPage("怀孕文字");
                }
            });
            pregnancyTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTipPage("怀孕文字");
                }
            });
        } else {
            countdownText.setOnClickListener(null);
            countdownTip.setOnClickListener(null);
            pregnancyTip.setOnClickListener(null);
            pregnancyTip.setVisibility(View.GONE);
        }
        // Refreshes the action labels from the periodStatus just computed. countLayout is only
        // ever made visible here, never hidden.
        updateActionText(activity);
        if (dataHelper.hasPeriods(activity)) {
            countLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows styled text alone in the countdown view and hides the tip and the next-period and
     * fertile lines, so the pregnancy weeks view replaces anything filled earlier in the pass.
     * Arabic and Persian get 80% of the base size.
     */
    private void showCountdownText(Context context, CharSequence text) {
        countdownTip.setVisibility(View.GONE);
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText(text);
        Locale locale = getLocale(context);
        String language = locale.getLanguage();
        language = language.toLowerCase();
        if (language.equals("ar") || language.equals("fa")) {
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size) * 0.8f);
        } else {

            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size));
        }
        // The pregnancy tip becomes visible here with its fixed caption, under the weeks count.
        pregnancyTip.setVisibility(View.VISIBLE);
        pregnancyTip.setText(getString(R.string.since_pregnency));
        nextPeriodLayout.setVisibility(View.GONE);
        nextPeriod.setText("");
        nextFertileLayout.setVisibility(View.GONE);
        nextFertile.setText("");
    }

    /**
     * Shows a number with a separate caption for the pregnancy day countdown and clears the other
     * lines. Spanish gets 80% of the base size.
     */
    private void showCountdownWithTip(Context context, String count, String tip) {
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText(count);
        Locale locale = getLocale(context);
        String language = locale.getLanguage();
        language = language.toLowerCase();
        if (language.equals("es")) {
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size) * 0.8f);
        } else {
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size));
        }
        countdownTip.setVisibility(View.VISIBLE);
        countdownTip.setText(tip);
        pregnancyTip.setVisibility(View.GONE);
        pregnancyTip.setText("");
        nextPeriodLayout.setVisibility(View.GONE);
        nextPeriod.setText("");
        nextFertileLayout.setVisibility(View.GONE);
        nextFertile.setText("");
    }

    /**
     * Maps periodStatus to the bubble and tap-me labels; a status outside 1 to 4 leaves the old
     * texts. A NullPointerException here, for example with the views not yet bound, is reported
     * instead of propagated.
     */
    private void updateActionText(Context context) {
        try {
            switch (periodStatus) {
                case statusStart:
                    startEndTip.setText(getString(R.string.main_period_start));
                    tapMeTip.setText(getString(R.string.main_tap_me));
                    break;
                case statusEnd:
                    startEndTip.setText(getString(R.string.main_period_end));
                    tapMeTip.setText(getString(R.string.main_tap_me));
                    break;
                case statusPregnancy:
                    startEndTip.setText(getString(R.string.set_pregnancy_title));
                    tapMeTip.setText(getString(R.string.option));
                    break;
                case statusEdit:
                    startEndTip.setText(getString(R.string.edit_period));
                    tapMeTip.setText(getString(R.string.main_tap_me));
                    break;
            }
        } catch (NullPointerException e) {
            CrashHelper.getInstance().reportException(context, e);
        }

    }

    /**
     * Acts on the status left by the last updateView. Start opens PeriodStartActivity, end opens
     * PeriodEditActivity with edit_type 1, edit opens it with edit_type 0, and pregnancy opens the
     * tip page.
     */
    private void onActionClick(Context context) {
        switch (periodStatus) {
            case statusStart:
            case statusEnd: {
                Intent it;
                if (periodStatus == statusStart) {
                    it = new Intent(context, PeriodStartActivity.class);
                    startActivity(it);
                } else {
                    it = new Intent(context, PeriodEditActivity.class);
                    it.putExtra("edit_type", 1);
                    startActivity(it);
                }
            }
            break;
            case statusPregnancy: {
                openTipPage("点击宠物");
            }
            break;
            case statusEdit: {
                Intent it = new Intent(context, PeriodEditActivity.class);
                it.putExtra("edit_type", 0);
                startActivity(it);
            }
            break;
        }
    }

    /**
     * Shows how many days have passed since date, which updateView passes as the latest period's
     * start plus its period length. Zero or negative counts show the "period is coming" text at 22
     * sp, except for Macedonian, Serbian, Dutch and Ukrainian, which always show the plural count.
     */
    private void showDaysLate(Context context, long date) {
        Locale locale = getLocale(context);
        String language = locale.getLanguage();
        language = language.toLowerCase();
        int dayOfLate = AppSettings.DateUtils.daysBetween(AppSettings.DateUtils.startOfDay(date), selectedDate);
        if (dayOfLate < 1 && !language.equals("mk") && !language.equals("sr") && !language.equals("nl") && !language.equals("uk")) {
            countdownText.setVisibility(View.VISIBLE);
            String str = getString(R.string.period_is_coming);
            countdownText.setText(str);
            countdownText.setTextSize(22);
            countdownTip.setVisibility(View.GONE);
        } else {
            // Japanese, Urdu and Italian put the number inside the caption through a format
            // argument and leave the big number empty; Urdu's caption is also enlarged by 20%.
            if (language.equals("ja") || language.equals("ur") || language.equals("it")) {
                countdownText.setText("");
                countdownText.setVisibility(View.VISIBLE);
                countdownTip.setVisibility(View.VISIBLE);
                if (language.equals("ur")) {
                    countdownTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                            .getDimension(R.dimen.main_countdown_text_tip_size) * 1.2f);
                }
                int strRes = LanguageUtils.selectPluralEnPt(context, dayOfLate,
                        R.string.main_days_late_1,
                        R.string.main_days_late,
                        R.string.main_days_late_2);
                String str = getString(strRes, dayOfLate);
                countdownTip.setText(str);
            } else {
                countdownText.setVisibility(View.VISIBLE);
                // Other languages show the number in the large view with a trailing space and a
                // plural caption chosen for the count.
                countdownText.setText(String.valueOf(dayOfLate) + " ");
                countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.main_countdown_text_size));
                countdownTip.setVisibility(View.VISIBLE);
                int strRes = LanguageUtils.selectPluralEnPt(context, dayOfLate,
                        R.string.main_days_late_1,
                        R.string.main_days_late,
                        R.string.main_days_late_2);
                String str = getString(strRes);

                countdownTip.setText(str);
            }
        }

    }

    /**
     * Shows "day N of period", choosing a layout per language. Japanese, Korean and Hebrew put the
     * formatted day into one string at 60% size. The Arabic, Indonesian, Romanian, Turkish,
     * Hungarian, Thai and Persian group uses 50% size, or 40% for Thai.
     */
    private void showDayOfPeriod(Context context, int num) {
        Locale locale = getLocale(context);
        String language = locale.getLanguage();
        language = language.toLowerCase();
        if (language.equals("ja") || language.equals("ko") || language.equals("iw")) {
            countdownText.setVisibility(View.VISIBLE);
            String text = getString(R.string.main_of_period, AppSettings.DateUtils.formatDayUnit(num, getLocale(context)));
            countdownText.setText(text);
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size) * 0.6f);
            countdownTip.setVisibility(View.GONE);
        } else if (language.equals("ar") || language.equals("in") || language.equals("ro") || language.equals("tr") || language.equals("hu") || language.equals("th") || language.equals("fa")) {
            countdownText.setVisibility(View.VISIBLE);
            String text = getString(R.string.main_of_period, AppSettings.DateUtils.formatDayUnit(num, getLocale(context)));
            countdownText.setText(text);
            if (language.equals("th")) {
                countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.main_countdown_text_size) * 0.4f);
            } else {
                countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.main_countdown_text_size) * 0.5f);
            }
            countdownTip.setVisibility(View.GONE);
        } else if (language.equals("fr")) {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(AppSettings.DateUtils.formatDayUnit(num, getLocale(context)) + " ");
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size));
            countdownTip.setVisibility(View.VISIBLE);
            // French adds an ordinal suffix to the caption: "er" after day 1, "ème" after every
            // other day.
            if (num == 1) {
                countdownTip.setText("er " + getString(R.string.main_of_period));
            } else {
                countdownTip.setText("\u00E8me " + getString(R.string.main_of_period));
            }
        } else if (language.equals("nl")) {
            countdownText.setVisibility(View.VISIBLE);
            String t = AppSettings.DateUtils.formatDayUnit(num, getLocale(context));
            countdownText.setText(t + " ");
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size));
            countdownTip.setVisibility(View.VISIBLE);
            countdownTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_tip_size) * 0.8f);
            String text = getString(R.string.main_of_period);
            countdownTip.setText(text);
        } else {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(AppSettings.DateUtils.formatDayUnit(num, getLocale(context)) + " ");
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size));
            countdownTip.setVisibility(View.VISIBLE);
            String text = getString(R.string.main_of_period);
            countdownTip.setText(text);
        }
    }

    /**
     * Shows days from today until date. A date in the past gives a zero or negative count, which
     * is displayed as is. The listed languages put the number into the caption; Russian, Spanish,
     * Portuguese and Urdu also enlarge that caption by 20%.
     */
    private void showDaysLeft(Context context, long date) {
        Locale locale = getLocale(context);
        String language = locale.getLanguage();
        language = language.toLowerCase();
        int dayOfLate = AppSettings.DateUtils.daysBetween(selectedDate, date);
        if (language.equals("ru") || language.equals("es") || language.equals("pt") || language.equals("ja")
                || language.equals("th") || language.equals("hr") || language.equals("uk") || language.equals("ur")) {
            countdownText.setText("");
            countdownText.setVisibility(View.VISIBLE);
            countdownTip.setVisibility(View.VISIBLE);
            if (language.equals("ru") || language.equals("es") || language.equals("pt") || language.equals("ur")) {
                countdownTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.main_countdown_text_tip_size) * 1.2f);
            }
            int strRes = LanguageUtils.selectPluralEnPt(context, dayOfLate,
                    R.string.main_days_left_1,
                    R.string.main_days_left,
                    R.string.main_days_left_2);
            countdownTip.setText(getString(strRes, String.valueOf(dayOfLate)));
        } else {
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(String.valueOf(dayOfLate) + " ");
            countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimension(R.dimen.main_countdown_text_size));
            countdownTip.setVisibility(View.VISIBLE);

            int strRes = LanguageUtils.selectPluralEnPt(context, dayOfLate,
                    R.string.main_days_left_1,
                    R.string.main_days_left,
                    R.string.main_days_left_2);
            String str = getString(strRes);
            countdownTip.setText(str);
        }
    }

    /**
     * Shows the formatted next-period date. Right-to-left locales get a trailing space after the
     * date.
     */
    private void showNextPeriodDate(Context context, long date) {
        Locale locale = getLocale(context);
        nextPeriodLayout.setVisibility(View.VISIBLE);
        nextPeriodTip.setText(getString(R.string.main_next_period));
        if (LanguageUtils.isRtlLanguage(locale)) {
            nextPeriod.setText(AppSettings.DateUtils.formatDate(context, date, locale) + " ");
        } else {
            nextPeriod.setText(AppSettings.DateUtils.formatDate(context, date, locale));
        }
    }

    /**
     * Fills the fertile line from the following period's own window and shows only the date it
     * starts, using the same wide and narrow rules as updateView. A negative ovulation offset
     * shows nothing. A window closer than one day after menses also leaves the line as reset.
     * Periods under 21 days show the clickable tip instead.
     */
    private void showFertileInfo(final Context context, PeriodCompat periodAfterSelected) {
        CycleCalculator dateUtil = AppSettings.DateUtils;
        DatabaseUtils dataHelper = AppSettings.backupRepository;
        int pos = dateUtil.getOvulationOffset(context, dataHelper, periodAfterSelected);
        if (pos < 0)
            return;
        // Here the raw offset is used, not its absolute value, because negatives already returned
        // above.
        int diffWithEndDay = periodAfterSelected.getPeriod_length() - pos;
        if (periodAfterSelected.getPeriod_length() >= 21) {
            if (diffWithEndDay >= Math.abs(periodAfterSelected.getSafeMensesLength(true)) + 5 + 1) {
                long five = dateUtil.addDays(periodAfterSelected.getMenses_start(), (diffWithEndDay - 5));
                showFertileDate(context, dateUtil.startOfDay(five));
            } else if (diffWithEndDay >= Math.abs(periodAfterSelected.getSafeMensesLength(true)) + 1) {
                // Narrow case: the window starts the day after menses ends.
                long three = dateUtil.addDays(periodAfterSelected.getMenses_start(),
                        (Math.abs(periodAfterSelected.getSafeMensesLength(true)) + 1));
                showFertileDate(context, dateUtil.startOfDay(three));
            }
        } else {
            showFertileTip(context);
        }
    }

    /**
     * Turns the fertile caption into a clickable notice with a leading icon and zero margin, and
     * hides the date. updateView undoes each of these at its start.
     */
    private void showFertileTip(final Context context) {
        nextFertileLayout.setVisibility(View.VISIBLE);
        nextFertile.setVisibility(View.GONE);
        nextFertileTip.setVisibility(View.VISIBLE);
        nextFertileTip.setText(getString(R.string.main_next_fertile));
        nextFertileTip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_classic_new_tip, 0, 0, 0);
        MarginLayoutParams layoutParams = (MarginLayoutParams) nextFertileTip.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        nextFertileTip.setLayoutParams(layoutParams);
        nextFertileTip.setCompoundDrawablePadding((int) (8 * getResources().getDisplayMetrics().density));
        nextFertileTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNoFertileDialog(context);
            }
        });
    }

    /**
     * Explains that no fertile window is shown. The positive button opens the URL held in a string
     * resource in a browser. The negative one opens the cycle prediction settings with from=1 and
     * finishes the hosting activity. Any failure while building or showing the dialog is reported.
     */
    private void showNoFertileDialog(final Context context) {
        try {
            ThemedAlertDialog.Builder bd = new ThemedAlertDialog.Builder(context);
            bd.setTitle(getString(R.string.no_fo_title));
            bd.setMessage(getString(R.string.no_fo_tip));
            bd.setPositiveButton(getString(R.string.check_more_information),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String url = getString(R.string.setting_qa_z);
                                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(it);
                            } catch (Exception e) {
                                CrashHelper.getInstance().reportException(context, e);
                            }
                        }
                    });
            bd.setNegativeButton(getString(R.string.change_length),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, CyclePredictionActivity.class);
                            intent.putExtra("from", 1);
                            startActivity(intent);
                            // Finishing the host closes this screen as well, so the user goes back
                            // through the settings screen instead of returning here.
                            getActivity().finish();
                        }
                    });
            bd.create();

            bd.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(context, e);
        }

    }

    /**
     * Shows the fertile window's start date with the standard caption; RTL locales get a trailing
     * space.
     */
    private void showFertileDate(Context context, long date) {
        Locale locale = getLocale(context);
        nextFertileLayout.setVisibility(View.VISIBLE);
        nextFertile.setVisibility(View.VISIBLE);
        if (LanguageUtils.isRtlLanguage(locale)) {
            nextFertile.setText(AppSettings.DateUtils.formatDate(context, date, locale) + " ");
        } else {
            nextFertile.setText(AppSettings.DateUtils.formatDate(context, date, locale));
        }
        nextFertileTip.setVisibility(View.VISIBLE);
        nextFertileTip.setText(getString(R.string.main_next_fertile));
    }

    /**
     * Both this and showFertileActive replace the date with a label and hide the caption; they
     * differ only in the string.
     */
    private void showOvulationDay() {
        nextFertileLayout.setVisibility(View.VISIBLE);
        nextFertile.setVisibility(View.VISIBLE);
        nextFertile.setText(getString(R.string.ovulation_day));
        nextFertileTip.setVisibility(View.GONE);
    }

    private void showFertileActive() {
        nextFertileLayout.setVisibility(View.VISIBLE);
        nextFertile.setVisibility(View.VISIBLE);
        nextFertile.setText(getString(R.string.fertile_active));
        nextFertileTip.setVisibility(View.GONE);
    }

    /**
     * Every tap that leads here only notifies the inherited listener; goTo is not read.
     */
    private void openTipPage(String goTo) {
        if (listener != null) {
            listener.onTipRequested();
        }
    }

    /**
     * Posts the promotion and jump runnables on the looper of the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler() {
    };
    /**
     * Read by the jump loop before each repeat; while false, the loop keeps rescheduling itself.
     */
    boolean animationStopped = false;

    /**
     * Shows the pet promotion when PetHelper allows it or the app is in debug mode, and otherwise
     * hides the image and its tips. The promotion fades the image in over 1000 ms, then shows the
     * tips over 500 ms and starts the jump loop. Returns whether the promotion was started. Each
     * onResume runs this again.
     */
    boolean showPetAnimation() {
        final Context context = this.getContext();
        boolean notified = false;
        if (petPromoteImage != null) {
            // The promotion target is read once and captured, so taps lead to the same target
            // until the next resume.
            boolean shouldPromote = PetHelper.shouldPromote(context) || App.debugMode;
            if (shouldPromote) {
                final int promoteTarget = PetHelper.getPromoteTarget(context);
                // Posted with zero delay, so the visibility change and the animation run on a
                // later pass of the handler's message queue, after this method returns.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        petPromoteImage.setVisibility(View.VISIBLE);
                        petPromoteImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onPetClick(promoteTarget);
                                }
                            }
                        });
                        petPromoteTips.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onPetClick(promoteTarget);
                                }
                            }
                        });
                        final Animation animationShow = AnimationUtils.loadAnimation(context,
                                R.anim.classic_new_pet_show);
                        animationShow.reset();
                        // Duration and fill-after override the loaded resource, so the image keeps
                        // its final state after the show animation.
                        animationShow.setDuration(1000);
                        animationShow.setFillAfter(true);
                        animationShow.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                petPromoteTips.setVisibility(View.VISIBLE);
                                final Animation tipShow = AnimationUtils.loadAnimation(context,
                                        R.anim.classic_new_pet_tips_show);
                                tipShow.reset();
                                tipShow.setDuration(500);
                                tipShow.setFillAfter(true);
                                petPromoteTips.startAnimation(tipShow);

                                // The jump loop starts only after the show animation ends, so the
                                // image is already in place when it first jumps.
                                jumpPet(petPromoteImage);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        petPromoteImage.startAnimation(animationShow);
                    }
                }, 0);
                // The same listeners are also set at once, so taps work before the posted runnable
                // runs; the runnable sets them again.
                petPromoteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPetClick(promoteTarget);
                        }
                    }
                });
                petPromoteTips.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPetClick(promoteTarget);
                        }
                    }
                });
                // Marks that the promotion was scheduled; the animations themselves have not run
                // yet.
                notified = true;
            } else {
                // INVISIBLE keeps the space reserved, so hiding the promotion does not shift the
                // layout.
                petPromoteImage.setVisibility(View.INVISIBLE);
                petPromoteTips.setVisibility(View.INVISIBLE);
            }
        }
        return notified;
    }

    /**
     * Repeats the jump animation on pet with a 3-second pause. The first jump starts 3 s after the
     * call, and each finished jump posts the next one 3 s later while animationStopped is false.
     * Because every call replaces the jumpAnimation field, the most recent call's animation is the
     * one replayed.
     */
    public void jumpPet(final View pet) {
        jumpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.classic_new_pet_jump);
        jumpAnimation.reset();
        jumpAnimation.setFillAfter(true);
        jumpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!animationStopped && handler != null) {

                    // The repeat goes through the handler field and checks animationStopped again
                    // before starting, so setting the flag during the pause stops the loop.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!animationStopped && pet != null) {
                                pet.startAnimation(jumpAnimation);
                            }
                        }
                    }, 3000);
                }
            }
        });
        // The first jump is posted on a new Handler, bound to the calling thread, rather than on
        // the handler field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pet != null) {
                    pet.startAnimation(jumpAnimation);
                }
            }
        }, 3000);
    }
}
