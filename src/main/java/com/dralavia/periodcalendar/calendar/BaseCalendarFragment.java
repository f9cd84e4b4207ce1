/*
 * Turns taps on a month calendar page into a context menu and then into edits of the shared period
 * list AppSettings.periods, which the code treats as ordered newest first. onCellClick places the
 * tapped cell against the oldest and newest recorded starts and picks a menu kind. showMenu builds
 * the matching items and routes each one to saveNewPeriod, handleDateSelect, onCellAction or
 * removePeriod, or to the listener through clearPills and notifyDataReset. Each successful write
 * ends in notifyDateChanged so the host can redraw. setup must run before taps are handled,
 * because it supplies selectedTime, the cells and the icon style maps, and then asks the subclass
 * to render.
 */
package com.dralavia.periodcalendar.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.WindowManager;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.SessionState;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.crash.TrackLog;
import com.dralavia.periodcalendar.dialog.ConfirmDialog;
import com.dralavia.periodcalendar.dialog.ThemedAlertDialog;
import com.dralavia.periodcalendar.dialog.OverlapDialog;
import com.dralavia.periodcalendar.dialog.PeriodExistDialog;
import com.dralavia.periodcalendar.dialog.PregnancyDialog;
import com.dralavia.periodcalendar.dialog.TwoPeriodDialog;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.AppConfig;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.util.PeriodHelper;
import com.dralavia.periodcalendar.util.ToastUtils;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pill.Pill;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.view.MoodIconProvider;
import com.dralavia.periodcalendar.view.SymptomIconProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Subclasses implement onDateSelected and do the drawing. This class keeps the selection state,
 * the menu logic and all period and note writes, and reports back only through ChartListener.
 */
public abstract class BaseCalendarFragment extends Fragment {
    /**
     * May be null. Every notify helper checks it first, so anything reported before setListener is
     * called is dropped, not queued.
     */
    protected ChartListener listener;
    protected ArrayList<Cell> cells;
    protected HashMap<Integer, Integer> cellTypes;
    /**
     * Read only by updateSelectedDay, which copies it into monthIndex.
     */
    protected long lastTime;
    protected long selectedTime;
    /**
     * Filled once, on the first setup call, from MoodIconProvider; rightStyles is filled the same
     * way from SymptomIconProvider. Later setup calls keep the maps already loaded.
     */
    protected LinkedHashMap<Integer, HashMap<String, Integer>> leftStyles;
    protected LinkedHashMap<Integer, HashMap<String, Integer>> rightStyles;
    /**
     * With an active pill, onCellClick chooses the Edit, EditOnly and EditEnd kinds instead of
     * Add, Blank and PeriodEnd. The first item of the Remove and Other menus also reads edit
     * instead of add note.
     */
    protected boolean hasActivePill;
    /**
     * Stored in selectedDay by updateSelectedDay when the cell lies outside the current month. It
     * differs from the -1 that setup treats as not yet chosen.
     */
    protected final int noValue = Integer.MIN_VALUE;
    /**
     * -1 means not yet chosen. setup replaces the value only while it is still -1, or when its
     * caller passes shouldOverride.
     */
    protected int selectedDay = -1;
    /**
     * Passed to listener.onOffsetChanged by clearPills.
     */
    protected long monthIndex;
    protected Cell selectedCell = null;
    /**
     * Stops a second menu from stacking on the first. showMenu sets it when a menu is displayed,
     * and every item handler and the cancel listener clear it.
     */
    protected boolean menuShowing = false;
    protected long lastPopupTime = 0;
    protected ArrayList<Pill> pills;
    /**
     * Menu kinds produced by onCellClick and read by showMenu. They must stay compile-time
     * constants, because showMenu uses them as switch case labels.
     */
    private final int typeAdd = 1;
    private final int typeEdit = 2;
    private final int typePeriodEnd = 3;
    private final int typeEditEnd = 4;
    private final int typeBlank = 5;
    private final int typeEditOnly = 6;
    private final int typeRemove = 7;
    private final int typeOther = 8;

    /**
     * Called as the last step of setup with the new selected time, once cells, types and styles
     * are in place.
     */
    public abstract void onDateSelected(long time);

