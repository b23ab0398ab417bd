/*
 * Shows stored recent-type songs in a swipe-to-refresh list and pages more in from the network. A
 * CursorLoader watches provider rows of the recent type, and onLoadFinished appends only the rows
 * the adapter does not yet hold. Because the fragment is the adapter's DataSource, rendering the
 * loading row calls loadNewData, which asks DataSyncIntentService for the next page anchored on
 * the oldest stored record. MoreResultReceiver turns off the loading row once the service reports
 * no more results. A swipe runs a consistency check and, when new songs exist, empties the adapter
 * and re-enables paging so the list refills.
 */
package com.syririo.karaokegallery.plazza;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.RecentSongPlayBack;
import com.syririo.karaokegallery.model.RecentSong;
import com.syririo.karaokegallery.network.DataSyncIntentService;
import com.syririo.karaokegallery.provider.DatabaseHelper.RecentSongTable;

import java.util.ArrayList;

public class RecentSongListCursorFragment extends SwipeRefreshListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, RecentSongListAdapter.DataSource {

    protected RecentSongListAdapter mAdapter;
    
    protected Handler mHandler;

	boolean existNewSong = true;

	RecentSongChecker rsChecker = null;

    /**
     * Column order fixes the indices that getRecentSong reads, so both must change together.
     */
    protected static final String[] sProjection = {
		RecentSongTable.URL,
		RecentSongTable.SONG_NAME,
		RecentSongTable.REG_NAME,
		RecentSongTable.SCORE,
		RecentSongTable.CREATE_DATE,
		RecentSongTable.HEADIMAGE_URL,
		RecentSongTable.RECORD_ID,
		RecentSongTable.RS_TIMESTAMP,
		RecentSongTable.CLICK,
		RecentSongTable.LIKE,
		RecentSongTable.USER_ID
    };
    
    private class MoreResultReceiver extends ResultReceiver {

        public MoreResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 0 is handled; a missing "EXTRA_MORE_RESULTS_AVAILABLE" key reads as
            // false and also stops paging.
            if (resultCode == 0) {
                boolean moreResult = resultData.getBoolean("EXTRA_MORE_RESULTS_AVAILABLE");
                if (!moreResult) {
                	mAdapter.stopAppending();
                }
            }
        }

    }

    /**
     * The request uses the current song count as the start index, and the oldest stored record's
     * id and create date as the anchor, or empty strings when none is stored.
     */
    @Override
	public void loadNewData() {
		String recordId = "";
		String createDate = "";
		RecentSongChecker rsChecker = new RecentSongChecker(getActivity(), RecentSong.RECENT_TYPE);
		RecentSong rSong = rsChecker.getOldestSongRecord();
		if (rSong != null) {
			recordId = rSong.recordId;
			createDate = rSong.createDate;
		}
        Bundle extras = new Bundle();
        extras.putInt("EXTRA_SYNC_TYPE",
        		DataSyncIntentService.DATASYNC_TYPE_RECENT_SONG);
        extras.putInt("EXTRA_SYNC_START_INDEX", 
    			mAdapter.getSongCout());
        extras.putString("recordId", 
    			recordId);
        extras.putString("createDate", 
    			createDate);
        // Results are posted through mHandler onto the thread that created it in
        // onActivityCreated.
        extras.putParcelable("EXTRA_RESULT_RECEIVER",
                new RecentSongListCursorFragment.MoreResultReceiver(mHandler));
        DataSyncIntentService.requestSync(getActivity(), extras);
		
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
		song.click = cursor.getString(8);
		song.like = cursor.getString(9);
		song.userId = cursor.getString(10);
		return song;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passing this as the DataSource gives the adapter its trailing loading row.
        mAdapter = new RecentSongListAdapter(getActivity(), this);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(0, null, this);
        
        mHandler = new Handler();
        rsChecker = new RecentSongChecker(getActivity(), RecentSong.RECENT_TYPE);
        
        setColorScheme(R.color.color_scheme_1_1,
                R.color.color_scheme_1_2,
                R.color.color_scheme_1_3,
                R.color.color_scheme_1_4);
		setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				updateRecentSong();
			}
		});
    }
    
    private void updateRecentSong() {
    	RecentSongChecker rsongChecker = new RecentSongChecker(getActivity(), RecentSong.RECENT_TYPE,
    			new RecentSongChecker.OnRecentSongCheckerListener() {
					
					@Override
					public void OnFinished(boolean existNewSong) {
						// After clear the song count is 0, so the loading row sits at position 0
						// and rendering it requests data again from start index 0.
						if (existNewSong) {
							mAdapter.clear();
							mAdapter.restartAppending();
						}
						// The refresh spinner stops whether or not new songs were found.
						setRefreshing(false);
					}
				});
    	rsongChecker.checkLatestSongConsistency();
    }

    @Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		Uri curUri = RecentSongTable.CONTENT_URI;
		// Only rows whose table type equals the recent type are loaded, in the provider's default
		// order.
		String selection = RecentSongTable.TABLE_TYPE + "=?";
		String[] selectionArgs = { String.valueOf(RecentSong.RECENT_TYPE) };
		Log.d("onCreateLoader", "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ create new loader");
		return new CursorLoader(getActivity(), curUri, sProjection, selection, selectionArgs, null);
	}
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Object item = l.getItemAtPosition(position);
        // The loading row's item is null, so clicks on it fall through to the superclass.
        if(item != null && item instanceof RecentSong){
        	RecentSong rsong = (RecentSong)item;
        	Intent i = new Intent(v.getContext(), RecentSongPlayBack.class);
        	i.putExtra("playUrl", rsong.url);
        	i.putExtra("songName", rsong.songName);
        	i.putExtra("regName", rsong.regName);
        	i.putExtra("headImageUrl", rsong.headImageUrl);
        	i.putExtra("recordId", rsong.recordId);
        	i.putExtra("userId", rsong.userId);
        	v.getContext().startActivity(i);
        } else{
        	super.onListItemClick(l, v, position, id);
        }
    }

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		ArrayList<RecentSong> list = null;
		
		int songCount = mAdapter.getSongCout();
    	if (cursor.getCount() > songCount) { // only rows beyond those already shown are appended
        	list = new ArrayList<RecentSong>(cursor.getCount() - songCount);
        	// Positions the cursor just before the first unseen row: with 10 songs shown and 25
        	// rows, it moves to index 9 and the loop reads rows 10 through 24; with 0 shown, it
        	// moves to -1, before the first row.
        	cursor.moveToPosition(songCount - 1);
        }
    	
    	if (list != null) {
			while (cursor.moveToNext()) {
				RecentSong song = getRecentSong(cursor);
				list.add(song);
			}
			mAdapter.addAll(list);
		}
		// This runs even when nothing was appended, so the list still appears after the first
		// load.
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops all songs when the cursor is no longer valid, so the next onLoadFinished appends
		// again from row 0.
		mAdapter.clear();
	}
}
