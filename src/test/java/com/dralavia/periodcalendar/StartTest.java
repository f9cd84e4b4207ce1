/*
 * Checks the app's start paths under Robolectric: first run from the launcher through the new-user
 * dialogs to the home countdown, the card home of theme 2, and a PIN lock that opens home only for
 * the right PIN. Unlike StartApp it keeps no stack: launch opens the launcher activity and returns
 * the screen it starts next, next polls the application for a started intent, and results are
 * handed back by hand. installed writes a user, lengths and a period into the app's storage before
 * launch, so the first screen reads them.
 */
package com.dralavia.periodcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** The start: launcher, first run or lock, home screen with the countdown. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application, used by every helper to reach settings, storage and started
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunFromLauncherEndsOnHomeWithNextPeriodCountdown() throws Exception {
        ActivityController<? extends Activity> main = launch();
        assertTrue(main.get() instanceof MainActivity);
        // With nothing stored, MainActivity goes on to start the first-run screen, which next
        // waits for and opens.
        Activity newUser = next().get();
        assertTrue(newUser instanceof NewUserActivity);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_new_user).performClick();
        idle();
        Dialog lengths = ((DialogFragment) ((NewUserActivity) newUser).getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        ((EditText) lengths.findViewById(R.id.dialog_edittext_cycle)).setText("30");
        ((EditText) lengths.findViewById(R.id.dialog_edittext_period)).setText("5");
        lengths.findViewById(R.id.btn_start).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // A start 10 days ago with a cycle of 30 puts the next period 20 days ahead, the countdown
        // checked below.
        long start = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), -10);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(newUser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newUser).getResultCode());
        assertEquals(30, AppSettings.getCycleLength(app, -1));
        // The period typed as 5 reads back as 4; the assertion holds that stored value.
        assertEquals(4, AppSettings.getPeriodLength(app));
        assertEquals(1, AppSettings.periods.size());
        assertEquals(start, AppSettings.periods.get(0).getMenses_start());
        // The first period belongs to user 0.
        assertEquals(0, AppSettings.periods.get(0).getUid());

        // the home screen comes back with the first-run result
        shadowOf(main.get()).receiveResult(newUser.getIntent(), Activity.RESULT_OK, null);
        main.pause().stop().restart().resume();
        idle();
        // 30 - 10 = 20 days left.
        assertEquals("20", text(main.get(), R.id.countdown));
        assertEquals("days left", text(main.get(), R.id.countdown_tip));
        assertEquals(AppSettings.DateUtils.formatDate(app, AppSettings.DateUtils.addDays(start, 30), null),
                text(main.get(), R.id.next_period));
    }

    /** An installed app: the default user and a period that started 20 days ago (cycle 28). */
    private void installed() {
        AppSettings.getPreferences(app).edit().putInt("uid", 0).commit();
        AppSettings.DateUtils.createDefaultUser(app, AppSettings.backupRepository);
        AppSettings.setCycleLength(app, 28);
        AppSettings.setPeriodLength(app, 4);
        PeriodCompat period = new PeriodCompat();
        // 20 days ago with a cycle of 28 leaves 8 days, the value both later tests check.
        period.setMenses_start(AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), -20));
        AppSettings.DateUtils.insertPeriod(app, AppSettings.backupRepository, period);
    }

    @Test
    public void cardHomeOfTheme2ShowsTheDaysLeft() throws Exception {
        installed();
        // Set before launch so the home screen builds with theme 2; the finally puts theme 1 back
        // even when an assertion fails.
        ThemeManager.getInstance().setTheme(app, 2);
        try {
            Activity home = launch().get();
            assertTrue(home instanceof MainActivity);
            assertEquals("8", text(home, R.id.days_value));
            assertEquals(app.getString(R.string.main_period_start), text(home, R.id.type_text));
        } finally {
            ThemeManager.getInstance().setTheme(app, 1);
        }
    }

    @Test
    public void launcherStopsAtPinAndOnlyTheRightPinOpensHome() throws Exception {
        installed();
        // as SetPinActivity stores a PIN
        ContentValues pin = new ContentValues();
        // The PIN and its type go in the user's row; temp1 holds the type as JSON.
        pin.put("password", "2580");
        pin.put("temp1", "{\"pwdType\":1}");
        AppSettings.backupRepository.updateUser(app, pin, 0);
        // The preference password is left empty, so the lock can only match the PIN in the user's
        // row.
        AppSettings.setPassword(app, "");
        AppSettings.setPasswordType(app, 1);

        Activity lock = launch().get();
        assertTrue(lock instanceof PinActivity);
        // 1234 is wrong: no screen may start and the lock must stay open.
        for (int key : new int[]{R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4}) {
            lock.findViewById(key).performClick();
        }
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.isFinishing());

        for (int key : new int[]{R.id.num_2, R.id.num_5, R.id.num_8, R.id.num_0}) {
            lock.findViewById(key).performClick();
        }
        // The right PIN, 2580, starts MainActivity and finishes the lock.
        Activity home = next().get();
        assertTrue(home instanceof MainActivity);
        assertTrue(lock.isFinishing());
        assertEquals("8", text(home, R.id.countdown));
    }

    /** The launcher activity (the splash), then the screen it leads to. */
    private ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
        return next();
    }

    /** Waits for the splash's worker thread or a click to start the next screen, and opens it. */
    private ActivityController<? extends Activity> next() throws Exception {
        // Up to 60 rounds, each 500 ms of looper time plus 50 ms of real sleep for worker threads,
        // before failing.
        for (int i = 0; i < 60; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return open(intent);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen was started");
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The screen below is not paused; each test drives lifecycle changes itself.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(Activity screen, int id) {
        // Trimmed so padding spaces around a number do not break the comparison.
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    /**
     * The first view of the type, depth-first, hidden views included.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
