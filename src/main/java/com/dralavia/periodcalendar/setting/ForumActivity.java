/*
 * Shows a forum page inside a WebView that is created in code and added to a layout container.
 * onCreate reads the integer "Type" extra, builds the WebView and posts a message that a Handler
 * handles 100 ms later. From the type, the Handler picks a fixed forum section, a locale-based
 * forum, or a caller-supplied http(s) URL. Every load goes through loadUrl, which reconfigures the
 * WebView and installs a client that sends mail and store links to other apps and reports load
 * errors with the current language code. The locale path may first ask the user to choose between
 * a regional forum and the English one, storing the choice in AppSettings. The back key walks
 * WebView history before leaving, and type 6 reopens MainActivity on exit.
 */
package com.dralavia.periodcalendar.setting;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.GooglePlayIntents;

import java.net.URLDecoder;

/**
 * 论坛界面
 */
public class ForumActivity extends BaseSettingActivity {
    /**
     * Container the WebView is added to in setupWebView and cleared in onDestroy.
     */
    private LinearLayout webviewLayout;
    /**
     * Made visible when loadUrl starts a load and hidden again in onPageFinished; both places
     * check it for null.
     */
    private ProgressBar progressBar;

    /**
     * Built in setupWebView rather than inflated, so it is null until then; onKeyDown and
     * onDestroy check for that.
     */
    private WebView webView;

    private boolean destroyed = false;
    private boolean isCustomTitle = false;
    /**
     * Value of the "Type" extra, 0 when absent. It picks the page the Handler loads: 0 and 6 are
     * locale-based, 1 to 5 are fixed forum sections, and 7 is the "Url" extra. Type 6 also makes
     * leaving open MainActivity. Any other value loads nothing.
     */
    private int type;
    /**
     * Receives the chosen file Uri in onActivityResult and is cleared after one delivery.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Language code of the regional forum last loaded, added to error events. It starts as "en"
     * and changes only when a regional forum is loaded; choosing English leaves it as it was.
     */
    private String language = "en";
    long timestamp = 0L;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_forum;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCustomTitle = true;

