/*
 * Robolectric tests for BackupActivity, each reached as the user does through MainActivity and
 * SettingActivity. They cover local backup and restore, refusing files that hold no backup,
 * choosing the newest local backup, backing up to Dropbox and Drive servers started by the test
 * and restoring an older revision, and signing in again after a rejected Dropbox token. setUp
 * seeds uid 0 with three periods, two notes and one pill. Each test changes or wipes that data,
 * restores, and counts what came back. Worker threads run for real, so waitFor alternates between
 * idling the main looper and sleeping until a condition holds, and tearDown keeps doing so before
 * stopping any server.
 */
package com.dralavia.periodcalendar.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.dialog.BackupRestoreDialog;
import com.dralavia.periodcalendar.dialog.GoogleDriveDialog;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.sync.dropbox.DropboxFileActivity;
import com.dralavia.periodcalendar.sync.googledrive.GoogleDriveFileActivity;
import com.dralavia.periodcalendar.util.BackupTask;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import server.DriveServer;
import server.DropboxServer;

/**
 * Local backup and restore, and Dropbox and Drive backups against the stand-in servers, each
 * started as the user does: home -> Settings -> Backup & Restore.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private Context ctx;
    private DatabaseUtils db;
    private CycleCalculator dates;
    private DropboxServer dropbox;
    private DriveServer drive;
    /**
     * Holds the controller of the last opened backup screen so the rejected-token test can pause
     * and resume that same activity.
     */
    private ActivityController<BackupActivity> backupScreen;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = AppSettings.backupRepository;
        dates = AppSettings.DateUtils;
        // Storage and account permissions are granted and external storage is reported as mounted
        // before any screen opens, since backups are written under FileUtil's storage folders.
        shadowOf((Application) ctx).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Google Play services are there (the app checks once per process)
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(ctx.getPackageManager()).installPackage(gms);
        AppSettings.getPreferences(ctx).edit().putInt("uid", 0).commit();
        dates.createDefaultUser(ctx, db);
        // Three periods begin 10, 38 and 66 days ago, each with menses 5 and cycle 28. A full
        // restore must bring back all three, which is why most tests expect periodCount() == 3.
        for (int i = 0; i < 3; i++) {
            assertTrue(db.insertPeriod(ctx, new PeriodCompat(daysAgo(10 + 28 * i), 5, 28, 0, false)));
        }
        // Two notes, 9 and 3 days ago, whose count of 2 is checked after the local restore.
        assertTrue(dates.saveNote(ctx, db, new NoteCompat(-1, 0, daysAgo(9), true, "cramps", "", 0, 0, "", "", "")));
        assertTrue(dates.saveNote(ctx, db, new NoteCompat(-1, 0, daysAgo(3), false, "headache", "", 0, 0, "", "", "")));
        Pill pill = new Pill();
        pill.setUid(0);
        pill.setName("Pill A");
        pill.setNotificationSwitch(1);
        // The single pill whose name "Pill A" is checked after the restore.
        AppSettings.PillDao.updatePill(ctx, pill);
        AppSettings.loadPeriods(ctx);
    }

    @After
    public void tearDown() throws Exception {
        // lets the screen's worker threads post their last messages in this test, not the next
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of idling with a 50 ms pause give worker threads about one second to
            // post their last messages.
            idle();
            Thread.sleep(50);
        }
        // Only the cloud tests start a server, so either field may still be null here.
        if (dropbox != null) {
            dropbox.stop();
        }
        if (drive != null) {
            drive.stop();
        }
    }

    // ---- local backup and restore ----

    @Test
    public void localBackupThenRestoreBringsBackPeriodsNotesAndPills() throws Exception {
        final BackupActivity backup = openBackup();
        // Backup, then Local, then confirm in the alert. The wait ends when exactly one .pc file
        // exists in the backup folder.
        tapRow(backup, R.string.backup);
        ((BackupRestoreDialog) ShadowDialog.getLatestDialog()).getLocalLayout().performClick();
        idle();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backupFiles().length == 1);

        // Wiping first and asserting zero periods ensures the counts below can only come from the
        // restore.
        wipeData();
        assertEquals(0, periodCount());

        restoreNewestLocal(backup);
        assertEquals(3, periodCount());
        assertEquals(2, db.queryNotes(ctx, "uid=0").size());
        assertEquals("Pill A", AppSettings.PillDao.getPills(ctx, 0).get(0).getName());
    }

    @Test
    public void fileThatIsNoBackupIsRefusedWithItsErrorDialog() throws Exception {
        BackupActivity backup = openBackup();
        // a file with another extension is refused before anything is read
        assertTrue(pickFile(backup, write("notes.txt", "hello")).contains("2516"));
        // a .pc file that holds no backup: the restore reports the wrong format, the data stays
        pickFile(backup, write("fake.pc", "not a backup at all"));
        // Confirms restoring fake.pc, then waits for the error alert whose message contains the
        // expected code. The seeded three periods must still be there afterwards.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> alert() != null && message(alert()).contains("2116"));
        assertEquals(3, periodCount());
    }

    @Test
    public void restoringTheNewestLocalBackupPicksTheNewest() throws Exception {
        // The first backup holds all three periods. It is renamed to a name dated in the year 2000
        // and backdated 86,400,000 ms, one day, so it is older than the next backup by both name
        // and modification time.
        String older = new BackupTask().createBackup(ctx, null, dates, db, FileUtil.getBackupFolder(ctx), true);
        File renamed = new File(FileUtil.getBackupFolder(ctx), "PeriodCalendar_20000101_000000.pc");
        assertTrue(new File(older).renameTo(renamed));
        renamed.setLastModified(System.currentTimeMillis() - 86400000L);
        // The second backup is made after one period is deleted, so it holds two. Restoring two
        // periods proves the newer file was chosen.
        db.deletePeriod(ctx, daysAgo(10));
        new BackupTask().createBackup(ctx, null, dates, db, FileUtil.getBackupFolder(ctx), true);
        wipeData();

        restoreNewestLocal(openBackup());
        assertEquals(2, periodCount());
    }

    // ---- Dropbox and Google Drive against the stand-in servers ----

    @Test
    public void dropboxBackupUploadsAndOlderRevisionComesBack() throws Exception {
        dropbox = new DropboxServer();
        dropbox.start(0);
        // Points the app at the test server's URL and presets a token so no sign-in is needed.
        AppSettings.getPreferences(ctx).edit().putString("dropbox_server", dropbox.getUrl())
                .putString("DB_ACCESS_TOKEN", "token-1").commit();
        BackupActivity backup = openBackup();
        // Two backups go to the same path, the second after one period is deleted, so the server
        // holds two revisions: the first with three periods and the second with two.
        backupTo(backup, "dropbox");
        waitFor(() -> dropbox.getRevisionCount("/dropbox.pc") == 1);
        db.deletePeriod(ctx, daysAgo(10));
        backupTo(backup, "dropbox");
        waitFor(() -> dropbox.getRevisionCount("/dropbox.pc") == 2);

        tapRow(backup, R.string.restore);
        ((GoogleDriveDialog) ShadowDialog.getLatestDialog()).getDropboxLayout().performClick();
        // Waits until the backup screen starts the Dropbox file list, then builds that list with
        // the same intent. The list is also recreated before a row is picked.
        Intent list = waitForStarted(backup, DropboxFileActivity.class);
        // Row 1 must be the first revision, the one holding three periods, because the restore
        // that follows brings back three.
        Intent picked = pickInList(Robolectric.buildActivity(DropboxFileActivity.class, list).setup().recreate(), 1);
        // Hands the list's result back to the backup screen as if the list had returned. The
        // screen finishes once the restore is done.
        shadowOf(backup).receiveResult(list, Activity.RESULT_OK, picked);
        waitFor(backup::isFinishing);
        assertEquals(3, periodCount());
    }

    @Test
    public void driveBackupUploadsAndOlderRevisionComesBack() throws Exception {
        drive = new DriveServer();
        drive.start(0);
        AppSettings.getPreferences(ctx).edit().putString("google_drive_server", drive.getUrl())
                .putString("google_drive_account", "tester@example.com").commit();
        BackupActivity backup = openBackup();
        backupTo(backup, "drive");
        waitFor(() -> drive.getRevisionCount("tester@example.com", "GoogleDrive.pc") == 1);
        db.deletePeriod(ctx, daysAgo(10));
        backupTo(backup, "drive");
        waitFor(() -> drive.getRevisionCount("tester@example.com", "GoogleDrive.pc") == 2);
        // Both uploads must revise a single file on the account rather than create a second one.
        assertEquals(1, drive.getFileCount("tester@example.com"));

        tapRow(backup, R.string.restore);
        ((GoogleDriveDialog) ShadowDialog.getLatestDialog()).getGoogleDriveLayout().performClick();
        // Choosing Drive on restore first shows an alert, and its negative button leads to the
        // file list.
        waitFor(() -> alert() != null && alert().getButton(DialogInterface.BUTTON_NEGATIVE) != null);
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent list = waitForStarted(backup, GoogleDriveFileActivity.class);
        Intent picked = pickInList(Robolectric.buildActivity(GoogleDriveFileActivity.class, list).setup(), 1);
        shadowOf(backup).receiveResult(list, Activity.RESULT_OK, picked);
        waitFor(backup::isFinishing);
        assertEquals(3, periodCount());
    }

    @Test
    public void rejectedDropboxTokenLeadsToSignInAndTheBackupGoesOnWithTheNewToken() throws Exception {
        dropbox = new DropboxServer();
        dropbox.start(0);
        // The server rejects "old-token", so the first backup must send the user to the Dropbox
        // sign-in instead of uploading.
        dropbox.revokeToken("old-token");
        AppSettings.getPreferences(ctx).edit().putString("dropbox_server", dropbox.getUrl())
                .putString("DB_ACCESS_TOKEN", "old-token").commit();
        BackupActivity backup = openBackup();
        backupTo(backup, "dropbox");
        waitForStarted(backup, AuthActivity.class);
        // After the rejection the stored token is emptied to "" and nothing has been uploaded.
        assertEquals("", AppSettings.getPreferences(ctx).getString("DB_ACCESS_TOKEN", null));
        assertEquals(0, dropbox.getRevisionCount("/dropbox.pc"));

        // the Dropbox sign-in page answers with a new token; the app comes back to the screen
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "new-token").putExtra(AuthActivity.EXTRA_UID, "1");
        backupScreen.pause().resume();
        waitFor(() -> dropbox.getRevisionCount("/dropbox.pc") == 1);
        // The token the app keeps is the value passed as EXTRA_ACCESS_SECRET.
        assertEquals("new-token", AppSettings.getPreferences(ctx).getString("DB_ACCESS_TOKEN", null));
        // AuthActivity.result is static, so it is reset here so that no later test sees this
        // sign-in.
        AuthActivity.result = null;
    }

    // ---- helpers ----

    /** Home -> the Settings tab -> the Backup & Restore row. */
    private BackupActivity openBackup() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so that work MainActivity posts during setup has run before its views are
        // searched.
        idle();
        // Finds the view whose text is the Settings label and clicks its nearest clickable
        // ancestor, then checks that SettingActivity is the activity started.
        click(find(main.getWindow().getDecorView(), ctx.getString(R.string.main_go_setting)));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        tapRow(setting, R.string.set_backup);
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), intent.getComponent().getClassName());
        backupScreen = Robolectric.buildActivity(BackupActivity.class, intent).setup();
        return backupScreen.get();
    }

    /** Taps the settings-list row whose title is titleRes. */
    private void tapRow(Activity activity, int titleRes) {
        ListView list = activity.findViewById(R.id.setting_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows are matched by the title resource of their SettingItem. performItemClick is
            // given no view, only the position and id.
            if (item instanceof SettingItem && ((SettingItem) item).getTitleRes() == titleRes) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + ctx.getString(titleRes));
    }

    private void backupTo(BackupActivity backup, String target) {
        tapRow(backup, R.string.backup);
        BackupRestoreDialog chooser = (BackupRestoreDialog) ShadowDialog.getLatestDialog();
        (target.equals("dropbox") ? chooser.getDropboxLayout() : chooser.getGoogleDriveLayout()).performClick();
        idle();
    }

    /** Restore -> local -> "restore the newest file", then waits until the screen closes. */
    private void restoreNewestLocal(BackupActivity backup) throws Exception {
        tapRow(backup, R.string.restore);
        ((GoogleDriveDialog) ShadowDialog.getLatestDialog()).getLocalLayout().performClick();
        // Waits for the alert list. Its first item is the one that restores the newest local file.
        waitFor(() -> alert() != null && alert().getListView() != null);
        alert().getListView().performItemClick(null, 0, 0);
        waitFor(backup::isFinishing);
    }

    /** Restore -> file -> the picker returns file; returns the message of the dialog shown. */
    private String pickFile(BackupActivity backup, File file) {
        tapRow(backup, R.string.restore);
        ((GoogleDriveDialog) ShadowDialog.getLatestDialog()).getFileLayout().performClick();
        Intent picker = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker is expected to be an ACTION_GET_CONTENT intent, and it is answered with a
        // file URI as a document picker would return one.
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return message(alert());
    }

    /** Taps row position of a cloud file list and confirms; returns the result it finishes with. */
    private Intent pickInList(ActivityController<? extends Activity> controller, int position) {
        Activity activity = controller.get();
        ListView list = activity.findViewById(R.id.file_list);
        list.performItemClick(null, position, position);
        idle();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming in the alert must finish the list activity. Its result intent is what the
        // backup screen later receives.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    private Intent waitForStarted(Activity activity, Class<?> cls) throws Exception {
        // A one-slot array lets the lambda store the intent it finds. getNextStartedActivity
        // removes each intent it returns, so non-matching intents are dropped while polling.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && new ComponentName(ctx, cls).equals(next.getComponent())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void wipeData() {
        // Pills are deleted one by one after the user data, and the pill list must end empty.
        assertTrue(db.deleteUserData(ctx, 0));
        for (Pill pill : AppSettings.PillDao.getPills(ctx, 0)) {
            AppSettings.PillDao.deletePill(ctx, pill.getId());
        }
        assertEquals(0, AppSettings.PillDao.getPills(ctx, 0).size());
    }

    private int periodCount() {
        return db.queryPeriods(ctx, "uid=0", "", false).size();
    }

    private File[] backupFiles() {
        // listFiles returns null when the folder does not exist, and that case is turned into an
        // empty array.
        File[] files = new File(FileUtil.getBackupFolder(ctx)).listFiles((dir, name) -> name.endsWith(".pc"));
        return files == null ? new File[0] : files;
    }

    private File write(String name, String content) throws Exception {
        File file = new File(FileUtil.getStoragePath(ctx), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    private long daysAgo(int days) {
        return dates.addDays(dates.getToday(), -days);
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns only an AlertDialog that is still showing and null otherwise, which is why the
        // waitFor conditions test for null before using it.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String message(AlertDialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // Gives an empty string when the dialog has no message view.
        return text == null ? "" : text.getText().toString();
    }

    private static View find(View v, String text) {
        // A depth-first search that returns the first TextView whose text equals the given string,
        // or null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View v) {
        // Walks up from the view through its parents and clicks the first clickable one, so a
        // label inside a clickable container still works.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable()) {
                c.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("nothing to click");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while worker threads finish, up to thirty seconds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 50 ms give the thirty seconds. Each round idles before testing the
        // condition so that posted results are seen.
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
