/*
 * Lists three phone-switch video topics and, when one is tapped, opens HelpWebviewActivity with a
 * pair of videos in the device language. initData fills the item list before setupList gives that
 * list to the adapter, so onCreate depends on this order. onItemClick finds the tapped item by
 * position, matches it by its title string resource and builds two parallel lists of keys and
 * video addresses. Each list holds a backup video first and a restore or switch video second.
 * Russian and Spanish get their own files, and every other language falls back to English.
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

public class HowSwitchVideoActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    /**
     * Built once by initData; its order is the on-screen order, so a tap position indexes straight
     * into it.
     */
    private ArrayList<SettingItem> items;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        setupList();
    }

    public void initViews() {
        listView = (ListView) findViewById(R.id.setting_list);
    }

    public void setupList() {
        setToolbarTitle(getString(R.string.legend_title));

        // The adapter shares this list object, keeping ListView positions aligned with indexes
        // into items.
        SettingItemAdapter adapter = new SettingItemAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void initData() {
        items = new ArrayList<>();
        // Every item is type 0 and clickable; its title resource ID is what onItemClick compares
        // to choose the videos.
        SettingItem item1 = new SettingItem();
        item1.setType(0);
        item1.setTitleRes(R.string.how_to_backup_ad);
        item1.setTitle(getString(R.string.how_to_backup_ad));
        item1.setClickable(true);
        items.add(item1);
        SettingItem item2 = new SettingItem();
        item2.setType(0);
        item2.setTitleRes(R.string.how_to_backup_ae);
        item2.setTitle(getString(R.string.how_to_backup_ae));
        item2.setClickable(true);
        items.add(item2);
        SettingItem item3 = new SettingItem();
        item3.setType(0);
        item3.setTitleRes(R.string.how_to_backup_u);
        item3.setTitle(getString(R.string.how_to_backup_u));
        item3.setClickable(true);
        items.add(item3);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        // The title resource ID serves as the item's identity, so items with the same title would
        // all take the same branch.
        int item = items.get(position).getTitleRes();

        // Only the language part of the locale counts; es-MX gives "es", and ja-JP gives "ja",
        // which falls to English.
        String language = locale.getLanguage().toLowerCase();

        if (item == R.string.how_to_backup_u) {
            Intent intent = new Intent(this, HelpWebviewActivity.class);
            // title travels as the int resource ID, not as resolved text.
            intent.putExtra("title", R.string.how_to_backup_u);
            // key and value are parallel lists; entry i of value is the video named by entry i of
            // key.
            ArrayList<String> key = new ArrayList<>();
            ArrayList<String> value = new ArrayList<>();
            // Each language branch adds two pairs in the same order, so for "ru" key becomes
            // RU_BACKUP_TO_EMAIL then RU_RESTORE_FROM_EMAIL, with value matching index by index.
            if (language.equals("ru")) {
                key.add("RU_BACKUP_TO_EMAIL");
                value.add("https://video.helpdocs.example/videos/ru/BACKUP_TO_EMAIL.mp4");
                key.add("RU_RESTORE_FROM_EMAIL");
                value.add("https://video.helpdocs.example/videos/ru/RESTORE_FROM_EMAIL.mp4");
            } else if (language.equals("es")) {
                key.add("ES_BACKUP_TO_EMAIL");
                value.add("https://video.helpdocs.example/videos/es/BACKUP_TO_EMAIL.mp4");
                key.add("ES_RESTORE_FROM_EMAIL");
                value.add("https://video.helpdocs.example/videos/es/RESTORE_FROM_EMAIL.mp4");
            } else {
                key.add("EN_BACKUP_TO_EMAIL");
                value.add("https://video.helpdocs.example/videos/en/BACKUP_TO_EMAIL.mp4");
                key.add("EN_RESTORE_FROM_EMAIL");
                value.add("https://video.helpdocs.example/videos/en/RESTORE_FROM_EMAIL.mp4");
            }
            // Both lists go in as ArrayList extras under fixed names that the receiving screen
            // reads.
            intent.putExtra("url_key", key);
            intent.putExtra("url_value", value);
            startActivity(intent);
        } else if (item == R.string.how_to_backup_ad) {

            Intent intent = new Intent(this, HelpWebviewActivity.class);
            intent.putExtra("title", R.string.how_to_backup_ad);
            ArrayList<String> key = new ArrayList<>();
            ArrayList<String> value = new ArrayList<>();
            if (language.equals("ru")) {
                key.add("RU_BACKUP_TO_GD");
                value.add("https://video.helpdocs.example/videos/ru/BACKUP_TO_GD.mp4");
                key.add("RU_SWITCH_PHONE_GD");
                value.add("https://video.helpdocs.example/videos/ru/SWITCH_PHONE_GD.mp4");
            } else if (language.equals("es")) {
                key.add("ES_BACKUP_TO_GD");
                value.add("https://video.helpdocs.example/videos/es/BACKUP_TO_GD.mp4");
                key.add("ES_SWITCH_PHONE_GD");
                value.add("https://video.helpdocs.example/videos/es/SWITCH_PHONE_GD.mp4");
            } else {
                key.add("EN_BACKUP_TO_GD");
                value.add("https://video.helpdocs.example/videos/en/BACKUP_TO_GD.mp4");
                key.add("EN_SWITCH_PHONE_GD");
                value.add("https://video.helpdocs.example/videos/en/SWITCH_PHONE_GD.mp4");
            }
            intent.putExtra("url_key", key);
            intent.putExtra("url_value", value);
            startActivity(intent);
        } else if (item == R.string.how_to_backup_ae) {
            Intent intent = new Intent(this, HelpWebviewActivity.class);
            intent.putExtra("title", R.string.how_to_backup_ae);
            ArrayList<String> key = new ArrayList<>();
            ArrayList<String> value = new ArrayList<>();
            if (language.equals("ru")) {
                key.add("RU_BACKUP_TO_DROPBOX");
                value.add("https://video.helpdocs.example/videos/ru/BACKUP_TO_DROPBOX.mp4");
                key.add("RU_SWITCH_PHONE_DROPBOX");
                value.add("https://video.helpdocs.example/videos/ru/SWITCH_PHONE_DROPBOX.mp4");
            } else if (language.equals("es")) {
                key.add("ES_BACKUP_TO_DROPBOX");
                value.add("https://video.helpdocs.example/videos/es/BACKUP_TO_DROPBOX.mp4");
                key.add("ES_SWITCH_PHONE_DROPBOX");
                value.add("https://video.helpdocs.example/videos/es/SWITCH_PHONE_DROPBOX.mp4");
            } else {
                key.add("EN_BACKUP_TO_DROPBOX");
                value.add("https://video.helpdocs.example/videos/en/BACKUP_TO_DROPBOX.mp4");
                key.add("EN_SWITCH_PHONE_DROPBOX");
                value.add("https://video.helpdocs.example/videos/en/SWITCH_PHONE_DROPBOX.mp4");
            }
            intent.putExtra("url_key", key);
            intent.putExtra("url_value", value);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void setPageName() {
        // pageName is the label this screen uses for event logging.
        pageName = "视频帮助-如何切换手机";
    }

    @Override
    protected int getLayoutId() {
        // The setting layout must contain setting_list, the only view initViews looks up.
        return R.layout.setting;
    }

}
