/*
 * Shows the symptom list in settings, built from the icon map that SymptomIconProvider returns.
 * onCreate must call initViews, initSymptoms and initList in that order, because initList reads
 * both the list view and the symptoms map that the first two fill. The back key and the toolbar
 * home button both just finish the activity.
 */
package com.dralavia.periodcalendar.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.CustomizeSympListAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SypmSettingActivity extends BaseSettingActivity {
    private ListView listView;
    private LinkedHashMap<Integer, HashMap<String, Integer>> symptoms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initSymptoms();
        initList();
    }

    @Override
    protected int getLayoutId() {
        // Picks the mirrored layout when the current locale is right-to-left, so the list reads
        // from the right.
        if (AppSettings.isRtl(locale)) {
            return R.layout.ldrtl_setting_appearance_sypm;
        } else {
            return R.layout.setting_appearance_sypm;
        }
    }

    public void initViews() {
        listView = findViewById(R.id.symp_list);
    }

    public void initSymptoms() {
        symptoms = new SymptomIconProvider(this).getIcons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void initList() {
        setToolbarTitle(getString(R.string.notelist_symptom));
        Iterator<Integer> itr;
        ArrayList<Integer> symptomList;
        // Copies the map's keys into a list in insertion order, since LinkedHashMap iterates that
        // way. The adapter gets both the full map and this ordered key list, so rows follow the
        // order in which SymptomIconProvider filled the map.
        itr = symptoms.keySet().iterator();
        symptomList = new ArrayList<>();
        while (itr.hasNext()) {
            symptomList.add(itr.next());
        }
        CustomizeSympListAdapter mSymAdapter = new CustomizeSympListAdapter(this, symptoms, symptomList, 0);
        listView.setAdapter(mSymAdapter);
    }


    public void goBack() {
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
        pageName = "症状设置页面";
    }
}
