package com.dralavia.periodcalendar.util;

import android.content.Context;

import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model.Cell;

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
        for (long day = dateUtil.startOfDay(start); day <= last; day = dateUtil.addDays(day, 1)) {
            cells.put(dateUtil.formatDate(day), dateUtil.getCell(context, database, day));
        }
        return cells;
    }
}
