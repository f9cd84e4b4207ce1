/*
 * Shows timeline rows for NoteCompat entries. getView draws either a "more" row or a day row. A
 * day row gets its date, a period mark, an icon strip rebuilt from the mood and symptom strings,
 * and the note text coloured by highlight. The hasMore flag is set from the first list size and
 * can be changed by the caller; getView reads it on every bind. Icons are created in code, so each
 * bind first clears the strip of a recycled view.
 */
package com.dralavia.periodcalendar.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Rows of the timeline: the day, its period mark, mood and symptom icons and the note text with
 * the search keyword highlighted. While more pages exist, the last entry of the list stands for
 * the "more" row (pages are read 13 at a time for 12 shown).
 */
public class TimelineAdapter extends BaseAdapter {

    /**
     * A page of 13 rows gives 12 notes plus one slot that getView draws as "more" while hasMore
     * holds.
     */
    private static final int PAGE_ROWS = 13;

    private final BaseActivity activity;
    private final ArrayList<NoteCompat> notes;
    private final String keyWord;
    private final LinkedHashMap<Integer, HashMap<String, Integer>> moodIcons;
    private final LinkedHashMap<Integer, HashMap<String, Integer>> symptomIcons;
    private final Locale locale;
    private boolean hasMore;

    public TimelineAdapter(BaseActivity activity, ArrayList<NoteCompat> notes, String keyWord,
                           LinkedHashMap<Integer, HashMap<String, Integer>> moodIcons,
                           LinkedHashMap<Integer, HashMap<String, Integer>> symptomIcons, Locale locale) {
        this.activity = activity;
        this.notes = notes;
        // A null keyword becomes "", which turns highlighting off.
        this.keyWord = keyWord == null ? "" : keyWord;
        this.moodIcons = moodIcons;
        this.symptomIcons = symptomIcons;
        this.locale = locale == null ? Locale.getDefault() : locale;
        // A full first page means a next page may exist.
        hasMore = notes.size() > 0 && notes.size() % PAGE_ROWS == 0;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * getView reads the flag only when rows are bound, so a change shows only after
     * notifyDataSetChanged.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public Object getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_timeline, parent, false);
        }
        TextView dateText = (TextView) convertView.findViewById(R.id.timeline_date);
        View periodMark = convertView.findViewById(R.id.timeline_period);
        LinearLayout iconLayout = (LinearLayout) convertView.findViewById(R.id.timeline_icons);
        TextView noteText = (TextView) convertView.findViewById(R.id.timeline_note);
        TextView moreText = (TextView) convertView.findViewById(R.id.timeline_more);

        // The last position becomes the "more" row only while hasMore holds and the list has at
        // least two entries. For example, with 13 notes, positions 0 to 11 show notes and position
        // 12 shows "more"; a single-entry list never does.
        boolean isMoreRow = hasMore && notes.size() > 1 && position == notes.size() - 1;
        moreText.setVisibility(isMoreRow ? View.VISIBLE : View.GONE);
        dateText.setVisibility(isMoreRow ? View.GONE : View.VISIBLE);
        // The strip is cleared before the "more" early return too, so a recycled view never
        // carries icons into that row.
        iconLayout.removeAllViews();
        if (isMoreRow) {
            // INVISIBLE, unlike GONE, keeps the mark's space in the layout.
            periodMark.setVisibility(View.INVISIBLE);
            noteText.setVisibility(View.GONE);
            return convertView;
        }

        NoteCompat note = notes.get(position);
        dateText.setText(AppSettings.DateUtils.formatDate(activity, note.getDate(), locale));

        // 1: inside a recorded period, 2: inside a predicted one.
        switch (note.getPeriodType()) {
            case 1:
                periodMark.setVisibility(View.VISIBLE);
                periodMark.setBackgroundResource(R.color.calendar_period);
                break;
            case 2:
                periodMark.setVisibility(View.VISIBLE);
                periodMark.setBackgroundResource(R.color.calendar_period_predicted);
                break;
            default:
                periodMark.setVisibility(View.INVISIBLE);
                break;
        }

        // Moods arrive as an optional leading '#' followed by comma-separated ids. For example,
        // "#3, 5" becomes "3, 5" and then ids 3 and 5 after trim.
        String moods = note.getMoods() == null ? "" : note.getMoods();
        if (moods.startsWith("#")) {
            moods = moods.substring(1);
        }
        StringTokenizer st = new StringTokenizer(moods, ",");
        while (st.hasMoreElements()) {
            // A token that is not a number throws NumberFormatException. An id with no entry in
            // moodIcons yields null, which addIcon skips.
            addIcon(iconLayout, moodIcons.get(Integer.valueOf(st.nextElement().toString().trim())));
        }
        String symptoms = note.getSymptoms() == null ? "" : note.getSymptoms();
        // Symptoms are '#'-separated "id:level" tokens, and the id is the text before the last
        // ':'. For example, "#12:3#7:1" gives icons for 12 and 7. A token without ':' makes
        // substring(0, -1) throw.
        st = new StringTokenizer(symptoms, "#");
        while (st.hasMoreElements()) {
            String s = st.nextElement().toString();
            addIcon(iconLayout, symptomIcons.get(Integer.valueOf(s.substring(0, s.lastIndexOf(":")))));
        }
        // The intercourse icon always comes after the mood and symptom icons.
        if (note.isIntimate()) {
            ImageView iv = newIcon();
            iv.setImageResource(R.drawable.icon_intimate);
            iconLayout.addView(iv);
        }

        String text = note.getNote() == null ? "" : note.getNote();
        if (text.equals("")) {
            noteText.setVisibility(View.GONE);
        } else {
            noteText.setVisibility(View.VISIBLE);
            noteText.setText(highlight(text));
        }
        return convertView;
    }

    private void addIcon(LinearLayout layout, HashMap<String, Integer> info) {
        if (info == null) {
            return;
        }
        ImageView iv = newIcon();
        iv.setImageResource(info.get("img"));
        layout.addView(iv);
    }

    private ImageView newIcon() {
        ImageView iv = new ImageView(activity);
        // The icon is 24 dp converted to pixels. At density 2.0 that is 48 px, with a right margin
        // of 48 / 6 = 8 px.
        int size = (int) (24 * activity.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = size / 6;
        iv.setLayoutParams(params);
        return iv;
    }

    /**
     * Colours every case-insensitive match of the keyword.
     */
    private CharSequence highlight(String text) {
        if (keyWord.equals("")) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        int color = activity.getResources().getColor(R.color.calendar_period);
        int index = 0;
        // Matches are found case-insensitively and do not overlap. For keyword "ab" in "Abxab",
        // spans cover 0 to 2 and 3 to 5, and the loop ends when index passes 5 - 2 = 3. For "aa"
        // in "aaa", only 0 to 2 is coloured.
        while (index <= text.length() - keyWord.length()) {
            if (text.regionMatches(true, index, keyWord, 0, keyWord.length())) {
                span.setSpan(new ForegroundColorSpan(color), index, index + keyWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumping past the whole match prevents overlapping spans.
                index += keyWord.length();
            } else {
                index++;
            }
        }
        return span;
    }
}
