/*
 * Builds the drinking-water reminder settings screen, lets the user edit it and saves it as a JSON
 * string in app settings. onCreate calls findView, initData and initView in that order: findView
 * adds the rows, initData loads the stored JSON or defaults into fields, and initView fills the
 * rows and attaches the handlers. Each edit updates the fields and sets settingsChanged.
 * saveSettings turns those fields back into JSON, stores it, enables the reminder, refreshes
 * reminders and finishes. Sound and vibration come from notification channel "11" when channels
 * are supported, and otherwise from the ringPath, ringUrl and vibrate fields.
 */
package com.dralavia.periodcalendar.setting;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.TimePickerDialog;
import com.dralavia.periodcalendar.theme.ThemeHelper;
import com.dralavia.periodcalendar.utils.RingtoneUtils;
import com.dralavia.periodcalendar.notification.NotificationHelper;
import com.dralavia.periodcalendar.notification.reminder.ReminderManager;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.item.DividerItem;
import com.dralavia.periodcalendar.setting.item.EditTextItem;
import com.dralavia.periodcalendar.setting.item.SettingValueItem;
import com.dralavia.periodcalendar.setting.item.SwitchItem;
import com.dralavia.periodcalendar.setting.item.TimeItem;

import org.json.JSONException;
import org.json.JSONObject;
import com.dralavia.periodcalendar.util.LanguageUtils;

/**
 * The base class is expected to inflate getLayoutId and to call setPageName. The row items here
 * wrap their own views, which findView adds to the container.
 */
public class DrinkWaterReminderActivity extends BaseSettingActivity {


    LinearLayout containerLayout;
    TimeItem startTimeItem;
    TimeItem endTimeItem;
    SettingValueItem intervalItem;
    EditTextItem messageItem;
    EditText messageEdit;
    SettingValueItem soundItem;
    SwitchItem vibrateItem;
    SwitchCompat vibrateSwitch;
    /**
     * The start and end times are kept as separate hour and minute fields, and are packed into
     * HHMM integers only when read from or written to JSON.
     */
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * When chosen through the dialog, this is a multiple of 30 from 30 to 240. The dialog's
     * preselected index is derived from it.
     */
    private int intervalMinutes; // 间隔分钟
    /**
     * An empty value means the default localized message is shown and used. Any other value is the
     * user's own trimmed text.
     */
    private String describe = "";
    /**
     * ringUrl and ringPath are always passed as a pair to NotificationHelper.getRingtoneUri. Both
     * empty is how silent is stored.
     */
    private String ringUrl = "";
    private String ringPath = "";
    private boolean vibrate = false;
    /**
     * This is set just before the app hands the user to the system channel settings. onResume
     * clears it once and re-reads the channel.
     */
    private boolean ringtoneChanged = false;
    /**
     * back() reads this to decide whether to ask about saving. Any edit handler sets it, and so
     * does a return from channel settings.
     */
    boolean settingsChanged = false;

    @Override
    public void findView() {
        containerLayout = (LinearLayout) findViewById(R.id.container);
        // Clearing the container first means a second call to findView rebuilds the rows instead
        // of adding duplicates.
        containerLayout.removeAllViews();

        // 时间开始
        startTimeItem = new TimeItem(this);
        startTimeItem.setTitle(R.string.start);
        startTimeItem.setHeader(getString(R.string.pill_schedule));
        containerLayout.addView(startTimeItem.getView());

        DividerItem divider = new DividerItem(this, false, false);
        containerLayout.addView(divider.getView());

        // 时间结束
        endTimeItem = new TimeItem(this);
        endTimeItem.setTitle(R.string.end);
        containerLayout.addView(endTimeItem.getView());

        divider = new DividerItem(this, false, true);
        containerLayout.addView(divider.getView());

        // 间隔
        intervalItem = new SettingValueItem(this);
        intervalItem.setTitle(R.string.interval);
        containerLayout.addView(intervalItem.getView());

        divider = new DividerItem(this, true, true);
        containerLayout.addView(divider.getView());


        // 消息
        messageItem = new EditTextItem(this);
        messageItem.setTitle(R.string.message);
        messageEdit = messageItem.getEditText();
        containerLayout.addView(messageItem.getView());

        // 声音
        soundItem = new SettingValueItem(this);
        soundItem.setTitle(R.string.sound);
        containerLayout.addView(soundItem.getView());

        // 震动
        vibrateItem = new SwitchItem(this);
        vibrateItem.setTitle(R.string.vibrate);
        vibrateSwitch = vibrateItem.getSwitch();

        containerLayout.addView(vibrateItem.getView());
    }

