/*
 * Shows a list of mood icons for customization. initData gets an integer-keyed map from
 * MoodIconProvider, and setupList copies its keys in the map's order into a list and hands map,
 * keys and the constant 1 to CustomizeSympListAdapter, which fills the ListView. Home and back
 * only finish the activity.
 */
package com.dralavia.periodcalendar.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.CustomizeSympListAdapter;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.MoodIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MoodSettingActivity extends BaseSettingActivity {
    private ListView symptomList;
    private LinkedHashMap<Integer, HashMap<String, Integer>> moodMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        initData();
        // setupList needs both the bound ListView and the loaded map, so it runs last.
        setupList();
    }

    public void bindViews() {
        symptomList = findViewById(R.id.symp_list);
    }

    public void initData() {
        MoodIconProvider moodIconProvider = new MoodIconProvider(this);
        moodMap = moodIconProvider.getIcons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setupList() {
        setToolbarTitle(getString(R.string.notelist_mood));
        // Keys come out in the LinkedHashMap's insertion order, so rows appear in the order the
        // provider added them.
        Iterator iterator = moodMap.keySet().iterator();
        ArrayList keyList = new ArrayList();
        while (iterator.hasNext()) {
            keyList.add(iterator.next());
        }
        CustomizeSympListAdapter customizeListAdapter = new CustomizeSympListAdapter(
                this, moodMap, keyList, 1);
        symptomList.setAdapter(customizeListAdapter);
    }

    public void closeActivity() {
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        pageName = "心情设置页面";
    }

    @Override
    protected int getLayoutId() {
        // Reuses the symptom customization layout, which supplies the symp_list view.
        return R.layout.setting_appearance_sypm;
    }
}
