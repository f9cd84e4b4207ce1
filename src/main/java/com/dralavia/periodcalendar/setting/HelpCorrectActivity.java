/*
 * Collects translation corrections, each a piece of current text with a suggested replacement, and
 * emails them to a support address. Each saved pair is kept twice: as a formatted string in
 * historyItems and as a row in historyList. The delete dialog removes a pair from both. The
 * continue button only adds a pair, while the send button may add the pair still in the inputs and
 * then builds one email from all stored strings.
 */
package com.dralavia.periodcalendar.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/*
 *  帮助我们更正界面
 */
public class HelpCorrectActivity extends BaseSettingActivity {
    private EditText oldStringInput;
    private EditText newStringInput;
    private LinearLayout historyList;
    private Button continueReportButton;
    private Button sendButton;

    /**
     * Formatted corrections in the order they were added. sendEmail reads this list, not the
     * visible rows, so it must stay in step with historyList.
     */
    private ArrayList<String> historyItems;

    @Override
    protected int getLayoutId() {
        return R.layout.setting_help_correct;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        // Must run before any button can be tapped, since both listeners and sendEmail use
        // historyItems.
        initHistory();
        setClickListeners();
    }

    /**
     * 初始化View
     */
    public void initViews() {
        oldStringInput = ((EditText) findViewById(R.id.old_string));
        newStringInput = ((EditText) findViewById(R.id.new_string));
        historyList = ((LinearLayout) findViewById(R.id.history_list));
        continueReportButton = ((Button) findViewById(R.id.continue_report));
        sendButton = ((Button) findViewById(R.id.send));
    }

    /**
     * 设置标题和监听
     */
    public void setClickListeners() {
        setToolbarTitle(getString(R.string.help_us_correction));
        continueReportButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Both fields are trimmed, so whitespace-only input counts as empty. The
                        // current text is checked first, so when both are empty only its tip
                        // shows.
                        String oldStr = oldStringInput.getText()
                                .toString().trim();
                        String newStr = newStringInput.getText().toString()
                                .trim();
                        if (oldStr.equals("")) {
                            ToastUtils.showToast(
                                    new WeakReference<>(HelpCorrectActivity.this),
                                    getString(R.string.input_present_tip),
                                    "翻译纠错页/未输入当前文字");
                        } else if (newStr.equals("")) {
                            ToastUtils.showToast(
                                    new WeakReference<>(HelpCorrectActivity.this), getString(R.string.input_suggest_tip),
                                    "翻译纠错页/未输入建议文字");
                        } else {
                            saveInput(oldStr, newStr);
                        }
                    }
                });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String oldStr = oldStringInput.getText().toString()
                        .trim();
                String newStr = newStringInput.getText().toString()
                        .trim();
                // With nothing saved yet, both fields are required before sending. Once a pair
                // exists, a fully filled pair is added and the email goes out. A half-filled pair
                // is left out of the email and stays in its fields.
                if (historyItems.size() == 0) {
                    if (oldStr.equals("")) {
                        ToastUtils.showToast(new WeakReference<>(HelpCorrectActivity.this), getString(R.string.input_present_tip),
                                "翻译纠错页/未输入当前文字");
                    } else if (newStr.equals("")) {
                        ToastUtils.showToast(
                                new WeakReference<>(HelpCorrectActivity.this), getString(R.string.input_suggest_tip),
                                "翻译纠错页/未输入建议文字");
                    } else {
                        saveInput(oldStr, newStr);
                        sendEmail();
                    }
                } else {
                    if (!oldStr.equals("") && !newStr.equals("")) {
                        saveInput(oldStr, newStr);
                    }
                    sendEmail();
                }
            }
        });
    }

    public void initHistory() {
        historyItems = new ArrayList<>();
    }

    /**
     * 添加修改的文本内容
     *
     * @param item 纠错内容
     */
    private void addHistoryItem(final String item) {
        historyList.setVisibility(View.VISIBLE);
        // Each row keeps its own item string and view, so the delete handler removes exactly this
        // row. historyItems.remove drops the first equal string; with duplicates that string has
        // the same text, so the email still matches the rows.
        final View itemView = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_us_correct_item, null);
        TextView text = (TextView) itemView
                .findViewById(R.id.input_history);

        ImageView mImageView = (ImageView) itemView
                .findViewById(R.id.delete);
        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(HelpCorrectActivity.this);
                builder.setTitle(getString(R.string.tip));
                builder.setMessage(getString(R.string.delete_tip));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        historyList.removeView(itemView);
                        historyItems.remove(item);
                        // The list is hidden again once its last row is gone; each add makes it
                        // visible again.
                        if (historyList.getChildCount() == 0) {
                            historyList.setVisibility(View.GONE);
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();
            }
        });

        text.setText(item);
        historyList.addView(itemView);

    }

    /**
     * 保存输入内容
     */
    private void saveInput(String oldStr, String newStr) {
        // The inputs are cleared before the pair is stored so the next correction starts empty.
        // For old "Cycle" and new "Period", the stored item is "Cycle(" plus the present label
        // plus ")", a newline, then "Period(" plus the suggest label plus ")".
        oldStringInput.setText("");
        newStringInput.setText("");
        StringBuffer str = new StringBuffer();
        str.append(oldStr);
        str.append("(");
        str.append(getString(R.string.present));
        str.append(")");
        str.append("\n");
        str.append(newStr);
        str.append("(");
        str.append(getString(R.string.suggest));
        str.append(")");
        historyItems.add(str.toString());
        addHistoryItem(str.toString());

    }

    /**
     * 发邮件
     */
    private void sendEmail() {
        StringBuffer str = new StringBuffer();
        // The body starts with a header naming the device's display language, then each non-empty
        // item follows after a blank line. The subject names the same language.
        str.append(getString(R.string.set_help_us_correct_content, locale.getDisplayLanguage()));
        for (int i = 0; i < historyItems.size(); i++) {
            if (!historyItems.get(i).equals("")) {
                str.append("\n\n");
                str.append(historyItems.get(i));
            }
        }
        try {
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{"support@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.set_help_us_correct_title, locale.getDisplayLanguage()));

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    str.toString());
            // Gmail is used when installed. If no activity is found, the error is logged with code
            // 0 and the same message is sent without a package; a second failure is only printed.
            if (AppUtils.isGmailInstalled(this)) {
                emailIntent.setPackage("com.google.android.gm");
            }
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            AnalyticsTracker.getInstance().logError(this, "HelpCorrectActivity",
                    0, e, "");
            e.printStackTrace();
            final Intent emailIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{"support@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    getString(R.string.set_help_us_correct_title, locale.getDisplayLanguage()));
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    str.toString());
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes, and any corrections not yet sent are discarded.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void setPageName() {
        pageName = "帮助翻译页面";
    }
}
