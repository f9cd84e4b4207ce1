/*
 * Shows the Dropbox backup revisions held in SessionState as a list. After the user confirms in a
 * dialog that restoring overwrites current data, it returns the chosen entry's lower-case path and
 * revision to the calling activity with RESULT_OK. onCreate runs initViews first because loadFiles
 * and setListeners both use fileList. If SessionState holds no list, no adapter is set and the
 * screen shows no rows.
 */
package com.dralavia.periodcalendar.dropbox;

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
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.pro.R;

import java.util.List;

public class DropboxFileActivity extends BaseSettingActivity {


    private ListView fileList;
    /**
     * The adapter and the click handler use this same list, so a row position indexes the matching
     * revision directly.
     */
    private List<FileMetadata> entries;
    private DropboxFileListAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadFiles();
        setListeners();
    }

    @Override
    public void setPageName() {
        pageName = "dropbox文件列表页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_restore_online_file_select;
    }

    public void initViews() {
        fileList = (ListView) findViewById(R.id.file_list);
    }


    public void setListeners() {
        setToolbarTitle(getString(R.string.restore));
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showRestoreDialog(position);
            }

        });
    }

    /**
     * If dropboxFiles is null, no adapter is attached and no row exists to click, so
     * showRestoreDialog is never reached with a null list.
     */
    public void loadFiles() {
        entries = SessionState.getInstance().dropboxFiles;
        if (entries != null) {
            adapter = new DropboxFileListAdapter(this, entries, locale);
            fileList.setAdapter(adapter);
        }
    }

    private void showRestoreDialog(final int position) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(DropboxFileActivity.this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.is_cover_data_tip));
            builder.setPositiveButton(getString(R.string.restore),
                    new android.content.DialogInterface.OnClickListener() {

                        // The "path" and "rev" extras match the path and rev parameters of
                        // DropboxBackup.downloadBackup.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("path", entries.get(position).getPathLower());
                            intent.putExtra("rev", entries.get(position).getRev());
                            setResult(RESULT_OK, intent);
                            // finish is called before dismiss. A failing dismiss is logged with
                            // code 0 rather than crashing after the result is already set.
                            finish();
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                AnalyticsTracker.getInstance()
                                        .logError(DropboxFileActivity.this, "DropBoxFileActivity", 0,
                                                e, "");
                                e.printStackTrace();
                            }
                        }
                    });
            // A null listener means Cancel only closes the dialog, and no result is set.
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            // A failure while building or showing the dialog is logged with code 1, and the screen
            // stays open.
            AnalyticsTracker.getInstance().logError(this, "DropBoxFileActivity", 1, e, "");
            e.printStackTrace();
        }
    }

}
