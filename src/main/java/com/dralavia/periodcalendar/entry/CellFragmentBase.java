/*
 * Base for fragments that show a cell: bind stores the cell and its day timestamp, then calls
 * refresh so the subclass can redraw from those fields.
 */
package com.dralavia.periodcalendar.entry;

import android.support.v4.app.Fragment;

import com.dralavia.periodcalendar.model.Cell;

public abstract class CellFragmentBase extends Fragment {
    protected CellListener listener;
    protected Cell cell;
    protected long timestamp;

    public void setListener(CellListener listener) {
        this.listener = listener;
    }

    public abstract void refresh();
    public abstract void showCell(Cell cell);

    public void bind(Cell cell, long dayTime) {
        this.cell = cell;
        this.timestamp = dayTime;
        refresh();
    }
}
