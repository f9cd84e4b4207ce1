/*
 * Lists calendar display settings, either as on/off rows or as rows with a subtitle, and writes
 * each change to AppSettings. initData prepares the date-format samples, the first-day names and
 * an adapter over the items list. refreshItems rebuilds that list from current settings on every
 * onResume and after every change. onItemClick identifies the tapped row by its title resource
 * rather than its position, because the condom row exists only while intercourse is shown. Turning
 * off ovulation or prediction also clears bits in the reminder flags and rebuilds the period cache
 * through PeriodCacheManager. Date-format and first-day choices are translated between list
 * positions and stored values by helper methods that mirror the dialog handlers.
 */
package com.dralavia.periodcalendar.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.notification.PeriodCacheManager;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CalendarSettingActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {
    /**
     * The same list object is handed to the adapter in initData, and refreshItems clears and
     * refills it before calling notifyDataSetChanged.
     */
    private ArrayList<SettingItem> items;
    private SettingItemAdapter adapter;
    private ListView settingList;
    /**
     * dateFormats has ten display strings: system default at index 0, then nine samples of today's
     * date. firstDayNames comes from a string array resource and is indexed by getFirstDayIndex.
     */
    private String[] dateFormats, firstDayNames;

    @Override
    public void setPageName() {
        pageName = "日历设置界面";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.setting_calendar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews must run first because initData sets the adapter on settingList; rows are
        // added only later, in onResume.
        bindViews();
        initData();
        setupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume keeps the rows in step with settings that may have changed
        // while another screen was open.
        refreshItems();
    }

    public void bindViews() {
        settingList = (ListView) findViewById(R.id.setting_list);
    }

    public void setupList() {
        setToolbarTitle(getString(R.string.main_calendar));
        settingList.setOnItemClickListener(this);
    }

    public void initData() {
        dateFormats = buildDateSamples(this, locale);
        firstDayNames = getResources().getStringArray(R.array.first_day_of_week_array);

        items = new ArrayList<SettingItem>();
        adapter = new SettingItemAdapter(this, items);
        settingList.setAdapter(adapter);
    }

    /**
     * Row order is intercourse, condom (only while intercourse is on), pregnancy chance,
     * ovulation, future period, contraceptive, date format and first day. That gives 8 rows or 7,
     * so positions shift and cannot identify a row.
     */
    private void refreshItems() {
        items.clear();

//        是否显示性生活标志
        SettingItem intercourseItem = new SettingItem();
        // Rows of type 1 here carry a checked state from AppSettings, while rows of type 0 carry a
        // subtitle instead.
        intercourseItem.setType(1);
        intercourseItem.setTitleRes(R.string.show_intercourse);
        intercourseItem.setTitle(getString(R.string.show_intercourse));
        intercourseItem.setChecked(AppSettings.isShowIntercourse(this));
        items.add(intercourseItem);
        if (AppSettings.isShowIntercourse(this)) {
            SettingItem condomItem = new SettingItem();
            condomItem.setType(1);
            condomItem.setTitleRes(R.string.set_condom_option);
            condomItem.setTitle(getString(R.string.set_condom_option));
            condomItem.setChecked(AppSettings.isCondomOptionShown(this));
            items.add(condomItem);
        }

//        是否显示受孕期
        SettingItem pregnancyItem = new SettingItem();
        pregnancyItem.setType(1);
        pregnancyItem.setTitleRes(R.string.pregnancy_chance);
        pregnancyItem.setTitle(getString(R.string.pregnancy_chance));
        pregnancyItem.setChecked(AppSettings.isPregnancyChanceShown(this));
        items.add(pregnancyItem);

//        是否显示排卵日
        SettingItem ovulationItem = new SettingItem();
        ovulationItem.setType(1);
        ovulationItem.setTitleRes(R.string.set_has_ovulation);
        ovulationItem.setTitle(getString(R.string.set_has_ovulation));
        ovulationItem.setChecked(AppSettings.isOvulationShown(this));
        items.add(ovulationItem);

//        是否显示未来的经期
        SettingItem futurePeriodItem = new SettingItem();
        futurePeriodItem.setType(1);
        futurePeriodItem.setTitleRes(R.string.legend_future_period);
        futurePeriodItem.setTitle(getString(R.string.legend_future_period));
        futurePeriodItem.setChecked(AppSettings.isPredictionEnabled(this));
        items.add(futurePeriodItem);

        SettingItem contraceptiveItem = new SettingItem();
        contraceptiveItem.setType(1);
        contraceptiveItem.setTitleRes(R.string.contraceptive_medicine);
        contraceptiveItem.setTitle(getString(R.string.contraceptive_medicine));
        contraceptiveItem.setChecked(AppSettings.isPillShown(this));
        items.add(contraceptiveItem);

//        设置日期格式
        SettingItem dateFormatItem = new SettingItem();
        dateFormatItem.setType(0);
        dateFormatItem.setTitleRes(R.string.date_format);
        dateFormatItem.setTitle(getString(R.string.date_format));
        // Example: a stored format of 9 gives index 0, the system default label, and a stored 2
        // gives index 3, the yyyy/MM/dd sample.
        dateFormatItem.setSubtitle(dateFormats[getDateFormatIndex()]);
        items.add(dateFormatItem);

//        设置一周的第一天是周几
        SettingItem firstDayItem = new SettingItem();
        firstDayItem.setType(0);
        firstDayItem.setTitleRes(R.string.first_day_of_week);
        firstDayItem.setTitle(getString(R.string.first_day_of_week));
        firstDayItem.setSubtitle(firstDayNames[getFirstDayIndex()]);
        items.add(firstDayItem);

        adapter.notifyDataSetChanged();
    }

    /**
     * Every branch that changes a value calls refreshItems so the list shows the new state at
     * once.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingItem item = items.get(position);
        int titleRes = item.getTitleRes();

//        是否显示性生活标志
        if (titleRes == R.string.show_intercourse) {
            AppSettings.setShowIntercourse(this, !AppSettings.isShowIntercourse(this));
            refreshItems();

//            如果显示性生活标志，还可设置是否显示避孕套使用情况
        } else if (titleRes == R.string.set_condom_option) {

            // Writes 2 when the option is currently shown and 1 otherwise, so each tap moves to
            // the other value.
            AppSettings.setCondomOption(this, AppSettings.isCondomOptionShown(this) ? 2 : 1);
            refreshItems();

//        是否显示受孕期
        } else if (titleRes == R.string.pregnancy_chance) {
            AppSettings.setPregnancyChanceShown(this, !AppSettings.isPregnancyChanceShown(this));

            refreshItems();

//            是否显示排卵日
        } else if (titleRes == R.string.set_has_ovulation) {
            if (AppSettings.isOvulationShown(this)) {
                // Hiding the ovulation day also clears bits 2 and 4 of the reminder flags and
                // leaves the others; for example, flags 7 become 1. Showing it again does not set
                // those bits back.
                AppSettings.setOvulationShown(this, false);
                // also clear the dependent legend flags
                AppSettings.saveReminderFlags(this, (AppSettings.getReminderFlags(this) & ~2 & ~4));
            } else {
                AppSettings.setOvulationShown(this, true);
            }
            // Runs after either branch, once the new setting is saved.
            PeriodCacheManager.getInstance().refreshCache(this, true);
            refreshItems();

//            是否显示未来的经期
        } else if (titleRes == R.string.legend_future_period) {
            if (AppSettings.isPredictionEnabled(this)) {
                AppSettings.setPeriodPredictionShown(this, false);
                // Clears bits 1, 2, 4 and 0x40 together; for example, 0xFF becomes 0xB8 and 0x47
                // becomes 0.
                AppSettings.saveReminderFlags(this, (AppSettings.getReminderFlags(this) & ~1 & ~2) & ~4 & ~0x40);
            } else {
                AppSettings.setPeriodPredictionShown(this, true);
            }
            PeriodCacheManager.getInstance().refreshCache(this, true);
            refreshItems();
        } else if (titleRes == R.string.contraceptive_medicine) {
            // Hiding pills asks for confirmation only when getPills returns at least one entry for
            // the current user; with none, the setting is hidden at once. Showing them never asks.
            if (AppSettings.isPillShown(this)) {
                if (AppSettings.PillDao.getPills(this, AppSettings.getUserId(this), true).size() > 0) {
                    try {
                        AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "有通知隐藏避孕药", "", null);
                        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(CalendarSettingActivity.this);
                        builder.setTitle(getString(R.string.tip));
                        builder.setMessage(getString(R.string.disable_reminder));
                        builder.setPositiveButton(R.string.hide,
                                new DialogInterface.OnClickListener() {
                                    // Only the positive button changes the setting; the negative
                                    // button just closes the dialog and leaves the pill row on.
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        CrashLogger.getInstance().appendLog(CalendarSettingActivity.this, "隐藏避孕药-有服药通知");
                                        AppSettings.setPillShown(CalendarSettingActivity.this, false);
                                        refreshItems();
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.create();
                        builder.show();
                    } catch (Exception e) {
                        // If the dialog cannot be built, the error is logged with code 0 and the
                        // setting stays unchanged.
                        AnalyticsTracker.getInstance().logError(this, "CalendarSettingActivity", 0, e, "");
                        e.printStackTrace();
                    }
                } else {
                    CrashLogger.getInstance().appendLog(this, "隐藏避孕药-无服药通知");
                    AppSettings.setPillShown(this, false);
                    refreshItems();
                }
            } else {
                CrashLogger.getInstance().appendLog(this, "显示避孕药");
                AppSettings.setPillShown(this, true);
                refreshItems();
            }

//            设置一周开始日
        } else if (titleRes == R.string.first_day_of_week) { // set first day of week
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(CalendarSettingActivity.this);
            // Maps list position to stored day value: 0 stores 0, 1 stores 1, 2 stores 6. Any
            // other position falls to the default and stores 0. getFirstDayIndex does the reverse.
            builder.setSingleChoiceItems(firstDayNames, getFirstDayIndex(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int firstDay = 0;
                    switch (which) {
                        case 1: {
                            firstDay = 1;
                            break;
                        }
                        case 2: {
                            firstDay = 6;
                            break;
                        }
                        default:
                            break;
                    }
                    AppSettings.setFirstDayOfWeek(CalendarSettingActivity.this, firstDay);
                    refreshItems();
                    dialog.dismiss();
                }
            });
            builder.show();

//            设置日期格式
        } else if (titleRes == R.string.date_format) { // set date format
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(CalendarSettingActivity.this);
            builder.setTitle(getString(R.string.select_date_format_title));
            builder.setSingleChoiceItems(dateFormats, getDateFormatIndex(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Position 0, system default, stores 9, and every other position n stores n-1;
                    // for example, position 3 (yyyy/MM/dd) stores 2. This reverses
                    // getDateFormatIndex.
                    if (which == 0) {
                        AppSettings.setDateFormat(CalendarSettingActivity.this, 9);
                    } else {
                        AppSettings.setDateFormat(CalendarSettingActivity.this, which - 1);
                    }
                    refreshItems();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private String[] buildDateSamples(Context context, Locale locale) {
        // The check can switch the sample locale to English, which changes month names in the MMM
        // patterns.
        if (AppSettings.needsEnglishLocale(locale)) {
            locale = Locale.ENGLISH;
        }
        // The size of 10 matches the index range of getDateFormatIndex: stored values 0–8 map to
        // indexes 1–9, and 9 maps to 0.
        String[] dateFormats = new String[10];

        // Every sample formats the current moment, so the list shows today's date in each pattern.
        Date date = new Date();
        date.setTime(System.currentTimeMillis());

        dateFormats[0] = getString(R.string.system_default);
        dateFormats[1] = new SimpleDateFormat("dd/MM/yyyy", locale).format(date);
        dateFormats[2] = new SimpleDateFormat("MM/dd/yyyy", locale).format(date);
        dateFormats[3] = new SimpleDateFormat("yyyy/MM/dd", locale).format(date);

        dateFormats[4] = new SimpleDateFormat("dd MM yyyy", locale).format(date);
        dateFormats[5] = new SimpleDateFormat("yyyy MM dd", locale).format(date);

        dateFormats[6] = new SimpleDateFormat("yyyy-MM-dd", locale).format(date);
        // The three text-month styles depend on language: "zh" gets patterns with Chinese date
        // characters, and index 8 has a separate "d. MMM yyyy" form for "de".
        dateFormats[7] = (locale.getLanguage().toLowerCase().equals("zh")) ? new SimpleDateFormat("MM月dd日, yyyy", locale).format(date) : new SimpleDateFormat("MMM d, yyyy", locale).format(date);
        dateFormats[8] = (locale.getLanguage().toLowerCase().equals("zh")) ? new SimpleDateFormat("dd日MM月, yyyy", locale).format(date) : (locale.getLanguage().toLowerCase().equals("de")) ? new SimpleDateFormat("d. MMM yyyy", locale).format(date) : new SimpleDateFormat("d MMM, yyyy", locale).format(date);
        dateFormats[9] = (locale.getLanguage().toLowerCase().equals("zh")) ? new SimpleDateFormat("yyyy年MM月dd日", locale).format(date) : new SimpleDateFormat("yyyy MMM d", locale).format(date);

        return dateFormats;
    }

    /**
     * Stored 1 maps to index 1 and stored 6 to index 2; stored 0, or any other value, maps to
     * index 0.
     */
    private int getFirstDayIndex() {
        int firstDay = AppSettings.getWeekStart(this);
        int index = 0;
        switch (firstDay) {
            case 1: {
                index = 1;
                break;
            }
            case 6: {
                index = 2;
                break;
            }
            case 0: {
                index = 0;
                break;
            }
            default:
                break;
        }
        return index;
    }

    private int getDateFormatIndex() {
        int format = AppSettings.getDateFormat(this);
        // stored value 9 is the system default, shown first in the list
        if (format == 9) {
            format = 0;
        } else {
            // Other stored values move up by one, past the system-default entry; for example,
            // stored 0 gives index 1, the dd/MM/yyyy sample.
            format = format + 1;
        }
        return format;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
