package com.dralavia.periodcalendar.pill;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Snoozed pill alarm times, one per notification id (20000000 + pill id), kept in their own
 * preferences file. putAlarm takes effect on commit.
 */
public class PillAlarmStore {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public PillAlarmStore(Context context) {
        preferences = context.getSharedPreferences("pill_alarm", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public boolean hasAlarm(int id) {
        return preferences.contains(String.valueOf(id));
    }

    public long getAlarmTime(int id) {
        return preferences.getLong(String.valueOf(id), 0);
    }

    public void putAlarm(int id, long time) {
        editor.putLong(String.valueOf(id), time);
    }

    public void commit() {
        editor.commit();
    }
}
