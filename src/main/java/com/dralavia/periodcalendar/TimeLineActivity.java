/*
 * Shows the user's notes as a paged, searchable timeline and leads back to the calendar or on to a
 * new-entry screen. loadNotes fetches the first page on a background thread and posts it to the
 * main-thread handler, which replaces the list contents and builds a fresh adapter. The fetch
 * reads recent records when the keyword is empty and searches notes otherwise. Stopping a scroll
 * on the last row fetches the next page the same way, and the handler appends it. Each request
 * carries a generation number, so results from a superseded load or search are dropped.
 */
package com.dralavia.periodcalendar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.dralavia.periodcalendar.adapter.TimelineAdapter;
import com.dralavia.periodcalendar.activity.EntryActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TimeLineActivity extends BaseSettingActivity {
	private ListView listView;
	private FloatingActionButton addButton;
	private SearchView searchView;

	/**
	 * Reset to 1 by loadNotes and raised by one for each scroll page; both changes happen on
	 * the main thread.
	 */
	private int pageIndex = 1;
	/**
	 * Raised by each loadNotes call; results carrying an older value are dropped.
	 */
	private int loadGeneration = 0;
	/**
	 * Raised while a page is being fetched; read and written on the main thread.
	 */
	private boolean loadingMore = false;
	/**
	 * FLAG_DEFAULT and FLAG_SEARCH are Message.what values for a first page and a following page;
	 * FLAG_EXTRA is the request code for the entry screen.
	 */
	private final int FLAG_DEFAULT = 1;
	private final int FLAG_SEARCH = 2;
	private final int FLAG_EXTRA = 3;
	private long currentTime = 0;//从时间轴回到日历时，返回那时的月份
	/**
	 * Comes from the "last_id" extra; -1 means none was passed, and returnToCalendar then leaves
	 * it out.
	 */
	private int lastId = -1;
	private ArrayList<NoteCompat> notes;
	private TimelineAdapter adapter;
	/**
	 * Trimmed search text that page loads reuse; empty means recent records instead of a search.
	 */
	private String keyWord = "";
	/**
	 * Created with the activity on the main thread, so it runs handleMessage there and list and
	 * adapter changes stay on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case FLAG_DEFAULT:
					// Drops a page whose request was overtaken by a newer loadNotes call, such as
					// an earlier keystroke's search.
					if (msg.arg1 != loadGeneration) {
						break;
					}
					loadingMore = false;
					// Cleared in place because the same list object is shared with the adapter.
					notes.clear();
					Bundle bundle = msg.getData();
					notes.addAll(
							(Collection<? extends NoteCompat>) bundle
									.getSerializable("list"));

					// The adapter gets the keyword the page was fetched with, not the current
					// keyWord, which may have changed since.
					adapter = new TimelineAdapter(TimeLineActivity.this,
							notes, bundle.getString("keyWord"), dayStatusMap, dayMarkMap,
							locale);

					listView.setAdapter(adapter);
					break;
				case FLAG_SEARCH:
					if (msg.arg1 != loadGeneration) {
						break;
					}
					loadingMore = false;
					// The trailing row is the extra item that only signalled a further page; it is
					// removed before the new page is appended.
					if (notes.size() != 0){
						notes.remove(notes.size() - 1);
					}
					notes.addAll(
							(Collection<? extends NoteCompat>) msg.obj);
					// A page of 13 items (12 shown and the one that tells a next page exists)
					// counts as full and keeps paging; a shorter or empty page stops it.
					if (((ArrayList<NoteCompat>)msg.obj).size() == 13){
						adapter.setHasMore(true);
					} else {
						adapter.setHasMore(false);
					}
					adapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
		}

	};
	private LinkedHashMap<Integer, HashMap<String, Integer>> dayStatusMap;
	private LinkedHashMap<Integer, HashMap<String, Integer>> dayMarkMap;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_timeline;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Writes the timeline mode only when it differs from 1.
		if (AppSettings.getTimelineMode(this) != 1){
			AppSettings.setTimelineMode(this, 1);
		}

		bindViews();
		initData();
		initListeners();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume restarts from page one with no keyword, so notes changed on other screens
		// show up.
		loadNotes("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setToolbarTitle(getString(R.string.time_line));
		getMenuInflater().inflate(R.menu.search, menu);
		initSearchView(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				returnToCalendar();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void bindViews() {
		listView = (ListView) findViewById(R.id.timeline_list);
		addButton = (FloatingActionButton) findViewById(R.id.timeline_add);

	}

	public void initData() {
		// Both extras are only carried back to the calendar; currentTime defaults to now when
		// absent.
		lastId = getIntent().getIntExtra("last_id", -1);
		currentTime = getIntent().getLongExtra("current_time",
				System.currentTimeMillis());
		// Created once; every adapter built later wraps this same list.
		notes = new ArrayList<>();
		MoodIconProvider moodIconProvider = new MoodIconProvider(this);
		dayStatusMap = moodIconProvider.getIcons();
		SymptomIconProvider symptomIconProvider = new SymptomIconProvider(this);
		dayMarkMap = symptomIconProvider.getIcons();
		// Gives the click and scroll listeners an adapter to query before the first page arrives;
		// it is not attached to the list.
		adapter = new TimelineAdapter(TimeLineActivity.this,
				notes, "" , dayStatusMap, dayMarkMap,
				locale);
	}

	public void initListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// When more pages exist and the list has more than one row, the last row is the marker
			// item and taps on it are ignored; for example, with 13 rows and hasMore, position 12
			// does nothing.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Check if position is last index
				if (!(notes.size() > 1 && adapter.hasMore()
						&& position == notes.size() - 1)) {
					AnalyticsTracker.getInstance().sendEvent(TimeLineActivity.this, pageName, "点击item", "", null);

					long date = notes.get(position).getDate();
					Intent intent = new Intent(TimeLineActivity.this,
							CalendarActivity.class);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(date);
					// Opens the calendar at the start of the tapped note's day, with that day of
					// the month as last_id.
					intent.putExtra("current_time", AppSettings.DateUtils.startOfDay(
							AppSettings.DateUtils.toMillis(calendar.get(Calendar.YEAR),
									calendar.get(Calendar.MONTH),
									calendar.get(Calendar.DAY_OF_MONTH))));
					intent.putExtra("last_id",
							calendar.get(Calendar.DAY_OF_MONTH));
					intent.putExtra("from", 2);
					startActivity(intent);
				}
			}

		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view, int scrollState) {
				// A page is fetched only when scrolling has stopped, more pages exist, no fetch is
				// in flight and the last row is visible. Setting loadingMore first keeps a second
				// scroll stop from starting a duplicate fetch.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
						adapter.hasMore() && !loadingMore
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					loadingMore = true;
					// The page number, keyword and generation are captured now, so the thread uses
					// the values in force when the request began. After a first load the first
					// scroll asks for page 2.
					final int page = ++pageIndex;
					final String word = keyWord;
					final int generation = loadGeneration;
					new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<NoteCompat> temp = new ArrayList<>();
							if (word.equals("")) {
								temp.addAll(AppSettings.backupRepository.queryRecentRecords(TimeLineActivity.this, 12, page));
							} else {
								// "/" is doubled first so the "/" added before "_" and "%" is not
								// doubled again; "50%/x" becomes "50/%//x".
								String safeKeyWord = word.replace("/", "//").
										replace("_", "/_").replace("%", "/%");
								temp.addAll(AppSettings.backupRepository.searchNotes(TimeLineActivity.this, safeKeyWord, 12, page));
							}
							Message msg = Message.obtain();
							msg.what = FLAG_SEARCH;
							msg.arg1 = generation;
							msg.obj = temp;
							// Posts the page to the main-thread handler; the worker never touches
							// views.
							handler.sendMessage(msg);
						}
					}).start();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}

		});
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().sendEvent(TimeLineActivity.this, pageName, "点击add", "", null);
				showAddNoteDialog();
			}
		});
	}


	private void initSearchView(Menu menu) {
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
		searchView.setQueryHint(getString(R.string.searching));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false keeps SearchView's default submit handling; results already
				// follow each text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				AnalyticsTracker.getInstance().sendEvent(TimeLineActivity.this, pageName, "执行搜索", "", null);
				// Every change starts a new first-page load and raises the generation, so pages
				// from earlier keystrokes are discarded.
				keyWord = newText.trim();
				loadNotes(keyWord);
				return false;
			}

		});
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The toolbar title is cleared while the search field has focus and restored when
				// it loses focus.
				if (hasFocus) {
					setToolbarTitle("");
				} else {
					setToolbarTitle(getString(R.string.time_line));
				}
			}
		});
	}

	/**
	 * Extras are added only when set. finish() removes the timeline, so the calendar does not
	 * return to it.
	 */
	private void returnToCalendar() {
		Intent intent = new Intent(this, CalendarActivity.class);
		intent.putExtra("from", 1);
		if (lastId != -1) {
			intent.putExtra("last_id", lastId);
		}
		if (currentTime != 0) {
			intent.putExtra("current_time", currentTime);
		}
		startActivity(intent);
		finish();
	}

	private void loadNotes(final String keyWord) {
		// A new search or reload restarts paging at page 1. Scroll paging stays blocked until this
		// page's result clears loadingMore.
		pageIndex = 1;
		loadingMore = true;
		final int generation = ++loadGeneration;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<NoteCompat> temp = new ArrayList<>();

				if (keyWord.equals("")) {
					temp.addAll(AppSettings.backupRepository.queryRecentRecords(TimeLineActivity.this, 12, 1));
				} else {
					String safeKeyWord = keyWord.replace("/", "//").
							replace("_", "/_").replace("%", "/%");
					temp.addAll(AppSettings.backupRepository.searchNotes(TimeLineActivity.this, safeKeyWord, 12, 1));
				}
				Message msg = Message.obtain();
				msg.what = FLAG_DEFAULT;
				msg.arg1 = generation;
				Bundle bundle = new Bundle();
				// The page goes in a Bundle with the keyword that produced it, which the handler
				// passes to the new adapter.
				bundle.putSerializable("list", temp);
				bundle.putString("keyWord", keyWord);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}).start();
	}

	private void showAddNoteDialog() {
		AnalyticsTracker.getInstance().sendEventByRegion(TimeLineActivity.this, pageName, "添加备注", "", null);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		DatePickerDialog.DatePickerListener datePickerListener = new DatePickerDialog.DatePickerListener() {

			@Override
			public void onDateSet(DatePicker picker, int year,
								   int monthOfYear, int dayOfMonth) {
				Intent intent = new Intent(TimeLineActivity.this,
						EntryActivity.class);
				intent.putExtra("date",
						AppSettings.DateUtils.toMillis(year, monthOfYear,
								dayOfMonth));
				intent.putExtra("from", 4);
				// onActivityResult reloads for this request code whatever the result code.
				startActivityForResult(intent, FLAG_EXTRA);
			}

		};

		// The picker opens on today's date.
		DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0L, 0L, AppConfig.getInstance().datePickerOption);
		dpd.setShowTitle(true);
		dpd.setTexts(getString(R.string.add_note_title), getString(R.string.ok), getString(R.string.cancel));
		dpd.show();
	}

	/**
	 * searchView is null until the options menu has been created. Invalidating the menu makes the
	 * activity rebuild it through onCreateOptionsMenu.
	 */
	public void clearSearch() {
		if (searchView != null) {
			searchView.setQuery("", false);
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always goes to the calendar through returnToCalendar instead of the default back
		// behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToCalendar();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the entry screen clears the search and reloads page one.
		if (requestCode == FLAG_EXTRA) {
			//时间轴添加完成后，取消查询状态
			clearSearch();
			loadNotes("");
		}
	}

	@Override
	public void setPageName() {
		pageName = "时间轴页面";
	}
}
