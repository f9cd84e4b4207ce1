/*
 * Each card is rebuilt from scratch on every bind. onBindViewHolder clears the card's rows and
 * adds one row per category through addRow, which reads the current level with getLevel and wires
 * each choice to setLevel. The levels live only in the Cell's note, so after each tap
 * notifyDataSetChanged rebinds every card from that note instead of patching single views.
 * getLevel and setLevel map category numbers 1 to 8 onto the note's eight CM level getters and
 * setters, and any other number falls through to level 8.
 */
package com.dralavia.periodcalendar.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cards of the cervical mucus editor. Type 1: the mucus kinds dry, sticky, creamy, watery and egg
 * white (categories 1 to 5, each shown when its "show..." flag is 1) with levels + to ++++. Type 2:
 * cervix position, texture and opening (categories 6 to 8) with three choices each. A choice is
 * written to the note's CM level and to lastCMInput ("category:level"); tapping the chosen one
 * again clears it.
 */
public class CervicalMucusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    /**
     * Each map carries "type" and, for type 1, the five "show..." flags; a missing key unboxes
     * null and throws in getItemViewType or onBindViewHolder.
     */
    private ArrayList<HashMap<String, Integer>> items;
    /**
     * Holds the note whose levels are read and written here; it is the caller's object, so every
     * tap changes the caller's note directly.
     */
    private Cell cell;

    public CervicalMucusAdapter(Activity activity, ArrayList<HashMap<String, Integer>> items, Cell cell) {
        this.activity = activity;
        this.items = items;
        this.cell = cell;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The "type" value doubles as the view type; both types inflate one layout and differ only
        // in what onBindViewHolder puts into it.
        return items.get(position).get("type");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.note_cm_card, parent, false);
        // An anonymous holder is enough, because the views are looked up again on every bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, Integer> item = items.get(position);
        View view = holder.itemView;
        TextView title = (TextView) view.findViewById(R.id.cm_card_title);
        LinearLayout rows = (LinearLayout) view.findViewById(R.id.cm_card_rows);
        // A recycled card still holds the rows of its last bind, so they must be removed first or
        // rows would pile up.
        rows.removeAllViews();
        if (item.get("type") == 1) {
            title.setText(R.string.cervical_mucus);
            String[] levels = {"+", "++", "+++", "++++"};
            String[] flags = {"showDry", "showSticky", "showCreamy", "showWatery", "showEgg"};
            int[] names = {R.string.symp_dry, R.string.symp_sticky, R.string.symp_creamy, R.string.symp_watery, R.string.symp_egg_white};
            // Index i pairs a flag, a name and category i + 1, e.g. i = 3 is watery, category 4; a
            // flag other than 1 leaves that kind out.
            for (int i = 0; i < flags.length; i++) {
                if (item.get(flags[i]) == 1) {
                    addRow(rows, activity.getString(names[i]), i + 1, levels);
                }
            }
        } else {
            // Any type other than 1 gets the cervix card.
            title.setText(R.string.cervix);
            addRow(rows, activity.getString(R.string.cervix_position), 6, new String[]{
                    activity.getString(R.string.low), activity.getString(R.string.medium), activity.getString(R.string.high)});
            addRow(rows, activity.getString(R.string.cervix_texture), 7, new String[]{
                    activity.getString(R.string.cervix_soft), activity.getString(R.string.cervical_medium), activity.getString(R.string.cervix_firm)});
            addRow(rows, activity.getString(R.string.cervix), 8, new String[]{
                    activity.getString(R.string.cervix_closed), activity.getString(R.string.cervical_medium), activity.getString(R.string.cervix_open)});
        }
    }

    private void addRow(LinearLayout rows, String name, final int category, String[] choices) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View row = inflater.inflate(R.layout.note_cm_row, rows, false);
        ((TextView) row.findViewById(R.id.cm_row_name)).setText(name);
        LinearLayout options = (LinearLayout) row.findViewById(R.id.cm_row_options);
        // Read once per bind; the listeners below compare against this snapshot, which stays
        // current because every tap rebinds the whole list.
        final int current = getLevel(category);
        for (int i = 0; i < choices.length; i++) {
            final int level = i + 1;
            TextView option = (TextView) inflater.inflate(R.layout.note_cm_option, options, false);
            option.setText(choices[i]);
            // Choice index 0 is level 1, so a stored 0 means nothing chosen and no choice is lit.
            option.setBackgroundResource(level == current ? R.drawable.bg_unit_on : R.drawable.bg_unit);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the lit choice writes 0 to clear it; any other choice writes its own
                    // level and replaces the old one. E.g. with current 2, tapping "+++" stores 3,
                    // and tapping "++" stores 0.
                    setLevel(category, level == current ? 0 : level);
                    // A full refresh lets every card redraw its lit choices from the note.
                    notifyDataSetChanged();
                }
            });
            options.addView(option);
        }
        rows.addView(row);
    }

    private int getLevel(int category) {
        NoteCompat note = cell.getNote();
        switch (category) {
            case 1:
                return note.getCmLevel1();
            case 2:
                return note.getCmLevel2();
            case 3:
                return note.getCmLevel3();
            case 4:
                return note.getCmLevel4();
            case 5:
                return note.getCmLevel5();
            case 6:
                return note.getCmLevel6();
            case 7:
                return note.getCmLevel7();
            // Category 8, and any number outside 1 to 7, reads level 8.
            default:
                return note.getCmLevel8();
        }
    }

    private void setLevel(int category, int level) {
        NoteCompat note = cell.getNote();
        switch (category) {
            case 1:
                note.setCmLevel1(level);
                break;
            case 2:
                note.setCmLevel2(level);
                break;
            case 3:
                note.setCmLevel3(level);
                break;
            case 4:
                note.setCmLevel4(level);
                break;
            case 5:
                note.setCmLevel5(level);
                break;
            case 6:
                note.setCmLevel6(level);
                break;
            case 7:
                note.setCmLevel7(level);
                break;
            default:
                note.setCmLevel8(level);
                break;
        }
        // The last choice is stored as "category:level", e.g. "6:3" for the third cervix position
        // choice.
        if (level > 0) {
            note.setLastCMInput(category + ":" + level);
        } else if (note.getLastCMInput().startsWith(category + ":")) {
            note.setLastCMInput("0:0");
        }
    }
}
