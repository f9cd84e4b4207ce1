/*
 * Second chart page, created with an empty argument bundle; refresh and attachContext are empty,
 * so selecting it only records its index.
 */
package com.dralavia.periodcalendar.chart;

import android.content.Context;
import android.os.Bundle;

public class PageTwoFragment extends PageFragmentBase {
    public static PageTwoFragment newInstance() {
        PageTwoFragment fragment = new PageTwoFragment();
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
