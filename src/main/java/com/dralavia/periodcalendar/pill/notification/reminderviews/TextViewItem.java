/*
 * Inflates a reminder row with a key, an optional title and a value, all plain text views. The key
 * can be set from a string or a resource id, and text written by setValue can be read back through
 * getValue.
 */
package com.dralavia.periodcalendar.pill.notification.reminderviews;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dralavia.periodcalendar.pro.R;

public class TextViewItem extends ReminderItem {
  View view;

  TextView key;
  TextView title;
  TextView value;


  public TextViewItem(Activity activity) {
    view = LayoutInflater.from(activity).inflate(R.layout.setting_reminder_item_textview, null);
    key = (TextView) view.findViewById(R.id.key);
    title = (TextView) view.findViewById(R.id.title);
    value = (TextView) view.findViewById(R.id.value);
  }


  /**
   * Follows the same rule as the checkbox row. Null or empty text hides the title with GONE, and
   * other text shows it again.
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

  public void setKey(String key) {
    if (this.key != null) {
      this.key.setText(key);
    }
  }

  public void setKeyRes(int resId) {
    if (this.key != null) {
      this.key.setText(resId);
    }
  }

  public void setValue(String value) {
    if (this.value != null) {
      this.value.setText(value);
    }
  }

  /**
   * Concatenating with "" turns the CharSequence into a String. A missing value view gives null
   * rather than an empty string.
   */
  public String getValue() {
    if (this.value != null) {
      return "" + this.value.getText();
    } else {
      return null;
    }
  }

  public View getView() {
    return view;
  }
}
