/*
 * Lets the user enter weight and height for one day's note, shows a live BMI, and returns the
 * saved values to the caller. onCreate binds the views, then loadData reads the stored units and
 * the Cell from the intent and fills the fields, then setupListeners wires up input handling. Each
 * text field shows a unit suffix while unfocused: touching it strips the suffix for editing, and
 * losing focus adds it back. getWeightKg and getHeightCm parse the text back into stored values
 * whether or not a suffix is present, and every edit recalculates BMI through WeightTextWatcher.
 * Leaving by Done, back or the home button runs confirmWeight, which validates the input, saves
 * the note and the last-used values, and finishes with RESULT_OK.
 */
package com.dralavia.periodcalendar.subnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.UnitConverter;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.ForumActivity;
import com.dralavia.periodcalendar.view.BMIView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * The screen's numbers live in the text fields themselves; every read goes through getWeightKg or
 * getHeightCm, and the unit fields mirror AppSettings.
 */
public class NoteWeightActivity extends BaseSettingActivity {

    private EditText weightView;
    private RelativeLayout weightUnitKgLayout;
    private TextView weightUnitKgText;
    private RelativeLayout weightUnitLbLayout;
    private TextView weightUnitLbText;

    private LinearLayout heightCmLayout;
    private LinearLayout heightInLayout;
    private EditText heightView;
    private EditText heightFtView;
    private EditText heightInView;
    private RelativeLayout heightUnitCmLayout;
    private TextView heightUnitCmText;
    private RelativeLayout heightUnitInLayout;
    private TextView heightUnitInText;

    private LinearLayout forumLayout;

    private RelativeLayout bmiTitleLayout;
    private TextView bmiSwitchText;
    private LinearLayout bmiLayout;
    private BMIView bmiView;

    private TextView clearButton;
    private TextView doneButton;

    /**
     * Whether the BMI chart is expanded; loaded from AppSettings in setupListeners and written
     * back on each toggle.
     */
    private boolean bmiShow;
    /**
     * The day being edited, taken from the launching intent; its note is read in fillFromNote and
     * updated in saveWeightNote.
     */
    private Cell cell;

