/*
 * Lists three backup help videos and, on a tap, starts HelpWebviewActivity with that topic's title
 * and one video address chosen by device language. loadItems builds the rows, setupList binds them
 * through SettingItemAdapter, and onItemClick maps the tapped row's title resource id to its
 * video. Russian and Spanish devices get their own clip, and every other language gets the English
 * one.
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

/**
 * 备份的主界面，选择备份的类型
 */

public class HowBackupVideoActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    private ListView settingList;
    /**
     * Filled by loadItems before setupList binds it; onItemClick reads the row at the clicked
     * position.
     */
    private ArrayList<SettingItem> helpItems;

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

    @Override
    public void setPageName() {
        pageName = "视频帮助-如何备份";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        // setupList depends on both calls before it, since it reads settingList and helpItems.
        loadItems();
        setupList();
    }

    public void initViews() {
        settingList = (ListView) findViewById(R.id.setting_list);
    }

    public void setupList() {
        setToolbarTitle(getString(R.string.legend_title));
        SettingItemAdapter adapter = new SettingItemAdapter(this, helpItems);
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(this);

    }

    public void loadItems() {

        helpItems = new ArrayList<>();

        // 备份到google drive
        SettingItem item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.how_to_backup_aa);
        item.setTitle(getString(R.string.how_to_backup_aa));
        // Unlike the rows in the main help list, these rows set showArrow to true.
        item.setShowArrow(true);
        helpItems.add(item);
        // 备份到Dropbox
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.how_to_backup_af);
        item.setTitle(getString(R.string.how_to_backup_af));
        item.setShowArrow(true);
        helpItems.add(item);

        // 备份到email
        item = new SettingItem();
        item.setType(0);
        item.setTitleRes(R.string.how_to_backup_y);
        item.setTitle(getString(R.string.how_to_backup_y));
        item.setShowArrow(true);
        helpItems.add(item);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int titleRes = helpItems.get(position).getTitleRes();

        // Only the language code is checked, not the country, so any Spanish-speaking region gets
        // the es clip.
        String language = locale.getLanguage().toLowerCase();
        if (titleRes == R.string.how_to_backup_aa) {
            Intent intent = new Intent(this, HelpWebviewActivity.class);
            intent.putExtra("title", R.string.how_to_backup_aa);
            // Each list holds a single entry, so HelpWebviewActivity plays this clip once and then
            // shows its controls rather than looping.
            ArrayList<String> urlKeys = new ArrayList<>();
            ArrayList<String> urlValues = new ArrayList<>();
            if (language.equals("ru")) {
                urlKeys.add("RU_BACKUP_TO_GD");
                urlValues.add("https://video.help-site.example/videos/ru/BACKUP_TO_GD.mp4");
            } else if (language.equals("es")) {
                urlKeys.add("ES_BACKUP_TO_GD");
                urlValues.add("https://video.help-site.example/videos/es/BACKUP_TO_GD.mp4");
            } else {
                urlKeys.add("EN_BACKUP_TO_GD");
                urlValues.add("https://video.help-site.example/videos/en/BACKUP_TO_GD.mp4");
            }
            // The extra names title, url_key and url_value must match the names
            // HelpWebviewActivity.readIntent reads; the key and address at index 0 describe the
            // same clip.
            intent.putExtra("url_key", urlKeys);
            intent.putExtra("url_value", urlValues);
            startActivity(intent);
        } else if (titleRes == R.string.how_to_backup_af) {
            Intent intent = new Intent(this, HelpWebviewActivity.class);
            intent.putExtra("title", R.string.how_to_backup_af);
            ArrayList<String> urlKeys = new ArrayList<>();
            ArrayList<String> urlValues = new ArrayList<>();
            if (language.equals("ru")) {
                urlKeys.add("RU_BACKUP_TO_DROPBOX");
                urlValues.add("https://video.help-site.example/videos/ru/BACKUP_TO_DROPBOX.mp4");
            } else if (language.equals("es")) {
                urlKeys.add("ES_BACKUP_TO_DROPBOX");
                urlValues.add("https://video.help-site.example/videos/es/BACKUP_TO_DROPBOX.mp4");
            } else {
                urlKeys.add("EN_BACKUP_TO_DROPBOX");
                urlValues.add("https://video.help-site.example/videos/en/BACKUP_TO_DROPBOX.mp4");
            }
            intent.putExtra("url_key", urlKeys);
            intent.putExtra("url_value", urlValues);
            startActivity(intent);

        } else if (titleRes == R.string.how_to_backup_y) {
            Intent intent = new Intent(this, HelpWebviewActivity.class);
            intent.putExtra("title", R.string.how_to_backup_y);
            ArrayList<String> urlKeys = new ArrayList<>();
            ArrayList<String> urlValues = new ArrayList<>();

            if (language.equals("ru")) {
                urlKeys.add("RU_BACKUP_TO_EMAIL");
                urlValues.add("https://video.help-site.example/videos/ru/BACKUP_TO_EMAIL.mp4");
            } else if (language.equals("es")) {
                urlKeys.add("ES_BACKUP_TO_EMAIL");
                urlValues.add("https://video.help-site.example/videos/es/BACKUP_TO_EMAIL.mp4");
            } else {
                urlKeys.add("EN_BACKUP_TO_EMAIL");
                urlValues.add("https://video.help-site.example/videos/en/BACKUP_TO_EMAIL.mp4");
            }

            intent.putExtra("url_key", urlKeys);
            intent.putExtra("url_value", urlValues);
            startActivity(intent);
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 设备返回键的代码
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and finishes the screen; every other key goes to the base
            // class.
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
