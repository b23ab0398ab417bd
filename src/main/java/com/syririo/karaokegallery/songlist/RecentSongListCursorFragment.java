/*
 * Shows recently sung songs from the local provider in a list and opens a playback screen when one
 * is tapped. A CursorLoader queries the recent-song table, and onLoadFinished appends only the
 * rows beyond those the adapter already holds. When the adapter asks for more, loadNewData asks
 * the sync service for the next page, and a result receiver tells the adapter to stop appending
 * once the service reports no more results.
 */
package com.syririo.karaokegallery.songlist;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import android.support.v4.app.ListFragment;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.RecentSongPlayBack;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.network.DataSyncIntentService;
import com.syririo.karaokegallery.provider.DatabaseHelper.RecentSongTable;

import java.util.ArrayList;

public class RecentSongListCursorFragment extends ListFragment  
implements LoaderManager.LoaderCallbacks<Cursor>, RecentSongListAdapter.DataSource {
	
	/**
	 * True until the first loadNewData call, so the first request sends empty recordId and
	 * createDate and later requests send the oldest stored song's values.
	 */
	boolean existNewSong = true;
	protected Handler mHandler;
	/**
	 * getRecentSong reads columns by index 0 to 7 in this order, so reordering this array changes
	 * which field each value lands in.
	 */
	protected static final String[] sProjection = { 
		RecentSongTable.URL,
		RecentSongTable.SONG_NAME,
		RecentSongTable.REG_NAME,
		RecentSongTable.SCORE,
		RecentSongTable.CREATE_DATE,
		RecentSongTable.HEADIMAGE_URL,
		RecentSongTable.RECORD_ID,
		RecentSongTable.RS_TIMESTAMP
	};
    protected RecentSongListAdapter mAdapter;
	int queryType;
	String dude8Token;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize the List Adapter
		mAdapter = new RecentSongListAdapter(this.getActivity(),this);
		setListAdapter(mAdapter);

		// prepare the Loader to load data from the provider
		getLoaderManager().initLoader(0, null, this);
		// Results from the sync service are posted through this handler, so loadNewData needs it
		// set before a request is built.
		mHandler = new Handler();
		this.getListView().setSelector(android.R.drawable.list_selector_background);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = RecentSongTable.CONTENT_URI;

		// create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed
		return new CursorLoader(
				getActivity(),
				uri,
				sProjection,
				null,
				null,
				null                       
				);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object item = l.getItemAtPosition(position);
		// Items that are not RecentSong instances fall back to the default click handling.
		if (item != null && item instanceof RecentSong) {
			RecentSong rsong = (RecentSong) item;
			
			Intent i = new Intent(v.getContext(), RecentSongPlayBack.class);
			i.putExtra("playUrl", rsong.url);
			i.putExtra("songName",rsong.songName);
			i.putExtra("regName",rsong.regName);
			i.putExtra("headImageUrl",rsong.headImageUrl);
			v.getContext().startActivity(i);
		} else
			super.onListItemClick(l, v, position, id);		
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> load, Cursor cursor) {
		ArrayList<RecentSong> list = null;
		int songCount = mAdapter.getSongCout();
		// Example: adapter holds 10 songs and the cursor has 15 rows, so capacity is 5 and
		// moveToPosition(9) makes moveToNext read rows 10 to 14. With an empty adapter, position
		// -1 sits before the first row, so every row is read.
		if (cursor.getCount() > songCount) {
			list = new ArrayList<RecentSong>(cursor.getCount() - songCount);
			// position just before the first row not yet in the adapter
			cursor.moveToPosition(songCount-1);
		} 
		if (list != null) {
			while (cursor.moveToNext()) {
				RecentSong song = getRecentSong(cursor);
				list.add(song);
			}
			mAdapter.addAll(list);
		}
		// Runs whether or not any rows were added.
		setListShown(true);
	}
	
	private RecentSong getRecentSong(Cursor cursor) {
		RecentSong song = new RecentSong();
		song.url = cursor.getString(0);
		song.songName = cursor.getString(1);
		song.regName = cursor.getString(2);
		song.score = cursor.getString(3);
		song.createDate = cursor.getString(4); 
		song.headImageUrl = cursor.getString(5);
		song.recordId = cursor.getString(6);
		song.timeStamp = cursor.getString(7);
		return song;
	}

	/**
	 * Emptying the adapter resets its song count to zero, so the next finished load appends every
	 * cursor row again.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clear the data in the adapter.
		mAdapter.clear();
	}

	@Override
	public void loadNewData() {
		String recordId = "";
		String createDate = "";
		if (existNewSong)
			existNewSong = false;
		else { 
			RecentSongChecker rsChecker = new RecentSongChecker(getActivity());
			RecentSong rSong = rsChecker.getOldestSongRecord();
			if (rSong != null) {
				recordId = rSong.recordId;
				createDate = rSong.createDate;
			}
		}
		
        Bundle extras = new Bundle();
        extras.putInt("EXTRA_SYNC_TYPE", queryType);
		extras.putString("EXTRA_8DUDE_TOKEN", dude8Token);
        // The start index is the number of songs already shown, which lets the service continue
        // after them.
        extras.putInt("EXTRA_SYNC_START_INDEX", mAdapter.getSongCout());
		extras.putString("recordId", recordId);
		extras.putString("createDate", createDate);

        extras.putParcelable("EXTRA_RESULT_RECEIVER", new MoreResultReceiver(mHandler));

        DataSyncIntentService.requestSync(getActivity(), extras);
	}

	
	private class MoreResultReceiver extends ResultReceiver {
	    public MoreResultReceiver(Handler handler) {
	        super(handler);
	    }

	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	        // Only result code 0 is checked. Any other code leaves appending switched on.
	        if (resultCode == 0) {
	            boolean moreResult = resultData.getBoolean("EXTRA_MORE_RESULTS_AVAILABLE");
	            if (!moreResult) {
	            	mAdapter.stopAppending();
	            }
	        }
	    }
	}
}
