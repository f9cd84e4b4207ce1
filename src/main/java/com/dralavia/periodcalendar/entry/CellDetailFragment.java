/*
 * Detail page for a single cell, created with an empty argument bundle; refresh and showCell are
 * empty, so bind only stores the cell and its time.
 */
package com.dralavia.periodcalendar.entry;

import android.os.Bundle;

import com.dralavia.periodcalendar.model.Cell;

public class CellDetailFragment extends CellFragmentBase {

    public static CellDetailFragment newInstance() {
        CellDetailFragment fragment = new CellDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void showCell(Cell cell) {

    }
}
