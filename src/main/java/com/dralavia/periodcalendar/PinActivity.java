/*
 * Runs a four-digit PIN lock screen: each keypad tap appends a digit to inputPin, and at four
 * digits checkPin compares it with the stored user password. On a match it either opens
 * MainActivity with forwarded notification extras, or, in set-password mode, returns RESULT_OK to
 * the caller. From the third wrong entry on, it offers password retrieval in one of two ways. One
 * posts the email and encrypted password to a recovery endpoint on a worker thread. The other
 * opens a support email with a backup copy attached. Worker threads report back through the
 * handler with codes 2 and 4, and they share the single progressDialog field with the main thread.
 */
package com.dralavia.periodcalendar;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import com.dralavia.periodcalendar.crypto.Md5Util;
import com.dralavia.periodcalendar.crypto.AesCipher;

/**
 * The pageName inherited from BaseActivity is set in setPageName and used as the category of every
 * analytics event sent from this screen.
 */
public class PinActivity extends BaseActivity {

    /**
     * The four indicator dots; updatePinIndicators fills the first inputLength of them red.
     */
    private ImageView pinImage1;
    private ImageView pinImage2;
    private ImageView pinImage3;
    private ImageView pinImage4;
    private TextView num1;
    private TextView num2;
    private TextView num3;
    private TextView num4;
    private TextView num5;
    private TextView num6;
    private TextView num7;
    private TextView num8;
    private TextView num9;
    private TextView num0;
    private TextView numCancel;
    private ImageView numDel;
    /**
     * inputPin and inputLength are changed together, so inputLength equals inputPin.length();
     * reaching 4 triggers checkPin.
     */
    private String inputPin = "";
    private int inputLength = 0;
    /**
     * Supplies the password for checkPin and the email for the dialogs and the recovery request;
     * it is loaded in initData and looked up again in checkPin if it is still null.
     */
    private UserCompat userCompat;

    /**
     * Built only when not in set-password mode; checkPin uses it only in that mode, so it stays
     * null otherwise without being read.
     */
    private Intent mainIntent;
    /**
     * Counts every call to checkPin, including the matching one, and is not reset in this class,
     * so every wrong entry from the third one on opens the retrieval dialog.
     */
    private int wrongAttempts;
    /**
     * Becomes true once a recovery request has been started; after that showRetrieveDialog also
     * offers a contact-support button.
     */
    private boolean isSending = false;

    private boolean isSetPassword = false;
    /**
     * Shared by copyDebugLog and requestPasswordEmail, which each replace it with a new dialog; it
     * is dismissed on the main thread by the handler or by sendEmailWithLog.
     */
    private ProgressDialog progressDialog;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, the main thread, so worker threads post results here and all dialog work runs on
     * the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    // Code 2 comes from copyDebugLog; obj holds the absolute path of the copied
                    // debug.log file to attach.
                    sendEmailWithLog(msg.obj.toString());
                    break;
                case 3:
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case 4:
                    try {
                        // The isShowing check means that a result arriving after the dialog is
                        // already gone shows no follow-up dialog; dismiss can throw if the window
                        // is detached, hence the catch.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            // arg1 is 1 for any failed request, which shows managed dialog 5
                            // (retry or contact); arg1 0 shows dialog 4, which names the email
                            // address.
                            if (msg.arg1 == 1) {
                                AnalyticsTracker.getInstance().sendEventByRegion(PinActivity.this, pageName, "找回密码邮件结果统计", "失败", null);
                                showDialog(5);
                            } else {
                                AnalyticsTracker.getInstance().sendEventByRegion(PinActivity.this, pageName, "找回密码邮件结果统计", "成功", null);
                                showDialog(4);
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(PinActivity.this, "PinActivity", 4, e, "");
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.parseColor("#e16a76"));
        setContentView(R.layout.activity_pin);
        initViews();
        initData();
        setClickListeners();
    }

    public void initViews() {
        pinImage1 = findViewById(R.id.pin_1);
        pinImage2 = findViewById(R.id.pin_2);
        pinImage3 = findViewById(R.id.pin_3);
        pinImage4 = findViewById(R.id.pin_4);

        num1 = findViewById(R.id.num_1);
        num2 = findViewById(R.id.num_2);
        num3 = findViewById(R.id.num_3);
        num4 = findViewById(R.id.num_4);
        num5 = findViewById(R.id.num_5);
        num6 = findViewById(R.id.num_6);
        num7 = findViewById(R.id.num_7);
        num8 = findViewById(R.id.num_8);
        num9 = findViewById(R.id.num_9);
        num0 = findViewById(R.id.num_0);
        numCancel = findViewById(R.id.num_cancle);
        numDel = findViewById(R.id.num_del);
    }

