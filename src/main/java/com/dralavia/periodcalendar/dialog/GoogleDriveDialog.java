/*
 * Restore-source chooser built on the platform Dialog. onCreate inflates the layout, looks up
 * every row and fills in the Dropbox account name, the last Dropbox backup time and the Google
 * Drive account name. The getters return null until onCreate has run, so callers must call show()
 * before attaching listeners. The handler receives message 19 on every dismiss, including one
 * whose platform dismiss threw.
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

/**
 * Restore chooser, the twin of BackupRestoreDialog with a "choose a file" row in place of the
 * cloud-share row. Callers attach click handling through the getters after show().
 */
public class GoogleDriveDialog extends Dialog {

    /**
     * Must be non-null: dismiss() calls it unconditionally.
     */
    private Handler handler;
    private Context context;
    private RelativeLayout fileLayout, localLayout, gmailLayout, dropboxLayout, helpLayout, googleDriveLayout;
    private TextView restoreTitle, dropboxAccountName, dropboxTime, dropboxTimeTip, googleDriveAccountName;
    private ImageView dropboxAuthStatus, googleDriveAuthStatus, googleDriveLine;
    private LinearLayout dropboxTimeLayout;
    private boolean showDrive;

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

    public RelativeLayout getFileLayout() {
        return fileLayout;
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

    /**
     * @param showDrive whether the Google Drive row is shown
     * @param handler   gets message 19 on every dismiss
     */
    public GoogleDriveDialog(Context context, boolean showDrive, Handler handler) {
        // Uses the app's dialog style instead of the default dialog theme.
        super(context, R.style.dialog);
        this.context = context;
        this.showDrive = showDrive;
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_restore_dialog);
        restoreTitle = (TextView) findViewById(R.id.backup_restore_title);
        dropboxLayout = (RelativeLayout) findViewById(R.id.dropbox_layout);
        dropboxAccountName = (TextView) findViewById(R.id.dropbox_account_name);
        dropboxTimeLayout = (LinearLayout) findViewById(R.id.dropbox_time_layout);
        dropboxTimeTip = (TextView) findViewById(R.id.dropbox_time_tip);
        dropboxTime = (TextView) findViewById(R.id.dropbox_time);
        localLayout = (RelativeLayout) findViewById(R.id.local_layout);
        gmailLayout = (RelativeLayout) findViewById(R.id.gmail_layout);
        fileLayout = (RelativeLayout) findViewById(R.id.file_layout);
        helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
        dropboxAuthStatus = (ImageView) findViewById(R.id.dropbox_auth_status);
        googleDriveLayout = (RelativeLayout) findViewById(R.id.google_drive_layout);
        googleDriveAccountName = (TextView) findViewById(R.id.google_drive_account_name);
        googleDriveAuthStatus = (ImageView) findViewById(R.id.google_drive_auth_status);
        googleDriveLine = (ImageView) findViewById(R.id.google_drive_line);

        restoreTitle.setText(context.getString(R.string.restore_from));
        DropboxHelper mDBApi = new DropboxHelper(context);
        // A logged-in account shows its name and swaps the status icon to the lock image;
        // otherwise the layout's defaults stay.
        if (mDBApi.isLoggedIn()) {
            dropboxAccountName.setVisibility(View.VISIBLE);
            dropboxAccountName.setText(mDBApi.getDisplayName());
            dropboxAuthStatus.setImageResource(R.drawable.btn_dropbox_lock);
        }
        long backupTime = DropboxBackup.getLastBackupTime(context);
        // 0 means no backup time has been recorded, and the time row keeps its layout visibility.
        if (backupTime != 0) {
            dropboxTimeLayout.setVisibility(View.VISIBLE);
            dropboxTimeTip.setText(context.getString(R.string.dropbox_last_backup));
            // context must be a BaseActivity, since the date is formatted with its locale.
            dropboxTime.setText(AppSettings.DateUtils.formatDate(context, backupTime, ((BaseActivity) context).locale));
        }
        // The row and its divider line are hidden together so no stray separator remains.
        if (!showDrive) {
            googleDriveLayout.setVisibility(View.GONE);
            googleDriveLine.setVisibility(View.GONE);
        }
        String gdAccount = GoogleDriveAccount.getAccountName(context);
        // The account name is filled in even when the row is hidden.
        if (!TextUtils.isEmpty(gdAccount)) {
            googleDriveAccountName.setVisibility(View.VISIBLE);
            googleDriveAccountName.setText(gdAccount);
            // The Drive row reuses the Dropbox lock drawable.
            googleDriveAuthStatus.setImageResource(R.drawable.btn_dropbox_lock);
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            CrashHelper.getInstance().reportException(context, e);
        }
        // Sent even when the platform dismiss threw above.
        handler.sendEmptyMessage(19);
    }
}
