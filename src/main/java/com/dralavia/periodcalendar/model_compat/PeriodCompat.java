/*
 * Extends Period with a created date, a sync flag, a start time mirrored from the menses start and
 * a pregnancy date. toJson builds a full record, while toDetailString writes the compact JSON that
 * parseDetails reads back; parseDetails also accepts a bare integer pregnancy date. Overriding
 * setMenses_start keeps startTime equal to the menses start. Overriding setPregnancy clears the
 * pregnancy date, so the pregnancy flag must be set before the date.
 */
package com.dralavia.periodcalendar.model_compat;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.Period;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodCompat extends Period {
	private long createDate;
	private boolean synced;
	private long startTime=0;
	private int pregnancyDate;
	public PeriodCompat(){}
	public PeriodCompat(long menses_start, int menses_length,
			int period_length, int uid, boolean pregnancy) {
		super(menses_start, menses_length, period_length, uid, pregnancy);
		this.startTime=menses_start;
	}
	public PeriodCompat(long menses_start, int menses_length,
			int period_length, int uid, boolean pregnancy,String pregnancyDate) {
		super(menses_start, menses_length, period_length, uid, pregnancy);
		this.startTime=menses_start;
		// Runs after the super constructor so the pregnancy flag is already set, which
		// parseDetails needs before it reads a JSON pregnancy date.
		parseDetails(pregnancyDate);
	}
	public PeriodCompat(PeriodCompat from){
		this.setMenses_start(from.getMenses_start());
		this.setMenses_length(from.getMenses_length());
		this.setPeriod_length(from.getPeriod_length());
		// setPregnancy resets the pregnancy date, so it has to run before the date is copied
		this.setPregnancy(from.isPregnancy());
		this.setPregnancyDate(from.getPregnancyDate());
		this.setStartTime(from.getStartTime());
		this.setUid(from.getUid());
		this.setCreateDate(from.getRecordTime());
	}
	/**
	 * Integer.MIN_VALUE marks an unset length. With check_invalid it becomes 0, and without it
	 * comes back raw; negative values pass through either way.
	 */
	public int getSafeMensesLength(boolean check_invalid){
		if(check_invalid){
			if(getMenses_length()==Integer.MIN_VALUE)
				return 0;
		}
		return getMenses_length();
	}
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("start",getMenses_start());
			// Uses the checked length, so an unset length is written as 0.
			json.put("period",getSafeMensesLength(true));
			json.put("cycle",getPeriod_length());
			json.put("pregnancy",isPregnancy());
			json.put("uid",getUid());
			json.put("pregnancy_date",getPregnancyDate());
			json.put("date_str",AppSettings.DateUtils.formatDate(getMenses_start()));
			json.put("createDate",getRecordTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	public String toJsonString() {
		return toJson().toString();
	}
	public void parseDetails(String details){
		if(details!=null && details.startsWith("{")){
			try {
				JSONObject json = new JSONObject(details);
				if(isPregnancy())setPregnancyDate(json.optInt("pregnancyDate", 0));
				String str = json.optString("date_str", "");
				// Reads "creatDate", the key toDetailString writes; the "createDate" key from
				// toJson is not read here.
				setCreateDate(json.optLong("creatDate", 0));
				// A non-empty date_str replaces the menses start, and through the override the
				// start time too.
				if(!str.equals("")){
					setMenses_start(AppSettings.DateUtils.parseDate(str));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try{
				// A null or non-numeric string throws NumberFormatException, which is caught and
				// leaves the pregnancy date unchanged.
				setPregnancyDate(Integer.parseInt(details));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
	}
	public String toDetailString(){
		JSONObject json = new JSONObject();
		try {
			json.put("date_str", AppSettings.DateUtils.formatDate(getMenses_start()));
			if(isPregnancy())json.put("pregnancyDate", pregnancyDate);
			json.put("creatDate", createDate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	public void setPregnancyDate(int pregnancyDate) {
		this.pregnancyDate = pregnancyDate;
	}
	public int getPregnancyDate() {
		return pregnancyDate;
	}
	@Override
	public void setPregnancy(boolean pregnancy) {
		setPregnancyDate(0);
		super.setPregnancy(pregnancy);
	}
	public boolean isSynced() {
		return synced;
	}
	public void setSynced(boolean synced) {
		this.synced = synced;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getStartTime() {
		return startTime;
	}
	@Override
	public void setMenses_start(long menses_start) {
		super.setMenses_start(menses_start);
		this.startTime= menses_start;
	}
	public long getRecordTime() {
		return createDate;
	}
	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}
}
