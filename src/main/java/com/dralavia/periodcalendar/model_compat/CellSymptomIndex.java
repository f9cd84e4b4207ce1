package com.dralavia.periodcalendar.model_compat;

import android.content.Context;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The symptom twin of CellDetail: one cell's symptom levels, the symptom order of the settings
 * (most recently used first), up to 8 recent symptoms and every symptom that is not hidden, grouped
 * by body area.
 */
public class CellSymptomIndex {
    // body area of each symptom id: 1 head, 2 body, 3 cervix, 4 fluid, 5 abdomen, 6 mental;
    // an id not listed belongs to the body
    private static final int[][] AREAS = {
            {1, 2, 3},
            {5, 6, 9, 14, 15, 16, 17, 20, 26},
            {51, 52, 53, 54, 55},
            {18, 19, 24},
            {4, 7, 8, 12, 13, 25},
            {10, 11, 21, 22, 23}
    };

    public Cell cell;
    // id -> level, from the note's "id:value#" list
    public HashMap<Integer, Integer> symptomValues;
    // every symptom id in the saved order; saved back with AppSettings.saveSymptomList
    public ArrayList<Integer> enabledSymptoms;
    // up to 8 ids of enabledSymptoms that are not hidden
    public ArrayList<Integer> shownSymptoms;
    public ArrayList<Integer> symptomsOfType1, symptomsOfType2, symptomsOfType3, symptomsOfType4, symptomsOfType5, symptomsOfType6;

    public CellSymptomIndex(Context context, Cell cell) {
        this.cell = cell;
        symptomValues = new HashMap<>();
        String symptoms = cell.getNote().getSymptoms();
        StringTokenizer st = new StringTokenizer(symptoms, "#");
        while (st.hasMoreElements()) {
            String value = st.nextElement().toString();
            int position = value.lastIndexOf(":");
            if (position > 0) {
                try {
                    symptomValues.put(Integer.valueOf(value.substring(0, position)), Integer.valueOf(value.substring(position + 1)));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        ArrayList<Integer> allIds = new ArrayList<>(new SymptomIconProvider(context).getIcons().keySet());
        enabledSymptoms = new ArrayList<>();
        StringTokenizer order = new StringTokenizer(AppSettings.getSymptomIds(context), ",");
        while (order.hasMoreElements()) {
            try {
                Integer id = Integer.valueOf(order.nextElement().toString());
                if (allIds.contains(id) && !enabledSymptoms.contains(id)) {
                    enabledSymptoms.add(id);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // symptoms the saved order does not know yet follow in the provider's order
        for (Integer id : allIds) {
            if (!enabledSymptoms.contains(id)) {
                enabledSymptoms.add(id);
            }
        }

        String hiddenSymptoms = AppSettings.getHiddenSymptoms(context);
        shownSymptoms = new ArrayList<>();
        for (Integer id : enabledSymptoms) {
            if (shownSymptoms.size() < 8 && !hiddenSymptoms.contains("," + id + ",")) {
                shownSymptoms.add(id);
            }
        }

        symptomsOfType1 = new ArrayList<>();
        symptomsOfType2 = new ArrayList<>();
        symptomsOfType3 = new ArrayList<>();
        symptomsOfType4 = new ArrayList<>();
        symptomsOfType5 = new ArrayList<>();
        symptomsOfType6 = new ArrayList<>();
        ArrayList<ArrayList<Integer>> types = new ArrayList<>();
        types.add(symptomsOfType1);
        types.add(symptomsOfType2);
        types.add(symptomsOfType3);
        types.add(symptomsOfType4);
        types.add(symptomsOfType5);
        types.add(symptomsOfType6);
        for (Integer id : allIds) {
            if (hiddenSymptoms.contains("," + id + ",")) {
                continue;
            }
            int area = 1;
            for (int i = 0; i < AREAS.length; i++) {
                for (int a : AREAS[i]) {
                    if (a == id) {
                        area = i;
                    }
                }
            }
            types.get(area).add(id);
        }
    }
}
