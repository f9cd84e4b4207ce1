/*
 * Robolectric tests that drive each note screen from the day editor and check what gets saved.
 * setUp() does the groundwork: it creates a default user and a period 12 days back, then opens
 * EntryActivity on today and keeps it in editor. openCard() clicks a card, takes the for-result
 * request the editor made, and builds that screen from it. back() presses Back on the screen,
 * hands its result to the editor through ShadowActivity.receiveResult, and reads today's note from
 * the repository. The editor and request fields are shared between these helpers, so back() must
 * follow openCard() for the same screen.
 */
package com.dralavia.periodcalendar.subnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.periodcalendar.EntryActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.core.DatabaseUtils;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.UnitConverter;
import com.dralavia.periodcalendar.view.BMIView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The note screens as the calendar's day editor (top-level EntryActivity) opens them: a card
 * starts the screen, the value is entered, Back returns the result to the editor, and the day's
 * note row holds the value.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class NoteScreensTest {

    private Context ctx;
    private DatabaseUtils db;
    private CycleCalculator dates;
    private long day;
    private Activity editor;
    /**
     * The request the last openCard() captured; back() passes its intent so the result is matched
     * to that request.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = AppSettings.backupRepository;
        dates = AppSettings.DateUtils;
        // commit() writes synchronously, so the uid is stored before the default user is created.
        AppSettings.getPreferences(ctx).edit().putInt("uid", 0).commit();
        dates.createDefaultUser(ctx, db);
        // A period 12 days ago, so today is outside the menses and the test/mucus card shows.
        db.insertPeriod(ctx, new PeriodCompat(dates.addDays(dates.getToday(), -12), 5, 28, 0, false));
        // Runs after the insert so the period just written is among those loaded.
        AppSettings.loadPeriods(ctx);
        // The same value goes into the editor's "date" extra and into the lookup in back(), so the
        // screens and the assertions refer to one day.
        day = dates.getToday();

        Intent intent = new Intent(ctx, EntryActivity.class);
        intent.putExtra("date", day);
        intent.putExtra("from", 2);
        // setup() takes the activity through create, start and resume, and idle() then runs work
        // it posted before any view is read.
        editor = Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // Runs every task queued on the main looper, so posted UI updates finish before assertions
        // read views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T openCard(int cardId, Class<T> screen) {
        return openCard(editor.findViewById(cardId), screen);
    }

    /** Taps the editor's card (or row) and starts the screen it asks for. */
    private <T extends Activity> T openCard(View card, Class<T> screen) {
        // The given id or row may be an inner view, so the loop climbs to the first ancestor that
        // handles clicks; some ancestor must have a listener.
        while (!card.hasOnClickListeners()) {
            card = (View) card.getParent();
        }
        card.performClick();
        // This is null when the click started nothing, which fails the next line; otherwise the
        // request is kept for back().
        request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        // Built from the captured intent, so the screen gets exactly the extras the editor sent.
        T activity = Robolectric.buildActivity(screen, request.intent).setup().get();
        idle();
        return activity;
    }

    /** Back on the screen, its result into the editor, and the day's note row as saved. */
    private NoteCompat back(Activity screen) {
        // Only a key down is sent; the screen must finish itself on it, which the next line
        // checks.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        // Robolectric finds the request code for request.intent and delivers the screen's result
        // code and data to the editor's onActivityResult.
        shadowOf(editor).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // Can be null when nothing was saved, which emptyNoteTextSavesNoNote allows for.
        return db.findNoteByDate(ctx, day, false);
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /** The view under root that shows the text. */
    private static View withText(View root, String text) {
        // contentEquals compares characters only, so styled text still matches; the search is
        // depth-first and returns the first match in child order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Views under root that have the given id, in layout order. */
    private static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        // The root itself counts, so results are in pre-order: a parent before its children.
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    @Test
    public void weightInKgWithBmiFromTheRememberedHeight() {
        // Set before the screen opens; with 61.5 kg the expected BMI is 61.5 / (1.65 × 1.65) =
        // 61.5 / 2.7225 ≈ 22.59.
        AppSettings.setLastHeight(ctx, 165f);
        NoteWeightActivity screen = openCard(R.id.card_weight_layout, NoteWeightActivity.class);
        ((EditText) screen.findViewById(R.id.weight)).setText("61.5");
        // The gauge is the first child of its layout, not a view with its own id.
        BMIView bmi = (BMIView) ((ViewGroup) screen.findViewById(R.id.bmi_view_layout)).getChildAt(0);
        assertEquals(61.5 / (1.65 * 1.65), bmi.getBMIValue(), 0.01);
        // A tap on the gauge opens the big one with the same value.
        bmi.performClick();
        // A plain start, not for result, so it is read with getNextStartedActivity.
        Intent big = shadowOf(screen).getNextStartedActivity();
        BMIBigViewActivity bigView = Robolectric.buildActivity(BMIBigViewActivity.class, big).setup().get();
        BMIView bigGauge = (BMIView) ((ViewGroup) bigView.findViewById(R.id.bmi_big_view_layout)).getChildAt(0);
        assertEquals(bmi.getBMIValue(), bigGauge.getBMIValue(), 0.001);

        NoteCompat note = back(screen);
        // The stored weight is converted back to kilograms before comparing, so the value entered
        // must come back as 61.5 within 0.001.
        assertEquals(61.5, UnitConverter.poundsToKilograms(note.getWeight(), 1), 0.001);
        assertEquals(165, note.getHeight(), 0.001);
        // Read from the editor after the result arrives, so this checks that the editor refreshed
        // its card.
        assertTrue(text(R.id.weight_tip).startsWith("61.5"));
    }

    @Test
    public void temperature() {
        NoteTempActivity screen = openCard(R.id.card_temp_layout, NoteTempActivity.class);
        ((EditText) screen.findViewById(R.id.temp)).setText("36.7");
        assertEquals(36.7, back(screen).getTemperature(), 0.001);
        assertTrue(text(R.id.temp_tip).startsWith("36.7"));
    }

    @Test
    public void twoSymptomsWithLevels() {
        NoteSymptomActivity screen = openCard(R.id.card_symp_layout, NoteSymptomActivity.class);
        View list = screen.findViewById(R.id.symp_recycler_view);
        // Level 3 on the first symptom row and, below, level 2 on the second; idle() after each
        // lets the list apply the click.
        all(list, R.id.symp_level_3).get(0).performClick();
        idle();
        all(list, R.id.symp_level_2).get(1).performClick();
        idle();

        String symptoms = back(screen).getSymptoms();
        // Each entry ends with "#", and split drops the trailing empty string, so two entries give
        // length 2.
        assertEquals(2, symptoms.split("#").length);
        // Either order is accepted, since the test does not fix which row is saved first.
        assertTrue(symptoms, symptoms.matches("\\d+:3#\\d+:2#|\\d+:2#\\d+:3#"));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.symp_2).getVisibility());
    }

    @Test
    public void mood() {
        NoteMoodActivity screen = openCard(R.id.card_mood_layout, NoteMoodActivity.class);
        all(screen.findViewById(R.id.mood_recycler_view), R.id.mood_item_1).get(0).performClick();
        idle();

        String moods = back(screen).getMoods();
        // Exactly one id followed by a comma.
        assertTrue(moods, moods.matches("\\d+,"));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mood_1).getVisibility());
    }

    @Test
    public void intercourseWithCondom() throws Exception {
        NoteIntercourseActivity screen = openCard(R.id.card_sex_layout, NoteIntercourseActivity.class);
        screen.findViewById(R.id.with_condom_layout).performClick();
        // The screen saves only once its worker thread has loaded the statistics.
        Thread.sleep(1500);
        // After the real-time wait, idle() runs whatever was queued on the main looper in the
        // meantime.
        idle();

        NoteCompat note = back(screen);
        assertTrue(note.isIntimate());
        assertTrue(note.getMoods().startsWith("#"));
    }

    @Test
    public void noteText() {
        NoteAddNoteActivity screen = openCard(R.id.card_note, NoteAddNoteActivity.class);
        ((EditText) screen.findViewById(R.id.note)).setText("headache after work");
        assertEquals("headache after work", back(screen).getNote());
        assertEquals("headache after work", text(R.id.card_note));
    }

    @Test
    public void noteTextThroughTheHomeEditor() {
        // Home's "Note" opens activity.EntryActivity on today, from 1; theme 1 shows its rows.
        ThemeManager.getInstance().setTheme(ctx, 1);
        // Fully qualified because two EntryActivity classes share the simple name; reassigning
        // editor makes openCard() and back() use this one.
        Intent intent = new Intent(ctx, com.dralavia.periodcalendar.activity.EntryActivity.class);
        intent.putExtra("date", day);
        intent.putExtra("from", 1);
        editor = Robolectric.buildActivity(com.dralavia.periodcalendar.activity.EntryActivity.class, intent).setup().get();
        idle();

        // The row is found by its label, and openCard() then climbs to the clickable ancestor.
        View row = withText(editor.getWindow().getDecorView(), ctx.getString(R.string.notelist_note));
        NoteAddNoteActivity screen = openCard(row, NoteAddNoteActivity.class);
        ((EditText) screen.findViewById(R.id.note)).setText("tired");
        assertEquals("tired", back(screen).getNote());
        // Searched in the editor's views after the result, so the new text must be shown there.
        assertNotNull(withText(editor.getWindow().getDecorView(), "tired"));
    }

    @Test
    public void emptyNoteTextSavesNoNote() {
        NoteAddNoteActivity screen = openCard(R.id.card_note, NoteAddNoteActivity.class);
        // Back without typing anything; the assertion passes both when no row exists and when a
        // row exists without content.
        NoteCompat note = back(screen);
        assertFalse(note != null && note.hasContent());
    }

    @Test
    public void positiveOvulationTest() {
        NoteTestActivity screen = openCard(R.id.card_test_layout, NoteTestActivity.class);
        screen.findViewById(R.id.ovulation_positive).performClick();

        assertEquals(1, back(screen).getOvulationTestResult());
        // The positive result is shown as the ovulation legend followed by " +".
        assertEquals(ctx.getString(R.string.legend_ovulation) + " +", text(R.id.test_tip_key));
    }

    @Test
    public void cervicalMucus() {
        NoteCmActivity screen = openCard(R.id.card_cm_layout, NoteCmActivity.class);
        View eggWhite = null;
        // Finds the mucus row whose name label is egg white; its parent is the whole row, and if
        // several match the last one wins.
        for (View row : all(screen.findViewById(R.id.cm_recycle_view), R.id.cm_row_name)) {
            if (ctx.getString(R.string.symp_egg_white).contentEquals(((TextView) row).getText())) {
                eggWhite = (View) row.getParent();
            }
        }
        assertNotNull(eggWhite);
        ((ViewGroup) eggWhite.findViewById(R.id.cm_row_options)).getChildAt(1).performClick();
        idle();

        NoteCompat note = back(screen);
        assertEquals(2, note.getCmLevel5());
        assertTrue(note.getSymptoms().contains("55:2#"));
        assertEquals(ctx.getString(R.string.symp_egg_white) + "++", text(R.id.cm_tip_key));
        // The symptom card shows the mucus kind among its icons.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.symp_1).getVisibility());
    }
}
