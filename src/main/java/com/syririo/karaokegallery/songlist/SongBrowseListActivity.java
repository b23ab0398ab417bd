/*
 * Shows the songs of one artist. The activity configures the fragment inflated from its layout
 * with the artist sync type and the artist name from the intent. The fragment reads its rows from
 * the song table filtered by that key. When asked for more, it requests the next page from
 * DataSyncIntentService, starting after the rows already listed. A receiver stops further requests
 * once the service reports no more results.
 */
package com.syririo.karaokegallery.songlist;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;

import com.syririo.common.BaseActivity;
import com.syririo.common.GoogleAnalyticsManager;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.network.DataSyncIntentService;
import com.syririo.karaokegallery.provider.DatabaseHelper.SongTable;

public class SongBrowseListActivity extends BaseActivity {

	BrowseListFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.song_browse);

		mFragment = (BrowseListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.song_list);
		actionbar.setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
		// createCursorLoader and loadNewData read these two fields, so they need values before
		// either runs.
		mFragment.syncType = DataSyncIntentService.DATASYNC_TYPE_SONG_OF_ARTIST;
		mFragment.searchKey = getIntent().getStringExtra("EXTRA_BROWSING_ARTIST_NAME");
	}

	@Override
	protected void onResume() {
		super.onResume();

		GoogleAnalyticsManager.getInstance().trackPageView("browse_song_list");
	}

	/**
	 * The songs the server lists under a key (an artist, or a searched title), paged in
	 * through the sync service as the list is scrolled.
	 */
	public static class BrowseListFragment extends SongListCursorFragment {
		int syncType;
		String searchKey;

		@Override
		protected boolean supportEndlessScrolling() {
			return true;
		}

		@Override
		protected Loader<Cursor> createCursorLoader(int loaderId, Bundle args) {
			// the sync service stores the key as artist_name
			return new CursorLoader(getActivity(), SongTable.CONTENT_URI, sProjection,
					SongTable.ARTIST_NAME + "=?", new String[] { searchKey }, SongTable._ID);
		}

		@Override
		public void loadNewData() {
			Bundle extras = new Bundle();
			extras.putInt("EXTRA_SYNC_TYPE", syncType);
			// The next page starts at the number of songs already listed: with 20 rows shown, the
			// request starts at index 20.
			extras.putInt("EXTRA_SYNC_START_INDEX", mAdapter.getSongCout());
			extras.putString("EXTRA_SYNC_SEARCH_KEY", searchKey);
			// A new receiver is made for each request and bound to mHandler, so its result is
			// delivered through that handler.
			extras.putParcelable("EXTRA_RESULT_RECEIVER", new MoreResultReceiver(mHandler));
			DataSyncIntentService.requestSync(getActivity(), extras);
		}

		private class MoreResultReceiver extends ResultReceiver {
			public MoreResultReceiver(Handler handler) {
				super(handler);
			}

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// Only a success with no more results stops appending. A failure code leaves
				// appending on, and a missing flag reads as false and stops it.
				if (resultCode == 0
						&& !resultData.getBoolean("EXTRA_MORE_RESULTS_AVAILABLE")) {
					mAdapter.stopAppending();
				}
			}
		}
	}
}
