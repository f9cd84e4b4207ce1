/*
 * Inflates a selector-style reminder row that shows a key label from a string resource and a value
 * text. The row only displays them, so reacting to taps and calling setValue is left to whoever
 * adds the returned view.
 */
package com.dralavia.periodcalendar.pill.notification.reminderviews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dralavia.periodcalendar.pro.R;

public class DropdownItem extends ReminderItem {
  View view;

  TextView key;
  TextView value;

  public DropdownItem(Activity activity) {
    view = LayoutInflater.from(activity).inflate(R.layout.setting_reminder_item_dropdown_selector, null);
    key = (TextView) view.findViewById(R.id.key);
    value = (TextView) view.findViewById(R.id.value);
  }


  public void setKey(int resId) {
    if (this.key != null) {
      this.key.setText(resId);
    }
  }

  public void setValue(String value) {
    if (this.value != null) {
      this.value.setText(value);
    }
  }

  public View getView() {
    return view;
  }
}
