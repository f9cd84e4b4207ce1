/*
 * Builds the theme settings screen, a two-row list with one entry that opens the theme grid and
 * one that opens the pet chooser showing the current pet image. The list and adapter are created
 * once and share one ArrayList, which refreshItems clears, refills and then announces to the
 * adapter. refreshItems runs in onResume, so a pet chosen in ChoosePetActivity shows up on return.
 * A RESULT_OK coming back from the theme list is passed up and the screen closes. Leaving by back
 * or home first reopens SettingActivity when the intent's "from" extra was "main".
 */
package com.dralavia.periodcalendar.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PetHelper;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;

import java.io.File;
import java.util.ArrayList;

public class ThemeActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {
    private ListView listView;

    private SettingItemAdapter adapter;
    private ArrayList<SettingItem> themes;
    private boolean fromMain = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact string "main" sets the flag; a missing extra gives null, and equals on
        // the literal then returns false.
        fromMain = "main".equals(getIntent().getStringExtra("from"));
        initViews();
        initAdapter();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshItems();
    }

    public void initViews() {
        listView = findViewById(R.id.setting_list);
    }

    public void initListeners() {
        setToolbarTitle(getString(R.string.theme));

        listView.setOnItemClickListener(this);
    }

    public void initAdapter() {
        themes = new ArrayList<>();
        adapter = new SettingItemAdapter(this, themes);

        listView.setAdapter(adapter);
    }

    private void refreshItems() {
        themes.clear();

        SettingItem item0 = new SettingItem();
        item0.setType(0);
        item0.setTitleRes(R.string.theme);
        item0.setTitle(getString(R.string.theme));
        themes.add(item0);

        SettingItem item1 = new SettingItem();
        item1.setType(4);
        item1.setTitleRes(R.string.choose_pet);
        item1.setTitle(getString(R.string.choose_pet));
        themes.add(item1);

        // Pet indexes below 14 use a bundled drawable. Higher indexes are looked up as a file
        // named after the index, so index 15 reads "15.png" in the pet directory.
        int index = AppSettings.getPreferences((Context) this).getInt("pet_index", 0);
        if (index < 14) {
            item1.setImageRes(PetHelper.getPetImageRes(this, index));
        } else {
            File file = new File(PetHelper.getPetDir(this) + File.separator + index + ".png");
            if (file.exists()) {
                item1.setImagePath(PetHelper.getPetDir(this) + File.separator + index + ".png");
            } else {
                item1.setImageRes(R.drawable.img_pet_0);
                AnalyticsTracker.getInstance().sendEvent(this, "Pets", "Setting load", "Img" + index + " not found", null);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are told apart by title resource rather than position, so reordering them in
        // refreshItems does not change what a click opens.
        int titleRes = themes.get(position).getTitleRes();
        if (titleRes == R.string.theme) {
            Intent intent = new Intent(this, ThemeListActivity.class);
            // Started for a result so that a theme applied further down can close this screen too,
            // through onActivityResult.
            startActivityForResult(intent, 0);
        } else if (titleRes == R.string.choose_pet) {
            startActivity(new Intent(this, ChoosePetActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitPage();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void exitPage() {
        if (fromMain) {
            startActivity(new Intent(this, SettingActivity.class));
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as backing out of the theme list, keeps this screen open on the
        // theme rows.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void setPageName() {
        pageName = "主题设置页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }
}
