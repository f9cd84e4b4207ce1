/*
 * Shows the intercourse report: a RecyclerView whose rows, listed in typeList, all read from one
 * shared DayCellDisplay. Data arrives in three ways: a cached forum topic parsed at once, a
 * network fetch of the topic when no cache parses, and one background thread that loads counts,
 * frequency, recent dates and avatars in that order. Each loader posts a Message to the handler,
 * which writes the result into data and asks the adapter to refresh one row on the handler's
 * thread. After onDestroy, the destroyed flag stops further refreshes and the avatar bitmaps are
 * recycled.
 */
package com.dralavia.periodcalendar.chart2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.adapter.IntercourseAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.BBSItem;
import com.dralavia.periodcalendar.model_compat.DayCellDisplay;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.BitmapUtil;
import com.dralavia.periodcalendar.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class IntercourseFragment extends Fragment {

    private BaseActivity activity;
    private View rootView;
    private RecyclerView recyclerView;
    public IntercourseAdapter adapter;
    /**
     * Shared with the adapter: every loader result is written here before the matching row is
     * refreshed.
     */
    private DayCellDisplay data = new DayCellDisplay();
    private ArrayList<Integer> typeList;
    public final String reportTitle = "report \u505a\u7231\u9875";
    /**
     * Each value's handler refreshes the typeList entry it names. loadRecentDates sends
     * what_recent_dates, and loadIntercourseFrequency sends what_frequency.
     */
    private final int what_recent_dates = 1;
    /**
     * Sent by loadIntercourseCounts with the orgasm count in arg1 and the total in arg2.
     */
    private final int what_count = 3;
    private final int what_frequency = 4;
    /**
     * Sent by fetchBbsData with the parsed BBSItem, which may be null.
     */
    private final int what_topic = 5;
    /**
     * Sent by loadAvatars after its download attempts; this message and what_topic both refresh
     * row type 7.
     */
    private final int what_avatars_loaded = 6;
    /**
     * Set by chooseBaseUrl before any fetch; fetchBbsData puts it in front of every path.
     */
    private String baseUrl = "";
    /**
     * Set in onDestroy(). Every handler case checks it; the loaders check it only before querying.
     */
    private boolean destroyed = false;

    /**
     * Runs on the looper of the thread that created the fragment, so every adapter refresh happens
     * there while the loaders run on background threads.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case what_recent_dates:
                    if (!destroyed) {
                        // Replaces the list with the reversed dates from loadRecentDates before
                        // row type 6 is redrawn.
                        data.events = (ArrayList) msg.obj;
                        adapter.refreshItem(6);
                    }
                    break;
                case what_count:
                    if (!destroyed) {
                        data.orgasmCount = msg.arg1;
                        data.intercourseTotal = msg.arg2;
                        adapter.refreshItem(3);
                    }
                    break;
                case what_frequency:
                    if (!destroyed) {
                        data.daysPerIntercourse = msg.arg1;
                        data.daysPerOrgasm = msg.arg2;
                        adapter.refreshItem(8);
                    }
                    break;
                case what_topic:
                    if (!destroyed) {
                        BBSItem item = (BBSItem) msg.obj;
                        // A topic without a forum name is dropped, including a JSON null, which
                        // optString returns as the text "null". A dropped topic leaves
                        // data.bbsItem unchanged.
                        if (item != null && item.getForumName() != null && !item.getForumName().equals("null")) {
                            data.bbsItem = item;
                            adapter.refreshItem(7);
                            // Avatars are loaded only after a topic is accepted, on a new thread
                            // so the downloads do not run on the handler's thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadAvatars();
                                }
                            }).start();
                        }
                    }
                    break;
                case what_avatars_loaded:
                    if (!destroyed) {
                        adapter.refreshItem(7);
                    }
                    break;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_intercourse, null);
        initRecyclerView();
        // loadInitialData must run before startBackgroundLoad: it creates the adapter that the
        // handler cases refresh, and it may set data.bbsItem, which loadAvatars needs.
        loadInitialData();
        startBackgroundLoad();
        return rootView;
    }

    private void initRecyclerView(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
    }

    /**
     * 首屏必须加载的数据
     */
    private void loadInitialData() {
        // 加载缓存的帖子，没有缓存时从网络获取
        // The base url must be chosen before a fetch uses it.
        chooseBaseUrl();
        String bbsCache = AppSettings.getBbsCache(activity);
        BBSItem oldItem = parseBbsItem(bbsCache);
        if (oldItem == null) {
            // Runs only when the cache is absent or fails to parse; the result arrives later as
            // what_topic.
            fetchBbsData("/api.php?m=ap");
        } else {
            // With a cached topic no network fetch is made in this path.
            data.bbsItem = oldItem;
        }
        initTypeList();
        // Built after data.bbsItem is taken from the cache, so the topic row can show it on first
        // bind.
        adapter = new IntercourseAdapter(activity, typeList, data, 2);
        recyclerView.setAdapter(adapter);
    }

    private void initTypeList() {
        typeList = new ArrayList<>();
        // Row order on screen. Each value is a row type that the handler passes to refreshItem,
        // except 9, which no message here refreshes.
        typeList.add(6);
        typeList.add(3);
        typeList.add(7);
        typeList.add(8);
        typeList.add(9);
    }

    private void startBackgroundLoad() {
        // One thread runs the four loaders one after another. Each catches its own exceptions, so
        // a failure in one does not stop the next.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadIntercourseCounts();
                loadIntercourseFrequency();
                loadRecentDates();
                // Here data.bbsItem can only have come from the cache; when the topic comes from
                // the network, the what_topic case loads the avatars instead.
                loadAvatars();
            }
        }).start();
    }

    private void loadIntercourseCounts() {
        try {
            Message msg = Message.obtain();
            msg.what = what_count;
            // The message is obtained before this check, so a destroyed fragment returns without
            // querying or sending.
            if (destroyed) {
                return;
            }
            ArrayList<Integer> values = AppSettings.backupRepository.getIntercourseCounts(activity);
            // Any result that is not exactly two values reports zero for both.
            if (values.size() == 2) {
                msg.arg1 = values.get(0);
                msg.arg2 = values.get(1);
            } else {
                msg.arg1 = 0;
                msg.arg2 = 0;
            }
            handler.sendMessage(msg);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "Intercourse", 1, e, "");
            e.printStackTrace();
        }
    }

    private void loadIntercourseFrequency() {
        try {
            Message msg = Message.obtain();
            msg.what = what_frequency;
            if (destroyed) {
                return;
            }
            ArrayList<Integer> values = AppSettings.backupRepository.getIntercourseFrequency(activity);
            if (values.size() == 2) {
                msg.arg1 = values.get(0);
                msg.arg2 = values.get(1);
            } else {
                // Both are -1 when the result does not hold exactly two values, whereas the counts
                // fall back to 0.
                msg.arg1 = -1;
                msg.arg2 = -1;
            }
            handler.sendMessage(msg);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "Intercourse", 2, e, "");
            e.printStackTrace();
        }
    }

    private void loadRecentDates() {
        try {
            long today = System.currentTimeMillis();
            if (destroyed) {
                return;
            }
            // Asks getRecentDates for 6 dates relative to the current time.
            ArrayList dates = AppSettings.DateUtils.getRecentDates(activity, today, 6);
            ArrayList events = new ArrayList<>();
            // 倒序保存
            for (int i = dates.size() - 1; i >= 0; i--) {
                events.add(dates.get(i));
            }
            Message msg = Message.obtain();
            msg.what = what_recent_dates;
            msg.obj = events;
            handler.sendMessage(msg);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "Intercourse", 3, e, "");
            e.printStackTrace();
        }
    }

    private void fetchBbsData(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The response text is saved to the cache before it is parsed; loadInitialData
                // reads that cache the next time the view is created.
                String jsonData = NetworkUtils.getHttpContent(activity, baseUrl + url);
                AppSettings.saveBbsCache(activity, jsonData);
                BBSItem item = parseBbsItem(jsonData);
                Message msg = Message.obtain();
                msg.what = what_topic;
                msg.obj = item;
                handler.sendMessage(msg);
            }
        }).start();
    }

    private void loadAvatars() {
        try {
            // With no topic yet, nothing is downloaded and no message is sent.
            if (data.bbsItem != null) {
                // Only the scaled copy is kept; the download is recycled. what_avatars_loaded is sent even
                // when both downloads fail.
                Bitmap hot = NetworkUtils.getBitmapFromWeb(data.bbsItem.getHotAvatar());
                if (hot != null && !hot.isRecycled()) {
                    data.bitmap = BitmapUtil.compressBitmap(hot);
                    hot.recycle();
                }
                Bitmap news = NetworkUtils.getBitmapFromWeb(data.bbsItem.getNewsAvatar());
                if (news != null && !news.isRecycled()) {
                    data.thumbnail = BitmapUtil.compressBitmap(news);
                    news.recycle();
                }
                handler.sendEmptyMessage(what_avatars_loaded);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "Intercourse", 4, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null or empty input and for any parse failure, such as text that is not
     * JSON or a missing hot or news object. Missing string fields default to empty text, and views
     * and replies default to "0".
     */
    private BBSItem parseBbsItem(String jsonInfo) {
        BBSItem item = null;
        if (jsonInfo != null && !jsonInfo.equals("")) {
            try {
                item = new BBSItem();
                JSONObject result = new JSONObject(jsonInfo);
                JSONObject hot = (JSONObject) result.opt("hot");
                JSONObject news = (JSONObject) result.opt("news");
                item.setForumName(result.optString("forum_name", ""));
                item.setForumUrl(result.optString("forum_url", ""));
                item.setHotAvatar(hot.optString("user_avatar", ""));
                item.setHotUsername(hot.optString("username", ""));
                item.setHotTitle(hot.optString("topic_title", ""));
                item.setHotText(hot.optString("post_text", ""));
                item.setHotViews(hot.optString("topic_views", "0"));
                item.setHotReplies(hot.optString("topic_replies", "0"));
                item.setHotUrl(hot.optString("url", ""));
                item.setNewsAvatar(news.optString("user_avatar", ""));
                item.setNewsUsername(news.optString("username", ""));
                item.setNewsTitle(news.optString("topic_title", ""));
                item.setNewsText(news.optString("post_text", ""));
                item.setNewsViews(news.optString("topic_views", "0"));
                item.setNewsReplies(news.optString("topic_replies", "0"));
                item.setNewsUrl(news.optString("url", ""));
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(activity, "Intercourse", 5, e, "");
                e.printStackTrace();
                item = null;
            }
        }
        return item;
    }

    /**
     * The language checks for ja, ru, de, fr and it come before the country checks for cn and tw,
     * so a locale with language fr and country CN gets the fr host. es, ko and pt are tested after
     * the countries, and any other locale falls back to the default host.
     */
    private void chooseBaseUrl() {
        if (activity.locale.getLanguage().toLowerCase().equals("ja")) {
            baseUrl = "https://jp.forum.example";
        } else if (activity.locale.getLanguage().toLowerCase().equals("ru")) {
            baseUrl = "https://ru.forum.example";
        } else if (activity.locale.getLanguage().toLowerCase().equals("de")) {
            baseUrl = "https://de.forum.example";
        } else if (activity.locale.getLanguage().toLowerCase().equals("fr")) {
            baseUrl = "https://fr.forum.example";
        } else if (activity.locale.getLanguage().toLowerCase().equals("it")) {
            baseUrl = "https://it.forum.example";
        } else if (activity.locale.getCountry().toLowerCase().equals("cn")) {
            baseUrl = "https://zh-cn.forum.example";
        } else if (activity.locale.getCountry().toLowerCase().equals("tw")) {
            baseUrl = "https://zh-tw.forum.example";
        } else if (activity.locale.getLanguage().toLowerCase().equals("es")) {
            baseUrl = "https://es.forum.example";
        } else if (activity.locale.getLanguage().toLowerCase().equals("ko")) {
            baseUrl = "https://kr.forum.example";
        } else if (activity.locale.getLanguage().toLowerCase().equals("pt")) {
            baseUrl = "https://pt.forum.example";
        } else {
            baseUrl = "https://en.forum.example";
        }
    }

    @Override
    public void onDestroy() {
        // Set before the bitmaps are recycled, so queued handler messages no longer refresh rows.
        destroyed = true;
        if (data != null) {
            data.recycleBitmaps();
        }
        super.onDestroy();
    }
}
