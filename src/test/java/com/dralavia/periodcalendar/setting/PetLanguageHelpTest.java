/*
 * Walks the pet, language, help, feedback and developer screens under Robolectric on a fixed 360
 * by 640 dp xhdpi screen. setUp builds a fresh install: uid 0 with a default user, theme 1 and one
 * period that began 10 days ago. It also clears PetHelper's static pet state and the process
 * caches through reflection, so no test sees another's state. open builds a screen from an
 * explicit intent, and tapRow taps a settings row by its title resource and returns what that
 * started. awaitStarted waits for intents started from worker threads, and crawl follows every row
 * of the help screens recursively, recording which page or video each one shows.
 */
package com.dralavia.periodcalendar.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.PetHelper;
import com.dralavia.periodcalendar.dialog.BackupRestoreDialog;
import com.dralavia.periodcalendar.dialog.GoogleDriveDialog;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.sync.googledrive.GoogleDriveAccount;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Pets, language, help pages, feedback and developer options, reached from home and settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PetLanguageHelpTest {

    /**
     * Set in setUp before every test, not at construction.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CycleCalculator dates = AppSettings.DateUtils;
        AppSettings.getPreferences(app).edit().putInt("uid", 0).commit();
        dates.createDefaultUser(app, AppSettings.backupRepository);
        ThemeManager.getInstance().setTheme(app, 1);
        PeriodCompat p = new PeriodCompat();
        p.setMenses_start(dates.addDays(dates.getToday(), -10));
        // insertPeriod reports success; asserting on it stops a test early if the period was not
        // stored.
        assertTrue(dates.insertPeriod(app, AppSettings.backupRepository, p));
        // PetHelper keeps the pet list of the process; each test is a fresh install
        for (String field : new String[] {"petList", "petOrder", "petImages"}) {
            // getDeclaredField throws if one of these private static fields is missing, so setUp
            // fails instead of leaving old pet state behind.
            java.lang.reflect.Field f = PetHelper.class.getDeclaredField(field);
            f.setAccessible(true);
            // Static fields take a null target, and setting them to null makes PetHelper build its
            // list, order and images again.
            f.set(null, null);
        }
        PetHelper.currentPet = null;
        // Runs both before and after each test, so the caches are clean even when the previous
        // test class left them filled.
        forgetProcessCaches();
    }

    /**
     * What the process keeps across tests: FileProvider the roots of the first test's data folder (the
     * mail attachments need this test's), GoogleDriveAccount whether Play services were installed.
     */
    @After
    public void forgetProcessCaches() throws Exception {
        // FileProvider keeps its path roots in this static map, so it is emptied for every test.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        java.lang.reflect.Field gms = GoogleDriveAccount.class.getDeclaredField("gmsAvailability");
        gms.setAccessible(true);
        gms.setInt(null, -1);
    }

    private static void idle() {
        // Moves the main looper clock 200 ms ahead and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Rethrowing as AssertionError lets the helpers and tests that call open skip the
            // checked exception.
            throw new AssertionError(e);
        }
    }

    private SettingActivity openSettings() {
        return (SettingActivity) open(new Intent(app, SettingActivity.class));
    }

    /** Taps the list row whose title resource is titleRes; returns the intent it started. */
    private static Intent tapRow(Activity activity, int titleRes) {
        ListView list = activity.findViewById(R.id.setting_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SettingItem && ((SettingItem) item).getTitleRes() == titleRes) {
                list.performItemClick(null, i, i);
                idle();
                // The result is null when the row opened a dialog instead of a screen;
                // getNextStartedActivity also takes the intent off the queue.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + activity.getString(titleRes));
    }

    /** Waits for a worker thread's result: the next activity that activity starts. */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Up to 100 rounds of a 100 ms sleep and an idle, about 10 s in all, before assertNotNull
        // fails the test.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        return started;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            // The cast is unchecked, but the isInstance test just above guarantees its type.
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int shownPet(MainActivity home) {
        ImageView pet = home.findViewById(R.id.img_pet);
        // Compares by the resource id the pet drawable was created from, so the tests can match it
        // against R.drawable ids.
        return shadowOf(pet.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chosenPetShowsOnTheHome() {
        SettingActivity settings = openSettings();
        Activity theme = open(tapRow(settings, R.string.theme));
        ChoosePetActivity pets = (ChoosePetActivity) open(tapRow(theme, R.string.choose_pet));
        // first page in the stored order 0,1,2,4,13,11,9,6,5: the ninth is pet 5
        ((ViewGroup) pets.findViewById(R.id.item_9)).getChildAt(0).performClick();
        idle();
        // pet_index stores the pet's number, not the position of the tile that was tapped.
        assertEquals(5, AppSettings.getPreferences(app).getInt("pet_index", 0));

        MainActivity home = (MainActivity) open(new Intent(app, MainActivity.class));
        assertEquals(R.drawable.img_pet_5, shownPet(home));
    }

    @Test
    public void lockedPetFromTheHomeHatchesFromItsEgg() throws Exception {
        // a pet config that promotes the downloaded pet 15
        AppSettings.getPreferences(app).edit().putString("pet_config",
                "{\"version\":4,\"target\":15,\"order\":[0,1,2,4,15]}").commit();
        // Writes the bytes decoded from the Base64 text as 15.png in the pet folder, which is
        // where the promoted pet's file must exist.
        Files.write(new File(PetHelper.getPetDir(app), "15.png").toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        MainActivity home = (MainActivity) open(new Intent(app, MainActivity.class));
        home.findViewById(R.id.pet_promote).performClick();
        Intent choose = shadowOf(home).getNextStartedActivity();
        // The promote button starts the pet chooser with the promoted pet's number in the
        // target_pet extra.
        assertEquals(15, choose.getIntExtra("target_pet", -1));

        // locked: the egg opens at once; adopting hatches and chooses it
        open(choose);
        Dialog egg = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.new_pet_for_you), ((TextView) egg.findViewById(R.id.title)).getText().toString());
        egg.findViewById(R.id.btn_unlock).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the confetti too
        Dialog hatched = ShadowDialog.getLatestDialog();
        assertTrue(hatched.isShowing());
        assertEquals(app.getString(R.string.congratulations), ((TextView) hatched.findViewById(R.id.title)).getText().toString());
        // The choice is stored as the number 15, while the unlocked set holds it as the string
        // "15".
        assertEquals(15, AppSettings.getPreferences(app).getInt("pet_index", 0));
        assertTrue(AppSettings.getUnlockedPets(app).contains("15"));

        // the promotion of this version is over
        home = (MainActivity) open(new Intent(app, MainActivity.class));
        // Once the promoted pet is taken, the home page hides the promote button but keeps its
        // space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, home.findViewById(R.id.pet_promote).getVisibility());
    }

    @Test
    public void chosenLanguageRestartsTheSettingsInIt() {
        SettingActivity settings = openSettings();
        tapRow(settings, R.string.set_language);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, AppSettings.getLanguageIndex(app));
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        SettingActivity again = openSettings();
        // The reopened settings screen runs in the new locale, and its language row's subtitle
        // names the language.
        assertEquals("fr", again.locale.getLanguage());
        ListView list = again.findViewById(R.id.setting_list);
        boolean shown = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The |= keeps the flag true once any row matches, so the row's position in the list
            // does not matter.
            shown |= item instanceof SettingItem && ((SettingItem) item).getTitleRes() == R.string.set_language
                    && "Français".equals(((SettingItem) item).getSubtitle());
        }
        assertTrue(shown);
    }

    @Test
    @Config(qualifiers = "en-rIN-w360dp-h640dp-xhdpi")
    public void freshInstallInIndiaIsOfferedHindi() {
        // Removing uid makes the start look like a first run, which makes MainActivity show the
        // language prompt with two choices.
        AppSettings.getPreferences(app).edit().remove("uid").commit();
        open(new Intent(app, MainActivity.class));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, prompt.getListView().getAdapter().getCount());
        prompt.getListView().performItemClick(null, 0, 0);
        idle();
        // Choosing the first entry of the prompt stores language index 31.
        assertEquals(31, AppSettings.getLanguageIndex(app));
    }

    /** Opens the screen, notes what it loads, taps each row of its list and follows what each opens. */
    private static void crawl(Intent intent, List<String> pages) {
        Activity screen = open(intent);
        String name = screen.getClass().getSimpleName();
        // The screen's class name is the assertion message, so a screen that closes at once is
        // named in the failure.
        assertFalse(name, screen.isFinishing());
        WebView web = find(screen.getWindow().getDecorView(), WebView.class);
        VideoView video = find(screen.getWindow().getDecorView(), VideoView.class);
        if (web != null) {
            // A screen with no page or video loaded adds " null" to its entry, which the help test
            // rejects.
            pages.add(name + " " + shadowOf(web).getLastLoadedUrl());
        } else if (video != null) {
            pages.add(name + " " + shadowOf(video).getVideoPath());
        } else {
            pages.add(name);
        }
        ListView list = screen.findViewById(R.id.setting_list);
        // The null check sits in the loop condition, so a screen without a setting list ends that
        // branch of the crawl.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Only explicit intents are followed; an implicit one, such as a browser link, is
            // taken off the queue and ignored.
            if (next != null && next.getComponent() != null) {
                crawl(next, pages);
            }
        }
    }

    @Test
    public void everyHelpScreenOpensItsPage() {
        // The help screens, like the feedback test below, run with external storage writing
        // allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> pages = new ArrayList<>();
        // English: the video help and the forum
        crawl(tapRow(openSettings(), R.string.help_video), pages);
        crawl(tapRow(openSettings(), R.string.set_forum), pages);
        // Chinese: the list of web help pages, and the help links of the backup and restore choices
        AppSettings.saveLanguage(app, 9);
        crawl(tapRow(openSettings(), R.string.legend_title), pages);
        BackupActivity backup = (BackupActivity) open(tapRow(openSettings(), R.string.set_backup));
        for (int row : new int[] {R.string.backup, R.string.restore}) {
            tapRow(backup, row);
            // The row opens either a BackupRestoreDialog or a GoogleDriveDialog; both expose a
            // help layout whose click starts a help screen from backup.
            View help = ShadowDialog.getLatestDialog() instanceof BackupRestoreDialog
                    ? ((BackupRestoreDialog) ShadowDialog.getLatestDialog()).getHelpLayout()
                    : ((GoogleDriveDialog) ShadowDialog.getLatestDialog()).getHelpLayout();
            help.performClick();
            crawl(shadowOf(backup).getNextStartedActivity(), pages);
        }

        String all = String.join("\n", pages);
        // Any screen whose page or video came back null fails here, and the whole list serves as
        // the message.
        assertFalse(all, all.contains(" null"));
        // Each name must appear somewhere in the joined entries; an entry with a trailing http or
        // https prefix proves that screen loaded a web address, not just that it opened.
        for (String screen : new String[] {"VideoHelpListActivity", "HowSwitchVideoActivity", "AboutPeriodVideoActivity",
                "AboutBackupVideoActivity", "HelpWebviewActivity https://video", "LegendActivity", "HelpListActivity",
                "HowSwitchActivity http", "HowToUseGDActivity http", "HowRestoreActivity http", "HowToEditActivity http",
                "HowToAdjustActivity http", "HowToSeeActivity http", "HowToHideActivity http", "HowBackupActivity http",
                "ForumActivity https://en.forum.example", "/pc_help/zh_CN/setting_how_to_adjust.html"}) {
            assertTrue(screen + " in\n" + all, all.contains(screen));
        }
    }

    @Test
    public void bugReportHandsAnEmailWithTheLog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity settings = openSettings();
        tapRow(settings, R.string.bug_dialog_title);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.feedback)).setText("app crashes on start");
        // The report is built off the main thread, so the mail intent has to be awaited rather
        // than read at once.
        feedback.findViewById(R.id.right).performClick();
        Intent mail = awaitStarted(settings);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("(4)Bug Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("app crashes on start"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first attachment is the debug log, and the file behind it in the debug folder must
        // not be empty.
        assertTrue(String.valueOf(files), files.get(0).toString().endsWith("debug.log"));
        assertTrue(new File(FileUtil.getDebugDir(app), "debug.log").length() > 0);
    }

    @Test
    public void developerOptionsOpenAfterTenTapsAndDeleteOnlyAutoBackups() throws Exception {
        Activity localization = open(tapRow(openSettings(), R.string.help_us_localization));
        // Ten taps on debug_switch turn debug mode on, which the toast confirms.
        for (int i = 0; i < 10; i++) {
            localization.findViewById(R.id.debug_switch).performClick();
        }
        assertEquals("debugMode on", ShadowToast.getTextOfLatestToast());
        File auto = new File(FileUtil.getAutoBackupFolder(app), "a.auto.pc");
        File own = new File(FileUtil.getBackupFolder(app), "b.pc");
        // createNewFile returns false for a file that already exists, so both files must be new
        // for this test.
        assertTrue(auto.createNewFile() && own.createNewFile());

        Activity developer = open(tapRow(openSettings(), R.string.set_developer_options));
        ((ListView) developer.findViewById(R.id.setting_list)).performItemClick(null, 1, 1);
        for (int i = 0; i < 50 && auto.exists(); i++) {
            Thread.sleep(100);
        }
        idle();
        assertFalse(auto.exists());
        // The backup in the ordinary backup folder survives, so only the auto folder was emptied.
        assertTrue(own.exists());
    }

    @Test
    public void translationFixGoesByEmail() {
        Activity localization = open(tapRow(openSettings(), R.string.help_us_localization));
        localization.findViewById(R.id.help_us_correction).performClick();
        // The correction screen is opened from the intent that the help_us_correction click
        // started.
        Activity correct = open(shadowOf(localization).getNextStartedActivity());
        ((EditText) correct.findViewById(R.id.old_string)).setText("Peroid");
        ((EditText) correct.findViewById(R.id.new_string)).setText("Period");
        correct.findViewById(R.id.send).performClick();
        Intent mail = shadowOf(correct).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The full mail text is the assertion message, so a failure shows what was actually sent.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Peroid"));

        // a phone with no app that sends mail: both sends leave the screens as they are
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        correct.findViewById(R.id.send).performClick();
        localization.findViewById(R.id.help_us_localization).performClick();
        assertFalse(correct.isFinishing() || localization.isFinishing());
    }
}
