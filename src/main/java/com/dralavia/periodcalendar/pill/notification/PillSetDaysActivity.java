/*
 * Edits one contraceptive pill reminder: the name, message, time, pill/break cycle, today's
 * position in the cycle, placebo alerts, vibration and sound. The pill is loaded by the id passed
 * in the intent and wrapped in a PillBirthControl. The rows are built in code inside one
 * container, and pickers and toggles change either that object or the pillDays, breakDays and
 * dayOfCycle fields. savePill copies those fields back and persists everything through
 * AppSettings.PillDao; backing out of a new pill deletes it instead. onCreate must run bindViews,
 * readIntent and setupViews in that order. Android 8+ settings come from a notification channel
 * whose id is the pill id plus 20000000.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.NumberPickerDialog;
import com.dralavia.periodcalendar.dialog.TimePickerDialog;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.notification.NotificationChannelHelper;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.util.UriUtils;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pill.PillBirthControl;
import com.dralavia.periodcalendar.pill.notification.reminderviews.CheckboxItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.DividerItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.DropdownItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.EditTextItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.InfoItem;
import com.dralavia.periodcalendar.pill.notification.reminderviews.TextViewItem;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.view.CustomRelativeLayout;

import java.lang.ref.WeakReference;

/**
 * Screen for a single pill. The saved values reach the store only in savePill, so closing the
 * screen any other way drops in-memory edits. The one exception is the notification row, which
 * changes the pill's status directly.
 */
public class PillSetDaysActivity extends BaseSettingActivity {

    /**
     * Number of pill-taking days in one cycle. Copied from the pill in readIntent and set to
     * 1..365 by its picker.
     */
    private int pillDays;// 连续服药天数
    /**
     * Number of break days after the pill days. The picker turns 0 into 1, so a cycle set on this
     * screen always has at least one break day.
     */
    private int breakDays;
    /**
     * 1-based position of today in the cycle, from 1 to pillDays + breakDays. A value above
     * pillDays means today is a break day.
     */
    private int dayOfCycle;
    private final int reservedS = 0;
    private final int reservedT = 0;
    /**
     * Caller marker from the intent. The value 1 makes goBack reopen NotePillActivity with cell.
     */
    private int from;
    /**
     * Note cell passed through the intent, handed back to NotePillActivity when from is 1.
     */
    private Cell cell;
    /**
     * True when the pill was just created. Leaving without saving then deletes it, and saving
     * raises the stored pill count.
     */
    private boolean isNew;
    /**
     * Pill id from the intent. Used to load the pill and, in the notification row handler, to
     * build the channel id and set the status.
     */
    private long pillId;

    /**
     * Display mode from the intent. Only mode 1 shows the notification on/off row.
     */
    private int pillModel;
    /**
     * Wraps the loaded pill and holds the everyday and placebo flags. The activity edits this
     * object in place until savePill stores it.
     */
    private PillBirthControl pillBirthControl;

    CustomRelativeLayout rootLayout;
    LinearLayout tipsLayout;
    TextView tipsText;
    TextView tipsButton;

    LinearLayout container;
    CheckboxItem notificationItem;
    TextViewItem timeItem;
    EditTextItem nameItem;
    EditText nameEdit;
    CheckboxItem everydayItem;
    SwitchCompat everydaySwitch;
    TextViewItem consumeDaysItem;// 持续服药
    TextViewItem breakDaysItem;// 间隔投药
    TextViewItem todayPillItem;
    EditTextItem messageItem;
    EditText messageEdit;
    DropdownItem soundItem;
    CheckboxItem vibrateItem;
    SwitchCompat vibrateSwitch;
    CheckboxItem placeboItem;
    InfoItem wikiItem;
    /**
     * Save button. bindViews hides it, and the keyboard listener hides it again. Its visibility
     * decides which menu onCreateOptionsMenu inflates.
     */
    private FloatingActionButton fab;
    private SwitchCompat notificationSwitch;
    private SwitchCompat placeboSwitch;

