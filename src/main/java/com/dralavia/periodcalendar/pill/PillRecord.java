package com.dralavia.periodcalendar.pill;

import java.io.Serializable;

/**
 * One record of a pill on a day: status 1 = taken (or ring inserted), -1 = ring removed.
 */
public class PillRecord implements Serializable {
    private long pillId;
    private int status;
    private long date;

    public long getPillId() {
        return pillId;
    }

    public void setPillId(long pillId) {
        this.pillId = pillId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
