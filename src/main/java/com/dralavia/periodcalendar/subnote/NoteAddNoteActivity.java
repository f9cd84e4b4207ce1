/*
 * Edits the free-text note of one calendar day. The day arrives as a serialized Cell in the "cell"
 * extra, and its note text fills an EditText while the soft keyboard is raised. Every exit (the
 * done item, the home arrow or the back key) goes through saveNoteAndFinish. That method writes
 * the text back into the note, saves it, and returns date, text and id to the caller with
 * RESULT_OK.
 */
package com.dralavia.periodcalendar.subnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dralavia.periodcalendar.BaseSettingActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

public class NoteAddNoteActivity extends BaseSettingActivity {

    private EditText noteEdit;
    private String originalNote;
    private Cell cell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens 320 pixels wide or narrower set the inherited isSmallScreen flag.
        if (getResources().getDisplayMetrics().widthPixels <= 320) {
            isSmallScreen = true;
        }
        // bindViews must come first, and loadNote must run before setupEditor, since setupEditor
        // fills noteEdit with originalNote.
        bindViews();
        loadNote();
        setupEditor();
    }

    public void bindViews() {
        noteEdit = (EditText) findViewById(R.id.note);
    }

    public void setupEditor() {
        setToolbarTitle(getString(R.string.add_note_title));
        noteEdit.setText(originalNote);
        noteEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(2, 2);
    }

    public void loadNote() {
        cell = (Cell) getIntent().getSerializableExtra("cell");
        // Concatenating with "" turns the stored value into a String for the editor.
        originalNote = "" + cell.getNote().getNote();
    }

    private void saveNoteAndFinish() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the editor's window token before the activity finishes.
        inputManager.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
        // Saving happens even when the text is unchanged; originalNote is only used to fill the
        // editor.
        cell.getNote().setNote(noteEdit.getText() + "");
        AppSettings.DateUtils.saveNote(this, AppSettings.backupRepository, cell.getNote());
        Intent intent = new Intent();
        intent.putExtra("date", cell.getNote().getDate());
        intent.putExtra("note", noteEdit.getText() + "");
        intent.putExtra("_id", cell.getNote().getId());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme id 1 gets its own done menu and every other theme uses the shared one.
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
                saveNoteAndFinish();
                return true;

            case android.R.id.home:
                saveNoteAndFinish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, so leaving by the key still saves the text before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveNoteAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_entry_note;
    }

    @Override
    public void setPageName() {
        pageName = "添加note页面";
    }
}
