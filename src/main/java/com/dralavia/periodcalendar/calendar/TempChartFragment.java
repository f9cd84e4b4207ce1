/*
 * Calendar fragment for the temperature chart, created by newInstance with an empty argument
 * bundle; selecting a date does nothing here.
 */
package com.dralavia.periodcalendar.calendar;

import android.os.Bundle;

public class TempChartFragment extends BaseCalendarFragment {


    public static TempChartFragment newInstance() {
        TempChartFragment fragment = new TempChartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDateSelected(long dayTime) {

    }
}
