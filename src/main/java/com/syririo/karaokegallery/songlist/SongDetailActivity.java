/*
 * Shows one song as a single row built with SongListAdapter and, once the song is downloaded, a
 * list with one entry per key. The downloaded state is checked once in onCreate. A ContentObserver
 * checks it again on each change to the download table and fills the key list when the song's row
 * appears. The observer is registered in onCreate and removed in onDestroy.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syririo.common.BaseActivity;
import com.syririo.common.DudeCache;
import com.syririo.karaokegallery.FeedbackActivity;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.model.Song;
import com.syririo.karaokegallery.provider.DatabaseHelper.DownloadTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A song (EXTRA_SONG, or a DudeCache entry under extra_cache_key): its row with the download
 * or KG action, and once downloaded one row per key it is offered in.
 */
public class SongDetailActivity extends BaseActivity {
	private static final int MENU_FEEDBACK = 1;

	private Song mSong;
	private SongDetailListAdapter mKeyAdapter;
	private ContentObserver mDownloadsObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.song_detail);

		String cacheKey = getIntent().getStringExtra("extra_cache_key");
		// When a cache key is present it is used, and EXTRA_SONG is ignored.
		mSong = (Song) (cacheKey != null ? DudeCache.getIntance().get(cacheKey)
				: getIntent().getSerializableExtra("EXTRA_SONG"));
		// A song already in the download manager shows as downloaded, whatever state the passed
		// object carries.
		if (SongDownloadingManager.getInstance().isDownlaoded(mSong.generateSongId())) {
			mSong.state = Song.STATE_DOWNLOADED;
		}
		actionbar.setTitle(mSong.title);

		// the song's one row is made once, so the download's progress reaches the row shown
		SongListAdapter songAdapter = new SongListAdapter(this);
		songAdapter.add(mSong);
		ViewGroup songRow = (ViewGroup) findViewById(R.id.song_detail_song);
		songRow.addView(songAdapter.getView(0, null, songRow));
		mKeyAdapter = new SongDetailListAdapter(this);
		((ListView) findViewById(R.id.song_detail_keys)).setAdapter(mKeyAdapter);
		showKeys();

		// new Handler() binds to the thread running onCreate, so onChange runs there and may touch
		// views.
		mDownloadsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// Any change below the download table URI triggers a lookup of this song's id;
				// changes to other songs' rows leave the screen as it is.
				Cursor cursor = getContentResolver().query(DownloadTable.CONTENT_URI,
						new String[] { DownloadTable.SONG_ID }, DownloadTable.SONG_ID + "=?",
						new String[] { mSong.generateSongId() }, null);
				if (cursor != null) {
					// The state only moves to downloaded here; removing the row later neither
					// resets it nor clears the key list.
					if (cursor.getCount() > 0) {
						mSong.state = Song.STATE_DOWNLOADED;
						showKeys();
					}
					cursor.close();
				}
			}
		};
		getContentResolver().registerContentObserver(DownloadTable.CONTENT_URI, true, mDownloadsObserver);
	}

	@Override
	protected void onDestroy() {
		// Unregistered here so the resolver stops calling into a destroyed activity.
		getContentResolver().unregisterContentObserver(mDownloadsObserver);
		super.onDestroy();
	}

	/** Lists the downloaded song once per key of its comma-separated pitch_shift. */
	private void showKeys() {
		// Filling only an empty list keeps repeated observer calls from adding duplicate rows.
		if (mSong.state != Song.STATE_DOWNLOADED || mKeyAdapter.getSongCout() > 0) {
			return;
		}
		// Example: "0, 2,-2" gives three rows with shifts "0", "2" and "-2", and an empty value
		// gives one row with "0".
		String shifts = TextUtils.isEmpty(mSong.pitch_shift) ? "0" : mSong.pitch_shift;
		List<Song> keys = new ArrayList<Song>();
		for (String shift : shifts.split(",")) {
			Song key = new Song();
			key.title = getString(R.string.song_detail_key, mSong.title, shift.trim());
			key.location = mSong.location;
			// Every key row shares the song's id and location and differs only in title and
			// pitch_shift.
			key.id = mSong.generateSongId();
			key.pitch_shift = shift.trim();
			key.state = Song.STATE_DOWNLOADED;
			keys.add(key);
		}
		mKeyAdapter.addAll(keys);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FEEDBACK, Menu.NONE, R.string.send_feedback);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_FEEDBACK) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			// The feedback screen gets this song's id and title.
			intent.putExtra("EXTRA_SONG_ID", mSong.generateSongId());
			intent.putExtra("EXTRA_TITLE", mSong.title);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
