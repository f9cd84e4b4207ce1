/*
 * Shows a two-row developer list: the current user's stored password and an action that deletes
 * automatic backup files. onResume rebuilds the rows each time the screen returns. Tapping the
 * second row shows a non-cancelable progress dialog, deletes files ending in ".auto.pc" from both
 * backup folders on a worker thread, then posts actionDelete to the handler. The handler closes
 * the dialog and shows a toast on the UI thread.
 */
package com.dralavia.periodcalendar.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class DeveloperOptionsActivity extends BaseSettingActivity implements
        AdapterView.OnItemClickListener {

    private ListView settingList;
    private ArrayList<SettingItem> items;

    private SettingItemAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Message code posted by the delete thread once both folders have been scanned.
     */
    private final int actionDelete = 1;

    /**
     * Created during construction on the UI thread, so handleMessage runs there and can touch the
     * dialog and the toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == actionDelete) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(DeveloperOptionsActivity.this, "备份文件夹已删除", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        initAdapter();
        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows are reloaded on each resume, so the password row reflects the current stored
        // user.
        loadItems();
    }

    public void bindViews() {
        settingList = findViewById(R.id.setting_list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

    public void setupListeners() {
        setToolbarTitle(getString(R.string.set_developer_options));
        settingList.setOnItemClickListener(this);
    }

    public void initAdapter() {
        items = new ArrayList<>();
        adapter = new SettingItemAdapter(this, items);
        settingList.setAdapter(adapter);
    }

    private void loadItems() {
        // Cleared first so repeated resumes do not append duplicate rows.
        items.clear();
        SettingItem item;

        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.password);
        item.setTitle(getString(R.string.password));
        UserCompat user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        String password;
        // A null or empty password is shown as the placeholder "无".
        if (user.getPassword() != null && !user.getPassword().equals("")) {
            password = user.getPassword();
        } else {
            password = "无";
        }

        item.setSubtitle(password);
        items.add(item);

        item = new SettingItem();
        item.setType(0);
        // No string resource backs this row, so only the literal title is set.
        item.setTitleRes(0);
        item.setTitle("删除自动备份文件");
        items.add(item);

        adapter.notifyDataSetChanged();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeScreen();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // The position matches the order in loadItems: 0 is the password row, which does nothing
        // here, and 1 deletes backups.
        switch (position) {
            case 1:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loding));
                // Cannot be dismissed by the user, so it stays up until the handler receives
                // actionDelete.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // File deletion runs off the UI thread. Only files ending in ".auto.pc" are
                // removed; any other backups stay.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String path = FileUtil.getBackupFolder(DeveloperOptionsActivity.this);
                        String autoPath = FileUtil.getAutoBackupFolder(DeveloperOptionsActivity.this);
                        File fileDir = new File(path);
                        File autoFileDir = new File(autoPath);
                        if (fileDir.exists()) {
                            File[] dbFiles = fileDir.listFiles();
                            // listFiles can return null, for example on an I/O error, so that case
                            // is skipped.
                            if (dbFiles != null) {
                                for (File dbFile : dbFiles) {
                                    if (dbFile.getName().endsWith(".auto.pc")) {
                                        dbFile.delete();
                                    }
                                }
                            }
                        }
                        if (autoFileDir.exists()) {
                            File[] dbFiles = autoFileDir.listFiles();
                            if (dbFiles != null) {
                                for (File dbFile : dbFiles) {
                                    if (dbFile.getName().endsWith(".auto.pc")) {
                                        dbFile.delete();
                                    }
                                }
                            }
                        }
                        // Sent whether or not any file was found or deleted. Individual delete
                        // results are not checked.
                        handler.sendEmptyMessage(actionDelete);
                    }
                }).start();
                break;
            default:
                break;
        }
    }

    @Override
    public void setPageName() {
        pageName = "开发者选项界面";
    }
}
