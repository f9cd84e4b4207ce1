package com.dralavia.periodcalendar.pill.notification;

import android.view.View;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.crash.CrashLogger;
import com.dralavia.periodcalendar.dialog.NumberPickerDialog;
import com.dralavia.periodcalendar.pill.PillPatch;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

/**
 * The patch reminder editor: the injection editor with the patch's strings and, for a schedule,
 * the break days after three weekly patches.
 */
public class PatchSetDaysActivity extends InjectionSetDaysActivity {

    private PillPatch pillPatch;
    private int breakDays;

    {
        tipRes = R.string.contraceptive_patch_tip_1;
        scheduleRes = R.string.break_days_tip;
        startDateRes = R.string.contraceptive_patch_tip_3;
        wikiRes = R.string.contraceptive_patch_wiki;
        defaultMessageRes = R.string.contraceptive_patch_default_notificaiton_text;
        defaultNameRes = R.string.contracptive_patch;
        kindLabel = "避孕贴";
    }

    @Override
    public void setPageName() {
        pageName = "避孕贴提醒设置";
    }

    @Override
    void loadSchedule() {
        pillPatch = new PillPatch(this, pill);
        // The value is kept in a field and only written back to the pill in saveSchedule, so
        // leaving without saving drops it. A cycle is three weekly patches and then the break.
        breakDays = pillPatch.getBreakDays();
        scheduleRow.setValue(LanguageUtils.formatDayCount(this, breakDays));
        scheduleRow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1 to 365 break days.
                NumberPickerDialog dialog = new NumberPickerDialog(PatchSetDaysActivity.this, 1, breakDays, 365, new NumberPickerDialog.NumberSetListener() {
                    @Override
                    public void onNumberSet(int number) {
                        breakDays = number;
                        scheduleRow.setValue(LanguageUtils.formatDayCount(PatchSetDaysActivity.this, breakDays));
                    }
                });
                dialog.setTitleText(PatchSetDaysActivity.this.getString(R.string.break_days_tip));
                dialog.show();
            }
        });
    }

    @Override
    void saveSchedule() {
        pillPatch.setBreakDays(breakDays);
        AppSettings.PillDao.savePill(this, pillPatch);
        CrashLogger.getInstance().appendLog(PatchSetDaysActivity.this, pill.getId() + "/" + kindLabel + "/" + breakDays + "/" + AppSettings.DateUtils.formatDate(startTimeMillis));

        AnalyticsTracker.getInstance().sendEvent(PatchSetDaysActivity.this, kindLabel, "" + pill.getName(), "break:" + breakDays, null);
    }

    @Override
    int getKindCount() {
        return AppSettings.getPatchCount(this);
    }

    @Override
    void setKindCount(int count) {
        AppSettings.setPatchCount(this, count);
    }
}
