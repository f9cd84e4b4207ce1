/*
 * Shows a full-size preview of one theme and applies it on request. readIntent must run before
 * setupPreview, because the image chosen depends on themeId. Tapping either the image or the apply
 * button stores the theme through ThemeManager, sets RESULT_OK and closes, and the theme list uses
 * that result to close itself too.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.crash.CrashHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

public class ThemePreviewActivity extends BaseSettingActivity {

    private ImageView previewImage;
    private Button applyButton;
    private int themeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        readIntent();

        setupPreview();

    }

    public void initViews() {
        previewImage = findViewById(R.id.skin_pic);
        applyButton = findViewById(R.id.apply);
    }

    public void readIntent() {
        Intent intent = getIntent();
        // Without the extra, the preview falls back to theme 2.
        themeId = intent.getIntExtra("current_theme", 2);
    }

    public void setupPreview() {
        setToolbarTitle(getString(R.string.preview_skin));
        try {
            // Only ids 1 and 2 have a preview image; any other id leaves the image empty, yet the
            // theme can still be applied.
            switch (themeId) {
                case 1:
                    previewImage.setImageResource(R.drawable.theme_preview_classic_new);
                    break;
                case 2:
                    previewImage.setImageResource(R.drawable.theme_preview_pro);
                    break;
            }
        } catch (OutOfMemoryError e) {
            CrashHelper.getInstance().reportException(this, e);
        }

        previewImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                applyTheme();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                applyTheme();
            }
        });
    }

    private void applyTheme() {
        ThemeManager.getInstance().setTheme(this, themeId);
        setResult(RESULT_OK);
        finishPage();
    }

    private void finishPage() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves without setting a result, so the theme list stays open.
            finishPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        pageName = "皮肤预览页面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_theme_preview;
    }
}
