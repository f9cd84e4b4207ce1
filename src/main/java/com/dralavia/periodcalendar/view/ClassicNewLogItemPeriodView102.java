/*
 * Draws one fixed-size log row. A background track runs from the start cap to the cycle's end,
 * with a period bar painted over it and the period's date range above. Inside the bar it writes
 * the period length and, in label mode 0, the cycle length, and it can write the year below. The
 * constructor derives every dimension from the screen metrics and the day budget, so onMeasure
 * only reports them. onDraw turns each day count into an x of leftPadding + dayGap * (day - 1),
 * and draws every shape one radius to the left of that x. The context must be a BaseActivity,
 * because onDraw casts it to read the locale.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.dralavia.periodcalendar.BaseActivity;
import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;

import java.util.Calendar;
import java.util.Locale;

public class ClassicNewLogItemPeriodView102
  extends View
{
  /**
   * Shared by all drawing. onDraw changes its size and color and puts 12dp text back at the end,
   * because the cycle and year labels are measured at whatever size the paint holds when the next
   * draw starts.
   */
  private Paint paint = new Paint();
  private int periodColor;
  private int bgColor;
  private int textColor;
  private int periodCountColor;
  private int cycleLengthColor;
  private float density;
  private float viewWidth;
  private float dayGap;
  private float viewHeight;
  private Context context;
  private int periodLength;
  private int cycleLength;
  private int labelMode;
  private long startTime;
  private float radius;
  private float leftPadding;
  private float barTop;
  private float yearTop;
  private boolean showYear;
  private int maxDays;
  
  public ClassicNewLogItemPeriodView102(Context context, int periodLength, int cycleLength, int labelMode, long startTime, boolean showYear, int maxDays)
  {
    super(context);
    this.periodLength = periodLength;
    this.cycleLength = cycleLength;
    this.labelMode = labelMode;
    this.startTime = startTime;
    this.context = context;
    this.showYear = showYear;
    this.density = context.getResources().getDisplayMetrics().density;
    // The width is 80% of the screen width. onMeasure reports it no matter what the parent's
    // measure spec asks for.
    this.viewWidth = (context.getResources().getDisplayMetrics().widthPixels * 0.8F);
    this.radius = (this.density * 6.0F);
    // Shapes are drawn one radius left of their x, so the start cap is centred at leftPadding -
    // radius = radius. With a 6dp radius, the rounded start cap just touches the left edge at 0.
    this.leftPadding = (2.0F * this.radius);
    this.paint.setTextSize(12.0F * this.density);

    try {
      paint.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf"));
    } catch (Exception e) {
      paint.setTypeface(Typeface.DEFAULT);
      e.printStackTrace();
    }

    // The divisor adds a tenth of maxDays, rounded down. For example, maxDays 40 splits the usable
    // width into 40 + 4 = 44 day slots.
    this.maxDays = maxDays;
    // the bar leaves room for about 10% more days than the maximum
    this.dayGap = ((this.viewWidth - this.leftPadding - 4.0F * this.density) / (this.maxDays + (int)Math.floor(0.1D * this.maxDays)));
    this.viewHeight = (50.0F * this.density);
    this.barTop = (7.0F * this.viewHeight / 16.0F);
    this.yearTop = (10.0F * this.viewHeight / 16.0F);

    this.periodColor = Color.parseColor("#ff97a3");
    this.bgColor = Color.parseColor("#efefef");
    this.textColor = Color.parseColor("#323232");
    this.periodCountColor = Color.parseColor("#D70019");
    this.cycleLengthColor = Color.parseColor("#757575");
  }
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.setMeasuredDimension((int)this.viewWidth, (int)this.viewHeight);
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    this.paint.setAntiAlias(true);
    // A period longer than the cycle is cut back to the cycle's last day so the bar never runs
    // past the track.
    float periodEnd = this.leftPadding + this.dayGap * (this.periodLength - 1);
    
    float barStart = this.leftPadding;
    if (this.periodLength > this.cycleLength) {
      periodEnd = this.leftPadding + this.dayGap * (this.cycleLength - 1);
    }
    float rightLimit = this.viewWidth - 4.0F * this.density;
    float cycleEnd = this.leftPadding + this.dayGap * (this.cycleLength - 1);
    
    float top = this.barTop;
    float bottom = this.barTop + 2.0F * this.radius;
    
    // The date baseline is 10dp above the bar's vertical middle. The year baseline is 10dp plus
    // one radius below yearTop.
    float dateBaseline = this.barTop - 10.0F * this.density + this.radius;
    float yearBaseline = this.yearTop + 10.0F * this.density + this.radius;
    this.paint.setColor(this.bgColor);
    // The track's end cap and body come first, so the period bar painted next covers the track's
    // left end. The track has no start cap of its own.
    canvas.drawCircle(cycleEnd - this.radius, this.barTop + this.radius, this.radius, this.paint);
    canvas.drawRect(barStart - this.radius, top, cycleEnd - this.radius, bottom, this.paint);
    
    this.paint.setColor(this.periodColor);
    canvas.drawCircle(barStart - this.radius, this.barTop + this.radius, this.radius, this.paint);
    canvas.drawCircle(periodEnd - this.radius, this.barTop + this.radius, this.radius, this.paint);
    canvas.drawRect(barStart - this.radius, top, periodEnd - this.radius, bottom, this.paint);
    
    Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
    float textHeight = (float)(Math.ceil(fontMetrics.descent - fontMetrics.ascent) / 2.0D);
    

    // Puts the baseline inside the bar. Starting from the bar bottom, it rises 0.4 times the space
    // left once half the line height is taken from the bar's 2 * radius height.
    float dayBaseline = bottom - (this.radius * 2.0F - textHeight) * 0.4F;
    
    String periodText = String.valueOf(this.periodLength);
    
    Locale locale = ((BaseActivity) this.context).locale;
    // The range includes both ends, so a 5-day period ends 4 days after startTime.
    long periodEndTime = DateUtils.addDays(this.startTime, this.periodLength - 1);
    String dateRange = DateUtils.formatDate(this.context, this.startTime, locale) + "-" + DateUtils.formatDate(this.context, periodEndTime, locale);
    
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(this.startTime);
    // Calendar field 1 is YEAR, read in the default time zone.
    String yearText = String.valueOf(cal.get(1));
    
    // The trailing space keeps the right-aligned number one space clear of the track's end.
    String cycleText = String.valueOf(this.cycleLength) + " ";
    
    this.paint.setColor(this.cycleLengthColor);
    if (this.labelMode == 0) {
      // Right-aligns the cycle length to the track's end. It is clamped so it ends no further
      // right than 4dp before the view edge.
      if (cycleEnd - this.radius > rightLimit) {
        canvas.drawText(cycleText, rightLimit - this.paint.measureText(cycleText), dayBaseline, this.paint);
      } else {
        canvas.drawText(cycleText, cycleEnd - this.radius - this.paint.measureText(cycleText), dayBaseline, this.paint);
      }
    }
    this.paint.setColor(this.textColor);
    if (this.showYear) {
      canvas.drawText(yearText, rightLimit - this.paint.measureText(yearText), yearBaseline, this.paint);
    }
    this.paint.setTextSize(15.0F * this.density);
    canvas.drawText(dateRange, barStart - 2.0F * this.radius, dateBaseline, this.paint);
    this.paint.setTextSize(10.0F * this.density);
    this.paint.setColor(this.periodCountColor);
    // Centres the count on the bar's middle day, (n + 1) / 2. For example, n = 5 gives day 3, so x
    // = leftPadding + 2 * dayGap - radius, less half the text width. A length at or past maxDays
    // is centred on maxDays instead.
    if (this.periodLength >= this.maxDays) {
      canvas.drawText(periodText, this.leftPadding + this.dayGap * ((this.maxDays + 1) / 2.0F - 1.0F) - this.radius - this.paint.measureText(periodText) / 2.0F, dayBaseline, this.paint);
    } else {
      canvas.drawText(periodText, this.leftPadding + this.dayGap * ((this.periodLength + 1) / 2.0F - 1.0F) - this.radius - this.paint.measureText(periodText) / 2.0F, dayBaseline, this.paint);
    }
    this.paint.setTextSize(12.0F * this.density);
  }
}
