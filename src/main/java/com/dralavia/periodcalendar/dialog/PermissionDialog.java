package com.dralavia.periodcalendar.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Explains why a permission is needed after a refusal and offers to ask again.
 */
public class PermissionDialog {

    public interface Callback {
        /** The positive button: ask again. */
        void onRetry();

        /** The negative button. */
        void onCancel();

        /** Closed with back or a touch outside, without a button. */
        void onDismiss();
    }

    public void show(Activity activity, int titleRes, int messageRes, int positiveRes, int negativeRes,
                     final Callback callback) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(titleRes);
        builder.setMessage(messageRes);
        builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onRetry();
                }
            }
        });
        builder.setNegativeButton(negativeRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        builder.show();
    }
}
