/*
 * Lets the user pick moods for one calendar cell and saves them on leaving. onCreate binds views,
 * then builds data, then attaches the adapter. initData wraps the intent's Cell in a CellDetail,
 * keeps a copy of its starting mood ids, and builds a row list that the MoodListener adapter
 * renders together with that same CellDetail. The done item, toolbar home and back key all go
 * through saveAndExit. It writes the moods into the note, stores the note, adds usage counts for
 * newly chosen moods, and returns the mood string and note id to the caller.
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
import com.dralavia.periodcalendar.adapter.MoodListener;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.CellDetail;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteMoodActivity extends BaseSettingActivity {

    private RecyclerView recyclerView;
    private MoodListener moodAdapter;
    /**
     * Row descriptors for the adapter: each map holds a "type" key from 1 to 4, and type 3 rows
     * also hold a "line" key with the row index.
     */
    private ArrayList<HashMap<String,Integer>> moodItems;

    /**
     * The same instance is handed to the adapter in initData and read again in saveAndExit, so the
     * moods saved are whatever this object holds at exit time.
     */
    private CellDetail noteState;
    /**
     * Snapshot of moodIds taken at load; updateMoodStats skips any id found here, so reopening a
     * note and keeping a mood does not count it again.
     */
    private ArrayList<Integer> initialMoodIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        // Must run after bindViews and before initViews, because initViews attaches the adapter
        // that this call creates; swapping the order would pass null to setAdapter.
        initData();
        initViews();
    }

    public void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.mood_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
    }

    public void initData() {
        Cell cell = (Cell)(getIntent().getSerializableExtra("cell"));
        noteState = new CellDetail(this, cell);
        initialMoodIds = new ArrayList<>(noteState.moodIds);

        moodItems = new ArrayList<>();

        HashMap<String, Integer> top = new HashMap<>();
        top.put("type", 1);
        moodItems.add(top);

        HashMap<String, Integer> tips = new HashMap<>();
        tips.put("type", 2);
        moodItems.add(tips);

        // Ceiling of availableIds.size() / 3, giving one row per group of up to three ids: 7 ids
        // gives 2 + 1 = 3 rows, 6 gives 2, and 0 gives none, which leaves only the type 1, 2 and 4
        // rows.
        int lineCount = noteState.availableIds.size() / 3 + (noteState.availableIds.size() % 3 == 0 ? 0 : 1);
        for (int i = 0; i < lineCount; i++) {
            HashMap<String, Integer> line = new HashMap<>();
            line.put("type", 3);
            line.put("line", i);
            moodItems.add(line);
        }

        HashMap<String, Integer> bottom = new HashMap<>();
        bottom.put("type", 4);
        moodItems.add(bottom);

        moodAdapter = new MoodListener(this, moodItems, noteState);
    }

    public void initViews() {
        setToolbarTitle(getString(R.string.add_mood_title));
        recyclerView.setAdapter(moodAdapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_mood;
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

    private void saveAndExit() {
        Intent resultIntent = new Intent();

        // Each id gets a trailing comma, so moods [3, 7] become "3,7,"; an empty list gives "", or
        // "#" when moodFormatted is set, because the prefix is added either way.
        String moods = "";
        for (int i = 0; i < noteState.moodIds.size(); i++) {
            moods += noteState.moodIds.get(i) + ",";
        }

        if (noteState.moodFormatted) {
            moods = "#" + moods;
        }

        String symptoms = "";
        for (int i = 0; i < noteState.allSymptomIds.size(); i++) {
            symptoms += noteState.allSymptomIds.get(i) + ",";
        }
        // The joined allSymptomIds list, in the same comma format, is what gets passed to
        // saveMoodList.
        AppSettings.saveMoodList(this, symptoms);

        resultIntent.putExtra("mood", moods);
        noteState.cell.getNote().setMoods(moods);
        // The note is stored before updateMoodStats runs, and that method catches its own
        // exceptions, so saving and finishing go ahead even if the stats update fails.
        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, noteState.cell.getNote());

        // This runs on every exit path; only the moods picked on this visit are counted.
        updateMoodStats();

        resultIntent.putExtra("_id", noteState.cell.getNote().getId());

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    // 把本次所选心情的次数累加到已保存的统计里
    private void updateMoodStats() {
        try {
            // Appending "" turns a null result into the text "null", which fails the "[" test
            // below; missing or non-array stats are then replaced by a fresh array that holds only
            // this visit's new moods.
            String moodString = AppSettings.getMoodStats(this) + "";

            JSONArray newMoodStats = null;
            if (moodString.startsWith("[")) {
                newMoodStats = new JSONArray(moodString);
                for (int i = 0; i < noteState.moodIds.size(); i++) {
                    if (initialMoodIds.contains(noteState.moodIds.get(i))) {
                        continue;
                    }
                    boolean added = false;

                    // Linear search by "index": with stored [{"index":3,"value":2}], initial ids
                    // [3] and current ids [3, 5], id 3 is skipped and 5 is not found, so
                    // {"index":5,"value":1} is appended.
                    for (int j = 0; j < newMoodStats.length(); j++) {
                        JSONObject objectJSON = newMoodStats.getJSONObject(j);
                        int _index = objectJSON.getInt("index");
                        if (_index == noteState.moodIds.get(i)) {
                            objectJSON.put("value", objectJSON.getInt("value") + 1);
                            newMoodStats.put(j, objectJSON);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        JSONObject object = new JSONObject();
                        object.put("index", noteState.moodIds.get(i));
                        object.put("value", 1);
                        newMoodStats.put(object);
                    }
                }
            } else {
                newMoodStats = new JSONArray();
                for (int i = 0; i < noteState.moodIds.size(); i++) {
                    if (initialMoodIds.contains(noteState.moodIds.get(i))) {
                        continue;
                    }
                    JSONObject object = new JSONObject();
                    object.put("index", noteState.moodIds.get(i));
                    object.put("value", 1);
                    newMoodStats.put(object);
                }
            }

            if (newMoodStats != null) {
                AppSettings.saveMoodStats(this, newMoodStats.toString());
            }
        } catch (Exception e) {
            // An error thrown before saveMoodStats leaves the stored stats unchanged; the caller
            // still saves the result and finishes.
            AnalyticsTracker.getInstance().logError(this, "NoteMoodActivity", 0, e, "");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default back handling does not also run;
        // saveAndExit sets RESULT_OK and finishes the activity itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AnalyticsTracker.getInstance().sendEvent(this, "保存", "key-back", pageName, null);
            saveAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);//默认
    }

    @Override
    public void setPageName() {
        pageName = "添加心情页面";
    }

}
