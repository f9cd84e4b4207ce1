/*
 * Walks the settings list and the screens its rows start, then checks what each stores and where
 * the stored value shows up again: the next predicted period, the entry screen's weight unit, the
 * symptom list, the home screen after a theme change, and the exported CSV file. setUp leaves one
 * user with 28-day cycles, a 5-day period length, theme 1 and a period that began ten days ago.
 * Taps drain the main looper, and tapRow returns the intent the row started so a test can open the
 * next screen with exactly that intent.
 */
package com.dralavia.periodcalendar.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.periodcalendar.SettingActivity;
import com.dralavia.periodcalendar.activity.EntryActivity;
import com.dralavia.periodcalendar.activity.MainActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.fragment.result.MainFragment;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.subnote.NoteSymptomActivity;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.FileUtil;
import com.dralavia.periodcalendar.util.LanguageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The settings list and the screens its rows open, as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    private Application app;
    private CycleCalculator dates;
    /**
     * Start of the one period setUp inserts, ten days before today; predicted and exported dates
     * are checked against it.
     */
    private long lastStart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dates = AppSettings.DateUtils;
        // the state NewUserActivity leaves: user 0, 5 bleeding days, 28-day cycles, one period
        AppSettings.getPreferences(app).edit().putInt("uid", 0).commit();
        dates.createDefaultUser(app, AppSettings.backupRepository);
        // Stored as 4 for the 5 bleeding days the export test expects, following the one-less rule
        // periodLengthIsStoredOneLessThanShown checks.
        AppSettings.setPeriodLength(app, 4);
        AppSettings.setCycleLength(app, 28);
        ThemeManager.getInstance().setTheme(app, 1);
        lastStart = dates.addDays(dates.getToday(), -10);
        PeriodCompat p = new PeriodCompat();
        p.setMenses_start(lastStart);
        assertTrue(dates.insertPeriod(app, AppSettings.backupRepository, p));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the settings row whose title resource is titleRes; returns the intent it started. */
    private static Intent tapRow(Activity activity, int titleRes) {
        ListView list = activity.findViewById(R.id.setting_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SettingItem && ((SettingItem) item).getTitleRes() == titleRes) {
                list.performItemClick(null, i, i);
                idle();
                // Null when the row started no activity, as for a dialog or for work that starts
                // the activity later.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + activity.getString(titleRes));
    }

    /** Theme 1's length picker: opens the list and taps the entry showing text. */
    private static void pick(Activity activity, String text) {
        // Opens theme 1's drop-down list of lengths; the shown entries live in the app's latest
        // popup window, not in the activity's views.
        activity.findViewById(R.id.data_layout_new).performClick();
        idle();
        View item = withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        ((View) item.getParent()).performClick();
        idle();
    }

    private static void tapText(Activity activity, String text) {
        View v = withText(activity.getWindow().getDecorView(), text);
        // withText returns null when nothing matches, and the loop would then throw a
        // NullPointerException.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static View withText(View v, String text) {
        // Depth-first, returning the first TextView whose text equals the given string exactly, or
        // null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void everyRowOpensItsScreen() {
        // Debug mode is set before the settings screen is opened and builds its list.
        AppSettings.setDebugMode(app, true);
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        // Each of these rows must start an activity; rows that show a dialog or hand an intent to
        // another app are checked after the loop.
        int[][] rows = {
                {R.string.set_period_length}, {R.string.set_default_cycle}, {R.string.ovulation_and_fertile},
                {R.string.set_pregnancy_title}, {R.string.set_reminders}, {R.string.theme}, {R.string.main_calendar},
                {R.string.symptom_and_mood}, {R.string.set_backup}, {R.string.password},
                {R.string.track_another_person}, {R.string.set_units}, {R.string.set_show_options},
                {R.string.help_video}, {R.string.help_us_localization}, {R.string.set_forum},
                {R.string.set_developer_options}, {R.string.color}};
        for (int[] row : rows) {
            Intent intent = tapRow(settings, row[0]);
            // The row's text is the failure message, so a row that started nothing is named.
            assertNotNull(settings.getString(row[0]), intent);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls;
            try {
                // The class name from the started intent is loaded and opened with that same
                // intent, so screens reading extras get what the row sent.
                cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Activity screen = open(cls, intent);
            // A screen that finishes itself in setup, for example on a missing extra, fails here
            // under its class name.
            assertFalse(cls.getSimpleName(), screen.isFinishing());
        }
        // language: a choice dialog of the languages
        tapRow(settings, R.string.set_language);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // feature request, rate and share hand an intent to the host
        assertEquals(Intent.ACTION_SEND, tapRow(settings, R.string.request_new_feature).getAction());
        assertEquals(Intent.ACTION_VIEW, tapRow(settings, R.string.rate_market).getAction());
        assertEquals(Intent.ACTION_SEND, tapRow(settings, R.string.share_with_friend).getAction());
    }

    @Test
    public void cycleLengthIsStoredAndMovesTheNextPeriod() {
        // Worked case: with a 28-day cycle the first predicted period after today starts at
        // lastStart plus 28, which is 18 days from today.
        assertEquals(dates.addDays(lastStart, 28), dates.findPeriodAfter(app, dates.getToday()).getMenses_start());
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        CyclePredictionActivity cycle = open(CyclePredictionActivity.class, tapRow(settings, R.string.set_default_cycle));
        // The entry is matched by the same day-count text the picker shows, so "32 days" in the
        // current locale.
        pick(cycle, LanguageUtils.formatDayCount(app, 32));
        shadowOf(cycle).clickMenuItem(R.id.menu_done);
        idle();

        assertTrue(cycle.isFinishing());
        assertEquals(32, AppSettings.getCycleLength(app, 28));
        // Picking 32 days moves the prediction to lastStart plus 32, 22 days from today.
        assertEquals(dates.addDays(lastStart, 32), dates.findPeriodAfter(app, dates.getToday()).getMenses_start());
    }

    @Test
    public void cycleLengthOutsideTheUsualRangeAsksFirst() {
        // the typed input of theme 2
        ThemeManager.getInstance().setTheme(app, 2);
        CyclePredictionActivity cycle = open(CyclePredictionActivity.class, new Intent(app, CyclePredictionActivity.class));
        EditText input = cycle.findViewById(R.id.data);
        // 20 and 37 lie just outside the range that is saved without asking, and 251 is far out;
        // each must leave the screen open with a dialog showing.
        for (String value : new String[] {"20", "37", "251"}) {
            input.setText(value);
            shadowOf(cycle).clickMenuItem(R.id.menu_done);
            idle();
            assertFalse(value, cycle.isFinishing());
            assertTrue(value, ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            // Reset so the next pass checks a dialog raised by that value, not the one dismissed
            // just now.
            ShadowDialog.reset();
        }
        // None of the three values was saved, so the stored length is still 28.
        assertEquals(28, AppSettings.getCycleLength(app, 28));
        input.setText("21");
        shadowOf(cycle).clickMenuItem(R.id.menu_done);
        // 21 is saved without a dialog, so the screen finishes at once with no idle.
        assertTrue(cycle.isFinishing());
        assertEquals(21, AppSettings.getCycleLength(app, 28));
    }

    @Test
    public void periodLengthIsStoredOneLessThanShown() {
        MensesPredictionActivity menses = open(MensesPredictionActivity.class, new Intent(app, MensesPredictionActivity.class));
        // The list shows 6 days, and the done button stores 5.
        pick(menses, LanguageUtils.formatDayCount(app, 6));
        shadowOf(menses).clickMenuItem(R.id.menu_done);
        idle();
        assertTrue(menses.isFinishing());
        assertEquals(5, dates.getPeriodLength(app));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp-xhdpi")
    public void poundsChosenInUnitsShowOnTheEntryScreen() {
        // Today needs a note with a weight so the entry screen has a weight text to show in a
        // unit.
        NoteCompat note = new NoteCompat(-1, 0, dates.getToday(), false, "", "", 0, 60, "", "", "");
        assertTrue(dates.saveNote(app, AppSettings.backupRepository, note));
        UnitActivity units = open(UnitActivity.class, new Intent(app, UnitActivity.class));
        ListView list = units.findViewById(R.id.setting_list);
        // Row 0 of the unit list opens a choice dialog, and item 0 of that dialog sets weight unit
        // 0.
        list.performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, AppSettings.getWeightUnit(app));

        Intent intent = new Intent(app, EntryActivity.class);
        intent.putExtra("date", dates.getToday());
        intent.putExtra("from", 1);
        EntryActivity entry = open(EntryActivity.class, intent);
        View weightRow = withText(entry.getWindow().getDecorView(), entry.getString(R.string.notelist_weight));
        TextView weight = ((View) weightRow.getParent()).findViewById(R.id.result_text);
        // The text itself is the failure message, so a wrong unit shows what was drawn.
        assertTrue(weight.getText().toString(), weight.getText().toString().endsWith(entry.getString(R.string.lb)));
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp-xhdpi")
    public void hiddenSymptomLeavesTheSymptomScreen() {
        Intent intent = new Intent(app, EntryActivity.class);
        intent.putExtra("date", dates.getToday());
        intent.putExtra("from", 1);
        EntryActivity entry = open(EntryActivity.class, intent);
        tapText(entry, entry.getString(R.string.notelist_symptom));
        // The same intent is opened twice, before and after the change, so the only difference is
        // the hidden symptom.
        Intent symptomIntent = shadowOf(entry).getNextStartedActivity();
        int before = ((RecyclerView) open(NoteSymptomActivity.class, symptomIntent)
                .findViewById(R.id.symp_recycler_view)).getAdapter().getItemCount();

        SypmSettingActivity symptoms = open(SypmSettingActivity.class, new Intent(app, SypmSettingActivity.class));
        ListView list = symptoms.findViewById(R.id.symp_list);
        // Clearing row 0's check box hides that symptom at once, with no done step.
        list.getChildAt(0).findViewById(R.id.is_selected_layout).performClick();
        idle();
        assertFalse(((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.is_selected)).isChecked());

        int after = ((RecyclerView) open(NoteSymptomActivity.class, symptomIntent)
                .findViewById(R.id.symp_recycler_view)).getAdapter().getItemCount();
        // The counts go into the message, for example "30 -> 29" when the check fails.
        assertTrue(before + " -> " + after, after < before);
    }

    @Test
    public void chosenThemeRestartsTheHomeInIt() {
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        Intent themeIntent = tapRow(settings, R.string.theme);
        ThemeActivity theme = open(ThemeActivity.class, themeIntent);
        Intent listIntent = tapRow(theme, R.string.theme);
        ThemeListActivity list = open(ThemeListActivity.class, listIntent);
        AdapterView<?> grid = list.findViewById(R.id.skin_grid);
        grid.performItemClick(null, 0, 0);
        Intent previewIntent = shadowOf(list).getNextStartedActivity();
        // Grid item 0 asks the preview for theme 2, a different theme from the theme 1 set in
        // setUp.
        assertEquals(2, previewIntent.getIntExtra("current_theme", -1));
        ThemePreviewActivity preview = open(ThemePreviewActivity.class, previewIntent);
        preview.findViewById(R.id.apply).performClick();
        assertTrue(preview.isFinishing());

        // Results are passed back by hand with receiveResult, one screen at a time: preview to
        // theme list, list to theme screen, theme screen to settings.
        shadowOf(list).receiveResult(previewIntent, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
        shadowOf(theme).receiveResult(listIntent, Activity.RESULT_OK, null);
        assertTrue(theme.isFinishing());
        shadowOf(settings).receiveResult(themeIntent, Activity.RESULT_OK, null);
        // On the OK result the settings screen starts a new home screen, which must come up with
        // its main fragment.
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = open(MainActivity.class, home);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_container) instanceof MainFragment);
    }

    @Test
    public void exportWritesAFileWithThePeriods() throws Exception {
        // The export writes to storage, so the write permission is granted before the row is
        // tapped.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        // the export runs on a worker thread; the send comes when it is done
        Intent send = tapRow(settings, R.string.export_document_to_Doctor);
        // Polls up to 100 times, 100 ms apart, about ten seconds, for the send the worker posts
        // once the file is written.
        for (int i = 0; i < 100 && send == null; i++) {
            Thread.sleep(100);
            idle();
            send = shadowOf(settings).getNextStartedActivity();
        }
        assertNotNull(send);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // One attached file, the CSV read below.
        assertEquals(1, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        String csv = new String(Files.readAllBytes(
                new File(FileUtil.getStoragePath(app), "PeriodCalendar_History.csv").toPath()), StandardCharsets.UTF_8);
        // 5 bleeding days, though the period's end is not confirmed yet
        assertTrue(csv, csv.contains("\"" + dates.formatDate(app, lastStart, settings.locale) + "\",5,"));

        // a file that cannot be written is not sent
        File file = new File(FileUtil.getStoragePath(app), "PeriodCalendar_History.csv");
        // A directory under the file's name makes the next write fail.
        assertTrue(file.delete() && file.mkdir());
        assertNull(tapRow(settings, R.string.export_document_to_Doctor));
        // Gives the worker time to fail; afterwards no send may have been started.
        Thread.sleep(500);
        idle();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
