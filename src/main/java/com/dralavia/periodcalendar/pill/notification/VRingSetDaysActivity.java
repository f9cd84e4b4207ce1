/*
 * Edits the reminder for a vaginal ring by filling in the hooks of InjectionSetDaysActivity.
 * bindScheduleRows adds a break-days row under the base rows. loadSchedule reads the wear and
 * break days from a PillVRing into fields, shows them and wires a number picker to each row.
 * saveSchedule writes the fields back, saves the pill, and logs and tracks the choice.
 * loadSchedule uses breakDaysRow, so bindScheduleRows must run before it.
 */
package com.dralavia.periodcalendar.pill.notification;

import android.view.View;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.dialog.NumberPickerDialog;
import com.dralavia.periodcalendar.pill.PillVRing;
import com.dralavia.periodcalendar.pill.notification.reminderviews.TextViewItem;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

/**
 * The vaginal ring reminder editor: the injection editor with the ring's strings and, for a
 * schedule, the days the ring is worn and the break days.
 */
public class VRingSetDaysActivity extends InjectionSetDaysActivity {

    private PillVRing pillVRing;
    private int useDays;
    /**
     * This is the second schedule row, for break days. It is created in bindScheduleRows and stays
     * null until then.
     */
    TextViewItem breakDaysRow;
    private int breakDays;

    {
        tipRes = R.string.contraceptive_vring_tip_1;
        scheduleRes = R.string.contraceptive_vring_tip_2;
        startDateRes = R.string.contraceptive_vring_tip_3;
        wikiRes = R.string.contraceptive_vring_wiki;
        defaultMessageRes = R.string.contraceptive_vring_default_notificaiton_text;
        defaultNameRes = R.string.contracptive_vring;
        kindLabel = "避孕环";
    }

    @Override
    public void setPageName() {
        pageName = "避孕环提醒设置";
    }

    @Override
    void bindScheduleRows() {
        // Super runs first so that the base rows, including scheduleRow, are added to the
        // container before the break-days row.
        super.bindScheduleRows();
        breakDaysRow = new TextViewItem(this);
        breakDaysRow.setKeyRes(R.string.break_days_tip);
        container.addView(breakDaysRow.getView());
    }

    @Override
    void loadSchedule() {
        pillVRing = new PillVRing(this, pill);
        // These values are kept in fields and only written back to the pill in saveSchedule, so
        // leaving without saving drops them.
        useDays = pillVRing.getUseDays();
        breakDays = pillVRing.getBreakDays();
        // The inherited scheduleRow shows the wear days, and breakDaysRow shows the break days.
        scheduleRow.setValue(LanguageUtils.formatDayCount(this, useDays));
        breakDaysRow.setValue(LanguageUtils.formatDayCount(this, breakDays));
        scheduleRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ring is worn for 1 to 365 days.
                NumberPickerDialog dialog = new NumberPickerDialog(VRingSetDaysActivity.this, 1, useDays, 365, new NumberPickerDialog.NumberSetListener() {
                    @Override
                    public void onNumberSet(int number) {
                        useDays = number;
                        scheduleRow.setValue(LanguageUtils.formatDayCount(VRingSetDaysActivity.this, useDays));
                    }
                });
                // The dialog title is the same string that labels the wear-days row.
                dialog.setTitleText(VRingSetDaysActivity.this.getString(R.string.contraceptive_vring_tip_2));
                dialog.show();
            }
        });
        breakDaysRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cycle needs at least one day without the ring.
                NumberPickerDialog dialog = new NumberPickerDialog(VRingSetDaysActivity.this, 1, breakDays, 365, new NumberPickerDialog.NumberSetListener() {
                    @Override
                    public void onNumberSet(int number) {
                        breakDays = number;
                        breakDaysRow.setValue(LanguageUtils.formatDayCount(VRingSetDaysActivity.this, breakDays));
                    }
                });
                dialog.setTitleText(VRingSetDaysActivity.this.getString(R.string.break_days_tip));
                dialog.show();
            }
        });
    }

    @Override
    void saveSchedule() {
        // Both fields are copied into pillVRing before savePill receives it. Values picked in the
        // dialogs reach storage only at this point.
        pillVRing.setUseDays(useDays);
        pillVRing.setBreakDays(breakDays);
        AppSettings.PillDao.savePill(this, pillVRing);
        // With pill id 5, 21 worn days and 7 break days, the log line is "5/", then kindLabel,
        // then "/21+7/", then the formatted start date.
        CrashLogger.getInstance().appendLog(VRingSetDaysActivity.this, pill.getId() + "/" + kindLabel + "/" + useDays + "+" + breakDays + "/" + AppSettings.DateUtils.formatDate(startTimeMillis));

        // The event label joins both counts; with the same numbers it is "days:21+7".
        AnalyticsTracker.getInstance().sendEvent(VRingSetDaysActivity.this, kindLabel, "" + pill.getName(), "days:" + useDays + "+" + breakDays, null);
    }

    @Override
    int getKindCount() {
        // The per-kind count is kept in AppSettings under the ring's own getter and setter, so
        // patch and ring counts are kept separately.
        return AppSettings.getVRingCount(this);
    }

    @Override
    void setKindCount(int count) {
        AppSettings.setVRingCount(this, count);
    }
}
