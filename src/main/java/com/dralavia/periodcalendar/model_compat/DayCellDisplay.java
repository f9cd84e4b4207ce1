package com.dralavia.periodcalendar.model_compat;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class DayCellDisplay {
	public boolean showIcon;
	public boolean showDot;
	public boolean showLine;
	public int backgroundColor, textColor, borderColor;
	public ArrayList<RepeatRecord> events;
	public int cellIndex;
	public int cellRow;
	public int cellColumn;
	public BBSItem bbsItem;
	public Bitmap bitmap;
	public Bitmap thumbnail;
	public boolean recycled = false;

	/**
	 * Skips null or already-recycled bitmaps. The fields still point at recycled bitmaps
	 * afterwards, and Android throws if one is drawn.
	 */
	public void recycleBitmaps() {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		if (thumbnail != null && !thumbnail.isRecycled())
			thumbnail.recycle();
	}
}
