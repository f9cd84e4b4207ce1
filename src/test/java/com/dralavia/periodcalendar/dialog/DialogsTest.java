/*
 * Tests the dialogs that change data: ConfirmDialog and DateSelectDialog. setUp picks user 0,
 * creates the default user and loads the period cache. Each test shows a dialog, clicks a button
 * on the most recent AlertDialog, and then runs the main looper. Only after that does it check the
 * callback, or the stored periods after reloading them.
 */
package com.dralavia.periodcalendar.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The shared dialogs that change data: ConfirmDialog and the date picker. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings.getPreferences(activity).edit().putInt("uid", 0).commit();
        AppSettings.DateUtils.createDefaultUser(activity, AppSettings.backupRepository);
        AppSettings.loadPeriods(activity);
    }

    private long daysAgo(int days) {
        return AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), -days);
    }

    private void idle() {
        // Button clicks can post work to the main looper. Running it before the assertions makes
        // the callbacks and database writes take effect.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmMovesThePeriodStartAndRunsItsActionOnlyOnOk() {
        // After both inserts, periods.get(0) is the start from 12 days ago, and periods.get(1) the
        // start from 40 days ago.
        for (int start : new int[]{40, 12}) {
            PeriodCompat period = new PeriodCompat();
            period.setMenses_start(daysAgo(start));
            AppSettings.DateUtils.insertPeriod(activity, AppSettings.backupRepository, period);
        }
        final List<String> actions = new ArrayList<>();
        ConfirmDialog confirm = new ConfirmDialog();
        confirm.setCallback(new ConfirmDialog.ActionCallback() {
            @Override
            public void onAction() {
                actions.add("done");
            }
        });

        // With these arguments, OK moves the start from 12 days ago to 10 days ago. The negative
        // button must leave it where it is and must not call the callback.
        confirm.show(activity, AppSettings.periods.get(0), 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(actions.isEmpty());
        // The cache is reloaded from storage so that the check sees what the dialog wrote, not a
        // stale list.
        AppSettings.loadPeriods(activity);
        assertEquals(daysAgo(12), AppSettings.periods.get(0).getMenses_start());

        confirm.show(activity, AppSettings.periods.get(0), 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, actions.size());
        AppSettings.loadPeriods(activity);
        assertEquals(daysAgo(10), AppSettings.periods.get(0).getMenses_start());
        // the period before now ends its cycle on the new start
        assertEquals(30, AppSettings.periods.get(1).getPeriod_length());
    }

    @Test
    public void datePickerHandsOverThePickedDayOnlyOnOk() {
        final List<Long> picked = new ArrayList<>();
        DateSelectDialog.MillisSetListener listener = new DateSelectDialog.MillisSetListener() {
            @Override
            public void onMillisSet(long millis) {
                picked.add(millis);
            }
        };
        DateSelectDialog dialog = new DateSelectDialog(activity, daysAgo(3));
        dialog.setOnMillisSetListener(listener);

        // The same dialog object is shown twice: once cancelled and once confirmed.
        dialog.show();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(picked.isEmpty());

        dialog.show();
        shown = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(daysAgo(17));
        // The picker gets the calendar fields of daysAgo(17). The listener must then report
        // exactly daysAgo(17), so the dialog must turn the picked day into the same millisecond
        // value that addDays from getToday gives.
        findPicker(shown.getWindow().getDecorView())
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, picked.size());
        assertEquals(daysAgo(17), (long) picked.get(0));
    }

    /**
     * Walks the view tree depth first and returns the first DatePicker it finds, or null if there
     * is none.
     */
    private static DatePicker findPicker(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DatePicker found = findPicker(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
