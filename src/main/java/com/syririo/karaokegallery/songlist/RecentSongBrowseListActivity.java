/*
 * Shows the list of recently uploaded songs in a fragment declared in the layout, with an up
 * button in the action bar. onCreate inflates the layout, then sets the fragment's query type,
 * login token and new-song flag. onResume records an analytics page view each time the screen
 * comes to the front.
 */
package com.syririo.karaokegallery.songlist;

import android.os.Bundle;

import android.support.v7.app.ActionBar;
import com.syririo.common.BaseActivity;
import com.syririo.common.GoogleAnalyticsManager;
import com.syririo.karaokegallery.R;
import com.syririo.karaokegallery.login.LoginTokenUtil;
import com.syririo.karaokegallery.network.DataSyncIntentService;

public class RecentSongBrowseListActivity extends BaseActivity {
	
	public static final String TAG = "SongBrowseListActivity";
	
	RecentSongListCursorFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.recent_song_browse);
		
		// The fragment only exists after setContentView, so this lookup and the field settings
		// below must follow it.
		mFragment = (RecentSongListCursorFragment) getSupportFragmentManager()
				.findFragmentById(R.id.song_list);
		getSupportActionBar().setTitle(getResources().getString(R.string.recent_song_new_uploaded));
		mFragment.queryType = DataSyncIntentService.DATASYNC_TYPE_RECENT_SONG;
         mFragment.dude8Token = LoginTokenUtil.get8dudeToken(this);
         // Defaults to true when the launching intent does not carry "existNewSong".
         mFragment.existNewSong = getIntent().getBooleanExtra("existNewSong", true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, not just the first creation, so returning to this screen counts as
		// another view.
		GoogleAnalyticsManager.getInstance().trackPageView("browse_song_list");
	}

}
