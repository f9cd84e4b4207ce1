/*
 * Lets the user set symptom values for one calendar cell and saves them on leaving. initData wraps
 * the intent's Cell in a CellSymptomIndex and flattens its recent list and six symptom groups into
 * one row list for SymptomAdapter, which shares that same object. saveAndExit reads its
 * symptomValues map. Ids 51 to 55 go into the note's cmLevel1 to cmLevel5, levels absent from the
 * map are zeroed, and lastCMInput is kept pointing at a level that still has a value, with
 * updateCellSymptom as the fallback. The note is then stored, and its symptoms, lastCMInput and
 * identifiers are returned to the caller.
 */
package com.dralavia.periodcalendar.subnote;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.SymptomAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.CellSymptomIndex;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteSymptomActivity extends BaseSettingActivity {

    private RecyclerView recyclerView;
    private SymptomAdapter symptomAdapter;
    /**
     * Row descriptors: "type" 3 is the leading row, 1 is a section title carrying a string
     * resource id under "title", and 2 is a symptom carrying its id under "id".
     */
    private ArrayList<HashMap<String, Integer>> symptomItems;

    private Cell cell;
    /**
     * Shared with the adapter; saveAndExit reads symptomValues and enabledSymptoms from it at exit
     * time.
     */
    private CellSymptomIndex noteState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        // Must run before initData, which builds CellSymptomIndex from the cell field set here.
        initCell();
        initData();
    }

    public void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.symp_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
    }

    public void initCell() {
        cell = (Cell) getIntent().getSerializableExtra("cell");
    }

    public void initData() {
        setToolbarTitle(getString(R.string.add_symptom_title));
        noteState = new CellSymptomIndex(this, cell);
        symptomItems = new ArrayList<>();

        /**
         * 最近使用区
         */
        HashMap<String, Integer> top = new HashMap<>();
        // Added even when the recent list is empty, so the list always starts with this row.
        top.put("type", 3);
        symptomItems.add(top);

        for (int i=0;i<noteState.shownSymptoms.size();i++) {
            // A title row is added only on a group's first element, so an empty group adds no
            // title at all. For example, shownSymptoms [8, 12] yields a title row for
            // R.string.recent followed by two type 2 rows for ids 8 and 12.
            if (i==0) {
             //第一个Symptom cell 为标题，即“最近使用”
                top = new HashMap<>();
                top.put("type", 1);
                top.put("title", R.string.recent);
                symptomItems.add(top);
            }
            //其余的Symptom cell 非标题，内容
            HashMap<String, Integer> symptomItem = new HashMap<>();
            symptomItem.put("type", 2);
            symptomItem.put("id", noteState.shownSymptoms.get(i));
            symptomItems.add(symptomItem);
        }

        /**
         * 头部
         */
        for (int i=0;i<noteState.symptomsOfType1.size();i++) {
            // The remaining five groups repeat the same pattern in fixed order; only the title
            // resource and the source list change, and the variable top is reused for each title
            // map.
            if (i==0) {
                top = new HashMap<>();
                top.put("type", 1);
                top.put("title", R.string.symp_body_head);
                symptomItems.add(top);
            }
            HashMap<String, Integer> symptomItem = new HashMap<>();
            symptomItem.put("type", 2);
            symptomItem.put("id", noteState.symptomsOfType1.get(i));
            symptomItems.add(symptomItem);
        }

        /**
         * 身体
         */
        for (int i=0;i<noteState.symptomsOfType2.size();i++) {
            if (i==0) {
                top = new HashMap<>();
                top.put("type", 1);
                top.put("title", R.string.symp_body_body);
                symptomItems.add(top);
            }
            HashMap<String, Integer> symptomItem = new HashMap<>();
            symptomItem.put("type", 2);
            symptomItem.put("id", noteState.symptomsOfType2.get(i));
            symptomItems.add(symptomItem);
        }

        /**
         * 子宫颈
         */
        for (int i=0;i<noteState.symptomsOfType3.size();i++) {
            if (i==0) {
                top = new HashMap<>();
                top.put("type", 1);
                top.put("title", R.string.symp_body_cervix);
                symptomItems.add(top);
            }
            HashMap<String, Integer> symptomItem = new HashMap<>();
            symptomItem.put("type", 2);
            symptomItem.put("id", noteState.symptomsOfType3.get(i));
            symptomItems.add(symptomItem);
        }

        /**
         * 体液
         */
        for (int i=0;i<noteState.symptomsOfType4.size();i++) {
            if (i==0) {
                top = new HashMap<>();
                top.put("type", 1);
                top.put("title", R.string.symp_body_fluid);
                symptomItems.add(top);
            }
            HashMap<String, Integer> symptomItem = new HashMap<>();
            symptomItem.put("type", 2);
            symptomItem.put("id", noteState.symptomsOfType4.get(i));
            symptomItems.add(symptomItem);
        }

        /**
         * 腹部
         */
        for (int i=0;i<noteState.symptomsOfType5.size();i++) {
            if (i==0) {
                top = new HashMap<>();
                top.put("type", 1);
                top.put("title", R.string.symp_body_abdomen);
                symptomItems.add(top);
            }
            HashMap<String, Integer> symptomItem = new HashMap<>();
            symptomItem.put("type", 2);
            symptomItem.put("id", noteState.symptomsOfType5.get(i));
            symptomItems.add(symptomItem);
        }

        /**
         * 心理
         */
        for (int i=0;i<noteState.symptomsOfType6.size();i++) {
            if (i==0) {
                top = new HashMap<>();
                top.put("type", 1);
                top.put("title", R.string.symp_body_mental);
                symptomItems.add(top);
            }
            HashMap<String, Integer> symptomItem = new HashMap<>();
            symptomItem.put("type", 2);
            symptomItem.put("id", noteState.symptomsOfType6.get(i));
            symptomItems.add(symptomItem);
        }

        //建立symptomAdapter
        symptomAdapter = new SymptomAdapter(this, symptomItems, noteState);
        // Attached inside initData, so the recycler view must already be set up by bindViews,
        // which onCreate calls first.
        recyclerView.setAdapter(symptomAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_symptom;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (ThemeManager.getInstance().getTheme(this) == 1) {
            getMenuInflater().inflate(R.menu.classic_new_done, menu);
        } else {
            getMenuInflater().inflate(R.menu.done, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                // Done and toolbar home both save and leave; only the analytics label differs.
                AnalyticsTracker.getInstance().sendEvent(this, "保存", "actionbar—done", pageName, null);
                saveAndExit();
                return true;

            case android.R.id.home:
                AnalyticsTracker.getInstance().sendEvent(this, "保存", "actionbar—back", pageName, null);
                saveAndExit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveAndExit() {
        boolean cmLevel1Set = false;
        boolean cmLevel2Set = false;
        boolean cmLevel3Set = false;
        boolean cmLevel4Set = false;
        boolean cmLevel5Set = false;
        String symptomsText = "";
        // Keys are copied to an array before looping and each is unboxed to an int id. Every
        // entry, whether a CM level or not, ends up in symptomsText in the map's iteration order.
        Object[] arr = noteState.symptomValues.keySet().toArray();
        for (Object symptom:arr) {
            int symptomId = (int) symptom;
            int sVal = noteState.symptomValues.get(symptomId);
            // Ids 51 to 55 map one to one onto cmLevel1 to cmLevel5; each flag records that its
            // level was present, so the zeroing pass below leaves that level alone.
            switch (symptomId) {
                case 51:
                    cmLevel1Set = true;
                    noteState.cell.getNote().setCmLevel1(sVal);
                    // Refreshes lastCMInput only when it already names this level: "2:1" with id
                    // 52 at value 3 becomes "2:3", while "1:2" is left as it is by id 52.
                    if (noteState.cell.getNote().getLastCMInput().startsWith("1:")) {
                        noteState.cell.getNote().setLastCMInput("1:" + sVal);
                    }
                    break;
                case 52:
                    cmLevel2Set = true;
                    noteState.cell.getNote().setCmLevel2(sVal);
                    if (noteState.cell.getNote().getLastCMInput().startsWith("2:")) {
                        noteState.cell.getNote().setLastCMInput("2:" + sVal);
                    }
                    break;
                case 53:
                    cmLevel3Set = true;
                    noteState.cell.getNote().setCmLevel3(sVal);
                    if (noteState.cell.getNote().getLastCMInput().startsWith("3:")) {
                        noteState.cell.getNote().setLastCMInput("3:" + sVal);
                    }
                    break;
                case 54:
                    cmLevel4Set = true;
                    noteState.cell.getNote().setCmLevel4(sVal);
                    if (noteState.cell.getNote().getLastCMInput().startsWith("4:")) {
                        noteState.cell.getNote().setLastCMInput("4:" + sVal);
                    }
                    break;
                case 55:
                    cmLevel5Set = true;
                    noteState.cell.getNote().setCmLevel5(sVal);
                    if (noteState.cell.getNote().getLastCMInput().startsWith("5:")) {
                        noteState.cell.getNote().setLastCMInput("5:" + sVal);
                    }
                    break;
            }
            // Each entry is written as id:value followed by "#", so {51:2, 8:1} gives "51:2#8:1#"
            // or "8:1#51:2#" depending on iteration order.
            symptomsText += symptomId + ":" + sVal + "#";
        }

        // A level missing from the map counts as cleared and is set to 0; if lastCMInput pointed
        // at it, updateCellSymptom picks a new target from the levels as they stand at that
        // moment.
        if (!cmLevel1Set) {
            noteState.cell.getNote().setCmLevel1(0);
            if (noteState.cell.getNote().getLastCMInput().startsWith("1:")) {
                updateCellSymptom();
            }
        }
        // These checks run in level order, and a level not yet zeroed still holds its old value
        // when updateCellSymptom runs. A fallback can therefore land on it and is then caught by
        // that level's own check. Example: lastCMInput "1:2", empty map, old cmLevel2 3, levels 3
        // to 5 at 0, cmLevel6 1. The first block gives "2:3", and this block zeroes level 2 and
        // recomputes to "6:1".
        if (!cmLevel2Set) {
            noteState.cell.getNote().setCmLevel2(0);
            if (noteState.cell.getNote().getLastCMInput().startsWith("2:")) {
                updateCellSymptom();
            }
        }
        if (!cmLevel3Set) {
            noteState.cell.getNote().setCmLevel3(0);
            if (noteState.cell.getNote().getLastCMInput().startsWith("3:")) {
                updateCellSymptom();
            }
        }
        if (!cmLevel4Set) {
            noteState.cell.getNote().setCmLevel4(0);
            if (noteState.cell.getNote().getLastCMInput().startsWith("4:")) {
                updateCellSymptom();
            }
        }
        if (!cmLevel5Set) {
            noteState.cell.getNote().setCmLevel5(0);
            if (noteState.cell.getNote().getLastCMInput().startsWith("5:")) {
                updateCellSymptom();
            }
        }

        String symptom = "";
        // Enabled symptom ids joined with trailing commas, so [3, 9] becomes "3,9,".
        for (int i=0;i < noteState.enabledSymptoms.size();i++) {
            symptom += noteState.enabledSymptoms.get(i)+",";
        }
        AppSettings.saveSymptomList(this, symptom);

        Intent resultIntent = new Intent();
        // Set before saveNote so the stored note carries the new symptoms string.
        noteState.cell.getNote().setSymptoms(symptomsText);

        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, noteState.cell.getNote());

        // These extras are read after the database write, so they carry the final lastCMInput and
        // the same string symptomsText that was stored.
        resultIntent.putExtra("cervicalFluid", noteState.cell.getNote().getCervicalFluid());
        resultIntent.putExtra("lastCMInput", noteState.cell.getNote().getLastCMInput());
        resultIntent.putExtra("date", noteState.cell.getNote().getDate());
        resultIntent.putExtra("_id", noteState.cell.getNote().getId());
        resultIntent.putExtra("symptom", symptomsText);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    // 按第一个非零的分类值重设 lastCMInput，全为零时设为 "0:0"
    private void updateCellSymptom() {
        // Levels are tried 1 through 8, and within each level the values 1 to 4; the first match
        // wins, so a lower level beats a higher value. Example: cmLevel1 and cmLevel2 at 0,
        // cmLevel3 4, cmLevel5 1 gives "3:4". Levels 6 to 8 are read here but never set anywhere
        // in this class.
        if (noteState.cell.getNote().getCmLevel1() == 1) {
            noteState.cell.getNote().setLastCMInput("1:1");
        } else if (noteState.cell.getNote().getCmLevel1() == 2) {
            noteState.cell.getNote().setLastCMInput("1:2");
        } else if (noteState.cell.getNote().getCmLevel1() == 3) {
            noteState.cell.getNote().setLastCMInput("1:3");
        } else if (noteState.cell.getNote().getCmLevel1() == 4) {
            noteState.cell.getNote().setLastCMInput("1:4");
        } else if (noteState.cell.getNote().getCmLevel2() == 1) {
            noteState.cell.getNote().setLastCMInput("2:1");
        } else if (noteState.cell.getNote().getCmLevel2() == 2) {
            noteState.cell.getNote().setLastCMInput("2:2");
        } else if (noteState.cell.getNote().getCmLevel2() == 3) {
            noteState.cell.getNote().setLastCMInput("2:3");
        } else if (noteState.cell.getNote().getCmLevel2() == 4) {
            noteState.cell.getNote().setLastCMInput("2:4");
        } else if (noteState.cell.getNote().getCmLevel3() == 1) {
            noteState.cell.getNote().setLastCMInput("3:1");
        }  else if (noteState.cell.getNote().getCmLevel3() == 2) {
            noteState.cell.getNote().setLastCMInput("3:2");
        } else if (noteState.cell.getNote().getCmLevel3() == 3) {
            noteState.cell.getNote().setLastCMInput("3:3");
        } else if (noteState.cell.getNote().getCmLevel3() == 4) {
            noteState.cell.getNote().setLastCMInput("3:4");
        } else if (noteState.cell.getNote().getCmLevel4() == 1) {
            noteState.cell.getNote().setLastCMInput("4:1");
        } else if (noteState.cell.getNote().getCmLevel4() == 2) {
            noteState.cell.getNote().setLastCMInput("4:2");
        } else if (noteState.cell.getNote().getCmLevel4() == 3) {
            noteState.cell.getNote().setLastCMInput("4:3");
        } else if (noteState.cell.getNote().getCmLevel4() == 4) {
            noteState.cell.getNote().setLastCMInput("4:4");
        } else if (noteState.cell.getNote().getCmLevel5() == 1) {
            noteState.cell.getNote().setLastCMInput("5:1");
        } else if (noteState.cell.getNote().getCmLevel5() == 2) {
            noteState.cell.getNote().setLastCMInput("5:2");
        } else if (noteState.cell.getNote().getCmLevel5() == 3) {
            noteState.cell.getNote().setLastCMInput("5:3");
        } else if (noteState.cell.getNote().getCmLevel5() == 4) {
            noteState.cell.getNote().setLastCMInput("5:4");
        } else if (noteState.cell.getNote().getCmLevel6() == 1) {
            noteState.cell.getNote().setLastCMInput("6:1");
        } else if (noteState.cell.getNote().getCmLevel6() == 2) {
            noteState.cell.getNote().setLastCMInput("6:2");
        } else if (noteState.cell.getNote().getCmLevel6() == 3) {
            noteState.cell.getNote().setLastCMInput("6:3");
        } else if (noteState.cell.getNote().getCmLevel6() == 4) {
            noteState.cell.getNote().setLastCMInput("6:4");
        } else if (noteState.cell.getNote().getCmLevel7() == 1) {
            noteState.cell.getNote().setLastCMInput("7:1");
        } else if (noteState.cell.getNote().getCmLevel7() == 2) {
            noteState.cell.getNote().setLastCMInput("7:2");
        } else if (noteState.cell.getNote().getCmLevel7() == 3) {
            noteState.cell.getNote().setLastCMInput("7:3");
        } else if (noteState.cell.getNote().getCmLevel7() == 4) {
            noteState.cell.getNote().setLastCMInput("7:4");
        } else if (noteState.cell.getNote().getCmLevel8() == 1) {
            noteState.cell.getNote().setLastCMInput("8:1");
        } else if (noteState.cell.getNote().getCmLevel8() == 2) {
            noteState.cell.getNote().setLastCMInput("8:2");
        } else if (noteState.cell.getNote().getCmLevel8() == 3) {
            noteState.cell.getNote().setLastCMInput("8:3");
        } else if (noteState.cell.getNote().getCmLevel8() == 4) {
            noteState.cell.getNote().setLastCMInput("8:4");
        } else {
            // Reached when no level from 1 to 8 holds a value from 1 to 4.
            noteState.cell.getNote().setLastCMInput("0:0");
        }
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the default handling does not run; saveAndExit sets the result
        // and finishes the activity itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsTracker.getInstance().sendEvent(this, "保存", "key-back", pageName, null);
            saveAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);//默认
    }

    @Override
    public void setPageName() {
        pageName = "添加症状页面";
    }

}
