/*
 * A settings screen for ovulation prediction that switches it on or off, picks one of two
 * prediction modes and sets a luteal length in days. On create it loads the stored length into
 * savedLength and ovulationDays, then builds one of two input layouts by theme: a typed field with
 * up and down buttons, or a popup list of 1 to 99 days. Every control reads and writes
 * ovulationDays, the shared working value. Only the done menu item saves: validateAndSave may ask
 * for confirmation above 20 days, then saveOvulationLength writes and leaves via exitPage, while
 * back and home leave without saving.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.ListPopup;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;

public class OvulationPredictionActivity extends BaseSettingActivity {
    /**
     * True unless the theme is 1 (cleared in initData). It selects the typed layout over the popup
     * list, and makes validateAndSave reparse the text field instead of trusting ovulationDays.
     */
    boolean editable = true;

    
    /**
     * Working length in days, changed by typing, the buttons, the popup and the dialogs;
     * validateAndSave saves this value.
     */
    private int ovulationDays;
    /**
     * Value loaded in initData; saveOvulationLength compares against it to skip writing and cache
     * rebuilding when nothing changed.
     */
    private int savedLength;
    /**
     * The "from" intent extra, defaulting to 0; a value of 1 makes exitPage open MainActivity
     * before finishing.
     */
    private int entryFrom;
    private TextView detailText;
    private RelativeLayout ovulationLayout;
    private SwitchCompat ovulationCheckbox;
    private Button dataDown;
    private Button dataUp;
    private EditText dataInput;
    private TextView dataUnit;
    /**
     * Shown only in the editable layout, while dataLayoutNew is shown only in the popup layout.
     */
    private RelativeLayout dataLayoutOld;
    private LinearLayout dataLayoutNew;
    private TextView lengthText;
    private ImageView ovulationTip1;
    private ImageView ovulationTip2;

    @Override
    public void setPageName() {
        pageName = "黄体期预测设置页面";
    }

    @Override
    public boolean onKeyDown(int keyCodde, KeyEvent event) {
        if (keyCodde == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        } else {
            return super.onKeyDown(keyCodde, event);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        initData();
        setupViews();
        TrackLog.getInstance().logEnter(this,"OvulationSetting ");
    }


    @Override
    protected int getLayoutId() {
        if (AppSettings.isRtl(locale)) {
            return R.layout.ldrtl_setting_ovulation_length;
        } else {
            return R.layout.setting_ovulation_length;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (ThemeManager.getInstance().getTheme(OvulationPredictionActivity.this) == 1) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.classic_new_done, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                exitPage();
                return true;
            case R.id.menu_done:
                validateAndSave();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The length is written, and the cache rebuilt, only when days differs from the value
     * loaded at start. Mode 4 means prediction is switched off, which is why the logged flag is
     * mode != 4.
     */
    private void saveOvulationLength(int days) {
        // The soft keyboard is hidden first because the activity is about to finish.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(dataInput.getWindowToken(), 0);
        if (savedLength != days) {
            AppSettings.setOvulationLength(this, days);
            PeriodCacheManager.getInstance().refreshCache(this, true);
        }
        // Logging runs even when the length was unchanged and nothing was written.
        TrackLog.getInstance().setOvulationLength(this, days,
                AppSettings.getOvulationPredictMode(this) != 4, AppSettings.getOvulationPredictMode(this));
        exitPage();
    }

    /**
     * In the editable layout the field text is parsed again. Empty text, a parse failure (days
     * stays 0) or a value of 0 or less shows the invalid-number toast and returns without saving.
     * For example, "0" is rejected, "25" becomes ovulationDays 25, and "150" is accepted here but
     * reaches the dialog below. In the popup layout ovulationDays is used exactly as the list set
     * it.
     */
    private void validateAndSave() {
        if (editable) {
            if (dataInput.getText().toString().equals("")) {
                ToastUtils.showToast(new WeakReference<>(this), getString(R.string.number_invalid), "显示toast/长度设置页/黄体期长度/长度输入有误");
                return;
            } else {
                int days = 0;
                try {
                    days = Integer.parseInt(dataInput.getText().toString());
                } catch (NumberFormatException e) {
                    AnalyticsTracker.getInstance().logError(this, "OvulationPredictionActivity", 0, e, "");
                    e.printStackTrace();
                }
                if (days <= 0) {
                    ToastUtils.showToast(new WeakReference<>(this), getString(R.string.number_invalid), "显示toast/长度设置页/黄体期长度/长度输入有误");
                    return;
                } else {
                    ovulationDays = days;
                }
            }
        }
        // Lengths above 20 days need confirmation; above 99 only the default or re-entry is offered
        if (ovulationDays > 20) {
            // Values from 21 to 99 keep the continue choice; for example, 150 shows only the
            // default and re-enter choices.
            boolean showContinueDays = ovulationDays <= 99;
            showTooLongDialog(ovulationDays, showContinueDays);
        } else {
            saveOvulationLength(ovulationDays);
        }
    }

    /**
     * A three-button dialog: top saves the default of 14, mid saves the given days, and bottom
     * sets the working value back to 14 without saving, leaving the user on the page. If building
     * the dialog throws, the error is logged under index 1 and nothing is saved.
     */
    private void showTooLongDialog(final int days, boolean showContinueDays) {
        try {
            final android.support.v7.app.AlertDialog tooLongAlertDialog = new ThemedAlertDialog.Builder(this).create();
            tooLongAlertDialog.setTitle(getString(R.string.tip));
            LayoutInflater li = LayoutInflater.from(this);
            View view = li.inflate(R.layout.dialog_three_bt_layout, null);
            TextView textView = (TextView) view.findViewById(R.id.content);
            Button top = (Button) view.findViewById(R.id.top);
            Button mid = (Button) view.findViewById(R.id.mid);
            Button buttom = (Button) view.findViewById(R.id.buttom);
            tooLongAlertDialog.setView(view);
            textView.setText(getString(R.string.luteal_too_long_tip));
            // selectPluralEnPt chooses among three plural string resources by count; 14 is both
            // that count and the format argument.
            top.setText(getString(LanguageUtils.selectPluralEnPt(this, 14, R.string.use_default_days_1, R.string.use_default_days, R.string.use_default_days_2), 14));
            top.setOnClickListener(v -> {
                saveOvulationLength(14);
                tooLongAlertDialog.dismiss();
            });
            mid.setText(getString(LanguageUtils.selectPluralEnPt(this, days, R.string.continue_with_set_days_1, R.string.continue_with_set_days, R.string.continue_with_set_days_2), days));
            mid.setOnClickListener(v -> {
                saveOvulationLength(days);
                tooLongAlertDialog.dismiss();
            });
            if (showContinueDays) {
                mid.setVisibility(View.VISIBLE);
            } else {
                mid.setVisibility(View.GONE);
            }
            buttom.setText(getString(R.string.re_enter));
            buttom.setOnClickListener(v -> {
                // Setting the field text also fires the text watcher in the editable layout, which
                // reparses "14" to the same value.
                ovulationDays = 14;
                dataInput.setText(String.valueOf(ovulationDays));
                dataInput.setSelection(String.valueOf(ovulationDays).length());
                dataUnit.setText(LanguageUtils.getDayUnit(ovulationDays, this));
                tooLongAlertDialog.dismiss();
            });
            tooLongAlertDialog.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "OvulationPredictionActivity", 1, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Caches every view reference that setupViews and updateDaysDisplay rely on.
     */
    public void bindViews() {
        ovulationTip1 = (ImageView) findViewById(R.id.ovulation_tip1);
        dataInput = (EditText) findViewById(R.id.data);
        dataUnit = (TextView) findViewById(R.id.data_unit);
        dataUp = (Button) findViewById(R.id.data_up);
        dataDown = (Button) findViewById(R.id.data_down);
        ovulationCheckbox = (SwitchCompat) findViewById(R.id.checkbox_ovulation);
        ovulationLayout = (RelativeLayout) findViewById(R.id.ovulation_layout);
        detailText = (TextView) findViewById(R.id.detail);
        ovulationTip2 = (ImageView) findViewById(R.id.ovulation_tip2);
        dataLayoutOld = (RelativeLayout) findViewById(R.id.data_layout_old);
        dataLayoutNew = (LinearLayout) findViewById(R.id.data_layout_new);
        lengthText = (TextView) findViewById(R.id.length);
    }

    /**
     * savedLength and ovulationDays start equal, so saving an untouched value writes nothing and
     * skips the cache rebuild.
     */
    public void initData() {
        entryFrom = getIntent().getIntExtra("from", 0);
        savedLength = AppSettings.DateUtils.getOvulationOffset(this, AppSettings.backupRepository, null);
        ovulationDays = savedLength;
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            editable = false;
        }
    }

    /**
     * Mode 0 shows "1 month (n days)" and mode 1 shows "3 months (n days)". Any other mode,
     * including 4, which the switch stores when it is turned off, unchecks the switch and hides
     * the detail.
     */
    public void setupViews() {
        setToolbarTitle(getString(R.string.ovulation_and_fertile));
        switch (AppSettings.getOvulationPredictMode(this)) {
            case 0:
                ovulationCheckbox.setChecked(true);
                detailText.setVisibility(View.VISIBLE);
                detailText.setText("1 " + getString(R.string.month) + "(" +
                        LanguageUtils.formatDayCount(this, ovulationDays) + ")");
                break;
            case 1:
                ovulationCheckbox.setChecked(true);
                detailText.setText("3 " + getString(R.string.months) + "(" +
                        LanguageUtils.formatDayCount(this, ovulationDays) + ")");
                detailText.setVisibility(View.VISIBLE);
                break;
            default:
                ovulationCheckbox.setChecked(false);
                detailText.setVisibility(View.GONE);
        }

        ovulationTip1.setOnClickListener(v -> showOvulationHelp());

        ovulationTip2.setOnClickListener(v -> showAverageHelp());

        // When the switch is on, a tap turns prediction off: mode 4 is stored, the cache is
        // rebuilt, and the detail is hidden. When it is off, a tap opens a choice of the first two
        // cycle_dialog_values. The chosen index becomes the mode. isDialogShowing stops a second
        // dialog from opening on repeated taps, and it is cleared on selection or cancel.
        ovulationLayout.setOnClickListener(v -> {
            if (ovulationCheckbox.isChecked()) {
                ovulationCheckbox.setChecked(false);
                AppSettings.setOvulationPredictMode(OvulationPredictionActivity.this, 4);
                PeriodCacheManager.getInstance().refreshCache(
                        OvulationPredictionActivity.this, true);
                detailText.setVisibility(View.GONE);
            } else if (!isDialogShowing) {
                isDialogShowing = true;
                // The current mode is passed as the preselected index of the choice list.
                int type = AppSettings.getOvulationPredictMode(OvulationPredictionActivity.this);
                String[] d = OvulationPredictionActivity.this
                        .getResources().getStringArray(
                                R.array.cycle_dialog_values);
                // Only the first two entries are offered, so the chosen index, and with it the
                // stored mode, is 0 or 1.
                String[] data = new String[]{d[0], d[1]};
                try {
                    ThemedAlertDialog.Builder AlertDialog = new ThemedAlertDialog.Builder(
                            OvulationPredictionActivity.this);
                    AlertDialog
                            .setTitle(getString(R.string.cycle_dialog_title))
                            .setSingleChoiceItems(data, type,
                                    (dialog, which) -> {
                                        ovulationCheckbox.setChecked(true);
                                        AppSettings.setOvulationPredictMode(
                                                OvulationPredictionActivity.this,
                                                which);
                                        detailText.setVisibility(View.VISIBLE);
                                        PeriodCacheManager.getInstance()
                                                .refreshCache(
                                                        OvulationPredictionActivity.this,
                                                        true);
                                        // After the cache rebuild the length is reloaded from
                                        // storage, so the display shows the stored offset and any
                                        // unsaved typed value is replaced.
                                        ovulationDays = AppSettings.DateUtils.getOvulationOffset(
                                                OvulationPredictionActivity.this,
                                                AppSettings.backupRepository, null);

                                        updateDaysDisplay(ovulationDays);
                                        // Rebuilds the same detail text that setupViews shows for
                                        // modes 0 and 1.
                                        if (which == 0) {
                                            ovulationCheckbox.setChecked(true);
                                            detailText.setVisibility(View.VISIBLE);
                                            detailText.setText("1 " + getString(R.string.month) + "(" +
                                                    LanguageUtils.formatDayCount(OvulationPredictionActivity.this, ovulationDays) + ")");
                                        } else {
                                            ovulationCheckbox.setChecked(true);
                                            detailText.setText("3 " + getString(R.string.months) + "(" +
                                                    LanguageUtils.formatDayCount(OvulationPredictionActivity.this, ovulationDays) + ")");
                                            detailText.setVisibility(View.VISIBLE);
                                        }
                                        dialog.dismiss();
                                        isDialogShowing = false;
                                    });
                    AlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            isDialogShowing = false;
                        }
                    });
                    AlertDialog.show();
                } catch (Exception e) {
                    // Clearing the flag here keeps the switch row usable after a failed dialog;
                    // each logError call site in this class passes its own index.
                    isDialogShowing = false;
                    AnalyticsTracker.getInstance().logError(OvulationPredictionActivity.this, "OvulationPredictionActivity", 2, e, "");
                    e.printStackTrace();
                }
            }
        });


        if (editable) {
            dataLayoutOld.setVisibility(View.VISIBLE);
            dataLayoutNew.setVisibility(View.GONE);
            updateDaysDisplay(ovulationDays);
            // Typed input is capped at three characters, so a typed value can exceed the 99 the
            // buttons allow.
            dataInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(3)});
            dataInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Each non-empty edit updates ovulationDays. Clearing the field leaves the old
                    // value there, but validateAndSave reparses the field and still rejects the
                    // empty text. On a parse failure the value falls back to 14 and is
                    // redisplayed; that setText runs this watcher again with "14", which parses,
                    // so it does not loop.
                    try {
                        String data = s.toString();
                        if (!data.equals("")) {
                            ovulationDays = Integer.parseInt(data);
                        }
                    } catch (NumberFormatException e) {
                        ovulationDays = 14;
                        updateDaysDisplay(ovulationDays);
                        AnalyticsTracker.getInstance().logError(OvulationPredictionActivity.this, "OvulationPredictionActivity", 5, e, "");
                        e.printStackTrace();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            dataUp.setOnClickListener(v -> {
                // Capped at 99; for example, if 150 was typed, this button does nothing.
                if (ovulationDays < 99) {
                    ovulationDays = ovulationDays + 1;
                    updateDaysDisplay(ovulationDays);
                }
            });


            dataDown.setOnClickListener(v -> {
                // The floor is 1, so the button can never produce the 0 that validation rejects.
                if (ovulationDays > 1) {
                    ovulationDays = ovulationDays - 1;
                    updateDaysDisplay(ovulationDays);
                }
            });
        } else {
            dataLayoutOld.setVisibility(View.GONE);
            dataLayoutNew.setVisibility(View.VISIBLE);
            lengthText.setText(String.valueOf(ovulationDays) + " " + LanguageUtils.getDayUnit(ovulationDays, this));
            dataLayoutNew.setOnClickListener(v -> {
                // Labels cover 1 to 99 days, so list position equals days minus one; for example,
                // 14 preselects position 13, and choosing position 20 sets 21.
                String[] daysArray = new String[99];
                for (int i = 0; i < 99; i++) {
                    daysArray[i] = LanguageUtils.formatDayCount(OvulationPredictionActivity.this, i + 1);
                }
                ListPopup.showListPopup(this, dataLayoutNew, daysArray, ovulationDays - 1, new ListPopup.ItemSelectListener() {
                    @Override
                    public void select(int position) {
                        ovulationDays = position + 1;
                        lengthText.setText(String.valueOf(ovulationDays) + " " + LanguageUtils.getDayUnit(ovulationDays, OvulationPredictionActivity.this));
                    }
                });
            });
        }

    }

    /**
     * Updates both layouts at once: the editable field (with the cursor at its end) and its unit,
     * and the popup label. In the editable layout the setText also fires the text watcher, which
     * reparses the same number.
     */
    private void updateDaysDisplay(int days) {
        dataInput.setText(String.valueOf(days));
        dataInput.setSelection(String.valueOf(days).length());
        dataUnit.setText(LanguageUtils.getDayUnit(days, this));
        lengthText.setText(String.valueOf(days) + " " + LanguageUtils.getDayUnit(days, this));
    }


    /**
     * Shows a plain message dialog; a failure is logged under index 3 and otherwise ignored.
     */
    private void showOvulationHelp() {
        try {
            ThemedAlertDialog.Builder AlertDialog = new ThemedAlertDialog.Builder(this);
            AlertDialog.setMessage(getString(R.string.set_ovulation_length_tip));
            AlertDialog.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog.create();
            AlertDialog.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "OvulationPredictionActivity", 3, e, "");
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as showOvulationHelp with a different message and error index 4.
     */
    private void showAverageHelp() {
        try {
            ThemedAlertDialog.Builder AlertDialog = new ThemedAlertDialog.Builder(this);
            AlertDialog.setMessage(getString(R.string.set_average_ovulation_help));
            AlertDialog.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog.create();
            AlertDialog.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "OvulationPredictionActivity", 4, e, "");
            e.printStackTrace();
        }
    }

    /**
     * When entryFrom is 1, MainActivity is started before this screen finishes; otherwise
     * finishing simply returns to the previous screen.
     */
    private void exitPage() {
        if (entryFrom == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

}
