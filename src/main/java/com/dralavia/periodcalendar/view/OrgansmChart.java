/*
 * Draws a ring chart for a percentage. A pie of two arcs shows the given share and the rest, a
 * filled circle covers its middle, and the percentage text sits in the centre. Every size follows
 * from the radius of 50 times the display density, set in the constructor. onMeasure reports a
 * fixed square whatever the parent asks.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.dralavia.periodcalendar.pro.R;

public class OrgansmChart
  extends View
{
  private Paint paint = new Paint();
  private float radius = 50.0F;
  private int yesColor;
  private int noColor;
  
  private int sweepAngle;
  
  private String percentText;
  private float density;
  
  public OrgansmChart(Context context, int progress)
  {
    super(context);
    
    this.yesColor = context.getResources().getColor(R.color.organsm_color_yes);
    this.noColor = context.getResources().getColor(R.color.organsm_color_no);
    this.density = context.getResources().getDisplayMetrics().density;
    this.radius = (this.density * 50.0F);
    // Integer arithmetic truncates the angle. For example, 25 gives 90 degrees and 33 gives 118.
    this.sweepAngle = (progress * 360 / 100);
    this.percentText = (progress + "%");
  }
  
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // A square of 2 * radius plus 2dp, which is 102dp on a side.
    super.setMeasuredDimension((int)(2.0F * this.radius + 2.0F * this.density), (int)(2.0F * this.radius + 2.0F * this.density));
  }
  
  @Override
  public void onDraw(Canvas canvas)
  {
    float r = 40.0F * this.density;
    float fontSize = 32.0F * this.density;
    
    this.paint.setColor(this.yesColor);
    this.paint.setAntiAlias(true);
    // The first arc starts at -90 degrees, the top, and sweeps clockwise. The second arc starts
    // where the first ends and covers the remaining degrees, so together they fill the circle.
    canvas.drawArc(new RectF(0.0F, 0.0F, 2.0F * this.radius, 2.0F * this.radius), -90.0F, this.sweepAngle, true, this.paint);
    this.paint.setColor(this.noColor);
    canvas.drawArc(new RectF(0.0F, 0.0F, 2.0F * this.radius, 2.0F * this.radius), this.sweepAngle - 90, 360 - this.sweepAngle, true, this.paint);
    
    // white inner circle turns the pie into a ring
    this.paint.setColor(-1);
    // A 40dp circle on the 50dp pie leaves a 10dp-wide ring.
    canvas.drawCircle(this.radius, this.radius, r, this.paint);
    this.paint.setTextSize(fontSize);
    this.paint.setColor(this.yesColor);

    try {
      paint.setTypeface(Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf"));
    } catch (Exception e) {
      paint.setTypeface(Typeface.DEFAULT);
      e.printStackTrace();
    }
    float textWidth = this.paint.measureText(this.percentText);
    Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
    float virticalOffset = (float)(Math.ceil(fontMetrics.descent - fontMetrics.ascent) / 2.0D);
    
    // Centred horizontally. The baseline sits a quarter of the line height below the centre, which
    // roughly centres the digits vertically.
    canvas.drawText(this.percentText, this.radius - textWidth / 2.0F, this.radius + virticalOffset / 2.0F, this.paint);
  }
}
