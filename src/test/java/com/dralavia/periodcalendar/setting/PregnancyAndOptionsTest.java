/*
 * Drives the pregnancy screens, the calendar and show/hide settings, and the mood lists through
 * Robolectric, then checks what they store and what other screens show. Each test starts from
 * setUp's one-user state: 28-day cycles, a 5-day period length, theme 1 and one period that began
 * ten days ago. Helpers open an activity, drain the main looper after each tap, and follow the
 * intent the previous screen started, so the screens run in the order a user would reach them.
 * Reads go through the backup repository or AppSettings rather than the views where a stored value
 * is the point.
 */
package com.dralavia.periodcalendar.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.periodcalendar.CalendarActivity;
import com.dralavia.periodcalendar.EntryActivity;
import com.dralavia.periodcalendar.ReportActivity;
import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.subnote.NoteMoodActivity;
import com.dralavia.periodcalendar.theme.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Pregnancy mode, calendar and show/hide options, hidden and renamed moods. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp-xhdpi")
public class PregnancyAndOptionsTest {

    private Application app;
    /**
     * The shared date helper from AppSettings; used for arithmetic, stored periods and notes
     * alike.
     */
    private CycleCalculator dates;
    private long today;
    /**
     * Start of the one period setUp inserts, ten days before today; later due dates and lengths
     * are counted from it.
     */
    private long lastStart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dates = AppSettings.DateUtils;
        today = dates.getToday();
        // the state the first run leaves: user 0, 5 bleeding days, 28-day cycles, one period
        AppSettings.getPreferences(app).edit().putInt("uid", 0).commit();
        // Runs after uid 0 is committed, so the default user and the period below both belong to
        // uid 0, the id the queries in newest() and older() filter on.
        dates.createDefaultUser(app, AppSettings.backupRepository);
        // Stored one less than the days shown: a stored 4 is the 5 bleeding days named above, as
        // periodLengthIsStoredOneLessThanShown in SettingsTest shows for 6 to 5.
        AppSettings.setPeriodLength(app, 4);
        AppSettings.setCycleLength(app, 28);
        ThemeManager.getInstance().setTheme(app, 1);
        // Loads the period cache before the insert below; setPregnant later edits
        // AppSettings.periods.get(0) from this cache.
        AppSettings.loadPeriods(app);
        lastStart = dates.addDays(today, -10);
        PeriodCompat p = new PeriodCompat();
        p.setMenses_start(lastStart);
        // The insert must succeed, or every test would run with no period to mark or move.
        assertTrue(dates.insertPeriod(app, AppSettings.backupRepository, p));
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // Runs every task posted to the main looper so clicks, dialog shows and list updates have
        // taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, and the idle then
        // flushes work it posted while starting.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private <T extends Activity> T openNext(Activity from, Class<T> cls) {
        // Only the intent the earlier screen actually started is used, so any extras it put in
        // reach the new screen unchanged.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return open(cls, next);
    }

    /** Taps the list row whose title resource is titleRes. */
    private static void tapRow(Activity activity, int titleRes) {
        // Rows are found by the SettingItem title resource rather than by position, so the order
        // of the settings list can change without breaking tests.
        ListView list = activity.findViewById(R.id.setting_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SettingItem && ((SettingItem) item).getTitleRes() == titleRes) {
                // A null view is enough here; the list hands the position and id on to its item
                // click listener.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails with the row's text so a missing or renamed row is named in the report.
        throw new AssertionError("no row " + activity.getString(titleRes));
    }

    /**
     * Depth-first search that tests the root itself first, so the results come out in layout
     * order, parents before their children.
     */
    private static List<View> find(View v, java.util.function.Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(v)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) v).getChildAt(i), match));
            }
        }
        return found;
    }

    private static boolean shows(Activity activity, String text) {
        // isShown() is false when the view or any ancestor is not visible, so rows that are laid
        // out but hidden do not count as shown.
        return !find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.contentEquals(((TextView) v).getText())).isEmpty();
    }

    private static void tapText(Activity activity, String text) {
        // Takes the first match even when it is hidden; get(0) throws IndexOutOfBoundsException
        // when nothing has the text.
        View v = find(activity.getWindow().getDecorView(),
                t -> t instanceof TextView && text.contentEquals(((TextView) t).getText())).get(0);
        // The matched label is often a plain TextView inside a clickable row, so the loop climbs
        // to the nearest clickable ancestor and clicks that.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The idle comes first so a dialog posted by the last click is already showing when
        // ShadowDialog reports the latest one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the first DatePicker in the dialog's views; each date dialog used here has one.
     */
    private static DatePicker picker(AlertDialog dialog) {
        return (DatePicker) find(dialog.getWindow().getDecorView(), v -> v instanceof DatePicker).get(0);
    }

    /** Sets the date picker of the dialog on top to the day and presses its positive button. */
    private static void pickDate(long day) {
        AlertDialog dialog = dialog();
        // Calendar in the default time zone splits the millis into year, month and day; its
        // 0-based month matches what updateDate expects.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        picker(dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private PeriodCompat newest() {
        // Index 0 is the later period: in pastPregnancyEndIsEditedInTheReportWithinItsBounds,
        // index 0 keeps lastStart and index 1 is the pregnancy from 300 days ago.
        return AppSettings.backupRepository.queryPeriods(app, "uid=0", "", false).get(0);
    }

    /** Pregnancy mode on the newest period, as "Due date" leaves it. */
    private void setPregnant() {
        // Edits the cached period loaded in setUp and saves it, then sets the two flags, so the
        // home screen opens straight into pregnancy mode.
        PeriodCompat p = AppSettings.periods.get(0);
        // 280 days is the same length pregnancyStartsOnANewPeriodPickedAfterTheLastOne expects
        // when the pregnancy starts on a newly picked start date.
        p.setPeriod_length(280);
        p.setPregnancy(true);
        dates.savePeriod(app, p);
        AppSettings.setPregnancyEnabled(app, true);
        AppSettings.setReminderEnabled(app, false);
    }

    private PeriodCompat older() {
        return AppSettings.backupRepository.queryPeriods(app, "uid=0", "", false).get(1);
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with 20 ms sleeps, about two seconds, letting background work
        // finish while the looper drains. It does not fail on a timeout; the caller's assertions
        // do.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private CalendarActivity openCalendar() throws Exception {
        CalendarActivity calendar = open(CalendarActivity.class, new Intent(app, CalendarActivity.class));
        // isLoading is private, so reflection reads it; the calendar is only used once it reports
        // that loading has ended.
        Field loading = CalendarActivity.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        settle(() -> {
            try {
                return !loading.getBoolean(calendar);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return calendar;
    }

    /** What today's calendar cell draws (legacy graphics record each bitmap by its resource name). */
    private String drawnToday(CalendarActivity calendar) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(today);
        // The month grid's day cells use the day of the month as their view id, so the 15th is
        // found by id 15.
        View cell = calendar.findViewById(c.get(Calendar.DAY_OF_MONTH));
        // The cell is drawn into a bitmap of its own laid-out size; the shadow canvas then lists
        // what was drawn, which the fertile test searches for icon_fertile.
        Canvas canvas = new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888));
        cell.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    // ---------------------------------------------------------------- pregnancy mode

    @Test
    public void pregnancyFromSettingsMarksTheNewestPeriodAndTheHomeCountsToTheDueDate() {
        // Opened straight from the settings, so no home screen is waiting underneath.
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        tapRow(settings, R.string.set_pregnancy_title);
        PregnancyOptionsActivity pregnancy = openNext(settings, PregnancyOptionsActivity.class);
        pregnancy.findViewById(R.id.select_delivery_date).performClick();
        // Worked case: lastStart is today minus 10, so a due date 200 days ahead gives a length of
        // 210 days between them plus 1, which is 211.
        long due = dates.addDays(today, 200);
        pickDate(due);

        assertTrue(pregnancy.isFinishing());
        // opened from the settings, which stay below it
        assertNull(shadowOf(pregnancy).getNextStartedActivity());
        PeriodCompat period = newest();
        assertEquals(lastStart, period.getMenses_start());
        assertTrue(period.isPregnancy());
        assertEquals(dates.daysBetween(lastStart, due) + 1, period.getPeriod_length());
        assertTrue(AppSettings.isPregnancyMode(app));

        // A fresh home screen reads the stored pregnancy, so its labels and countdown check what
        // was saved rather than what the closed screen held.
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(app.getString(R.string.set_pregnancy_title), text(home, R.id.start_end_tip));
        assertEquals(app.getString(R.string.main_days_to_baby), text(home, R.id.countdown_tip));
        // the count takes the due day in
        assertEquals(String.valueOf(dates.daysBetween(today, due) + 1), text(home, R.id.countdown));
    }

    @Test
    public void pregnancyOptionsOpenedFromTheHomeGoBackToTheHome() {
        setPregnant();
        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class));
        // The home screen finishes itself when it opens the options, so the options screen must
        // start a new home screen when it is done.
        tapText(home, app.getString(R.string.option));
        assertTrue(home.isFinishing());
        PregnancyOptionsActivity pregnancy = openNext(home, PregnancyOptionsActivity.class);

        pregnancy.findViewById(R.id.select_delivery_date).performClick();
        pickDate(dates.addDays(today, 100));
        assertTrue(pregnancy.isFinishing());
        home = openNext(pregnancy, MainActivity.class);
        // Due date today plus 100: daysBetween gives 100 and the due day counted in makes 101.
        assertEquals("101", text(home, R.id.countdown));
    }

    @Test
    public void pregnancyStartsOnANewPeriodPickedAfterTheLastOne() {
        PregnancyOptionsActivity pregnancy = open(PregnancyOptionsActivity.class,
                new Intent(app, PregnancyOptionsActivity.class).putExtra("from", 0));
        pregnancy.findViewById(R.id.select_start_date).performClick();
        // the last period ended more than two days ago: a new start may be added
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The second dialog is the date picker the neutral button opens.
        AlertDialog dates2 = dialog();
        long newStart = dates.addDays(today, -2);
        // the picker runs from two days after the last period's end up to today
        assertTrue(picker(dates2).getMinDate() <= newStart);
        assertTrue(picker(dates2).getMaxDate() >= newStart);
        pickDate(newStart);

        assertTrue(pregnancy.isFinishing());
        PeriodCompat period = newest();
        assertEquals(newStart, period.getMenses_start());
        assertTrue(period.isPregnancy());
        // The new pregnancy starts with the 280-day length, not one counted to a due date, since
        // no due date was picked.
        assertEquals(280, period.getPeriod_length());
        // The period from setUp stays an ordinary period; only the new start is marked.
        assertFalse(older().isPregnancy());
        assertEquals(1, AppSettings.getPregnancyDisplay(app));
    }

    @Test
    public void pastPregnancyEndIsEditedInTheReportWithinItsBounds() throws Exception {
        // a pregnancy 300 days ago, then the period 10 days ago
        PeriodCompat past = new PeriodCompat();
        past.setMenses_start(dates.addDays(today, -300));
        past.setPeriod_length(280);
        past.setPregnancy(true);
        assertTrue(dates.insertPeriod(app, AppSettings.backupRepository, past));
        // Index 1 is the past pregnancy; its length is kept to prove the refused pick below
        // changes nothing.
        int length = older().getPeriod_length();
        ReportActivity report = open(ReportActivity.class, new Intent(app, ReportActivity.class));
        ViewGroup log = report.findViewById(R.id.log_list);
        // The log fills after loading, so this waits for the period row, the pregnancy's label row
        // and the pregnancy row.
        settle(() -> log.getChildCount() == 3);
        // rows: the period, the pregnancy's label row, the pregnancy
        log.getChildAt(1).performClick();
        // today minus 305 is five days before the pregnancy began at today minus 300, so this end
        // date must be refused.
        pickDate(dates.addDays(today, -305));
        // an end before the pregnancy's start is refused
        assertTrue(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()
                .equals(app.getString(R.string.re_enter)));
        assertEquals(length, older().getPeriod_length());

        // Pressing re-enter brings the date picker back for a second try.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickDate(dates.addDays(today, -15));
        // Worked case: start today minus 300, end today minus 15; daysBetween gives 285 and the
        // end day counted in makes 286.
        assertEquals(286, older().getPeriod_length());
    }

    @Test
    public void pregnancyRemovedInTheReportBringsTheNextPeriodBackHome() throws Exception {
        setPregnant();
        ReportActivity report = open(ReportActivity.class, new Intent(app, ReportActivity.class));
        ViewGroup log = report.findViewById(R.id.log_list);
        // Waits only for the first row, the pregnancy set by setPregnant.
        settle(() -> log.getChildCount() > 0);
        log.getChildAt(0).performClick();
        // Choosing list item 1 of the row's menu and confirming clears the pregnancy, as the two
        // assertions below check.
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(AppSettings.isPregnancyMode(app));
        assertFalse(newest().isPregnancy());

        MainActivity home = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(home.findViewById(R.id.next_period_layout).isShown());
        // With pregnancy off, the next period is predicted again one 28-day cycle after lastStart,
        // in the home screen's locale format.
        assertEquals(dates.formatDate(app, dates.addDays(lastStart, 28), home.locale), text(home, R.id.next_period));
    }

    // ---------------------------------------------------------------- calendar and show/hide

    @Test
    public void hidingOvulationInTheCalendarSettingsRemovesTheFertileMarks() throws Exception {
        // today is in the fertile window of the period ten days ago
        CalendarActivity calendar = openCalendar();
        assertTrue(drawnToday(calendar).contains("icon_fertile"));
        assertTrue(text(calendar, R.id.ovulation_text).contains(app.getString(R.string.fertile_active)));

        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        tapRow(settings, R.string.main_calendar);
        // The settings stay open while the calendar options screen is used, and tapping the row
        // below flips the stored flag at once.
        CalendarSettingActivity options = openNext(settings, CalendarSettingActivity.class);
        tapRow(options, R.string.set_has_ovulation);
        assertFalse(AppSettings.isOvulationShown(app));

        // A newly opened calendar reads the flag, so both the drawn icon and the text under the
        // grid must drop the fertile marks.
        calendar = openCalendar();
        assertFalse(drawnToday(calendar).contains("icon_fertile"));
        assertFalse(text(calendar, R.id.ovulation_text).contains(app.getString(R.string.fertile_active)));
    }

    @Test
    public void showHideOptionsHideThePregnancyChanceAndTheCondomRowWithIntercourse() throws Exception {
        String chance = app.getString(R.string.pregnancy_chance);
        // Before any change the calendar text includes the pregnancy chance label.
        assertTrue(text(openCalendar(), R.id.ovulation_text).contains(chance));

        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        tapRow(settings, R.string.set_show_options);
        ShowHideOptionActivity options = openNext(settings, ShowHideOptionActivity.class);
        tapRow(options, R.string.pregnancy_chance);
        assertFalse(AppSettings.isPregnancyChanceShown(app));
        // The calendar is opened again while the options screen stays open; the stored flag alone
        // is enough to hide the chance.
        assertFalse(text(openCalendar(), R.id.ovulation_text).contains(chance));

        // the condom row stands only while intercourse is shown
        assertTrue(shows(options, app.getString(R.string.set_condom_option)));
        tapRow(options, R.string.notelist_intercourse);
        assertFalse(AppSettings.isShowIntercourse(app));
        assertFalse(shows(options, app.getString(R.string.set_condom_option)));
    }

    // ---------------------------------------------------------------- moods

    private ListView openMoodSettings() {
        // Goes settings, then symptom and mood, then the mood list; each screen is opened with the
        // intent the one before it started.
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        tapRow(settings, R.string.symptom_and_mood);
        SymptomAndMoodActivity both = openNext(settings, SymptomAndMoodActivity.class);
        tapRow(both, R.string.notelist_mood);
        return openNext(both, MoodSettingActivity.class).findViewById(R.id.symp_list);
    }

    /** The mood screen as the day editor's mood card opens it. */
    private NoteMoodActivity openMoodNote() {
        // Opens the day editor for today with "from" set to 2 and follows the mood card's click to
        // the mood screen.
        EntryActivity editor = open(EntryActivity.class,
                new Intent(app, EntryActivity.class).putExtra("date", today).putExtra("from", 2));
        View card = editor.findViewById(R.id.card_mood_layout);
        // The card id may sit on an inner view, so the loop climbs to the ancestor that holds the
        // click listener.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        // The editor starts the mood screen for a result, so the intent is read from the
        // for-result record, not from getNextStartedActivity.
        return open(NoteMoodActivity.class, shadowOf(editor).getNextStartedActivityForResult().intent);
    }

    @Test
    public void renamedMoodShowsUnderItsNewNameOnTheMoodScreenAndInTheCalendar() throws Exception {
        NoteCompat note = new NoteCompat(-1, 0, today, false, "", "", 0, 0, "", "", "");
        // Today's note holds mood 1, so the calendar has a mood text to show once that mood is
        // renamed.
        note.setMoods("#1,");
        assertTrue(dates.saveNote(app, AppSettings.backupRepository, note));
        String happy = app.getString(R.string.mood_happy);

        ListView moods = openMoodSettings();
        // Row 0 is mood 1 here: renaming it changes today's calendar text, which shows mood 1.
        moods.getChildAt(0).performClick();
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Joyful");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The list row is read right after the dialog closes, so the rename must show without
        // reopening the screen.
        assertEquals("Joyful", ((TextView) moods.getChildAt(0).findViewById(R.id.symp_text)).getText().toString());

        NoteMoodActivity moodNote = openMoodNote();
        assertTrue(shows(moodNote, "Joyful"));
        assertFalse(shows(moodNote, happy));
        // The calendar also shows the new name for the note saved under mood 1.
        assertEquals("Joyful", text(openCalendar(), R.id.mood_text));

        // reset gives the built-in name back
        moods.getChildAt(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After the reset, a new mood screen shows the built-in name again.
        assertTrue(shows(openMoodNote(), happy));
    }

    @Test
    public void recentlyUsedStripShowsTheMoodRenamesAndARenameThereKeepsTheHiddenMoods() {
        // a symptom first in the symptom screen's order has no mood of its id
        AppSettings.saveSymptomList(app, "24,");
        NoteMoodActivity moodNote = openMoodNote();
        // Choosing calm and pressing done records a use, so calm appears in the recently used
        // strip of the next mood screen.
        tapText(moodNote, app.getString(R.string.mood_calm));
        shadowOf(moodNote).clickMenuItem(R.id.menu_done);
        // Mood 5 is hidden and mood 2, calm, is renamed only after the use is saved, so the strip
        // must pick up both settings when it is built.
        AppSettings.setHiddenMoodIds(app, ",5,");
        AppSettings.setMoodRenameJson(app, "{\"mood_rename_list\":[{\"2\":\"Serene\"}]}");

        RecyclerView strip = openMoodNote().findViewById(R.id.mood_recent_list);
        // Only calm was used, so the strip has exactly one entry, shown under its rename.
        assertEquals(1, strip.getChildCount());
        assertEquals("Serene", ((TextView) strip.getChildAt(0).findViewById(R.id.mood_text)).getText().toString());
        strip.getChildAt(0).performLongClick();
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.name)).setText("Quiet");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The hidden list must be unchanged by a rename made from the strip.
        assertEquals(",5,", AppSettings.getHiddenMoodIds(app));
        // The mood map with a null second argument reads the stored renames; mood 2 is calm.
        assertEquals("Quiet", AppSettings.DateUtils.getMoodMap(app, null).get(2));

        // renamed back to its own name, the mood drops the stored rename
        strip.getChildAt(0).performLongClick();
        rename = dialog();
        ((EditText) rename.findViewById(R.id.name)).setText(app.getString(R.string.mood_calm));
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.mood_calm), AppSettings.DateUtils.getMoodMap(app, null).get(2));
    }

    @Test
    public void hiddenMoodLeavesTheMoodScreenAndAHiddenSymptomDoesNot() {
        String happy = app.getString(R.string.mood_happy);
        String calm = app.getString(R.string.mood_calm);
        // symptom 2 has the id of the mood "calm"
        AppSettings.setHiddenSympIds(app, ",2,");

        ListView moods = openMoodSettings();
        // Clears row 0's check box, which hides mood 1 and stores its id wrapped in commas.
        moods.getChildAt(0).findViewById(R.id.is_selected_layout).performClick();
        idle();
        assertEquals(",1,", AppSettings.getHiddenMoodIds(app));

        NoteMoodActivity moodNote = openMoodNote();
        assertFalse(shows(moodNote, happy));
        // Calm stays on the mood screen although symptom 2, sharing its id, is hidden.
        assertTrue(shows(moodNote, calm));
    }
}
