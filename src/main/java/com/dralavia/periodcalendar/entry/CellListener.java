/*
 * Callback that reports which cell was chosen and the day time it belongs to.
 */
package com.dralavia.periodcalendar.entry;

import com.dralavia.periodcalendar.model.Cell;

public interface CellListener {
    void onCellSelected(Cell cell, long dayTime);
}
