/*
 * Holds the extra state of another kind of Pill: an effective value, a check interval and its
 * unit, a next check date, a remove tip and a reminder time. The constructor copies the base Pill,
 * then loadFromJson fills these fields from getPillTypeJson(), along with the message, alert and
 * snooze values kept in Pill. With null or empty JSON, initDefaults uses the current time of day
 * and today as start. toTypeJson writes all values back under keys that loadFromJson reads.
 */
package com.dralavia.periodcalendar.pill;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.AlertSetting;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PillIUD extends Pill implements Serializable {
    public PillIUD(Pill pill) {
        super(pill);
        loadFromJson();
    }

    private void loadFromJson() {
        if (getPillTypeJson() != null
                && !getPillTypeJson().equals("")) {
            try {
                JSONObject obj = new JSONObject(getPillTypeJson());
                // Missing keys give next check 0, effective value 3, interval 1, unit 2 and time
                // 00:00, not the current time that initDefaults uses.
                setNextCheckDate(obj.optLong("next_check_date", 0));
                setRemoveTip(obj.optString("remove_tip", ""));
                setEffectiveValue(obj.optInt("effective_value", 3));
                setInterval(obj.optInt("interval", 1));
                setIntervalUnit(obj.optInt("interval_unit", 2));
                setHour(obj.optInt("hour", 0));
                setMinute(obj.optInt("minute", 0));
                setMessage(obj.optString("describe", ""));
                setAlertSetting(
                        new AlertSetting(obj.optString("alert_setting", ""))
                );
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
                // A parse failure leaves the fields after the failing step unset, so removeTip can
                // remain null.
                e.printStackTrace();
            }
        } else {
            initDefaults();
        }
    }

    private void initDefaults() {
        // The reminder time is the moment of creation, e.g. 14:37; nextCheckDate is not set here
        // and keeps its default of 0.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        setHour(calendar.get(Calendar.HOUR_OF_DAY));
        setMinute(calendar.get(Calendar.MINUTE));
        this.setIntervalUnit(2);
        this.setInterval(1);
        this.setEffectiveValue(3);
        setSnoozeInterval(0);
        setSnoozeRepeat(0);
        setStartDate(AppSettings.DateUtils.getToday());
        setRemoveTip("");
    }

    public String toTypeJson() {
        // Unlike the other types, no startDate key is written; on a JSONException the partial
        // object is returned.
        JSONObject obj = new JSONObject();

        try {

            obj.put("effective_value", getEffectiveValue());
            obj.put("interval", getInterval());
            obj.put("interval_unit", getIntervalUnit());
            obj.put("next_check_date", getNextCheckDate());
            obj.put("remove_tip", getRemoveTip());
            obj.put("hour", getHour());
            obj.put("minute", getMinute());
            obj.put("describe", getMessage());

            obj.put("snooze_interval", getSnoozeInterval());
            obj.put("snooze_repeat", getSnoozeRepeat());
            obj.put("alert_setting", getAlertSetting().toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * These fields have no initializers, so they hold 0 or null until loadFromJson or initDefaults
     * assigns them.
     */
    private int intervalUnit;
    private int interval;
    private int effectiveValue;
    private long nextCheckDate;
    private String removeTip;

    public int getIntervalUnit() {
        return intervalUnit;
    }

    public int getInterval() {
        return interval;
    }

    public int getEffectiveValue() {
        return effectiveValue;
    }

    public long getNextCheckDate() {
        return nextCheckDate;
    }

    public String getRemoveTip() {
        return removeTip;
    }

    public void setIntervalUnit(int intervalUnit) {
        this.intervalUnit = intervalUnit;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setEffectiveValue(int effectiveValue) {
        this.effectiveValue = effectiveValue;
    }

    public void setNextCheckDate(long nextCheckDate) {
        this.nextCheckDate = nextCheckDate;
    }

    public void setRemoveTip(String removeTip) {
        this.removeTip = removeTip;
    }
}
