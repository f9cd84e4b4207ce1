/*
 * Shows a two-page guide in a WebView created in code, with previous and next controls that move
 * the page field between 1 and 2. onCreate builds the views, calls the empty initHook, then wires
 * the WebViewClient and paging listeners. The first page load comes from a handler message posted
 * with a 100 ms delay. Each showPage call recomputes the language folder, picks the URL for the
 * current page, updates which paging control is visible and shows the progress bar until
 * onPageFinished hides it.
 */
package com.dralavia.periodcalendar.setting;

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
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.pro.R;

public class HowToUseGDActivity extends BaseSettingActivity {

    private LinearLayout webViewLayout;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout preLayout;
    private LinearLayout nextLayout;
    /**
     * Overwritten on every showPage call and read by onReceivedError.
     */
    private String mLanguage = "en";
    private String url = "";
    /**
     * Current guide page. It starts at 1 and is kept within 1..2 by the click listeners, so
     * showPage's switch always matches a case.
     */
    private int page = 1;
    
    /**
     * Message 1 shows the current page instead of loading a fixed URL. An exception is logged with
     * code 0 and swallowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    showPage(page);
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(HowToUseGDActivity.this, "HowToUseGDActivity", 0, e, "");
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must come before setupWebView, which sets listeners on preLayout and
        // nextLayout.
        initViews();
        initHook();
        setupWebView();
    }

    public void initViews() {
        webViewLayout = (LinearLayout) findViewById(R.id.webview_layout);
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewLayout.addView(webView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        preLayout = (LinearLayout) findViewById(R.id.method_pre);
        nextLayout = (LinearLayout) findViewById(R.id.method_next);
    }

    public void setupWebView() {
        setToolbarTitle(getString(R.string.setting_qa_y));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same view and returning true keeps navigation inside
                // this screen.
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
                // Reports error_code:<code>#<folder>#<description>, using the folder from the most
                // recent showPage call.
                AnalyticsTracker.getInstance().sendEvent(HowToUseGDActivity.this, pageName, "Error", "error_code:" + errorCode + "#" + mLanguage + "#" + description, null);
            }
        });

        preLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 1 this tap does nothing, and the previous control is hidden there
                // anyway.
                if (page > 1) {
                    page--;
                    showPage(page);
                }
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From page 1 a tap moves to page 2 and loads the restore URL. A second tap fails
                // page < 2 and is ignored.
                if (page < 2) {
                    page++;
                    showPage(page);
                }
            }
        });
        // Unlike the single-page screens, there is no progress bar call here, because showPage
        // makes it visible.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    // Page 1 shows the backup guide, page 2 the restore guide
    private void showPage(int page) {
        // The parameter page shadows the field. mLanguage is stored in the field, so
        // onReceivedError reports the current language.
        progressBar.setVisibility(View.VISIBLE);
        // The language is recomputed on every page change. A zh locale with country HK gives
        // zh_TW, so page 2 loads .../pc_help/zh_TW/setting_how_to_use_gd_restore.html.
        mLanguage = locale.getLanguage().toLowerCase();
        if (mLanguage.equals("zh")) {
            String country = locale.getCountry().toLowerCase();
            if (country.equals("tw") || country.equals("hk")) {
                mLanguage = "zh_TW";
            } else {
                mLanguage = "zh_CN";
            }
        }
        switch (page) {
            case 1:
                url = "https://www.help-docs.example/pc_help/" + mLanguage + "/setting_how_to_use_gd_backup.html";
                // Page 1 shows only the next control and page 2 only the previous one, so each
                // page offers the single direction it can move.
                preLayout.setVisibility(View.GONE);
                nextLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                url = "https://www.help-docs.example/pc_help/" + mLanguage + "/setting_how_to_use_gd_restore.html";
                preLayout.setVisibility(View.VISIBLE);
                nextLayout.setVisibility(View.GONE);
                break;
        }
        // url is a field, so a page value outside 1..2 would reload the previous URL. The
        // listeners prevent such values.
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity and consumes the key, without returning to page 1 or going back
        // through WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_help;
    }

    @Override
    public void setPageName() {
        // Fixed page name passed to the analytics error event.
        pageName = "帮助-如何使用GD";
    }

    public void initHook() {
    }

}