        // initViews must run before setupWebView, which adds the WebView to webviewLayout.
        // readIntentType must run before the Handler message arrives so that the right page is
        // chosen.
        initViews();
        readIntentType();
        setupWebView();
        AnalyticsTracker.getInstance()
                .sendEvent(ForumActivity.this, pageName, "闪退检测", "开始", null);
    }

    /**
     * 初始化View
     */
    public void initViews() {
        webviewLayout = ((LinearLayout) findViewById(R.id.webview_layout));
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    /**
     * 创建WebView并延迟加载网页
     */
    public void setupWebView() {
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webviewLayout.addView(webView);

        setToolbarTitle(getString(R.string.set_forum));
        // The page is not loaded here. Message 1 reaches the Handler about 100 ms later on the
        // main thread, where type decides what to load.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * handler，加载网页
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Any exception thrown by a load or a dialog is caught below and logged with code 0,
            // leaving the WebView empty instead of closing the activity.
            if (msg.what == 1) {
                try {
                    switch (type) {
                        case 0: {
                            loadForumByLanguage();
                            break;
                        }
                        case 1: {
                            AnalyticsTracker.getInstance()
                                    .sendEventByRegion(ForumActivity.this, pageName, "打开论坛",
                                            "Conceive", null);
                            loadConceiveForum();
                            break;
                        }
                        case 2: {
                            AnalyticsTracker.getInstance()
                                    .sendEventByRegion(ForumActivity.this, pageName, "打开论坛",
                                            "BirthCtrl", null);
                            loadBirthCtrlForum();
                            break;
                        }
                        case 3: {
                            AnalyticsTracker.getInstance()
                                    .sendEventByRegion(ForumActivity.this, pageName, "打开论坛",
                                            "Pregnancy", null);
                            loadPregnancyForum();
                            break;
                        }
                        case 4: {
                            AnalyticsTracker.getInstance()
                                    .sendEventByRegion(ForumActivity.this, pageName, "打开论坛",
                                            "Fitness",
                                            null);
                            loadFitnessForum();
                            break;
                        }
                        case 5: {
                            AnalyticsTracker.getInstance().sendEventByRegion(ForumActivity.this, pageName, "打开论坛",
                                    "IfPregnant", null);
                            loadIfPregnantForum();
                            break;
                        }
                        case 6: {
                            // Type 6 loads the same locale-based forum as type 0; it differs only
                            // in finishOrGoMain.
                            loadForumByLanguage();
                            break;
                        }
                        case 7: {
                            AnalyticsTracker.getInstance()
                                    .sendEventByRegion(ForumActivity.this, pageName, "打开论坛",
                                            "other",
                                            null);
                            String url = getIntent().getStringExtra("Url");
                            // The caller's URL is loaded only if its scheme is http or https;
                            // otherwise nothing is loaded and no message is shown.
                            if (isWebUrl(url)) {
                                loadUrl(url);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(ForumActivity.this,
                            "ForumActivity",
                            0, e, "");
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finishOrGoMain();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void finishOrGoMain() {
        // The toolbar home button, the back key and a cancelled language dialog all leave through
        // here, so they behave the same: type 6 starts MainActivity before this activity finishes.
        if (type == 6) {
            Intent intent = new Intent(ForumActivity.this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK reaches the callback. It gets the Intent's data
        // Uri, or null when no Intent came back, and is then cleared so the same callback is never
        // called twice.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (filePathCallback != null) {
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
            }
        }
    }

    private boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url.trim()).getScheme();
        return scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    private void loadUrl(String url) {
        // Every call resets the settings and installs a new WebViewClient before loading, so the
        // client behaves the same whichever path chose the URL.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // File and content access are turned off and JavaScript on. Network images stay blocked
        // until onPageFinished lifts the block, and the next loadUrl call sets it again.
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true for every URL, so the app handles each navigation itself. Mailto
                // links go to sendEmail, store detail links go to a Play intent, and all others
                // are loaded again in this same WebView.
                if (url.startsWith("mailto")) {
                    sendEmail(url);
                } else if (url.startsWith("market://") ||
                        url.startsWith("https://play.google.com/store/apps/details?id") ||
                        url.startsWith("http://play.google.com/store/apps/details?id")) {
                    try {
                        Intent intent = GooglePlayIntents.getGooglePlayIntent(ForumActivity.this, url);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app to take the store intent, the error is logged with code 1
                        // and the link opens in the WebView instead.
                        AnalyticsTracker.getInstance().logError(ForumActivity.this,
                                "ForumActivity", 1, e, "");
                        e.printStackTrace();
                        view.loadUrl(url);
                    }
                } else {
                    view.loadUrl(url);
                }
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
                webView.getSettings().setBlockNetworkImage(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are not shown to the user; they are sent as an event carrying the
                // error code, the current language and the description.
                AnalyticsTracker.getInstance().sendEvent(ForumActivity.this,
                        pageName, "Error", "error_code:" + errorCode + "#" + language + "#" + description, null);
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // The WebView is taken out of its parent before destroy() is called on it.
        if (webviewLayout != null) {
            webviewLayout.removeAllViews();
        }
        if (webView != null) {
            webView.destroy();
        }
        AnalyticsTracker.getInstance()
                .sendEvent(ForumActivity.this, pageName, "闪退检测", "结束", null);
        super.onDestroy();
    }

    /**
     * 根据用户的手机语言，判断该加载哪个论坛页面
     */
    private void loadForumByLanguage() {
        // Language codes ja, ru, de, fr and it are tested first, then country codes cn and tw,
        // then languages es, ko and pt. The first match wins, and any other locale goes straight
        // to the English forum. On a match, a dialog offers the regional forum and English when
        // AppSettings says to ask. Otherwise the stored choice is used: 0 means regional, anything
        // else English. For de_DE with asking off and choice 0, the de forum loads and language
        // becomes "de".
        String[] languages = SessionState.getInstance().languageNames;
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ForumActivity.this);
        builder.setTitle(ForumActivity.this.getString(R.string.set_language));
        if (locale.getLanguage().toLowerCase().equals("ja")) {
            if (AppSettings.isAskForumLanguage(this)) {
                // The first label is the languages entry for this region. The second,
                // languages[0], labels the English option that the dialog's second row loads.
                showLanguageDialog(new String[]{languages[6], languages[0]},
                        "https://jp.forum.example", "jp");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://jp.forum.example");
                    language = "jp";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }
        } else if (locale.getLanguage().toLowerCase().equals("ru")) {
            if (AppSettings.isAskForumLanguage(this)) {
                showLanguageDialog(new String[]{languages[11], languages[0]},
                        "https://ru.forum.example", "ru");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://ru.forum.example");
                    language = "ru";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }
        } else if (locale.getLanguage().toLowerCase().equals("de")) {
            if (AppSettings.isAskForumLanguage(this)) {
                showLanguageDialog(new String[]{languages[3], languages[0]},
                        "https://de.forum.example", "de");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://de.forum.example");
                    language = "de";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }
        } else if (locale.getLanguage().toLowerCase().equals("fr")) {
            if (AppSettings.isAskForumLanguage(this)) {
                showLanguageDialog(new String[]{languages[1], languages[0]},
                        "https://fr.forum.example", "fr");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://fr.forum.example");
                    language = "fr";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }
        } else if (locale.getLanguage().toLowerCase().equals("it")) {
            if (AppSettings.isAskForumLanguage(this)) {
                showLanguageDialog(new String[]{languages[2], languages[0]},
                        "https://it.forum.example", "it");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://it.forum.example");
                    language = "it";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }
        } else if (locale.getCountry().toLowerCase().equals("cn")) {
            // China and Taiwan are matched by country, not language. zh_CN and zh_TW reach these
            // branches, while other zh locales such as zh_HK fall through to English.
            if (AppSettings.isAskForumLanguage(this)) {
                // Before the dialog opens, the zh-CN flag is recorded as 1 if it is not 1 already;
                // the tw branch does the same with its own flag.
                if (AppSettings.getZhCnForumFlag(this) != 1) {
                    AppSettings.setZhCnForumFlag(this, 1);
                }
                showLanguageDialog(new String[]{languages[9], languages[0]},
                        "https://zh-cn.forum.example", "cn");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://zh-cn.forum.example");
                    language = "cn";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }

        } else if (locale.getCountry().toLowerCase().equals("tw")) {
            if (AppSettings.isAskForumLanguage(this)) {
                if (AppSettings.getZhTwForumFlag(this) != 1) {
                    AppSettings.setZhTwForumFlag(this, 1);
                }
                showLanguageDialog(new String[]{languages[8], languages[0]},
                        "https://zh-tw.forum.example", "tw");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://zh-tw.forum.example");
                    language = "tw";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }

        } else if (locale.getLanguage().toLowerCase().equals("es")) {
            if (AppSettings.isAskForumLanguage(this)) {
                showLanguageDialog(new String[]{languages[4], languages[0]},
                        "https://es.forum.example", "es");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://es.forum.example");
                    language = "es";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }

        } else if (locale.getLanguage().toLowerCase().equals("ko")) {
            if (AppSettings.isAskForumLanguage(this)) {
                showLanguageDialog(new String[]{languages[5], languages[0]},
                        "https://kr.forum.example", "kr");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://kr.forum.example");
                    language = "kr";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }

        } else if (locale.getLanguage().toLowerCase().equals("pt")) {
            if (AppSettings.isAskForumLanguage(this)) {
                showLanguageDialog(new String[]{languages[14], languages[0]},
                        "https://pt.forum.example", "pt");
            } else {
                if (AppSettings.getForumLanguageChoice(this) == 0) {
                    loadUrl("https://pt.forum.example");
                    language = "pt";
                } else {
                    loadUrl("https://en.forum.example");
                }
            }

        } else {
            loadUrl("https://en.forum.example");
        }
    }

    /**
     * 显示语言选择
     *
     * @param str        选择文字
     * @param url        对应加载连接
     * @param memberLang 所选论坛的语言代码
     */
    private void showLanguageDialog(String[] str, final String url, final String memberLang) {
        // str needs at least two labels. str[0] names the regional option, which loads url and
        // sets language to memberLang; str[1] names English. Any failure while building or showing
        // the dialog is logged with code 4, and no page is loaded.
        try {
            final AlertDialog alert = new ThemedAlertDialog.Builder(this).create();
            alert.setTitle(getString(R.string.set_language));
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_choose_language, null);
            final RelativeLayout radioLayout1 = (RelativeLayout) view
                    .findViewById(R.id.radio_layout_1);
            TextView language1 = (TextView) view
                    .findViewById(R.id.language1);
            final RadioButton radioButton1 = (RadioButton) view
                    .findViewById(R.id.radio1);

            RelativeLayout radioLayout2 = (RelativeLayout) view
                    .findViewById(R.id.radio_layout_2);
            TextView language2 = (TextView) view
                    .findViewById(R.id.language2);
            final RadioButton radioButton2 = (RadioButton) view
                    .findViewById(R.id.radio2);
            RelativeLayout remember = (RelativeLayout) view
                    .findViewById(R.id.checkbox_layout);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            // A tap on a row acts at once: it saves whether to ask again (the inverse of the
            // remember box), stores choice 0, loads the page and dismisses. dismiss() does not
            // fire the cancel listener, so the activity stays open.
            radioLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioButton1.setChecked(true);
                    radioButton2.setChecked(false);
                    AppSettings.setAskForumLanguage(ForumActivity.this, !checkBox.isChecked());
                    AppSettings.setForumLanguageChoice(ForumActivity.this, 0);
                    loadUrl(url);
                    language = memberLang;
                    alert.dismiss();
                }
            });
            language1.setText(str[0]);

            // Works like the first row, but stores choice 1 and loads English, leaving language
            // unchanged.
            radioLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioButton2.setChecked(true);
                    radioButton1.setChecked(false);
                    AppSettings.setAskForumLanguage(ForumActivity.this, !checkBox.isChecked());
                    AppSettings.setForumLanguageChoice(ForumActivity.this, 1);
                    loadUrl("https://en.forum.example");
                    alert.dismiss();
                }
            });
            language2.setText(str[1]);

            // The whole remember row toggles the checkbox, so a tap on its label counts too.
            remember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            alert.setView(view);
            // OK saves the same settings from the radio state; if neither radio is checked, the
            // English branch runs.
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.setAskForumLanguage(ForumActivity.this,
                            !checkBox.isChecked());
                    if (radioButton1.isChecked()) {
                        AppSettings.setForumLanguageChoice(ForumActivity.this, 0);
                        loadUrl(url);
                        language = memberLang;
                    } else {
                        AppSettings.setForumLanguageChoice(ForumActivity.this, 1);
                        loadUrl("https://en.forum.example");
                    }
                }
            });
            // Back or a tap outside cancels the dialog with no forum chosen, so the activity
            // leaves through finishOrGoMain.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishOrGoMain();
                }
            });
            alert.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "ForumActivity",
                    4, e, "");
            e.printStackTrace();
        }
    }

    /**
     * 加载备孕论坛
     */
    private void loadConceiveForum() {
        // Types 1 to 5 each load one fixed section URL over http, whatever the device locale.
        loadUrl("http://forum.example/viewforum.php?f=8");
    }

    /**
     * 加载避孕论坛
     */
    private void loadBirthCtrlForum() {
        loadUrl("http://forum.example/viewforum.php?f=7");
    }

    /**
     * 加载孕期论坛
     */
    private void loadPregnancyForum() {
        loadUrl("http://forum.example/viewforum.php?f=9");
    }

    /**
     * 加载健身论坛
     */
    private void loadFitnessForum() {
        loadUrl("http://forum.example/viewforum.php?f=59");
    }

    /**
     * 加载怀孕论坛
     */
    private void loadIfPregnantForum() {
        loadUrl("http://forum.example/viewforum.php?f=43");
    }

    /**
     * 获取传进来的type
     */
    public void readIntentType() {
        // Defaults to 0, the locale-based forum, when the extra is absent.
        type = getIntent().getIntExtra("Type", 0);
    }

    /**
     * 发邮件
     */
    public void sendEmail(String address) {
        // The recipient is the text after the first ':' and before '?'. Of the query parameters,
        // only subject= (in any case) is used, URL-decoded, with the last one winning. For
        // "mailto:someone?subject=Hi%20there&cc=x" the recipient is "someone" and the subject "Hi
        // there". A null or empty address gives an empty recipient and subject.
        String emailTo = "";
        String emailSubject = "";
        if (address != null && !address.equals("")) {
            if (address.contains("?")) {
                emailTo = address.substring(address.indexOf(":") + 1, address.indexOf("?"));
                for (String param : address.substring(address.indexOf("?") + 1).split("&")) {
                    if (param.toLowerCase().startsWith("subject=")) {
                        emailSubject = URLDecoder.decode(param.substring(param.indexOf("=") + 1));
                    }
                }
            } else {
                emailTo = address.substring(address.indexOf(":") + 1);
            }
        }

        // Gmail is targeted when installed. If no activity is found, the error is logged with code
        // 6 and the same message is sent again without a package so the system picks an app. A
        // second failure is only printed.
        try {
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{emailTo});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    emailSubject);
            if (AppUtils.isGmailInstalled(this)) {
                emailIntent.setPackage("com.google.android.gm");
            }
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            AnalyticsTracker.getInstance().logError(this, "ForumActivity",
                    6, e, "");
            e.printStackTrace();
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{emailTo});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    emailSubject);
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history, stopping the current load. Only when there is
        // no history does it leave through finishOrGoMain, which also opens MainActivity for type
        // 6.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.stopLoading();
                webView.goBack();
                return true;
            } else {
                finishOrGoMain();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void setPageName() {
        pageName = "论坛页面";
    }
}
