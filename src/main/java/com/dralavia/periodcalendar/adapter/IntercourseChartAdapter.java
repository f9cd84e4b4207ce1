/*
 * Each column is bound straight from one RepeatRecord, with no state beyond the list. The date
 * label uses the locale field of the hosting BaseActivity, so the context passed in must be a
 * BaseActivity or binding throws a ClassCastException.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model_compat.RepeatRecord;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

/**
 * The recent intercourse days as a horizontal chart: one column per day, its bar as high as the
 * times of that day (1 to 5 steps), the times above and the date below.
 */
public class IntercourseChartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<RepeatRecord> events;

    public IntercourseChartAdapter(Context context, ArrayList<RepeatRecord> events) {
        this.context = context;
        // A null list becomes an empty one, so the chart shows no columns instead of failing in
        // getItemCount.
        this.events = events == null ? new ArrayList<RepeatRecord>() : events;
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.intercourse_chart_item, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RepeatRecord record = events.get(position);
        View view = holder.itemView;
        ((TextView) view.findViewById(R.id.chart_item_count)).setText(String.valueOf(record.getRepeatCount()));
        ((TextView) view.findViewById(R.id.chart_item_date)).setText(
                AppSettings.DateUtils.formatDate(context, record.getTimestamp(), ((BaseActivity) context).locale));
        // The bar grows 16 dp per time, clamped to 1..5 steps: 3 times gives 48 dp, 0 still draws
        // one step and 9 draws five, while the label shows the real count.
        View bar = view.findViewById(R.id.chart_item_bar);
        ViewGroup.LayoutParams params = bar.getLayoutParams();
        float density = context.getResources().getDisplayMetrics().density;
        // Multiplying by density turns dp into pixels, e.g. 3 times at density 2.0 is 96 pixels.
        params.height = (int) (density * 16 * Math.max(1, Math.min(5, record.getRepeatCount())));
        bar.setLayoutParams(params);
    }
}
