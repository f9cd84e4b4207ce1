package com.dralavia.periodcalendar.util;

import android.content.Context;

import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Builds one Cell per day of a month, and the number drawn on each menses day: its day within
 * the period (1 = first day), negative for a predicted period.
 */
public class CellBuilder {

    /**
     * Day of the month to the number drawn on that cell; days without a number are absent.
     */
    public HashMap<Integer, Integer> menseNumMap = new HashMap<Integer, Integer>();

    /**
     * time may be any moment of the month; the cells run from its 1st to its last day.
     */
    public ArrayList<Cell> build(Context context, CycleCalculator dateUtil, DatabaseUtils dataManager, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        ArrayList<Cell> cells = new ArrayList<Cell>();
        menseNumMap.clear();
        int run = 0;
        // one query for the month's notes, keyed by formatDate
        HashMap<String, NoteCompat> notes = dataManager.getNotesByDay(context, dateUtil.toMillis(year, month, 1),
                dateUtil.toMillis(year, month, days + 1) - 1);
        for (int day = 1; day <= days; day++) {
            long date = dateUtil.toMillis(year, month, day);
            Cell cell = dateUtil.getCell(context, notes.get(dateUtil.formatDate(date)), date);
            cells.add(cell);
            if (!cell.isMensesDay()) {
                run = 0;
                continue;
            }
            if (day == 1) {
                // A period that began last month keeps counting from its own first day.
                run = countDaysBefore(context, dateUtil, dataManager, year, month, cell.isPrediction());
            } else if (cells.get(day - 2).isPrediction() != cell.isPrediction()) {
                run = 0;
            }
            run++;
            menseNumMap.put(day, cell.isPrediction() ? -run : run);
        }
        return cells;
    }

    /**
     * Number of menses days of the same kind (recorded or predicted) right before the 1st.
     */
    private int countDaysBefore(Context context, CycleCalculator dateUtil, DatabaseUtils dataManager,
                                int year, int month, boolean prediction) {
        int count = 0;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(dateUtil.toMillis(year, month, 1));
        for (int i = 0; i < 31; i++) {
            day.add(Calendar.DATE, -1);
            // only the day's period position counts here, not its note
            Cell before = dateUtil.getCell(context, (NoteCompat) null, day.getTimeInMillis());
            if (!before.isMensesDay() || before.isPrediction() != prediction) {
                break;
            }
            count++;
        }
        return count;
    }
}
