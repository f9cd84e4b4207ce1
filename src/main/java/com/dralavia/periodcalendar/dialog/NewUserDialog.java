/*
 * Collects a new user's cycle length, period length and period start date in a dialog fragment,
 * checks them, and either hands them to a SubmitCallback or stores them itself and finishes the
 * host activity. initViews fills the fields from stored settings and wires the focus, click and
 * tip listeners. validateInput runs when a length field gains focus, before the date field opens
 * the picker, and on submit; it raises error dialogs whose Continue button accepts the value.
 * submit may open the date picker first and then run again from dateSetListener once a date is
 * chosen. The host activity must be a BaseActivity, because its locale is read for the layout
 * direction and the tips.
 */
package com.dralavia.periodcalendar.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

/**
 * Hosts the setup form; the three callbacks are optional and are checked for null before each use.
 */
public class NewUserDialog extends android.support.v4.app.DialogFragment {
    private EditText cycleEdit;
    private EditText periodEdit;
    private TextView tipText;
    private EditText dateEdit;
    /**
     * Period length the user already accepted with Continue on the too-long dialog; validateInput
     * skips that dialog while the field holds this same value, and 0 means none has been accepted.
     */
    private int lastRejectedPeriod = 0;
    /**
     * Cycle length accepted with Continue, used the same way by the cycle check in validateInput.
     */
    private int lastRejectedCycle = 0;
    /**
     * Guard for the period-exceeds-cycle dialog: it is false while that dialog is open, so
     * repeated validations from focus changes do not stack copies, and OK or cancel sets it back
     * to true.
     */
    private boolean cycleErrorShowing = true;
    /**
     * Built in the constructor; receives the chosen start date from DateSelectDialog.
     */
    private DateSelectDialog.MillisSetListener dateSetListener;

    private int cycleLength;
    private int periodLength;
    /**
     * False while a length error dialog waits for an answer; the date field does not open the
     * picker until that dialog is answered.
     */
    private boolean inputValid = true;
    /**
     * Stays true until the picker has been opened once; submit opens the picker by itself only
     * while this is true and no date is chosen.
     */
    private boolean dateUnset = true;
    private Activity activity;
    /**
     * Chosen start date in epoch milliseconds; 0 means none has been picked.
     */
    private long selectedDateMillis;
    /**
     * Set when submit opened the picker, so that choosing a date continues the submission; cleared
     * when the user opens the picker by tapping the date field.
     */
    private boolean pendingSubmit = false;
    private SubmitCallback submitCallback;
    private CancelCallback cancelCallback;
    private ErrorCallback errorCallback;
    /**
     * Passed as a label with the analytics events sent from this dialog.
     */
    private final String dialogTag = "\u65b0\u7528\u6237\u53c2\u6570\u8bbe\u7f6e\u5bf9\u8bdd\u6846";

    public void setCancelCallback(CancelCallback callback) {
        cancelCallback = callback;
    }

    public void setSubmitCallback(SubmitCallback callback) {
        submitCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public NewUserDialog() {
        // Runs when a date is picked: stores it, shows it formatted, and calls submit again if
        // submit was what opened the picker.
        dateSetListener = millis -> {
            selectedDateMillis = millis;
            try {
                dateEdit.setText(AppSettings.DateUtils.formatDate(activity, selectedDateMillis, getResources().getConfiguration().locale));
            } catch (IllegalStateException e) {
                AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 1, e, "");
                e.printStackTrace();
                dateEdit.setText(AppSettings.DateUtils.formatDate(activity, selectedDateMillis, Locale.getDefault()));
            }
            if (pendingSubmit) {
                submit();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = null;
        try {
            activity = getActivity();

            // Picks the mirrored layout when the host's locale is right to left; the cast requires
            // the host to be a BaseActivity.
            mView = AppSettings.isRtl(((BaseActivity) activity).locale) ? LayoutInflater.from(getActivity()).inflate(R.layout.ldrtl_dialog_new_user, null)
                    : LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_user, null);
            initViews(mView);

            getDialog().getWindow().setBackgroundDrawableResource(R.color.no_color);
            // The title feature must be requested before the dialog's content is set, and the
            // fragment sets that content only after this method returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(false);  //disable touch outside dismiss

        } catch (Exception e) {
            // A failure while building the view is logged and reported to errorCallback; the
            // method then returns whatever view was built, or null if inflation failed.
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 0, e, "");
            e.printStackTrace();
            if (errorCallback != null) errorCallback.onError();
        }


        return mView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only cancellation, such as the back key, reaches here, because touches outside the
        // dialog are disabled in onCreateView.
        if (cancelCallback != null) cancelCallback.onCancel2();
    }


