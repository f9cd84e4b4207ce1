/*
 * Robolectric tests that drive the month calendar, its day menu, the legend and the timeline
 * through their views. setUp builds the state every test shares: a 28-day cycle, 4-day periods,
 * the default user selected as uid 0, the year and month of the previous month, and one period
 * that starts 70 days before day 10 of that month. The helpers day, addPeriod, starts and periodAt
 * read and write the repository directly. openPreviousMonth, menu, button and undo drive views,
 * and each ends with settle, so the assertions see the month after it has been redrawn. Tests
 * check both the stored periods and notes and the Cell tags behind the day views.
 */
package com.dralavia.periodcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.ListView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.CalendarCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The month calendar, its legends and the timeline as the home screen opens them: an installed
 * app with the default user and an older period, the calendar started with a plain intent, days
 * driven through their day menu. The days used lie in the previous month, reached with the left arrow.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private Context ctx;
    /**
     * Year and month of the previous month. The month is 0-based, as Calendar returns it.
     */
    private int year;
    private int month;
    /**
     * The activity under test, set by openPreviousMonth or directly by a test. settle reads its
     * private loading flag.
     */
    private CalendarActivity calendar;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Cycle and period lengths are set first, so the predictions drawn in every test start
        // from 28 and 4 days.
        AppSettings.setCycleLength(ctx, 28);
        AppSettings.setPeriodLength(ctx, 4);
        AppSettings.DateUtils.createDefaultUser(ctx, AppSettings.backupRepository);
        // uid 0 is the user that every query below filters on with "uid=0".
        AppSettings.getPreferences(ctx).edit().putInt("uid", 0).commit();
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls the year as well, so in January this gives December of the year
        // before.
        c.add(Calendar.MONTH, -1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        AppSettings.loadPeriods(ctx);
        // Seed period with menses length 0. Three 28-day cycles after its start, 84 days, land on
        // day 10 - 70 + 84 = day 24 of the shown month, which is the predicted start used in
        // deletingADayRemovesItsNoteAfterConfirmation.
        addPeriod(AppSettings.DateUtils.addDays(day(10), -70), 0);
    }

    /**
     * Day d of the previous month as the millisecond value that periodAt compares with the stored
     * starts using ==.
     */
    private long day(int d) {
        return AppSettings.DateUtils.toMillis(year, month, d);
    }

    private void addPeriod(long start, int mensesLength) {
        PeriodCompat p = new PeriodCompat();
        p.setMenses_start(start);
        p.setMenses_length(mensesLength);
        // Asserting the insert makes a rejected period fail the test here, at setup, rather than
        // at a later assertion.
        assertTrue(AppSettings.DateUtils.insertPeriod(ctx, AppSettings.backupRepository, p));
    }

    /**
     * Starts of every stored period of uid 0. Tests only use contains and size, so the order the
     * query returns does not matter.
     */
    private ArrayList<Long> starts() {
        ArrayList<Long> starts = new ArrayList<>();
        for (PeriodCompat p : AppSettings.backupRepository.queryPeriods(ctx, "uid=0", "", false)) {
            starts.add(p.getMenses_start());
        }
        return starts;
    }

    /**
     * Needs an exact match with day(d), so a period moved by even one day gives null, just as no
     * period does.
     */
    private PeriodCompat periodAt(int d) {
        for (PeriodCompat p : AppSettings.backupRepository.queryPeriods(ctx, "uid=0", "", false)) {
            if (p.getMenses_start() == day(d)) {
                return p;
            }
        }
        return null;
    }

    /** Opens the calendar as MainActivity.onGoCalendar does and steps back one month. */
    private void openPreviousMonth() throws Exception {
        // setup() runs create, start and resume. The activity first shows the current month, as it
        // does after a plain intent.
        calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent(ctx, CalendarActivity.class)).setup().get();
        settle();
        // The left arrow steps one month back, to the month setUp computed.
        calendar.findViewById(R.id.btn_left).performClick();
        settle();
    }

    /** Runs the main looper until the month build on its worker thread has been drawn. */
    private void settle() throws Exception {
        // Reflection is needed because the flag is private. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test that settles fails.
        Field loading = CalendarActivity.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        // At most 300 rounds of 10 ms, about 3 s. If the month is still loading after that, the
        // method returns without an error and the following assertions see the unfinished state.
        for (int i = 0; i < 300; i++) {
            // idle runs the queued main-thread tasks, including the one the worker posts back. The
            // sleep gives the worker thread time to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (!loading.getBoolean(calendar)) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private Cell cell(int d) {
        // Each day view uses its day number as its view id and carries its Cell as its tag. A day
        // the grid lacks gives a null view and a NullPointerException.
        return (Cell) calendar.findViewById(d).getTag();
    }

    /** Long-presses the day and picks the item of its day menu. */
    private void menu(int d, int item) throws Exception {
        // The long press opens the day menu dialog, and idle lets it show before the list is read.
        calendar.findViewById(d).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String text = ctx.getString(item);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by their displayed text, not by position, so a menu that changes
            // order still works. A missing item fails with the day named.
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                // The item is clicked by position with a null view, and the position is also
                // passed as the item id.
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the menu of day " + d);
    }

    /**
     * which is one of the DialogInterface.BUTTON_ constants. The isShowing check stops a dialog
     * that was closed by an earlier step from being clicked again.
     */
    private void button(int which) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(which).performClick();
        settle();
    }

    private void undo() throws Exception {
        // snackbar_action is the action view of the Snackbar shown after an edit. Clicking it
        // reverts that edit.
        calendar.findViewById(R.id.snackbar_action).performClick();
        settle();
    }

    @Test
    public void tappingADayShowsItsRecords() throws Exception {
        // Symptoms use the "id:level#" form: "24:3#1:2" holds two entries, flow at level 3 and
        // headache at level 2. The moods "1,4" also hold two, so both lists below expect two rows.
        NoteCompat note = new NoteCompat(-1, 0, day(20), false, "cramps today", "", 36.5, 0, "24:3#1:2", "1,4", "");
        assertTrue(AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository, note));
        openPreviousMonth();
        // The title must equal the first day of the previous month as formatted in the activity's
        // locale.
        assertEquals(AppSettings.DateUtils.formatMonth(ctx, day(1), calendar.getResources().getConfiguration().locale),
                ((TextView) calendar.findViewById(R.id.date_text)).getText().toString());

        // There is no settle after the click, because the details panel is read straight away.
        calendar.findViewById(20).performClick();
        assertEquals("cramps today", ((TextView) calendar.findViewById(R.id.note_text)).getText().toString());
        assertTrue(((TextView) calendar.findViewById(R.id.temp_text)).getText().toString().startsWith("36.5"));
        assertEquals(2, ((ViewGroup) calendar.findViewById(R.id.mood_list)).getChildCount());
        assertEquals(2, ((ViewGroup) calendar.findViewById(R.id.sypm_list)).getChildCount());
    }

    /** An empty day's fertile line and a removed period's pregnancy chance leave the details. */
    @Test
    public void dayDetailsShowOnlyTheLinesOfTheSelectedDay() throws Exception {
        // Drops the seed period by its start and adds one on day 3, so that a fertile window falls
        // inside the shown month.
        AppSettings.DateUtils.deletePeriodById(ctx, AppSettings.backupRepository, AppSettings.DateUtils.addDays(day(10), -70));
        addPeriod(day(3), 0);
        NoteCompat note = new NoteCompat(-1, 0, day(25), false, "cramps", "", 0, 0, "", "", "");
        assertTrue(AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository, note));
        openPreviousMonth();
        // Scans upward from day 2 for the first fertile cell. If none exists, cell() reaches a
        // missing day and throws.
        int fertile = 2;
        while (!cell(fertile).isFertile()) {
            fertile++;
        }
        calendar.findViewById(fertile).performClick();
        assertTrue(calendar.findViewById(R.id.ovulation_text).isShown());
        calendar.findViewById(25).performClick();
        assertFalse(calendar.findViewById(R.id.ovulation_text).isShown());
        // Day 25 has a note but is not fertile, so the ovulation line hides while the
        // pregnancy-chance row shows.
        assertTrue(calendar.findViewById(R.id.pregnancy_change_layout).isShown());

        // Day 4 lies inside the period that starts on day 3. Once that period is removed, day 25
        // no longer shows a pregnancy chance.
        menu(4, R.string.remove_period);
        calendar.findViewById(25).performClick();
        assertFalse(calendar.findViewById(R.id.pregnancy_change_layout).isShown());
    }

    @Test
    public void periodStartAndEndFromTheDayMenuAreSavedAndDrawn() throws Exception {
        openPreviousMonth();
        assertFalse(cell(10).isMensesDay());

        // With the 4-day default, a start on day 10 draws days 10 to 13 as menses.
        menu(10, R.string.main_period_start);
        assertTrue(starts().contains(day(10)));
        assertTrue(cell(10).isMensesStart() && !cell(10).isPrediction());
        assertTrue(cell(13).isMensesDay());

        menu(12, R.string.main_period_end);
        // An end on day 12 stores 12 - 10 = 2 as the length, and day 13 stops being drawn as
        // menses.
        assertEquals(2, periodAt(10).getMenses_length());
        assertTrue(cell(12).isMensesEnd());
        assertFalse(cell(13).isMensesDay());

        undo();
        // Undo stores -4 rather than the 2 just set, and day 13 is drawn as a menses day again.
        assertEquals(-4, periodAt(10).getMenses_length());
        assertTrue(cell(13).isMensesDay());
    }

    @Test
    public void startNearAnExistingStartAsksAndMovesItOnlyWhenConfirmed() throws Exception {
        // Together with the seed period this makes two stored starts. Day 13 then lies three days
        // after the day-10 start.
        addPeriod(day(10), 1);
        openPreviousMonth();

        menu(13, R.string.main_period_start);
        // While the question dialog is open nothing has changed yet: still two starts, and day 10
        // kept.
        assertTrue(starts().contains(day(10)));
        assertEquals(2, starts().size());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(periodAt(10));

        menu(13, R.string.main_period_start);
        // Confirming moves the start from day 10 to day 13, so the count of starts stays at 2.
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(periodAt(10));
        assertNotNull(periodAt(13));
        assertEquals(2, starts().size());
        assertTrue(cell(13).isMensesStart());
        assertFalse(cell(10).isMensesDay());
    }

    @Test
    public void removingAPeriodDeletesItAndUndoBringsItBack() throws Exception {
        addPeriod(day(10), 0);
        openPreviousMonth();

        // Day 11 lies inside the period that starts on day 10, so its menu offers removal.
        menu(11, R.string.remove_period);
        assertNull(periodAt(10));
        // A predicted menses day may still be drawn on day 11, but a recorded one may not.
        assertFalse(cell(11).isMensesDay() && !cell(11).isPrediction());

        undo();
        assertNotNull(periodAt(10));
        assertTrue(cell(11).isMensesDay());
    }

    @Test
    public void deletingADayRemovesItsNoteAfterConfirmation() throws Exception {
        NoteCompat note = new NoteCompat(-1, 0, day(20), false, "cramps", "", 0, 0, "", "", "");
        assertTrue(AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository, note));
        openPreviousMonth();

        menu(20, R.string.delete);
        // The delete item only asks first, so the note is still stored until the positive button
        // is clicked.
        assertNotNull(AppSettings.backupRepository.findNoteByDate(ctx, day(20), false));
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(AppSettings.backupRepository.findNoteByDate(ctx, day(20), false));

        // a note on a predicted start goes alone; the recorded period stays
        note = new NoteCompat(-1, 0, day(24), false, "cramps", "", 0, 0, "", "", "");
        assertTrue(AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository, note));
        // Reopening builds a new activity from the stored data, so the new note is drawn.
        openPreviousMonth();
        // Day 24 is the predicted start computed in setUp (10 - 70 + 3 × 28).
        assertTrue(cell(24).isMensesStart() && cell(24).isPrediction());
        menu(24, R.string.delete);
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(AppSettings.backupRepository.findNoteByDate(ctx, day(24), false));
        // Only the seed period remains, so deleting the note left every period in place.
        assertEquals(1, starts().size());
    }

    /** The branches of a new start: too close after a period, pregnancy lock, just after an end. */
    @Test
    public void startRulesMergeDialogPregnancyLockAndLateEnd() throws Exception {
        // A period from day 2 with a 4-day length. By the end-minus-start rule its end is day 6.
        addPeriod(day(2), 4);
        openPreviousMonth();

        // 10 days after a start: the two-periods dialog; cancel saves nothing, continue saves.
        menu(12, R.string.main_period_start);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(periodAt(12));
        menu(12, R.string.main_period_start);
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(periodAt(12));

        // One or two days after the end a start is taken as the period's new end.
        menu(12, R.string.remove_period);
        menu(8, R.string.main_period_start);
        // Day 8 is two days after the end on day 6, so no new period is made. Instead the length
        // becomes 8 - 2 = 6.
        assertNull(periodAt(8));
        assertEquals(6, periodAt(2).getMenses_length());

        // In pregnancy mode no start after the newest period is taken.
        AppSettings.setPregnancyEnabled(ctx, true);
        menu(20, R.string.main_period_start);
        assertNull(periodAt(20));
        // No period is saved on day 20, and a dialog is left showing instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void legendOpensFromTheDayMenu() throws Exception {
        openPreviousMonth();
        menu(5, R.string.legend_title);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // named activity class itself.
        Intent next = shadowOf(calendar).getNextStartedActivity();
        Activity legend = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // The legend activity came up through setup without finishing itself.
        assertFalse(legend.isFinishing());
    }

    @Test
    public void timelineFindsADayByAWordOfItsNote() throws Exception {
        AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository,
                new NoteCompat(-1, 0, day(5), false, "Headache after the run", "", 0, 0, "", "", ""));
        AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository,
                new NoteCompat(-1, 0, day(7), false, "don't forget water", "", 0, 0, "", "", ""));
        calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent(ctx, CalendarActivity.class)).setup().get();
        settle();
        // Opens the timeline through the options menu item with id 2.
        shadowOf(calendar).clickMenuItem(2);
        Intent next = shadowOf(calendar).getNextStartedActivity();
        assertEquals(TimeLineActivity.class.getName(), next.getComponent().getClassName());
        TimeLineActivity timeline = Robolectric.buildActivity(TimeLineActivity.class, next).setup().get();
        ListView list = (ListView) timeline.findViewById(R.id.timeline_list);
        // Lets the timeline's first list fill before the search starts.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = ((Toolbar) timeline.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // Expanding the action view makes the search box live, so setQuery filters the list.
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // The lower-case query finds "Headache", so matching ignores case. The apostrophe in
        // "don't" is also matched as typed.
        assertEquals(day(5), search(list, search, "headache").getDate());
        assertEquals(day(7), search(list, search, "don't").getDate());

        // a word after a letter that grows when lower-cased is found and marked in place
        AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository,
                new NoteCompat(-1, 0, day(9), false, "Visit \u0130zmir", "", 0, 0, "", "", ""));
        assertEquals(day(9), search(list, search, "zmir").getDate());
        View row = list.getAdapter().getView(0, null, list);
        // The row still shows the note's original letters, so marking the match kept the text
        // unchanged.
        assertEquals("Visit \u0130zmir", ((TextView) row.findViewById(R.id.timeline_note)).getText().toString());
    }

    private String monthTitle(long time) {
        return AppSettings.DateUtils.formatMonth(ctx, time, calendar.getResources().getConfiguration().locale);
    }

    private String title() {
        return ((TextView) calendar.findViewById(R.id.date_text)).getText().toString();
    }

    // Tapping the month title opens a date picker; the calendar moves there and selects the day.
    @Test
    public void titleDatePickerOpensThePickedMonthOnThePickedDay() throws Exception {
        AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository,
                new NoteCompat(-1, 0, day(20), false, "picked day", "", 0, 0, "", "", ""));
        calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent(ctx, CalendarActivity.class)).setup().get();
        settle();
        // Tapping the month title opens the date picker dialog.
        calendar.findViewById(R.id.date_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class)).updateDate(year, month, 20);
        button(DialogInterface.BUTTON_POSITIVE);

        assertEquals(monthTitle(day(1)), title());
        assertTrue(((CalendarCell) calendar.findViewById(20)).isCellSelected());
        assertEquals("picked day", ((TextView) calendar.findViewById(R.id.note_text)).getText().toString());
    }

    // A horizontal fling of 100 px or more steps a month; a shorter one does not.
    // Two quick taps on the arrow step two months, though the first month is still loading.
    @Test
    public void twoQuickTapsOnTheArrowShowTheMonthTheyReach() throws Exception {
        calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent(ctx, CalendarActivity.class)).setup().get();
        settle();
        // The two clicks have no settle between them, so the second arrives while the first month
        // is still loading.
        calendar.findViewById(R.id.btn_left).performClick();
        calendar.findViewById(R.id.btn_left).performClick();
        settle();
        // Waiting and settling again gives any late result from the first click the chance to be
        // drawn over the second.
        Thread.sleep(300);
        settle();

        // The day before day 1 of the previous month lies in the month two back. For example, day
        // 1 of March minus one day is the last day of February.
        long twoBack = AppSettings.DateUtils.addDays(day(1), -1);
        assertEquals(monthTitle(twoBack), title());
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(twoBack);
        // Cell 2 carries a note dated in the month two back, so the cells as well as the title
        // show that month.
        assertEquals(AppSettings.DateUtils.toMillis(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 2), cell(2).getNote().getDate());
    }

    @Test
    public void flingRightShowsThePreviousMonthAndLeftTheNext() throws Exception {
        calendar = Robolectric.buildActivity(CalendarActivity.class, new Intent(ctx, CalendarActivity.class)).setup().get();
        settle();
        String thisMonth = title();
        View grid = calendar.findViewById(R.id.calendar_layout);

        // A move 200 px to the right steps back one month.
        fling(grid, 100, 300);
        assertEquals(monthTitle(day(1)), title());
        // A move only 80 px to the left, under the 100 px threshold, leaves the month unchanged.
        fling(grid, 300, 220);
        assertEquals(monthTitle(day(1)), title());
        // A move 200 px to the left steps forward one month, back to the current month.
        fling(grid, 300, 100);
        assertEquals(thisMonth, title());
    }

    private void fling(View grid, float fromX, float toX) throws Exception {
        // Sends DOWN, then a MOVE halfway across, then UP 40 ms after the DOWN, all at y 200.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
        settle();
    }

    // The week-start setting (Sunday 0, Monday 1, Saturday 6) moves the first column.
    @Test
    public void weekStartSettingMovesTheFirstColumn() throws Exception {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(day(1));
        // Calendar numbers Sunday to Saturday as 1 to 7, so subtracting one gives 0 for Sunday,
        // matching the setting.
        int weekDay = first.get(Calendar.DAY_OF_WEEK) - 1;
        int[] starts = {0, 1, 6};
        int[] labels = {R.string.sunday, R.string.monday, R.string.saturday};
        for (int k = 0; k < starts.length; k++) {
            AppSettings.setFirstDayOfWeek(ctx, starts[k]);
            openPreviousMonth();
            assertEquals(ctx.getString(labels[k]), ((TextView) calendar.findViewById(R.id.first_of_week)).getText().toString());
            View grid = calendar.findViewById(R.id.calendar_layout);
            View dayOne = grid.findViewById(1);
            ViewGroup row = (ViewGroup) dayOne.getParent();
            // Day 1 is always in the grid's first row.
            assertEquals(0, ((ViewGroup) grid).indexOfChild(row));
            // Worked example: if day 1 is a Wednesday (3), a Monday start (1) puts it in column 2,
            // and a Saturday start (6) puts it in column (3 - 6 + 7) % 7 = 4.
            assertEquals((weekDay - starts[k] + 7) % 7, row.indexOfChild(dayOne));
            View dayEight = grid.findViewById(8);
            // Day 8 falls one week later, in the same column as day 1.
            assertEquals(row.indexOfChild(dayOne), ((ViewGroup) dayEight.getParent()).indexOfChild(dayEight));
        }
    }

    // The timeline lists 12 days and a "more" row; scrolling to the end appends the next page.
    @Test
    public void timelineLoadsTheNextPageWhenScrolledToTheEnd() throws Exception {
        // Fourteen notes on days 1 to 14. setUp's older period start adds one more timeline entry.
        for (int d = 1; d <= 14; d++) {
            AppSettings.DateUtils.saveNote(ctx, AppSettings.backupRepository,
                    new NoteCompat(-1, 0, day(d), false, "note " + d, "", 0, 0, "", "", ""));
        }
        TimeLineActivity timeline = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        ListView list = (ListView) timeline.findViewById(R.id.timeline_list);
        // The first page holds days 14 down to 3 plus the "more" row: 13 items, newest first.
        awaitCount(list, 13);
        assertEquals(day(14), ((NoteCompat) list.getAdapter().getItem(0)).getDate());
        assertEquals(View.VISIBLE, list.getAdapter().getView(12, null, list).findViewById(R.id.timeline_more).getVisibility());

        // Scrolls to the "more" row at position 12.
        list.setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        // A second stop before the page arrives fetches nothing more.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Days 2 and 1 and the older period start: 12 + 3 entries, and no more row.
        awaitCount(list, 15);
        // Waiting and counting again would show any second fetch as extra rows.
        Thread.sleep(300);
        awaitCount(list, 15);
        // Position 12 is day 2 and position 13 is day 1, so the period start is last at 14.
        assertEquals(day(1), ((NoteCompat) list.getAdapter().getItem(13)).getDate());
        assertEquals(View.GONE, list.getAdapter().getView(14, null, list).findViewById(R.id.timeline_more).getVisibility());
    }

    private void awaitCount(ListView list, int count) throws Exception {
        // Polls until an adapter exists and holds the expected count, for at most 300 rounds of 10
        // ms, then asserts.
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    private static View find(View v, Class<?> type) {
        // Depth-first search that returns the first match in child order, or null when nothing
        // matches.
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the words into the search box and returns the only day the timeline then lists. */
    private NoteCompat search(ListView list, SearchView search, String words) throws Exception {
        // The timeline swaps in a new adapter for a search, so the test waits until the adapter
        // object changes rather than for a count.
        Object before = list.getAdapter();
        // Passing false for submit relies on the text change alone to start filtering.
        search.setQuery(words, false);
        for (int i = 0; i < 300 && list.getAdapter() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, list.getAdapter().getCount());
        return (NoteCompat) list.getAdapter().getItem(0);
    }
}
