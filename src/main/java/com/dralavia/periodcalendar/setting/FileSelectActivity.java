/*
 * Shows backup files grouped under folder headers and hands the chosen file back to the caller.
 * The two extras are parallel lists: the same index in paths and marks describes one row. A tap on
 * a file asks for confirmation, then sets RESULT_OK with the path and finishes; nothing is
 * restored here. deleteFile removes a file from disk and from both lists, and also drops a header
 * that has no files left under it.
 */
package com.dralavia.periodcalendar.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.FileListAdapter;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the backup files found by FileUtil.scanBackupFiles: extras "folder_list" (folder paths
 * each followed by its files) and "mark_list" (1 = folder header, 0 = file). A tapped file is
 * returned, after a confirmation, as extra "file".
 */
public class FileSelectActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {
    private ArrayList<String> paths;
    private ArrayList<Integer> marks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.select_backup_file));
        // If either list is missing, both are replaced with empty lists so that they stay the same
        // length. The empty view then takes the place of the list.
        paths = getIntent().getStringArrayListExtra("folder_list");
        marks = getIntent().getIntegerArrayListExtra("mark_list");
        if (paths == null || marks == null) {
            paths = new ArrayList<>();
            marks = new ArrayList<>();
        }
        ListView listView = (ListView) findViewById(R.id.file_list);
        listView.setEmptyView(findViewById(R.id.file_list_empty));
        listView.setAdapter(new FileListAdapter(this, paths, marks));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows (mark 1) ignore taps, and only file rows (mark 0) go on to the dialog.
        if (marks.get(position) != 0) {
            return;
        }
        final String path = paths.get(position);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        builder.setMessage(getString(R.string.is_cover_data_tip));
        builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("file", path);
                // Only the path is returned. The caller decides what restoring means.
                setResult(RESULT_OK, data);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Asks, then deletes the file at position; a folder header left without files goes too.
     */
    public void deleteFile(final int position, final ArrayList<String> paths, final ArrayList<Integer> marks, final FileListAdapter adapter) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        builder.setMessage(getString(R.string.delete_backup_tip, new File(paths.get(position)).getName()));
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If the file cannot be deleted, the lists are left as they were and the row
                // stays.
                if (!new File(paths.get(position)).delete()) {
                    return;
                }
                // Once the row is gone from both lists, position points at the row that followed
                // the deleted file, or past the end.
                paths.remove(position);
                marks.remove(position);
                int header = position - 1;
                // Take marks [1,0,1,0] and delete position 1: they become [1,1,0], and position 1
                // is now a header, so the file was the last one in its folder. Header 0 is removed
                // too, which leaves [1,0]. With [1,0,0] the result is [1,0], and the header stays.
                boolean lastOfFolder = position >= marks.size() || marks.get(position) == 1;
                if (header >= 0 && marks.get(header) == 1 && lastOfFolder) {
                    paths.remove(header);
                    marks.remove(header);
                }
                // This refreshes the adapter that was passed in. The change shows only if that
                // adapter reads these same two lists.
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    @Override
    public void setPageName() {
        pageName = "选择恢复文件页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_file_select;
    }
}
