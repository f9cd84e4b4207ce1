/*
 * Legend screen built on the settings base: it picks a right-to-left or normal layout by locale,
 * sets the toolbar title, and fills two labels by joining the intimate legend string with the
 * lowercased no-condom and with-condom strings.
 */
package com.dralavia.periodcalendar;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.pro.R;

public class LegendActivity extends BaseSettingActivity {
    private TextView withoutCondomText;
    private TextView withCondomText;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        bindViews();
        initExtras();
        setupTexts();
    }

    @Override
    protected int getLayoutId() {
        // getLayoutId runs inside super.onCreate, before bindViews, so the views looked up there
        // come from the layout chosen here.
        if (AppSettings.isRtl(locale)) {
            return R.layout.ldrtl_legend;
        }
        return R.layout.legend;
    }

    public void bindViews() {

        withoutCondomText = (TextView) findViewById(R.id.without_condom);
        withCondomText = (TextView) findViewById(R.id.with_condom);
    }

    public void setupTexts() {

        setToolbarTitle(getString(R.string.legend_title));

        // Result is "<legend_intimate> <notelist_no_condom lowercased>", joined with a single
        // space.
        withoutCondomText.setText(getString(R.string.legend_intimate) + " " + getString(R.string.notelist_no_condom).toLowerCase());
        withCondomText.setText(getString(R.string.legend_intimate) + " " + getString(R.string.notelist_with_condom).toLowerCase());

    }

    public void initExtras() {

    }

    private void closeActivity() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key closes the screen the same way as the toolbar's up arrow.
                closeActivity();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        pageName = "帮助页面";
    }
}
