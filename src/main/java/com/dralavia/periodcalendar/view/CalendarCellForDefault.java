/*
 * Paints one month-grid day cell. It draws the menses fill or a predicted-menses outline, grid
 * edges, selection and today outlines, then up to five status icons, a note dot and the day and
 * cycle numbers. onDraw reads display settings from AppSettings on every draw and refreshes
 * flowType through getFlowType. On recorded (non-predicted) menses days the cell background is a
 * menses color, so white text and the reverse icon variants are used. Icons are placed in fixed
 * slots by a running count, and getIconX and getIconY turn each slot index into coordinates.
 */
package com.dralavia.periodcalendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.BitmapCache;
import com.dralavia.periodcalendar.model.Cell;
import com.dralavia.periodcalendar.model_compat.NoteCompat;
import com.dralavia.periodcalendar.pro.R;

public class CalendarCellForDefault extends CalendarCell {

    /**
     * Screen density, used to turn dp measures (padding, dot radius, stroke widths, text offsets)
     * into pixels.
     */
    private float density;
    private float padding;
    private float dotRadius;
    private float dayTextSize;
    private float cycleTextSize;
    private Typeface regularTypeface;
    private Typeface mediumTypeface;

    public CalendarCellForDefault(Context context, Cell cell, int width, int dpi) {
        super(context, cell, width, dpi);
        
        // Example: density 2 gives 8 px padding and a 6 px note-dot radius.
        density = context.getResources().getDisplayMetrics().density;
        padding = 4 * density;
        dotRadius = 3 * density;
        dayTextSize = context.getResources().getDimension(R.dimen.calendar_cell_day_text_size);
        cycleTextSize = context.getResources().getDimension(R.dimen.calendar_cell_cycle_day_text_size);
        
        // Font loading failures are swallowed. If a typeface stays null, the paint keeps its
        // current typeface, and setTypeface(null) later clears it to the default.
        try {
            regularTypeface = Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
            mediumTypeface = Typeface.createFromFile("/system/fonts/Roboto-Medium.ttf");
            if (regularTypeface != null) {
            	paint.setTypeface(regularTypeface);
            }
        } catch (Exception e) {}

    }

    /**
     * Maps an icon slot to its left edge, with padding removed from the cell width. Slots 0 to 2
     * sit in the right column, slot 3 in the middle and slot 4 on the left, and any other index
     * gives 0. Example: cellWidth 100, padding 8 and an icon 20 wide put slot 0 at (84 * 5 / 6) -
     * 10 + 8 = 68.
     */
    private float getIconX(int index) {
        float x = 0;
        switch (index) {
            case 0:
            case 1:
            case 2:
                // Every slot is centred using the fertile icon's size, so all icons are assumed to
                // share those dimensions, and fertileIcon must be non-null here.
                x = (cellWidth - padding * 2) * 5 / 6 - fertileIcon.getWidth() / 2.0f + padding;
                break;
            case 3:
                x = (cellWidth - padding * 2) * 3 / 6 - fertileIcon.getWidth() / 2.0f + padding;
                break;
            case 4:
                x = (cellWidth - padding * 2) * 1 / 6 - fertileIcon.getWidth() / 2.0f + padding;
                break;
        }
        return x;
    }

