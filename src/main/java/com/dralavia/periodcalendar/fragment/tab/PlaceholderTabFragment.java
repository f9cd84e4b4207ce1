/*
 * Tab fragment that keeps the base listener and index but leaves refresh empty, so index changes
 * redraw nothing.
 */
package com.dralavia.periodcalendar.fragment.tab;

import android.os.Bundle;

/**
 * 什么都不显示
 */
public class PlaceholderTabFragment extends BaseTabFragment {
    public static PlaceholderTabFragment newInstance() {
        PlaceholderTabFragment fragment = new PlaceholderTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refresh() {
    }
}
