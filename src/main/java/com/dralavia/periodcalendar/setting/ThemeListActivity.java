/*
 * Shows the available themes in a grid and opens a preview for the tapped one. The list shared
 * with ThemeGridAdapter is rebuilt in onResume, so the selected mark follows the theme stored in
 * ThemeManager after returning from a preview. A preview that ends with RESULT_OK is passed back
 * to the caller and this screen closes, which lets an applied theme unwind the settings screens
 * above it.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.ThemeGridAdapter;
import com.dralavia.periodcalendar.model.ThemeItem;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

import java.util.ArrayList;

public class ThemeListActivity extends BaseSettingActivity {
    private GridView gridView;

    private ArrayList<ThemeItem> themes;
    private ThemeGridAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initAdapter();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshThemes();
    }

    public void initViews() {
        gridView = findViewById(R.id.skin_grid);
    }

    public void initAdapter() {
        themes = new ArrayList<>();
        adapter = new ThemeGridAdapter(this, themes);

        gridView.setAdapter(adapter);
    }

    public void initListeners() {
        setToolbarTitle(getString(R.string.theme));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // The grid position indexes straight into themes, so the adapter must show items
                // in the list's order.
                ThemeItem item = themes.get(arg2);
                Intent intent = new Intent(ThemeListActivity.this, ThemePreviewActivity.class);
                intent.putExtra("current_theme", item.getId());
                // The theme id travels as the "current_theme" extra; the preview answers with
                // RESULT_OK only when the theme is applied.
                startActivityForResult(intent, 0);
            }
        });

    }

    private void refreshThemes() {
        themes.clear();

        // Theme 2 is listed first and theme 1 second. Each is marked selected when its id equals
        // the stored theme, so at most one is marked, and neither is if another id is stored.
        ThemeItem theme2 = new ThemeItem();
        theme2.setId(2);
        theme2.setSelected(ThemeManager.getInstance().getTheme(this) == 2);
        theme2.setImageRes(R.drawable.theme_preview_pro);
        theme2.setName(getString(R.string.free));
        themes.add(theme2);

        ThemeItem theme1 = new ThemeItem();
        theme1.setId(1);
        theme1.setSelected(ThemeManager.getInstance().getTheme(this) == 1);
        theme1.setImageRes(R.drawable.theme_preview_classic_new);
        theme1.setName(getString(R.string.free));
        themes.add(theme1);


        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes without calling setResult, so the caller receives RESULT_CANCELED and
            // stays open.
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void setPageName() {
        pageName = "主题列表页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_theme;
    }
}
