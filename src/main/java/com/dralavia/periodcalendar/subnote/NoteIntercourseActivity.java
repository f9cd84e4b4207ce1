/*
 * Shows and edits one day's intercourse entry together with a forum teaser. setupAdapter copies
 * the note's condom flag, orgasm choice and count into a shared DayCellDisplay that
 * IntercourseAdapter renders, and takes the forum item from cache or starts a download. Worker
 * threads then fill in counts, frequency, recent dates and avatar bitmaps, posting each result to
 * handler, which writes it into DayCellDisplay and refreshes one adapter item. The recycled flag
 * holds back saving until that first load ends, and the destroyed flag stops threads and handler
 * from touching the screen after onDestroy. Home and back both save and return the date.
 */
package com.dralavia.periodcalendar.subnote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.IntercourseAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.BBSItem;
import com.dralavia.periodcalendar.model_compat.DayCellDisplay;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.BitmapUtil;
import com.dralavia.periodcalendar.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class NoteIntercourseActivity extends BaseSettingActivity {
    /**
     * Message codes for handler; each sending method posts at most one of them.
     */
    private final int msgRecentDates = 1;
    private final int msgCounts = 3;
    private final int msgFrequency = 4;
    private final int msgBbsItem = 5;
    private final int msgBbsRefresh = 6;
    /**
     * Forum host chosen by initBaseUrl from the locale; fetchBbsItem appends the request path to
     * it.
     */
    private String baseUrl = "";
    /**
     * Set in onDestroy, checked by the worker methods before they query and by every handler case
     * before it touches the adapter.
     */
    private boolean destroyed = false;
    private ArrayList<Integer> cycleDays;
    private DayCellDisplay intercourseData;
    private IntercourseAdapter adapter;
    private RecyclerView recyclerView;
    private Cell cell;
    /**
     * Created while the activity is constructed, so its messages are handled on that thread, the
     * one that owns the RecyclerView; worker threads reach the screen only through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgRecentDates:
                    if (destroyed) {
                        return;
                    }
                    // The list holds the recent dates already reversed by sendRecentDates.
                    intercourseData.events = (ArrayList) msg.obj;
                    adapter.refreshItem(6);
                    break;

                case msgCounts:
                    if (destroyed) {
                        return;
                    }
                    // arg1 and arg2 here are the two counts computed in
                    // sendIntercourseCounts.
                    intercourseData.orgasmCount = msg.arg1;
                    intercourseData.intercourseTotal = msg.arg2;
                    adapter.refreshItem(3);

                    break;

                case msgFrequency:
                    if (destroyed) {
                        return;
                    }
                    // Values of -1 mean the frequency did not come back as exactly two numbers.
                    intercourseData.daysPerIntercourse = msg.arg1;
                    intercourseData.daysPerOrgasm = msg.arg2;
                    adapter.refreshItem(8);
                    break;

                case msgBbsItem:
                    if (destroyed) {
                        return;
                    }
                    BBSItem bbsItem = (BBSItem) msg.obj;
                    // The forum name is also checked against the text "null", since a JSON null
                    // read with optString can come back as that string; only a usable item is
                    // shown and has its avatars loaded.
                    if (bbsItem != null && bbsItem.getForumName() != null
                            && !bbsItem.getForumName().equals("null")) {
                        intercourseData.bbsItem = bbsItem;
                        adapter.refreshItem(7);
                        // Avatar downloads go to a new thread, keeping network work off the
                        // handler's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadAvatars();
                            }
                        }).start();
                    }
                    break;

                case msgBbsRefresh:
                    if (destroyed) {
                        return;
                    }
                    adapter.refreshItem(7);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        loadData();
        setupTitle();
    }

    public void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view_layout);
        LinearLayoutManager mgr = new LinearLayoutManager(this);
        mgr.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mgr);
        recyclerView.setItemAnimator(null);
    }

    public void loadData() {
        cell = (Cell) getIntent().getSerializableExtra("cell");
        initBaseUrl();
        setupAdapter();
    }

    public void setupTitle() {
        setToolbarTitle(getString(R.string.notelist_intercourse));
    }

    /**
     * Fills cycleDays with the ten integers 0 to 9 in order, the item list handed to the adapter.
     */
    public void fillDayList(boolean switchInt) {
        cycleDays = new ArrayList<>();
        cycleDays.add(Integer.valueOf(0));
        cycleDays.add(Integer.valueOf(1));
        cycleDays.add(Integer.valueOf(2));
        cycleDays.add(Integer.valueOf(3));
        cycleDays.add(Integer.valueOf(4));
        cycleDays.add(Integer.valueOf(5));
        cycleDays.add(Integer.valueOf(6));
        cycleDays.add(Integer.valueOf(7));
        cycleDays.add(Integer.valueOf(8));
        cycleDays.add(Integer.valueOf(9));
    }

    private void setupAdapter() {
        intercourseData = new DayCellDisplay();
        NoteCompat note = cell.getNote();
        // The condom flag lives as a leading "#" on the moods string and is read only for notes
        // marked intimate; saveNote adds or strips that prefix.
        if (note.isIntimate()) {
            String moods = note.getMoods();
            if (moods.startsWith("#")) {
                intercourseData.withCondom = true;
            }
        }
        intercourseData.orgasmChoice = note.getIntercourseMode();
        intercourseData.intercourseCount = note.getIntimateCount();

        // A cached forum response avoids the network. With no cache, or one that does not parse,
        // the item is fetched and appears later through msgBbsItem.
        BBSItem bbsItem = parseBbsItem(AppSettings.getBbsCache(this));
        if (bbsItem == null) {
            fetchBbsItem("/api.php?m=ap");
        } else {
            intercourseData.bbsItem = bbsItem;
        }

        fillDayList(false);
        adapter = new IntercourseAdapter(this, cycleDays, intercourseData, 1);
        recyclerView.setAdapter(adapter);
        // startLoading runs last, after the adapter is set, because its results are posted to
        // handler, which refreshes that adapter.
        startLoading();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveAndFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startLoading() {
        // The three queries run in sequence on one thread, so recycled is set only after each has
        // posted its message or failed. loadAvatars then runs and does nothing if no forum item is
        // present yet.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendIntercourseCounts();
                sendIntercourseFrequency();
                sendRecentDates();
                // Set only after the first load, so saveNote and onOrgasmChanged do nothing until
                // then; leaving earlier saves nothing and only returns the date.
                intercourseData.recycled = true;


                loadAvatars();
            }
        });
        thread.start();
    }

    public void onOrgasmChanged() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Saves first, then recomputes both so the counts reflect the choice now held in
                // orgasmChoice.
                if (intercourseData.recycled) {
                    saveNote();
                    sendIntercourseCounts();
                    sendIntercourseFrequency();
                }
            }
        });
        thread.start();
    }

    /**
     * Posts msgCounts with the first count in arg1 and the second in arg2; when orgasmChoice is 0,
     * the second is lowered by one, but only if it exceeds the first. For counts [3, 5] and choice
     * 0, arg1 is 3 and arg2 is 4. For [3, 3], arg2 stays at the 0 of a fresh Message. For any
     * other choice, [3, 5] gives 3 and 5. A list that is not two long posts 0 and 0.
     */
    private void sendIntercourseCounts() {
        try {
            Message msg = Message.obtain();
            msg.what = msgCounts;
            if (destroyed) {
                return;
            }
            ArrayList<Integer> counts = AppSettings.backupRepository.getIntercourseCounts(this);
            if (counts.size() == 2) {
                msg.arg1 = counts.get(0);
                if (intercourseData.orgasmChoice == 0) {
                    if (counts.get(1) > counts.get(0)) {
                        msg.arg2 = counts.get(1) - 1;
                    }
                    if (msg.arg2 < 0) {
                        msg.arg2 = 0;
                    }
                } else {
                    msg.arg2 = counts.get(1);
                }
            } else {
                msg.arg1 = 0;
                msg.arg2 = 0;
            }
            handler.sendMessage(msg);
        } catch (Exception e) {
            // Each method passes its own number, 0 to 4, to logError, so logged failures can be
            // told apart.
            AnalyticsTracker.getInstance().logError(this, "NoteIntercourseActivity", 0, e, "");
            e.printStackTrace();
        }
    }

    private void sendIntercourseFrequency() {
        try {
            Message msg = Message.obtain();
            msg.what = msgFrequency;

            if (destroyed) {
                return;
            }
            ArrayList<Integer> frequency = AppSettings.backupRepository.getIntercourseFrequency(this);
            if (frequency.size() == 2) {
                msg.arg1 = frequency.get(0);
                msg.arg2 = frequency.get(1);
            } else {
                msg.arg1 = -1;
                msg.arg2 = -1;
            }
            handler.sendMessage(msg);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "NoteIntercourseActivity", 1, e, "");
            e.printStackTrace();
        }
    }

    private void sendRecentDates() {
        try {
            long baseDate = System.currentTimeMillis();
            if (destroyed) {
                return;
            }
            // Six dates relative to the current time; msgRecentDates hands the filled list to the
            // screen, which then refreshes the adapter.
            ArrayList list = AppSettings.DateUtils.getRecentDates(this, baseDate, 6);
            ArrayList events = new ArrayList<>();
            // Stored in reverse order
            for (int i = list.size() - 1; i >= 0; i--) {
                events.add(list.get(i));
            }
            Message msg = Message.obtain();
            msg.what = msgRecentDates;
            msg.obj = events;
            handler.sendMessage(msg);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "NoteIntercourseActivity", 2, e, "");
            e.printStackTrace();
        }
    }

    private void saveNote() {
        if (!intercourseData.recycled) {
            return;
        }
        NoteCompat note = cell.getNote();

        // Saving always marks the day intimate, whatever the counts hold.
        note.setIntimate(true);
        String moods = note.getMoods();
        if (moods == null) {
            moods = "";
        }
        // withCondom turns moods "abc" into "#abc", while clearing it turns "#abc" into "abc" and
        // "#" into "". A prefix already in the wanted state is left alone.
        if (intercourseData.withCondom) {
            if (!moods.startsWith("#")) {
                note.setMoods("#" + moods);
            }
        } else {
            if (moods.startsWith("#")) {
                note.setMoods(moods.length() > 1 ? moods.substring(1, moods.length()) : "");
            }
        }
        note.setIntercourseMode(intercourseData.orgasmChoice);
        note.setIntimateCount(intercourseData.intercourseCount);

        // This runs on a worker thread when called from onOrgasmChanged, but on the UI thread when
        // reached from the key and menu handlers through saveAndFinish.
        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, note);
    }

    private void saveAndFinish() {
        saveNote();
        Intent intent = new Intent();
        intent.putExtra("date", cell.getNote().getDate());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void fetchBbsItem(final String url) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The raw response is cached before parsing, so the next opening of the screen
                // reads it through getBbsCache and, if it parses, skips this request.
                String result = NetworkUtils.getHttpContent(NoteIntercourseActivity.this, baseUrl + url);
                AppSettings.saveBbsCache(NoteIntercourseActivity.this, result);
                BBSItem item = parseBbsItem(result);
                Message msg = Message.obtain();
                msg.what = msgBbsItem;
                msg.obj = item;
                // item may be null when the response was empty or did not parse; the msgBbsItem
                // case ignores it then.
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Downloads the hot and news avatars in turn, keeps a compressed copy of each in
     * intercourseData and recycles the downloaded bitmap. msgBbsRefresh is posted even if neither
     * download returned a bitmap. It runs on a worker thread, both from startLoading and after a
     * fetched item arrives.
     */
    private void loadAvatars() {
        try {
            if (intercourseData.bbsItem == null) {
                return;
            }
            Bitmap iv = NetworkUtils.getBitmapFromWeb(intercourseData.bbsItem.getHotAvatar());
            if (iv != null && !iv.isRecycled()) {
                intercourseData.bitmap = BitmapUtil.compressBitmap(iv);
                iv.recycle();
            }
            iv = NetworkUtils.getBitmapFromWeb(intercourseData.bbsItem.getNewsAvatar());
            if (iv != null && !iv.isRecycled()) {
                intercourseData.thumbnail = BitmapUtil.compressBitmap(iv);
                iv.recycle();
            }
            handler.sendEmptyMessage(msgBbsRefresh);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "NoteIntercourseActivity", 3, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null or empty input. A missing "hot" or "news" object, or invalid JSON,
     * lands in the catch, which logs and also returns null. Missing string fields default to ""
     * and the view and reply counts to "0".
     */
    private BBSItem parseBbsItem(String bbsItem) {
        if (bbsItem == null || bbsItem.equals("")) {
            return null;
        }
        try {
            BBSItem item = new BBSItem();
            JSONObject obj = new JSONObject(bbsItem);
            JSONObject hot = (JSONObject) obj.opt("hot");
            JSONObject news = (JSONObject) obj.opt("news");

            item.setForumName(obj.optString("forum_name", ""));
            item.setForumUrl(obj.optString("forum_url", ""));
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
            return item;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "NoteIntercourseActivity", 4, e, "");
            e.printStackTrace();
        }
        return null;
    }

    // Picks the forum host for the user's locale
    private void initBaseUrl() {
        // Language codes for ja, ru, de, fr and it are tested before the CN and TW country checks,
        // so fr_CN gets the fr host while en_CN gets the CN host; any locale matching nothing
        // falls back to the en host.
        if (locale.getLanguage().toLowerCase().equals("ja")) {
            baseUrl = "https://jp.community.example";
        } else if (locale.getLanguage().toLowerCase().equals("ru")) {
            baseUrl = "https://ru.community.example";
        } else if (locale.getLanguage().toLowerCase().equals("de")) {
            baseUrl = "https://de.community.example";
        } else if (locale.getLanguage().toLowerCase().equals("fr")) {
            baseUrl = "https://fr.community.example";
        } else if (locale.getLanguage().toLowerCase().equals("it")) {
            baseUrl = "https://it.community.example";
        } else if (locale.getCountry().toLowerCase().equals("cn")) {
            baseUrl = "https://zh-cn.community.example";
        } else if (locale.getCountry().toLowerCase().equals("tw")) {
            baseUrl = "https://zh-tw.community.example";
        } else if (locale.getLanguage().toLowerCase().equals("es")) {
            baseUrl = "https://es.community.example";
        } else if (locale.getLanguage().toLowerCase().equals("ko")) {
            baseUrl = "https://kr.community.example";
        } else if (locale.getLanguage().toLowerCase().equals("pt")) {
            baseUrl = "https://pt.community.example";
        } else {
            baseUrl = "https://en.community.example";
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so leaving by the key always goes through saveAndFinish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // destroyed is set before the bitmaps are recycled, so a handler message still queued
        // skips its adapter refresh.
        destroyed = true;
        if (intercourseData != null) {
            intercourseData.recycleBitmaps();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_intercourse;
    }

    @Override
    public void setPageName() {
        pageName = "做爱信息页面";
    }
}
