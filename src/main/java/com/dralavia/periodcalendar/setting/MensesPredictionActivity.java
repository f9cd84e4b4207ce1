/*
 * Lets the user set how many bleeding days prediction uses and switch the average-length
 * prediction mode on or off. initData loads the stored length (kept one below the shown value) and
 * a cycle length, then setupViews shows either a text field with plus/minus buttons or, under
 * theme 1, a row that opens a 1–99 day list. Every edit lands in periodLength. The done item runs
 * savePeriodLength, which rejects bad input, routes lengths over the cycle or of 10+ days through
 * dialogs, and otherwise calls saveAndExit to store the value and close.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.ListPopup;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.AppConfig;
public class MensesPredictionActivity extends BaseSettingActivity {
    private ImageView cycleTip;
    private TextView bleedingTipText;
    private TextView periodLengthTip;
    private EditText lengthInput;
    private Button increaseButton;
    private Button decreaseButton;
    private TextView unitText;
    private RelativeLayout cycleLayout;
    private SwitchCompat cycleSwitch;
    private RelativeLayout oldLengthLayout;
    private LinearLayout newLengthLayout;
    private TextView lengthText;
    /**
     * True selects the text field with plus/minus buttons; initData clears it under theme 1 so the
     * list picker is used instead, and savePeriodLength parses the text field only while it is
     * true.
     */
    boolean isNumericInput = true;
    /**
     * Working value in days as shown to the user, changed by the buttons, typed text, list picker
     * and the dialog resets, all of which fall back to 4.
     */
    private int periodLength;
    /**
     * Upper bound checked in savePeriodLength; a length above it opens the invalid-cycle dialog
     * instead of saving.
     */
    private int cycleLength;
    /**
     * Length shown at load, or after the prediction toggle reloads it; saveAndExit writes nothing
     * when periodLength still equals it.
     */
    private int originalPeriodLength;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are bound and data loaded before setupViews, because it reads the switch, both
        // layouts, isNumericInput and periodLength.
        bindViews();
        initData();
        setupViews();
        TrackLog.getInstance().logEnter(this, "PeriodSetting    ");
    }
    @Override
    protected int getLayoutId() {
        // Right-to-left locales get a mirrored layout; bindViews looks up the same ids in either
        // one.
        if (AppSettings.isRtl(locale)){
            return R.layout.ldrtl_setting_menses_length;
        }else{
            return R.layout.setting_menses_length;
        }
    }


    public void bindViews() {
        lengthInput = findViewById(R.id.data);
        unitText = findViewById(R.id.data_unit);
        bleedingTipText = findViewById(R.id.bleeding_tip);
        increaseButton = findViewById(R.id.data_up);
        decreaseButton = findViewById(R.id.data_down);
        cycleSwitch = findViewById(R.id.checkbox_cycle);
        cycleLayout = findViewById(R.id.cycle_layout);
        cycleTip = findViewById(R.id.cycle_tip);
        periodLengthTip = findViewById(R.id.period_length_tip);
        oldLengthLayout = findViewById(R.id.data_layout_old);
        newLengthLayout = findViewById(R.id.data_layout_new);
        lengthText = findViewById(R.id.length);
    }

    public void initData() {
        // A stored value of 4 appears here as 5 days.
        originalPeriodLength = AppSettings.DateUtils.getPeriodLength(this) + 1;
        periodLength = originalPeriodLength;
        // Computed with a fresh PeriodCompat and used only as the upper limit in savePeriodLength.
        cycleLength = AppSettings.DateUtils.calcPeriodLength(this, new PeriodCompat());
        // Theme 1 swaps the numeric field for the list picker; onCreateOptionsMenu checks the same
        // theme to choose its menu.
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            isNumericInput = false;
        }
    }

    public void setupViews() {
        setToolbarTitle(getString(R.string.set_period_length_old));
        // prediction mode 1 uses the average period length, 4 does not
        if (AppSettings.getPredictionMode(this) != 4) {
            cycleSwitch.setChecked(true);
        } else {
            cycleSwitch.setChecked(false);
        }
        cycleTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAverageHelpDialog();
            }
        });
        cycleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row flips the switch itself and writes only mode 1 or 4, so any other stored
                // mode, shown as on, becomes 4 on the first tap.
                if (cycleSwitch.isChecked()) {
                    cycleSwitch.setChecked(false);
                    AppSettings.setPredictionMode(MensesPredictionActivity.this, 4);
                } else {
                    cycleSwitch.setChecked(true);
                    AppSettings.setPredictionMode(MensesPredictionActivity.this, 1);

                }

                // With a latest period that is not a pregnancy, the length is re-read from storage
                // under the new mode, replacing any unsaved edit, and that period is saved again.
                if (AppSettings.periods.size() > 0 && !AppSettings.periods.get(0).isPregnancy()) {
                    originalPeriodLength = AppSettings.DateUtils.getPeriodLength(MensesPredictionActivity.this) + 1;
                    periodLength = originalPeriodLength;
                    updatePeriodLength(periodLength);

                    // A negative menses length on the latest period is rewritten in the same
                    // negated stored form; a displayed 6 days gives -5.
                    if (AppSettings.periods.get(0).getMenses_length() < 0) {
                        AppSettings.periods.get(0).setMenses_length(-periodLength + 1);
                    }
                    AppSettings.DateUtils.savePeriod(MensesPredictionActivity.this, AppSettings.periods.get(0));
                }

                if (cycleSwitch.isChecked()) {
                    TrackLog.getInstance().writeLog(MensesPredictionActivity.this, "经期设置平均 打开");
                } else {
                    TrackLog.getInstance().writeLog(MensesPredictionActivity.this, "经期设置平均 关闭");
                }
            }
        });
        bleedingTipText.setText(Html.fromHtml(getString(R.string.set_period_length_tip_1)));
        // The two format arguments wrap part of the tip in red font tags, which Html.fromHtml
        // renders.
        periodLengthTip.setText(Html.fromHtml(getString(R.string.set_period_length, "<font color=\"#FF0000\">", "</font>")));
        if (isNumericInput) {
            oldLengthLayout.setVisibility(View.VISIBLE);
            newLengthLayout.setVisibility(View.GONE);
            // Filled before the text watcher is attached, so this first setText does not go
            // through it.
            updatePeriodLength(periodLength);
            increaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buttons keep the value within 1 to 99; updatePeriodLength's setText also
                    // fires the watcher below, which parses the same number back.
                    if (periodLength < 99) {
                        periodLength = periodLength + 1;
                        updatePeriodLength(periodLength);
                    }
                }
            });
            decreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (periodLength > 1) {
                        periodLength = periodLength - 1;
                        updatePeriodLength(periodLength);
                    }
                }
            });
            // Typing allows up to three characters, so values up to 999 can reach
            // savePeriodLength, past the buttons' 99 limit.
            lengthInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            lengthInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String str = s.toString();
                        // An empty field leaves periodLength at its last value; savePeriodLength
                        // rejects the empty field on its own.
                        if (!str.equals("")) {
                            periodLength = Integer.parseInt(str);
                        }
                    } catch (NumberFormatException e) {
                        // Unparseable text resets to 4 and rewrites the field; that setText
                        // re-enters this watcher, which then parses 4 without error.
                        periodLength = 4;
                        updatePeriodLength(periodLength);
                        AnalyticsTracker.getInstance().logError(MensesPredictionActivity.this, "MensesPredictionActivity", 1, e, "");
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } else {
            oldLengthLayout.setVisibility(View.GONE);
            newLengthLayout.setVisibility(View.VISIBLE);
            // List mode shows the number plus a localized day unit in place of the editable field.
            lengthText.setText(periodLength + " " + LanguageUtils.getDayUnit(periodLength,this));
            newLengthLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entry i holds i + 1 days, so the list covers 1 to 99 and the current value
                    // is preselected at periodLength - 1; picking position 6 sets 7 days.
                    String[] list = new String[99];
                    for (int i = 0; i < list.length; i++) {
                        list[i] = LanguageUtils.formatDayCount(MensesPredictionActivity.this, i + 1);
                    }

                    ListPopup.ItemSelectListener selectListener = new ListPopup.ItemSelectListener() {
                        @Override
                        public void select(int position) {
                            periodLength = position + 1;
                            lengthText.setText(periodLength + " "
                                    + LanguageUtils.getDayUnit(periodLength,MensesPredictionActivity.this));
                        }
                    };
                    ListPopup.showListPopup(MensesPredictionActivity.this, newLengthLayout, list, periodLength - 1, selectListener);

                }
            });
        }
    }


    /**
     * Writes the value into both the numeric field and the list-mode label so either layout stays
     * current, and moves the cursor to the end of the text; every caller passes the periodLength
     * field itself.
     */
    private void updatePeriodLength(int periodLength) {
        lengthInput.setText(String.valueOf(this.periodLength));
        lengthInput.setSelection(String.valueOf(this.periodLength).length());
        unitText.setText(LanguageUtils.getDayUnit(this.periodLength,this));
        lengthText.setText(String.valueOf(periodLength) + " " + LanguageUtils.getDayUnit(periodLength,this));
    }

    private void savePeriodLength() {
        // List mode saves periodLength as is; numeric mode replaces it with the parsed text.
        int length = periodLength;
        if (isNumericInput) {
            if (lengthInput.getText().toString().equals("")) {
                ToastUtils.showToast(new WeakReference<>(this),
                        getString(R.string.number_invalid), "显示toast/长度设置页/流血日长度输入有误");

                return;
            }
            // If parsing fails, the working periodLength stays as the length.
            try {
                length = Integer.parseInt(lengthInput.getText().toString());
            } catch (NumberFormatException e) {
                AnalyticsTracker.getInstance().logError(this, "MensesPredictionActivity", 0, e, "");
                e.printStackTrace();
            }
            if (length <= 0) {
                ToastUtils.showToast(new WeakReference<>(this),
                        getString(R.string.number_invalid), "显示toast/长度设置页/流血日长度输入有误");

                return;
            }
        }
        // Checks run in order: longer than cycleLength opens the reset dialog, then 10 or more
        // asks for confirmation, otherwise it saves; with cycleLength 28, 30 is rejected, 12 warns
        // and 5 saves directly.
        if (length > cycleLength) {
            showInvalidCycleDialog();
        } else {
            if (length >= 10) {
                showErrorCodeDialog(length);
            } else {
                saveAndExit(length);
            }
        }
    }

    /**
     * Both OK and cancelling reset the value to 4 without saving, leaving the screen open for
     * another try.
     */
    private void showInvalidCycleDialog(){
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.cycle_length_wrong));
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    periodLength = 4;
                    updatePeriodLength(periodLength);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    periodLength = 4;
                    updatePeriodLength(periodLength);
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows help text for the average-length switch and changes no state.
     */
    private void showAverageHelpDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.set_average_cycle_help));
            builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(MensesPredictionActivity.this, "PeriodPredictionActivity", 4, e, "");
            e.printStackTrace();
        }
    }
    /**
     * Continue saves the given length and closes; Change resets to 4 and stays; both report the
     * code baseCode plus codeOffset taken from AppConfig.
     */
    private void showErrorCodeDialog(final int length) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            // The message string is picked by count through selectPluralEnPt and receives the
            // length underlined in HTML.
            String errorText = getString(LanguageUtils.selectPluralEnPt(this, length,
                    R.string.menses_long_tip_1, R.string.menses_long_tip, R.string.menses_long_tip_2),
                    "<u>" + length + "</u>");
            final AppConfig e = AppConfig.getInstance();
            String errorCodeText = "<br><br>" + getString(R.string.error_code) + " : <font color='red'>"
                    + (e.baseCode + e.codeOffset) + "</font>";
            final int errorCode = e.baseCode + e.codeOffset;

            // Newlines become br tags because Html.fromHtml treats plain newlines as whitespace.
            builder.setMessage(Html.fromHtml(errorText.replace("\n", "<br>") + errorCodeText));
            builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndExit(length);
                    AnalyticsTracker.getInstance().sendEvent(MensesPredictionActivity.this, "ErrorCode点击",
                            "" + errorCode, "continue", null);

                }
            });
            builder.setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    periodLength = 4;
                    updatePeriodLength(periodLength);
                    AnalyticsTracker.getInstance().sendEvent(MensesPredictionActivity.this, "ErrorCode点击",
                            "" + errorCode, "Change", null);

                }
            });
            builder.create();
            builder.show();
            // Reports the error code with the length over the cycle length, 28 being passed as the
            // fallback argument.
            AnalyticsTracker.getInstance().sendEvent(MensesPredictionActivity.this, "ErrorCode", (e.baseCode + e.codeOffset) + "",
                    length + "/" + AppSettings.getCycleLength(MensesPredictionActivity.this, 28), null);
            TrackLog.getInstance().logErrorCode(this, (e.baseCode + e.codeOffset) + " input period length " + length);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard from the length field, then writes only when periodLength differs from
     * originalPeriodLength; the activity finishes either way.
     */
    private void saveAndExit(int length) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(lengthInput.getWindowToken(), 0);
        if (originalPeriodLength != periodLength) {
            AppSettings.setDataChanged(this, true);
            // Stored one less than entered, the form every reader adds one back to.
            AppSettings.setPeriodLength(this, length - 1);

            // Matches the update made by the mode toggle, now using the confirmed length.
            if (AppSettings.periods.size() > 0 && AppSettings.periods.get(0).getMenses_length() < 0) {
                AppSettings.periods.get(0).setMenses_length(-length + 1);
                AppSettings.DateUtils.savePeriod(this, AppSettings.periods.get(0));
            }
            // 通知相关
            PeriodCacheManager.getInstance().refreshCache(this, true);
            // Logs periodLength together with whether prediction mode is 1.
            TrackLog.getInstance().setPeriodLength(this, periodLength, AppSettings.getPredictionMode(this) == 1);
            // Lengths of 10 or more, the same threshold as the confirmation dialog, send an extra
            // analytics event.
            if (periodLength >= 10) {
                AnalyticsTracker.getInstance().sendEvent(this, "经期过长分析",
                        "经期长度设置界面", periodLength + "", null);

            }
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Chooses the menu matching the theme 1 layout choice made in initData.
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            getMenuInflater().inflate(R.menu.classic_new_done, menu);
        } else {
            getMenuInflater().inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes without saving; only the done item runs the checks in savePeriodLength.
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_done:
                savePeriodLength();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back likewise discards unsaved edits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        pageName = "设置流血日长度页面";
    }
}
