/*
 * First chart page, created with an empty argument bundle; refresh and attachContext are empty, so
 * selectPage only records the index.
 */
package com.dralavia.periodcalendar.chart;

import android.content.Context;
import android.os.Bundle;

public class PageOneFragment extends PageFragmentBase {
    public static PageOneFragment newInstance() {
        PageOneFragment fragment = new PageOneFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void attachContext(Context context) {

    }
}
