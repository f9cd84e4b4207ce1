package com.dralavia.periodcalendar.pill;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contraceptive injection settings, kept in the pill's JSON content: an injection every "week"
 * weeks from the start date.
 */
public class PillInjection {
    private Pill pill;
    private int weeks;

    public PillInjection(Context context, Pill pill) {
        this.pill = pill;
        loadFromJson();
    }

    private void loadFromJson() {
        // 12 weeks, as in the reminder text in Pill.
        weeks = 12;
        if (pill.getPillTypeJson() != null && !pill.getPillTypeJson().equals("")) {
            try {
                JSONObject obj = new JSONObject(pill.getPillTypeJson());
                weeks = obj.optInt("week", 12);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pill's JSON content with the interval and the pill's time, message, snooze and alert
     * setting.
     */
    public String toTypeJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("week", getWeeks());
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

    public int getWeeks() {
        return weeks;
    }

    public void setWeeks(int weeks) {
        this.weeks = weeks;
    }
}
