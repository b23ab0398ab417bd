package com.syririo.karaokegallery.songlist;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syririo.karaokegallery.model.Song;

/**
 * A view holder for a song list item.
 *
 *
 */
class SongListViewHolder {
	TextView title;
	TextView artistName;
	Button actionButton;
	Song song;
	ImageView songPicture;
	DownloadProgressReceiver receiver;
}
