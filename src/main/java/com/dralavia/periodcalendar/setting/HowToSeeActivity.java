/*
 * Presents one help page whose language folder comes from the device locale, inside a WebView
 * created at runtime and attached to the webview_layout container. onCreate calls initViews,
 * buildUrl and setupWebView in that order. setupWebView needs the views set, and the handler
 * message it posts needs url already built. The WebViewClient keeps links in the same view, hides
 * the progress bar on page finish, and sends load errors to AnalyticsTracker.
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

public class HowToSeeActivity extends BaseSettingActivity {

    private LinearLayout webViewLayout;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout preLayout;
    private LinearLayout nextLayout;
    /**
     * Defaults to "en" and is overwritten by buildUrl. It is read only when an error is reported.
     */
    private String mLanguage = "en";
    private String url = "";

    /**
     * Only message 1 matters: it loads url. setupWebView posts it 100 ms ahead, so the load starts
     * after onCreate completes. Exceptions from loadUrl are logged with code 0 and not rethrown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    webView.loadUrl(url);
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(HowToSeeActivity.this, "HowToSeeActivity", 0, e, "");
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setupWebView, which uses progressBar, preLayout and nextLayout right away.
        initViews();
        buildUrl();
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
        setToolbarTitle(getString(R.string.setting_qa_l));
        progressBar.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading in the same view prevents the URL from being handed
                // to another app.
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
                // mLanguage holds the language set by buildUrl, so code -2 under es is reported as
                // error_code:-2#es#<description>.
                AnalyticsTracker.getInstance().sendEvent(HowToSeeActivity.this, pageName, "Error", "error_code:" + errorCode + "#" + mLanguage + "#" + description, null);
            }
        });

        // This single-page guide hides the previous and next controls that the shared setting_help
        // layout provides.
        preLayout.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);
        // The handler loads url when message 1 is delivered about 100 ms later.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    public void buildUrl() {
        // Lowercasing makes the check case-insensitive. A zh locale with country CN, or any
        // country other than tw or hk, maps to zh_CN, giving
        // .../pc_help/zh_CN/setting_how_to_see.html. Other languages are used as they are.
        String language = locale.getLanguage().toLowerCase();
        // Chinese help pages are split into simplified and traditional variants
        if (language.equals("zh")) {
            String country = locale.getCountry().toLowerCase();
            if (country.equals("tw") || country.equals("hk")) {
                language = "zh_TW";
            } else {
                language = "zh_CN";
            }
        }
        mLanguage = language;
        url = "https://www.help-docs.example/pc_help/" + language + "/setting_how_to_see.html";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this activity and returns true, ignoring any WebView history. Other
        // keys go to the superclass.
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
        // Fixed page name passed to AnalyticsTracker in the error event.
        pageName = "帮助-如何查看";
    }

}
