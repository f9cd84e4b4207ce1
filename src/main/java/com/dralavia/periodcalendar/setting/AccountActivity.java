package com.dralavia.periodcalendar.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Accounts: one row per user of the user table (the current one checked) and a row to track
 * another person, who gets a user row of its own. Picking a user switches to it: pref uid, the
 * periods reloaded, then home. From the settings (request 3) that is RESULT_OK, and the settings
 * restart the app through AdActivity; from the password screen (from=1) this page goes through
 * AdActivity itself. AdActivity then asks for the lock of the user switched to.
 */
public class AccountActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {
    private ListView settingList;
    private ArrayList<SettingItem> items;
    private SettingItemAdapter adapter;
    private ArrayList<UserCompat> users;
    private int from;

    @Override
    public void setPageName() {
        pageName = "账户页面";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        from = getIntent().getIntExtra("from", 0);
        bindViews();
        initData();
        initListeners();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshItems();
    }

    public void bindViews() {
        settingList = (ListView) findViewById(R.id.setting_list);
    }

    public void initData() {
        items = new ArrayList<>();
        adapter = new SettingItemAdapter(this, items);
        settingList.setAdapter(adapter);
    }

    public void initListeners() {
        // The same title as the settings row that opens this page
        if (AppSettings.backupRepository.getUsers(this, "", true).size() > 1) {
            setToolbarTitle(getString(R.string.switch_account));
        } else {
            setToolbarTitle(getString(R.string.track_another_person));
        }
        settingList.setOnItemClickListener(this);
    }

    private void refreshItems() {
        users = AppSettings.backupRepository.getUsers(this, "", true);
        int uid = AppSettings.getUserId(this);
        items.clear();
        for (UserCompat user : users) {
            SettingItem item = new SettingItem();
            item.setType(1);
            item.setTitle(getUserName(user));
            item.setChecked(user.getUid() == uid);
            items.add(item);
        }

        SettingItem add = new SettingItem();
        add.setType(0);
        add.setTitleRes(R.string.track_another_person);
        add.setTitle(getString(R.string.track_another_person));
        add.setIcon(R.drawable.ic_setting_add);
        items.add(add);
        adapter.notifyDataSetChanged();
    }

    /** The first user is created without a name. */
    private String getUserName(UserCompat user) {
        if (user.getUsername() == null || user.getUsername().trim().equals("")) {
            return getString(R.string.account_default_name);
        }
        return user.getUsername();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < users.size()) {
            int uid = users.get(position).getUid();
            if (uid != AppSettings.getUserId(this)) {
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "切换账户", "", null);
                switchAccount(uid);
            }
        } else if (items.get(position).getTitleRes() == R.string.track_another_person) {
            showAddAccountDialog();
        }
    }

    private void showAddAccountDialog() {
        final EditText nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        nameInput.setHint(getString(R.string.account_name_hint));
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.track_another_person));
        builder.setView(nameInput);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameInput.getText().toString().trim();
                if (name.equals("")) {
                    ToastUtils.showToast(new WeakReference<>(AccountActivity.this), getString(R.string.account_name_null), "显示toast/账户页/名字为空");
                    return;
                }
                addAccount(name);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /** The new person's uid follows the largest one in the table. */
    private void addAccount(String name) {
        int uid = 0;
        for (UserCompat user : users) {
            if (user.getUid() >= uid) {
                uid = user.getUid() + 1;
            }
        }
        UserCompat user = new UserCompat(uid, name, "", "", "", "", "", "{\"pwdType\":0}");
        if (AppSettings.backupRepository.insertUser(this, user)) {
            AnalyticsTracker.getInstance().sendEvent(this, pageName, "添加账户", "", null);
            switchAccount(uid);
        } else {
            ToastUtils.showToast(new WeakReference<>(this), getString(R.string.add_account_fail), "显示toast/账户页/添加账户失败");
        }
    }

    private void switchAccount(int uid) {
        AppSettings.getPreferences(this).edit().putInt("uid", uid).commit();
        // The stored lock belongs to the previous user: AdActivity reads it again from the new
        // user's row.
        AppSettings.setPassword(this, "");
        AppSettings.loadPeriods(this);
        if (from == 1) {
            startActivity(new Intent(this, AdActivity.class));
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }
}
