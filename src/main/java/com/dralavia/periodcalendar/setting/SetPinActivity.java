/*
 * Collects a four-character PIN twice and then an email address, and stores them on the current
 * user record. Typing goes into a separate input field whose watcher copies each character into
 * four one-character boxes. The watcher on the fourth box drives the stage field: it saves the
 * first entry, compares the second, and on a match swaps the PIN boxes for the email field. The
 * email watcher enables the done button for addresses that match a pattern, and that button calls
 * savePin, which writes the user row and finishes with RESULT_OK on success.
 */
package com.dralavia.periodcalendar.setting;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PIN setting screen
 *
 */
public class SetPinActivity extends BaseSettingActivity {
    
    private EditText emailEdit;
    
    private TextView tipText;
    private RelativeLayout pinLayout;
    private EditText pinBox1;
    private EditText pinBox2;
    private EditText pinBox3;
    private EditText pinBox4;
    private EditText inputText;
    private Button cancelButton;
    private Button rightButton;
    private LinearLayout buttonLayout;

    // State
    private final int STAGE_FIRST = 0; // First input
    private final int STAGE_CONFIRM = 1; // Confirm input
    private final int STAGE_EMAIL = 2; // Email
    /**
     * stage moves from STAGE_FIRST to STAGE_CONFIRM to STAGE_EMAIL, and back to STAGE_FIRST on a
     * mismatch; pin1Watcher and pin4Watcher are the readers.
     */
    private int stage = STAGE_FIRST;
    private final int MIN_STAGE = 1;
    /**
     * Holds the first entry between stages and is the value savePin stores as the password.
     */
    private String pinValue = "";
    /**
     * Its saved email, if any, prefills the email field when the email stage begins.
     */
    private UserCompat userCompat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens 320 px wide or narrower set the inherited isSmallScreen flag; the same width
        // test later decides whether the email field takes focus.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm.widthPixels <= 320) {
            isSmallScreen = true;
        }
        bindViews();
        // Runs before any typing can reach the email stage, where pin4Watcher reads the email from
        // userCompat.
        loadUserCompat();
        setupViews();
    }

    @Override
    public void setPageName() {
        pageName = "设置pin页面";
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_pin;
    }

    public void bindViews() {
        tipText = (TextView) findViewById(R.id.pin_tip);
        pinLayout = (RelativeLayout) findViewById(R.id.pin_layout);
        emailEdit = (EditText) findViewById(R.id.email);
        pinBox1 = (EditText) findViewById(R.id.pin1);
        pinBox2 = (EditText) findViewById(R.id.pin2);
        pinBox3 = (EditText) findViewById(R.id.pin3);
        pinBox4 = (EditText) findViewById(R.id.pin4);
        inputText = (EditText) findViewById(R.id.input_text);
        buttonLayout = (LinearLayout) findViewById(R.id.btn_layout);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        rightButton = (Button) findViewById(R.id.btn_right);
    }

    public void loadUserCompat() {
        userCompat = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        // When no user exists for the stored id, a default user is created, with a second attempt
        // if the first returns false, and the lookup is repeated.
        if (userCompat == null) {
            if (!AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository)) {
                AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository);
            }
            userCompat = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        }
    }

    public void setupViews() {
        setTitle(getString(R.string.unlock_set_unlock_pin_title));
        // Each box holds at most one character; the boxes mirror what the inputText watcher
        // distributes to them.
        pinBox1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        pinBox2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        pinBox3.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        pinBox4.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        // The button row stays hidden until the email stage.
        buttonLayout.setVisibility(View.GONE);
        tipText.setText(getString(R.string.restr_pin_enter_pin));

        // Only boxes 1 and 4 get watchers here: box 1 updates the hint once typing begins, and box
        // 4 completes an entry.
        pinBox1.addTextChangedListener(pin1Watcher);
        pinBox4.addTextChangedListener(pin4Watcher);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text is spread over the boxes by its length; for example, "12" fills
                // boxes 1 and 2 and clears 3 and 4. Box 4 is always written last, so its watcher
                // sees boxes 1–3 already filled when it reads the entry. Text longer than four
                // characters leaves the boxes as they were.
                String pin = s.toString().trim();
                switch (pin.length()) {
                case 0:
                    pinBox1.setText("");
                    pinBox2.setText("");
                    pinBox3.setText("");
                    pinBox4.setText("");
                    break;
                case 1:
                    pinBox1.setText("" + pin.charAt(0));
                    pinBox2.setText("");
                    pinBox3.setText("");
                    pinBox4.setText("");
                    break;
                case 2:
                    pinBox1.setText("" + pin.charAt(0));
                    pinBox2.setText("" + pin.charAt(1));
                    pinBox3.setText("");
                    pinBox4.setText("");
                    break;
                case 3:
                    pinBox1.setText("" + pin.charAt(0));
                    pinBox2.setText("" + pin.charAt(1));
                    pinBox3.setText("" + pin.charAt(2));
                    pinBox4.setText("");
                    break;
                case 4:
                    pinBox1.setText("" + pin.charAt(0));
                    pinBox2.setText("" + pin.charAt(1));
                    pinBox3.setText("" + pin.charAt(2));
                    pinBox4.setText("" + pin.charAt(3));
                    break;
                default:
                    break;
                }
            }
        });

        // Done stays disabled until the email field holds a matching address.
        rightButton.setEnabled(false);
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Pattern validEmailAddressPattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
                Matcher matcher = validEmailAddressPattern.matcher(s.toString().trim());
                if (!matcher.matches()) {
                    rightButton.setEnabled(false);
                } else {
                    rightButton.setEnabled(true);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePin();
            }
        });
    }

    /**
     * Save password
     */
    private void savePin() {
        // Writes the first-entry PIN as the password, the trimmed email, and a temp1 JSON string
        // of {"pwdType":1} into the user row. The local password setting is set to empty and the
        // type to 1 before the row update, so both change even when the update fails.
        String strEmail = emailEdit.getText().toString().trim();
        ContentValues addValues = new ContentValues();
        addValues.put("password", pinValue);
        addValues.put("email", strEmail);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("pwdType", 1);
        addValues.put("temp1", jsonObject.toString());

        AppSettings.setPassword(this, "");
        AppSettings.setPasswordType(this, 1);

        boolean result = AppSettings.backupRepository.updateUser(this,
                addValues, AppSettings.getUserId(this));
        if (result) {
            ToastUtils.showToast(new WeakReference<Context>(this), getString(R.string.add_pin_success), "显示toast/设置pin页/添加密码成功");
            // On success the session flag isReminderSet is raised and the screen closes with
            // RESULT_OK; on failure only a toast appears and the screen stays open.
            SessionState.getInstance().isReminderSet = true;
            finishWithResult();
        } else {
            ToastUtils.showToast(new WeakReference<Context>(this), getString(R.string.add_pin_fail), "显示toast/设置pin页/添加密码失败");
        }
    }

    TextWatcher pin1Watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Once box 1 gets a character, the hint switches to the tip for the current stage;
            // clearing the box changes nothing.
            if (s.toString().trim().length() != 0) {
                if (stage == STAGE_FIRST) {
                    tipText.setText(getString(R.string.pin_length_tip_1));
                } else if (stage == STAGE_CONFIRM) {
                    tipText.setText(getString(R.string.lockpassword_confirm_your_pin_header));
                }
            }
        }
    };
    
    TextWatcher pin2Watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Moves focus to box 3 and enables it once box 2 is filled.
            if (s.toString().trim().length() != 0) {
                pinBox3.requestFocus();
                pinBox3.setEnabled(true);
            }
        }
    };
    
    TextWatcher pin3Watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Moves focus to box 4 and enables it once box 3 is filled, and disables done on every
            // change.
            if (s.toString().trim().length() != 0) {
                pinBox4.requestFocus();
                pinBox4.setEnabled(true);
            }
            rightButton.setEnabled(false);
        }
    };
    
    TextWatcher pin4Watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text is ignored. This matters because the steps below clear box 4, which calls
            // this watcher again.
            if (s.toString().trim().length() != 0) {
                if (stage == STAGE_FIRST) {
                    // First entry: the boxes are read into pinValue before inputText and the boxes
                    // are cleared, and only then does the stage advance.
                    inputText.requestFocus();
                    tipText.setText(getString(R.string.lockpassword_confirm_your_pin_header));
                    pinValue = getEnteredPin();
                    inputText.setText("");
                    pinBox1.setText("");
                    pinBox2.setText("");
                    pinBox3.setText("");
                    pinBox4.setText("");
                    stage = STAGE_CONFIRM;
                } else if (stage == STAGE_CONFIRM) {
                    // When the second entry equals pinValue, the PIN layout is replaced by the
                    // email field, prefilled with the user's saved email when there is one.
                    if (pinValue.equals(getEnteredPin())) {
                        stage = STAGE_EMAIL;
                        tipText.setText(getString(R.string.pin_length_tip_3));
                        buttonLayout.setVisibility(View.VISIBLE);
                        rightButton.setText(getString(R.string.done));
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        // On screens wider than 320 px the email field takes focus; at 320 px or
                        // less the soft keyboard is hidden instead.
                        if (dm.widthPixels > 320) {
                            emailEdit.requestFocus();
                        } else {
                            InputMethodManager imm = (InputMethodManager) SetPinActivity.this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
                        }
                        emailEdit.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.GONE);
                        if (userCompat.getEmail() != null && !userCompat.getEmail().equals("")) {
                            emailEdit.setText(userCompat.getEmail());
                            emailEdit.setSelection(userCompat.getEmail().length());
                            rightButton.setEnabled(true);
                        } else {
                            emailEdit.setText("");
                            rightButton.setEnabled(false);
                        }

                    } else {
                        // Mismatch: inputText and the boxes are cleared and entry restarts at the
                        // first stage; pinValue keeps the old entry until the next first entry
                        // overwrites it.
                        stage = STAGE_FIRST;
                        inputText.requestFocus();
                        inputText.setText("");
                        pinBox1.setText("");
                        pinBox2.setText("");
                        pinBox3.setText("");
                        pinBox4.setText("");
                        tipText.setText(getString(R.string.lockpassword_confirm_pins_dont_match));
                    }
                }
            }
        }
    };

    /**
     * Concatenates the trimmed contents of boxes 1 to 4 in order; an empty box adds nothing, so
     * the result can be shorter than four characters.
     */
    private String getEnteredPin() {
        return new StringBuffer().append(pinBox1.getText().toString().trim())
                .append(pinBox2.getText().toString().trim())
                .append(pinBox3.getText().toString().trim())
                .append(pinBox4.getText().toString().trim()).toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow closes the screen like back, without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishWithResult() {
        // RESULT_OK is set before finish so that the calling screen receives it.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 1, whatever its result code, also closes this screen with
        // RESULT_OK.
        if (requestCode == 1) {
            finishWithResult();
        }
    }

}
