/*
 * Builds a fresh, ordered table on each call that maps a symptom id to the drawable and string
 * resource ids used to show it. Ids 1 to 26 come first in number order, followed by ids 51 to 55.
 * A caller looks up an id and reads the "img" and "name" entries of the inner map it gets back.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;

import com.dralavia.periodcalendar.pro.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Icons and names of the symptoms a day can record (stored as "id:level#"); id 24 is the menstrual flow, 51 to 55 the cervical mucus kinds.
 */
public class SymptomIconProvider {

    private final Context context;

    public SymptomIconProvider(Context context) {
        this.context = context;
    }

    /**
     * Id to {"img": drawable id, "name": string id}, in display order.
     */
    public LinkedHashMap<Integer, HashMap<String, Integer>> getIcons() {
        // A LinkedHashMap keeps insertion order, so iterating it yields the ids in the order of
        // the put calls below, and that order is the display order. A plain HashMap gives no such
        // guarantee.
        LinkedHashMap<Integer, HashMap<String, Integer>> icons = new LinkedHashMap<Integer, HashMap<String, Integer>>();
        put(icons, 1, R.drawable.symptom_headache, R.string.symptom_headache);
        put(icons, 2, R.drawable.symptom_dizziness, R.string.symptom_dizziness);
        put(icons, 3, R.drawable.symptom_acne, R.string.symptom_acne);
        put(icons, 4, R.drawable.symptom_cramps, R.string.symptom_cramps);
        put(icons, 5, R.drawable.symptom_backache, R.string.symptom_backache);
        put(icons, 6, R.drawable.symptom_tender_breasts, R.string.symptom_tender_breasts);
        put(icons, 7, R.drawable.symptom_bloating, R.string.symptom_bloating);
        put(icons, 8, R.drawable.symptom_nausea, R.string.symptom_nausea);
        put(icons, 9, R.drawable.symptom_fatigue, R.string.symptom_fatigue);
        put(icons, 10, R.drawable.symptom_insomnia, R.string.symptom_insomnia);
        put(icons, 11, R.drawable.symptom_cravings, R.string.symptom_cravings);
        put(icons, 12, R.drawable.symptom_diarrhea, R.string.symptom_diarrhea);
        put(icons, 13, R.drawable.symptom_constipation, R.string.symptom_constipation);
        put(icons, 14, R.drawable.symptom_joint_pain, R.string.symptom_joint_pain);
        put(icons, 15, R.drawable.symptom_chills, R.string.symptom_chills);
        put(icons, 16, R.drawable.symptom_fever, R.string.symptom_fever);
        put(icons, 17, R.drawable.symptom_hot_flashes, R.string.symptom_hot_flashes);
        put(icons, 18, R.drawable.symptom_spotting, R.string.symptom_spotting);
        put(icons, 19, R.drawable.symptom_discharge, R.string.symptom_discharge);
        put(icons, 20, R.drawable.symptom_itching, R.string.symptom_itching);
        put(icons, 21, R.drawable.symptom_low_libido, R.string.symptom_low_libido);
        put(icons, 22, R.drawable.symptom_high_libido, R.string.symptom_high_libido);
        put(icons, 23, R.drawable.symptom_mood_swings, R.string.symptom_mood_swings);
        put(icons, 24, R.drawable.symptom_flow, R.string.symptom_flow);
        put(icons, 25, R.drawable.symptom_pelvic_pain, R.string.symptom_pelvic_pain);
        put(icons, 26, R.drawable.symptom_swelling, R.string.symptom_swelling);
        // The ids jump from 26 to 51. A lookup of any id from 27 to 50 returns null, so a caller
        // must allow for a missing entry.
        put(icons, 51, R.drawable.symptom_dry, R.string.symp_dry);
        put(icons, 52, R.drawable.symptom_sticky, R.string.symp_sticky);
        put(icons, 53, R.drawable.symptom_creamy, R.string.symp_creamy);
        put(icons, 54, R.drawable.symptom_watery, R.string.symp_watery);
        put(icons, 55, R.drawable.symptom_egg_white, R.string.symp_egg_white);
        return icons;
    }

    /**
     * Gives each id its own inner map with exactly the two keys "img" and "name". Putting an id
     * twice would replace the earlier inner map but keep that id at its first position, because
     * LinkedHashMap keeps the original insertion order when a key is put again.
     */
    private static void put(LinkedHashMap<Integer, HashMap<String, Integer>> icons, int id, int img, int name) {
        HashMap<String, Integer> item = new HashMap<String, Integer>();
        // The int resource ids are autoboxed into Integer values, so a reader gets null rather
        // than 0 for any key other than these two.
        item.put("img", img);
        item.put("name", name);
        icons.put(id, item);
    }
}
