/*
 * Draws a horizontal cycle timeline: a grey track with rounded ends, a bar for the current period,
 * an optional bar for the predicted next period, and an optional fertile band with an ovulation
 * icon. Below the track it draws a today icon and a draggable block labelled "Today" or "Day N".
 * The constructor reads the first entry of AppSettings.periods, fixes the geometry from the
 * display density and width, and builds statusList through getPeriodStatus. Each tick on the track
 * lines up with one list index. A touch moves the block, snaps it to the nearest index, and passes
 * that day's DayStatus to the listener. The listener must be set before the first touch, because
 * onTouchEvent calls it without a null check.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.BitmapCache;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.VibratorHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主界面月经状况展示View
 */
public class PeriodStatusView extends View {
    private Context context;
    private Paint paint = new Paint();

    private float density;
    private float blockLeft;
    private float blockTop;
    private float blockBottom;
    /**
     * The x coordinate of the block's centre in view pixels. onTouchEvent keeps it between the two
     * ends of the track.
     */
    private float touchX = 0;
    /**
     * A value of 0 means today is outside the shown range, and onDraw then skips the today icon.
     */
    private float todayX = 0;
    private float dayWidth;
    private float margin;
    private float screenWidth;
    private float contentWidth;
    private float radius;
    private float iconY;
    private float viewHeight;

    private int periodColor;
    private int predictedPeriodColor;
    private int backgroundColor;
    private int fertileColor;
    private int periodDays;
    private int cycleLength;
    private int periodLength;

    /**
     * These are 1-based day numbers within the cycle. The defaults remain unless getFertileDays
     * returns exactly three values.
     */
    private int fertileStart = 12;
    private int fertileEnd = 18;
    private int ovulationDay = 14;

    private String statusText;
    private float textSize;
    private Typeface typeface;

    private int blockWidth;
    private int blockHeight;
    private Bitmap blockBitmap;
    private Bitmap todayIcon;
    private Bitmap ovulationIcon;
    private int todayIconWidth;
    private int ovulationIconWidth;
    private int todayIconHeight;
    private int ovulationIconHeight;
    private boolean showFertile = false;
    private boolean showNextCycle = false;

    private ArrayList<DayStatus> statusList;

    private int totalDays;
    /**
     * Starts at -1, so the first touch on any index counts as a change.
     */
    private int lastIndex = -1;
    private int selectedIndex;

    private UpdateTextListener updateTextListener;

    public PeriodStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The pregnancy-mode top margin is used only when pregnancy mode is on; otherwise the
        // other margin resource replaces it.
        int topMargin = context.getResources().getInteger(R.integer.main_period_status_margin_top);
        if (!AppSettings.isPregnancyMode(context)) {
            topMargin = context.getResources().getInteger(R.integer.main_period_status_margin_top_no_pregnancy);
        }

        // Sizes are in dp scaled by density. The view is inset 16dp from the screen width. The
        // track is 16dp tall (twice the radius) and starts at topMargin+2dp. The block and icons
        // sit at topMargin+29dp.
        contentWidth = screenWidth - 16 * density;
        radius = 8 * density;
        viewHeight = (topMargin + 72) * density;
        blockTop = (topMargin + 2) * density;
        blockBottom = blockTop + radius * 2;
        iconY = (topMargin + 29) * density;
        margin = 21 * density;
        showFertile = AppSettings.isOvulationShown(context);
        showNextCycle = AppSettings.isPredictionEnabled(context);

        // AppSettings.periods must already hold at least one period; get(0) throws on an empty
        // list.
        PeriodCompat period = AppSettings.periods.get(0);
        periodDays = Math.abs(period.getMenses_length());
        cycleLength = AppSettings.DateUtils.calcPeriodLength(context, new PeriodCompat());
        periodLength = period.getPeriod_length();
        // With a period length of 28 and a cycle length of 28, the track spans 56 day intervals
        // with prediction on, or 27 with it off. Either way statusList gets totalDays+1 entries.
        if (showNextCycle) {
            totalDays = cycleLength + period.getPeriod_length();
        } else {
            totalDays = period.getPeriod_length() - 1;
        }

