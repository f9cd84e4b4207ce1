/*
 * Checks runtime permissions and asks the user for storage or account access, choosing between the
 * system permission prompt and a dialog that sends the user to the app's system settings page.
 * Each request method stores the caller's PermissionCallback on a field of the BaseActivity, then
 * either calls ActivityCompat.requestPermissions with its request code or shows the settings
 * dialog. requestPermission shows a retry-or-cancel dialog, and its retry button runs the matching
 * request method again. The codes 10001 (storage) and 10002 (account) connect these paths and must
 * match between the request methods and the switch statements in requestPermission.
 */
package com.dralavia.periodcalendar.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.PermissionDialog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

public class PermissionHelper {
    private static PermissionHelper instance;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without a check;
     * from 23 on, 0 is PackageManager.PERMISSION_GRANTED.
     */
    public boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    public void requestStoragePermission(final BaseActivity activity, final PermissionCallback callback) {
        // Set before any prompt is shown, replacing any earlier storage callback on the activity.
        activity.storageCallback = callback;

        // A true flag is treated as a first request. The flag is needed because
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after the user chose not to be asked again.
        boolean isFirstTime = AppSettings.isStoragePermissionAsked(activity);

        // On a first request or after an ordinary denial the system prompt is used and the flag is
        // cleared; otherwise the system would not prompt, so the user is pointed to settings
        // instead.
        if (isFirstTime
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            AppSettings.setStoragePermissionAsked(activity, false);
            // Both storage permissions are requested together under code 10001.
            ActivityCompat.requestPermissions(activity,
                new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                },
                10001);
        } else {
            showSettingsDialog(activity,
                activity.getString(R.string.storage_permission_explained_text),
                "Storage");
        }
    }

    public void requestAccountPermission(final BaseActivity activity, final PermissionCallback callback) {
        activity.accountCallback = callback;

        // Same first-time and rationale logic as the storage request, under code 10002.
        boolean isFirstTime = AppSettings.isAccountPermissionAsked(activity);

        if (isFirstTime
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.GET_ACCOUNTS")) {
            AppSettings.setAccountPermissionAsked(activity, false);
            ActivityCompat.requestPermissions(activity,
                new String[]{"android.permission.GET_ACCOUNTS"},
                10002);
        } else {
            showSettingsDialog(activity,
                activity.getString(R.string.account_permission_explained_text),
                "Account");
        }
    }

    /**
     * Inflates dialog_ask_permission, fills in the explanation, and labels the button with the
     * upper-cased settings string. An analytics event is sent when the dialog appears and another
     * when the button is tapped.
     */
    private void showSettingsDialog(final Activity activity, String message, String permissionName) {
        final AlertDialog dialog = new ThemedAlertDialog.Builder(activity).create();
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_ask_permission, null);

        dialogView.findViewById(R.id.top_layout);
        TextView explainText = (TextView) dialogView.findViewById(R.id.explain_text);
        View getPermissionBtn = dialogView.findViewById(R.id.get_permission_layout);
        TextView getPermissionText = (TextView) dialogView.findViewById(R.id.get_permission);

        explainText.setText(message);
        getPermissionText.setText(activity.getString(R.string.main_setting).toUpperCase());

        getPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system app-details settings page for this package, identified by a
                // package: URI, then closes the dialog.
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                dialog.dismiss();
                AnalyticsTracker.getInstance().sendEventByRegion(
                    activity, "权限", "永久拒绝", "Setting", null);
            }
        });

        dialog.setView(dialogView);
        dialog.show();
        AnalyticsTracker.getInstance().sendEventByRegion(
            activity, "权限", "永久拒绝", "弹出", null);
    }

    /**
     * Retry re-runs the request for requestCode, while cancel and dismiss both report
     * onResult(true) when a callback is given. A code other than 10001 or 10002 shows no dialog.
     */
    public void requestPermission(final BaseActivity activity, final int requestCode,
                                  final PermissionCallback callback) {
        PermissionDialog.Callback permissionCallback = new PermissionDialog.Callback() {
            @Override
            public void onRetry() {
                switch (requestCode) {
                    case 10001:
                        requestStoragePermission(activity, callback);
                        break;
                    case 10002:
                        requestAccountPermission(activity, callback);
                        break;
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onDismiss() {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        };

        PermissionDialog dialog = new PermissionDialog();
        switch (requestCode) {
            case 10001:
                dialog.show(activity, R.string.storage,
                    R.string.storage_permission_explained_text,
                    R.string.retry, R.string.cancel, permissionCallback);
                break;
            case 10002:
                dialog.show(activity, R.string.account,
                    R.string.account_permission_explained_text,
                    R.string.retry, R.string.cancel, permissionCallback);
                break;
        }
    }
}
