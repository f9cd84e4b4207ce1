/*
 * Reads and writes the type-specific JSON of one kind of Pill. The constructor copies the base
 * Pill, then loadFromJson parses getPillTypeJson() into FrequencyModel entries, repeat intervals,
 * repeat mode, frequency and end date, plus the message, alert and snooze values kept in Pill.
 * When that JSON is null or empty, initDefaults sets one 9:00 entry with count 1, repeat 1 and
 * today as start date. toTypeJson writes these values back under the keys loadFromJson reads, so
 * key names must change in both places together.
 */
package com.dralavia.periodcalendar.pill;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.AlertSetting;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PillCommon extends Pill implements Serializable {
    /**
     * A missing frenquency_list gives one 9:00 entry with count 1, but an empty array "[]" leaves
     * this list empty.
     */
    private ArrayList<FrequencyModel> frequencyList;
    /**
     * Values come from repeat_Interval, shifted on load when repeat is 4.
     */
    private ArrayList<Integer> repeatInterval;
    private int repeat;
    private int frequency;
    private long endRepeat;

    public PillCommon(Pill pill) {
        super(pill);
        // loadFromJson overwrites base fields such as message and alert setting, so it has to run
        // after super(pill).
        loadFromJson();
    }

    public String toTypeJson() {
        JSONObject obj = new JSONObject();
        // A JSONException stops the remaining puts, but the partly filled object is still
        // returned.
        try {
            // 起始日期
            obj.put("startDate", AppSettings.DateUtils.formatDate(
                    getStartDate()));
            // 提醒时间,剂量
            JSONArray array = new JSONArray();
            for (int i = 0; i < getFrequencyList().size(); i++) {
                FrequencyModel m = getFrequencyList().get(i);
                JSONObject object = new JSONObject();
                object.put("hour", m.getHour());
                object.put("minute", m.getMinute());
                object.put("count", m.getCount());
                array.put(object);
            }
            // The "frenquency" spelling matches what loadFromJson reads; renaming it on one side
            // only would drop the data on the next load.
            obj.put("frenquency_list", array);
            //重复频率
            JSONArray array1 = new JSONArray();
            for (int i = 0; i < getRepeatInterval().size(); i++) {
                array1.put(getRepeatInterval().get(i));
            }
            obj.put("repeat_Interval", array1);
            obj.put("repeat", getRepeat());
            obj.put("frenquency", getFrequency());
            //结束重复
            obj.put("end_repeat", getEndRepeat());
            //描述
            obj.put("describe", getMessage());
            //闹钟设置
            obj.put("alert_setting", getAlertSetting().toJsonString());
            //闹钟延时
            obj.put("snooze_interval", getSnoozeInterval());
            //闹钟重复
            obj.put("snooze_repeat", getSnoozeRepeat());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    private void loadFromJson() {
        if (getPillTypeJson() != null
                && !getPillTypeJson().equals("")) {
            try {
                JSONObject obj = new JSONObject(getPillTypeJson());
                frequencyList = new ArrayList<>();
                // optString returns the array's JSON text when the key holds an array, and that
                // text is parsed again below.
                String frequencyJson = obj.optString("frenquency_list", "");
                repeat = obj.optInt("repeat", 1);
                frequency = obj.optInt("frenquency", 0);
                endRepeat = obj.optLong("end_repeat", 0);
                setMessage(obj.optString("describe", ""));
                setAlertSetting(
                        new AlertSetting(
                                obj.optString("alert_setting",
                                        "")
                        )
                );

                if (!frequencyJson.equals("")) {
                    JSONArray array = new JSONArray(frequencyJson);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        FrequencyModel m = new FrequencyModel();
                        // Missing fields in an entry fall back to 9:00 and count 1, so
                        // {"minute":30} becomes 9:30 with count 1.
                        m.setHour(object.optInt("hour", 9));
                        m.setMinute(object.optInt("minute", 0));
                        m.setCount(object.optDouble("count", 1));
                        frequencyList.add(m);
                    }

                } else {
                    FrequencyModel m = new FrequencyModel();
                    m.setHour(9);
                    m.setMinute(0);
                    m.setCount(1);
                    frequencyList.add(m);
                }

                repeatInterval = new ArrayList<>();
                // The nested try stops a bad repeat_Interval from skipping the snooze fields read
                // after it; the list keeps what was added before the error.
                try {
                    String repeatList = obj.optString("repeat_Interval", "");
                    if (!repeatList.equals("")) {
                        if (repeatList.startsWith("[")) {
                            JSONArray array = new JSONArray(repeatList);
                            for (int i = 0; i < array.length(); i++) {
                                int value = array.getInt(i);
                                // for repeat mode 4, values from 100 up are stored with an offset
                                if (repeat == 4
                                        && value >= 100) {
                                    // Example: 105 is stored as (105 - 100) + 1 = 6, while 5 stays
                                    // 5.
                                    repeatInterval.add((value - 100) + 1);
                                } else {
                                    repeatInterval.add(value);
                                }
                            }
                        } else if (repeat == 3) {
                            // A plain number is kept only in mode 3, e.g. 7 gives [7]; for any
                            // other mode a non-array value leaves the list empty.
                            repeatInterval.add(obj.optInt("repeat_Interval", 0));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                int snoozeInterval = obj.optInt("snooze_interval", 0);
                int snoozeRepeat = obj.optInt("snooze_repeat", 0);
                // Example: repeat_remind true with snooze_repeat 2 keeps 2 repeats and interval 0,
                // because the fallback needs both stored values to be zero.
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
                // On a parse failure, fields not yet set keep their earlier values, and
                // initDefaults is not applied.
                e.printStackTrace();
            }
        } else {
            initDefaults();
        }
    }

    private void initDefaults() {
        frequencyList = new ArrayList<>();
        FrequencyModel m = new FrequencyModel();
        m.setHour(9);
        m.setMinute(0);
        m.setCount(1);
        frequencyList.add(m);

        this.repeatInterval = new ArrayList<>();

        this.setRepeat(1);
        this.setFrequency(0);
        this.setEndRepeat(0);
        setStartDate(AppSettings.DateUtils.getToday());
    }

    public ArrayList<FrequencyModel> getFrequencyList() {
        return frequencyList;
    }

    public ArrayList<Integer> getRepeatInterval() {
        return repeatInterval;
    }

    public int getRepeat() {
        return repeat;
    }

    public int getFrequency() {
        return frequency;
    }

    public long getEndRepeat() {
        // When compareDate returns -1, endRepeat is set to 0 in the field itself, so toTypeJson
        // also writes 0.
        if (AppSettings.DateUtils.compareDate(getStartDate(), endRepeat) == -1) {
            endRepeat = 0;
        }
        return endRepeat;
    }

    public void setEndRepeat(long endRepeat) {
        this.endRepeat = endRepeat;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
}
