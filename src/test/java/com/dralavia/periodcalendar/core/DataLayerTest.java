/*
 * Tests storage and cycle arithmetic through the two static helpers on AppSettings:
 * backupRepository, a DatabaseUtils, and DateUtils, a CycleCalculator. setUp picks user 0, creates
 * the default user and reloads the cached list AppSettings.periods. Each test then writes periods,
 * notes or users and reads them back, or asks for predictions. The prediction tests depend on
 * dates.insertPeriod keeping the cache current, because they read AppSettings.periods without
 * reloading it.
 */
package com.dralavia.periodcalendar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.model_compat.UserCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The data layer as the app joins it: AppSettings' DatabaseUtils and CycleCalculator. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context ctx;
    private DatabaseUtils db;
    private CycleCalculator dates;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = AppSettings.backupRepository;
        dates = AppSettings.DateUtils;
        // commit() writes synchronously, so user id 0 is stored before the default user is created
        // and the periods are loaded for it.
        AppSettings.getPreferences(ctx).edit().putInt("uid", 0).commit();
        dates.createDefaultUser(ctx, db);
        AppSettings.loadPeriods(ctx);
    }

    /**
     * Days are counted back from the start of today, so a negative count gives a future day. For
     * example, daysAgo(-5) is five days ahead.
     */
    private long daysAgo(int days) {
        return dates.addDays(dates.getToday(), -days);
    }

    @Test
    public void periodInsertedUpdatedByItsStartAndReadBack() {
        assertTrue(db.insertPeriod(ctx, new PeriodCompat(daysAgo(40), 4, 30, 0, false)));
        // The update below must find this stored row by its menses start. Changing the lengths
        // after the insert should edit this row, not add a third one.
        PeriodCompat period = new PeriodCompat(daysAgo(10), -4, 28, 0, false);
        assertTrue(db.insertPeriod(ctx, period));
        period.setMenses_length(5);
        period.setPeriod_length(29);
        assertTrue(db.updatePeriod(ctx, period));

        // The rows come back newest first: index 0 is the period from 10 days ago, and index 1 is
        // the one from 40 days ago, with its lengths 4 and 30 unchanged.
        ArrayList<PeriodCompat> rows = db.queryPeriods(ctx, "uid=0", "", false);
        assertEquals(2, rows.size());
        assertEquals(daysAgo(10), rows.get(0).getMenses_start());
        assertEquals(5, rows.get(0).getMenses_length());
        assertEquals(29, rows.get(0).getPeriod_length());
        assertEquals(4, rows.get(1).getMenses_length());
        assertEquals(30, rows.get(1).getPeriod_length());
    }

    @Test
    public void noteSavedAndLoadedWithItsJson() {
        NoteCompat note = new NoteCompat(-1, 0, daysAgo(3), true, "cramps", "", 36.7, 61.5, "", "", "");
        // These two values have no constructor argument of their own. They must survive the round
        // trip through storage, along with the plain text, temperature and weight fields.
        note.setOvulationTestResult(1);
        note.setCmLevel1(2);
        assertTrue(dates.saveNote(ctx, db, note));

        NoteCompat back = db.findNoteByDate(ctx, daysAgo(3), false);
        assertNotNull(back);
        assertEquals("cramps", back.getNote());
        assertEquals(36.7, back.getTemperature(), 0.001);
        assertEquals(61.5, back.getWeight(), 0.001);
        assertEquals(1, back.getOvulationTestResult());
        assertEquals(2, back.getCmLevel1());

        back.setNote("headache");
        // Saving the loaded note again must replace the note for that date. The lookup that
        // follows must return the new text, not the old one.
        assertTrue(dates.saveNote(ctx, db, back));
        assertEquals("headache", db.findNoteByDate(ctx, daysAgo(3), false).getNote());
    }

    @Test
    public void predictionsFromTheHistory() {
        AppSettings.setPeriodLength(ctx, 4);
        // Starts 85, 55 and 25 days ago leave gaps of 30 and 30 days, so the average cycle is 30.
        // The next start is then 30 days after day -25, which is 5 days ahead: daysAgo(-5).
        for (int ago : new int[] {85, 55, 25}) {
            PeriodCompat p = new PeriodCompat();
            p.setMenses_start(daysAgo(ago));
            assertTrue(dates.insertPeriod(ctx, db, p));
        }
        assertEquals(3, AppSettings.periods.size());
        // The cache is kept newest first, so index 0 is the period that began 25 days ago.
        assertEquals(daysAgo(25), AppSettings.periods.get(0).getMenses_start());
        // cycles of 30 days on average: the next period comes 30 days after the last one
        assertEquals(30, dates.calcPeriodLength(ctx, new PeriodCompat()));
        assertEquals(daysAgo(-5), dates.findPeriodAfter(ctx, dates.getToday()).getMenses_start());

        // ovulation day = cycle length - luteal length (+1, day numbers are 1-based);
        // the fertile window runs from five days before it to the day after it
        PeriodCompat last = AppSettings.periods.get(0);
        int luteal = AppSettings.getOvulationLength(ctx);
        ArrayList<Integer> fertile = dates.getFertileDays(ctx, last);
        // The fertile list holds the window start, the ovulation day and the window end. For
        // example, with a luteal length of 14 the expected values are 12, 17 and 18.
        assertEquals(30 - luteal + 1, (int) fertile.get(1));
        assertEquals(30 - luteal - 4, (int) fertile.get(0));
        assertEquals(30 - luteal + 2, (int) fertile.get(2));
    }

    @Test
    public void averageCycleLeavesOutIrregularCyclesWhenAsked() {
        // Starts 100, 60, 32 and 4 days ago leave gaps of 40, 28 and 28 days.
        for (int ago : new int[] {100, 60, 32, 4}) {
            PeriodCompat p = new PeriodCompat();
            p.setMenses_start(daysAgo(ago));
            dates.insertPeriod(ctx, db, p);
        }
        // gaps 40, 28, 28: the 40-day cycle is left out unless irregular cycles are counted
        assertEquals(28, dates.calcPeriodLength(ctx, new PeriodCompat()));
        AppSettings.setPeriodEnabled(ctx, 0);
        // With the setting at 0, the 40-day gap counts as well: (40 + 28 + 28) / 3 = 32.
        assertEquals(32, dates.calcPeriodLength(ctx, new PeriodCompat()));
    }

    @Test
    public void userReadBackWithItsPasswordAndEmail() {
        UserCompat user = new UserCompat(1, "Ann", "ann@example.org", "secret", "pet?", "rex", "", "");
        assertTrue(db.insertUser(ctx, user));
        // The user is read back by the id it was inserted with, which is 1.
        UserCompat back = db.getUser(ctx, 1);
        assertEquals("secret", back.getPassword());
        assertEquals("ann@example.org", back.getEmail());
    }
}
