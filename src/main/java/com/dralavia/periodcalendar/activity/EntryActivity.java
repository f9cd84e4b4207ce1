/*
 * Shows and edits the records for a single day. onCreate builds the toolbar, reads the launch
 * source and date from the intent, starts a background fetch whose response is stored through
 * AppSettings, and attaches one of several theme-specific CellFragmentBase fragments. The activity
 * owns the current date and its Cell and pushes them into the fragment, with bind for a full
 * reload or showCell for an in-place refresh; the fragment reports selections back through
 * onCellSelected. Dates change through the toolbar date picker or the results of launched editor
 * screens, and Back, Up and Done all leave through goBack, which picks the next screen from the
 * launch source.
 */
package com.dralavia.periodcalendar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.CalendarActivity;
import com.dralavia.periodcalendar.ReportActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;
import com.dralavia.periodcalendar.dialog.DatePickerDialog;
import com.dralavia.periodcalendar.entry.CellDetailFragment;
import com.dralavia.periodcalendar.entry.CellFragmentBase;
import com.dralavia.periodcalendar.entry.CellListener;
import com.dralavia.periodcalendar.entry.ClassicEntryFragment;
import com.dralavia.periodcalendar.entry.DateListFragment;
import com.dralavia.periodcalendar.entry.EmptyEntryFragment;
import com.dralavia.periodcalendar.entry.StubEntryFragment;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.NetworkUtils;
import com.dralavia.periodcalendar.util.SiteUrlUtil;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.theme.ThemeManager;

import java.util.Calendar;

