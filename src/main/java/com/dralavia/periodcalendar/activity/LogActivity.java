/*
 * Hosts one theme-specific BaseTabFragment, with a custom action bar that, under theme 1, steps
 * through three legend modes. onCreate sets up the toolbar first, because initFragment uses
 * actionBar and updateTitle reads the title view that the toolbar setup creates. Under theme 2
 * this screen hands over to the report activity and closes. The fragment calls back through
 * TabListener.onRefresh, and Back, Up and refresh all return to MainActivity.
 */
package com.dralavia.periodcalendar.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.fragment.tab.BaseTabFragment;
import com.dralavia.periodcalendar.fragment.tab.BlankTabFragment;
import com.dralavia.periodcalendar.fragment.tab.EmptyTabFragment;
import com.dralavia.periodcalendar.fragment.tab.LogFragment;
import com.dralavia.periodcalendar.fragment.tab.PlaceholderTabFragment;
import com.dralavia.periodcalendar.fragment.tab.TabListener;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

public class LogActivity extends BaseActivity implements TabListener {

    LinearLayout fragContainer;

    // ActionBar related
    TextView titleText;

    /**
     * Current legend, kept at 1, 2 or 3; the arrows wrap around and pass the same value to the
     * fragment as its tab index.
     */
    private int legendMode = 1;

    /**
     * Null until initFragment runs; replaced by a restored instance after recreation.
     */
    BaseTabFragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_log);
        initToolbar();
        initFragContainer();
        initViews();
        initFragment();
    }

    public void initFragContainer() {
        fragContainer = (LinearLayout) findViewById(R.id.frag_container);
    }

    public void initFragment() {
        // As on the entry screen, the theme picks a fresh fragment, but a BaseTabFragment already
        // in the container wins, so no duplicate is added; the listener goes on whichever instance
        // is kept.
        switch (ThemeManager.getInstance().getTheme(this)) {
            case 0:
                fragment = BlankTabFragment.newInstance();
                break;
            case 1:
                actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFAEBEC));
                getSupportActionBar().setElevation(0.0F);
                fragment = LogFragment.newInstance();
                break;
            case 2:
                // Theme 2 replaces this screen with the report activity and returns before any
                // fragment code runs. The fully qualified name is needed because a plain
                // ReportActivity here would resolve to the class of that name in this package.
                Intent intent = new Intent(this, com.dralavia.periodcalendar.ReportActivity.class);
                startActivity(intent);
                this.finish();
                return;
            case 3:
                fragment = EmptyTabFragment.newInstance();
                break;
            case 4:
                fragment = PlaceholderTabFragment.newInstance();
                break;
            default:
                break;
        }
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.frag_container);
        if (restored instanceof BaseTabFragment) {
            fragment = (BaseTabFragment) restored;
        }
        fragment.setListener(this);
        if (fragment != restored) {
            getSupportFragmentManager().beginTransaction().add(R.id.frag_container, fragment).commit();
        }
        // Shows the title for the initial legend mode once a fragment is in place.
        updateTitle();
    }

    public void initViews() {

    }

    /**
     * Only theme 1 inflates the custom action bar view; every theme hides the built-in title, so
     * other themes show no title text and titleText stays null.
     */
    void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View actionBarView = null;
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_log_dark, null);
            toolbar.setNavigationIcon(R.drawable.ic_dark_arrow_back);
        }
        if (null != actionBarView) {
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(actionBarView, layoutParams);
            titleText = (TextView) actionBarView.findViewById(R.id.title_text);
            ImageView leftBtn = (ImageView) actionBarView.findViewById(R.id.btn_left);
            ImageView rightBtn = (ImageView) actionBarView.findViewById(R.id.btn_right);
            // With navigation turned off in settings, the arrows are hidden and legendMode stays
            // at 1.
            if (!AppSettings.isNavigationEnabled(this)) {
                leftBtn.setVisibility(View.GONE);
                rightBtn.setVisibility(View.GONE);
            } else {
                leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Left steps down and wraps around: 2 goes to 1, and 1 goes to 3.
                        if (legendMode == 1) {
                            legendMode = 3;
                        } else {
                            legendMode = legendMode - 1;
                        }
                        updateTitle();
                        fragment.setTabIndex(legendMode);
                    }
                });
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Right steps up and wraps around: 2 goes to 3, and 3 goes to 1.
                        if (legendMode == 3) {
                            legendMode = 1;
                        } else {
                            legendMode = legendMode + 1;
                        }
                        updateTitle();
                        fragment.setTabIndex(legendMode);
                    }
                });
            }

        }
    }

    void updateTitle() {
        // The title view only exists when the custom action bar layout was inflated
        if (titleText == null) {
            return;
        }
        switch (legendMode) {
            case 1:
                titleText.setText(getString(R.string.legend_period));
                break;
            case 2:
                titleText.setText(getString(R.string.legend_fertile));
                break;
            case 3:
                titleText.setText(getString(R.string.legend_ovulation));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Adds one blank item with id Menu.FIRST that is always shown; onOptionsItemSelected
            // does not handle it, so a tap on it falls through to the superclass. If adding it
            // fails, the error is printed and the rest of the menu is still built.
            MenuItem item = menu.add(0, Menu.FIRST, 0, "");
            item.setTitle("");
            item.setIcon(R.drawable.ic_menu_blank);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and sent through goBack, so it also opens MainActivity.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Up and Back both start MainActivity before finishing, rather than only returning to whatever
     * screen lies beneath.
     */
    private void goBack() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void setPageName() {
        pageName = "Log";
    }

    @Override
    public void onRefresh() {
        // A refresh request from the fragment leaves the screen in the same way as Back.
        goBack();
    }
}
