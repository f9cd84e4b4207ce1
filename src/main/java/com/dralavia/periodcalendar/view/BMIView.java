/*
 * Draws a horizontal BMI gauge. onDraw paints one coloured segment between each pair of
 * neighbouring LIMITS values and labels the inner limits under the bar. Once a positive value is
 * set, it also draws a ring marker with the value above it. toX maps a BMI to a pixel between 16dp
 * margins, and every size passes through dp, so the scale field enlarges the whole gauge.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

/**
 * BMI gauge: a bar from 15 to 40 split into underweight, normal, overweight and obese, a marker
 * at the value with the value above it, and the range limits below the bar.
 */
public class BMIView extends View {
    protected static final float MIN = 15f;
    protected static final float MAX = 40f;
    private static final float[] LIMITS = {MIN, 18.5f, 25f, 30f, MAX};
    /**
     * There is one colour per segment, so COLORS must stay exactly one entry shorter than LIMITS.
     */
    private static final int[] COLORS = {0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFE57373};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float bmiValue;
    private int backgroundColor = Color.TRANSPARENT;
    private int unitTextColor = 0xFF888888;
    /** Scale of every size, 1 for the inline gauge. */
    protected float scale = 1f;

    public BMIView(Context context) {
        super(context);
    }

    public void setBMIValue(double value) {
        bmiValue = (float) value;
        invalidate();
    }

    public float getBMIValue() {
        return bmiValue;
    }

    public void setViewBackGroundColor(String color) {
        backgroundColor = Color.parseColor(color);
        invalidate();
    }

    public void setUnitTextColor(String color) {
        unitTextColor = Color.parseColor(color);
        invalidate();
    }

    /**
     * Converts a density-independent size to pixels, times scale; for example, 16 at scale 2 on a
     * density-2 screen gives 64 px.
     */
    private float dp(float v) {
        return v * scale * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is 72dp times scale, unless the parent's spec fixes or caps it; the
        // width takes what the parent offers.
        int height = resolveSize((int) dp(72), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        float left = dp(16);
        float right = getWidth() - dp(16);
        float barTop = getHeight() / 2f;
        float barBottom = barTop + dp(8);

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            // Segment i runs from LIMITS[i] to LIMITS[i + 1].
            canvas.drawRect(new RectF(toX(LIMITS[i], left, right), barTop, toX(LIMITS[i + 1], left, right), barBottom), paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(11));
        paint.setColor(unitTextColor);
        // MIN and MAX are skipped, so only 18.5, 25.0 and 30.0 are labelled, as String.valueOf
        // prints floats.
        for (int i = 1; i < LIMITS.length - 1; i++) {
            canvas.drawText(String.valueOf(LIMITS[i]), toX(LIMITS[i], left, right), barBottom + dp(16), paint);
        }

        if (bmiValue > 0) {
            // The marker is clamped to the bar, but the text keeps the real value; for example, 45
            // sits at the right end labelled 45.0. A value of 0 or less, the default, draws no
            // marker.
            float x = toX(Math.max(MIN, Math.min(MAX, bmiValue)), left, right);
            paint.setColor(0xFF555555);
            canvas.drawCircle(x, (barTop + barBottom) / 2f, dp(7), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, (barTop + barBottom) / 2f, dp(4), paint);
            paint.setColor(0xFF555555);
            paint.setTextSize(dp(16));
            canvas.drawText(String.format(Locale.US, "%.1f", bmiValue), x, barTop - dp(12), paint);
        }
    }

    private float toX(float value, float left, float right) {
        // This is a linear map: 27.5 gives (27.5 - 15) / 25 = 0.5, the middle of the bar.
        return left + (value - MIN) / (MAX - MIN) * (right - left);
    }
}
