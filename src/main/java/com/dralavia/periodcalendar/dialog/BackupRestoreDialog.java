/*
 * Shows a dialog that lists backup destinations and fills the Dropbox and Google Drive rows from
 * stored account state and the last backup time. onCreate chooses an RTL or LTR layout, looks up
 * the views, then fills them, so the getters return null until the dialog has been created. The
 * caller attaches row click handling through those getters. On dismiss, the dialog marks the
 * Google Drive "new" tip as seen when showNewTip is set, and it always sends message 19 to the
 * handler.
 */
package com.dralavia.periodcalendar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.sync.dropbox.DropboxBackup;
import com.dralavia.periodcalendar.sync.dropbox.DropboxHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.sync.googledrive.GoogleDriveAccount;

public class BackupRestoreDialog extends Dialog {

    /**
     * Receives message 19 each time the dialog is dismissed.
     */
    private Handler handler;
    /**
     * Cast to BaseActivity in onCreate and updateContent to read its locale, so the context passed
     * in must be a BaseActivity.
     */
    private Context context;
    private RelativeLayout cloudLayout, localLayout, gmailLayout, dropboxLayout, helpLayout, googleDriveLayout;
    private TextView backupTitle, dropboxAccountName, dropboxTime, dropboxTimeTip, gdTitle, googleDriveAccountName;
    private ImageView dropboxAuthStatus, googleDriveAuthStatus, googleDriveLine;
    private LinearLayout dropboxTimeLayout;
    /**
     * Controls both whether the Google Drive row is shown and whether its "new" badge and tip
     * state are handled.
     */
    private boolean showNewTip;

    /**
     * These getters return the fields assigned in findViews, so they are null before onCreate has
     * run.
     */
    public RelativeLayout getDropboxLayout() {
        return dropboxLayout;
    }

    public ImageView getDropboxAuthStatus() {
        return dropboxAuthStatus;
    }

    public RelativeLayout getLocalLayout() {
        return localLayout;
    }

    public RelativeLayout getGmailLayout() {
        return gmailLayout;
    }

    public RelativeLayout getCloudLayout() {
        return cloudLayout;
    }

    public RelativeLayout getHelpLayout() {
        return helpLayout;
    }

    public RelativeLayout getGoogleDriveLayout() {
        return googleDriveLayout;
    }

    public ImageView getGoogleDriveAuthStatus() {
        return googleDriveAuthStatus;
    }

    public BackupRestoreDialog(Context context, boolean showNewTip, Handler handler) {
        super(context, R.style.dialog);
        this.context = context;
        this.showNewTip = showNewTip;
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both layouts must contain every id that findViews looks up, or a later setText or
        // setVisibility call fails on null.
        if (AppSettings.isRtl(((BaseActivity) context).locale)) {
            setContentView(R.layout.ldrtl_setting_backup_restore_dialog);
        } else {
            setContentView(R.layout.setting_backup_restore_dialog);
        }
        // findViews must run first because updateContent writes to the fields it assigns.
        findViews();
        updateContent();
    }

    private void findViews() {
        backupTitle = (TextView) findViewById(R.id.backup_restore_title);
        dropboxLayout = (RelativeLayout) findViewById(R.id.dropbox_layout);
        dropboxAccountName = (TextView) findViewById(R.id.dropbox_account_name);
        dropboxTimeLayout = (LinearLayout) findViewById(R.id.dropbox_time_layout);
        dropboxTimeTip = (TextView) findViewById(R.id.dropbox_time_tip);
        dropboxTime = (TextView) findViewById(R.id.dropbox_time);
        localLayout = (RelativeLayout) findViewById(R.id.local_layout);
        gmailLayout = (RelativeLayout) findViewById(R.id.gmail_layout);
        cloudLayout = (RelativeLayout) findViewById(R.id.cloud_layout);
        helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
        dropboxAuthStatus = (ImageView) findViewById(R.id.dropbox_auth_status);
        googleDriveLayout = (RelativeLayout) findViewById(R.id.google_drive_layout);
        gdTitle = (TextView) findViewById(R.id.gd_title);
        googleDriveAccountName = (TextView) findViewById(R.id.google_drive_account_name);
        googleDriveAuthStatus = (ImageView) findViewById(R.id.google_drive_auth_status);
        googleDriveLine = (ImageView) findViewById(R.id.google_drive_line);
    }

    private void updateContent() {
        backupTitle.setText(context.getString(R.string.backup_to));
        DropboxHelper mDBApi = new DropboxHelper(context);
        // The account name and lock icon change only when logged in; otherwise the row keeps its
        // layout defaults.
        if (mDBApi.isLoggedIn()) {
            dropboxAccountName.setVisibility(View.VISIBLE);
            dropboxAccountName.setText(mDBApi.getDisplayName());
            dropboxAuthStatus.setImageResource(R.drawable.btn_dropbox_lock);
        }
        long backupTime = DropboxBackup.getLastBackupTime(context);
        // Zero means no recorded Dropbox backup, so the time row stays as the layout defines it.
        if (backupTime != 0) {
            dropboxTimeLayout.setVisibility(View.VISIBLE);
            dropboxTimeTip.setText(context.getString(R.string.dropbox_last_backup));
            dropboxTime.setText(AppSettings.DateUtils.formatDate(context, backupTime, ((BaseActivity) context).locale));
        }

        if (!showNewTip) {
            googleDriveLayout.setVisibility(View.GONE);
            googleDriveLine.setVisibility(View.GONE);
        } else {
            // Tip state 1 means the badge was already seen; any other value puts the "new" icon at
            // the end of the title with 10 px padding.
            if (AppSettings.getGoogleDriveTipState(context) != 1) {
                gdTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_new, 0);
                gdTitle.setCompoundDrawablePadding(10);
            }
        }

        String gdAccount = GoogleDriveAccount.getAccountName(context);
        // A null or empty account name leaves the row unchanged; a named account gets the same
        // lock icon as Dropbox.
        if (!TextUtils.isEmpty(gdAccount)) {
            googleDriveAccountName.setVisibility(View.VISIBLE);
            googleDriveAccountName.setText(gdAccount);
            googleDriveAuthStatus.setImageResource(R.drawable.btn_dropbox_lock);
        }
    }

    @Override
    public void dismiss() {
        // An IllegalArgumentException is reported rather than thrown, so the tip-state update and
        // the handler message below still run.
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            CrashHelper.getInstance().reportException(context, e);
        }

        // Setting the state to 1 after the dialog has been shown with the badge stops the badge
        // from appearing on later openings.
        if (showNewTip) {
            if (AppSettings.getGoogleDriveTipState(context) != 1) {
                AppSettings.setGoogleDriveTipState(context, 1);
            }
        }
        // Sent after every dismiss, whether or not super.dismiss succeeded.
        handler.sendEmptyMessage(19);
    }
}
