/*
 * Shows a prompt that the backup cannot be restored and offers an Update button that opens the
 * app's store page. The store intent is tried first, with a plain view intent for the same address
 * as the fallback. Failures while building or showing the dialog are reported to CrashHelper
 * instead of thrown.
 */
package com.dralavia.periodcalendar.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;

import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.GooglePlayIntents;

/**
 * The backup was made by a newer version of the app: asks to update it from the store.
 */
public class ProDialogHelper {

    /**
     * Store page of the pro package; both intents are built from it.
     */
    private static final String APP_URL = "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro";

    public void show(final Activity activity) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.cannt_restore_tip);
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        activity.startActivity(GooglePlayIntents.getGooglePlayIntent(activity, APP_URL));
                    } catch (ActivityNotFoundException e) {
                        // Reached when no app handles the store intent; the same address is then
                        // opened with a view intent.
                        activity.startActivity(GooglePlayIntents.getViewIntent(activity, APP_URL));
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(activity, e);
        }
    }
}
