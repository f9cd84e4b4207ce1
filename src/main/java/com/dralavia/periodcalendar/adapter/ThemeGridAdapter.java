/*
 * Shows ThemeItem entries in a grid. Each cell shows the theme's preview, its name and a mark when
 * the item reports that it is selected.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.model.ThemeItem;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

/**
 * Grid adapter of ThemeListActivity: preview picture, label and a mark on the theme in use. It
 * shows the caller's list as it is, so the screen refills it and calls notifyDataSetChanged.
 */
public class ThemeGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ThemeItem> themes;

    public ThemeGridAdapter(Context context, ArrayList<ThemeItem> themes) {
        this.context = context;
        this.themes = themes;
    }

    @Override
    public int getCount() {
        return themes.size();
    }

    @Override
    public Object getItem(int position) {
        return themes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the theme's own id rather than the position, so the id passed to a click handler
        // names the theme even after the list is refilled in another order.
        return themes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.theme_grid_item, parent, false);
        }
        ThemeItem item = themes.get(position);
        ImageView image = (ImageView) convertView.findViewById(R.id.theme_img);
        TextView name = (TextView) convertView.findViewById(R.id.theme_name);
        ImageView selected = (ImageView) convertView.findViewById(R.id.theme_selected);
        image.setImageResource(item.getImageRes());
        name.setText(item.getName());
        // The mark is set both ways on every bind, because a recycled cell would otherwise keep
        // the previous theme's mark.
        selected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
