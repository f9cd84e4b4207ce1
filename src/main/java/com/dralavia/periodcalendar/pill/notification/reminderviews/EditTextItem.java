/*
 * Inflates a reminder row with a title and an editable field. The title can be set from a plain
 * string or from a resource id. The EditText itself is handed out through getEditText, so reading
 * or watching the typed text is done by the caller.
 */
package com.dralavia.periodcalendar.pill.notification.reminderviews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.periodcalendar.pro.R;

public class EditTextItem extends ReminderItem {
  View view;

  TextView title;
  EditText editText;

  public EditTextItem(Activity activity) {
    view = LayoutInflater.from(activity).inflate(R.layout.setting_reminder_item_edittext, null);
    title = (TextView) view.findViewById(R.id.title);
    editText = (EditText) view.findViewById(R.id.edit_text);
  }


  public void setTitle(String title) {
    if (this.title != null) {
      this.title.setText(title);
    }
  }

  public void setTitleRes(int resId) {
    if (this.title != null) {
      this.title.setText(resId);
    }
  }

  public EditText getEditText() {
    return editText;
  }

  public View getView() {
    return view;
  }
}
