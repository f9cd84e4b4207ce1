/*
 * Lets the user walk the folder tree from the external storage root and return one folder.
 * showFolder replaces the contents of names, the list behind the adapter, with ".." and the sorted
 * subfolders of the new current folder. Taps move current up or down, and the button returns
 * whatever folder is shown at that moment.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A folder browser for a backup target: ".." goes up, a folder name goes in, the button returns
 * the folder shown as extra "folder".
 */
public class FolderSelectActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {
    /**
     * This is the folder being shown. The select button returns it, not a tapped row.
     */
    private File current;
    private TextView pathView;
    /**
     * The adapter holds this exact list, so it is changed in place and then refreshed rather than
     * replaced.
     */
    private ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getString(R.string.select_folder));
        pathView = (TextView) findViewById(R.id.folder_path);
        ListView listView = (ListView) findViewById(R.id.folder_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Button select = (Button) findViewById(R.id.folder_select);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("folder", current.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        showFolder(Environment.getExternalStorageDirectory());
    }

    private void showFolder(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        names.clear();
        // ".." is added only when a parent exists, so at the filesystem root there is no up row
        // and getParentFile never gives null to showFolder.
        if (folder.getParentFile() != null) {
            names.add("..");
        }
        // listFiles returns null for a folder that cannot be read. Only ".." is shown then.
        File[] files = folder.listFiles();
        if (files != null) {
            ArrayList<String> folders = new ArrayList<>();
            for (File f : files) {
                // Plain files and hidden folders are left out.
                if (f.isDirectory() && !f.isHidden()) {
                    folders.add(f.getName());
                }
            }
            String[] sorted = folders.toArray(new String[0]);
            // The sort ignores case, so "b", "A", "c" are listed as "A", "b", "c".
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            names.addAll(Arrays.asList(sorted));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = names.get(position);
        // When present, ".." is always at index 0, above the folder names.
        if (name.equals("..")) {
            showFolder(current.getParentFile());
        } else {
            showFolder(new File(current, name));
        }
    }

    @Override
    public void setPageName() {
        pageName = "选择备份文件夹页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_folder_select;
    }
}
