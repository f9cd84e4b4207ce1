/*
 * Walks the user through four backup help pages shown in a WebView, one page per step. initViews
 * adds a WebView to the layout and finds the progress bar and the previous and next buttons.
 * setupContent configures the WebView, wires the buttons, and posts a delayed message whose
 * handler loads the current step. loadPage builds the page address from the device language and
 * the step, shows the progress bar until onPageFinished hides it, and hides the previous button on
 * step 1 and the next button on step 4. The step field is shared by the handler, both buttons and
 * loadPage.
 */
package com.dralavia.periodcalendar.setting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

/**
 * 如何备份
 */

public class HowBackupActivity extends BaseSettingActivity {

    // webview 相关
    private LinearLayout webviewLayout;
    private WebView webView;
    private ProgressBar progressBar;

    private LinearLayout prevButton;
    private LinearLayout nextButton;

    // 本地语言
    private String language = "en";

    private String url = "";
    /**
     * Current page number, starting at 1 and kept within 1 to 4 by the two button handlers.
     */
    private int step = 1; //第几步


    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        loadPage(step);
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(HowBackupActivity.this, "HowBackupActivity", 0, e, "");
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.setting_help;
    }

    @Override
    public void setPageName() {
        pageName = "帮助-如何备份";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        setupContent();
    }

    public void initViews() {

        webviewLayout = (LinearLayout) findViewById(R.id.webview_layout);
        // The WebView is created in code and added to webview_layout, where it fills the layout in
        // both directions.
        webView = new WebView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(layoutParams);
        webviewLayout.addView(webView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        prevButton = (LinearLayout) findViewById(R.id.method_pre);
        nextButton = (LinearLayout) findViewById(R.id.method_next);


    }

    public void initData() {
    }

    public void setupContent() {

        setToolbarTitle(getString(R.string.legend_title));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links followed inside a page load in this same WebView; returning true stops the
                // system from handling them anywhere else.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors become an analytics event whose label joins the error code, the
                // language folder in use and the description, separated by #.
                AnalyticsTracker.getInstance().sendEvent(HowBackupActivity.this, pageName, "Error",
                        "error_code:" + errorCode + "#" + language + "#" + description, null);

            }
        });


        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 1 is the lower bound, so pressing previous on the first page does nothing.
                if (step > 1) {
                    step--;
                    loadPage(step);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 4 is the upper bound, matching the four cases in loadPage.
                if (step < 4) {
                    step++;
                    loadPage(step);
                }
            }
        });

        // The first page loads 100 ms after setup, through messageHandler, rather than directly
        // inside onCreate.
        messageHandler.sendEmptyMessageDelayed(1, 100);


    }

    private void loadPage(int step) {
        progressBar.setVisibility(View.VISIBLE);

        //获取手机语言
        language = locale.getLanguage().toLowerCase();
        // Chinese is split by region: country tw or hk gives zh_TW, and any other country gives
        // zh_CN. Other languages use the lowercase language code as the folder, for example es on
        // a Spanish device.
        if (language.equals("zh")) {
            String country = locale.getCountry().toLowerCase();
            if (country.equals("tw") || country.equals("hk")) {
                language = "zh_TW";
            } else {
                language = "zh_CN";
            }
        }

        // Each step picks its own page under the same language folder and sets the button
        // visibility, so steps 2 and 3 show both buttons.
        switch (step) {
            case 1:
                url = "http://www.help-site.example/pc_help/" + language + "/setting_how_to_backup_gd.html";
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                url = "http://www.help-site.example/pc_help/" + language + "/setting_how_to_backup_cloud.html";
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                url = "http://www.help-site.example/pc_help/" + language + "/setting_how_to_backup_email.html";
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                break;
            case 4:
                url = "http://www.help-site.example/pc_help/" + language + "/setting_how_to_backup_local.html";
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }


        /** 加载网络URL */
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 设备返回键的代码
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and finishes the screen at once, whatever step the user is on.
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
