/*
 * Lists Google Drive backups in two modes over the same ShowFile list: mode 0 shows one row per
 * file, and mode 1 shows the revisions of the file at selectedIndex. getCount, getItem and getView
 * all switch on mode, so setting mode 1 needs a valid selectedIndex. Each revision is a HashMap
 * whose "title" holds a millisecond timestamp as text and whose "size" holds displayable text.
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
import com.dralavia.periodcalendar.pro.R;
import com.dralavia.periodcalendar.sync.googledrive.ShowFile;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleDriveFileAdapter extends BaseAdapter {

    private Context context;
    private int mode;
    private int selectedIndex;
    private ArrayList<ShowFile> files;

    public GoogleDriveFileAdapter(Context context, ArrayList<ShowFile> files, int mode, int selectedIndex) {
        this.context = context;
        this.files = files;
        this.mode = mode;
        this.selectedIndex = selectedIndex;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only stores the value; rows already drawn keep the old mode until the list is notified of a
     * change.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        // Any mode other than 0 or 1 makes the list empty.
        switch (mode) {
            case 0://show all files
                return files.size();
            case 1://show revisions of a file
                // Mode 1 reads the selected file's revisions, so selectedIndex must be a valid
                // index into files.
                return files.get(selectedIndex).getRevisions().size();
            default:
                return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        switch (mode) {
            case 0://show all files
                return files.get(position);
            case 1://show revisions of a file
                return files.get(selectedIndex).getRevisions().get(position);
            default:
                return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A holder caches the child views of each inflated row, so recycled rows skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dropbox_list_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.timeTip = (TextView) convertView.findViewById(R.id.file_time_tip);
            holder.time = (TextView) convertView.findViewById(R.id.file_time);
            holder.size = (TextView) convertView.findViewById(R.id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (mode) {
            case 0://show all files
            {
                holder.icon.setImageResource(R.drawable.icon_googledrive);
                holder.fileName.setText(files.get(position).getDescription());
                holder.timeTip.setVisibility(View.VISIBLE);
                holder.time.setVisibility(View.VISIBLE);

                // Mode 0 shows the time from the first revision's title, so each file needs at
                // least one revision with a numeric title; Long.parseLong throws on anything else.
                // The size column is hidden in this mode.
                String revisionString = (String) ((HashMap) files.get(position).getRevisions().get(0)).get("title");
                long ms_tag = Long.parseLong(revisionString);
                String displayTime = AppSettings.DateUtils.formatDateTime(context, ms_tag, ((BaseActivity) context).locale);
                holder.time.setText(displayTime);
                holder.size.setVisibility(View.GONE);
                break;
            }
            // In mode 1 the formatted revision time takes the name column, the time label and
            // value are hidden, and the revision's size text is shown.
            case 1://show revisions of a file
            {
                holder.icon.setImageResource(R.drawable.icon_googledrive);
                String revisionString = (String) ((HashMap) files.get(selectedIndex).getRevisions().get(position)).get("title");
                long ms_tag = Long.parseLong(revisionString);
                String displayTime = AppSettings.DateUtils.formatDateTime(context, ms_tag, ((BaseActivity) context).locale);
                holder.fileName.setText(displayTime);
                holder.timeTip.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText((CharSequence) ((HashMap) files.get(selectedIndex).getRevisions().get(position)).get("size"));
                break;
            }
            // Other modes leave a recycled row as it was; getCount returns 0 for them, so no row
            // is requested.
            default:
                break;
        }
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView fileName;
        TextView timeTip;
        TextView time;
        TextView size;
    }
}
