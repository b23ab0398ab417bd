/*
 * Binds Notice objects into notification_item rows, reusing recycled views, and formats each
 * notice's date as a localised date that includes the year.
 */
package com.syririo.karaokegallery;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syririo.karaokegallery.model.Notice;

/** Shows each notice's text and date. */
public class NotificationsAdapter extends ArrayAdapter<Notice> {

    public NotificationsAdapter(Context context) {
        super(context, R.layout.notification_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.notification_item, parent, false);
        }
        // formatDateTime takes milliseconds since the epoch; the flags show only the date and
        // year, with no time of day.
        Notice notice = getItem(position);
        ((TextView) view.findViewById(R.id.notice_content)).setText(notice.content);
        ((TextView) view.findViewById(R.id.notice_date)).setText(DateUtils.formatDateTime(getContext(),
                notice.date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        return view;
    }
}
