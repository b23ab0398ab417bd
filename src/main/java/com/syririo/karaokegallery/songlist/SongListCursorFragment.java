/*
 * An abstract list fragment that loads songs through a LoaderManager cursor and turns each row
 * into a Song for a SongListAdapter. Subclasses supply the cursor loader and decide whether
 * endless scrolling is on. That choice sets how the adapter is built and how onLoadFinished merges
 * results: in endless mode only cursor rows beyond those the adapter holds are added, otherwise
 * the adapter is cleared and refilled. Rows whose ids are in SongDownloadingManager's downloaded
 * set are marked downloaded, and tapping a downloaded song opens SongDetailActivity.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.syririo.karaokegallery.model.Song;

import java.util.ArrayList;

public abstract class SongListCursorFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SongListAdapter.DataSource {

	/**
	 * getSong reads cursor columns at these positions, which follow the order of sProjection.
	 */
	protected static final int TITLE_INDEX = 0;
	protected static final int ARIST_NAME_SERVER_INDEX = 1;
	protected static final int SONG_ID_INDEX = 2;
	protected static final int LOCATION_INDEX = 3;
	protected static final int DOWNLOADED_INDEX = 4;
	protected static final int PICTURE_INDEX = 5;
	protected static final int PITCH_SHIFTS_INDEX = 6;
	protected static final int PRIORITY = 7;
	
	protected SongListAdapter mAdapter;
	protected Handler mHandler;
	
	protected static final String[] sProjection = {
		"title",
		"artist_name_server",
		"song_id",
		"location",
		"downloaded",
		"picture_url",
		"pitch_shifts",
		"priority",
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Passing this as the DataSource makes the adapter add a footer row.
		if (supportEndlessScrolling()) {
			mAdapter = new SongListAdapter(getActivity(), this);
		} else {
			mAdapter = new SongListAdapter(getActivity());
		}
		setListAdapter(mAdapter);
		// Starts loader 0, whose callbacks come back to this fragment.
		getLoaderManager().initLoader(0, null, this);
		mHandler = new Handler();
	}
	
	/**
	 * Return true if this fragment supports "endless scrolling". Otherwise,
	 * endless scroll is disabled.
	 */
	protected abstract boolean supportEndlessScrolling();

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return createCursorLoader(loaderId, args);
	}

	protected abstract Loader<Cursor> createCursorLoader(int loaderId,
			Bundle args);
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		// The footer position gives null from getItem and goes to super; a song that is not
		// downloaded does nothing when tapped.
		if (item != null && item instanceof Song) {
			Song song = (Song) item;
			if (song.state == Song.STATE_DOWNLOADED) {
				Intent intent = new Intent(getActivity(), SongDetailActivity.class);
				intent.putExtra("EXTRA_SONG", song);
				getActivity().startActivity(intent);
			}
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		ArrayList<Song> songList = null;
		if (supportEndlessScrolling()) {
			int songCount = mAdapter.getSongCout();
			// With 20 songs stored and 35 cursor rows, the list is sized 15 and the cursor moves
			// to index 19, so moveToNext starts at row 20. If the cursor has no new rows, songList
			// stays null and nothing is added.
			if (cursor.getCount() > songCount) {
				songList = new ArrayList<Song>(cursor.getCount() - songCount);
				cursor.moveToPosition(songCount-1);
			}
		} else {
			songList = new ArrayList<Song>(cursor.getCount());
			// Without endless scrolling, every cursor row is read from the start into an emptied
			// adapter.
			cursor.moveToPosition(-1);
			mAdapter.clear();
		}

		if (songList != null) {
			while (cursor.moveToNext()) {
				Song song = getSong(cursor); 
				// A match in the downloaded set overrides the cursor's downloaded column; no match
				// keeps the column value.
				if (SongDownloadingManager.getInstance().isDownlaoded(song.generateSongId())) {
					song.state = Song.STATE_DOWNLOADED;
				}
				songList.add(song);
			}
			mAdapter.addAll(songList);
		}
		
		setListShown(true);	
	}

	private Song getSong(Cursor cursor) {
		Song song = new Song();
		song.title = cursor.getString(TITLE_INDEX);
		song.artist = cursor.getString(ARIST_NAME_SERVER_INDEX);
		song.id = cursor.getString(SONG_ID_INDEX);
		song.location = cursor.getString(LOCATION_INDEX);
		// The state is the downloaded column read directly as an int.
		song.state = cursor.getInt(DOWNLOADED_INDEX);
		song.thumbnail = cursor.getString(PICTURE_INDEX);
		song.pitch_shift = cursor.getString(PITCH_SHIFTS_INDEX);
		song.priority = cursor.getInt(PRIORITY);
		return song;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Clears the adapter so it keeps no songs from the released cursor.
		mAdapter.clear();
	}

	@Override
	public void loadNewData() {
	}
}