    /**
     * The three setup calls depend on each other. readIntent writes values into rows that
     * bindViews creates, and setupViews reads pillBirthControl, which readIntent creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init view
        bindViews();

        // read intent
        readIntent();

        // set click listeners
        setupViews();

        AnalyticsTracker.getInstance().sendEvent(this, "open", "open", pageName, null);
    }

    /**
     * Looks up the fixed layout views, then fills the container with reminder rows in display
     * order. Dividers separate the groups. Each row's inner switch or edit text is kept in a field
     * so later code can read and set it directly.
     */
    public void bindViews() {
        rootLayout = findViewById(R.id.root);
        tipsLayout = findViewById(R.id.tips_layout);
        tipsText = findViewById(R.id.tips);
        tipsButton = findViewById(R.id.btn_tips);
        container = findViewById(R.id.container);

        // Clears the container first so the rows below are the only ones in it.
        container.removeAllViews();

        notificationItem = new CheckboxItem(this);
        notificationItem.setKey(R.string.notification);
        notificationSwitch = notificationItem.getSwitch();
        container.addView(notificationItem.getView());

        timeItem = new TextViewItem(this);
        timeItem.setKeyRes(R.string.time);
        container.addView(timeItem.getView());

        DividerItem dividerItem = new DividerItem(this, false);
        container.addView(dividerItem.getView());

        nameItem = new EditTextItem(this);
        nameItem.setTitleRes(R.string.pill_name);
        nameEdit = nameItem.getEditText();
        container.addView(nameItem.getView());

        dividerItem = new DividerItem(this, false);
        container.addView(dividerItem.getView());

        everydayItem = new CheckboxItem(this);
        everydayItem.setKey(R.string.everyday_pill_tip);
        everydayItem.setTitle(getString(R.string.pill_schedule));
        everydaySwitch = everydayItem.getSwitch();
        container.addView(everydayItem.getView());

        consumeDaysItem = new TextViewItem(this);
        consumeDaysItem.setKeyRes(R.string.comsume_pill_days_tip);
        container.addView(consumeDaysItem.getView());

        breakDaysItem = new TextViewItem(this);
        breakDaysItem.setKeyRes(R.string.no_pill_days_tip);
        container.addView(breakDaysItem.getView());

        todayPillItem = new TextViewItem(this);
        todayPillItem.setKeyRes(R.string.today_pill);
        container.addView(todayPillItem.getView());

        dividerItem = new DividerItem(this, true);
        container.addView(dividerItem.getView());

        messageItem = new EditTextItem(this);
        messageItem.setTitleRes(R.string.message);
        messageEdit = messageItem.getEditText();
        container.addView(messageItem.getView());

        soundItem = new DropdownItem(this);
        soundItem.setKey(R.string.sound);
        container.addView(soundItem.getView());

        vibrateItem = new CheckboxItem(this);
        vibrateItem.setKey(R.string.vibrate);
        vibrateSwitch = vibrateItem.getSwitch();
        container.addView(vibrateItem.getView());

        placeboItem = new CheckboxItem(this);
        placeboItem.setKey(R.string.also_alert_me_when_i_take_palcebo_pills);
        placeboSwitch = placeboItem.getSwitch();
        container.addView(placeboItem.getView());

        dividerItem = new DividerItem(this, true);
        container.addView(dividerItem.getView());

        wikiItem = new InfoItem(this);
        wikiItem.setTextRes(R.string.pill_wiki);
        container.addView(wikiItem.getView());

        // Hidden at start, so the first menu built is the done menu and not the tip menu.
        fab = findViewById(R.id.add);
        fab.setVisibility(View.GONE);
    }

    /**
     * Reads the extras, loads the pill, and shows the cycle lengths. It also works out which day
     * of the cycle today is, from the pill's start date.
     */
    public void readIntent() {
        Intent intent = getIntent();
        from = intent.getIntExtra("from", 0);
        // cell may be null when the caller sent no cell extra. goBack passes it on unchanged.
        cell = (Cell) getIntent().getSerializableExtra("cell");
        isNew = intent.getBooleanExtra("isNew", false);
        pillModel = intent.getIntExtra("pill_model", 0);
        // A missing extra gives id 0, which is then passed to PillRecordDao.getPill.
        pillId = intent.getLongExtra("pill_id", 0);
        PillRecordDao prdao = new PillRecordDao();
        // 设置间隔时间
        pillBirthControl = new PillBirthControl(this,
                prdao.getPill(this, pillId, false));
        pillDays = pillBirthControl.getPillDays();
        consumeDaysItem.setValue(LanguageUtils.formatDayCount(this, pillDays));

        breakDays = pillBirthControl.getBreakDays();
        breakDaysItem.setValue(LanguageUtils.formatDayCount(this, breakDays));

        long today = AppSettings.DateUtils.getToday();
        // daysBetween counts the days from the stored start date to today. A start date of today
        // or later gives 0 or less.
        int diffT = AppSettings.DateUtils.daysBetween(this.pillBirthControl.getPill().getStartDate(), today);// 间隔了多少天
        // A start date that is today or in the future is moved to today, so today counts as day 1
        // of a new cycle. Otherwise the elapsed count becomes 1-based by adding 1.
        if (diffT <= 0) {// 间隔不大于0时，以今天为第一天
            this.pillBirthControl.getPill().setStartDate(today);
            diffT = 1;
        } else {
            diffT = diffT + 1;
        }
        // Wraps the 1-based count into the cycle and needs pillDays + breakDays above zero.
        // Example: 21 pill days and 7 break days, started 10 days ago. diffT is 11, and 11 % 28 =
        // 11, so today is pill day 11. If 34 days have passed, diffT is 35, and 35 % 28 = 7.
        dayOfCycle = diffT % (pillDays + breakDays);// 今天是服药周期的第几天
        // A remainder of 0 means today is the last day of the cycle. Example: diffT 28 with a 21 +
        // 7 cycle gives day 28, shown as break day 7.
        if (dayOfCycle == 0) {// 正好是最后一天 (余数为0)
            dayOfCycle = pillDays + breakDays;
            todayPillItem.setValue(getString(R.string.day_x, breakDays)
                    + "(" + getString(R.string.no_pill_days_tip) + ")");
        } else if (dayOfCycle > pillDays) {// 超过服药天数,是停药天数
            // Break days are numbered from 1 by subtracting pillDays. Example: day 25 of a 21 + 7
            // cycle shows as break day 4.
            todayPillItem.setValue(getString(R.string.day_x, dayOfCycle - pillDays)
                    + " (" + getString(R.string.break_days_tip) + ")");
        } else {
            todayPillItem.setValue(getString(R.string.day_x, dayOfCycle));
        }
        // Hides or shows the cycle rows to match the pill's everyday flag just loaded.
        updateRepeatVisibility();
    }

