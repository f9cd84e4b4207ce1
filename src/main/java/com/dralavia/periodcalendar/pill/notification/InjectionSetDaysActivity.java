/*
 * Edits the reminder for one stored contraceptive pill, loaded by the id in the launching intent,
 * and serves as the base for editors of other kinds that swap in their own strings, count and
 * schedule rows. onCreate builds the rows into the container, reads the intent and pill into them,
 * then wires each row's handlers. Edits stay in fields such as weeks and startTimeMillis, or in
 * the pill's own fields, until the done button, the back key or the floating button passes
 * validateInput and saveInjectionSettings writes everything and closes the screen. Sound and
 * vibration go through the pill's notification channel when one exists and through the pill's
 * alert setting otherwise.
 */
package com.dralavia.periodcalendar.pill.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.NumberPickerDialog;
import com.dralavia.periodcalendar.dialog.TimePickerDialog;
import com.dralavia.periodcalendar.notification.NotificationChannelHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.UriUtils;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillInjection;
import com.dralavia.periodcalendar.pill.notification.reminderviews.CheckboxItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.DividerItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.DropdownItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.EditTextItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.InfoItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.TextViewItem;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.view.CustomRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * The injection reminder editor. The ring and patch editors extend it: each kind has its own
 * strings, count, schedule rows and stored settings, and shares the rest.
 */
public class InjectionSetDaysActivity extends BaseSettingActivity {

    // The strings of this kind of contraceptive; a subclass sets its own in an initializer.
    int tipRes = R.string.contraceptive_injection_tip_1;
    int scheduleRes = R.string.contraceptive_injection_tip_2;
    int startDateRes = R.string.contraceptive_injection_tip_3;
    int wikiRes = R.string.contraceptive_injection_wiki;
    int defaultMessageRes = R.string.contraceptive_injection_default_notificaiton_text;
    int defaultNameRes = R.string.contracptive_injection;
    /**
     * Goes into the crash-log line, the analytics labels and the empty-name toast tag, so each
     * kind's entries stay apart.
     */
    String kindLabel = "避孕针";

    /**
     * Taken from the "isNew" extra; leaving a new pill without saving marks it with status 2, and
     * saving a new pill raises the count of its kind.
     */
    private boolean isNew = false;
    /**
     * The "from" extra, 0 by default; when it is 1, exitActivity reopens NotePillActivity with the
     * cell before finishing.
     */
    private int from;
    /**
     * The "pill_id" extra, 0 when absent; the pill is loaded with it, and the notification switch
     * uses it to set the status and find the channel.
     */
    private long pillId;

    /**
     * Only carried through, so exitActivity can hand it back to NotePillActivity.
     */
    private Cell cell;

    /**
     * Set when the system channel settings are opened, so onResume rereads the channel once the
     * user returns.
     */
    private boolean ringtoneChanged = false;

    private CustomRelativeLayout root;

    private CycleCalculator dateFormatter;

    LinearLayout tipsLayout;
    TextView tipsText;
    TextView tipsButton;

    LinearLayout container;
    private PillInjection pillInjection;
    Pill pill;
    CheckboxItem notificationRow;
    TextViewItem timeRow;
    private SwitchCompat notificationSwitch;
    EditTextItem pillNameRow;
    EditText pillNameEdit;

    TextViewItem scheduleRow;
    /**
     * The interval shown in the schedule row; the picker changes only this field, and saveSchedule
     * writes it to pillInjection.
     */
    private int weeks;
    TextViewItem startDateRow;
    /**
     * The chosen start as epoch millis, local midnight once picked; the pill gets it only in
     * saveInjectionSettings, so leaving without saving drops a changed date.
     */
    long startTimeMillis;
    EditTextItem messageRow;
    EditText messageEdit;
    DropdownItem soundRow;
    CheckboxItem vibrateRow;
    SwitchCompat vibrateSwitch;
    InfoItem wikiRow;

    private FloatingActionButton addButton;

    /**
     * The "pill_model" extra; only the value 1 shows the notification row.
     */
    private int pillModel;

    /**
     * Passed as the "from" argument of validateInput, which shows the rename prompt only for 1,
     * and used as the default for the "from" extra.
     */
    private final int fromReminderList = 0;

    @Override
    public void setPageName() {
        // pageName labels the analytics events sent from this screen.
        pageName = "避孕针提醒设置";
    }

