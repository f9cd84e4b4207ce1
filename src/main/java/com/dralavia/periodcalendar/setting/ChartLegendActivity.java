/*
 * Shows a static chart legend: onCreate calls the empty bindViews and initData, then setupContent
 * sets the toolbar title; the toolbar home button and the back key both finish through
 * closeActivity.
 */
package com.dralavia.periodcalendar.setting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.pro.R;

public class ChartLegendActivity extends BaseSettingActivity {

    @Override
    public void setPageName() {
        pageName = "图表图标说明页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chart_legend;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        initData();
        setupContent();
    }

    /**
     * Empty, yet kept in the onCreate sequence before initData and setupContent.
     */
    public void bindViews() {
    }

    public void initData() {
    }

    public void setupContent() {
        setToolbarTitle(getString(R.string.legend_title));
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true stops default back handling after finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