    /**
     * Builds the menu from the save button's visibility. A hidden button gives the done menu and a
     * visible one gives the tip menu. Theme 1 uses the classic variant of each.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (fab.getVisibility() != View.VISIBLE) {
            if (ThemeManager.getInstance().getTheme(this) == 1) {
                getMenuInflater().inflate(R.menu.classic_new_done, menu);
            } else {
                getMenuInflater().inflate(R.menu.done, menu);
            }
        } else {
            if (ThemeManager.getInstance().getTheme(this) == 1) {
                getMenuInflater().inflate(R.menu.classic_new_tip, menu);
            } else {
                getMenuInflater().inflate(R.menu.tip, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:// 提前结束就删除
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                // A new pill that is left without saving is marked with switch state 2 and
                // deleted, so no half-made reminder is kept.
                if (isNew) {// 就是删除
                    pillBirthControl.getPill().setNotificationSwitch(2);
                    AppSettings.PillDao.deletePill(this, pillBirthControl.getPill().getId());
                    AnalyticsTracker.getInstance().sendEvent(this, "open", "actionbar-back", pageName, null);
                    goBack();// new--->back, 删除后返回
                } else {// 正常
                    // An existing pill is saved on back only if the name is valid. If the name is
                    // empty the screen stays open with a toast, and savePill itself calls goBack.
                    if (validateInput(0)) {
                        AnalyticsTracker.getInstance().sendEvent(this, "open", "actionbar-back-save", pageName, null);
                        savePill();
                    }
                    // goBack 在savePill()中
                }
                return true;
            case R.id.menu_done:
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                // Same check and save as the back path, without the analytics event.
                if (validateInput(0)) {
                    savePill();
                }
                return true;
            case R.id.menu_tip:
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                // 提示
                try {
                    ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                    // The help text depends on whether the pill is in everyday mode.
                    if (pillBirthControl.isEveryday()) {
                        AnalyticsTracker.getInstance().sendEvent(this, "i系统", "避孕药每天服药wiki", pageName, null);
                        builder.setMessage(getString(R.string.everyday_pill_wiki));
                    } else {
                        AnalyticsTracker.getInstance().sendEvent(this, "i系统", "避孕药wiki", pageName, null);
                        builder.setMessage(getString(R.string.pill_wiki));
                    }
                    builder.setPositiveButton(getString(R.string.ok), null);
                    builder.create();
                    builder.show();
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(this, "CalendarLegendActivity", 3, e, "");
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Wires every row to its handler and fills the rows from the pill. The keyboard listener,
     * title, name/message link, pickers, channel-backed vibrate and sound rows, and the save
     * button all share the fields set by readIntent.
     */
    public void setupViews() {
        rootLayout.setOnSizeChangedListener(new CustomRelativeLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged2(int w, int h, int oldw,
                                       int oldh) {
                // A shrinking root height is taken as the keyboard opening. The save button is
                // hidden and the menu rebuilt.
                if (oldh > h) {// 键盘的状态
                    // 隐藏 "完成"
                    fab.setVisibility(View.GONE);
                    supportInvalidateOptionsMenu();
                } else {// 键盘隐藏回正常的页面状态
                    // When the height grows back, the menu is rebuilt 500 ms later through handler
                    // message 0, after the layout has settled.
                    handler.sendEmptyMessageDelayed(0, 500);
                }
            }
        });

