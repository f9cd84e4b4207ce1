/*
 * Applies the app's v7 alert dialog theme to every dialog created through this class or its
 * Builder, so callers only need to pass a context.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.dralavia.periodcalendar.pro.R;

public class ThemedAlertDialog extends AlertDialog {

    protected ThemedAlertDialog(Context context) {
        super(context, R.style.v7_alert_dialog_theme);
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context, R.style.v7_alert_dialog_theme);
        }
    }
}
