/*
 * Base for settings-style screens: onCreate inflates the layout a subclass returns from
 * getLayoutId, then installs that layout's toolbar as the support action bar and styles it and the
 * root view by the theme index from ThemeManager. The inherited actionBar field is assigned here
 * and later used by setToolbarTitle, so subclasses set titles only after super.onCreate has
 * returned. The toolbar's up arrow finishes the activity.
 */
package com.dralavia.periodcalendar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

public abstract class BaseSettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupToolbar, because setupToolbar looks up the views
        // with ids toolbar and root in it.
        setContentView(getLayoutId());
        setupToolbar();
    }

    protected abstract int getLayoutId();

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        View root = findViewById(R.id.root);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Theme 0 only tints the action bar; themes 1 and 2 also set the root background,
        // navigation icon, title colour and elevation; any other index keeps the defaults.
        switch (ThemeManager.getInstance().getTheme(this)) {
            case 0:
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_color)));
                break;
            case 1:
                root.setBackgroundColor(Color.parseColor("#FFFFFF"));
                toolbar.setNavigationIcon(R.drawable.ic_classic_new_dark_arrow_back);
                toolbar.setTitleTextColor(Color.parseColor("#5D1049"));
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFEBEE")));
                if (Build.VERSION.SDK_INT >= 21) {
                    // 4 dp converted to pixels, e.g. density 2.0 gives 8 px; ViewCompat covers
                    // APIs below 21.
                    toolbar.setElevation(4 * getResources().getDisplayMetrics().density);
                } else {
                    ViewCompat.setElevation(toolbar, 4 * getResources().getDisplayMetrics().density);
                }
                break;
            case 2:
                root.setBackgroundColor(Color.parseColor("#F1F1F1"));
                toolbar.setNavigationIcon(R.drawable.ic_light_arrow_back);
                toolbar.setTitleTextColor(Color.WHITE);
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_color)));
                if (Build.VERSION.SDK_INT >= 21) {
                    toolbar.setElevation(4 * getResources().getDisplayMetrics().density);
                } else {
                    ViewCompat.setElevation(toolbar, 4 * getResources().getDisplayMetrics().density);
                }
                break;
        }
    }

    protected void setToolbarTitle(String title) {
        // Any exception from setting the title is printed and swallowed, so the caller carries on
        // without a title.
        try {
            actionBar.setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is the up arrow enabled in setupToolbar, so pressing it closes this
            // screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
