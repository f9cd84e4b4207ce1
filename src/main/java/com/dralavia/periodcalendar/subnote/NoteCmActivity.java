/*
 * Edits the cervical-mucus part of one day's symptoms. The Cell from the "cell" extra holds a
 * symptoms string of "id:value#" pairs. buildItems parses that string into symptomMap and, with
 * the hidden-symptom setting, builds the rows for CervicalMucusAdapter. On home or back,
 * saveSymptoms copies the note's five mucus levels into the map under ids 51 to 55, writes the
 * string back, saves the note and returns the cervical fields to the caller. symptomMap is shared
 * between the two steps, so buildItems must run before saveSymptoms.
 */
package com.dralavia.periodcalendar.subnote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.CervicalMucusAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class NoteCmActivity extends BaseSettingActivity {
    /**
     * Each row is a map whose "type" key is 1 or 2; the type-1 row also carries 0/1 flags saying
     * which of the five options to show.
     */
    private ArrayList<HashMap<String, Integer>> adapterData;
    /**
     * Symptom id to value for every pair in the note, including ids this screen does not edit, so
     * saving keeps them.
     */
    private HashMap<Integer, Integer> symptomMap;
    private Cell cell;
    private RecyclerView recyclerView;
    private CervicalMucusAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        loadData();
        setupTitle();
    }

    public void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.cm_recycle_view);
        LinearLayoutManager mgr = new LinearLayoutManager(this);
        mgr.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setItemAnimator(null);
    }

    public void loadData() {
        cell = (Cell) getIntent().getSerializableExtra("cell");
        buildItems();
    }

    public void setupTitle() {
        setToolbarTitle(getString(R.string.cervix) + " & " + getString(R.string.cervical_mucus));
    }

    private void buildItems() {
        symptomMap = new HashMap<>();
        String symptoms = cell.getNote().getSymptoms() == null ? "" : cell.getNote().getSymptoms();
        // Stored as "id:value#id:value#..."
        StringTokenizer st = new StringTokenizer(symptoms, "#");
        while (st.hasMoreElements()) {
            String value = st.nextElement() + "";
            // The last colon splits id from value, so "51:2#53:1#" becomes {51=2, 53=1}; empty or
            // null symptoms leave the map empty.
            int position = value.lastIndexOf(":");
            symptomMap.put(
                    Integer.valueOf(value.substring(0, position)),
                    Integer.valueOf(value.substring(position + 1))
            );
        }

        // Hidden ids appear in the setting wrapped in commas, so ",51," matches id 51 exactly and
        // not 151 or 510.
        String symptomSettings = AppSettings.getHiddenSymptoms(this);

        boolean showDry = !symptomSettings.contains(",51,");
        boolean showSticky = !symptomSettings.contains(",52,");
        boolean showCreamy = !symptomSettings.contains(",53,");
        boolean showWatery = !symptomSettings.contains(",54,");
        boolean showEgg = !symptomSettings.contains(",55,");

        adapterData = new ArrayList<>();

        // The option row is added only when at least one of the five is visible; the type-2 row is
        // added in every case.
        if (showDry || showSticky || showCreamy || showWatery || showEgg) {
            HashMap<String, Integer> dataTitle = new HashMap<>();
            dataTitle.put("type", 1);
            dataTitle.put("showDry", showDry ? 1 : 0);
            dataTitle.put("showSticky", showSticky ? 1 : 0);
            dataTitle.put("showCreamy", showCreamy ? 1 : 0);
            dataTitle.put("showWatery", showWatery ? 1 : 0);
            dataTitle.put("showEgg", showEgg ? 1 : 0);
            adapterData.add(dataTitle);
        }

        HashMap<String, Integer> dataSubtitle = new HashMap<>();
        dataSubtitle.put("type", 2);
        adapterData.add(dataSubtitle);

        adapter = new CervicalMucusAdapter(this, adapterData, cell);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveSymptoms();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveSymptoms() {
        // Levels 1 to 5 map to ids 51 to 55, and a level of 0 drops the id. For example, {51=2,
        // 12=1} with cmLevel1 0 and cmLevel3 4 becomes {12=1, 53=4}.
        if (cell.getNote().getCmLevel1() == 0) {
            symptomMap.remove(Integer.valueOf(51));
        } else {
            symptomMap.put(Integer.valueOf(51), cell.getNote().getCmLevel1());
        }

        if (cell.getNote().getCmLevel2() == 0) {
            symptomMap.remove(Integer.valueOf(52));
        } else {
            symptomMap.put(Integer.valueOf(52), cell.getNote().getCmLevel2());
        }
        if (cell.getNote().getCmLevel3() == 0) {
            symptomMap.remove(Integer.valueOf(53));
        } else {
            symptomMap.put(Integer.valueOf(53), cell.getNote().getCmLevel3());
        }
        if (cell.getNote().getCmLevel4() == 0) {
            symptomMap.remove(Integer.valueOf(54));
        } else {
            symptomMap.put(Integer.valueOf(54), cell.getNote().getCmLevel4());
        }
        if (cell.getNote().getCmLevel5() == 0) {
            symptomMap.remove(Integer.valueOf(55));
        } else {
            symptomMap.put(Integer.valueOf(55), cell.getNote().getCmLevel5());
        }

        String symptoms = "";
        // Pairs come out in HashMap iteration order, not the order they were read, and each ends
        // with "#", matching the format buildItems parses.
        for (int symptom : symptomMap.keySet()) {
            symptoms = symptoms + symptom + ":" + symptomMap.get(symptom) + "#";
        }

        cell.getNote().setSymptoms(symptoms);
        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, cell.getNote());
        Intent intent = new Intent();
        intent.putExtra("date", cell.getNote().getDate());
        intent.putExtra("cervicalFluid", cell.getNote().getCervicalFluid());
        // Cervical position, texture and cervix come from cmLevel6 to cmLevel8, which this method
        // leaves in the note as they are.
        intent.putExtra("cervicalPosition", cell.getNote().getCmLevel6());
        intent.putExtra("cervicalTexture", cell.getNote().getCmLevel7());
        intent.putExtra("cervix", cell.getNote().getCmLevel8());
        intent.putExtra("lastCMInput", cell.getNote().getLastCMInput());
        intent.putExtra("symptom", cell.getNote().getSymptoms());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveSymptoms();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_cm;
    }

    @Override
    public void setPageName() {
        pageName = "添加cm页面";
    }
}
