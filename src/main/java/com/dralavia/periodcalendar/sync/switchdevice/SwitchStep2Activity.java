/*
 * Final step screen. It shows the step number, hidden when opened with is_login true, plus an HTML
 * tip with the app name in colored text and the Google Drive name, and a done message. The done
 * button only finishes the activity.
 */
package com.dralavia.periodcalendar.sync.switchdevice;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.LanguageUtils;

public class SwitchStep2Activity extends BaseSettingActivity {
    LinearLayout doneButton;
    TextView stepText;
    TextView tipText;
    TextView doneTipText;

    @Override
    public void findView() {
        doneButton = (LinearLayout) findViewById(R.id.btn_done);
        stepText = (TextView) findViewById(R.id.tv_step);
        tipText = (TextView) findViewById(R.id.tv_tip);
        doneTipText = (TextView) findViewById(R.id.tv_done_tip);
    }

    @Override
    protected int getLayoutId() {
        return LanguageUtils.isRtlLanguage(locale) ? R.layout.activity_switch_device_step2_rtl : R.layout.activity_switch_device_step2;
    }

    @Override
    public void initData() {
        setTitle(R.string.new_backup_transfer_data);
        stepText.setText(getString(R.string.new_backup_step, "2"));
        // A missing extra defaults to false, so step 1 after a sync and the debug shortcut both
        // keep the step label visible.
        boolean isLogin = getIntent().getBooleanExtra("is_login", false);
        if (isLogin) {
            stepText.setVisibility(View.GONE);
        }
        // Html.fromHtml renders the font tag, so the app name appears in the given color while the
        // drive name stays plain.
        tipText.setText(Html.fromHtml(getString(R.string.signin_google_device,
                "<font color='#FC6377'>"+getString(R.string.app_name)+"</font>", getString(R.string.google_drive))));
        // The two escapes form one UTF-16 surrogate pair, so a single character is appended after
        // the text.
        doneTipText.setText(getString(R.string.new_backup_switch_done) + "\ud83d\ude09");
    }

    @Override
    public void initView() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be found before initData and initView set their text and listener.
        findView();
        initData();
        initView();
    }

    @Override
    public void setPageName() {
        pageName = "Switch Device Step2";
    }
}
