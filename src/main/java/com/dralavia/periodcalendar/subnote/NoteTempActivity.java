/*
 * Edits one note's basal body temperature and returns it to the caller. loadTemp reads the Cell
 * extra and the unit setting and fills the field, converting to °F if needed. Done, the toolbar up
 * arrow and the back key all call saveAndFinish. It parses the text, converts it back to °C,
 * checks the range, saves the note, and returns date, temp and _id with RESULT_OK.
 */
package com.dralavia.periodcalendar.subnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;
import com.dralavia.periodcalendar.util.UnitConverter;
import com.dralavia.periodcalendar.util.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * Edits the basal body temperature of one note. The note keeps °C (0 = none); the field shows
 * °C, or °F when the temperature unit setting is not 0.
 */
public class NoteTempActivity extends BaseSettingActivity {

    private EditText tempEdit;
    private Cell cell;
    /**
     * This is set once in loadTemp. It decides both the conversion used for display and the
     * conversion applied when saving.
     */
    private boolean fahrenheit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        loadTemp();
        setToolbarTitle(getString(R.string.notelist_temp));
    }

    public void bindViews() {
        tempEdit = (EditText) findViewById(R.id.temp);
        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempEdit.setText("");
            }
        });
    }

    public void loadTemp() {
        // The caller must pass a Serializable Cell as extra "cell". Its note is edited and saved
        // in place.
        cell = (Cell) getIntent().getSerializableExtra("cell");
        fahrenheit = AppSettings.getTempUnitIndex(this) != 0;
        ((TextView) findViewById(R.id.temp_unit)).setText(fahrenheit ? R.string.F : R.string.C);
        double temp = cell.getNote().getTemperature();
        // A stored 0 means no temperature, so the field is left empty.
        if (temp != 0) {
            // A stored 36.5 °C is shown in Fahrenheit as 36.5 * 9 / 5 + 32 = 97.7.
            tempEdit.setText(UnitConverter.formatDecimal(2, fahrenheit ? temp * 9 / 5 + 32 : temp));
            tempEdit.setSelection(tempEdit.getText().length());
        }
    }

    /**
     * Every exit lands here. An empty field clears the temperature; a value out of the range a
     * body can have (30 to 45 °C) keeps the screen open with a toast.
     */
    private void saveAndFinish() {
        // The comma becomes a dot so that input such as "36,5" parses as 36.5.
        String text = tempEdit.getText().toString().trim().replace(',', '.');
        double temp = 0;
        if (!text.equals("")) {
            try {
                temp = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                // Unparsable text becomes -1, which fails the range check below and brings up the
                // toast.
                temp = -1;
            }
            // 98.6 °F becomes (98.6 - 32) * 5 / 9 = 37 °C. A -1 from a parse error is not
            // converted.
            if (fahrenheit && temp > 0) {
                temp = (temp - 32) * 5 / 9;
            }
            // The check runs in °C after conversion, so in Fahrenheit the accepted range is 86 to
            // 113.
            if (temp < 30 || temp > 45) {
                ToastUtils.showToast(new WeakReference<Context>(this), getString(R.string.temp_invalid), pageName);
                return;
            }
        }
        // The soft keyboard is hidden before the activity finishes.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(tempEdit.getWindowToken(), 0);
        cell.getNote().setTemperature(temp);
        // The note is saved here, before the result is set. The returned temp is in °C, and 0 when
        // the field was emptied.
        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, cell.getNote());
        Intent intent = new Intent();
        intent.putExtra("date", cell.getNote().getDate());
        intent.putExtra("temp", temp);
        intent.putExtra("_id", cell.getNote().getId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme 1 inflates a different menu resource.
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
            // The toolbar up arrow saves just like done, so no exit skips saveAndFinish.
            case android.R.id.home:
                saveAndFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back also goes through saveAndFinish, so invalid text keeps the screen open until it is
        // fixed or cleared.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_temp;
    }

    @Override
    public void setPageName() {
        pageName = "添加体温页面";
    }
}