    @Override
    public void initData() {
        String settings = AppSettings.getWaterReminderSettings(this);
        // An empty string means nothing has been saved yet. The defaults are 10:00 to 21:00,
        // hourly, vibrate on, and the system default notification sound.
        if (settings.equals("")) {
            startHour = 10;
            startMinute = 0;
            endHour = 21;
            endMinute = 0;
            intervalMinutes = 60;
            describe = "";
            ringPath = "";
            vibrate = true;
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (defaultUri != null) {
                ringUrl = defaultUri.toString();
            }
        } else {
            try {
                JSONObject obj = new JSONObject(settings);
                int startTime = obj.optInt("startTime", 1000);
                // Times are stored as HHMM. For example, 2130 becomes 2130 / 100 = 21 hours and
                // 2130 % 100 = 30 minutes.
                startHour = startTime / 100;
                startMinute = startTime % 100;
                int endTime = obj.optInt("endTime", 2100);
                endHour = endTime / 100;
                endMinute = endTime % 100;

                intervalMinutes = obj.optInt("interval", 60);

                describe = obj.optString("describe", "");
                ringPath = obj.optString("ringPath", "");
                ringUrl = obj.optString("ringUrl", "");

                vibrate = obj.optBoolean("isVibrate", true);

            } catch (JSONException e) {
                e.printStackTrace();
                startHour = 10;
                startMinute = 0;
                endHour = 21;
                endMinute = 0;
                intervalMinutes = 60;
                describe = "";
                ringPath = "";
                ringUrl = "";
                vibrate = true;
            }
        }
    }

