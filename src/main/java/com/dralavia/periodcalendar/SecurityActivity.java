/*
 * Gates entry to the app behind a stored password and offers several ways to recover a forgotten
 * one. Typing is checked against the current user's stored password, either on every edit or on a
 * button or keyboard confirm; a match either opens MainActivity or, when started with the "setPwd"
 * extra, returns RESULT_OK to the caller. Recovery runs through managed dialogs: a
 * security-question check that wipes the password on a correct answer, an online request that
 * sends the password encrypted to the server for emailing, and a support path that exports a
 * backup as a log file and attaches it to an email. Background threads for the network and export
 * work report back through the main-thread handler, using message codes 2 and 4 and the shared
 * progressDialog.
 */
package com.dralavia.periodcalendar;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crypto.AesCipher;
import com.dralavia.periodcalendar.crypto.Md5Util;
import com.dralavia.periodcalendar.dialog.DatabaseChecker;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.setting.AccountActivity;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AnrPrefs;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class SecurityActivity extends BaseActivity {
    /**
     * Counts confirm attempts from the done button and the keyboard action, including correct
     * ones; text-change matches do not count. It is never reset, so from the third attempt on,
     * every wrong entry opens the security-question dialog.
     */
    private int wrongAttempts;
    private EditText passwordInput;
    private CycleCalculator dataSource;
    private DatabaseUtils userStore;
    private Intent mainIntent;
    /**
     * Set once a retrieval email request has started and never cleared; afterwards the recovery
     * dialogs also offer a contact-support button.
     */
    private boolean sendingEmail = false;
    /**
     * Shared by the log export and the retrieval-email flows; whichever started last owns it, and
     * the handler or sendLogEmail dismisses it.
     */
    private ProgressDialog progressDialog;
    private TextView questionView;
    private TextView forgetPasswordView;
    private TextView addAccountView;
    private Button doneButton;
    /**
     * Cached user row for the current user id. Code that may run before initData, or after a
     * failed load, re-queries it when it is null.
     */
    private UserCompat user;
    /**
     * True when super.onCreate or setContentView threw. The view, data and listener setup is then
     * skipped, so every view field stays null.
     */
    private boolean layoutFailed = false;
    /**
     * Taken from the "setPwd" intent extra. When true, a successful unlock sets RESULT_OK and a
     * pending-sync flag instead of starting MainActivity, and mainIntent is never built.
     */
    private boolean setPasswordMode = false;
    /**
     * Created on the UI thread, so messages posted from worker threads are handled there. Code 2
     * carries a log file path in obj; code 3 opens the keyboard; code 4 reports the email result
     * in arg1 (1 failure, 0 success).
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    sendLogEmail(msg.obj.toString());
                    break;
                case 3:
                    if (passwordInput != null) {
                        passwordInput.requestFocus();
                    }
                    // Flags value 2 for both arguments is InputMethodManager.SHOW_FORCED and
                    // HIDE_NOT_ALWAYS, so the keyboard is shown even though no touch asked for it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(2, 2);
                    break;
                case 4:
                    try {
                        // A result arriving after the progress dialog is gone, for example after
                        // the activity was recreated, is dropped without showing a result dialog.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            if (msg.arg1 == 1) {
                                // 发送邮件失败
                                AnalyticsTracker.getInstance().sendEventByRegion(SecurityActivity.this, pageName, "找回密码邮件结果统计", "失败", null);
                                // Dialog 5 offers to send again or contact support; dialog 4
                                // confirms success and names the target email.
                                showDialog(5);
                            } else {
                                // 发送邮件成功
                                AnalyticsTracker.getInstance().sendEventByRegion(SecurityActivity.this, pageName, "找回密码邮件结果统计", "成功", null);
                                showDialog(4);
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(SecurityActivity.this, "SecurityActivity", 4 ,e, "");
                        e.printStackTrace();
                    }
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle paramBundle) {
        // An IllegalStateException from the base class does not abort creation; it is logged, an
        // error dialog is shown, and the rest of onCreate skips everything that needs the layout.
        try {
            super.onCreate(paramBundle);
        } catch(IllegalStateException e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logError(this, "SecurityActivity", 0, e, "");
            layoutFailed = true;
            DatabaseChecker checker = new DatabaseChecker(this);
            checker.showError("密码界面layout加载");
        }
        // The ANR step markers 35 and 40 bracket this method, so a stored value of 35 means
        // creation stalled before it finished.
        AnrPrefs.setAnrStep(this, 35);
        if(!layoutFailed) {
            try {
                setContentView(R.layout.security);
            } catch(Exception e) {
                AnalyticsTracker.getInstance().logError(this, "SecurityActivity", 1, e, "");
                layoutFailed = true;
                e.printStackTrace();
                DatabaseChecker checker = new DatabaseChecker(this);
                checker.showError("密码界面layout加载");
            }
        }
        if(!layoutFailed) {
            // Order matters: the listeners use the views from initViews and the user and
            // mainIntent from initData, and the auto-fill below needs user to be loaded.
            initViews();
            initData();
            initListeners();

            // Setting the text fires the TextWatcher installed in initListeners, so a correct
            // saved password unlocks at once without any tap.
            if(AppSettings.isPasswordAutoFill(this)) {
                // 自动填入已保存的密码
                passwordInput.setText(user.getPassword());
            }
        }
        AnrPrefs.setAnrStep(this, 40);
    }

    public void initViews() {
        passwordInput = (EditText) findViewById(R.id.password);
        questionView = (TextView) findViewById(R.id.security_question);
        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        addAccountView = (TextView) findViewById(R.id.add_account);
        // The add-account link stays hidden until a wrong security answer is given outside
        // set-password mode.
        addAccountView.setVisibility(View.GONE);
        doneButton = (Button) findViewById(R.id.bt_done);
    }

    public void initData() {
        // Entering this screen clears the shared backup-running flag.
        SessionState.getInstance().isBackupRunning = false;
        dataSource = AppSettings.DateUtils;
        userStore = AppSettings.backupRepository;
        // This has to be read before buildMainIntent is considered, because set-password mode
        // never needs the main intent.
        setPasswordMode = getIntent().getBooleanExtra("setPwd", false);
        // 第一步,查询数据
        user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));//数据库查询用户信息

        // 第二步,如果不是设置密码模式
        if(!setPasswordMode) {
            buildMainIntent();
        }
    }

    public void initListeners() {
        // For Spanish the two link texts get no trailing question mark; every other language gets
        // one. Each is wrapped in <u> and parsed with Html.fromHtml to draw an underline.
        if(locale.getLanguage().toLowerCase().equals("es")) {

            // 第一步,设置带下划线的文字
            StringBuilder builder = new StringBuilder("<u>");
            builder.append(getString(R.string.forget_password) + "</u>");
            questionView.setText(Html.fromHtml(builder.toString()));

            builder = new StringBuilder("<u>");
            builder.append(getString(R.string.forget_password_email_title) + "</u>");
            forgetPasswordView.setText(Html.fromHtml(builder.toString()));

        } else {
            // 第一步,设置带下划线和问号的文字
            StringBuilder builder = new StringBuilder("<u>");
            builder.append(getString(R.string.forget_password) + "?</u>");
            questionView.setText(Html.fromHtml(builder.toString()));

            builder = new StringBuilder("<u>");
            builder.append(getString(R.string.forget_password_email_title) + "?</u>");
            forgetPasswordView.setText(Html.fromHtml(builder.toString()));
        }

        StringBuilder builder = new StringBuilder("<u>");
        builder.append(getString(R.string.add_account_tip) + "</u>");
        addAccountView.setText(Html.fromHtml(builder.toString()));


        try {
            // Loads a font straight from a system path. On devices without that file the exception
            // is swallowed and the default typeface stays.
            Typeface typeFace = Typeface.createFromFile("/system/fonts/Roboto-Light.ttf");
            questionView.setTypeface(typeFace);
            forgetPasswordView.setTypeface(typeFace);
            passwordInput.setTypeface(typeFace);
            doneButton.setTypeface(typeFace);
            addAccountView.setTypeface(typeFace);
        } catch(Exception e) {
            e.printStackTrace();
        }


        // 第二步,给密码确认按钮添加监听器
        doneButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The attempt is counted before the comparison, so wrong entries one and two only
                // toast, and the third (count 3) also opens dialog 0.
                wrongAttempts++;
                String passwordStr = "" + passwordInput.getText();
                if(user == null) {
                    user = AppSettings.backupRepository.getUser(SecurityActivity.this, AppSettings.getUserId(SecurityActivity.this));//数据库查询用户信息
                }
                // The check is an exact, case-sensitive string match with no trimming of the typed
                // text.
                if (!user.getPassword().equals(passwordStr)) {
                    ToastUtils.showToast(new WeakReference<>(SecurityActivity.this), getString(R.string.password_wrong), "显示toast/密码输入页/密码错误");
                    if (wrongAttempts >= 3) {
                        try {
                            // showDialog can throw BadTokenException if the window is no longer
                            // valid; it is logged here instead of crashing.
                            showDialog(0);
                        } catch(WindowManager.BadTokenException e) {
                            AnalyticsTracker.getInstance().logError(SecurityActivity.this, "SecurityActivity", 3, e, "");
                            e.printStackTrace();
                        }
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if(!setPasswordMode) {
                        startActivity(mainIntent);
                    } else {
                        // In set-password mode the caller receives RESULT_OK and the shared
                        // hasPendingSync flag is raised before this screen closes.
                        SessionState.getInstance().hasPendingSync = true;
                        setResult(RESULT_OK);
                    }
                    SecurityActivity.this.finish();
                }
                // Runs on both outcomes, so a wrong entry leaves an empty field for the next try.
                passwordInput.setText("");
            }

        });

        // 第三步,给忘记密码问号添加监听器
        questionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Opens the question dialog straight away, with no attempt threshold.
                showDialog(0);
            }

        });

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                showFindPasswordDialog();
                AnalyticsTracker.getInstance().sendEvent(SecurityActivity.this, pageName, "点击忘记密码", "", null);
            }
        });

        addAccountView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // 第一步,跳转到添加账户界面
                Intent intent = new Intent(SecurityActivity.this, AccountActivity.class);
                intent.putExtra("from", 1);
                startActivity(intent);
                // The lock screen is closed once the add-account screen is started; "from" = 1
                // tells that screen where it was opened from.
                finish();
                AnalyticsTracker.getInstance().sendEvent(SecurityActivity.this, pageName, "点击添加账户", "", null);
            }
        });

        // 第四步,如果输入正确密码直接点击软件盘上的确定,会使用下面的代码
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Repeats the done-button logic for the keyboard action. actionId is not checked, so any
        // editor action counts as an attempt. Unlike the button path, showDialog here is not
        // guarded against BadTokenException.
        passwordInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                wrongAttempts++;
                String passwordStr = "" + passwordInput.getText();
                if(user == null) {
                    user = AppSettings.backupRepository.getUser(SecurityActivity.this, AppSettings.getUserId(SecurityActivity.this));//数据库查询用户信息
                }
                if (!user.getPassword().equals(passwordStr)) {
                    ToastUtils.showToast(new WeakReference<>(SecurityActivity.this), getString(R.string.password_wrong), "显示toast/密码输入页/密码错误");
                    if (wrongAttempts >= 3) {
                        showDialog(0);
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if(!setPasswordMode) {
                        startActivity(mainIntent);
                    } else {
                        SessionState.getInstance().hasPendingSync = true;
                        setResult(RESULT_OK);
                    }
                    SecurityActivity.this.finish();
                }
                // 最后一步
                passwordInput.setText("");
                // Returning false lets the default editor-action handling run as well.
                return false;
            }

        });

        // 第五步,给输入密码添加监听，如果密码输入正确就不再让其使用按钮确定结束程序
        passwordInput.addTextChangedListener(new TextWatcher() {

            // Compares the whole text after each edit, so the screen unlocks as soon as the typed
            // text equals the stored password. Non-matching edits do nothing and do not count as
            // attempts.
            public void afterTextChanged(Editable arg0) {
                String passwordStr = "" + passwordInput.getText();
                if(user == null) {
                    user = AppSettings.backupRepository.getUser(SecurityActivity.this, AppSettings.getUserId(SecurityActivity.this));//数据库查询用户信息
                }
                if (user.getPassword().equals(passwordStr)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    if(!setPasswordMode) {
                        startActivity(mainIntent);
                    } else {
                        SessionState.getInstance().hasPendingSync = true;
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // 第六步, 开启软键盘
        handler.sendEmptyMessageDelayed(3, 500);
    }

    /**
     * 创建一个mainIntent，并添加进入程序的额外数据来源通知栏消息
     */
    private void buildMainIntent() {
        // EXTRA_CHECK_DATA is always set to true on the intent that opens the main screen after
        // unlock.
        mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra(MainActivity.EXTRA_CHECK_DATA, true);

        Intent intent = getIntent();
        boolean notification = intent.getBooleanExtra("notification", false);
        // Notification extras are copied only when "notification" is true. Type 64 also forwards a
        // date that defaults to the current time, type 20000000 forwards a pill model that
        // defaults to 0, and any other type forwards only the type.
        if(notification) {
            mainIntent.putExtra("notification", notification);
            int notificationType = intent.getIntExtra("notification_type", 0);
            mainIntent.putExtra("notification_type", notificationType);
            switch(notificationType) {
                case 64:
                    long notificationDate = intent.getLongExtra("notification_date", System.currentTimeMillis());
                    mainIntent.putExtra("notification_date", notificationDate);
                    break;
                case 20000000:
                    int notificationPillModel = intent.getIntExtra("notification_pill_model", 0);
                    mainIntent.putExtra("notification_pill_model", notificationPillModel);
                    break;
            }
        }
    }


    @Override
    public void onResume() {
        // 调用父类的方法
        super.onResume();
        // 第一步,获得焦点
        if (passwordInput != null) {
            // Focus is requested on every resume, but the keyboard itself is opened only by the
            // delayed message 3 sent during setup.
            passwordInput.requestFocus();
        }

    }

    // 复写返回键处理事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View view = getCurrentFocus();
            if(view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // The note-edited flag is reset only in normal lock mode; in set-password mode back
            // just closes, and no RESULT_OK is set.
            if(!setPasswordMode) {
                SessionState.getInstance().isNoteEdited = false;
            }
            finish();
            // Returning true consumes the back key, so the default back handling does not also
            // run.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Built through the managed showDialog mechanism: the activity creates each id once and
        // reuses it, so text filled in from user here stays as it was at first creation.
        ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(this);
        final EditText answerInput;
        switch (id) {
            // 第一步, 取回密码
            case 0:
                // This dialog can open before user was loaded, and it reads the question and the
                // answer, so the row is fetched again if missing.
                if(user == null) {
                    user = AppSettings.backupRepository.getUser(SecurityActivity.this, AppSettings.getUserId(SecurityActivity.this));//数据库查询用户信息
                }
                dialogBuilder.setTitle(getString(R.string.forget_password));
                // 第一步,加载LayoutInflater对象
                LayoutInflater inflater = LayoutInflater.from(this);

                // 第二步,根据Id加载视图布局
                View dialogView = inflater.inflate(R.layout.security_question_dialog, null);

                // 第三步,加载问题和答案输入框
                final EditText questionInput = (EditText) dialogView.findViewById(R.id.question);
                answerInput = (EditText) dialogView.findViewById(R.id.answer);


                // 第五步,设置问题和答案输入框属性并让答案框获得焦点
                questionInput.setText(user.getQuestion());
                // The stored question is shown in a disabled field so it is visible but cannot be
                // edited.
                questionInput.setEnabled(false);
                answerInput.requestFocus();
                answerInput.setHint(getString(R.string.answer_hint));

                // 第六步,为对话框设置视图布局
                dialogBuilder.setView(dialogView);

                // 第七步,设置对话框确定按钮及自定义监听器
                dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed answer is trimmed, then compared exactly and case-sensitively
                        // with the stored answer.
                        String ansrStr = ("" + answerInput.getText()).trim();
                        InputMethodManager imm = (InputMethodManager) getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
                        if(imm != null && answerInput != null) {
                            imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
                        }
                        if (!user.getAnswer().equals(ansrStr)) {
                            // A wrong answer moves the user to the three-button recovery dialog
                            // and, outside set-password mode, reveals the add-account link.
                            showFindPasswordDialog();
                            if(!setPasswordMode) {
                                addAccountView.setVisibility(View.VISIBLE);
                            }
                            ToastUtils.showToast(new WeakReference<>(SecurityActivity.this), getString(R.string.answer_wrong), "显示toast/密码输入页/答案错误");
                        } else {
                            // A correct answer wipes the password, question and answer before
                            // unlocking, so the next launch needs no password.
                            clearPassword();
                            if(!setPasswordMode) {
                                startActivity(mainIntent);
                            } else {
                                SessionState.getInstance().hasPendingSync = true;
                                setResult(RESULT_OK);
                            }
                            SecurityActivity.this.finish();
                        }
                        answerInput.setText("");
                    }

                });

                // 第八步,设置对话框取消按钮及取消的自定义监听
                dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        answerInput.setText("");
                    }
                });
                return dialogBuilder.create();
            //联系客服dialog
            case 3:
                dialogBuilder.setTitle(getString(R.string.find_password));
                dialogBuilder.setMessage(getString(R.string.contact_us_tip));
                //联系客服
                dialogBuilder.setPositiveButton(getString(R.string.contact_us), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Support path: make sure storage can be written, then export the backup
                        // as a log file and email it.
                        checkStoragePermission();
                    }
                });
                //在线找回密码
                dialogBuilder.setNegativeButton(getString(R.string.online_password_retrieve), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showOnlineRetrieveDialog();
                    }
                });
                return dialogBuilder.create();
            case 4:
                dialogBuilder.setTitle(getString(R.string.retrieve_password_success_title));
                // The email is shown in red and underlined inside the localized message. Newlines
                // become <br> because Html.fromHtml would otherwise fold them into spaces.
                dialogBuilder.setMessage(Html.fromHtml(getString(R.string.retrieve_password_success_tip, "<font color=\"red\"><u>" + user.getEmail() + "</u></font>").replace("\n", "<br>")));
                dialogBuilder.setPositiveButton(getString(R.string.ok), null);
                return dialogBuilder.create();
            case 5:
                dialogBuilder.setTitle(getString(R.string.find_password));
                dialogBuilder.setMessage(getString(R.string.retrieve_password_failed));
                dialogBuilder.setPositiveButton(getString(R.string.send_email_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries the same POST, which sets sendingEmail and shows a new progress
                        // dialog.
                        sendRetrievalEmail();
                    }
                });
                dialogBuilder.setNegativeButton(getString(R.string.contact_support), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The failure dialog is closed before the support dialog (id 3) is opened.
                        dialog.dismiss();
                        showDialog(3);
                    }
                });
                return dialogBuilder.create();
        }
        // Ids not handled above (such as 1 and 2) fall through to the base class.
        return super.onCreateDialog(id);
    }

    /**
     * 忘记密码--- 清除重设密码,问题和答案
     **/
    private boolean clearPassword() {
        ContentValues values = new ContentValues();
        // Blanks the three columns in the user row and resets the app-level password settings;
        // password type 0 is stored with the cleared password.
        values.put("password", "");
        values.put("question", "");
        values.put("answer", "");
        AppSettings.setPassword(this, "");
        AppSettings.setPasswordType(this, 0);
        // Returns whatever updateUser reports; the callers here ignore it.
        return userStore.updateUser(this, values, AppSettings.getUserId(this));
    }

    /**
     * Sends the exported log file at path to the support address as an email attachment, built as
     * a multi-send intent with one stream URI.
     */
    private void sendLogEmail(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_password_email_title));
            ArrayList<Uri> uris = new ArrayList<>();
            FileUtil.addFileUri(SecurityActivity.this, uris, new File(path));
            intent.putExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.find_passwrod_email_text));
            if (Build.VERSION.SDK_INT >= 24) {
                // On API 24 and above the receiving app is granted read access to the attached
                // URI; setFlags replaces any flags set before.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (AppUtils.isGmailInstalled(SecurityActivity.this)) {
                // When AppUtils.isGmailInstalled reports true, the intent is pinned to that
                // package. If that app then cannot handle it, the catch below rebuilds the intent
                // without a package.
                intent.setPackage("com.google.android.gm");
            }

            try {
                // The progress dialog from exportLog is dismissed before the email app opens.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(this, "SecurityActivity", 5, e, "");
                e.printStackTrace();
            }
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            AnalyticsTracker.getInstance().logError(this, "SecurityActivity", 6, ex, "");
            ex.printStackTrace();
            // Same intent as above minus setPackage, so the system can offer any app that handles
            // it; if none exists, the second ActivityNotFoundException is only printed.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_password_email_title));
            ArrayList<Uri> uris = new ArrayList<>();
            FileUtil.addFileUri(SecurityActivity.this, uris, new File(path));
            intent.putExtra(Intent.EXTRA_STREAM, uris);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.find_passwrod_email_text));
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(this, "SecurityActivity", 7, e, "");
                e.printStackTrace();
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    private void checkStoragePermission() {
        // With the permission already granted, the export starts at once; otherwise it starts only
        // from the callback's onRetry.
        if (!PermissionHelper.getInstance().hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AnalyticsTracker.getInstance().sendEventByRegion(SecurityActivity.this, pageName, "权限弹框", "请求-storage", null);
            PermissionHelper.getInstance().requestStoragePermission(SecurityActivity.this, new PermissionCallback() {
                @Override
                public void onRetry() {
                    exportLog();
                    AnalyticsTracker.getInstance().sendEventByRegion(SecurityActivity.this, pageName, "权限弹框", "获取-storage", null);
                }

                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        AnalyticsTracker.getInstance().sendEventByRegion(SecurityActivity.this, pageName, "权限弹框", "拒绝1-storage", null);
                        // After a denial the request is made again with code 10001, reusing this
                        // callback, so the same handling applies to the retry.
                        PermissionHelper.getInstance().requestPermission(SecurityActivity.this, 10001, this);
                    } else {
                        // A granted result only records an analytics event here; the export itself
                        // runs from onRetry.
                        AnalyticsTracker.getInstance().sendEventByRegion(SecurityActivity.this, pageName, "权限弹框", "拒绝2-storage", null);
                    }
                }
            });
        } else {
            exportLog();
        }
    }

    private void exportLog() {
        // Not cancelable, so the user waits until message 2 reaches sendLogEmail, which dismisses
        // it.
        progressDialog = ProgressDialog.show(SecurityActivity.this, null, getString(R.string.loding));
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackupTask task = new BackupTask();
                // Runs on a worker thread: BackupTask writes a backup of the data source and user
                // store into the backup folder and returns its path, which is then copied as
                // debug.log.
                String backPath = task.createBackup(SecurityActivity.this, this, dataSource, userStore, FileUtil.getBackupFolder(SecurityActivity.this), false);
                File to = new File(FileUtil.getDebugDir(SecurityActivity.this) + "/debug.log");
                try {
                    // debug.log is created if missing and overwritten otherwise, so only the
                    // latest export is kept.
                    if (!to.exists()) {
                        to.createNewFile();
                    }
                    FileInputStream fromFile = new FileInputStream(new File(backPath));
                    FileOutputStream toFile = new FileOutputStream(to);
                    try {
                        byte[] buffer = new byte[4096];
                        int bytesRead = 0;
                        // Copies in 4096-byte chunks until read returns -1; the finally closes
                        // both streams even if a write fails.
                        while ((bytesRead = fromFile.read(buffer)) != -1) {
                            toFile.write(buffer, 0, bytesRead);
                        }
                        toFile.flush();
                    } finally {
                        toFile.close();
                        fromFile.close();
                    }
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(SecurityActivity.this, "SecurityActivity", 8, e, "");
                    e.printStackTrace();
                }
                // Message 2 is sent even after an IOException, so the email step always gets the
                // debug.log path, although the copy may be partial or missing.
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = to.getAbsolutePath();
                handler.sendMessage(msg);
            }
        }).start();
    }

    public void sendRetrievalEmail() {
        // Set before the request finishes, so the contact-support buttons appear even when the
        // send later fails.
        sendingEmail = true;
        progressDialog = ProgressDialog.show(this, null, getString(R.string.sending));
        new Thread(new Runnable() {

            @Override
            public void run() {

                // 发送重置密码邮件
                Message msg = Message.obtain();
                HttpURLConnection conn = null;
                try {
                    AnalyticsTracker.getInstance().sendEventByRegion(SecurityActivity.this, pageName,
                            "发送找回密码邮件", "", null);

                    // AppSettings.getRecoveryUrl is given a built-in address as its second
                    // argument; the returned address is used as the endpoint.
                    URL url = new URL(AppSettings.getRecoveryUrl(SecurityActivity.this,
                            "http://api.example/forgot.php"));
                    conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    // Ten-second connect and read timeouts bound how long the progress dialog can
                    // stay up; a timeout ends up in the IOException branch as a failure.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Charset", "utf-8");

                    OutputStream outputStream = conn.getOutputStream();
                    // The body is built after getOutputStream has opened the connection; if it
                    // returns null, failure is reported and the finally block still disconnects.
                    String data = buildRetrievalBody();
                    if (data == null) {
                        msg.what = 4;
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                        return;
                    }
                    // getBytes uses the platform default charset, while the header above declares
                    // utf-8.
                    outputStream.write(data.getBytes());
                    // 释放资源
                    outputStream.flush();
                    outputStream.close();

                    if (200 == conn.getResponseCode()) {
                        InputStream inputStream = conn.getInputStream();
                        InputStreamReader isr = new InputStreamReader(
                                inputStream);
                        int len = 0;
                        char[] buffer = new char[1024];
                        // The whole response is gathered into one string before it is checked, so
                        // any extra text apart from surrounding whitespace counts as failure.
                        StringBuffer temp = new StringBuffer();
                        try {
                            while ((len = isr.read(buffer)) != -1) {
                                temp.append(buffer, 0, len);
                            }
                        } finally {
                            isr.close();
                        }
                        String string = temp.toString();
                        string = string.trim();
                        if (string.equals("success")) {
                            msg.what = 4;
                            msg.arg1 = 0;
                            handler.sendMessage(msg);
                        } else {
                            msg.what = 4;
                            msg.arg1 = 1;
                            handler.sendMessage(msg);
                        }
                    } else {
                        msg.what = 4;
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    AnalyticsTracker.getInstance().logError(SecurityActivity.this, "SecurityActivity", 9, e, "");
                    e.printStackTrace();
                    msg.what = 4;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(SecurityActivity.this, "SecurityActivity", 10, e, "");
                    e.printStackTrace();
                    msg.what = 4;
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    public String buildRetrievalBody() {
        StringBuffer bodyBuffer = new StringBuffer();
        String email = user.getEmail();
        String pwd = user.getPassword();
        bodyBuffer.append("lang=");
        // 获得当前系统所在区域语种
        Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;

        String language = locale.getLanguage();
        String country = locale.getCountry();

        // With an empty language the lang value stays empty; the country is added only when a
        // language is present.
        if (language != null && !language.equals("")) {
            bodyBuffer.append(language);
            if (country != null && !country.equals("")) {
                bodyBuffer.append("-" + country);
            }
        }
        // URLEncoder.encode(String) uses the platform default charset. The data value needs no
        // encoding because it is hex.
        bodyBuffer.append("&to=").append(URLEncoder.encode(email)).append("&data=");
        // The key comes from the MD5 of "email=" plus the raw email, so the server can derive the
        // same key from the address it emails to.
        String data = "email=" + email;
        Md5Util mdUtil = new Md5Util();
        String emailMd5 = mdUtil.md5(data);
        // At least 16 characters are needed because the AES key is the first 16 of the digest
        // string; for a 32-character hex digest, characters 0 to 15 are used.
        if (emailMd5 == null || emailMd5.equals("") || emailMd5.length() < 16) {
            return null;
        }
        String aesKey = emailMd5.substring(0, 16);
        // The plaintext is the stored password; a null result from AesCipher.encrypt makes the
        // whole body null, and the caller treats that as a send failure.
        byte[] encipher = AesCipher.encrypt(aesKey, pwd);
        if (encipher == null) {
            return null;
        }
        String encryptedPasswordHex = AesCipher.toHex(encipher);
        bodyBuffer.append(encryptedPasswordHex);
        return bodyBuffer.toString();
    }

    /**
     * 显示找回密码dialog。
     */
    private void showFindPasswordDialog() {
        try {
            // A plain dialog with a custom three-button layout is used here instead of a managed
            // dialog, so it is built fresh each time with the current user email and sendingEmail
            // state.
            final android.support.v7.app.AlertDialog dialog = new ThemedAlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.find_password));
            View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_three_bt_layout, null);
            TextView content = (TextView) inflate.findViewById(R.id.content);
            content.setTextAppearance(this, R.style.holo_dialog_text);
            Button top = (Button) inflate.findViewById(R.id.top);
            Button mid = (Button) inflate.findViewById(R.id.mid);
            Button button = (Button) inflate.findViewById(R.id.buttom);
            dialog.setView(inflate);
            // The tip string gets two HTML arguments: the email in red and underlined, and the
            // backup-password title in red.
            content.setText(Html.fromHtml(getString(R.string.find_password_tip, "<font color=\"red\"><u>" + user.getEmail() + "</u></font>", "<font color=\"red\">" + getString(R.string.backup_password_title) + "</font>")));
            //搜索邮件
            top.setText(getString(R.string.search_email));
            top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tries to open the mail app only for addresses containing "@gmail" when
                    // AppUtils.isGmailInstalled reports true. The intent carries only a package,
                    // and ActivityNotFoundException is logged; the dialog is dismissed in every
                    // case.
                    if (user.getEmail().toLowerCase().contains("@gmail")) {
                        if (AppUtils.isGmailInstalled(SecurityActivity.this)) {
                            try {
                                Intent gmail = new Intent();
                                gmail.setPackage("com.google.android.gm");
                                startActivity(gmail);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                AnalyticsTracker.getInstance().logError(SecurityActivity.this, "SecurityActivity", 11, anfe, "");
                                anfe.printStackTrace();
                            }
                        }
                    }
                    dialog.dismiss();
                }
            });
            //在线找回密码
            mid.setText(getString(R.string.online_password_retrieve));
            mid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOnlineRetrieveDialog();
                    dialog.dismiss();
                }
            });
            // The bottom contact-support button stays hidden until a retrieval email has been
            // attempted in this activity.
            if (!sendingEmail) {
                button.setVisibility(View.GONE);
            }
            button.setText(getString(R.string.contact_support));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(3);
                    dialog.dismiss();
                }
            });
            dialog.show();
            AnalyticsTracker.getInstance().sendEvent(SecurityActivity.this, pageName, "弹出忘记密码对话框", "", null);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "SecurityActivity", 12, e, "");
            e.printStackTrace();
        }
    }

    private void showOnlineRetrieveDialog() {
        try {
            ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(this);
            dialogBuilder.setTitle(getString(R.string.find_password));
            // Shows the email in red and underlined before asking to send; newlines become <br> so
            // Html.fromHtml keeps the line breaks.
            dialogBuilder.setMessage(Html.fromHtml(getString(R.string.send_email_tip, "<font color=\"red\"><u>" + user.getEmail() + "</u></font>").replace("\n", "<br>")));
            dialogBuilder.setPositiveButton(getString(R.string.online_password_retrieve), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendRetrievalEmail();
                }
            });
            // Like the three-button dialog, the support option appears only after an earlier send
            // attempt.
            if (sendingEmail) {
                dialogBuilder.setNegativeButton(getString(R.string.contact_support), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(3);
                        dialog.dismiss();
                    }
                });
            }
            dialogBuilder.create().show();
            AnalyticsTracker.getInstance().sendEvent(SecurityActivity.this, pageName, "弹出查找密码对话框", "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPageName() {
        // Page name passed to the analytics events sent from this screen.
        pageName = "输入密码页面";
    }
}
