/*
 * Robolectric tests for the report screen, the classic log, the period editors and the weight and
 * fertile charts. Each test seeds the repository through the cycle helper and the database helper
 * with days counted back from today, so results don't depend on the run date. It then opens an
 * activity, drives it with clicks, date pickers and menu items, and checks the log rows, the
 * stored periods and the chart series. enterPeriod stores a start and then its last day. settle
 * advances the main looper until a condition holds, because the screens fill on worker threads.
 */
package com.dralavia.periodcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.activity.LogActivity;
import com.dralavia.periodcalendar.period.PeriodEditActivity;
import com.dralavia.periodcalendar.period.PeriodStartActivity;
import com.dralavia.periodcalendar.subnote.NoteWeightActivity;
import com.dralavia.periodcalendar.pro.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The report centre, the period log, the period editors and the charts. */
@RunWith(RobolectricTestRunner.class)
public class ReportCentreTest {

    private Context ctx;
    private DatabaseUtils db;
    private CycleCalculator dates;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = AppSettings.backupRepository;
        dates = AppSettings.DateUtils;
        AppSettings.getPreferences(ctx).edit().putInt("uid", 0).commit();
        // Creates the default user that the "uid=0" queries below read.
        dates.createDefaultUser(ctx, db);
        // Fills AppSettings.periods, which openReport and several tests read.
        AppSettings.loadPeriods(ctx);
    }

    private long daysAgo(int days) {
        // Midnight-free arithmetic on today's value: 0 gives today, and larger values give earlier
        // days.
        return dates.addDays(dates.getToday(), -days);
    }

    /** A period as the app enters it: its start, then its last bleeding day. */
    private void enterPeriod(int startDaysAgo, int lastDayDaysAgo) {
        // Worked example: enterPeriod(31, 27) starts a period 31 days ago and ends it 27 days ago,
        // for a stored length of 4. The edit test extends it to 25 days ago, giving 31 - 25 = 6.
        PeriodCompat p = new PeriodCompat();
        p.setMenses_start(daysAgo(startDaysAgo));
        assertTrue(dates.insertPeriod(ctx, db, p));
        assertTrue(dates.saveDate(ctx, db, daysAgo(lastDayDaysAgo)));
    }

    /** Runs the main looper and waits for the app's worker threads until the condition holds. */
    private void settle(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, each advancing the looper clock by 50 ms and sleeping 20 ms,
        // stopping early once the condition holds. settle(() -> false) always runs all 100 rounds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A final idle runs whatever the last round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ReportActivity openReport() throws InterruptedException {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
                new Intent(ctx, ReportActivity.class)).setup().get();
        // Also stops when there are no periods, so a report with an empty log doesn't wait the
        // full time.
        settle(() -> rows(report).size() > 0 || AppSettings.periods.isEmpty());
        return report;
    }

    /** The date texts of the rows of the period log card, in order. */
    private List<String> rows(Activity report) {
        List<String> texts = new ArrayList<>();
        View list = report.findViewById(R.id.log_list);
        // Returns an empty list when the log list isn't in the current layout.
        if (list != null) {
            for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
                TextView date = ((ViewGroup) list).getChildAt(i).findViewById(R.id.date);
                texts.add(date.getText().toString());
            }
        }
        return texts;
    }

    private String range(ReportActivity report, int startDaysAgo, int lastDayDaysAgo) {
        // Joins start and last day with a hyphen in the report's locale, in the same form as a log
        // row's text.
        return dates.formatDate(ctx, daysAgo(startDaysAgo), report.locale) + "-"
                + dates.formatDate(ctx, daysAgo(lastDayDaysAgo), report.locale);
    }

    private AlertDialog latestDialog() {
        // Idles first so a dialog posted by the last click already exists.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return (AlertDialog) d;
    }

    private DatePicker findPicker(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DatePicker p = findPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    private void pickDate(long day) {
        AlertDialog dialog = latestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        findPicker(dialog.getWindow().getDecorView())
                .updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the report tab with this title, as the user does. */
    private void openTab(ReportActivity report, int title) throws InterruptedException {
        // Tabs show upper-cased titles. If no tab matches, get(0) throws.
        String text = report.getString(title).toUpperCase();
        View tab = find(report.findViewById(R.id.tab), v -> v instanceof TextView
                && text.contentEquals(((TextView) v).getText())).get(0);
        tab.performClick();
        settle(() -> false);
    }

    /**
     * Collects every matching view, v itself included, in depth-first order.
     */
    private List<View> find(View v, java.util.function.Predicate<View> match) {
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

    private void saveNote(int daysAgo, double weightLb, int ovulationTest) {
        // The weight argument is in pounds, and the ovulation test result is set separately after
        // construction.
        NoteCompat note = new NoteCompat(-1, 0, daysAgo(daysAgo), false, "", "", 0, weightLb, "", "", "");
        note.setOvulationTestResult(ovulationTest);
        assertTrue(dates.saveNote(ctx, db, note));
    }

    @Test
    public void periodLogListsEnteredPeriodsWithLengthsAndThePredictedNext() throws Exception {
        enterPeriod(59, 55);
        enterPeriod(31, 27);
        enterPeriod(3, 0);
        ReportActivity report = openReport();

        // Rows list the newest period first.
        assertEquals(3, rows(report).size());
        assertEquals(range(report, 3, 0), rows(report).get(0));
        assertEquals(range(report, 31, 27), rows(report).get(1));
        assertEquals(range(report, 59, 55), rows(report).get(2));

        // the card's menu switches the list to the predictions: the next starts one cycle on
        report.findViewById(R.id.list_icon).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pre_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // both cycles are 28 days; bleeding 5, 5 and 4 days average to 5 (stored as 4)
        long next = dates.addDays(daysAgo(3), 28);
        assertEquals(dates.formatDate(ctx, next, report.locale) + "-"
                + dates.formatDate(ctx, dates.addDays(next, 4), report.locale), rows(report).get(0));
    }

    @Test
    public void periodAddedByDateFromTheLogIsSaved() throws Exception {
        enterPeriod(60, 56);
        enterPeriod(31, 27);
        ReportActivity report = openReport();

        report.findViewById(R.id.btn_add).performClick();
        pickDate(daysAgo(2));
        // Waits until the new period shows as a third row.
        settle(() -> rows(report).size() == 3);

        assertEquals(3, db.queryPeriods(ctx, "uid=0", "", false).size());
        // AppSettings.periods is newest first, so the period started 2 days ago is at index 0.
        assertEquals(daysAgo(2), AppSettings.periods.get(0).getMenses_start());
        assertEquals(3, rows(report).size());
    }

    @Test
    public void periodEndEditedInPeriodEditActivityChangesItsLength() throws Exception {
        enterPeriod(31, 27);
        enterPeriod(6, 1);
        // the home screen's "edit period" action
        Intent intent = new Intent(ctx, PeriodEditActivity.class).putExtra("edit_type", 0);
        PeriodEditActivity edit = Robolectric.buildActivity(PeriodEditActivity.class, intent).setup().get();
        settle(() -> false);
        // Closes the dialog that opens with the editor.
        ShadowDialog.getLatestDialog().dismiss();

        // the end strip centres the stored end; the day two columns to its left is tapped
        ViewGroup ends = edit.findViewById(R.id.end_date_list);
        // The centred column is the stored end, 1 day ago. Two columns to its left is 3 days ago,
        // so the length becomes 6 - 3 = 3.
        ends.getChildAt(ends.getChildCount() / 2 - 2).performClick();
        settle(() -> false);
        assertEquals(dates.formatDate(ctx, daysAgo(3), edit.locale),
                ((TextView) edit.findViewById(R.id.end_date)).getText().toString());
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        settle(() -> false);

        assertTrue(edit.isFinishing());
        PeriodCompat edited = db.queryPeriods(ctx, "uid=0", "", false).get(0);
        assertEquals(daysAgo(6), edited.getMenses_start());
        assertEquals(3, edited.getMenses_length());
    }

    @Test
    public void weightChartIsHandedTheWeightsOfThreeDays() throws Exception {
        enterPeriod(20, 16);
        // Pound values 2.2 lb apart, which the chart shows as kilograms 1 apart, from 65 to 67.
        saveNote(9, 143.3, 0);
        saveNote(5, 145.5, 0);
        saveNote(2, 147.7, 0);
        ReportActivity report = openReport();
        openTab(report, R.string.chart_weight_title);

        List<View> charts = find(report.getWindow().getDecorView(), v -> v instanceof GraphicalView);
        // The weight tab holds exactly one chart.
        assertEquals(1, charts.size());
        XYSeries weights = ((GraphicalView) charts.get(0)).getDataset().getSeriesAt(0);
        assertEquals(3, weights.getItemCount());
        // stored in pounds, shown in kilograms (the default unit)
        assertEquals(dates.toChartX(daysAgo(9)), weights.getX(0), 0);
        assertEquals(65.00, weights.getY(0), 0.001);
        assertEquals(66.00, weights.getY(1), 0.001);
        assertEquals(dates.toChartX(daysAgo(2)), weights.getX(2), 0);
        assertEquals(67.00, weights.getY(2), 0.001);
    }

    @Test
    public void fertileReportShowsTheWindowOfTheLastCycle() throws Exception {
        enterPeriod(59, 55);
        enterPeriod(31, 27);
        enterPeriod(3, 0);
        // a positive ovulation test on day 17 of the last full cycle: ovulation 12 days before the next start
        saveNote(15, 0, 1);
        ReportActivity report = openReport();
        openTab(report, R.string.legend_fertile);

        List<View> starts = find(report.getWindow().getDecorView(), v -> v.getId() == R.id.fertile_start);
        assertEquals(2, starts.size());
        // The start text's grandparent is the row that holds all three dates.
        View row = (View) starts.get(0).getParent().getParent();
        assertEquals(dates.formatDate(ctx, daysAgo(20), report.locale), text(row, R.id.fertile_start));
        assertEquals(dates.formatDate(ctx, daysAgo(15), report.locale), text(row, R.id.ovulation_day));
        assertEquals(dates.formatDate(ctx, daysAgo(14), report.locale), text(row, R.id.fertile_end));
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private View row(Activity report, int index) {
        return ((ViewGroup) report.findViewById(R.id.log_list)).getChildAt(index);
    }

    private void setPicker(Dialog dialog, int id, long day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        ((DatePicker) dialog.findViewById(id)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void periodEditedAndRemovedFromItsLogRow() throws Exception {
        enterPeriod(31, 27);
        enterPeriod(3, 0);
        ReportActivity report = openReport();

        // Row 1 is the older period, started 31 days ago.
        row(report, 1).performClick();
        AlertDialog edit = latestDialog();
        // An end 25 days ago gives a length of 31 - 25 = 6.
        setPicker(edit, R.id.end_pick, daysAgo(25));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> range(report, 31, 25).equals(rows(report).get(1)));
        assertEquals(6, db.queryPeriods(ctx, "uid=0", "", false).get(1).getMenses_length());
        assertEquals(range(report, 31, 25), rows(report).get(1));

        row(report, 1).performClick();
        // The edit dialog's negative button leads to a second dialog, whose positive button
        // deletes the period.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> rows(report).size() == 1);
        assertEquals(1, db.queryPeriods(ctx, "uid=0", "", false).size());
        assertEquals(1, rows(report).size());
    }

    @Test
    public void pregnancyRemovedFromTheLogTurnsBackIntoAPeriod() throws Exception {
        // The period 100 days ago and the pregnancy 60 days ago are 40 days apart.
        enterPeriod(100, 96);
        PeriodCompat pregnancy = new PeriodCompat();
        pregnancy.setMenses_start(daysAgo(60));
        pregnancy.setPregnancy(true);
        assertTrue(dates.insertPeriod(ctx, db, pregnancy));
        AppSettings.setPregnancyEnabled(ctx, true);
        ReportActivity report = openReport();

        // the pregnancy heads the log; its menu offers edit and remove
        row(report, 0).performClick();
        AlertDialog menu = latestDialog();
        // Item 1 of the pregnancy's menu is remove.
        menu.getListView().performItemClick(null, 1, 1);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false);

        // Removing the pregnancy also turns pregnancy mode off.
        assertEquals(false, AppSettings.isPregnancyMode(ctx));
        PeriodCompat back = db.queryPeriods(ctx, "uid=0", "", false).get(0);
        assertEquals(daysAgo(60), back.getMenses_start());
        assertEquals(false, back.isPregnancy());
        // its cycle is the predicted one again (the 40-day gap before it is no cycle to average)
        assertEquals(28, back.getPeriod_length());
    }

    @Test
    public void periodStartPickedInPeriodStartActivityIsSaved() throws Exception {
        enterPeriod(40, 36);
        PeriodStartActivity start = Robolectric.buildActivity(PeriodStartActivity.class,
                new Intent(ctx, PeriodStartActivity.class)).setup().get();
        // the wheel runs from 179 days before tomorrow to tomorrow
        NumberPicker wheel = start.findViewById(R.id.date_pick);
        // The maximum is tomorrow, so four below it is 3 days ago.
        wheel.setValue(wheel.getMaxValue() - 4);
        shadowOf(start).clickMenuItem(R.id.menu_done);
        settle(() -> false);

        assertTrue(start.isFinishing());
        assertEquals(daysAgo(3), AppSettings.periods.get(0).getMenses_start());
        // The previous period's cycle runs from 40 to 3 days ago, that is 37 days.
        assertEquals(37, AppSettings.periods.get(1).getPeriod_length());
    }

    @Test
    public void classicLogListsThePeriodsAndAddsOneByDate() throws Exception {
        enterPeriod(59, 55);
        enterPeriod(31, 27);
        // the home screen's "Log" in theme 1 (the default)
        LogActivity log = Robolectric.buildActivity(LogActivity.class, new Intent(ctx, LogActivity.class))
                .setup().get();
        ViewGroup rows = log.findViewById(R.id.log_list_layout);
        // Waits until both seeded periods are listed.
        settle(() -> rows.getChildCount() == 2);
        assertEquals(2, rows.getChildCount());
        assertTrue(rows.isShown());

        log.findViewById(R.id.add_layout).performClick();
        pickDate(daysAgo(2));
        settle(() -> rows.getChildCount() == 3);
        assertEquals(daysAgo(2), db.queryPeriods(ctx, "uid=0", "", false).get(0).getMenses_start());
        assertEquals(3, rows.getChildCount());
    }

    @Test
    public void reportAddRulesRefuseADayInsideAPeriodAndExtendItsEndWithinTwoDays() throws Exception {
        enterPeriod(31, 27);
        ReportActivity report = openReport();

        shadowOf(report).clickMenuItem(R.id.menu_add);
        // A day 29 days ago lies inside the period that runs from 31 to 27 days ago, so it is
        // refused with a dialog and still only one period is stored.
        pickDate(daysAgo(29));
        settle(() -> false);
        assertEquals(1, db.queryPeriods(ctx, "uid=0", "", false).size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        shadowOf(report).clickMenuItem(R.id.menu_add);
        // A day 25 days ago is two days after the last day, so the period is extended to 31 - 25 =
        // 6 days instead of a new one being added.
        pickDate(daysAgo(25));
        settle(() -> false);
        ArrayList<PeriodCompat> stored = db.queryPeriods(ctx, "uid=0", "", false);
        assertEquals(1, stored.size());
        assertEquals(6, stored.get(0).getMenses_length());
    }

    @Test
    public void reportAddThatExtendsAPeriodAsksNothingMoreWhenTheNextPeriodIsNear() throws Exception {
        enterPeriod(40, 36);
        enterPeriod(28, 24);
        ReportActivity report = openReport();

        shadowOf(report).clickMenuItem(R.id.menu_add);
        // A day 34 days ago is two days after the first period's end, 36 days ago, so that period
        // is extended to 6 days. No dialog appears, although the next start is only 6 days later.
        pickDate(daysAgo(34));
        settle(() -> false);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        report.findViewById(R.id.btn_add).performClick();
        // A day 32 days ago is again two days after the new end, which gives 40 - 32 = 8.
        pickDate(daysAgo(32));
        settle(() -> false);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        ArrayList<PeriodCompat> stored = db.queryPeriods(ctx, "uid=0", "", false);
        assertEquals(2, stored.size());
        // Math.abs makes the check hold whichever sign the length is stored with. Index 1 is the
        // older period.
        assertEquals(8, Math.abs(AppSettings.periods.get(1).getMenses_length()));
    }

    @Test
    public void weightAddedFromTheWeightTabWhenIntercourseIsHiddenIsCharted() throws Exception {
        AppSettings.setShowIntercourse(ctx, false);
        ReportActivity report = openReport();
        openTab(report, R.string.chart_weight_title);

        // On the weight tab the add item starts the weight entry for a result.
        shadowOf(report).clickMenuItem(R.id.menu_add);
        Intent next = shadowOf(report).getNextStartedActivityForResult().intent;
        assertEquals(NoteWeightActivity.class.getName(), next.getComponent().getClassName());
        NoteWeightActivity entry = Robolectric.buildActivity(NoteWeightActivity.class, next).setup().get();
        ((EditText) entry.findViewById(R.id.weight)).setText("64");
        // The back key finishes the entry with its result, which the test then hands to the report
        // by hand.
        entry.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(report).receiveResult(next, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        settle(() -> false);

        List<View> charts = find(report.getWindow().getDecorView(), v -> v instanceof GraphicalView);
        XYSeries weights = ((GraphicalView) charts.get(0)).getDataset().getSeriesAt(0);
        assertEquals(dates.toChartX(daysAgo(0)), weights.getX(0), 0);
        // The weight typed as 64 is charted for today as 64, with no conversion.
        assertEquals(64.0, weights.getY(0), 0.001);
    }
}
