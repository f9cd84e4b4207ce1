/*
 * Holds a report's title and subtitle, a PeriodLogAdapter, sync options and two period lists, with
 * getters and setters that neither check nor copy values.
 */
package com.dralavia.periodcalendar.model_compat;

import com.dralavia.periodcalendar.adapter.PeriodLogAdapter;

import java.util.ArrayList;

public class ReportData {
	private String title,subtitle;
	private PeriodLogAdapter settings;
	/**
	 * autoSync starts true and interval at 1.
	 */
	private boolean autoSync=true;
	private int interval=1;
	/**
	 * dirty starts false, and no setter touches it, so callers must set it themselves after
	 * changing the lists.
	 */
	private boolean dirty;
	/**
	 * Both lists start empty; getters return these same objects, so adding to a returned list
	 * changes this report.
	 */
	private ArrayList<PeriodCompat> periods=new ArrayList<PeriodCompat>();
	private ArrayList<PeriodCompat> deletedPeriods=new ArrayList<PeriodCompat>();
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public PeriodLogAdapter getSettings() {
		return settings;
	}
	public void setSettings(PeriodLogAdapter settings) {
		this.settings = settings;
	}
	public boolean isAutoSync() {
		return autoSync;
	}
	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	public ArrayList<PeriodCompat> getPeriods() {
		return periods;
	}
	public void setPeriods(ArrayList<PeriodCompat> periods) {
		this.periods = periods;
	}
	public ArrayList<PeriodCompat> getDeletedPeriods() {
		return deletedPeriods;
	}
	public void setDeletedPeriods(ArrayList<PeriodCompat> deletedPeriods) {
		this.deletedPeriods = deletedPeriods;
	}
}
