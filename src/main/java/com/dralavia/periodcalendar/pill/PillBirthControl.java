package com.dralavia.periodcalendar.pill;

import android.content.Context;

import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Birth-control pill settings, kept in the pill's JSON content: pill days and break days of one
 * cycle, everyday mode (no break) and the placebo alert (remind on break days too).
 */
public class PillBirthControl {
    private Pill pill;
    private int pillDays;
    private int breakDays;
    private boolean everyday;
    private boolean placeboAlert;

    public PillBirthControl(Context context, Pill pill) {
        this.pill = pill;
        loadFromJson();
    }

    private void loadFromJson() {
        // The defaults, 21 pill days and 7 break days, match the reminder text in Pill.
        pillDays = 21;
        breakDays = 7;
        if (pill.getPillTypeJson() != null && !pill.getPillTypeJson().equals("")) {
            try {
                JSONObject obj = new JSONObject(pill.getPillTypeJson());
                pillDays = obj.optInt("continue_pill_days", 21);
                breakDays = obj.optInt("break_days", 7);
                everyday = obj.optBoolean("everyday_pill", false);
                placeboAlert = obj.optBoolean("placebo_alert", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pill's JSON content with these settings and the pill's time, message, snooze and alert
     * setting.
     */
    public String toTypeJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("continue_pill_days", getPillDays());
            obj.put("break_days", getBreakDays());
            obj.put("everyday_pill", isEveryday());
            obj.put("placebo_alert", isPlaceboAlert());
            obj.put("hour", pill.getHour());
            obj.put("minute", pill.getMinute());
            obj.put("describe", pill.getMessage());
            obj.put("snooze_interval", pill.getSnoozeInterval());
            obj.put("snooze_repeat", pill.getSnoozeRepeat());
            obj.put("alert_setting", pill.getAlertSetting().toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * True on a pill day of the cycle, and every day in everyday mode. Days count from the start
     * date, rounded to whole days.
     */
    public boolean isTimeToTake() {
        if (isEveryday()) {
            return true;
        }
        int days = new BigDecimal((double) (DateUtils.getToday() - pill.getStartDate()) / 8.64E07)
                .setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        return days >= 0 && days % (pillDays + breakDays) < pillDays;
    }

    public Pill getPill() {
        return pill;
    }

    public int getPillDays() {
        return pillDays;
    }

    public void setPillDays(int pillDays) {
        this.pillDays = pillDays;
    }

    public int getBreakDays() {
        return breakDays;
    }

    public void setBreakDays(int breakDays) {
        this.breakDays = breakDays;
    }

    public boolean isEveryday() {
        return everyday;
    }

    public void setEveryday(boolean everyday) {
        this.everyday = everyday;
    }

    public boolean isPlaceboAlert() {
        return placeboAlert;
    }

    public void setPlaceboAlert(boolean placeboAlert) {
        this.placeboAlert = placeboAlert;
    }
}
