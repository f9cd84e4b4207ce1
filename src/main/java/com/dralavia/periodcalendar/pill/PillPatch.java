package com.dralavia.periodcalendar.pill;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contraceptive patch settings, kept in the pill's JSON content: a cycle is three weekly patches
 * (21 days) and then the break days.
 */
public class PillPatch {
    private Pill pill;
    private int breakDays;

    public PillPatch(Context context, Pill pill) {
        this.pill = pill;
        loadFromJson();
    }

    private void loadFromJson() {
        breakDays = 7;
        if (pill.getPillTypeJson() != null && !pill.getPillTypeJson().equals("")) {
            try {
                JSONObject obj = new JSONObject(pill.getPillTypeJson());
                breakDays = obj.optInt("break_days", 7);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pill's JSON content with the break days and the pill's time, message, snooze and alert
     * setting.
     */
    public String toTypeJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("break_days", breakDays);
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

    public Pill getPill() {
        return pill;
    }

    public int getBreakDays() {
        return breakDays;
    }

    public void setBreakDays(int breakDays) {
        this.breakDays = breakDays;
    }
}
