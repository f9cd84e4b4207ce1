/*
 * Holds one fertile window as three epoch-millisecond instants: start, ovulation day and end. Each
 * has its own setter with no checks, so the order among the three is never enforced here, and all
 * three read 0 until set.
 */
package com.dralavia.periodcalendar.model_compat;

/**
 * One fertile window of the conception report; all values epoch milliseconds.
 */
public class FertileWindow {
    private long fertileStart;
    private long ovulationDay;
    private long fertileEnd;

    public long getFertileStart() {
        return fertileStart;
    }

    public void setFertileStart(long fertileStart) {
        this.fertileStart = fertileStart;
    }

    public long getOvulationDay() {
        return ovulationDay;
    }

    public void setOvulationDay(long ovulationDay) {
        this.ovulationDay = ovulationDay;
    }

    public long getFertileEnd() {
        return fertileEnd;
    }

    public void setFertileEnd(long fertileEnd) {
        this.fertileEnd = fertileEnd;
    }
}
