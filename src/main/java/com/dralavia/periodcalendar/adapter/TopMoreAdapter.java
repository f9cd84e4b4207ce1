/*
 * Binds SettingItem entries to a menu list. The layout direction is chosen once in the constructor
 * from the hosting activity's locale, so the context must be a BaseActivity. Rows are recycled
 * through a ViewHolder stored as the view's tag. A row's type sets its decorations: 0 shows a
 * divider, 1 a divider and a check mark, 3 neither, and any other type only a divider.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.BaseActivity;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

public class TopMoreAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<SettingItem> items;
	private boolean isRtl;
	public TopMoreAdapter(Context context, ArrayList<SettingItem> items) {
		this.context = context;
		this.items = items;
		isRtl = AppSettings.isRtl(((BaseActivity)context).locale);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// isRtl is fixed for the adapter's life, so a recycled view always has the same layout as
		// a new one would.
		if (convertView == null) {
			if (isRtl){
				convertView = LayoutInflater.from(context).inflate(R.layout.ldrtl_top_more_list_item, null);
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.top_more_list_item, null);
			}
			holder = new ViewHolder();
			holder.titleView = (TextView)convertView.findViewById(R.id.item_title);
			holder.detailView = (TextView)convertView.findViewById(R.id.item_detail_key);
			holder.dividerView = (ImageView)convertView.findViewById(R.id.item_divider);
			holder.checkedView = (ImageView)convertView.findViewById(R.id.item_checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		SettingItem si = items.get(position);
		holder.titleView.setText(si.getTitle());
		// An empty detail hides the detail line; getSubtitle() must not return null.
		if (si.getSubtitle().equals("")) {
			holder.detailView.setVisibility(View.GONE);
		} else {
			holder.detailView.setVisibility(View.VISIBLE);
			holder.detailView.setText(si.getSubtitle());
		}
		// Each branch sets both views, so a recycled row never keeps a check mark or hidden
		// divider from the item it showed before.
		switch (si.getType()) {
		case 0:
			holder.dividerView.setVisibility(View.VISIBLE);
			holder.checkedView.setVisibility(View.GONE);
			break;
			
		case 1:
			holder.dividerView.setVisibility(View.VISIBLE);
			holder.checkedView.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.dividerView.setVisibility(View.GONE);
			holder.checkedView.setVisibility(View.GONE);
			break;

		default:
			holder.dividerView.setVisibility(View.VISIBLE);
			holder.checkedView.setVisibility(View.GONE);
			break;
		}
		return convertView;
	}
	/**
	 * Caches the four view lookups so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView titleView;
		TextView detailView;
		ImageView dividerView;
		ImageView checkedView;
	}
}