        ArrayList<Integer> list = AppSettings.DateUtils.getFertileDays(this.context, period);
        if (list != null && list.size() == 3) {
            fertileStart = list.get(0);
            ovulationDay = list.get(1);
            fertileEnd = list.get(2);
        }
        statusList = getPeriodStatus();
        // The span between the centres of the two rounded ends is split into totalDays intervals.
        // For example, at density 2 on a 1080px screen, contentWidth is 1048 and the span is
        // 1048−32−84=932. With 56 intervals, that gives a dayWidth of about 16.64px.
        dayWidth = (contentWidth - radius * 2 - margin * 2) / totalDays;
        int todayIndex = AppSettings.DateUtils.daysBetween(period.getMenses_start(), AppSettings.DateUtils.getToday());
        // Today gets an icon only when its index falls between 0 and totalDays inclusive.
        // Otherwise the block starts at the left end with the label "Day 1".
        if (todayIndex >= 0 && todayIndex <= totalDays) {
            todayX = todayIndex * dayWidth + radius + margin;
            touchX = todayX;
            statusText = this.context.getResources().getString(R.string.today);
        } else {
            touchX = radius + margin;
            statusText = context.getString(R.string.day) + " " + 1;
        }

        periodColor = 0xffe76972;
        predictedPeriodColor = 0xfff8b7b7;
        backgroundColor = 0xffededed;
        fertileColor = 0xffffc191;