        tipsText.setText(R.string.advanced_setting_tip);
        // The advanced-settings tip stays hidden once its button has cleared the stored flag.
        if (AppSettings.isAdvancedTipVisible(this)) {// 显示高级设置tip
            tipsLayout.setVisibility(View.VISIBLE);
        } else {
            tipsLayout.setVisibility(View.GONE);
        }

        tipsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.setAdvancedTipVisible(PillSetDaysActivity.this, false);
                tipsLayout.setVisibility(View.GONE);
            }
        });

        // title
        final String language = locale.getLanguage().toLowerCase();
        // Korean uses a fixed title suffix. All other languages append the localized alert string
        // to the pill name.
        if (!language.equals("ko")) {
            setToolbarTitle(pillBirthControl.getPill().getName()
                    + " " + getString(R.string.alert));
        } else {
            setToolbarTitle(pillBirthControl.getPill().getName() + " 알림 설정");
        }

        // name and message
        nameEdit.setText(pillBirthControl.getPill().getName());
        // Places the cursor at the end of the trimmed name. Trailing spaces can leave it short of
        // the real end.
        nameEdit.setSelection(nameEdit.getText().toString().trim().length());
        notificationItem.getView().setVisibility(View.GONE);
        // The notification row is hidden unless pillModel is 1.
        if (pillModel == 1) {// 只在模式 1 显示
            notificationItem.getView().setVisibility(View.VISIBLE);
        }

        // Keeps the toolbar title in step with the name. It also rewrites the message when the
        // message still equals the default text built from the old name.
        nameEdit.addTextChangedListener(new TextWatcher() {
            boolean textChanging = false;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!language.equals("ko")) {
                    setToolbarTitle(s
                            + " " + getString(R.string.alert));
                } else {
                    setToolbarTitle(s + " 알림 설정");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before the name changes, while s still holds the old name. Here the message
                // is compared with the default text built from that old name.
                String messageString = messageEdit.getText().toString().trim();
                if (messageString.equals(getString(R.string.please_take_your_pill, s))) {
                    // Example: name "Pill" with the untouched default message. Editing the name to
                    // "Pill A" sets the flag, so the message becomes the default text for "Pill
                    // A". A message the user typed themselves never matches and is left alone.
                    textChanging = true;
                }
            }

            public void afterTextChanged(Editable s) {
                if (!textChanging) {
                    return;
                }
                // Cleared before rewriting so the next name edit is checked again from scratch.
                textChanging = false;
                messageEdit.setText(getString(R.string.please_take_your_pill,
                        s));
                messageEdit.setSelection(messageEdit.getText().toString()
                        .length());
            }
        });

        // 避孕药必须勾上通知
        {
            // The switch always shows on and ignores direct taps. Only the row click reacts.
            notificationSwitch.setChecked(true);
            notificationSwitch.setClickable(false);
            // Tapping the row turns the reminder off at once and leaves without saving other
            // edits. It sets status 0 for pillId and deletes that pill's channel.
            notificationItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationSwitch.setChecked(false);
                    AppSettings.PillDao.setPillStatus(PillSetDaysActivity.this, pillId, 0);//相当于取消通知
                    NotificationChannelHelper.getInstance().deleteChannel(PillSetDaysActivity.this,
                            String.valueOf(pillId + 20000000L));
                    goBack();// new--->back, 删除后返回
                }
            });
        }

        // today
        {
            // Lets the user say which cycle day today is, from 1 to the cycle length. Nothing
            // happens in everyday mode.
            todayPillItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!pillBirthControl.isEveryday()) {
                        NumberPickerDialog d = new NumberPickerDialog(PillSetDaysActivity.this,
                                1,
                                dayOfCycle,
                                pillDays + breakDays, new NumberPickerDialog.NumberSetListener() {
                            @Override
                            public void onNumberSet(int which) {
                                // Moves the start date so that today lands on the chosen day.
                                // Example: today is day 5 and the user picks 8. The start moves by
                                // 5 - 8 = -3 days, so three days earlier.
                                long newDate = AppSettings.DateUtils.addDays(pillBirthControl.getPill()
                                        .getStartDate(), dayOfCycle - which);
                                pillBirthControl.getPill().setStartDate(newDate);

                                // 保存"今天"值
                                dayOfCycle = which;
                                // Re-labels today as a pill day or a break day, numbering break
                                // days from 1.
                                if (dayOfCycle > pillDays) {
                                    todayPillItem.setValue(getString(R.string.day_x, dayOfCycle - pillDays)
                                            + " (" + getString(R.string.break_days_tip) + ")");
                                } else {
                                    todayPillItem.setValue(getString(R.string.day_x, dayOfCycle));
                                }
                            }
                        });
                        d.setTitleText(getString(R.string.today_pill));
                        d.show();
                    }
                }
            });
        }

        // everyDay
        {
            everydaySwitch.setClickable(false);
            everydayItem.getView().setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            pillBirthControl.setEveryday(!pillBirthControl.isEveryday());
                            updateRepeatVisibility();
                        }
                    });
        }

        // continuePill
        {
            // Picks the pill-day count from 1 to 365. Nothing happens in everyday mode.
            consumeDaysItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!pillBirthControl.isEveryday()) {
                        NumberPickerDialog d = new NumberPickerDialog(PillSetDaysActivity.this, 1, pillDays, 365, new NumberPickerDialog.NumberSetListener() {
                            @Override
                            public void onNumberSet(int y) {
                                pillDays = y;
                                // 设置数值view的内容
                                consumeDaysItem.setValue(LanguageUtils.formatDayCount(PillSetDaysActivity.this, pillDays));
                                // When the shorter cycle no longer reaches today's position, the
                                // cycle restarts with today as day 1. Example: day 25 of 21 + 7,
                                // with pillDays changed to 10, gives 17 < 25, so it resets. With
                                // pillDays set to 20 instead, 27 ≥ 25, and day 25 shows as break
                                // day 5.
                                if (pillDays + breakDays < dayOfCycle) {
                                    dayOfCycle = 1;
                                    pillBirthControl.getPill().setStartDate(AppSettings.DateUtils.getToday());
                                    todayPillItem.setValue(getString(R.string.day_x, dayOfCycle));
                                } else if (dayOfCycle > pillDays) {
                                    todayPillItem.setValue(getString(R.string.day_x, dayOfCycle - pillDays) + " (" + getString(R.string.break_days_tip) + ")");
                                } else {
                                    todayPillItem.setValue(getString(R.string.day_x, dayOfCycle));
                                }
                            }
                        });
                        d.setTitleText(getString(R.string.comsume_pill_days_tip));
                        d.show();
                    }
                }
            });
        }

        // breakPill
        {
            // Picks the break-day count from 0 to 365. Nothing happens in everyday mode.
            breakDaysItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!pillBirthControl.isEveryday()) {
                        NumberPickerDialog d = new NumberPickerDialog(PillSetDaysActivity.this, 0, breakDays, 365, new NumberPickerDialog.NumberSetListener() {
                            @Override
                            public void onNumberSet(int y2) {
                                breakDays = y2;
                                // A zero break is stored as 1. The dialog then offers to switch
                                // the pill to everyday mode instead.
                                if (breakDays == 0) {// 间隔时间不能为0
                                    breakDays = 1;

                                    showEveryDayTipDialog();
                                }
                                // Restarts the cycle at today when the new length is shorter than
                                // today's position. Otherwise the today label is left as it was.
                                if (pillDays + breakDays < dayOfCycle) {
                                    dayOfCycle = 1;
                                    pillBirthControl.getPill().setStartDate(AppSettings.DateUtils.getToday());
                                    todayPillItem.setValue(getString(R.string.day_x, dayOfCycle));
                                }
                                // 设置数值view的内容
                                breakDaysItem.setValue(LanguageUtils.formatDayCount(PillSetDaysActivity.this, breakDays));
                            }
                        });
                        d.setTitleText(getString(R.string.no_pill_days_tip));
                        d.show();
                    }
                }
            });
        }

        // placebo pill
        {
            // Taps go to the row, which flips the placebo flag on pillBirthControl and mirrors it
            // on the switch.
            placeboSwitch.setClickable(false);
            placeboSwitch.setChecked(pillBirthControl.isPlaceboAlert());
            placeboItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pillBirthControl.setPlaceboAlert(!pillBirthControl.isPlaceboAlert());
                    placeboSwitch.setChecked(pillBirthControl.isPlaceboAlert());
                }
            });
        }

        // Time
        {
            // Shows the stored reminder time. The picker writes hour and minute straight into the
            // pill, and savePill persists them.
            timeItem.setValue(CycleCalculator.formatTime(this, pillBirthControl.getPill()
                            .getHour(), pillBirthControl.getPill().getMinute()));

            timeItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(
                            PillSetDaysActivity.this, pageName,
                            "点击设置时间", "", null);
                    TimePickerDialog d = new TimePickerDialog(PillSetDaysActivity.this, pillBirthControl.getPill()
                            .getHour(), pillBirthControl.getPill().getMinute(),
                            new TimePickerDialog.TimeSetListener() {
                                public void onTimeSet(int h, int m) {
                                    pillBirthControl.getPill().setHour(h);
                                    pillBirthControl.getPill().setMinute(m);
                                    timeItem.setValue(CycleCalculator.formatTime(PillSetDaysActivity.this, h, m));
                                }
                            });
                    d.setTitleText(getString(R.string.notification_time));
                    d.show();
                }
            });
        }

        // message
        {
            // A missing or empty message is filled with the default text built from the pill name.
            // The name watcher recognises that text as default later on.
            if (pillBirthControl.getPill().getMessage() == null
                    || pillBirthControl.getPill().getMessage().equals("")) {
                pillBirthControl.getPill().setMessage(getString(R.string.please_take_your_pill, pillBirthControl.getPill()
                        .getName()));
            }
            messageEdit.setText(pillBirthControl.getPill().getMessage());
            messageEdit.setSelection(messageEdit.getText().toString().length());
        }

        // vibrate
        {
            // Where a notification channel exists, vibration is owned by the system. The row then
            // opens the channel settings, and needsReload makes onResume read them back.
            vibrateSwitch.setClickable(false);
            vibrateItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The channel id is the pill id plus 20000000, written as a decimal string.
                    // The same id is built wherever a channel is looked up, created, opened or
                    // deleted.
                    String channelId = String.valueOf(pillBirthControl.getPill().getId() + 20000000L);
                    if (NotificationChannelHelper.getInstance().hasChannel(PillSetDaysActivity.this, channelId)) {
                        NotificationChannelHelper.getInstance().openChannelSettings(PillSetDaysActivity.this, String.valueOf(pillBirthControl.getPill().getId() + 20000000L));
                        needsReload = true;
                    } else {
                        // Without a channel, vibration is a flag in the pill's alert settings,
                        // flipped here and saved with the pill.
                        pillBirthControl.getPill().getAlertSetting().setVibrate(!pillBirthControl.getPill().getAlertSetting().isVibrate());
                        vibrateSwitch.setChecked(pillBirthControl.getPill().getAlertSetting().isVibrate());

                        AnalyticsTracker.getInstance().sendEvent(
                                PillSetDaysActivity.this, pageName,
                                "震动开关", pillBirthControl.getPill().getAlertSetting().isVibrate() + "", null);
                    }
                }
            });
        }

        // sound
        {
            soundItem.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().sendEvent(
                            PillSetDaysActivity.this, pageName,
                            "点击选择铃声", "", null);
                    try {
                        String channelId = String.valueOf(pillBirthControl.getPill().getId() + 20000000L);
                        // Like vibration, an existing channel means the sound is picked in system
                        // settings. Otherwise the ringtone picker opens with request code 0,
                        // preselecting the stored URI. onActivityResult handles the result.
                        if (NotificationChannelHelper.getInstance().hasChannel(PillSetDaysActivity.this, channelId)) {
                            NotificationChannelHelper.getInstance().openChannelSettings(PillSetDaysActivity.this, channelId);
                            needsReload = true;
                        } else {
                            Intent intent = new Intent(
                                    RingtoneManager.ACTION_RINGTONE_PICKER);
                            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                    RingtoneManager.TYPE_NOTIFICATION);
                            intent.putExtra(
                                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                    Uri.parse(pillBirthControl.getPill().getAlertSetting().getRingtoneUri()));
                            startActivityForResult(intent, 0);
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(PillSetDaysActivity.this, "PillSetDaysActivity", 1, e, "");
                        e.printStackTrace();
                    }
                }
            });
        }

        // Runs after the rows are wired, so the vibrate switch and sound row show what the channel
        // or the stored settings hold.
        updateChannelState();

        // save
        {
            // The save button saves only when the name is not empty. savePill then closes the
            // screen.
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(nameEdit.getWindowToken(),
                                    0);

                    if (validateInput(0)) { // 填写完整才能继续
                        AnalyticsTracker.getInstance().sendEvent(
                                PillSetDaysActivity.this, "open",
                                "FloatButton-save", pageName, null);
                        savePill();
                    }
                }
            });
        }

    }

    /**
     * Syncs vibration and sound shown on screen from the source that controls them. On Android 8+
     * it first creates the pill's channel from the current alert settings if there is none, then
     * copies the channel's vibrate and sound back into the alert settings. Earlier versions read
     * the alert settings directly. Exceptions are printed and otherwise ignored.
     */
    private void updateChannelState() {
        try {
            if (NotificationChannelHelper.getInstance().isOreoOrLater()) {
                if (NotificationChannelHelper.getInstance().getChannel(PillSetDaysActivity.this, String.valueOf(pillBirthControl.getPill().getId() + 20000000L)) == null) {
                    NotificationChannelHelper.getInstance().createPillChannel(this, pillBirthControl.getPill().getName(), String.valueOf(pillBirthControl.getPill().getId() + 20000000L), pillBirthControl.getPill().getAlertSetting());
                }
                // Fetched again after the possible create, so the values come from the channel as
                // it now exists.
                NotificationChannel channel = NotificationChannelHelper.getInstance().getChannel(PillSetDaysActivity.this, String.valueOf(pillBirthControl.getPill().getId() + 20000000L));
                vibrateSwitch.setChecked(channel.shouldVibrate());

                Uri uri = channel.getSound();
                Ringtone ringtone = null;
                if (uri != null) {
                    ringtone = RingtoneManager.getRingtone(this, uri);
                }

                // A sound counts only if its URI resolves to a ringtone. Otherwise the stored URI
                // and path are cleared and the row shows silent.
                if (uri != null && ringtone != null) {
                    pillBirthControl.getPill().getAlertSetting().setRingtoneUri(uri.toString());
                    pillBirthControl.getPill().getAlertSetting().setRingtonePath(UriUtils.getPathFromUri(this, uri));
                    pillBirthControl.getPill().getAlertSetting().setRingEnabled(true);
                    soundItem.setValue(ringtone.getTitle(PillSetDaysActivity.this));
                } else {
                    pillBirthControl.getPill().getAlertSetting().setRingtoneUri("");
                    pillBirthControl.getPill().getAlertSetting().setRingtonePath("");
                    soundItem.setValue(getString(R.string.silent));
                }
            } else {
                vibrateSwitch.setChecked(pillBirthControl.getPill().getAlertSetting().isVibrate());
                String ringtone = pillBirthControl.getPill().getAlertSetting().getRingtonePath();
                // Before Android 8 an empty ringtone path hides the sound row. Otherwise the row
                // shows the path itself as its value.
                if (ringtone.equals("")) {
                    soundItem.getView().setVisibility(View.GONE);
                } else {
                    soundItem.getView().setVisibility(View.VISIBLE);
                    soundItem.setValue(ringtone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In everyday mode the cycle rows and the placebo row make no sense, so all four are hidden.
     * The everyday switch is then set to match the flag.
     */
    private void updateRepeatVisibility() {
        if (pillBirthControl.isEveryday()) {
            consumeDaysItem.getView().setVisibility(View.GONE);
            breakDaysItem.getView().setVisibility(View.GONE);
            todayPillItem.getView().setVisibility(View.GONE);
            placeboItem.getView().setVisibility(View.GONE);
        } else {
            consumeDaysItem.getView().setVisibility(View.VISIBLE);
            breakDaysItem.getView().setVisibility(View.VISIBLE);
            todayPillItem.getView().setVisibility(View.VISIBLE);
            placeboItem.getView().setVisibility(View.VISIBLE);
        }

        everydaySwitch.setChecked(pillBirthControl.isEveryday());
    }

    /**
     * Shown when the user picks 0 break days. Yes switches the pill to everyday mode and hides the
     * cycle rows; cancel keeps the 1-day break already set.
     */
    private void showEveryDayTipDialog() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.take_everyday_tip));
            builder.setPositiveButton(getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pillBirthControl.setEveryday(true);
                    updateRepeatVisibility();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "PillSetDaysActivity", 1, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Checks the pill name before a save. With i == 0, which every caller here passes, only the
     * empty-name check applies. With i == 1, the first pill still using the default contraceptive
     * name gets a rename prompt instead of a direct save.
     */
    private boolean validateInput(int i) {
        String name = "" + nameEdit.getText().toString().trim();

        // A name of only spaces trims to empty. Focus moves to the field and a toast asks for a
        // name.
        if (name.equals("")) {
            nameEdit.requestFocus();
            ToastUtils.showToast(new WeakReference<>(this), getString(R.string.please_input_pill_name), "显示toast/避孕药提醒天数设置页/药物名称为空");
            return false;
        }

        if (i == 1 && (AppSettings.getPillCount(this) == 0)
                && name.equals(getString(R.string.contracptive_pill))) {// 第一次，重命名
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(R.string.tip);
            builder.setMessage(R.string.rename_pill_name);
            builder.setPositiveButton(getString(R.string.rename).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            nameEdit.requestFocus();
                            nameEdit.setSelection(0, nameEdit.getText()
                                    .toString().length());
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                            InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
            );
            // Skip saves with the current name. Rename selects the whole name and forces the
            // keyboard open, without saving.
            builder.setNegativeButton(getString(R.string.skip).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    savePill();
                }
            });
            builder.show();
            // Returns false even though the dialog may save later. Callers must not also save
            // here.
            return false;
        }
        return true;
    }

    /**
     * Stores the screen's state, then closes. It sets RESULT_OK, updates and saves the name,
     * copies the cycle lengths into pillBirthControl, and marks the reminder on with switch state
     * 1. It then saves the trimmed message and the whole pill.
     */
    private void savePill() {// 保存避孕药信息
        setResult(Activity.RESULT_OK);

        if (isNew) {
            // Counts a new pill only when it is actually saved. A new pill left by back is deleted
            // before it reaches this count.
            AppSettings.setPillCount(this, AppSettings.getPillCount(this) + 1);
        }

        pillBirthControl.getPill().setName(nameEdit.getText().toString().trim());
        AppSettings.PillDao.updatePillName(this, pillBirthControl.getPill().getName(), pillBirthControl.getPill().getId());
        AppSettings.PillDao.savePills(this);

        pillBirthControl.setPillDays(pillDays);
        pillBirthControl.setBreakDays(breakDays);
        pillBirthControl.getPill().setStartDate(pillBirthControl.getPill().getStartDate());
        pillBirthControl.getPill().setNotificationSwitch(1);

        pillBirthControl.getPill().setMessage(messageEdit.getText().toString().trim());
        AppSettings.PillDao.savePill(this, pillBirthControl);

        // A start date of 0 is logged as an everyday pill. Any other value logs the pill and break
        // lengths.
        if (pillBirthControl.getPill().getStartDate() != 0) {
            AnalyticsTracker.getInstance().sendEvent(this, "避孕药",
                    "" + pillBirthControl.getPill().getName(), "continue:" + pillDays + " break:" + breakDays,
                    null);
        } else {
            AnalyticsTracker.getInstance().sendEvent(this, "避孕药",
                    "" + pillBirthControl.getPill().getName(), "everyday", null);
        }
        CrashLogger.getInstance().appendLog(this,
                pillBirthControl.getPill().getId() + "/" + "避孕药" + "/" + breakDays + "-" + pillDays + "/"
                        + AppSettings.DateUtils
                        .formatDate(pillBirthControl.getPill().getStartDate()));

        goBack();
    }

    /**
     * Finishes the screen. When it was opened from a note (from == 1), it first reopens the note
     * pill screen with the same cell.
     */
    private void goBack() {
        // 如果是note过来的,就返回note
        if (from == 1) {
            Intent nsIntent = new Intent(PillSetDaysActivity.this, NotePillActivity.class);
            nsIntent.putExtra("cell", cell);
            startActivity(nsIntent);
        }
        this.finish();
    }

    @Override
    public void setPageName() {
        pageName = "避孕药提醒设置";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.reminder_setting;
    }

    /**
     * The hardware back key follows the toolbar back path: a new pill is deleted, and an existing
     * one is saved if its name is valid. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// back
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(nameEdit.getWindowToken(),
                            0);
            if (isNew) {// 都算删除
                pillBirthControl.getPill().setNotificationSwitch(2);
                AppSettings.PillDao.deletePill(this, pillBirthControl.getPill().getId());
                AnalyticsTracker.getInstance().sendEvent(this, "open", "key-back", pageName, null);
                goBack();
            } else {
                if (validateInput(0)) {
                    AnalyticsTracker.getInstance().sendEvent(this, "open", "actionbar-back-save", pageName, null);
                    savePill();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {// 设置铃声时的activityResult
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the ringtone picker started by the sound row. A null picked URI means
        // silent and clears the stored ringtone.
        if ((requestCode == 0) && (resultCode == RESULT_OK)) {
            Uri uri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null) {
                pillBirthControl.getPill().getAlertSetting().setRingtoneUri("");
                pillBirthControl.getPill().getAlertSetting().setRingtonePath("");
                soundItem.setValue(getString(R.string.silent));
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                // A URI that does not resolve to a ringtone leaves the stored sound and the row
                // unchanged.
                if (ringtone != null) {
                    pillBirthControl.getPill().getAlertSetting().setRingtoneUri(uri.toString());
                    pillBirthControl.getPill().getAlertSetting().setRingtonePath(UriUtils.getPathFromUri(this, uri));
                    pillBirthControl.getPill().getAlertSetting().setRingEnabled(true);
                    soundItem.setValue(ringtone.getTitle(PillSetDaysActivity.this));
                }
            }
        }
    }

    /**
     * Set when channel settings are opened from the vibrate or sound row. On return it makes
     * onResume re-read the channel once.
     */
    private boolean needsReload = false;

    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            needsReload = false;
            updateChannelState();
        }
    }

    /**
     * Message 0 comes from the keyboard listener's delayed send and rebuilds the options menu.
     * Returning false lets the Handler's own handling run as well.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    supportInvalidateOptionsMenu();
                    break;
            }

            return false;
        }
    };
    /**
     * Bound to the looper of the thread creating the activity, so the delayed menu rebuild runs on
     * that thread.
     */
    private Handler handler = new Handler(callback);

}
