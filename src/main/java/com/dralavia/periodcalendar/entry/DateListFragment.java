/*
 * Shows a horizontal strip of day columns above a vertical list of entry rows for the chosen day,
 * and keeps the shared cell and timestamp in step between them. setupScrollListener builds both
 * adapters and then watches the strip. After a drag it snaps to a whole column. Once scrolling
 * stops, it reads the day from the middle column, loads that day's cell, tells the listener and
 * refreshes both lists. setupDateList rebuilds the strip around timestamp, so startMillis and
 * every column tag count from the last rebuild, and edits in the entry list come back through
 * onCellChanged to reload the strip.
 */
package com.dralavia.periodcalendar.entry;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.adapter.CalendarCardAdapter;
import com.dralavia.periodcalendar.adapter.EntryAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

public class DateListFragment extends CellFragmentBase {
    private RecyclerView dateList;
    private RecyclerView entryList;
    private ArrayList<Integer> items;
    private EntryAdapter entryAdapter;
    private CalendarCardAdapter dateAdapter;
    private long startMillis;
    /**
     * Width of one day column, a seventh of the screen width; the date adapter uses it for its
     * cells and the snap uses it.
     */
    private int columnWidth;

    public static DateListFragment newInstance() {
        DateListFragment fragment = new DateListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.pro_frag_entry, null);

        initViews(rootView);
        // columnWidth must be set before setupScrollListener, because setupDateList hands it to
        // the adapter and the snap arithmetic takes a remainder by it.
        computeColumnWidth();
        setupScrollListener();

