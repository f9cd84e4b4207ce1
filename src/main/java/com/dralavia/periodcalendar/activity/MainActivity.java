package com.dralavia.periodcalendar.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.CalendarActivity;
import com.dralavia.periodcalendar.ReportActivity;
import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.core.StartupHelper;
import com.dralavia.periodcalendar.dialog.BackupReminder;
import com.dralavia.periodcalendar.dialog.LanguageDialog;
import com.dralavia.periodcalendar.fragment.result.BaseResultFragment;
import com.dralavia.periodcalendar.fragment.result.ClassicMainFragment;
import com.dralavia.periodcalendar.fragment.result.IdleResultFragment;
import com.dralavia.periodcalendar.fragment.result.MainFragment;
import com.dralavia.periodcalendar.fragment.result.NoopResultFragment;
import com.dralavia.periodcalendar.fragment.result.ResultFragmentListener;
import com.dralavia.periodcalendar.fragment.result.SilentResultFragment;
import com.dralavia.periodcalendar.period.PeriodStartActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.ChoosePetActivity;
import com.dralavia.periodcalendar.setting.PregnancyOptionsActivity;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.AutoRestore;

import java.util.Calendar;

/**
 * Home screen. It hosts the home fragment chosen by theme, runs the startup checks (language
 * offer, auto restore, first run) and opens the screen a tapped notification names. Every screen
 * it opens returns by starting a new MainActivity, so this one finishes when it leaves.
 */
public class MainActivity extends BaseActivity implements ResultFragmentListener {

    /**
     * Boolean extra put by the splash and the lock screens: the app was just started, so the
     * startup data check and auto backup run (StartupHelper.runStartupTasks).
     */
    public static final String EXTRA_CHECK_DATA = "check_data";

    BaseResultFragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BackupActivity finishes this instance after a restore.
        SessionState.getInstance().mainActivity = this;
        setContentView(R.layout.activity_main);
        initFragment();

        // A fresh install may first be offered a language; picking one calls refreshLayout,
        // which recreates this screen and comes back here with the language set.
        if (new LanguageDialog().showLanguagePrompt(this)) {
            return;
        }
        if (checkLaunchState()) {
            // A recreated screen has routed its notification already.
            if (savedInstanceState == null) {
                handleNotification(getIntent());
            }
            new BackupReminder().shouldShowBackupTip(this, AppSettings.getBackupReminder(this, -1));
        }
    }

    /**
     * Theme 1 is the classic home, theme 2 the card list; the other themes show an empty page.
     */
    public void initFragment() {
        switch (ThemeManager.getInstance().getTheme(this)) {
            case 1:
                fragment = ClassicMainFragment.newInstance();
                break;
            case 2:
                fragment = MainFragment.newInstance();
                break;
            case 3:
                fragment = IdleResultFragment.newInstance();
                break;
            case 4:
                fragment = NoopResultFragment.newInstance();
                break;
            default:
                fragment = SilentResultFragment.newInstance();
                break;
        }
        fragment.setListener(this);
        // replace, so a fragment restored after recreate is not shown twice
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, fragment).commit();
    }

    /**
     * Returns true when the user and her periods exist. Otherwise an auto backup is restored, or
     * the first-run screen opens (result in onActivityResult).
     */
    private boolean checkLaunchState() {
        final StartupHelper startupHelper = new StartupHelper();
        int state = startupHelper.checkLaunchState(this);
        if (state == 1) {
            boolean restoring = new AutoRestore().tryAutoRestore(this, new AutoRestore.RestoreCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinished(boolean isSuccess) {
                    if (isSuccess) {
                        // The restored data holds the user, so the checks pass this time.
                        refreshLayout();
                    } else {
                        startupHelper.startNewUserActivity(MainActivity.this, 1);
                    }
                }
            });
            if (!restoring) {
                startupHelper.startNewUserActivity(this, 1);
            }
            return false;
        } else if (state == 2) {
            startupHelper.startNewUserActivity(this, 0);
            return false;
        }
        return true;
    }

    /**
     * Extras set by BootReceiver and passed on by the splash and the lock screens: type 64 (the
     * period was not entered) opens the period start picker, type 20000000 opens the pill of
     * "notification_pill_model" (a negative id, as NotePillActivity expects from a reminder).
     * The period, fertile and ovulation reminders (1, 2, 4) just show the home screen.
     */
    private void handleNotification(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("notification", false)) {
            return;
        }
        switch (intent.getIntExtra("notification_type", 0)) {
            case 64:
                startActivityForResult(new Intent(this, PeriodStartActivity.class), 0);
                break;
            case 20000000:
                int pillId = intent.getIntExtra("notification_pill_model", 0);
                if (pillId != 0) {
                    Intent pillIntent = new Intent(this, NotePillActivity.class);
                    pillIntent.putExtra("pill_id", pillId);
                    startActivityForResult(pillIntent, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the screen, e.g. in the language just chosen.
     */
    public void refreshLayout() {
        recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first-run screen (request 0) left without creating a user: nothing to show.
        if (requestCode == 0 && resultCode == RESULT_CANCELED
                && AppSettings.getPreferences(this).getInt("uid", -1) == -1) {
            finish();
            return;
        }
        if (fragment != null) {
            fragment.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Opens a screen that comes back by starting MainActivity again.
     */
    private void go(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    public void onGoCalendar() {
        go(new Intent(this, CalendarActivity.class));
    }

    @Override
    public void onGoLog() {
        go(new Intent(this, LogActivity.class));
    }

    @Override
    public void onGoChart() {
        go(new Intent(this, ReportActivity.class));
    }

    @Override
    public void onGoSetting() {
        go(new Intent(this, SettingActivity.class));
    }

    /**
     * Today's entry; EntryActivity with from 1 returns here.
     */
    @Override
    public void onGoNote() {
        Intent intent = new Intent(this, EntryActivity.class);
        Calendar c = Calendar.getInstance();
        intent.putExtra("date", AppSettings.DateUtils.toMillis(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
        intent.putExtra("from", 1);
        go(intent);
    }

    @Override
    public void onPetClick(int petId) {
        Intent intent = new Intent(this, ChoosePetActivity.class);
        intent.putExtra("from", "main");
        intent.putExtra("target_pet", petId);
        go(intent);
    }

    /**
     * The pregnancy page, as the card list opens it for the pregnancy status.
     */
    @Override
    public void onTipRequested() {
        Intent intent = new Intent(this, PregnancyOptionsActivity.class);
        intent.putExtra("from", 1);
        go(intent);
    }

    @Override
    public void onAddButtonClick() {
        onGoNote();
    }

    @Override
    public void onItem1Click() {
        onGoCalendar();
    }

    @Override
    public void onItem2Click() {
        onGoChart();
    }

    @Override
    public void onItem3Click() {
        onPetClick(-1);
    }

    @Override
    public void onItem4Click() {
        onGoSetting();
    }

    @Override
    public void setPageName() {
        pageName = "主页";
    }
}
