/*
 * Calendar fragment for the weight chart, created by newInstance with an empty argument bundle;
 * selecting a date has no effect here.
 */
package com.dralavia.periodcalendar.calendar;

import android.os.Bundle;

public class WeightChartFragment extends BaseCalendarFragment{

    public static WeightChartFragment newInstance() {
        WeightChartFragment fragment = new WeightChartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDateSelected(long dayTime) {

    }
}
