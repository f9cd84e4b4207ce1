package com.dralavia.periodcalendar.util;

import android.content.Context;

import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;

import java.util.HashMap;

/**
 * Builds the Cell of every day of a range, for the day strips of the entry screens.
 */
public class CalendarDataBuilder {

    /**
     * One Cell per day from start to end (both included), keyed by dateUtil.formatDate(day).
     */
    public HashMap<String, Cell> buildCellMap(Context context, CycleCalculator dateUtil, DatabaseUtils database,
                                              long start, long end) {
        HashMap<String, Cell> cells = new HashMap<String, Cell>();
        long last = dateUtil.startOfDay(end);
        // one query for the range's notes, keyed by formatDate as the cells are
        HashMap<String, NoteCompat> notes = database.getNotesByDay(context, dateUtil.startOfDay(start),
                dateUtil.addDays(last, 1) - 1);
        for (long day = dateUtil.startOfDay(start); day <= last; day = dateUtil.addDays(day, 1)) {
            String key = dateUtil.formatDate(day);
            cells.put(key, dateUtil.getCell(context, notes.get(key), day));
        }
        return cells;
    }
}
