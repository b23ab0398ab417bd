package com.syririo.karaokegallery.songlist;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.Song;

/**
 * Receives DownloadService's results for one song (code 0 with "progress", 100 once the song
 * is in the download table; code 1 when it failed) and shows them on the row it is attached to.
 */
public class DownloadProgressReceiver extends ResultReceiver {
	private SongListViewHolder holder;
	private final Song song;
	private boolean started = false;

	public DownloadProgressReceiver(Handler handler, SongListViewHolder holder) {
		super(handler);
		this.holder = holder;
		this.song = holder.song;
	}

	public void setViewHolder(SongListViewHolder holder) {
		this.holder = holder;
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		started = true;
		// the row may show another song by now
		boolean attached = holder != null && song.generateSongId().equals(holder.song.generateSongId());
		if (resultCode == 0 && resultData.getInt("progress") < 100) {
			if (attached) {
				holder.actionButton.setText(resultData.getInt("progress") + "%");
			}
			return;
		}

		song.state = resultCode == 0 ? Song.STATE_DOWNLOADED : Song.STATE_DEFAULT;
		SongDownloadingManager.getInstance().removeDownload(song.generateSongId(), true);
		if (attached) {
			holder.song.state = song.state;
			holder.actionButton.setClickable(true);
			if (resultCode == 0) {
				holder.actionButton.setText(R.string.song_action_kg);
				holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sing, 0, 0, 0);
			} else {
				holder.actionButton.setText(R.string.song_action_download);
			}
		}
	}
}
