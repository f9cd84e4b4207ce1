/*
 * Hosts a swipeable pager with two chart tabs: weight at index 0 and temperature at index 1.
 * onCreateView inflates the layout, binds the pager and tab strip, builds both chart fragments
 * with their adapter, and then links the tabs to the pager. Each chart reports a lock flag through
 * LoadCallback, and that flag is passed to the pager's setNoScroll. Page changes go to the
 * PageTabListener inherited from PageFragmentBase, and refresh redraws the chart that pageIndex
 * points at.
 */
package com.dralavia.periodcalendar.chart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavia.periodcalendar.adapter.TabPagerAdapter;
import com.dralavia.periodcalendar.chart2.LoadCallback;
import com.dralavia.periodcalendar.chart2.TemperatureChartFragment;
import com.dralavia.periodcalendar.chart2.WeightChartFragment;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.PCViewPager;
import com.dralavia.periodcalendar.view.SlidingTabLayout;

import java.util.ArrayList;

public class ChartPagerFragment extends PageFragmentBase {
    private SlidingTabLayout tabLayout;
    /**
     * The LoadCallback instances use this field to pass the lock flag; bindViews assigns it, so it
     * is null before onCreateView.
     */
    public PCViewPager pager;

    /**
     * Kept so refresh can reach the charts; both fields stay null until setupPages runs.
     */
    private WeightChartFragment weightFragment;
    private TemperatureChartFragment tempFragment;

    public static ChartPagerFragment newInstance() {
        ChartPagerFragment fragment = new ChartPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FragmentActivity context = getActivity();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pro_frag_chart, null);
        // Order matters: setupPages and setupTabs both use pager, which bindViews assigns first,
        // and the tabs are linked only after the adapter is set.
        bindViews(view);
        setupPages(context);
        setupTabs();
        return view;
    }

    private void bindViews(View view) {
        pager = (PCViewPager) view.findViewById(R.id.pager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tab);
    }

    private void setupPages(Context context) {

        ArrayList<Fragment> fragments = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();

        // List position sets the tab index: weight is added first, so it is page 0, which is how
        // refresh and onPageSelected treat index 0.
        weightFragment = new WeightChartFragment();
        // The chart's lock flag goes straight to the pager's setNoScroll.
        weightFragment.setTouchListener(new LoadCallback() {
            @Override
            public void onNoScrollChanged(boolean lock) {
                pager.setNoScroll(lock);
            }
        });
        fragments.add(weightFragment);
        titles.add(getString(R.string.chart_weight_title).toUpperCase());

        tempFragment = new TemperatureChartFragment();
        tempFragment.setScrollListener(new LoadCallback() {
            @Override
            public void onNoScrollChanged(boolean lock) {
                pager.setNoScroll(lock);
            }
        });
        fragments.add(tempFragment);
        titles.add(getString(R.string.chart_temp_title).toUpperCase());

        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        pager.setAdapter(adapter);
        // Opens on pageIndex, which selectPage may have set before the view existed; a new
        // instance starts at 0.
        pager.setCurrentItem(pageIndex);
    }


    private void setupTabs() {
        tabLayout.setBackgroundResource(R.drawable.settting_title_background);
        tabLayout.setCustomTabView(R.layout.custom_tab, 0);

        tabLayout.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Only pages 0 and 1 exist, and any other index is ignored; the listener gets the
                // index, but pageIndex is not changed here, because only selectPage sets it.
                switch (i) {
                    case 0:
                        if (listener != null) {
                            listener.onTabSelected(0);
                        }
                        break;
                    case 1:
                        if (listener != null) {
                            listener.onTabSelected(1);
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void refresh() {
        // The null checks cover selectPage being called before onCreateView has created the
        // charts; an index other than 0 or 1 does nothing.
        switch (pageIndex) {
            case 0:
                if (weightFragment != null) {
                    weightFragment.refreshChart();
                }
                break;
            case 1:
                if (tempFragment != null) {
                    // The temperature chart is rebuilt through setupChart, while the weight chart
                    // uses refreshChart.
                    tempFragment.setupChart();
                }
                break;
        }
    }

    @Override
    public void attachContext(Context context) {

    }
}
