/*
 * Each bind computes its day as baseDay plus the position, so the strip keeps no list of dates and
 * can show count days. The constructor cuts the period range and the bounds to the start of their
 * day, so the comparisons in onBindViewHolder match whole days. Taps reach the OnDateClickListener
 * as positions, not days.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.pro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A horizontal strip of days, one column of dayWidth pixels each. Item i is the day baseDay + i
 * and its view's tag is i. Days between selStart and selEnd are marked as the period, the day at
 * selectedOffset is bold, and days outside minDay..maxDay stay blank and can't be tapped.
 */
public class DateListAdapter extends RecyclerView.Adapter<DateListAdapter.DayHolder> {

    /**
     * pos is the item position, so the tapped day is baseDay plus pos days.
     */
    public interface OnDateClickListener {
        void onDateClick(int pos);
    }

    private Context context;
    private long baseDay;
    /**
     * A position, not a day; a value outside 0..count - 1 leaves no item bold.
     */
    private int selectedOffset;
    private int dayWidth;
    private long selStart;
    private long selEnd;
    private long minDay;
    private long maxDay;
    /**
     * The item count does not depend on minDay..maxDay; items past the bounds are drawn blank.
     */
    private int count;
    private OnDateClickListener listener;
    private SimpleDateFormat weekFormat;

    public DateListAdapter(Context context, long baseDay, int selectedOffset, int dayWidth, long selStart,
                           long selEnd, long minDay, long maxDay, int count) {
        this.context = context;
        this.baseDay = baseDay;
        this.selectedOffset = selectedOffset;
        this.dayWidth = dayWidth;
        // Cutting to the start of the day matters for comparisons with day items: a selStart of
        // 18:00 would otherwise leave out its own day when that day's item falls at midnight,
        // before 18:00.
        this.selStart = AppSettings.DateUtils.startOfDay(selStart);
        this.selEnd = AppSettings.DateUtils.startOfDay(selEnd);
        this.minDay = AppSettings.DateUtils.startOfDay(minDay);
        this.maxDay = AppSettings.DateUtils.startOfDay(maxDay);
        this.count = count;
        Locale locale = context.getResources().getConfiguration().locale;
        // Short weekday name in the configured locale, e.g. "Mon" in English.
        weekFormat = new SimpleDateFormat("EEE", locale);
    }

    /**
     * Only items bound afterwards take the new width; items already shown keep the old one until
     * they are rebound.
     */
    public void setDayWidth(int dayWidth) {
        this.dayWidth = dayWidth;
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_date_list, parent, false);
        return new DayHolder(view);
    }

    @Override
    public void onBindViewHolder(DayHolder holder, final int position) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Every item gets the same fixed width so the columns line up, whatever width the layout
        // file gives.
        params.width = dayWidth;
        holder.itemView.setLayoutParams(params);
        // The position tag lets code that holds only the view find its item.
        holder.itemView.setTag(position);

        long day = AppSettings.DateUtils.addDays(baseDay, position);
        // Holders are recycled, so this branch resets the text and background and removes the
        // click handling a previous in-range day may have set.
        if (day < minDay || day > maxDay) {
            holder.weekText.setText("");
            holder.dayText.setText("");
            holder.dayText.setBackgroundResource(0);
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
            return;
        }
        holder.weekText.setText(weekFormat.format(day));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        holder.dayText.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        boolean inPeriod = day >= selStart && day <= selEnd;
        // Resource 0 removes the background, so a recycled period day loses its mark.
        holder.dayText.setBackgroundResource(inPeriod ? R.drawable.bg_date_list_period : 0);
        holder.dayText.setTextColor(context.getResources().getColor(inPeriod ? R.color.white : R.color.md_text_black));
        // Both styles are set explicitly so a recycled item that was bold does not stay bold.
        holder.dayText.setTypeface(null, position == selectedOffset ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after binding still gets the taps.
                if (listener != null) {
                    listener.onDateClick(position);
                }
            }
        });
    }

    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView weekText;
        final TextView dayText;

        DayHolder(View view) {
            super(view);
            weekText = (TextView) view.findViewById(R.id.week_text);
            dayText = (TextView) view.findViewById(R.id.day_text);
        }
    }
}
