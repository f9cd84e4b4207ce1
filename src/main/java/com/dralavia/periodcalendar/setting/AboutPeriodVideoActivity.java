/*
 * Lists eight period and ovulation help topics. Seven of them open a language-specific help video,
 * and one opens a separate how-to screen. As in the backup screen, onCreate finds the ListView,
 * fills items, then binds the adapter and this click listener, in that order. onItemClick maps the
 * tapped row to its title resource id. It then sends HelpWebviewActivity a title id plus
 * one-element key and URL lists chosen by device language, except for the setting_qa_l row, which
 * starts HowToSeeActivity with no extras.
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

public class AboutPeriodVideoActivity extends BaseSettingActivity implements
		AdapterView.OnItemClickListener{

	/**
	 * Filled by initViews. It stays null if the layout lacks R.id.setting_list, and setupList
	 * would then fail.
	 */
	private ListView settingList;
	/**
	 * Display-ordered rows, indexed by click position in onItemClick.
	 */
	private ArrayList<SettingItem> items;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base setup must finish first so that findViewById in initViews can see the layout.
		super.onCreate(savedInstanceState);
		// 进行布局
		initViews();
		// 加载数据
		loadItems();
		// 设置适配器
		setupList();
	}

	public void initViews() {
		settingList = (ListView) findViewById(R.id.setting_list);
	}

	public void setupList() {
		// The toolbar text comes from legend_title, the same string the backup video screen uses.
		setToolbarTitle(getString(R.string.legend_title));
		SettingItemAdapter mAdapter = new SettingItemAdapter(this, items);
		// The adapter reads from items, so loadItems has to run before this line.
		settingList.setAdapter(mAdapter);
		settingList.setOnItemClickListener(this);
	}

	@Override
	// 初始化标题
	public void setPageName() {
		// Same label as the backup video screen; the base class owns the pageName field.
		pageName = "视频帮助";
	}

	// 加载数据
	public void loadItems() {
		// Recreated on each call, so a repeated call yields eight rows rather than sixteen.
		items = new ArrayList<SettingItem>();
		SettingItem item;

		// 增加经期
		item = new SettingItem();
		// Type 0 rows with an arrow. titleRes identifies the row for onItemClick, and title is the
		// displayed text.
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_ai);
		item.setTitle(getString(R.string.how_to_backup_ai));
		item.setShowArrow(true);
		items.add(item);

		// 删除经期
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_aj);
		item.setTitle(getString(R.string.how_to_backup_aj));
		item.setShowArrow(true);
		items.add(item);

		// 修改经期首日
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_ak);
		item.setTitle(getString(R.string.how_to_backup_ak));
		item.setShowArrow(true);
		items.add(item);

		// 修改月经长度
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_al);
		item.setTitle(getString(R.string.how_to_backup_al));
		item.setShowArrow(true);
		items.add(item);

		// 修改前次经期
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_am);
		item.setTitle(getString(R.string.how_to_backup_am));
		item.setShowArrow(true);
		items.add(item);

		// 调整排卵日
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.how_to_backup_an);
		item.setTitle(getString(R.string.how_to_backup_an));
		item.setShowArrow(true);
		items.add(item);

		// This row never calls setShowArrow, so its arrow flag keeps whatever SettingItem starts
		// with. It is also the one row that does not open a video.
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.setting_qa_l);
		item.setTitle(getString(R.string.setting_qa_l));
		items.add(item);

		// 隐藏/显示排卵日
		item = new SettingItem();
		item.setType(0);
		item.setTitleRes(R.string.setting_qa_t);
		item.setTitle(getString(R.string.setting_qa_t));
		item.setShowArrow(true);
		// Resulting positions: 0 add, 1 delete, 2 first day, 3 mense length, 4 previous period, 5
		// adjust ovulation, 6 setting_qa_l, 7 hide or show ovulation.
		items.add(item);

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		// Position maps straight to items because the adapter shares this list.
		SettingItem item = items.get(position);
		int title = item.getTitleRes();
		// Lowercased so that, for example, "ES" matches "es". Any language other than ru or es
		// gets the English video.
		String lan = locale.getLanguage().toLowerCase();
		if (title == R.string.how_to_backup_ai) {
			// 增加经期
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			// An int resource id, not resolved text.
			intent.putExtra("title", R.string.how_to_backup_ai);

			// Parallel lists holding one pair each: url_key[0] labels url_value[0].
			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			// Example: with language "ru", this branch sends RU_ADD_PERIOD and the ru ADD_PERIOD
			// video URL. With "it", it sends EN_ADD_PERIOD and the en URL.
			if (lan.equals("ru")) {
				url_key.add("RU_ADD_PERIOD");
				url_value.add("https://video.vendor.example/videos/ru/ADD_PERIOD.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_ADD_PERIOD");
				url_value.add("https://video.vendor.example/videos/es/ADD_PERIOD.mp4");
			} else {
				url_key.add("EN_ADD_PERIOD");
				url_value.add("https://video.vendor.example/videos/en/ADD_PERIOD.mp4");
			}
			// Both lists travel as Serializable extras under "url_key" and "url_value".
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_aj) {
			// 删除经期
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_aj);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_DELETE_PERIOD");
				url_value.add("https://video.vendor.example/videos/ru/DELETE_PERIOD.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_DELETE_PERIOD");
				url_value.add("https://video.vendor.example/videos/es/DELETE_PERIOD.mp4");
			} else {
				url_key.add("EN_DELETE_PERIOD");
				url_value.add("https://video.vendor.example/videos/en/DELETE_PERIOD.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_ak) {
			// 修改经期首日
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_ak);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_CHANGE_PERIOD_FIRST_DAY");
				url_value.add("https://video.vendor.example/videos/ru/CHANGE_PERIOD_FIRST_DAY.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_CHANGE_PERIOD_FIRST_DAY");
				url_value.add("https://video.vendor.example/videos/es/CHANGE_PERIOD_FIRST_DAY.mp4");
			} else {
				url_key.add("EN_CHANGE_PERIOD_FIRST_DAY");
				url_value.add("https://video.vendor.example/videos/en/CHANGE_PERIOD_FIRST_DAY.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_al) {
			// 修改月经长度
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_al);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_CHANGE_MENSE_LENGTH");
				url_value.add("https://video.vendor.example/videos/ru/CHANGE_MENSE_LENGTH.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_CHANGE_MENSE_LENGTH");
				url_value.add("https://video.vendor.example/videos/es/CHANGE_MENSE_LENGTH.mp4");
			} else {
				url_key.add("EN_CHANGE_MENSE_LENGTH");
				url_value.add("https://video.vendor.example/videos/en/CHANGE_MENSE_LENGTH.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_am) {
			// 修改前次经期
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_am);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_ADD_PREVIOUS_PERIOD");
				url_value.add("https://video.vendor.example/videos/ru/ADD_PREVIOUS_PERIOD.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_ADD_PREVIOUS_PERIOD");
				url_value.add("https://video.vendor.example/videos/es/ADD_PREVIOUS_PERIOD.mp4");
			} else {
				url_key.add("EN_ADD_PREVIOUS_PERIOD");
				url_value.add("https://video.vendor.example/videos/en/ADD_PREVIOUS_PERIOD.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.how_to_backup_an) {
			// 调整排卵日
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			intent.putExtra("title", R.string.how_to_backup_an);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_ADJUST_OVULATION");
				url_value.add("https://video.vendor.example/videos/ru/ADJUST_OVULATION.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_ADJUST_OVULATION");
				url_value.add("https://video.vendor.example/videos/es/ADJUST_OVULATION.mp4");
			} else {
				url_key.add("EN_ADJUST_OVULATION");
				url_value.add("https://video.vendor.example/videos/en/ADJUST_OVULATION.mp4");
			}
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} else if (title == R.string.setting_qa_l) {
			// Unlike every other branch, this one passes no title or URL extras.
			Intent intent1 = new Intent(this, HowToSeeActivity.class);
			startActivity(intent1);
		} else if (title == R.string.setting_qa_t) {
			// 隐藏/显示排卵日
			Intent intent = new Intent(this, HelpWebviewActivity.class);
			// Sends the setting_qa_t id as the title, so the video page reuses that row's label.
			intent.putExtra("title", R.string.setting_qa_t);

			ArrayList<String> url_key = new ArrayList<String>();
			ArrayList<String> url_value = new ArrayList<String>();
			if (lan.equals("ru")) {
				url_key.add("RU_HIDE_OVULATION");
				url_value.add("https://video.vendor.example/videos/ru/HIDE_OVULATION.mp4");
			} else if (lan.equals("es")) {
				url_key.add("ES_HIDE_OVULATION");
				url_value.add("https://video.vendor.example/videos/es/HIDE_OVULATION.mp4");
			} else {
				url_key.add("EN_HIDE_OVULATION");
				url_value.add("https://video.vendor.example/videos/en/HIDE_OVULATION.mp4");
			}
			// Same key names as every other branch, so HelpWebviewActivity reads all these screens
			// the same way.
			intent.putExtra("url_key", url_key);
			intent.putExtra("url_value", url_value);
			startActivity(intent);
		} 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen and consumes the event by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		// Any other key is passed to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getLayoutId() {
		// Shared with the backup video screen; the layout must contain R.id.setting_list for
		// initViews.
		return R.layout.setting;
	}

}
