/*
 * Inflates an information row whose text comes from a string resource, with a help icon fixed
 * above the text in the constructor.
 */
package com.dralavia.periodcalendar.pill.notification.reminderviews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dralavia.periodcalendar.pro.R;

public class InfoItem extends ReminderItem {
  View view;

  TextView text;

  public InfoItem(Activity activity) {
    view = LayoutInflater.from(activity).inflate(R.layout.setting_reminder_item_info, null);
    text = (TextView) view.findViewById(R.id.text);
    // Only the top slot gets a drawable. The zeros leave the left, right and bottom slots empty.
    text.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_setting_help, 0, 0);
  }

  public void setTextRes(int resID) {
    if (this.text != null) {
      this.text.setText(resID);
    }
  }

  public View getView() {
    return view;
  }
}
