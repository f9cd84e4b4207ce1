/*
 * Holds one medication reminder and builds the reminder line shown for a given day. The object
 * carries its stored row fields plus schedule values parsed from a JSON string. loadFromJson keeps
 * the raw JSON in pillTypeJson and fills hour, minute, message, snooze values and the alert
 * setting from it; until it runs, pillTypeJson is empty and the describe methods use their
 * built-in defaults. getReminderText picks a describe method by pill type, and each of those
 * reparses pillTypeJson for its own cycle lengths. toJson writes only the row fields, so the
 * schedule travels inside the raw JSON string.
 */
package com.dralavia.periodcalendar.pill;

import android.content.Context;
import android.util.Log;

import com.dralavia.periodcalendar.BaseActivity;
import static com.dralavia.periodcalendar.core.AppSettings.DateUtils;
import com.dralavia.periodcalendar.core.PillRecordDao;
import com.dralavia.periodcalendar.model_compat.AlertSetting;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.AnalyticsTracker;
import com.dralavia.periodcalendar.util.LanguageUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Pill implements Serializable {

    private long id;
    private long uid;
    private String name = "";

    private int classify;
    private long date;
    private String memo = "";
    private int notificationSwitch;
    private long startDate;
    private long endDate;
    private int snoozeInterval;
    private int snoozeRepeat;
    private int pillType;
    /**
     * Raw schedule JSON; it has no setter, so only loadFromJson and the copy constructor change
     * it.
     */
    private String pillTypeJson = "";
    /**
     * Exposed as isTaken and setTaken.
     */
    private boolean enabled;
    private String extensionJson = "";
    private AlertSetting alertSetting;

    private int hour;
    private int minute;
    /**
     * Exposed as getMessage and setMessage, and filled from the describe key.
     */
    private String describe = "";

    public Pill() {
    }

    /**
     * Copies every field of pill, including the raw JSON and the values read from it.
     */
    public Pill(Pill pill) {
        // alertSetting is assigned by reference, so the copy and the source share one AlertSetting
        // object.
        id = pill.id;
        uid = pill.uid;
        name = pill.name;
        classify = pill.classify;
        date = pill.date;
        memo = pill.memo;
        notificationSwitch = pill.notificationSwitch;
        startDate = pill.startDate;
        endDate = pill.endDate;
        snoozeInterval = pill.snoozeInterval;
        snoozeRepeat = pill.snoozeRepeat;
        pillType = pill.pillType;
        pillTypeJson = pill.pillTypeJson;
        enabled = pill.enabled;
        extensionJson = pill.extensionJson;
        alertSetting = pill.alertSetting;
        hour = pill.hour;
        minute = pill.minute;
        describe = pill.describe;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getNotificationSwitch() {
        return notificationSwitch;
    }

    public void setNotificationSwitch(int notificationSwitch) {
        this.notificationSwitch = notificationSwitch;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getSnoozeInterval() {
        return snoozeInterval;
    }

    public void setSnoozeInterval(int snoozeInterval) {
        this.snoozeInterval = snoozeInterval;
    }

    public int getSnoozeRepeat() {
        return snoozeRepeat;
    }

    public void setSnoozeRepeat(int snoozeRepeat) {
        this.snoozeRepeat = snoozeRepeat;
    }

    public int getPillType() {
        return pillType;
    }

    public void setPillType(int pillType) {
        this.pillType = pillType;
    }

    public String getPillTypeJson() {
        return pillTypeJson;
    }

    public boolean isTaken() {
        return enabled;
    }

    public void setTaken(boolean enabled) {
        this.enabled = enabled;
    }

    public int getClassify() {
        return classify;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }

    public String getExtensionJson() {
        return extensionJson;
    }

    public void setExtensionJson(String extensionJson) {
        this.extensionJson = extensionJson;
    }

    public AlertSetting getAlertSetting() {
        return alertSetting;
    }

    public void setAlertSetting(AlertSetting alertSetting) {
        this.alertSetting = alertSetting;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }
    public String getMessage() {
        return describe;
    }

    public void setMessage(String describe) {
        this.describe = describe;
    }

    public void loadFromJson(Context context, String pillTypeJson) {
        // The raw string is kept even when it then fails to parse.
        this.pillTypeJson = pillTypeJson;
        // Null or empty JSON gives a new reminder that fires at the current hour and minute,
        // starts today, and has no end date and no snooze; the message is left unchanged in this
        // branch.
        if (pillTypeJson == null || pillTypeJson.equals("")) {

            //default setting
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            setHour(calendar.get(Calendar.HOUR_OF_DAY));
            setMinute(calendar.get(Calendar.MINUTE));
            setStartDate(DateUtils.getToday());
            setEndDate(0);
            setSnoozeInterval(0);
            setSnoozeRepeat(0);
            setAlertSetting(new AlertSetting(context, true));
        } else {

            try {
                // Only this constructor can throw. Missing keys fall back to 0 or empty, and
                // startDate and endDate are not touched. On a parse error none of the parsed
                // fields change.
                JSONObject jsonObject = new JSONObject(pillTypeJson);
                setHour(jsonObject.optInt("hour", 0));
                setMinute(jsonObject.optInt("minute", 0));
                setMessage(jsonObject.optString("describe", ""));
                setSnoozeInterval(jsonObject.optInt("snooze_interval", 0));
                setSnoozeRepeat(jsonObject.optInt("snooze_repeat", 0));
                setAlertSetting(new AlertSetting(context, jsonObject.optString("alert_setting", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getReminderText(BaseActivity activity, long day) {
        // classify 0 yields no text at all.
        if (getClassify() == 0) {
            return "";
        }
        String describe;
        if (getNotificationSwitch() == 1) {
            // Types 1 and 2 and any unlisted type use the daily-pill cycle.
            switch (getPillType()) {
                case 1:
                case 2:
                    describe = describeDailyPill(activity, this, day);
                    break;
                case 9:
                    describe = describeInjection(activity, this, day);
                    break;
                case 7:
                    describe = describePatch(activity, this, true, day);
                    break;
                case 5:
                    describe = describeRing(activity, day);
                    break;
                default:
                    describe = describeDailyPill(activity, this, day);
                    break;
            }
        } else {
            // Any switch value other than 1 shows the same off text whatever the type.
            describe = activity.getString(R.string.reminder_off);
        }
        return describe;
    }

    private String describeDailyPill(BaseActivity activity, Pill pill, long day) {
        StringBuilder sb = new StringBuilder();
        // The defaults of 21 pill days and 7 break days apply when the JSON is empty, unreadable
        // or lacks the keys.
        int continuePillDay = 21;
        int breakPillDay = 7;
        boolean takePillContinuously = false;
        if (getPillTypeJson() != null && !getPillTypeJson().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(getPillTypeJson());
                continuePillDay = jsonObject.optInt("continue_pill_days", 21);
                breakPillDay = jsonObject.optInt("break_days", 7);
                takePillContinuously = jsonObject.optBoolean("everyday_pill", false);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(activity, "Pill", 0, e, "");
                e.printStackTrace();
            }
        }
        long startDate = pill.getStartDate();
        // Before the start date only the first-dose time is shown: the start date with the
        // reminder hour and minute.
        if (startDate > day) {
            sb.append(activity.getString(R.string.take_pill_time));
            Calendar tempDate = Calendar.getInstance();
            tempDate.setTimeInMillis(startDate);
            tempDate.set(Calendar.HOUR_OF_DAY, pill.getHour());
            tempDate.set(Calendar.MINUTE, pill.getMinute());
            sb.append(DateUtils.formatDate(activity, tempDate.getTimeInMillis(), activity.locale));
        } else {
            // For continuous daily intake nothing is appended, so the result is an empty string.
            if (!takePillContinuously) {
                try {
                    day = DateUtils.startOfDay(day);

                    // Elapsed milliseconds divided by 86,400,000 gives days. Rounding half up
                    // absorbs a 23- or 25-hour day at a clock change, so 0.96 still counts as 1.
                    long time = day - startDate;
                    double v = time / 8.64E07;
                    BigDecimal bigDecimal = new BigDecimal(v);

                    double value = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

                    // This is the position in the repeating cycle. With 21 and 7, day 5 after the
                    // start shows pill 6 of 21. Day 51 gives 51 mod 28 = 23, which is break day
                    // 23-21+1 = 3 of 7.
                    value = (int) value % (continuePillDay + breakPillDay);
                    // The unit word comes from the pill-day count and is reused for the break
                    // message.
                    String daysUnit = LanguageUtils.getDayUnit(continuePillDay, activity).toLowerCase();
                    if (value < continuePillDay) {
                        if (activity.locale.getLanguage().toLowerCase().equals("es")) {
                            sb.append("Pastilla" + ((int) value + 1) + " de " + continuePillDay);
                        } else {
                            sb.append(activity.getString(R.string.take_pill_days, ((int) value + 1), continuePillDay, daysUnit));
                        }
                    } else {
                        value = value - continuePillDay + 1;
                        sb.append(activity.getString(R.string.break_pill_tip));
                        sb.append(",\n");

                        if (activity.locale.getLanguage().toLowerCase().equals("es")) {
                            sb.append("Pastilla" + ((int) value) + " de " + breakPillDay);
                        } else {
                            sb.append(activity.getString(R.string.take_pill_days, ((int) value), breakPillDay, daysUnit));
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged, and the text built so far is returned.
                    AnalyticsTracker.getInstance().logError(activity, "Pill", 1, e, "");
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    private String describeInjection(BaseActivity activity, Pill pill, long day) {
        // The interval between injections, in weeks, defaults to 12.
        int week = 12;
        if (getPillTypeJson() != null && !getPillTypeJson().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(getPillTypeJson());
                week = jsonObject.optInt("week", 12);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(activity, "Pill", 2, e, "");
                e.printStackTrace();
            }
        }
        long startDate = pill.getStartDate();
        // Steps forward one whole interval at a time, so the result is the first injection on or
        // after day. With 12 weeks and day 100 days after the start, 84 is still earlier and 168
        // is shown. A start already on or after day is shown as is.
        while (startDate < day) {
            startDate = startDate + week * 7 * 86400000L;
        }
        return activity.getString(R.string.contraceptive_injection_next_time) + DateUtils.formatDate(activity, startDate, activity.locale);
    }

    private String describePatch(BaseActivity activity, Pill pill, boolean showNextPatchTime, long day) {
        StringBuilder sb = new StringBuilder();
        // Only the break length is configurable; the patch phase is fixed at 21 days below.
        int breakPillDay = 7;
        if (getPillTypeJson() != null && !getPillTypeJson().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(getPillTypeJson());
                breakPillDay = jsonObject.optInt("break_days", 7);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(activity, "Pill", 3, e, "");
                e.printStackTrace();
            }
        }
        // Before the start date only the first application time is shown.
        if (pill.getStartDate() > day) {
            sb.append(activity.getString(R.string.apply_patch_time));
            Calendar tempDate = Calendar.getInstance();
            tempDate.setTimeInMillis(pill.getStartDate());
            tempDate.set(Calendar.HOUR_OF_DAY, pill.getHour());
            tempDate.set(Calendar.MINUTE, pill.getMinute());
            sb.append(DateUtils.formatDate(activity, tempDate.getTimeInMillis(), activity.locale));
        } else {
            long nowTime = DateUtils.startOfDay(day);
            long startTime = pill.getStartDate();
            // Uses the same half-up rounding to whole days as the daily pill.
            double v = (nowTime - startTime) / 8.64E07;
            BigDecimal bigDecimal = new BigDecimal(v);
            long value = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            // a cycle is 21 days with patches followed by the break days
            long dayInCycle = value % (21 + breakPillDay);
            // Writes the cycle position and raw day count to the error log on every call.
            Log.e("value", dayInCycle + "..." + value);
            if (dayInCycle < 21) {
                // weekth runs 1..3 and day_in_week 1..7 after the increments. For example,
                // dayInCycle 9 gives week 2, day 3.
                int weekth = (int) (dayInCycle / 7);
                int day_in_week = (int) (dayInCycle % 7);
                weekth++;
                day_in_week++;
                // getReminderText always passes true, so the next application time always leads
                // the text.
                if (showNextPatchTime) {
                    sb.append(activity.getString(R.string.apply_patch_time));

                    Calendar nextDate = buildCalendar(day, pill.getHour(), pill.getMinute());
                    if (weekth < 3) {
                        // This lands on the next patch day. dayInCycle 9 plus 7-3+1=5 gives 14, the
                        // first day of week 3.
                        nextDate.add(Calendar.DAY_OF_YEAR, 7 - day_in_week + 1);
                    } else {
                        // In week 3 the break is skipped as well. dayInCycle 16 plus 7-3+7+1=12
                        // gives 28, the first day of the next cycle.
                        nextDate.add(Calendar.DAY_OF_YEAR, 7 - day_in_week + breakPillDay + 1);
                    }
                    sb.append(DateUtils.formatDate(activity, nextDate.getTimeInMillis(), activity.locale));
                    sb.append("\n");
                }
                // The patch word in the current locale, lowercased with that locale.
                String tempString = activity.getResources().getString(R.string.contracptive_patch).toLowerCase(activity.locale);
                // A few languages get hand-built sentences. Every other language fills the
                // take_pill_days template with the day in the week, the patch word followed by the
                // week number, and an empty unit.
                if (activity.locale.getLanguage().equals("ko")) {
                    sb.append("오늘은 " + day_in_week + "번째 장을 부착한 " + weekth + activity.getResources().getString(R.string.contracptive_patch).toLowerCase(activity.locale) + " 날입니다.");
                } else if (activity.locale.getLanguage().equals("zh")) {
                    if ((("" + activity.locale.getCountry())).equals("CN")) {
                        sb.append("今天是避孕贴第" + weekth + "贴的第" + day_in_week + "天");
                    } else {
                        sb.append("今天是避孕貼第" + weekth + "貼的第" + day_in_week + "天");
                    }
                } else if (activity.locale.getLanguage().equals("es")) {
                    sb.append("Hoy es el día " + day_in_week + " del " + weekth + " " + tempString);
                } else if (activity.locale.getLanguage().equals("ru")) {
                    sb.append("Сегодня "+day_in_week+"дн. пластыря"+weekth);
                }else {
                    sb.append(activity.getResources().getString(R.string.take_pill_days, day_in_week, tempString + weekth, ""));
                }
            } else {
                sb.append(activity.getString(R.string.apply_patch_time));
                Calendar nextDate = buildCalendar(day, pill.getHour(), pill.getMinute());
                // During the break, dayInCycle runs 21..27. addDay+1 equals
                // breakPillDay-(dayInCycle-21), which reaches the next cycle start. With dayInCycle
                // 23 and a break of 7, that is 5 days, giving 28.
                int addDay = breakPillDay - (((int) dayInCycle - 21) + 1);
                nextDate.add(Calendar.DAY_OF_YEAR, addDay + 1);
                sb.append(DateUtils.formatDate(activity, nextDate.getTimeInMillis(), activity.locale));
            }
        }
        return sb.toString();
    }

    private String describeRing(BaseActivity activity, long day) {
        StringBuilder sb = new StringBuilder();
        // Wear and break lengths default to 21 and 7 days.
        int continueDays = 21;
        int breakDays = 7;
        if (getPillTypeJson() != null && !getPillTypeJson().equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(getPillTypeJson());
                continueDays = jsonObject.optInt("continue_days", 21);
                breakDays = jsonObject.optInt("break_days", 7);
            } catch (JSONException e) {
                AnalyticsTracker.getInstance().logError(activity, "Pill", 4, e, "");
                e.printStackTrace();
            }
        }
        // Only days up to today get text; a later day gives an empty result.
        if (DateUtils.startOfDay(day) <= DateUtils.getToday()) {
            // The branches below treat index 0 as the latest record and the last index as the
            // earliest.
            ArrayList<PillRecord> pillRecords = new PillRecordDao().getRecords(activity, getId(), true);
            if (pillRecords.size() != 0) {
                if (day >= pillRecords.get(0).getDate()) {
                    int duration = DateUtils.daysBetween(pillRecords.get(0).getDate(), day);
                    // Status -1 starts a break, so the next step is insertion breakDays after the
                    // record, shown only inside that break. With 7, day 3 after the record shows
                    // insertion on day 7, and day 8 shows nothing.
                    if (pillRecords.get(0).getStatus() == -1) {
                        if (duration < breakDays) {
                            sb.append(activity.getString(R.string.insert_ring_time));
                            sb.append(" ");
                            sb.append(DateUtils.formatDate(activity, DateUtils.addDays(pillRecords.get(0).getDate(), breakDays), activity.locale));
                        }
                    } else {
                        // Any other status starts wear. Within continueDays the removal date is
                        // shown, then during the following break the next insertion date. With 21
                        // and 7, day 10 shows removal on day 21, day 24 shows insertion on day 28,
                        // and day 30 shows nothing.
                        if (duration < continueDays) {
                            sb.append(activity.getString(R.string.remove_ring_time));
                            sb.append(" ");
                            sb.append(DateUtils.formatDate(activity, DateUtils.addDays(pillRecords.get(0).getDate(), continueDays), activity.locale));
                        } else if (duration < continueDays + breakDays) {
                            sb.append(activity.getString(R.string.insert_ring_time));
                            sb.append(" ");
                            sb.append(DateUtils.formatDate(activity, DateUtils.addDays(pillRecords.get(0).getDate(), continueDays + breakDays), activity.locale));
                        }
                    }
                } else {
                    // A day between records finds the first record on or before it, then describes
                    // the entry just before that in the list, the next later event. Day is earlier
                    // than record 0 but not earlier than the last record, so the match is at index
                    // 1 or more and recordIndex - 1 is valid. A day before every record gets no
                    // text.
                    if (day >= pillRecords.get(pillRecords.size() - 1).getDate()) {
                        int recordIndex = 0;
                        for (int k = 0; k < pillRecords.size(); k++) {
                            if (pillRecords.get(k).getDate() <= day) {
                                recordIndex = k;
                                break;
                            }
                        }
                        PillRecord pillRecord = pillRecords.get(recordIndex - 1);
                        // The next event is described by its own status: -1 means removal,
                        // anything else insertion.
                        if (pillRecord.getStatus() == -1) {
                            sb.append(activity.getString(R.string.remove_ring_time));
                        } else {
                            sb.append(activity.getString(R.string.insert_ring_time));
                        }
                        sb.append(" ");
                        sb.append(DateUtils.formatDate(activity, pillRecord.getDate(), activity.locale));
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Combines the given day's start with the reminder hour and minute; used for the patch's next
     * application time.
     */
    private Calendar buildCalendar(long date, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(DateUtils.startOfDay(date));
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }


    /**
     * Writes the stored row fields and the raw pillTypeJson. Hour, minute, message, snooze values,
     * the alert setting and the taken flag are not written as separate keys, so they appear here
     * only as they stand inside that JSON string.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", getId());
            jsonObject.put("uid", getUid());
            jsonObject.put("name", getName());
            jsonObject.put("classify", getClassify());
            jsonObject.put("date", getDate());
            jsonObject.put("memo", getMemo());
            jsonObject.put("pill_extension_json", getExtensionJson());
            jsonObject.put("notification_switch", getNotificationSwitch());
            jsonObject.put("start_date", getStartDate());
            jsonObject.put("end_date", getEndDate());
            jsonObject.put("pill_type", getPillType());
            jsonObject.put("pill_type_json", getPillTypeJson());
        } catch (JSONException e) {
            // On failure the partly filled object is returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

}
