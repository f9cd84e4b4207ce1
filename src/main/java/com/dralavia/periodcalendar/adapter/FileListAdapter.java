/*
 * Shows a file picker's list from two lists kept in step: a path and a flag for each row. Rows
 * flagged 1 show the raw text in the theme colour and hide the size and delete controls. Any other
 * flag shows the file's name and size and a delete control. That control passes the row position,
 * both lists and this adapter to FileSelectActivity.deleteFile, so the context must be that
 * activity.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.setting.FileSelectActivity;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> paths;
	private ArrayList<Integer> selectable;
	public FileListAdapter(Context context, ArrayList<String> paths, ArrayList<Integer> selectable){
		this.context=context;
		this.paths=paths;
		this.selectable=selectable;
	}

	@Override
	public int getCount() {
		
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view=null;
		// A new row is inflated on every call; convertView is not reused.
		view=LayoutInflater.from(context).inflate(R.layout.file_list_text, null);

		TextView tv = (TextView) view.findViewById(R.id.file_name);
		TextView size = (TextView) view.findViewById(R.id.file_size);
		RelativeLayout delete = (RelativeLayout) view.findViewById(R.id.btn_delete_layout);

		if (selectable.get(position) == 1){
			view.setClickable(true);
			size.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			tv.setText(paths.get(position));
			tv.setTextColor(context.getResources().getColor(R.color.theme_color));

		} else {
			view.setClickable(false);
			size.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
			tv.setTextColor(context.getResources().getColor(R.color.md_text_black));

			File f = new File(paths.get(position));
			tv.setText(f.getName());
			// Limits are strictly greater-than and division truncates: 1,572,864 bytes shows
			// "1MB", and exactly 1024 shows "1024bytes".
			if(f.length() > 1024 * 1024){
				size.setText(f.length()/(1024*1024)+"MB");
			} else if(f.length() > 1024){
				size.setText(f.length()/1024+"KB");
			} else {
				size.setText(f.length()+"bytes");
			}
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((FileSelectActivity)context).deleteFile(position, paths, selectable, FileListAdapter.this);
				}
			});
		}
		
		return view;
	}
	

}
