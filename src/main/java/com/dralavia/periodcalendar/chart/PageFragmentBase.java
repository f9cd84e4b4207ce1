/*
 * Base for pages in the chart area: it holds the tab listener and the current page index, and lets
 * a host switch pages.
 */
package com.dralavia.periodcalendar.chart;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class PageFragmentBase extends Fragment {
    protected PageTabListener listener;
    protected int pageIndex;
    protected int savedIndex;

    public void setListener(PageTabListener listener) {
        this.listener = listener;
    }

    /**
     * The index is stored before refresh runs, so the subclass redraws the newly chosen page.
     */
    public void selectPage(int page) {
        pageIndex = page;
        refresh();
    }

    public abstract void refresh();
    public abstract void attachContext(Context context);
}
