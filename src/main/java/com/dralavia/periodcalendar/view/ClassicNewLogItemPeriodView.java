/*
 * Draws one row of a period history list as a horizontal dot-and-bar chart. One step along x
 * stands for one day of a scale sized for maxDays plus a 10% margin. A grey bar runs from day 1 to
 * day periodLength, and a red bar with end dots overlays it up to dayIndex, capped at
 * periodLength. Text shows dayIndex above the bar, the date range from startTime below it, and, at
 * the right edge, the day unit (with the period length when labelMode is 0) and optionally the
 * year. All geometry is fixed in the constructor, and onDraw only computes positions from it.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.util.Calendar;
import java.util.Locale;

public class ClassicNewLogItemPeriodView extends View {

	private Context context;
	private float density;
	private float viewWidth;
	private float startX;
	private float dotRadius;
	private float stepX;
	private float topY;
	private float bottomY;
	private int redColor;
    private int lineColor;
    private Paint paint = new Paint();
    
	private int dayIndex;
	private int periodLength;
	private int labelMode;
	private long startTime;
	private float rowHeight;
	private int labelColor;
	private boolean showYear;
	private int maxDays;

	public ClassicNewLogItemPeriodView(Context context, int dayIndex, 
			int periodLength, int labelMode, long startTime, boolean showYear, int maxDays) {
		super(context);

		this.dayIndex = dayIndex;
		this.periodLength = periodLength;
		this.labelMode = labelMode;
		this.startTime = startTime;
		this.context = context;
		this.showYear = showYear;
		
		density = context.getResources().getDisplayMetrics().density;
		// The row always takes 80% of the screen width, whatever the parent offers.
		viewWidth = context.getResources().getDisplayMetrics().widthPixels * 0.8f;
		dotRadius = 4 * density;
		startX = 2 * dotRadius;
		
		paint.setTextSize(density * 12);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		this.maxDays = maxDays;
		// Width per day: the usable width divided by maxDays plus a 10% margin. Example: density 2
		// and a 1080 px screen give viewWidth 864, dotRadius 8 and startX 16. With maxDays 30 the
		// divisor is 33, so stepX = (864 - 16 - 8) / 33, about 25.45. maxDays 0 makes the divisor
		// 0, which in float arithmetic yields Infinity.
		stepX = (viewWidth - startX - density * 4) / (this.maxDays + (int) Math.floor(this.maxDays * 0.1));
		rowHeight = density * 50;
		// The bar line sits at 7/16 of the 50dp row, and the date baseline is placed relative to
		// 10/16.
		topY = rowHeight * 7 / 16;
		bottomY = rowHeight * 10 / 16;
		redColor = Color.parseColor("#f56f6c");
		lineColor = Color.parseColor("#d5c3ac");
		labelColor = Color.parseColor("#d5c3ac");
	}

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(
        		(int)viewWidth, 
        		(int)rowHeight);
    }
    
	@Override
	public void onDraw(Canvas canvas) {
		
		paint.setAntiAlias(true);
		
		float startDotX = startX;
		// Day n sits at startX + stepX * (n - 1). The red segment ends at dayIndex, capped at
		// periodLength.
		float endDotX = startDotX + stepX * (dayIndex - 1);
		if (dayIndex > periodLength) {
			endDotX = startDotX + stepX * (periodLength - 1);
		}
		float stopDotX = viewWidth - density * 4;
		float prevStopDotX = startDotX + stepX * (periodLength - 1);
		float dotY = topY + dotRadius;
	    // The bars are 2dp tall and centred on the dot centres.
	    float eraseY = dotY - density;
	    float eraseHeight = 2 * density;
		
		float topDayLableY = topY - density * 8 + dotRadius;
    	float bottomTimeY = bottomY + density * 8 + dotRadius;
    	
    	String dayLable = "" + dayIndex;
    	// The context must be a BaseActivity, otherwise this cast throws ClassCastException.
    	Locale locale = ((BaseActivity) context).locale;
    	String periodLable = LanguageUtils.getDayUnit(dayIndex, context);
    	// The range ends dayIndex - 1 days after startTime, so dayIndex 1 shows the same date
    	// twice.
    	long toTime = AppSettings.DateUtils.addDays(startTime, dayIndex -1);
    	String starTimeStr = AppSettings.DateUtils.formatDate(context, startTime, locale) + 
        		"-" + AppSettings.DateUtils.formatDate(context, toTime, locale);
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(startTime);
    	String yearStr = calendar.get(Calendar.YEAR) + "";
    	
    	String periodLengthStr = periodLength + " ";
    	
    	paint.setColor(redColor);
    	// 周期天数标签
    	if (dayIndex >= maxDays) {
    		canvas.drawText(
    				dayLable, 
    				(startX + (maxDays + 1) / 2f * stepX - stepX) - dotRadius - (paint.measureText(dayLable) / 2f) , 
    				topDayLableY, 
    				paint);
    	} else {
    		canvas.drawText(
    				dayLable, 
    				(startX + (dayIndex + 1) / 2f * stepX - stepX) - dotRadius - (paint.measureText(dayLable) / 2f) , 
    				topDayLableY, 
    				paint);
    	}
    	
    	// 月经时间
    	canvas.drawText(
    			starTimeStr, 
    			startX - dotRadius * 2, 
    			bottomTimeY, 
    			paint);
    	
    	// 年份
    	if (showYear) {
	    	canvas.drawText(
	    			yearStr, 
	    			stopDotX - paint.measureText(yearStr), 
	    			bottomTimeY, 
	    			paint);
    	}
    	

    	paint.setColor(labelColor);
    	// 经期天数
    	if (labelMode == 0) {
    		// Right-aligned so that the period length sits just left of the unit text drawn next,
    		// both ending at stopDotX.
    		canvas.drawText(
    				periodLengthStr, 
    				stopDotX - paint.measureText(periodLable) - paint.measureText(periodLengthStr), 
    				topDayLableY, 
    				paint);
    	} 
    	// Days
    	canvas.drawText(
    			periodLable, 
    			stopDotX - paint.measureText(periodLable), 
    			topDayLableY, 
    			paint);
    	
    	
        // 尾部点
    	paint.setColor(lineColor);
        // The grey track and its end dot are drawn first so the red progress bar drawn next covers
        // them up to endDotX.
        canvas.drawCircle(prevStopDotX - dotRadius, topY + dotRadius, dotRadius, paint);
        canvas.drawRect(startDotX - dotRadius, eraseY, prevStopDotX - dotRadius, eraseY + eraseHeight, paint);
        
        // 橙色点
    	paint.setColor(redColor);
        canvas.drawCircle(startDotX - dotRadius, topY + dotRadius, dotRadius, paint);
        canvas.drawCircle(endDotX - dotRadius, topY + dotRadius, dotRadius, paint);
        canvas.drawRect(startDotX - dotRadius, eraseY, endDotX - dotRadius, eraseY + eraseHeight, paint);
	}
	
}
