/*
 * Holds fertile-window lists, time bounds, three indices and display flags, with plain getters and
 * setters that check nothing.
 */
package com.dralavia.periodcalendar.model_compat;

import java.util.ArrayList;

public class CycleSettings {
	private boolean enabled;
	/**
	 * Both lists start empty rather than null, and the getters return these same objects, so
	 * callers that add to them change this instance.
	 */
	private ArrayList<FertileWindow> items=new ArrayList<FertileWindow>();
	private ArrayList<FertileWindow> extraItems=new ArrayList<FertileWindow>();
	private long beginTime;
	private long endTime;
	private long checkTime;
	/**
	 * The indices start at -1 and mode at 1 until a setter changes them; visible starts true and
	 * enabled false.
	 */
	private int firstIndex=-1,secondIndex=-1,thirdIndex=-1;
	private boolean visible=true;
	private int mode=1;
	public ArrayList<FertileWindow> getItems() {
		return items;
	}
	/**
	 * Keeps the passed list itself, so later changes by the caller show here, and null is
	 * accepted.
	 */
	public void setItems(ArrayList<FertileWindow> items) {
		this.items = items;
	}
	public ArrayList<FertileWindow> getExtraItems() {
		return extraItems;
	}
	public void setExtraItems(ArrayList<FertileWindow> extraItems) {
		this.extraItems = extraItems;
	}
	public long getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public long getCheckTime() {
		return checkTime;
	}
	public void setCheckTime(long checkTime) {
		this.checkTime = checkTime;
	}
	public int getFirstIndex() {
		return firstIndex;
	}
	public void setFirstIndex(int firstIndex) {
		this.firstIndex = firstIndex;
	}
	public int getSecondIndex() {
		return secondIndex;
	}
	public void setSecondIndex(int secondIndex) {
		this.secondIndex = secondIndex;
	}
	public int getThirdIndex() {
		return thirdIndex;
	}
	public void setThirdIndex(int thirdIndex) {
		this.thirdIndex = thirdIndex;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
}
