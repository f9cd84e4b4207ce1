/*
 * Follows reminders from the settings screens to AlarmManager, fires the scheduled PendingIntents
 * by hand, and checks what AlertBroadcastReceiver posts through the shadow NotificationManager. It
 * also covers snoozing, taking a pill, boot and the cycle-day widget. setUp moves the default time
 * zone so that local time is around noon, selects user 0 with one period that began 20 days ago on
 * a 28-day cycle, and reloads the cache; restoreZone puts the zone back after each test. The
 * schedulers can work off the main thread, so awaitAlarm polls, running the looper and sleeping,
 * until the expected request code and trigger time appear.
 */
package com.dralavia.periodcalendar.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dralavia.periodcalendar.AlertBroadcastReceiver;
import com.dralavia.periodcalendar.BootReceiver;
import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pill.PillBirthControl;
import com.dralavia.periodcalendar.pill.PillRecord;
import com.dralavia.periodcalendar.pill.notification.PillSetDaysActivity;
import com.dralavia.periodcalendar.pro.AdActivity;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.service.WidgetService;
import com.dralavia.periodcalendar.setting.ReminderActivity;
import com.dralavia.periodcalendar.setting.ShowHideOptionActivity;
import com.dralavia.periodcalendar.subnote.NotePillActivity;
import com.dralavia.periodcalendar.view.PCWidgetProviderCycleday;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Cycle and pill reminders from their screens to the alarm, the receiver and the
 * notification; snooze, take, boot and the cycle-day widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    /**
     * Request code of the period alarm, which is also the id of its notification.
     */
    private static final int PERIOD_ALARM = 1;
    /**
     * A pill's alarm request code and notification id are PILL_BASE plus the pill id.
     */
    private static final int PILL_BASE = 20000000;

    private Application ctx;
    private AlarmManager alarms;
    private NotificationManager notifications;

    /** One user whose period began 20 days ago, cycle 28: the next one is due in 8 days. */
    private TimeZone zone;

    @After
    public void restoreZone() {
        // Puts back the zone that setUp saved, so the shifted zone does not carry over into other
        // tests.
        TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() {
        // The day runs at about noon in this time zone, so 21:00 is always still ahead today.
        zone = TimeZone.getDefault();
        // The offset is 12 minus the current UTC hour, so the range runs from GMT-11:00 to
        // GMT+12:00. For example, at 15:xx UTC the format "%+03d" gives "GMT-03:00", and local
        // time becomes 12:xx.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        ctx = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE);
        notifications = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // As on a phone; out of touch mode a dialog's clearFocus moves focus into the picker.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        AppSettings.getPreferences(ctx).edit().putInt("uid", 0).commit();
        AppSettings.DateUtils.createDefaultUser(ctx, AppSettings.backupRepository);
        // The period lasts 5 days on a 28-day cycle, so the next one is 8 days ahead and today is
        // cycle day 21.
        AppSettings.backupRepository.insertPeriod(ctx, new PeriodCompat(daysFromToday(-20), 5, 28, 0, false));
        AppSettings.loadPeriods(ctx);
    }

    // A reminder row's tap asks for the same display options as its switch: with one period the
    // fertility row opens its editor; with ovulation hidden the ovulation row asks to show it.
    @Test
    public void fertilityAndOvulationRowsAskForTheDisplayOptionsTheirSwitchesNeed() {
        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        idle();
        // Row titles are built from format strings, so the same string with empty arguments is
        // what the row shows.
        click(find(list, ctx.getString(R.string.fertility_alert, "", "")));
        assertEquals(CycleSetDaysActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        AppSettings.setOvulationShown(ctx, false);
        click(find(list, ctx.getString(R.string.ovulation_alert, "", "")));
        // With ovulation hidden, tapping the row opens no screen and shows a tip dialog instead.
        // Its OK button leads to the display options.
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ShowHideOptionActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    // The period reminder editor, its alarm and its notification.
    @Test
    public void periodReminderTwoDaysBeforeSetsItsAlarmAndPostsItsText() throws Exception {
        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        idle();
        click(find(list, ctx.getString(R.string.period_alert, "", "")));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CycleSetDaysActivity.class.getName(), next.getComponent().getClassName());

        CycleSetDaysActivity editor = Robolectric.buildActivity(CycleSetDaysActivity.class, next).setup().get();
        int[] time = timeAhead();
        pickTime(editor, time[0], time[1]);
        ((EditText) find(editor, EditText.class)).setText("Period soon: pack pads");
        // Done saves the reminder setting, and that step schedules the alarm.
        shadowOf(editor).clickMenuItem(R.id.menu_done);

        // The next period is 8 days ahead, so a reminder two days before it falls 6 days from
        // today, at the picked 21:00.
        ScheduledAlarm alarm = awaitAlarm(PERIOD_ALARM, at(6, time[0], time[1]));
        // Sending the PendingIntent delivers the broadcast as the alarm would. Running the looper
        // then lets the receiver post the notification.
        alarm.operation.send();
        idle();
        Notification posted = shadowOf(notifications).getNotification(PERIOD_ALARM);
        assertEquals("Period soon: pack pads", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // A birth-control pill added from the reminder list rings at its time.
    @Test
    public void pillReminderPostsAtItsTimeAndItsTapOpensThePill() throws Exception {
        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        idle();
        click(find(list, ctx.getString(R.string.add_pill_title)));
        // The dialog's pill_layout entry adds a birth-control pill and opens its editor with the
        // new id in "pill_id".
        click(ShadowDialog.getLatestDialog().findViewById(R.id.pill_layout));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PillSetDaysActivity.class.getName(), next.getComponent().getClassName());
        long pillId = next.getLongExtra("pill_id", 0);

        PillSetDaysActivity editor = Robolectric.buildActivity(PillSetDaysActivity.class, next).setup().get();
        int[] time = timeAhead();
        pickTime(editor, time[0], time[1]);
        shadowOf(editor).clickMenuItem(R.id.menu_done);

        // A pill that starts today rings today (offset 0) at the picked time.
        ScheduledAlarm alarm = awaitAlarm(PILL_BASE + (int) pillId, at(0, time[0], time[1]));
        alarm.operation.send();
        idle();
        Notification posted = shadowOf(notifications).getNotification(PILL_BASE + (int) pillId);
        assertEquals("Time to take your pill: Birth control pill",
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The pill started today, so the text reads day 1 of the 21-day count.
        assertEquals("Birth control pill(Day 1 of 21 days)",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // With no screen open, the tap goes through BootReceiver to the start screen, carrying the pill (negated).
        SessionState.getInstance().isNoteEdited = false;
        posted.contentIntent.send();
        idle();
        Intent opened = shadowOf(ctx).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), opened.getComponent().getClassName());
        // The pill id reaches the start screen negated, in an int extra.
        assertEquals(-pillId, opened.getIntExtra("notification_pill_model", 0));
    }

    // The pill screen opened from the reminder: later snoozes 15 minutes, taken
    // records.
    @Test
    public void laterSnoozesTheReminder15MinutesAndTakenRecordsThePill() throws Exception {
        // A type-3 pill that starts today at 00:00.
        Pill pill = savePill(3, "Yaz", 0, 0, 0);
        int alarmId = PILL_BASE + (int) pill.getId();

        NotePillActivity screen = openFromReminder(pill);
        long before = System.currentTimeMillis();
        // The negative button is "later". It stores the snoozed trigger time in the "pill_alarm"
        // preferences under the alarm id.
        dialogButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        long stored = ctx.getSharedPreferences("pill_alarm", 0).getLong(String.valueOf(alarmId), 0);
        // The stored time must fall 15 minutes after a moment between just before the click and
        // now.
        assertTrue(stored >= before + 15 * 60000L && stored <= System.currentTimeMillis() + 15 * 60000L);
        awaitAlarm(alarmId, stored);
        // The auto check counts the snoozed alarm as still to come, not as missed.
        AutoCheckManager.getInstance().runAutoCheck(ctx);
        assertFalse(AutoCheckManager.getInstance().hasPendingCheck(ctx));
        // The screen is finished, so that the second opening creates a new screen whose dialog is
        // the latest one.
        screen.finish();

        openFromReminder(pill);
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Taking the pill stores one record for today with status 1. It also appends the pill name
        // and a comma to the pills field of today's note.
        ArrayList<PillRecord> records = new PillRecordDao().getRecords(ctx, pill.getId(), true);
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).getStatus());
        assertEquals(AppSettings.DateUtils.getToday(), records.get(0).getDate());
        assertEquals("Yaz,", AppSettings.backupRepository
                .findNoteByDate(ctx, AppSettings.DateUtils.getToday(), false).getPills());
    }

    // Boot sets the cycle, pill and daily alarms again.
    @Test
    public void bootReschedulesThePeriodAndPillAlarms() throws Exception {
        int[] time = timeAhead();
        // The pill rings at 21:00 today. Every alarm is then cancelled, to show that BootReceiver
        // sets them again by itself.
        Pill pill = savePill(3, "Yaz", 0, time[0], time[1]);
        int pillAlarm = PILL_BASE + (int) pill.getId();
        awaitAlarm(pillAlarm, at(0, time[0], time[1]));
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // No period reminder was edited: the default is 2 days before at 12:00.
        awaitAlarm(PERIOD_ALARM, at(6, 12, 0));
        awaitAlarm(pillAlarm, at(0, time[0], time[1]));
        // and the caches' daily refresh, 30 seconds into tomorrow.
        awaitAlarm(0, at(1, 0, 0) + 30000L);

        // A patch that starts in a week rings from its start on, not before.
        Pill patch = savePill(7, "Patch", 7, time[0], time[1]);
        // The patch starts 7 days from now. After the reschedule has had time to run, no alarm may
        // carry its request code.
        PillNotificationScheduler.getInstance().scheduleAllPills(ctx);
        // Scheduling may run on another thread. The short sleep and the looper run give it time to
        // finish before its absence is checked.
        Thread.sleep(300);
        idle();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            assertFalse(alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == PILL_BASE + (int) patch.getId());
        }
    }

    // The cycle-day widget shows the day of the cycle.
    @Test
    public void cycleDayWidgetShowsTheCycleDay() throws Exception {
        // The provider bound to the shadow AppWidgetManager.
        int widgetId = shadowOf(AppWidgetManager.getInstance(ctx))
                .createWidget(PCWidgetProviderCycleday.class, R.layout.widget_cycle_day_white);
        // The job the provider enqueued, run as JobScheduler would run it.
        Method work = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(WidgetService.class), new Intent());
        View widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId);
        // The period began 20 days ago, which was cycle day 1, so today is day 21.
        assertEquals("21", ((TextView) widget.findViewById(R.id.widget_cycle_day)).getText().toString());
    }

    // The rules the pill reminders rest on.
    @Test
    public void birthControlReminderCountsPillNOfNAndStaysQuietOnBreakDays() {
        // The pack started 30 days ago, yet the expected text says day 3 of 21, so the count
        // starts over with each pack. Mira, 23 days in, is past day 21 and posts nothing.
        Pill pill = savePill(3, "Yaz", -30, 9, 0);
        fire(PILL_BASE + (int) pill.getId());
        assertEquals("Yaz(Day 3 of 21 days)", text(PILL_BASE + (int) pill.getId()));

        Pill onBreak = savePill(3, "Mira", -23, 9, 0);
        fire(PILL_BASE + (int) onBreak.getId());
        assertNull(shadowOf(notifications).getNotification(PILL_BASE + (int) onBreak.getId()));
    }

    @Test
    public void ringReminderAsksToInsertOrRemoveAndTakenRecordsThatAction() throws Exception {
        // A ring inserted today is asked to be put in, and its title is the pill's message. A ring
        // worn for 21 days gets the removal tip as its title.
        Pill inserted = savePill(5, "Ring", 0, 9, 0);
        Pill worn = savePill(5, "Ring 2", -21, 9, 0);
        fire(PILL_BASE + (int) inserted.getId());
        fire(PILL_BASE + (int) worn.getId());
        assertEquals("Take Ring", title(PILL_BASE + (int) inserted.getId()));
        assertEquals(ctx.getString(R.string.v_rings_remove_tip), title(PILL_BASE + (int) worn.getId()));

        openFromReminder(worn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // When removal is due, the dialog's positive button carries the removal tip. Clicking it
        // records status -1, whereas taking a pill records 1.
        assertEquals(ctx.getString(R.string.v_rings_remove_tip), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, new PillRecordDao().getRecords(ctx, worn.getId(), true).get(0).getStatus());
    }

    // The rules the cycle reminders rest on.
    @Test
    public void cycleAlertTextsFollowTheSettingAndTheDay() {
        // Id 1 with 2 days left, and no custom setting, gives the default text.
        fireCycle(1, 2, 0);
        assertEquals("Your period is coming in 2 days", text(1));

        // The custom description was stored for 3 days. Fired with 2 days left, the posted text
        // shows the count as 2.
        AppSettings.setPeriodAlert(ctx, "{\"day\":3,\"hour\":9,\"minute\":0,\"describe\":\"Period in 3 days\"}");
        fireCycle(1, 2, 0);
        assertEquals("Period in 2 days", text(1));

        // "Enter your period" is shown only on the day of the year it was set for.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // The fallback for 1 January is 2, so the value used is never today's day of the year.
        fireCycle(64, 0, today == 1 ? 2 : today - 1);
        assertNull(shadowOf(notifications).getNotification(64));
        fireCycle(64, 0, today);
        assertEquals(ctx.getString(R.string.period_input_default_notificaiton_text), text(64));
    }

    // --- helpers -------------------------------------------------------------------------------

    private Pill savePill(int type, String name, int startDays, int hour, int minute) {
        // Stores the pill in two steps. updatePill first saves the named pill with an alert
        // setting from createAlertSetting. The start date, offset in days from today, the time,
        // the message and the notification switch are set only afterwards, and saved through
        // PillBirthControl.
        Pill pill = new Pill();
        pill.setUid(0);
        pill.setName(name);
        pill.setClassify(1);
        pill.setPillType(type);
        pill.setDate(System.currentTimeMillis());
        pill.setAlertSetting(AppSettings.PillDao.createAlertSetting(ctx, pill));
        AppSettings.PillDao.updatePill(ctx, pill);
        pill.setStartDate(daysFromToday(startDays));
        pill.setHour(hour);
        pill.setMinute(minute);
        pill.setMessage("Take " + name);
        pill.setNotificationSwitch(1);
        // This save schedules the pill's alarm: the boot test waits for that alarm right after
        // this helper returns.
        AppSettings.PillDao.savePill(ctx, new PillBirthControl(ctx, pill));
        return pill;
    }

    /** NotePillActivity as MainActivity opens it from a pill notification. */
    private NotePillActivity openFromReminder(Pill pill) {
        Intent intent = new Intent(ctx, NotePillActivity.class);
        // The negated id is passed as an int, the same form the start screen receives in the
        // notification test.
        intent.putExtra("pill_id", (int) -pill.getId());
        NotePillActivity screen = Robolectric.buildActivity(NotePillActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private void fire(int id) {
        // Calls the receiver directly with the alert action and id, so no alarm or PendingIntent
        // is involved.
        Intent intent = new Intent("com.dralavia.periodcalendar.pro.alert_notification");
        intent.putExtra("id", id);
        new AlertBroadcastReceiver().onReceive(ctx, intent);
    }

    private void fireCycle(int id, int daysExtraOfPeriod, int dayOfYear) {
        Intent intent = new Intent("com.dralavia.periodcalendar.pro.alert_notification");
        intent.putExtra("id", id);
        // For id 64 the "days" extra holds a day of the year. For every other id it holds the
        // number of days to the period.
        intent.putExtra("days", id == 64 ? dayOfYear : daysExtraOfPeriod);
        new AlertBroadcastReceiver().onReceive(ctx, intent);
    }

    private String text(int id) {
        return shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String title(int id) {
        return shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static long daysFromToday(int days) {
        return AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), days);
    }

    /** Today plus days, at hour:minute:00.000. */
    private static long at(int days, int hour, int minute) {
        // Counts whole days with the default time zone that setUp chose. Adding to DAY_OF_YEAR
        // carries over into the next month or year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A reminder time still ahead today (setUp puts the clock at about noon). */
    private static int[] timeAhead() {
        // Local time is between 12:00 and 12:59, so 21:00 today has not passed yet.
        return new int[]{21, 0};
    }

    /** Waits for the schedulers' threads until the alarm of this request code rings at time. */
    private ScheduledAlarm awaitAlarm(int requestCode, long time) throws InterruptedException {
        // Collects the trigger times of alarms that have the right request code but the wrong
        // time, for the failure message.
        String seen = "";
        // Gives up after 100 rounds of 50 ms, about five seconds.
        for (int i = 0; i < 100; i++) {
            idle();
            seen = "";
            // The loop iterates over a copy, because scheduler threads may change the list of
            // alarms meanwhile.
            for (ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
                if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) {
                    if (alarm.triggerAtTime == time) {
                        return alarm;
                    }
                    seen += " " + new java.util.Date(alarm.triggerAtTime);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alarm " + requestCode + " at " + new java.util.Date(time) + "; seen:" + seen);
    }

    private void pickTime(Activity screen, int hour, int minute) {
        // Opens the time dialog from the view labelled with the "time" string, sets its picker and
        // confirms.
        click(find(screen, ctx.getString(R.string.time)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View dialogButton(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    private static View find(Activity screen, Class<?> type) {
        return find(screen.getWindow().getDecorView(), type);
    }

    /**
     * A Class key matches any view of that type. Any other key must equal a TextView's text
     * exactly. The search is depth first, returns the first match, and returns null if nothing
     * matches.
     */
    private static View find(View v, Object key) {
        if (key instanceof Class ? ((Class<?>) key).isInstance(v)
                : v instanceof TextView && key.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest parent that listens for clicks. */
    private static void click(View v) {
        View target = v;
        // Climbs until it reaches a view with a click listener. It stops at the root, whose parent
        // is not a View, and clicks that root even if it has no listener.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        idle();
    }
}
