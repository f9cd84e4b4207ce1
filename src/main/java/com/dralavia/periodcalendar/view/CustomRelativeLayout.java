/*
 * A RelativeLayout that passes each size change to at most one listener once the framework has
 * applied it. Measuring and layout are left entirely to RelativeLayout.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomRelativeLayout
  extends RelativeLayout
{
  /**
   * Null until set. While it is null, size changes are not reported.
   */
  private CustomRelativeLayout.OnSizeChangedListener onSizeChangedListener;
  
  public CustomRelativeLayout(Context context)
  {
    super(context);
  }
  
  public CustomRelativeLayout(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }
  
  @Override
  protected void onMeasure(int w, int h)
  {
    super.onMeasure(w, h);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    if (this.onSizeChangedListener != null) {
      // Runs after super so the listener sees the new size. On the first sizing the old width and
      // height are 0.
      this.onSizeChangedListener.onSizeChanged2(w, h, oldw, oldh);
    }
  }
  
  public void setOnSizeChangedListener(CustomRelativeLayout.OnSizeChangedListener onSizeChangedListener)
  {
    // Replaces any earlier listener. Passing null stops the callbacks.
    this.onSizeChangedListener = onSizeChangedListener;
  }
  
  public static abstract interface OnSizeChangedListener
  {
    public abstract void onSizeChanged2(int w, int h, int oldw, int oldh);
  }
}
