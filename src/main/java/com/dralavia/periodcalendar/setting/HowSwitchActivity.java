/*
 * Shows a four-page guide to moving to another phone in a WebView created in code, with previous
 * and next buttons stepping through the pages. onCreate looks up the views, then setupWebView sets
 * the toolbar title, wires the page client and buttons, and posts a delayed message. The handler
 * behind that message performs the first load. The step field is shared by the listeners and the
 * handler. loadStep builds the page address from a step and the locale's language, shows the
 * progress bar and sets which buttons are visible.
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
public class HowSwitchActivity extends BaseSettingActivity {
    /**
     * Made visible by loadStep before each load and hidden when the WebView reports that the page
     * has finished.
     */
    private ProgressBar progressBar;
    private LinearLayout webviewLayout;
    private WebView webView;
    /**
     * Language folder for the page path, recomputed on each loadStep so error events report the
     * code of the latest load.
     */
    private String language = "en";
    private String url = "";
    /**
     * Current page, held between 1 and 4 by the listeners; it starts at 1, so the first load shows
     * the first method page.
     */
    private int step = 1;
    private LinearLayout methodPreButton, methodNextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        setupWebView();
    }

    public void initViews() {
        webviewLayout = (LinearLayout) findViewById(R.id.webview_layout);
        // Built in code and sized to fill the layout's container.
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
        setToolbarTitle(getString(R.string.how_to_change_phone));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Tapped links stay in this WebView; returning true marks the navigation as
                // handled here.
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
                AnalyticsTracker.getInstance().sendEvent(HowSwitchActivity.this, pageName, "Error", "error_code:" + errorCode + "#" + language + "#" + description, null);
            }
        });

        methodPreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps step at 1 or more; loadStep also hides this button on page 1.
                if (step > 1) {
                    step = step - 1;
                    loadStep(step);
                }
            }
        });

        methodNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bound 4 matches the last case in loadStep and must move with any page added
                // to or removed from that switch.
                if (step < 4) {
                    step = step + 1;
                    loadStep(step);
                }
            }
        });
        // The first load runs 100 ms later through the handler rather than directly inside
        // onCreate.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * The parameter hides the step field; the listeners pass the value they have just updated.
     */
    private void loadStep(int step) {

        progressBar.setVisibility(View.VISIBLE);
        // A device set to de-DE gives "de", which becomes the folder in the page path.
        language = locale.getLanguage().toLowerCase();

        // Chinese help pages exist in traditional and simplified variants
        if (language.equals("zh")) {
            String country = locale.getCountry().toLowerCase();
            // Example: zh with HK or TW gives zh_TW; zh with any other country, or none, gives
            // zh_CN.
            if (country.equals("tw") || country.equals("hk")) {
                language = "zh_TW";
            } else {
                language = "zh_CN";
            }
        }

        // The first page hides previous, the last page hides next, and pages 2 and 3 show both
        // buttons.
        switch (step) {
            case 1:
                url = "http://www.helpdocs.example/pc_help/" + language + "/setting_how_to_switch_method_1.html";
                methodPreButton.setVisibility(View.GONE);
                methodNextButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                url = "http://www.helpdocs.example/pc_help/" + language + "/setting_how_to_switch_method_2.html";
                methodPreButton.setVisibility(View.VISIBLE);
                methodNextButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                url = "http://www.helpdocs.example/pc_help/" + language + "/setting_how_to_switch_method_3.html";
                methodPreButton.setVisibility(View.VISIBLE);
                methodNextButton.setVisibility(View.VISIBLE);
                break;
            case 4:
                url = "http://www.helpdocs.example/pc_help/" + language + "/setting_how_to_switch_method_4.html";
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
                    // Loads whatever step holds, which is 1 on a fresh launch; this screen reads
                    // no type extra from the intent.
                    loadStep(step);

                } catch (Exception e) {
                    // A failure in the first load is logged and printed, and the screen stays
                    // open.
                    AnalyticsTracker.getInstance().logError(HowSwitchActivity.this, "HowSwitchActivity", 0, e, "");
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen even after the WebView has followed links; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        // Shares its layout with the restore guide; it must provide the four views that initViews
        // looks up.
        return R.layout.setting_help;
    }


    @Override
    public void setPageName() {
        pageName = "帮助-如何切换手机";
    }
}
