/*
 * Base for tab fragments: it holds a TabListener and the tab index, and each subclass has to
 * supply refresh.
 */
package com.dralavia.periodcalendar.fragment.tab;

import android.support.v4.app.Fragment;

/**
 * 所有Tab Fragment的基类
 */
public abstract class BaseTabFragment extends Fragment {
    protected TabListener listener;

    /**
     * 当前tab的索引，设置后会refresh view
     */
    protected int tabIndex = 1;

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * refresh runs on every call, even when the index is unchanged.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
        refresh();
    }

    public abstract void refresh();
}
