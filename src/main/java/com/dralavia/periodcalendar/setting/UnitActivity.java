/*
 * Lets the user pick weight, height and temperature units. initData loads the three label arrays
 * from resources once. refreshItems runs on each resume and after every choice, and rebuilds three
 * rows whose subtitles show the label of the stored unit. Tapping a row opens a single-choice
 * dialog with the current unit checked; a choice is saved, the rows are refreshed and the dialog
 * closes. Weight and temperature store the list position as it is. Height converts between stored
 * codes and list positions through toHeightUnitIndex and the reverse mapping in its dialog.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

public class UnitActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    private ArrayList<SettingItem> items;
    private SettingItemAdapter adapter;
    private String[] weightUnits;
    private String[] heightUnits;
    private String[] temperatureUnits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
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
        setToolbarTitle(getString(R.string.set_units));

        listView.setOnItemClickListener(this);
    }

    public void initData() {
        weightUnits = getResources().getStringArray(R.array.weight_unit);
        heightUnits = getResources().getStringArray(R.array.height_unit);
        temperatureUnits = getResources().getStringArray(R.array.temperature_unit);

        items = new ArrayList<>();
        adapter = new SettingItemAdapter(this, items);

        listView.setAdapter(adapter);
    }

    private void refreshItems() {
        items.clear();

        SettingItem item0 = new SettingItem();
        item0.setType(0);
        item0.setTitleRes(R.string.weight_unit);
        item0.setTitle(getString(R.string.weight_unit));
        // The stored weight unit is used directly as an index into the weight_unit array, so it
        // must stay within that array's bounds.
        item0.setSubtitle(weightUnits[AppSettings.getWeightUnit(this)]);
        items.add(item0);

        SettingItem item1 = new SettingItem();
        item1.setType(0);
        item1.setTitleRes(R.string.height_unit);
        item1.setTitle(getString(R.string.height_unit));
        // Height is the one unit whose stored code is not its list position, so it goes through
        // toHeightUnitIndex before indexing.
        item1.setSubtitle(heightUnits[toHeightUnitIndex(AppSettings.getHeightUnit(this))]);
        items.add(item1);

        SettingItem item2 = new SettingItem();
        item2.setType(0);
        item2.setTitleRes(R.string.temperature_unit);
        item2.setTitle(getString(R.string.temperature_unit));
        // Temperature, like weight, indexes its label array directly with the stored value.
        item2.setSubtitle(temperatureUnits[AppSettings.getTempUnitIndex(this)]);
        items.add(item2);


        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int titleRes = items.get(position).getTitleRes();
        if (titleRes == R.string.weight_unit) {//weight
            // pageName, set in setPageName, labels the analytics event for the row tapped.
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "体重单位", "", null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.weight_unit));
            builder.setSingleChoiceItems(weightUnits, AppSettings.getWeightUnit(this),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int which) {
                            // commit writes the preference synchronously before refreshItems
                            // rebuilds the subtitles.
                            AppSettings.getPreferences((Context) UnitActivity.this).edit().putInt("weight_unit", which).commit();
                            refreshItems();
                            // Refreshing before dismissing means the list behind already shows the
                            // new label when the dialog goes away.
                            arg0.dismiss();
                        }
                    });
            builder.show();
        } else if (titleRes == R.string.height_unit) {//height
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "身高单位", "", null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.height_unit);
            builder.setSingleChoiceItems(heightUnits, toHeightUnitIndex(AppSettings.getHeightUnit(this)),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int which) {
                            // list position 1 is stored as height unit 3
                            if (which == 1) {
                                which = 3;
                            }
                            // Saved through setLengthUnit rather than a raw preference write. With
                            // the mapping above, picking position 0 stores 0 and position 1 stores
                            // 3.
                            AppSettings.setLengthUnit(UnitActivity.this, which);
                            refreshItems();
                            arg0.dismiss();
                        }
                    });
            builder.show();
        } else if (titleRes == R.string.temperature_unit) {//temperature
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "体温单位", "", null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.temperature_unit));
            builder.setSingleChoiceItems(temperatureUnits, AppSettings.getTempUnitIndex(this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int which) {
                            // Temperature saves the checked position itself as the stored value,
                            // the same way as weight.
                            AppSettings.getPreferences((Context) UnitActivity.this).edit().putInt("temperature_unit", which).commit();
                            refreshItems();
                            arg0.dismiss();

                        }
                    });
            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen directly; each choice was already saved when it was picked.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        pageName = "单位设置页面";
    }

    // Maps the stored height unit to its position in the height unit list
    private int toHeightUnitIndex(int unit) {
        // Returns 1 only when the unit is 3, and 0 for anything else. For example, 3 gives 1, 0
        // gives 0 and an unknown 2 also gives 0, so an unexpected code shows the first label.
        return unit != 0 && unit == 3 ? 1 : 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }
}
