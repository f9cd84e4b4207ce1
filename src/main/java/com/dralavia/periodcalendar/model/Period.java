package com.dralavia.periodcalendar.model;

import java.io.Serializable;

/**
 * One row of the period table: menses start (ms), menses length in days (negative = end not yet
 * confirmed, Integer.MIN_VALUE = invalid), cycle length in days, user id and pregnancy flag.
 */
public class Period implements Serializable {
    private long menses_start;
    private int menses_length;
    private int period_length;
    private int uid;
    private boolean pregnancy;

    public Period() {
    }

    public Period(long menses_start, int menses_length, int period_length, int uid, boolean pregnancy) {
        this.menses_start = menses_start;
        this.menses_length = menses_length;
        this.period_length = period_length;
        this.uid = uid;
        this.pregnancy = pregnancy;
    }

    public long getMenses_start() {
        return menses_start;
    }

    public void setMenses_start(long menses_start) {
        this.menses_start = menses_start;
    }

    public int getMenses_length() {
        return menses_length;
    }

    public void setMenses_length(int menses_length) {
        this.menses_length = menses_length;
    }

    public int getPeriod_length() {
        return period_length;
    }

    public void setPeriod_length(int period_length) {
        this.period_length = period_length;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean isPregnancy() {
        return pregnancy;
    }

    public void setPregnancy(boolean pregnancy) {
        this.pregnancy = pregnancy;
    }
}