    /**
     * Maps an icon slot to its top edge. Slot 0 is at the top, slot 1 in the middle, and slots 2
     * to 4 along the bottom. Together with getIconX, this fills the right column top to bottom and
     * then the bottom row right to left.
     */
    private float getIconY(int index) {
        float y = 0;
        switch (index) {
            case 0:
                y = (cellHeight - padding * 2) * 1 / 6 - fertileIcon.getHeight() / 2.0f + padding;
                break;
            case 1:
                y = (cellHeight - padding * 2) * 3 / 6 - fertileIcon.getHeight() / 2.0f + padding;
                break;
            case 2:
            case 3:
            case 4:
                y = (cellHeight - padding * 2) * 5 / 6 - fertileIcon.getHeight() / 2.0f + padding;
                break;

        }
        return y;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setColor(0x00000000);
        paint.setAntiAlias(true);

        // The rect is drawn with a fully transparent color.
        canvas.drawRect(0, 0, cellWidth, cellHeight, paint);

        boolean isShowIcons = AppSettings.isShowIcons(context);
        boolean isShowPrediction = AppSettings.isPredictionEnabled(context);
        boolean isShowIntimate = AppSettings.isShowIntercourse(context);

        // Cells with no cell model or a day of 0 or less only get the grid edges in the else
        // branch.
        if (cell != null && cell.getDay() > 0) {
            getFlowType();
            // Closed path around the whole cell, used for the predicted-menses, selected and today
            // outlines. A stroke is centred on the path, so only its inner half lands inside the
            // view.
            Rect bounds = new Rect();
            
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(cellWidth, 0);
            path.lineTo(cellWidth, cellHeight);
            path.lineTo(0, cellHeight);
            path.close();

            // Predicted days are decorated only when prediction is enabled; recorded days always
            // are.
            if ((cell.isPrediction() && isShowPrediction) || !cell.isPrediction()) {

                String menseNumStr = String.valueOf(Math.abs(this.menseNum));

                // White text on recorded menses days, where the background is filled; the other
                // color everywhere else.
                if (cell.isMensesDay() && !cell.isPrediction()) {
                	paint.setColor(0xffffffff);
                } else {
                	paint.setColor(0xfffba2ac);
                }

                // 月经周期天数
                if (this.menseNum != 0) {
                    paint.setTextSize(cycleTextSize);
                    paint.getTextBounds(menseNumStr, 0, menseNumStr.length(), bounds);
                    // The cycle number's baseline sits at cellHeight - padding, so it appears in
                    // the bottom-left corner.
                    canvas.drawText(
                    		menseNumStr, padding, cellHeight - padding, paint);
                }

                // 月经
                if (cell.isMensesDay()) {
                    if (cell.isPrediction()) {
                    	if (isShowPrediction) {
                    		paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(density * 6);
                            paint.setColor(mensesColor1);
                            canvas.drawPath(path, paint);
                    	}
                    	
                    } else {
                        // Fills the view background by flow level. A flowType outside 0 to 4
                        // leaves the background unchanged.
                        switch (flowType) {
                            case 0:
                                setBackgroundColor(mensesColor0);
                                break;
                            case 1:
                                setBackgroundColor(mensesColor1);
                                break;
                            case 2:
                                setBackgroundColor(mensesColor2);
                                break;
                            case 3:
                                setBackgroundColor(mensesColor3);
                                break;
                            case 4:
                                setBackgroundColor(mensesColor4);
                                break;
                        }

                    }

                }
            }
            
            // Draws only the top and left grid edges of this cell.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x4d979797);
            paint.setStrokeWidth(3);
            canvas.drawLine(0, 0, cellWidth, 0, paint);
            canvas.drawLine(0, 0, 0, cellHeight, paint);
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density * 6);
            if (selected) {
                paint.setColor(0x8a000000);
                canvas.drawPath(path, paint);
            }
            
            // Drawn after the selected outline, so a selected today cell shows the today color.
            if (today) {
                paint.setColor(0xff00e4e7);
                canvas.drawPath(path, paint);
            }

            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);
            NoteCompat note = cell.getNote();

            // true when the day lies after the start of the last recorded period
            boolean afterLastPeriod = false;
            int menseCount = AppSettings.periods.size();
            if (menseCount > 0) {
	            if (cell.getNote().getDate() > AppSettings.periods.get(menseCount - 1).getMenses_start()) {
	            	afterLastPeriod = true;
	            }
            }

