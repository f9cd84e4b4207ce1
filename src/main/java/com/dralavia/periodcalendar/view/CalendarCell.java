/*
 * Base view for one calendar day that holds the per-day state and sizes a subclass paints from.
 * The sizing constructor fixes the cell size and picks size-dependent marker and text values from
 * the available width. It also loads both the normal and the reverse variant of each icon bitmap
 * through BitmapCache. onMeasure then reports that fixed size. Callers set the selected, today and
 * cycle-number state. CalendarCellForDefault calls getFlowType while drawing to read the flow
 * level out of the cell's note.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.dralavia.periodcalendar.core.BitmapCache;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;

import java.util.StringTokenizer;

public class CalendarCell extends View {
	protected int cellWidth, cellHeight;
    protected Context context;
    protected Bitmap pillIcon, intimateIcon, intimateCondomIcon, ovulationIcon, fertileIcon, spottingIcon;
    protected Bitmap fertileIconReverse, ovulationIconReverse, pillIconReverse, spottingIconReverse, intimateIconReverse, intimateCondomIconReverse;
    protected Paint paint;
    protected Matrix matrix;
    protected Cell cell;
    protected boolean today;
    protected boolean selected;
    protected float textSize;
    protected int markerSize;
    protected int markerOffset;
    /**
     * Cycle day number for this cell. The subclass drops its sign when drawing it, and a value of
     * 0 hides it.
     */
    protected int menseNum;
    /**
     * Flow level filled in by getFlowType. It starts at 0 and keeps its last parsed value between
     * calls.
     */
    protected int flowType = 0;
    /**
     * Resolved once per cell from color resources. The subclass picks one of them by flowType to
     * fill recorded menses days.
     */
    protected int mensesColor0, mensesColor1, mensesColor2, mensesColor3, mensesColor4;

    /**
     * Resolves the five menses colors and creates the Paint and Matrix that all drawing reuses. It
     * sets no size, so a cell built only through this constructor measures as 0 by 0.
     */
    public CalendarCell(Context context) {
        super(context);
        this.context = context;
        mensesColor0 = context.getResources().getColor(R.color.menses_color_0);
        mensesColor1 = context.getResources().getColor(R.color.menses_color_1);
        mensesColor2 = context.getResources().getColor(R.color.menses_color_2);
        mensesColor3 = context.getResources().getColor(R.color.menses_color_3);
        mensesColor4 = context.getResources().getColor(R.color.menses_color_4);

        paint = new Paint();
        matrix = new Matrix();
    }

    public CalendarCell(Context context, Cell cell, int width, int dpi) {
        this(context);
        this.cell = cell;
        // Seven columns share the width, and integer division drops the remainder. For example,
        // width 720 gives cellWidth 102.
        cellWidth = width / 7;
        cellHeight = cellWidth;
        // At exactly 320 dpi the height is fixed at 28 pixels instead of matching the width.
        if (dpi == 320) {
            cellHeight = 28;
        }
        textSize = 18f;
        // The first bound that width does not exceed picks markerSize, markerOffset and textSize.
        // For example, width 720 lands in the <= 720 branch (10, 7, 40f), and any width over 1080
        // gets the largest values.
        if (width <= 240) {
        	markerSize = 2;
            markerOffset = 0;
            textSize = 13.5f;
        } else if (width <= 320) {
            markerSize = 3;
            markerOffset = 0;
            textSize = 18f;
        } else if (width <= 480) {
            markerSize = 5;
            markerOffset = 0;
            textSize = 20f;
        } else if (width <= 600) {
            markerSize = 8;
            markerOffset = 6;
            textSize = 30f;
        } else if (width <= 640) {
            markerSize = 8;
            markerOffset = 6;
            textSize = 36f;
        } else if (width <= 720) {
            markerSize = 10;
            markerOffset = 7;
            textSize = 40f;
        } else if (width <= 1080) {
            markerSize = 10;
            markerOffset = 8;
            textSize = 45f;
        } else {
            markerSize = 14;
            markerOffset = 10;
            textSize = 60f;
        }

        // The subclass reloads any of these bitmaps that is null or recycled before drawing it.
        fertileIcon = BitmapCache.loadBitmap(context, R.drawable.icon_fertile);
        ovulationIcon = BitmapCache.loadBitmap(context, R.drawable.icon_ovulation_chart);
        pillIcon = BitmapCache.loadBitmap(context, R.drawable.icon_pill);
        intimateIcon = BitmapCache.loadBitmap(context, R.drawable.icon_intimate);
        intimateCondomIcon = BitmapCache.loadBitmap(context, R.drawable.icon_intimate_condom);
        spottingIcon = BitmapCache.loadBitmap(context, R.drawable.icon_spotting);
        fertileIconReverse = BitmapCache.loadBitmap(context, R.drawable.icon_fertile_reverse);
        ovulationIconReverse = BitmapCache.loadBitmap(context, R.drawable.icon_ovulation_reverse);
        pillIconReverse = BitmapCache.loadBitmap(context, R.drawable.icon_pill_reverse);
        intimateIconReverse = BitmapCache.loadBitmap(context, R.drawable.icon_intimate_reverse);
        intimateCondomIconReverse = BitmapCache.loadBitmap(context, R.drawable.icon_intimate_condom_reverse);
        spottingIconReverse = BitmapCache.loadBitmap(context, R.drawable.icon_spotting_reverse);

    }

    /**
     * Ignores the parent's measure specs and always reports the size set in the constructor.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(cellWidth, cellHeight);
    }

    // Reads the flow level stored under symptom id 24 ("id:value" entries separated by '#')
    protected void getFlowType() {
        // Requires a non-null cell and note, since both are dereferenced without checks.
        NoteCompat note = cell.getNote();
        String symptom = note.getSymptoms();
        if (symptom != null) {
            String split = "#";
            // Entries look like "3:1#24:2". Here the first token has id 3 and is skipped, and
            // "24:2" sets flowType to 2.
            StringTokenizer symptomGroup = new StringTokenizer(symptom, split);
            while (symptomGroup.hasMoreElements()){
                String s = symptomGroup.nextElement().toString();
                // The id is everything before the last ':'. A token without ':' makes lastIndexOf
                // return -1 and substring throw, and a non-numeric id or value throws
                // NumberFormatException.
                int id = Integer.valueOf(s.substring(0, s.lastIndexOf(":")));
                if (id == 24) {
                	String value = s.substring(s.lastIndexOf(":") + 1);
                    flowType = Integer.valueOf(value);
                    // Only the first id-24 entry counts; any later one is ignored.
                    break;
                }
            }
        }
    }
	
    /**
     * invalidate schedules a redraw so the selection outline appears or disappears.
     */
    public void setCellSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }
    
    public boolean isCellSelected() {
        return selected;
    }

    public void setToday(boolean today) {
        this.today = today;
        invalidate();
    }
    
    public boolean isToday() {
    	return today;
    }
    
    /**
     * There is no invalidate here, so a new number only shows on the next redraw.
     */
    public void setMenseNum(int num) {
        menseNum = num;
    }
}
