/*
 * Shows the reminder settings screen: four cycle reminders (period, fertile window, ovulation,
 * period input) and one row per stored contraceptive pill, patch, injection or ring.
 * refreshReminders rebuilds every row from the saved reminder bitmask, the cached prediction JSON
 * and the stored pills, then hands four lists to the shared DayRecordBundle that the adapter
 * reads. Switch and click listeners on the rows save flags or pills, delete notification channels,
 * or open the day-setting screens. When DataLoader still has to load, refreshes wait until its
 * callback posts message 0 to the handler. The options menu toggles an edit mode in which pill
 * rows become delete rows.
 */
package com.dralavia.periodcalendar.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.adapter.ReminderAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.DayRecordBundle;
import com.dralavia.periodcalendar.notification.CycleSetDaysActivity;
import com.dralavia.periodcalendar.notification.NotificationChannelHelper;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.notification.InjectionSetDaysActivity;
import com.dralavia.periodcalendar.pill.notification.PatchSetDaysActivity;
import com.dralavia.periodcalendar.pill.notification.PillSetDaysActivity;
import com.dralavia.periodcalendar.pill.notification.VRingSetDaysActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.DataLoader;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends BaseSettingActivity {

    private RecyclerView recyclerView;
    private boolean fromMain;
    private ArrayList<Integer> reminderTypes;
    private ReminderAdapter adapter;
    /**
     * Shared with the adapter from initData onward, so replacing this object instead of mutating
     * it would leave the adapter showing stale lists.
     */
    private DayRecordBundle reminderSettings;//提醒列表数据

    public final int defaultMode = 0;
    public final int alternateMode = 1;
    private ProgressDialog progressDialog;
    /**
     * False while DataLoader is loading, so onResume does not build rows from incomplete data; set
     * back to true by the load callback and before leaving for a reminder editor.
     */
    private boolean needsRefresh = true;
    /**
     * Runs on the main thread, so the loader callback can touch the dialog and the views safely
     * only by posting here instead of calling refreshReminders directly.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://数据加载完成
                    // The null and isShowing checks let the message arrive after the dialog is
                    // already gone without failing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Re-enable refreshing for later onResume calls, then build the rows now
                    // because onResume has already run while loading.
                    needsRefresh = true;
                    refreshReminders();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reminder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initData, which attaches the adapter to the RecyclerView created here.
        initRecyclerView();
        initData();
        initTitle();
        // On this path needsRefresh is cleared before the first onResume, so the first refresh
        // comes from the handler message instead.
        if (DataLoader.getInstance().needsLoad(this)) {
            needsRefresh = false;
            progressDialog = ProgressDialog.show(this, null, getString(R.string.loding));
            DataLoader.getInstance().load(this, new DataLoader.LoadListener() {
                @Override
                public void onLoaded() {
                    handler.sendEmptyMessage(0);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            refreshReminders();
        }
    }

    public void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view_layout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, notifyDataSetChanged redraws rows at once instead of animating
        // each rebuild.
        recyclerView.setItemAnimator(null);
    }

    public void initData() {
        // Starts empty; the adapter gets this same object and sees its lists only after
        // refreshReminders fills them.
        reminderSettings = new DayRecordBundle();
        // Read once here and used by exitActivity to decide whether to reopen MainActivity.
        fromMain = getIntent().getBooleanExtra("fromMain", false);
        reminderTypes = new ArrayList<>();
        // These three values go to the adapter as is; their meaning lives in ReminderAdapter.
        reminderTypes.add(1);
        reminderTypes.add(2);
        reminderTypes.add(3);
        adapter = new ReminderAdapter(this, reminderTypes, reminderSettings);
        recyclerView.setAdapter(adapter);
    }

    public void initTitle() {
        setToolbarTitle(getString(R.string.alert));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            // Theme 1 uses the classic icon set and every other theme the light set; in both, the
            // menu shows delete (id 1) outside edit mode and undo (id 2) inside it.
            if (ThemeManager.getInstance().getTheme(this) == 1) {
                if (!reminderSettings.isReminderEnabled()) {
                    MenuItem delete = menu.add(0, 1, 0, getString(R.string.delete));
                    delete.setIcon(R.drawable.ic_classic_new_delete);
                    delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    MenuItem undo = menu.add(0, 2, 0, getString(R.string.undo));
                    undo.setIcon(R.drawable.ic_classic_new_undo);
                    undo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            } else {
                if (!reminderSettings.isReminderEnabled()) {
                    MenuItem delete = menu.add(0, 1, 0, getString(R.string.delete));
                    delete.setIcon(R.drawable.ic_light_delete);
                    delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    MenuItem undo = menu.add(0, 2, 0, getString(R.string.undo));
                    undo.setIcon(R.drawable.ic_light_undo);
                    undo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // Enters edit mode; supportInvalidateOptionsMenu rebuilds the menu so the undo
                // item replaces delete, and refreshReminders turns pill rows into discard rows.
                reminderSettings.setReminderEnabled(true);
                supportInvalidateOptionsMenu();
                refreshReminders();
                return true;
            case 2:
                // Leaves edit mode; unlike case 1 this breaks out, so the item is then passed on
                // to the superclass.
                reminderSettings.setReminderEnabled(false);
                supportInvalidateOptionsMenu();
                refreshReminders();
                break;
            case android.R.id.home:
                exitActivity();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //提醒设置刷新-----------------------------------------------------------------------------------------
    public void refreshReminders() {
        // The saved bitmask uses bit 1 for period, 2 for fertile window, 4 for ovulation and 0x40
        // for period input; for example 0x45 turns on period, ovulation and period input.
        reminderSettings.setColorIndex(AppSettings.getReminderFlags(this));
        ArrayList<Pill> pills = new ArrayList<>();
        ArrayList<SettingItem> activeList = new ArrayList<>();
        ArrayList<SettingItem> inactiveList = new ArrayList<>();
        ArrayList<SettingItem> symptomActiveList = new ArrayList<>();//已开启的避孕药提醒
        ArrayList<SettingItem> symptomInactiveList = new ArrayList<>();//未开启的避孕药提醒及添加按钮
        // Loads the pills of the current user; the sort below orders them by type ascending, so
        // pills (3) come before rings (5), patches (7) and injections (9).
        pills.addAll(AppSettings.PillDao.getPills(this, AppSettings.getUserId(this)));
        for (int i = 0; i < pills.size(); i++) {
            Pill pill = pills.get(i);
        }
        Collections.sort(pills, new PillTypeComparator());//按避孕药类型排序

        int nexPeriodDays = -1;//距下次月经天数
        int nextOvulationDays = -1;//距下次排卵日天数
        int nextFertileDays = -1;//距下次易孕期天数
        // If the cache is missing or not valid JSON, all three counts stay -1 and the enabled rows
        // fall back to their close tip.
        try {
            String json = PeriodCacheManager.getInstance().getCachedJson(this);
            JSONObject jsonObject = new JSONObject(json);
            nexPeriodDays = jsonObject.optInt("next_period_days", -1);
            nextOvulationDays = jsonObject.optInt("next_ovulation_days", -1);
            nextFertileDays = jsonObject.optInt("next_fertile_days", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 月经期预测 *******************************************************************************************
        SettingItem period = new SettingItem();
        period.setType(1);

        period.setTitleRes(R.string.period_alert);
        // Formats with two empty arguments so the resource's placeholders disappear; titleRes
        // keeps the raw id for the adapter.
        period.setTitle(getString(R.string.period_alert, "", ""));
        period.setIcon(R.drawable.icon_reminder_period);
        period.setClickable(true);
        period.setOnSwitchChangeListener(new SettingItem.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean isSwitchOn, SettingItem currentItem) {
                //未开启预测显示时提示开启
                if (!AppSettings.isPredictionEnabled(ReminderActivity.this)) {
                    showEnableTip(0);
                    currentItem.setChecked(!isSwitchOn);
                    return;
                }
                if (!isSwitchOn) {
                    // Clears only bit 1 and saves at once; for example flags 0x47 become 0x46.
                    reminderSettings.setColorIndex(reminderSettings.getColorIndex() & ~1);
                    AppSettings.saveReminderFlags(ReminderActivity.this, reminderSettings.getColorIndex());
                    String tip = getString(R.string.period_close_tip);
                    currentItem.setSubtitle(tip);
                    adapter.notifyDataSetChanged();
                    // The channel id is the flag as decimal text, here "1", matching the id
                    // showReminderNotification creates.
                    NotificationChannelHelper.getInstance().deleteChannel(ReminderActivity.this, String.valueOf(1));
                } else {
                    //打开Daily Reminder设置界面
                    showReminderNotification(1);
                }
            }
        });
        if ((reminderSettings.getColorIndex() & 1) == 1) {
            period.setChecked(true);
            String tip = "";
            // Zero days gives the today text; a positive count gives a countdown; a negative
            // count, including the -1 default, shows the close tip even though the switch is on.
            if (nexPeriodDays == 0) {
                tip = getString(R.string.main_next_period) + " - " + getString(R.string.today);
            } else if (nexPeriodDays > 0) {
                // For these six languages the day count is passed into the chosen plural string as
                // its format argument; for all others the number is put in front of the
                // unformatted plural text.
                String lang = locale.getLanguage().toLowerCase();
                if (lang.equals("ru") || lang.equals("es") || lang.equals("pt") || lang.equals("ja") || lang.equals("th")
                        || lang.equals("hr")) {// 俄语、西班牙语、葡萄牙语 、日语 、泰语 、克罗地亚语
                    // selectPluralEnPt picks one of the three day-left strings from the count;
                    // with 3 days in Spanish the chosen string is formatted with "3" and then
                    // lowercased.
                    String p = getString(LanguageUtils.selectPluralEnPt(this, nexPeriodDays, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2), String.valueOf(nexPeriodDays));
                    tip = getString(R.string.main_next_period) + " - " + p.toLowerCase();
                } else {
                    String days = getString(LanguageUtils.selectPluralEnPt(this, nexPeriodDays, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2)).toLowerCase();
                    // In English with 3 days this gives the next-period text, " - 3 " and the
                    // lowercased plural string.
                    tip = getString(R.string.main_next_period) + " - " + nexPeriodDays + " " + days;
                }
            } else {
                tip = getString(R.string.period_close_tip);
            }
            period.setSubtitle(tip);
            // Enabled cycle rows go to activeList and disabled ones to inactiveList, in the order
            // period, fertile window, ovulation, period input.
            activeList.add(period);
        } else {
            String tip = getString(R.string.period_close_tip);
            period.setSubtitle(tip);
            inactiveList.add(period);
        }
        // 排卵期预测 *******************************************************************************************
        SettingItem fertility = new SettingItem();
        fertility.setType(1);
        fertility.setTitleRes(R.string.fertility_alert);
        fertility.setTitle(getString(R.string.fertility_alert, "", ""));
        fertility.setIcon(R.drawable.icon_reminder_fertility);
        fertility.setClickable(true);
        fertility.setOnSwitchChangeListener(new SettingItem.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean isSwitchOn, SettingItem currentItem) {
                //未开启预测显示时提示开启
                if (!AppSettings.isPredictionEnabled(ReminderActivity.this)) {
                    showEnableTip(0);
                    currentItem.setChecked(!isSwitchOn);
                    return;
                }
                // Fertile window and ovulation also need ovulation display turned on; tip 1 points
                // the user to that option.
                if (!AppSettings.isOvulationShown(ReminderActivity.this)) {
                    showEnableTip(1);
                    currentItem.setChecked(!isSwitchOn);
                    return;
                }
                if (!isSwitchOn) {
                    // Clears bit 2 only; for example flags 0x07 become 0x05.
                    reminderSettings.setColorIndex(reminderSettings.getColorIndex() & ~2);
                    AppSettings.saveReminderFlags(ReminderActivity.this, reminderSettings.getColorIndex());
                    String tip = getString(R.string.fertile_close_tip);
                    currentItem.setSubtitle(tip);
                    adapter.notifyDataSetChanged();
                    NotificationChannelHelper.getInstance().deleteChannel(ReminderActivity.this, String.valueOf(2));
                } else {
                    //打开Daily Reminder设置界面
                    showReminderNotification(2);
                }
            }
        });
        if ((reminderSettings.getColorIndex() & 2) == 2) {
            fertility.setChecked(true);
            String tip = "";
            if (nextFertileDays == 0) {
                tip = getString(R.string.main_next_fertile) + " - " + getString(R.string.today);
            } else if (nextFertileDays > 0) {
                String lang = locale.getLanguage().toLowerCase();
                if (lang.equals("ru") || lang.equals("es") || lang.equals("pt") || lang.equals("ja") || lang.equals("th")
                        || lang.equals("hr")) {// 俄语、西班牙语、葡萄牙语 、日语 、泰语 、克罗地亚语
                    String p = getString(LanguageUtils.selectPluralEnPt(this, nextFertileDays, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2), String.valueOf(nextFertileDays));
                    tip = getString(R.string.main_next_fertile) + " - " + p.toLowerCase();
                } else {
                    String days = getString(LanguageUtils.selectPluralEnPt(this, nextFertileDays, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2)).toLowerCase();
                    tip = getString(R.string.main_next_fertile) + " - " + nextFertileDays + " " + days;
                }
            } else {
                tip = getString(R.string.fertile_close_tip);
            }
            fertility.setSubtitle(tip);
            activeList.add(fertility);
        } else {
            String tip = getString(R.string.fertile_close_tip);
            fertility.setSubtitle(tip);
            inactiveList.add(fertility);
        }
        // 排卵日预测 *******************************************************************************************
        SettingItem ovulation = new SettingItem();
        ovulation.setType(1);
        ovulation.setTitleRes(R.string.ovulation_alert);
        ovulation.setTitle(getString(R.string.ovulation_alert, "", ""));
        ovulation.setIcon(R.drawable.icon_reminder_ovulation);
        ovulation.setClickable(true);
        ovulation.setOnSwitchChangeListener(new SettingItem.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean isSwitchOn, SettingItem currentItem) {
                //未开启预测显示时提示开启
                if (!AppSettings.isPredictionEnabled(ReminderActivity.this)) {
                    showEnableTip(0);
                    currentItem.setChecked(!isSwitchOn);
                    return;
                }
                if (!AppSettings.isOvulationShown(ReminderActivity.this)) {
                    showEnableTip(1);
                    currentItem.setChecked(!isSwitchOn);
                    return;
                }
                if (!isSwitchOn) {
                    // Clears bit 4 only; for example flags 0x07 become 0x03.
                    reminderSettings.setColorIndex(reminderSettings.getColorIndex() & ~4);
                    AppSettings.saveReminderFlags(ReminderActivity.this, reminderSettings.getColorIndex());
                    String tip = getString(R.string.ovulation_close_tip);
                    currentItem.setSubtitle(tip);
                    adapter.notifyDataSetChanged();
                    NotificationChannelHelper.getInstance().deleteChannel(ReminderActivity.this, String.valueOf(4));
                } else {
                    //打开Daily Reminder设置界面
                    showReminderNotification(4);
                }
            }
        });
        if ((reminderSettings.getColorIndex() & 4) == 4) {
            ovulation.setChecked(true);
            String tip = "";
            if (nextOvulationDays == 0) {
                tip = getString(R.string.next_ovulation) + " - " + getString(R.string.today);
            } else if (nextOvulationDays > 0) {
                String lang = locale.getLanguage().toLowerCase();
                if (lang.equals("ru") || lang.equals("es") || lang.equals("pt") || lang.equals("ja") || lang.equals("th")
                        || lang.equals("hr")) {// 俄语、西班牙语、葡萄牙语 、日语 、泰语 、克罗地亚语
                    String p = getString(LanguageUtils.selectPluralEnPt(this, nextOvulationDays, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2), String.valueOf(nextOvulationDays));
                    tip = getString(R.string.next_ovulation) + " - " + p.toLowerCase();
                } else {
                    String days = getString(LanguageUtils.selectPluralEnPt(this, nextOvulationDays, R.string.main_days_left_1, R.string.main_days_left, R.string.main_days_left_2)).toLowerCase();
                    tip = getString(R.string.next_ovulation) + " - " + nextOvulationDays + " " + days;
                }
            } else {
                tip = getString(R.string.ovulation_close_tip);
            }
            ovulation.setSubtitle(tip);
            activeList.add(ovulation);
        } else {
            String tip = getString(R.string.ovulation_close_tip);
            ovulation.setSubtitle(tip);
            inactiveList.add(ovulation);
        }
        //经期输入提醒 **********************************************************************************************
        SettingItem periodInputReminder = new SettingItem();
        periodInputReminder.setType(1);
        periodInputReminder.setTitleRes(R.string.period_input_reminder_title);
        periodInputReminder.setTitle(getString(R.string.period_input_reminder_title, "", ""));
        // This row's subtitle is fixed and does not depend on the cached day counts.
        String tip = getString(R.string.period_input_tip);
        periodInputReminder.setSubtitle(tip);
        periodInputReminder.setIcon(R.drawable.icon_reminder_period_input);
        periodInputReminder.setClickable(true);
        periodInputReminder.setOnSwitchChangeListener(new SettingItem.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean isSwitchOn, SettingItem currentItem) {
                //未开启预测显示时提示开启
                if (!AppSettings.isPredictionEnabled(ReminderActivity.this)) {
                    showEnableTip(0);
                    currentItem.setChecked(!isSwitchOn);
                    return;
                }
                if (!isSwitchOn) {
                    // Clears bit 0x40 (64), and the deleted channel id is "64", the value
                    // showReminderNotification also handles.
                    reminderSettings.setColorIndex(reminderSettings.getColorIndex() & ~0x40);
                    AppSettings.saveReminderFlags(ReminderActivity.this, reminderSettings.getColorIndex());
                    adapter.notifyDataSetChanged();
                    NotificationChannelHelper.getInstance().deleteChannel(ReminderActivity.this, String.valueOf(0x40));
                } else {
                    //打开Daily Reminder设置界面
                    showReminderNotification(0x40);
                }
            }
        });
        if ((reminderSettings.getColorIndex() & 0x40) == 0x40) {
            periodInputReminder.setChecked(true);
            activeList.add(periodInputReminder);
        } else {
            inactiveList.add(periodInputReminder);
        }
        //避孕药提醒**************************************************************
        if (AppSettings.isPillShown(this)) {
            for (int i = 0; i < pills.size(); i++) {
                final Pill pill1 = pills.get(i);
                // Pills with a negative id get no row.
                if (pill1.getId() < 0L) {
                    continue;
                }
                final SettingItem pillSettingItem = new SettingItem();
                // Types other than 3, 7, 9 and 5 leave the row with no icon set.
                switch (pill1.getPillType()) {
                    case 3://避孕药
                        pillSettingItem.setIcon(R.drawable.icon_reminder_pill);
                        break;
                    case 7://避孕贴
                        pillSettingItem.setIcon(R.drawable.icon_reminder_patch);
                        break;
                    case 9://避孕针
                        pillSettingItem.setIcon(R.drawable.icon_reminder_injection);
                        break;
                    case 5://避孕环
                        pillSettingItem.setIcon(R.drawable.icon_reminder_vring);
                        break;
                }
                // AppSettings.DateUtils is read into a local here, but the time text below comes
                // from the static formatTime.
                CycleCalculator cycleCalculator = AppSettings.DateUtils;
                String time = CycleCalculator.formatTime(this, pill1.getHour(), pill1.getMinute());
                // Outside edit mode each pill is a switch row whose state follows
                // notificationSwitch 1; in edit mode it becomes a clickable row with a discard
                // icon.
                if (!reminderSettings.isReminderEnabled()) {
                    pillSettingItem.setType(1);
                    pillSettingItem.setClickable(true);
                    pillSettingItem.setChecked(pill1.getNotificationSwitch() == 1);
                    pillSettingItem.setOnSwitchChangeListener(new SettingItem.OnSwitchChangeListener() {
                        @Override
                        public void onSwitchChanged(boolean isSwitchOn, SettingItem item) {
                            // Saves 1 or 0 on the pill itself, refreshes only this row's subtitle
                            // and keeps the row in its current list until the next full refresh.
                            if (isSwitchOn) {
                                pill1.setNotificationSwitch(1);
                            } else {
                                pill1.setNotificationSwitch(0);
                                // The pill channel id is the pill id plus 20000000, for example
                                // pill 5 gives "20000005".
                                NotificationChannelHelper.getInstance().deleteChannel(ReminderActivity.this, String.valueOf(pill1.getId() + 20000000L));
                            }
                            item.setSubtitle(pill1.getReminderText(ReminderActivity.this, System.currentTimeMillis()));
                            AppSettings.PillDao.updatePill(ReminderActivity.this, pill1);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    pillSettingItem.setClickable(true);
                    pillSettingItem.setType(4);
                    pillSettingItem.setActionIcon(R.drawable.ic_action_discard_dark);
                    pillSettingItem.setOnItemClickListener(new SettingItem.OnItemClickListener() {
                        @Override
                        public void onItemClick() {
                            // Marks the pill with 2 and saves it, deletes its channel, then
                            // rebuilds all rows so the list reflects the change.
                            pill1.setNotificationSwitch(2);
                            AnalyticsTracker.getInstance().sendEvent(ReminderActivity.this, pageName, "删除提醒", "", null);
                            AppSettings.PillDao.updatePill(ReminderActivity.this, pill1);
                            NotificationChannelHelper.getInstance().deleteChannel(ReminderActivity.this, String.valueOf(pill1.getId() + 20000000L));
                            refreshReminders();
                        }
                    });
                }
                // Stores the row's position in the sorted pill list, not a string resource id.
                pillSettingItem.setTitleRes(i);
                pillSettingItem.setTitle(time + " " + pill1.getName());
                pillSettingItem.setSubtitle(pill1.getReminderText(this, System.currentTimeMillis()));
                // Only value 1 counts as active; 0, 2 and any other value put the row in the
                // inactive list.
                if (pill1.getNotificationSwitch() == 1) {
                    symptomActiveList.add(pillSettingItem);
                } else {
                    symptomInactiveList.add(pillSettingItem);
                }
            }
            //添加按钮
            final SettingItem addItem = new SettingItem();
            addItem.setType(4);
            addItem.setActionIcon(R.drawable.ic_action_new_dark);
            addItem.setTitleRes(R.string.add_pill_title);
            addItem.setTitle(getString(R.string.add_pill_title));
            addItem.setOnItemClickListener(new SettingItem.OnItemClickListener() {
                @Override
                public void onItemClick() {
                    showAddPillDialog();
                }
            });
            symptomInactiveList.add(addItem);
        }

        //保存数据
        reminderSettings.setSymptomRecords(symptomActiveList);
        reminderSettings.setDayRecords(activeList);
        reminderSettings.setMoodRecords(symptomInactiveList);
        reminderSettings.setNoteRecords(inactiveList);

        // The sorted pills are stored too, so the bundle holds the same order used for the row
        // indices above.
        reminderSettings.setPills(pills);
        adapter.notifyDataSetChanged();
    }

    /**
     * 添加pills
     */
    public void showAddPillDialog() {
        // The dialog is shown before setContentView, because the views looked up below come from
        // the layout set after show.
        final AlertDialog dialog = new ThemedAlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.select_pill_dialog);
        (dialog.findViewById(R.id.pill_layout)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // Each choice closes the dialog first, then creates and stores a pill of that type
                // and opens its editor in model 0 as a new entry.
                openPillSettings(createPill(3), 0, true);
                AnalyticsTracker.getInstance().sendEvent(ReminderActivity.this, pageName, "选择添加避孕药", "", null);
            }
        });
        (dialog.findViewById(R.id.patch_layout)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                openPillSettings(createPill(7), 0, true);
                AnalyticsTracker.getInstance().sendEvent(ReminderActivity.this, pageName, "选择添加避孕贴", "", null);
            }
        });
        (dialog.findViewById(R.id.injection_layout)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                openPillSettings(createPill(9), 0, true);
                AnalyticsTracker.getInstance().sendEvent(ReminderActivity.this, pageName, "选择添加避孕针", "", null);
            }
        });
        (dialog.findViewById(R.id.vring_layout)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                openPillSettings(createPill(5), 0, true);
                AnalyticsTracker.getInstance().sendEvent(ReminderActivity.this, pageName, "选择添加避孕环", "", null);
            }
        });
    }

    /**
     * 初始化 pill 对象
     *
     * @param pillType pillType
     * @return Pill
     */
    private Pill createPill(int pillType) {
        Pill pill = new Pill();
        // The new pill belongs to the current user, is dated now and gets classify 1.
        pill.setUid((long) AppSettings.getUserId(this));
        pill.setDate(System.currentTimeMillis());
        pill.setClassify(1);
        pill.setPillType(pillType);
        switch (pillType) {
            case 3:
                // Pill counts of 0 give the plain name; otherwise a space and the count are
                // appended, so a count of 2 gives the pill name followed by " 2".
                pill.setName(
                        getString(R.string.contracptive_pill)
                                + (AppSettings.getPillCount(this) == 0 ? "" : " " + AppSettings.getPillCount(this)));
                break;
            case 9:
                pill.setName(getString(R.string.contracptive_injection)
                        + (AppSettings.getInjectionCount(this) == 0 ? "" : " " + AppSettings.getInjectionCount(this)));
                break;
            case 5:
                pill.setName(getString(R.string.contracptive_vring)
                        + (AppSettings.getVRingCount(this) == 0 ? "" : " " + AppSettings.getVRingCount(this)));
                break;
            case 7:
                pill.setName(getString(R.string.contracptive_patch)
                        + (AppSettings.getPatchCount(this) == 0 ? "" : " " + AppSettings.getPatchCount(this)));
                break;
        }
        // The alert setting is built from the pill after its type and name are set.
        pill.setAlertSetting(AppSettings.PillDao.createAlertSetting(this, pill));
        // Stored now, so the editor opened with its id finds it (and discards it on back).
        AppSettings.PillDao.updatePill(this, pill);
        return pill;
    }

    /**
     * 打开 pill 设置
     *
     * @param pill     pill
     * @param model    模式
     * @param isCreate 是否是创建
     */
    public void openPillSettings(Pill pill, int model, boolean isCreate) {
        Intent intent = new Intent();
        // The editor gets the pill by id, so the pill must already be stored, as createPill
        // ensures.
        intent.putExtra("pill_id", pill.getId());
        intent.putExtra("pill_model", model);
        // Pill types outside 3, 9, 5 and 7 start no activity.
        switch (pill.getPillType()) {
            case 3:
                intent.setClass(this, PillSetDaysActivity.class);
                intent.putExtra("isNew", isCreate);
                startActivity(intent);
                break;
            case 9:
                intent.setClass(this, InjectionSetDaysActivity.class);
                intent.putExtra("isNew", isCreate);
                startActivity(intent);
                break;
            case 5:
                intent.setClass(this, VRingSetDaysActivity.class);
                intent.putExtra("isNew", isCreate);
                startActivity(intent);
                break;
            case 7:
                intent.setClass(this, PatchSetDaysActivity.class);
                intent.putExtra("isNew", isCreate);
                startActivity(intent);
                break;
        }
    }

    /**
     * 打开提醒设置
     *
     * @param model 提醒类型
     */
    public void showReminderNotification(int model) {
        // Holds the stored alert JSON for the chosen reminder, or an empty string when none is
        // saved.
        String ringName = "";
        int resId = -1;
        // The models match the reminder bits: 1 period, 2 fertile window, 4 ovulation and 64
        // (0x40) period input; any other value leaves resId at -1.
        switch (model) {
            case 1:
                ringName = AppSettings.getPeriodAlert(this);//月经日
                resId = R.string.period_alert;
                break;
            case 2:
                ringName = AppSettings.getFertilityAlert(this);//易孕日
                resId = R.string.fertility_alert;
                break;
            case 4:
                ringName = AppSettings.getOvulationAlert(this);//排卵日
                resId = R.string.ovulation_alert;
                break;
            case 64:
                ringName = AppSettings.getInputPeriodAlertJson(this);//经期提醒
                resId = R.string.period_input_reminder_title;
                break;
        }
        boolean vibrate = false;
        Uri ringUrl = null;
        try {
            // An empty value means vibration on and the default notification sound; stored JSON
            // defaults vibration to on when isVibrate is missing.
            if (!ringName.equals("")) {
                JSONObject jsonObject = new JSONObject(ringName);
                vibrate = jsonObject.optBoolean("isVibrate", true);
                String ringUrlS = jsonObject.optString("ringUrl", "");
                String ringPathS = jsonObject.optString("ringPath", "");
                ringUrl = getRingtoneUri(ringPathS, ringUrlS);
            } else {
                vibrate = true;
                ringUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } catch (JSONException e) {
            AnalyticsTracker.getInstance().logError(this, "通知", 2, e, "");
            e.printStackTrace();
        }

        // For an unknown model nothing is created and no screen opens.
        if (resId != -1) {
            // Creates a channel whose id is the model as decimal text, for example "4", the same
            // id the switch-off path deletes.
            NotificationChannelHelper.getInstance().createSoundChannel(
                    this,
                    getString(resId, "", ""),
                    String.valueOf(model),
                    ringUrl,
                    vibrate);
            // Set before leaving so onResume rebuilds the rows with the flags saved by the editor.
            needsRefresh = true;
            Intent intent = new Intent(this, CycleSetDaysActivity.class);
            intent.putExtra("model", model);
            startActivity(intent);
        }
    }

    public void showEnableTip(int from) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        // Values 0 and 1 name the hidden option in red inside the enable_tip text; any other value
        // leaves the dialog with only a title and buttons.
        switch (from) {
            case 0:
                builder.setMessage(Html.fromHtml(
                        getString(R.string.enable_tip, "<font color=\"red\">" + getString(R.string.legend_future_period) + "</font>")));
                break;

            case 1:
                builder.setMessage(Html.fromHtml(
                        getString(R.string.enable_tip, "<font color=\"red\">" + getString(R.string.set_has_ovulation) + "</font>")));
                break;
        }
        builder.setPositiveButton(getString(R.string.turn_on), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the option screen; the switch was already flipped back, so the user must
                // try again after turning the option on.
                Intent intent = new Intent(ReminderActivity.this, ShowHideOptionActivity.class);
                startActivity(intent);


            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        // The create result is discarded; show builds and displays its own dialog.
        builder.create();
        builder.show();
    }

    //---------------------------------------------------------------------------------------------------

    private void exitActivity() {
        // Reopens MainActivity only when this screen was started with fromMain true, then always
        // finishes.
        if (fromMain) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it follows the same path as the toolbar home button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPageName() {
        // This name is sent with each analytics event from this screen.
        pageName = "提醒页面";
    }

    //铃声Uri *****************************************************************************************************************************************************************************************************************
    public Uri getRingtoneUri(String ringPathS, String ringUrlS) {
        try {
            // A local path wins over a URL; a path that does not exist gives the default
            // notification sound instead of trying the URL.
            if (ringPathS != null && !ringPathS.equals("")) {
                //取得本地铃声
                File file = new File(ringPathS);
                if (file.exists()) {
                    return Uri.fromFile(file);
                }
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (ringUrlS != null && !ringUrlS.equals("")) {
                return Uri.parse(ringUrlS);
            }
            // Neither a path nor a URL given: the result is null, not the default sound.
            return null;
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "AlertSetting", 1, e, "");
            e.printStackTrace();
        } catch (Error e) {
            AnalyticsTracker.getInstance().logError(this, "AlertSetting", 2, e, "");
            e.printStackTrace();
        }
        try {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "AlertSetting", 3, e, "");
            e.printStackTrace();
            return null;
        }
    }

    //避孕药类型排序类 **************************************************************************************************************************************************************************************************************************************
    class PillTypeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return comparePillType((Pill) lhs, (Pill) rhs);
        }

        public int comparePillType(Pill pill, Pill pill2) {
            // Orders by pill type ascending; equal types return 0, so Collections.sort keeps their
            // loaded order.
            return Integer.valueOf(pill.getPillType()).compareTo(Integer.valueOf(pill2.getPillType()));
        }
    }
}
