/*
 * Shows a paged timeline of notes, either the most recent or those matching a keyword, and opens
 * the calendar at a note's day when an entry is tapped. loadNotes fetches page 1 on a worker
 * thread and posts messageInit, which replaces the notes and the adapter. Scrolling to the bottom
 * while more pages exist fetches the next page and posts messageAppend, which extends the same
 * list. Both messages carry loadGeneration, so a result from before the latest loadNotes is
 * dropped.
 */
package com.dralavia.periodcalendar.chart2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.CalendarActivity;
import com.dralavia.periodcalendar.adapter.TimelineAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class TimelineFragment extends Fragment {

    private final String title = "report 时间轴页";
    private ListView listView;
    private TimelineAdapter timelineAdapter;
    private BaseActivity activity;
    private View rootView;
    /**
     * Page numbers start at 1. The value is reset by loadNotes and advanced when each appended
     * page arrives.
     */
    private int pageIndex = 1;
    private ArrayList<NoteCompat> notes;
    /**
     * Keyword of the last loadNotes; scroll paging continues the same search.
     */
    private String keyWord = "";
    /**
     * Raised while a fetch is pending; read and written on the main thread.
     */
    private boolean loadingMore = false;
    /**
     * Bumped by each loadNotes so that results of an earlier search are ignored.
     */
    private int loadGeneration = 0;
    private LinkedHashMap<Integer, HashMap<String, Integer>> moodIconMap;
    private LinkedHashMap<Integer, HashMap<String, Integer>> symptomIconMap;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_timeline, null);
        // initData must run before loadNotes and setListeners, because the handler uses notes and
        // the listeners use notes and timelineAdapter.
        initListView();
        initData();
        loadNotes("");
        setListeners();
        return rootView;
    }

    private void initListView() {
        listView = (ListView) rootView.findViewById(R.id.timeline_list);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                // A tap on the last row is ignored while the adapter reports more pages and there
                // is more than one note; any other tap uses the note at that position.
                if (notes.size() > 1 && timelineAdapter.hasMore() && position == notes.size() - 1) {
                    return;
                }
                long date = notes.get(position).getDate();
                Intent intent = new Intent(activity, CalendarActivity.class);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date);
                // current_time is the start of the note's day, rebuilt from its year, month and
                // day of month. last_id carries the day of month alone, and from is set to 3.
                intent.putExtra("current_time", AppSettings.DateUtils.startOfDay(AppSettings.DateUtils.toMillis(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE))));
                intent.putExtra("last_id", calendar.get(Calendar.DATE));
                intent.putExtra("from", 3);
                startActivity(intent);

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Paging starts only when scrolling comes to rest with the final item visible,
                    // more pages exist and no fetch is pending.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 判断滚动到了底部
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            if (timelineAdapter.hasMore() && !loadingMore) {
                                loadingMore = true;
                                // The next page is chosen before the fetch, so the first scroll
                                // after a load asks for page 2.
                                final int nextPage = pageIndex + 1;
                                // The keyword and generation are captured now, so a loadNotes
                                // started during the fetch cannot change which search this page
                                // belongs to, and its newer generation makes the handler drop this
                                // result.
                                final String pageKeyWord = keyWord;
                                final int generation = loadGeneration;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ArrayList<NoteCompat> list = new ArrayList<>();
                                        if (pageKeyWord.equals("")) {
                                            // Pages hold 12 records; an empty keyword selects
                                            // recent records instead of a search.
                                            list.addAll(AppSettings.backupRepository.queryRecentRecords(activity, 12, nextPage));
                                        } else {
                                            list.addAll(AppSettings.backupRepository.searchNotes(activity, escape(pageKeyWord), 12, nextPage));
                                        }
                                        Message m = Message.obtain();
                                        m.what = messageAppend;
                                        m.arg1 = generation;
                                        m.arg2 = nextPage;
                                        // The page number travels in arg2 and is stored in
                                        // pageIndex only when the result is accepted, so a dropped
                                        // result leaves the paging position unchanged.
                                        m.obj = list;
                                        handler.sendMessage(m);
                                    }
                                }).start();

                            }
                        }
                        break;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    private void initData() {
        notes = new ArrayList<>();
        moodIconMap = new MoodIconProvider(activity).getIcons();
        symptomIconMap = new SymptomIconProvider(activity).getIcons();
        // This first adapter is built but not attached to the list; messageInit attaches its own
        // replacement.
        timelineAdapter = new TimelineAdapter(activity, notes, "", moodIconMap, symptomIconMap, activity.locale);
    }

    private final int messageInit = 1;
    private final int messageAppend = 2;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageInit: {
                    if (notes == null) {
                        return;
                    }
                    // Results of an earlier loadNotes are dropped. For example, if loadNotes runs
                    // with generation 1 and then 2, a message tagged 1 returns without touching
                    // the list.
                    if (msg.arg1 != loadGeneration) {
                        return;
                    }
                    // Accepting page 1 clears the loadingMore flag that loadNotes raised, resets
                    // paging to page 1 and refills the same notes list in place, so the next
                    // scroll fetch asks for page 2.
                    loadingMore = false;
                    pageIndex = 1;
                    notes.clear();
                    Bundle bundle = msg.getData();
                    keyWord = bundle.getString("keyWord");
                    notes.addAll((ArrayList<NoteCompat>) bundle.getSerializable("list"));
                    // A new adapter is attached so that it receives the keyword of this search.
                    timelineAdapter = new TimelineAdapter(
                            activity,
                            notes,
                            bundle.getString("keyWord"),
                            moodIconMap,
                            symptomIconMap,
                            activity.locale);
                    listView.setAdapter(timelineAdapter);
                    timelineAdapter.notifyDataSetChanged();
                    break;
                }
                case messageAppend: {
                    if (msg.arg1 != loadGeneration) {
                        return;
                    }
                    pageIndex = msg.arg2;
                    loadingMore = false;
                    // The last entry of the current list is removed before the new page is added.
                    if (notes.size() != 0) {
                        notes.remove(notes.size() - 1);
                    }
                    notes.addAll((ArrayList<NoteCompat>) msg.obj);
                    // Paging stays enabled only when the page size is a multiple of 13. For
                    // example, 13 entries keep it on, while 5 turn it off and stop further scroll
                    // fetches.
                    if (((ArrayList<NoteCompat>) msg.obj).size() % 13 == 0) {
                        timelineAdapter.setHasMore(true);
                    } else {
                        timelineAdapter.setHasMore(false);
                    }
                    timelineAdapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
    };

    public void loadNotes(final String keyWord) {
        // The pre-increment gives this load a new generation. loadingMore is raised so no scroll
        // fetch starts until a messageInit clears the flag.
        final int generation = ++loadGeneration;
        loadingMore = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<NoteCompat> list = new ArrayList<>();
                if (keyWord.equals("")) {
                    list.addAll(AppSettings.backupRepository.queryRecentRecords(activity, 12, 1));
                } else {
                    list.addAll(AppSettings.backupRepository.searchNotes(activity, escape(keyWord), 12, 1));
                }
                Message m = Message.obtain();
                m.what = messageInit;
                m.arg1 = generation;
                Bundle bundle = new Bundle();
                // The list and keyword travel in a Bundle; the handler stores the keyword in
                // keyWord for later scroll pages.
                bundle.putSerializable("list", list);
                bundle.putString("keyWord", keyWord);
                m.setData(bundle);
                handler.sendMessage(m);

            }
        }).start();
    }

    /**
     * Escapes LIKE wildcards with '/' (searchNotes doubles the quotes). Slashes are doubled before _ and % are escaped,
     * so the escape slashes added afterwards are not doubled again. For example, a_b/ becomes
     * a/_b//.
     */
    private static String escape(String keyWord) {
        return keyWord.replace("/", "//")
                .replace("_", "/_")
                .replace("%", "/%");
    }
}