public class EntryActivity extends ToolbarActivity implements CellListener {
    LinearLayout fragContainer;
    /**
     * Theme-specific day view; null until initFragment runs, and replaced by the instance the
     * fragment manager restores after recreation.
     */
    CellFragmentBase fragment = null;
    /**
     * Records for currentDate, read from AppSettings.backupRepository; onActivityResult compares
     * its note's date with a returned date to choose between patching this object and loading a
     * new one.
     */
    Cell currentCell;
    /**
     * Millis of the day shown; when the intent has no date it defaults to the start of today.
     */
    long currentDate;
    /**
     * Launch source from the "from" extra, default 1; only goBack reads it.
     */
    int fromSource;
    /**
     * Set in readIntent before loadData appends a path to it.
     */
    String baseUrl = "";
    /**
     * Cleared on the first onResume so that the initial bind happens only once.
     */
    boolean firstResume = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initToolbar must run before initFragment, because initFragment restyles actionBar;
        // readIntent fills the date and cell that onResume later binds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_entry);
        initToolbar();
        initFragContainer();
        readIntent();
        initFragment();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Theme 1 gets a dark back arrow and black title, and every other theme a light arrow and
        // white title.
        if (ThemeManager.getInstance().getTheme(this) == 1) {
            toolbar.setNavigationIcon(R.drawable.ic_dark_arrow_back);
            toolbar.setTitleTextColor(Color.BLACK);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_light_arrow_back);
            toolbar.setTitleTextColor(Color.WHITE);
        }
        toolbar.setTitle(R.string.main_add_note);
        actionBar.setTitle(R.string.main_add_note);
    }

    public void initFragContainer() {
        fragContainer = (LinearLayout) findViewById(R.id.frag_container);
    }

    public void initFragment() {
        // The theme number picks a fresh fragment, and themes 1 and 2 also flatten the action bar
        // and recolour its background.
        switch (ThemeManager.getInstance().getTheme(this)) {
            case 0:
                fragment = CellDetailFragment.newInstance();
                break;
            case 1:
                actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFAEBEC));
                getSupportActionBar().setElevation(0.0F);
                fragment = ClassicEntryFragment.newInstance();
                break;
            case 2:
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.theme_color)));
                getSupportActionBar().setElevation(0.0F);
                fragment = DateListFragment.newInstance();
                break;
            case 3:
                fragment = EmptyEntryFragment.newInstance();
                break;
            case 4:
                fragment = StubEntryFragment.newInstance();
                break;
            default:
                break;
        }
        // A CellFragmentBase already in the container, such as the one the fragment manager
        // re-creates after a configuration change, wins over the fresh instance; the fresh one is
        // dropped and nothing is added, so the container never holds two copies.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.frag_container);
        if (restored instanceof CellFragmentBase) {
            fragment = (CellFragmentBase) restored;
        }
        // The listener goes on whichever instance is kept, so selections from a restored fragment
        // also reach this activity.
        fragment.setListener(this);
        if (fragment != restored) {
            getSupportFragmentManager().beginTransaction().add(R.id.frag_container, fragment).commit();
        }
    }

    public void readIntent() {
        Intent intent = getIntent();
        // Missing extras fall back to source 1 and the start of today, and the cell is looked up
        // in the backup repository for that day.
        fromSource = intent.getIntExtra("from", 1);
        currentDate = intent.getLongExtra("date", DateUtils.startOfDay(System.currentTimeMillis()));
        currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);

        baseUrl = SiteUrlUtil.getBaseUrl(this);
        // readIntent runs from onCreate, so this fetch starts on every creation, including
        // recreation after a configuration change.
        loadData("/api.php?m=ap");
    }

    /**
     * Runs the HTTP request on a new plain thread so the UI thread is not blocked; the result is
     * passed to AppSettings.saveServerResponse from that background thread, and nothing here waits
     * for it.
     */
    private void loadData(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = NetworkUtils.getHttpContent(EntryActivity.this, baseUrl + path);
                AppSettings.saveServerResponse(EntryActivity.this, result);
            }
        }).start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Theme 2 shows the current date as a white title next to a drop-down arrow, and both
        // items open the date picker; the other themes show a done item whose item id is the
        // string resource id R.string.done. Each supportInvalidateOptionsMenu call after a date
        // change rebuilds this menu, so the date text follows currentDate.
        if (ThemeManager.getInstance().getTheme(this) == 2) {
            String text = String.valueOf(DateUtils.formatDate(this, currentDate, locale));
            MenuItem timeText = menu.add(0, R.id.menu_date_text, 0, text);
            timeText.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            SpannableString s = new SpannableString(text);
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
            timeText.setTitle(s);

            MenuItem timeIcon = menu.add(0, R.id.menu_date_icon, 1, text);
            timeIcon.setIcon(R.drawable.ic_light_arrow_drop_down);
            timeIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem done = menu.add(0, R.string.done, 0, R.string.done);
            done.setIcon(R.drawable.ic_dark_done);
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_date_text:
            case R.id.menu_date_icon:
                // Both date items log the same analytics event under this screen's page name
                // before opening the picker.
                AnalyticsTracker.getInstance().sendEventByRegion(this, pageName, "点击title切换日期", "",  null);
                Calendar cal = Calendar.getInstance();
                // The picker is seeded from the date stored in the cell's note, not from
                // currentDate.
                cal.setTimeInMillis(currentCell.getNote().getDate());
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.DatePickerListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // A picked day replaces both the date and the cell, rebuilds the menu
                        // title and fully rebinds the fragment.
                        currentDate = DateUtils.toMillis(year, month, day);
                        currentCell = DateUtils.getCell(EntryActivity.this, AppSettings.backupRepository, currentDate);
                        supportInvalidateOptionsMenu();
                        fragment.bind(currentCell, currentDate);
                    }
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                0L, 0L, AppConfig.getInstance().dialogTheme);
                dialog.setCancelable(true);
                dialog.setNeutralButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button resets to DateUtils.getToday() and reloads in the
                        // same way as a picked date.
                        currentDate = DateUtils.getToday();
                        currentCell = DateUtils.getCell(EntryActivity.this, AppSettings.backupRepository, currentDate);
                        supportInvalidateOptionsMenu();
                        fragment.bind(currentCell, currentDate);
                    }
                });
                dialog.setTexts("", getString(R.string.date_time_set), getString(R.string.today));
                dialog.show();
                return true;
            // Done and Up both end in goBack; Done goes there through returnToParent.
            case R.string.done:
                returnToParent();
                return true;
            case android.R.id.home:
                goBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The first bind waits for onResume rather than happening in onCreate, and firstResume
        // stops later resumes from rebinding, so later changes arrive only through the picker,
        // onActivityResult or onCellSelected.
        super.onResume();

        if (firstResume && fragment != null) {
            firstResume = false;
            fragment.bind(currentCell, currentDate);
        }


    }

    /**
     * Done leaves the screen exactly as Back and Up do.
     */
    private void returnToParent() {
        goBack();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK change nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
            case 2:
                // Codes 1 and 2 reload the cell for the same day and rebind it.
                currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                fragment.bind(currentCell, currentDate);
                break;
            case 3:
                // If the editor returns the note's own date, only the edited fields are copied
                // into the current note and shown with showCell; a different date reloads the
                // whole cell for that day and binds it instead. Codes 4 to 8 follow the same
                // pattern, and a missing _id becomes -1.
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    currentCell.getNote().setNote(data.getStringExtra("note"));
                    currentCell.getNote().setId(data.getLongExtra("_id", -1));
                    fragment.showCell(currentCell);
                }
                break;
            case 4:
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    // Both the pill string and its "pill_new" JSON form are copied.
                    currentCell.getNote().setPill(data.getStringExtra("pill"));
                    currentCell.getNote().setPillJson(data.getStringExtra("pill_new"));
                    currentCell.getNote().setId(data.getLongExtra("_id", -1));
                    fragment.showCell(currentCell);
                }
                break;
            case 5:
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    currentCell.getNote().setSymptoms(data.getStringExtra("symptom"));
                    currentCell.getNote().setCervicalFluid(data.getStringExtra("cervicalFluid"));
                    currentCell.getNote().setLastCMInput(data.getStringExtra("lastCMInput"));
                    currentCell.getNote().setId(data.getLongExtra("_id", -1));

                    fragment.showCell(currentCell);
                }
                break;
            case 6:
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    currentCell.getNote().setMoods(data.getStringExtra("mood"));
                    currentCell.getNote().setId(data.getLongExtra("_id", -1));

                    fragment.showCell(currentCell);
                }
                break;
            case 7:
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    // Missing weight or height extras become 0.
                    currentCell.getNote().setWeight(data.getDoubleExtra("weight", 0));
                    currentCell.getNote().setHeight(data.getDoubleExtra("height", 0));
                    currentCell.getNote().setId(data.getLongExtra("_id", -1));

                    fragment.showCell(currentCell);
                }
                // The snackbar is best effort: any exception while building or showing it is
                // printed and swallowed, and the note updated above stays as it is.
                try {
                    View parentLayout = findViewById(R.id.snackbarCoordinatorLayout);
                    Snackbar snackbar = Snackbar.make(parentLayout, getString(R.string.weight_saved), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.main_chart), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(EntryActivity.this, ReportActivity.class);
                                    // The chart action opens the report with data model 0 here and
                                    // 1 in the temperature case.
                                    intent.putExtra("data_model", 0);
                                    startActivity(intent);
                                }
                            });
                    snackbar.setActionTextColor(getResources().getColor(R.color.snack_bar_action_text_color));
                    TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    snackText.setSingleLine();
                    snackbar.getView().findViewById(R.id.snackbar_action);
                    View snackbarView = snackbar.getView();
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();
                    // Density is multiplied before the cut to an int, so 1.5 gives 15 px and 2.75
                    // gives 27 px.
                    int marginValue = (int) (getResources().getDisplayMetrics().density * 10);
                    // While the bottom bar is visible, its layout height is added to the bottom
                    // margin so the snackbar sits above it; for example, density 2 and a 100 px
                    // bar give margins of 20, 20, 20 and 120 px.
                    if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                        marginLayoutParams.setMargins(marginValue, marginValue, marginValue, bottomLayout.getLayoutParams().height + marginValue);
                    } else {
                        marginLayoutParams.setMargins(marginValue, marginValue, marginValue, marginValue);
                    }
                    snackbarView.setLayoutParams(marginLayoutParams);
                    snackbar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    currentCell.getNote().setTemperature(data.getDoubleExtra("temp", 0));
                    currentCell.getNote().setId(data.getLongExtra("_id", -1));

                    fragment.showCell(currentCell);
                }
                // Same snackbar as in code 7, with the temperature message and chart data model 1.
                try {
                    View parentLayout = findViewById(R.id.snackbarCoordinatorLayout);
                    Snackbar snackbar = Snackbar.make(parentLayout, getString(R.string.temp_saved), Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.main_chart), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(EntryActivity.this, ReportActivity.class);
                                    intent.putExtra("data_model", 1);
                                    startActivity(intent);
                                }
                            });
                    snackbar.setActionTextColor(getResources().getColor(R.color.snack_bar_action_text_color));
                    TextView snackText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    snackText.setSingleLine();
                    snackbar.getView().findViewById(R.id.snackbar_action);
                    View snackbarView = snackbar.getView();
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();
                    int marginValue = (int) (getResources().getDisplayMetrics().density * 10);
                    if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                        marginLayoutParams.setMargins(marginValue, marginValue, marginValue, bottomLayout.getLayoutParams().height + marginValue);
                    } else {
                        marginLayoutParams.setMargins(marginValue, marginValue, marginValue, marginValue);
                    }
                    snackbarView.setLayoutParams(marginLayoutParams);
                    snackbar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    // Absent test results become 0; unlike codes 3 to 8, this branch and code 10
                    // leave the note's id unchanged.
                    currentCell.getNote().setOvulationTestResult(data.getIntExtra("ovulation_test", 0));
                    currentCell.getNote().setFertilityTest(data.getIntExtra("fertilityTest", 0));
                    currentCell.getNote().setPregnancyTest(data.getIntExtra("pregnancyTest", 0));
                    currentCell.getNote().setLastTestInput(data.getStringExtra("lastTestInput"));
                    fragment.showCell(currentCell);
                }
                break;
            case 10:
                currentDate = data.getLongExtra("date", currentDate);
                if (currentCell.getNote().getDate() != currentDate) {
                    currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                    fragment.bind(currentCell, currentDate);
                } else {
                    currentCell.getNote().setCervicalFluid(data.getStringExtra("cervicalFluid"));
                    // Cervical position, texture and cervix values go into the note's cmLevel6,
                    // cmLevel7 and cmLevel8 fields.
                    currentCell.getNote().setCmLevel6(data.getIntExtra("cervicalPosition", 0));
                    currentCell.getNote().setCmLevel7(data.getIntExtra("cervicalTexture", 0));
                    currentCell.getNote().setCmLevel8(data.getIntExtra("cervix", 0));
                    currentCell.getNote().setLastCMInput(data.getStringExtra("lastCMInput"));
                    currentCell.getNote().setSymptoms(data.getStringExtra("symptom"));
                    fragment.showCell(currentCell);
                }
                break;
            case 11:
                currentDate = data.getLongExtra("date", currentDate);
                // Code 11 always reloads from the repository, even for the same day, and refreshes
                // with showCell instead of bind.
                currentCell = DateUtils.getCell(this, AppSettings.backupRepository, currentDate);
                fragment.showCell(currentCell);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and sent through goBack, so it opens the same next screen as Up
            // instead of only finishing.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        // Source 1 opens MainActivity. Source 4 only sets RESULT_OK, so the calling screen's
        // onActivityResult fires. Any other source opens CalendarActivity with the shown date, and
        // source 3 also passes "from" as 2. The activity finishes in every case.
        switch (fromSource) {
            case 1:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            case 4:
                setResult(RESULT_OK);
                break;
            default:
                intent = new Intent(this, CalendarActivity.class);
                switch (fromSource) {
                    case 1:
                        intent.putExtra("from", 1);
                        break;
                    case 3:
                        intent.putExtra("from", 2);
                        break;
                    default:
                        break;
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(currentDate);
                // last_id is the day of the month of currentDate; a date on the 17th passes 17.
                intent.putExtra("last_id", c.get(Calendar.DATE));
                intent.putExtra("current_time", currentDate);
                startActivity(intent);
                break;
        }
        finish();
    }

    @Override
    public void setPageName() {
        // This page name labels the analytics events this screen sends, such as the date picker
        // click.
        pageName = "Entry";
    }

    @Override
    public void onCellSelected(Cell cell, long date) {
        this.currentCell = cell;
        this.currentDate = date;
        this.supportInvalidateOptionsMenu();
    }
}
