package com.dralavia.periodcalendar.pill;

import android.content.Context;

import com.dralavia.periodcalendar.pro.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vaginal ring settings, kept in the pill's JSON content: the ring is worn for the use days and
 * left out for the break days.
 */
public class PillVRing {
    private Context context;
    private Pill pill;
    private int useDays;
    private int breakDays;

    public PillVRing(Context context, Pill pill) {
        this.context = context;
        this.pill = pill;
        loadFromJson();
    }

    private void loadFromJson() {
        // 21 and 7, as in the reminder text in Pill.
        useDays = 21;
        breakDays = 7;
        if (pill.getPillTypeJson() != null && !pill.getPillTypeJson().equals("")) {
            try {
                JSONObject obj = new JSONObject(pill.getPillTypeJson());
                useDays = obj.optInt("continue_days", 21);
                breakDays = obj.optInt("break_days", 7);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pill's JSON content with the wear and break days and the pill's time, message, snooze
     * and alert setting.
     */
    public String toTypeJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("continue_days", useDays);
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

    public int getUseDays() {
        return useDays;
    }

    public int getBreakDays() {
        return breakDays;
    }

    public void setUseDays(int useDays) {
        this.useDays = useDays;
    }

    public void setBreakDays(int breakDays) {
        this.breakDays = breakDays;
    }

    /**
     * Title of the removal reminder.
     */
    public String getRemoveTitle() {
        return context.getString(R.string.v_rings_remove_tip);
    }
}