    public void setListener(ChartListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the page data, resolves the selected day, loads the style maps on first use and then
     * triggers the subclass render through onDateSelected.
     */
    public void setup(
            Context context,
            long selectedTime,
            ArrayList<Cell> cells,
            HashMap<Integer, Integer> cellTypes,
            int selectedDay,
            boolean shouldOverride) {
        this.selectedTime = selectedTime;
        this.cells = cells;
        this.cellTypes = cellTypes;
        // For example, a first call with selectedDay 12 stores 12. A later call with 20 and
        // shouldOverride false keeps 12, while the same call with shouldOverride true stores 20.
        if ((this.selectedDay == -1) || shouldOverride) {
            this.selectedDay = selectedDay;
        }
        if (leftStyles == null) {
            leftStyles = new MoodIconProvider(context).getStyles();
        }
        if (rightStyles == null) {
            rightStyles = new SymptomIconProvider(context).getStyles();
        }
        // Runs last so the subclass sees the fields already updated by this call.
        onDateSelected(this.selectedTime);
    }

    /**
     * Forwards the date to the listener. Every successful period or note change below calls this
     * with selectedTime so the host refreshes the page.
     */
    public void notifyDateChanged(long date) {
        if (listener != null) {
            listener.onDateSelected(date);
        }
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public void setSelectedDay(int selectedDay) {
        this.selectedDay = selectedDay;
    }

    //新增 删除
    protected void onCellClick(final Cell cell) {
        // Blank is only a starting value: every branch below assigns the kind again before
        // showMenu is called.
        int type = typeBlank;
        if (AppSettings.periods.size() != 0) {
            // With the list ordered newest first, lastStart is the oldest recorded start and
            // firstStart is the newest.
            long lastStart = AppSettings.periods.get(AppSettings.periods.size() - 1).getMenses_start();
            PeriodCompat periodFirst = AppSettings.periods.get(0);
            long firstStart = periodFirst.getMenses_start();
            long cellStart = cell.getNote().getDate();
            if (cellStart < lastStart) {
                // The cell lies before the oldest start. When daysBetween(cellStart, lastStart) is
                // 4 or more, the full add menu is offered. A closer cell gets only note, legend
                // and edit items. For example, a value of 5 gives Add (or Edit with a pill), and a
                // value of 2 gives Blank (or EditOnly).
                if (AppSettings.DateUtils.daysBetween(cellStart, lastStart) >= 4) {
                    type = hasActivePill ? typeEdit : typeAdd;
                } else {
                    type = hasActivePill ? typeEditOnly : typeBlank;
                }
            } else if (cellStart >= firstStart) {
                // On or after the newest start, a recorded, non-predicted menses day gets the
                // remove menu. Any other day there is judged by its distance from the end of the
                // newest period.
                if (cell.isMensesDay() && !cell.isPrediction()) {
                    type = typeRemove;
                } else {
                    // Math.abs keeps the day offset non-negative whatever sign the stored length
                    // carries. For example, a start on day 1 with length 5 puts firstPeriodEnd on
                    // day 6. A daysBetween result of 4 is under 10 and gives PeriodEnd or EditEnd,
                    // while 12 gives Add or Edit.
                    int len = periodFirst.getSafeMensesLength(false);
                    long firstPeriodEnd = AppSettings.DateUtils.addDays(firstStart, Math.abs(len));
                    if (AppSettings.DateUtils.daysBetween(firstPeriodEnd, cellStart) < 10) {
                        type = hasActivePill ? typeEditEnd : typePeriodEnd;
                    } else {
                        type = hasActivePill ? typeEdit : typeAdd;
                    }
                }
            } else {
                // The cell lies between the oldest and newest starts. Menses days there get Other,
                // which can remove the period; other days get only note, legend and edit items.
                if (cell.isMensesDay()) {
                    type = typeOther;
                } else {
                    type = hasActivePill ? typeEditOnly : typeBlank;
                }
            }
        } else {
            // With no periods recorded, any tapped day may start the first one.
            type = hasActivePill ? typeEdit : typeAdd;
        }
        showMenu(cell, type);
    }

    /**
     * Builds the item list for the kind, maps each position to an action and shows the dialog
     * unless a menu is already up. In the add, edit, end and remove kinds, the cell's distance
     * from now trims the list: a cell more than 1 day ahead loses period start, and an end menu
     * more than 7 days ahead loses period end too.
     */
    private void showMenu(final Cell cell, int type) {
        try {
            // Built on getActivity(). The BadTokenException handler below covers a show call made
            // after the activity window has gone.
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
            switch (type) {
                case typeAdd: {
                    // Cells later than tomorrow cannot start a period, so only add note and legend
                    // are listed.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1)) {
                        builder.setItems(new String[]{
                                getString(R.string.add_note),
                                getString(R.string.legend_title)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared before the action runs, so the next tap can open a menu
                                // again even if the action opens its own dialog.
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        // The add note item goes to clearPills.
                                        clearPills(cell);
                                    }
                                    break;
                                    case 1: {
                                        // The legend item goes to notifyDataReset.
                                        notifyDataReset();
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        builder.setItems(new String[]{
                                getString(R.string.main_period_start),
                                getString(R.string.add_note),
                                getString(R.string.legend_title)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        // Rebuilds the tapped date from the year and month of
                                        // selectedTime plus the cell's day of month, which assumes
                                        // the cell belongs to the displayed month. The time of day
                                        // from selectedTime is kept here, and saveNewPeriod strips
                                        // it.
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        // A new start goes through saveNewPeriod, which may show a
                                        // dialog instead of saving.
                                        saveNewPeriod(time);
                                    }
                                    break;
                                    case 1: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 2: {
                                        notifyDataReset();
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;
                case typeEdit: {
                    // Same future-date rule as typeAdd, but with edit and delete items. Delete
                    // goes through onCellAction, which may offer removing only the period.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1)) {
                        builder.setItems(new String[]{
                                getString(R.string.edit),
                                getString(R.string.legend_title),
                                getString(R.string.delete)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 1: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 2: {
                                        onCellAction(cell);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // With period start at index 0, the remaining items shift by one, so which
                        // values 1 to 3 mean edit, legend and delete here.
                        builder.setItems(new String[]{
                                getString(R.string.main_period_start),
                                getString(R.string.edit),
                                getString(R.string.legend_title),
                                getString(R.string.delete)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        saveNewPeriod(time);
                                    }
                                    break;
                                    case 1: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 2: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 3: {
                                        onCellAction(cell);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;
                case typeEditEnd: {
                    // End menus use a 7-day limit. More than a week ahead, only edit, legend and
                    // delete remain.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 7)) {
                        builder.setItems(new String[]{
                                getString(R.string.edit),
                                getString(R.string.legend_title),
                                getString(R.string.delete)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 1: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 2: {
                                        onCellAction(cell);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1)) {
                        // From 1 to 7 days ahead, period end is offered but period start is not.
                        builder.setItems(new String[]{
                                getString(R.string.main_period_end),
                                getString(R.string.edit),
                                getString(R.string.legend_title),
                                getString(R.string.delete)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        // Period end items go through handleDateSelect, which
                                        // rejects dates before the newest start and otherwise
                                        // saves the date as an end.
                                        handleDateSelect(time);
                                    }
                                    break;
                                    case 1: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 2: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 3: {
                                        onCellAction(cell);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Up to tomorrow, both end and start are offered. Start is placed last, at
                        // index 4, so the first four positions match the shorter menu above.
                        builder.setItems(new String[]{
                                getString(R.string.main_period_end),
                                getString(R.string.edit),
                                getString(R.string.legend_title),
                                getString(R.string.delete),
                                getString(R.string.main_period_start),
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        handleDateSelect(time);
                                    }
                                    break;
                                    case 1: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 2: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 3: {
                                        onCellAction(cell);
                                    }
                                    break;
                                    case 4: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        // Index 4 rebuilds the same date as index 0 but records it
                                        // as a new start rather than an end.
                                        saveNewPeriod(time);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;
                case typePeriodEnd: {
                    // PeriodEnd menus follow the EditEnd layout, with add note in place of edit
                    // and no delete item.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 7)) {
                        builder.setItems(new String[]{
                                getString(R.string.add_note),
                                getString(R.string.legend_title)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 1: {
                                        notifyDataReset();
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 1)) {
                        builder.setItems(new String[]{
                                getString(R.string.main_period_end),
                                getString(R.string.add_note),
                                getString(R.string.legend_title)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        handleDateSelect(time);
                                    }
                                    break;
                                    case 1: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 2: {
                                        notifyDataReset();
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Here period start sits at index 3, after end, add note and legend.
                        builder.setItems(new String[]{
                                getString(R.string.main_period_end),
                                getString(R.string.add_note),
                                getString(R.string.legend_title),
                                getString(R.string.main_period_start)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        handleDateSelect(time);
                                    }
                                    break;
                                    case 1: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 2: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 3: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        // Same date rebuild as index 0, sent to saveNewPeriod as a
                                        // start.
                                        saveNewPeriod(time);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;
                case typeBlank: {
                    // Blank offers no period actions, only a note and the legend.
                    builder.setItems(new String[]{
                            getString(R.string.add_note),
                            getString(R.string.legend_title)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            menuShowing = false;
                            switch (which) {
                                case 0: {
                                    clearPills(cell);
                                }
                                break;
                                case 1: {
                                    notifyDataReset();
                                }
                                break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                }
                break;
                case typeEditOnly: {
                    // EditOnly allows editing or deleting the cell's data but offers no period
                    // start or end.
                    builder.setItems(new String[]{
                            getString(R.string.edit),
                            getString(R.string.legend_title),
                            getString(R.string.delete)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            menuShowing = false;
                            switch (which) {
                                case 0: {
                                    clearPills(cell);
                                }
                                break;
                                case 1: {
                                    notifyDataReset();
                                }
                                break;
                                case 2: {
                                    onCellAction(cell);
                                }
                                break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                }
                break;
                case typeRemove: {
                    // The Remove kind is for a recorded menses day on or after the newest start.
                    // Period end is offered only when the cell is at most 7 days ahead.
                    if (cell.getNote().getDate() > AppSettings.DateUtils.addDays(System.currentTimeMillis(), 7)) {
                        builder.setItems(new String[]{
                                hasActivePill ? getString(R.string.edit) : getString(R.string.add_note),
                                getString(R.string.legend_title),
                                getString(R.string.remove_period)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 1: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 2: {
                                        // removePeriod deletes the period that findPeriod locates
                                        // for the cell's date, with no confirmation step.
                                        removePeriod(cell);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Without the 7-day limit hit, period end leads at index 0 and
                        // remove_period moves to index 3.
                        builder.setItems(new String[]{
                                getString(R.string.main_period_end),
                                hasActivePill ? getString(R.string.edit) : getString(R.string.add_note),
                                getString(R.string.legend_title),
                                getString(R.string.remove_period)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuShowing = false;
                                switch (which) {
                                    case 0: {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTimeInMillis(selectedTime);
                                        cal.set(
                                                cal.get(Calendar.YEAR),
                                                cal.get(Calendar.MONTH),
                                                cell.getDay());
                                        long time = cal.getTimeInMillis();
                                        handleDateSelect(time);
                                    }
                                    break;
                                    case 1: {
                                        clearPills(cell);
                                    }
                                    break;
                                    case 2: {
                                        notifyDataReset();
                                    }
                                    break;
                                    case 3: {
                                        removePeriod(cell);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        });
                    }
                }
                break;
                case typeOther: {
                    // Other is for menses days between the oldest and newest starts. It never
                    // offers start or end, only note or edit, legend, and removing that period.
                    builder.setItems(new String[]{
                            hasActivePill ? getString(R.string.edit) : getString(R.string.add_note),
                            getString(R.string.legend_title),
                            getString(R.string.remove_period)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            menuShowing = false;
                            switch (which) {
                                case 0: {
                                    clearPills(cell);
                                }
                                break;
                                case 1: {
                                    notifyDataReset();
                                }
                                break;
                                case 2: {
                                    removePeriod(cell);
                                }
                                break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                }
                break;
                default:
                    break;
            }
            // Back or outside taps cancel the dialog and clear the flag; item taps clear it in
            // their own handlers.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    menuShowing = false;
                }
            });

            // When a menu is already showing, the newly built one is discarded without being
            // shown, and nothing is logged.
            if (!menuShowing) {
                menuShowing = true;
                builder.show();
                // The tracking log gets an entry only when a menu was actually displayed.
                TrackLog.getInstance().writeLog(getActivity(), "Menu " + AppSettings.DateUtils.formatDate(cell.getNote().getDate()) + " pop up");
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a new period start at the tapped day unless a check calls for a dialog first. The
     * checks run in order: pregnancy mode, a nearby existing start, the previous period, the next
     * period, then a plain insert. The first check that applies returns.
     */
    private void saveNewPeriod(long time) {
        final Context context = getActivity();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // The date normalized through toMillis is used for every later comparison and write. Only
        // the pregnancy test below uses the raw time.
        long millis = AppSettings.DateUtils.toMillis(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        if (AppSettings.isPregnancyMode(context)) {
            // In pregnancy mode, a start on or after the newest recorded start is refused and the
            // pregnancy dialog is shown instead.
            if ((AppSettings.periods.size() > 0) && (time >= AppSettings.periods.get(0).getMenses_start())) {
                PregnancyDialog dialog = new PregnancyDialog();
                dialog.showPregnancyDialog(context, 0);
                return;
            }
        }
        PeriodCompat existingPeriod = AppSettings.DateUtils.findPeriod(context, millis);
        if (existingPeriod != null) {
            // Starts within 3 days either side of an existing start lead to ConfirmDialog rather
            // than a new record. For example, an offset of 2 or -2 opens the dialog, while an
            // offset of 5 falls through to the checks below.
            int dayOffset = AppSettings.DateUtils.daysBetween(existingPeriod.getMenses_start(), millis);
            if (Math.abs(dayOffset) < 4) {
                // periodWriteSource is cleared before each write path in this method: here, and
                // before every insertPeriod call.
                SessionState.getInstance().periodWriteSource = "";
                ConfirmDialog saveDialog = new ConfirmDialog();
                saveDialog.show(context, existingPeriod, dayOffset, AppConfig.getInstance().periodLength);
                notifyDateChanged(selectedTime);
                return;
            }
        }


        // Periods are ordered newest first
        PeriodCompat previousPeriodBefore = null;
        PeriodCompat nextPeriodAfter = null;
        // Scans from newest to oldest and stops at the first start strictly before the date. That
        // entry becomes the previous period, and the entry one step newer in the list becomes the
        // next one; a hit at index 0 leaves next as null.
        for (int i = 0, periodsSize = AppSettings.periods.size(); i < periodsSize; i++) {
            PeriodCompat candidatePeriod = AppSettings.periods.get(i);
            long candidateStart = AppSettings.DateUtils.startOfDay(candidatePeriod.getMenses_start());
            if (candidateStart < millis) {
                previousPeriodBefore = candidatePeriod;
                nextPeriodAfter = (i == 0) ? null : AppSettings.periods.get(i - 1);
                break;
            }
        }
        // The date lies before every recorded period: the oldest one follows it
        if (nextPeriodAfter == null && AppSettings.periods.size() > 0) {
            PeriodCompat oldestPeriod = AppSettings.periods.get(AppSettings.periods.size() - 1);
            if (millis < oldestPeriod.getMenses_start()) {
                nextPeriodAfter = oldestPeriod;
            }
        }
        if (previousPeriodBefore != null) {
            // The previous period's end is its start plus the absolute length. For example, a
            // start on day 1 with length 5 ends on day 6. A date from day 2 to day 6 gives
            // PeriodExistDialog, day 7 or 8 goes to saveDate, and day 9 onward reaches the window
            // check.
            long previousPeriodEnd = AppSettings.DateUtils.addDays(previousPeriodBefore.getMenses_start(), Math.abs(previousPeriodBefore.getSafeMensesLength(true)));
            if (millis <= previousPeriodEnd) {
                PeriodExistDialog dialog = new PeriodExistDialog();
                dialog.showPeriodExistError(context, AppConfig.getInstance().periodLength, previousPeriodBefore.getMenses_start(), Math.abs(previousPeriodBefore.getSafeMensesLength(true)), millis);
                return;
            } else if (millis <= AppSettings.DateUtils.addDays(previousPeriodEnd, 2)) {
                // A start at most 2 days after the previous end is stored with saveDate, the call
                // setPeriodStartDate uses for a period end, instead of insertPeriod. No tracking
                // entry is added on this path.
                AppSettings.DateUtils.saveDate(context, AppSettings.backupRepository, millis);
                notifyDateChanged(selectedTime);
                return;
            } else {
                // The copy is needed because the anonymous callback may only capture effectively
                // final locals, and millis is assigned more than once in this method.
                final long finalTime = millis;
                // When PeriodHelper reports the date inside the window for the previous start and
                // its length, TwoPeriodDialog asks the user first. The period is inserted only if
                // onContinue runs.
                if (PeriodHelper.getInstance().isInPeriodWindow(previousPeriodBefore.getMenses_start(),
                        millis,
                        Math.abs(previousPeriodBefore.getSafeMensesLength(true)))) {
                    int day = AppSettings.DateUtils.daysBetween(previousPeriodBefore.getMenses_start(), millis);
                    TwoPeriodDialog dialog = new TwoPeriodDialog();
                    dialog.showTwoPeriodDialog(context, AppConfig.getInstance().periodLength,
                            previousPeriodBefore.getMenses_start(),
                            Math.abs(previousPeriodBefore.getSafeMensesLength(true)),
                            day, new TwoPeriodDialog.ContinueCallback() {
                                @Override
                                public void onContinue() {
                                    PeriodCompat period = new PeriodCompat();
                                    period.setMenses_start(finalTime);
                                    SessionState.getInstance().periodWriteSource = "";
                                    // The listener refresh and the tracking entry both depend on
                                    // the insert succeeding.
                                    boolean success = AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, period);
                                    if (success) {
                                        notifyDateChanged(selectedTime);
                                        TrackLog.getInstance().addPeriod(context, finalTime, 0L);
                                    }
                                }
                            }, millis);
                    return;
                }
                millis = finalTime;
            }
        }
        if (nextPeriodAfter != null) {
            final long finalTime = millis;
            // The same window check against the next, newer period uses the configured period
            // length, because the period being added has no length of its own yet.
            if (PeriodHelper.getInstance().isInPeriodWindow(millis, nextPeriodAfter.getMenses_start(),
                    AppSettings.DateUtils.getPeriodLength(context))) {
                int day = AppSettings.DateUtils.daysBetween(millis, nextPeriodAfter.getMenses_start());
                TwoPeriodDialog dialog = new TwoPeriodDialog();
                dialog.showTwoPeriodDialog(context, AppConfig.getInstance().periodLength, millis, AppSettings.DateUtils.getPeriodLength(context), day, new TwoPeriodDialog.ContinueCallback() {

                    @Override
                    public void onContinue() {
                        PeriodCompat period = new PeriodCompat();
                        period.setMenses_start(finalTime);
                        SessionState.getInstance().periodWriteSource = "";
                        boolean success = AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, period);
                        if (success) {
                            notifyDateChanged(selectedTime);
                            TrackLog.getInstance().addPeriod(context, finalTime, 0L);
                        }
                    }
                }, millis);
                return;
            }
            millis = finalTime;
        }

        // No check stopped the save, so a bare start is inserted. The refresh and the tracking
        // entry happen only on success.
        PeriodCompat period = new PeriodCompat();
        period.setMenses_start(millis);
        SessionState.getInstance().periodWriteSource = "";
        boolean success = AppSettings.DateUtils.insertPeriod(context, AppSettings.backupRepository, period);
        if (success) {
            notifyDateChanged(selectedTime);
            TrackLog.getInstance().addPeriod(context, millis, 0L);
        }
    }

    protected void onCellAction(final Cell cell) {
        // A recorded, non-predicted start gets a choice between removing only the period and
        // deleting everything. Any other cell goes straight to the delete confirmation.
        if (cell.isMensesStart() && !cell.isPrediction()) {
            showDeleteDialog(cell);
            return;
        }
        confirmDeleteCell(cell);
    }

    /**
     * Offers remove_period, which calls removePeriod at once without further confirmation, and
     * delete_all, which calls confirmDeleteCell. Cancel and any other position do nothing.
     */
    protected void showDeleteDialog(final Cell cell) {
        try {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.calendar_delete_title));
            builder.setItems(new String[]{
                    getString(R.string.remove_period),
                    getString(R.string.delete_all),
                    getString(R.string.cancel)
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case 0: {
                            removePeriod(cell);
                            break;
                        }

                        case 1: {
                            confirmDeleteCell(cell);
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                }
            });
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then deletes the cell's note. Where the cell marks a recorded start
     * or an end, it also deletes the matching period data.
     */
    protected void confirmDeleteCell(final Cell cell) {
        try {
            final Context context = getActivity();
            // The date in the message is formatted with the locale picked by the app's stored
            // language index.
            Locale locale = LanguageUtils.getLocaleByIndex(AppSettings.getLanguageIndex(context));
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.delete_info_tip,
                    AppSettings.DateUtils.formatDate(context, cell.getNote().getDate(), locale)));
            builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean periodDeleted = false;
                    // For a recorded start, deleting the newest period while pregnancy mode is on
                    // turns pregnancy mode off before the removal.
                    if (cell.isMensesStart() && !cell.isPrediction()) {
                        PeriodCompat period = AppSettings.DateUtils.findPeriod(context, cell.getNote().getDate());
                        if ((AppSettings.periods.size() > 0) && (AppSettings.isPregnancyMode(context))
                                && ((AppSettings.periods.get(0)).getMenses_start() == period.getMenses_start())) {
                            AppSettings.setPregnancyEnabled(context, false);
                        }
                        long time = period.getMenses_start();
                        boolean success = AppSettings.DateUtils.removePeriod(context, AppSettings.backupRepository, period);
                        // periods.size() is read after the removal, so periodDeleted becomes true
                        // only when the removal succeeded and periods remain in the list at that
                        // point.
                        if ((AppSettings.periods.size() > 0) && success) {
                            periodDeleted = true;
                        }
                        if (success) {
                            TrackLog.getInstance().deletePeriodStart(context, time);
                        }
                    } else if (cell.isMensesEnd() && AppSettings.periods.size() > 0
                            && AppSettings.DateUtils.removePeriodEnd(context, AppSettings.backupRepository,
                            cell.getNote().getDate())) {
                        // Because of short-circuiting, removePeriodEnd is called only for an end
                        // cell while at least one period exists.
                        periodDeleted = true;
                    }
                    // Note deletion is attempted in every case. The failure toast appears only
                    // when both the note deletion and the period work failed; otherwise the page
                    // is refreshed.
                    if (!AppSettings.backupRepository.deleteNote(context, cell.getNote().getId()) && !periodDeleted) {
                        ToastUtils.showToast(new WeakReference<>(context), getString(R.string.delete_cell_failed), "");
                    } else {
                        notifyDateChanged(selectedTime);
                    }
                }
            });
            // A null listener on the cancel button just closes the dialog.
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create();
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the period containing the cell's date with no confirmation step. If that period is
     * the newest one and pregnancy mode is on, pregnancy mode is turned off first. The removal is
     * attempted only while the list holds at least one period.
     */
    protected void removePeriod(Cell cell) {
        final Context context = getActivity();
        PeriodCompat period = AppSettings.DateUtils.findPeriod(context, cell.getNote().getDate());
        if ((AppSettings.periods.size() > 0) && (AppSettings.isPregnancyMode(context))
                && ((AppSettings.periods.get(0)).getMenses_start() == period.getMenses_start())) {
            AppSettings.setPregnancyEnabled(context, false);
        }
        long time = period.getMenses_start();
        boolean success = ((AppSettings.periods.size() > 0) && AppSettings.DateUtils.removePeriod(context, AppSettings.backupRepository, period));
        if (success) {
            // The refresh and the deletePeriodStart entry both depend on the removal succeeding.
            notifyDateChanged(selectedTime);
            TrackLog.getInstance().deletePeriodStart(context, time);
        }
    }

    /**
     * Entry point for period end items. A date earlier than the newest start gets the error
     * dialog; any other date is normalized to its calendar day and saved as an end.
     */
    protected void handleDateSelect(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        if (AppSettings.periods.size() > 0) {
            long firstPeriodStart = (AppSettings.periods.get(0)).getMenses_start();
            // Compares the raw time, before normalization. This branch only runs with a non-empty
            // list, which showPeriodErrorDialog needs because it reads the newest start.
            if (time < firstPeriodStart) {
                showPeriodErrorDialog(time);
                return;
            }
        }

        long millis = AppSettings.DateUtils.toMillis(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        setPeriodStartDate(millis);
    }

    /**
     * Saves the time as a period end through saveDate and adds an addPeriodEnd tracking entry. It
     * needs at least one period and a date no earlier than the oldest start; otherwise it shows a
     * toast asking for a start first.
     */
    protected void setPeriodStartDate(final long time) {
        final Context context = getActivity();

        int size = AppSettings.periods.size();
        if ((size > 0) && (time >= (AppSettings.periods.get(size - 1)).getMenses_start())) {
            // In pregnancy mode, a date on or after the newest start is not saved. Only turning
            // pregnancy off from the dialog triggers a refresh.
            if (AppSettings.isPregnancyMode(context)) {
                if ((AppSettings.periods.size() > 0) && (time >= (AppSettings.periods.get(0)).getMenses_start())) {
                    PregnancyDialog dialog = new PregnancyDialog();
                    dialog.setCallback(new PregnancyDialog.TurnOffCallback() {
                        @Override
                        public void onTurnOff() {
                            notifyDateChanged(selectedTime);
                        }
                    });
                    dialog.showPregnancyDialog(context, 0);
                    return;
                }
            }
            OverlapDialog dialog = new OverlapDialog();
            // OverlapDialog decides whether confirmation is needed. If it is, the save happens
            // only in onConfirm; if not, it happens at once.
            if (dialog.needsCheck(context, time)) {
                dialog.show(context, null, new OverlapDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        boolean success = AppSettings.DateUtils.saveDate(context, AppSettings.backupRepository, time);
                        // The page refreshes whether or not the save succeeded; the tracking entry
                        // is added only on success.
                        notifyDateChanged(selectedTime);
                        if (success) {
                            TrackLog.getInstance().addPeriodEnd(context, time);
                        }
                    }
                }, time, AppConfig.getInstance().periodLength);
            } else {
                boolean success = AppSettings.DateUtils.saveDate(context, AppSettings.backupRepository, time);
                notifyDateChanged(selectedTime);
                if (success) {
                    TrackLog.getInstance().addPeriodEnd(context, time);
                }
            }
        } else {
            // Reached when no period exists or the date is earlier than the oldest start.
            ToastUtils.showToast(new WeakReference<>(context), getString(R.string.no_start_tip), "显示toast/日历页/先填写经期开始日");
        }
    }

    /**
     * Shows an error saying the end date is earlier than the newest start, with both dates
     * coloured red. It also records an error code in analytics and the crash log. It reads
     * periods.get(0), so the list must not be empty.
     */
    protected void showPeriodErrorDialog(long time) {
        try {
            final Context context = getActivity();
            Locale locale = LanguageUtils.getLocaleByIndex(AppSettings.getLanguageIndex(context));
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setTitle(R.string.tip);
            AppConfig appConfig = AppConfig.getInstance();
            String msgString = getString(R.string.period_input_end_date_early);
            String formatStart = "<font color=\"red\">" + AppSettings.DateUtils.formatDate(context, AppSettings.periods.get(0).getMenses_start(), locale) + "</font>";
            String formatEnd = "<font color=\"red\">" + AppSettings.DateUtils.formatDate(context, time, locale) + "</font>";
            // Fills the template's two placeholders with the coloured date snippets and strips
            // newlines from the result before the error code is appended.
            String short_message = String.format(msgString, formatStart, formatEnd).replace("\n", "");
            // The code is the sum of the configured period and cycle lengths. For example, a
            // period length of 5 and a cycle length of 28 give 33.
            int errorCode = AppConfig.getInstance().periodLength + appConfig.cycleLength;
            String error_code = "" + getString(R.string.error_code) + " : <font color='red'>" + errorCode + "</font>";
            // Html.fromHtml turns the font tags into coloured text in the dialog.
            builder.setMessage(Html.fromHtml(short_message + error_code));

            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();

            // The event carries the code and a label made of the newest start and the rejected
            // date, joined by a slash.
            AnalyticsTracker.getInstance().sendEvent(context,
                    "ErrorCode",
                    "" + errorCode,
                    AppSettings.DateUtils.formatDate(AppSettings.periods.get(0).getMenses_start()) + "/" + AppSettings.DateUtils.formatDate(time),
                    null);
            // The same code is appended to the crash log, so the two records can be matched.
            CrashLogger.getInstance().appendLog(context, "" + errorCode);
        } catch (WindowManager.BadTokenException e) {

        }
    }

    protected void notifyRefresh(boolean shouldRefresh) {
        // Forwards the flag to listener.onScrollLockChanged; nothing happens without a listener.
        if (listener != null) {
            listener.onScrollLockChanged(shouldRefresh);
        }
    }

    protected void notifyDataReset() {
        // Used by the legend item of every menu; the listener decides what a reset means.
        if (listener != null) {
            listener.onReset();
        }
    }

    protected void clearPills(Cell cell) {
        // Drops the cached pill list, then asks the listener to apply the stored monthIndex. The
        // add note and edit items of every menu end here.
        pills = null;
        if (listener != null) {
            listener.onOffsetChanged(monthIndex);
        }
    }

    /**
     * Sets selectedDay from today's date, not from the cell's own day. A cellTime in the current
     * month and year selects today's day of month, for example 15 when today is the 15th; any
     * other month stores noValue. monthIndex is then copied from lastTime.
     */
    public void updateSelectedDay(long cellTime) {
        Calendar current = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(cellTime);
        int today = current.get(Calendar.DAY_OF_MONTH);
        int month = current.get(Calendar.MONTH);
        int year = current.get(Calendar.YEAR);
        if (time.get(Calendar.YEAR) == year && time.get(Calendar.MONTH) == month) {
            selectedDay = today;
        } else {
            // Because noValue is not -1, a later setup call keeps this value unless its caller
            // passes shouldOverride.
            selectedDay = noValue;
        }
        monthIndex = lastTime;
    }

}
