/*
 * A ViewPager whose swiping can be switched off with setNoScroll. While it is off, the pager
 * neither intercepts nor consumes touches, so events reach its children and are passed back to its
 * parent. Page changes made through setCurrentItem still work either way, since those overrides
 * only delegate.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PCViewPager
  extends ViewPager
{
  private boolean noScroll = false;
  
  public PCViewPager(Context context)
  {
    super(context);
  }
  
  public PCViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public void setNoScroll(boolean noScroll)
  {
    this.noScroll = noScroll;
  }
  
  @Override
  public void scrollTo(int x, int y)
  {
    super.scrollTo(x, y);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (this.noScroll) {
      // Returning false leaves the event unconsumed, so the pager does not swipe.
      return false;
    }
    return super.onTouchEvent(event);
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // Any exception from the pager's own interception logic is printed and treated as not
    // intercepting, so the touch continues to the children.
    try
    {
      if (this.noScroll) {
        return false;
      }
      return super.onInterceptTouchEvent(event);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  @Override
  public void setCurrentItem(int item, boolean smoothScroll)
  {
    super.setCurrentItem(item, smoothScroll);
  }
  
  @Override
  public void setCurrentItem(int item)
  {
    super.setCurrentItem(item);
  }
}
