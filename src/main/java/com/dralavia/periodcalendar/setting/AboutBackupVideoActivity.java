/*
 * Shows a list of six backup and restore help topics and opens a help video page for the one the
 * user taps. onCreate first finds the ListView, then builds the items list, then binds an adapter
 * and this activity as the click listener, so setupList depends on the other two having run.
 * onItemClick looks up the tapped row by position and branches on its title resource id. Each
 * branch picks a Russian, Spanish or English video key and URL from the device language and sends
 * them, with the title id, to HelpWebviewActivity.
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
 * 备份
 */
public class AboutBackupVideoActivity extends BaseSettingActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * The list view found by initViews; null until then, so setupList must not run before it.
	 */
	private ListView settingList;
	/**
	 * Rows shown in the list, in display order; onItemClick indexes it with the clicked position,
	 * so its order must match what the adapter renders.
	 */
	private ArrayList<SettingItem> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class runs first. initViews must come after it because findViewById only finds
		// R.id.setting_list once a content view holding it has been set.
		super.onCreate(savedInstanceState);
		// 进行布局
		initViews();
		// 加载数据
		loadItems();
		// 设置适配器
		setupList();
	}

	public void initViews() {
		// Looks up the list inside the R.layout.setting layout returned by getLayoutId.
		settingList = (ListView) findViewById(R.id.setting_list);
	}

	public void setupList() {
		// The toolbar uses the legend_title string rather than pageName.
		setToolbarTitle(getString(R.string.legend_title));
		// The adapter is built on the same items list, so loadItems must already have filled it or
		// the list shows nothing.
		SettingItemAdapter mAdapter = new SettingItemAdapter(this, items);
		settingList.setAdapter(mAdapter);
		settingList.setOnItemClickListener(this);
	}

	@Override
	// 初始化标题
	public void setPageName() {
		// Sets the pageName field inherited from the base activity. The override exists so the
		// base class can read this label; its use is outside this class.
		pageName = "视频帮助";
	}

	// 加载数据
	public void loadItems() {
		// Builds a fresh list on each call, so calling it again replaces the rows rather than
		// appending.
		items = new ArrayList<SettingItem>();
		SettingItem item;

		// 备份到GD
		item = new SettingItem();
		// Every row is type 0 with an arrow. titleRes is the id that onItemClick switches on, and
		// title is the resolved text shown in the row.
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_aa);
		item.setTitle(getString(R.string.how_to_backup_aa));
		item.setShowArrow(true);
		// Resulting positions: 0 backup to GD, 1 restore from GD, 2 backup to DB, 3 restore from
		// DB, 4 backup to email, 5 restore from email.
		items.add(item);

		// 从GD恢复
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_ad);
		item.setTitle(getString(R.string.how_to_backup_ad));
		item.setShowArrow(true);
		items.add(item);
		// 备份到DB
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_af);
		item.setTitle(getString(R.string.how_to_backup_af));
		item.setShowArrow(true);
		items.add(item);

		// 从DB恢复
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_ae);
		item.setTitle(getString(R.string.how_to_backup_ae));
		item.setShowArrow(true);
		items.add(item);
		// 备份到邮件
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_y);
		item.setTitle(getString(R.string.how_to_backup_y));
		item.setShowArrow(true);
		items.add(item);

		// 邮件恢复
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_u);
		item.setTitle(getString(R.string.how_to_backup_u));
		item.setShowArrow(true);
		items.add(item);

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		// The position is used directly as an index into items, which holds because the adapter
		// was built on this list.
		SettingItem item = items.get(position);
		// Branches compare resource ids, not list positions, so reordering rows in loadItems does
		// not change which video a row opens.
		int title = item.getTitleRes();
		// Lowercasing means a language reported as "RU" still matches "ru". locale is a field
		// inherited from the base class.
		String lan = locale.getLanguage().toLowerCase();
		if (title == R.string.how_to_backup_u) {
			// 邮件恢复
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			// The title is sent as an int resource id, not as text, so the receiver resolves the
			// string itself.
			intent.putExtra("title", R.string.how_to_backup_u);
			// The two lists are parallel: entry i of url_key names entry i of url_value. Each
			// branch adds exactly one pair.
			ArrayList<String> url_key = new ArrayList<String>();//keys
			ArrayList<String> url_value = new ArrayList<String>();//urls
			// Only "ru" and "es" get their own videos. Any other language, for example "fr" or
			// "de", falls to the English key and URL.
			if (lan.equals("ru")) {
				url_key.add("RU_RESTORE_FROM_EMAIL");
				url_value.add("https://video.vendor.example/videos/ru/RESTORE_FROM_EMAIL.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_RESTORE_FROM_EMAIL");
				url_value.add("https://video.vendor.example/videos/es/RESTORE_FROM_EMAIL.mp4");
			} else {
				url_key.add("EN_RESTORE_FROM_EMAIL");
				url_value.add("https://video.vendor.example/videos/en/RESTORE_FROM_EMAIL.mp4");
			}
			// Both ArrayLists go in through the Serializable putExtra overload under the keys
			// "url_key" and "url_value".
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_ad) {
			// 从GD恢复
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_ad);
			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_RESTORE_FROM_GD");
				url_value.add("https://video.vendor.example/videos/ru/RESTORE_FROM_GD.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_RESTORE_FROM_GD");
				url_value.add("https://video.vendor.example/videos/es/RESTORE_FROM_GD.mp4");
			} else {
				url_key.add("EN_RESTORE_FROM_GD");
				url_value.add("https://video.vendor.example/videos/en/RESTORE_FROM_GD.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_ae) {
			// 从DB恢复
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_ae);
			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_RESTORE_FROM_DROPBOX");
				url_value.add("https://video.vendor.example/videos/ru/RESTORE_FROM_DROPBOX.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_RESTORE_FROM_DROPBOX");
				url_value.add("https://video.vendor.example/videos/es/RESTORE_FROM_DROPBOX.mp4");
			} else {
				url_key.add("EN_RESTORE_FROM_DROPBOX");
				url_value.add("https://video.vendor.example/videos/en/RESTORE_FROM_DROPBOX.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_aa) {
			// 备份到GD
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			// Example: with language "es", this branch sends key ES_BACKUP_TO_GD and the matching
			// es video URL.
			intent.putExtra("title", R.string.how_to_backup_aa);
			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_BACKUP_TO_GD");
				url_value.add("https://video.vendor.example/videos/ru/BACKUP_TO_GD.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_BACKUP_TO_GD");
				url_value.add("https://video.vendor.example/videos/es/BACKUP_TO_GD.mp4");
			} else {
				url_key.add("EN_BACKUP_TO_GD");
				url_value.add("https://video.vendor.example/videos/en/BACKUP_TO_GD.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);

		} else if (title == R.string.how_to_backup_af) {
			// 备份到DB
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_af);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_BACKUP_TO_DROPBOX");
				url_value.add("https://video.vendor.example/videos/ru/BACKUP_TO_DROPBOX.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_BACKUP_TO_DROPBOX");
				url_value.add("https://video.vendor.example/videos/es/BACKUP_TO_DROPBOX.mp4");
			} else {
				url_key.add("EN_BACKUP_TO_DROPBOX");
				url_value.add("https://video.vendor.example/videos/en/BACKUP_TO_DROPBOX.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);

		} else if (title == R.string.how_to_backup_y) {
			// 备份到邮件
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_y);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_BACKUP_TO_EMAIL");
				url_value.add("https://video.vendor.example/videos/ru/BACKUP_TO_EMAIL.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_BACKUP_TO_EMAIL");
				url_value.add("https://video.vendor.example/videos/es/BACKUP_TO_EMAIL.mp4");
			} else {
				url_key.add("EN_BACKUP_TO_EMAIL");
				url_value.add("https://video.vendor.example/videos/en/BACKUP_TO_EMAIL.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes this screen and returns true, so the base class never sees that key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		// Every other key gets the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getLayoutId() {
		// Both video help screens share the R.layout.setting layout, which must contain
		// R.id.setting_list.
		return R.layout.setting;
	}

}
