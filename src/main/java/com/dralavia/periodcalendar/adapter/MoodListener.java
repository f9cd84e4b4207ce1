/*
 * Holds no mood state of its own: every row reads and writes the shared CellDetail, so the editor,
 * the recent strip and the caller see one set of choices. Each bind of the type 1 row creates a
 * new RecentMoodAdapter on the same noteState and hands it this adapter. A tap on a mood line
 * calls notifyDataSetChanged, which rebinds that strip as well. Type 3 rows lay out
 * noteState.availableIds three to a line, in list order.
 */
package com.dralavia.periodcalendar.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.CellDetail;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Rows of the mood editor: type 1 the recent moods (a RecentMoodAdapter strip), type 2 the title
 * of all moods, type 3 one line of three moods ("line"), type 4 the bottom gap. Taps change
 * noteState.moodIds; a chosen mood moves to the front of noteState.allSymptomIds (the recent
 * order). RecentMoodAdapter calls onMoodChanged after its own changes.
 */
public class MoodListener extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<HashMap<String, Integer>> items;
    /**
     * availableIds orders the grid, symptomNames gives each mood's icon, moodIds holds the chosen
     * moods and allSymptomIds the recent order.
     */
    private CellDetail noteState;

    public MoodListener(Activity activity, ArrayList<HashMap<String, Integer>> items, CellDetail noteState) {
        this.activity = activity;
        this.items = items;
        this.noteState = noteState;
    }

    /** Redraws count rows from position start, e.g. (1, 25) all rows under the recent strip. */
    public void onMoodChanged(int start, int count) {
        // Clamps the range to the end of the list, e.g. 30 items with start 1 and count 40 notify
        // 29; a count of zero or less notifies nothing.
        count = Math.min(count, getItemCount() - start);
        if (count > 0) {
            notifyItemRangeChanged(start, count);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 4 and any other unknown type get the bottom layout in onCreateViewHolder.
        return items.get(position).get("type");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case 1:
                layout = R.layout.note_mood_recent;
                break;
            case 2:
                layout = R.layout.note_mood_title;
                break;
            case 3:
                layout = R.layout.note_mood_line;
                break;
            default:
                layout = R.layout.note_mood_bottom;
                break;
        }
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        if (viewType == 1) {
            RecyclerView recent = (RecyclerView) view.findViewById(R.id.mood_recent_list);
            LinearLayoutManager manager = new LinearLayoutManager(activity);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recent.setLayoutManager(manager);
            // With no item animator, strip changes are drawn at once instead of animated.
            recent.setItemAnimator(null);
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, Integer> item = items.get(position);
        View view = holder.itemView;
        // Types 2 and 4 are fixed layouts with nothing to bind.
        switch (item.get("type")) {
            case 1:
                ((RecyclerView) view.findViewById(R.id.mood_recent_list)).setAdapter(new RecentMoodAdapter(activity, noteState, this));
                break;
            case 3:
                bindLine(view, item.get("line"));
                break;
        }
    }

    private void bindLine(View view, int line) {
        // Mood names keyed by mood id, fetched again on each line bind.
        LinkedHashMap<Integer, String> names = AppSettings.DateUtils.getMoodMap(activity, null);
        int[] layoutIds = {R.id.mood_item_1, R.id.mood_item_2, R.id.mood_item_3};
        int[] iconIds = {R.id.mood_icon_1, R.id.mood_icon_2, R.id.mood_icon_3};
        int[] nameIds = {R.id.mood_name_1, R.id.mood_name_2, R.id.mood_name_3};
        for (int i = 0; i < 3; i++) {
            LinearLayout moodLayout = (LinearLayout) view.findViewById(layoutIds[i]);
            int index = line * 3 + i;
            // Past the end of the list the slot is hidden but keeps its space, so a short last
            // line keeps its columns; its listener is removed so a recycled slot can't be tapped.
            if (index >= noteState.availableIds.size()) {
                moodLayout.setVisibility(View.INVISIBLE);
                moodLayout.setOnClickListener(null);
                continue;
            }
            final int moodId = noteState.availableIds.get(index);
            moodLayout.setVisibility(View.VISIBLE);
            // Every available id needs an entry with an "img" key, or the next line throws.
            HashMap<String, Integer> icon = noteState.symptomNames.get(moodId);
            ((ImageView) view.findViewById(iconIds[i])).setImageResource(icon.get("img"));
            ((TextView) view.findViewById(nameIds[i])).setText(names.get(moodId));
            moodLayout.setBackgroundResource(noteState.moodIds.contains(moodId) ? R.drawable.bg_mood_on : R.drawable.bg_mood);
            moodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Integer.valueOf makes remove drop the id value, not the element at index
                    // moodId.
                    if (noteState.moodIds.contains(moodId)) {
                        noteState.moodIds.remove(Integer.valueOf(moodId));
                    } else {
                        noteState.moodIds.add(moodId);
                        // Removing first and then inserting at 0 moves a chosen mood to the front
                        // of the recent order without a duplicate; deselecting leaves that order
                        // unchanged.
                        noteState.allSymptomIds.remove(Integer.valueOf(moodId));
                        noteState.allSymptomIds.add(0, moodId);
                    }
                    // The full refresh also rebinds the type 1 row, so the recent strip shows the
                    // new order.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
