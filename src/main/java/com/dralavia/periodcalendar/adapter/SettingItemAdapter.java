/*
 * Binds SettingItem rows to one of two layouts: a header layout for type 5 and one shared item
 * layout for every other type. The child views it finds are cached in a ViewHolder kept as the
 * row's tag. getItemViewType clamps the type so that getView and the list's view recycler agree on
 * which rows may share a view. Each bind sets the visibility of every optional child, because a
 * recycled row still shows whatever its previous item set.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.periodcalendar.model.SettingItem;
import com.dralavia.periodcalendar.pro.R;

import java.util.ArrayList;

/**
 * List adapter of the settings screens. It shows the caller's list as it is (no copy), so a
 * screen clears and refills its list and then calls notifyDataSetChanged. Row types: 0 plain,
 * 1 switch, 2 icon and subtitle, 3 no divider, 4 image on the right (the pet), 5 group header,
 * 6 HTML title. Switch rows only show the state; the screens toggle it in onItemClick.
 */
public class SettingItemAdapter extends BaseAdapter {
    /**
     * Must be greater than the highest row type in use (6). The list keeps one scrap heap per type
     * and indexes it by getItemViewType.
     */
    private static final int TYPE_COUNT = 7;
    private Context context;
    private ArrayList<SettingItem> items;

    public SettingItemAdapter(Context context, ArrayList<SettingItem> items) {
        this.context = context;
        this.items = items;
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
        // The id is the position, so ids are not stable across a refill and only identify the row
        // currently at that position.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).getType();
        // Any type outside 0..6 falls back to the plain row. For example, 9 or -1 is drawn as type
        // 0, so the recycler never sees an index it has no heap for.
        return type >= 0 && type < TYPE_COUNT ? type : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingItem item = items.get(position);
        int type = getItemViewType(position);
        ViewHolder holder;
        // The list only hands back a convertView made for the same view type, so a header view
        // never reaches the item branch and the other way round.
        if (convertView == null) {
            holder = new ViewHolder();
            // The header layout only fills title, so every other holder field stays null for these
            // rows. That is fine only because type 5 returns before those fields are used.
            if (type == 5) {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_list_header, parent, false);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.setting_list_item, parent, false);
                holder.icon = convertView.findViewById(R.id.item_icon);
                holder.subtitle = convertView.findViewById(R.id.item_subtitle);
                holder.video = convertView.findViewById(R.id.item_video);
                holder.checkbox = convertView.findViewById(R.id.item_switch);
                holder.image = convertView.findViewById(R.id.item_image);
                holder.arrow = convertView.findViewById(R.id.item_arrow);
                holder.divider = convertView.findViewById(R.id.item_divider);
            }
            holder.title = convertView.findViewById(R.id.item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only type 6 parses its title as HTML; every other type sets the text as given, so tags
        // would show literally.
        if (type == 6) {
            holder.title.setText(Html.fromHtml(item.getTitle()));
        } else {
            holder.title.setText(item.getTitle());
        }
        // Headers stop here, before any of the null holder fields are touched.
        if (type == 5) {
            return convertView;
        }

        if (item.getIcon() != 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(item.getIcon());
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // The subtitle must be non-null, because equals is called on it. An empty string hides the
        // subtitle view rather than leaving a blank line.
        if (item.getSubtitle().equals("")) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(item.getSubtitle());
        }
        holder.video.setVisibility(item.hasVideo() ? View.VISIBLE : View.GONE);
        holder.arrow.setVisibility(item.isShowArrow() ? View.VISIBLE : View.GONE);
        // Type 3 forces the divider off whatever isShowDivider says. For the other types the
        // item's flag decides.
        holder.divider.setVisibility(type != 3 && item.isShowDivider() ? View.VISIBLE : View.GONE);

        if (type == 1) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(item.isChecked());
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }

        // The right-hand image shows only on type 4, and only when a file path or a resource is
        // set; a path wins over a resource. decodeFile runs on every bind and returns null for an
        // unreadable file, which leaves the ImageView empty.
        if (type == 4 && (item.getImagePath() != null || item.getImageRes() != 0)) {
            holder.image.setVisibility(View.VISIBLE);
            if (item.getImagePath() != null) {
                holder.image.setImageBitmap(BitmapFactory.decodeFile(item.getImagePath()));
            } else {
                holder.image.setImageResource(item.getImageRes());
            }
        } else {
            holder.image.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Filled once per inflated view and reused on each rebind, so findViewById runs only when a
     * row view is first created.
     */
    static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
        ImageView video;
        SwitchCompat checkbox;
        ImageView image;
        ImageView arrow;
        View divider;
    }
}
