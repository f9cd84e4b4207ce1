/*
 * Shows a three-page restore guide in a WebView that is built in code, with previous and next
 * buttons that step through the pages. onCreate looks up the views, then setupWebView wires the
 * page client and the buttons and posts a delayed message. The handler reads the launch intent's
 * "type" extra, sets the toolbar title and makes the first loadStep call. The step field is shared
 * by the button listeners and the handler. loadStep turns a step number and the locale's language
 * into a page address and sets which buttons show.
 */
package com.dralavia.periodcalendar.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.pro.R;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
public class HowRestoreActivity extends BaseSettingActivity {
    /**
     * Made visible by loadStep before each load and hidden again when the WebView reports that the
     * page has finished.
     */
    private ProgressBar progressBar;
    private LinearLayout webviewLayout;
    private WebView webView;
    /**
     * Language folder used in the page path; it starts as "en" and is recomputed on every
     * loadStep, so error events carry the code of the most recent load.
     */
    private String language = "en";
    private String url = "";

    private LinearLayout methodPreButton, methodNextButton;

    /**
     * Current page, kept between 1 and 3 by the button listeners; only the listeners change it, so
     * a type 2 launch leaves it at 1.
     */
    private int step = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        setupWebView();
    }

    public void initViews() {
        webviewLayout = (LinearLayout) findViewById(R.id.webview_layout);
        // The WebView is created here and sized to fill the container from the layout rather than
        // being declared in the layout itself.
        webView = new WebView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        webviewLayout.addView(webView);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        methodPreButton = (LinearLayout) findViewById(R.id.method_pre);
        methodNextButton = (LinearLayout) findViewById(R.id.method_next);
    }

    public void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                // language is the code loadStep took from the locale.
                AnalyticsTracker.getInstance().sendEvent(HowRestoreActivity.this, pageName, "Error", "error_code:" + errorCode + "#" + language + "#" + description, null);
            }
        });

        methodPreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps step at 1 or more; loadStep also hides this button on the first page.
                if (step > 1) {
                    step = step - 1;
                    loadStep(step);
                }
            }
        });

        methodNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound 3 matches the last case in loadStep; a larger step would match no case
                // and reload whatever url already holds.
                if (step < 3) {
                    step = step + 1;
                    loadStep(step);
                }
            }
        });
        // The first page is not loaded here; message 1 fires after 100 ms and the handler sets the
        // title and does the initial load.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * The parameter hides the field of the same name, so this loads the page it is given without
     * moving the field; the type 2 branch of the handler relies on that.
     */
    private void loadStep(int step) {

        progressBar.setVisibility(View.VISIBLE);
        // locale comes from the base activity; a device set to fr-FR gives "fr", which becomes the
        // folder in the page path.
        language = locale.getLanguage().toLowerCase();

        // Chinese help pages exist in traditional and simplified variants
        if (language.equals("zh")) {
            String country = locale.getCountry().toLowerCase();
            // Example: zh with country HK or TW gives zh_TW; zh with CN, SG or no country gives
            // zh_CN.
            if (country.equals("tw") || country.equals("hk")) {
                language = "zh_TW";
            } else {
                language = "zh_CN";
            }
        }

        // Each case picks one restore page and sets the buttons: the first page hides previous,
        // the last hides next, and the middle page shows both.
        switch (step) {
            case 1:
                url = "http://www.helpdocs.example/pc_help/" + language + "/setting_how_to_restore_gd.html";
                methodPreButton.setVisibility(View.GONE);
                methodNextButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                url = "http://www.helpdocs.example/pc_help/" + language + "/setting_how_to_restore_email.html";
                methodPreButton.setVisibility(View.VISIBLE);
                methodNextButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                url = "http://www.helpdocs.example/pc_help/" + language + "/setting_how_to_restore_local.html";
                methodPreButton.setVisibility(View.VISIBLE);
                methodNextButton.setVisibility(View.GONE);
                break;
        }
        webView.loadUrl(url);
    }

    public void initData() {
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    // Type 1 or a missing extra starts the guide at the current step; type 2 shows
                    // page 2 alone with both buttons hidden; any other value loads nothing and
                    // leaves the title unset.
                    switch (getIntent().getIntExtra("type", 1)) {
                        case 1:
                            setToolbarTitle(getString(R.string.legend_title));
                            loadStep(step);
                            break;
                        case 2:
                            setToolbarTitle(getString(R.string.how_to_backup_u));
                            loadStep(2);
                            methodPreButton.setVisibility(View.GONE);
                            methodNextButton.setVisibility(View.GONE);
                            break;
                    }

                } catch (Exception e) {
                    // A failure in the first load is logged to the analytics tracker and printed,
                    // and the activity stays open.
                    AnalyticsTracker.getInstance().logError(HowRestoreActivity.this, "HowRestoreActivity", 0, e, "");
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the screen, even when the WebView has followed links; every other key
        // gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        // This layout must provide webview_layout, progress_bar, method_pre and method_next, the
        // views initViews looks up.
        return R.layout.setting_help;
    }


    @Override
    public void setPageName() {
        // pageName is the label passed to the event logger in onReceivedError.
        pageName = "帮助-如何恢复";
    }
}
