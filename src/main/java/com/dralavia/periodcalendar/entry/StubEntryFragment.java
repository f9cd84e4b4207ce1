/*
 * Provides a placeholder cell fragment whose refresh and showCell do nothing, so any cell handed
 * to it is dropped; newInstance gives it empty arguments.
 */
package com.dralavia.periodcalendar.entry;

import android.os.Bundle;

import com.dralavia.periodcalendar.model.Cell;

public class StubEntryFragment extends CellFragmentBase {

    public static StubEntryFragment newInstance() {
        StubEntryFragment instance = new StubEntryFragment();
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
