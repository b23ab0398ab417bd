/*
 * Caches a detail row's title, sing button and bound song for view reuse.
 */
package com.syririo.karaokegallery.songlist;

import android.widget.Button;
import android.widget.TextView;

import com.syririo.karaokegallery.model.Song;

public class SongDetailListViewHolder {
	TextView title;
	Button kgButton;
	Song song;
}
