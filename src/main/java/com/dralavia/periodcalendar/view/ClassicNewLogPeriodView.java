/*
 * Draws a summary of average period and cycle length. The period number and its label go above a
 * rounded bar, and the cycle number and label go right-aligned under the bar's end. The bar is a
 * background track spanning the cycle, with the period bar painted over it. The constructor
 * derives width, day spacing and height from the screen metrics, onMeasure reports those fixed
 * sizes, and onDraw lays everything out from them. When the cycle length is -1, the cycle number
 * and label are left out.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.pro.R;

public class ClassicNewLogPeriodView
  extends View
{
  private Paint paint = new Paint();
  private final int smallTextSize;
  private final int largeTextSize;
  private int periodColor;
  private int bgColor;
  private int grayColor;
  private float density;
  private float viewWidth;
  private float dayGap;
  private float viewHeight;
  private int periodLength;
  private int cycleLength;
  private Context context;
  /**
   * Serves both as the bar's cap radius and as its margin, so the bar is 2 * sidePadding high.
   */
  private float sidePadding;
  
  public ClassicNewLogPeriodView(Context context, int periodLength, int cycleLength)
  {
    super(context);
    this.smallTextSize = 14;
    this.largeTextSize = 20;
    this.periodLength = periodLength;
    this.cycleLength = cycleLength;
    this.context = context;
    this.density = context.getResources().getDisplayMetrics().density;
    // The width is six sevenths of the screen width, reported by onMeasure whatever the parent's
    // spec is.
    this.viewWidth = (context.getResources().getDisplayMetrics().widthPixels / 7.0F * 6.0F);
    this.sidePadding = (this.density * 8.0F);
    // an unknown cycle length (-1) is drawn as 28 days
    if (this.cycleLength != -1) {
      // Spreads the cycle's days over the width less both paddings, so the first and last days are
      // cycleLength - 1 gaps apart. For example, 28 days give 27 gaps.
      this.dayGap = ((this.viewWidth - 2.0F * this.sidePadding) / (this.cycleLength - 1));
    } else {
      this.dayGap = ((this.viewWidth - 2.0F * this.sidePadding) / 27.0F);
    }

    try {
      paint.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf"));
    } catch (Exception e) {
      paint.setTypeface(Typeface.DEFAULT);
      e.printStackTrace();
    }

    this.viewHeight = (80.0F * this.density);
    this.circleTop = (7.0F * this.viewHeight / 16.0F);
    
    this.periodColor = Color.parseColor("#f14765");
    this.grayColor = Color.parseColor("#989898");
    this.bgColor = Color.parseColor("#efefef");
  }
  /**
   * Declared after the constructor but still assigned there. It puts the bar's top at 7/16 of the
   * 80dp height.
   */
  private float circleTop;

  @Override
  public void onMeasure(int width, int height)
  {
    super.setMeasuredDimension((int)this.viewWidth, (int)this.viewHeight);
  }
  
  @Override
  public void onDraw(Canvas c)
  {
    this.paint.setAntiAlias(true);
    
    float left = 2.0F * this.sidePadding;
    // The x values are cap positions offset by 2 * sidePadding. Shapes are drawn one sidePadding
    // to the left of them, so the start cap is centred at sidePadding.
    float right = 2.0F * this.sidePadding + this.dayGap * (this.periodLength - 1);
    // Clamps the period bar to the track: to day 28 when the cycle is unknown, otherwise to the
    // cycle's last day.
    if (this.cycleLength == -1) {
      if (this.periodLength > 28)
      {
        right = 2.0F * this.sidePadding + this.dayGap * 27.0F;
      }
    }
    else if (this.periodLength > this.cycleLength) {
      right = 2.0F * this.sidePadding + this.dayGap * (this.cycleLength - 1);
    }
    float dayLimit = 2.0F * this.sidePadding + this.dayGap * 27.0F;
    if (this.cycleLength != -1) {
      dayLimit = 2.0F * this.sidePadding + this.dayGap * (this.cycleLength - 1);
    }
    float top = circleTop;
    float bottom = circleTop + 2.0F * this.sidePadding;
    
    this.paint.setTextSize(20.0F * this.density);
    Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
    float textHeight = (float)(Math.ceil(fontMetrics.descent - fontMetrics.ascent) / 2.0D);
    
    float periodBaseline = circleTop - 10.0F * this.density;
    
    // Puts the cycle text below the bar's bottom edge, lower by half a line height plus 10dp.
    float cycleBaseline = textHeight + (circleTop + 2.0F * this.sidePadding) + 10.0F * this.density;
    
    String periodText = String.valueOf(this.periodLength);
    // Removes the number's digits from the lowercased day-count text. The words left over fill the
    // resource's placeholder, and the number itself is drawn separately in larger type.
    String periodLabel = this.context.getString(R.string.average_period_length, new Object[] { LanguageUtils.formatDayCount(this.context, this.periodLength).toLowerCase().replace(periodText, "") });
    
    String cycleText = String.valueOf(this.cycleLength);
    String cycleLabel = this.context.getString(R.string.average_cycle_length, new Object[] { LanguageUtils.formatDayCount(this.context, this.cycleLength).toLowerCase().replace(cycleText, "") });
    
    this.paint.setTextSize(20.0F * this.density);
    // Each width is measured at the size that piece is drawn with, so the numbers and labels line
    // up end to end.
    float periodTextWidth = this.paint.measureText(periodText);
    float cycleTextWidth = this.paint.measureText(cycleText);
    this.paint.setTextSize(14.0F * this.density);
    float cycleLabelWidth = this.paint.measureText(cycleLabel);
    this.paint.setColor(this.periodColor);
    this.paint.setTextSize(20.0F * this.density);
    // The period number starts at x = 0, and its label follows right after the number's width.
    c.drawText(periodText, left - 2.0F * this.sidePadding, periodBaseline, this.paint);
    this.paint.setTextSize(14.0F * this.density);
    c.drawText(periodLabel, left - 2.0F * this.sidePadding + periodTextWidth, periodBaseline, this.paint);
    if (this.cycleLength != -1)
    {
      this.paint.setColor(this.grayColor);
      this.paint.setTextSize(20.0F * this.density);
      // The number and label together end exactly at dayLimit, the track's last cap position.
      c.drawText(cycleText, dayLimit - cycleTextWidth - cycleLabelWidth, cycleBaseline, this.paint);
      this.paint.setTextSize(14.0F * this.density);
      c.drawText(cycleLabel, dayLimit - cycleLabelWidth, cycleBaseline, this.paint);
    }
    // The track gets only an end cap. The period bar's start cap, drawn next, rounds the track's
    // left end.
    this.paint.setColor(this.bgColor);
    c.drawCircle(dayLimit - this.sidePadding, circleTop + this.sidePadding, this.sidePadding, this.paint);
    c.drawRect(left - this.sidePadding, top, dayLimit - this.sidePadding, bottom, this.paint);
    
    this.paint.setColor(this.periodColor);
    c.drawCircle(left - this.sidePadding, circleTop + this.sidePadding, this.sidePadding, this.paint);
    c.drawCircle(right - this.sidePadding, circleTop + this.sidePadding, this.sidePadding, this.paint);
    c.drawRect(left - this.sidePadding, top, right - this.sidePadding, bottom, this.paint);
  }
}
