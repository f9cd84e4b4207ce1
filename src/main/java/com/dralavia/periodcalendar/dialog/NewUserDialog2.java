/*
 * Presents a custom two-button dialog for a new user. One button starts a new profile and the
 * other a restore; each calls its optional callback and then dismisses. Callbacks are set through
 * the setters before showNewUserDialog, and a null one is skipped. Label sizes shrink for some
 * languages of the activity locale. Cancelling the dialog reports through the cancel callback.
 */
package com.dralavia.periodcalendar.dialog;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.pro.R;

public class NewUserDialog2 {


    private CancelCallback cancelCallback;
    private NewUserCallback newUserCallback;
    private RestoreCallback restoreCallback;

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setNewUserCallback(NewUserCallback newUserCallback) {
        this.newUserCallback = newUserCallback;
    }

    public void setRestoreCallback(RestoreCallback restoreCallback) {
        this.restoreCallback = restoreCallback;
    }

    public void showNewUserDialog(final BaseActivity activity) {
        // The dialog is shown before its content is replaced. AlertDialog installs its own layout
        // while showing, which would cover a layout set earlier, so the view lookups below work
        // only after setContentView.
        final android.support.v7.app.AlertDialog dialog = new ThemedAlertDialog.Builder(activity).create();
        dialog.show();
        dialog.getWindow().setContentView(R.layout.new_user_dialog);
        LinearLayout btn = (LinearLayout) dialog.findViewById(R.id.btn_new_user);
        TextView firstText = (TextView) dialog.findViewById(R.id.new_user_text);
        LinearLayout btnIndexRestore = (LinearLayout) dialog.findViewById(R.id.btn_index_restore);
        TextView secondText = (TextView) dialog.findViewById(R.id.restore_text);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, so it sees the dialog still open.
                if (newUserCallback != null) {
                    newUserCallback.onNewUser();
                }
                dialog.dismiss();
            }
        });
        btnIndexRestore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (restoreCallback != null) {
                    restoreCallback.onRestore();
                }
                dialog.dismiss();
            }
        });
        String lan = activity.locale.getLanguage().toLowerCase();
        // Sets the restore label to 15 dip for "de" and "bg" and 16 dip for the second group; all
        // other languages use 20 dip.
        if (lan.equals("de") || lan.equals("bg")) {
            secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        } else if (lan.equals("fr") || lan.equals("in") || lan.equals("el") || lan.equals("pl") || lan.equals("hu")) {
            secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
            secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        // Only "ru" gets a smaller new-user label, 16 dip instead of 20.
        if (lan.equals("ru")) {
            firstText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else {
            firstText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        // Dismissing through either button does not fire this listener; only a cancel, such as the
        // back key, does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelCallback != null) {
                    cancelCallback.onCancel4();
                }
            }
        });
    }

    /**
     * Called when the dialog is cancelled rather than closed through a button.
     */
    public interface CancelCallback {
        void onCancel4();
    }

    public interface NewUserCallback {
        void onNewUser();
    }

    public interface RestoreCallback {
        void onRestore();
    }
}
