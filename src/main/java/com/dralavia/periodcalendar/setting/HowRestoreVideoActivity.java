/*
 * Lists three restore video topics and, when one is tapped, opens HelpWebviewActivity with the
 * matching video for the device language. initData builds the items before setupList hands that
 * same list to the adapter, so onCreate must keep this order or the adapter receives null. Taps
 * are matched by each item's title string resource. The language chooses Russian or Spanish files,
 * and every other language gets the English ones.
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

public class HowRestoreVideoActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled once by initData; its order is the order on screen, which lets onItemClick use the
     * tapped position as an index into it.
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

        // The adapter gets the same list object this activity keeps, so ListView positions and
        // indexes into items line up.
        SettingItemAdapter adapter = new SettingItemAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void initData() {
        items = new ArrayList<>();
        // Each item is type 0, clickable and stores its title resource ID, which onItemClick later
        // compares to decide which video to open.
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
        // The title resource ID serves as the item's identity; two items with the same title would
        // both take the first matching branch.
        int item = items.get(position).getTitleRes();
        // Only the language part of the locale counts; pt-BR, for example, gives "pt" and falls
        // through to the English video.
        String language = locale.getLanguage().toLowerCase();
        if (item == R.string.how_to_backup_u) {
            Intent intent = new Intent(this, HelpWebviewActivity.class);
            // title is sent as the int resource ID, not as resolved text.
            intent.putExtra("title", R.string.how_to_backup_u);
            // key and value are parallel lists, where entry i of value is the video for entry i of
            // key; this branch adds a single pair whose key prefix matches the chosen language.
            ArrayList<String> key = new ArrayList<>();
            ArrayList<String> value = new ArrayList<>();
            if (language.equals("ru")) {
                key.add("RU_RESTORE_FROM_EMAIL");
                value.add("https://video.helpdocs.example/videos/ru/RESTORE_FROM_EMAIL.mp4");
            } else if (language.equals("es")) {
                key.add("ES_RESTORE_FROM_EMAIL");
                value.add("https://video.helpdocs.example/videos/es/RESTORE_FROM_EMAIL.mp4");
            } else {
                key.add("EN_RESTORE_FROM_EMAIL");
                value.add("https://video.helpdocs.example/videos/en/RESTORE_FROM_EMAIL.mp4");
            }
            // Both lists travel as ArrayList extras under fixed names, so the receiver reads them
            // by these exact keys.
            intent.putExtra("url_key", key);
            intent.putExtra("url_value", value);
            startActivity(intent);
        } else if (item == R.string.how_to_backup_ad) {
            Intent intent = new Intent(this, HelpWebviewActivity.class);
            intent.putExtra("title", R.string.how_to_backup_ad);
            ArrayList<String> key = new ArrayList<>();
            ArrayList<String> value = new ArrayList<>();
            if (language.equals("ru")) {
                key.add("RU_RESTORE_FROM_GD");
                value.add("https://video.helpdocs.example/videos/ru/RESTORE_FROM_GD.mp4");
            } else if (language.equals("es")) {
                key.add("ES_RESTORE_FROM_GD");
                value.add("https://video.helpdocs.example/videos/es/RESTORE_FROM_GD.mp4");
            } else {
                key.add("EN_RESTORE_FROM_GD");
                value.add("https://video.helpdocs.example/videos/en/RESTORE_FROM_GD.mp4");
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
                key.add("RU_RESTORE_FROM_DROPBOX");
                value.add("https://video.helpdocs.example/videos/ru/RESTORE_FROM_DROPBOX.mp4");
            } else if (language.equals("es")) {
                key.add("ES_RESTORE_FROM_DROPBOX");
                value.add("https://video.helpdocs.example/videos/es/RESTORE_FROM_DROPBOX.mp4");
            } else {
                key.add("EN_RESTORE_FROM_DROPBOX");
                value.add("https://video.helpdocs.example/videos/en/RESTORE_FROM_DROPBOX.mp4");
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
        pageName = "视频帮助-如何恢复";
    }

    @Override
    protected int getLayoutId() {
        // The setting layout must contain setting_list, the only view initViews looks up.
        return R.layout.setting;
    }

}
