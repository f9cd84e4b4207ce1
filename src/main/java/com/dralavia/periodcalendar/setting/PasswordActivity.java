/*
 * A password settings screen that lists set password, set PIN and, only when the stored user has a
 * non-empty password, clear password. On a fresh start with an existing password it first opens
 * SecurityActivity (pwdType 0) or PinActivity with the setPwd extra under request 1, and closes
 * unless that returns RESULT_OK. The set password and set PIN rows open their own screens under
 * request 0, and an OK result is passed up before closing. When recreated from saved state the
 * screen closes unless SessionState.hasPendingSync is set, and that flag is then consumed.
 */
package com.dralavia.periodcalendar.setting;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.PinActivity;
import com.dralavia.periodcalendar.SecurityActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PasswordActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {
    private final int passwordIndex = 0;
    /**
     * Set when onCreate receives a saved state; it makes setupAndCheckLock skip the lock check.
     */
    private boolean returning = false;
    private final int pinIndex = 1;
    /**
     * Loaded once in setupAndCheckLock and not reloaded on resume, so refreshItems always reflects
     * the user as of creation.
     */
    UserCompat user = null;
    private ArrayList<SettingItem> items;
    private SettingItemAdapter adapter;
    private ListView settingList;

    @Override
    public void setPageName() {
        pageName = "设置密码列表页面";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            returning = true;
        }
        // setupAndCheckLock needs settingList from bindViews, so the order matters.
        bindViews();
        setupAndCheckLock();
        initListeners();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume, including the first one after onCreate.
        refreshItems();
    }

    public void bindViews() {
        settingList = (ListView) findViewById(R.id.setting_list);

    }

    public void initListeners() {
        setToolbarTitle(getString(R.string.password_hint));
        settingList.setOnItemClickListener(this);
    }

    public void setupAndCheckLock() {
        items = new ArrayList<>();
        adapter = new SettingItemAdapter(PasswordActivity.this, items);
        settingList.setAdapter(adapter);

        user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        if (!returning) {
            // An existing password must be entered before it can be changed
            if (user != null && user.getPassword() != null && !user.getPassword().equals("")) {
                Intent intent;
                if (user.getPwdType() == 0) {
                    intent = new Intent(this, SecurityActivity.class);
                    intent.putExtra("setPwd", true);
                } else {
                    intent = new Intent(this, PinActivity.class);
                    intent.putExtra("setPwd", true);
                }
                startActivityForResult(intent, 1);
            }

        } else if (!SessionState.getInstance().hasPendingSync) {
            finish();
        } else {
            SessionState.getInstance().hasPendingSync = false;
        }
    }

    /**
     * Each row carries its title resource id, which onItemClick uses to tell the rows apart.
     */
    private void refreshItems() {
        items.clear();
        SettingItem item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.password_hint);
        item.setTitle(getString(R.string.password_hint));
        items.add(item);

        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.unlock_set_unlock_pin_title);
        item.setTitle(getString(R.string.unlock_set_unlock_pin_title));
        items.add(item);

        if (user != null && user.getPassword() != null && !user.getPassword().equals("")) {
            item = new SettingItem();
            item.setType(0);
            item.setTitleRes(R.string.clear_password);
            item.setTitle(getString(R.string.clear_password));
            item.setSubtitle(getString(R.string.none_tip));

            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int position,
                            long arg3) {
        Intent intent = new Intent();
        // Dispatch goes by title resource rather than position, so the optional third row needs no
        // fixed index.
        int id = items.get(position).getTitleRes();
        if (id == R.string.password_hint) {
            intent.setClass(this, SetPwdActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == R.string.unlock_set_unlock_pin_title) {
            intent.setClass(this, SetPinActivity.class);
            startActivityForResult(intent, 0);
        } else if (id == R.string.clear_password) {
            // The empty password goes both to AppSettings and to the repository user row. Success
            // shows a toast and finishes, while failure shows a toast and stays; isReminderSet is
            // cleared in both cases.
            ContentValues values = new ContentValues();
            values.put("password", "");
            AppSettings.setPassword(this, "");
            if (AppSettings.backupRepository.updateUser(this, values,
                    AppSettings.getUserId(this))) {
                ToastUtils.showToast(new WeakReference<>(this), getString(R.string.clear_password_success), "显示toast/清除密码页/清除密码成功");
                finish();
            } else {
                ToastUtils.showToast(new WeakReference<>(this), getString(R.string.clear_password_fail), "显示toast/清除密码页/清除密码失败");
            }
            SessionState.getInstance().isReminderSet = false;
        }
    }


    @Override
    public boolean onKeyDown(int keyCodde, KeyEvent event) {
        if (keyCodde == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCodde, event);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 comes from the set password and set PIN screens; only RESULT_OK is forwarded,
        // and any other result leaves this list open.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }

        } else if (1 == requestCode) {
            // Request 1 is the initial lock check; any result but OK closes the screen before its
            // options can be used.
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

}
