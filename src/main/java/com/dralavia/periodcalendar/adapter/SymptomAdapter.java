/*
 * Shows the symptom editor's RecyclerView rows from a list of maps keyed by "type", "title" and
 * "id". Symptom rows read their level from noteState at bind time. A tap calls setLevel, which
 * edits noteState and then asks for every row with that symptom id to be rebound. Each click
 * listener captures the level seen at bind, so listeners only stay correct because setLevel always
 * rebinds the affected rows after a change.
 */
package com.dralavia.periodcalendar.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.CellSymptomIndex;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Rows of the symptom editor: type 3 the top gap, type 1 a section title ("title" = string id),
 * type 2 one symptom ("id") with its level 1 to 4. Taps change noteState.symptomValues; a symptom
 * that gets a level moves to the front of noteState.enabledSymptoms (the recent order).
 */
public class SymptomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private ArrayList<HashMap<String, Integer>> items;
    private CellSymptomIndex noteState;
    /**
     * Keyed by symptom id, each value is a map whose "img" entry holds a drawable id. This map and
     * names below are read once in the constructor, so changes made later do not show until a new
     * adapter is built.
     */
    private LinkedHashMap<Integer, HashMap<String, Integer>> icons;
    private LinkedHashMap<Integer, String> names;

    public SymptomAdapter(Activity activity, ArrayList<HashMap<String, Integer>> items, CellSymptomIndex noteState) {
        this.activity = activity;
        this.items = items;
        this.noteState = noteState;
        icons = new SymptomIconProvider(activity).getIcons();
        names = AppSettings.DateUtils.getSymptomMap(activity, null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value is unboxed, so every item must carry a "type" entry or this throws a
        // NullPointerException.
        return items.get(position).get("type");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case 1:
                layout = R.layout.note_symptom_title;
                break;
            case 2:
                layout = R.layout.note_symptom_item;
                break;
            // Type 3 and any unknown type both get the top-gap layout.
            default:
                layout = R.layout.note_symptom_top;
                break;
        }
        View view = LayoutInflater.from(activity).inflate(layout, parent, false);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. Children are
        // looked up by id on each bind rather than cached.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, Integer> item = items.get(position);
        View view = holder.itemView;
        // Types other than 1 and 2 have nothing to bind.
        switch (item.get("type")) {
            case 1:
                ((TextView) view.findViewById(R.id.symp_title)).setText(item.get("title"));
                break;
            case 2:
                bindSymptom(view, item.get("id"));
                break;
        }
    }

    private void bindSymptom(View view, final int id) {
        HashMap<String, Integer> icon = icons.get(id);
        if (icon != null) {
            ((ImageView) view.findViewById(R.id.symp_icon)).setImageResource(icon.get("img"));
        }
        ((TextView) view.findViewById(R.id.symp_name)).setText(names.containsKey(id) ? names.get(id) : "");

        Integer value = noteState.symptomValues.get(id);
        // A symptom missing from symptomValues counts as level 0, which means off.
        final int level = value == null ? 0 : value;
        view.setBackgroundResource(level > 0 ? R.drawable.bg_symptom_on : R.drawable.bg_symptom);
        // Tapping the row switches the symptom on at level 1, or off.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row that is off turns on at level 1, and a row at any level turns off (level
                // 0).
                setLevel(id, level > 0 ? 0 : 1);
            }
        });
        int[] levelIds = {R.id.symp_level_1, R.id.symp_level_2, R.id.symp_level_3, R.id.symp_level_4};
        for (int i = 0; i < levelIds.length; i++) {
            final int starLevel = i + 1;
            ImageView star = (ImageView) view.findViewById(levelIds[i]);
            // Stars up to the level are lit. For example, at level 2 stars 1 and 2 are on; tapping
            // star 2 clears the symptom, and tapping star 3 sets level 3.
            star.setImageResource(starLevel <= level ? R.drawable.ic_symptom_level_on : R.drawable.ic_symptom_level_off);
            // Tapping the current level again clears the symptom.
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLevel(id, starLevel == level ? 0 : starLevel);
                }
            });
        }
    }

    /**
     * Level 0 removes the symptom from symptomValues but leaves its place in enabledSymptoms
     * unchanged. Any other level stores the value and moves the id to the front of the recent
     * order.
     */
    private void setLevel(int id, int level) {
        if (level == 0) {
            noteState.symptomValues.remove(id);
        } else {
            noteState.symptomValues.put(id, level);
            // Integer.valueOf makes this remove(Object), which drops the element. remove(int)
            // would drop by position instead. For example, with [5, 8, 3], setting 3 to level 2
            // gives [3, 5, 8].
            noteState.enabledSymptoms.remove(Integer.valueOf(id));
            noteState.enabledSymptoms.add(0, id);
        }
        // The same symptom can be listed under recent and under its body area.
        for (int i = 0; i < items.size(); i++) {
            Integer itemId = items.get(i).get("id");
            // Title and top rows have no "id" and are skipped. The Integer is unboxed only after
            // the null check, so the comparison is on int values.
            if (itemId != null && itemId == id) {
                notifyItemChanged(i);
            }
        }
    }
}
