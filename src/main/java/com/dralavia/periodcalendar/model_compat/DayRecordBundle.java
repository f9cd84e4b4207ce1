/*
 * Groups one day's SettingItem record lists, its pills, a reminder flag and a color index so they
 * travel as one object.
 */
package com.dralavia.periodcalendar.model_compat;

import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pill.Pill;

import java.util.ArrayList;

public class DayRecordBundle {
	/**
	 * All four lists and the pill list start empty, so getters return null only after a setter was
	 * given null.
	 */
	private ArrayList<SettingItem> dayRecords=new ArrayList<SettingItem>(),noteRecords=new ArrayList<SettingItem>(),symptomRecords=new ArrayList<SettingItem>(),moodRecords=new ArrayList<SettingItem>();
	private ArrayList<Pill> pills=new ArrayList<Pill>();
	/**
	 * reminderEnabled starts false and colorIndex at 0.
	 */
	private boolean reminderEnabled=false;
	private int colorIndex;
	/**
	 * Getters hand out the stored lists themselves and setters keep the passed list, so the bundle
	 * and its callers share the same list objects.
	 */
	public ArrayList<SettingItem> getDayRecords() {
		return dayRecords;
	}
	public void setDayRecords(ArrayList<SettingItem> dayRecords) {
		this.dayRecords = dayRecords;
	}
	public ArrayList<SettingItem> getNoteRecords() {
		return noteRecords;
	}
	public void setNoteRecords(ArrayList<SettingItem> noteRecords) {
		this.noteRecords = noteRecords;
	}
	public ArrayList<SettingItem> getSymptomRecords() {
		return symptomRecords;
	}
	public void setSymptomRecords(ArrayList<SettingItem> symptomRecords) {
		this.symptomRecords = symptomRecords;
	}
	public ArrayList<SettingItem> getMoodRecords() {
		return moodRecords;
	}
	public void setMoodRecords(ArrayList<SettingItem> moodRecords) {
		this.moodRecords = moodRecords;
	}
	public ArrayList<Pill> getPills() {
		return pills;
	}
	public void setPills(ArrayList<Pill> pills) {
		this.pills = pills;
	}
	public boolean isReminderEnabled() {
		return reminderEnabled;
	}
	public void setReminderEnabled(boolean reminderEnabled) {
		this.reminderEnabled = reminderEnabled;
	}
	public int getColorIndex() {
		return colorIndex;
	}
	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}
}
