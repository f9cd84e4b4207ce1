/*
 * Maps each mood id to its drawable and string resources, building the map anew on every getIcons
 * call.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;

import com.dralavia.periodcalendar.pro.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Icons and names of the moods a day can record (stored as comma-separated ids).
 */
public class MoodIconProvider {

    private final Context context;

    public MoodIconProvider(Context context) {
        this.context = context;
    }

    /**
     * Id to {"img": drawable id, "name": string id}, in display order.
     */
    public LinkedHashMap<Integer, HashMap<String, Integer>> getIcons() {
        // A new map is built on every call, so a caller changing it does not affect later calls.
        // Insertion order, 1 to 12, is the order in which the moods are shown.
        LinkedHashMap<Integer, HashMap<String, Integer>> icons = new LinkedHashMap<Integer, HashMap<String, Integer>>();
        put(icons, 1, R.drawable.mood_happy, R.string.mood_happy);
        put(icons, 2, R.drawable.mood_calm, R.string.mood_calm);
        put(icons, 3, R.drawable.mood_energetic, R.string.mood_energetic);
        put(icons, 4, R.drawable.mood_sad, R.string.mood_sad);
        put(icons, 5, R.drawable.mood_irritable, R.string.mood_irritable);
        put(icons, 6, R.drawable.mood_anxious, R.string.mood_anxious);
        put(icons, 7, R.drawable.mood_tired, R.string.mood_tired);
        put(icons, 8, R.drawable.mood_stressed, R.string.mood_stressed);
        put(icons, 9, R.drawable.mood_sensitive, R.string.mood_sensitive);
        put(icons, 10, R.drawable.mood_angry, R.string.mood_angry);
        put(icons, 11, R.drawable.mood_confused, R.string.mood_confused);
        put(icons, 12, R.drawable.mood_romantic, R.string.mood_romantic);
        return icons;
    }

    /**
     * Wraps the two resource ids under the keys img and name. An id given twice would replace the
     * earlier entry but keep that entry's first position.
     */
    private static void put(LinkedHashMap<Integer, HashMap<String, Integer>> icons, int id, int img, int name) {
        HashMap<String, Integer> item = new HashMap<String, Integer>();
        item.put("img", img);
        item.put("name", name);
        icons.put(id, item);
    }
}
