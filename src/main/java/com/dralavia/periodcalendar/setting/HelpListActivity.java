/*
 * Shows a fixed list of eight help topics and opens a separate screen for whichever one is tapped.
 * onCreate runs in order: it records help version 1 in AppSettings, finds the list view, builds
 * helpItems, then binds them through SettingItemAdapter with this activity as the click listener.
 * The click handler reads the tapped item's title resource id, sends an analytics event labelled
 * with that topic, and starts the matching activity. The back key closes the screen directly.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.LegendActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.ArrayList;

/**
 * 帮助界面的主界面，显示了帮助列表
 */

public class HelpListActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    private ListView settingList;
    /**
     * Built by loadItems before setupList hands it to the adapter; onItemClick indexes into it by
     * clicked position, so its order must match the rows on screen.
     */
    private ArrayList<SettingItem> helpItems;

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

    @Override
    public void setPageName() {
        pageName = "帮助列表页面";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves the stored help version at 1 after every open; reading it first lets the write be
        // skipped when it already holds 1.
        int version = AppSettings.getHelpVersion(this);
        if (version != 1) {
            AppSettings.setHelpVersion(this, 1);
        }

        // The order matters: setupList needs settingList from initViews and helpItems from
        // loadItems, and would throw a NullPointerException if it ran before either.
        initViews();
        loadItems();
        setupList();
    }

    public void initViews() {
        settingList = findViewById(R.id.setting_list);
    }

    public void setupList() {
        setToolbarTitle(getString(R.string.legend_title));
        SettingItemAdapter adapter = new SettingItemAdapter(this, helpItems);
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(this);

    }

    public void loadItems() {

        // Each item is type 0 and keeps its title twice, as a resource id that onItemClick uses
        // for routing and as resolved text for display; the order of the adds here is the order on
        // screen.
        helpItems = new ArrayList<>();
        // 如何更换手机
        SettingItem item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.how_to_change_phone);
        item.setTitle(getString(R.string.how_to_change_phone));
        helpItems.add(item);


        // 如何使用GD
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.setting_qa_y);
        item.setTitle(getString(R.string.setting_qa_y));
        helpItems.add(item);

        // 如何恢复数据
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.how_to_backup_u);
        item.setTitle(getString(R.string.how_to_backup_u));
        helpItems.add(item);

        // 如何修改经期
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.setting_qa_a);
        item.setTitle(getString(R.string.setting_qa_a));
        helpItems.add(item);

        // 如何调整排卵日
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.setting_qa_e);
        item.setTitle(getString(R.string.setting_qa_e));
        helpItems.add(item);

        // 图例
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.legend);
        item.setTitle(getString(R.string.legend));
        helpItems.add(item);

        // 为什么看不到受孕期
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.setting_qa_l);
        item.setTitle(getString(R.string.setting_qa_l));
        helpItems.add(item);

        // 如何隐藏排卵日
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.setting_qa_t);
        item.setTitle(getString(R.string.setting_qa_t));
        helpItems.add(item);


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Routing goes by resource id rather than by position, so reordering loadItems changes no
        // destinations; an id with no matching branch does nothing.
        int titleRes = helpItems.get(position).getTitleRes();

        if (titleRes == R.string.how_to_change_phone) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "如何更换手机", "", null);
            Intent intent = new Intent(this, HowSwitchActivity.class);
            startActivity(intent);
        } else if (titleRes == R.string.setting_qa_y) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "如何使用gd", "", null);
            Intent intent = new Intent(this,
                    HowToUseGDActivity.class);
            startActivity(intent);
        } else if (titleRes == R.string.how_to_backup_u) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "如何恢复数据", "", null);
            Intent intent = new Intent(this, HowRestoreActivity.class);
            // Only this branch adds an extra, the int 2 under the key type, for HowRestoreActivity
            // to read.
            intent.putExtra("type", 2);
            startActivity(intent);
        } else if (titleRes == R.string.setting_qa_a) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "如何修改经期", "", null);
            Intent intent = new Intent(this, HowToEditActivity.class);
            startActivity(intent);
        } else if (titleRes == R.string.setting_qa_e) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "如何调整排卵日", "", null);
            Intent intent = new Intent(this, HowToAdjustActivity.class);
            startActivity(intent);
        } else if (titleRes == R.string.legend) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "图例", "", null);
            Intent intent = new Intent(this, LegendActivity.class);
            startActivity(intent);
        } else if (titleRes == R.string.setting_qa_l) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "为什么看不到受孕期", "", null);
            Intent intent = new Intent(this, HowToSeeActivity.class);
            startActivity(intent);
        } else if (titleRes == R.string.setting_qa_t) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "如何隐藏排卵日", "", null);
            Intent intent = new Intent(this, HowToHideActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 设备返回键的代码
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and simply finishes the screen; every other key falls through
            // to the base class.
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