        textSize = context.getResources().getDimension(R.dimen.peirod_status_block_text_size);
        try {
            // If the system font file cannot be loaded, the exception is printed and the paint
            // keeps its default typeface.
            typeface = Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf");
            if (typeface != null) {
                paint.setTypeface(typeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        blockBitmap = BitmapCache.loadBitmap(context, R.drawable.bg_period_status_block);
        blockWidth = blockBitmap.getWidth();
        blockHeight = blockBitmap.getHeight();
        todayIcon = BitmapCache.loadBitmap(context, R.drawable.icon_period_status_today);
        todayIconWidth = todayIcon.getWidth();
        todayIconHeight = todayIcon.getHeight();
        ovulationIcon = BitmapCache.loadBitmap(context, R.drawable.icon_period_status_ovulation);
        ovulationIconWidth = ovulationIcon.getWidth();
        ovulationIconHeight = ovulationIcon.getHeight();

    }

    public void setUpdateTextListener(UpdateTextListener listener) {
        this.updateTextListener = listener;
        // Adding half a day before truncating rounds to the nearest tick. For example, an offset
        // of 25px with a dayWidth of 16.64 gives (25+8.32)/16.64 = 2.0, which is index 2.
        int index = (int) ((touchX - radius - margin + dayWidth / 2) / dayWidth);
        if (index >= 0 && index < statusList.size()) {
            updateTextListener.updateText(statusList.get(index), contentWidth - margin * 2);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the view always takes its fixed width and height.
        this.setMeasuredDimension((int) contentWidth, (int) viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        // The block is clamped to the track ends. At the right end the index works out to
        // totalDays, which is the last valid index in statusList.
        if (touchX <= radius + margin) {
            touchX = radius + margin;
        } else if (touchX >= contentWidth - radius - margin) {
            touchX = contentWidth - radius - margin;
        }

        //判断位于第几天
        selectedIndex = (int) ((touchX - radius - margin + dayWidth / 2) / dayWidth);

        // The listener, label and 1ms vibration fire only when the nearest index changes, not on
        // every move event.
        if (selectedIndex != lastIndex) {
            if (statusList != null && selectedIndex >= 0 && selectedIndex < statusList.size()) {
                lastIndex = selectedIndex;
                DayStatus status = statusList.get(selectedIndex);
                updateTextListener.updateText(status, contentWidth - margin * 2);
                if (status.isToday) {
                    statusText = context.getString(R.string.today);
                } else {
                    statusText = context.getString(R.string.day_x, status.dayNumber);
                }
                VibratorHelper.getInstance().getVibrator(context).vibrate(1);
            }
            lastIndex = selectedIndex;
        }
        // The view redraws and returns true on every event, so it keeps receiving the move events
        // of a drag.
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        //灰色时间轴
        paint.setColor(backgroundColor);
        // The grey track is drawn as a circle at each end, joined by a rectangle.
        blockLeft = radius + margin;
        canvas.drawCircle(blockLeft, blockTop + radius, radius, paint);
        canvas.drawRect(blockLeft, blockTop, contentWidth - blockLeft, blockBottom, paint);
        canvas.drawCircle(contentWidth - blockLeft, blockTop + radius, radius, paint);
        if (todayX != 0) {
            canvas.drawBitmap(todayIcon, todayX - todayIconWidth / 2f, iconY, paint);
        }
        canvas.drawBitmap(blockBitmap, touchX - blockWidth / 2f, iconY, paint);


        //月经
        blockLeft = radius + margin;
        paint.setColor(periodColor);
        canvas.drawCircle(blockLeft, blockTop + radius, radius, paint);
        // The period bar runs from tick 0 to tick periodDays. This matches getPeriodStatus, which
        // marks indices 0 through |menses length| as period days.
        canvas.drawRect(blockLeft, blockTop, blockLeft + dayWidth * periodDays, blockBottom, paint);
        canvas.drawCircle(blockLeft + dayWidth * periodDays, blockTop + radius, radius, paint);

        //月经预测
        if (showNextCycle) {
            // The predicted bar starts at tick periodLength, the index where the predicted entries
            // begin in statusList.
            blockLeft = radius + dayWidth * periodLength + margin;
            paint.setColor(predictedPeriodColor);
            canvas.drawCircle(blockLeft, blockTop + radius, radius, paint);
            canvas.drawRect(blockLeft, blockTop, blockLeft + dayWidth * periodDays, blockBottom, paint);
            canvas.drawCircle(blockLeft + dayWidth * periodDays, blockTop + radius, radius, paint);
        }

        if (showFertile && fertileStart > 0 && fertileEnd > 0) {
            //排卵期
            blockLeft = radius + dayWidth * (fertileStart - 1) + margin;
            paint.setColor(fertileColor);
            canvas.drawCircle(blockLeft, blockTop + radius, radius, paint);
            canvas.drawRect(blockLeft, blockTop, radius + dayWidth * (fertileEnd - 1) + margin, blockBottom, paint);
            canvas.drawCircle(radius + dayWidth * (fertileEnd - 1) + margin, blockTop + radius, radius, paint);
            if (ovulationDay > 0) {
                // The ovulation icon is centred both horizontally on its day's tick and vertically
                // on the track.
                canvas.drawBitmap(ovulationIcon, radius + dayWidth * (ovulationDay - 1) - ovulationIcon.getWidth() / 2 + margin, blockTop + radius - ovulationIcon.getHeight() / 2, paint);
            }
        }
        //画方块内的文字
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);
        float textSize = paint.measureText(statusText);
        // Text that is too wide is scaled down to fit the block. For example, with a size of 30
        // and a text width of 120 in a 100px block, the new size is 30×100/120−0.5 = 24.5. The
        // field textSize keeps the base size, so every draw starts again from it.
        if (textSize >= blockWidth) {
            paint.setTextSize(this.textSize * blockWidth / textSize - 0.5F);
        }
        textSize = paint.measureText(statusText);
        Rect textBound = new Rect();
        paint.getTextBounds(statusText, 0, statusText.length(), textBound);
        // The text is centred horizontally on the block. Vertically, it is centred in the block
        // area below a 3dp inset, with 3/8 of the text height added to place the baseline.
        canvas.drawText(statusText, touchX - textSize / 2, iconY + 3 * density + (blockHeight - 3 * density) / 2 + textBound.height() * 3 / 8f, paint);

    }


    /**
     * DayStatus describes one day on the timeline. type takes the values −1, 0, 1 or 2. dayNumber
     * is 1-based and restarts at 1 in the predicted cycle.
     */
    public class DayStatus {
        public int type = -1;
        public long date;
        public int dayNumber;
        public boolean isToday;
        public boolean isOvulation;
        public boolean isFertile;
        public boolean isPeriod;
        public boolean isNextCycle;
    }

    public ArrayList<DayStatus> getPeriodStatus() {
        ArrayList<DayStatus> result = new ArrayList<>();
        PeriodCompat period = AppSettings.periods.get(0);

        // Only type 1 notes from menses start through menses start + period length are fetched.
        ArrayList<NoteCompat> notes = AppSettings.backupRepository.getNotes(context, period.getMenses_start(), AppSettings.DateUtils.addDays(period.getMenses_start(), period.getPeriod_length()));
        HashMap<Long, Boolean> noteList = new HashMap<>();
        for (NoteCompat note : notes) {
            // Only dates whose ovulation test result equals 1 are kept, as keys for fast lookup by
            // date.
            if (note.getOvulationTestResult() == 1) {
                noteList.put(note.getDate(), true);
            }
        }

        //真实月经状态
        long today = AppSettings.DateUtils.getToday();
        boolean isLastRealRelation = false;
        for (int i = 0; i < period.getPeriod_length(); i++) {
            DayStatus status = new DayStatus();
            status.date = AppSettings.DateUtils.addDays(period.getMenses_start(), i);
            if (today == status.date) {
                status.isToday = true;
            }
            status.dayNumber = i + 1;
            status.type = 0;
            // The comparison is inclusive, so a menses length of 5 marks indices 0 through 5,
            // which are days 1 to 6.
            if (i <= Math.abs(period.getMenses_length())) {
                status.isPeriod = true;
                status.type = -1;
            }


            if (showFertile && fertileStart != -1 && fertileEnd != -1) {
                // With a fertile window of 12 to 18, days 12 to 21 get type 1. Only days 12 to 18
                // are flagged as fertile or as ovulation.
                if (fertileStart <= status.dayNumber && status.dayNumber <= fertileEnd + 3) {
                    status.type = 1;
                    if (status.dayNumber <= fertileEnd) {
                        if (status.dayNumber == ovulationDay) {
                            status.isOvulation = true;
                        } else {
                            status.isFertile = true;
                        }
                    }
                }
            }


            // The ovulation day gets type 2. So do the one or two days before it, as far as they
            // exist and are not period days.
            if (status.dayNumber == ovulationDay) {
                if (i == 1 && !result.get(i - 1).isPeriod) {
                    result.get(i - 1).type = 2;
                } else if (i >= 2) {
                    if (!result.get(i - 1).isPeriod) {
                        result.get(i - 1).type = 2;
                    }
                    if (!result.get(i - 2).isPeriod) {
                        result.get(i - 2).type = 2;
                    }
                }
                status.type = 2;
            }
            // The day after a positive ovulation test also gets type 2. Together with the two
            // preceding days marked below, each positive test marks up to four days.
            if (isLastRealRelation) {
                status.type = 2;
                isLastRealRelation = false;
            }
            if (noteList.containsKey(status.date)) {
                if (i == 1 && !result.get(i - 1).isPeriod) {
                    result.get(i - 1).type = 2;
                } else if (i >= 2) {
                    if (!result.get(i - 1).isPeriod) {
                        result.get(i - 1).type = 2;
                    }
                    if (!result.get(i - 2).isPeriod) {
                        result.get(i - 2).type = 2;
                    }
                }
                status.type = 2;
                isLastRealRelation = true;
            }
            // This is applied again last, so period days always end with type −1, whatever the
            // fertile, ovulation or test rules set above.
            if (i <= Math.abs(period.getMenses_length())) {
                status.isPeriod = true;
                status.type = -1;
            }
            result.add(status);
        }


        if (showNextCycle) {
            //预测月经状态
            long start = AppSettings.DateUtils.addDays(period.getMenses_start(), period.getPeriod_length());
            // The predicted cycle covers cycleLength+1 days starting right after the current
            // period. Its first |menses length|+1 days are period days. All other predicted days
            // keep type −1, and no fertile or test rules are applied to them.
            for (int i = 0; i < AppSettings.DateUtils.calcPeriodLength(context, new PeriodCompat()) + 1; i++) {
                DayStatus status = new DayStatus();
                status.date = AppSettings.DateUtils.addDays(start, i);
                if (today == status.date) {
                    status.isToday = true;
                }
                status.dayNumber = i + 1;
                if (i <= Math.abs(period.getMenses_length())) {
                    status.isPeriod = true;
                    status.isNextCycle = true;
                    status.type = -1;
                }
                result.add(status);
            }
        }
        return result;
    }

    /**
     * Receives the selected DayStatus together with the usable width, which is contentWidth minus
     * both margins.
     */
    public interface UpdateTextListener {
        public void updateText(DayStatus status, float w);
    }
}