        return rootView;
    }

    private void initViews(View rootView) {
        final FragmentActivity activity = getActivity();

        //横向显示
        dateList = (RecyclerView) rootView.findViewById(R.id.date_list_layout);
        LinearLayoutManager dateListLayoutManager = new LinearLayoutManager(activity);
        dateListLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        dateList.setLayoutManager(dateListLayoutManager);
        dateList.setItemAnimator(null);

        //纵向显示
        entryList = (RecyclerView) rootView.findViewById(R.id.recycle_view_layout);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        entryList.setLayoutManager(manager);
        entryList.setItemAnimator(null);
    }

    private void computeColumnWidth() {
        Resources resources = getResources();
        DisplayMetrics dm;
        dm = resources.getDisplayMetrics();
        //计算出列宽
        columnWidth = dm.widthPixels / 7;
    }

    private void setupScrollListener() {
        // Without a cell, no adapter is attached and no scroll listener is added; refresh runs
        // this method again later.
        if (cell == null) {
            return;
        }
        final Context context = getActivity();

        setupDateList();
        setupEntryList();
        //设置监听器
        // Every bind comes here again; the listener of the previous bind is dropped first, or
        // each snap would be scrolled once per listener.
        dateList.clearOnScrollListeners();
        dateList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Distance moved since the last snap. Because isDragged stays true until idle, the
            // settling dx after a fling is counted too.
            private float totalDx = 0;
            private boolean isDragged = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        isDragged = true;
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (isDragged) {
                            // Signed remainder past the last whole column. With columnWidth 154, a
                            // totalDx of 200 gives offset 46 and a further scroll of 108, and -200
                            // gives -46 and a scroll of -108, so either way the strip lands on a
                            // column edge in the drag direction.
                            int offset = (int) (totalDx % columnWidth);
                            isDragged = false;
                            totalDx = 0;
                            if (offset != 0) {
                                // 对齐到整列
                                dateList.smoothScrollBy(offset > 0 ? (columnWidth - offset) : (-offset - columnWidth), 0);
                            } else {
                                // Already on a column edge: the day is the middle child's offset.
                                // setupDateList moves startMillis to 184 days before this
                                // timestamp, so startMillis changes after this branch.
                                timestamp = AppSettings.DateUtils.addDays(startMillis, (int) recyclerView.getChildAt(3).getTag());
                                cell = AppSettings.DateUtils.getCell(
                                        context,
                                        AppSettings.backupRepository,
                                        timestamp
                                );
                                //通知监听器
                                if (listener != null) {
                                    listener.onCellSelected(cell, timestamp);
                                }
                                setupDateList();

                                entryAdapter.setCell(cell);
                                entryAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Idle without a drag follows a snap or an item-click scroll. Index 3
                            // is the fourth visible column, the middle one when seven columns fill
                            // the screen, and its tag is read as a day offset from startMillis.
                            int position = (int) (recyclerView.getChildAt(3).getTag());
                            timestamp = AppSettings.DateUtils.addDays(startMillis, position);
                            cell = AppSettings.DateUtils.getCell(
                                    context,
                                    AppSettings.backupRepository,
                                    timestamp
                            );
                            //通知监听器
                            if (listener != null) {
                                listener.onCellSelected(cell, timestamp);
                            }
                            // For positions 31 through 336 only the highlight moves; outside that
                            // range the strip is rebuilt around the new timestamp, which also
                            // resets startMillis.
                            if (position > 30 && position < 337) {
                                //表示该日后的已经有日期信息，不需要重绘
                                dateAdapter.setTodayPosition(position);
                                dateAdapter.notifyDataSetChanged();
                            } else {
                                //表示要重绘一次
                                setupDateList();
                            }
                            entryAdapter.setCell(cell);
                            entryAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll frame, so timestamp follows the middle column live, while
                // the listener still gets the cell loaded at the last stop.
                int position = (int) (recyclerView.getChildAt(3).getTag());
                timestamp = AppSettings.DateUtils.addDays(startMillis, position);
                //通知监听器
                if (listener != null) {
                    listener.onCellSelected(cell, timestamp);
                }
                if (isDragged) {
                    totalDx += dx;
                }
            }
        });
    }

    private void setupEntryList() {
        final FragmentActivity activity = getActivity();

        // Each call builds a new list of six integers and a new EntryAdapter for the current cell.
        items = new ArrayList<>();
        items.add(1);
        items.add(2);
        items.add(3);
        items.add(4);
        items.add(5);
        items.add(6);

        entryAdapter = new EntryAdapter((BaseActivity) activity, items, cell);
        entryAdapter.setListener(new EntryAdapter.OnChangeListener() {
            @Override
            public void onCellChanged() {
                // Takes the edited cell back from the adapter and reloads the strip's data so its
                // columns show the change.
                cell = entryAdapter.getCell();
                dateAdapter.loadData();
                dateAdapter.notifyDataSetChanged();
            }
        });
        //绑定adapter
        entryList.setAdapter(entryAdapter);
    }

    private void setupDateList() {
        //日历，一页184列
        startMillis = AppSettings.DateUtils.addDays(timestamp, -184);
        dateAdapter = new CalendarCardAdapter(getActivity(), startMillis, 184, columnWidth);
        dateList.setAdapter(dateAdapter);
        // With column 181 as the first visible one, the child at index 3 is column 184. If tags
        // equal positions, addDays(startMillis, 184) gives back timestamp, so the chosen day
        // starts in the middle.
        dateList.scrollToPosition(181);

        //监听事件
        dateAdapter.setOnItemClickListener(new CalendarCardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                //滚动到选中的日期
                int now = (int) (dateList.getChildAt(3).getTag());
                dateList.smoothScrollBy((position - now) * columnWidth, 0);
            }
        });
    }

    @Override
    public void refresh() {
        // Rebuilds both adapters and the scroll listener from the current cell and timestamp.
        setupScrollListener();
    }

    @Override
    public void showCell(Cell cell) {
        // Only the entry list follows the new cell here; timestamp and the date strip stay as they
        // are, and before the first bind the cell is only stored.
        this.cell = cell;
        if (entryAdapter != null) {
            entryAdapter.setCell(this.cell);
            entryAdapter.notifyDataSetChanged();
        }
    }
}
