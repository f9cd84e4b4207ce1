/*
 * Builds and runs the settings screen: a ListView of setting rows grouped under headers, a version
 * footer, and a forum action in the toolbar. buildSettingItems fills the shared items list and
 * notifies the adapter, and onCreate, onResume and onActivityResult call it again when returning
 * screens may have changed what rows show. onItemClick routes each tap by the row's title string
 * resource, so that resource serves as the row's identity. Most taps open another settings screen;
 * some use request codes that onActivityResult reads to decide whether to rebuild, return to
 * MainActivity or go to AdActivity. The export row runs DataExporter on a worker thread and passes
 * the resulting file path back through uiHandler, which closes the progress dialog and opens an
 * email share of the file.
 */
package com.dralavia.periodcalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.periodcalendar.adapter.SettingItemAdapter;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.PetHelper;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.FeedbackSender;
import com.dralavia.periodcalendar.permission.PermissionCallback;
import com.dralavia.periodcalendar.permission.PermissionHelper;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppUtils;
import com.dralavia.periodcalendar.util.DataExporter;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.GooglePlayIntents;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.PromoteManager;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model.PromoteItem;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.UserCompat;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.AccountActivity;
import com.dralavia.periodcalendar.setting.BackupActivity;
import com.dralavia.periodcalendar.setting.CalendarSettingActivity;
import com.dralavia.periodcalendar.setting.ColorActivity;
import com.dralavia.periodcalendar.setting.CyclePredictionActivity;
import com.dralavia.periodcalendar.setting.DeveloperOptionsActivity;
import com.dralavia.periodcalendar.setting.ForumActivity;
import com.dralavia.periodcalendar.setting.HelpListActivity;
import com.dralavia.periodcalendar.setting.LocalizationActivity;
import com.dralavia.periodcalendar.setting.MensesPredictionActivity;
import com.dralavia.periodcalendar.setting.OvulationPredictionActivity;
import com.dralavia.periodcalendar.setting.PasswordActivity;
import com.dralavia.periodcalendar.setting.PregnancyOptionsActivity;
import com.dralavia.periodcalendar.setting.ReminderActivity;
import com.dralavia.periodcalendar.setting.ShowHideOptionActivity;
import com.dralavia.periodcalendar.setting.SymptomAndMoodActivity;
import com.dralavia.periodcalendar.setting.ThemeActivity;
import com.dralavia.periodcalendar.setting.UnitActivity;
import com.dralavia.periodcalendar.setting.VideoHelpListActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 设置页面：设置项列表及各项点击处理
 */
