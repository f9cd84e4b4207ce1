/*
 * Holds the extra state of another Pill kind: an effective value, alongside the reminder time,
 * message, alert and snooze values kept in Pill. The constructor copies the base Pill, then
 * loadFromJson parses getPillTypeJson(). Null or empty JSON switches to initDefaults, which sets
 * the current time, today as start, end date 0 and pill type 9. toTypeJson turns the start date,
 * effective value, time, message, snooze and alert settings into a JSON string.
 */
package com.dralavia.periodcalendar.pill;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.AlertSetting;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PillImplant extends Pill implements Serializable {
    /**
     * This initializer runs after super(pill) and before loadFromJson, so 3 stays if parsing fails
     * before effective_value is read.
     */
    private int effectiveValue = 3;
    public PillImplant(Pill pill) {
        super(pill);
        loadFromJson();
    }

    private void loadFromJson() {
        if (getPillTypeJson() != null
                && !getPillTypeJson().equals("")) {
            try {
                JSONObject obj = new JSONObject(getPillTypeJson());
                // Missing keys give 00:00; startDate is written by toTypeJson but not read here.
                setHour(obj.optInt("hour", 0));
                setMinute(obj.optInt("minute", 0));
                setMessage(obj.optString("describe", ""));
                setAlertSetting(
                        new AlertSetting(obj.optString("alert_setting", ""))
                );
                setEffectiveValue(obj.optInt("effective_value", 3));
                int snoozeInterval = obj.optInt("snooze_interval", 0);
                int snoozeRepeat = obj.optInt("snooze_repeat", 0);
                boolean repeatRemind = obj.optBoolean("repeat_remind", false);
                // older data only has the repeat_remind flag: use 3 repeats every 15
                if (repeatRemind && snoozeInterval == 0 && snoozeRepeat == 0) {
                    setSnoozeRepeat(3);
                    setSnoozeInterval(15);
                } else {
                    setSnoozeRepeat(snoozeRepeat);
                    setSnoozeInterval(snoozeInterval);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            initDefaults();
        }
    }

    private void initDefaults() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        setHour(calendar.get(Calendar.HOUR_OF_DAY));
        setMinute(calendar.get(Calendar.MINUTE));
        this.setEffectiveValue(3);
        setStartDate(AppSettings.DateUtils.getToday());
        setEndDate(0);
        setSnoozeInterval(0);
        setSnoozeRepeat(0);
        // Type 9 is set only on this default path; the load path leaves the type as super(pill)
        // set it.
        setPillType(9);
    }

    public String toTypeJson() {
        JSONObject obj = new JSONObject();
        // A JSONException ends the puts early, and the partial JSON is returned.
        try {
            obj.put("startDate", AppSettings.DateUtils.formatDate(
                    getStartDate()));
            obj.put("effective_value", getEffectiveValue());
            obj.put("hour", getHour());
            obj.put("minute", getMinute());
            //描述
            obj.put("describe", getMessage());
            //闹钟延时
            obj.put("snooze_interval", getSnoozeInterval());
            //闹钟重复
            obj.put("snooze_repeat", getSnoozeRepeat());
            //闹钟设置
            obj.put("alert_setting", getAlertSetting().toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public int getEffectiveValue() {
        return effectiveValue;
    }

    public void setEffectiveValue(int effectiveValue) {
        this.effectiveValue = effectiveValue;
    }
}
