/*
 * Shows a two-row menu that opens either the symptom settings screen or the mood settings screen.
 * The rows are rebuilt on each onResume. Clicks are matched by each row's title resource id, the
 * same way ShowHideOptionActivity handles its first two rows.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

public class SymptomAndMoodActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    /**
     * This is the same list object handed to the adapter in initAdapter; loadItems refills it in
     * place before notifying the adapter.
     */
    private ArrayList<SettingItem> itemList;
    private ListView settingList;
    private SettingItemAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initAdapter();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    public void initViews() {
        settingList = findViewById(R.id.setting_list);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

    public void initListeners() {
        setToolbarTitle(getString(R.string.notelist_symptom));
        settingList.setOnItemClickListener(this);
    }

    public void initAdapter() {
        itemList = new ArrayList<>();
        adapter = new SettingItemAdapter(this, itemList);
        settingList.setAdapter(adapter);
    }

    /**
     * Both rows are type 0 navigation rows with no checked state; the second turns off its divider
     * as the last row of the list.
     */
    private void loadItems() {
        itemList.clear();
        SettingItem item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.notelist_symptom);
        item.setTitle(getString(R.string.notelist_symptom));
        itemList.add(item);


        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.notelist_mood);
        item.setTitle(getString(R.string.notelist_mood));
        item.setShowDivider(false);
        itemList.add(item);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Rows are matched by title resource id, so reordering them in loadItems needs no change
        // here.
        int id = itemList.get(position).getTitleRes();
        if (id == R.string.notelist_symptom) {
            Intent intent = new Intent(this, SypmSettingActivity.class);
            startActivity(intent);
        } else if (id == R.string.notelist_mood) {
            Intent intent = new Intent(this, MoodSettingActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void setPageName() {
        pageName = "心情症状设置页面";
    }


}
