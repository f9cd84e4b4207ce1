/*
 * Shows Dropbox file entries in a list, under a fixed Dropbox icon. Each row is labeled with the
 * file's server-modified time, formatted for the given locale, and with its size through
 * SizeFormatter.
 */
package com.dralavia.periodcalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dralavia.periodcalendar.core.AppSettings;
import com.dralavia.periodcalendar.dropbox.SizeFormatter;
import com.dralavia.periodcalendar.pro.R;

import java.util.List;
import java.util.Locale;

public class DropboxFileListAdapter extends BaseAdapter {
    private Locale locale;
    private Context context;
    private List<FileMetadata> files;

    public DropboxFileListAdapter(Context context, List<FileMetadata> files, Locale locale) {
        this.context = context;
        this.files = files;
        this.locale = locale;
    }

    @Override
    public int getCount() {
        if (files != null) {
            return files.size();
        } else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        // With no list, this returns the Integer 0 instead of a file object.
        if (files != null) {
            return files.get(position);
        } else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are reused when possible, but the child views are looked up again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.dropbox_file_list_item, null);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView file_name = (TextView) convertView.findViewById(R.id.file_name);
        TextView file_size = (TextView) convertView.findViewById(R.id.file_size);

        icon.setImageResource(R.drawable.icon_dropbox_blue);

        // The name column shows the server-modified time in milliseconds, formatted with the
        // adapter's locale, rather than the file name.
        long ms_tag = files.get(position).getServerModified().getTime();
        file_name.setText(AppSettings.DateUtils.formatDateTime(context, ms_tag, locale));
        file_size.setText(String.valueOf(SizeFormatter.formatSize(files.get(position).getSize())));


        return convertView;
    }

}
