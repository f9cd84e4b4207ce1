/*
 * Tab fragment built with an empty argument bundle; refresh is empty, so setTabIndex only stores
 * the index.
 */
package com.dralavia.periodcalendar.fragment.tab;

import android.os.Bundle;

/**
 * 什么都不显示
 */
public class EmptyTabFragment extends BaseTabFragment {
    public static EmptyTabFragment newInstance() {
        EmptyTabFragment fragment = new EmptyTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refresh() {
    }
}
