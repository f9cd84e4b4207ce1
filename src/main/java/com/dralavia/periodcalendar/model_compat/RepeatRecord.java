/*
 * Plain holder of a timestamp, repeat count and done flag with unchecked getters and setters; all
 * start at zero or false.
 */
package com.dralavia.periodcalendar.model_compat;

public class RepeatRecord {
	private long timestamp;
	private int repeatCount;
	private boolean done;
	public int getRepeatCount() {
		return repeatCount;
	}
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public boolean isDone() {
		return done;
	}
	public void setDone(boolean done) {
		this.done = done;
	}
}
