/*
 * Shows backup files and their revisions in one list and returns the revision that the user picks
 * to restore. The files arrive in the serializable extra list. The adapter switches between mode
 * 0, listing files, and mode 1, listing the revisions of the selected file, and back navigation
 * goes from mode 1 to mode 0 before it closes the screen, unless there is only one file.
 * Confirming the dialog finishes with RESULT_OK and the extras fileId and revisionId.
 */
package com.dralavia.periodcalendar.sync.googledrive;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.GoogleDriveFileAdapter;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

public class GoogleDriveFileActivity extends BaseSettingActivity {

    private ListView fileList;
    private GoogleDriveFileAdapter adapter;
    /**
     * Files passed in by the caller; a null extra becomes an empty list, so the size checks never
     * see null.
     */
    private ArrayList<ShowFile> files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound first, because initData and initListeners both use fileList.
        initView();
        initData();
        initListeners();
    }


    public void initView() {
        fileList = findViewById(R.id.file_list);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Mode 0 lists the files, mode 1 lists the revisions of the selected file
            switch (adapter.getMode()) {
                case 0:
                    finish();
                    break;
                case 1: {
                    // A single file opens straight into revision mode, so there is no file list to
                    // return to and the home button closes the screen.
                    if (files.size() == 1) {
                        finish();
                        break;
                    }
                    adapter.setMode(0);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    public void initListeners() {
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // In mode 0 the tapped row chooses a file and switches to its revisions; in mode 1
                // it is a revision index within the file chosen earlier.
                switch (adapter.getMode()) {
                    case 0:
                        adapter.setMode(1);
                        adapter.setSelectedIndex(position);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        showRestoreDialog(adapter.getSelectedIndex(), position);
                        break;
                }
            }
        });
    }


    public void initData() {
        Intent intent = getIntent();
        files = (ArrayList<ShowFile>) intent.getSerializableExtra("list");
        if (files == null) {
            files = new ArrayList<>();
        }

        // Passes 1 when exactly one file exists and 0 otherwise, which matches the single-file
        // checks in both back handlers.
        adapter = new GoogleDriveFileAdapter(this, files,
                files.size() == 1 ? 1 : 0, 0);
        fileList.setAdapter(adapter);


    }

    /**
     * Asks for confirmation before a restore overwrites the current data. Restore returns the
     * file's id and the id entry of the chosen revision map, then finishes. Failures in dismissing
     * or building the dialog are reported to CrashHelper rather than thrown.
     */
    private void showRestoreDialog(final int fileIndex, final int revisionIndex) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.is_cover_data_tip);
            builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.putExtra("fileId", files.get(fileIndex).getId());
                    intent.putExtra("revisionId", files.get(fileIndex).getRevisions().get(revisionIndex).get("id"));
                    setResult(RESULT_OK, intent);
                    finish();
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        CrashHelper.getInstance().reportException(GoogleDriveFileActivity.this, e);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        CrashHelper.getInstance().reportException(GoogleDriveFileActivity.this, e);
                    }
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            CrashHelper.getInstance().reportException(GoogleDriveFileActivity.this, e);
        }


    }


    /**
     * Hardware back works like the home button: it returns from revision mode to the file list, or
     * closes the screen from the file list or when only one file exists. The back key is consumed
     * in every mode.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (adapter.getMode()) {
                case 0:
                    finish();
                    break;
                case 1:
                    if (files.size() == 1) {
                        finish();
                        break;
                    }
                    adapter.setMode(0);
                    adapter.notifyDataSetChanged();
                    break;
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void setPageName() {
        pageName = "GoogleDrive文件列表页面";
    }


    /**
     * Reuses the Dropbox file-selection layout, which must contain the file_list view that
     * initView looks up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.dropbox_file_select;
    }

}
