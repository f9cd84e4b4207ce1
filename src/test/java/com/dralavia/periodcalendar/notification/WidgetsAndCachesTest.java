/*
 * Robolectric tests for the daily cache rebuild, the period cache refresh rules, the check job
 * scheduled at boot, the cycle reminder job and the three home-screen widget providers; they
 * assert on cache JSON, scheduled alarms, posted notifications and widget text. Before each test,
 * setUp creates a default user under uid 0 with one period that began 20 days ago, and every
 * expected count below is worked out from that period. The helpers build JobParameters by
 * reflection and call WidgetService's work method directly instead of going through a scheduler.
 * The main looper is idled by hand so that posted work has run before each assertion.
 */
package com.dralavia.periodcalendar.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.TextView;

import com.dralavia.periodcalendar.BootReceiver;
import com.dralavia.periodcalendar.autocheck.AutoCheckManager;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.service.CheckJobService;
import com.dralavia.periodcalendar.service.ReminderJobService;
import com.dralavia.periodcalendar.service.WidgetService;
import com.dralavia.periodcalendar.view.PCWidgetProviderAll;
import com.dralavia.periodcalendar.view.PCWidgetProviderOvulation;
import com.dralavia.periodcalendar.view.PCWidgetProviderPeriod;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The daily caches, the auto check and its jobs, and the home-screen widgets drawn
 * from the cache. One user whose period began 20 days ago, cycle 28, menses 5: the next period is
 * due in 8 days; this cycle's ovulation (day 14) and fertile window (day 9) are past, so the
 * next cycle's come in 22 and 17 days.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAndCachesTest {

    /**
     * dataUpdateAlarm compares each scheduled PendingIntent's action with this string to find the
     * daily update alarm among the other alarms.
     */
    private static final String UPDATE_DATA = "com.dralavia.periodcalendar.pro.action.updatedata";

    private Application ctx;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Stores uid 0 as the current user before the default user is created and the period is
        // inserted under it.
        AppSettings.getPreferences(ctx).edit().putInt("uid", 0).commit();
        AppSettings.DateUtils.createDefaultUser(ctx, AppSettings.backupRepository);
        AppSettings.loadPeriods(ctx);
        // With a 28-day cycle, a period that began 20 days ago puts the next one 28 - 20 = 8 days
        // away, which is the first value assertCache expects in most tests.
        addPeriod(-20);
    }

    // The daily "updatedata" alarm rebuilds both caches and sets itself again for tomorrow.
    @Test
    public void updateDataAlarmRebuildsBothCachesAndComesBackTomorrow() throws Exception {
        PillNotifier.getInstance().scheduleAll(ctx);
        ScheduledAlarm alarm = dataUpdateAlarm();
        // The expected trigger is tomorrow's day value as getToday and addDays produce it, plus
        // 30000 ms, which is 30 seconds later.
        long tomorrow = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), 1) + 30000L;
        assertEquals(tomorrow, alarm.triggerAtTime);
        // Clearing the "CacheData" preferences and cancelling the alarm ensures that the cache
        // contents and the alarm seen later can only come from firing the alarm below.
        ctx.getSharedPreferences("CacheData", 0).edit().clear().commit();
        alarms.cancel(alarm.operation);

        // Sends the alarm's PendingIntent the way the alarm manager would, then idles so that
        // whatever receives it runs before the cache is read.
        alarm.operation.send();
        idle();
        assertCache(8, 22, 17);
        assertEquals(AppSettings.DateUtils.getToday(),
                new JSONObject(PillCacheManager.getInstance().getPillCache(ctx)).getLong("update_time"));
        // Right after the rebuild there is no update alarm. It reappears only after the main
        // looper's clock moves on one second, so the re-arm is posted with a delay rather than
        // done inline, and it targets the same tomorrow time.
        assertNull(dataUpdateAlarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(tomorrow, dataUpdateAlarm().triggerAtTime);
    }

    // The cache's rules: this cycle's or the next cycle's dates; kept through the day, rebuilt after.
    @Test
    public void periodCacheCountsThisOrTheNextCycleAndIsRebuiltOnlyOnANewDay() throws Exception {
        assertCache(8, 22, 17);
        // A period that began 5 days ago becomes the latest. Its own dates are not yet past, so
        // the cache counts this cycle: next period 28 - 5 = 23, ovulation on day 14 is 14 - 5 = 9,
        // and the fertile window on day 9 is 9 - 5 = 4.
        addPeriod(-5);
        assertCache(23, 9, 4);

        // A hand-written cache stamped with today, holding an arbitrary next_period_days of 3. If
        // refreshCache(ctx, false) returns it unchanged, a same-day cache is not rebuilt.
        String kept = "{\"update_time\":" + AppSettings.DateUtils.getToday() + ",\"next_period_days\":3}";
        PeriodCacheManager.getInstance().getCachePreferences(ctx).edit().putString("period_cache", kept).commit();
        PeriodCacheManager.getInstance().refreshCache(ctx, false);
        assertEquals(kept, PeriodCacheManager.getInstance().getCachedJson(ctx));

        // Stamping the cache with yesterday makes it stale, so the same call rebuilds it from the
        // stored periods and the real counts return.
        long yesterday = AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), -1);
        PeriodCacheManager.getInstance().getCachePreferences(ctx).edit()
                .putString("period_cache", "{\"update_time\":" + yesterday + "}").commit();
        PeriodCacheManager.getInstance().refreshCache(ctx, false);
        assertCache(23, 9, 4);
    }

    // Boot schedules the 6-hourly check job; the job finds a pill alarm that never arrived.
    @Test
    public void checkJobScheduledAtBootMarksAPillAlarmThatNeverArrived() throws Exception {
        // Delivers ACTION_BOOT_COMPLETED straight to the receiver. The job it schedules is then
        // looked up as the pending job with id 0.
        new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(CheckJobService.class.getName(), job.getService().getClassName());
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, a six-hour period.
        assertEquals(6 * 60 * 60 * 1000L, job.getIntervalMillis());

        Pill pill = new Pill();
        pill.setId(7);
        // Records an alarm for pill id 7 as due one hour ago. No check is pending yet, so the
        // missed alarm is only flagged when the job runs.
        AutoCheckManager.getInstance().onAlarmSet(ctx, pill, System.currentTimeMillis() - 60 * 60 * 1000L);
        assertFalse(AutoCheckManager.getInstance().hasPendingCheck(ctx));
        // The cache is cleared here so that the assertCache at the end shows the job also rebuilt
        // it.
        PeriodCacheManager.getInstance().getCachePreferences(ctx).edit().clear().commit();

        CheckJobService service = Robolectric.setupService(CheckJobService.class);
        // onStartJob returning true means the job goes on after the call returns. The loop polls
        // for jobFinished up to 200 times 10 ms, about 2 seconds.
        assertTrue(service.onStartJob(job(0, new PersistableBundle())));
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(AutoCheckManager.getInstance().hasPendingCheck(ctx));
        assertCache(8, 22, 17);
    }

    // The reminder job shows the cycle reminder of its id, with the days it carries.
    @Test
    public void reminderJobPostsTheCycleReminderOfItsId() throws Exception {
        // The stored alert text says 3 days, but the extras carry period_days 5 and the posted
        // text reads "Period in 5 days", so the day count shown comes from the job's extras.
        AppSettings.setPeriodAlert(ctx, "{\"day\":3,\"hour\":9,\"minute\":0,\"describe\":\"Period in 3 days\"}");
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("period_days", 5);
        ReminderJobService service = Robolectric.setupService(ReminderJobService.class);
        // Jobs 1 and 3 both start with the same extras. Afterwards only notification id 1 exists
        // and the count is 1, so job id 3 posts nothing with this setup.
        service.onStartJob(job(1, extras));
        service.onStartJob(job(3, extras));
        idle();
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Period in 5 days", shadowOf(notifications).getNotification(1).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf(notifications).size());
    }

    // The combined, period and ovulation widgets show their countdowns from the cache.
    @Test
    public void periodOvulationAndCombinedWidgetsShowTheirCountdowns() throws Exception {
        // Each call adds a widget instance of the given provider and layout and returns its id.
        // After all three, the widget JSON must record the type "P&O".
        int all = widget(PCWidgetProviderAll.class, R.layout.widget_all);
        int period = widget(PCWidgetProviderPeriod.class, R.layout.widget_period);
        int ovulation = widget(PCWidgetProviderOvulation.class, R.layout.widget_ovulation);
        assertTrue(AutoCheckManager.getInstance().getWidgetJson(ctx).contains("\"type\":\"P&O\""));
        runWidgetService();

        assertEquals("8", text(all, R.id.widget_all_period_countdown));
        assertEquals("22", text(all, R.id.widget_all_ovulation_countdown));
        assertEquals("8", text(period, R.id.widget_period_countdown));
        assertEquals("22", text(ovulation, R.id.widget_ovulation_countdown));

        // Hidden ovulation and pregnancy show "--".
        AppSettings.setOvulationShown(ctx, false);
        runWidgetService();
        assertEquals("8", text(all, R.id.widget_all_period_countdown));
        assertEquals("--", text(all, R.id.widget_all_ovulation_countdown));
        assertEquals("--", text(ovulation, R.id.widget_ovulation_countdown));
        // With pregnancy enabled, the period countdown shows "--" on both the combined and the
        // period widget, while ovulation stays hidden from the step before.
        AppSettings.setPregnancyEnabled(ctx, true);
        runWidgetService();
        assertEquals("--", text(all, R.id.widget_all_period_countdown));
        assertEquals("--", text(period, R.id.widget_period_countdown));
    }

    // --- helpers -------------------------------------------------------------------------------

    private void addPeriod(int daysFromToday) {
        // The arguments after the start date are menses 5 and cycle 28, the values every expected
        // count in these tests relies on. The insert must report success or the test fails at
        // once.
        PeriodCompat p = new PeriodCompat(AppSettings.DateUtils.addDays(AppSettings.DateUtils.getToday(), daysFromToday),
                5, 28, 0, false);
        assertTrue(AppSettings.DateUtils.insertPeriod(ctx, AppSettings.backupRepository, p));
    }

    /**
     * getInt throws a JSONException when a key is absent, so a cache missing any of the three
     * counts fails the test as well.
     */
    private void assertCache(int period, int ovulation, int fertile) throws Exception {
        JSONObject cache = new JSONObject(PeriodCacheManager.getInstance().getCachedJson(ctx));
        assertEquals(period, cache.getInt("next_period_days"));
        assertEquals(ovulation, cache.getInt("next_ovulation_days"));
        assertEquals(fertile, cache.getInt("next_fertile_days"));
    }

    /**
     * Scans every scheduled alarm and returns the first whose PendingIntent carries the
     * UPDATE_DATA action, or null when there is none.
     */
    private ScheduledAlarm dataUpdateAlarm() {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && UPDATE_DATA.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private int widget(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(provider, layout);
    }

    /** The job the providers enqueued, run as JobScheduler would run it. */
    private void runWidgetService() throws Exception {
        // getDeclaredMethod finds onHandleWork only if WidgetService itself declares it.
        // setAccessible lets the test call it despite its access modifier, with an empty Intent.
        Method work = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.setupService(WidgetService.class), new Intent());
    }

    private String text(int widgetId, int viewId) {
        // getViewFor gives the view built from the widget's latest update, so the text read here
        // reflects the last runWidgetService call.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widgetId).findViewById(viewId))
                .getText().toString();
    }

    /** JobParameters as the system hands them to a job: the first int is the job id. */
    private static JobParameters job(int id, PersistableBundle extras) throws Exception {
        // Picks the public constructor with the most parameters, so one with room for both an id
        // and a bundle is used whatever the platform level.
        Constructor<?> c = null;
        for (Constructor<?> each : JobParameters.class.getConstructors()) {
            if (c == null || each.getParameterCount() > c.getParameterCount()) {
                c = each;
            }
        }
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        // Arguments are filled by type: the first int gets the job id, later ints get 0, booleans
        // get false, any PersistableBundle gets the extras, and every other type stays null. For
        // example, (int, PersistableBundle, int) becomes (id, extras, 0).
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : id;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            }
        }
        return (JobParameters) c.newInstance(args);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward. Delayed
        // tasks need idleFor, as in the update-alarm test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
