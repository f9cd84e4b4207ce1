/*
 * Lets the user set a password together with an email address and a recovery question and answer.
 * It stores them on the current user record, then hands the password to a mail app addressed to
 * that email. onCreate builds the views, fills them from the stored user, and only then attaches
 * listeners, so the question spinner exists before loadSavedPassword selects an entry in it. On a
 * save click the inputs are checked in order (password, confirmation, email format, question,
 * answer), and the first failure shows a toast and stops. A successful update starts the mail
 * intent with request code 1; the screen closes with RESULT_OK when that intent returns, or when
 * no activity can take it.
 */
package com.dralavia.periodcalendar.setting;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetPwdActivity extends BaseSettingActivity {
    private EditText passwordInput;
    private EditText repasswordInput;
    private EditText emailInput;
    private LinearLayout questionLayout;
    private Spinner questionSpinner;
    private EditText customQuestionInput;
    private EditText answerInput;
    private Button saveButton;
    private final int mode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadSavedPassword();
        initListeners();
    }

    @Override
    protected int getLayoutId() {
        // Picks the right-to-left layout when AppSettings reports the current locale as RTL. Both
        // layouts must supply every view id read in initViews, since those lookups are used
        // without null checks.
        if (AppSettings.isRtl(locale)) {
            return R.layout.ldrtl_setting_password;
        }
        return R.layout.setting_password;
    }

    public void initViews() {
        passwordInput = findViewById(R.id.password);
        repasswordInput = findViewById(R.id.repassword);

        emailInput = findViewById(R.id.email);
        questionLayout = findViewById(R.id.question_layout);


        // The spinner is created in code and appended to question_layout rather than inflated. Its
        // entries come from R.array.questions: position 0 is treated by the save handler as no
        // question chosen, and the last position as a question the user writes.
        questionSpinner = new Spinner(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionSpinner.setLayoutParams(params);
        String[] items = this.getResources().getStringArray(R.array.questions);
        ArrayAdapter<String> questionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        questionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(questionAdapter);
        questionLayout.addView(questionSpinner);


        customQuestionInput = findViewById(R.id.my_question);
        answerInput = findViewById(R.id.answer);
        saveButton = findViewById(R.id.bt_save);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen without saving anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    public void initListeners() {
        setToolbarTitle(getString(R.string.password));

        // Shows the custom question field only while the last spinner entry is selected. The save
        // handler uses the same last-position rule to read that field instead of the spinner text.
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the last entry lets the user type an own question
                if (position == questionSpinner.getCount() - 1) {
                    customQuestionInput.setVisibility(View.VISIBLE);
                } else {
                    customQuestionInput.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = ("" + passwordInput.getText()).trim();
                String repassword = ("" + repasswordInput.getText()).trim();
                String email = emailInput.getText().toString().trim().replace("＠", "@");

                // Both password fields are trimmed, so leading or trailing spaces never become
                // part of the stored password, and a password of only spaces counts as empty.
                if (password.equals("")) {
                    ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                            getString(R.string.password_null),
                            "显示toast/设置密码页/密码为空");
                    return;
                }

                if (!repassword.equals(password)) {
                    ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                            getString(R.string.repassword_wrong),
                            "显示toast/设置密码页/密码错误");
                    return;
                }

                String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(email);

                if (!matcher.matches()) {
                    ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                            getString(R.string.wrong_email_tip),
                            "显示toast/设置密码页/email格式错误");
                    return;
                }

                // Position 0 is rejected as no choice, and the last position reads the typed
                // question. Any other position uses the spinner's own text, so a built-in question
                // is stored by its displayed wording, and loadSavedPassword later finds it again
                // by that same text.
                int index = questionSpinner.getSelectedItemPosition();
                String question = "";
                String answer = "";
                if (index == 0) {
                    ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                            getString(R.string.question_null),
                            "显示toast/设置密码页/问题为空");
                    return;
                } else if (index == questionSpinner.getCount() - 1) {
                    question = ("" + customQuestionInput.getText()).trim();
                    if (question.equals("")) {
                        ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                                getString(R.string.question_null),
                                "显示toast/设置密码页/问题为空");
                        return;
                    }
                    answer = ("" + answerInput.getText()).trim();
                    if (answer.equals("")) {
                        ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                                getString(R.string.answer_null),
                                "显示toast/设置密码页/答案为空");
                        return;
                    }
                } else {
                    question = ("" + questionSpinner.getSelectedItem());
                    if (question.equals("")) {
                        ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                                getString(R.string.question_null),
                                "显示toast/设置密码页/问题为空");
                        return;
                    }
                    answer = ("" + answerInput.getText()).trim();
                    if (answer.equals("")) {
                        ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                                getString(R.string.answer_null),
                                "显示toast/设置密码页/答案为空");
                        return;
                    }
                }

                // The row update stores the password, email, question and answer on the user, and
                // writes {"pwdType":0} into temp1. That marks the entry as the text-password kind
                // that loadSavedPassword checks with getPwdType() == 0.
                ContentValues cv = new ContentValues();
                cv.put("password", password);
                cv.put("email", email);
                cv.put("question", question);
                cv.put("answer", answer);
                JsonObject j = new JsonObject();
                j.addProperty("pwdType", 0);
                cv.put("temp1", j.toString());
                // The separate password value in AppSettings is reset and its type set to 0 before
                // the user row is updated.
                AppSettings.setPassword(SetPwdActivity.this, "");
                AppSettings.setPasswordType(SetPwdActivity.this, 0);
                boolean isSuccess = AppSettings.backupRepository.updateUser(SetPwdActivity.this, cv, AppSettings.getUserId(SetPwdActivity.this));
                if (isSuccess) {
                    ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                            getString(R.string.add_password_success),
                            "显示toast/设置密码页/添加密码成功");
                    // The mail intent starts only after a successful update; its return in
                    // onActivityResult is what closes this screen.
                    sendPasswordEmail(email, password);
                } else {
                    ToastUtils.showToast(new WeakReference<>(SetPwdActivity.this),
                            getString(R.string.add_password_fail),
                            "显示toast/设置密码页/添加密码失败");
                }


            }
        });
    }

    /**
     * Fills the form from the current user's stored record. If no user exists, it calls
     * createDefaultUser, calls it a second time only when the first call returns false, and reads
     * the user again; if that is still null the form stays empty.
     */
    public void loadSavedPassword() {
        UserCompat user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        if (user == null) {
            // try once more if creating the user fails
            if (!AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository)) {
                AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository);
            }
            user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        }
        if (user != null) {
            // The email is filled in independently of the password, so a stored email appears even
            // when no password is restored.
            if (user.getEmail() != null && !user.getEmail().equals("")) {
                emailInput.setText(user.getEmail());
            }

            // Password, question and answer are restored only for a non-empty password of type 0.
            // Any other type leaves those fields blank so a new password must be typed.
            if (user.getPassword() != null && !user.getPassword().equals("") && user.getPwdType() == 0) {
                passwordInput.setText(user.getPassword());
                repasswordInput.setText(user.getPassword());
                boolean flag = false;
                int total = questionSpinner.getCount();
                // The loop skips position 0 (no choice) and the last position (custom), so with 5
                // entries it compares positions 1 to 3 against the stored question text.
                for (int i = 1; i < total - 1; i++) {
                    if (("" + questionSpinner.getItemAtPosition(i)).equals(user.getQuestion())) {
                        questionSpinner.setSelection(i);
                        flag = true;
                        break;
                    }
                }
                // A stored question that matches no built-in entry is treated as custom: the last
                // entry is selected and the text field is made visible here directly. The
                // selection listener is only attached later, in initListeners.
                if (!flag) {
                    customQuestionInput.setVisibility(View.VISIBLE);
                    customQuestionInput.setText("" + user.getQuestion());
                    questionSpinner.setSelection(total - 1);
                }
                answerInput.setText("" + user.getAnswer());

            }
        }

    }

    /**
     * Builds a plain-text ACTION_SEND intent addressed to the saved email, with the password
     * inserted into the backup_password_tip string. When AppUtils.isGmailInstalled reports true,
     * the intent is pinned to that package. If starting it throws ActivityNotFoundException, the
     * same intent is rebuilt without the package and started again, so any app accepting
     * ACTION_SEND can handle it.
     */
    private void sendPasswordEmail(String email, String password) {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.backup_password_title));
            String tip = getString(R.string.backup_password_tip, password);
            emailIntent.putExtra(Intent.EXTRA_TEXT, tip);
            if (AppUtils.isGmailInstalled(this)) {
                //如果找到Gmail的Package name
                emailIntent.setPackage("com.google.android.gm");
            }
            startActivityForResult(emailIntent, 1);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            try {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.backup_password_title));
                String tip = getString(R.string.backup_password_tip, password);
                emailIntent.putExtra(Intent.EXTRA_TEXT, tip);

                startActivityForResult(emailIntent, 1);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                AnalyticsTracker.getInstance().logError(this, "SetPwdActivity", 0, e, "");
                finishWithResult();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key, discarding any unsaved input.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Every call here comes after updateUser returned true, so RESULT_OK tells the caller the
     * password was saved.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the only code this screen starts, for the mail intent. resultCode is
        // not checked, so cancelling the mail app still closes the screen with RESULT_OK.
        if (requestCode == 1) {
            finishWithResult();
        }
    }

    @Override
    public void setPageName() {
        pageName = "设置密码页面";

    }


}
