/*
 * Draws a one-line report of the current cycle. A track spans the cycle, with the period segment
 * from day 1 painted over it. When the setting allows, it adds the fertile window, an ovulation
 * icon and the fertile dates above the bar. Below the bar it places a today icon and a localized
 * label. Day numbers count from startTime as day 1 and become an x of padding + dayGap * (day -
 * 1), with caps centred on those x values. The width comes from the parent in onMeasure, so onDraw
 * depends on a measure pass having run first. The height is fixed by the bar, icon and label
 * sizes.
 */
package com.dralavia.periodcalendar.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.BitmapCache;
import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;
import com.dralavia.periodcalendar.pro.R;

public class ClassicNewReportPeriodView
  extends View
{
  private Paint paint = new Paint();
  private int periodColor;
  private int trackColor;
  private int labelColor;
  private int fertileColor;
  private float density;
  private float viewWidth;
  private float dayGap;
  private BaseActivity activity;
  private float topY;
  private float gapY;
  private float padding;
  private long startTime;
  /**
   * The constructor replaces each of these initial day values.
   */
  private int todayDay = 4;
  private int cycleDays = 28;
  private int fertileStart = 12;
  private int fertileEnd = 18;
  private int ovulationDay = 14;
  private int currentDay = 1;
  private Bitmap todayIcon;
  private Bitmap ovulationIcon;
  private float baseLine;
  
  public ClassicNewReportPeriodView(BaseActivity activity, long startTime, long periodEndTime, long cycleEndTime, int fertileStart, int ovulationDay, int fertileEnd)
  {
    super(activity);
    
    this.activity = activity;
    this.startTime = startTime;
    // The period length counts both ends, so a period ending 4 days after the start counts 5 days.
    this.todayDay = (DateUtils.daysBetween(startTime, periodEndTime) + 1);
    // Unlike the two counts around it, this day difference gets no + 1. It is used directly as the
    // cycle's last day.
    this.cycleDays = DateUtils.daysBetween(startTime, cycleEndTime);
    // Today's day number in the cycle is 1 on the start day. onDraw shows the today icon only when
    // this is positive.
    this.currentDay = (DateUtils.daysBetween(startTime, System.currentTimeMillis()) + 1);
    this.fertileStart = fertileStart;
    this.ovulationDay = ovulationDay;
    this.fertileEnd = fertileEnd;
    
    this.density = activity.getResources().getDisplayMetrics().density;
    // Both the cap radius and half the bar's height, so the bar is 15dp high.
    this.padding = (7.5F * this.density);
    this.topY = (26.0F * this.density);
    
    this.gapY = (6.0F * this.density);
    
    this.periodColor = Color.parseColor("#F66069");
    this.trackColor = Color.parseColor("#EFEFEF");
    this.labelColor = Color.parseColor("#774D15");
    this.fertileColor = Color.parseColor("#FFC044");
    
    this.todayIcon = BitmapCache.loadBitmap(activity, R.drawable.ic_classic_new_period_view_today);
    this.ovulationIcon = BitmapCache.loadBitmap(activity, R.drawable.ic_classic_new_period_view_ovulation);
    
    paint.setAntiAlias(true);
    
    try {
      paint.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf"));
    } catch (Exception e) {
      paint.setTypeface(Typeface.DEFAULT);
      e.printStackTrace();
    }
    paint.setTextSize(13.0F * this.density);
    Paint.FontMetrics fm = paint.getFontMetrics();
    
    float textHeight = fm.descent - fm.ascent;
    // Half the 13dp line height plus gapY. onMeasure reserves 1.4 times this below the icon for
    // the today label.
    this.baseLine = ((float)(Math.ceil(textHeight) / 2.0D) + this.gapY);
  }
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    this.viewWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    // The height stacks the bar's top offset, the bar, a gap, the today icon and room for the
    // label.
    super.setMeasuredDimension((int)this.viewWidth, (int)(this.topY + 2.0F * this.padding + this.gapY + this.todayIcon.getHeight() + 1.4F * this.baseLine));
  }
  
  @Override
  public void onDraw(Canvas c)
  {
    // Recomputed on each draw from the measured width. cycleDays - 1 gaps span the width less both
    // paddings, so 28 days give 27 gaps.
    this.dayGap = ((this.viewWidth - 2.0F * this.padding) / (this.cycleDays - 1));
    float startX = this.padding;
    float periodEndX = this.padding + this.dayGap * (this.todayDay - 1);
    float cycleEndX = this.padding + this.dayGap * (this.cycleDays - 1);
    float fertileStartX = this.padding + this.dayGap * (this.fertileStart - 1);
    float fertileEndX = this.padding + this.dayGap * (this.fertileEnd - 1);
    float todayX = this.padding + this.dayGap * (this.currentDay - 1);
    float ovulationX = this.padding + this.dayGap * (this.ovulationDay - 1);
    float top = this.topY;
    float bottom = this.topY + 2.0F * this.padding;
    
    String fertileRange = DateUtils.formatDate(this.activity, DateUtils.addDays(this.startTime, this.fertileStart - 1), this.activity.locale) + " — " + DateUtils.formatDate(this.activity, DateUtils.addDays(this.startTime, this.fertileEnd - 1), this.activity.locale);
    
    String todayText = this.activity.getString(R.string.today);
    
    // The track goes first, so the period and fertile segments paint over it.
    this.paint.setColor(this.trackColor);
    c.drawCircle(cycleEndX, this.topY + this.padding, this.padding, this.paint);
    c.drawRect(startX, top, cycleEndX, bottom, this.paint);
    
    this.paint.setColor(this.periodColor);
    c.drawCircle(startX, this.topY + this.padding, this.padding, this.paint);
    c.drawCircle(periodEndX, this.topY + this.padding, this.padding, this.paint);
    c.drawRect(startX, top, periodEndX, bottom, this.paint);
    // The fertile window is drawn only when the ovulation setting is on and both of its ends are
    // positive day numbers.
    if ((AppSettings.isOvulationShown(this.activity)) && (this.fertileStart > 0) && (this.fertileEnd > 0))
    {
      this.paint.setColor(this.fertileColor);
      c.drawCircle(fertileStartX, this.topY + this.padding, this.padding, this.paint);
      c.drawCircle(fertileEndX, this.topY + this.padding, this.padding, this.paint);
      c.drawRect(fertileStartX, top, fertileEndX, bottom, this.paint);
      if (this.ovulationDay > 0) {
        // Centres the icon on the ovulation day's x and on the bar's vertical middle.
        c.drawBitmap(this.ovulationIcon, ovulationX - this.ovulationIcon.getWidth() / 2, this.topY + this.padding - this.ovulationIcon.getHeight() / 2, this.paint);
      }

      this.paint.setTextSize(14.0F * this.density);
      float rangeWidth = this.paint.measureText(fertileRange);
      try {
        paint.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf"));
      } catch (Exception e) {
        paint.setTypeface(Typeface.DEFAULT);
        e.printStackTrace();
      }

      // keep the date range inside the view
      float rangeX = fertileStartX - this.padding;
      if (rangeX + rangeWidth > this.viewWidth) {
        rangeX = this.viewWidth - rangeWidth;
      }
      // A baseline at 18dp puts the dates above the bar, whose top is at 26dp.
      c.drawText(fertileRange, rangeX, 18.0F * this.density, this.paint);
    }
    if (this.currentDay > 0) {
      // From the cycle's last day onward, the icon is pinned to the track's end. For example, day
      // 30 of a 28-day cycle shows at cycleEndX.
      if (this.currentDay < this.cycleDays)
      {
        this.paint.setColor(this.periodColor);
        c.drawBitmap(this.todayIcon, todayX - this.todayIcon.getWidth() / 2, this.topY + 2.0F * this.padding + this.gapY, this.paint);
      }
      else
      {
        this.paint.setColor(this.periodColor);
        c.drawBitmap(this.todayIcon, cycleEndX - this.todayIcon.getWidth() / 2, this.topY + 2.0F * this.padding + this.gapY, this.paint);
      }
    }
    this.paint.setColor(this.labelColor);
    
    try {
      // Sets the regular typeface again, because the fertile branch may have left Medium on the
      // shared paint for this and later draws.
      paint.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf"));
    } catch (Exception e) {
      paint.setTypeface(Typeface.DEFAULT);
      e.printStackTrace();
    }
    this.paint.setTextSize(16.0F * this.density);
    float todayWidth = this.paint.measureText(todayText);
    
    float todayTextX = todayX - todayWidth / 2.0F;
    // Centres the label on today's x, then clamps it so it ends no later than one padding past
    // cycleEndX and starts no earlier than x = 0.
    if (todayX + todayWidth / 2.0F > this.padding + cycleEndX) {
      todayTextX = this.padding + cycleEndX - todayWidth;
    } else if (todayTextX < startX - this.padding) {
      todayTextX = startX - this.padding;
    }
    c.drawText(todayText, todayTextX, this.topY + 2.0F * this.padding + this.gapY + this.todayIcon.getHeight() + this.baseLine, this.paint);
  }
}
