/*
 * Tab fragment whose refresh does nothing, so setting its tab index has no visible effect.
 */
package com.dralavia.periodcalendar.fragment.tab;

import android.os.Bundle;

/**
 * 空白页
 */
public class BlankTabFragment extends BaseTabFragment {
    public static BlankTabFragment newInstance() {
        BlankTabFragment fragment = new BlankTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void refresh() {
    }
}
