/*
 * Lists display toggles for the calendar and opens the symptom and mood sub-screens. The list is
 * rebuilt from AppSettings in loadItems on each onResume and after each change, so checked states
 * match the stored values. Clicks are dispatched by each row's title resource, because the condom
 * row appears only while intercourse is shown and shifts the rows after it. Turning off ovulation
 * or period prediction also clears reminder bits and refreshes PeriodCacheManager. Hiding the pill
 * row asks for confirmation first when getPills returns any entries.
 */
package com.dralavia.periodcalendar.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.util.ArrayList;

public class ShowHideOptionActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds the rows given to the adapter; loadItems clears and refills this same list object,
     * then notifies the adapter.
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
        // Reloading on every resume rebuilds the rows from current settings, including after
        // returning from a sub-screen opened from this list.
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
        setToolbarTitle(getString(R.string.set_show_options));
        settingList.setOnItemClickListener(this);
    }

    public void initAdapter() {
        itemList = new ArrayList<>();
        adapter = new SettingItemAdapter(this, itemList);
        settingList.setAdapter(adapter);
    }

    /**
     * Type 0 rows only open another screen and carry no checked state; type 1 rows carry a checked
     * value read from AppSettings when the list is built. With intercourse shown there are nine
     * rows, otherwise eight.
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
        itemList.add(item);

        item = new SettingItem();
        item.setType(1);
        item.setTitleRes(R.string.notelist_intercourse);
        item.setTitle(getString(R.string.notelist_intercourse));
        item.setChecked(AppSettings.isShowIntercourse(this));
        itemList.add(item);


        // The condom row depends on the intercourse setting, so toggling intercourse adds or
        // removes it on the next loadItems.
        if (AppSettings.isShowIntercourse(this)) {
            item = new SettingItem();
            item.setType(1);
            item.setTitleRes(R.string.set_condom_option);
            item.setTitle(getString(R.string.set_condom_option));
            item.setChecked(AppSettings.isCondomOptionShown(this));
            itemList.add(item);
        }

        item = new SettingItem();
        item.setType(1);
        item.setTitleRes(R.string.pregnancy_chance);
        item.setTitle(getString(R.string.pregnancy_chance));
        item.setChecked(AppSettings.isPregnancyChanceShown(this));
        itemList.add(item);

        item = new SettingItem();
        item.setType(1);
        item.setTitleRes(R.string.set_has_ovulation);
        item.setTitle(getString(R.string.set_has_ovulation));
        item.setChecked(AppSettings.isOvulationShown(this));
        itemList.add(item);

        item = new SettingItem();
        item.setType(1);
        item.setTitleRes(R.string.legend_future_period);
        item.setTitle(getString(R.string.legend_future_period));
        item.setChecked(AppSettings.isPredictionEnabled(this));
        itemList.add(item);

        item = new SettingItem();
        item.setType(1);
        item.setTitleRes(R.string.contraceptive_medicine);
        item.setTitle(getString(R.string.contraceptive_medicine));
        item.setChecked(AppSettings.isPillShown(this));
        itemList.add(item);

        item = new SettingItem();
        item.setType(1);
        item.setTitleRes(R.string.set_forum);
        item.setTitle(getString(R.string.set_forum));
        item.setChecked(AppSettings.isForumEnabled(this));
        itemList.add(item);


        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Dispatch compares the clicked row's title resource id, which stays correct even though
        // positions move when the condom row appears or disappears.
        int id = itemList.get(position).getTitleRes();
        if (id == R.string.notelist_symptom) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击症状", "", null);
            Intent intent = new Intent(this, SypmSettingActivity.class);
            startActivity(intent);
        } else if (id == R.string.notelist_mood) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击心情", "", null);
            Intent intent = new Intent(this, MoodSettingActivity.class);
            startActivity(intent);
        } else if (id == R.string.notelist_intercourse) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击同房", "", null);
            // Each simple toggle writes the inverted value and then calls loadItems, so the
            // checkbox shows the newly stored state.
            AppSettings.setShowIntercourse(this, !AppSettings.isShowIntercourse(this));
            loadItems();
        } else if (id == R.string.set_condom_option) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击同房避孕套", "", null);
            // The condom option is stored as an int: it is written as 2 when currently shown,
            // otherwise as 1.
            AppSettings.setCondomOption(this, AppSettings.isCondomOptionShown(this) ? 2 : 1);

            loadItems();
        } else if (id == R.string.set_has_ovulation) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击排卵日和受孕期", "", null);
            // Hiding ovulation also clears bits 4 and 2 of the reminder flags and keeps all
            // others; for example, flags 0x47 become 0x41. Showing it again sets no reminder bits
            // back.
            if (AppSettings.isOvulationShown(this)) {
                AppSettings.setOvulationShown(this, false);
                int show = AppSettings.getReminderFlags(this);
                show = show & ~4;
                show = show & ~2;
                AppSettings.saveReminderFlags(this, show);
            } else {
                AppSettings.setOvulationShown(this, true);
            }
            // The cache is refreshed in either direction of the change, before loadItems redraws
            // the list.
            PeriodCacheManager.getInstance().refreshCache(this, true);
            loadItems();
        } else if (id == R.string.legend_future_period) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击经期预测", "", null);
            // Turning prediction off clears bits 1, 2, 4 and 0x40 together; for example, flags
            // 0x4F become 0x08. Turning it on restores none of these bits, so those reminders stay
            // off until set again.
            if (AppSettings.isPredictionEnabled(this)) {
                AppSettings.setPeriodPredictionShown(this, false);
                int show = AppSettings.getReminderFlags(this);
                show = show & ~1;
                show = show & ~2;
                show = show & ~4;
                show = show & ~0x40;
                AppSettings.saveReminderFlags(this, show);
            } else {
                AppSettings.setPeriodPredictionShown(this, true);
            }
            PeriodCacheManager.getInstance().refreshCache(this, true);
            loadItems();
        } else if (id == R.string.set_forum) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击论坛", "", null);
            AppSettings.setForumShown(this, !AppSettings.isForumEnabled(this));
            loadItems();
        } else if (id == R.string.contraceptive_medicine) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击避孕药", "", null);
            if (AppSettings.isPillShown(this)) {
                // When getPills (last argument true) returns any entries, hiding needs
                // confirmation. The positive button hides the row and reloads the list; the
                // negative button only dismisses and leaves the setting on.
                if (AppSettings.PillDao.getPills(this, AppSettings.getUserId(this), true).size() > 0) {
                    try {
                        AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "有通知隐藏避孕药", "", null);
                        ThemedAlertDialog.Builder dialog = new ThemedAlertDialog.Builder(this);
                        dialog.setTitle(getString(R.string.tip));
                        dialog.setMessage(getString(R.string.disable_reminder));
                        dialog.setPositiveButton(R.string.hide, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CrashLogger.getInstance().appendLog(ShowHideOptionActivity.this, "隐藏避孕药-有服药通知");
                                AppSettings.setPillShown(ShowHideOptionActivity.this, false);
                                loadItems();
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.create();
                        dialog.show();

                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(this, "ShowHideOptionActivity", 0, e, "");
                        e.printStackTrace();
                    }

                } else {
                    // With no entries returned, the row is hidden at once without asking.
                    CrashLogger.getInstance().appendLog(this, "隐藏避孕药-无服药通知");
                    AppSettings.setPillShown(this, false);
                    loadItems();
                }

            } else {
                CrashLogger.getInstance().appendLog(this, "显示避孕药");
                AppSettings.setPillShown(this, true);
                loadItems();
            }


        } else if (id == R.string.age_appropriate_ads) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "成人广告", "", null);
            AppSettings.setAgeAppropriateAds(this, !AppSettings.isAgeAppropriateAds(this));
            loadItems();
        } else if (id == R.string.pregnancy_chance) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "怀孕几率", "", null);
            AppSettings.setPregnancyChanceShown(this, !AppSettings.isPregnancyChanceShown(this));
            loadItems();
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
        pageName = "显示隐藏选项页面";

    }


}
