/*
 * Edits two colors, one for the status bar and one for the action bar, using four preset pairs,
 * three RGB sliders and live previews. updatePreview is where a pair is applied. It moves the
 * sliders and text boxes to the channels of the bar being edited, paints the preview strips, the
 * window status bar and the action bar, and stores the pair in statusColor and actionColor. Slider
 * and radio listeners rebuild colors from those stored fields, and editingStatus decides which of
 * the two they change. Done copies the pair into AppSettings' static fields; back and home leave
 * without copying, and both paths restart MainActivity.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.pro.R;

public class ColorActivity extends BaseSettingActivity {
    private TextView themeView1;
    private TextView themeView2;
    private TextView themeView3;
    private TextView themeView4;
    private EditText textRed;
    private EditText textGreen;
    private EditText textBlue;
    private SeekBar seekRed;
    private SeekBar seekGreen;
    private SeekBar seekBlue;
    private LinearLayout statusBarLayout;
    private LinearLayout actionBarLayout;
    private RadioButton statusRadio;
    private RadioButton actionRadio;
    /**
     * Preset pairs; each theme view applies its status and action pair through updatePreview.
     */
    private int theme1StatusColor = -3518626;
    private int theme1ActionColor = -1611406;
    private int theme2StatusColor = -3518626;
    private int theme2ActionColor = -171146;
    private int theme3StatusColor = -4312269;
    private int theme3ActionColor = -3261126;
    private int theme4StatusColor = -4771041;
    private int theme4ActionColor = -2604235;
    /**
     * Last pair applied by updatePreview; slider changes are built from these, and saveAndExit
     * copies them out.
     */
    private int statusColor;
    private int actionColor;
    /**
     * True while the sliders edit the status bar color, false for the action bar. It starts false,
     * so the action bar is edited until the status radio is checked.
     */
    private boolean editingStatus;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_color;
    }

    @Override
    public void setPageName() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before setListeners, which registers on them and ends by painting
        // the saved colors.
        bindViews();
        initData();
        setListeners();
    }

    public void initData() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the menu_done item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitToMain();
            return true;
        } else if (id == R.id.menu_done) {
            saveAndExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitToMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every exit starts MainActivity and finishes this screen; unless saveAndExit ran first, the
     * previewed pair is not copied to AppSettings.
     */
    private void exitToMain() {
        Intent intent = new Intent(ColorActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void bindViews() {
        themeView1 = findViewById(R.id.theme_1);
        themeView2 = findViewById(R.id.theme_2);
        themeView3 = findViewById(R.id.theme_3);
        themeView4 = findViewById(R.id.theme_4);
        statusBarLayout = findViewById(R.id.status_bar);
        actionBarLayout = findViewById(R.id.action_bar);
        statusRadio = findViewById(R.id.select_status);
        actionRadio = findViewById(R.id.select_action);
        seekRed = findViewById(R.id.seek_r_value);
        seekGreen = findViewById(R.id.seek_g_value);
        seekBlue = findViewById(R.id.seek_b_value);
        textRed = findViewById(R.id.text_r_value);
        textGreen = findViewById(R.id.text_g_value);
        textBlue = findViewById(R.id.text_b_value);
    }


    public void setListeners() {
        themeView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreview(theme1StatusColor, theme1ActionColor);
            }
        });

        themeView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreview(theme2StatusColor, theme2ActionColor);
            }
        });

        themeView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreview(theme3StatusColor, theme3ActionColor);
            }
        });

        themeView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePreview(theme4StatusColor, theme4ActionColor);
            }
        });

        seekRed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the red channel is replaced, and alpha is forced to 255. Editing a status
                // color with green 32 and blue 48 and moving red to 200 gives an opaque (200, 32,
                // 48), while the action color passes through unchanged.
                if (editingStatus) {
                    updatePreview(Color.argb(255, progress, Color.green(statusColor), Color.blue(statusColor)), actionColor);
                } else {
                    updatePreview(statusColor, Color.argb(255, progress, Color.green(actionColor), Color.blue(actionColor)));
                }
            }
        });

        seekGreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same as the red slider, but this replaces the green channel of the color being
                // edited.
                if (editingStatus) {
                    updatePreview(Color.argb(255, Color.red(statusColor), progress, Color.blue(statusColor)), actionColor);
                } else {
                    updatePreview(statusColor, Color.argb(255, Color.red(actionColor), progress, Color.blue(actionColor)));
                }
            }
        });

        seekBlue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same again, for the blue channel.
                if (editingStatus) {
                    updatePreview(Color.argb(255, Color.red(statusColor), Color.green(statusColor), progress), actionColor);
                } else {
                    updatePreview(statusColor, Color.argb(255, Color.red(actionColor), Color.green(actionColor), progress));
                }
            }
        });

        statusRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The partner radio is set to the opposite state. Its listener fires only if its
                // state actually changes, and it sets the same editingStatus, so the pair settles.
                // Redrawing the current pair moves the sliders to the newly selected bar's
                // channels.
                if (isChecked) {
                    editingStatus = true;
                    actionRadio.setChecked(false);
                } else {
                    editingStatus = false;
                    actionRadio.setChecked(true);
                }
                updatePreview(statusColor, actionColor);
            }
        });

        actionRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the status radio listener with the two roles swapped.
                if (isChecked) {
                    editingStatus = false;
                    statusRadio.setChecked(false);
                } else {
                    editingStatus = true;
                    statusRadio.setChecked(true);
                }
                updatePreview(statusColor, actionColor);
            }
        });

        // Starts the preview from the colors currently held in AppSettings.
        updatePreview(AppSettings.statusBarColor, AppSettings.actionBarColor);
    }

    public void updatePreview(int statusColor, int actionColor) {
        if (editingStatus) {
            // SeekBar.setProgress notifies the listener when the value changes, so these calls
            // re-enter updatePreview through the slider listeners.
            seekRed.setProgress(Color.red(statusColor));
            seekGreen.setProgress(Color.green(statusColor));
            seekBlue.setProgress(Color.blue(statusColor));
        } else {
            seekRed.setProgress(Color.red(actionColor));
            seekGreen.setProgress(Color.green(actionColor));
            seekBlue.setProgress(Color.blue(actionColor));
        }
        statusBarLayout.setBackgroundColor(statusColor);
        actionBarLayout.setBackgroundColor(actionColor);
        // The real window status bar and action bar show the preview too, not only the two strips.
        setStatusBarColor(statusColor);
        ColorDrawable background = new ColorDrawable();
        background.setColor(actionColor);
        getSupportActionBar().setBackgroundDrawable(background);
        // Stored after drawing so the slider listeners and saveAndExit see this pair.
        this.statusColor = statusColor;
        this.actionColor = actionColor;
        if (editingStatus) {
            // The text boxes echo the same channels as the sliders, as decimal 0 to 255.
            textRed.setText(Color.red(statusColor) + "");
            textGreen.setText(Color.green(statusColor) + "");
            textBlue.setText(Color.blue(statusColor) + "");
        } else {
            textRed.setText(Color.red(actionColor) + "");
            textGreen.setText(Color.green(actionColor) + "");
            textBlue.setText(Color.blue(actionColor) + "");
        }
    }

    public void saveAndExit() {
        // The pair goes into AppSettings' static fields, then the screen returns to MainActivity.
        AppSettings.actionBarColor = actionColor;
        AppSettings.statusBarColor = statusColor;
        exitToMain();
    }
}
