/*
 * Turns period records into list rows in one of three layouts chosen by viewType; any other type
 * returns convertView unchanged. Types 2 and 3 show formatted start and end dates from the
 * CycleCalculator. Type 1 adds a ClassicNewLogItemPeriodView bar to each row, with separate
 * branches for pregnancy records and for the first row. The periods list is held by reference;
 * setPeriods swaps it without calling notifyDataSetChanged.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.core.CycleCalculator;
import com.dralavia.periodcalendar.model_compat.PeriodCompat;
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.util.LanguageUtils;
import com.dralavia.periodcalendar.view.ClassicNewLogItemPeriodView;

import java.util.ArrayList;
import java.util.Locale;

public class PeriodLogAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<PeriodCompat> periods;
	private CycleCalculator dateFormatter;
	private int viewType;
	/**
	 * Handed to every type 1 period view; the adapter itself never reads it.
	 */
	private int selectedIndex;
	private Locale locale;
    private boolean editable;
	
	/**
	 * Without a view type it only holds the periods and the selected index (the report's settings).
	 */
	public PeriodLogAdapter(Context context, CycleCalculator df, ArrayList<PeriodCompat> periods) {
		this(context, df, periods, 0);
	}

	public PeriodLogAdapter(Context context, CycleCalculator df, ArrayList<PeriodCompat> periods, int viewType) {
		this.context = context;
		// The locale is read once here and used for all date formatting.
		this.locale = context.getResources().getConfiguration().locale;
		this.dateFormatter = df;
		this.periods = periods;
		this.viewType = viewType;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setPeriods(ArrayList<PeriodCompat> periods) {
		this.periods = periods;
	}
	
	public ArrayList<PeriodCompat> getPeriods() {
		return periods;
	}

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

	@Override
	public int getCount() {
		return periods.size();
	}

	@Override
	public Object getItem(int position) {
		return periods.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The start time serves as the row id, so ids are distinct only when start times are.
		return periods.get(position).getMenses_start();
	}

    @Override
    public boolean isEnabled(int position) {
        // Rows respond to clicks only in type 1 and only while isEditable() is true.
        return isEditable() && viewType == 1;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PeriodCompat period = periods.get(position);
		// The absolute value keeps end-date arithmetic forward: a length of -3 becomes 3, so a
		// type 2 row ends 3 days after its start.
		int menseLen = Math.abs(period.getSafeMensesLength(true));
		View mView = null;
		switch (viewType) {
		case 2:
		case 3:
			// Rows are inflated fresh on each call, so views are never recycled.
			mView = LayoutInflater.from(context).inflate(R.layout.classic_new_log_list_item, null);
			TextView menses_start_tv = (TextView) mView.findViewById(R.id.menses_start);
			TextView menses_end_tv = (TextView) mView.findViewById(R.id.menses_end);
			TextView period_len_tv = (TextView) mView.findViewById(R.id.period_length);
			
			menses_start_tv.setText(dateFormatter.formatDate(context, period.getMenses_start(), locale));
			
			// Type 2 ends at start plus menseLen and hides the length. Type 3 ends at start plus
			// the period length and shows that length plus one; a period length of 27 shows "28"
			// and ends 27 days after the start.
			if (viewType == 2) {
				period_len_tv.setVisibility(View.GONE);
				period_len_tv.setText("/");
				menses_end_tv.setText(dateFormatter.formatDate(context, dateFormatter.addDays(period.getMenses_start(), menseLen) , locale));
			} else {
				period_len_tv.setVisibility(View.VISIBLE);
				period_len_tv.setText("" + (period.getPeriod_length() + 1));
				menses_end_tv.setText(dateFormatter.formatDate(context, dateFormatter.addDays(period.getMenses_start(), period.getPeriod_length()), locale));
			}
			break;
		case 1:
			mView = LayoutInflater.from(context).inflate(R.layout.classic_new_log_list_item_period, null);
			TextView menses_start = (TextView) mView.findViewById(R.id.menses_start);
			TextView length = (TextView) mView.findViewById(R.id.length);
			LinearLayout v = (LinearLayout) mView.findViewById(R.id.item_period_view);
			ImageView iv = (ImageView)mView.findViewById(R.id.arrow);
			menses_start.setVisibility(View.GONE);
			length.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			iv.setVisibility(View.GONE);
            if (isEditable()) {
                iv.setVisibility(View.VISIBLE);
            }

			boolean synced = period.isSynced();
			if (period.isPregnancy()) {
				// This branch passes 4 instead of menseLen + 1, which here would wrap to
				// Integer.MIN_VALUE.
				if (period.getSafeMensesLength(true) == Integer.MAX_VALUE) {
					length.setVisibility(View.VISIBLE);
					length.setText("");
					// In pregnancy mode the first row leaves the length blank; other rows show the
					// period length with a unit from LanguageUtils.
					if (AppSettings.isPregnancyMode(context) && position == 0) {
						length.setText("");
					} else {
						int nums = period.getPeriod_length();
						length.setText(nums + " " + LanguageUtils.getDayUnit(nums, context));
					}

					menses_start.setVisibility(View.VISIBLE);
					menses_start.setText(context.getString(R.string.pregnant));
                    v.addView(new ClassicNewLogItemPeriodView(
                            context,
                            4,
                            period.getPeriod_length(),
                            -1,
                            period.getMenses_start(),
                            synced,
                            selectedIndex
                    ));
				} else {
                    v.setVisibility(View.VISIBLE);
                    length.setVisibility(View.GONE);
                    v.addView(new ClassicNewLogItemPeriodView(
                            context,
                            menseLen + 1,
                            period.getPeriod_length(),
                            -1,
                            period.getMenses_start(),
                            synced,
                            selectedIndex));
				}
			} else {
                v.setVisibility(View.VISIBLE);

                ClassicNewLogItemPeriodView pv;
				// First rows and later rows build the same view and differ only in the fourth
				// argument; pregnancy rows pass -1 there.
				if (position == 0) {
					pv = new ClassicNewLogItemPeriodView(context, menseLen + 1,
                            period.getPeriod_length(), -2, period.getMenses_start(), synced, selectedIndex);
				} else {
					pv = new ClassicNewLogItemPeriodView(context, menseLen + 1,
                            period.getPeriod_length(), 0,
							period.getMenses_start(), synced, selectedIndex);
				}
                v.addView(pv);
			}
			break;
		default:
			mView = convertView;
			break;
		}
		return mView;
	}

    public boolean isEditable() {
        return editable;
    }

}
