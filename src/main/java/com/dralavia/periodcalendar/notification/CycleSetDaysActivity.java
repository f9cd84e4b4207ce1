/*
 * Lets the user edit one cycle reminder, chosen by the int extra "model", and save it. onCreate
 * reads whether the reminder is already on from the reminder flags, loads the stored JSON setting
 * over defaults, then builds the rows. The day and time rows open pickers that update the fields
 * and the row text. Sound and vibration are edited here until a notification channel with id
 * String.valueOf(model) exists; after that they are edited in the system channel screen and read
 * back in onResume. Saving writes the JSON to the setting that matches model, ORs model into the
 * flags and refreshes the period cache, while leaving through back or home saves only when the
 * reminder was already on.
 */
package com.dralavia.periodcalendar.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.dialog.NumberPickerDialog;
import com.dralavia.periodcalendar.dialog.TimePickerDialog;
import com.dralavia.periodcalendar.pill.notification.reminderviews.CheckboxItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.DividerItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.DropdownItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.EditTextItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.TextViewItem;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor of one cycle reminder, extra "model" = its flag bit: 1 period, 2 fertile window, 4
 * ovulation, 64 "enter your period". It stores {day, hour, minute, describe, ringUrl, ringPath,
 * isVibrate} in the reminder's setting, turns its flag bit on and reschedules the alarms. The
 * notification channel (id = the bit) is made by ReminderActivity before this screen opens.
 */
public class CycleSetDaysActivity extends BaseSettingActivity {

    /**
     * Flag bit and selector for every switch in this screen; any value other than 2, 4 or 64 takes
     * the period branches, and 1 is used when the extra is missing.
     */
    private int model;
    /**
     * Taken once in onCreate, before any save can change the flags; goBack uses it to choose
     * between saving and just finishing.
     */
    private boolean wasOn;
    /**
     * Day count set by the day picker and written as "day"; for model 64 the day row has its own
     * label and the default message does not use the count.
     */
    private int day;
    private int hour;
    private int minute;
    /**
     * Sound URI as a string, where "" means silent, both when a channel has no sound and when the
     * picker returns no URI.
     */
    private String ringUrl;
    private boolean vibrate;
    /**
     * Set when the system channel screen is opened, so that the next onResume rereads the channel
     * once and then clears it.
     */
    private boolean ringtoneChanged = false;

    private TextViewItem dayRow;
    private TextViewItem timeRow;
    /**
     * Kept as a field so the day picker can swap the default text and saveSetting can read the
     * final message.
     */
    private EditText messageEdit;
    private DropdownItem soundRow;
    /**
     * Display only: it is made unclickable, so clicks reach its row's listener instead.
     */
    private SwitchCompat vibrateSwitch;

    @Override
    public void setPageName() {
        pageName = "周期提醒设置";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.reminder_setting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = getIntent().getIntExtra("model", 1);
        // The mask test needs every bit of model set; with flags 5 (binary 101) and model 4, 5 & 4
        // = 4 gives true, while model 2 gives 0 and false.
        wasOn = (AppSettings.getReminderFlags(this) & model) == model;
        findViewById(R.id.tips_layout).setVisibility(View.GONE);
        findViewById(R.id.add).setVisibility(View.GONE);
        // The two empty arguments fill any format placeholders in the title string with nothing.
        setToolbarTitle(getString(getTitleRes(), "", ""));
        // loadSetting must run before bindViews, which shows day, hour and minute and passes day
        // to the default message.
        loadSetting();
        bindViews();
        AnalyticsTracker.getInstance().sendEvent(this, "open", "open", pageName + model, null);
    }

    private int getTitleRes() {
        switch (model) {
            case 2:
                return R.string.fertility_alert;
            case 4:
                return R.string.ovulation_alert;
            case 64:
                return R.string.period_input_reminder_title;
            default:
                return R.string.period_alert;
        }
    }

    private String getSetting() {
        switch (model) {
            case 2:
                return AppSettings.getFertilityAlert(this);
            case 4:
                return AppSettings.getOvulationAlert(this);
            case 64:
                return AppSettings.getInputPeriodAlertJson(this);
            default:
                return AppSettings.getPeriodAlert(this);
        }
    }

