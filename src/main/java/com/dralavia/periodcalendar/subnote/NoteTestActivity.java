/*
 * Lets the user set the ovulation, fertility and pregnancy test results of the note in the "cell"
 * extra, then saves them and sends them back to the caller. onCreate reads the Cell, gives each
 * result button a ResultListener and marks the results already chosen. Each tap changes the note's
 * result field and lastTestInput, then redraws every button from the note. Changes stay in the
 * Cell's note until saveAndFinish runs, which the Done item, the home arrow and the Back key all
 * call.
 */
package com.dralavia.periodcalendar.subnote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

/**
 * Ovulation, fertility and pregnancy test results of one note. The note keeps 1 for positive, -1
 * for negative and 0 for none (fertility: -1 "-", 1 "+", 2 "++"). The last choice goes to
 * lastTestInput as "type:choice" (type 1 ovulation, 2 fertility, 3 pregnancy; choice 1 "+" and 2
 * "-" for ovulation and pregnancy, 1 "-", 2 "+" and 3 "++" for fertility), which the entry card
 * shows. Tapping the chosen result again clears it.
 */
public class NoteTestActivity extends BaseSettingActivity {

    /**
     * Holds the note that every listener changes and that refreshViews reads, so onCreate sets it
     * before calling refreshViews.
     */
    private Cell cell;
    private TextView ovulationPositive, ovulationNegative;
    private TextView fertilityLow, fertilityHigh, fertilityPeak;
    private TextView pregnancyPositive, pregnancyNegative;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cell = (Cell) getIntent().getSerializableExtra("cell");
        // Runs before refreshViews because refreshViews uses the button fields that bindViews
        // fills in.
        bindViews();
        refreshViews();
        setToolbarTitle(getString(R.string.test_title));
    }

    public void bindViews() {
        ovulationPositive = (TextView) findViewById(R.id.ovulation_positive);
        ovulationNegative = (TextView) findViewById(R.id.ovulation_negative);
        fertilityLow = (TextView) findViewById(R.id.fertility_low);
        fertilityHigh = (TextView) findViewById(R.id.fertility_high);
        fertilityPeak = (TextView) findViewById(R.id.fertility_peak);
        pregnancyPositive = (TextView) findViewById(R.id.pregnancy_positive);
        pregnancyNegative = (TextView) findViewById(R.id.pregnancy_negative);

        // The arguments are the test type, the value stored in the note and the choice recorded in
        // lastTestInput. For example, fertilityLow stores -1 and records "2:1".
        ovulationPositive.setOnClickListener(new ResultListener(1, 1, 1));
        ovulationNegative.setOnClickListener(new ResultListener(1, -1, 2));
        fertilityLow.setOnClickListener(new ResultListener(2, -1, 1));
        fertilityHigh.setOnClickListener(new ResultListener(2, 1, 2));
        fertilityPeak.setOnClickListener(new ResultListener(2, 2, 3));
        pregnancyPositive.setOnClickListener(new ResultListener(3, 1, 1));
        pregnancyNegative.setOnClickListener(new ResultListener(3, -1, 2));
    }

    private class ResultListener implements View.OnClickListener {
        private final int type;
        private final int result;
        private final int choice;

        ResultListener(int type, int result, int choice) {
            this.type = type;
            this.result = result;
            this.choice = choice;
        }

        @Override
        public void onClick(View v) {
            NoteCompat note = cell.getNote();
            // Tapping the result that is already chosen stores 0, which clears it; any other tap
            // replaces the old result. Example: if ovulation holds 1, tapping positive gives 0 and
            // tapping negative gives -1.
            int value = getResult(type) == result ? 0 : result;
            switch (type) {
                case 1:
                    note.setOvulationTestResult(value);
                    break;
                case 2:
                    note.setFertilityTest(value);
                    break;
                // Type 3 and any other type go to the pregnancy test, the same mapping getResult
                // uses.
                default:
                    note.setPregnancyTest(value);
                    break;
            }
            if (value != 0) {
                note.setLastTestInput(type + ":" + choice);
            } else if (note.getLastTestInput().startsWith(type + ":")) {
                note.setLastTestInput("0:0");
            }
            // All buttons are redrawn, because choosing one result must also unmark the other
            // results of the same test.
            refreshViews();
        }
    }

    private int getResult(int type) {
        NoteCompat note = cell.getNote();
        switch (type) {
            case 1:
                return note.getOvulationTestResult();
            case 2:
                return note.getFertilityTest();
            default:
                return note.getPregnancyTest();
        }
    }

    /**
     * A button is marked only when the note holds its exact value, so a stored 0 leaves every
     * button of that test unmarked.
     */
    private void refreshViews() {
        NoteCompat note = cell.getNote();
        mark(ovulationPositive, note.getOvulationTestResult() == 1);
        mark(ovulationNegative, note.getOvulationTestResult() == -1);
        mark(fertilityLow, note.getFertilityTest() == -1);
        mark(fertilityHigh, note.getFertilityTest() == 1);
        mark(fertilityPeak, note.getFertilityTest() == 2);
        mark(pregnancyPositive, note.getPregnancyTest() == 1);
        mark(pregnancyNegative, note.getPregnancyTest() == -1);
    }

    private void mark(TextView view, boolean chosen) {
        view.setBackgroundResource(chosen ? R.drawable.bg_unit_on : R.drawable.bg_unit);
    }

    private void saveAndFinish() {
        NoteCompat note = cell.getNote();
        // The note is saved before the result is set, so the data is stored even if the caller
        // ignores the returned extras.
        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, note);
        Intent intent = new Intent();
        intent.putExtra("date", note.getDate());
        intent.putExtra("ovulation_test", note.getOvulationTestResult());
        intent.putExtra("fertilityTest", note.getFertilityTest());
        intent.putExtra("pregnancyTest", note.getPregnancyTest());
        // The caller reads the date, all three results and lastTestInput under exactly these keys.
        intent.putExtra("lastTestInput", note.getLastTestInput());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme 1 uses the classic menu; onOptionsItemSelected handles R.id.menu_done from either
        // menu.
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            getMenuInflater().inflate(R.menu.classic_new_done, menu);
        } else {
            getMenuInflater().inflate(R.menu.done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
            // The toolbar's home arrow also saves, so leaving by that route keeps the changes.
            case android.R.id.home:
                saveAndFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed after saving, so super never closes the screen without saving.
            saveAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_test;
    }

    @Override
    public void setPageName() {
        pageName = "添加test页面";
    }
}
