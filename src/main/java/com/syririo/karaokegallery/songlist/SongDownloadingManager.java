/*
 * A single shared instance starts song downloads through DownloadService and tracks which songs
 * are already downloaded. Its constructor starts a background HandlerThread and loads the
 * downloaded song ids from the download table on that thread. It then registers a content
 * observer, so each change to that table reloads those ids. download keeps one
 * DownloadProgressReceiver per generated song id and reuses a stored one instead of starting the
 * service again. updateDownloadStatus later attaches that receiver to whichever row view holder is
 * showing the song, and removes it once the song is downloaded.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.syririo.common.Config;
import com.syririo.karaokegallery.DownloadService;
import com.syririo.karaokegallery.KaraokeApplication;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.provider.DatabaseHelper;

import java.util.concurrent.ConcurrentHashMap;

public class SongDownloadingManager {
	/**
	 * Created as soon as the class loads, and the constructor queries and observes the download
	 * table, so KaraokeApplication.getAppContext must already return a context by then.
	 */
	private static SongDownloadingManager instance = new SongDownloadingManager();

	private final String serverUrl = "http://203.0.113.14:7080/music/";

	/**
	 * Receivers of downloads started by download, keyed by the generated song id.
	 */
	private ConcurrentHashMap<String, DownloadProgressReceiver> progressMap = new ConcurrentHashMap<String, DownloadProgressReceiver>();
	
	/**
	 * Used as a set of downloaded song ids (every value is true); it is filled on the handler
	 * thread and read by isDownlaoded from the caller's thread.
	 */
	private ConcurrentHashMap<String, Boolean> myDownloadsMap = new ConcurrentHashMap<String, Boolean>();
	
	private final String downloadPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/.dude8/download/";
	
	private Handler handler;
	private ContentObserver downloadsObserver;
	
	private SongDownloadingManager () {
		HandlerThread ht = new HandlerThread("downloadingManager");
		ht.start();
		handler = new Handler(ht.getLooper());
		
		// updateDownloads only posts the query to the handler, so the set fills asynchronously and
		// isDownlaoded can return false until the first query finishes.
		updateDownloads();
		
		// onChange is delivered on the background handler; the true flag passed at registration
		// also covers changes to URIs under the table URI.
		downloadsObserver = new ContentObserver(handler) {
			public void onChange(boolean selfChange) {
				updateDownloads();
			}
		};
		KaraokeApplication.getAppContext().getContentResolver().registerContentObserver(
				DatabaseHelper.DownloadTable.CONTENT_URI, true, downloadsObserver);
	}

	public DownloadProgressReceiver getReceiver(Song song) {
		return progressMap.get(song.id);
	}
	
	public boolean isDownlaoded(String songid) {
		// A null or empty id always gives false.
		return !TextUtils.isEmpty(songid)? myDownloadsMap.containsKey(songid):
			false;
	}
	
	private void updateDownloads() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = KaraokeApplication
						.getAppContext()
						.getContentResolver()
						.query(DatabaseHelper.DownloadTable.CONTENT_URI,
								new String[] { "song_id" },
								null, null, null);
				if (cursor != null) {
					try {
						// The set is cleared and rebuilt each time, so ids removed from the table
						// drop out.
						myDownloadsMap.clear();
						while (cursor.moveToNext()) {
							myDownloadsMap.put(cursor.getString(0), true);
						}
					} finally {
						cursor.close();
					}
				}
			}
		});
	}
	
	public static SongDownloadingManager getInstance() {
		return instance;
	}

	public DownloadProgressReceiver download(Context context, Song song, SongListViewHolder holder, Handler handler) {
		final String songId = song.generateSongId();
		final String fileName = song.generateLocation();
		
		// If a receiver is already stored for this song, it is attached to the new holder and no
		// second service request is sent.
		DownloadProgressReceiver receiver = progressMap.get(songId);
		if (receiver != null) {
			receiver.setViewHolder(holder);
		} else {
			receiver = new DownloadProgressReceiver(handler, holder);
			Intent intent = new Intent(context, DownloadService.class);
			intent.putExtra("EXTRA_URL", song.location);
			if (Config.debug) {
				Log.d("SongDownloadManager", "#####################Put song location " + song.location);
			}
			intent.putExtra("EXTRA_DEST_FILE_NAME", downloadPath + fileName);
			intent.putExtra("EXTRA_SONG", song);
			intent.putExtra("EXTRA_RESULT_RECEIVER", receiver);
			// The service intent carries the source location, the destination under downloadPath,
			// the song and the receiver, which the service uses to report progress.
			context.startService(intent);
			progressMap.put(songId, receiver);
		}
		
		return receiver;
	}
	
	public void removeDownload(String songid, boolean isFinished /*Not used*/) {
		progressMap.remove(songid);
	}
	
	public boolean updateDownloadStatus(Song song, SongListViewHolder holder) {
		boolean hasAReceiver = false;
		if (song.state != Song.STATE_RECORD) {
			final String songId = song.generateSongId();
			// Downloaded songs drop their stored receiver; songs in STATE_RECORD are left alone,
			// and both cases return false.
			if (song.state == Song.STATE_DOWNLOADED) {
				getInstance().removeDownload(songId, true);
			} else {
				final DownloadProgressReceiver receiver = progressMap.get(songId);
				if (receiver != null) {
					holder.receiver = receiver;
					holder.receiver.setViewHolder(holder);
					hasAReceiver = true;
				} else {
					// The holder's old receiver is detached so it stops updating a row that now
					// shows a different song.
					if (holder.receiver != null) {
						holder.receiver.setViewHolder(null);
					}
					holder.receiver = null;
				}
			}
		}
		
		return hasAReceiver;
	}
}
