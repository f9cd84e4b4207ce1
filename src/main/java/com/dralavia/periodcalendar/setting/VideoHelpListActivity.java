/*
 * Lists help topics: three with videos, the legend and a contact entry. onCreate records the
 * help-video state as 1, then builds the rows in initItems before initAdapter, since the adapter
 * is handed that list. The rows are built once and are not refreshed on resume. A tap logs an
 * analytics event and opens the matching screen, or builds a FeedbackSender for the contact row.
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
import com.dralavia.periodcalendar.dialog.FeedbackSender;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

public class VideoHelpListActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    private ArrayList<SettingItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Writes the state only when it differs, so later visits skip the write.
        if (AppSettings.getVideoHelpState(this) != 1) {
            AppSettings.setVideoHelpState(this, 1);
        }
        initViews();
        initItems();
        initAdapter();
    }

    public void initViews() {
        listView = findViewById(R.id.setting_list);
    }

    public void initAdapter() {
        setToolbarTitle(getString(R.string.help_video));
        // The adapter is kept only by the list view, since items never change after initItems.
        SettingItemAdapter adapter = new SettingItemAdapter(this, items);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(this);
    }

    public void initItems() {
        items = new ArrayList<>();

        SettingItem item0 = new SettingItem();
        item0.setType(0);
        item0.setTitleRes(R.string.how_to_backup_ag);
        item0.setTitle(getString(R.string.how_to_backup_ag));
        // setHasVideo marks only the first three rows; the legend and contact rows leave it unset.
        item0.setHasVideo(true);
        items.add(item0);

        SettingItem item1 = new SettingItem();
        item1.setType(0);
        item1.setTitleRes(R.string.how_to_backup_ah);
        item1.setTitle(getString(R.string.how_to_backup_ah));
        item1.setHasVideo(true);
        items.add(item1);

        SettingItem item2 = new SettingItem();
        item2.setType(0);
        item2.setTitleRes(R.string.set_backup);
        item2.setTitle(getString(R.string.set_backup));
        item2.setHasVideo(true);
        items.add(item2);

        SettingItem item3 = new SettingItem();
        item3.setType(0);
        item3.setTitleRes(R.string.legend);
        item3.setTitle(getString(R.string.legend));
        items.add(item3);

        SettingItem item4 = new SettingItem();
        item4.setType(0);
        item4.setTitleRes(R.string.contact_for_help);
        item4.setTitle(getString(R.string.contact_for_help));
        items.add(item4);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Dispatch is by title resource rather than position, so the row order set in initItems
        // can change without affecting what a tap opens.
        int titleRes = items.get(arg2).getTitleRes();
        if (titleRes == R.string.how_to_backup_ag) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "如何更换手机", "", null);
            startActivity(new Intent(this, HowSwitchVideoActivity.class));
        } else if (titleRes == R.string.how_to_backup_ah) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "经期相关", "", null);
            Intent intent = new Intent(this, AboutPeriodVideoActivity.class);
            // The extra carries a string resource id, not text, so the receiving screen must read
            // it as an int.
            intent.putExtra("title", R.string.setting_qa_y);
            startActivity(intent);
        } else if (titleRes == R.string.set_backup) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "备份恢复相关", "", null);
            Intent intent = new Intent(this, AboutBackupVideoActivity.class);
            intent.putExtra("title", R.string.setting_qa_e);
            startActivity(intent);
        } else if (titleRes == R.string.legend) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "图例", "", null);
            startActivity(new Intent(this, LegendActivity.class));
        } else if (titleRes == R.string.contact_for_help) {
            // A new sender is built on each tap and onCancel3 is called on it. The tap is then
            // logged under the feedback category with this page's name.
            FeedbackSender feedbackSender = new FeedbackSender(this, null, "Help feedback");
            feedbackSender.onCancel3();
            AnalyticsTracker.getInstance().sendEvent(this, "feedback", "Help", pageName, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back simply closes the list, since nothing here needs saving.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void setPageName() {
        pageName = "视频帮助列表页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }
}