    @Override
    public void initView() {
        setTitle(getString(R.string.drink_reminder));
        startTimeItem.setValue(CycleCalculator.formatTime(this, startHour, startMinute));
        endTimeItem.setValue(CycleCalculator.formatTime(this, endHour, endMinute));

        // The label is in fractional hours. For example, 90 minutes becomes 1.5.
        intervalItem.setValue(LanguageUtils.formatHours(this, intervalMinutes / 60.0f));

        // An empty describe shows the default message text. The text watcher below maps that text
        // back to empty.
        if (describe.equals("")) {
            messageEdit.setText(getString(R.string.time_to_drink_water));
        } else {
            messageEdit.setText(describe);
        }
        // Moves the cursor to the end of the prefilled text.
        messageEdit.setSelection(messageEdit.getText().toString().length());

        // This must run after initData, because the non-channel path reads ringPath, ringUrl and
        // vibrate.
        refreshRingtoneState();

        startTimeItem.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current start time. Only confirming a time changes the
                // fields and the label.
                TimePickerDialog dialog = new TimePickerDialog(DrinkWaterReminderActivity.this, startHour, startMinute, new TimePickerDialog.TimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute) {
                        settingsChanged = true;
                        startHour = hour;
                        startMinute = minute;
                        startTimeItem.setValue(CycleCalculator.formatTime(DrinkWaterReminderActivity.this, startHour, startMinute));
                    }
                });
                dialog.setTitleText(getString(R.string.start));
                dialog.show();
            }
        });

        endTimeItem.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works the same way as the start picker, but writes the end time.
                TimePickerDialog dialog = new TimePickerDialog(DrinkWaterReminderActivity.this, endHour, endMinute, new TimePickerDialog.TimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute) {
                        settingsChanged = true;
                        endHour = hour;
                        endMinute = minute;
                        endTimeItem.setValue(CycleCalculator.formatTime(DrinkWaterReminderActivity.this, endHour, endMinute));
                    }
                });
                dialog.setTitleText(getString(R.string.end));
                dialog.show();
            }
        });

        intervalItem.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsChanged = true;
                // 间隔为 0.5~ 4 小时
                String[] hours = new String[8];
                for (int i = 0; i < 8; i++) {
                    hours[i] = LanguageUtils.formatHours(DrinkWaterReminderActivity.this, 0.5f * (i + 1));
                }
                // This is the inverse of the mapping below. For example, 90 minutes gives (90 -
                // 30) / 30 = 2, the "1.5 hours" entry.
                int selected = (intervalMinutes - 30) / 30;
                AlertDialog.Builder builder = new ThemedAlertDialog.Builder(DrinkWaterReminderActivity.this);
                builder.setTitle(getString(R.string.interval));
                builder.setSingleChoiceItems(hours, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, which = 3 gives 120 minutes, and the label is redrawn as 2
                        // hours.
                        intervalMinutes = 30 * (which + 1);
                        intervalItem.setValue(LanguageUtils.formatHours(DrinkWaterReminderActivity.this, intervalMinutes / 60.0f));
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                settingsChanged = true;
                // Text equal to the default message, once trimmed, is saved as empty, so the
                // default text is used. Anything else is kept trimmed.
                if (!s.toString().trim().equals(getString(R.string.time_to_drink_water))) {
                    describe = s.toString().trim();
                } else {
                    describe = "";
                }
            }
        });

        // The switch ignores taps of its own, so the row's click handler is the only way to change
        // it. This keeps the vibrate field and the switch in step.
        vibrateSwitch.setClickable(false);


        vibrateItem.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel "11" is the id this screen uses everywhere for the reminder's
                // notification channel.
                String channelId = String.valueOf(11);
                // 由通知渠道管理时打开渠道设置页面
                if (NotificationHelper.getInstance().canOpenChannelSettings(DrinkWaterReminderActivity.this, channelId)) {
                    NotificationHelper.getInstance().openChannelSettings(DrinkWaterReminderActivity.this, String.valueOf(11));
                    ringtoneChanged = true;

                } else {
                    // Without channel settings, the local flag is toggled and the switch mirrors
                    // it. The flag is persisted only by saveSettings.
                    settingsChanged = true;
                    vibrate = !vibrate;
                    vibrateSwitch.setChecked(vibrate);
                }
            }
        });

        soundItem.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String channelId = String.valueOf(11);
                    // 由通知渠道管理时打开渠道设置页面
                    if (NotificationHelper.getInstance().canOpenChannelSettings(DrinkWaterReminderActivity.this, channelId)) {
                        NotificationHelper.getInstance().openChannelSettings(DrinkWaterReminderActivity.this, channelId);
                        ringtoneChanged = true;

                    } else {
                        // The picker lists notification sounds and preselects the current one.
                        // Request code 0 is the one onActivityResult checks.
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(
                                RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                NotificationHelper.getRingtoneUri(ringPath, ringUrl));
                        startActivityForResult(intent, 0);

                    }
                }catch (Exception e){
                    // Any failure while opening a screen is only logged, and the fields stay
                    // unchanged.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Updates the sound label and the vibrate switch from the channel when channels are supported,
     * and otherwise from the stored fields.
     */
    private void refreshRingtoneState() {
        try {
            // 使用通知渠道时从渠道读取设置
            if (NotificationHelper.getInstance().isChannelSupported()) {
                String channelId = String.valueOf(11);
                NotificationChannel channel = NotificationHelper.getInstance().getChannel(this, channelId);
                // If the channel does not exist yet, it is created from the current ringtone
                // fields and then read again.
                if (channel == null) {
                    NotificationHelper.getInstance().createChannel(this, getString(R.string.drink_reminder), String.valueOf(11), NotificationHelper.getRingtoneUri(ringPath, ringUrl), true);
                }
                channel = NotificationHelper.getInstance().getChannel(this, channelId);

                // 震动
                vibrateSwitch.setChecked(channel.shouldVibrate());
                Uri uri = channel.getSound();
                // 铃声
                Ringtone fondRingtone = null;
                if (uri != null) {
                    fondRingtone = RingtoneManager.getRingtone(this, uri);
                }
                // A missing sound, or one that can't be resolved to a Ringtone, counts as silent,
                // and both ring fields are cleared.
                if (uri == null || fondRingtone == null) {
                    ringPath = "";
                    ringUrl = "";
                    soundItem.setValue(getString(R.string.silent));
                } else {
                    ringUrl = uri.toString();
                    // Both the URI string and a file path are kept, so the pair can be passed to
                    // getRingtoneUri later.
                    ringPath = RingtoneUtils.getPath(this, uri);
                    soundItem.setValue(fondRingtone.getTitle(this));
                }
            } else {
                // 震动
                vibrateSwitch.setChecked(vibrate);
                Uri uri = NotificationHelper.getRingtoneUri(ringPath, ringUrl);
                Ringtone fondRingtone = null;
                if (uri != null) {
                    fondRingtone = RingtoneManager.getRingtone(this, uri);
                }
                if (fondRingtone == null) {
                    soundItem.setValue(getString(R.string.silent));
                } else {
                    soundItem.setValue(fondRingtone.getTitle(this));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(reqCode, resultCode, data);
        // Only results from the ringtone picker, which was started with request code 0, are
        // handled.
        if (reqCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                settingsChanged = true;
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null picked URI means the user chose silent.
                if (uri == null) {
                    ringPath = "";
                    ringUrl = "";
                    soundItem.setValue(getString(R.string.silent));
                } else {
                    Ringtone fondRingtone = RingtoneManager.getRingtone(DrinkWaterReminderActivity.this, uri);
                    // If the picked URI can't be resolved to a ringtone, the previous fields and
                    // label are left as they are.
                    if (fondRingtone != null) {
                        ringUrl = uri.toString();
                        ringPath = RingtoneUtils.getPath(this, uri);
                        soundItem.setValue(fondRingtone.getTitle(this));
                    }

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. initData needs no views, but initView needs both the rows from
        // findView and the values from initData.
        findView();
        initData();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme style 1 inflates a different menu resource. The other styles use R.menu.done.
        if (ThemeHelper.getInstance().getThemeStyle(this) == 1) {
            getMenuInflater().inflate(R.menu.classic_new_done, menu);
        } else {
            getMenuInflater().inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void saveSettings() {

        JSONObject obj = new JSONObject();
        try {
            // This mirrors the parsing in initData. For example, 21:30 is stored as 21 * 100 + 30
            // = 2130.
            int startTime = startHour * 100 + startMinute;
            obj.put("startTime", startTime);
            int endTime = endHour * 100 + endMinute;
            obj.put("endTime", endTime);
            obj.put("interval", intervalMinutes);
            obj.put("describe", describe);
            obj.put("ringPath", ringPath);
            obj.put("ringUrl", ringUrl);
            obj.put("isVibrate", vibrate);
        } catch (JSONException e) {
            // If building the JSON fails, an empty object "{}" is stored. It is not the empty
            // string, so initData will later take the JSON branch and use each optX default.
            obj = new JSONObject();
            e.printStackTrace();
        }
        String objString = obj.toString();
        // Saving always turns the reminder on. Reminders are then rescheduled from the new
        // settings before the screen closes.
        AppSettings.setWaterReminderEnabled(this, true);
        AppSettings.saveWaterReminderSettings(this, objString);
        ReminderManager.getInstance().refreshReminders(this, true);
        finish();
    }

    private void back() {
        // The reminder is marked enabled on every back path, whether the user saves, discards or
        // had no changes.
        AppSettings.setWaterReminderEnabled(this, true);
        // The save prompt appears only after an edit. The negative button drops the unsaved field
        // values but still refreshes reminders before closing.
        if (settingsChanged) {
            AlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setMessage(getString(R.string.save_changes));
            builder.setPositiveButton(getString(R.string.save),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            saveSettings();
                        }
                    });
            builder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ReminderManager.getInstance().refreshReminders(DrinkWaterReminderActivity.this, true);
                            finish();
                        }
                    });
            builder.create();
            builder.show();
        } else {
            ReminderManager.getInstance().refreshReminders(this, true);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The done item saves straight away, without asking.
            case R.id.menu_done:
                saveSettings();
                return true;
            // The toolbar's up arrow goes through the same back flow as the save prompt.
            case android.R.id.home:
                back();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setPageName() {
        pageName = "喝水提醒设置界面";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is consumed once per trip to channel settings. Marking the settings as changed
        // makes back() ask about saving. Refreshing the rows picks up whatever the user changed in
        // the system screen.
        if (ringtoneChanged) {
            ringtoneChanged = false;
            settingsChanged = true;
            refreshRingtoneState();
        }
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain R.id.container, which findView fills.
        return R.layout.water_reminder_setting;
    }
}
