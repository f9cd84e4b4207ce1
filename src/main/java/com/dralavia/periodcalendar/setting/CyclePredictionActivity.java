/*
 * Lets the user set the default cycle length that drives period prediction, plus two toggles for
 * average-cycle and irregular-period handling. onCreate runs bindViews, then initData, then
 * setupListeners. initData seeds cycleLength and originalLength and picks the input mode from the
 * theme. setupListeners wires either the edit box with up and down buttons, or a 1–250 list popup,
 * and both write into the shared cycleLength field. The Done menu item validates that value,
 * routes out-of-range lengths through a warning dialog, and ends in saveCycleLength, which
 * persists only when the value differs from originalLength and then closes the screen.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.ListPopup;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;

public class CyclePredictionActivity extends BaseSettingActivity {

    /**
     * Working value that the text box, the up/down buttons, the list popup and the dialogs all
     * edit. The Done handler reads it and saveCycleLength persists it.
     */
    private int cycleLength;

    /**
     * Baseline that saveCycleLength compares against, so an unchanged value is not saved again.
     * Both toggle handlers reset it along with cycleLength.
     */
    private int originalLength;

    private EditText dataInput;

    private Button dataUp;
    private Button dataDown;
    private TextView unitText;
    /**
     * The "from" intent extra. When it is 1, leaving the screen also starts MainActivity.
     */
    private int fromMain;
    private SwitchCompat cycleCheckbox;
    private SwitchCompat periodCheckbox;
    private RelativeLayout cycleLayout;
    private RelativeLayout periodLayout;
    private ImageView periodTip;
    private ImageView cycleTip;
    private LinearLayout cycleOptionTipLayout;
    private RelativeLayout dataLayoutOld;
    private LinearLayout dataLayoutNew;
    private TextView lengthText;
    /**
     * True gives the edit box with up/down buttons; initData turns it off for theme 1, which
     * switches to the list popup.
     */
    boolean useEditText = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: setupListeners reads the views found by bindViews and the cycleLength
        // and useEditText values set by initData.
        bindViews();
        initData();
        setupListeners();
        TrackLog.getInstance().logEnter(this, "CycleSetting     ");
    }

    @Override
    protected int getLayoutId() {
        // 根据 RTL/LTR 选择布局
        if (AppSettings.isRtl(locale)) {
            return R.layout.ldrtl_setting_cycle_length;
        } else {
            return R.layout.setting_cycle_length;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme 1 inflates a different menu resource. Both branches are expected to carry the
        // menu_done item handled below.
        switch (ThemeManager.getInstance().getTheme(this)) {
            case 1:
                getMenuInflater().inflate(R.menu.classic_new_done, menu);
                break;
            default:
                getMenuInflater().inflate(R.menu.done, menu);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                // Stays 0 when parsing fails, so the check below rejects unparsable input the same
                // way as zero or negative input.
                int newLength = 0;
                if (useEditText) {
                    if (dataInput.getText().toString().equals("")) {
                        ToastUtils.showToast(new WeakReference<>(this), getString(R.string.number_invalid), "显示toast/周期输入页/长度输入有误");
                        return true;
                    }
                    try {
                        newLength = Integer.parseInt(dataInput.getText().toString());
                    } catch (NumberFormatException e) {
                        AnalyticsTracker.getInstance().logError(this, "PeriodPredictionActivity", 0, e, "");
                        e.printStackTrace();
                    }
                    // Zero or negative input, such as "-5", shows the invalid-number toast and
                    // keeps the screen open.
                    if (newLength <= 0) {
                        ToastUtils.showToast(new WeakReference<>(this), getString(R.string.number_invalid), "显示toast/周期输入页/长度输入有误");
                        return true;
                    } else {
                        cycleLength = newLength;
                    }
                }
                // In list-popup mode this check runs on the value the popup set, with no parsing.
                // Values above 250 are only reachable by typing into the three-digit edit box, for
                // example 300.
                if (cycleLength > 250) {
                    showTooLongDialog();
                } else if (cycleLength <= 20 || cycleLength >= 37) {
                    showTooShortDialog(cycleLength);
                } else {
                    saveCycleLength();
                }
                return true;
            case android.R.id.home:
                hideKeyboardAndFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveCycleLength() {
        // The settings, the first period and the tracking log are written only when the value
        // changed. The screen closes either way.
        if (originalLength != cycleLength) {
            AppSettings.setDataChanged(this, true);
            AppSettings.setCycleLength(this, cycleLength);
            AppSettings.saveAll(this);

            // Index 0 is treated as the current period. Its stored length is recalculated from the
            // new settings unless it is a pregnancy entry.
            if (AppSettings.periods.size() > 0 && !AppSettings.periods.get(0).isPregnancy()) {
                int calLength = AppSettings.DateUtils.calcPeriodLength(this, AppSettings.periods.get(0));
                AppSettings.periods.get(0).setPeriod_length(calLength);
                AppSettings.DateUtils.savePeriod(this, AppSettings.periods.get(0));
            }

            boolean isCycleUse = false;
            // Cycle type 0 is what the cycle toggle writes when it is switched on, so this flags
            // that the average-cycle option is active.
            if (AppSettings.getCycleType(this) == 0) {
                isCycleUse = true;
            }
            TrackLog.getInstance().setCycleLength(this, cycleLength, isCycleUse, AppSettings.isPeriodEnabled(this));
            // Very short cycles of 10 days or fewer also send a separate analytics event.
            if (cycleLength <= 10) {
                AnalyticsTracker.getInstance().sendEvent(this, "周期过短分析", "周期长度设置界面", cycleLength + "", null);
            }
        }
        // Reached on both the changed and the unchanged path, so Done always leaves the screen
        // after a successful save.
        hideKeyboardAndFinish();
    }

    private void hideKeyboardAndFinish() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dataInput.getWindowToken(), 0);
        // When opened with from=1, MainActivity is started before this activity finishes.
        if (fromMain == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        CyclePredictionActivity.this.finish();
    }

    public void bindViews() {
        dataInput = findViewById(R.id.data);
        dataUp = findViewById(R.id.data_up);
        dataDown = findViewById(R.id.data_down);
        unitText = findViewById(R.id.data_unit);
        cycleCheckbox = findViewById(R.id.checkbox_cycle);
        periodCheckbox = findViewById(R.id.checkbox_period);
        cycleLayout = findViewById(R.id.cycle_layout);
        periodLayout = findViewById(R.id.period_layout);
        periodTip = findViewById(R.id.period_tip);
        cycleTip = findViewById(R.id.cycle_tip);
        cycleOptionTipLayout = findViewById(R.id.cycle_option_tip_layout);
        dataLayoutOld = findViewById(R.id.data_layout_old);
        dataLayoutNew = findViewById(R.id.data_layout_new);
        lengthText = findViewById(R.id.length);
    }

    public void setupListeners() {
        setToolbarTitle(getString(R.string.set_default_cycle));
        // Cycle type 4 means the toggle is off. The click handler below writes 4 or 0.
        if (AppSettings.getCycleType(this) != 4) {
            cycleCheckbox.setChecked(true);
        } else {
            cycleCheckbox.setChecked(false);
        }

        if (AppSettings.isPeriodEnabled(this)) {
            periodCheckbox.setChecked(true);
        } else {
            periodCheckbox.setChecked(false);
        }

        periodTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showIrregularHelpDialog();
            }
        });
        cycleTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAverageHelpDialog();
            }
        });
        // Flips the period option and stores it at once as 1 or 0, with no Done needed.
        periodLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (periodCheckbox.isChecked()) {
                    periodCheckbox.setChecked(false);
                    AppSettings.setPeriodEnabled(CyclePredictionActivity.this, 0);
                } else {
                    periodCheckbox.setChecked(true);
                    AppSettings.setPeriodEnabled(CyclePredictionActivity.this, 1);
                }

                // Recomputes the first period's length under the new setting and shows it in the
                // input. Resetting originalLength too means a later Done without edits saves
                // nothing more.
                if (AppSettings.periods.size() > 0 && !AppSettings.periods.get(0).isPregnancy()) {
                    cycleLength = AppSettings.DateUtils.calcPeriodLength(CyclePredictionActivity.this, AppSettings.periods.get(0));
                    originalLength = cycleLength;
                    updateInputText(cycleLength);
                    AppSettings.periods.get(0).setPeriod_length(cycleLength);
                    AppSettings.DateUtils.savePeriod(CyclePredictionActivity.this, AppSettings.periods.get(0));
                }
            }
        });
        // Same pattern as the period toggle, but it switches the cycle type between 0 and 4.
        cycleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cycleCheckbox.isChecked()) {
                    cycleCheckbox.setChecked(false);
                    AppSettings.setCycleType(CyclePredictionActivity.this, 4);
                } else {
                    cycleCheckbox.setChecked(true);
                    AppSettings.setCycleType(CyclePredictionActivity.this, 0);
                }

                if (AppSettings.periods.size() > 0 && !AppSettings.periods.get(0).isPregnancy()) {
                    cycleLength = AppSettings.DateUtils.calcPeriodLength(CyclePredictionActivity.this, AppSettings.periods.get(0));
                    originalLength = cycleLength;
                    updateInputText(cycleLength);
                    AppSettings.periods.get(0).setPeriod_length(cycleLength);
                    AppSettings.DateUtils.savePeriod(CyclePredictionActivity.this, AppSettings.periods.get(0));
                }
            }
        });

        // Once the current cycle day has reached the first period's menses start, the tip is shown
        // and both toggles are hidden.
        if (AppSettings.periods != null && AppSettings.periods.size() > 0) {
            if (AppSettings.getCurrentCycleDay(this) >= AppSettings.periods.get(0).getMenses_start()) {
                cycleOptionTipLayout.setVisibility(View.VISIBLE);
                cycleLayout.setVisibility(View.GONE);
                periodLayout.setVisibility(View.GONE);
            }
        }

        if (useEditText) {
            dataLayoutOld.setVisibility(View.VISIBLE);
            dataLayoutNew.setVisibility(View.GONE);
            updateInputText(cycleLength);
            // Limits the box to three characters, so typed values range up to 999. The 250 cap
            // only applies to the buttons and the popup.
            dataInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            dataInput.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    int newLength;
                    try {
                        String text = s.toString();

                        // An empty box leaves cycleLength at its last value. Done checks for
                        // emptiness separately.
                        if (!text.equals("")) {
                            newLength = Integer.parseInt(text);
                            cycleLength = newLength;
                        }
                    } catch (NumberFormatException e) {
                        // Text that fails to parse resets to 28. updateInputText sets "28", which
                        // fires this listener again, parses cleanly and ends the cycle.
                        cycleLength = 28;
                        updateInputText(cycleLength);
                        AnalyticsTracker.getInstance().logError(CyclePredictionActivity.this, "PeriodPredictionActivity", 0, e, "");
                        e.printStackTrace();
                    }
                }

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }
            });

            dataUp.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The up button stops at 250, matching the top of the list popup.
                    if (cycleLength < 250) {
                        cycleLength++;
                        updateInputText(cycleLength);
                    }
                }
            });
            dataDown.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The down button stops at 1, so the buttons never produce a value that Done
                    // rejects as invalid.
                    if (cycleLength > 1) {
                        cycleLength--;
                        updateInputText(cycleLength);
                    }
                }
            });
        } else {
            dataLayoutOld.setVisibility(View.GONE);
            dataLayoutNew.setVisibility(View.VISIBLE);
            lengthText.setText(cycleLength + " " + LanguageUtils.getDayUnit(cycleLength,CyclePredictionActivity.this));
            dataLayoutNew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entry i shows i+1 days, so the preselected index is cycleLength-1. For
                    // example, 28 preselects index 27, and picking position 27 sets 28.
                    String[] lengths = new String[250];
                    for (int i = 0; i < 250; i++) {
                        lengths[i] = LanguageUtils.formatDayCount(CyclePredictionActivity.this, i + 1);
                    }
                    ListPopup.showListPopup(CyclePredictionActivity.this, dataLayoutNew, lengths, cycleLength - 1, new ListPopup.ItemSelectListener() {
                        @Override
                        public void select(int pos) {
                            cycleLength = pos + 1;
                            lengthText.setText(cycleLength + " " + LanguageUtils.getDayUnit(cycleLength,CyclePredictionActivity.this));
                        }
                    });
                }
            });
        }
    }

    private void updateInputText(int length) {
        dataInput.setText(String.valueOf(length));
        // Places the caret after the digits, so typing appends to the value.
        dataInput.setSelection(String.valueOf(length).length());
        unitText.setText(LanguageUtils.getDayUnit(length,CyclePredictionActivity.this));
        // Both the edit-box unit label and the popup-mode label are refreshed, so either input
        // mode shows the current value.
        lengthText.setText(length + " " + LanguageUtils.getDayUnit(length,CyclePredictionActivity.this));
    }

    public void initData() {
        fromMain = getIntent().getIntExtra("from", 0);
        // The starting value is computed from a new, empty PeriodCompat rather than a stored
        // period.
        originalLength = AppSettings.DateUtils.calcPeriodLength(this, new PeriodCompat());
        cycleLength = originalLength;
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            useEditText = false;
        }
    }

    private void showTooLongDialog() {
        try {
            ThemedAlertDialog.Builder builder1 = new ThemedAlertDialog.Builder(this);
            final AlertDialog alert1 = builder1.create();
            alert1.setTitle(getString(R.string.tip));
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_three_bt_layout, null);

            TextView content = view.findViewById(R.id.content);
            Button top = view.findViewById(R.id.top);
            Button mid = view.findViewById(R.id.mid);
            Button buttom = view.findViewById(R.id.buttom);
            alert1.setView(view);
            content.setText(getString(R.string.cycle_too_long_tip));
            // The label shows 28, with the plural form chosen by LanguageUtils for that count.
            top.setText(getString(LanguageUtils.selectPluralEnPt(this, 28, R.string.use_default_days_1, R.string.use_default_days, R.string.use_default_days_2), 28));
            top.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepts 28 and saves straight away. saveCycleLength also finishes the
                    // activity.
                    cycleLength = 28;
                    updateInputText(cycleLength);
                    saveCycleLength();
                    alert1.dismiss();
                }
            });
            mid.setVisibility(View.GONE);
            buttom.setText(getString(R.string.re_enter));
            buttom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Puts 28 in the input without saving, so the user can edit and press Done
                    // again.
                    cycleLength = 28;
                    updateInputText(cycleLength);
                    alert1.dismiss();
                }
            });
            alert1.show();
        } catch (Exception e) {
            // Each dialog logs under its own code (1 to 4, 0 for parse errors), so failures can be
            // told apart.
            AnalyticsTracker.getInstance().logError(this, "PeriodPredictionActivity", 1, e, "");
            e.printStackTrace();
        }
    }

    /**
     * The parameter hides the field of the same name. Code inside the listeners that must change
     * the field uses CyclePredictionActivity.this.
     */
    private void showTooShortDialog(final int cycleLength) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

            // The entered length is underlined, and the message's newlines become <br> because the
            // text is rendered as HTML.
            String desc = getString(LanguageUtils.selectPluralEnPt(this, cycleLength, R.string.cycle_short_tip_1, R.string.cycle_short_tip, R.string.cycle_short_tip_2), "<u>" + cycleLength + "</u>");
            AppConfig appConfig = AppConfig.getInstance();
            String errorCode = "<br><br>" + getString(R.string.error_code) + " : <font color='red'>" + (appConfig.baseErrorCode + appConfig.errorCodeOffset) + "</font>";
            builder.setMessage(Html.fromHtml(desc.replace("\n", "<br>") + errorCode));
            // The same sum shown in red in the message is reused as the analytics label for both
            // buttons.
            final int errorCodeInt = appConfig.baseErrorCode + appConfig.errorCodeOffset;
            builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Continue saves the out-of-range value as entered.
                    saveCycleLength();
                    AnalyticsTracker.getInstance().sendEvent(CyclePredictionActivity.this, "ErrorCode点击", errorCodeInt + "", "continue", null);
                }
            });

            builder.setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Change drops back to 28 without saving and leaves the screen open.
                    CyclePredictionActivity.this.cycleLength = 28;
                    updateInputText(CyclePredictionActivity.this.cycleLength);
                    AnalyticsTracker.getInstance().sendEvent(CyclePredictionActivity.this, "ErrorCode点击", errorCodeInt + "", "Change", null);
                }
            });

            builder.create();
            builder.show();
            // Analytics and the tracking log record every time the warning is shown, whichever
            // button is pressed later.
            AnalyticsTracker.getInstance().sendEvent(this, "ErrorCode", errorCodeInt + "", cycleLength + "/" + AppSettings.getDateFormat(this), null);
            TrackLog.getInstance().logErrorCode(this, errorCodeInt + " input cycle length " + cycleLength);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "PeriodPredictionActivity", 2, e, "");
            e.printStackTrace();
        }
    }

    private void showIrregularHelpDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            // Two help strings are shown in one dialog, separated by a blank line.
            builder.setMessage(getString(R.string.set_average_ignore_notice) + "\n\n" + getString(R.string.set_irregular_periods_help));
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "PeriodPredictionActivity", 3, e, "");
            e.printStackTrace();
        }
    }

    private void showAverageHelpDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.set_average_cycle_help));
            builder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "PeriodPredictionActivity", 4, e, "");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back uses the same exit path as Up, so a screen opened with from=1 also returns to
            // MainActivity.
            hideKeyboardAndFinish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        pageName = "经期预测设置页面";
    }
}
