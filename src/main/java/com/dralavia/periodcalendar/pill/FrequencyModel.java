/*
 * Serializable holder for one reminder entry in PillCommon: an hour, a minute and a fractional
 * dose count, which PillCommon reads from and writes to JSON.
 */
package com.dralavia.periodcalendar.pill;

import java.io.Serializable;

public class FrequencyModel implements Serializable {
    int hour;
    int minute;
    double count;

    public double getCount() {
        return count;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setCount(double count) {
        this.count = count;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }
}
