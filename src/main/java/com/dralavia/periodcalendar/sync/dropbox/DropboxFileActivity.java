/*
 * Shows the Dropbox revisions held in SessionState.dropboxFiles as a list. After the user confirms
 * that local data will be overwritten, it finishes with RESULT_OK and the chosen revision's
 * lower-case path and revision id. The list is read once in onCreate and cleared when the screen
 * is destroyed for good.
 */
package com.dralavia.periodcalendar.sync.dropbox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.DropboxFileListAdapter;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;

import java.util.List;

public class DropboxFileActivity extends BaseSettingActivity {

    private ListView fileList;
    private DropboxFileListAdapter adapter;
    private List<FileMetadata> revisions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // bindViews must run before bindAdapter and setupListeners, because both of them use
        // fileList.
        super.onCreate(savedInstanceState);
        bindViews();
        bindAdapter();
        setupListeners();
    }

    public void bindViews() {
        fileList = findViewById(R.id.file_list);
    }

    public void setupListeners() {
        setTitle(R.string.dropbox_restore);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes revisions directly, which matches the rows because the adapter
                // was built from the same list.
                showRestoreConfirm(position);
            }
        });
    }

    public void bindAdapter() {
        // When the shared list is null, no adapter is set, so the list stays empty and no row can
        // be clicked.
        revisions = SessionState.getInstance().dropboxFiles;
        if (revisions != null) {
            adapter = new DropboxFileListAdapter(this, revisions, locale);
            fileList.setAdapter(adapter);
        }
    }


    private void showRestoreConfirm(final int position) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.is_cover_data_tip));
            builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // The "path" and "rev" extras line up with the path and rev parameters of
                    // DropboxBackup.downloadBackup.
                    intent.putExtra("path", revisions.get(position).getPathLower());
                    intent.putExtra("rev", revisions.get(position).getRev());
                    // The result is set before finish so that the calling activity receives it.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        CrashHelper.getInstance().reportException(DropboxFileActivity.this, e);
                    }
                }
            });
            // Cancel only closes the dialog, and the screen stays open.
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(this, e);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the shared list so a later launch never shows stale revisions; a screen recreated
        // after a rotation still reads it.
        if (!isChangingConfigurations()) {
            SessionState.getInstance().dropboxFiles = null;
        }
        super.onDestroy();
    }

    @Override
    public void setPageName() {
        pageName = "dropbox文件列表页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dropbox_file_select;
    }
}