    /**
     * Initialize all views.
     *
     * @param mView The dialog view.
     */
    private void initViews(View mView) {
        tipText = (TextView) mView.findViewById(R.id.period_input_tip);
        // The tip string holds HTML markup, so it is parsed into styled text.
        Spanned tipMessage = Html.fromHtml(getString(R.string.set_average_mense_tip));
        tipText.setText(tipMessage);

        TextView startButton = (TextView) mView.findViewById(R.id.btn_start);
        cycleEdit = (EditText) mView.findViewById(R.id.dialog_edittext_cycle);
        periodEdit = (EditText) mView.findViewById(R.id.dialog_edittext_period);
        ImageView cycleTip = (ImageView) mView.findViewById(R.id.cycle_tip);
        ImageView periodTip = (ImageView) mView.findViewById(R.id.menses_tip);
        ImageView dateTip = (ImageView) mView.findViewById(R.id.date_tip);

        // Reads with -1 as the default to tell whether a cycle length is stored; if one is, it is
        // read again with 28 as the default, otherwise 28 is used.
        int cycle = AppSettings.getCycleLength(activity, -1);
        if (cycle != -1) {
            cycleLength = AppSettings.getCycleLength(activity, 28);
        } else {
            cycleLength = 28;
        }
        cycleEdit.setText(String.valueOf(cycleLength));
        // Places the cursor after the digits, so for "28" it sits at position 2.
        cycleEdit.setSelection(cycleEdit.getText().toString().length());
        // Gaining focus on either length field validates both current values, so an error in the
        // field just left shows as soon as the user moves on.
        cycleEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) validateInput();
        });

        // The stored period length is one less than the days shown, so a stored 4 is shown as 5;
        // submit subtracts the 1 again.
        periodLength = AppSettings.getPeriodLength(activity) + 1;
        periodEdit.setText(String.valueOf(periodLength));
        periodEdit.setSelection(periodEdit.getText().toString().length());
        periodEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) validateInput();
        });

        startButton.setText(getResources().getString(R.string.done).toUpperCase());
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        dateEdit = (EditText) mView.findViewById(R.id.dialog_edittext_date);
        // Not focusable, so a tap opens the date picker instead of a keyboard.
        dateEdit.setFocusable(false);
        dateEdit.setOnClickListener(v -> {
            // If the current input is invalid, return early without a date picker
            if (validateInput() && inputValid) {
                // Cleared so that a date picked from here only fills the field and does not
                // submit.
                pendingSubmit = false;
                showDatePicker();
            }
        });
        // Tip icons are shown only for locales where AppSettings allows tips; their click handlers
        // are set either way.
        if (AppSettings.shouldShowTips(((BaseActivity) activity).locale)) {
            cycleTip.setVisibility(View.VISIBLE);
            periodTip.setVisibility(View.VISIBLE);
            dateTip.setVisibility(View.VISIBLE);
        } else {
            cycleTip.setVisibility(View.GONE);
            periodTip.setVisibility(View.GONE);
            dateTip.setVisibility(View.GONE);
        }
        cycleTip.setOnClickListener(v -> showCycleTip());
        periodTip.setOnClickListener(v -> showMensesTip());
        dateTip.setOnClickListener(v -> showDateTip());

        try {
            // For Russian, the two hint lines under the length fields get fixed texts set here.
            if (getActivity().getResources().getConfiguration().locale.getLanguage().equals("ru")) {
                TextView cycleSubTip = (TextView) mView.findViewById(R.id.cycle_subtip);
                cycleSubTip.setText("\u043e\u0431\u044b\u0447\u043d\u043e \u043e\u043a\u043e\u043b\u043e 23-35 \u0434\u043d\u0435\u0439.");
                TextView periodSubTip = (TextView) mView.findViewById(R.id.period_subtip);
                periodSubTip.setText("\u043e\u0431\u044b\u0447\u043d\u043e \u043e\u043a\u043e\u043b\u043e 4-7 \u0434\u043d\u0435\u0439.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Displays the Cycle Length Error Message
     */
    private void showCycleLengthError() {
        try {
            if (cycleErrorShowing) {
                cycleErrorShowing = false;
                ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(activity);
                dialogBuilder.setMessage(getString(R.string.cycle_length_wrong));
                dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // OK and cancel both reset the period field to 4 and re-arm the guard.
                    periodLength = 4;
                    periodEdit.setText(String.valueOf(periodLength));
                    cycleErrorShowing = true;
                });
                dialogBuilder.setOnCancelListener(dialog -> {
                    periodLength = 4;
                    periodEdit.setText(String.valueOf(periodLength));
                    cycleErrorShowing = true;
                });
                dialogBuilder.create();
                dialogBuilder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCycleTip() {
        try {
            // Logs an analytics event before showing the tip; the three tip methods differ only in
            // the event label, the message and the error index.
            AnalyticsTracker.getInstance().sendEvent(activity, "i\u7cfb\u7edf", "\u65b0\u7528\u6237\u5468\u671f\u63d0\u793a", dialogTag, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.new_user_cycle_tip));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 1, e, "");
            e.printStackTrace();
        }
    }

    private void showMensesTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(activity, "i\u7cfb\u7edf", "\u65b0\u7528\u6237\u7ecf\u671f\u63d0\u793a", dialogTag, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.new_user_menses_tip));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 2, e, "");
            e.printStackTrace();
        }
    }

    private void showDateTip() {
        try {
            AnalyticsTracker.getInstance().sendEvent(activity, "i\u7cfb\u7edf", "\u65b0\u7528\u6237\u65f6\u95f4\u63d0\u793a", dialogTag, null);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.new_user_date_tip));
            builder.setPositiveButton(getString(R.string.ok), null);
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 3, e, "");
            e.printStackTrace();
        }
    }

    public void showDatePicker() {
        try {
            // Set before the picker shows, so a later submit with no date does not reopen it; if
            // the user cancels the picker, the next submit goes through with selectedDateMillis at
            // 0.
            dateUnset = false;
            Calendar c = Calendar.getInstance();
            if (selectedDateMillis != 0) {
                c.setTimeInMillis(selectedDateMillis);
            } else {
                c.setTimeInMillis(System.currentTimeMillis());
            }
            // The chosen date comes back through dateSetListener, not as a return value.
            DateSelectDialog dlg = new DateSelectDialog(activity, 0L);
            dlg.setTexts(getString(R.string.period_start_date), getString(R.string.main_period_start), getString(R.string.cancel));
            dlg.setOnMillisSetListener(dateSetListener);
            dlg.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 5, e, "");
            e.printStackTrace();
        }
    }

    //确认用户输入合法;
    private boolean validateInput() {
        // Verify the period length.
        try {
            // Period check: 10 days or more raises the too-long dialog unless this exact value was
            // already accepted. For example, 12 shows the dialog and returns false; after
            // Continue, lastRejectedPeriod is 12 and the next call passes, while 13 would prompt
            // again.
            periodLength = Integer.parseInt(periodEdit.getText().toString());
            if (periodLength >= 10) {
                if (lastRejectedPeriod != periodLength) {
                    showPeriodTooLongError(periodLength, periodEdit);
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric or empty field shows a toast and fails at once, so the cycle is not
            // checked at all.
            ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid), "显示toast/新用户设置dialog/周期长度数字输入错误");
            //无法解析数字;
            e.printStackTrace();
            return false;
        }
        // Verify the cycle length.
        try {
            cycleLength = Integer.parseInt(cycleEdit.getText().toString());
            // Cycle check: any value outside 21 to 36 raises the dialog under the same
            // accepted-value rule, so 20 and 37 are both prompted.
            if (cycleLength <= 20 || cycleLength >= 37) {
                if (lastRejectedCycle != cycleLength) {
                    showCycleTooShortError(cycleLength, cycleEdit);
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid), "显示toast/新用户设置dialog/经期长度数字输入错误");
            //无法解析数字;
            e.printStackTrace();
            return false;
        }
        // Verify that the period length does not exceed the cycle length
        if (periodLength > cycleLength) {
            showCycleLengthError();
            return false;
        }
        return true;
    }

    /**
     * Used for any cycle outside 21 to 36, too long as well as too short; it shows the value
     * underlined with an error code, then logs the code together with the value.
     */
    private void showCycleTooShortError(int length, EditText editText) {
        try {
            inputValid = false;
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            // LanguageUtils picks one of three message resources from the length, and the length,
            // wrapped in underline tags, is filled into it.
            String message = activity.getString(LanguageUtils.selectPluralEnPt(activity, length,
                    R.string.cycle_short_tip_1,
                    R.string.cycle_short_tip,
                    R.string.cycle_short_tip_2), "<u>" + length + "</u>");
            AppConfig config = AppConfig.getInstance();
            // The error code is errorCodeBase plus cycleErrorOffset from AppConfig, shown in red
            // after two line breaks.
            String errorCode = "<br><br>" + activity.getString(R.string.error_code) + " : <font color='red'>" + (config.errorCodeBase + config.cycleErrorOffset) + "</font>";
            // Newlines become <br> because Html.fromHtml treats plain newlines as spaces.
            builder.setMessage(Html.fromHtml(message.replace("\n", "<br>") + errorCode));
            builder.setPositiveButton(R.string.continue_text, (dialog, which) -> {
                inputValid = true;
                // Continue records the current value as accepted, so validateInput stops prompting
                // for it.
                lastRejectedCycle = cycleLength;
                AnalyticsTracker.getInstance().sendEvent(activity, dialogTag, "新用户参数设置-周期过短", "continue", null);
            });
            builder.setNegativeButton(R.string.change, (dialog, which) -> {
                inputValid = true;
                AnalyticsTracker.getInstance().sendEvent(activity, dialogTag, "新用户参数设置-周期过短", "change", null);
                // Change replaces the value with 28, which is inside the range that passes.
                cycleLength = 28;
                editText.setText(String.valueOf(cycleLength));
                editText.setSelection(editText.getText().toString().length());
            });
            // Dismissing counts as Continue: the value is accepted, but no analytics event is
            // sent.
            builder.setOnCancelListener(dialog -> {
                inputValid = true;
                lastRejectedCycle = cycleLength;
            });
            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode", "" + (config.errorCodeBase + config.cycleErrorOffset), "" + length, null);
            TrackLog.getInstance().writeLog(activity, (config.errorCodeBase + config.cycleErrorOffset) + " input cycle length " + length);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 6, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as showCycleTooShortError for a period of 10 days or more, using
     * periodErrorOffset and resetting the field to 4 on Change.
     */
    private void showPeriodTooLongError(int length, EditText editText) {
        try {
            inputValid = false;
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
            String message = activity.getString(LanguageUtils.selectPluralEnPt(activity, length,
                    R.string.menses_long_tip_1,
                    R.string.menses_long_tip,
                    R.string.menses_long_tip_2), "<u>" + length + "</u>");
            AppConfig config = AppConfig.getInstance();
            String errorCode = "<br><br>" + getString(R.string.error_code) + " : <font color='red'>" + (config.errorCodeBase + config.periodErrorOffset) + "</font>";
            builder.setMessage(Html.fromHtml(message.replace("\n", "<br>") + errorCode));
            final int code = config.errorCodeBase + config.periodErrorOffset;
            builder.setPositiveButton(R.string.continue_text, (dialog, which) -> {
                inputValid = true;
                lastRejectedPeriod = periodLength;
                AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode点击", "" + code, "continue", null);
            });
            builder.setNegativeButton(R.string.change, (dialog, which) -> {
                inputValid = true;
                periodLength = 4;
                editText.setText(String.valueOf(periodLength));
                editText.setSelection(editText.getText().toString().length());
                AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode点击", "" + code, "change", null);
            });
            builder.setOnCancelListener(dialog -> {
                inputValid = true;
                lastRejectedPeriod = periodLength;
            });
            builder.create();
            builder.show();

            AnalyticsTracker.getInstance().sendEvent(activity, "ErrorCode", "" + (config.errorCodeBase + config.periodErrorOffset), "" + length, null);
            TrackLog.getInstance().writeLog(activity, (config.errorCodeBase + config.periodErrorOffset) + " input period length " + length);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 7, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Called by the start button, and again by dateSetListener when submit itself opened the
     * picker.
     */
    private void submit() {
        // Dismiss any open soft keyboards.
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(dateEdit.getWindowToken(), 0);

        if (validateInput()) {
            // Values let through by Continue are still limited to 1 to 99 here; for example, a
            // cycle of 150 accepted with Continue passes validateInput but stops at the toast
            // below.
            if (periodLength <= 0 || periodLength > 99) {
                ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid), "显示toast/新用户设置dialog/周期长度数字输入错误");
                return;
            }
            if (cycleLength <= 0 || cycleLength > 99) {
                ToastUtils.showToast(new WeakReference<>(activity), getString(R.string.number_invalid), "显示toast/新用户设置dialog/经期长度数字输入错误");
                return;
            }
            // When no date is chosen and the picker has never been opened, submission waits: the
            // picker opens and dateSetListener calls submit again.
            if (selectedDateMillis == 0 && dateUnset) {
                pendingSubmit = true;
                showDatePicker();
                return;
            }
            if (periodLength > cycleLength) {
                showCycleLengthError();
                return;
            }

            // The callback receives the period in days as entered, the cycle length and the start
            // date, which is 0 if the picker was closed without a choice.
            if (submitCallback != null) {
                submitCallback.onSubmit(periodLength, cycleLength, selectedDateMillis);
            } else {
                try {
                    // Without a callback, the entered lengths are stored here, the period one less
                    // than its days as NewUserActivity stores it. uid is set to 0 if unset on first
                    // use, and the hosting activity is finished.
                    dismiss();
                    if (activity != null) {
                        AppSettings.setCycleLength(activity, cycleLength);
                        AppSettings.setPeriodLength(activity, periodLength - 1);
                        // A default user is created only when uid is unset (-1); creation is tried
                        // a second time if the first call returns false, and uid becomes 0 only
                        // after a success.
                        if (AppSettings.getPreferences(activity).getInt("uid", -1) == -1) {
                            if (AppSettings.DateUtils.createDefaultUser(activity, AppSettings.backupRepository)) {
                                AppSettings.getPreferences(activity).edit().putInt("uid", 0).commit();
                            } else if (AppSettings.DateUtils.createDefaultUser(activity, AppSettings.backupRepository)) {
                                AppSettings.getPreferences(activity).edit().putInt("uid", 0).commit();
                            }
                        }

                        // Clears the shared reference before finishing the host.
                        SessionState.getInstance().mainActivity = null;
                        activity.finish();
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(activity, "NewUserDialog", 4, e, "");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Implemented by hosts that store the values themselves; when it is set, this dialog neither
     * dismisses itself nor saves anything.
     */
    public interface SubmitCallback {
        void onSubmit(int periodLength, int cycleLength, long startDate);
    }

    /**
     * Called from onCancel when the dialog is cancelled.
     */
    public interface CancelCallback {
        void onCancel2();
    }

    /**
     * Called when building the view throws.
     */
    public interface ErrorCallback {
        void onError();
    }
}
