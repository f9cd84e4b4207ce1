/*
 * Carries what a day cell shows: intercourse and orgasm counts, events, a BBSItem and two bitmaps.
 */
package com.dralavia.periodcalendar.model_compat;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class DayCellDisplay {
	public boolean withCondom;
	public boolean showMoreCard;
	public boolean showAllCards;
	public int intercourseTotal, orgasmChoice, orgasmCount;
	public ArrayList<RepeatRecord> events;
	public int intercourseCount;
	public int daysPerIntercourse;
	public int daysPerOrgasm;
	public BBSItem bbsItem;
	public Bitmap bitmap;
	public Bitmap thumbnail;
	public boolean recycled = false;

	/**
	 * Frees both bitmaps' pixel memory, skipping null or already recycled ones; neither can be
	 * drawn afterwards.
	 */
	public void recycleBitmaps() {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		if (thumbnail != null && !thumbnail.isRecycled())
			thumbnail.recycle();
	}
}
