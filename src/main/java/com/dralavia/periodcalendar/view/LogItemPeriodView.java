/*
 * Draws a compact log row. A track runs to lastDay, with a theme-coloured bar to dayIndex painted
 * over it. The dayIndex number sits inside the bar, and in label mode 0 the lastDay number follows
 * the track. The width comes from the parent in onMeasure and the day spacing is derived from it
 * in onDraw, so drawing depends on a prior measure pass. The height is fixed by the cap radius and
 * the margin.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.dralavia.periodcalendar.pro.R;

public class LogItemPeriodView
  extends View
{
  private Paint paint = new Paint();
  private int dayLabelColor;
  
  private int labelColor;
  
  private int barColor;
  private int trackColor;
  private float density;
  private float radius;
  private float dayGap;
  private int viewWidth;
  private float topOffset;
  private Context context;
  private int dayIndex;
  private int lastDay;
  private int labelMode;
  private int maxDay;
  
  public LogItemPeriodView(Context context, int dayIndex, int lastDay, int labelMode, int maxDay)
  {
    super(context);
    
    this.context = context;
    this.dayIndex = dayIndex;
    this.lastDay = lastDay;
    this.labelMode = labelMode;
    this.maxDay = maxDay;
    this.density = context.getResources().getDisplayMetrics().density;
    this.radius = (this.density * 6.0F);
    // A 2dp margin above and below the bar, so the height is 2 * (radius + topOffset), which is 16dp.
    this.topOffset = (this.density * 2.0F);
    this.paint.setTextSize(12.0F * this.density);

    try
    {paint.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf"));
    } catch (Exception e) {
      paint.setTypeface(Typeface.DEFAULT);
      e.printStackTrace();
    }
    this.barColor = this.context.getResources().getColor(R.color.theme_color);
    this.trackColor = Color.parseColor("#E0E0E0");
    this.labelColor = Color.parseColor("#9E9E9E");
    this.dayLabelColor = Color.parseColor("#FFFFFF");
  }

  @Override
  public void onMeasure(int width, int height)
  {
    this.viewWidth = getDefaultSize(getSuggestedMinimumWidth(), width);
    setMeasuredDimension(this.viewWidth, (int)((this.radius + this.topOffset) * 2.0F));
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    // The next step recomputes the day spacing on each draw from the measured width. What is left
    // after the margins is split into maxDay - 1 gaps, so maxDay 31 gives 30.
    this.paint.setAntiAlias(true);
    // leave room on the right for a two-digit day label
    this.dayGap = ((this.viewWidth - 4.0F * this.density - this.paint.measureText("88") - this.radius * 2.0F) / (this.maxDay - 1));
    
    // Positions are cap centres. Starting at radius keeps the start cap inside the view.
    float left = this.radius;
    float periodEnd = left + this.dayGap * (this.dayIndex - 1);
    float trackEnd = left + this.dayGap * (this.lastDay - 1);
    // A dayIndex past lastDay is clamped so the bar never runs past the track.
    if (this.dayIndex > this.lastDay) {
      periodEnd = left + this.dayGap * (this.lastDay - 1);
    }
    float lastDayLabelWidth = this.paint.measureText(String.valueOf(this.lastDay));
    this.paint.setColor(this.trackColor);
    // If the end cap's centre would fall inside the room kept for the lastDay label, the shape
    // stops there as a square-ended rectangle with no end cap.
    if (trackEnd > this.viewWidth - 4.0F * this.density - lastDayLabelWidth)
    {
      canvas.drawRect(left, this.topOffset, this.viewWidth - 4.0F * this.density - lastDayLabelWidth, 2.0F * this.radius + this.topOffset, this.paint);
    }
    else
    {
      canvas.drawCircle(trackEnd, this.radius + this.topOffset, this.radius, this.paint);
      canvas.drawRect(left, this.topOffset, trackEnd, 2.0F * this.radius + this.topOffset, this.paint);
    }

    this.paint.setColor(this.barColor);
    // The bar's start cap also rounds the track's left end, which gets no cap of its own.
    canvas.drawCircle(left, this.radius + this.topOffset, this.radius, this.paint);
    if (periodEnd > this.viewWidth - 4.0F * this.density - lastDayLabelWidth)
    {
      canvas.drawRect(left, this.topOffset, this.viewWidth - 4.0F * this.density - lastDayLabelWidth, 2.0F * this.radius + this.topOffset, this.paint);
    }
    else
    {
      canvas.drawCircle(periodEnd, this.radius + this.topOffset, this.radius, this.paint);
      canvas.drawRect(left, this.topOffset, periodEnd, 2.0F * this.radius + this.topOffset, this.paint);
    }

    Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
    float textHeight = fontMetrics.descent - fontMetrics.ascent;
    // Puts the baseline inside the bar. From the bar bottom it rises 0.4 of the space left once
    // half the line height is taken from the bar height, then shifts down by topOffset.
    float baseline = 2.0F * this.radius - (2.0F * this.radius - (float)(Math.ceil(textHeight) / 2.0D)) * 0.4F + this.topOffset;
    if (this.labelMode == 0)
    {
      this.paint.setColor(this.labelColor);
      // The lastDay number goes 4dp past the track's end cap. If that would overflow, it is
      // right-aligned to the view edge instead.
      if (trackEnd + this.radius + 4.0F * this.density + lastDayLabelWidth > this.viewWidth) {
        canvas.drawText(String.valueOf(this.lastDay), this.viewWidth - lastDayLabelWidth, baseline, this.paint);
      } else {
        canvas.drawText(String.valueOf(this.lastDay), trackEnd + this.radius + 4.0F * this.density, baseline, this.paint);
      }
    }
    this.paint.setColor(this.dayLabelColor);
    if (this.dayIndex >= this.maxDay) {
      // Centres the number halfway between the start cap and the bar's end. For example, dayIndex
      // 5 gives left + 2 * dayGap. From maxDay on, it centres on maxDay's midpoint instead.
      canvas.drawText(String.valueOf(this.dayIndex), left + this.dayGap * ((this.maxDay - 1) / 2.0F) - this.paint.measureText(String.valueOf(this.dayIndex)) / 2.0F, baseline, this.paint);
    } else {
      canvas.drawText(String.valueOf(this.dayIndex), left + this.dayGap * ((this.dayIndex - 1) / 2.0F) - this.paint.measureText(String.valueOf(this.dayIndex)) / 2.0F, baseline, this.paint);
    }
  }
}