    @Override
    protected int getLayoutId() {
        // The layout must supply root, tips_layout, tips, btn_tips, container and add, which
        // bindViews looks up.
        return R.layout.reminder_setting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: loadIntentData fills the schedule and start-date rows made in bindViews,
        // and setupListeners reads the pill that loadIntentData loads.
        bindViews();
        loadIntentData();
        setupListeners();

        AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, "open", "open", pageName, null);
    }

    public void bindViews() {
        root = findViewById(R.id.root);
        tipsLayout = findViewById(R.id.tips_layout);
        tipsText = findViewById(R.id.tips);
        tipsButton = findViewById(R.id.btn_tips);

        container = findViewById(R.id.container);
        // Clears the container so it holds only the rows added below, in this order.
        container.removeAllViews();

        notificationRow = new CheckboxItem(this);
        notificationRow.setKey(R.string.notification);
        notificationSwitch = notificationRow.getSwitch();
        container.addView(notificationRow.getView());

        timeRow = new TextViewItem(this);
        timeRow.setKeyRes(R.string.time);
        container.addView(timeRow.getView());

        container.addView(new DividerItem(this, false).getView());

        pillNameRow = new EditTextItem(this);
        pillNameRow.setTitleRes(R.string.pill_name);
        pillNameEdit = pillNameRow.getEditText();
        container.addView(pillNameRow.getView());

        container.addView(new DividerItem(this, false).getView());

        // A hook that subclasses override to put their own schedule rows between the name and the
        // start date.
        bindScheduleRows();

        startDateRow = new TextViewItem(this);
        startDateRow.setKeyRes(startDateRes);
        container.addView(startDateRow.getView());

        container.addView(new DividerItem(this, true).getView());

        messageRow = new EditTextItem(this);
        messageRow.setTitleRes(R.string.message);
        messageEdit = messageRow.getEditText();
        container.addView(messageRow.getView());

        soundRow = new DropdownItem(this);
        soundRow.setKey(R.string.sound);
        container.addView(soundRow.getView());

        vibrateRow = new CheckboxItem(this);
        vibrateRow.setKey(R.string.vibrate);
        vibrateSwitch = vibrateRow.getSwitch();
        container.addView(vibrateRow.getView());

        container.addView(new DividerItem(this, true).getView());

        wikiRow = new InfoItem(this);
        wikiRow.setTextRes(wikiRes);
        container.addView(wikiRow.getView());


        addButton = findViewById(R.id.add);

        // Starts hidden; onCreateOptionsMenu picks its menu by this button's visibility, and the
        // size listener hides it again when the keyboard opens.
        addButton.setVisibility(View.GONE);
    }

    public void loadIntentData() {
        dateFormatter = AppSettings.DateUtils;

        Intent intent = getIntent();
        from = intent.getIntExtra("from", fromReminderList);
        cell = (Cell) getIntent().getSerializableExtra("cell");
        isNew = intent.getBooleanExtra("isNew", false);
        pillModel = intent.getIntExtra("pill_model", 0);
        pillId = intent.getLongExtra("pill_id", 0);

        PillRecordDao pillDao = new PillRecordDao();
        // The rows, schedule, title and listeners all read from this pill.
        pill = pillDao.getPill(this, pillId, false);
        // One app-wide setting decides the tips box; dismissing it here turns it off for every
        // screen that reads the setting.
        if (AppSettings.isTipVisible(this)) {
            tipsLayout.setVisibility(View.VISIBLE);
        } else {
            tipsLayout.setVisibility(View.GONE);
        }
        tipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setTipVisible(InjectionSetDaysActivity.this, false);
                tipsLayout.setVisibility(View.GONE);
            }
        });

        // Needs the schedule row, so bindViews must have run first.
        loadSchedule();

        startTimeMillis = pill.getStartDate();
        // Only the row shows the formatted date; the pill keeps its old start until the user
        // saves.
        startDateRow.setValue(dateFormatter.formatDate(this, startTimeMillis, locale));

    }

    /** The schedule rows, between the name and the start date. */
    void bindScheduleRows() {
        scheduleRow = new TextViewItem(this);
        scheduleRow.setTitle(this.getString(R.string.pill_schedule));
        scheduleRow.setKeyRes(scheduleRes);
        container.addView(scheduleRow.getView());
    }

    /** Reads the schedule of the pill into the rows and lets them change it. */
    void loadSchedule() {
        // The schedule is read from, and later saved through, this wrapper around the pill.
        pillInjection = new PillInjection(this, pill);
        weeks = pillInjection.getWeeks();

        // Picks the unit by the count: 1 gives "1 week", 4 gives "4 weeks", and 0 would also take
        // the singular.
        if (weeks > 1) {
            scheduleRow.setValue(String.valueOf(weeks) + " " + this.getString(R.string.weeks));
        } else {
            scheduleRow.setValue(String.valueOf(weeks) + " " + this.getString(R.string.week));
        }
        scheduleRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker gets 1, the current weeks and 52; the chosen number replaces weeks in
                // memory only, with the same unit rule as above.
                NumberPickerDialog dialog = new NumberPickerDialog(InjectionSetDaysActivity.this, 1, weeks, 52, new NumberPickerDialog.NumberSetListener() {
                    @Override
                    public void onNumberSet(int number) {
                        weeks = number;
                        if (weeks > 1) {
                            scheduleRow.setValue(String.valueOf(weeks) + " " + getString(R.string.weeks));
                        } else {
                            scheduleRow.setValue(String.valueOf(weeks) + " " + getString(R.string.week));
                        }
                    }
                });
                dialog.setTitleText(InjectionSetDaysActivity.this.getString(scheduleRes));
                dialog.show();
            }
        });
    }

    /** Stores the schedule with the pill's other settings. */
    void saveSchedule() {
        // Runs last in saveInjectionSettings, after the name, start date, status and message are
        // set on the pill, then logs id/kind/weeks/date, e.g. "15/label/4/formatted date".
        pillInjection.setWeeks(weeks);
        AppSettings.PillDao.savePill(this, pillInjection);
        CrashLogger.getInstance().appendLog(InjectionSetDaysActivity.this, pill.getId() + "/" + kindLabel + "/" + weeks + "/" + AppSettings.DateUtils.formatDate(startTimeMillis));

        AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, kindLabel, "" + pill.getName(), "week:" + weeks, null);
    }

    /** How many pills of this kind were saved; the first keeps the default name. */
    int getKindCount() {
        // Subclasses override this pair to keep a separate counter for their kind.
        return AppSettings.getInjectionCount(this);
    }

    void setKindCount(int count) {
        AppSettings.setInjectionCount(this, count);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (addButton.getVisibility() != View.VISIBLE) {
            if (ThemeManager.getInstance().getTheme(this) == 1) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.classic_new_done, menu);
            } else {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.done, menu);
            }
        } else {
            if (ThemeManager.getInstance().getTheme(this) == 1) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.classic_new_tip, menu);
            } else {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.tip, menu);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Hides the keyboard first, then shows the wiki text; a failure while building the
            // dialog is logged and the item still counts as handled.
            case R.id.menu_tip:
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pillNameEdit.getWindowToken(), 0);
                try {
                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                    AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, "i系统", kindLabel + "wiki", pageName, null);
                    builder.setMessage(getString(wikiRes));

                    builder.setPositiveButton(getString(R.string.ok), null);

                    builder.create();
                    builder.show();
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(this, "CalendarLegendActivity", 3, e, "");
                    e.printStackTrace();
                }
                return true;
            // Saves only when the name passes validateInput; otherwise the toast or prompt from
            // validateInput is left on screen.
            case R.id.menu_done:
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pillNameEdit.getWindowToken(), 0);
                if (validateInput(fromReminderList)) {
                    AnalyticsTracker.getInstance().sendEvent(this, "open", "actionbar-done", pageName, null);
                    saveInjectionSettings();
                }
                return true;
            case android.R.id.home:
                ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pillNameEdit.getWindowToken(), 0);
                // A new pill that is abandoned is marked 2 in memory and in storage and the screen
                // closes without saving; an existing pill is saved, as with done.
                if (isNew) {
                    pill.setNotificationSwitch(2);
                    AppSettings.PillDao.setPillStatus(this, pill.getId(), 2);
                    AnalyticsTracker.getInstance().sendEvent(this, "open", "actionbar-back", pageName, null);
                    exitActivity();
                } else {
                    if (validateInput(fromReminderList)) {
                        AnalyticsTracker.getInstance().sendEvent(this, "open", "actionbar-back-save", pageName, null);
                        saveInjectionSettings();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupListeners() {

        // A height drop, e.g. oldH 1800 to h 1000 when the keyboard opens, hides the button and
        // redraws the menu at once; growth posts message 0, which redraws the menu 500 ms later.
        root.setOnSizeChangedListener(new CustomRelativeLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged2(int w, int h, int oldW, int oldH) {

                if (oldH > h) {
                    addButton.setVisibility(View.GONE);
                    supportInvalidateOptionsMenu();
                } else {
                    handler.sendEmptyMessageDelayed(0, 500);
                }

            }
        });

        // Kept final so the text watcher below can use the same language check.
        final String language = locale.getLanguage().toLowerCase();

        // Every language but Korean builds the title from the name and the alert string; Korean
        // appends a fixed phrase.
        if (!language.equals("ko")) {
            setToolbarTitle(pill.getName() + " " + getString(R.string.alert));
        } else {
            setToolbarTitle(pill.getName() + " 알림 설정");
        }

        pillNameEdit.setText(pill.getName());
        // Puts the cursor at the trimmed length, so for "Depo " it lands after "o", before the
        // trailing space.
        pillNameEdit.setSelection(pillNameEdit.getText().toString().trim().length());

        tipsText.setText(getString(tipRes));

        // Hidden unless pillModel is 1.
        notificationRow.getView().setVisibility(View.GONE);
        if (pillModel == 1) {
            notificationRow.getView().setVisibility(View.VISIBLE);
        }
        // Starts on; a tap turns it off, sets status 0, deletes the pill's channel and closes the
        // screen without saving the other edits.
        notificationSwitch.setChecked(true);
        notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationSwitch.setChecked(false);
                AppSettings.PillDao.setPillStatus(InjectionSetDaysActivity.this, pillId, 0);
                NotificationChannelHelper.getInstance().deleteChannel(InjectionSetDaysActivity.this, String.valueOf(pillId + 20000000L));
                exitActivity();
            }
        });

        // Keeps a default message in step with the name: if the message equals the default for the
        // old name "A", renaming to "B" rewrites it to the default for "B"; a custom message is
        // left alone.
        pillNameEdit.addTextChangedListener(new TextWatcher() {
            // Carries the check from beforeTextChanged to afterTextChanged, and is cleared once
            // used so one reset follows one match.
            boolean pendingReset = false;

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Updates the toolbar title on every keystroke, with the same language rule as the
                // initial title.
                if (!language.equals("ko")) {
                    setToolbarTitle(s + " " + getString(R.string.alert));
                } else {
                    setToolbarTitle(s + " 알림 설정");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                String defaultText = getString(defaultMessageRes, s);
                if (messageEdit.getText().toString().trim().equals(defaultText)) {
                    pendingReset = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pendingReset) {
                    pendingReset = false;
                    messageEdit.setText(getString(defaultMessageRes, s));
                    messageEdit.setSelection(messageEdit.getText().toString().length());
                }
            }
        });

        startDateRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });

        // Unlike the start date, a picked time goes straight into the pill's hour and minute.
        timeRow.setValue(CycleCalculator.formatTime(InjectionSetDaysActivity.this, pill.getHour(), pill.getMinute()));
        timeRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, pageName, "点击设置时间", "", null);
                TimePickerDialog dialog = new TimePickerDialog(InjectionSetDaysActivity.this, pill.getHour(), pill.getMinute(), new TimePickerDialog.TimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute) {
                        pill.setHour(hour);
                        pill.setMinute(minute);
                        timeRow.setValue(CycleCalculator.formatTime(InjectionSetDaysActivity.this, hour, minute));
                    }
                });
                dialog.setTitleText(InjectionSetDaysActivity.this.getString(R.string.notification_time));
                dialog.show();
            }
        });

        // A null or empty stored message becomes the default text filled with the pill's name.
        if ((pill.getMessage() == null) || pill.getMessage().equals("")) {
            pill.setMessage(getString(defaultMessageRes, pill.getName()));
        }
        messageEdit.setText(pill.getMessage());
        messageEdit.setSelection(messageEdit.getText().toString().length());

        // The switch itself ignores taps, so the row's handler alone decides whether to open the
        // channel settings or to toggle.
        vibrateSwitch.setClickable(false);
        vibrateRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the channel exists, vibration is edited in the system channel settings and
                // reread in onResume; otherwise the alert setting's flag is flipped and shown.
                String channelId = String.valueOf(pill.getId() + 20000000L);
                if (NotificationChannelHelper.getInstance().hasChannel(InjectionSetDaysActivity.this, channelId)) {
                    NotificationChannelHelper.getInstance().openChannelSettings(InjectionSetDaysActivity.this, String.valueOf(pill.getId() + 20000000L));
                    ringtoneChanged = true;
                } else {
                    pill.getAlertSetting().setVibrate(!pill.getAlertSetting().isVibrate());
                    vibrateSwitch.setChecked(pill.getAlertSetting().isVibrate());
                    AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, pageName, "震动开关", "" + pill.getAlertSetting().isVibrate(), null);
                }
            }
        });

        // With a channel, the sound is edited in the system settings; without one, the ringtone
        // picker opens with request code 0 and the current uri, and onActivityResult takes the
        // result.
        soundRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, pageName, "点击选择铃声", "", null);
                try {
                    String channelId = String.valueOf(pill.getId() + 20000000L);
                    if (NotificationChannelHelper.getInstance().hasChannel(InjectionSetDaysActivity.this, channelId)) {
                        NotificationChannelHelper.getInstance().openChannelSettings(InjectionSetDaysActivity.this, channelId);
                        ringtoneChanged = true;
                    } else {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(pill.getAlertSetting().getRingtoneUri()));
                        startActivityForResult(intent, 0);
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(InjectionSetDaysActivity.this, getClass().getSimpleName(), 1, e, "");
                    e.printStackTrace();
                }

            }
        });

        // Runs after the sound and vibrate rows exist, since it writes into both.
        refreshReminderState();

        // Same path as the done item: hide the keyboard, validate, save.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) InjectionSetDaysActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pillNameEdit.getWindowToken(), 0);
                if (validateInput(fromReminderList)) {
                    AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, "open", "FloatButton-save", pageName, null);
                    saveInjectionSettings();
                }
            }
        });
    }

    /**
     * From Oreo on, creates the channel from the alert setting if it is missing, then copies its
     * vibration and sound back into the rows and the alert setting; earlier systems show the alert
     * setting directly. Any exception is printed and the rows keep what they had.
     */
    private void refreshReminderState() {
        try {
            if (NotificationChannelHelper.getInstance().isOreoOrLater()) {
                // Channel ids are the pill id offset by 20000000
                NotificationChannel channel = NotificationChannelHelper.getInstance().getChannel(InjectionSetDaysActivity.this, String.valueOf(pill.getId() + 20000000L));
                if (channel == null) {
                    NotificationChannelHelper.getInstance().createPillChannel(this, pill.getName(), String.valueOf(pill.getId() + 20000000L), pill.getAlertSetting());
                }
                channel = NotificationChannelHelper.getInstance().getChannel(this, String.valueOf(pill.getId() + 20000000L));
                vibrateSwitch.setChecked(channel.shouldVibrate());
                Uri sound = channel.getSound();
                Ringtone ringtone = null;
                if (sound != null) {
                    ringtone = RingtoneManager.getRingtone(this, sound);
                }
                // A channel without a sound, or one whose uri no ringtone matches, clears the
                // stored uri and path and shows silent.
                if (sound == null || ringtone == null) {
                    pill.getAlertSetting().setRingtoneUri("");
                    pill.getAlertSetting().setRingtonePath("");
                    soundRow.setValue(getString(R.string.silent));
                } else {
                    pill.getAlertSetting().setRingtoneUri(sound.toString());
                    pill.getAlertSetting().setRingtonePath(UriUtils.getPathFromUri(this, sound));
                    pill.getAlertSetting().setRingEnabled(true);
                    soundRow.setValue(ringtone.getTitle(this));
                }
            } else {
                // Before Oreo an empty ringtone path hides the sound row; otherwise the path
                // itself is its label.
                vibrateSwitch.setChecked(pill.getAlertSetting().isVibrate());
                String str = pill.getAlertSetting().getRingtonePath();
                if (str.equals("")) {
                    soundRow.getView().setVisibility(View.GONE);
                } else {
                    soundRow.getView().setVisibility(View.VISIBLE);
                    soundRow.setValue(str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens at the current start; a picked day becomes 00:00:00.000 local time of that day, stored
     * in startTimeMillis and shown in the row.
     */
    private void showStartDatePicker() {
        final Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startTimeMillis);
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // monthOfYear is zero-based, as Calendar.set expects.
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                startTimeMillis = calendar.getTimeInMillis();
                startDateRow.setValue(dateFormatter.formatDate(InjectionSetDaysActivity.this, startTimeMillis, locale));
            }
        }, startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH), 0L,
                AppSettings.DateUtils.addDays(System.currentTimeMillis(), 3000), AppConfig.getInstance().maxDate);
        dialog.setTexts(getString(startDateRes),
                getString(R.string.date_time_set),
                getString(R.string.cancel));
        dialog.setRangeLimited(true);
        dialog.show();
    }

    /**
     * A name that is empty after trimming focuses the field, shows a toast and returns false, so
     * callers skip saving.
     */
    private boolean validateInput(int from) {
        String name = (new StringBuilder()).append(pillNameEdit.getText().toString().trim()).toString();
        if (name.equals("")) {
            pillNameEdit.requestFocus();
            ToastUtils.showToast(new WeakReference<>(this), getString(R.string.please_input_pill_name), "显示toast/" + kindLabel + "提醒天数设置页/药物名称为空");
            return false;
        }
        // The rename prompt appears only when the "from" argument is 1, none of this kind has been
        // saved yet (count 0), and the name is still the default one. "Skip" saves right away, so
        // returning false here stops the caller from saving a second time.
        if (from == 1
                && getKindCount() == 0
                && name.equals(getString(defaultNameRes))) {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.rename_pill_name);

            builder.setPositiveButton(getString(R.string.rename).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Rename selects the whole name and forces the keyboard open, so typing
                    // replaces it.
                    pillNameEdit.requestFocus();
                    pillNameEdit.setSelection(0, pillNameEdit.getText().toString().length());
                    InputMethodManager inputManager =
                            (InputMethodManager) InjectionSetDaysActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
            builder.setNegativeButton(getString(R.string.skip).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Skip saves with the default name and leaves the screen.
                    saveInjectionSettings();
                }
            });
            builder.show();
            return false;
        }

        return true;
    }

    private void saveInjectionSettings() {
        // The caller gets RESULT_OK on every save.
        setResult(Activity.RESULT_OK);
        if (isNew) {
            // Only new pills bump the count of their kind, which names the next new one and which
            // the default-name prompt in validateInput checks for zero.
            setKindCount(getKindCount() + 1);
        }
        // The trimmed name is written to the pill and to stored pill names before the start date,
        // status and message are set.
        pill.setName(pillNameEdit.getText().toString().trim());
        AppSettings.PillDao.updatePillName(this, pill.getName(), pill.getId());
        AppSettings.PillDao.savePills(this);

        //save
        pill.setStartDate(startTimeMillis);

        // Status 1 on save, where abandoning a new pill sets 2 and the notification switch sets 0.
        pill.setNotificationSwitch(1);
        pill.setMessage(messageEdit.getText().toString().trim());

        // Writes the schedule and logs the save; exitActivity comes last.
        saveSchedule();

        exitActivity();
    }

    private void exitActivity() {
        // Only a caller that passed from 1 gets NotePillActivity reopened with its cell; every
        // path finishes this activity.
        if (from == 1) {
            Intent intent = new Intent(InjectionSetDaysActivity.this, NotePillActivity.class);
            intent.putExtra("cell", cell);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Same rules as the home item: a new pill is marked 2 and left unsaved, an existing one is
        // validated and saved.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pillNameEdit.getWindowToken(), 0);
            if (isNew) {
                pill.setNotificationSwitch(2);
                AppSettings.PillDao.setPillStatus(this, pill.getId(), 2);
                AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, "open", "key-back", pageName, null);
                exitActivity();
            } else {
                if (validateInput(fromReminderList)) {
                    AnalyticsTracker.getInstance().sendEvent(InjectionSetDaysActivity.this, "open", "key-back-save", pageName, null);
                    saveInjectionSettings();
                }
            }

            // The key is consumed even when validation fails, so the screen stays open.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the ringtone picker uses request code 0, and a cancelled pick changes nothing.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // No uri means the user chose silent, so the stored uri and path are cleared.
                if (uri == null) {
                    pill.getAlertSetting().setRingtoneUri("");
                    pill.getAlertSetting().setRingtonePath("");
                    soundRow.setValue(getString(R.string.silent));
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                    // A uri that no ringtone matches leaves the previous sound as it was.
                    if (ringtone != null) {
                        pill.getAlertSetting().setRingtoneUri(uri.toString());
                        pill.getAlertSetting().setRingtonePath(UriUtils.getPathFromUri(this, uri));
                        pill.getAlertSetting().setRingEnabled(true);
                        soundRow.setValue(ringtone.getTitle(this));
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread only after this screen sent the user to the channel settings, so the rows show
        // what was changed there.
        if (ringtoneChanged) {
            ringtoneChanged = false;
            refreshReminderState();
        }
    }

    /**
     * Message 0 redraws the options menu; the size listener posts it 500 ms after the layout
     * grows.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    supportInvalidateOptionsMenu();
                    break;
            }
        }
    };
}