    /**
     * Set only by confirmWeight from the parsed fields and then written out by saveWeightNote; not
     * kept in step with typing.
     */
    private double weightKg;
    private double heightCm;
    /**
     * Last computed BMI, or 0 when weight or height is not positive; setupListeners reads it once
     * to decide whether the chart starts visible.
     */
    private double bmiValue;
    /**
     * Height unit from AppSettings: 3 selects the feet/inches pair and anything else the single
     * field; refreshUnitViews highlights the cm button for 0 or 2 and the inch button for 1 or 3.
     */
    private int lenUnit;
    /**
     * Weight unit from AppSettings: 0 goes with the lb suffix and button, 1 with the kg ones.
     */
    private int weightUnit;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_weight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views must be bound before loadData fills them, and loadData must run
        // before setupListeners so bmiValue is already computed when setupListeners decides
        // whether to show the BMI chart.
        initViews();
        loadData();
        setupListeners();

    }

    /**
     * 绑定视图
     */
    public void initViews() {
        weightView = findViewById(R.id.weight);
        weightUnitKgLayout = findViewById(R.id.weight_unit_kg_layout);
        weightUnitKgText = findViewById(R.id.weight_unit_kg);
        weightUnitLbLayout = findViewById(R.id.weight_unit_lb_layout);
        weightUnitLbText = findViewById(R.id.weight_unit_lb);

        heightCmLayout = findViewById(R.id.height_cm_layout);
        heightView = findViewById(R.id.height);
        heightInLayout = findViewById(R.id.height_in_layout);
        heightFtView = findViewById(R.id.ft);
        heightInView = findViewById(R.id.in);
        heightUnitCmLayout = findViewById(R.id.height_unit_cm_layout);
        heightUnitCmText = findViewById(R.id.height_unit_cm);
        heightUnitInLayout = findViewById(R.id.height_unit_in_layout);
        heightUnitInText = findViewById(R.id.height_unit_in);

        forumLayout = findViewById(R.id.forum_layout);

        bmiTitleLayout = findViewById(R.id.bmi_title_layout);
        bmiSwitchText = findViewById(R.id.bmi_switch);
        bmiLayout = findViewById(R.id.bmi_view_layout);
        // The BMIView is created in code and added to the placeholder layout rather than inflated.
        bmiView = new BMIView(this);
        bmiLayout.addView(bmiView);

        clearButton = findViewById(R.id.clear);
        doneButton = findViewById(R.id.done);
    }

    /**
     * 加载数据
     */
    public void loadData() {
        //身高体重单位
        refreshUnitViews();
        // Units are loaded first because the formatting in fillFromNote depends on weightUnit and
        // lenUnit.
        Intent intent = getIntent();
        // The activity expects a Cell serialized under "cell"; fillFromNote and the save path both
        // use it and its note directly.
        cell = (Cell) intent.getSerializableExtra("cell");

        fillFromNote();
    }

    /**
     * 设置监听器
     */
    public void setupListeners() {
        setToolbarTitle(getString(R.string.notelist_weight));

        // The same watcher is attached to all four inputs, so every change, whether typed or made
        // by setText, recomputes BMI.
        weightView.addTextChangedListener(new WeightTextWatcher());
        weightView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching rewrites the field as a bare number so the user does not edit the
                // suffix; a value of 0 becomes an empty field so typing can start at once.
                // Returning false lets the EditText still handle the touch as usual.
                weightView.requestFocus();
                double weight = getWeightKg();
                if (weight == 0) {
                    weightView.setText("");
                } else {
                    // Converts the stored value into the display unit; getWeightKg applies
                    // kilogramsToPounds with the same weightUnit, so the text round-trips.
                    String weightStr = UnitConverter.formatDecimal(2, UnitConverter.poundsToKilograms(weight, weightUnit));
                    weightView.setText(weightStr);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(weightView, 0);

                return false;
            }
        });

        weightView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the value is re-formatted to two decimals with the unit suffix,
                // which getWeightKg strips again when parsing.
                if (!hasFocus) {
                    String weightStr = UnitConverter.formatDecimal(2, UnitConverter.poundsToKilograms(getWeightKg(), weightUnit)) + (weightUnit == 0 ? getString(R.string.lb)
                            : getString(R.string.kg));
                    weightView.setText(weightStr);
                }
            }
        });

        weightUnitKgLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The value is read before weightUnit changes, so it is parsed in the old unit and
                // shown again in the new one. The unit is saved to AppSettings before
                // refreshUnitViews, because that method reloads both units from there and would
                // otherwise undo the switch.
                if (weightUnit != 1) {
                    double weight = getWeightKg();
                    weightUnit = 1;
                    AppSettings.setWeightUnit(NoteWeightActivity.this, weightUnit);
                    weightView.setText(UnitConverter.formatDecimal(2, UnitConverter.poundsToKilograms(weight, weightUnit)) + getString(R.string.kg));
                    refreshUnitViews();
                    AnalyticsTracker.getInstance().sendEventByRegion(NoteWeightActivity.this, pageName, "选择体重单位", String.valueOf(1), null);
                }
            }
        });

        weightUnitLbLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the kg handler, switching to unit 0 and the lb suffix.
                if (weightUnit != 0) {
                    double weight = getWeightKg();
                    weightUnit = 0;
                    AppSettings.setWeightUnit(NoteWeightActivity.this, weightUnit);
                    weightView.setText(UnitConverter.formatDecimal(2, UnitConverter.poundsToKilograms(weight, weightUnit)) + getString(R.string.lb));
                    refreshUnitViews();
                    AnalyticsTracker.getInstance().sendEventByRegion(NoteWeightActivity.this, pageName, "选择体重单位", String.valueOf(0), null);
                }
            }
        });


        heightView.addTextChangedListener(new WeightTextWatcher());
        heightView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                heightView.requestFocus();
                double heightCm = getHeightCm();
                if (heightCm == 0) {
                    heightView.setText("");
                } else {
                    // Shown to one decimal in the current length unit, without the suffix.
                    heightView.setText(UnitConverter.formatDecimal(1, UnitConverter.metricToUnitLength(heightCm, lenUnit)));
                }
                // Moves the cursor to the end of the rewritten text.
                heightView.setSelection(heightView.getText().toString().length());
                return false;
            }
        });

        heightView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    heightView.setText(UnitConverter.formatDecimal(1, UnitConverter.metricToUnitLength(getHeightCm(), lenUnit)) + getString(R.string.cm));
                }
            }
        });

        heightFtView.addTextChangedListener(new WeightTextWatcher());
        heightFtView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                heightFtView.requestFocus();
                if (heightFtView.getText() != null) {
                    String ft_data = heightFtView.getText().toString()
                            .trim().replace(getString(R.string.ft), "");
                    // Only a whole number of feet is accepted here; text such as "5.5" fails
                    // Integer.parseInt, gets logged with code 1, and is left unchanged.
                    if (!ft_data.equals("") && !ft_data.equals(".")) {
                        try {
                            Integer ft = Integer.parseInt(ft_data);
                            if (ft == 0) {
                                heightFtView.setText("");
                            } else {
                                heightFtView.setText(String.valueOf(ft));
                            }
                        } catch (NumberFormatException e) {
                            AnalyticsTracker.getInstance().logError(NoteWeightActivity.this,"NoteWeightActivity", 1, e,"");
                            e.printStackTrace();
                        }
                    }
                    heightFtView.setSelection(heightFtView.getText().toString().length());
                }
                return false;
            }
        });

        heightFtView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Whole feet come from total inches by truncating division, so 65.5 inches
                    // gives 5.
                    int ft = (int) (UnitConverter.metricToUnitLength(getHeightCm(), lenUnit) / 12);
                    heightFtView.setText(String.valueOf(ft) + getString(R.string.ft));
                }
            }
        });

        heightInView.addTextChangedListener(new WeightTextWatcher());
        heightInView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                heightInView.requestFocus();
                if (heightInView.getText() != null) {
                    String in_data = heightInView.getText().toString()
                            .trim().replace(getString(R.string.inch_short), "");
                    if (!in_data.equals("") && !in_data.equals(".")) {
                        try {

                            // Inches accept decimals; String.valueOf on a Double always keeps a
                            // fraction, so an entry of 5 is redisplayed as "5.0".
                            Double in = Double.parseDouble(in_data);
                            if (in == 0) {
                                heightInView.setText("");
                            } else {
                                heightInView.setText(String.valueOf(in));
                            }
                        } catch (NumberFormatException e) {
                            AnalyticsTracker.getInstance().logError(NoteWeightActivity.this,"NoteWeightActivity", 3, e,"");
                            e.printStackTrace();
                        }
                    }
                    heightInView.setSelection(heightInView.getText().toString().length());
                }
                return false;
            }
        });

        heightInView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The remaining inches are rounded half-even to one decimal, as in showHeight,
                    // so 65.5 total inches gives 5.5.
                    double in = (UnitConverter.metricToUnitLength(getHeightCm(), lenUnit)) % 12;
                    in = new BigDecimal(in).setScale(1, BigDecimal.ROUND_HALF_EVEN).doubleValue();
                    heightInView.setText(String.valueOf(in) + getString(R.string.inch_short));
                }
            }
        });

        heightUnitCmLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (lenUnit != 0) {
                    // Height is read in the old unit before the fields are cleared, then redrawn
                    // by showHeight in the new unit; clearing all three fields also removes text
                    // left in the layout that is about to be hidden.
                    double heightCm = getHeightCm();
                    heightFtView.setText("");
                    heightInView.setText("");
                    heightView.setText("");

                    lenUnit = 0;
                    AppSettings.setLengthUnit(NoteWeightActivity.this, lenUnit);

                    refreshUnitViews();
                    showHeight(heightCm);
                    AnalyticsTracker.getInstance().sendEventByRegion(NoteWeightActivity.this, pageName, "选择身高单位", String.valueOf(0), null);
                }
            }
        });

        heightUnitInLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same sequence as the cm handler, switching to the feet/inches unit 3.
                if (lenUnit != 3) {
                    double heightCm = getHeightCm();
                    heightFtView.setText("");
                    heightInView.setText("");
                    heightView.setText("");

                    lenUnit = 3;
                    AppSettings.setLengthUnit(NoteWeightActivity.this, lenUnit);

                    refreshUnitViews();
                    showHeight(heightCm);
                    AnalyticsTracker.getInstance().sendEventByRegion(NoteWeightActivity.this, pageName, "选择身高单位", String.valueOf(3), null);
                }
            }
        });

        // locale is inherited from the base class; the forum entry appears only when the language
        // is English.
        String language = locale.getLanguage().toLowerCase();
        if(language.equals("en")) {
            forumLayout.setVisibility(View.VISIBLE);

            forumLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(NoteWeightActivity.this, ForumActivity.class);
                    intent.putExtra("Type", 4);
                    startActivity(intent);
                }
            });
        }else{
            forumLayout.setVisibility(View.GONE);
        }

        bmiShow = AppSettings.isShowBmi(this);
        // At start the chart is shown only if the saved setting is on and the BMI is either unset
        // (0) or between 15 and 40 inclusive. For example, a computed 12.3 keeps it hidden even
        // with the setting on. Toggling it later ignores this range.
        if (bmiShow && (bmiValue == 0 || (bmiValue >= 15 && bmiValue <= 40))) {
            showBmi();
        } else {
            hideBmi();
        }

        bmiTitleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bmiShow) {
                    bmiShow = false;
                    hideBmi();
                } else {
                    bmiShow = true;
                    showBmi();
                }
                // The toggle is saved, so the screen opens in the same state next time.
                AppSettings.setShowBmi(NoteWeightActivity.this, bmiShow);
            }
        });


        // Transparent background and unit text; fillFromNote sets the same values.
        bmiView.setViewBackGroundColor("#00000000");
        bmiView.setUnitTextColor("#00000000");

        bmiView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NoteWeightActivity.this, BMIBigViewActivity.class);
                // Passes the value the view currently holds, which updateBmi keeps current on
                // every edit.
                intent.putExtra("bmiValue", bmiView.getBMIValue());
                startActivity(intent);
                AnalyticsTracker.getInstance().sendEventByRegion(NoteWeightActivity.this, pageName, "点击BMI", "", null);
            }
        });

        clearButton.setText(getString(R.string.clear).toUpperCase());
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Focus is cleared first so the focus-loss listeners reformat the old text before
                // the zero values below are written, not after them.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(weightView.getWindowToken(), 0);
                heightFtView.clearFocus();
                heightInView.clearFocus();
                heightView.clearFocus();
                weightView.clearFocus();

                // Writes 0 in the current weight unit with its suffix, then resets height to 0 in
                // whichever layout lenUnit selects.
                String weightStr = UnitConverter.formatDecimal(2, UnitConverter.poundsToKilograms(0,weightUnit)) + (weightUnit == 0 ? getString(R.string.lb)
                        : getString(R.string.kg));
                weightView.setText(weightStr);

                showHeight(0);
            }
        });

        doneButton.setText(getString(R.string.done).toUpperCase());
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmWeight();
            }
        });
    }

    /**
     * Falls back to the last saved weight or height when the note's value is zero or negative and
     * a positive last value exists. For example, a note weight of 0 with a last weight of 60 shows
     * 60 in the current unit.
     */
    private void fillFromNote() {
        // The keyboard is hidden and focus cleared so no focus listener rewrites the fields after
        // they are filled.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(weightView.getWindowToken(), 0);
        heightFtView.clearFocus();
        heightInView.clearFocus();
        heightView.clearFocus();
        weightView.clearFocus();

        double weight = cell.getNote().getWeight();
        double weightPre = AppSettings.getLastWeight(this);
        if (weight <= 0 && weightPre > 0) {
            weight = weightPre;
        }
        weightView.setText(UnitConverter.formatDecimal(2, UnitConverter.poundsToKilograms(weight, weightUnit)) + (weightUnit == 0 ? getString(R.string.lb)
                : getString(R.string.kg)));

        double heightCm = cell.getNote().getHeight();
        double heightPre = AppSettings.getLastHeight(this);
        if (heightCm <= 0 && heightPre > 0) {
            heightCm = heightPre;
        }

        showHeight(heightCm);

        bmiView.setViewBackGroundColor("#00000000");
        bmiView.setUnitTextColor("#00000000");
        // The text watchers are not attached yet at this point, so BMI has to be computed here
        // explicitly.
        updateBmi();
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The toolbar up button goes through the same validation as Done and back; on invalid
        // input the screen stays open.
        if (itemId == android.R.id.home) {
            confirmWeight();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // 显示身高
    private void showHeight(double heightCm) {
        // The cm layout is the default; only lenUnit 3 switches to the feet/inches pair, so units
        // 0, 1 and 2 all use the single field.
        heightCmLayout.setVisibility(View.VISIBLE);
        heightInLayout.setVisibility(View.GONE);

        if (lenUnit == 3) {
            heightCmLayout.setVisibility(View.GONE);
            heightInLayout.setVisibility(View.VISIBLE);

            // Example: if metricToUnitLength returns 65.5, feet are (int)(65.5 / 12) = 5 and
            // inches are 65.5 % 12 = 5.5, rounded half-even to one decimal.
            double heightIn = UnitConverter.metricToUnitLength(heightCm, lenUnit);
            double ht = (heightIn % 12);
            double in = new BigDecimal(ht).setScale(1, BigDecimal.ROUND_HALF_EVEN).doubleValue();
            heightFtView.setText(String.valueOf((int) (heightIn / 12)) + getString(R.string.ft));
            heightInView.setText(String.valueOf(in) + getString(R.string.inch_short));
        } else {
            heightView.setText(UnitConverter.formatDecimal(1, UnitConverter.metricToUnitLength(heightCm, lenUnit)) + getString(R.string.cm));
        }
    }

    /**
     * Only onTextChanged does any work; it reruns updateBmi on every change to any of the four
     * fields.
     */
    class WeightTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            updateBmi();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Recomputes BMI from the current text, storing it in bmiValue and passing it to bmiView; a
     * weight or height of zero or less gives 0.
     */
    private void updateBmi() {
        double weight = getWeightKg();
        double height = getHeightCm();
        if (weight <= 0 || height <= 0) {
            bmiValue = 0;
            bmiView.setBMIValue(bmiValue);
            return;
        }
        // Dividing by 2.2046226218488, the number of pounds in a kilogram, means the value from
        // getWeightKg is used as pounds; height goes from centimetres to metres. For example,
        // 154.32 and 175 give 70 / (1.75 * 1.75), about 22.9.
        weight = weight / 2.2046226218488;
        height = height / 100;
        if (height != 0) {
            bmiValue = weight / (height * height);
            bmiView.setBMIValue(bmiValue);
        }
    }

    /**
     * A negative weight or height, or a weight above 2200, shows the invalid-number toast and
     * keeps the screen open. Anything else, including zero, is saved and returned. Text that fails
     * to parse reads as 0, so it passes this check.
     */
    private void confirmWeight() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(weightView.getWindowToken(), 0);
        // 检查输入是否有误
        weightKg = getWeightKg();
        heightCm = getHeightCm();
        if (weightKg < 0 || heightCm < 0) {
            showInvalidToast();
            return;
        }

        if (weightKg > 2200) {
            showInvalidToast();
        } else {
            // 这里是肯定会记录体重记录的
            saveWeightNote();
            returnResult();
        }
    }

    // 记录体重
    private void saveWeightNote() {
        // 保存偏好设置
        AppSettings.setLastWeight(this, (float) weightKg);
        // The last-used values saved here feed fillFromNote's fallback the next time a note has no
        // weight or height; AppSettings keeps them as floats, while the note gets the full double.
        cell.getNote().setWeight(weightKg);
        // 保存偏好设置
        AppSettings.setLastHeight(this, (float) heightCm);
        // The note is updated before saveNote stores it and before returnResult reads weight and
        // height back from it.
        cell.getNote().setHeight(heightCm);
        // 保存记录
        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, cell.getNote());
    }

    /**
     * Both showBmi and hideBmi also send an analytics event, including the one call made at
     * startup.
     */
    private void showBmi() {
        bmiView.setVisibility(View.VISIBLE);
        bmiSwitchText.setText(getString(R.string.hide));
        AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "显示BMI", "", null);
    }

    private void hideBmi() {
        bmiView.setVisibility(View.GONE);
        bmiSwitchText.setText(getString(R.string.show));
        AnalyticsTracker.getInstance().sendEventByRegion(this, pageName,"隐藏BMI", "", null);
    }


    /**
     * Sends back the note's date, weight, height and id with RESULT_OK and closes the screen; the
     * values come from the note that saveWeightNote just updated.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("date", cell.getNote().getDate());
        intent.putExtra("weight", cell.getNote().getWeight());
        intent.putExtra("height", cell.getNote().getHeight());
        intent.putExtra("_id", cell.getNote().getId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Strips both the kg and lb suffixes, so it parses the text whether or not a suffix is shown.
     * Empty text or a lone "." reads as 0, and other unparsable text is logged with code 8 and
     * also gives 0. The parsed number is in the display unit, and kilogramsToPounds with
     * weightUnit turns it back into the stored value.
     */
    private double getWeightKg() {
        double weight = 0;
        try {
            String weight_data = weightView.getText().toString().trim()
                    .replace(getString(R.string.kg), "");
            weight_data = weight_data.replace(getString(R.string.lb), "");
            weight = Double.parseDouble(weight_data.equals("")
                    || weight_data.equals(".") ? "0" : weight_data);
            weight = UnitConverter.kilogramsToPounds(weight, weightUnit);
        } catch (NumberFormatException e) {
            AnalyticsTracker.getInstance().logError(NoteWeightActivity.this,"NoteWeightActivity", 8, e,"");
            e.printStackTrace();
        }
        return weight;
    }

    /**
     * For lenUnit 3 the total in inches is ft * 12 + in, so "5ft" and "5.5in" give 65.5; other
     * units parse the single field. Either way, unitToMetricLength with lenUnit produces the
     * result. A parse failure is logged with code 9 and leaves height at 0, which is then
     * converted.
     */
    private double getHeightCm() {
        double height = 0;
        try {
            if (lenUnit == 3) {
                String ft_data = heightFtView.getText().toString().trim()
                        .replace(getString(R.string.ft), "");
                int ft = Integer.parseInt(ft_data.equals("")
                        || ft_data.equals(".") ? "0" : ft_data);
                String in_data = heightInView.getText().toString().trim()
                        .replace(getString(R.string.inch_short), "");
                double in = Double.parseDouble(in_data.equals("")
                        || in_data.equals(".") ? "0" : in_data);

                height = ft * 12 + in;
            } else {
                String height_data = heightView.getText().toString().trim()
                        .replace(getString(R.string.cm), "");
                height = Double.parseDouble(height_data.equals("")
                        || height_data.equals(".") ? "0" : height_data);
            }
        } catch (NumberFormatException e) {
            AnalyticsTracker.getInstance().logError(this,"NoteWeightActivity", 9, e,"");
            e.printStackTrace();
        }
        return UnitConverter.unitToMetricLength(height, lenUnit);
    }

    /**
     * Reloads both units from AppSettings and shows the selected button in white on bg_unit_on and
     * the other in grey; a unit value outside the listed cases changes no highlight. Clearing
     * focus first triggers the focus-loss listeners, so each field shows its suffixed form.
     */
    private void refreshUnitViews() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(weightView.getWindowToken(), 0);
        heightFtView.clearFocus();
        heightInView.clearFocus();
        heightView.clearFocus();
        weightView.clearFocus();

        lenUnit = AppSettings.getHeightUnit(this);
        weightUnit = AppSettings.getWeightUnit(this);
        switch (weightUnit) {
            case 0:
                weightUnitLbText.setTextColor(Color.parseColor("#FFFFFF"));
                weightUnitLbText.setBackgroundResource(R.drawable.bg_unit_on);
                weightUnitKgText.setTextColor(Color.parseColor("#979797"));
                weightUnitKgText.setBackgroundResource(R.drawable.bg_unit);
                break;
            case 1:
                weightUnitKgText.setTextColor(Color.parseColor("#FFFFFF"));
                weightUnitKgText.setBackgroundResource(R.drawable.bg_unit_on);
                weightUnitLbText.setTextColor(Color.parseColor("#979797"));
                weightUnitLbText.setBackgroundResource(R.drawable.bg_unit);
                break;
        }
        switch (lenUnit) {
            case 0:
            case 2:
                heightUnitCmText.setTextColor(Color.parseColor("#FFFFFF"));
                heightUnitCmText.setBackgroundResource(R.drawable.bg_unit_on);
                heightUnitInText.setTextColor(Color.parseColor("#979797"));
                heightUnitInText.setBackgroundResource(R.drawable.bg_unit);
                break;
            case 1:
            case 3:
                heightUnitInText.setTextColor(Color.parseColor("#FFFFFF"));
                heightUnitInText.setBackgroundResource(R.drawable.bg_unit_on);
                heightUnitCmText.setTextColor(Color.parseColor("#979797"));
                heightUnitCmText.setBackgroundResource(R.drawable.bg_unit);
                break;
        }
    }


    /**
     * Shown by confirmWeight for negative values or a weight over 2200.
     */
    private void showInvalidToast() {
        ToastUtils.showToast(new WeakReference<>(this), getString(R.string.number_invalid),"显示toast/体重输入页/数字输入有误");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through confirmWeight instead of the default finish, so valid input is saved
        // on exit and invalid input keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmWeight();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        // Label used in every analytics event this screen sends.
        pageName = "体重输入界面";
    }
}