    public void initData() {
        // When the caller passes "setPwd" true, the screen only confirms the PIN and hands a
        // result back instead of opening the main screen.
        isSetPassword = getIntent().getBooleanExtra("setPwd", false);
        // Looks up the current user by the stored id; if this yields null, checkPin tries again
        // before comparing.
        userCompat = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));

        if (!isSetPassword) {
            initMainIntent();
        }
    }

    public void setClickListeners() {
        // Each digit key follows the same pattern: append the digit, bump the length, redraw the
        // dots, and check once exactly four digits exist. For example, tapping 1, 2, 3, 4 gives
        // "1234" with length 4 and calls checkPin, which clears the input if the PIN is wrong.
        num1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "1";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });

        num2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "2";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });

        num3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "3";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        num4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "4";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        num5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "5";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        num6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "6";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        num7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "7";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        num8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "8";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        num9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "9";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        num0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin += "0";
                inputLength++;
                updatePinIndicators();
                if (inputLength == 4) {
                    checkPin();
                }
            }
        });
        // Cancel discards all entered digits at once and empties every dot.
        numCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                inputPin = "";
                inputLength = 0;
                updatePinIndicators();
            }
        });
        numDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The guard keeps substring from receiving -1 on empty input; for example, "12"
                // becomes "1" with length 1.
                if (inputLength != 0) {
                    inputPin = inputPin.substring(0, inputPin.length() - 1);
                    inputLength--;
                    updatePinIndicators();
                }
            }
        });
    }

    /**
     * Maps the digit count to the dots: 1 to 4 fill that many from the left in red, and 0 or any
     * other value leaves all four empty. For example, length 2 shows red, red, empty, empty.
     */
    private void updatePinIndicators() {
        switch (inputLength) {
            case 1:
                pinImage1.setImageResource(R.drawable.pin_round_red);
                pinImage2.setImageResource(R.drawable.pin_round);
                pinImage3.setImageResource(R.drawable.pin_round);
                pinImage4.setImageResource(R.drawable.pin_round);
                break;
            case 2:
                pinImage1.setImageResource(R.drawable.pin_round_red);
                pinImage2.setImageResource(R.drawable.pin_round_red);
                pinImage3.setImageResource(R.drawable.pin_round);
                pinImage4.setImageResource(R.drawable.pin_round);
                break;
            case 3:
                pinImage1.setImageResource(R.drawable.pin_round_red);
                pinImage2.setImageResource(R.drawable.pin_round_red);
                pinImage3.setImageResource(R.drawable.pin_round_red);
                pinImage4.setImageResource(R.drawable.pin_round);
                break;
            case 4:
                pinImage1.setImageResource(R.drawable.pin_round_red);
                pinImage2.setImageResource(R.drawable.pin_round_red);
                pinImage3.setImageResource(R.drawable.pin_round_red);
                pinImage4.setImageResource(R.drawable.pin_round_red);
                break;
            default:
                pinImage1.setImageResource(R.drawable.pin_round);
                pinImage2.setImageResource(R.drawable.pin_round);
                pinImage3.setImageResource(R.drawable.pin_round);
                pinImage4.setImageResource(R.drawable.pin_round);
                break;
        }
    }

    private void checkPin() {
        // The counter is raised before comparing, so the third wrong PIN sees wrongAttempts equal
        // to 3 and triggers the retrieval dialog.
        wrongAttempts++;
        if (userCompat == null) {
            userCompat = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        }
        // An exact string comparison between the stored password and the four entered digits.
        if (!userCompat.getPassword().equals(inputPin)) {
            ToastUtils.showToast(new WeakReference<>(this), getString(R.string.password_wrong), "显示toast/密码输入页/密码错误");
            if (wrongAttempts >= 3) {
                try {
                    // Showing a dialog can throw BadTokenException when the activity window is no
                    // longer valid; it is logged rather than allowed to crash the screen.
                    showRetrieveDialog();
                } catch (WindowManager.BadTokenException e) {
                    AnalyticsTracker.getInstance().logError(this, "PinActivity", 3, e, "");
                    e.printStackTrace();
                }
            }
            // Clears the input after a wrong PIN so the next four taps start a fresh attempt.
            inputPin = "";
            inputLength = 0;
            updatePinIndicators();
        } else {
            if (!isSetPassword) {
                startActivity(mainIntent);
            } else {
                // In set-password mode, success sets the pending-sync flag on the shared session
                // singleton and returns RESULT_OK to the activity that launched this one.
                SessionState.getInstance().hasPendingSync = true;
                setResult(RESULT_OK);
            }
            // Finishing in both branches removes the PIN screen, so Back from the main screen does
            // not return to it.
            finish();
        }
    }

    @Override
    public void setPageName() {
        pageName = "输入Pin页面";
    }

    @Override
    public Dialog onCreateDialog(int id) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        switch (id) {
            case 3:
                builder.setTitle(getString(R.string.find_password));
                builder.setMessage(getString(R.string.contact_us_tip));
                builder.setPositiveButton(getString(R.string.contact_us), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkStoragePermission();
                    }
                });
                builder.setNegativeButton(getString(R.string.online_password_retrieve), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showRetrieveDialog();
                    }
                });
                return builder.create();
            case 4:
                builder.setTitle(getString(R.string.retrieve_password_success_title));
                // The email is wrapped in red, underlined font tags and passed into the string's
                // format argument; newlines become <br> because Html.fromHtml treats plain
                // newlines as whitespace.
                String text = getString(R.string.retrieve_password_success_tip, "<font color=\"red\"><u>" + userCompat.getEmail() + "</u></font>");
                builder.setMessage(Html.fromHtml(text.replace("\n", "<br>")));
                builder.setPositiveButton(getString(R.string.ok), null);
                return builder.create();
            case 5:
                builder.setTitle(getString(R.string.find_password));
                builder.setMessage(getString(R.string.retrieve_password_failed));
                builder.setPositiveButton(getString(R.string.send_email_again), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPasswordEmail();
                    }
                });
                builder.setNegativeButton(getString(R.string.contact_support), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDialog(3);
                    }
                });
                return builder.create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Opens a multi-attachment send intent addressed to support, with a subject, body text and the
     * file at path attached. Gmail is preferred when installed. If no activity handles that, the
     * catch rebuilds the same intent without a package so the system can choose any app, and a
     * second failure is only printed.
     */
    private void sendEmailWithLog(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_password_email_title));
            ArrayList<Uri> fileUris = new ArrayList<>();
            File dbFile = new File(path);
            // Adds a Uri for the copied log file to the list that becomes EXTRA_STREAM.
            FileUtil.addFileUri(this, fileUris, dbFile);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.find_passwrod_email_text));
            // From API level 24, the flag grants the receiving mail app read access to the
            // attached URIs for this intent.
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (AppUtils.isGmailInstalled(this)) {
                intent.setPackage("com.google.android.gm");
            }
            // Dismisses the progress dialog from copyDebugLog before handing off to the mail app.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(this, "PinActivity", 5, e, "");
                e.printStackTrace();
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AnalyticsTracker.getInstance().logError(this, "PinActivity", 6, e, "");
            e.printStackTrace();
            // Fallback path: the same intent but with no setPackage call, so any installed app
            // that accepts the send action can handle it.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.forget_password_email_title));
            ArrayList<Uri> fileUris = new ArrayList<>();
            File dbFile = new File(path);
            FileUtil.addFileUri(this, fileUris, dbFile);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.find_passwrod_email_text));
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
                AnalyticsTracker.getInstance().logError(this, "PinActivity", 7, ex, "");
                ex.printStackTrace();
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Goes straight to copyDebugLog when storage write permission is already held. Otherwise it
     * requests the permission, and the callback's onRetry path proceeds to copyDebugLog.
     */
    private void checkStoragePermission() {
        if (!PermissionHelper.getInstance().hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "权限弹框", "请求-storage", null);
            PermissionHelper.getInstance().requestStoragePermission(this, new PermissionCallback() {
                @Override
                public void onRetry() {
                    copyDebugLog();
                    AnalyticsTracker.getInstance().sendEventByRegion(PinActivity.this, pageName, "权限弹框", "获取-storage", null);
                }

                @Override
                public void onResult(boolean permanently) {
                    // A denial that is not permanent asks again with request code 10001 and reuses
                    // this same callback; a permanent denial is only logged, and no log is
                    // attached.
                    if (!permanently) {
                        AnalyticsTracker.getInstance().sendEventByRegion(PinActivity.this, pageName, "权限弹框", "拒绝1-storage", null);
                        PermissionHelper.getInstance().requestPermission(PinActivity.this, 10001, this);
                    } else {
                        AnalyticsTracker.getInstance().sendEventByRegion(PinActivity.this, pageName, "权限弹框", "拒绝2-storage", null);
                    }
                }
            });
        } else {
            copyDebugLog();
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then on a worker thread creates a backup
     * file and copies it byte for byte to debug.log in the debug folder. It then posts code 2 with
     * that path so the handler opens the email on the main thread.
     */
    private void copyDebugLog() {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loding));
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Creates the backup in the backup folder and returns its path, which is the
                // source of the copy below.
                String path = new BackupTask().createBackup(PinActivity.this, this, AppSettings.DateUtils,
                        AppSettings.backupRepository, FileUtil.getBackupFolder(PinActivity.this), false);
                File dbFile = new File(FileUtil.getDebugDir(PinActivity.this) + "/debug.log");
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    // Creates the target file if it does not exist; FileOutputStream then
                    // overwrites any existing content from the start.
                    if (!dbFile.exists()) {
                        dbFile.createNewFile();
                    }
                    fis = new FileInputStream(new File(path));
                    fos = new FileOutputStream(dbFile);
                    // Copies in 4096-byte chunks and writes only the count each read returns, so a
                    // 10000-byte file is written as 4096, 4096 and 1808 bytes; read returns -1 at
                    // the end.
                    byte[] buffer = new byte[4096];
                    int lenght;
                    while ((lenght = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, lenght);
                    }
                    fos.flush();
                    // Closes explicitly on success; on an IOException the finally block closes
                    // whatever streams were opened, and closeQuietly ignores null.
                    fos.close();
                    fis.close();
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(PinActivity.this, "PinActivity", 8, e, "");
                    e.printStackTrace();
                } finally {
                    closeQuietly(fos);
                    closeQuietly(fis);
                }
                // The message is posted whether or not the copy succeeded, so the email intent
                // opens with whatever debug.log now holds.
                Message message = Message.obtain();
                message.what = 2;
                message.obj = dbFile.getAbsolutePath();
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Marks that a request has started, shows a progress dialog, and on a worker thread POSTs the
     * form body from buildRequestBody. Each handled outcome posts code 4. arg1 is 0 only when the
     * reply is HTTP 200 and its trimmed body equals "success"; a null body, any other status or
     * reply, or a caught URL or IO exception gives arg1 1.
     */
    public void requestPasswordEmail() {
        isSending = true;
        progressDialog = ProgressDialog.show(this, null, getString(R.string.sending));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = Message.obtain();
                HttpURLConnection connection = null;
                OutputStream os = null;
                InputStreamReader iReader = null;
                try {
                    AnalyticsTracker.getInstance().sendEventByRegion(PinActivity.this, pageName, "发送找回密码邮件", "", null);

                    // AppSettings resolves the recovery endpoint and is given a default to use.
                    URL url = new URL(AppSettings.getRecoveryUrl(PinActivity.this, "https://service.example/forgot_pin.php"));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    // Each timeout is 10000 ms, so a dead network fails within about ten seconds
                    // per phase and reports failure through the IOException branch.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Charset", "utf-8");
                    os = connection.getOutputStream();
                    // The body is built after the output stream is opened; a null body sends the
                    // failure code without reading any response.
                    String params = buildRequestBody();
                    if (params != null) {
                        // getBytes() uses the platform default charset; the body holds the
                        // language tag, the URL-encoded email and hex digits.
                        os.write(params.getBytes());
                        os.flush();
                        os.close();

                        // getResponseCode completes the request and blocks until the status line
                        // arrives or the read timeout fires.
                        int resp = connection.getResponseCode();
                        if (200 == resp) {
                            iReader = new InputStreamReader(connection.getInputStream());
                            // Reads the whole reply in 1024-char chunks into one buffer before
                            // comparing it.
                            char[] temp = new char[1024];
                            StringBuffer sBuffer = new StringBuffer();
                            int i;
                            while ((i = iReader.read(temp)) != -1) {
                                sBuffer.append(temp, 0, i);
                            }
                            iReader.close();
                            String result = sBuffer.toString();
                            // Trimming lets a reply such as "success" followed by a newline still
                            // count as success.
                            if (result.trim().equals("success")) {
                                message.what = 4;
                                message.arg1 = 0;
                                handler.sendMessage(message);
                            } else {
                                message.what = 4;
                                message.arg1 = 1;
                                handler.sendMessage(message);
                            }
                        } else {
                            message.what = 4;
                            message.arg1 = 1;
                            handler.sendMessage(message);
                        }
                        connection.disconnect();
                    } else {
                        message.what = 4;
                        message.arg1 = 1;
                        handler.sendMessage(message);
                    }
                } catch (MalformedURLException e) {
                    AnalyticsTracker.getInstance().logError(PinActivity.this, "PinActivity", 9, e, "");
                    e.printStackTrace();
                    message.what = 4;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(PinActivity.this, "PinActivity", 10, e, "");
                    e.printStackTrace();
                    message.what = 4;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } finally {
                    // The finally block releases the stream, reader and connection on every path,
                    // including after the early disconnect above.
                    closeQuietly(os);
                    closeQuietly(iReader);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the form body "lang=<language>[-<country>]&to=<URL-encoded email>&data=<hex
     * ciphertext of the password>". For example, an en_US locale gives "lang=en-US". It returns
     * null when the hash is shorter than 16 characters or encryption fails, and
     * requestPasswordEmail treats null as failure.
     */
    public String buildRequestBody() {
        StringBuffer buffer = new StringBuffer();
        String email = userCompat.getEmail();
        String password = userCompat.getPassword();
        buffer.append("lang=");
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The country is appended only after a non-empty language; an empty language leaves
        // "lang=" with no value.
        if (null != language && !language.equals("")) {
            buffer.append(language);
            if (null != country && !country.equals(""))
                buffer.append("-" + country);
        }
        buffer.append("&to=").append(URLEncoder.encode(email)).append("&data=");
        String info = "email=" + email;
        // The key comes from an MD5 of "email=" followed by the user's email, so the same email
        // always produces the same key.
        String aesKey = new Md5Util().md5(info);
        if (aesKey == null || aesKey.equals("") || aesKey.length() < 16) {
            return null;
        } else {
            // the first 16 characters of the hash are used together with the password
            aesKey = aesKey.substring(0, 16);
        }

        // Encrypts the stored password with the 16-character key; a null result aborts the body.
        byte[] encrypt = AesCipher.encrypt(aesKey, password);
        if (encrypt == null)
            return null;
        // Hex-encoding turns the cipher bytes into form-safe text for the data field.
        String encryptedPasswordHex = AesCipher.toHex(encrypt);
        buffer.append(encryptedPasswordHex);
        return buffer.toString();
    }

    /**
     * Builds a new dialog on each call rather than a managed one, showing the user's email in red
     * and offering the online request. The contact-support button appears only once a request has
     * been made. Any exception while building or showing the dialog is printed and swallowed.
     */
    private void showRetrieveDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.find_password));
            String text = getString(R.string.send_email_tip, "<font color=\"red\"><u>" + userCompat.getEmail() + "</u></font>");
            builder.setMessage(Html.fromHtml(text.replace("\n", "<br>")));
            builder.setPositiveButton(getString(R.string.online_password_retrieve), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPasswordEmail();
                }
            });
            if (isSending) {
                builder.setNegativeButton(getString(R.string.contact_support), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens managed dialog 3 with the support-contact choices, then closes
                        // this one.
                        showDialog(3);
                        dialog.dismiss();
                    }
                });
            }
            builder.create().show();
            // Logs an analytics event only after the dialog has been shown; an exception in show
            // skips it.
            AnalyticsTracker.getInstance().sendEvent(this, pageName, "弹出查找密码对话框", "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Tolerates null and prints any IOException, so the finally blocks that call it never throw
     * from cleanup.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares the intent that checkPin starts on success. It sets MainActivity's check-data flag
     * and forwards the notification flag and type. Type 64 also forwards a date, and type 20000000
     * forwards a pill-model value.
     */
    private void initMainIntent() {
        mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra(MainActivity.EXTRA_CHECK_DATA, true);

        Intent intent = getIntent();
        boolean isNotification = intent.getBooleanExtra("notification", false);
        // A launch without the notification extra carries only the check-data flag.
        if (isNotification) {
            mainIntent.putExtra("notification", isNotification);
            int type = intent.getIntExtra("notification_type", 0);
            mainIntent.putExtra("notification_type", type);

            switch (type) {
                case 64:
                    // When no date extra is present, the current time is forwarded instead; a
                    // missing pill-model extra is forwarded as 0.
                    long date = intent.getLongExtra("notification_date", System.currentTimeMillis());
                    mainIntent.putExtra("notification_date", date);
                    break;
                case 20000000:
                    int pillModel = intent.getIntExtra("notification_pill_model", 0);
                    mainIntent.putExtra("notification_pill_model", pillModel);
                    break;
                default:
                    break;
            }
        }
    }
}