public class SettingActivity extends BaseSettingActivity implements AdapterView.OnItemClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.setting;
    }

    /**
     * pageName is the category string passed to every analytics event this class sends.
     */
    @Override
    public void setPageName() {
        pageName = "设置页面";
    }

    /**
     * Static, so it is shared by all instances. The promote row's click sets it just before
     * opening the promotion, and onResume clears it on the next resume and forces a full rebuild.
     */
    public static boolean pendingRefresh;
    /**
     * Assigned in bindViews; initAdapterAndFooter and initTitleAndListeners both dereference it,
     * so bindViews must run first.
     */
    private ListView settingList;
    /**
     * The adapter holds this same list object, so buildSettingItems clears and refills it in place
     * and must not replace it with a new list.
     */
    private ArrayList<SettingItem> items;
    private SettingItemAdapter adapter;
    private View footerView;
    private ProgressDialog progressDialog;
    /**
     * Set when a tapped screen can change a row's subtitle or the theme image, so the next
     * onResume rebuilds the list.
     */
    private boolean needsReload = false;

    /**
     * The export result is posted under this code, and the handler's case for it attaches the
     * file.
     */
    private final int sendFilesWhat = 3;
    /**
     * Messages with this code match an empty handler case and are ignored.
     */
    private final int defaultWhat = 0;
    private final int progressWhat = 1;

    /**
     * Shares the branch for code 3 in onActivityResult: RESULT_OK moves on to AdActivity and
     * closes this screen, and any other result rebuilds the list.
     */
    private final int passwordRequestCode = 4;
    /**
     * Only RESULT_OK from the backup screen has an effect, which is to move on to AdActivity and
     * finish; other results leave the list as it is.
     */
    private final int backupRequestCode = 5;


    /**
     * The order matters. The ListView must be bound before the adapter and footer attach to it,
     * and items and adapter must exist before buildSettingItems fills and notifies them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        initAdapterAndFooter();
        initTitleAndListeners();
        buildSettingItems();
    }

    /**
     * A pending promotion refresh also turns on needsReload, so both flags lead to one rebuild.
     * Each flag is cleared before use, so a later resume does not rebuild again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingRefresh) {
            pendingRefresh = false;
            // Drops the cached promotion, so the rebuild below can pick up a different promote row
            // or none.
            PromoteManager.reset();
            supportInvalidateOptionsMenu();
            needsReload = true;
        }
        if (needsReload) {
            needsReload = false;
            buildSettingItems();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the cached promotion when the screen is torn down, so a new instance starts
        // fresh.
        PromoteManager.reset();
    }

    public void bindViews() {
        settingList = (ListView) findViewById(R.id.setting_list);
    }

    /**
     * Adds an item with id 1 only when the forum is enabled. onOptionsItemSelected matches that
     * same id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppSettings.isForumEnabled(this)) {
            MenuItem forum = menu.add(Menu.NONE, 1, Menu.NONE, R.string.set_forum);
            int theme = ThemeManager.getInstance().getTheme(this);
            // Themes 1 and 2 each get their own icon. Theme 0, and any value not listed, leaves
            // the item without an icon.
            switch (theme) {
                case 0:
                    break;
                case 1:
                    forum.setIcon(R.drawable.ic_classic_new_forum_dark);
                    break;
                case 2:
                    forum.setIcon(R.drawable.ic_forum_light);
                    break;
            }
            forum.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Id 1 checks the forum flag again before opening it. The home arrow goes through
     * returnToMain, as the back key does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                if (AppSettings.isForumEnabled(this)) {
                    AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击右上角图标", "打开论坛", null);
                    Intent intent = new Intent(this, ForumActivity.class);
                    startActivity(intent);
                }
                break;
            case android.R.id.home:
                returnToMain();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the list and adapter, then tries to build the version footer. Any failure in the
     * footer step is logged and only drops the footer, because setAdapter runs after the outer try
     * either way.
     */
    public void initAdapterAndFooter() {
        items = new ArrayList<>();
        adapter = new SettingItemAdapter(this, items);

        try {
            // If config.properties cannot be read, the IOException is logged and the properties
            // stay empty. Both suffixes then stay as empty strings.
            Properties properties = new Properties();
            try {
                InputStream in = getAssets().open("config.properties");
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                AnalyticsTracker.getInstance().logError(this, "SettingActivity", 7, e, "");
                e.printStackTrace();
            }
            String ver = "";
            String status = "";
            if (properties.containsKey("version")) {
                ver = properties.getProperty("version");
            }
            if (properties.containsKey("status")) {
                status = properties.getProperty("status");
            }
            footerView = LayoutInflater.from(this).inflate(R.layout.setting_promote_item, null);
            TextView version = (TextView) footerView.findViewById(R.id.version);
            // Joins the package versionName with the two config values. For example, versionName
            // 2.1, version b and status beta give "version 2.1b  beta".
            version.setText("version " + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ver + "  " + status);
            // The footer is added before setAdapter, as older ListView versions require. It sits
            // at position items.size(), which onItemClick skips.
            settingList.addFooterView(footerView);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "SettingActivity", 8, e, "");
            e.printStackTrace();
        }

        settingList.setAdapter(adapter);
    }

    public void initTitleAndListeners() {
        setToolbarTitle(getString(R.string.main_setting));
        settingList.setOnItemClickListener(this);
    }

    /**
     * Rebuilds every row from current preferences and data, so it can be called as often as needed
     * without leaving duplicates. Headers get type 5 and most rows get type 0; the adapter reads
     * these codes to pick a layout.
     */
    private void buildSettingItems() {
        items.clear();

        // === 组1: 周期设置 ===
        SettingItem group1 = new SettingItem();
        group1.setType(5);
        group1.setTitleRes(R.string.setting_period);
        group1.setTitle(getString(R.string.setting_period));
        items.add(group1);

        SettingItem period = new SettingItem();
        period.setType(6);
        period.setTitleRes(R.string.set_period_length);
        // The two format arguments wrap part of the period length title in red font tags, so the
        // adapter can render that part as HTML.
        period.setTitle(getString(R.string.set_period_length, "<font color=\"#FF0000\">", "</font>"));
        period.setIcon(R.drawable.ic_setting_period);
        // The day count shown is the stored period length plus one, so a stored 4 is shown as a
        // 5-day count.
        period.setSubtitle(LanguageUtils.formatDayCount(this, AppSettings.DateUtils.getPeriodLength(this) + 1));
        items.add(period);

        SettingItem cycle = new SettingItem();
        cycle.setType(6);
        cycle.setTitleRes(R.string.set_default_cycle);
        cycle.setTitle(getString(R.string.set_default_cycle));
        cycle.setIcon(R.drawable.ic_setting_cycle);
        // The cycle subtitle comes from calcPeriodLength on a newly created PeriodCompat, not from
        // a stored record.
        cycle.setSubtitle(LanguageUtils.formatDayCount(this, AppSettings.DateUtils.calcPeriodLength(this, new PeriodCompat())));
        items.add(cycle);

        SettingItem ovulation = new SettingItem();
        ovulation.setType(0);
        ovulation.setTitleRes(R.string.ovulation_and_fertile);
        ovulation.setTitle(getString(R.string.ovulation_and_fertile));
        ovulation.setIcon(R.drawable.ic_setting_ovulation);
        items.add(ovulation);

        SettingItem pregnancy = new SettingItem();
        pregnancy.setType(0);
        pregnancy.setTitleRes(R.string.set_pregnancy_title);
        pregnancy.setTitle(getString(R.string.set_pregnancy_title));
        pregnancy.setIcon(R.drawable.ic_setting_pregnancy);
        items.add(pregnancy);

        // === 组2: 提醒 ===
        SettingItem group2 = new SettingItem();
        group2.setType(5);
        group2.setTitleRes(R.string.set_reminders);
        // This header shares its title resource with the reminder row below, so onItemClick treats
        // a tap on the header the same as a tap on the reminder row. The other headers' resources
        // match no branch, so tapping them does nothing.
        group2.setTitle(getString(R.string.set_reminders).toUpperCase());
        items.add(group2);

        SettingItem reminder = new SettingItem();
        reminder.setType(0);
        reminder.setTitleRes(R.string.set_reminders);
        reminder.setTitle(getString(R.string.set_reminders));
        reminder.setSubtitle(getString(R.string.reminder_detail));
        reminder.setIcon(R.drawable.ic_setting_reminders);
        items.add(reminder);

        // === 组3: 个性化 ===
        SettingItem group3 = new SettingItem();
        group3.setType(5);
        group3.setTitleRes(R.string.set_personalize);
        group3.setTitle(getString(R.string.set_personalize));
        items.add(group3);

        SettingItem theme = new SettingItem();
        // The theme row alone uses type 4, and it carries a pet image set just below.
        theme.setType(4);
        theme.setTitleRes(R.string.theme);
        theme.setTitle(getString(R.string.theme));
        theme.setIcon(R.drawable.ic_setting_theme);
        items.add(theme);

        // Indexes below 14 map to bundled images. Higher indexes use a downloaded file named after
        // the index; for example, index 15 looks for 15.png in the pet directory.
        int petIndex = AppSettings.getPreferences(this).getInt("pet_index", 0);
        if (petIndex < 14) {
            theme.setImageRes(PetHelper.getPetImageRes(this, petIndex));
        } else {
            if ((new File(PetHelper.getPetDir(this) + File.separator + petIndex + ".png")).exists()) {
                theme.setImagePath(PetHelper.getPetDir(this) + File.separator + petIndex + ".png");
            } else {
                // If the downloaded image file is missing, the row falls back to the first bundled
                // pet and logs a Pets event that names the missing index.
                theme.setImageRes(R.drawable.img_pet_0);
                AnalyticsTracker.getInstance().sendEvent(this, "Pets", "Setting load",
                        "Img" + petIndex + " not found", null);
            }
        }

        SettingItem calendar = new SettingItem();
        calendar.setType(0);
        calendar.setTitleRes(R.string.main_calendar);
        calendar.setTitle(getString(R.string.main_calendar));
        calendar.setIcon(R.drawable.ic_setting_calendar);
        items.add(calendar);

        SettingItem symptom = new SettingItem();
        symptom.setType(0);
        symptom.setTitleRes(R.string.symptom_and_mood);
        symptom.setTitle(getString(R.string.symptom_and_mood));
        symptom.setIcon(R.drawable.ic_setting_moods);
        items.add(symptom);

        // === 组4: 数据和账户 ===
        SettingItem group4 = new SettingItem();
        group4.setType(5);
        group4.setTitleRes(R.string.set_data_and_account);
        group4.setTitle(getString(R.string.set_data_and_account));
        items.add(group4);

        SettingItem backup = new SettingItem();
        backup.setType(0);
        backup.setTitleRes(R.string.set_backup);
        backup.setTitle(getString(R.string.set_backup));
        backup.setIcon(R.drawable.ic_setting_backup);
        items.add(backup);

        SettingItem password = new SettingItem();
        password.setType(0);
        password.setTitleRes(R.string.password);
        password.setTitle(getString(R.string.password));
        password.setIcon(R.drawable.ic_setting_password);
        items.add(password);

        SettingItem account = new SettingItem();
        account.setType(0);
        int titleRes;
        // With more than one user the row reads as switch account, otherwise as track another
        // person. onItemClick opens AccountActivity for both titles.
        if (AppSettings.backupRepository.getUsers(this, "", true).size() > 1) {
            titleRes = R.string.switch_account;
        } else {
            titleRes = R.string.track_another_person;
        }
        account.setTitleRes(titleRes);
        account.setTitle(getString(titleRes));
        account.setIcon(R.drawable.ic_setting_add);
        // A null user only leaves the account row without a subtitle.
        UserCompat user = AppSettings.backupRepository.getUser(this, AppSettings.getUserId(this));
        if (user != null) {
            account.setSubtitle(user.getUsername());
        }
        items.add(account);

        // === 组5: 一般 ===
        SettingItem group5 = new SettingItem();
        group5.setType(5);
        group5.setTitleRes(R.string.setting_general);
        group5.setTitle(getString(R.string.setting_general));
        items.add(group5);

        SettingItem language = new SettingItem();
        language.setType(0);
        language.setTitleRes(R.string.set_language);
        language.setTitle(getString(R.string.set_language));
        int lang = AppSettings.getLanguageIndex(this);
        // A non-negative stored index picks a name from the session's language list; a negative
        // one falls back to a name worked out from the current locale.
        if (lang >= 0) {
            language.setSubtitle(SessionState.getInstance().languageNames[lang]);
        } else {
            language.setSubtitle(LanguageUtils.getLanguageName(this));
        }
        language.setIcon(R.drawable.ic_setting_language);
        items.add(language);

        SettingItem metric = new SettingItem();
        metric.setType(0);
        metric.setTitleRes(R.string.set_units);
        metric.setTitle(getString(R.string.set_units));
        metric.setIcon(R.drawable.ic_setting_metric);
        items.add(metric);

        SettingItem show = new SettingItem();
        show.setType(0);
        show.setTitleRes(R.string.set_show_options);
        show.setTitle(getString(R.string.set_show_options));
        show.setIcon(R.drawable.ic_setting_show);
        items.add(show);

        SettingItem export = new SettingItem();
        export.setType(0);
        export.setTitleRes(R.string.export_document_to_Doctor);
        export.setTitle(getString(R.string.export_document_to_Doctor));
        export.setIcon(R.drawable.ic_setting_export);
        items.add(export);

        // === 组6: 支持我们 ===
        SettingItem group6 = new SettingItem();
        group6.setType(5);
        group6.setTitleRes(R.string.set_support_us);
        group6.setTitle(getString(R.string.set_support_us));
        items.add(group6);

        SettingItem help = new SettingItem();
        help.setType(0);
        // English, Russian and Spanish get the video help row; every other language gets the
        // legend row, whose tap picks between the help list and the legend screen.
        String preLang = this.locale.getLanguage().toLowerCase();
        if (preLang.equals("en") || preLang.equals("ru") || preLang.equals("es")) {
            help.setTitleRes(R.string.help_video);
            help.setTitle(getString(R.string.help_video));
            help.setIcon(R.drawable.ic_setting_video);
        } else {
            help.setTitleRes(R.string.legend_title);
            help.setTitle(getString(R.string.legend_title));
            help.setIcon(R.drawable.ic_setting_help);
        }
        items.add(help);

        SettingItem bug = new SettingItem();
        bug.setType(0);
        bug.setTitleRes(R.string.bug_dialog_title);
        bug.setTitle(getString(R.string.bug_dialog_title));
        bug.setIcon(R.drawable.ic_setting_bug);
        items.add(bug);

        SettingItem feature = new SettingItem();
        feature.setType(0);
        feature.setTitleRes(R.string.request_new_feature);
        feature.setTitle(getString(R.string.request_new_feature));
        feature.setIcon(R.drawable.ic_setting_reguest);
        items.add(feature);

        SettingItem translate = new SettingItem();
        translate.setType(0);
        translate.setTitleRes(R.string.help_us_localization);
        translate.setTitle(getString(R.string.help_us_localization));
        translate.setIcon(R.drawable.ic_setting_translate);
        items.add(translate);

        SettingItem rate = new SettingItem();
        rate.setType(0);
        rate.setTitleRes(R.string.rate_market);
        rate.setTitle(getString(R.string.rate_market));
        rate.setIcon(R.drawable.ic_setting_rate);
        items.add(rate);

        SettingItem share = new SettingItem();
        share.setType(0);
        share.setTitleRes(R.string.share_with_friend);
        share.setTitle(getString(R.string.share_with_friend));
        share.setIcon(R.drawable.ic_setting_share);
        items.add(share);

        // Added under the same forum flag that controls the toolbar item.
        if (AppSettings.isForumEnabled(this)) {
            SettingItem forum = new SettingItem();
            forum.setType(0);
            forum.setTitleRes(R.string.set_forum);
            forum.setTitle(getString(R.string.set_forum));
            forum.setIcon(R.drawable.ic_setting_forum);
            items.add(forum);
        }

        // === 底部推荐 ===
        PromoteItem promoteItem = PromoteManager.getInstance(this).getPromoteItem();
        // The promote row's title comes from the promotion, but its title resource is
        // main_setting, so onItemClick uses that resource as the promote row's key.
        if (promoteItem != null) {
            SettingItem promoteSetting = new SettingItem();
            promoteSetting.setType(0);
            promoteSetting.setTitleRes(R.string.main_setting);
            promoteSetting.setTitle(promoteItem.title);
            items.add(promoteSetting);
        }

        // === 如果开发者模式开启，显示开发者工具 ===
        if (AppSettings.isDebugMode(this)) {
            // Developer options and the color row appear only in debug mode, and they have no
            // icons.
            SettingItem developer = new SettingItem();
            developer.setType(0);
            developer.setTitleRes(R.string.set_developer_options);
            developer.setTitle(getString(R.string.set_developer_options));
            items.add(developer);

            SettingItem color = new SettingItem();
            color.setType(0);
            color.setTitleRes(R.string.color);
            color.setTitle(getString(R.string.color));
            items.add(color);
        }

        // Redraws the list after the in-place refill, both on first build and on every rebuild.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a progress dialog on the UI thread, then exports on a worker thread so the UI stays
     * responsive during the export. uiHandler is also handed to the exporter.
     */
    private void exportHistoryInBackground() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.prepare_data));
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String exportPath = new DataExporter().export(
                        SettingActivity.this,
                        AppSettings.DateUtils,
                        AppSettings.backupRepository,
                        SettingActivity.this.locale,
                        uiHandler
                );
                // The path returned by the exporter, possibly null, goes back to the UI thread
                // under sendFilesWhat. The handler closes the dialog there and attaches the file.
                Message msg = Message.obtain();
                msg.what = sendFilesWhat;
                msg.obj = exportPath;
                uiHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Dispatches on the tapped row's title resource rather than its position, so adding or
     * reordering rows needs no change here as long as each resource stays unique.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past items.size() belong to the footer view, which has no row behind it.
        if (position >= items.size()) {
            return;
        }
        int resId = items.get(position).getTitleRes();
        if (resId == R.string.set_default_cycle) { // Cycle Tracking
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击周期预测", "", null);
            startActivity(new Intent(this, CyclePredictionActivity.class));
            // The cycle and period screens can change the day counts shown as subtitles, so the
            // list is rebuilt on return.
            needsReload = true;
        } else if (resId == R.string.set_period_length) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击流血日预测", "", null);
            startActivity(new Intent(this, MensesPredictionActivity.class));
            needsReload = true;
        } else if (resId == R.string.ovulation_and_fertile) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击排卵日&受孕期", "", null);
            startActivity(new Intent(this, OvulationPredictionActivity.class));
        } else if (resId == R.string.set_pregnancy_title) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击怀孕", "", null);
            Intent intent2 = new Intent(this, PregnancyOptionsActivity.class);
            intent2.putExtra("from", 0);
            startActivity(intent2);
        } else if (resId == R.string.theme) {
            // Request code 0: a RESULT_OK from the theme screen sends the user back to
            // MainActivity.
            startActivityForResult(new Intent(this, ThemeActivity.class), 0);
            needsReload = true;
        } else if (resId == R.string.main_calendar) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击日历", "", null);
            startActivity(new Intent(this, CalendarSettingActivity.class));
        } else if (resId == R.string.symptom_and_mood) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击症状&心情", "", null);
            startActivity(new Intent(this, SymptomAndMoodActivity.class));
        } else if (resId == R.string.set_backup) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击备份恢复", "", null);
            Intent intent3 = new Intent(this, BackupActivity.class);
            intent3.putExtra("type", 0);
            startActivityForResult(intent3, backupRequestCode);
        } else if (resId == R.string.password) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击密码", "", null);
            startActivityForResult(new Intent(this, PasswordActivity.class), passwordRequestCode);
        } else if (resId == R.string.switch_account || resId == R.string.track_another_person) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击账户", "", null);
            // Request code 3 is handled together with passwordRequestCode in onActivityResult.
            startActivityForResult(new Intent(this, AccountActivity.class), 3);
        } else if (resId == R.string.set_reminders) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击提醒", "", null);
            // When the app is installed on external storage, a tip dialog is shown first, and its
            // OK button opens the reminder screen.
            if (AppUtils.isInstalledOnExternalStorage(this)) {
                showReminderSdcardTip();
            } else {
                startActivity(new Intent(this, ReminderActivity.class));
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "打开提醒设置", "", null);
            }
        } else if (resId == R.string.set_language) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击切换语言", "", null);
            // The checked entry comes from the stored language preference, defaulting to 0.
            // Picking an entry applies that language and returns to MainActivity straight away.
            new ThemedAlertDialog.Builder(this).setSingleChoiceItems(SessionState.getInstance().languageNames, AppSettings.getPreferences(this).getInt("language", 0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LanguageUtils.setAppLanguage(SettingActivity.this, which);
                    dialog.dismiss();
                    returnToMain();
                }
            }).show();
        } else if (resId == R.string.set_units) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击公制&英制单位", "", null);
            startActivity(new Intent(this, UnitActivity.class));
        } else if (resId == R.string.set_show_options) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击显示隐藏选项", "", null);
            // Request code 1: on return, onActivityResult refreshes the toolbar menu and rebuilds
            // the list whatever the result.
            startActivityForResult(new Intent(this, ShowHideOptionActivity.class), 1);
        } else if (resId == R.string.export_document_to_Doctor) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击导出文件给医生", "", null);
            // Without write-storage permission the export waits for the permission helper's
            // callbacks; with it, the export starts at once.
            if (!PermissionHelper.getInstance().hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "权限弹框", "请求-storage", null);
                PermissionHelper.getInstance().requestStoragePermission(this, new PermissionCallback() {
                    @Override
                    public void onRetry() {
                        exportHistoryInBackground();
                        AnalyticsTracker.getInstance().sendEventByRegion(SettingActivity.this, pageName, "权限弹框", "获取-storage", null);
                    }

                    @Override
                    public void onResult(boolean granted) {
                        // When permission is refused, it is requested again under code 10001 with
                        // this same callback.
                        if (!granted) {
                            AnalyticsTracker.getInstance().sendEventByRegion(SettingActivity.this, pageName, "权限弹框", "拒绝1-storage", null);
                            // 再次申请
                            PermissionHelper.getInstance().requestPermission(SettingActivity.this, 10001, this);
                        } else {
                            AnalyticsTracker.getInstance().sendEventByRegion(SettingActivity.this, pageName, "权限弹框", "拒绝2-storage", null);
                        }
                    }
                });
            } else {
                exportHistoryInBackground();
            }
        } else if (resId == R.string.help_video) { // Video Help
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击视频帮助", "", null);
            startActivity(new Intent(this, VideoHelpListActivity.class));
        } else if (resId == R.string.legend_title) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击帮助", "", null);
            // Locales with a help list open HelpListActivity; the rest open LegendActivity.
            if (AppSettings.hasHelpList(this.locale)) {
                startActivity(new Intent(this, HelpListActivity.class));
            } else {
                startActivity(new Intent(this, LegendActivity.class));
            }
        } else if (resId == R.string.bug_dialog_title) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击bug报告", "", null);
            new FeedbackSender(this, null, "Bug Feedback").onCancel3();
        } else if (resId == R.string.request_new_feature) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击请求新功能", "", null);
            sendFeatureRequestEmail();
        } else if (resId == R.string.help_us_localization) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击帮助我们本地化", "", null);
            startActivity(new Intent(this, LocalizationActivity.class));
        } else if (resId == R.string.rate_market) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击评星", "", null);
            try {
                // Tries the Play Store intent first. If no activity can handle it, the error is
                // logged and a plain view intent for the same store link is started instead.
                startActivity(GooglePlayIntents.getGooglePlayIntent(this,
                        "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
            } catch (android.content.ActivityNotFoundException anfe) {
                AnalyticsTracker.getInstance().logError(this, "SettingActivity", 11, anfe, "");
                startActivity(GooglePlayIntents.getViewIntent(this,
                        "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
            }
        } else if (resId == R.string.share_with_friend) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击与朋友分享", "", null);
            try {
                // Shares plain text whose body is the share_tip string with the store link
                // inserted. If no app can receive it, the error is only logged.
                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                intent2.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_tip,
                        "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro"));
                startActivity(intent2);
            } catch (android.content.ActivityNotFoundException anfe) {
                AnalyticsTracker.getInstance().logError(this, "SettingActivity", 12, anfe,
                        "https://play.google.com/store/apps/details?id=com.dralavia.periodcalendar.pro");
                anfe.printStackTrace();
            }
        } else if (resId == R.string.main_setting) {
            PromoteItem promote = PromoteManager.getInstance(this).getPromoteItem();
            if (promote != null) {
                // Set before opening the promotion, so that onResume resets the promotion cache
                // and rebuilds once the user comes back.
                pendingRefresh = true;
                PromoteManager.getInstance(this).openPromote(this, promote);
                AnalyticsTracker.getInstance().sendEvent(this, pageName, "底部推荐", promote.name, null);
            }
        } else if (resId == R.string.set_developer_options) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击开发人员选项", "", null);
            startActivity(new Intent(this, DeveloperOptionsActivity.class));
        } else if (resId == R.string.set_forum) {
            AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击论坛", "", null);
            Intent intent2 = new Intent(this, ForumActivity.class);
            intent2.putExtra("Type", 0);
            startActivity(intent2);
        } else if (resId == R.string.color) {
            // Unlike the other rows, the color row finishes this activity after starting
            // ColorActivity.
            Intent intent2 = new Intent(this, ColorActivity.class);
            intent2.putExtra("Type", 0);
            startActivity(intent2);
            finish();
        }
    }

    /**
     * Pins the send intent to Gmail when it is installed. If that launch finds no activity, it
     * retries once without the package so any mail or text app can take it, and a second failure
     * is only printed.
     */
    private void sendFeatureRequestEmail() {
        try {
            Intent intent2 = new Intent(Intent.ACTION_SEND);
            intent2.setType("text/plain");
            intent2.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.more_features_title));
            if (AppUtils.isGmailInstalled(this)) {
                intent2.setPackage("com.google.android.gm");
            }
            startActivity(intent2);
        } catch (android.content.ActivityNotFoundException e) {
            AnalyticsTracker.getInstance().logError(this, "SettingActivity", 13, e, "");
            e.printStackTrace();
            Intent intent2 = new Intent(Intent.ACTION_SEND);
            intent2.setType("text/plain");
            intent2.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            intent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.more_features_title));
            try {
                startActivity(intent2);
            } catch (android.content.ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Any exception while building or showing the dialog is logged, and in that case the reminder
     * screen is not opened.
     */
    private void showReminderSdcardTip() {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.on_sdcard_tip));
            // Dismissing the dialog without pressing OK leaves the user on the settings screen.
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SettingActivity.this, ReminderActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(this, "SettingActivity", 14, e, "");
            e.printStackTrace();
        }
    }

    /**
     * Back always goes through returnToMain, so it opens MainActivity instead of just popping this
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts MainActivity and then finishes this one, so settings is not left on the back stack.
     */
    private void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Codes 1, 3 and 0 are literal request codes chosen in onItemClick; passwordRequestCode and
     * backupRequestCode are the fields. Results for any other code are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1 == requestCode) { // Show and Hide Options
            this.supportInvalidateOptionsMenu();
            buildSettingItems();
        } else if (3 == requestCode || passwordRequestCode == requestCode) { // switch user account / password
            // RESULT_OK after an account switch or password change restarts through AdActivity;
            // any other result only rebuilds, since the account row's title and subtitle may have
            // changed.
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, AdActivity.class);
                startActivity(intent);
                finish();
            } else {
                buildSettingItems();
            }
        } else if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                returnToMain();
            }
        } else if (backupRequestCode == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, AdActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    // 处理导出进度、完成后发送邮件
    private Handler uiHandler = new Handler() {
        // The handler is created in a field initializer while the activity is built, so it is
        // bound to the main looper and runs these cases on the UI thread even when the worker
        // thread posts to it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages with code 20 only close the progress dialog. Any exception while
                // closing it is logged rather than thrown.
                case 20:
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(SettingActivity.this, "SettingActivity", 0, e, "");
                        e.printStackTrace();
                    }
                    break;
                // The dialog is closed before the null check, so a failed export still clears the
                // progress UI.
                case sendFilesWhat:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            AnalyticsTracker.getInstance().logError(SettingActivity.this, "SettingActivity", 1, e, "");
                            e.printStackTrace();
                        }
                    }
                    // A failed export posts no path.
                    if (msg.obj == null) {
                        break;
                    }
                    try {
                        // Builds a multi-attachment share with one file URI, using the same string
                        // as both subject and body.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        emailIntent.setType("application/octet-stream");
                        String app_name = getString(R.string.app_name_pro);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_history_email_title, app_name));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_history_email_title, app_name));
                        ArrayList<Uri> uris = new ArrayList<>();
                        FileUtil.addFileUri(SettingActivity.this, uris, new File((String) msg.obj));
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        // From Android N on, the file is shared through a content URI, so the
                        // receiving app needs this read grant to open the attachment.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        // Gmail is used when installed. The catch below repeats the same intent
                        // without pinning the package.
                        if (AppUtils.isGmailInstalled(SettingActivity.this)) {
                            emailIntent.setPackage("com.google.android.gm");
                        }
                        startActivity(emailIntent);
                    } catch (android.content.ActivityNotFoundException e) {
                        AnalyticsTracker.getInstance().logError(SettingActivity.this, "SettingActivity", 2, e, "");
                        e.printStackTrace();
                        // The retry has the same content as the first attempt but no package, so
                        // any app that accepts ACTION_SEND_MULTIPLE can open it.
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            emailIntent.setType("application/octet-stream");
                            String app_name = getString(R.string.app_name_pro);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_history_email_title, app_name));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_history_email_title, app_name));
                            ArrayList<Uri> uris = new ArrayList<>();
                            FileUtil.addFileUri(SettingActivity.this, uris, new File((String) msg.obj));
                            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivity(emailIntent);
                        } catch (android.content.ActivityNotFoundException e2) {
                            e2.printStackTrace();
                            AnalyticsTracker.getInstance().logError(SettingActivity.this, "SettingActivity", 3, e2, "");
                        }
                    }
                    break;
                // Messages with code 4 carry a percentage in arg1. For example, arg1 42 changes
                // the text to the prepare message followed by "   42%", and only while the dialog
                // is showing.
                case 4:
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(getString(R.string.prepare_data) + "   " + msg.arg1 + "%");
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.getInstance().logError(SettingActivity.this, "SettingActivity", 4, e, "");
                        e.printStackTrace();
                    }
                    break;
                case defaultWhat:
                    break;
            }
        }
    };

    private PromoteManager.PromoteListener promoteListener = new PromoteManager.PromoteListener() {
        // 暂无回调需要实现
    };
}
