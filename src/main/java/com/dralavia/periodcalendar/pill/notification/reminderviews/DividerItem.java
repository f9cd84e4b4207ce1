/*
 * Inflates a divider row for the reminder settings list. The constructor flag decides once whether
 * its top margin view is shown or collapsed with GONE, and getView returns the root view for the
 * caller to add.
 */
package com.dralavia.periodcalendar.pill.notification.reminderviews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.dralavia.periodcalendar.pro.R;

public class DividerItem extends ReminderItem {
  View view;
  View topMargin;


  public DividerItem(Activity activity, boolean showTopMargin) {
    view = LayoutInflater.from(activity).inflate(R.layout.setting_reminder_item_divider, null);
    topMargin = view.findViewById(R.id.top_margin);
    if (showTopMargin) {
      topMargin.setVisibility(View.VISIBLE);
    } else {
      topMargin.setVisibility(View.GONE);
    }
  }

  public View getView() {
    return view;
  }
}
