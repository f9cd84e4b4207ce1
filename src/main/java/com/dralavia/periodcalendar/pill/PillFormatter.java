package com.dralavia.periodcalendar.pill;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.model_compat.NoteCompat;

import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Day rules of the contraceptive schedules, the same as the pill alarm scheduler applies to today,
 * and the schedule text of a day's pills for the calendar.
 */
public class PillFormatter {

    /**
     * One line "name: schedule" per contraceptive pill with its reminder on and a schedule text for
     * the note's day. Every line ends in "\n", which callers strip; "" when there is none.
     */
    public static String format(BaseActivity activity, ArrayList<Pill> pills, NoteCompat note, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pills.size(); i++) {
            Pill pill = pills.get(i);
            if (pill.getClassify() == 1 && pill.getNotificationSwitch() == 1) {
                String text = pill.getReminderText(activity, note.getDate());
                if (!text.equals("")) {
                    sb.append(pill.getName()).append(": ").append(text.replace("\n", " ")).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * True on the start day and every 7 × weeks days after it.
     */
    public static boolean isInjectionDay(PillInjection pillInjection, long day) {
        int days = daysFrom(pillInjection.getPill().getStartDate(), day);
        return days >= 0 && days % (7 * pillInjection.getWeeks()) == 0;
    }

    /**
     * True on days 0, 7 and 14 of each cycle of 21 patch days plus the break days.
     */
    public static boolean isPatchDay(PillPatch pillPatch, long day) {
        int days = daysFrom(pillPatch.getPill().getStartDate(), day);
        int dayOfCycle = days % (21 + pillPatch.getBreakDays());
        return days >= 0 && dayOfCycle < 21 && dayOfCycle % 7 == 0;
    }

    /**
     * What the ring needs on the day: 1 insertion, -1 removal, 0 nothing. Counted from the latest
     * record on or before the day (on the record's own day its action), else from the start date
     * (insertion on the start day).
     */
    public static int getRingState(BaseActivity activity, PillVRing pillVRing, long day) {
        int cycle = pillVRing.getUseDays() + pillVRing.getBreakDays();
        ArrayList<PillRecord> records = new PillRecordDao().getRecords(activity, pillVRing.getPill().getId(), true);
        for (int i = 0; i < records.size(); i++) {
            PillRecord record = records.get(i);
            int days = daysFrom(record.getDate(), day);
            if (days >= 0) {
                if (days == 0) {
                    return record.getStatus();
                }
                // After an insertion the removal comes after the use days; after a removal the
                // insertion comes after the break days.
                int switchDay = record.getStatus() == 1 ? pillVRing.getUseDays() : pillVRing.getBreakDays();
                if (days % cycle == switchDay) {
                    return -record.getStatus();
                } else if (days % cycle == 0) {
                    return record.getStatus();
                }
                return 0;
            }
        }
        int days = daysFrom(pillVRing.getPill().getStartDate(), day);
        if (days < 0) {
            return 0;
        } else if (days % cycle == 0) {
            return 1;
        } else if (days % cycle == pillVRing.getUseDays()) {
            return -1;
        }
        return 0;
    }

    /**
     * Whole days from start to day, rounded half up so a 23- or 25-hour day still counts as one.
     */
    private static int daysFrom(long start, long day) {
        return new BigDecimal((double) (DateUtils.startOfDay(day) - start) / 8.64E07)
                .setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
    }
}
