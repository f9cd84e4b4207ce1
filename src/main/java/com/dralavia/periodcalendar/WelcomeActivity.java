/*
 * Collects a new user's average cycle length, period length and last period start date, checks
 * them, stores them through AppSettings and closes. onCreate picks the layout and calls bindViews
 * then initViews, which fill the fields from stored settings and wire the buttons, tip icons and
 * date field. Tapping the date field opens PeriodStartActivity, and the chosen time comes back
 * through SessionState.periodStartTime, which onResume reads. validateInput runs on field focus,
 * date taps and save, and raises warning dialogs whose Continue choice is remembered so the same
 * value is not flagged twice. save writes the settings, optionally inserts a first period record
 * and calls finishSetup.
 */
package com.dralavia.periodcalendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.period.PeriodStartActivity;
import com.dralavia.periodcalendar.pro.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.AppConfig;
public class WelcomeActivity extends BaseActivity {
    private EditText cycleEdit;
    private EditText periodEdit;
    /**
     * Working copies of the numbers in cycleEdit and periodEdit. validateInput and the plus/minus
     * buttons reparse them from the text, and save relies on validateInput having refreshed them.
     */
    private int cycleLength;
    private int periodLength;
    private ImageButton cycleAddBtn;
    private ImageButton cycleDesBtn;
    private ImageButton periodAddBtn;
    private ImageButton periodDesBtn;
    /**
     * Start of the last period in milliseconds as set in onResume; 0 means no date has been picked
     * yet.
     */
    private long lastPeriodStart;
    private Activity activity;
    private EditText dateEdit;
    /**
     * Stays false while the period-longer-than-cycle warning is on screen, so a second call from
     * focus, date tap or save does not stack another copy.
     */
    private boolean showingWarning = true;
    /**
     * Cleared while an error dialog or the date picker is open so the date field cannot launch the
     * picker again. The dialog buttons and onResume set it back.
     */
    private boolean canOpenDialog = true;
    private boolean openedStartPicker = false;
    Paint paint = new Paint();
    /**
     * The period length the user kept by pressing Continue or cancelling the long-period dialog.
     * validateInput skips the warning while the field still holds exactly this value.
     */
    private int acceptedPeriodLength = 0;
    /**
     * Same as acceptedPeriodLength, but for the cycle dialog.
     */
    private int acceptedCycleLength = 0;
    /**
     * Set when the activity is recreated from saved state. validateInput consumes it, so the first
     * save or date tap after recreation does nothing.
     */
    private boolean restoredState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            DisplayMetrics metrics = (getResources().getDisplayMetrics());
            // Screens 480 px wide or narrower show the action bar with an up arrow, and initViews
            // then hides the large welcome text and uses the window title instead.
            if (metrics.widthPixels <= 480) {
                try {
                    if (actionBar == null) {
                        actionBar = getSupportActionBar();
                    }
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_color)));
                    actionBar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setStatusBarColor(Color.parseColor("#CA4F5E"));
            } else {
                setStatusBarColor(Color.parseColor("#F37288"));
            }
            activity = this;
            if (AppSettings.isRtl(locale)) {
                setContentView(R.layout.ldrtl_activity_welcome);
            } else {
                setContentView(R.layout.activity_welcome);
            }
            if (savedInstanceState != null) {
                restoredState = true;
            }
            // bindViews must run before initViews, which dereferences the edit texts and buttons
            // it looks up.
            bindViews();
            initExtra();
            initViews();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "WelcomeActivity", 0, e, "");
            e.printStackTrace();
            AppSettings.setCycleLength(activity, 28);
            AppSettings.setPeriodLength(activity, 4);
            finishSetup();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The date picker leaves its result in SessionState.periodStartTime. Zero means nothing was
        // chosen, and the field keeps its current text.
        if (dateEdit != null && SessionState.getInstance().periodStartTime != 0L) {
            lastPeriodStart = SessionState.getInstance().periodStartTime;
            // formatDate is first given the configuration locale; on IllegalStateException the
            // same date is formatted with the JVM default locale instead.
            try {
                dateEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                dateEdit.setText(AppSettings.DateUtils.formatDate(activity, lastPeriodStart,
                        getResources().getConfiguration().locale));
            } catch (IllegalStateException e) {
                AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 1, e, "");
                e.printStackTrace();
                dateEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                dateEdit.setText(AppSettings.DateUtils.formatDate(activity, lastPeriodStart, Locale.getDefault()));
            }
        }
        // Re-enables the date field whenever the screen comes back, including after
        // PeriodStartActivity returns, since startPeriodStart cleared this flag.
        canOpenDialog = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves without saving anything: it clears the session's welcome flag, reports
        // RESULT_CANCELED and consumes the key by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SessionState.getInstance().welcomeShowing = false;
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        // Used as the page label in the analytics events this class sends.
        pageName = "新用户参数设置页";
    }

    public void initExtra() {

    }

    public void bindViews() {
        cycleEdit = (EditText) findViewById(R.id.dialog_edittext_cycle);
        periodEdit = (EditText) findViewById(R.id.dialog_edittext_period);
        periodAddBtn = (ImageButton) findViewById(R.id.period_add);
        periodDesBtn = (ImageButton) findViewById(R.id.period_des);
        cycleAddBtn = (ImageButton) findViewById(R.id.cycle_add);
        cycleDesBtn = (ImageButton) findViewById(R.id.cycle_des);
    }

    public void initViews() {
        TextView welcomeText = (TextView) findViewById(R.id.welcome);
        DisplayMetrics metrics = (getResources().getDisplayMetrics());
        // Matches the width test in onCreate: on narrow screens the welcome text is removed, since
        // the title carries it. Otherwise it is sized to a fifth of the screen height, e.g. 1920
        // px tall gives 384 px.
        if (metrics.widthPixels <= 480) {
            welcomeText.setVisibility(View.GONE);
            setTitle(R.string.welcome);
        } else {
            ViewGroup.LayoutParams params = welcomeText.getLayoutParams();
            params.height = (int)(metrics.heightPixels * 0.2f);
            welcomeText.setLayoutParams(params);
        }

        TextView startButton = (TextView) findViewById(R.id.btn_start);
        ImageView cycleTip = (ImageView) findViewById(R.id.cycle_tip);
        ImageView mensesTip = (ImageView) findViewById(R.id.menses_tip);
        ImageView dateTip = (ImageView) findViewById(R.id.date_tip);

        // The field shows the stored period length plus one, e.g. a stored 4 appears as 5. save
        // stores whatever the field holds, without subtracting.
        periodLength = AppSettings.getPeriodLength(activity) + 1;
        periodEdit.setText(String.valueOf(periodLength));
        periodEdit.setSelection(periodEdit.getText().toString().length());
        // Gaining focus in either field validates both, so moving into the period field can raise
        // a dialog about the cycle value and vice versa.
        periodEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    validateInput();
                }

            }
        });
        periodEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // cursor 到最后
                periodEdit.setSelection(periodEdit.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // -1 is passed as the default to detect that no cycle length was ever stored. In that case
        // 28 is used; otherwise the stored value is read again.
        if (AppSettings.getCycleLength(activity, -1) == -1) {
            cycleLength = 28; // 设置默认值
        } else {
            cycleLength = AppSettings.getCycleLength(activity, 28);
        }
        cycleEdit.setText(String.valueOf(cycleLength));
        cycleEdit.setSelection(cycleEdit.getText().toString().length());
        cycleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    validateInput();
                }

            }
        });
        cycleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                // cursor 到最后
                cycleEdit.setSelection(cycleEdit.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        startButton.setText(getResources().getString(R.string.done).toUpperCase());
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        dateEdit = (EditText) findViewById(R.id.dialog_edittext_date);
        // The date field never takes keyboard focus, so a tap reaches the click listener. That
        // listener opens the picker only if both fields validate and no dialog has blocked it.
        dateEdit.setFocusable(false);
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (validateInput()) {
                    if (canOpenDialog) {
                        startPeriodStart();
                    }

                }
            }
        });

        // The three info icons are shown or hidden together depending on the locale.
        if (AppSettings.shouldShowTips(locale)) {
            cycleTip.setVisibility(View.VISIBLE);
            mensesTip.setVisibility(View.VISIBLE);
            dateTip.setVisibility(View.VISIBLE);

        } else {
            cycleTip.setVisibility(View.GONE);
            mensesTip.setVisibility(View.GONE);
            dateTip.setVisibility(View.GONE);
        }
        cycleTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showCycleTip();
            }
        });
        mensesTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showMensesTip();
            }
        });
        dateTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showDateTip();
            }
        });

        // For Russian the two range hints are replaced by fixed Russian text. The try keeps a
        // failed lookup from aborting the rest of the setup.
        try {
            if (getResources().getConfiguration().locale.getLanguage().equals("ru")) {
                TextView cycleSubTip = (TextView) findViewById(R.id.cycle_subtip);
                cycleSubTip.setText("обычно около 23-35 дней.");

                TextView mensesTip1 = (TextView) findViewById(R.id.period_subtip);
                mensesTip1.setText("обычно около 4-7 дней.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView mensesTipTitle = (TextView) findViewById(R.id.menses_tip_title);
        // Html.fromHtml lets markup inside the string resource render as formatting.
        mensesTipTitle.setText(Html.fromHtml(getString(R.string.set_average_mense_tip)));

        periodAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Reparses the text first, so typed edits count. The displayed value is capped
                    // at 99, e.g. text "99" plus one gives periodLength 100 but the field shows
                    // "99". Empty or non-numeric text throws, and the field is reset to the last
                    // good periodLength.
                    periodLength = Integer.parseInt(periodEdit.getText().toString());
                    periodLength++;
                    if (periodLength > 99) {
                        periodEdit.setText("99");
                    } else {
                        periodEdit.setText("" + periodLength);
                    }
                } catch (Exception e) {
                    periodEdit.setText("" + periodLength);
                    e.printStackTrace();
                }
            }
        });
        periodDesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Floors the displayed value at 1, e.g. "1" minus one gives periodLength 0 but
                    // the field shows "1". A parse failure restores the previous periodLength
                    // text.
                    periodLength = Integer.parseInt(periodEdit.getText().toString());
                    periodLength--;
                    if (periodLength < 1) {
                        periodEdit.setText("1");
                    } else {
                        periodEdit.setText("" + periodLength);
                    }
                } catch (Exception e) {
                    periodEdit.setText("" + periodLength);
                    e.printStackTrace();
                }
            }
        });
        cycleAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same as the period plus button: the display is capped at 99, and unparseable
                    // text falls back to the last cycleLength.
                    cycleLength = Integer.parseInt(cycleEdit.getText().toString());
                    cycleLength++;
                    if (cycleLength > 99) {
                        cycleEdit.setText("99");
                    } else {
                        cycleEdit.setText("" + cycleLength);
                    }
                } catch (Exception e) {
                    cycleEdit.setText("" + cycleLength);
                    e.printStackTrace();
                }
            }
        });
        cycleDesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same as the period minus button: the display is floored at 1, and
                    // unparseable text falls back to the last cycleLength.
                    cycleLength = Integer.parseInt(cycleEdit.getText().toString());
                    cycleLength--;
                    if (cycleLength < 1) {
                        cycleEdit.setText("1");
                    } else {
                        cycleEdit.setText("" + cycleLength);
                    }
                } catch (Exception e) {
                    cycleEdit.setText("" + cycleLength);
                    e.printStackTrace();
                }
            }
        });

    }

    private void finishSetup() {
        // A stored uid of -1 means no default user exists yet. Creation is tried twice and uid 0
        // is saved after the first success. If both attempts fail, uid stays -1 and the next run
        // tries again.
        int uid = AppSettings.getPreferences((Context) this).getInt("uid", -1);
        if (uid == -1) {
            if (AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository)) {
                AppSettings.getPreferences((Context) this).edit().putInt("uid", 0).commit();
            } else if (AppSettings.DateUtils.createDefaultUser(this, AppSettings.backupRepository)) {
                AppSettings.getPreferences((Context) this).edit().putInt("uid", 0).commit();
            }
        }
        // Clears the session's welcome data and then closes. save sets RESULT_OK before calling
        // this, while the onCreate failure path leaves no result.
        SessionState.getInstance().welcomeData = null;
        finish();
    }

    private void showCycleOrderWarning() {
        try {
            if (showingWarning) {
                showingWarning = false;
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                builder.setMessage(getString(R.string.cycle_length_wrong));
                // OK and cancelling do the same thing: the period length goes back to 4 and the
                // warning is re-armed for the next conflict.
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        periodLength = 4;
                        periodEdit.setText(String.valueOf(periodLength));
                        showingWarning = true;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        periodLength = 4;
                        periodEdit.setText(String.valueOf(periodLength));
                        showingWarning = true;
                    }

                });
                builder.create();
                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCycleTip() {
        // Each tip method logs an analytics event, then shows a one-button message that just
        // dismisses. The number passed to logError tells the cycle (1), period (2) and date (3)
        // tips apart.
        try {
            AnalyticsTracker.getInstance().sendEvent(activity, "i系统", "新用户周期提示", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.new_user_cycle_tip));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "WelcomeActivity", 1, e, "");
            e.printStackTrace();
        }
    }

    private void showMensesTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(activity, "i系统", "新用户经期提示", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.new_user_menses_tip));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "WelcomeActivity", 2, e, "");
            e.printStackTrace();
        }
    }

    private void showDateTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(activity, "i系统", "新用户时间提示", pageName, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.new_user_date_tip));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "WelcomeActivity", 3, e, "");
            e.printStackTrace();
        }
    }

    /**
     * The date is not returned through an activity result. The picker leaves it in
     * SessionState.periodStartTime for onResume to read. pickingPeriodStart tells save the picker
     * has already been offered, and select_time preselects the current date, or 0 if none.
     */
    public void startPeriodStart() {
        try {
            canOpenDialog = false;
            SessionState.getInstance().pickingPeriodStart = true;
            Intent intent = new Intent(this, PeriodStartActivity.class);
            intent.putExtra("get_time", true);
            intent.putExtra("sub_title_id", R.string.set_last_period_tip);
            intent.putExtra("select_time", lastPeriodStart);
            startActivity(intent);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 5, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Warns about a cycle length of 20 days or less, or 37 or more. Continue or cancel records the
     * value as accepted, e.g. entering 18 and pressing Continue lets later checks pass 18 but
     * flags 19. Change resets the field to 28.
     */
    private void showCycleErrorDialog(int cycle, final EditText cycleEdit) {
        try {
            canOpenDialog = false;
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            // The plural form of the message is chosen from the entered number, which is
            // underlined. Below it, the error code errorCodeBase + cycleErrorOffset is shown in
            // red and is also sent to analytics and TrackLog.
            String des = activity.getString(
                    LanguageUtils.selectPluralEnPt(activity, cycle, R.string.cycle_short_tip_1, R.string.cycle_short_tip, R.string.cycle_short_tip_2),
                    "<u>" + cycle + "</u>");
            AppConfig errorCodeInfo = AppConfig.getInstance();
            String error = "<br><br>" + activity.getString(R.string.error_code) + " : " + "<font color='red'>"
                    + (errorCodeInfo.errorCodeBase + errorCodeInfo.cycleErrorOffset) + "</font>";
            builder.setMessage(Html.fromHtml(des.replace("\n", "<br>") + error));
            builder.setNegativeButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    canOpenDialog = true;
                    // Stores the field value, not the cycle parameter. Both are equal here because
                    // validateInput assigned cycleLength just before showing this dialog.
                    acceptedCycleLength = cycleLength;
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "新用户参数设置-周期过短", "continue", null);
                }
            });
            builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    canOpenDialog = true;
                    AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "新用户参数设置-周期过短", "change", null);
                    cycleLength = 28;
                    cycleEdit.setText(String.valueOf(cycleLength));
                    cycleEdit.setSelection(cycleEdit.getText().toString().length());
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    canOpenDialog = true;
                    acceptedCycleLength = cycleLength;
                }

            });
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode", "" + (errorCodeInfo.errorCodeBase + errorCodeInfo.cycleErrorOffset), "" + cycle, null);
            TrackLog.getInstance().writeLog(activity, (errorCodeInfo.errorCodeBase + errorCodeInfo.cycleErrorOffset) + " input cycle length " + cycle);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "WelcomeActivity", 6, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Warns about a period length of 10 days or more. Continue or cancel accepts the value, and
     * Change resets it to 4. The error code is errorCodeBase + periodErrorOffset, computed once
     * into code for the button callbacks.
     */
    private void showPeriodErrorDialog(int period, final EditText periodEdit) {
        try {
            canOpenDialog = false;

            final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            String des = activity.getString(
                    LanguageUtils.selectPluralEnPt(activity, period, R.string.menses_long_tip_1, R.string.menses_long_tip, R.string.menses_long_tip_2),
                    "<u>" + period + "</u>");
            AppConfig errorCodeInfo = AppConfig.getInstance();
            String error = "<br><br>" + getString(R.string.error_code) + " : " + "<font color='red'>"
                    + (errorCodeInfo.errorCodeBase + errorCodeInfo.periodErrorOffset) + "</font>";
            builder.setMessage(Html.fromHtml(des.replace("\n", "<br>") + error));
            final int code = errorCodeInfo.errorCodeBase + errorCodeInfo.periodErrorOffset;
            builder.setNegativeButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    canOpenDialog = true;
                    acceptedPeriodLength = periodLength;
                    AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode点击", "" + (code), "continue", null);
                }
            });
            builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    canOpenDialog = true;
                    periodLength = 4;
                    periodEdit.setText(String.valueOf(periodLength));
                    periodEdit.setSelection(periodEdit.getText().toString().length());
                    AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode点击", "" + (code), "change", null);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    canOpenDialog = true;
                    acceptedPeriodLength = periodLength;
                }

            });
            builder.create();
            builder.show();
            AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode", "" + (errorCodeInfo.errorCodeBase + errorCodeInfo.periodErrorOffset), "" + period, null);
            TrackLog.getInstance().writeLog(activity, (errorCodeInfo.errorCodeBase + errorCodeInfo.periodErrorOffset) + " input period length " + period);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "WelcomeActivity", 7, e, "");
            e.printStackTrace();
        }
    }

    private void save() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before any toast or dialog appears. The date field's window token is
        // used because it belongs to the same window.
        imm.hideSoftInputFromWindow(dateEdit.getWindowToken(), 0); // 强制隐藏键盘
        // validateInput both refreshes periodLength and cycleLength from the text and raises any
        // warning dialog. A false result stops the save with nothing written.
        if (!validateInput()) {
            return;
        }

        // Only values from 1 to 99 are saved; 0, negatives or anything above 99 show a toast and
        // abort.
        if (periodLength > 0 && periodLength <= 99) {
        } else {
            ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid),
                    "显示toast/新用户设置dialog/周期长度数字输入错误");
            return;
        }

        if (cycleLength > 0 && cycleLength <= 99) {
        } else {
            ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid),
                    "显示toast/新用户设置dialog/经期长度数字输入错误");
            return;
        }

        // The period is longer than the cycle, e.g. period 30 with cycle 28; this warns and stops.
        if (periodLength > cycleLength) {
            showCycleOrderWarning();
            return;
        }

        // Without a date, the first save opens the picker instead of saving. Once the picker has
        // been offered (pickingPeriodStart), a later save goes ahead without a period record.
        if (lastPeriodStart == 0 && !SessionState.getInstance().pickingPeriodStart) {
            openedStartPicker = true;
            startPeriodStart();
            return;
        }

        try {
            // Both lengths are stored before the period insert. If a later step throws, the catch
            // logs the error and the screen stays open with these values already written.
            AppSettings.setCycleLength(activity, cycleLength);
            AppSettings.setPeriodLength(activity, periodLength);
            // A period record with only its start time is inserted, tagged with the NewUser write
            // source. TrackLog records it only when the insert reports success.
            if (lastPeriodStart != 0) {
                PeriodCompat period = new PeriodCompat();
                period.setMenses_start(lastPeriodStart);
                SessionState.getInstance().periodWriteSource = "NewUser";
                if (AppSettings.DateUtils.insertPeriod(activity, AppSettings.backupRepository, period)) {
                    TrackLog.getInstance().addPeriod(activity, lastPeriodStart, 0L);
                }
                // The number of days between the chosen start and now goes into an analytics
                // label, e.g. a start three days ago gives 3.
                int daysNum = AppSettings.DateUtils.daysBetween(lastPeriodStart, System.currentTimeMillis());
                AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "输入_经期开始", "新用户引导对话框_2", null);
                AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "新用户引导对话框_2", "输入经期开始是今天前 " + daysNum + " 天", null);
                // A new-user type of -1 means unset. It becomes 0 when a start date was given and
                // 1 when none was; an existing type is kept.
                if (AppSettings.getNewUserType(activity) == -1) {
                    AppSettings.setNewUserType(activity, 0);
                }
            } else if (AppSettings.getNewUserType(activity) == -1) {
                AppSettings.setNewUserType(activity, 1);
            }
            // Clears the picker hand-off state so a later visit does not reuse this date or skip
            // the picker prompt.
            SessionState.getInstance().periodStartTime = 0;
            SessionState.getInstance().pickingPeriodStart = false;
            setResult(RESULT_OK);

            // finish only schedules closing, so the analytics and log calls below still run after
            // finishSetup returns.
            finishSetup();
            AnalyticsTracker.getInstance().sendEventByRegion(activity, pageName, "新用户参数设置-start_new", "", null);
            // Short cycles (10 or less) and long periods (10 or more) are also counted in separate
            // analytics events.
            if (cycleLength <= 10) {
                AnalyticsTracker.getInstance().sendEvent(this, "周期过短分析", "新用户引导设置", cycleLength + "", null);
            }
            if (periodLength >= 10) {
                AnalyticsTracker.getInstance().sendEvent(this, "经期过长分析", "新用户引导设置", periodLength + "", null);
            }
            TrackLog.getInstance().writeLog(this, "set period length " + periodLength + " cycle length " + cycleLength);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "WelcomeActivity", 4, e, "");
            e.printStackTrace();
        }
    }

    private boolean validateInput() {
        // the first check after the activity was recreated is skipped
        if (restoredState) {
            restoredState = false;
            return false;
        }
        // Checks run in a fixed order and stop at the first problem: period length, then cycle
        // length, then their order. At most one dialog results from a call, and a period problem
        // hides any cycle problem until it is resolved.
        try {
            periodLength = Integer.parseInt(periodEdit.getText().toString());
            // Any value of 10 or more is flagged unless it equals the value the user last accepted
            // in the dialog.
            if (periodLength >= 10 && acceptedPeriodLength != periodLength) {
                showPeriodErrorDialog(periodLength, periodEdit);
                return false;
            }
        } catch (NumberFormatException e) {
            ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid),
                    "显示toast/新用户设置dialog/周期长度数字输入错误");
            e.printStackTrace();
            return false;
        }

        try {
            cycleLength = Integer.parseInt(cycleEdit.getText().toString());
            // Only 21 to 36 pass without a dialog; e.g. 20 and 37 are both flagged unless already
            // accepted.
            if ((cycleLength <= 20 || cycleLength >= 37) && acceptedCycleLength != cycleLength) {
                showCycleErrorDialog(cycleLength, cycleEdit);
                return false;
            }
        } catch (NumberFormatException e) {
            ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid),
                    "显示toast/新用户设置dialog/经期长度数字输入错误");
            e.printStackTrace();
            return false;
        }

        // Reached only after both numbers parsed and passed their range checks, so both fields
        // hold current values here.
        if (periodLength > cycleLength) {
            showCycleOrderWarning();
            return false;
        }
        return true;
    }
}
