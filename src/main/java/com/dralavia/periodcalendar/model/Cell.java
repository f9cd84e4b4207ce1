package com.dralavia.periodcalendar.model;

import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;

import java.io.Serializable;

/**
 * One calendar day. The note is never null: a day without a saved note carries a placeholder note
 * (id -1). The period is the one containing or preceding the day, or null. Screens pass a Cell as
 * the intent extra "cell".
 */
public class Cell implements Serializable {
    // day of month, 1..31; 0 for a filler cell outside the month
    private int day;
    private NoteCompat note;
    private PeriodCompat period;
    private boolean mensesDay;
    private boolean mensesStart;
    private boolean mensesEnd;
    // the menses flags come from a prediction, not from a recorded period
    private boolean prediction;
    private boolean fertile;
    private boolean ovulation;
    private boolean pregnancy;
    // -1 hidden, 0 low, 1 medium, 2 high
    private int pregnancy_chance = -1;

    public Cell(int day, NoteCompat note, PeriodCompat period) {
        this.day = day;
        this.note = note;
        this.period = period;
    }

    public int getDay() {
        return day;
    }

    public NoteCompat getNote() {
        return note;
    }


    public PeriodCompat getPeriod() {
        return period;
    }

    public boolean isMensesDay() {
        return mensesDay;
    }

    public void setMensesDay(boolean mensesDay) {
        this.mensesDay = mensesDay;
    }

    public boolean isMensesStart() {
        return mensesStart;
    }

    public void setMensesStart(boolean mensesStart) {
        this.mensesStart = mensesStart;
    }

    public boolean isMensesEnd() {
        return mensesEnd;
    }

    public void setMensesEnd(boolean mensesEnd) {
        this.mensesEnd = mensesEnd;
    }

    public boolean isPrediction() {
        return prediction;
    }

    public void setPrediction(boolean prediction) {
        this.prediction = prediction;
    }

    public boolean isFertile() {
        return fertile;
    }

    public void setFertile(boolean fertile) {
        this.fertile = fertile;
    }

    public boolean isOvulation() {
        return ovulation;
    }

    public void setOvulation(boolean ovulation) {
        this.ovulation = ovulation;
    }

    public boolean isPrenancy() {
        return pregnancy;
    }

    public void setPregnancy(boolean pregnancy) {
        this.pregnancy = pregnancy;
    }

    public int getPregnancy_chance() {
        return pregnancy_chance;
    }

    public void setPregnancy_chance(int pregnancy_chance) {
        this.pregnancy_chance = pregnancy_chance;
    }
}
