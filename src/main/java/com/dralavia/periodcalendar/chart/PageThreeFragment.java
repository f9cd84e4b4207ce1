/*
 * Third chart page, created with an empty argument bundle; refresh and attachContext are empty, so
 * selecting it only records its index.
 */
package com.dralavia.periodcalendar.chart;

import android.content.Context;
import android.os.Bundle;

public class PageThreeFragment extends PageFragmentBase {
    public static PageThreeFragment newInstance() {
        PageThreeFragment fragment = new PageThreeFragment();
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
