/*
 * Builds one reminder-settings row from an inflated checkbox layout with a key label, an optional
 * title and a switch. Callers set the texts, use getSwitch to read or watch the switch, and add
 * the root view from getView to their own container, because inflation is done without a parent.
 */
package com.dralavia.periodcalendar.pill.notification.reminderviews;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dralavia.periodcalendar.pro.R;

public class CheckboxItem extends ReminderItem {
  View view;

  TextView key;
  TextView title;
  SwitchCompat switchButton;

  public CheckboxItem(Activity activity) {
    view = LayoutInflater.from(activity).inflate(R.layout.setting_reminder_item_checkbox, null);
    key = (TextView) view.findViewById(R.id.key);
    title = (TextView) view.findViewById(R.id.title);
    switchButton = (SwitchCompat) view.findViewById(R.id.btn_switch);
  }

  /**
   * A null or empty title hides the title line with GONE, so it takes no space. Any other text
   * makes the line visible again before setting the text.
   */
  public void setTitle(String title) {
    if (this.title != null) {
      if (TextUtils.isEmpty(title)) {
        this.title.setVisibility(View.GONE);
      } else {
        this.title.setVisibility(View.VISIBLE);
        this.title.setText(title);
      }
    }
  }

  public void setKey(int resId) {
    if (this.key != null) {
      this.key.setText(resId);
    }
  }


  public SwitchCompat getSwitch() {
    return this.switchButton;
  }

  public View getView() {
    return view;
  }
}
