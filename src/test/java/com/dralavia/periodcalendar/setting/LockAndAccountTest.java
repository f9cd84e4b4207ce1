/*
 * Drives the lock and account screens end to end under Robolectric, chaining real activities
 * rather than calling their logic directly. Each test starts from the state setUp builds: uid 0 as
 * the current account, a default user, and one period that began 20 days ago. The helpers form the
 * navigation path. open builds and starts an activity from an explicit intent, and next polls the
 * application for the next started intent and opens it. back hands a finished screen's result to
 * the screen below it, and clickRow taps a settings row by its title resource. All of them run the
 * main looper through idle so posted work and dialogs settle before the assertions.
 */
package com.dralavia.periodcalendar.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralavia.periodcalendar.PinActivity;
import com.dralavia.periodcalendar.SecurityActivity;
import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import server.RecoveryServer;

/** Password, PIN and accounts: set through the settings, asked by the launcher, recovered, switched. */
@RunWith(RobolectricTestRunner.class)
public class LockAndAccountTest {

    /**
     * The Robolectric application, used as the context for every preference, repository and intent
     * call in the helpers and tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start day of the period setUp stores for user 0; the account test compares against it after
     * switching back to the first person.
     */
    private long firstStart;

    @Before
    public void setUp() {
        // Sets the current account to uid 0 before the default user is created, so the later
        // repository calls with id 0 and AppSettings.getUserId agree.
        AppSettings.getPreferences(app).edit().putInt("uid", 0).commit();
        AppSettings.DateUtils.createDefaultUser(app, AppSettings.backupRepository);
        firstStart = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), -20);
        PeriodCompat period = new PeriodCompat();
        period.setMenses_start(firstStart);
        // Stored for the current user; the account test later expects exactly this one period when
        // user 0 is active again.
        AppSettings.DateUtils.insertPeriod(app, AppSettings.backupRepository, period);
    }

    @Test
    public void pinSetInSettingsLocksTheLauncherAndOnlyTheRightPinGoesHome() throws Exception {
        // Path taken: settings, then the password row, then the PIN row, then the set-PIN screen,
        // each opened by next from the intent the previous click started.
        Activity settings = open(new Intent(app, SettingActivity.class)).get();
        clickRow(settings, R.string.password);
        Activity password = next().get();
        assertTrue(password instanceof PasswordActivity);
        clickRow(password, R.string.unlock_set_unlock_pin_title);
        Activity setPin = next().get();
        EditText input = setPin.findViewById(R.id.input_text);
        input.setText("1234");
        input.setText("1234");
        ((EditText) setPin.findViewById(R.id.email)).setText("ann@mail.example");
        // Saving through btn_right writes the PIN and a lock type of 1 into user 0's row; the
        // other tests write that same type directly for a PIN lock.
        setPin.findViewById(R.id.btn_right).performClick();
        assertEquals("1234", AppSettings.backupRepository.getUser(app, 0).getPassword());
        assertEquals(1, AppSettings.backupRepository.getUser(app, 0).getPwdType());

        // the results go back down: the settings restart the app through the launcher
        assertTrue(back(setPin, password));
        // back is true only for RESULT_OK; with OK passed down both levels, settings restarts
        // through the launcher, so the next two screens are the splash and then the lock.
        assertTrue(back(password, settings));
        Activity splash = next().get();
        Activity lock = next().get();
        // The splash hands over to the lock and finishes itself.
        assertTrue(splash.isFinishing());
        assertTrue(lock instanceof PinActivity);

        // A wrong PIN only shows the password_wrong toast: nothing is started and the lock stays
        // open for another try.
        typePin(lock, R.id.num_4, R.id.num_3, R.id.num_2, R.id.num_1);
        assertEquals(app.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so null here means the wrong PIN
        // started nothing new.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(lock.isFinishing());
        typePin(lock, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4);
        assertTrue(next().get() instanceof MainActivity);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void clearingTheLockAsksForThePinFirstThenTheLauncherGoesHome() throws Exception {
        ContentValues pin = new ContentValues();
        pin.put("password", "2468");
        // The lock type lives as JSON in the temp1 column; pwdType 1 with a four-digit password
        // gives the PIN lock without going through the settings.
        pin.put("temp1", "{\"pwdType\":1}");
        AppSettings.backupRepository.updateUser(app, pin, 0);

        Activity password = open(new Intent(app, PasswordActivity.class)).get();
        // With a lock set, the password screen first starts a PIN check before it shows its rows.
        Activity check = next().get();
        assertTrue(check instanceof PinActivity);
        typePin(check, R.id.num_2, R.id.num_4, R.id.num_6, R.id.num_8);
        // The right PIN finishes the check with RESULT_OK, and the password screen stays open to
        // receive it.
        assertTrue(back(check, password));
        assertFalse(password.isFinishing());
        clickRow(password, R.string.clear_password);
        // Clearing stores an empty password and closes the password screen.
        assertEquals("", AppSettings.backupRepository.getUser(app, 0).getPassword());
        assertTrue(password.isFinishing());

        // With no password left, the launcher goes straight to MainActivity.
        assertTrue(launch().get() instanceof MainActivity);
    }

    @Test
    public void rightSecurityAnswerClearsThePasswordSetInSettings() throws Exception {
        Activity setPwd = open(new Intent(app, SetPwdActivity.class)).get();
        ((EditText) setPwd.findViewById(R.id.password)).setText("secret");
        ((EditText) setPwd.findViewById(R.id.repassword)).setText("secret");
        // an address with more text around it is refused
        ((EditText) setPwd.findViewById(R.id.email)).setText("ann@mail.example, bob");
        // Selects the second question; the spinner is found anywhere under question_layout because
        // it has no id of its own here.
        find(setPwd.findViewById(R.id.question_layout), Spinner.class).setSelection(1);
        ((EditText) setPwd.findViewById(R.id.answer)).setText("Rex");
        setPwd.findViewById(R.id.bt_save).performClick();
        // The refused address means nothing was saved, so the password is still empty.
        assertEquals("", AppSettings.backupRepository.getUser(app, 0).getPassword());
        ((EditText) setPwd.findViewById(R.id.email)).setText("ann@mail.example");
        setPwd.findViewById(R.id.bt_save).performClick();
        assertEquals("secret", AppSettings.backupRepository.getUser(app, 0).getPassword());

        Activity lock = launch().get();
        // A text password, unlike a PIN, makes the launcher start SecurityActivity.
        assertTrue(lock instanceof SecurityActivity);
        lock.findViewById(R.id.security_question).performClick();
        answer("Max");
        // A wrong answer keeps the lock open, shows the add_account view and leaves the password
        // unchanged.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.add_account).getVisibility());
        assertFalse(lock.isFinishing());
        assertEquals("secret", AppSettings.backupRepository.getUser(app, 0).getPassword());

        // the answer is saved trimmed; a keyboard's suggestion leaves a space after the word
        lock.findViewById(R.id.security_question).performClick();
        answer("Rex ");
        assertTrue(next().get() instanceof MainActivity);
        // The right answer clears the password and goes home, so the next launch needs no unlock.
        assertEquals("", AppSettings.backupRepository.getUser(app, 0).getPassword());
        assertTrue(launch().get() instanceof MainActivity);
    }

    @Test
    public void threeWrongPinsOfferRecoveryAndTheServerMailsThePin() throws Exception {
        // RecoveryServer.start returns the port it listens on, and that port goes into the
        // recovery_url preference.
        int port = RecoveryServer.start(0);
        try {
            // The recovery request goes to the address in this preference, here the local test
            // server.
            AppSettings.getPreferences(app).edit().putString("recovery_url", "http://127.0.0.1:" + port).commit();
            ContentValues pin = new ContentValues();
            pin.put("password", "0852");
            pin.put("email", "ann@mail.example");
            pin.put("temp1", "{\"pwdType\":1}");
            AppSettings.backupRepository.updateUser(app, pin, 0);

            Activity lock = open(new Intent(app, PinActivity.class)).get();
            typePin(lock, R.id.num_1, R.id.num_1, R.id.num_1, R.id.num_1);
            typePin(lock, R.id.num_1, R.id.num_1, R.id.num_1, R.id.num_1);
            // After two wrong PINs no dialog is shown yet; the recovery offer appears only on the
            // third.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            typePin(lock, R.id.num_1, R.id.num_1, R.id.num_1, R.id.num_1);
            AlertDialog find = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(find.isShowing());
            // The positive button sends the recovery request off the main thread. The loop polls
            // up to 40 times, idling and then sleeping 50 ms each round, until a new AlertDialog
            // has replaced the offer dialog.
            find.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the reply "success" brings the e-mail-sent dialog
            for (int i = 0; i < 40 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog() != find); i++) {
                idle();
                Thread.sleep(50);
            }
            // The dialog's title view uses the appcompat alertTitle id, not an id from the app.
            TextView title = ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
            assertEquals(app.getString(R.string.retrieve_password_success_title), title.getText().toString());
            // The server records each mail it is asked to send; exactly one must hold the stored
            // address and the stored PIN.
            List<RecoveryServer.Mail> mails = RecoveryServer.getMails();
            assertEquals(1, mails.size());
            assertEquals("ann@mail.example", mails.get(0).to);
            assertEquals("0852", mails.get(0).password);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // later tests.
            RecoveryServer.stop();
        }
    }

    @Test
    public void secondPersonGetsHerOwnPeriodsAndSwitchingBackShowsTheFirstPersons() throws Exception {
        Activity settings = open(new Intent(app, SettingActivity.class)).get();
        clickRow(settings, R.string.track_another_person);
        Activity accounts = next().get();
        clickRow(accounts, R.string.track_another_person);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        find(add.getWindow().getDecorView(), EditText.class).setText("Eve");
        // Confirming the name creates user 1, makes it the current account and reloads
        // AppSettings.periods, which holds nothing for the new person.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, AppSettings.getUserId(app));
        assertEquals(0, AppSettings.periods.size());
        assertTrue(back(accounts, settings));
        // Back in settings after the account change, the next screen started is AdActivity.
        assertEquals(AdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        long herStart = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), -3);
        PeriodCompat hers = new PeriodCompat();
        hers.setMenses_start(herStart);
        // insertPeriod stores the period for the current user, 1, and AppSettings.periods now
        // holds only hers.
        AppSettings.DateUtils.insertPeriod(app, AppSettings.backupRepository, hers);
        assertEquals(1, AppSettings.periods.size());
        assertEquals(herStart, AppSettings.periods.get(0).getMenses_start());

        accounts = open(new Intent(app, AccountActivity.class)).get();
        ListView list = accounts.findViewById(R.id.setting_list);
        // With two persons stored the list has three rows, and row 0 is the first person.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Switching back reloads the periods of user 0, so only the one from setUp is listed.
        assertEquals(0, AppSettings.getUserId(app));
        assertEquals(1, AppSettings.periods.size());
        assertEquals(firstStart, AppSettings.periods.get(0).getMenses_start());
    }

    /**
     * Scans the adapter for a SettingItem with the given title resource and clicks it by position;
     * the click passes no view, so the listener sees only position and id. A missing row fails
     * with the row's text.
     */
    private void clickRow(Activity activity, int titleRes) {
        ListView list = activity.findViewById(R.id.setting_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SettingItem && ((SettingItem) item).getTitleRes() == titleRes) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + activity.getString(titleRes));
    }

    /**
     * Clicks each key view in turn and idles once at the end; the tests always pass four digits,
     * which make one complete PIN entry.
     */
    private void typePin(Activity lock, int... keys) {
        for (int key : keys) {
            lock.findViewById(key).performClick();
        }
        idle();
    }

    /**
     * Fills the answer field of the latest dialog and confirms it with the positive button.
     */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.answer)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The finished screen's result reaches the one below it; true when that was RESULT_OK. */
    private boolean back(Activity done, Activity below) {
        assertTrue(done.isFinishing());
        // The result code and intent that done set reach below as an activity result, with done's
        // own intent standing in as the request.
        shadowOf(below).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
        return shadowOf(done).getResultCode() == Activity.RESULT_OK;
    }

    /** Waits for a click or a worker thread to start the next screen, and opens it. */
    private ActivityController<? extends Activity> next() throws Exception {
        for (int i = 0; i < 60; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return open(intent);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen was started");
    }

    /** The launcher (the splash), then the screen it leads to. */
    private ActivityController<? extends Activity> launch() throws Exception {
        // The package manager's launch intent opens the splash; next then opens whatever screen
        // the splash starts.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return next();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /**
     * Depth-first search from v that returns the first view of the given type, v itself included,
     * or null if there is none.
     */
    private <T extends View> T find(View v, Class<T> type) {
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

    /**
     * Moves the main looper clock 300 ms ahead and runs every task due by then, including delayed
     * posts.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