            // Next free icon slot. Each icon drawn advances it, so icons fill the slots in the
            // order the code draws them.
            int count = 0;
            // 排卵日
            boolean flag = false;
            if (isShowIcons && afterLastPeriod && !cell.isPrediction() && note.getTemperature() > 0) {
            	
            	// Each icon is reloaded through BitmapCache when it is null or recycled, and it is
            	// drawn only if the reload produced a usable bitmap.
            	if (ovulationIcon == null || ovulationIcon.isRecycled()) {
                    Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_ovulation_chart);
                    ovulationIcon = b;
                }
                if (ovulationIconReverse == null || ovulationIconReverse.isRecycled()) {
                    Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_ovulation_reverse);
                    ovulationIconReverse = b;
                }
            	
                if (cell.isMensesDay() && !cell.isPrediction()) {
                    if (ovulationIconReverse != null && !ovulationIconReverse.isRecycled()) {
                        canvas.drawBitmap(ovulationIconReverse, getIconX(count), getIconY(count), paint);
                        count++;
                    }
                } else {
                    if (ovulationIcon != null && !ovulationIcon.isRecycled()) {
                        canvas.drawBitmap(ovulationIcon, getIconX(count), getIconY(count), paint);
                        count++;
                    }
                }
                flag = true;
            }
            // 排卵日预测
            if (isShowIcons && (!cell.isPrediction() || isShowPrediction) && !flag && AppSettings.isOvulationShown(context)) {

                // 易孕期
                if (cell.isFertile() && !cell.isPrenancy()) {
                    if (fertileIcon == null || fertileIcon.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_fertile);
                        fertileIcon = b;
                    }
                    if (fertileIconReverse == null || fertileIconReverse.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_fertile_reverse);
                        fertileIconReverse = b;
                    }
                    if (cell.isMensesDay() && !cell.isPrediction()) {
                        if (fertileIconReverse != null && !fertileIconReverse.isRecycled()) {
                            canvas.drawBitmap(fertileIconReverse, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                    } else {
                        if (fertileIcon != null && !fertileIcon.isRecycled()) {
                            canvas.drawBitmap(fertileIcon, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                    }
                }

                if (cell.isOvulation() && !cell.isPrenancy()) {
                    if (ovulationIcon == null || ovulationIcon.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_ovulation_chart);
                        ovulationIcon = b;
                    }
                    if (ovulationIconReverse == null || ovulationIconReverse.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_ovulation_reverse);
                        ovulationIconReverse = b;
                    }
                	
                    if (cell.isMensesDay() && !cell.isPrediction()) {
                        if (ovulationIconReverse != null && !ovulationIconReverse.isRecycled()) {
                            canvas.drawBitmap(ovulationIconReverse, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                    } else {
                        if (ovulationIcon != null && !ovulationIcon.isRecycled()) {
                            canvas.drawBitmap(ovulationIcon, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                    }
                }
            }

            // 性生活
            if (note.isIntimate() && isShowIntimate) {
            	// A moods string starting with "#" selects the condom variant of the intimacy
            	// icon.
            	if (note.getMoods().startsWith("#")) {
                	if (intimateCondomIcon == null || intimateCondomIcon.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_intimate_condom);
                        intimateCondomIcon = b;
                    }
                	if (intimateCondomIconReverse == null || intimateCondomIconReverse.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_intimate_condom_reverse);
                        intimateCondomIconReverse = b;
                    }
                	if (cell.isMensesDay() && !cell.isPrediction()) {
                		if (intimateCondomIconReverse != null && !intimateCondomIconReverse.isRecycled()) {
                            canvas.drawBitmap(intimateCondomIconReverse, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                	} else {
                		if (intimateCondomIcon != null && !intimateCondomIcon.isRecycled()) {
                            canvas.drawBitmap(intimateCondomIcon, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                	}
                } else {
                    if (intimateIcon == null || intimateIcon.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_intimate);
                        intimateIcon = b;
                    }
                    if (intimateIconReverse == null || intimateIconReverse.isRecycled()) {
                        Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_intimate_reverse);
                        intimateIconReverse = b;
                    }
                    if (cell.isMensesDay() && !cell.isPrediction()) {
                        if (intimateIconReverse != null && !intimateIconReverse.isRecycled()) {
                            canvas.drawBitmap(intimateIconReverse, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                    } else {
                        if (intimateIcon != null && !intimateIcon.isRecycled()) {
                            canvas.drawBitmap(intimateIcon, getIconX(count), getIconY(count), paint);
                            count++;
                        }
                    }
                }
            }
            //经期斑点
            if (!cell.isMensesDay() && flowType != 0) {
                if (spottingIcon == null || spottingIcon.isRecycled()) {
                    Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_spotting);
                    spottingIcon = b;
                }
                if (spottingIconReverse == null || spottingIconReverse.isRecycled()) {
                    Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_spotting_reverse);
                    spottingIconReverse = b;
                }
                if (cell.isMensesDay() && !cell.isPrediction()) {
                    if (spottingIconReverse != null && !spottingIconReverse.isRecycled()) {
                        canvas.drawBitmap(spottingIconReverse, getIconX(count), getIconY(count), paint);
                        count++;
                    }
                } else {
                    if (spottingIcon != null && !spottingIcon.isRecycled()) {
                        canvas.drawBitmap(spottingIcon, getIconX(count), getIconY(count), paint);
                        count++;
                    }
                }
            }


            // 吃药
            if (!note.getPills().equals("")) {
                if (pillIcon == null || pillIcon.isRecycled()) {
                    Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_pill);
                    pillIcon = b;
                }
                if (pillIconReverse == null || pillIconReverse.isRecycled()) {
                    Bitmap b = BitmapCache.loadBitmap(getContext(), R.drawable.icon_pill_reverse);
                    pillIconReverse = b;
                }

                if (cell.isMensesDay() && !cell.isPrediction()) {
                    if (pillIconReverse != null && !pillIconReverse.isRecycled()) {
                        canvas.drawBitmap(pillIconReverse, getIconX(count), getIconY(count), paint);
                    }
                } else {
                    if (pillIcon != null && !pillIcon.isRecycled()) {
                        canvas.drawBitmap(pillIcon, getIconX(count), getIconY(count), paint);
                    }
                }
            }
            
            // 笔记
            if (note.hasNote()) {
                if (cell.isMensesDay() && !cell.isPrediction())
                    paint.setColor(0xffffffff);
                else 
                	paint.setColor(0xfffba2ac);
                
                canvas.drawCircle(padding + dotRadius, padding + dotRadius, dotRadius, paint);
            }

	        // Draws the day number when fewer than five slots have been used. Its baseline is 9dp
	        // plus the text height, so the top of the digits sits about 9dp from the top edge and
	        // 12dp from the left.
	        if (count < 5) {
	        	paint.setTypeface(mediumTypeface);
	            paint.setTextSize(dayTextSize);
	            if (cell.isMensesDay() && !cell.isPrediction()) {
	            	paint.setColor(0xffffffff);
	            } else {
	            	paint.setColor(0x8a000000);
	            }
	            String str = cell.getDay() + "";
	            paint.getTextBounds(str, 0, str.length(), bounds);
	            canvas.drawText(str, 12 * density, 9 * density + bounds.height(), paint);
	        }
        } else {
        	paint.setColor(0x4d979797);
            paint.setStrokeWidth(3);
            canvas.drawLine(0, 0, cellWidth, 0, paint);
            canvas.drawLine(0, 0, 0, cellHeight, paint);
        }
    }
}