    /**
     * Without a stored setting: 2 days (1 for the fertile window and ovulation) at 12:00, the
     * default sound, vibration on; the same defaults the scheduler and the receiver use.
     */
    private void loadSetting() {
        day = (model == 2 || model == 4) ? 1 : 2;
        hour = 12;
        minute = 0;
        ringUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        vibrate = true;
        String json = getSetting();
        // An empty string means nothing is stored, so the defaults above stay; a key missing from
        // the JSON also keeps its default through the opt fallbacks.
        if (!json.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                day = jsonObject.optInt("day", day);
                hour = jsonObject.optInt("hour", hour);
                minute = jsonObject.optInt("minute", minute);
                vibrate = jsonObject.optBoolean("isVibrate", true);
                ringUrl = jsonObject.optString("ringUrl", ringUrl);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(this, "CycleSetDaysActivity", 0, e, "");
                e.printStackTrace();
            }
        }
    }

    /** The default text for a day count; for 64 it does not name the days. */
    private String getDefaultMessage(int days) {
        switch (model) {
            case 2:
                return getString(LanguageUtils.selectPluralDefault(this, days, R.string.fertility_is_coming_in_day,
                        R.string.fertility_is_coming_in_days, R.string.fertility_is_coming_in_days_2), days);
            case 4:
                return getString(LanguageUtils.selectPluralDefault(this, days, R.string.ovulation_is_coming_in_day,
                        R.string.ovulation_is_coming_in_days, R.string.ovulation_is_coming_in_days_2), days);
            case 64:
                return getString(R.string.period_input_default_notificaiton_text);
            default:
                return getString(LanguageUtils.selectPluralDefault(this, days, R.string.period_is_coming_in_day,
                        R.string.period_is_coming_in_days, R.string.period_is_coming_in_days_2), days);
        }
    }

    /**
     * Rebuilds the rows in order (day, time, divider, message, sound, vibration), wires their
     * click handlers, then fills the sound and vibration rows through refreshSoundState.
     */
    private void bindViews() {
        LinearLayout container = findViewById(R.id.container);
        // Drops any views already in the container so that only the rows built here are shown.
        container.removeAllViews();

        dayRow = new TextViewItem(this);
        dayRow.setKeyRes(model == 64 ? R.string.period_input_days_tip : R.string.alert_days_before);
        dayRow.setValue(LanguageUtils.formatDayCount(this, day));
        container.addView(dayRow.getView());

        timeRow = new TextViewItem(this);
        timeRow.setKeyRes(R.string.time);
        timeRow.setValue(CycleCalculator.formatTime(this, hour, minute));
        container.addView(timeRow.getView());

        container.addView(new DividerItem(this, true).getView());

        EditTextItem messageRow = new EditTextItem(this);
        messageRow.setTitleRes(R.string.message);
        messageEdit = messageRow.getEditText();
        // The stored message is parsed again here because loadSetting does not keep it; a stored
        // empty text shows the default for the loaded day count.
        String json = getSetting();
        String message = "";
        if (!json.equals("")) {
            try {
                message = new JSONObject(json).optString("describe", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        messageEdit.setText(message.equals("") ? getDefaultMessage(day) : message);
        container.addView(messageRow.getView());

        soundRow = new DropdownItem(this);
        soundRow.setKey(R.string.sound);
        container.addView(soundRow.getView());

        CheckboxItem vibrateRow = new CheckboxItem(this);
        vibrateRow.setKey(R.string.vibrate);
        vibrateSwitch = vibrateRow.getSwitch();
        container.addView(vibrateRow.getView());

        dayRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current day count; on set, the message and the row text
                // are updated.
                NumberPickerDialog dialog = new NumberPickerDialog(CycleSetDaysActivity.this, 0, day, 30,
                        new NumberPickerDialog.NumberSetListener() {
                            @Override
                            public void onNumberSet(int number) {
                                // An untouched default text follows the new day count.
                                if (messageEdit.getText().toString().trim().equals(getDefaultMessage(day))) {
                                    messageEdit.setText(getDefaultMessage(number));
                                }
                                // day changes only after the check, because the check compares
                                // against the default text for the old count; going from 2 to 3
                                // replaces the two-day text with the three-day one, while an
                                // edited text stays.
                                day = number;
                                dayRow.setValue(LanguageUtils.formatDayCount(CycleSetDaysActivity.this, day));
                            }
                        });
                dialog.setTitleText(getString(model == 64 ? R.string.period_input_days_tip : R.string.alert_days_before));
                dialog.show();
            }
        });

        timeRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = new TimePickerDialog(CycleSetDaysActivity.this, hour, minute,
                        new TimePickerDialog.TimeSetListener() {
                            @Override
                            public void onTimeSet(int h, int m) {
                                // Only the fields and the row text change here; nothing is stored
                                // until saveSetting.
                                hour = h;
                                minute = m;
                                timeRow.setValue(CycleCalculator.formatTime(CycleSetDaysActivity.this, hour, minute));
                            }
                        });
                dialog.setTitleText(getString(R.string.notification_time));
                dialog.show();
            }
        });

        // As in the pill editors: once the channel exists, sound and vibration are changed in the
        // system's channel screen, and read back from the channel on return.
        vibrateSwitch.setClickable(false);
        vibrateRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel id is the model number as a string, for example "4" for ovulation.
                if (NotificationChannelHelper.getInstance().hasChannel(CycleSetDaysActivity.this, String.valueOf(model))) {
                    NotificationChannelHelper.getInstance().openChannelSettings(CycleSetDaysActivity.this, String.valueOf(model));
                    // Flags onResume to read the channel's vibration and sound when the user
                    // returns.
                    ringtoneChanged = true;
                } else {
                    // Without a channel the row toggles the field itself, and the switch only
                    // mirrors it.
                    vibrate = !vibrate;
                    vibrateSwitch.setChecked(vibrate);
                }
            }
        });
        soundRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from opening the channel screen or the picker is logged, and the
                // row stays as it was.
                try {
                    if (NotificationChannelHelper.getInstance().hasChannel(CycleSetDaysActivity.this, String.valueOf(model))) {
                        NotificationChannelHelper.getInstance().openChannelSettings(CycleSetDaysActivity.this, String.valueOf(model));
                        ringtoneChanged = true;
                    } else {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                        // An empty ringUrl (silent) sends no existing-URI extra to the picker.
                        if (!ringUrl.equals("")) {
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringUrl));
                        }
                        // Request code 0 is the one onActivityResult checks.
                        startActivityForResult(intent, 0);
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(CycleSetDaysActivity.this, "CycleSetDaysActivity", 1, e, "");
                    e.printStackTrace();
                }
            }
        });
        refreshSoundState();
    }

    /**
     * When a channel exists, its vibration and sound overwrite the fields, so a later save matches
     * the channel; otherwise the loaded or picked values stay. The switch is then set, and the
     * sound row shows the ringtone title, or the silent text for an empty URI or one
     * RingtoneManager cannot resolve.
     */
    private void refreshSoundState() {
        try {
            NotificationChannel channel = NotificationChannelHelper.getInstance().getChannel(this, String.valueOf(model));
            if (channel != null) {
                vibrate = channel.shouldVibrate();
                ringUrl = channel.getSound() == null ? "" : channel.getSound().toString();
            }
            vibrateSwitch.setChecked(vibrate);
            Ringtone ringtone = ringUrl.equals("") ? null : RingtoneManager.getRingtone(this, Uri.parse(ringUrl));
            soundRow.setValue(ringtone == null ? getString(R.string.silent) : ringtone.getTitle(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker, or any result other than RESULT_OK, keeps the previous sound.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // No URI is "silent".
            ringUrl = uri == null ? "" : uri.toString();
            refreshSoundState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ringtoneChanged) {
            // Cleared before the refresh so that a later resume without a trip to the channel
            // screen skips the reread.
            ringtoneChanged = false;
            refreshSoundState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Theme 1 inflates a different done menu resource; only the menu_done id and home are
        // handled below.
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            inflater.inflate(R.menu.classic_new_done, menu);
        } else {
            inflater.inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                saveSetting();
                return true;
            // The toolbar's up arrow follows the same save-or-finish rule as the back key.
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means the activity closes only through goBack, never through the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Like a new pill in the pill editors: a reminder just switched on is left off when the
     * screen is left without saving; one already on is saved.
     */
    private void goBack() {
        if (wasOn) {
            saveSetting();
        } else {
            finish();
        }
    }

    /**
     * Trims the message and uses the default text for the current day count when it is empty, so a
     * cleared field is saved as that text.
     */
    private void saveSetting() {
        String message = messageEdit.getText().toString().trim();
        if (message.equals("")) {
            message = getDefaultMessage(day);
        }
        // All seven keys are written into a new object, which replaces the whole stored setting
        // rather than merging into it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("day", day);
            jsonObject.put("hour", hour);
            jsonObject.put("minute", minute);
            jsonObject.put("describe", message);
            jsonObject.put("ringUrl", ringUrl);
            // The sound is kept as a URI only, so ringPath (a file) stays empty.
            jsonObject.put("ringPath", "");
            jsonObject.put("isVibrate", vibrate);
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(this, "CycleSetDaysActivity", 2, e, "");
            e.printStackTrace();
        }
        // The same model mapping as getSetting, so the setting loaded at start is the one
        // overwritten here.
        switch (model) {
            case 2:
                AppSettings.setFertilityAlert(this, jsonObject.toString());
                break;
            case 4:
                AppSettings.setOvulationAlert(this, jsonObject.toString());
                break;
            case 64:
                AppSettings.setInputPeriodAlertJson(this, jsonObject.toString());
                break;
            default:
                AppSettings.setPeriodAlert(this, jsonObject.toString());
                break;
        }
        // The OR sets only this reminder's bit and keeps the others; for example, flags 1 with
        // model 2 become 3.
        AppSettings.saveReminderFlags(this, AppSettings.getReminderFlags(this) | model);
        // Rebuilds the cache and, from it, the cycle alarms.
        PeriodCacheManager.getInstance().refreshCache(this, true);
        AnalyticsTracker.getInstance().sendEvent(this, pageName, "保存", model + ":" + day + "#" + hour + ":" + minute, null);
        // RESULT_OK tells the calling activity that the reminder was saved and its flag is on.
        setResult(RESULT_OK);
        finish();
    }
}
