/*
 * Turns a list of Song items into rows that show a title and a sing button, and can add one extra
 * loading row at the end for endless scrolling. When a DataSource is supplied, getCount reports
 * one more than the stored songs. That last position has its own view type, cannot be selected,
 * and is drawn by a single cached pending view. Drawing that view calls DataSource.loadNewData
 * while appending is on. stopAppending and restartAppending change that shared flag and redraw the
 * list, so the footer shows or hides its progress indicator on the next getView.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syririo.common.Constants;
import com.syririo.common.widget.DudeArrayAdapter;
import com.syririo.karaokegallery.AndroidKaraokeGalleryActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.Song;

import java.util.concurrent.atomic.AtomicBoolean;

public class SongDetailListAdapter extends DudeArrayAdapter<Song> {

	private LayoutInflater layoutInflater;
	private DataSource dataSource;
	private Handler handler;
	
	/**
	 * Inflated only once, the first time the footer is drawn, and then reused for the footer
	 * position; it gets its own view type so it is never handed back as a song row.
	 */
	private View pendingView = null;
	
	/**
	 * Decides whether drawing the footer asks for more data; it starts true but is set to false
	 * when the constructor gets no DataSource.
	 */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);

	public interface DataSource {
		void loadNewData();
	}

	public SongDetailListAdapter(Context context, DataSource dataSource) {
		super(context, R.layout.song_detail_list_item);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataSource = dataSource;
		if (dataSource == null) {
			keepOnAppending.set(false);
		}
		handler = new Handler();
	}
	
	public SongDetailListAdapter(Context context) {
		this(context, null);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// super.getCount() is the number of stored songs, so this position is the extra footer:
		// with 10 songs and a DataSource, getCount is 11 and position 10 is the footer.
		if (position == super.getCount()) {
			view = getPendingView(parent);
		} else {
			SongDetailListViewHolder viewHolder;

			// A newly inflated row stores its holder in the view tag, so a recycled row can get
			// its holder back without calling findViewById again.
			if (convertView == null) {
				view = layoutInflater.inflate(R.layout.song_detail_list_item,
						parent, false);
				viewHolder = new SongDetailListViewHolder();
				viewHolder.title = (TextView) view.findViewById(R.id.song_detail_title);
				viewHolder.kgButton = (Button) view.findViewById(R.id.song_detail_kg);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (SongDetailListViewHolder) convertView.getTag();
			}
			
			final Song song = getItem(position);
			viewHolder.song = song;
			viewHolder.title.setText(song.title);
			viewHolder.kgButton.setClickable(true);
			// Only downloaded songs get the sing label and icon set here.
			if (song.state == Song.STATE_DOWNLOADED) {
				viewHolder.kgButton.setText(R.string.song_action_kg);
				viewHolder.kgButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sing,0,0,0);
			}
			
			// Each bind sets a new listener that captures this row's song, so a recycled row
			// starts the song it currently shows, passing its local path, id and pitch shift to
			// AndroidKaraokeGalleryActivity.
			viewHolder.kgButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), AndroidKaraokeGalleryActivity.class);
					intent.putExtra("localUrl", Constants.DOWNLOAD_PATH + song.generateLocation());
					intent.putExtra("type", "kg");
					intent.putExtra("EXTRA_SONG_ID", song.generateSongId());
					intent.putExtra("EXTRA_PITCH_SHIFT", song.pitch_shift);
					getContext().startActivity(intent);
				}
			});
		}
		return view;
	}
	
	private View getPendingView(ViewGroup parent) {
		if (pendingView == null) {
			pendingView = layoutInflater.inflate(R.layout.song_loading_item, parent, false);
		}
		
		// Drawing the footer is also what asks for more data, so loadNewData is called each time
		// the list draws the footer while appending is on.
		if (keepOnAppending.get()) {
			if (dataSource != null)
				dataSource.loadNewData();
			pendingView.findViewById(R.id.progress)
					.setVisibility(View.VISIBLE);
		} else {
			pendingView.findViewById(R.id.progress)
					.setVisibility(View.INVISIBLE);
		}
		
		return pendingView;
	}
	
	public int getViewTypeCount () {
		// Adds one view type for the footer; the footer uses the last index, getViewTypeCount() -
		// 1.
		return super.getViewTypeCount() + 1;
	}
	
	public Song getItem(int position) {
		// Returns null for the footer position or any later position, instead of reading past the
		// stored songs.
		return position >= super.getCount() ? null : super.getItem(position);
	}
	
	public int getItemViewType (int position) {
		return position == super.getCount()? getViewTypeCount() - 1: super.getItemViewType(position);
	}
	
	public int getCount () {
		// The footer row is counted only when a DataSource exists; without one the list never asks
		// for it.
		return dataSource != null ? super.getCount() + 1: super.getCount();
	}
	
	public boolean areAllItemsEnabled () {
		return false;
	}
	
	public boolean isEnabled (int position) {
		// The footer cannot be selected; because areAllItemsEnabled returns false, the list checks
		// each row here.
		return position == super.getCount() ? false : true;
	}
	
	/**
	 * Number of stored songs, not counting the footer.
	 */
	public int getSongCout() {
		return super.getCount();
	}
	
	public void restartAppending() {
		// notifyDataSetChanged redraws the list, which runs getPendingView again with the new flag
		// value.
		keepOnAppending.set(true);
		notifyDataSetChanged();
	}
	
	public void stopAppending() {
		keepOnAppending.set(false);
		notifyDataSetChanged();
	}
}
