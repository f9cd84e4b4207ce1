/*
 * Calendar fragment for the cycle chart, created by newInstance with an empty argument bundle;
 * selecting a date does nothing here.
 */
package com.dralavia.periodcalendar.calendar;

import android.os.Bundle;

public class CycleChartFragment extends BaseCalendarFragment {


    public static CycleChartFragment newInstance() {
        CycleChartFragment fragment = new CycleChartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onDateSelected(long dayTime) {

    }
}
