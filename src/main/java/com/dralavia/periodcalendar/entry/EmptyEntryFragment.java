/*
 * Fills the entry slot with a cell fragment that shows nothing: refresh and showCell ignore every
 * call, and newInstance attaches empty arguments.
 */
package com.dralavia.periodcalendar.entry;

import android.os.Bundle;

import com.dralavia.periodcalendar.model.Cell;

public class EmptyEntryFragment extends CellFragmentBase {

    public static EmptyEntryFragment newInstance() {
        EmptyEntryFragment instance = new EmptyEntryFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void showCell(Cell cell) {

    }
}
