/*
 * Holds one recorded-song row's views and its bound record, stored as the row view's tag so
 * recycled rows skip view lookups.
 */
package com.syririo.karaokegallery.songlist;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.karaokegallery.model.Record;

public class RecordListViewHolder {
	Record song;
	TextView title;
	TextView recordTime;
	ImageView songPicture;
	Button shareButton;
	Button actionButton;
	TextView artistName;
	
	DownloadProgressReceiver receiver;
}
